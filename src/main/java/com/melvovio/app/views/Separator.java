package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A section header in lists: a grey band with a small bold label, e.g. "Suggested contacts". With
 * an empty text it is a plain spacer line.
 */
public class Separator extends TextView {

	public Separator(Context context) {
		this(context, (AttributeSet) null);
	}

	public Separator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Separator(Context context, String text) {
		this(context, (AttributeSet) null);
		setText(text);
	}

	private void init() {
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		setPadding(pad * 2, pad, pad * 2, pad);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.parseColor("#808080"));
		setBackgroundColor(Color.parseColor("#e9e9e9"));
		setSingleLine(true);
	}

	public void setText(String text) {
		super.setText(text == null ? "" : text);
	}
}
