/*
 * loadData decides where the note comes from: offline it binds straight to the local store, online
 * it first runs userService.getNotesCleanAndSave behind a loading indicator and binds afterwards,
 * whether the refresh succeeded or failed. Binding subscribes to the contact's stored notes and
 * shows the first one's text or the empty state. Detach cancels both subscriptions and releases
 * the user service opened on attach.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.model.NoteResponse
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/** The user's private note on a contact: refreshed from the server when online, shown from the user Realm. */
class NoteCardPresenter(private val contactId: Long, private val userService: UserService) : MvpBasePresenter<NoteCardView>() {

    private var loadSubscription: Subscription? = null
    private var noteSubscription: Subscription? = null

    override fun attachView(view: NoteCardView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        loadSubscription?.unsubscribe()
        noteSubscription?.unsubscribe()
        userService.release()
    }

    fun loadData() {
        // A detached view gives null here, which also counts as offline.
        if (view?.haveInternet() != true) {
            bindLayoutWithDb()
            return
        }
        view?.showLoadingView()
        loadSubscription = userService.getNotesCleanAndSave()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<NoteResponse>() {
                override fun onSuccess(response: NoteResponse) {
                    view?.hideLoadingView()
                    bindLayoutWithDb()
                }

                // On failure the stored notes are still bound, so the card shows the last saved
                // note beside the error toast.
                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.hideLoadingView()
                    view?.showToast(Error2Message.convertMessage(e))
                    bindLayoutWithDb()
                }
            })
    }

    private fun bindLayoutWithDb() {
        // Drops any earlier local subscription first, so repeated loadData calls never leave two
        // listeners updating the card.
        noteSubscription?.unsubscribe()
        noteSubscription = try {
            userService.getNotesByContactIdFromDbRx(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { notes ->
                    val text = notes.firstOrNull()?.text
                    // Only the first note counts; a null or empty text clears the field before the
                    // empty state is shown.
                    if (text.isNullOrEmpty()) {
                        view?.setNote("")
                        view?.showNoDataView()
                    } else {
                        view?.hideNoDataView()
                        view?.setNote(text)
                    }
                }
        } catch (e: NullPointerException) {
            // The contact is not stored locally, so it has no note.
            view?.showNoDataView()
            null
        }
    }

    fun onCardClick() {
        view?.openNoteEditDialog(contactId)
    }
}
