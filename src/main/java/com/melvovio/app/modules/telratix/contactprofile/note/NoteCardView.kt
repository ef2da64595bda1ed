/*
 * Contract a note card screen fulfils: show the note or an empty state, show a loading indicator,
 * check for internet, and open the note editor for a contact.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.ToastView

interface NoteCardView : MvpView, ToastView {
    fun setNote(note: String)
    fun showNoDataView()
    fun hideNoDataView()
    fun openNoteEditDialog(contactId: Long)
    fun haveInternet(): Boolean
    fun showLoadingView()
    fun hideLoadingView()
    fun isLoadingViewShowing(): Boolean
}
