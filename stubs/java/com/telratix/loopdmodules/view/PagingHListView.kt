// Stand-in for the maker's library com.telratix.loopdmodules (not served): a horizontal list that
// shows a progress footer while more items are to come.
package com.telratix.loopdmodules.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import it.sephiroth.android.library.widget.HListView

class PagingHListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HListView(context, attrs) {
    private val loadingView: View = ProgressBar(context)
    private var hasMoreItems = false

    fun setHasMoreItems(hasMore: Boolean) {
        if (hasMore == hasMoreItems) return
        hasMoreItems = hasMore
        if (hasMore) addFooterView(loadingView) else removeFooterView(loadingView)
    }
}
