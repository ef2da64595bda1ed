package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 1: Splash -> UpdateService (getApp, getEvent) -> the local database -> the event's home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** Runs the main looper until the activity has started another one, or fails after 30 s. */
    public static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    /**
     * Starts Splash (with the intent, or as the launcher does when null), runs the UpdateService it
     * starts, and returns the activity Splash then opens.
     */
    public static Intent start(Intent intent) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();

        Intent service;
        do service = shadowOf(app).getNextStartedService(); // GCM registration may start its service too
        while (service != null && !service.getComponent().getClassName().equals(UpdateService.class.getName()));
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        return nextStarted(splash);
    }

    @Test
    public void splashSyncsTheAppAndOpensTheEventHome() throws Exception {
        Intent home = start(null);
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
        assertEquals("5001", home.getStringExtra("eventid"));
        assertNotNull(DB.getFirstObject("app", "id", App.id).get("apptypeid"));
        assertEquals(1, DB.getSize("events"));

        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collectTexts(launcher.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Speakers") && texts.contains("Ask a question"));
    }

    /** The texts of the visible TextViews under the view. */
    public static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
    }
}
