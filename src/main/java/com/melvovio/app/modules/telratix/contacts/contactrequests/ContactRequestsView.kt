/*
 * Screen contract for the requests pager: show items, jump to a page, remove a page and close the
 * screen, plus loading and toast calls.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem

interface ContactRequestsView : MvpView, LoadingView, ToastView {
    fun setData(contactRequestItems: List<ContactRequestItem>)
    /**
     * Called when an avatar is tapped, with that avatar's index.
     */
    fun setCurrentItem(position: Int)
    /** Returns the index shown after the removal, -1 when none is left. */
    fun removeItem(index: Int): Int
    fun closePage()
}
