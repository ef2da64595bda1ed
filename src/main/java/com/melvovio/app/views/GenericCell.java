package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A row built from any layout, filled with chained calls, e.g.
 * new GenericCell(ctx, R.layout.cell_info_data_hint).setTextView(R.id.text, "Interests").onClickListener(l).
 */
public class GenericCell extends FrameLayout {

    public GenericCell(Context context, int layoutRes) {
        super(context);
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    /**
     * Sets the text of the TextView with this id in the row's layout.
     */
    public GenericCell setTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
        return this;
    }

    public GenericCell onClickListener(OnClickListener listener) {
        setOnClickListener(listener);
        return this;
    }
}
