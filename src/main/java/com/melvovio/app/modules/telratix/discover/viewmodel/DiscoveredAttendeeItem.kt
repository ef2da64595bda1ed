/*
 * View model for discovered attendees in the discover lists, built from stored DiscoveredAttendee
 * objects.
 */
package com.melvovio.app.modules.telratix.discover.viewmodel

import com.telratix.loopdmodules.model.DiscoveredAttendee

/** A discovered attendee as shown in the discover lists; id is the etouches id. */
class DiscoveredAttendeeItem(
    var id: Long? = null,
    var fullName: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var title: String? = null,
    var company: String? = null,
    var fullTitle: String? = null,
    var avatar: String? = null
) {
    /**
     * Interest and contact-state fields are not set by convertFromDiscoveredAttendees. They start
     * as 0, null and false until another step fills them.
     */
    var interestCount: Int = 0
    var interests: List<String>? = null
    var firstInterest: String? = null
    var isInContacts: Boolean = false
    var isRequestSent: Boolean = false

    companion object {
        fun convertFromDiscoveredAttendees(attendees: List<DiscoveredAttendee>): List<DiscoveredAttendeeItem> =
            attendees.map {
                // id takes the attendee's externalId. An empty image URL becomes a null avatar, so
                // a non-null avatar is never empty.
                DiscoveredAttendeeItem(it.externalId, it.fullName, it.firstName, it.lastName, it.title, it.company,
                    it.fullTitle, it.imageurl?.ifEmpty { null })
            }
    }
}
