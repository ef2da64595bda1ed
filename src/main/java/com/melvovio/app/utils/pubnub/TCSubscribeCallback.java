/*
 * Turns PubNub chat messages into local state and broadcasts; the status and presence callbacks
 * take no action. message converts the payload to a JSONObject and reads an optional push title
 * and body. It then looks up the conversation row and picks the notification text from the unread
 * count. Only when that conversation exists does it store the message, refresh last messages and
 * send two local broadcasts. Any exception from parsing, lookup or number conversion is printed
 * and swallowed, so a bad payload ends only its own handling.
 */
package com.melvovio.app.utils.pubnub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import org.json.JSONObject;

public class TCSubscribeCallback extends SubscribeCallback {
    /**
     * Used by message for building notifications and calling PubnubUtil, and by sendBroadCast,
     * which does nothing when it is null.
     */
    private Context context;

    public TCSubscribeCallback(Context context) {
        this.context = context;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        if(status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory){

        }
        else if(status.getCategory() == PNStatusCategory.PNConnectedCategory){
            if(status.getCategory() == PNStatusCategory.PNConnectedCategory){
            }
        }
        else if(status.getCategory() == PNStatusCategory.PNReconnectedCategory){

        }
        else if(status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory){

        }
    }

    @Override
    public void message(final PubNub pubnub, PNMessageResult message) {
        try {

            JsonElement je = message.getMessage();
            // The Gson tree is serialized with toString and reparsed so the rest of the method can
            // use the org.json API.
            JSONObject msg = new JSONObject(je.toString());

            String pn_apns_title = null;
            String pn_apns_body = null;

            // Title and body stay null unless the full pn_apns, aps, alert nesting is present;
            // each level is checked with has before it is read.
            if(msg.has("pn_apns")) {
                JSONObject pn_apns = msg.getJSONObject("pn_apns");
                if (pn_apns.has("aps")) {
                    JSONObject aps = pn_apns.getJSONObject("aps");
                    if (aps.has("alert")) {
                        JSONObject alert = aps.getJSONObject("alert");
                        if(alert.has("title")) {
                            pn_apns_title = alert.getString("title");
                        }

                        if(alert.has("body")) {
                            pn_apns_body = alert.getString("body");
                        }
                    }
                }
            }

            // optString yields an empty string for a missing key rather than throwing.
            String conv_id = msg.optString("messageConversationId");
            String author_id = msg.optString("messageSenderId");
            String messageBody = msg.optString("messageBody");

            TCObject conv = DB.getFirstObject("conversation", "id", conv_id);
            DB.getFirstObject("registrant", "external_id", author_id);

            // The stored count is a string, defaulting to "0". If the stored value is "2", the new
            // count is 3, so the title becomes the conversation name and the body "3 new
            // messages". If the stored value is "0", the count becomes 1 and the push title and
            // body are used.
            int unreadcount = Integer.parseInt(conv.get("unreadcount", "0"));

            unreadcount += 1;

            // A missing or non-numeric conversation id (e.g. "") throws NumberFormatException
            // here, sending control to the catch block.
            int convId = Integer.parseInt(conv_id);
            String title;
            String msgBody;

            if(unreadcount != 1)  {
                title = StringUtil.getConversationName(conv);
                msgBody = unreadcount + " new messages";
            } else  {
                title = pn_apns_title;
                msgBody = pn_apns_body;
            }

            // No notification is built when the conversation row is absent, the muted flag is
            // anything other than "0", or there is no body text.
            if ( !conv.has("id") || !conv.get("muted", "0").equals("0") || msgBody == null) {

            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_chat)
                        .setContentTitle(title)
                        .setContentText(msgBody)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            // Messages for conversations not found locally are neither stored nor broadcast.
            if(conv.has("id")) {
                PubnubUtil.insertMessage(context, message.getMessage());
                PubnubUtil.updateLastMessages(context, conv_id);

                Bundle b = new Bundle();
                b.putString("conversationid", conv_id);
                // Listeners receive the action as the package name followed by
                // ".TC.PUBNUB.message_received".
                sendBroadCast("TC.PUBNUB.message_received", b);

                Bundle extras = new Bundle();
                extras.putString("MODULE_TYPE_ID", "101");
                // Here the package name is joined to ACTION_UPDATE_LAUNCHER with no separator, so
                // receivers must register that exact string.
                ApplicationUtil.sendLocalBroadCast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {

    }

    private void sendBroadCast(String status) {
        sendBroadCast(status, null);
    }

    /**
     * Caller extras are copied first, so the "package" extra added afterwards replaces any key of
     * the same name.
     */
    private void sendBroadCast(String status, Bundle extras) {
        if (context != null) {
            Intent broadcast = new Intent(context.getPackageName() + "." + status);
            if(extras != null) {
                broadcast.putExtras(extras);
            }
            broadcast.putExtra("package", context.getPackageName());

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }
}
