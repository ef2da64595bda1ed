/*
 * What the note edit dialog presenter needs from its screen: set the note text, check connectivity
 * and close with a transition, plus the inherited loading and toast calls.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface NoteEditDialogView : MvpView, BaseDialogView, LoadingView, ToastView {
    fun dismissWithTransition()
    fun setNote(text: String)
    fun haveInternet(): Boolean
}
