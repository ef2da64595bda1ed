/*
 * Keeps the user's interest tags on screen from a database stream and changes them through server
 * calls. bindLayoutWithDb subscribes to the stream for the current user, where every emission
 * replaces the cached list and redraws the tags, and then starts a server load. Add and delete
 * pass the cached list along with the chosen name. Every server call goes through run, which moves
 * work to an io thread, dismisses the loading view on either outcome and reports a failure as a
 * toast. isEditing is shared state: the edit methods set it and the stream callback reads it.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.modules.telratix.service.addInterestRx
import com.melvovio.app.modules.telratix.service.deleteInterestRx
import com.telratix.loopdmodules.error2message.Error2Message
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/** The user's own interests: listed from the user Realm, added and deleted on the server. */
class InterestsPresenter(private val userService: UserService) : MvpBasePresenter<InterestsView>() {

    private var interestsSubscription: Subscription? = null
    private var loadSubscription: Subscription? = null
    private var editSubscription: Subscription? = null
    /**
     * Last list from the database stream; finishEditing checks duplicates against it and
     * deleteInterest turns an index into a name with it.
     */
    private var interests: List<String> = emptyList()
    private var isEditing = false

    override fun attachView(view: InterestsView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        interestsSubscription?.unsubscribe()
        loadSubscription?.unsubscribe()
        editSubscription?.unsubscribe()
        userService.release()
    }

    fun bindLayoutWithDb() {
        // Without a current id nothing is bound, no loading view appears and no server load
        // starts.
        val me = userService.getCurrentEtouchesId() ?: return
        interestsSubscription = userService.getInterestsByEtouchesIdFromDbRx(me)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list ->
                interests = list.map { it.name }
                // The view receives a copy, not the cached list itself.
                view?.setInterests(ArrayList(interests))
                // New tags take the layout's visibility, so edit mode shows their buttons again.
                if (isEditing) view?.showDeleteButtons() else view?.hideDeleteButtons()
            }
        view?.hideInputBar()
        view?.showLoadingView()
        // Only loading and error feedback come from this call; the tags on screen change only
        // through the stream above.
        loadSubscription = run(userService.getInterestsClearAndSaveRx())
    }

    fun startEditing() {
        isEditing = true
        view?.showDoneActionButton()
        view?.showInputBar()
        view?.showDeleteButtons()
    }

    /** Adds the typed interest, if any, and leaves edit mode. */
    fun finishEditing(input: String) {
        // Surrounding blanks are dropped, so "  Golf " becomes "Golf" and an input of only spaces
        // becomes empty.
        val name = input.trim()
        isEditing = false
        view?.showEditActionButton()
        view?.hideInputBar()
        view?.hideDeleteButtons()
        // The duplicate test is exact and case-sensitive: with "Golf" cached, "Golf" is rejected
        // but "golf" is sent.
        if (name.isEmpty() || interests.contains(name)) {
            view?.cleanInputText()
            return
        }
        view?.showLoadingView()
        // The input is cleared only on success, so the typed text stays after a failed add.
        editSubscription = run(userService.addInterestRx(name, interests)) { view?.cleanInputText() }
    }

    fun deleteInterest(index: Int) {
        // An index outside the cached list, such as 3 for a list of three, does nothing.
        val name = interests.getOrNull(index) ?: return
        view?.showLoadingView()
        editSubscription = run(userService.deleteInterestRx(name, interests))
    }

    /**
     * Shared by the load, the add and the delete; onSuccess runs after the loading view is
     * dismissed and is skipped on failure.
     */
    private fun <T> run(call: Single<T>, onSuccess: () -> Unit = {}): Subscription =
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view?.dismissLoadingView()
                onSuccess()
            }, { e ->
                Timber.e(e)
                view?.dismissLoadingView()
                view?.showToast(Error2Message.convertMessage(e))
            })
}
