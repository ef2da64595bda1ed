/*
 * Realm.Transaction steps handed to executeTransaction on a Realm. Many replace a whole class
 * through ClearAndSaveTransaction, deleting every stored object of it before copying the new list
 * in. Others delete the rows matching one field and then insert, so the given key's old rows are
 * replaced in the same transaction. The settings steps copy in a single object. Delete and insert
 * share one transaction, so a thrown exception cancels both and other readers never see the gap
 * between them.
 */
package com.melvovio.app.modules.telratix.service

import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.Location
import com.telratix.loopdmodules.model.Note
import com.telratix.loopdmodules.model.Requester
import com.telratix.loopdmodules.model.SentRequest
import com.telratix.loopdmodules.model.UserLocalSettings
import io.realm.Realm
import io.realm.RealmObject

/** Replaces every stored object of the class by items. */
open class ClearAndSaveTransaction<T : RealmObject>(private val clazz: Class<T>, private val items: List<T>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // The delete must come first, or the freshly copied items would be removed too. An empty
        // items list leaves the class empty.
        realm.delete(clazz)
        realm.copyToRealm(items)
    }
}

class UserLocalSettingsTransaction(private val settings: UserLocalSettings) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealm(settings)
    }
}

class UserLocalSettingsUpdateTransaction(private val settings: UserLocalSettings, private val isDiscoverByEvent: Boolean) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // The flag is written on the caller's own settings object before it is copied, so that
        // instance changes as well.
        settings.isDiscoverByEvent = isDiscoverByEvent
        realm.copyToRealm(settings)
    }
}

/** Only the latest location is kept. */
class UserLocationTransaction(location: Location) : ClearAndSaveTransaction<Location>(Location::class.java, listOf(location))

/**
 * Replaces all stored contacts with the given list.
 */
class ContactsClearAndSaveTransaction(contacts: List<Contact>) : ClearAndSaveTransaction<Contact>(Contact::class.java, contacts)

/**
 * Replaces all stored sent requests, including those recorded one at a time by
 * SentRequestTransaction.
 */
class SentRequestsCleanAndSaveTransaction(sentRequests: List<SentRequest>) : ClearAndSaveTransaction<SentRequest>(SentRequest::class.java, sentRequests)

/**
 * Replaces all stored requesters. DeleteRequesterByRequestIdTransaction removes single ones.
 */
class RequestersClearAndSaveTransaction(requesters: List<Requester>) : ClearAndSaveTransaction<Requester>(Requester::class.java, requesters)

/**
 * Stores a new discovered-attendee list in place of the old one.
 */
class DiscoveredAttendeesTransaction(attendees: List<DiscoveredAttendee>) : ClearAndSaveTransaction<DiscoveredAttendee>(DiscoveredAttendee::class.java, attendees)

/**
 * Writes the same class as DiscoveredAttendeesTransaction, so badge results and discovered
 * attendees overwrite each other.
 */
class AttendeesByBadgesTransaction(attendees: List<DiscoveredAttendee>) : ClearAndSaveTransaction<DiscoveredAttendee>(DiscoveredAttendee::class.java, attendees)

/**
 * Replaces every Interest, including the user's own rows that OwnInterestsTransaction keeps by
 * registrantExternalId.
 */
class InterestsClearAndSaveTransaction(interests: List<Interest>) : ClearAndSaveTransaction<Interest>(Interest::class.java, interests)

/**
 * Replaces every stored Note, including those saved one at a time by NoteSaveTransaction.
 */
class NotesCleanAndSaveTransaction(notes: List<Note>) : ClearAndSaveTransaction<Note>(Note::class.java, notes)

class DeleteContactByExternalIdTransaction(private val externalId: Long) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Removes every contact with that externalId. If none matches, nothing changes.
        realm.where(Contact::class.java).equalTo("externalId", externalId).findAll().deleteAllFromRealm()
    }
}

class DeleteRequesterByRequestIdTransaction(private val requestId: Long) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Removes every requester with that requestId. If none matches, nothing changes.
        realm.where(Requester::class.java).equalTo("requestId", requestId).findAll().deleteAllFromRealm()
    }
}

class SentRequestTransaction(private val sentRequest: SentRequest) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Deleting by recipient first keeps a single record per recipient, so sending again
        // replaces the older one.
        realm.where(SentRequest::class.java).equalTo("etouchesAttendeeIdTo", sentRequest.etouchesAttendeeIdTo).findAll().deleteAllFromRealm()
        realm.copyToRealm(sentRequest)
    }
}

/** Stores the note as the one note on its attendee. */
class NoteSaveTransaction(private val note: Note) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Any earlier notes on the same attendeeId are deleted before the new note is copied in.
        realm.where(Note::class.java).equalTo("attendeeId", note.attendeeId).findAll().deleteAllFromRealm()
        realm.copyToRealm(note)
    }
}

/** Replaces the user's own interests (registrantExternalId) by names. */
class OwnInterestsTransaction(private val registrantExternalId: String, private val names: List<String>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Only rows with this registrantExternalId are touched, so other attendees' interests
        // stay. Duplicate names are stored as separate rows.
        realm.where(Interest::class.java).equalTo("registrantExternalId", registrantExternalId).findAll().deleteAllFromRealm()
        realm.copyToRealm(names.map { Interest(registrantExternalId, it) })
    }
}
