/*
 * The contract for the discovered-profiles pager. It shows the attendee items, moves to a
 * position, gets the device location through a callback, and opens a contact's profile by user id.
 * It also has loading and toasts.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.telratix.loopdmodules.util.LocationGetter

interface DiscoveredProfilesView : MvpView, LoadingView, ToastView {
    fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>)
    fun setCurrentPosition(position: Int)
    fun getDeviceLocation(callback: LocationGetter.LocationResult)
    fun navigateToContactProfilePage(contactUserId: Long)
}
