/*
 * Drives the contact requests page. loadData refreshes requesters from the server, then builds
 * items from the stored requesters and interests. acceptRequest and rejectRequest each answer one
 * request by its page position. The items list follows what the view shows, so view positions
 * index into it: it is replaced on each load and shrinks with each answered request. Attach
 * initialises the user service; detach cancels the load and answer calls and then releases the
 * service.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.model.SimpleResponse
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.Requester
import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/** The pending incoming contact requests: accept or decline, one page each. */
class ContactRequestsPresenter(private val userService: UserService) : MvpBasePresenter<ContactRequestsView>() {

    private var loadSubscription: Subscription? = null
    private var answerSubscription: Subscription? = null
    /**
     * Kept in the same order as the view's pages, because answer reads the request ID from here by
     * position.
     */
    private val items = ArrayList<ContactRequestItem>()

    override fun attachView(view: ContactRequestsView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        loadSubscription?.unsubscribe()
        answerSubscription?.unsubscribe()
        userService.release()
    }

    /** Refreshes the requests from the server, then shows the stored ones (also when offline). */
    fun loadData() {
        view?.showLoadingView()
        loadSubscription = userService.getRequestersClearAndSaveRx()
            .toObservable()
            .map { null as Throwable? }
            .onErrorReturn { it }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { error ->
                if (error != null) {
                    Timber.e(error)
                    view?.showToast(Error2Message.convertMessage(error))
                }
                Observable.combineLatest(userService.getRequestersFromDbRx(), userService.getInterestsFromDbRx()) { requesters: List<Requester>, interests: List<Interest> ->
                    requesters.map { requester ->
                        ContactRequestItem.from(requester,
                            interests.filter { it.registrantExternalIdInLong == requester.externalId }.map { it.name })
                    }
                }.first()
            }
            .subscribe({ list ->
                items.clear()
                items.addAll(list)
                view?.dismissLoadingView()
                view?.setData(list)
                // If there are no requests, the page closes right after being filled.
                if (list.isEmpty()) view?.closePage()
            }, { e ->
                Timber.e(e)
                view?.dismissLoadingView()
            })
    }

    fun acceptRequest(position: Int) = answer(position, true)

    fun rejectRequest(position: Int) = answer(position, false)

    private fun answer(position: Int, accept: Boolean) {
        // A position outside items returns before any call is made.
        val item = items.getOrNull(position) ?: return
        view?.showLoadingView()
        val call: Single<SimpleResponse> =
            if (accept) userService.acceptContactRequestRx(item.requestId) else userService.rejectContactRequestRx(item.requestId)
        answerSubscription = call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<SimpleResponse>() {
                override fun onSuccess(response: SimpleResponse) {
                    view?.dismissLoadingView()
                    userService.deleteRequesterByRequestIdFromDB(item.requestId)
                    // Removing the item here keeps items aligned with the view before removeItem
                    // shifts the pages.
                    items.remove(item)
                    // An accepted request makes a new contact.
                    if (accept) userService.getContactsClearAndSaveRx().subscribe({}, { Timber.e(it) })
                    // removeItem returns -1 when no page is left, which closes the page. A null
                    // view also yields -1, but closePage is then a no-op.
                    if ((view?.removeItem(position) ?: -1) < 0) view?.closePage()
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.dismissLoadingView()
                    view?.showToast(Error2Message.convertMessage(e))
                }
            })
    }

    fun onAvatarItemClick(index: Int) {
        view?.setCurrentItem(index)
    }
}
