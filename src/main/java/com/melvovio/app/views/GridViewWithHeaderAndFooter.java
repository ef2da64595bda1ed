package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * A GridView with header views (the news grid's first item): the served
 * in.srain.cube.views.GridViewWithHeaderAndFooter under the project's name. The served grid hands
 * its item listener positions without the header cells; the listener gets them back, so that
 * getItemAtPosition(position) finds the item that was tapped.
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

	@Override
	public void setOnItemClickListener(final OnItemClickListener l) {
		super.setOnItemClickListener(l == null ? null : new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				l.onItemClick(parent, view, position + getHeaderViewCount() * getNumColumns(), id);
			}
		});
	}
}
