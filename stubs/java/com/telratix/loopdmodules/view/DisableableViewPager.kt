// Stand-in for the maker's library com.telratix.loopdmodules (not served): a ViewPager whose
// swiping can be switched off.
package com.telratix.loopdmodules.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

open class DisableableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)
}
