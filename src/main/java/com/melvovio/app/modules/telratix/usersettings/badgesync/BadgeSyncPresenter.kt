/*
 * Links a badge placed near the phone to the account. startDetecting begins ranging unless a sync
 * is running; onBeaconDiscovered stops ranging, sends the beacon's badge id through the user
 * service on an io thread and handles the outcome on the main thread. A failed sync shows a toast
 * and starts detecting again. A successful one leaves isSyncing set, so later discoveries and
 * startDetecting calls do nothing while this presenter lives.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.modules.telratix.usersettings.startRangingBadges
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/** Links the first badge placed on the phone to the user's account. */
class BadgeSyncPresenter(
    private val userService: UserService,
    private val rxPermissions: RxPermissions,
    private val beaconManager: BeaconManager
) : MvpBasePresenter<BadgeSyncView>(), RangingListener {

    private var syncSubscription: Subscription? = null
    /**
     * Set by the first discovered beacon; cleared only on failure.
     */
    private var isSyncing = false

    override fun attachView(view: BadgeSyncView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // Cancels a sync still in flight, so its callbacks never reach a detached view.
        syncSubscription?.unsubscribe()
        beaconManager.release()
        userService.release()
    }

    fun startDetecting() {
        if (isSyncing) return
        startRangingBadges(view, rxPermissions, beaconManager, this) { startDetecting() }
    }

    fun stopDetecting() {
        beaconManager.stopRanging()
    }

    override fun onBeaconDiscovered(beacon: Beacon) {
        if (isSyncing) return
        isSyncing = true
        // Stops further reports so a second beacon cannot start a parallel sync.
        beaconManager.stopRanging()
        view?.showSyncingView()
        syncSubscription = userService.syncBadgeRx(beacon.badgeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view?.showSyncCompletedView()
            }, { e ->
                Timber.e(e)
                // Cleared before startDetecting, which would otherwise return at once.
                isSyncing = false
                view?.showToast(Error2Message.convertMessage(e))
                startDetecting()
            })
    }
}
