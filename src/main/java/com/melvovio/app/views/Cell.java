package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.westpac2017600000078.R;

/**
 * One row of a detail or settings list: an optional icon, a text, and optionally an arrow that
 * marks a row leading to another screen.
 */
public class Cell extends LinearLayout {

    private TextView text;

    /**
     * A row without icon; showArrow adds the arrow at its end.
     */
    public Cell(Context context, CharSequence text, boolean showArrow) {
        this(context, text, (Drawable) null);
        findViewById(R.id.cell_arrow).setVisibility(showArrow ? View.VISIBLE : View.GONE);
    }

    /**
     * A row with the icon in front of the text; a null icon shows none.
     */
    public Cell(Context context, CharSequence text, Drawable icon) {
        super(context);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.cell, this, true);
        this.text = (TextView) findViewById(R.id.cell_text);
        setText(text);

        ImageView iconView = (ImageView) findViewById(R.id.cell_icon);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
    }
}
