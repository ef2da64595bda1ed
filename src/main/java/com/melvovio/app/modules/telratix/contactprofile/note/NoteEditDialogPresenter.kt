/*
 * Backs the note edit dialog. Attach initialises the user service; detach cancels any pending save
 * and then releases the service, so bindLayoutWithDb and updateNote must run while a view is
 * attached. The stored note is read synchronously, while the save goes to the server off the main
 * thread and closes the dialog only when it succeeds.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.model.AddNoteResponse
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.error2message.Error2Message
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/** Edits the user's note on a contact and saves it on the server. */
class NoteEditDialogPresenter(private val contactId: Long, private val userService: UserService) : MvpBasePresenter<NoteEditDialogView>() {

    private var saveSubscription: Subscription? = null

    override fun attachView(view: NoteEditDialogView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        saveSubscription?.unsubscribe()
        userService.release()
    }

    fun bindLayoutWithDb() {
        // Takes the contact's first stored note. No note, a null text or a NullPointerException
        // during the lookup all leave the field empty.
        val note = try {
            userService.getNotesByContactIdFromDb(contactId).firstOrNull()?.text
        } catch (e: NullPointerException) {
            null
        }
        view?.setNote(note ?: "")
    }

    fun updateNote(text: String) {
        // A null view also counts as offline, because != true rejects null as well as false.
        if (view?.haveInternet() != true) {
            view?.showToast(null, R.string.message_no_internet_connection)
            return
        }
        view?.showLoadingView()
        saveSubscription = userService.addNoteSaveRx(contactId, text)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<AddNoteResponse>() {
                override fun onSuccess(response: AddNoteResponse) {
                    view?.dismissLoadingView()
                    view?.dismissWithTransition()
                }

                // On failure the dialog stays open with a converted error toast, so the text can
                // be saved again.
                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.dismissLoadingView()
                    view?.showToast(Error2Message.convertMessage(e))
                }
            })
    }
}
