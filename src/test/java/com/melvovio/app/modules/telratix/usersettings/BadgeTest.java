/*
 * Drives a logged-in user's profile through syncing a badge and then downloading the contacts that
 * badge collected. Each step is checked against the class-rule server's tables, and the last step
 * against the local Realm store. The nearby-badge list set on BeaconManager before the launcher
 * starts is what both steps read. It is cleared only after the download screen has finished.
 * Bluetooth permissions are granted and the shadow adapter is enabled before anything is built.
 */
package com.melvovio.app.modules.telratix.usersettings;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.checkin.util.CheckinTest;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.telratix.contacts.ContactsTest;
import com.melvovio.app.modules.telratix.discover.DiscoverTest;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;
import com.telratix.sdk.beacon.BeaconManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 52: badge sync and the download of the contacts a badge collected (beacon stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    /**
     * A single server serves every test in the class; its tables are what ContactsTest.srv reads
     * back in the assertions.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void badgeIsSyncedAndItsContactsDownloaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // my new badge on the phone; it exchanged contacts with Émile's badge
        BeaconManager.Companion.setNearbyBadges("BADGE-1001:BADGE-1005");
        // The launcher is built from the intent CheckinTest.startLoggedIn gives for these
        // credentials, and setup() drives it through its lifecycle to resumed.
        Launcher home = Robolectric.buildActivity(Launcher.class, CheckinTest.startLoggedIn("demo@example.com", "demo1234")).setup().get();
        LauncherUtil.open(home, "20");
        // AppRun.next returns the activity the launcher started after the tile was opened, and the
        // rest of the test uses it as the profile screen.
        FragmentActivity profile = AppRun.next(home);
        // Waits until the sync row's localized label is among the profile's texts, so the tap
        // below can find it.
        AppRun.until(() -> AppRun.texts(profile).contains(Localization.getStringByName(profile, "profile_label_sync_badge")));

        AppRun.tap(profile, Localization.getStringByName(profile, "profile_label_sync_badge"));
        FragmentActivity sync = AppRun.next(profile);
        // DiscoverTest.run polls until the completed view is visible, which marks the end of the
        // sync; only then is the server's badges table read.
        DiscoverTest.run(() -> sync.findViewById(R.id.syncBadgeCompletedView).getVisibility() == View.VISIBLE);
        // The check is on serialized text, so it depends on the field order the server writes:
        // badgeId first, then the attendee id.
        assertTrue(ContactsTest.srv(server, "badges").toString().contains("{\"badgeId\":\"BADGE-1001\",\"etouchesAttendeeId\":\"1001\"}"));

        // The load row is tapped on the profile activity, the same host as the sync row.
        AppRun.tap(profile, Localization.getStringByName(profile, "profile_label_load_contacts"));
        FragmentActivity download = AppRun.next(profile);
        DiscoverTest.run(() -> download.findViewById(R.id.downloadContactsCompletedView).getVisibility() == View.VISIBLE);
        // A relationship from 1001 to 1005 matches the pair given in the nearby-badge list.
        assertTrue(ContactsTest.srv(server, "relationships").toString().contains("\"from\":\"1001\",\"to\":\"1005\""));
        // Reset once the server checks are done, so later tests in the same process do not see
        // these badges.
        BeaconManager.Companion.setNearbyBadges(null);
        // The Realm query below runs only after ContactsTest.contacts() returns something.
        AppRun.until(() -> ContactsTest.contacts() != null);
        // the exchange was sent with no place or time zone: the contact has none
        com.telratix.loopdmodules.model.Contact emile = new com.telratix.loopdmodules.realm.RealmHandler(null).getUserRealm().where(com.telratix.loopdmodules.model.Contact.class).equalTo("externalId", 1005L).findFirst();
        // findFirst gives null if no contact has externalId 1005, and then this line throws
        // instead of failing an assertion.
        assertNull(emile.getLocation());
        assertNull(emile.getTimeZone());
    }
}
