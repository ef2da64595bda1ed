/*
 * Tests self check-in and check-out from the event home's options menu, against a server whose
 * event lacks the launcher with moduletypeid 90 and has restrict set to 1 in its check-in
 * settings. startLoggedIn runs Splash, the UpdateService sync and a login to obtain the home
 * intent, and until polls the main looper for a condition. Both are public and static, and other
 * test classes import them. The first test switches connectivity off and on to show the offline
 * refusal and then a stored, synced check-in. The second alternates checkin and checkout twelve
 * times through CheckinUtil.
 */
package com.melvovio.app.modules.checkin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.melvovio.app.Splash;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 25: self check-in / check-out from the event home's menu (module 93), and its offline rule. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    /**
     * Built from the edited sample, so both tests see the event without the profile tile.
     */
    @ClassRule
    public static StandInServer server = new StandInServer(eventWithoutProfile());

    /** The sample event without its my-profile tile (the menu item shows only then), check-in restricted to online. */
    static String eventWithoutProfile() {
        // sample hands the parsed data to this callback for editing before the server serves it.
        return StandInServer.sample(data -> {
            JsonArray launchers = StandInServer.rows(data, "launchers");
            // The array is walked from the end, so removing an element never shifts an index still
            // to be visited; walking forward would skip the launcher after each one removed.
            for (int i = launchers.size() - 1; i >= 0; i--)
                if (launchers.get(i).getAsJsonObject().get("moduletypeid").getAsString().equals("90")) launchers.remove(i);
            // Only the first checkinsettings row is changed.
            StandInServer.rows(data, "checkinsettings").get(0).getAsJsonObject().addProperty("restrict", "1");
        });
    }

    /** Splash syncs the event; the user logs in; returns the intent of the event home. */
    public static Intent startLoggedIn(String login, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before Splash is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The service intent Splash started is run by hand once, with start id 1, since
        // Robolectric does not run started services on its own.
        Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The login is done directly through UserModule; a false result from handleResponse fails
        // the test at once.
        assertTrue(UserModule.handleResponse(app, UserModule.getLoginResponse(app, login, password)));
        // Up to 600 rounds of 50 ms, about 30 s, for Splash to start its next activity; a round
        // that finds it returns that intent.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            // Sleeping between idles lets background work post its results to the main looper.
            Thread.sleep(50);
        }
        throw new AssertionError("no home");
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // 400 rounds of 50 ms give the 20 s limit; the condition is checked before each round, so
        // one already true returns without idling.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Calling the condition once more turns a timeout into an assertion failure.
        assertTrue(done.call());
    }

    static void online(android.net.NetworkInfo network) {
        // Passing null leaves the app with no active network.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void loggedInUserChecksInFromTheHomeMenu() throws Exception {
        Intent home = startLoggedIn("demo@example.com", "demo1234");
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The check-in item is looked up in the options menu by its numeric id.
        MenuItem item = shadowOf(launcher).getOptionsMenu().findItem(68434);
        assertEquals("Check in", item.getTitle().toString());

        // offline with restrict set: refused, nothing stored or sent
        android.net.NetworkInfo network = ((ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        online(null);
        launcher.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
        // Zero rows for SC301, the scan code the demo user's check-in later stores, means the
        // refused attempt wrote nothing locally.
        assertEquals(0, DB.getSize("checkins", "scancode", "SC301"));
        assertEquals("Check in", item.getTitle().toString());

        online(network);
        launcher.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        // The thanks dialog appears only after the server reply, so the looper is polled until it
        // exists.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thanks, you are checked in for Sample Bank Summit 2017", ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Check out", item.getTitle().toString());
        TCObject row = DB.getFirstObject("checkins", "scancode", "SC301");
        assertEquals("SC301", row.get("scancode"));
        // synced is 1 for the row stored by the online check-in.
        assertEquals("1", row.get("synced"));
        // The event-wide count row, with no session, for event 5001 holds 1.
        assertEquals("1", DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", "5001").get("checkincount"));

        // the home opened again shows the stored state
        launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Check out", shadowOf(launcher).getOptionsMenu().findItem(68434).getTitle().toString());
    }

    @Test
    public void theNewestRecordDecidesTheStateBeyondNineRecords() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class, startLoggedIn("demo@example.com", "demo1234")).setup().get();
        // CheckinUtil is used directly, without the menu, with type "event" and id 5001.
        CheckinUtil util = new CheckinUtil(launcher, "event", "5001");
        final List<String> done = new java.util.ArrayList<>();
        CheckinUtil.ScanDoneCallback callback = new CheckinUtil.ScanDoneCallback() {
            public void scanDone(String checkinId) { done.add(checkinId); }
            public void scanError(String checkinId, String errorMessage) { done.add(errorMessage); }
            public void internetRequired() { done.add("offline"); }
        };
        // Twelve alternating calls: odd rounds check in and even rounds check out, giving six
        // check-in rows and a checked-out state at the end. From the tenth record on, the state
        // must still follow the newest record.
        for (int i = 1; i <= 12; i++) {
            if (util.isCheckedIn("SC302")) util.checkout("SC302", callback);
            else util.checkin("SC302", callback);
            final int n = i;
            // Each round waits for its own callback, so no two calls overlap; n is a final copy of
            // i for the lambda.
            until(() -> done.size() == n);
        }
        // No scanError message may contain "Unknown".
        assertFalse(done.toString(), done.toString().contains("Unknown"));
        assertFalse(util.isCheckedIn("SC302"));
        assertEquals(6, DB.getSize("checkins", "scancode = 'SC302' AND ischeckin", "1"));
    }
}
