package com.melvovio.app.modules.pubnub;

import static com.melvovio.app.AppRun.texts;
import static com.melvovio.app.AppRun.until;

import android.support.v4.app.FragmentActivity;

import com.melvovio.app.StandInServer;
import com.telratix.loopdmodules.util.PubnubHandler;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 46: a networking instant message shows as a banner on the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class InstantMessageTest {
    /** Up before the app starts, which begins listening at its address. */
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void networkingMessageShowsBanner() throws Exception {
        FragmentActivity inbox = ChatTest.inbox();
        ChatTest.publish(PubnubHandler.CHANNEL, "{\"text\":\"Max Moderator wants to connect\"}");
        until(() -> texts(inbox).contains("Max Moderator wants to connect"));
    }
}
