/*
 * attachView opens the user service, bindLayoutWithDb subscribes to the contact's stored interests
 * and pushes their names to the view on the main thread, and detachView cancels that subscription
 * and releases the service. bindLayoutWithDb is meant to run between attachView and detachView,
 * which bracket userService.init and release.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/** Shows a contact's interests from the user Realm; a tap opens them all in a dialog. */
class InterestsCardPresenter(private val contactId: Long, private val userService: UserService) : MvpBasePresenter<InterestsCardView>() {

    private var interestsSubscription: Subscription? = null
    private var interests: List<String> = emptyList()

    override fun attachView(view: InterestsCardView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        interestsSubscription?.unsubscribe()
        userService.release()
    }

    fun bindLayoutWithDb() {
        interestsSubscription = userService.getInterestsByEtouchesIdFromDbRx(contactId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list ->
                interests = list.map { it.name }
                if (interests.isEmpty()) {
                    // With no interests, the contact's first name is looked up among stored
                    // contacts for the empty-state text; a contact not found there gives an empty
                    // name.
                    val firstName = userService.getContactsFromDb().firstOrNull { it.externalId == contactId }?.firstName
                    view?.showNoDataView(firstName ?: "")
                } else {
                    view?.hideNoDataView()
                }
                view?.setInterests(interests)
            }
    }

    fun onCardClick() {
        if (interests.isNotEmpty()) view?.openInterestsDialog(ArrayList(interests))
    }
}
