/*
 * Retrofit declarations for the networking service; each call returns an RxJava Single that emits
 * one parsed reply or fails, e.g. on a non-2xx status. Path segments choose the user, request or
 * config acted on, and all other data, the four credentials included, travels as URL query
 * parameters, even on POST, PUT and DELETE. Many replies come wrapped in Response, with limit and
 * offset on the paged ones; status, interest, note and success replies are bare objects.
 */
package com.melvovio.app.modules.telratix.api

import com.melvovio.app.modules.telratix.api.model.AddNoteResponse
import com.melvovio.app.modules.telratix.api.model.Response
import com.melvovio.app.modules.telratix.api.model.SimpleResponse
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeConfigData
import com.melvovio.app.modules.telratix.api.model.resultdata.AttendeeData
import com.melvovio.app.modules.telratix.api.model.resultdata.ContactData
import com.melvovio.app.modules.telratix.api.model.resultdata.NoteData
import com.melvovio.app.modules.telratix.api.model.resultdata.RequesterData
import com.melvovio.app.modules.telratix.api.model.resultdata.SentRequestData
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData
import com.melvovio.app.modules.telratix.api.model.resultdata.UpdateAttendeeConfigData
import com.telratix.loopdmodules.model.Badge
import com.telratix.loopdmodules.model.Interest
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Single

/**
 * The networking REST API. Every call carries the credentials login, hash, eventId and timestamp
 * (seconds) as query parameters; errors come back as a non-2xx status with
 * {"error":{"code":n,"message":"..."}}.
 */
interface UserApiService {

    /**
     * Reads one page of the contacts of the attendee in the path; the Results inside may also
     * carry total, limit and offset, all nullable.
     */
    @GET("users/{etouchesAttendeeId}/contacts")
    fun getContacts(@Path("etouchesAttendeeId") etouchesAttendeeId: Long,
                    @Query("login") login: String, @Query("hash") hash: String,
                    @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                    @Query("limit") limit: Int, @Query("offset") offset: Int): Single<Response<ContactData>>

    /**
     * Keyed by userId in the path while the attendee id goes as a query; each item names only the
     * recipient, in etouchesAttendeeIdTo.
     */
    @GET("users/{userId}/relationship-requests/sent")
    fun getSentRequests(@Path("userId") userId: Long,
                        @Query("login") login: String, @Query("hash") hash: String,
                        @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                        @Query("etouchesAttendeeId") etouchesAttendeeId: Long,
                        @Query("limit") limit: Int, @Query("offset") offset: Int): Single<Response<SentRequestData>>

    /**
     * Same shape for received requests; each RequesterData holds a request id of the kind the
     * accept and reject calls take in their path.
     */
    @GET("users/{userId}/relationship-requests/received")
    fun getRequesters(@Path("userId") userId: Long,
                      @Query("login") login: String, @Query("hash") hash: String,
                      @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                      @Query("etouchesAttendeeId") etouchesAttendeeId: Long,
                      @Query("limit") limit: Int, @Query("offset") offset: Int): Single<Response<RequesterData>>

    /**
     * Takes one attendee in the path and another as deletingAttendeeId; the reply carries only an
     * optional success flag.
     */
    @DELETE("users/{etouchesAttendeeId}/relationships")
    fun deleteUserRelationship(@Path("etouchesAttendeeId") etouchesAttendeeId: Long,
                               @Query("login") login: String, @Query("hash") hash: String,
                               @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                               @Query("deletingAttendeeId") deletingAttendeeId: Long): Single<SimpleResponse>

    /**
     * PUT with no body: only the request id in the path plus the credentials go out, and a
     * SimpleResponse comes back.
     */
    @PUT("relationship-requests/{requestId}/accept")
    fun acceptContactRequest(@Path("requestId") requestId: Long,
                             @Query("login") login: String, @Query("hash") hash: String,
                             @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long): Single<SimpleResponse>

    /**
     * Mirrors acceptContactRequest, differing only in the final path segment.
     */
    @PUT("relationship-requests/{requestId}/reject")
    fun rejectContactRequest(@Path("requestId") requestId: Long,
                             @Query("login") login: String, @Query("hash") hash: String,
                             @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long): Single<SimpleResponse>

    /**
     * Sender and recipientId go out with a lat and lng pair as doubles; the reply is wrapped as
     * Response<SentRequestData>.
     */
    @POST("relationship-requests")
    fun sendRelationshipRequest(@Query("etouchesAttendeeId") etouchesAttendeeId: Long,
                                @Query("login") login: String, @Query("hash") hash: String,
                                @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                                @Query("recipientId") recipientId: Long,
                                @Query("lat") lat: Double, @Query("lng") lng: Double): Single<Response<SentRequestData>>

    /**
     * Pages through configs filtered by isDiscoverable, which Retrofit writes as true or false.
     */
    @GET("attendee-configs")
    fun getAttendeeConfigs(@Query("login") login: String, @Query("hash") hash: String,
                           @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                           @Query("isDiscoverable") isDiscoverable: Boolean,
                           @Query("limit") limit: Int, @Query("offset") offset: Int): Single<Response<AttendeeConfigData>>

    /**
     * Same path as getAttendeeConfigs but filtered by etouchesAttendeeId instead, so only the
     * query differs; the answer still arrives as a paged list.
     */
    @GET("attendee-configs")
    fun getCurrentAttendeeConfig(@Query("etouchesAttendeeId") etouchesAttendeeId: Long,
                                 @Query("login") login: String, @Query("hash") hash: String,
                                 @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                                 @Query("limit") limit: Int, @Query("offset") offset: Int): Single<Response<AttendeeConfigData>>

    /**
     * Sets the flag for the attendee in the path; both fields of the reply data are nullable.
     */
    @PUT("attendee-configs/{etouchesAttendeeId}")
    fun updateDiscoverable(@Path("etouchesAttendeeId") etouchesAttendeeId: Long,
                           @Query("login") login: String, @Query("hash") hash: String,
                           @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                           @Query("discoverable") discoverable: Boolean): Single<Response<UpdateAttendeeConfigData>>

    /**
     * Retrofit repeats the query key for each list entry, so badgeIds ["a","b"] becomes
     * badgeIds=a&badgeIds=b.
     */
    @GET("attendees/by-badges")
    fun getAttendeesByBadges(@Query("login") login: String, @Query("hash") hash: String,
                             @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                             @Query("badgeIds") badgeIds: List<String>,
                             @Query("limit") limit: Int, @Query("offset") offset: Int): Single<Response<AttendeeData>>

    /**
     * Returns a bare StatusData rather than a Response wrapper, with both fields nullable.
     */
    @GET("users/{contactId}/status")
    fun getStatus(@Path("contactId") contactId: Long,
                  @Query("login") login: String, @Query("hash") hash: String,
                  @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long): Single<StatusData>

    /**
     * status is free text that Retrofit URL-encodes into the query; the reply is again a bare
     * StatusData.
     */
    @PUT("users/{etouchesAttendeeId}/status")
    fun updateStatus(@Path("etouchesAttendeeId") etouchesAttendeeId: Long,
                     @Query("login") login: String, @Query("hash") hash: String,
                     @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                     @Query("status") status: String): Single<StatusData>

    /** The interests of every attendee of the event. */
    @GET("interests")
    fun getInterests(@Query("login") login: String, @Query("hash") hash: String,
                     @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long): Single<List<Interest>>

    /**
     * Interests are addressed by name rather than by id, so deleteInterest needs the same name
     * string; the reply is one bare Interest.
     */
    @POST("interests")
    fun addInterest(@Query("etouchesAttendeeId") etouchesAttendeeId: Long,
                    @Query("login") login: String, @Query("hash") hash: String,
                    @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                    @Query("name") name: String): Single<Interest>

    /**
     * Removes by name string for the attendee given as etouchesAttendeeId; only a SimpleResponse
     * comes back.
     */
    @DELETE("interests")
    fun deleteInterest(@Query("etouchesAttendeeId") etouchesAttendeeId: Long,
                       @Query("login") login: String, @Query("hash") hash: String,
                       @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                       @Query("name") name: String): Single<SimpleResponse>

    /**
     * Keyed by appId and userId rather than an attendee id; each NoteData can become a Note
     * through toNode.
     */
    @GET("notes")
    fun getNotes(@Query("login") login: String, @Query("hash") hash: String,
                 @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                 @Query("appId") appId: Long, @Query("userId") userId: Long): Single<Response<NoteData>>

    /**
     * Title and message travel as query parameters too, so a long note lengthens the URL; the
     * reply's note may be null.
     */
    @POST("notes")
    fun addNote(@Query("login") login: String, @Query("hash") hash: String,
                @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                @Query("appId") appId: Long, @Query("userId") userId: Long,
                @Query("contactId") contactId: Long, @Query("title") title: String,
                @Query("message") message: String): Single<AddNoteResponse>

    /**
     * Links one badgeId to the attendee in the path and gets the reply wrapped in Response like a
     * list.
     */
    @POST("users/{etouchesAttendeeId}/badges")
    fun syncBadge(@Path("etouchesAttendeeId") etouchesAttendeeId: Long,
                  @Query("login") login: String, @Query("hash") hash: String,
                  @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                  @Query("badgeId") badgeId: String): Single<Response<Badge>>

    /**
     * Same path as syncBadge but GET, listing the attendee's badges in the same Response wrapper.
     */
    @GET("users/{etouchesAttendeeId}/badges")
    fun getLinkedBadges(@Path("etouchesAttendeeId") etouchesAttendeeId: Long,
                        @Query("login") login: String, @Query("hash") hash: String,
                        @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long): Single<Response<Badge>>

    /** Links the owner of targetBadge with the owner of each badge it exchanged with. */
    @POST("contact-exchanges")
    fun uploadContactExchange(@Query("login") login: String, @Query("hash") hash: String,
                              @Query("eventId") eventId: Long, @Query("timestamp") timestamp: Long,
                              @Query("targetBadge") targetBadge: String,
                              @Query("badges") badges: List<String>): Single<Response<String>>
}
