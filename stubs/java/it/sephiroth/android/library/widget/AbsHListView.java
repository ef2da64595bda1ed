package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * Stand-in for the hlistview library's AbsHListView: the base of a horizontal list. It scrolls
 * by dragging, turns a tap into an item click and reports scrolling to its OnScrollListener;
 * the subclass lays the items out (scrollContentBy, getPositionAt).
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private OnScrollListener onScrollListener;
	private final int touchSlop;
	private float downX, lastX;
	private boolean dragging;

	public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
		invokeOnItemScrollListener();
	}

	/** Scrolls the content by dx pixels (positive: towards the end); returns the pixels moved. */
	protected abstract int scrollContentBy(int dx);

	/** The list position of the child at x, or -1. */
	protected abstract int getPositionAt(int x);

	public abstract int getFirstVisiblePosition();

	public abstract int getCount();

	protected void invokeOnItemScrollListener() {
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
		}
	}

	private void setScrollState(boolean drag) {
		if (dragging == drag) return;
		dragging = drag;
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(this, drag ? OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			lastX = ev.getX();
			setScrollState(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) setScrollState(true);
				if (dragging) {
					scrollContentBy((int) (lastX - ev.getX()));
					lastX = ev.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					int position = getPositionAt((int) ev.getX());
					if (position >= 0) {
						ListAdapter adapter = getAdapter();
						performItemClick(getChildAt(position - getFirstVisiblePosition()), position, itemId(adapter, position));
					}
				}
				// Lifting the finger always ends in SCROLL_STATE_IDLE here, with no fling; the
				// library's AbsHListView flings on a fast release and reports SCROLL_STATE_FLING.
				setScrollState(false);
				return true;
			case MotionEvent.ACTION_CANCEL:
				setScrollState(false);
				return true;
		}
		return super.onTouchEvent(ev);
	}

	protected long itemId(ListAdapter adapter, int position) {
		return adapter != null && position < adapter.getCount() ? adapter.getItemId(position) : -1;
	}
}
