/*
 * Keeps the local conversation database in step with PubNub chat channels and sends chat messages
 * through them. GetChannelsTask pulls the user's conversations from the server and stores them. It
 * subscribes to each channel plus the registrant's personal one and registers them for GCM push,
 * then starts getChannelsHistoryTask. That task replays each channel's history into insertMessage
 * and refreshes each conversation summary with updateLastMessages. Progress is reported through
 * local broadcasts whose action is the package name plus a status suffix, which registerReceiver
 * listens for; the history pass shares static counters and a running flag across its asynchronous
 * callbacks, so only the last callback to finish broadcasts completion.
 */
package com.melvovio.app.modules.pubnub;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.GCMIntentService;
import com.melvovio.westpac2017600000078.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubUtil {
    /**
     * Status suffixes for local broadcasts. registerReceiver and sendBroadCast both prefix them
     * with the package name and a dot, so sender and listener must pass the same constant.
     */
    public static final String MESSAGE_RECEIVED = "TC.PUBNUB.message_received";
    public static final String LOADING_CHANNELS_STARTED = "TC.PUBNUB.loading_channels_started";
    public static final String LOADING_CHANNELS_COMPLETED = "TC.PUBNUB.loading_channels_completed";
    public static final String LOADING_CHANNELS_ERROR = "TC.PUBNUB.loading_channels_error";


    /**
     * Number of channels whose history has been handled in the current pass. It is changed only
     * under the class lock, by historyLoaded or by the reset in getChannelsHistoryTask.
     */
    protected static int historyCounter = 0;
    /**
     * Channel count of the current history pass: the stored conversations plus the personal
     * channel. historyLoaded compares historyCounter against it.
     */
    protected static int historyMax = 0;
    /**
     * Set when a history task starts and cleared once every channel is counted. GetChannelsTask
     * and getChannelsHistoryTask.onPreExecute check it so passes do not overlap.
     */
    protected static boolean historyTaskRunning = false;

    /**
     * When non-null, insertMessage marks incoming messages of this conversation as read; it is
     * assigned outside this class.
     */
    public static String currentConversationId = null;

    /**
     * Marker prefixed to notification and summary text of messages that carry an image URL.
     */
    private static final String CAMERA_EMOJI = "\uD83D\uDCF7";


    /**
     * Registers on LocalBroadcastManager for the action package name + "." + status, the same
     * action sendBroadCast builds. For example, package com.example.app with
     * LOADING_CHANNELS_COMPLETED gives com.example.app.TC.PUBNUB.loading_channels_completed. A
     * null context registers nothing and raises no error.
     */
    public static void registerReceiver(Context context, String status, BroadcastReceiver receiver) {
        if (context == null) {
            // do nothing, will not work
        } else {
            String packagename = context.getPackageName();
            IntentFilter intentFilter = new IntentFilter(packagename + "." + status);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Stores one PubNub message in conversationmessage unless an equal one is already there.
     * Elements that are not JSON objects are ignored. A missing messageConversationId or
     * messageTimestamp throws JSONException, which is logged, and nothing is written. The row
     * copies eventid from the local conversation row when it has one.
     */
    public static void insertMessage(Context context, JsonElement jsonElement) {
        try {
            if (jsonElement.isJsonObject()) {
                JSONObject msg = new JSONObject(jsonElement.toString());
                String conversationId = msg.getString("messageConversationId");
                String messageBody = null;
                String messagePayload = null;
                String externalIdSender = null;
                // Optional fields stay null when absent. sendPubnubMessage drops keys whose value
                // is null, so a payload-only message arrives without messageBody.
                if (msg.has("messageSenderId")) externalIdSender = msg.getString("messageSenderId");
                if (msg.has("messageBody")) messageBody = msg.getString("messageBody");
                if (msg.has("messagePayload"))
                    messagePayload = msg.getString("messagePayload");
                ContentValues cv = new ContentValues();
                cv.put("messagebody", messageBody);
                cv.put("messagepayload", messagePayload);
                cv.put("senderid", externalIdSender);
                // A message without an image URL is stored with an empty string rather than null.
                if (msg.has("messageImageUrl")) {
                    cv.put("imageurl", msg.getString("messageImageUrl"));
                } else {
                    cv.put("imageurl", "");
                }

                TCObject conversation = DB.getFirstObject("conversation", "id", conversationId);

                if (conversation.has("eventid")) {
                    cv.put("eventid", conversation.get("eventid"));
                }

                TCObject receiver = UserModule.getRegistrant(context);

                // getDouble also accepts the string form that sendPubnubMessage sends. BigDecimal
                // avoids scientific notation: 1500000000 reads as 1.5E9 and becomes "1500000000",
                // while 1500000000.25 stays "1500000000.25". Equal times therefore give equal
                // strings for the duplicate check below.
                double timestamp = msg.getDouble("messageTimestamp");
                String stringTimestamp=new BigDecimal(String.valueOf(timestamp)).stripTrailingZeros().toPlainString();
                cv.put("timestamp", stringTimestamp);
                cv.put("conversationid", conversationId);
                // The message is marked read when the sender is the phone owner or its
                // conversation is currently open. updateLastMessages counts the remaining '0' rows
                // as unread.
                if (receiver.get("external_id", "").equals(externalIdSender) || (currentConversationId != null && currentConversationId.equals(conversationId))) {
                    cv.put("read", "1"); // because self sent / the phone owner has read. Or the user is actively chatting right now
                } else {
                    cv.put("read", "0");
                }

                // A message is a duplicate when its conversation already has a row with the same
                // normalised timestamp and the same sender, so replayed history does not add a
                // second row. With a null sender nothing counts as a duplicate.
                boolean exists = false;
                List<TCObject> existingMessages = DB.getListFromDb("conversationmessage", "conversationid", conversationId);
                for (TCObject existing : existingMessages) {
                    if (stringTimestamp.equals(existing.get("timestamp"))
                            && externalIdSender != null && externalIdSender.equals(existing.get("senderid"))) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    DB.insert("conversationmessage", cv);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends plain text. sendImage adds an image URL and sendPayload sends only a payload; all
     * three go through sendPubnubMessage.
     */
    public static void sendMessage(TCActivity activity, String conversationId, String message) {
        sendPubnubMessage(activity, message, null, null, conversationId);
    }

    public static void sendImage(TCActivity activity, String conversationId, String url, String message) {
        sendPubnubMessage(activity, message, url, null, conversationId);
    }

    public static void sendPayload(TCActivity activity, String converversationId, String payload) {
        sendPubnubMessage(activity, null, null, payload, converversationId);
    }

    /**
     * Builds and publishes one message on the conversation's pubnubchannelid, read from the local
     * conversation row. The chat fields are what insertMessage reads on receipt. pn_apns and
     * pn_gcm are the blocks the PubNub push gateway forwards to APNs and GCM for devices
     * registered on the channel, as GetChannelsTask does.
     */
    private static void sendPubnubMessage(TCActivity activity, String messageBody, String imageUrl, String payload, String conversationId) {

        TCObject channel = DB.getFirstObject("conversation", "id", conversationId);
        TCObject sender = UserModule.getRegistrant(activity);
        String senderId = sender.get("external_id");
        // Seconds since the epoch, sent as a string: 1500000000123 ms gives "1500000000".
        // insertMessage normalises it back to the same text.
        Long ctm = System.currentTimeMillis() / 1000;

        String timestamp = ctm.toString();

        // The title is "First Last" for one-on-one chats and unnamed groups, and "First Last @
        // Group" for a named group.
        String notificationTitle = "";
        if (channel.has("one_on_one_registrant_id")) {
            notificationTitle = sender.get("firstname") + " " + sender.get("name");
        } else if (channel.has("name")) {
            notificationTitle = sender.get("firstname") + " " + sender.get("name") + " @ " + channel.get("name");
        } else {
            notificationTitle = sender.get("firstname") + " " + sender.get("name");
        }

        String notificationBody = "";

        // An image message gets the CAMERA_EMOJI prefix in the notification text only; messageBody
        // itself is sent unchanged.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            notificationBody = CAMERA_EMOJI + messageBody;
        } else {
            notificationBody = messageBody;
        }

        JSONObject jo = new JSONObject();
        try {
            // org.json removes a key when put is given null, so an absent body, image URL or
            // payload is left out of the message rather than sent as null.
            jo.put("messageBody", messageBody);
            jo.put("messageImageUrl", imageUrl);
            jo.put("messagePayload", payload);
            jo.put("messageSenderId", senderId);
            jo.put("messageTimestamp", timestamp);
            jo.put("messageConversationId", conversationId);

            JSONObject pn_apns = new JSONObject(); // ios push notification
            JSONObject aps = new JSONObject(); // ios internal stuff
            JSONObject alert = new JSONObject(); // ios notification alert
            alert.put("title", notificationTitle);
            alert.put("body", notificationBody);
            aps.put("alert", alert);

            JSONObject joPayload = new JSONObject(); // ios notification payload
            joPayload.put("conversationid", conversationId);
            aps.put("payload", joPayload);

            pn_apns.put("aps", aps);
            jo.put("pn_apns", pn_apns);

            JSONObject pn_gcm = new JSONObject(); // android push notification
            JSONObject data = new JSONObject(); // android push content
            // Android receives the same alert object as iOS, plus the raw payload instead of the
            // conversation id.
            data.put("alert",alert);
            data.put("payload", payload);
            pn_gcm.put("data", data);
            jo.put("pn_gcm", pn_gcm);


        } catch (JSONException e) {
            // On a JSON error the message is still published with whatever fields were added
            // before it.
            e.printStackTrace();
        }

        // PubNub's publish takes a Gson element, so the org.json object is serialised and parsed
        // again.
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(jo.toString());

        activity.pubNub.publish()
                .channel(channel.get("pubnubchannelid"))
                .message(jsonElement)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (!status.isError()) {
                        }
                    }
                });

    }

    /**
     * Starts a channel refresh without a callback, so callers learn the outcome only from the
     * LOADING_CHANNELS broadcasts. Nothing happens without an activity, its PubNub client or an
     * application context.
     */
    public static void getChannels(TCActivity activity) {
        if (activity != null && activity.pubNub != null) {
            Context appContext = activity.getApplicationContext();
            if (appContext != null) {
                new GetChannelsTask(activity, null).execute();
            }
        }
    }

    /**
     * Recomputes the conversation summary from the newest stored message: text, date, author and
     * unread count. The order "timestamp +0 DESC" makes SQLite sort the text timestamps
     * numerically, so "1000" ranks above "999", where text order would put it below.
     */
    public static void updateLastMessages(Context context, String conversationId) {
        TCObject lastmessage = DB.getFirstObject("conversationmessage", "conversationid", conversationId, "timestamp +0 DESC");
        TCObject sender = DB.getFirstObject("registrant", "external_id", lastmessage.get("senderid"));
        ContentValues cv = new ContentValues();

        if (lastmessage.has("timestamp")) {
            // A message without text is summarised by the title of the item its payload links to,
            // found through LinkedMessageObject.
            String lastMsg = lastmessage.get("messagebody");
            if (lastMsg == null || lastMsg.equals("")) {
                if (lastmessage.has("messagepayload")) {
                    LinkedMessageObject lmo = new LinkedMessageObject(context, lastmessage.get("messagepayload"));
                    lastMsg = lmo.title;
                }
            }

            // With an image the summary gets the camera marker: the marker alone when there is no
            // text, otherwise the marker, a space and the text.
            if (lastmessage.has("imageurl")) {
                if (lastMsg == null) {
                    lastMsg = CAMERA_EMOJI;
                } else {
                    lastMsg = CAMERA_EMOJI + " " + lastMsg;
                }
            }
            cv.put("lastmessage", lastMsg);
            cv.put("lastmessagedate", lastmessage.get("timestamp", "0"));
        }
        // The author is set only when the sender id matches a locally stored registrant.
        if (sender.has("firstname")) {
            cv.put("lastmessageauthor", sender.get("firstname") + " " + sender.get("name"));
        }
        // The unread count comes from this conversation's rows that insertMessage stored with read
        // '0'.
        cv.put("unreadcount", DB.getSize("conversationmessage", "read = '0' AND conversationid", conversationId));
        DB.update("conversation", cv, "id = '" + conversationId + "'");
    }


    /**
     * Sends the action built the same way as in registerReceiver, with the package name as an
     * extra. A null context sends nothing.
     */
    private static void sendBroadCast(Context context, String status) {
        if (context == null) {
            // do nothing, will not work
        } else {
            String packagename = context.getPackageName();
            Intent broadcast = new Intent(packagename + "." + status);
            broadcast.putExtra("package", packagename);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }

    /**
     * Counts one finished channel of the history pass and reports whether it was the last. It is
     * synchronised because the counters are touched both from the background task and from PubNub
     * callbacks. With three conversations plus the personal channel, historyMax is 4: calls one to
     * three return false, and the fourth returns true and clears historyTaskRunning.
     */
    private static synchronized boolean historyLoaded() {
        historyCounter++;
        if (historyCounter >= historyMax) historyTaskRunning = false;
        return historyCounter >= historyMax;
    }

    /**
     * Use this method to open the chat with a certain participant in the correct way (because there may be many)
     */
    public static void openOrCreateOneOnOneMessage(@NonNull final FragmentActivity activity, @NonNull String registrantId, @Nullable final ProgressDialog loading, @Nullable final Fragment fragmentToClose) {

        // Looks for an unnamed conversation in which registrantId has joined, excluding the case
        // where that registrant is the current user. LIMIT 1 keeps at most one candidate.
        String conversationId = null;
        String query = "SELECT Conversation.* FROM Conversation INNER JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid WHERE Registrant.external_id != '"+ UserModule.getExternalUserId(activity.getApplicationContext())+"' AND (Conversation.name IS NULL OR Conversation.name = '') AND ConversationParticipant.status = 'joined' AND ConversationParticipant.registrantid = '"+registrantId+"' LIMIT 1";
        List<TCObject> conversationParticipants = DB.getQueryFromDb(query);
        // A candidate is accepted only when it has an id and no name.
        for (TCObject cp : conversationParticipants) {
            String cId = cp.get("id");
            if (cp.has("id") && !cp.has("name")) {
                conversationId = cId;
            }
        }

        if (activity == null) {

        } else {
            // Without an existing conversation, one is created on the server, which needs a
            // TCActivity for its PubNub client; other activity types get no navigation. The dialog
            // is shown while the task runs and dismissed on completion or error.
            if (conversationId == null) {
                if (activity instanceof TCActivity) {
                    new CreateNewOneOnOneChatTask((TCActivity) activity, registrantId, new LoadingInterfaces.CreateConversationCallback() {
                        @Override
                        public void loadingStarted() {
                            if (loading != null && !loading.isShowing()) loading.show();
                        }

                        @Override
                        public void loadingCompleted(String conversationid) {
                            if (loading != null && loading.isShowing()) loading.dismiss();
                            // GetChannelsTask has refreshed the local conversations before this
                            // callback runs, so the new row can be read for the title.
                            TCObject conversation = DB.getFirstObject("conversation", "id", conversationid);
                            Intent intent = new Intent();
                            intent.putExtra("id", conversationid);
                            // In both branches the given fragment is finished before the
                            // conversation screen opens.
                            if (fragmentToClose != null) Navigation.finish(fragmentToClose);
                            Navigation.open(activity, intent, Navigation.MESSAGING_CONVERSATION,
                                    StringUtil.getConversationName(conversation));

                        }

                        @Override
                        public void loadingError(String error) {
                            if (loading != null && loading.isShowing()) loading.dismiss();
                            // do nothing
                        }
                    }).execute();
                }
            } else {
                // For an existing chat the title is the other participant's first name and name,
                // with empty strings for missing parts.
                TCObject registrant = DB.getFirstObject("registrant", "id", registrantId);
                String title = registrant.get("firstname", "") + " " + registrant.get("name", "");
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);
                if (fragmentToClose != null) Navigation.finish(fragmentToClose);
                Navigation.open(activity, intent, Navigation.MESSAGING_CONVERSATION, title);
            }
        }

    }

    /**
     * Creates a one-on-one conversation on the server, then refreshes channels so the new
     * conversation is stored and subscribed before the caller gets its id. doInBackground returns
     * null on success or an error text otherwise; the id itself travels in newConversationId.
     */
    public static class CreateNewOneOnOneChatTask extends AsyncTask<Void, String, String> {
        TCActivity activity;
        String registrantId;
        LoadingInterfaces.CreateConversationCallback loadingCallback;

        /**
         * Set from the server response only when its status is "200"; otherwise it stays null.
         */
        String newConversationId = null;

        public CreateNewOneOnOneChatTask(TCActivity activity, String registrantId, LoadingInterfaces.CreateConversationCallback loadingCallback) {
            this.activity = activity;
            this.registrantId = registrantId;
            this.loadingCallback = loadingCallback;
        }

        @Override
        protected String doInBackground(Void... nothing) {

            String s = null;
            if (activity != null) {
                TCObject registrant = UserModule.getRegistrant(activity);
                // The participant list is a bracketed pair of the other registrant and the current
                // user, e.g. ids 42 and 7 give "[42,7]". A fresh random UUID becomes the channel
                // id of the new conversation.
                String registrants = "[" + registrantId + "," + registrant.get("id", "") + "]";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                params.add(new BasicNameValuePair("pubnubchannelid", UUID.randomUUID().toString()));
                params.add(new BasicNameValuePair("registrants", registrants));
                String json = Internet.request("conversation/add", params, activity);
                try {
                    JSONObject response = new JSONObject(json);
                    // A response that is not valid JSON returns an error text. A valid response
                    // without status "200" returns null, and the missing id is caught in
                    // onPostExecute.
                    if (response.has("status") && response.getString("status").equals("200")) {
                        JSONObject data = response.getJSONObject("data");
                        newConversationId = "" + data.getInt("id");
                    }
                } catch (JSONException e) {
                    return "Something went wrong";
                }

                if (newConversationId != null) {
                }
            }
            return s;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingCallback != null) loadingCallback.loadingStarted();
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);

            // Nothing is reported without a callback. On success the id is passed on only after
            // GetChannelsTask completes. A null id then becomes a loading error, and a failed
            // channel refresh passes on its own error.
            if (loadingCallback != null) {
                if (error == null) {

                    GetChannelsTask getChannelsTask = new GetChannelsTask(activity, new LoadingInterfaces.LoadingCallback() {
                        @Override
                        public void loadingStarted() {
                            // do nothing
                        }

                        @Override
                        public void loadingCompleted() {
                            if (newConversationId != null) {
                                CreateNewOneOnOneChatTask.this.loadingCallback.loadingCompleted(newConversationId);
                            } else {
                                loadingError("Something went wrong, this should not happen");
                            }
                        }

                        @Override
                        public void loadingError(String error) {
                            CreateNewOneOnOneChatTask.this.loadingCallback.loadingError(error);
                        }
                    });
                    getChannelsTask.execute();

                } else {
                    loadingCallback.loadingError(error);
                }
            }


        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Describes the item a message payload links to. The launcher's moduletypeid decides which
     * table supplies the title, subtitle, image and icon.
     */
    public static class LinkedMessageObject {
        public String moduleTypeId;
        public String title;
        public String subtitle;
        public String imageurl;
        public @DrawableRes int iconId;
        public String initials;


        /**
         * The launcher and detail prefixes are stripped and the rest is split on "/":
         * "path:launcherId:12/detailId:345" becomes "12/345", so launcher 12 and detail 345 are
         * looked up. Any other number of parts leaves every field unset, as does an unknown module
         * type.
         */
        public LinkedMessageObject(Context context, String payload) {
            payload = payload.replace("path:launcherId:", "").replace("detailId:", "");
            String[] parts = payload.split("/");
            if (parts.length == 2) {
                String launcherId = parts[0];
                String detailId = parts[1];
                TCObject tco = DB.getFirstObject("launchers", "id", launcherId);
                moduleTypeId = tco.get("moduletypeid");

                // Each branch compares against the type id that ModuleUtil maps to the table;
                // sponsors and places set no subtitle.
                if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_EXHIBITORS))) {
                    TCObject o = DB.getFirstObject(ModuleUtil.TABLE_EXHIBITORS, "id", detailId);
                    title = o.get("name");
                    subtitle = o.get("booth");
                    imageurl = o.get("imageurl");
                    iconId = R.drawable.icon_share_exhibitor;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SESSIONS))) {
                    TCObject o = DB.getFirstObject(ModuleUtil.TABLE_SESSIONS, "id", detailId);
                    title = o.get("name");
                    subtitle = Dateparser.toDate(context, o.get("date"), "dd/MM/yyyy") + " " + o.get("starttime") + " - " + o.get("endtime");
                    imageurl = o.get("imageurl");
                    iconId = R.drawable.icon_share_session;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPEAKERS))) {
                    TCObject o = DB.getFirstObject(ModuleUtil.TABLE_SPEAKERS, "id", detailId);
                    title = o.get("name");
                    subtitle = o.get("company");
                    imageurl = o.get("imageurl");
                    iconId = R.drawable.icon_share_speaker;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPONSORS))) {
                    TCObject o = DB.getFirstObject(ModuleUtil.TABLE_SPONSORS, "id", detailId);
                    title = o.get("name");
                    imageurl = o.get("imageurl");
                    iconId = R.drawable.icon_share_sponsor;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_ATTENDEES))) {
                    TCObject o = DB.getFirstObject(ModuleUtil.TABLE_ATTENDEES, "id", detailId);
                    title = o.get("firstname") + " " + o.get("name");
                    subtitle = o.get("company");
                    imageurl = o.get("imageurl");
                    iconId = R.drawable.icon_share_contact;
                } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_PLACES))) {
                    TCObject o = DB.getFirstObject(ModuleUtil.TABLE_PLACES, "id", detailId);
                    title = o.get("title");
                    imageurl = o.get("imageurl");
                    iconId = R.drawable.icon_share_places;
                }

                // Initials are the first letters of at most three non-empty words, upper-cased:
                // "annual tech summit day" gives "ATS". Empty words from repeated spaces are
                // skipped. initials stays null when no title was found.
                if (title != null) {
                    String[] words = title.split(" ");
                    initials = "";
                    for (String word : words) {
                        if (initials.length() < 3 && word.length() > 0) {
                            initials = initials + word.charAt(0);
                        }
                    }
                    initials = initials.toUpperCase();

                }
            }
        }
    }


    /**
     * Fetches the conversations, subscribes to their channels and registers them for GCM push notifications
     */
    public static class GetChannelsTask extends AsyncTask<Void, String, Boolean> {
        TCActivity activity;
        LoadingInterfaces.LoadingCallback loadingCallback;

        public GetChannelsTask(TCActivity activity, LoadingInterfaces.LoadingCallback loadingCallback) {
            this.activity = activity;
            this.loadingCallback = loadingCallback;
        }

        /**
         * Runs on a background thread. It fetches the current event's conversations for this
         * registrant and stores each through Parser. It then subscribes to every locally stored
         * conversation channel of the event plus the registrant's personal channel. It returns
         * false when the activity, client or context is missing or when the response cannot be
         * parsed.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (activity == null) return false;
            final PubNub pubNub = activity.pubNub;
            if (pubNub == null) return false;
            Context context = activity.getApplicationContext();
            if (context == null) return false;

            String eventid = Event.getInstance().getId();
            TCObject registrant = UserModule.getRegistrant(context);
            String registrantId = registrant.get("id");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("eventid", eventid));
            params.add(new BasicNameValuePair("registrantid", registrantId));
            String json = Internet.request("conversation/get", params, context, true);
            Log.v("FRD_PUB", "Conversation/get");
            try {
                JSONObject response = new JSONObject(json);
                // A non-200 status skips the store step but still subscribes to the conversations
                // already in the database.
                if (response.has("status") && response.getString("status").equals("200")) {
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject conversation = data.getJSONObject(i);
                        Parser.conversationJSONToDb(conversation, UserModule.getExternalUserId(context));
                    }
                }

                List<TCObject> melvovioSubscriptions = DB.getListFromDb("conversation", "eventid", eventid);
                List<String> melvovioSubscriptionIds = new ArrayList<>();
                for (TCObject o : melvovioSubscriptions) {
                    melvovioSubscriptionIds.add(o.get("pubnubchannelid"));
                }

                // The personal channel is added only when the registrant has one.
                if (registrant.has("pubnubchannelid")) {
                    melvovioSubscriptionIds.add(registrant.get("pubnubchannelid"));
                }

                SubscribeBuilder builder = pubNub.subscribe();
                builder.channels(melvovioSubscriptionIds);
                builder.execute();

                // The same channel list is registered for GCM push under this device's
                // registration id; the result of that call is not used.
                String regId = GCMIntentService.getRegid(activity);
                pubNub.addPushNotificationsOnChannels()
                        .channels(melvovioSubscriptionIds)
                        .pushType(PNPushType.GCM)
                        .deviceId(regId)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                            }
                        });

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * The start is broadcast before doInBackground runs; the callback is called only when an
         * activity is set.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                if (context != null) {
                    sendBroadCast(context, LOADING_CHANNELS_STARTED);
                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                }
                if (loadingCallback != null) loadingCallback.loadingStarted();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            // On success, listeners get LOADING_CHANNELS_COMPLETED now and again when the history
            // pass finishes; a new pass starts only when none is running.
            if (ok) {
                if (activity != null) {
                    Context context = activity.getApplicationContext();
                    if (context != null) {
                        PubnubUtil.sendBroadCast(context, PubnubUtil.LOADING_CHANNELS_COMPLETED);
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");
                        if (!historyTaskRunning) new getChannelsHistoryTask(activity).execute();
                    }
                    if (loadingCallback != null) loadingCallback.loadingCompleted();
                }
            } else {
                if (activity != null) {
                    Context context = activity.getApplicationContext();
                    if (context != null) {
                        PubnubUtil.sendBroadCast(context, PubnubUtil.LOADING_CHANNELS_ERROR);
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }
                    // After the error broadcast, the callback receives a generic error text.
                    if (loadingCallback != null) loadingCallback.loadingError("Something went wrong");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Loads each channel's messages since its last stored message into the database.
     * doInBackground only issues the asynchronous history calls and returns. Completion is tracked
     * by historyLoaded, which counts each answered callback, each null result and each thrown
     * error.
     */
    private static class getChannelsHistoryTask extends AsyncTask<Void, String, Boolean> {
        TCActivity activity;

        public getChannelsHistoryTask(TCActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            if (activity == null || activity.pubNub == null) return true;

            // The personal channel joins the list as a pseudo conversation built from the
            // registrant's stored channel id and last message date, so historyMax counts it too.
            List<TCObject> conversations = DB.getListFromDb("conversation");
            TCObject tco = new TCObject();
            // also add personal channel to the list
            TCObject registrant = UserModule.getRegistrant(activity);
            tco.vars.put("name", "personal channel");
            tco.vars.put("lastmessagedate", registrant.get("pubnubchannellastmessagedate"));
            tco.vars.put("pubnubchannelid", registrant.get("pubnubchannelid"));
            conversations.add(tco);

            // The counters are reset under the class lock so historyLoaded does not count against
            // the previous pass's totals.
            synchronized (PubnubUtil.class) {
                historyCounter = 0;
                historyMax = conversations.size();
            }
            Log.v("FRD_REF", "history counter = " + historyCounter);
            for (final TCObject conversation : conversations) {
                try {
                    // Stored dates are seconds as text; multiplying by 10,000,000 gives PubNub's
                    // timetoken unit, e.g. "1500000000" gives 15000000000000000. A conversation
                    // with no date starts from 0.
                    String ss = conversation.get("lastmessagedate");
                    long lastMessageTimestamp;
                    if (ss == null) {
                        lastMessageTimestamp = 0;
                    } else {
                        double d = Double.valueOf(ss) * 10000000;
                        lastMessageTimestamp = new Double(d).longValue();
                    }

                    activity.pubNub.history()
                            .channel(conversation.get("pubnubchannelid"))
                            .start(lastMessageTimestamp)
                            .reverse(true) // oldest messages first
                            .async(new PNCallback<PNHistoryResult>() {
                                @Override
                                public void onResponse(PNHistoryResult result, PNStatus status) {

                                    // Messages are stored oldest first, then the summary is
                                    // refreshed. Errors in either step are only logged, so the
                                    // channel is still counted.
                                    if (result != null) {
                                        try {
                                            Log.v("FRD_PUB_LIFE", "Async loop iteration: " + historyCounter + " / " + historyMax);
                                            List<PNHistoryItemResult> messages = result.getMessages();
                                            for (PNHistoryItemResult message : messages) {
                                                insertMessage(activity, message.getEntry());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            updateLastMessages(activity, conversation.get("id"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Only the callback that completes the count broadcasts
                                        // completion.
                                        if (historyLoaded()) {
                                            // broadcast loading channels completed
                                            sendBroadCast(activity, LOADING_CHANNELS_COMPLETED);
                                            Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history");
                                        }

                                        // Each answered channel also sends a launcher update
                                        // broadcast carrying a fixed module type id.
                                        Bundle extra = new Bundle();
                                        extra.putString("MODULE_TYPE_ID", "101");
                                        ApplicationUtil.sendLocalBroadCast(activity.getApplicationContext(), activity.getPackageName() + "ACTION_UPDATE_LAUNCHER", extra);
                                    } else if (historyLoaded()) {
                                        sendBroadCast(activity, LOADING_CHANNELS_COMPLETED);
                                    }
                                }
                            });
                    if (historyCounter >= historyMax) {
                    }
                } catch (Exception e) {
                    // If building or issuing the history call throws, no callback will count this
                    // channel. It is counted here instead, after its summary is refreshed.
                    Log.v("FRD_PUB_LIFE", "Async loop iteration: " + historyCounter + " / " + historyMax + " THREW ERROR");
                    // increase counter even when an exception occurred so that loading can complete
                    e.printStackTrace();
                    updateLastMessages(activity, conversation.get("id"));
                    if (historyLoaded()) {
                        // broadcast loading channels completed
                        sendBroadCast(activity, LOADING_CHANNELS_COMPLETED);
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            // A pass already flagged as running cancels this task, since both would reset and
            // share the same static counters.
            super.onPreExecute();
            if (historyTaskRunning) {
                cancel(true);
            } else {
                historyTaskRunning = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Callbacks may still be pending when doInBackground returns. The flag is cleared here
            // only if every channel has already been counted; otherwise historyLoaded clears it
            // later.
            super.onPostExecute(ok);
            synchronized (PubnubUtil.class) {
                if (historyCounter >= historyMax) historyTaskRunning = false;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }


}
