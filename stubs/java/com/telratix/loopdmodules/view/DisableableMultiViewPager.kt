// Stand-in for the maker's library com.telratix.loopdmodules (not served): a DisableableViewPager
// that shows the neighbouring pages too (its pages are narrower than the pager and drawn outside
// the padding).
package com.telratix.loopdmodules.view

import android.content.Context
import android.util.AttributeSet

class DisableableMultiViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DisableableViewPager(context, attrs) {
    init {
        clipToPadding = false
        clipChildren = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The current page sits in the middle, with room for the neighbours on both sides.
        val side = Math.max(0, (w - h) / 2)
        setPadding(side, 0, side, 0)
    }
}
