/*
 * Drives the radar panel from attach to close. attachView initialises the user service, and
 * detachView cancels the running load and releases the service, so loadData belongs between them.
 * loadData starts the location store, fetches discoverable attendees and passes them through
 * updateDiscoveredAttendeesToDb on the main thread. It then loads avatar bitmaps on an io thread,
 * shows them, and after two seconds opens the discover page. Every view call is made through
 * view?, so once the view detaches those calls do nothing. On success or error the panel closes.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.Manifest
import android.graphics.Bitmap
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Location
import com.telratix.loopdmodules.util.LocationGetter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The radar panel: stores the device location (needed to send contact requests), finds the
 * discoverable attendees, shows up to three of their avatars on the rings, then opens the
 * discover dialog and closes itself.
 */
class DiscoverPanelPresenter(
    private val userService: UserService,
    private val rxPermissions: RxPermissions,
    private val density: Float
) : MvpBasePresenter<DiscoverPanelView>() {

    /**
     * Kept so detachView can cancel the load. The permission subscription in storeDeviceLocation
     * is not stored here.
     */
    private var loadDataSubscription: Subscription? = null

    override fun attachView(view: DiscoverPanelView?) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        loadDataSubscription?.unsubscribe()
        userService.release()
    }

    fun loadData() {
        view?.startDiscoveringAnimation()
        storeDeviceLocation()
        // The database step runs on the main thread. Bitmap loading moves to io because each
        // loadBitmap may block up to AVATAR_TIMEOUT_S (5 s). The avatars appear with
        // AVATAR_DELAY_MS passed along. delay then holds the success handler for SHOW_AVATARS_MS
        // (2 s), so the avatars stay visible before the page changes. An error at any step skips
        // the rest and goes straight to the toast.
        loadDataSubscription = userService.getDiscoverableAttendeesRx()
            .observeOn(AndroidSchedulers.mainThread())
            .map { userService.updateDiscoveredAttendeesToDb(it) }
            .observeOn(Schedulers.io())
            .map { loadAvatars(it) }
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { view?.putAvatarsToScreen(it, AVATAR_DELAY_MS) }
            .delay(SHOW_AVATARS_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe({
                view?.stopDiscoveringAnimation()
                view?.navigateToDiscoverPage()
                view?.closePanel()
            }, { e ->
                Timber.e(e)
                view?.stopDiscoveringAnimation()
                view?.showToast(Error2Message.convertMessage(e))
                view?.closePanel()
            })
    }

    private fun loadAvatars(attendees: List<DiscoveredAttendee>): List<Bitmap> {
        // Size in pixels is 40 dp times density, truncated by toInt. Density 2.0 gives 80 px, 1.5
        // gives 60 px, and 1.33 gives 53 px.
        val size = (AVATAR_SIZE_DP * density).toInt()
        // Empty URLs are dropped before take, so up to three attendees that have images are tried
        // even if earlier ones have none. Failed loads return null and are dropped, so fewer than
        // three bitmaps may come back. With the view detached, every load yields null and the list
        // is empty.
        return attendees.mapNotNull { it.imageurl?.ifEmpty { null } }
            .take(MAX_AVATARS)
            .mapNotNull { view?.loadBitmap(it, size, size, AVATAR_TIMEOUT_S) }
    }

    /**
     * Runs alongside the attendee load and is not awaited. A denied permission or a null location
     * leaves the stored location untouched.
     */
    private fun storeDeviceLocation() {
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe { granted ->
                if (granted) {
                    view?.getDeviceLocation(object : LocationGetter.LocationResult() {
                        override fun gotLocation(location: android.location.Location?) {
                            location?.let { userService.updateUserLocation(Location(it.latitude, it.longitude)) }
                        }
                    })
                }
            }
    }

    /**
     * Limits for the radar. There are at most 3 avatars, each 40 dp square, each load waits up to
     * 5 s, the avatar delay is 500 ms, and the avatars show for 2 s before the page changes.
     */
    companion object {
        private const val MAX_AVATARS = 3
        private const val AVATAR_SIZE_DP = 40f
        private const val AVATAR_TIMEOUT_S = 5L
        private const val AVATAR_DELAY_MS = 500L
        private const val SHOW_AVATARS_MS = 2000L
    }
}
