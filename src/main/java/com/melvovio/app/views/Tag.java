package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;

/**
 * A small label with rounded corners (e.g. FULL, REGISTERED, an unread count) added to a list row.
 */
public class Tag extends TextView {
	public Tag(Context context, String text, int textColor, int backgroundColor) {
		super(context);
		setText(text);
		setTextColor(textColor);
		setTextSize(11);
		int p = Converter.convertDpToPixel(4, context);
		setPadding(2 * p, p / 2, 2 * p, p / 2);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(backgroundColor);
		bg.setCornerRadius(p);
		setBackgroundDrawable(bg);
	}
}
