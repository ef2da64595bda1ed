package com.melvovio.app.modules.telratix.usersettings

import android.Manifest
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.R
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener

/** What the badge screens show while a badge is placed on the phone and read. */
interface BadgeReadingView : MvpView, ToastView {
    fun showPlaceBadgeView()
    fun showSyncingView()
    fun showSyncCompletedView()
    fun requestEnableBluetooth(callback: () -> Unit)
    fun closePage()
}

/**
 * Shows the place-badge view, then ranges for badges once bluetooth is on and the location
 * permission is granted; without bluetooth or the permission the page closes.
 */
fun startRangingBadges(view: BadgeReadingView?, rxPermissions: RxPermissions, beaconManager: BeaconManager,
                       listener: RangingListener, retry: () -> Unit) {
    view?.showPlaceBadgeView()
    when {
        !beaconManager.hasBluetooth() -> {
            view?.showToast(null, R.string.error_bluetooth_not_supported)
            view?.closePage()
        }
        !beaconManager.isBluetoothEnabled() -> view?.requestEnableBluetooth(retry)
        else -> rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { granted ->
            if (granted) {
                beaconManager.setRangingListener(listener)
                beaconManager.startRanging()
            } else {
                view?.closePage()
            }
        }
    }
}
