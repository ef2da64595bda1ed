/*
 * Screen contract for the interests list: edit and done action buttons, an input bar, per-tag
 * delete buttons, plus loading and toast feedback.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface InterestsView : MvpView, LoadingView, ToastView {
    fun showEditActionButton()
    fun showDoneActionButton()
    fun showInputBar()
    fun hideInputBar()
    fun showDeleteButtons()
    fun hideDeleteButtons()
    fun setInterests(interests: ArrayList<String>)
    fun cleanInputText()
}
