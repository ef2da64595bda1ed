/*
 * Loads the current user's status and saves edits. Both go through run, which shows loading, runs
 * the call on an io thread and, on the main thread, puts the returned status into the view or
 * shows the error as a toast. Load and save share one subscription field, and detachView cancels
 * the call held there.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.modules.telratix.service.updateStatusRx
import com.telratix.loopdmodules.error2message.Error2Message
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/** The user's own status: loaded from and saved to the server. */
class StatusPresenter(private val userService: UserService) : MvpBasePresenter<StatusView>() {

    private var subscription: Subscription? = null

    override fun attachView(view: StatusView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        subscription?.unsubscribe()
        userService.release()
    }

    fun bindLayoutWithDb() {
        // Without a current id nothing loads and no loading view appears.
        val me = userService.getCurrentEtouchesId() ?: return
        run(userService.getStatusRx(me))
    }

    /**
     * The text is trimmed before sending, and the view then shows the status the server returns,
     * not the typed text.
     */
    fun updateStatus(text: String) = run(userService.updateStatusRx(text.trim()))

    private fun run(call: Single<StatusData>) {
        view?.showLoadingView()
        subscription = call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<StatusData>() {
                override fun onSuccess(statusData: StatusData) {
                    view?.dismissLoadingView()
                    // A null status from the server is shown as an empty field.
                    view?.setStatus(statusData.status ?: "")
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.dismissLoadingView()
                    view?.showToast(Error2Message.convertMessage(e))
                }
            })
    }
}
