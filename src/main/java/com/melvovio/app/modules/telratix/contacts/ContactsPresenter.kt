/*
 * Combines stored contacts, requesters and interests with the chosen sort key into grid items and
 * a request count, and refreshes those three data sets from the server. The user service is
 * initialised on attach. Detach cancels the database, load and delete subscriptions and releases
 * the service. A new sort key reaches the view only through the combined stream, so
 * bindLayoutWithDb must be subscribed for sorting to show.
 */
package com.melvovio.app.modules.telratix.contacts

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.model.SimpleResponse
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.Requester
import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func4
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import timber.log.Timber

/** The user's contacts with their interests, sorted by the chosen key, and the number of pending requests. */
class ContactsPresenter(private val userService: UserService) : MvpBasePresenter<ContactsView>() {

    /**
     * Seeded with NAME so combineLatest can emit before the user picks a key. Each later key
     * re-sorts the latest lists.
     */
    private val sortKeySubject = BehaviorSubject.create(ContactsFragment.CONTACTS_SORT_KEY.NAME)
    private var dbSubscription: Subscription? = null
    private var loadSubscription: Subscription? = null
    private var deleteSubscription: Subscription? = null

    override fun attachView(view: ContactsView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        dbSubscription?.unsubscribe()
        loadSubscription?.unsubscribe()
        deleteSubscription?.unsubscribe()
        userService.release()
    }

    fun bindLayoutWithDb() {
        // combineLatest first emits once all four sources have emitted, then again whenever any
        // one of them emits.
        dbSubscription = Observable.combineLatest(
            userService.getContactsFromDbRx(),
            userService.getRequestersFromDbRx(),
            userService.getInterestsFromDbRx(),
            sortKeySubject,
            Func4 { contacts: List<Contact>, requesters: List<Requester>, interests: List<Interest>, key: ContactsFragment.CONTACTS_SORT_KEY ->
                Pair(sort(contacts.map { contact ->
                    ContactItem.from(contact, interests.filter { it.registrantExternalIdInLong == contact.externalId }.map { it.name })
                }, key), requesters.size)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (items, requestCount) ->
                if (items.isEmpty()) view?.showNoDataView() else view?.hideNoDataView()
                view?.setData(items, requestCount)
            }
    }

    /** Refreshes contacts, requests and interests from the server into the user Realm. */
    fun loadData() {
        view?.showLoadingView()
        // zip succeeds only when all three refreshes succeed and discards their results. A single
        // failure ends the call with one toast.
        loadSubscription = Single.zip(userService.getContactsClearAndSaveRx(), userService.getRequestersClearAndSaveRx(),
            userService.getInterestsClearAndSaveRx()) { _, _, _ -> Unit }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view?.dismissLoadingView()
            }, { e ->
                Timber.e(e)
                view?.dismissLoadingView()
                view?.showToast(Error2Message.convertMessage(e))
            })
    }

    /**
     * This public overload only pushes the key into the subject; the private overload below does
     * the sorting.
     */
    fun sort(key: ContactsFragment.CONTACTS_SORT_KEY) = sortKeySubject.onNext(key)

    private fun sort(items: List<ContactItem>, key: ContactsFragment.CONTACTS_SORT_KEY): List<ContactItem> = when (key) {
        // Names compare case-insensitively, e.g. "bob" comes before "Carol". DATE puts the most
        // recent timeMet first.
        ContactsFragment.CONTACTS_SORT_KEY.NAME -> items.sortedBy { it.fullName.lowercase() }
        ContactsFragment.CONTACTS_SORT_KEY.DATE -> items.sortedByDescending { it.timeMet }
        ContactsFragment.CONTACTS_SORT_KEY.COMPANY -> items.sortedBy { it.company?.lowercase() ?: "\uffff" }
        ContactsFragment.CONTACTS_SORT_KEY.TITLE -> items.sortedBy { it.title?.lowercase() ?: "\uffff" }
    }

    fun deleteContact(item: ContactItem) {
        view?.showLoadingView()
        // The server delete runs first, and the local record is removed only after it succeeds. A
        // failure leaves the stored contact untouched.
        deleteSubscription = userService.deleteContactRx(item.etouchesId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<SimpleResponse>() {
                override fun onSuccess(response: SimpleResponse) {
                    view?.dismissLoadingView()
                    userService.deleteContactByExternalIdFromDb(item.etouchesId)
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.dismissLoadingView()
                    view?.showToast(Error2Message.convertMessage(e))
                }
            })
    }

    fun onContactClick(item: ContactItem) {
        view?.navigateToContactProfile(item.etouchesId)
    }

    fun onRequestsClick() {
        view?.navigateToContactRequests()
    }
}
