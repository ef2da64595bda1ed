package com.melvovio.app.modules.telratix.usersettings.badgesync

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface BadgeSyncView : MvpView, ToastView {
    fun showPlaceBadgeView()
    fun showSyncingView()
    fun showSyncCompletedView()
    fun requestEnableBluetooth(callback: () -> Unit)
    fun closePage()
}
