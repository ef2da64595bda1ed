/*
 * Exercises the chat screens against a fresh StandInServer per test and a PubNub endpoint reached
 * over HTTP. publish and say send messages on a conv- channel as another user would. Each test
 * then waits for the text on screen and checks the local DB's conversation tables and the server's
 * conversations and pushchannels rows. inbox logs in, opens Messages and keeps home in a static
 * field for the badge check, and alex opens one conversation. forResult and result pass child
 * screens' results back by hand.
 */
package com.melvovio.app.modules.pubnub;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.view.View;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import java.nio.file.Files;
import java.nio.file.Paths;
import android.content.Intent;
import android.widget.EditText;
import org.robolectric.Robolectric;
import com.melvovio.westpac2017600000078.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Jobs 43-46: the chat (module 101) against the stand-in's conversation/* and PubNub. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** Each job on a fresh stand-in. */
    @Rule
    public StandInServer server = new StandInServer();

    /** Another user's client publishing on a channel, as PubNub's HTTP publish. */
    static void publish(String channel, String json) throws Exception {
        // The path follows PubNub's publish form: publish key, subscribe key, signature 0,
        // channel, callback 0, then the message. URLEncoder writes spaces as +, which in a path
        // would stay a plus, so each is swapped for %20: "Are you there?" becomes
        // Are%20you%20there%3F.
        try (InputStream in = new URL(System.getProperty("pubnub_url") + "/publish/pub-c-standin/sub-c-standin/0/" + channel + "/0/"
                + URLEncoder.encode(json, "UTF-8").replace("+", "%20") + "?uuid=other").openStream()) {
            // Reading the whole body makes the test wait for the publish reply before going on.
            in.readAllBytes();
        }
    }

    /** A text message from the sender (external id) in the conversation, stamped with the second given. */
    static void say(String conversationId, String senderId, String body, long timestamp) throws Exception {
        // The JSON is joined from strings without escaping, so the body must not contain quotes or
        // backslashes. The channel is conv- plus the id, for example conv-701.
        publish("conv-" + conversationId, "{\"messageBody\":\"" + body + "\",\"messageSenderId\":\"" + senderId + "\",\"messageTimestamp\":\""
                + timestamp + "\",\"messageConversationId\":\"" + conversationId + "\"}");
    }

    /**
     * Set on every inbox call, so it always holds the home screen of the current test.
     */
    static FragmentActivity home;


    static FragmentActivity inbox() throws Exception {
        home = home();
        AppRun.login();
        tap(home, "Messages");
        FragmentActivity inbox = next(home);
        // The seeded history line marks the inbox as loaded before any taps.
        until(() -> texts(inbox).contains("Hi Dana, coffee later?"));
        return inbox;
    }

    @Test
    public void inboxConversationAndLiveMessage() throws Exception {
        FragmentActivity inbox = inbox();
        assertTrue(texts(inbox).toString(), texts(inbox).containsAll(java.util.Arrays.asList("Alex Attendee", "Summit team", "Team meeting at 8.")));
        // the 1:1 conversation has no name: its row is titled with the other person's
        android.widget.ListView rows = inbox.findViewById(android.R.id.list);
        List<String> titles = new java.util.ArrayList<>();
        // Only rows already laid out are children of the ListView, and each row's title is read
        // from R.id.text.
        for (int i = 0; i < rows.getChildCount(); i++) titles.add(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString());
        assertTrue(titles.toString(), titles.contains("Alex Attendee"));
        tap(inbox, "Alex Attendee");
        FragmentActivity conv = next(inbox);
        until(() -> texts(conv).contains("Hi Dana, coffee later?"));
        // Timestamps are whole seconds: currentTimeMillis divided by 1000.
        say("701", "1004", "Are you there?", System.currentTimeMillis() / 1000);
        until(() -> texts(conv).contains("Are you there?"));
        // The conversation is open when the message arrives, so it is stored with read "1".
        assertEquals("1", DB.getFirstObject("conversationmessage", "messagebody", "Are you there?").get("read"));
        // a later message in another conversation: stored unread, its inbox row (now first) and the home tile get the badge
        say("702", "1002", "Doors open", System.currentTimeMillis() / 1000 + 1);
        until(() -> texts(inbox).contains("Doors open"));
        assertEquals("0", DB.getFirstObject("conversationmessage", "messagebody", "Doors open").get("read"));
        // Everything before Alex Attendee's row belongs to the top row, so that slice must hold
        // Summit team and the count 2.
        List<String> row = texts(inbox).subList(0, texts(inbox).indexOf("Alex Attendee"));
        assertTrue(row.toString(), row.contains("Summit team") && row.contains("2"));
        // the home screen's Messages tile counts the unread messages
        android.widget.TextView badge = ((View) AppRun.find(home.getWindow().getDecorView(), "Messages").getParent()).findViewById(R.id.number);
        until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
    }

    /** Two people writing in the same second: both messages show in the open conversation. */
    @Test
    public void messagesOfTheSameSecondBothShow() throws Exception {
        FragmentActivity conv = alex();
        long now = System.currentTimeMillis() / 1000;
        say("701", "1004", "Are you there?", now);
        say("701", "1001", "On my way", now);
        // Both rows must be stored under the same timestamp value before the screen is checked.
        until(() -> DB.getListFromDb("conversationmessage", "timestamp", String.valueOf(now)).size() == 2);
        until(() -> texts(conv).containsAll(java.util.Arrays.asList("Are you there?", "On my way")));
    }

    @Test
    public void startOneOnOneAndSendText() throws Exception {
        FragmentActivity inbox = inbox();
        // Menu item 1 starts the next screen, which next picks up.
        select(inbox, menu(inbox).findItem(1));
        FragmentActivity newChat = next(inbox);
        until(() -> texts(newChat).contains("Émile Roe"));
        tap(newChat, "Émile Roe");
        FragmentActivity conv = next(newChat);
        ((android.widget.EditText) conv.findViewById(R.id.editText)).setText("Hello Émile");
        conv.findViewById(R.id.iv_send).performClick();
        until(() -> texts(conv).contains("Hello Émile"));
        // The new conversation's participants string must list 305 then 301, in that order.
        assertTrue(server.server.rows("conversations"), server.server.rows("conversations").contains("\"participants\":\"305,301\""));
    }

    /** Alex's conversation, open at its history. */
    static FragmentActivity alex() throws Exception {
        FragmentActivity inbox = inbox();
        tap(inbox, "Alex Attendee");
        FragmentActivity conv = next(inbox);
        until(() -> texts(conv).contains("Hi Dana, coffee later?"));
        return conv;
    }

    @Test
    public void sendPhotoFromGallery() throws Exception {
        FragmentActivity conv = alex();
        shadowOf(conv.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        conv.findViewById(R.id.iv_send).performClick();
        // Item 1 of the chooser must start ACTION_PICK with request code 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(conv).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        // a picture in the device's media store, as the gallery returns it
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        row.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a MediaStore row gives a uri, and its DATA column holds the file path. The
        // sample PNG is written there, after its directories are made, so the app can read the
        // picture through the uri.
        Uri uri = conv.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/files/sam.png"));
        try (android.database.Cursor c = conv.getContentResolver().query(uri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            Files.createDirectories(Paths.get(c.getString(0)).getParent());
            Files.write(Paths.get(c.getString(0)), png);
        }
        // The result carries the uri as its data, as a gallery returns it.
        shadowOf(conv).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.VISIBLE, conv.findViewById(R.id.img_preview).getVisibility());
        ((EditText) conv.findViewById(R.id.editText)).setText("Our stand");
        conv.findViewById(R.id.iv_send).performClick();
        // uploaded, published, echoed: the image bubble with its caption
        until(() -> texts(conv).contains("Our stand"));
        String url = DB.getFirstObject("conversationmessage", "messagebody", "Our stand").get("imageurl");
        // Fetching the stored imageurl must return exactly the sample bytes, which shows the
        // upload reached the server.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(png, in.readAllBytes()));
        }
        // The preview is hidden once the photo has been sent.
        assertEquals(View.GONE, conv.findViewById(R.id.img_preview).getVisibility());
    }

    /** A cancelled camera leaves no pending picture: the next text is sent as text. */
    @Test
    public void cancelledCameraThenText() throws Exception {
        FragmentActivity conv = alex();
        shadowOf(conv.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        conv.findViewById(R.id.iv_send).performClick();
        // Item 0 of the chooser must start the camera, and cancelling it must clear any pending
        // picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(conv).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(conv).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        ((EditText) conv.findViewById(R.id.editText)).setText("Still here");
        conv.findViewById(R.id.iv_send).performClick();
        // The wait treats an empty vars map as no stored row yet.
        until(() -> !DB.getFirstObject("conversationmessage", "messagebody", "Still here").vars.isEmpty());
        // Reading with a default of "" makes a missing imageurl count the same as an empty one.
        assertEquals("", DB.getFirstObject("conversationmessage", "messagebody", "Still here").get("imageurl", ""));
    }

    @Test
    public void incomingPhotoFullScreen() throws Exception {
        FragmentActivity conv = alex();
        String url = System.getProperty("base_api_url") + "files/sam.png";
        publish("conv-701", "{\"messageImageUrl\":\"" + url + "\",\"messageBody\":\"Look\",\"messageSenderId\":\"1004\",\"messageTimestamp\":\""
                + (System.currentTimeMillis() / 1000) + "\",\"messageConversationId\":\"701\"}");
        until(() -> texts(conv).contains("Look"));
        tap(conv, "Look");
        Intent open = AppRun.nextStarted(conv);
        // Tapping the image passes its URL to the gallery in the urls extra, with showClose set.
        assertEquals(url, open.getStringExtra("urls"));
        assertTrue(open.getBooleanExtra("showClose", false));
        Activity gallery = Robolectric.buildActivity(com.melvovio.app.modules.Gallery.class, open).setup().get();
        assertTrue(find(gallery.getWindow().getDecorView(), android.widget.ImageView.class));
        assertFalse(gallery.isFinishing());
    }

    /**
     * Searches depth-first for a visible view of class c; an invisible match is passed over, but
     * its children are still searched.
     */
    static boolean find(View v, Class<?> c) {
        if (c.isInstance(v) && v.getVisibility() == View.VISIBLE) return true;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            if (find(((android.view.ViewGroup) v).getChildAt(i), c)) return true;
        return false;
    }

    @Test
    public void editGroupParticipants() throws Exception {
        FragmentActivity inbox = inbox();
        tap(inbox, "Summit team");
        FragmentActivity conv = next(inbox);
        ((com.melvovio.app.TCActivity) conv).getToolbar().performClick();
        FragmentActivity detail = next(conv);
        until(() -> texts(detail).contains("Sam Speaker"));
        tap(detail, Localization.getStringByName(detail, "inbox_action_add_participant"));
        // The add-participant tap starts the picker for a result, and forResult returns it with
        // its intent for later handing back.
        Object[] pick = forResult(detail);
        FragmentActivity picker = (FragmentActivity) pick[0];
        until(() -> texts(picker).contains("Émile Roe"));
        tap(picker, "Sam Speaker");
        org.robolectric.fakes.RoboMenu m = menu(picker);
        // The search for Roe must narrow the list until Alex Attendee is gone, before Émile Roe is
        // tapped.
        search(m, "Roe", true);
        until(() -> !texts(picker).contains("Alex Attendee"));
        tap(picker, "Émile Roe");
        select(picker, m.findItem(1));
        result(detail, pick);
        // The taps on Sam Speaker and Émile Roe must leave the detail screen with Émile and
        // without Sam.
        until(() -> texts(detail).contains("Émile Roe") && !texts(detail).contains("Sam Speaker"));
        select(detail, menu(detail).findItem(1));
        until(() -> detail.isFinishing());
        assertTrue(server.server.rows("conversations"), server.server.rows("conversations").contains("\"participants\":\"302,301,305\""));
        List<String> ids = new java.util.ArrayList<>();
        // Each participant becomes its id followed by its status, in the order the DB returns the
        // rows.
        for (com.melvovio.app.utils.TCObject o : DB.getListFromDb("conversationparticipant", "conversationid", "702")) ids.add(o.get("registrantid") + o.get("status"));
        assertEquals("[302joined, 301joined, 305joined]", ids.toString());
    }

    /** Opens the screen the activity started for a result; returns it and the intent. */
    static Object[] forResult(FragmentActivity from) throws Exception {
        Intent i = AppRun.nextStarted(from);
        // The class is loaded from the intent's component and narrowed with asSubclass so
        // buildActivity accepts it, then returned with its intent as a pair.
        return new Object[]{Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get(), i};
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void result(FragmentActivity to, Object[] child) {
        Activity a = (Activity) child[0];
        // The child must already be finishing, so its result code and intent are final when they
        // are passed back.
        assertTrue(a.isFinishing());
        shadowOf(to).receiveResult((Intent) child[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    @Test
    public void groupCreateRenameMuteLeave() throws Exception {
        FragmentActivity inbox = inbox();
        select(inbox, menu(inbox).findItem(1));
        FragmentActivity newChat = next(inbox);
        tap(newChat, Localization.getStringByName(newChat, "inbox_action_new_groupchat"));
        Object[] pick = forResult(newChat);
        FragmentActivity picker = (FragmentActivity) pick[0];
        until(() -> texts(picker).contains("Émile Roe"));
        tap(picker, "Émile Roe");
        tap(picker, "Alex Attendee");
        select(picker, menu(picker).findItem(1));
        // Confirming the picker starts the name screen for a result, which forResult captures.
        Object[] create = forResult(picker);
        FragmentActivity name = (FragmentActivity) create[0];
        ((EditText) name.findViewById(R.id.conversation_name)).setText("Lunch");
        select(name, menu(name).findItem(1));
        until(() -> name.isFinishing());
        // Results go back innermost first: name screen to picker, then picker to newChat, which
        // then starts the conversation.
        result(picker, create);
        result(newChat, pick);
        FragmentActivity conv = next(newChat);
        // The name counts as shown whether it is a text on its own or part of a longer one.
        until(() -> texts(conv).contains("Lunch") || texts(conv).toString().contains("Lunch"));
        // The server stores the name with an empty imageurl, followed by a pubnubchannelid.
        assertTrue(server.server.rows("conversations"), server.server.rows("conversations").contains("\"name\":\"Lunch\",\"imageurl\":\"\",\"pubnubchannelid\""));
        String id = DB.getFirstObject("conversation", "name", "Lunch").get("id");

        // mute: stored locally, the menu offers unmute
        select(conv, menu(conv).findItem(1));
        assertEquals("1", DB.getFirstObject("conversation", "id", id).get("muted"));
        // After muting, item 1's title must switch to the localized unmute label.
        assertEquals(Localization.getStringByName(conv, "inbox_label_unmute"), menu(conv).findItem(1).getTitle().toString());

        // rename through the toolbar's detail screen
        ((com.melvovio.app.TCActivity) conv).getToolbar().performClick();
        FragmentActivity detail = next(conv);
        ((EditText) detail.findViewById(R.id.conversation_name)).setText("Lunch at 1");
        select(detail, menu(detail).findItem(1));
        until(() -> detail.isFinishing());
        assertEquals("Lunch at 1", DB.getFirstObject("conversation", "id", id).get("name"));
        assertTrue(server.server.rows("conversations"), server.server.rows("conversations").contains("\"name\":\"Lunch at 1\""));

        // leave: gone on the server and locally, the screen closes, no more pushes for it
        String channel = DB.getFirstObject("conversation", "id", id).get("pubnubchannelid");
        // The channel must be registered before leaving, so that its removal afterwards shows that
        // leaving dropped it.
        until(() -> server.server.rows("pushchannels").contains(channel));
        select(conv, menu(conv).findItem(2));
        until(() -> conv.isFinishing());
        until(() -> !server.server.rows("pushchannels").contains(channel));
        // The server's participants for the group become 305 and 304.
        assertTrue(server.server.rows("conversations"), server.server.rows("conversations").contains("\"participants\":\"305,304\""));
        // Leaving removes the local row, so the lookup returns an object without an id.
        assertFalse(DB.getFirstObject("conversation", "id", id).has("id"));
    }

    @Test
    public void sendAndOpenLinkedSpeaker() throws Exception {
        FragmentActivity inbox = inbox();
        tap(inbox, "Alex Attendee");
        FragmentActivity conv = next(inbox);
        until(() -> texts(conv).contains("Hi Dana, coffee later?"));
        android.support.v4.app.Fragment f = conv.getSupportFragmentManager().getFragments().get(0);
        // Context item 12 is given straight to the first fragment's onContextItemSelected, without
        // a long press.
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(12));
        Object[] pick = forResult(conv);
        FragmentActivity list = (FragmentActivity) pick[0];
        until(() -> texts(list).contains("Sam Speaker"));
        tap(list, "Sam Speaker");
        result(conv, pick);
        // the linked card (through the echo) shows the speaker and, under it, the company
        until(() -> texts(conv).contains("Sam Speaker"));
        // The linked card shows the company Sample Bank under the speaker's name.
        assertTrue(texts(conv).toString(), texts(conv).contains("Sample Bank"));
        tap(conv, "Sam Speaker");
        Intent open = AppRun.nextStarted(conv);
        assertEquals("com.melvovio.app.modules.speakers.SpeakerDetailFragment", open.getStringExtra("clazz"));
        // Tapping the card opens the speaker detail with id 401 in the id extra.
        assertEquals("401", open.getStringExtra("id"));
        // that screen belongs to the larger program: its host closes
        assertTrue(Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get().isFinishing());
    }
}
