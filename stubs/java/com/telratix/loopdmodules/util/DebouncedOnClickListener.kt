// Stand-in for the maker's library com.telratix.loopdmodules (not served): a click listener that
// drops clicks on the same view that come within minIntervalMs of the last accepted one.
package com.telratix.loopdmodules.util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

abstract class DebouncedOnClickListener(private val minIntervalMs: Long) : View.OnClickListener {
    private val lastClicks = WeakHashMap<View, Long>()

    abstract fun onDebouncedClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        val last = lastClicks[v]
        if (last == null || now - last > minIntervalMs) {
            lastClicks[v] = now
            onDebouncedClick(v)
        }
    }
}
