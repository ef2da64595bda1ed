/*
 * Shows a pageable list of discovered attendees that stays in sync with four database streams, and
 * marks each entry with its interests and its contact or request status. attachView starts the
 * user service, and detachView releases it and cancels the subscriptions, so bindLayoutWithDb
 * should run while a view is attached. Each emission rebuilds the list, filters it by keyword,
 * caches it and pushes it to the view. sendRequestAsync and goToContactProfile use a position to
 * index that cache, so both act on the last emitted list.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.SentRequest
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.UserService
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Observable
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func4
import rx.schedulers.Schedulers
import timber.log.Timber

class DiscoveredProfilesPresenter(
   private val keyword: String,
   private val initPosition: Int,
   private val userService: UserService,
   private val rxPermissions: RxPermissions): MvpBasePresenter<DiscoveredProfilesView>() {

   private var discoveredAttendeesFromDbSubscription: Subscription? = null
   private var discoveredUsersSubscription: Subscription? = null
   /**
    * Last list sent to the view. Positions from the view index into it, and it stays empty until
    * the first database emission, so indexing before then throws.
    */
   private var discoveredAttendeeItems: List<DiscoveredAttendeeItem> = ArrayList()
   /**
    * Lets setCurrentPosition run only after the first emission, so later database updates leave
    * the user's page where it is.
    */
   private var isFirstLoad = true

   override fun attachView(view: DiscoveredProfilesView?) {
      super.attachView(view)
      userService.init()
   }

   override fun detachView(retainInstance: Boolean) {
      super.detachView(retainInstance)
      userService.release()
      discoveredAttendeesFromDbSubscription?.unsubscribe()
      discoveredUsersSubscription?.unsubscribe()
   }

   fun bindLayoutWithDb() {
      // combineLatest waits until each of the four sources has emitted once. After that it emits
      // whenever any source changes, pairing the new value with the latest values of the other
      // three.
      val combineObservable: Observable<CombineData> = Observable.combineLatest(
         userService.getDiscoveredAttendeesFromDbRx(),
         userService.getContactsFromDbRx(),
         userService.getSentRequestsFromDbRx(),
         userService.getInterestsFromDbRx(),
         Func4 { discoveredAttendees: List<DiscoveredAttendee>,
                 contacts: List<Contact>,
                 sentRequests: List<SentRequest>,
                 interests: List<Interest> ->
            CombineData(discoveredAttendees, contacts, sentRequests, interests)
         })
      // observeOn comes before map, so the conversion, filtering and annotation all run on the
      // main thread.
      discoveredAttendeesFromDbSubscription = combineObservable.observeOn(AndroidSchedulers.mainThread()).map { it ->
         var discoveredAttendees = it.discoveredAttendees
         var contacts = it.contacts
         var sentRequests = it.sentRequests
         var interests = it.interests

         var newAttendeeItems = DiscoveredAttendeeItem.convertFromDiscoveredAttendees(discoveredAttendees)
         newAttendeeItems = filterListBySearchText(newAttendeeItems, keyword)

         for (attendeeItem: DiscoveredAttendeeItem in newAttendeeItems) {
            // Interests are matched to an attendee by registrantExternalIdInLong. firstInterest is
            // the first match in the interest list's order, or null when there is none.
            val itemInterests = interests.filter {
               it.registrantExternalIdInLong == attendeeItem.id
            }
            attendeeItem.interestCount = itemInterests.size
            attendeeItem.interests = itemInterests.map { it.name }
            attendeeItem.firstInterest = if (itemInterests.size > 0) itemInterests[0].name else null
            val contactIds = contacts.map { it.externalId }
            // Contact status wins. An attendee who is both a contact and a sent-request target
            // gets only isInContacts set here.
            if (contactIds.contains(attendeeItem.id)) {
               attendeeItem.isInContacts = true
            } else {
               val sentIds = sentRequests.map { it.etouchesAttendeeIdTo }
               if (sentIds.contains(attendeeItem.id)) {
                  attendeeItem.isRequestSent = true
               }
            }
         }

         newAttendeeItems
      }.subscribe{ items ->
         discoveredAttendeeItems = items
         view?.setData(items)
         if (isFirstLoad) {
            isFirstLoad = false
            view?.setCurrentPosition(initPosition)
         }
      }
   }

   /*
    * Filter the list by searching text
    */
   private fun filterListBySearchText(
      attendeeItems: List<DiscoveredAttendeeItem>,
      searchText: String
   ): List<DiscoveredAttendeeItem> {
      return attendeeItems.filter { isFitSearchText(it, searchText) }
   }

   private fun isFitSearchText(
      attendeeItem: DiscoveredAttendeeItem,
      searchText: String
   ): Boolean {
      // A keyword of exactly one space matches nothing, so the view receives an empty list.
      if (searchText == " ") {
         return false
      }
      // Case-insensitive substring match on full name, company or title. For example, keyword
      // "acme" matches company "ACME Corp". fullName is force-unwrapped, so a null name throws,
      // while a null company or title simply does not match.
      if (attendeeItem.fullName!!.lowercase().contains(searchText.lowercase())
         || attendeeItem.company?.lowercase()?.contains(searchText.lowercase()) == true
         || attendeeItem.title?.lowercase()?.contains(searchText.lowercase()) == true) {
         return true
      } else {
         return false
      }
   }

   /*
    * Profile item selected action
    */
   fun onLastItemSelected(position: Int) {
   }

   /*
    * Send friending relationship request
    */
   fun sendRequestAsync(position: Int) {
      view?.showLoadingView()
      // Reads the cached list, so the position must be valid for the most recent emission.
      val discoveredUserItem = discoveredAttendeeItems[position]
      // Force-unwrapped, so this throws if no location is stored, and the loading view shown above
      // is then never dismissed.
      val latestLocation = userService.getLatestUserLocation()!!
      // The request runs on the computation scheduler and results arrive on the main thread. Both
      // callbacks dismiss the loading view.
      userService.sendRelationshipRequestRx(
         discoveredUserItem.id!!,
         latestLocation.lat,
         latestLocation.lng)
         .subscribeOn(Schedulers.computation())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(object: SingleSubscriber<Response<SentRequestData>>() {
            override fun onSuccess(response: Response<SentRequestData>) {
               view?.dismissLoadingView()
            }

            override fun onError(e: Throwable?) {
               Timber.e(e)
               // Error2Message turns the failure into text for the toast, after Timber logs it.
               view?.showToast(Error2Message.convertMessage(e))
               view?.dismissLoadingView()
            }
         })
   }

   /*
    * Navigate Contact profile page
    */
   fun goToContactProfile(position: Int) {
      val discoveredUserItem = discoveredAttendeeItems[position]
      view?.navigateToContactProfilePage(discoveredUserItem.id!!)
   }

   /**
    * Bundles the four latest lists so the combineLatest combiner can return one value.
    */
   private data class CombineData(
      var discoveredAttendees: List<DiscoveredAttendee>,
      var contacts: List<Contact>,
      var sentRequests: List<SentRequest>,
      var interests: List<Interest>
   )
}
