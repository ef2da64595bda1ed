package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The project's tab strip over a ViewPager: the published astuetz PagerSlidingTabStrip (tabs from
 * the adapter's page titles, indicator and text colours, shouldExpand), under the project's name
 * so that layouts and callers can name it.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
