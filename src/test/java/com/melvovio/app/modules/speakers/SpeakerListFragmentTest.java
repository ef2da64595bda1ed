/*
 * Robolectric test of the speakers list, reached from the home screen's "Speakers" tile against a
 * StandInServer class rule. It reads the list fragment's adapter rows, narrows them first by a
 * search and then by a category menu item, and checks that a tapped speaker opens the detail
 * screen with its id.
 */
package com.melvovio.app.modules.speakers;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 17: the speakers (module 40): list, search, categories. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerListFragmentTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Reads the rows of the SpeakerListFragment in contentbox1, using getText for TCListObject
     * items and the item itself for plain strings (the single-letter headers). A null adapter
     * yields an empty list, so the polls below can start before the list has loaded.
     */
    static List<String> rows(FragmentActivity act) {
        ListAdapter a = ((SpeakerListFragment) act.getSupportFragmentManager().findFragmentById(R.id.contentbox1)).getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; a != null && i < a.getCount(); i++) rows.add(a.getItem(i) instanceof TCListObject ? ((TCListObject) a.getItem(i)).getText() : (String) a.getItem(i));
        return rows;
    }

    @Test
    public void speakersListSearchFilterByCategoryAndOpen() throws Exception {
        FragmentActivity home = home();
        tap(home, "Speakers");
        FragmentActivity act = next(home);
        until(() -> rows(act).size() > 0);
        // Each name is preceded by its initial's header row, so two speakers make four rows.
        assertEquals(Arrays.asList("P", "Pat Presenter", "S", "Sam Speaker"), rows(act));

        RoboMenu menu = menu(act);
        search(menu, "fintech", false);
        // A search for "fintech" drops Sam together with his "S" header; an empty search brings
        // back all four rows.
        until(() -> rows(act).equals(Arrays.asList("P", "Pat Presenter")));
        search(menu, "", false);
        until(() -> rows(act).size() == 4);

        // Menu item 5 is the "Keynotes" category, and selecting it leaves only Sam.
        assertEquals("Keynotes", menu.findItem(5).getTitle().toString());
        select(act, menu.findItem(5));
        until(() -> rows(act).equals(Arrays.asList("S", "Sam Speaker")));

        tap(act, "Sam Speaker");
        Intent detail = shadowOf(act).getNextStartedActivity();
        // The started intent names the target screen in its "clazz" extra, and 401 is Sam's id.
        assertEquals(Navigation.SPEAKER_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("401", detail.getStringExtra("id"));
    }
}
