/*
 * Lists the calls a presenter can make on the export-contacts screen: close it, email an exported
 * file, apply a batch of contact operations to the phone book, or open the phone book.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.content.ContentProviderOperation
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import java.io.File

interface ExportContactsView : MvpView, BaseDialogView, LoadingView, ToastView {
    fun close()
    fun sendEmail(file: File)
    fun writeToPhoneBook(operations: ArrayList<ContentProviderOperation>)
    fun openPhoneBook()
}
