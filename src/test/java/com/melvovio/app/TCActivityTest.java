package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.database.DB;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Job 6: on resume, once the interval has passed, the app and its event are synced again in the background. */
@RunWith(RobolectricTestRunner.class)
public class TCActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Moves the clock, resumes the home and waits up to the given time for the new attendee's row. */
    static int resumeAfter(ActivityController<Launcher> home, int minutes, int waitMs) throws InterruptedException {
        home.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        home.resume();
        for (int t = 0; t < waitMs && DB.getSize("attendees", "name", "Resync") == 0; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return DB.getSize("attendees", "name", "Resync");
    }

    @Test
    @Config(instrumentedPackages = "com.melvovio.app.TCActivity") // its clock is Robolectric's, which the test moves
    public void resumeAfterTheIntervalFetchesTheChangedEvent() throws Exception {
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class, AppRun.homeIntent(null)).setup();
        // Someone else registers for the event: the server's event data changes.
        List<NameValuePair> p = Arrays.<NameValuePair>asList(new BasicNameValuePair("eventid", "5001"), new BasicNameValuePair("firstname", "Robin"),
                new BasicNameValuePair("name", "Resync"), new BasicNameValuePair("email", "robin@example.com"), new BasicNameValuePair("password", "x"));
        Internet.request("user/register", p, RuntimeEnvironment.getApplication());

        assertEquals(0, resumeAfter(home, 4, 1000));
        assertEquals(1, resumeAfter(home, 7, 20000));
        assertEquals(1, DB.getSize("events"));
    }
}
