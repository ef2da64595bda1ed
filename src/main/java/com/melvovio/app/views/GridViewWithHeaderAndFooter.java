package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView with header views (the news grid's first item): the served
 * in.srain.cube.views.GridViewWithHeaderAndFooter under the project's name.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {
	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
