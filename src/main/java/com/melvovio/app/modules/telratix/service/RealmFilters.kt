/*
 * Reusable RxJava Func1 steps for Realm queries and API responses. The LoadedFilter objects pass
 * only loaded RealmResults, and the ListMapper objects copy results into plain lists. The response
 * mappers turn server payloads into discoverable attendees, a NoteResponse, or the user's own
 * config. Each object holds no state of its own, so a single instance can serve every stream of
 * its kind.
 */
package com.melvovio.app.modules.telratix.service

import com.melvovio.app.modules.telratix.api.model.NoteResponse
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeConfigData
import com.melvovio.app.modules.telratix.api.model.resultdata.NoteData
import com.telratix.loopdmodules.model.Attendee
import com.telratix.loopdmodules.model.Contact
import com.telratix.loopdmodules.model.DiscoveredAttendee
import com.telratix.loopdmodules.model.Interest
import com.telratix.loopdmodules.model.Note
import com.telratix.loopdmodules.model.Requester
import com.telratix.loopdmodules.model.SentRequest
import com.telratix.loopdmodules.model.UserLocalSettings
import io.realm.RealmObject
import io.realm.RealmResults
import rx.functions.Func1

/** Passes query results once they are loaded (findAllAsync first emits unloaded results). */
open class LoadedFilter<T : RealmObject> : Func1<RealmResults<T>, Boolean> {
    /**
     * Used in filter, an unloaded emission is dropped and the later loaded one passes.
     */
    override fun call(results: RealmResults<T>): Boolean = results.isLoaded
}

/**
 * There is one object per query so each call site names its own filter. All of them behave the
 * same way.
 */
object UserLocalSettingsFilter : LoadedFilter<UserLocalSettings>()
object SentRequestsLoadedFilter : LoadedFilter<SentRequest>()
object ContactsLoadedFilter : LoadedFilter<Contact>()
object ContactByEtouchesIdLoadedFilter : LoadedFilter<Contact>()
object RequestersLoadedFilter : LoadedFilter<Requester>()
object InterestsFilter : LoadedFilter<Interest>()
object InterestsByEtouchesIdFilter : LoadedFilter<Interest>()
object DiscoveredAttendeesFilter : LoadedFilter<DiscoveredAttendee>()
object NotesLoadedFilter : LoadedFilter<Note>()

/** The first matching contact, or null. */
object ContactByEtouchesIdMapper : Func1<RealmResults<Contact>, Contact?> {
    /**
     * With several matches, only the first in result order is returned. Empty results give null.
     */
    override fun call(results: RealmResults<Contact>): Contact? = results.firstOrNull()
}

open class ListMapper<T : RealmObject> : Func1<RealmResults<T>, List<T>> {
    /**
     * The ArrayList keeps its size and order when the live results change later. Its elements are
     * still the Realm-managed objects.
     */
    override fun call(results: RealmResults<T>): List<T> = ArrayList(results)
}

object InterestsMapper : ListMapper<Interest>()
object InterestsByEtouchesIdMapper : ListMapper<Interest>()
object DiscoveredAttendeesMapper : ListMapper<DiscoveredAttendee>()

/** All attendees but those whose config says they are not discoverable. */
class DiscoverableAttendeesMapper(private val allAttendees: List<Attendee>) : Func1<Response<AttendeeConfigData>, List<DiscoveredAttendee>> {
    override fun call(response: Response<AttendeeConfigData>): List<DiscoveredAttendee> {
        // For example, with configs for 5 (discoverable) and 7 (not discoverable) and attendees 5,
        // 7 and 9, the result keeps 5 and 9. An attendee with no config counts as discoverable,
        // and so does everyone when data is empty.
        val hidden = response.data.filter { !it.isDiscoverable }.map { it.etouchesAttendeeId }.toSet()
        return allAttendees.filter { it.externalId !in hidden }.map { it.toDiscoveredAttendee() }
    }
}

object NotesResponseMapper : Func1<Response<NoteData>, NoteResponse> {
    override fun call(response: Response<NoteData>): NoteResponse = NoteResponse(response.data)
}

/** The user's own config; without one the user is discoverable. */
object CurrentAttendeeConfigMapper : Func1<Response<AttendeeConfigData>, AttendeeConfigData> {
    /**
     * Empty data yields a default config built as (0L, true). With several entries, only the first
     * is used.
     */
    override fun call(response: Response<AttendeeConfigData>): AttendeeConfigData =
        response.data.firstOrNull() ?: AttendeeConfigData(0L, true)
}
