/*
 * Screen side of the status card: show a status, or an empty state that names the contact by first
 * name, and a loading indicator.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface StatusCardView : MvpView, ToastView {
    fun setStatus(status: String)
    fun showNoDataView(firstName: String)
    fun hideNoDataView()
    fun showLoadingView()
    fun hideLoadingView()
    fun isLoadingViewShowing(): Boolean
}
