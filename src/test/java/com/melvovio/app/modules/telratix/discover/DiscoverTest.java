/*
 * Robolectric test of the Discover screen opened from the contacts menu. Bluetooth permissions and
 * a device location are set first. Then the discovered count is checked at the event, under a text
 * search, after switching privacy on (through the server's attendee configs), and in nearby mode,
 * where BeaconManager reports one badge. Finally a request is sent from a discovered profile. run
 * drives the main looper's clock because the screen relies on delays and timers, and find locates
 * visible buttons in the profile screen.
 */
package com.melvovio.app.modules.telratix.discover;

import static com.melvovio.app.AppRun.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.telratix.contacts.ContactsTest;
import com.melvovio.westpac2017600000078.R;
import com.telratix.sdk.beacon.BeaconManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 50: discover people at the event and nearby, privacy, discovered profiles and sending a request. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Runs the main looper with its clock (the screens use delays and timers) until the condition holds. */
    public static void run(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Depth-first search for a visible view with this id. A match that is not visible is skipped,
     * but its children are still searched; returns null when nothing is found.
     */
    static View find(View v, int id) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void peopleAreDiscoveredAtTheEventAndNearbyAndARequestIsSent() throws Exception {
        // Both Bluetooth permissions are granted up front, before the nearby scan that comes
        // later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.87);
        here.setLongitude(151.21);
        // The fix is stamped with the current time and placed near the event, so that it is
        // recent.
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        FragmentActivity a = ContactsTest.contacts();
        ContactsTest.menu(a, "Discover");
        run(() -> a.getSupportFragmentManager().findFragmentByTag("DiscoverFragment") != null);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("DiscoverFragment");
        TextView amount = f.getView().findViewById(R.id.discoveredUsersAmount);
        // at the event: everyone but me and the hidden speaker (1003)
        run(() -> amount.getText().toString().equals("3"));
        assertTrue(texts(f.getView()).containsAll(java.util.Arrays.asList("Alex", "Max", "Émile")));

        f.getView().findViewById(R.id.searchButton).performClick();
        ((EditText) f.getView().findViewById(R.id.searchText)).setText("Fintech");
        // "Fintech" matches one of the three people, and clearing the text restores all three.
        run(() -> amount.getText().toString().equals("1"));
        ((EditText) f.getView().findViewById(R.id.searchText)).setText("");
        run(() -> amount.getText().toString().equals("3"));

        // privacy on: the stand-in keeps me out of discovery
        f.getView().findViewById(R.id.privacyOnButton).performClick();
        // Privacy on is stored per attendee, with isDiscoverable held as the string "false".
        run(() -> ContactsTest.srv(server, "attendeeconfigs").toString().contains("{\"etouchesAttendeeId\":\"1001\",\"isDiscoverable\":\"false\"}"));
        // The button only reaches full alpha once the server's reply has been applied.
        run(() -> f.getView().findViewById(R.id.privacyOnButton).getAlpha() == 1f); // once the reply is shown

        // nearby: the badge the beacon stand-in reports
        BeaconManager.Companion.setNearbyBadges("BADGE-1005");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        f.getView().findViewById(R.id.distanceNearbyButton).performClick();
        // With only BADGE-1005 reported nearby and Bluetooth on, nearby mode shows one person,
        // Émile.
        run(() -> amount.getText().toString().equals("1") && texts(f.getView()).contains("Émile"));

        // Émile's discovered profile: send a request
        it.sephiroth.android.library.widget.AdapterView<?> list = f.getView().findViewById(R.id.discoveredUserList);
        list.performItemClick(null, 1, 0);
        FragmentActivity p = AppRun.next(a);
        // The send button is polled for because the profile screen builds it after loading, and it
        // must be visible to count.
        run(() -> find(p.getWindow().getDecorView(), R.id.sendRequestButton) != null);
        find(p.getWindow().getDecorView(), R.id.sendRequestButton).performClick();
        run(() -> find(p.getWindow().getDecorView(), R.id.requestSentButton) != null);
        // The new request reaches the server from 1001 to 1005.
        assertTrue(ContactsTest.srv(server, "requests").toString().contains("\"from\":\"1001\",\"to\":\"1005\""));
        // Clears the static badge list so that later tests see no nearby badges.
        BeaconManager.Companion.setNearbyBadges(null);
    }
}
