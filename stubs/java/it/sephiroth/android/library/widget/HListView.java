package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hlistview library's HListView: a horizontal list of header views, the
 * adapter's items and footer views, side by side. Positions count the headers first. Only the
 * items in view are attached as children, so getChildAt(0) is the first visible item.
 */
public class HListView extends AbsHListView {

	private ListAdapter adapter;
	private final List<View> headers = new ArrayList<>();
	private final List<View> footers = new ArrayList<>();
	private final List<View> adapterViews = new ArrayList<>();
	/** Every item view in list order (headers, adapter items, footers). */
	private final List<View> items = new ArrayList<>();
	private int[] lefts = new int[1];
	private int scrollPos;
	private int first, last = -1;
	private int pendingPosition = -1, pendingLeft;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		headers.add(v);
		rebuild();
	}

	public void addFooterView(View v) {
		footers.add(v);
		rebuild();
	}

	public boolean removeFooterView(View v) {
		boolean removed = footers.remove(v);
		if (removed) rebuild();
		return removed;
	}

	@Override
	public ListAdapter getAdapter() {
		// Returns the adapter as it was set; with header or footer views, the library returns it
		// wrapped in a HeaderViewListAdapter whose positions count the headers.
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		scrollPos = 0;
		rebuild();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getFirstVisiblePosition() {
		return first;
	}

	/** Scrolls so that the item at position starts x pixels from the list's left edge. */
	public void setSelectionFromLeft(int position, int x) {
		pendingPosition = position;
		pendingLeft = x;
		if (getWidth() > 0) layoutItems();
		else requestLayout();
	}

	@Override
	protected long itemId(ListAdapter adapter, int position) {
		int p = position - headers.size();
		return adapter != null && p >= 0 && p < adapter.getCount() ? adapter.getItemId(p) : -1;
	}

	private void rebuild() {
		List<View> old = new ArrayList<>(adapterViews);
		adapterViews.clear();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Builds a view for every adapter item at once and on every data change, unlike the
			// library's HListView, which builds views only for visible positions and recycles
			// them.
			adapterViews.add(adapter.getView(i, i < old.size() ? old.get(i) : null, this));
		}
		items.clear();
		items.addAll(headers);
		items.addAll(adapterViews);
		items.addAll(footers);
		removeAllViewsInLayout();
		first = 0;
		last = -1;
		requestLayout();
		invalidate();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new AbsHListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private ViewGroup.LayoutParams params(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		return lp != null ? lp : generateDefaultLayoutParams();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int tallest = 0;
		for (View v : items) {
			measureItem(v, width, heightMode == MeasureSpec.EXACTLY ? height : 0);
			tallest = Math.max(tallest, v.getMeasuredHeight());
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) height = tallest;
		else if (heightMode == MeasureSpec.AT_MOST) height = Math.min(height, tallest);
		if (heightMode != MeasureSpec.EXACTLY) {
			for (View v : items) measureItem(v, width, height);
		}
		setMeasuredDimension(width, height);
	}

	private void measureItem(View v, int width, int height) {
		ViewGroup.LayoutParams lp = params(v);
		int ws = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int hs = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: height > 0 && lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
		v.measure(ws, hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/** Places the items at their offsets, attaching those in view; then reports the scroll. */
	private void layoutItems() {
		lefts = new int[items.size() + 1];
		for (int i = 0; i < items.size(); i++) lefts[i + 1] = lefts[i] + items.get(i).getMeasuredWidth();
		if (pendingPosition >= 0 && pendingPosition < items.size()) {
			scrollPos = lefts[pendingPosition] - pendingLeft;
		}
		pendingPosition = -1;
		scrollPos = Math.max(0, Math.min(scrollPos, lefts[items.size()] - getWidth()));

		int newFirst = 0, newLast = -1;
		for (int i = 0; i < items.size(); i++) {
			int right = lefts[i + 1] - scrollPos;
			if (right < 0 || (right == 0 && lefts[i + 1] > lefts[i])) newFirst = i + 1;
			if (lefts[i] - scrollPos < getWidth()) newLast = i;
		}
		newFirst = Math.min(newFirst, newLast + 1);
		if (newFirst != first || newLast != last || getChildCount() != newLast - newFirst + 1) {
			removeAllViewsInLayout();
			for (int i = newFirst; i <= newLast; i++) {
				View v = items.get(i);
				if (v.getParent() instanceof ViewGroup && v.getParent() != this) ((ViewGroup) v.getParent()).removeView(v);
				addViewInLayout(v, -1, params(v), true);
			}
			first = newFirst;
			last = newLast;
		}
		for (int i = first; i <= last; i++) {
			View v = items.get(i);
			int left = lefts[i] - scrollPos;
			v.layout(left, 0, left + v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		invalidate();
		invokeOnItemScrollListener();
	}

	@Override
	protected int scrollContentBy(int dx) {
		int before = scrollPos;
		scrollPos += dx;
		layoutItems();
		return scrollPos - before;
	}

	@Override
	protected int getPositionAt(int x) {
		for (int i = first; i <= last; i++) {
			if (x >= lefts[i] - scrollPos && x < lefts[i + 1] - scrollPos) return i;
		}
		return -1;
	}
}
