package com.melvovio.app.modules.telratix.api.model.resultdata

import com.telratix.loopdmodules.model.Location
import com.telratix.loopdmodules.model.Note
import java.util.Date

/** An accepted relationship: who, and where and when (createdAt) the two met. */
class ContactData(val etouchesAttendeeId: Long, val timeZone: String?, val location: Location?, val createdAt: Date?)

class SentRequestData(val etouchesAttendeeIdTo: Long)

/** An incoming request; accepted is null while it is pending. */
class RequesterData(val id: Long, val etouchesAttendeeIdFrom: Long, val accepted: Boolean?)

class AttendeeConfigData(val etouchesAttendeeId: Long, val isDiscoverable: Boolean)

class UpdateAttendeeConfigData(val etouchesAttendeeId: Long?, val isDiscoverable: Boolean?)

class AttendeeData(val etouchesAttendeeId: Long)

class StatusData(val etouchesAttendeeId: Long?, val status: String?)

/** The user's note on an attendee (attendeeId is the attendees table id). */
class NoteData(val id: Long, val attendeeId: Long, val title: String?, val message: String?) {
    fun toNode(): Note = Note(id, attendeeId, title, message)
}
