package com.melvovio.app.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The home screen's drawer. When locked open (tablet in landscape) the drawer sits beside the
 * content, so touches on the content are not taken by the drawer.
 */
public class TCDrawer extends DrawerLayout {
	public TCDrawer(Context context) {
		super(context);
	}

	public TCDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TCDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getDrawerLockMode(android.view.Gravity.START) == LOCK_MODE_LOCKED_OPEN)
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
