/*
 * Drives an attendee discovery screen whose list is rebuilt from local database streams, with
 * remote fetches feeding the stored data rather than the view. bindLayoutWithDb wires those
 * streams, together with debounced search text, into one combined pipeline that decorates and
 * filters attendees and pushes them to the view. The fetches are discoverByEvent, which asks the
 * service for discoverable attendees, and discoverByBadges, which ranges beacons for a fixed
 * window and then looks up their badge ids. Each run hands its results to userService save or
 * update calls, and the list only changes through setData in the combined pipeline. attachView
 * must run first so userService is initialised and beacon callbacks reach this presenter, and
 * detachView cancels every stored subscription.
 */
package com.melvovio.app.modules.telratix.discover

import android.Manifest
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.SentRequest
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.listener.RangingListener
import com.telratix.sdk.beacon.model.Beacon
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeConfigData
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.modules.telratix.api.model.resultdata.UpdateAttendeeConfigData
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Implements RangingListener so that, after attachView registers it, beacon sightings arrive in
 * onBeaconDiscovered.
 */
class DiscoverPresenter(
    private val userService: UserService,
    private val rxPermissions: RxPermissions,
    private val beaconManager: BeaconManager
) : MvpBasePresenter<DiscoverView>(), RangingListener {
    companion object {
        /**
         * Length of one beacon ranging window in milliseconds, so 5000 means five seconds of
         * collecting before the lookup.
         */
        const val BADGE_SCANNING_DURATION = 5000L
    }

    private var discoverableAttendeesSubscription: Subscription? = null
    private var discoveredUsersSubscription: Subscription? = null
    private var discoveredUsersFromDbSubscription: Subscription? = null
    private var updateDiscoverableSubscription: Subscription? = null
    private var getCurrentUserFromDbSubscription: Subscription? = null
    private var getUserLocalSettingsFromDbSubscription: Subscription? = null
    private var discoverByBadgesSubscription: Subscription? = null
    private var loadDataSubscription: Subscription? = null
    /**
     * Fed by filterDiscoveredAttendees, and consumed only through the debounced search stream in
     * bindLayoutWithDb.
     */
    private val onSearchTextChangedSubject = PublishSubject.create<String>()
    /**
     * Beacons seen during the current ranging window; cleared at the start of each window and read
     * when the timer fires.
     */
    private val discoveredBadges = HashSet<Beacon>()
    /**
     * Last search text emitted, passed with the clicked position because that position indexes the
     * filtered list.
     */
    private var keyword = ""
    /**
     * Mirror of the latest local setting, used only to pick which empty-state view to show.
     */
    private var isDiscoverByEvent = true

    /**
     * Registers the ranging listener here so that discoverByBadges can rely on callbacks being
     * routed back to this presenter.
     */
    public override fun attachView(view: DiscoverView?) {
        super.attachView(view)
        userService.init()
        beaconManager.setRangingListener(this)
    }

    /**
     * Releases the service and beacon manager, then cancels each stored subscription; a null
     * subscription is skipped by the safe call.
     */
    public override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.release()
        beaconManager.release()
        discoveredUsersFromDbSubscription?.unsubscribe()
        discoveredUsersSubscription?.unsubscribe()
        discoverableAttendeesSubscription?.unsubscribe()
        updateDiscoverableSubscription?.unsubscribe()
        getCurrentUserFromDbSubscription?.unsubscribe()
        discoverByBadgesSubscription?.unsubscribe()
        getUserLocalSettingsFromDbSubscription?.unsubscribe()
        loadDataSubscription?.unsubscribe()
    }

    fun bindLayoutWithDb() {
        // doOnNext runs for every settings emission, including the first, so the distance control
        // and isDiscoverByEvent are always set. skip(1) then keeps that first value from starting
        // a discovery run.
        getUserLocalSettingsFromDbSubscription = userService.getUserLocalSettingsRx()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                view?.setDistance(it.isDiscoverByEvent)
                isDiscoverByEvent = it.isDiscoverByEvent
            }
            .skip(1) // Only react to changes after the initial settings
            .subscribe {
                if (it.isDiscoverByEvent) {
                    discoverByEvent()
                } else {
                    discoverByBadges()
                }
            }
        val discoveredAttendeesObservable = userService.getDiscoveredAttendeesFromDbRx()
        val contactsObservable = userService.getContactsFromDbRx()
        val sentRequestsObservable = userService.getSentRequestsFromDbRx()
        val interestsObservable = userService.getInterestsFromDbRx()
        // startWith("") gives combineLatest a value before any typing, since it emits only once
        // every source has emitted. An empty keyword matches every name because contains("") is
        // true.
        val searchObservable = onSearchTextChangedSubject
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .startWith("")
            .doOnNext { keyword = it }

        // Re-emits the whole snapshot whenever any one of the five sources emits, so a new contact
        // or a keystroke both rebuild the list.
        val combineObservable = 
            Observable.combineLatest(
                discoveredAttendeesObservable, contactsObservable,
                sentRequestsObservable, interestsObservable,
                searchObservable) { discoveredAttendees, contacts, sentRequests, interests, searchText ->
                CombineData(discoveredAttendees, contacts, sentRequests, interests, searchText)
            }
        discoveredUsersFromDbSubscription = combineObservable
            .observeOn(AndroidSchedulers.mainThread())
            .map { (discoveredAttendees, contacts, sentRequests, interests, searchText) ->
                val convertedAttendees = DiscoveredAttendeeItem.convertFromDiscoveredAttendees(discoveredAttendees)
                val filteredAttendees = filterListBySearchText(convertedAttendees, searchText)
                for (attendee in filteredAttendees) {
                    // Interests are matched to an attendee by comparing registrantExternalIdInLong
                    // with the attendee id.
                    val pickedInterests = interests.filter { it.registrantExternalIdInLong == attendee.id }
                    attendee.interestCount = pickedInterests.size
                    attendee.interests = pickedInterests.map { it.name }
                    // Holds the first matching interest's name, or null when the attendee has
                    // none.
                    attendee.firstInterest = if (pickedInterests.isNotEmpty()) pickedInterests[0].name else null
                    val contactIds = contacts.map { it.externalId }
                    // Contact status takes precedence: sent requests are checked only for
                    // non-contacts, so isInContacts and isRequestSent are never both set here.
                    if (contactIds.contains(attendee.id)) {
                        attendee.isInContacts = true
                    } else {
                        val requestIds = sentRequests.map { it.etouchesAttendeeIdTo }
                        if (requestIds.contains(attendee.id)) {
                            attendee.isRequestSent = true
                        }
                    }
                }
                filteredAttendees
            }
            .subscribe {
                // The empty-state view depends on mode: event mode shows the event variant and
                // badge mode the nearby one.
                if (it.isEmpty()) {
                    if (isDiscoverByEvent) view?.showNoDataEventView()
                    else view?.showNoDataNearbyView()
                } else {
                    view?.hideNoDataView()
                }
                view?.setData(it)
            }
    }

    fun showSearchBar() = view?.showSearchBar()

    fun hideSearchBar() = view?.hideSearchBar()

    fun filterDiscoveredAttendees(searchText: String) {
        onSearchTextChangedSubject.onNext(searchText)
    }

    private fun filterListBySearchText(attendeeItems: List<DiscoveredAttendeeItem>, searchText: String): List<DiscoveredAttendeeItem> {
        return attendeeItems.filter { isFitSearchText(it, searchText) }
    }

    /**
     * A search of exactly one space matches nothing, so the no-data view appears. Otherwise the
     * match is a case-insensitive substring test on fullName, then company, then title; for
     * example "acme" matches company "ACME Ltd". fullName must be non-null or the !! throws.
     */
    private fun isFitSearchText(attendeeItem: DiscoveredAttendeeItem, searchText: String): Boolean {
        if (searchText == " ") return false
        var fitSearchText = attendeeItem.fullName!!.lowercase().contains(searchText.lowercase())
        if (fitSearchText) return fitSearchText
        fitSearchText = attendeeItem.company?.lowercase()?.contains(searchText.lowercase()) ?: false
        if (fitSearchText) return fitSearchText
        return attendeeItem.title?.lowercase()?.contains(searchText.lowercase()) ?: false
    }

    /**
     * The zip waits for both calls and fails as a whole if either fails. The sent requests result
     * is dropped here and only the config's isDiscoverable is used, inverted into the privacy
     * flag.
     */
    fun loadData() {
        view?.showLoadingView()
        val sentRequestsObservable = userService.getSentRequestsCleanAndSaveRx().map { it.data }
        val getCurrentAttendeeConfig = userService.getCurrentAttendeeConfigRx()

        loadDataSubscription =
            Single.zip(
                sentRequestsObservable,
                getCurrentAttendeeConfig) { sentRequests, attendeeConfig -> Pair(sentRequests, attendeeConfig) }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Pair<List<SentRequestData>, AttendeeConfigData>>() {
                    override fun onSuccess(pair: Pair<List<SentRequestData>, AttendeeConfigData>) {
                        val (_, attendeeConfigData) = pair
                        view?.setPrivacy(!attendeeConfigData.isDiscoverable)
                        view?.dismissLoadingView()
                    }

                    override fun onError(e: Throwable) {
                        Timber.d(e)
                        view?.dismissLoadingView()
                        view?.showToast(Error2Message.convertMessage(e))
                    }
                })
    }

    /**
     * Shows the loading view until the fetch succeeds or fails; on success the list is stored, and
     * the view updates later through the database pipeline.
     */
    fun discoverByEvent() {
        view?.showLoadingView()
        discoverableAttendeesSubscription = userService.getDiscoverableAttendeesRx()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<List<DiscoveredAttendee>>() {
                override fun onSuccess(discoveredAttendees: List<DiscoveredAttendee>) {
                    userService.updateDiscoveredAttendeesToDb(discoveredAttendees)
                    Timber.d("getAttendeesExcludeCurrentUser size: ${discoveredAttendees.size}")
                    view?.dismissLoadingView()
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.showToast(Error2Message.convertMessage(e))
                    view?.dismissLoadingView()
                }
            })
    }

    /**
     * Falls back to event mode by calling updateDiscoverDistance(true) when Bluetooth is missing,
     * refused or lacks location permission. When Bluetooth is merely off, the user is asked to
     * enable it and the method calls itself again once that is granted.
     */
    fun discoverByBadges() {
        if (!beaconManager.hasBluetooth()) {
            view?.showToast(null, R.string.error_bluetooth_not_supported)
            updateDiscoverDistance(true)
        } else if (!beaconManager.isBluetoothEnabled()) {
            view?.requestEnableBluetooth { granted ->
                if (granted) {
                    discoverByBadges()
                } else {
                    updateDiscoverDistance(true)
                    view?.dismissLoadingView()
                }
            }
        } else {
            view?.showLoadingView()
            checkCoarseLocationPermission { granted ->
                if (granted) {
                    // Clearing first makes each window report only beacons seen during that
                    // window.
                    discoveredBadges.clear()
                    beaconManager.startRanging()
                    // Collect badges for a fixed period, then stop ranging and look the badges up
                    discoverByBadgesSubscription = Observable.timer(BADGE_SCANNING_DURATION, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            beaconManager.stopRanging()
                            // The lookup subscription is not stored, and dismissLoadingView below
                            // runs right after subscribing, before the lookup finishes. A lookup
                            // error only logs and shows a toast.
                            userService.getAttendeesByBadgesCleanAndSaveRx(discoveredBadges.map { it.badgeId })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({}, { e ->
                                    Timber.e(e)
                                    view?.showToast(Error2Message.convertMessage(e))
                                })
                            view?.dismissLoadingView()
                        }
                } else {
                    updateDiscoverDistance(true)
                    view?.dismissLoadingView()
                }
            }
        }
    }

    /**
     * setPrivacy is updated only after the server accepts the change, so a failed call leaves the
     * shown state as it was.
     */
    fun updateDiscoverable(isDiscoverable: Boolean) {
        view?.showLoadingView()
        updateDiscoverableSubscription = userService.updateDiscoverableRx(isDiscoverable)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<Response<UpdateAttendeeConfigData>>() {
                override fun onSuccess(response: Response<UpdateAttendeeConfigData>) {
                    view?.setPrivacy(!isDiscoverable)
                    view?.dismissLoadingView()
                }

                override fun onError(e: Throwable) {
                    Timber.d(e)
                    view?.dismissLoadingView()
                    view?.showToast(Error2Message.convertMessage(e))
                }
            })
    }

    /**
     * Passing true selects event mode; the fallbacks in discoverByBadges use this to leave badge
     * mode.
     */
    fun updateDiscoverDistance(isDiscoverByEvent: Boolean) {
        userService.updateDiscoverDistance(isDiscoverByEvent)
    }

    /**
     * Taps are ignored while the loading view is showing, so navigation cannot happen mid-refresh.
     */
    fun onDiscoveredUserItemClick(position: Int) {
        doIfNotLoading {
            view?.navigateToDiscoveredProfilesPage(keyword, position)
        }
    }

    /**
     * The callback receives the permission result, with true meaning granted.
     */
    private fun checkCoarseLocationPermission(task: (Boolean) -> Unit) {
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { granted -> task(granted) }
    }

    override fun onBeaconDiscovered(beacon: Beacon) {
        discoveredBadges.add(beacon)
    }

    /**
     * A null view counts as not loading, so the task runs, and its view?. calls then do nothing.
     */
    private fun doIfNotLoading(task: () -> Unit) {
        if (view?.isLoadingViewShowing() ?: false) Timber.d("Is loading... ignore action")
        else task()
    }

    /**
     * Carries the five combineLatest values as one object so the map step can destructure them in
     * order.
     */
    private data class CombineData(var discoveredAttendees: List<DiscoveredAttendee>,
                                   var contacts: List<Contact>,
                                   var sentRequests: List<SentRequest>,
                                   var interests: List<Interest>,
                                   var searchText: String)
}
