/*
 * Login-bound server calls written as functions from LoginInfo to a Single, so a caller can run
 * them once login data is at hand. Each one sends its request through userApiService. Only on
 * success does it write the outcome to the user Realm. An error skips the local write and reaches
 * the subscriber unchanged.
 */
package com.melvovio.app.modules.telratix.service

import com.melvovio.app.modules.telratix.api.model.AddNoteResponse
import com.melvovio.app.modules.telratix.api.model.LoginInfo
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.utils.App
import com.telratix.loopdmodules.model.SentRequest
import rx.Single

/** Sends a contact request and records it locally, so the profile shows "request sent". */
class SendRelationshipRequestTask(
    private val userService: UserService,
    private val recipientId: Long,
    private val lat: Double,
    private val lng: Double
) : (LoginInfo) -> Single<Response<SentRequestData>> {
    /**
     * The sender is identified by the login fields, the recipient by recipientId, and lat and lng
     * are sent as given.
     */
    override fun invoke(info: LoginInfo): Single<Response<SentRequestData>> =
        userService.userApiService.sendRelationshipRequest(info.etouchesAttendeeId, info.login, info.hash,
            info.eventId, info.timestamp, recipientId, lat, lng)
            .doOnSuccess {
                // This runs on whatever thread delivers the success. It replaces any earlier
                // record for the same recipient.
                userService.realmHandler.userRealm.executeTransaction(SentRequestTransaction(SentRequest(recipientId)))
            }
}

/** Saves the user's note on a contact on the server, then the returned note locally. */
class AddNoteTask(
    private val userService: UserService,
    private val contactId: Long,
    private val title: String,
    private val message: String
) : (LoginInfo) -> Single<AddNoteResponse> {
    /**
     * App.id is sent as the app id, alongside the user's and the contact's ids.
     */
    override fun invoke(info: LoginInfo): Single<AddNoteResponse> =
        userService.userApiService.addNote(info.login, info.hash, info.eventId, info.timestamp,
            App.id.toLong(), info.userId, contactId, title, message)
            .doOnSuccess { response ->
                response.note?.let {
                    // A response without a note stores nothing. Otherwise the note is converted
                    // with toNode and replaces the attendee's stored note.
                    userService.realmHandler.userRealm.executeTransaction(NoteSaveTransaction(it.toNode()))
                }
            }
}
