/*
 * Loads one contact's status from the server off the main thread and shows either the status or an
 * empty state named after the contact. The empty state takes the first name from the stored
 * contacts. The user service is initialised on attach; on detach the pending load is cancelled and
 * the service is released.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/** Loads a contact's current status from the server. */
class StatusCardPresenter(private val contactId: Long, private val userService: UserService) : MvpBasePresenter<StatusCardView>() {

    private var statusSubscription: Subscription? = null

    override fun attachView(view: StatusCardView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // Cancelling first stops a late result from reaching the view after detach.
        statusSubscription?.unsubscribe()
        userService.release()
    }

    fun loadData() {
        view?.showLoadingView()
        statusSubscription = userService.getStatusRx(contactId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<StatusData>() {
                override fun onSuccess(statusData: StatusData) {
                    view?.hideLoadingView()
                    val status = statusData.status
                    // Null, empty and whitespace-only statuses all count as missing, e.g. a status
                    // of "  " shows the empty view.
                    if (status.isNullOrBlank()) {
                        view?.showNoDataView(firstName())
                    } else {
                        view?.hideNoDataView()
                        view?.setStatus(status)
                    }
                }

                // A failed load looks like a missing status, with an error toast on top.
                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.hideLoadingView()
                    view?.showNoDataView(firstName())
                    view?.showToast(Error2Message.convertMessage(e))
                }
            })
    }

    /**
     * Finds the stored contact whose externalId equals contactId. A missing contact or a null
     * first name gives "".
     */
    private fun firstName(): String =
        userService.getContactsFromDb().firstOrNull { it.externalId == contactId }?.firstName ?: ""
}
