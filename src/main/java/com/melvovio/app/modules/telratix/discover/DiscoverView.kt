/*
 * The contract the discover presenter drives. It covers search bar visibility and the attendee
 * list with a has-more flag. It has two separate empty states and a way to hide them, privacy and
 * distance settings, opening the profile pager at a keyword and position, and a bluetooth-enable
 * request answered through a Boolean callback.
 */
package com.melvovio.app.modules.telratix.discover

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.modules.telratix.base.view.LoadingView
import com.melvovio.app.modules.telratix.base.view.ToastView
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem

interface DiscoverView : MvpView, BaseDialogView, LoadingView, ToastView {
    fun showSearchBar()
    fun hideSearchBar()
    fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>)
    fun showNoDataEventView()
    fun showNoDataNearbyView()
    fun hideNoDataView()
    fun setPrivacy(isPrivacyOn: Boolean)
    fun setDistance(isDiscoverByEvent: Boolean)
    fun setHasMoreData(hasMore: Boolean)
    fun navigateToDiscoveredProfilesPage(keyword: String, initPosition: Int)
    fun requestEnableBluetooth(callback: (Boolean) -> Unit)
}
