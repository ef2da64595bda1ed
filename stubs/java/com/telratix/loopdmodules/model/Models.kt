// Stand-in for the maker's library com.telratix.loopdmodules (not served): its models. The
// RealmObject classes are kept in the user Realm (field names are the query keys); Interest,
// Location and Badge are also read from the networking API with Gson.
package com.telratix.loopdmodules.model

import io.realm.RealmObject
import java.util.Date

/** An attendee of the event, read from the app's attendees table. */
class Attendee(
    val id: Long,
    val externalId: Long,
    val firstName: String?,
    val lastName: String?,
    val title: String?,
    val company: String?,
    val email: String?,
    val phonenr: String?,
    val imageurl: String?
) {
    val fullName: String get() = listOfNotNull(firstName, lastName).joinToString(" ").trim()
    val fullTitle: String? get() = listOf(title, company).filter { !it.isNullOrEmpty() }.joinToString(", ").ifEmpty { null }

    fun toContact() = Contact().also { fill(it) }
    fun toRequester() = Requester().also { fill(it) }
    fun toDiscoveredAttendee() = DiscoveredAttendee().also { fill(it) }

    private fun fill(p: Profile) {
        p.id = id
        p.externalId = externalId
        p.firstName = firstName
        p.lastName = lastName
        p.fullName = fullName
        p.title = title
        p.company = company
        p.fullTitle = fullTitle
        p.email = email
        p.phonenr = phonenr
        p.imageurl = imageurl
    }
}

/** The profile fields that Contact, Requester and DiscoveredAttendee share. */
abstract class Profile : RealmObject() {
    /** The attendees table id. */
    var id: Long = 0
    /** The etouches attendee id. */
    var externalId: Long = 0
    var firstName: String? = null
    var lastName: String? = null
    var fullName: String = ""
    var title: String? = null
    var company: String? = null
    var fullTitle: String? = null
    var email: String? = null
    var phonenr: String? = null
    var imageurl: String? = null
}

class Contact : Profile() {
    var timeZone: String? = null
    var location: Location? = null
    var timeMet: Date? = null
}

class Requester : Profile() {
    var requestId: Long = 0
}

class DiscoveredAttendee : Profile()

class SentRequest(var etouchesAttendeeIdTo: Long = 0) : RealmObject()

class Interest(var registrantExternalId: String? = null, var name: String = "") : RealmObject() {
    /** 123 for "etouches_123". */
    val registrantExternalIdInLong: Long?
        get() = registrantExternalId?.substringAfterLast('_')?.toLongOrNull()
}

class Location(var lat: Double = 0.0, var lng: Double = 0.0) : RealmObject()

class Note(var id: Long = 0, var attendeeId: Long = 0, var title: String? = null, var text: String? = null) : RealmObject()

class UserLocalSettings(var isDiscoverByEvent: Boolean = true) : RealmObject()

/** A physical badge linked to an attendee. */
class Badge(var badgeId: String? = null, var etouchesAttendeeId: Long? = null)

/** A networking message pushed to the user (e.g. a new contact request). */
class InstantMessage(val text: String?)
