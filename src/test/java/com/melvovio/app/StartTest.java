package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 1: Splash -> UpdateService (getApp, getEvent) -> the local database -> the event's home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void splashSyncsTheAppAndOpensTheEventHome() throws Exception {
        Intent home = AppRun.homeIntent(null);
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
        assertEquals("5001", home.getStringExtra("eventid"));
        assertNotNull(DB.getFirstObject("app", "id", App.id).get("apptypeid"));
        assertEquals(1, DB.getSize("events"));

        List<String> texts = AppRun.texts(AppRun.show(home));
        assertTrue(texts.toString(), texts.contains("Meetings") && texts.contains("Ask a question"));
    }
}
