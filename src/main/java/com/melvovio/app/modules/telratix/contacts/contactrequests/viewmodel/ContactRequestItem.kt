/*
 * View model for one incoming request, built from a stored Requester and the names of the
 * interests matched to it.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel

import com.telratix.loopdmodules.model.Requester

/** An incoming contact request. */
class ContactRequestItem(
    val requestId: Long,
    val etouchesId: Long,
    val fullName: String?,
    val fullTitle: String?,
    val authorAvatarImageUrl: String?,
    val interests: List<String>?
) {
    companion object {
        /**
         * An empty image URL becomes null, so "" and a missing URL look the same to the view.
         */
        fun from(requester: Requester, interests: List<String>) = ContactRequestItem(requester.requestId,
            requester.externalId, requester.fullName, requester.fullTitle, requester.imageurl?.ifEmpty { null }, interests)
    }
}
