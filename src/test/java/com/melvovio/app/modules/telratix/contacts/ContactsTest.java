/*
 * Robolectric tests of the networking contacts grid and the contact-requests pager, against a
 * StandInServer seeded with two relationships and two pending requests to the demo user. The
 * public helpers contacts, srv, menu and findCard are also used by the profile and discover tests.
 * srv reads the server's private JSON store so that assertions can check what the app sent. Both
 * tests share the one class-rule server, and the class runs them in name order, so the sorting,
 * export and removal test runs before the requests test.
 */
package com.melvovio.app.modules.telratix.contacts;

import static com.melvovio.app.AppRun.texts;
import static com.melvovio.app.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.checkin.util.CheckinTest;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.telratix.contacts.contactrequests.ContactRequestsPagerAdapter;
import com.melvovio.standin.server.BackendServer;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Jobs 47 and 48: the networking module's contacts and contact requests (module 100). */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /** Contacts Alex (1004) and Sam (1003); requests to the demo user (1001) from Émile (1005) and Max (1002). */
    @ClassRule
    public static StandInServer server = new StandInServer(StandInServer.sample("contacts-test",
            "server.relationships", "[{from:'1001',to:'1004',createdAt:'2017-11-14T08:15:00Z',lat:'-33.8',lng:'151.2',timeZone:'+10:00'},"
                    + "{from:'1003',to:'1001',createdAt:'2017-11-15T08:15:00Z',lat:'-33.8',lng:'151.2',timeZone:'+10:00'}]",
            "server.requests", "[{id:'1',from:'1005',to:'1001',accepted:null,lat:'-37.8',lng:'144.9',timeZone:'+11:00'},{id:'2',from:'1002',to:'1001',accepted:null,lat:'0',lng:'0'}]"));

    /** The home screen's Networking tile, opened by the logged-in demo user, once its contacts show. */
    public static FragmentActivity contacts() throws Exception {
        // startLoggedIn supplies the launch intent for the demo user, and setup carries the
        // Launcher through its start-up lifecycle before the tile is tapped.
        Launcher home = Robolectric.buildActivity(Launcher.class, CheckinTest.startLoggedIn("demo@example.com", "demo1234")).setup().get();
        AppRun.tap(home, "Networking");
        FragmentActivity a = AppRun.next(home);
        // Alex's name appearing shows that the contacts have loaded from the server.
        until(() -> texts(a).contains("Alex"));
        return a;
    }

    /** The stand-in's server-side list. */
    static JsonArray srv(String name) throws Exception {
        return srv(server, name);
    }

    public static JsonArray srv(StandInServer server, String name) throws Exception {
        // Reads BackendServer's private "srv" field by reflection. It is a JsonObject holding one
        // array per collection name, such as "relationships", "requests" or "notes".
        Field f = BackendServer.class.getDeclaredField("srv");
        f.setAccessible(true);
        return ((JsonObject) f.get(server.server)).getAsJsonArray(name);
    }

    /**
     * Matches either direction, so the seeded 1003→1001 row makes related("1001", "1003") true.
     */
    static boolean related(String a, String b) throws Exception {
        for (JsonElement e : srv("relationships")) {
            JsonObject r = e.getAsJsonObject();
            String from = r.get("from").getAsString(), to = r.get("to").getAsString();
            if ((from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a))) return true;
        }
        return false;
    }

    /** The first names of the contact cards, in grid order. */
    static List<String> names(Activity a) {
        // Filters the on-screen texts down to the four known first names. retainAll keeps their
        // order, so the result follows the grid order.
        List<String> names = new ArrayList<>(texts(a));
        names.retainAll(Arrays.asList("Alex", "Sam", "Émile", "Max"));
        return names;
    }

    /**
     * Runs the action of each options-menu item with that title, then idles the main looper so
     * that any dialog the action posts is attached before the caller looks for it.
     */
    public static void menu(FragmentActivity a, String title) {
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fails with the tag as the message when no fragment with that tag is attached, and otherwise
     * returns its view for clicking buttons.
     */
    static View dialog(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    @Test
    public void contactsAreListedSortedExportedAndRemoved() throws Exception {
        FragmentActivity a = contacts();
        // The "2" matches the two pending requests in the seed.
        assertTrue(texts(a).toString(), texts(a).containsAll(Arrays.asList("2", "Contact requests", "Alex", "Attendee", "Developer", "Fintech Labs", "Open banking", "Sam", "Speaker", "Chief economist")));
        assertEquals(Arrays.asList("Alex", "Sam"), names(a));

        menu(a, "Sort");
        dialog(a, "ContactsSortingDialogFragment").findViewById(R.id.titleButtonLayout).performClick();
        // Sorting by title puts Sam ("Chief economist") before Alex ("Developer"); sorting by
        // company then restores Alex first.
        until(() -> names(a).equals(Arrays.asList("Sam", "Alex")));
        menu(a, "Sort");
        dialog(a, "ContactsSortingDialogFragment").findViewById(R.id.companyButtonLayout).performClick();
        until(() -> names(a).equals(Arrays.asList("Alex", "Sam")));

        // by mail: a CSV of the contacts handed to the share intent
        menu(a, "Export");
        View export = dialog(a, "ExportContactsDialogFragment");
        export.findViewById(R.id.exportButton).performClick();
        // Export with no target chosen starts nothing; choosing email first makes the same button
        // start a share intent.
        assertNull(shadowOf(a).getNextStartedActivity());
        export.findViewById(R.id.emailButton).performClick();
        export.findViewById(R.id.exportButton).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/csv", mail.getType());
        Uri csvUri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is shared through the app's own "<package>.provider" authority. The file lives
        // in the cache dir under the URI's last path segment, which is where it is read from here.
        assertEquals(a.getPackageName() + ".provider", csvUri.getAuthority());
        try (InputStream in = new java.io.FileInputStream(new java.io.File(a.getCacheDir(), csvUri.getLastPathSegment()))) {
            // The "\A" delimiter makes the whole stream a single token, so next returns the entire
            // file.
            String csv = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(csv, csv.contains("\"Alex\",\"Attendee\",\"Developer\",\"Fintech Labs\",\"alex@example.com\""));
            assertTrue(csv, csv.contains("\"Sam\",\"Speaker\""));
        }

        // to the phone book, once the contacts permission is granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        menu(a, "Export");
        export = dialog(a, "ExportContactsDialogFragment");
        export.findViewById(R.id.phoneBookButton).performClick();
        export.findViewById(R.id.exportButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> written = new ArrayList<>();
        // Robolectric records the batch applied to the contacts authority. The data rows refer
        // back to the raw-contact insert, so each op needs a result array to resolve. Filling
        // every slot with raw_contacts/1 lets each back reference resolve and the op's values be
        // read as text.
        List<ContentProviderOperation> ops = shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        android.content.ContentProviderResult[] results = new android.content.ContentProviderResult[ops.size()];
        java.util.Arrays.fill(results, new android.content.ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1")));
        for (int i = 0; i < ops.size(); i++) written.add(ops.get(i).getUri() + " " + ops.get(i).resolveValueBackReferences(results, i));
        assertTrue(written.toString(), written.toString().contains("data1=Alex Attendee data2=Alex data3=Attendee"));
        // Once the batch is written, the app opens the system contacts list.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(a).getNextStartedActivity().getData());

        // a long press offers removal; removing takes the contact off through the stand-in
        View card = findCard(a.getWindow().getDecorView(), "Sam");
        card.performLongClick();
        // The long press puts the card into selection, which shows its checked panel with the
        // delete icon.
        assertEquals(View.VISIBLE, card.findViewById(R.id.checkedPanel).getVisibility());
        card.findViewById(R.id.deleteIcon).performClick();
        until(() -> names(a).equals(Arrays.asList("Alex")));
        // Removing Sam deletes the 1003–1001 relationship on the server and leaves Alex's in
        // place.
        assertFalse(related("1001", "1003"));
        assertTrue(related("1001", "1004"));
    }

    /**
     * Searches depth-first for the firstname TextView with exactly this text. It then climbs
     * parents until reaching a view that contains a checkedPanel, which is the card itself.
     * Returns null when no card has that name.
     */
    public static View findCard(View v, String firstName) {
        if (v instanceof android.widget.TextView && v.getId() == R.id.firstname && firstName.contentEquals(((android.widget.TextView) v).getText())) {
            while (v.findViewById(R.id.checkedPanel) == null) v = (View) v.getParent();
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View c = findCard(((android.view.ViewGroup) v).getChildAt(i), firstName);
            if (c != null) return c;
        }
        return null;
    }

    @Test
    public void requestsAreAcceptedAndDeclinedUntilNoneRemain() throws Exception {
        FragmentActivity a = contacts();
        AppRun.tap(a, "Contact requests");
        FragmentActivity r = AppRun.next(a);
        until(() -> texts(r).contains("Émile Roe") && texts(r).contains("Max Moderator"));
        // The pager's adapter is kept so that each request page can be found by name and its count
        // watched.
        ContactRequestsPagerAdapter pages = (ContactRequestsPagerAdapter) ((android.support.v4.view.ViewPager) r.findViewById(R.id.contactsPager)).getAdapter();

        // Émile's request is accepted: the stand-in relates the two, the contacts grid shows Émile
        page(pages, "Émile Roe").findViewById(R.id.acceptButton).performClick();
        // Accepting removes Émile's page, so the count falls from 2 to 1, and the server now
        // relates 1001 and 1005.
        until(() -> pages.getCount() == 1);
        assertTrue(related("1001", "1005"));
        // the last one (Max) is declined: no contact, and the screen closes
        page(pages, "Max Moderator").findViewById(R.id.rejectButton).performClick();
        // Declining the last remaining request finishes the requests screen.
        until(r::isFinishing);
        assertFalse(related("1001", "1002"));
        // Max's request is index 1 in the seed, and its accepted field becomes the string "false".
        assertEquals("false", srv("requests").get(1).getAsJsonObject().get("accepted").getAsString());
        until(() -> names(a).contains("Émile"));
        assertFalse(texts(a).contains("Max"));
        // met where and in the time zone that Émile's request was sent with
        com.telratix.loopdmodules.model.Contact emile = new com.telratix.loopdmodules.realm.RealmHandler(null).getUserRealm().where(com.telratix.loopdmodules.model.Contact.class).equalTo("externalId", 1005L).findFirst();
        assertEquals("+11:00", emile.getTimeZone());
        assertEquals(-37.8, emile.getLocation().getLat(), 0);
    }

    /**
     * Returns the first pager view whose fullName text matches, and throws when no page has it.
     */
    static View page(ContactRequestsPagerAdapter pages, String fullName) {
        for (int i = 0; i < pages.getCount(); i++)
            if (fullName.contentEquals(((android.widget.TextView) pages.getView(i).findViewById(R.id.fullName)).getText())) return pages.getView(i);
        throw new AssertionError("no page of " + fullName);
    }
}
