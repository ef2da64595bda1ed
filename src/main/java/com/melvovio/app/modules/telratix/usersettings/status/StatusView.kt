/*
 * Screen contract for the status screen: it sets the status text, with loading and toast feedback.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface StatusView : MvpView, LoadingView, ToastView {
    fun setStatus(status: String)
}
