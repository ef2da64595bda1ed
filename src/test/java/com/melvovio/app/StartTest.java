/*
 * Checks the app's start against the default sample event. The first test follows Splash through
 * UpdateService to the home intent, then checks the rows stored in the local database and the
 * texts of the home screen. The second logs in, opens every module whose tile the home shows, and
 * checks that no visible text, menu title or screen title looks like a translation key. Both rely
 * on AppRun to wait on the main looper for each started screen.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Job 1: Splash -> UpdateService (getApp, getEvent) -> the local database -> the event's home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void splashSyncsTheAppAndOpensTheEventHome() throws Exception {
        Intent home = AppRun.homeIntent(null);
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
        // The event id from the sample data reaches Launcher as the "eventid" extra.
        assertEquals("5001", home.getStringExtra("eventid"));
        assertNotNull(DB.getFirstObject("app", "id", App.id).get("apptypeid"));
        // The sync stores exactly one event row.
        assertEquals(1, DB.getSize("events"));

        List<String> texts = AppRun.texts(AppRun.show(home));
        assertTrue(texts.toString(), texts.contains("Meetings") && texts.contains("Ask a question"));
    }

    /** Issue 20: the home and every module a tile opens show texts, not translation keys (a_b_c). */
    @Test
    @Config(qualifiers = "h2000dp")
    public void everyTileOpensAScreenOfTextsNotKeys() throws Exception {
        Activity home = AppRun.start();
        AppRun.login();
        // shown starts as a copy of the home's own texts, so the home is checked for keys as well
        // as every module.
        List<String> tiles = AppRun.texts(home), shown = new ArrayList<>(tiles);
        for (TCObject launcher : DB.getListFromDb("launchers")) {
            String tile = launcher.get("title");
            // launcher rows can outnumber the tiles on screen; only titles found among the home's
            // texts are tapped.
            if (!tiles.contains(tile)) continue; // a tile this home does not show
            Activity module = AppRun.show(AppRun.tapAndGetNext(home, tile));
            List<String> texts = AppRun.texts(module);
            Menu menu = shadowOf(module).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) texts.add(String.valueOf(menu.getItem(i).getTitle()));
            texts.add(String.valueOf(module.getTitle()));
            shown.addAll(texts);
        }
        // The pattern flags a lowercase word joined to lowercase parts by underscores:
        // "login_failed" matches, while "Dana_Demo" (capitals) and "Ask a question" do not.
        for (String text : shown) assertFalse(text, Pattern.compile("\\b[a-z]+_[a-z_]+\\b").matcher(text).find());
    }
}
