/*
 * Queries the attendees table of the current event through DB and turns each row into an Attendee.
 * getAttendees looks up the given ids in chunks of at most 500 bound values per query and joins
 * the results. getAttendeesExcludeCurrentUser returns every prefixed attendee of the event except
 * the signed-in user.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.TCObject
import com.melvovio.app.utils.database.DB
import com.melvovio.app.utils.usermodule.UserModule
import com.telratix.loopdmodules.model.Attendee

/**
 * Reads the event's attendees from the app database; an attendee's etouches id is the number in
 * its external_id "etouches_<id>".
 */
class TcDbService(private val context: Context?) {

    /**
     * Duplicates are dropped first. For example, 1200 ids give chunks of 500, 500 and 200, each
     * bound after the event id, so a query binds at most 501 arguments. An empty list runs no
     * query and returns an empty list.
     */
    fun getAttendees(ids: List<Long>): List<Attendee> =
        ids.distinct().chunked(MAX_ARGS).flatMap { chunk ->
            val where = "eventid = ? AND external_id IN (" + chunk.joinToString(",") { "?" } + ")"
            val args = arrayOf(eventId()) + chunk.map { "$PREFIX$it" }
            DB.getListFromDb(TABLE, where, args).map { it.toAttendee() }
        }

    fun getAttendeesExcludeCurrentUser(): List<Attendee> {
        // Without a user id, me is the bare prefix. Then only a row whose external_id is exactly
        // the prefix is left out.
        val me = "$PREFIX${UserModule.getExternalUserIdInLong(context) ?: ""}"
        return DB.getListFromDb(TABLE, "eventid = ? AND external_id LIKE ? AND external_id != ?", arrayOf(eventId(), "$PREFIX%", me))
            .map { it.toAttendee() }
    }

    private fun eventId(): String = Event.getInstance().id

    /**
     * A missing or non-numeric id or external_id becomes 0.
     */
    private fun TCObject.toAttendee() = Attendee(
        get("id")?.toLongOrNull() ?: 0L,
        get("external_id")?.removePrefix(PREFIX)?.toLongOrNull() ?: 0L,
        get("firstname"),
        get("name"),
        get("function"),
        get("company"),
        get("email"),
        get("phonenr"),
        get("imageurl")
    )

    companion object {
        private const val TABLE = "attendees"
        private const val PREFIX = "etouches_"
        private const val MAX_ARGS = 500
    }
}
