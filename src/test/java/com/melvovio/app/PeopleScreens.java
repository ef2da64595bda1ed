package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the app as a user does for the people screens' tests: start, tap, type, read the screen. */
public final class PeopleScreens {
    private PeopleScreens() {}

    /** Splash -> UpdateService (getApp, getEvent from the stand-in) -> the event's home screen. */
    public static Launcher home() throws Exception {
        // a fresh app gets a fresh database: drop the connection an earlier test left open
        if (DB.getDatabase() != null) DB.getDatabase().close();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return Robolectric.buildActivity(Launcher.class, StartTest.nextStarted(splash)).setup().get();
    }

    /** Clicks the clickable view that holds the text (a tile, a row, a cell). */
    public static void tap(Activity act, String text) {
        View v = find(act.getWindow().getDecorView(), text);
        // a paged home screen: swipe on until the tile shows
        android.support.v4.view.ViewPager pager = act.findViewById(R.id.viewerpager);
        for (int i = 0; v == null && pager != null && i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            v = find(act.getWindow().getDecorView(), text);
        }
        if (v == null) throw new AssertionError(text + " not on screen: " + texts(act));
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        if (!v.hasOnClickListeners()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else v.performClick();
    }

    /** The screen the activity started next, hosted as the app hosts it. */
    public static FragmentActivity next(Activity from) throws Exception {
        Intent next = StartTest.nextStarted(from);
        Class<?> c = Class.forName(next.getComponent().getClassName());
        return (FragmentActivity) Robolectric.buildActivity(c.asSubclass(Activity.class), next).setup().get();
    }

    /** The screen's options menu as the activity builds it. */
    public static RoboMenu menu(FragmentActivity act) {
        RoboMenu menu = new RoboMenu(act);
        act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    public static void select(FragmentActivity act, MenuItem item) {
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** Types into the screen's search action; submit = the keyboard's search key. */
    public static void search(RoboMenu menu, String text, boolean submit) {
        ((android.support.v7.widget.SearchView) menu.findItem(R.id.search).getActionView()).setQuery(text, submit);
    }

    /** Runs the main looper (with short sleeps for threads and the server) until the condition holds, 30 s at most. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static List<String> texts(Activity act) {
        List<String> texts = new ArrayList<>();
        StartTest.collectTexts(act.getWindow().getDecorView(), texts);
        return texts;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
