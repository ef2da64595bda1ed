/*
 * Sends usage analytics to Mixpanel for the event currently held by Event, using that event's own
 * token. init reads the event's analyticssettings row and creates or clears the client.
 * registerSuperProperties and registerUserIdentities attach event, device, language and attendee
 * data. The trackPageView and trackAction calls build a property map from the entity, an optional
 * entity id, an optional extra and caller pairs, and private track sends it as JSON. All calls
 * share the mixpanel, appContext and mixpaneleventid state. init must run first: until it does,
 * mixpanel is null and every call does nothing, and appContext is null when handed to the User,
 * UserModule and GCMIntentService helpers.
 */
package com.melvovio.app.utils

import android.content.Context

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.melvovio.app.utils.database.DB
import com.melvovio.app.utils.usermodule.UserModule
import com.melvovio.westpac2017600000078.GCMIntentService

import java.util.Locale

import org.json.JSONObject

object MixpanelHandler {

    /**
     * Entity names, passed as pageEntity and stored under the "entity" property.
     */
    const val ENTITY_EXHIBITOR = "exhibitor"
    const val ENTITY_VENUE = "venue"
    const val ENTITY_SESSION = "session"
    const val ENTITY_ATTENDEES = "attendees"
    const val ENTITY_NOTE = "note"
    const val ENTITY_CONFBAG = "confbag"
    const val ENTITY_FAVORITE = "favorite"
    const val ENTITY_CATALOG = "catalog"
    const val ENTITY_CATALOG_ITEM = "catalogitem"
    const val ENTITY_SPEAKER = "speaker"
    const val ENTITY_PER_PROG = "persprog"
    const val ENTITY_LEAD = "lead"
    const val ENTITY_REGISTRANT = "registrant"
    const val ENTITY_PLACE = "place"
    const val ENTITY_AD = "ad"
    const val ENTITY_SPONSOR = "sponsor"
    const val ENTITY_GROUP = "group"
    const val ENTITY_LAUNCHER = "launcher"
    const val ENTITY_APP = "app"
    const val ENTITY_NEWS = "news"
    const val ENTITY_NEWS_ITEM = "newsitem"
    const val ENTITY_TWITTER = "twitter"
    const val ENTITY_INSTAGRAM = "instagram"
    const val ENTITY_FACEBOOK = "facebook"
    const val ENTITY_FORM = "form"
    const val ENTITY_POST = "post"
    const val ENTITY_ACTIVITY_FEED_SETTINGS = "activityfeedsettings"
    const val ENTITY_EVENT = "event"
    const val ENTITY_IMAGE = "image"
    /**
     * Action names, passed to trackAction as actionName and sent as the Mixpanel event name.
     */
    const val ACTION_ADD_NOTE = "addnote"
    const val ACTION_DELETE_NOTES = "deletenotes"
    const val ACTION_EDIT_NOTE = "editnote"
    const val ACTION_SEND_MESSAGE = "sendmessage"
    const val ACTION_ADD_CONFBAG = "addconfbag"
    const val ACTION_ADD_CONTACT = "addcontact"
    const val ACTION_SCANNED_CONF_BAG = "scannedconfbag"
    const val ACTION_CLEAR_CONF_BAG = "clearconfbag"
    const val ACTION_SEND_CONF_BAG = "sendconfbag"
    const val ACTION_DELETE_CONF_BAG = "deleteconfbag"
    const val ACTION_REMOVE_CONFBAG = "removeconfbag"
    const val ACTION_ADD_TO_CALENDAR = "addtocalendar"
    const val ACTION_REMOVE_FROM_CALENDAR = "removefromcalendar"
    const val ACTION_TWITTER = "twitter"
    const val ACTION_LINKEDIN = "linkedin"
    const val ACTION_FACEBOOK = "facebook"
    const val ACTION_ASK_A_QUESTION = "askaquestion"
    const val ACTION_READ_MORE = "readmore"
    const val ACTION_SHOW_CATEGORIES = "showcategories"
    const val ACTION_ADD_PERS_PROG = "addpersprog"
    const val ACTION_REMOVE_PERS_PROG = "removepersprog"
    const val ACTION_SCANNED_LEAD = "scannedlead"
    const val ACTION_SKIPPED_LEAD_FORM = "skippedleadform"
    const val ACTION_SUBMITTED_LEAD_FORM = "submittedleadform"
    const val ACTION_SEND_LEADS = "sendleads"
    const val ACTION_SAVE_PROFILE = "saveprofile"
    const val ACTION_PUSH_PERMISSION = "pushpermission"
    const val ACTION_SESSION_FROM_FLOORPLAN = "sessionfromfloorplan"
    const val ACTION_EXHIBITOR_FROM_FLOORPLAN = "exhibitorfromfloorplan"
    const val ACTION_SPEAKERS_FROM_SESSION = "speakersfromsession"
    const val ACTION_SESSIONS_FROM_SPEAKER = "sessionsfromspeaker"
    const val ACTION_NAVIGATE_ON_FLOORPLAN = "navigateonfloorplan"
    const val ACTION_SHOW_ON_FLOORPLAN = "showonfloorplan"
    const val ACTION_SHOW_ON_MAPS = "showonmaps"
    const val ACTION_TRAVEL_INFO = "travelinfo"
    const val ACTION_SESSION_RATING = "sessionrating"
    const val ACTION_SESSION_RATED = "sessionrated"
    const val ACTION_OPEN_DOCUMENT = "opendocument"
    const val ACTION_MEETING_REQUEST = "meetingrequest"
    const val ACTION_REQUEST_MEETING = "requestmeeting"
    const val ACTION_DECLINE_MEETING = "declinemeeting"
    const val ACTION_ACCEPT_MEETING = "acceptmeeting"
    const val ACTION_CHECKIN = "checkin"
    const val ACTION_CHECKOUT = "checkout"
    const val ACTION_AD_VIEW = "adview"
    const val ACTION_AD_CLICK = "adclick"
    const val ACTION_SHARE = "share"
    const val ACTION_FACEBOOK_SHARE = "facebookshare"
    const val ACTION_SHOW_PICTURE = "showpicture"
    const val ACTION_ADD_PHOTO = "addphoto"
    const val ACTION_PHOTOS = "photos"
    const val ACTION_TICKETS = "tickets"
    const val ACTION_WEBSITE = "website"
    const val ACTION_CALL = "call"
    const val ACTION_MAIL = "mail"
    const val ACTION_NAVIGATE = "navigate"
    const val ACTION_NOTES = "notes"
    const val ACTION_SEND_NOTES = "sendnotes"
    const val ACTION_ADDRESS = "address"
    const val ACTION_PRIVACY = "privacy"
    const val ACTION_ADD_COMMENT = "addcomment"
    const val ACTION_ADD_LIKE = "addlike"
    const val ACTION_REMOVE_LIKE = "removelike"
    const val ACTION_ADD_POST = "addpost"
    const val ACTION_SHARE_POST = "sharepost"
    const val ACTION_SCAVENGER_HUNT_COMPLETE = "scavengerhuntcomplete"
    const val ACTION_SCANNED_SCAVENGER_HUNT = "scannedscavengerhunt"
    const val ACTION_ASKED_QUESTION = "askedquestion"
    const val ACTION_VOTED = "voted"
    const val ACTION_SUBMITTED_FORM = "submittedform"

    private val EVENT_TYPE_PAGE_VIEW = "pageview"

    /**
     * The track methods add these keys after copying the caller's pairs, so a caller pair with the
     * same key is overwritten.
     */
    private val PARAM_ENTITY = "entity"
    private val PARAM_ENTITY_ID = "entityid"
    private val PARAM_EXTRA = "extra"

    /**
     * Once registered, Mixpanel attaches these keys to every event it tracks afterwards.
     */
    private val SUPER_PROPERTIES_EVENT_ID = "eventid"
    private val SUPER_PROPERTIES_DEVICE_ID = "deviceid"
    private val SUPER_PROPERTIES_DEVICE_LANGUAGE = "devicelanguage"
    private val SUPER_PROPERTIES_LANGUAGE = "language"

    /**
     * Property names set on the Mixpanel people profile in registerUserIdentities.
     */
    private val USER_PROPERTIES_USER_ID = "userid"
    private val USER_PROPERTIES_RESERVED_EMAIL = "email"
    private val USER_PROPERTIES_RESERVED_PHONE = "phone"
    private val USER_PROPERTIES_RESERVED_FIRST_NAME = "first_name"
    private val USER_PROPERTIES_RESERVED_LAST_NAME = "last_name"
    private val USER_PROPERTIES_REGISTRANT_ID = "registrantid"
    private val USER_PROPERTIES_REGISTRANT_EXTERNAL_ID = "registrantexternalid"

    /**
     * Event id that init last configured the client for. It starts at 0, meaning no event has been
     * configured yet.
     */
    private var mixpaneleventid: Int = 0
    /**
     * Null before init or when the event disables Mixpanel, and every use goes through ?., so
     * tracking silently does nothing in those states.
     */
    private var mixpanel: MixpanelAPI? = null
    /**
     * Holds the application context rather than the caller's context, so no activity is kept alive
     * by this object.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        // Refreshed on every call, even when the event has not changed.
        appContext = context.applicationContext
        val eventid = Event.getInstance().id
        // The settings are reloaded only when the event changes. For example, calling init twice
        // for event 12 only refreshes appContext the second time. toInt throws if the id is not a
        // decimal integer.
        if (eventid != null && mixpaneleventid != eventid.toInt()) {
            val settings = DB.getFirstObject("analyticssettings", "eventid", eventid)

            // A settings row without mixpanelenabled falls back to "0", which disables tracking.
            if (settings.get("mixpanelenabled", "0") == "1") {
                mixpanel = MixpanelAPI.getInstance(context, settings.get("mixpaneltoken"))
            } else {
                mixpanel = null
            }
            // Recorded even when tracking is disabled, so later init calls for the same event skip
            // the database lookup.
            mixpaneleventid = eventid.toInt()
        }
    }

    /**
     * Sends queued events now instead of waiting for the library's own schedule. Does nothing when
     * tracking is off.
     */
    fun flush() {
        mixpanel?.flush()
    }

    fun registerSuperProperties() {
        val eventId = Event.getInstance().id
        val deviceId = User.getDeviceId(appContext)
        // Keeps only the text before the first underscore. For example, "en" stays "en".
        val deviceLanguage = Locale.getDefault().language.split("_")[0]
        val language = User.getLanguage(appContext, eventId)
        // The values are captured now, so a later change of language or event needs another call
        // to this method.
        mixpanel?.registerSuperProperties(JSONObject().apply {
            put(SUPER_PROPERTIES_EVENT_ID, eventId)
            put(SUPER_PROPERTIES_DEVICE_ID, deviceId)
            put(SUPER_PROPERTIES_DEVICE_LANGUAGE, deviceLanguage)
            put(SUPER_PROPERTIES_LANGUAGE, language)
        })
    }

    fun registerUserIdentities() {
        val login = UserModule.getUserName(appContext)
        val regId = GCMIntentService.getRegid(appContext)
        // The same login identifies both tracked events and the people profile, which ties profile
        // updates to the events.
        mixpanel?.apply {
            identify(login)
            people.apply {
                identify(login)
                // Passes the GCM registration id so the people profile can receive pushes.
                initPushHandling(regId)

                val email = UserModule.getAttendeeProperty(appContext, "email")
                val phone = UserModule.getAttendeeProperty(appContext, "phonenr")
                val firstName = UserModule.getAttendeeProperty(appContext, "firstname")
                // The attendee's "name" field is sent as the last name.
                val lastName = UserModule.getAttendeeProperty(appContext, "name")
                val userId = UserModule.getUserId(appContext)
                val registrantId = UserModule.getAttendeeProperty(appContext, "registrantid")
                val registrantExternalId = UserModule.getRegistrant(appContext).get("external_id")
                set(USER_PROPERTIES_RESERVED_EMAIL, email)
                set(USER_PROPERTIES_RESERVED_PHONE, phone)
                set(USER_PROPERTIES_RESERVED_FIRST_NAME, firstName)
                set(USER_PROPERTIES_RESERVED_LAST_NAME, lastName)
                set(USER_PROPERTIES_USER_ID, userId)
                set(USER_PROPERTIES_REGISTRANT_ID, registrantId)
                set(USER_PROPERTIES_REGISTRANT_EXTERNAL_ID, registrantExternalId)
            }
        }
    }

    /**
     * Records a "pageview" event. For example, trackPageView(ENTITY_SESSION, "42", "from" to
     * "list") sends {from: list, entity: session, entityid: 42}. With a null entityValue the
     * entityid key is left out.
     */
    fun trackPageView(pageEntity: String, entityValue: String?, vararg params: Pair<String, Any>) {
        val map = mutableMapOf<String, Any>(*params)
        if (entityValue != null) {
            map.putAll(mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue))
        } else {
            map.putAll(mapOf(PARAM_ENTITY to pageEntity))
        }
        track(EVENT_TYPE_PAGE_VIEW, map)
    }

    /**
     * Same map building as trackPageView, but actionName becomes the event name. For example,
     * trackAction(ACTION_SHARE, ENTITY_NEWS_ITEM, null) sends "share" with {entity: newsitem}.
     */
    fun trackAction(actionName: String, pageEntity: String, entityValue: String?, vararg params: Pair<String, Any>) {
        val map = mutableMapOf<String, Any>(*params)
        if (entityValue != null) {
            map.putAll(mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue))
        } else {
            map.putAll(mapOf(PARAM_ENTITY to pageEntity))
        }
        track(actionName, map)
    }

    /**
     * Also stores extra under "extra", whether or not entityValue is null. A String in the fourth
     * position selects this overload, because the other overload's vararg accepts only Pair
     * values.
     */
    fun trackAction(actionName: String, pageEntity: String, entityValue: String?, extra: String, vararg params: Pair<String, Any>) {
        val map = mutableMapOf<String, Any>(*params)
        if (entityValue != null) {
            map.putAll(mapOf(PARAM_ENTITY to pageEntity, PARAM_ENTITY_ID to entityValue, PARAM_EXTRA to extra))
        } else {
            map.putAll(mapOf(PARAM_ENTITY to pageEntity, PARAM_EXTRA to extra))
        }
        track(actionName, map)
    }

    /**
     * Copies the map into a JSONObject. This happens even when mixpanel is null, and
     * JSONObject.put throws for non-finite doubles such as NaN.
     */
    private fun track(eventName: String, paramMap: Map<String, Any>) {
        val props = JSONObject()
        for ((key, value) in paramMap.entries) {
            props.put(key, value)
        }
        // Skipped when tracking is disabled. Otherwise the library merges in the registered super
        // properties.
        mixpanel?.track(eventName, props)
    }
}
