/*
 * Turns a stored contact and its interest names into a contact card with display fields and
 * list-row state. The card's etouchesId is filled from the contact's externalId.
 */
package com.melvovio.app.modules.telratix.contacts.viewmodel

import com.telratix.loopdmodules.model.Contact
import java.util.Date

/** A contact card; etouchesId opens the profile and deletes the contact. */
class ContactItem(
    val etouchesId: Long,
    val fullName: String,
    val firstName: String?,
    val lastName: String?,
    val title: String?,
    val company: String?,
    val avatarImageUrl: String?,
    val timeMet: Date?
) {
    /**
     * This is row state only, and from never sets it, so each new item starts with its edit panel
     * hidden.
     */
    var isEditPanelVisible: Boolean = false
    var firstInterest: String? = null
    var interestCount: Int = 0

    companion object {
        /**
         * An empty image URL becomes null, so only a non-empty URL counts as an avatar. For
         * interests ["AI", "IoT"], interestCount is 2 and firstInterest is "AI". For an empty list
         * they are 0 and null.
         */
        fun from(contact: Contact, interests: List<String>) = ContactItem(contact.externalId, contact.fullName,
            contact.firstName, contact.lastName, contact.title, contact.company, contact.imageurl?.ifEmpty { null },
            contact.timeMet).apply {
            interestCount = interests.size
            firstInterest = interests.firstOrNull()
        }
    }
}
