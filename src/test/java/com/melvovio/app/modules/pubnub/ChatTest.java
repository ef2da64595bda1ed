package com.melvovio.app.modules.pubnub;

import static com.melvovio.app.PeopleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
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
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Another user's client publishing on a channel, as PubNub's HTTP publish. */
    static void publish(String channel, String json) throws Exception {
        try (InputStream in = new URL(System.getProperty("pubnub_url") + "/publish/pub-c-standin/sub-c-standin/0/" + channel + "/0/"
                + URLEncoder.encode(json, "UTF-8").replace("+", "%20") + "?uuid=other").openStream()) {
            in.readAllBytes();
        }
    }

    static FragmentActivity home;

    static FragmentActivity inbox() throws Exception {
        home = home();
        AppRun.login();
        tap(home, "Messages");
        FragmentActivity inbox = next(home);
        last = () -> texts(inbox);
        until(() -> texts(inbox).contains("Hi Dana, coffee later?"));
        return inbox;
    }

    @Test
    public void inboxConversationAndLiveMessage() throws Exception {
        FragmentActivity inbox = inbox();
        assertTrue(texts(inbox).toString(), texts(inbox).containsAll(java.util.Arrays.asList("Alex Attendee", "Summit team", "Team meeting at 8.")));
        tap(inbox, "Alex Attendee");
        FragmentActivity conv = next(inbox);
        last = () -> texts(conv);
        until(() -> texts(conv).contains("Hi Dana, coffee later?"));
        publish("conv-701", "{\"messageBody\":\"Are you there?\",\"messageSenderId\":\"1004\",\"messageTimestamp\":\"" + (System.currentTimeMillis() / 1000)
                + "\",\"messageConversationId\":\"701\"}");
        until(() -> texts(conv).contains("Are you there?"));
        assertEquals("1", DB.getFirstObject("conversationmessage", "messagebody", "Are you there?").get("read"));
        // a message in another conversation: stored unread, its inbox row and the home tile get the badge
        publish("conv-702", "{\"messageBody\":\"Doors open\",\"messageSenderId\":\"1002\",\"messageTimestamp\":\"" + (System.currentTimeMillis() / 1000)
                + "\",\"messageConversationId\":\"702\"}");
        until(() -> texts(inbox).contains("Doors open"));
        assertEquals("0", DB.getFirstObject("conversationmessage", "messagebody", "Doors open").get("read"));
        List<String> row = texts(inbox).subList(0, texts(inbox).indexOf("Alex Attendee"));
        assertTrue(row.toString(), row.contains("Summit team") && row.contains("2"));
    }
}
