/*
 * Drives the attendee card opened through the ATTENDEE_DETAIL route, using helpers imported from
 * AppRun (home, next, texts, tap, show, until and idle). Each test first deletes attendee 204 from
 * the local attendees table, so the card is opened for an attendee the phone does not hold, and
 * the assertions then expect that record to be stored. The first test checks which cells appear
 * for a full record and for sparser ones, and what the cells start when tapped. The second
 * recreates a drawer home while the card is pending. The third follows a deep link through four
 * home classes.
 */
package com.melvovio.app.modules.attendees;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.LauncherListLeft;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Job 15: an attendee's card; ATTENDEE_DETAIL first fetches an attendee the phone lacks (attendees/get), also from a link. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeReadOnlyDetailFragmentTest {
    /**
     * A ClassRule, so one server is set up before the first test and shared by all three tests of
     * the class.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void cardOfAnAttendeeNotStoredYetIsFetchedAndShowsTheCellsItsDataHas() throws Exception {
        FragmentActivity home = home();
        // With the row gone, the only way the lookup below can find 204 is through the card's own
        // fetch.
        DB.remove("attendees", "id", "204");
        Navigation.open(home, new Intent().putExtra("id", "204"), Navigation.ATTENDEE_DETAIL, "Detail");
        FragmentActivity card = next(home);
        // The stored name column holds "Attendee" while the card shows "Alex Attendee" and the
        // initials "AA", so the displayed full name is not the name column alone.
        assertEquals("Attendee", DB.getFirstObject("attendees", "id", "204").get("name"));
        List<String> texts = texts(card);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("AA", "Alex Attendee", "Developer, Fintech Labs", "alex@example.com",
                "+61 2 5550 0004", "LinkedIn profile", "Twitter", "Australia", "1 Market Street, Sydney", "Interests: Payments", "Sam Speaker")));
        // Absence is asserted as well as presence, because cells must appear only for the fields
        // the record has.
        assertFalse(texts.contains("Facebook"));

        // the cells act: mail, call, the linked speaker's card
        tap(card, "alex@example.com");
        assertEquals("alex@example.com", shadowOf(card).getNextStartedActivity().getData().getSchemeSpecificPart());
        tap(card, "Sam Speaker");
        // The linked speaker cell does not open anything in place; it starts an activity whose
        // clazz extra is SPEAKER_DETAIL.
        assertEquals(Navigation.SPEAKER_DETAIL, shadowOf(card).getNextStartedActivity().getStringExtra("clazz"));

        // an attendee without those fields gets only the cells its data has
        Navigation.open(home, new Intent().putExtra("id", "205"), Navigation.ATTENDEE_DETAIL, "Detail");
        // Unlike 204, attendee 205 is not deleted first.
        texts = texts(next(home));
        // Accented first letters are kept in the initials, so the two initials of this record read
        // "ÉR".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("ÉR", "Émile Roe", "Manager, Credit Union", "emile@example.com", "France")));
        assertFalse(texts.toString(), texts.contains("Twitter") || texts.contains("LinkedIn profile"));

        // an attendee without a first name gets the initial of the name
        ContentValues noFirstName = new ContentValues();
        noFirstName.put("firstname", "");
        // Only firstname is blanked, written straight to SQLite for the row with id 205; name and
        // the other columns stay as they were.
        DB.getDatabase().update("attendees", noFirstName, "id = ?", new String[]{"205"});
        Navigation.open(home, new Intent().putExtra("id", "205"), Navigation.ATTENDEE_DETAIL, "Detail");
        // With an empty first name the initials fall back to a single letter, the "R" taken from
        // the remaining name.
        assertTrue(texts(next(home)).contains("R"));
    }

    @Test
    public void aCardStillLoadingWhenTheDrawerHomeTurnsIsStoredWithoutOpening() throws Exception {
        // The drawer home reuses the extras of homeIntent(null) and swaps only the component to
        // LauncherDrawer.
        FragmentActivity drawer = (FragmentActivity) show(new Intent(homeIntent(null)).setClass(RuntimeEnvironment.getApplication(), LauncherDrawer.class));
        DB.remove("attendees", "id", "204");
        // The card is opened as a ContextBox inside the drawer activity, which the very next line
        // recreates while the card is still loading.
        Navigation.open(drawer, new Intent().putExtra("id", "204"), Navigation.ATTENDEE_DETAIL, "Detail", Navigation.OpenType.ContextBox, true);
        drawer.recreate();
        // The fetched row must still be stored after its host was torn down; until keeps running
        // the looper until 204 is counted once.
        until(() -> DB.getSize("attendees", "id", "204") == 1);
        // A final drain runs whatever the recreated drawer still has queued, so an exception from
        // it fails this test.
        idle();
    }

    @Test
    public void linkToAnAttendeeNotStoredYetOpensItsCardOnEveryHomeKind() throws Exception {
        Intent start = homeIntent(null);
        // The same link is given to each of the four home activity classes.
        for (Class<?> kind : new Class<?>[]{Launcher.class, LauncherList.class, LauncherListLeft.class, LauncherDrawer.class}) {
            // The row is deleted again on each pass, since the previous pass's card stored 204
            // again.
            DB.remove("attendees", "id", "204");
            // linktomodule names launcher 11 and detail 204 in the launcherId/detailId form, and
            // the home must open the card it points to.
            Activity home = show(new Intent(start).setClass(RuntimeEnvironment.getApplication(), kind).putExtra("linktomodule", "/launcherId:11/detailId:204"));
            assertTrue(kind.getName(), texts(next(home)).contains("Alex Attendee"));
        }
    }
}
