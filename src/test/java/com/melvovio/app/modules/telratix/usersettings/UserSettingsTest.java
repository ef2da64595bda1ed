/*
 * Edits the logged-in user's status and interests from the profile screen and checks that each
 * change reaches the class-rule server. menu() fires an options-menu item with the main looper
 * drained on both sides. mine() filters one server table down to one owner's values. The test runs
 * in a fixed order on one profile activity: the status edit, then adding an interest, then
 * deleting one in edit mode.
 */
package com.melvovio.app.modules.telratix.usersettings;

import static com.melvovio.app.AppRun.texts;
import static com.melvovio.app.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.checkin.util.CheckinTest;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.telratix.contacts.ContactsTest;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 51: my status and my interests, opened from my profile's rows in an event with networking. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Idling first runs any pending menu setup, so the shadow's options menu exists. Idling after
     * runs whatever the item posted, so the caller's next check sees its effect.
     */
    static void menu(FragmentActivity a, int id) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the value field of every row in the table whose key field equals owner, in table
     * order. For example, statuses filtered by etouchesAttendeeId 1001 yields that attendee's
     * status strings. A row lacking the key field throws on getAsString.
     */
    static List<String> mine(String table, String key, String owner, String value) throws Exception {
        List<String> out = new ArrayList<>();
        for (JsonElement e : ContactsTest.srv(server, table))
            if (e.getAsJsonObject().get(key).getAsString().equals(owner)) out.add(e.getAsJsonObject().get(value).getAsString());
        return out;
    }

    @Test
    public void myStatusAndInterestsAreEditedAndKept() throws Exception {
        Launcher home = Robolectric.buildActivity(Launcher.class, CheckinTest.startLoggedIn("demo@example.com", "demo1234")).setup().get();
        LauncherUtil.open(home, "20");
        FragmentActivity profile = AppRun.next(home);
        // Waits for the status row's label before tapping it.
        until(() -> texts(profile).contains(Localization.getStringByName(profile, "profile_label_status")));

        AppRun.tap(profile, Localization.getStringByName(profile, "profile_label_status"));
        FragmentActivity status = AppRun.next(profile);
        EditText text = status.findViewById(R.id.statusText);
        // Waits until the stored status is shown, so the new text is set after the screen has
        // filled the field.
        until(() -> text.getText().toString().equals("Looking for partners"));
        text.setText("Hiring analysts");
        // On the status screen, item 1 sends the edited text; the wait below polls the server
        // until its statuses hold it.
        menu(status, 1);
        until(() -> mine("statuses", "etouchesAttendeeId", "1001", "status").contains("Hiring analysts"));

        AppRun.tap(profile, Localization.getStringByName(profile, "profile_label_interests"));
        FragmentActivity interests = AppRun.next(profile);
        until(() -> texts(interests).contains("Payments"));
        // On the interests screen, item 1 enters edit mode, which shows the input field checked
        // next; item 2 then adds the typed interest.
        menu(interests, 1);
        EditText input = interests.findViewById(R.id.inputText);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Open banking");
        menu(interests, 2);
        // Both the screen and the server's netinterests rows for registrant etouches_1001 must
        // hold the new tag before the test goes on.
        until(() -> texts(interests).contains("Open banking") && mine("netinterests", "registrantExternalId", "etouches_1001", "name").contains("Open banking"));

        // in edit mode each tag has a delete button
        menu(interests, 1);
        // Each child of the tag layout is one interest row with its own text and delete button;
        // only the row whose text is Payments gets the click.
        ViewGroup tags = interests.findViewById(R.id.interestTagsLayout);
        for (int i = 0; i < tags.getChildCount(); i++)
            if ("Payments".contentEquals(((TextView) tags.getChildAt(i).findViewById(R.id.interestText)).getText()))
                tags.getChildAt(i).findViewById(R.id.deleteButton).performClick();
        // Waits for the tag to leave the screen; the server check after it is a single read, not a
        // poll.
        until(() -> !texts(interests).contains("Payments"));
        assertFalse(mine("netinterests", "registrantExternalId", "etouches_1001", "name").contains("Payments"));
    }
}
