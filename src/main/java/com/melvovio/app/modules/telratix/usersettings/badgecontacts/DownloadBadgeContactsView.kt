package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface DownloadBadgeContactsView : MvpView, ToastView {
    fun showPlaceBadgeView()
    fun showSyncingView()
    fun showSyncCompletedView()
    fun requestEnableBluetooth(callback: () -> Unit)
    fun showPositiveRetryAlertDialog(text: String?, resId: Int?)
    fun closePage()
    fun haveInternet(): Boolean
}
