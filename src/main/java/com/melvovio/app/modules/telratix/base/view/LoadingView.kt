package com.melvovio.app.modules.telratix.base.view

/** A screen with a blocking loading indicator. */
interface LoadingView {
    fun showLoadingView()
    fun dismissLoadingView()
    fun isLoadingViewShowing(): Boolean
}
