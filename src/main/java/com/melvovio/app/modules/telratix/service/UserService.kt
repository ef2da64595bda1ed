/*
 * Wraps the remote user API and the local user Realm database behind one service. Remote calls go
 * through checkLogin, which builds a LoginInfo carrying the credentials every request needs, or
 * fails the Single when the user is not signed in. The "ClearAndSave" and "CleanAndSave" methods
 * chain a remote fetch with a write transaction, often joining the results with attendee rows from
 * TcDbService first. The "FromDb" methods read from Realm, mostly as async queries exposed as
 * Observables. init must run before any method that touches the realm field, and release closes
 * that Realm.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context

import com.telratix.loopdmodules.model.Attendee
import com.telratix.loopdmodules.model.Badge
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.Location
import com.telratix.loopdmodules.model.Note
import com.telratix.loopdmodules.model.Requester
import com.telratix.loopdmodules.model.SentRequest
import com.telratix.loopdmodules.model.UserLocalSettings
import com.telratix.loopdmodules.realm.RealmHandler
import com.melvovio.app.modules.telratix.api.UserApiService
import com.melvovio.app.modules.telratix.api.model.AddNoteResponse
import com.melvovio.app.modules.telratix.api.model.LoginInfo
import com.melvovio.app.modules.telratix.api.model.NoteResponse
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.SimpleResponse
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeConfigData
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeData
import com.melvovio.app.modules.telratix.api.model.resultdata.ContactData
import com.melvovio.app.modules.telratix.api.model.resultdata.RequesterData
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.melvovio.app.modules.telratix.api.model.resultdata.UpdateAttendeeConfigData
import com.melvovio.app.utils.App
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.usermodule.UserModule

import io.realm.Realm
import io.realm.RealmResults

import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

class UserService(private val context: Context, internal val userApiService: UserApiService, internal val realmHandler: RealmHandler, private val tcDbService: TcDbService) {

    /**
     * Set only by init; any use before init throws UninitializedPropertyAccessException, and every
     * "FromDb" query, local-settings read and local write that goes through this field depends on
     * it.
     */
    private lateinit var realm: Realm

    /**
     * Must be called before other local reads: it prepares the database through realmHandler and
     * then caches the user Realm used by most local queries.
     */
    fun init() {
        realmHandler.initDb()
        realm = realmHandler.userRealm
    }

    /**
     * Guards on isClosed so a second call, after the Realm is already closed, does nothing. It
     * still needs init to have run first, because reading an unset lateinit throws.
     */
    fun release() {
        if (!realm.isClosed) {
            realm.close()
        }
    }

    fun isLogin(): Boolean {
        return UserModule.isLoggedIn(context)
    }

    fun getCurrentEtouchesId(): Long? {
        return UserModule.getExternalUserIdInLong(context)
    }

    /**
     * The task runs with LoginInfo as its receiver, so callers' lambdas read etouchesAttendeeId,
     * login, hash, eventId, timestamp and userId directly. The external id is checked before the
     * login state, so a missing id reports "empty externalUserId" even when the user is logged
     * out. The LoginInfo is built when this method is called, not when the Single is subscribed.
     * Resubscribing to the returned Single therefore reuses the same timestamp and hash.
     */
    internal fun <T> checkLogin(task: LoginInfo.() -> Single<T>): Single<T> {
        val externalUserId = UserModule.getExternalUserIdInLong(context)

        return if (externalUserId == null) {
            Single.error(Exception("empty externalUserId"))
        } else if (UserModule.isLoggedIn(context)) {
            // The timestamp is in whole seconds, for example 1700000000123 ms becomes 1700000000,
            // and the same value is passed to getHash so the hash and timestamp sent stay paired.
            val timestamp = System.currentTimeMillis() / 1000
            val loginInfo = LoginInfo(
                    timestamp,
                    externalUserId,
                    UserModule.getUserId(context).toLong(),
                    UserModule.getUserName(context),
                    UserModule.getHash(context, timestamp),
                    Event.getInstance().id.toLong()
            )
            task.invoke(loginInfo)
        } else {
            Single.error(Exception("need login"))
        }
    }

    fun logout() {
        realmHandler.deleteUserDb()
    }

    /**
     * Returns the first stored settings object when one exists. Otherwise it creates a fresh
     * UserLocalSettings, hands it to a write transaction and returns that same instance, so the
     * caller gets a value in both cases.
     */
    fun getUserLocalSettings(): UserLocalSettings {
        if (realm.where(UserLocalSettings::class.java).count() > 0) {
            return realm.where(UserLocalSettings::class.java).findFirst()!!
        } else {
            val newUserLocalSettings = UserLocalSettings()
            realm.executeTransaction(UserLocalSettingsTransaction(newUserLocalSettings))
            return newUserLocalSettings
        }
    }

    /**
     * The async query emits when its results load and on later changes. Results that pass the
     * filter but are empty fall back to getUserLocalSettings, which creates and stores a default.
     * That fallback runs inside the map step.
     */
    fun getUserLocalSettingsRx(): Observable<UserLocalSettings> {
        return realm.where(UserLocalSettings::class.java)
            .findAllAsync()
            .asObservable()
            .filter(UserLocalSettingsFilter)
            .map {
                if (it.isEmpty()) {
                    getUserLocalSettings()
                } else {
                    it[0]
                }
            }
    }

    /**
     * Returns whatever findFirst yields among stored Location objects, or null when none are
     * stored. The count check avoids an empty query.
     */
    fun getLatestUserLocation(): Location? {
        return if (realm.where(Location::class.java)
                .count() > 0) {
            realm.where(Location::class.java)
                .findFirst()
        } else {
            null
        }
    }

    /**
     * Writes through realmHandler.userRealm rather than the cached realm field.
     */
    fun updateUserLocation(location: com.telratix.loopdmodules.model.Location) {
        realmHandler.userRealm.executeTransaction(UserLocationTransaction(location))
    }

    fun countContactsFromDb(): Long? {
        return realm.where(Contact::class.java).count()
    }

    /**
     * After the remote contacts arrive, the matching attendees are loaded from TcDbService and
     * converted to Contact objects. Each is enriched with the timeZone, location and createdAt of
     * the remote entry whose etouchesAttendeeId equals its externalId. For example, remote ids [5,
     * 9] load attendees 5 and 9, and contact 9 takes entry 9's createdAt as timeMet. If an
     * attendee has no matching entry, first throws.
     */
    fun getContactsClearAndSaveRx(): Single<Response<ContactData>> {
        return getContactsRx()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    val contactIds = it.results.data.map { data -> data.etouchesAttendeeId.toLong() }
                    val contacts = tcDbService.getAttendees(contactIds).map { attendee ->
                        val contact = attendee.toContact()
                        val meetContactData = it.results.data.first { data -> data.etouchesAttendeeId.toLong() == contact.externalId }
                        contact.timeZone = meetContactData.timeZone
                        contact.location = meetContactData.location
                        contact.timeMet = meetContactData.createdAt
                        contact
                    }
                    realmHandler.userRealm.executeTransaction(ContactsClearAndSaveTransaction(contacts))
                }
    }

    /**
     * Returns only one page, with offset 0 and at most 1000 records; later pages are never
     * requested here.
     */
    fun getContactsRx(): Single<Response<ContactData>> {
        return checkLogin {
            userApiService.getContacts(etouchesAttendeeId,
                    login,
                    hash,
                    eventId,
                    timestamp,
                    limit = DEFAULT_LIMIT,
                    offset = DEFAULT_OFFSET)
        }
    }

    /**
     * Only the recipient id of each sent request is kept; every remote entry becomes a SentRequest
     * built from etouchesAttendeeIdTo before the transaction runs.
     */
    fun getSentRequestsCleanAndSaveRx(): Single<Response<SentRequestData>> {
        return getSentRequestsRx()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    val sentRequests = it.results.data
                            .map { data -> data.etouchesAttendeeIdTo }
                            .map { SentRequest(it) }
                    realmHandler.userRealm.executeTransaction(SentRequestsCleanAndSaveTransaction(sentRequests))
                }
    }

    fun getSentRequestsRx(): Single<Response<SentRequestData>> {
        return checkLogin {
            // The current user's etouchesAttendeeId is passed both as userId and as
            // etouchesAttendeeId.
            userApiService.getSentRequests(userId = etouchesAttendeeId,
                    login = login,
                    hash = hash,
                    eventId = eventId,
                    timestamp = timestamp,
                    etouchesAttendeeId = etouchesAttendeeId,
                    limit = DEFAULT_LIMIT,
                    offset = DEFAULT_OFFSET)
        }
    }

    fun getSentRequestsFromDbRx(): Observable<RealmResults<SentRequest>> {
        return realm.where(SentRequest::class.java)
                .findAllAsync()
                .asObservable()
                .filter(SentRequestsLoadedFilter)
    }

    /**
     * Only requests whose accepted field is null are turned into Requester rows, so answered
     * requests are dropped before the write. Each Requester receives the id of the request sent
     * from that attendee, matched on etouchesAttendeeIdFrom. Without that id,
     * acceptContactRequestRx and rejectContactRequestRx have nothing to send.
     */
    fun getRequestersClearAndSaveRx(): Single<Response<RequesterData>> {
        return getRelationshipRequestsRx()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    val requesterDataList = it.results.data.filter { data -> data.accepted == null }

                    val contactIds = requesterDataList
                            .map { data -> data.etouchesAttendeeIdFrom.toLong() }
                    val requesters = tcDbService.getAttendees(contactIds).map { attendee ->
                        val requester = attendee.toRequester()
                        val requestData = requesterDataList.first { data -> data.etouchesAttendeeIdFrom.toLong() == requester.externalId }
                        requester.requestId = requestData.id
                        requester
                    }
                    realmHandler.userRealm.executeTransaction(RequestersClearAndSaveTransaction(requesters))
                }
    }

    fun getRelationshipRequestsRx(): Single<Response<RequesterData>> {
        return checkLogin {
            userApiService.getRequesters(userId = etouchesAttendeeId,
                    login = login,
                    hash = hash,
                    eventId = eventId,
                    timestamp = timestamp,
                    etouchesAttendeeId = etouchesAttendeeId,
                    limit = DEFAULT_LIMIT,
                    offset = DEFAULT_OFFSET
            )
        }
    }

    /**
     * Only asks the server to remove the relationship. The local row is removed separately with
     * deleteContactByExternalIdFromDb.
     */
    fun deleteContactRx(deletingAttendeeId: Long): Single<SimpleResponse> {
        return checkLogin {
            userApiService.deleteUserRelationship(etouchesAttendeeId,
                    login,
                    hash,
                    eventId,
                    timestamp,
                    deletingAttendeeId)
        }
    }

    /**
     * Returns the id it was given so the call can sit inside a map step of an Rx chain.
     */
    fun deleteContactByExternalIdFromDb(externalId: Long): Long {
        realm.executeTransaction(DeleteContactByExternalIdTransaction(externalId))
        return externalId
    }

    fun getContactsFromDbRx(): Observable<RealmResults<Contact>> {
        return realm.where(Contact::class.java)
                .findAllAsync()
                .asObservable()
                .filter(ContactsLoadedFilter)
    }

    /**
     * Synchronous query on the cached Realm, so it runs on the calling thread.
     */
    fun getContactsFromDb(): RealmResults<Contact> {
        return realm.where(Contact::class.java)
                .findAll()!!
    }

    /**
     * Matches on externalId, the remote attendee id, not on the local Contact id.
     */
    fun getContactByEtouchesIdFromDbRx(contactId: Long): Observable<Contact> {
        return realm.where(Contact::class.java)
                .equalTo("externalId", contactId)
                .findAllAsync()
                .asObservable()
                .filter(ContactByEtouchesIdLoadedFilter)
                .map(ContactByEtouchesIdMapper)
    }

    /**
     * Throws NullPointerException through !! when no contact has this externalId.
     */
    fun getContactByEtouchesIdFromDb(contactId: Long): Contact {
        return realm.where(Contact::class.java)
                .equalTo("externalId", contactId)
                .findFirst()!!
    }

    fun getRequestersFromDbRx(): Observable<RealmResults<Requester>> {
        return realm.where(Requester::class.java)
                .findAllAsync()
                .asObservable()
                .filter(RequestersLoadedFilter)
    }

    /**
     * Takes the request id stored on Requester by getRequestersClearAndSaveRx, not an attendee id.
     */
    fun acceptContactRequestRx(requestId: Long): Single<SimpleResponse> {
        return checkLogin {
            userApiService.acceptContactRequest(requestId, login, hash, eventId, timestamp)
        }
    }

    fun rejectContactRequestRx(requestId: Long): Single<SimpleResponse> {
        return checkLogin {
            userApiService.rejectContactRequest(requestId, login, hash, eventId, timestamp)
        }
    }

    /**
     * Returns the request id passed in, so a stream can go on with it after the local delete.
     */
    fun deleteRequesterByRequestIdFromDB(requestId: Long): Long {
        realm.executeTransaction(DeleteRequesterByRequestIdTransaction(requestId))
        return requestId
    }

    /**
     * The attendee list is read synchronously when this method is called, before the returned
     * Single is subscribed. The remote call always passes isDiscoverable = false, and
     * DiscoverableAttendeesMapper combines its response with that pre-loaded list.
     */
    fun getDiscoverableAttendeesRx(): Single<List<DiscoveredAttendee>> {
        val allAttendees = getAttendeesExcludeCurrentUser()
        return getAttendeeConfigs(isDiscoverable = false)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map(DiscoverableAttendeesMapper(allAttendees))
    }

    fun getAttendeesExcludeCurrentUser(): List<Attendee> {
        return tcDbService.getAttendeesExcludeCurrentUser()
    }

    fun getAttendeeConfigs(isDiscoverable: Boolean): Single<Response<AttendeeConfigData>> {
        return checkLogin {
            userApiService.getAttendeeConfigs(login,
                    hash,
                    eventId,
                    timestamp,
                    isDiscoverable,
                    limit = DEFAULT_LIMIT,
                    offset = DEFAULT_OFFSET
            )
        }
    }

    fun updateDiscoveredAttendeesToDb(discoveredAttendees: List<DiscoveredAttendee>): List<DiscoveredAttendee> {
        realm.executeTransaction(DiscoveredAttendeesTransaction(discoveredAttendees))
        return discoveredAttendees
    }

    /**
     * Remote attendee ids are resolved to local attendees through TcDbService and converted with
     * toDiscoveredAttendee before being written. Ids with no local attendee simply produce no row.
     */
    fun getAttendeesByBadgesCleanAndSaveRx(badgeIds: List<String>): Single<Response<AttendeeData>> {
        return getAttendeesByBadgesRx(badgeIds)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    val discoveredAttendees = tcDbService.getAttendees(
                            it.results.data.map { data -> data.etouchesAttendeeId.toLong() })
                            .map { attendee -> attendee.toDiscoveredAttendee() }
                    realmHandler.userRealm.executeTransaction(AttendeesByBadgesTransaction(discoveredAttendees))
                }
    }

    fun getAttendeesByBadgesRx(badgeIds: List<String>): Single<Response<AttendeeData>> {
        return checkLogin {
            userApiService.getAttendeesByBadges(
                    login,
                    hash,
                    eventId,
                    timestamp,
                    badgeIds,
                    limit = DEFAULT_LIMIT,
                    offset = DEFAULT_OFFSET
            )
        }
    }

    fun getStatusRx(contactId: Long): Single<StatusData> {
        return checkLogin {
            userApiService.getStatus(contactId, login, hash, eventId, timestamp)
        }
    }

    /**
     * The fetched list is written as is and then emitted unchanged, because doOnSuccess does not
     * alter the value.
     */
    fun getInterestsClearAndSaveRx(): Single<List<Interest>> {
        return getInterestsRx()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    realmHandler.userRealm.executeTransaction(InterestsClearAndSaveTransaction(it))
                }
    }

    fun getInterestsRx(): Single<List<Interest>> {
        return checkLogin {
            userApiService.getInterests(login, hash, eventId, timestamp)
        }
    }

    fun getInterestsFromDbRx(): Observable<List<Interest>> {
        return realm.where(Interest::class.java)
                .findAllAsync()
                .asObservable()
                .filter(InterestsFilter)
                .map(InterestsMapper)
    }

    /**
     * Interests are keyed by a prefixed string, so etouchesId 42 queries registrantExternalId
     * "etouches_42".
     */
    fun getInterestsByEtouchesIdFromDbRx(etouchesId: Long): Observable<List<Interest>> {
        return realm.where(Interest::class.java)
                .equalTo("registrantExternalId", "etouches_$etouchesId")
                .findAllAsync()
                .asObservable()
                .filter(InterestsByEtouchesIdFilter)
                .map(InterestsByEtouchesIdMapper)
    }

    fun getDiscoveredAttendeesFromDbRx(): Observable<List<DiscoveredAttendee>> {
        return realm.where(DiscoveredAttendee::class.java)
                .findAllAsync()
                .asObservable()
                .filter(DiscoveredAttendeesFilter)
                .map(DiscoveredAttendeesMapper)
    }

    /**
     * Loads or creates the settings object first, so the update transaction always has an object
     * to change.
     */
    fun updateDiscoverDistance(isDiscoverByEvent: Boolean) {
        val userLocalSettings = getUserLocalSettings()
        realm.executeTransaction(UserLocalSettingsUpdateTransaction(userLocalSettings, isDiscoverByEvent))
    }

    /**
     * Like the other remote calls, SendRelationshipRequestTask runs with the credentials
     * checkLogin builds; this service and the coordinates are passed to it.
     */
    fun sendRelationshipRequestRx(recipientId: Long, lat: Double, lng: Double): Single<Response<SentRequestData>> {
        return checkLogin(SendRelationshipRequestTask(this, recipientId, lat, lng))
    }

    /**
     * Records the request locally, keyed by the recipient's attendee id, the same field
     * getSentRequestsCleanAndSaveRx fills from etouchesAttendeeIdTo.
     */
    fun createSentRequestToDb(recipientId: Long) {
        val sentRequest = SentRequest(recipientId)
        realm.executeTransaction(SentRequestTransaction(sentRequest))
    }

    fun getNotesCleanAndSave(): Single<NoteResponse> {
        return getNotes()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    // Each remote note is converted with toNode before the transaction runs.
                    val notes = it.notes.map { data -> data.toNode() }
                    realmHandler.userRealm.executeTransaction(NotesCleanAndSaveTransaction(notes))
                }
    }

    fun getNotes(): Single<NoteResponse> {
        return checkLogin {
            // Passes App.id and the signed-in user's userId, and maps the raw reply through
            // NotesResponseMapper on the computation scheduler.
            userApiService.getNotes(
                    login,
                    hash,
                    eventId,
                    timestamp,
                    App.id.toLong(),
                    userId)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.computation())
                    .map(NotesResponseMapper)
        }
    }

    /**
     * Title defaults to an empty string when the caller gives only a message.
     */
    fun addNoteSaveRx(contactId: Long, message: String, title: String = ""): Single<AddNoteResponse> {
        return checkLogin(AddNoteTask(this, contactId, title, message))
    }

    /**
     * The contact is looked up synchronously at call time and throws through !! if absent. Notes
     * are then matched on the contact's local id, not the external id passed in. Unlike the other
     * Observable readers, this uses a synchronous findAll.
     */
    fun getNotesByContactIdFromDbRx(contactId: Long): Observable<RealmResults<Note>> {
        return getContactByEtouchesIdFromDb(contactId).let { contact ->
            realm.where(Note::class.java)
                    .equalTo("attendeeId", contact.id)
                    .findAll()
                    .asObservable()
                    .filter(NotesLoadedFilter)
        }
    }

    /**
     * Same lookup as the Rx variant. An unknown contactId throws before any note query runs.
     */
    fun getNotesByContactIdFromDb(contactId: Long): RealmResults<Note> {
        return getContactByEtouchesIdFromDb(contactId).let { contact ->
            realm.where(Note::class.java)
                    .equalTo("attendeeId", contact.id)
                    .findAll()!!
        }
    }

    fun syncBadgeRx(badgeId: String): Single<Response<Badge>> {
        return checkLogin {
            userApiService.syncBadge(etouchesAttendeeId, login, hash, eventId, timestamp, badgeId)
        }
    }

    fun getLinkedBadgesRx(): Single<Response<Badge>> {
        return checkLogin {
            userApiService.getLinkedBadges(etouchesAttendeeId, login, hash, eventId, timestamp)
        }
    }

    fun uploadContactExchangeRx(targetBadge: String, badges: List<String>): Single<Response<String>> {
        return checkLogin {
            userApiService.uploadContactExchange(login, hash, eventId, timestamp, targetBadge, badges)
        }
    }

    /**
     * Only observeOn is set here. The thread the request starts on is left to the caller's
     * subscribeOn.
     */
    fun getCurrentAttendeeConfigRx(): Single<AttendeeConfigData> {
        return checkLogin {
            userApiService.getCurrentAttendeeConfig(etouchesAttendeeId,
                    login,
                    hash,
                    eventId,
                    timestamp,
                    limit = DEFAULT_LIMIT,
                    offset = DEFAULT_OFFSET
            )
                    .observeOn(Schedulers.computation())
                    .map(CurrentAttendeeConfigMapper)
        }
    }

    fun updateDiscoverableRx(discoverable: Boolean): Single<Response<UpdateAttendeeConfigData>> {
        return checkLogin {
            userApiService.updateDiscoverable(etouchesAttendeeId, login, hash, eventId, timestamp, discoverable)
        }
    }

    /**
     * Every paged request in this service uses offset 0 and limit 1000, so at most 1000 records
     * come back per call.
     */
    companion object {
        private const val DEFAULT_OFFSET = 0
        private const val DEFAULT_LIMIT = 1000
    }

}
