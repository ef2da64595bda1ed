package com.melvovio.app.modules.telratix.discover

import android.view.View
import com.telratix.loopdmodules.util.DebouncedOnClickListener

/** Runs action on a click, ignoring clicks within intervalMs of the last one. */
class DoubleClickGuardListener(intervalMs: Long, private val action: () -> Unit) : DebouncedOnClickListener(intervalMs) {
    override fun onDebouncedClick(v: View) = action()
}
