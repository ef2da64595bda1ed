package com.melvovio.app.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing (in pixels) around the cells of a grid of spanCount columns: the outer edges and
 * the gaps between cells all get the same width.
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
	private final int spanCount;
	private final int spacing;

	public GridSpaceItemDecoration(int spanCount, int spacing) {
		this.spanCount = spanCount;
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position == RecyclerView.NO_POSITION) return;
		int column = position % spanCount;
		outRect.left = spacing - column * spacing / spanCount;
		outRect.right = (column + 1) * spacing / spanCount;
		if (position < spanCount) {
			outRect.top = spacing;
		}
		outRect.bottom = spacing;
	}
}
