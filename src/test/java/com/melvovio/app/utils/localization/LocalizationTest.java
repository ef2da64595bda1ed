package com.melvovio.app.utils.localization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.User;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the start downloads the texts of the saved language; the home shows them; the language is applied. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    @ClassRule
    public static StandInServer server = new StandInServer(StandInServer.sample("dutch-app",
            "tables.languages", "[{id:'1',language:'en'},{id:'2',language:'nl'}]",
            "tables.eventlanguages", "[{id:'1',eventid:'5001',language:'en'},{id:'2',eventid:'5001',language:'nl'}]",
            "localizations", "[{event_id:null,language_id:'nl',key:'settings_title_page',value:'Algemeen',timestampupdated:'2017-10-01 10:00:00'},"
                    + "{event_id:'5001',language_id:'nl',key:'settings_title_page',value:'Instellingen',timestampupdated:'2017-10-02 10:00:00'},"
                    + "{event_id:'5001',language_id:'en',key:'settings_title_page',value:'Preferences',timestampupdated:'2017-10-02 10:00:00'}]"));

    /** Starts the app and returns the home screen's settings item title. */
    static String settingsTitle() throws Exception {
        Launcher launcher = AppRun.home();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher).getOptionsMenu().getItem(0).getTitle().toString();
    }

    @Test
    public void downloadedTextsOfTheSavedLanguageShowOnTheHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Preferences", settingsTitle()); // the device's English, not the built-in "Settings"
        User.setPref(app, "language", "nl"); // as a language choice saves it
        assertEquals("Instellingen", settingsTitle()); // the event's text before the app-wide one
        assertEquals("nl", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals(3, Localization.getAll(app).size());
    }
}
