/*
 * Robolectric tests of the attendee directory screen. In offline mode, all people from the store
 * are listed under section letters. Search ignores accents, and the list can be sorted by first
 * name. The category picker restarts the directory filtered to the chosen categories, clearing the
 * filter restarts it with everyone, and tapping a person opens their card. With offline attendees
 * turned off, nothing is stored locally; the directory fetches only what is typed and reports when
 * nothing matches.
 */
package com.melvovio.app.modules.attendees;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** Job 14: the attendee directory (module 14). */
@RunWith(RobolectricTestRunner.class)
public class AttendeeListFragmentTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * The directory fragment sits in the contentbox1 container of the screen that hosts it.
     */
    static AttendeeListFragment list(FragmentActivity act) {
        return (AttendeeListFragment) act.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /** Separators as their letter, people as their first name. */
    static List<String> rows(FragmentActivity act) {
        // A null adapter gives an empty list, so callers can poll before the list has loaded.
        ListAdapter a = list(act).getListAdapter();
        String[] rows = new String[a == null ? 0 : a.getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = a.getItem(i) instanceof String ? (String) a.getItem(i) : ((TCListObject) a.getItem(i)).getText();
        return Arrays.asList(rows);
    }

    static FragmentActivity directory() throws Exception {
        FragmentActivity home = home();
        tap(home, "Attendees");
        FragmentActivity act = next(home);
        until(() -> list(act).getListAdapter() != null);
        return act;
    }

    @Test
    public void directoryListsInLetterSectionsSearchesSortsFiltersAndOpensACard() throws Exception {
        FragmentActivity act = directory();
        // In the default order, Émile sits under R, the first letter of the surname Roe. Ten rows
        // is five letters plus five people.
        assertEquals(Arrays.asList("A", "Alex", "D", "Dana", "M", "Max", "R", "Émile", "S", "Sam"), rows(act));
        // The texts are taken exactly as the views hold them, which is why "Alex " keeps its
        // trailing space.
        assertTrue(texts(act).toString(), texts(act).containsAll(Arrays.asList("A", "AA", "Alex ", "Attendee", "Fintech Labs")));

        // search: accents need not be typed; a tag counts
        RoboMenu menu = menu(act);
        search(menu, "emile", false);
        until(() -> rows(act).equals(Arrays.asList("R", "Émile")));
        search(menu, "", false);
        // An empty query brings back all ten rows.
        until(() -> rows(act).size() == 10);

        // sort by first name: the letters follow, without accents
        select(act, menu.findItem(1));
        // Sorting by first name moves Émile under E; the accent is dropped from the section
        // letter.
        until(() -> rows(act).equals(Arrays.asList("A", "Alex", "D", "Dana", "E", "Émile", "M", "Max", "S", "Sam")));

        // categories: two ticked in the picker -> the directory lists only their people, under their names
        select(act, menu.findItem(0));
        FragmentActivity picker = next(act);
        tapRow(picker, "Banking");
        tapRow(picker, "Fintech");
        select(picker, menu(picker).findItem(1));
        // Applying the picker finishes it and starts a new directory filtered to the ticked
        // categories.
        assertTrue(picker.isFinishing());
        FragmentActivity filtered = next(picker);
        until(() -> list(filtered).getListAdapter() != null);
        assertEquals(Arrays.asList("A", "Alex", "D", "Dana", "M", "Max"), rows(filtered));
        // The title joins the chosen category names with a comma.
        assertEquals("Banking, Fintech", ((com.melvovio.app.TCActivity) filtered).getSupportActionBar().getTitle().toString());

        // clearing the filter restarts the directory with everyone
        select(filtered, menu(filtered).findItem(2));
        // Clearing the filter also finishes the screen and starts a fresh directory.
        assertTrue(filtered.isFinishing());
        FragmentActivity cleared = next(filtered);
        until(() -> list(cleared).getListAdapter() != null);
        assertEquals(10, rows(cleared).size());
        assertEquals("Attendees", ((com.melvovio.app.TCActivity) cleared).getSupportActionBar().getTitle().toString());

        tap(cleared, "Alex");
        Intent card = shadowOf(cleared).getNextStartedActivity();
        assertEquals(Navigation.ATTENDEE_DETAIL, card.getStringExtra("clazz"));
        // The card's intent carries the tapped person's id.
        assertEquals("204", card.getStringExtra("id"));
    }

    @Test
    public void onlineOnlyDirectoryFetchesWhatIsTypedAndSaysWhenNothingMatches() throws Exception {
        FragmentActivity home = home();
        ContentValues online = new ContentValues();
        online.put("offlineattendees", "0");
        // The setting must change before the directory opens, because the directory reads it when
        // it starts.
        DB.update("attendeessettings", online, "eventid = '5001'");
        tap(home, "Attendees");
        FragmentActivity act = next(home);
        until(() -> list(act).getListAdapter() != null);
        // Online-only mode stores no attendees, so the list starts empty with a prompt to type.
        assertEquals(0, DB.getSize("attendees"));
        assertTrue(texts(act).toString(), texts(act).contains("Start typing to search attendees"));

        RoboMenu menu = menu(act);
        search(menu, "sample bank", true);
        // The fetched matches arrive asynchronously, hence the wait for six rows: three letters
        // and three people.
        until(() -> rows(act).size() == 6);
        assertEquals(Arrays.asList("D", "Dana", "M", "Max", "S", "Sam"), rows(act));

        search(menu, "nobody", true);
        // Waits until the latest dialog is no longer the progress spinner, so the message read
        // next belongs to the result dialog.
        until(() -> rows(act).isEmpty() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("No attendees found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
