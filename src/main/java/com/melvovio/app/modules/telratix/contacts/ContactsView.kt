/*
 * Screen contract for the contacts grid: set the items and request count, toggle the empty state,
 * and open a profile or the requests page, plus loading and toast calls.
 */
package com.melvovio.app.modules.telratix.contacts

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem

interface ContactsView : MvpView, LoadingView, ToastView {
    fun setData(contactItems: List<ContactItem>, contactRequestCount: Int)
    fun showNoDataView()
    fun hideNoDataView()
    fun navigateToContactProfile(contactId: Long)
    fun navigateToContactRequests()
}
