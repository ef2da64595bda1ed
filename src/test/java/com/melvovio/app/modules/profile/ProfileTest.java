/*
 * Tests the profile screen: the logged-in user with barcode and push switch, logout, login from a
 * logged-out profile, and editing name, email and photo. texts, find and click walk the view tree
 * for visible text and clickable cells. rows reads the StandInServer's JSON through reflection, so
 * tests can check what the server stored. openProfile logs in, opens the profile from the launcher
 * and idles the main looper, then returns the controller, which the edit test pauses and later
 * resumes.
 */
package com.melvovio.app.modules.profile;

import static com.melvovio.app.modules.checkin.util.CheckinTest.startLoggedIn;
import static com.melvovio.app.modules.checkin.util.CheckinTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.AppRun;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvovio.standin.server.BackendServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** Jobs 38 and 39: my profile (module 90) and editing it with a photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Shared by all tests, so the registrant edited in one test shows its new name in the others.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * A view that is not VISIBLE ends the walk for its whole subtree, and empty TextViews add
     * nothing. The order is depth-first, each parent before its children.
     */
    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        // Only the contentbox1 subtree is read, so text outside it, such as the toolbar's, is not
        // in the list.
        texts(a.findViewById(R.id.contentbox1), out);
        return out;
    }

    /** The stand-in's rows of a server-side (srv) or event (tables) list. */
    static List<JsonObject> rows(String part, String name, String key, String value) throws Exception {
        // The field named by part, srv or tables, is read from BackendServer by reflection, and
        // setAccessible lets a non-public field be read.
        Field f = BackendServer.class.getDeclaredField(part);
        f.setAccessible(true);
        List<JsonObject> out = new ArrayList<>();
        JsonArray a = ((JsonObject) f.get(server.server)).getAsJsonArray(name);
        // A missing list gives an empty result through the null check, while a row lacking key
        // makes get return null and getAsString throw.
        for (int i = 0; a != null && i < a.size(); i++)
            if (a.get(i).getAsJsonObject().get(key).getAsString().equals(value)) out.add(a.get(i).getAsJsonObject());
        return out;
    }

    /** Clicks the cell that shows the text. */
    static void click(View v, String text) {
        // The climb starts at the view showing the text and stops at the first one with click
        // listeners, since the label is usually inside a clickable row; no text found means the
        // AssertionError.
        for (View c = find(v, text); c != null; c = (View) c.getParent()) if (c.hasOnClickListeners()) { c.performClick(); return; }
        throw new AssertionError("no cell " + text);
    }

    static View find(View v, String text) {
        // contentEquals compares the text as a CharSequence, so styled text matches too; the first
        // match in depth-first order wins, visible or not.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static ActivityController<BaseActivity> openProfile() throws Exception {
        // startLoggedIn supplies the launch intent for the demo account, so the launcher starts
        // already logged in.
        Launcher home = Robolectric.buildActivity(Launcher.class, startLoggedIn("demo@example.com", "demo1234")).setup().get();
        // Opening entry "20" must start the PROFILE screen, checked through the clazz extra.
        LauncherUtil.open(home, "20");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Navigation.PROFILE, started.getStringExtra("clazz"));
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class, started).setup();
        // Idling the main looper runs the posted work, so the profile's content is in place before
        // callers read it.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void myProfileShowsTheUserBarcodePushAndLogsOut() throws Exception {
        final BaseActivity profile = openProfile().get();
        List<String> texts = texts(profile);
        JsonObject me = rows("tables", "registrant", "id", "301").get(0); // its name changes in the other test
        // Built as firstname, a space, then name: firstname Dana with name Démo-Smith gives "Dana
        // Démo-Smith", which the edit test expects.
        String name = me.get("firstname").getAsString() + " " + me.get("name").getAsString();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(name, "Analyst", "Sample Bank", "SC301")));
        assertNotNull(((ImageView) profile.findViewById(R.id.barcode)).getDrawable());

        // push off, then on again: the stand-in holds the device's state
        final SwitchCompat push = profile.findViewById(R.id.switchview);
        assertTrue(push.isChecked());
        push.setChecked(false);
        // The latest dialog closing marks the end of the switch's server call, after which the
        // pushdevices row for app id 600000078 is read.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", rows("srv", "pushdevices", "appid", "600000078").get(0).get("enabled").getAsString());
        push.setChecked(true);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        JsonObject device = rows("srv", "pushdevices", "appid", "600000078").get(0);
        assertEquals("1", device.get("enabled").getAsString());
        // Turning push on must also store a non-empty phoneid with the enabled flag.
        assertFalse(device.get("phoneid").getAsString().isEmpty());

        click(profile.findViewById(R.id.contentbox1), "Log out");
        assertFalse(UserModule.isLoggedIn(profile));
        assertEquals(0, DB.getSize("registrant")); // the event's data goes with the user; the host restarts on 415
        assertEquals(415, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void loggedOutMyProfileOffersTheLoginThenShowsTheUser() throws Exception {
        // AppRun.home starts without a login, so the profile offers Log in instead of the user.
        Launcher home = AppRun.home();
        Intent open = AppRun.tapAndGetNext(home, "My profile");
        BaseActivity profile = (BaseActivity) AppRun.show(open);
        click(profile.findViewById(R.id.contentbox1), "Log in");
        // Log in starts Login for a result, and that activity is built from the captured intent.
        Intent toLogin = shadowOf(profile).getNextStartedActivityForResult().intent;
        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.ok).performClick();
        AppRun.until(login::isFinishing);
        // Results are handed back by hand, innermost first: login to profile, then profile to
        // home.
        shadowOf(profile).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(home).receiveResult(open, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // Home then starts a screen that in turn starts the profile again, which now lists the
        // user's details.
        Activity again = AppRun.show(AppRun.nextStarted(home));
        BaseActivity back = (BaseActivity) AppRun.show(AppRun.nextStarted(again));
        assertTrue(texts(back).toString(), texts(back).containsAll(Arrays.asList("Analyst", "SC301", "Log out")));
    }

    @Test
    public void editingNameAndPhotoSavesThroughTheServer() throws Exception {
        ActivityController<BaseActivity> c = openProfile();
        click(c.get().findViewById(R.id.contentbox1), "Personal info");
        Intent started = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Navigation.PROFILE_EDIT, started.getStringExtra("clazz"));
        // Pausing the profile while the edit screen runs lets the later resume reload it, which
        // the last check depends on.
        c.pause();
        final BaseActivity edit = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // an email without an address is refused
        ((EditText) edit.findViewById(R.id.et_email)).setText("dana at example");
        // Menu item 0x301 is sent through onMenuItemSelected with FEATURE_OPTIONS_PANEL, as a tap
        // on the options menu would be.
        edit.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(edit).getOptionsMenu().findItem(0x301));
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // a new name and a photo from the camera
        ((EditText) edit.findViewById(R.id.et_email)).setText("demo@example.com");
        ((EditText) edit.findViewById(R.id.et_name)).setText("Démo-Smith");
        // Both permissions are granted first, so the click goes straight to the chooser without a
        // permission request.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.picture).performClick();
        // Position 0 of the chooser list starts the camera, which the action check on the next
        // lines confirms.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The file is placed where the app will look: the last path segment of the EXTRA_OUTPUT
        // uri, under images/ in external storage.
        File photo = new File(Environment.getExternalStorageDirectory(), "images/" + ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // A real 1200 by 900 PNG gives the app an image to read when the result arrives.
        Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera result has no data intent, so the app must take the picture from the file
        // written above.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image).getVisibility());
        edit.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(edit).getOptionsMenu().findItem(0x301));
        until(edit::isFinishing);
        // The server's registrant 301 must hold the new name and a non-empty imageurl, which shows
        // the photo was uploaded.
        JsonObject registrant = rows("tables", "registrant", "id", "301").get(0);
        assertEquals("Démo-Smith", registrant.get("name").getAsString());
        assertFalse(registrant.get("imageurl").getAsString().isEmpty());

        // back on my profile, the next profile/get shows the change
        final BaseActivity profile = c.resume().get();
        // Resuming the paused controller reloads the profile, and the name field must reach
        // firstname plus the new name.
        until(() -> ((TextView) profile.findViewById(R.id.name)).getText().toString().equals("Dana Démo-Smith"));
    }
}
