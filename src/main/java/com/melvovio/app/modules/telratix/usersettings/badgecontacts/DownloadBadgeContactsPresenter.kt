/*
 * Drives one badge-reading screen through a guarded pipeline. startDetecting begins ranging unless
 * a download is running, and the first beacon reported to onBeaconDiscovered stops ranging, sets
 * isLoading and checks connectivity before any request is made. The request chain runs on an io
 * thread: it fetches the user's linked badges, fails early when the beacon's badge id is not among
 * them, uploads the beacon's exchanged ids and then reloads contacts, delivering the result on the
 * main thread. isLoading is cleared on every outcome, so the view can restart detection at once or
 * after a one-second timer. attachView initialises the user service; detachView cancels both
 * subscriptions and releases the service and the beacon manager.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.modules.telratix.usersettings.startRangingBadges
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Reads the user's own badge when it is placed on the phone and uploads the badges it exchanged
 * contacts with; the server turns them into contacts, which are then downloaded.
 */
class DownloadBadgeContactsPresenter(
    private val userService: UserService,
    private val rxPermissions: RxPermissions,
    private val beaconManager: BeaconManager
) : MvpBasePresenter<DownloadBadgeContactsView>(), RangingListener {

    /**
     * Held so that detachView can cancel a running request; delaySubscription plays the same role
     * for the retry timer.
     */
    private var downloadSubscription: Subscription? = null
    private var delaySubscription: Subscription? = null
    /**
     * Set from the first discovered beacon until the request ends; while set, both startDetecting
     * and onBeaconDiscovered return at once.
     */
    private var isLoading = false

    override fun attachView(view: DownloadBadgeContactsView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        downloadSubscription?.unsubscribe()
        delaySubscription?.unsubscribe()
        beaconManager.release()
        userService.release()
    }

    fun startDetecting() {
        if (isLoading) return
        // The callback given here calls startDetecting again, so that re-entry passes through the
        // isLoading guard once more.
        startRangingBadges(view, rxPermissions, beaconManager, this) { startDetecting() }
    }

    /**
     * Fires startDetecting after RETRY_DELAY_MS, 1000 ms, on the main thread; if a download
     * started in the meantime, the guard makes it a no-op.
     */
    fun startDetectingWithDelay() {
        delaySubscription = Observable.timer(RETRY_DELAY_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe { startDetecting() }
    }

    fun stopDetecting() {
        beaconManager.stopRanging()
    }

    override fun onBeaconDiscovered(beacon: Beacon) {
        if (isLoading) return
        isLoading = true
        // Ranging stops before the network check, so no second beacon is reported while this one
        // is being handled.
        beaconManager.stopRanging()
        // A detached view yields null, and null is not true, so it takes the offline branch:
        // isLoading is reset and the dialog call is skipped.
        if (view?.haveInternet() != true) {
            isLoading = false
            view?.showPositiveRetryAlertDialog(null, R.string.message_no_internet_connection)
            return
        }
        view?.showSyncingView()
        downloadSubscription = userService.getLinkedBadgesRx()
            .flatMap { linked ->
                if (linked.data.none { it.badgeId == beacon.badgeId }) {
                    // Ends the chain before any upload; the badge on the phone must be one of the
                    // user's linked badges.
                    rx.Single.error(IllegalStateException(NOT_OWN_BADGE))
                } else {
                    userService.uploadContactExchangeRx(beacon.badgeId, beacon.exchangedBadgeIds)
                }
            }
            .flatMap { userService.getContactsClearAndSaveRx() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isLoading = false
                view?.showSyncCompletedView()
            }, { e ->
                Timber.e(e)
                isLoading = false
                // Matches the message of the exception raised at the ownership check and shows the
                // specific resource text; every other failure is turned into text by
                // Error2Message.
                if (e.message == NOT_OWN_BADGE) {
                    view?.showPositiveRetryAlertDialog(null, R.string.message_badge_has_not_been_synced_to_specified_attendee)
                } else {
                    view?.showPositiveRetryAlertDialog(Error2Message.convertMessage(e), null)
                }
            })
    }

    companion object {
        private const val RETRY_DELAY_MS = 1000L
        private const val NOT_OWN_BADGE = "badge not linked to the user"
    }
}
