/*
 * Robolectric test of a contact's profile screen, opened from the networking contacts grid that
 * ContactsTest builds. The seeded relationships make Alex (1004) and Sam (1003) contacts of the
 * demo user. Alex's profile must show every card; Sam's shows the hint texts and a dimmed Call
 * button. The test then adds a note to Sam through the note dialog, checks the server's notes
 * list, and reopens the profile to see that the note persists. It also recreates the screen with
 * the dialog open and checks that the restored dialog still saves.
 */
package com.melvovio.app.modules.telratix.contactprofile;

import static com.melvovio.app.AppRun.texts;
import static com.melvovio.app.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.telratix.contactprofile.note.NoteCardFragment;
import com.melvovio.app.modules.telratix.contactprofile.note.NoteEditDialogFragment;
import com.melvovio.app.modules.telratix.contacts.ContactsTest;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Job 49: a contact's profile with its status, interests, met-record and note cards. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {
    /** Contacts Alex (1004: status, interest, a note) and Sam (1003: none of them, no phone). */
    @ClassRule
    public static StandInServer server = new StandInServer(StandInServer.sample("contact-profile-test",
            "server.relationships", "[{from:'1001',to:'1004',createdAt:'2017-11-14T08:15:00Z',lat:'-33.8',lng:'151.2',timeZone:'+10:00'},"
                    + "{from:'1003',to:'1001',createdAt:'2017-11-15T08:15:00Z',lat:'-33.8',lng:'151.2',timeZone:'+10:00'}]"));

    /**
     * Clicks the grid card whose first name matches and returns the profile screen that the click
     * starts.
     */
    static FragmentActivity profile(FragmentActivity contacts, String firstName) throws Exception {
        ContactsTest.findCard(contacts.getWindow().getDecorView(), firstName).performClick();
        FragmentActivity p = AppRun.next(contacts);
        return p;
    }

    /**
     * Returns the first attached support fragment of the given type. Its AssertionError when none
     * is attached is caught by the polls below to mean "not open yet".
     */
    static <T> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void profileShowsTheCardsAndKeepsANote() throws Exception {
        FragmentActivity contacts = ContactsTest.contacts();
        FragmentActivity alex = profile(contacts, "Alex");
        // The meeting was created at 08:15Z in time zone +10:00, so it shows as 18:15 local time.
        until(() -> texts(alex).containsAll(Arrays.asList("Alex Attendee", "Hiring developers", "Open banking",
                "Met at 18:15 on Nov 14, 2017", "Met at the keynote.")));

        // Sam has no status, interests, note or phone: the hints show, Call is dimmed, Email is not
        FragmentActivity sam = profile(contacts, "Sam");
        until(() -> texts(sam).containsAll(Arrays.asList("Sam Speaker", "Ask Sam to add a status", "Ask Sam to add interests", "Tap to add a private note")));
        // Sam has no phone, so Call is drawn at 0.4 alpha while Email stays at full alpha.
        assertEquals(0.4f, sam.findViewById(R.id.callButton).getAlpha(), 0.01);
        assertEquals(1f, sam.findViewById(R.id.emailButton).getAlpha(), 0.01);

        fragment(sam, NoteCardFragment.class).getView().performClick();
        // The dialog is attached asynchronously after the click, so this polls until the lookup
        // succeeds.
        AppRun.until(() -> { try { fragment(sam, NoteEditDialogFragment.class); return true; } catch (AssertionError e) { return false; } });
        NoteEditDialogFragment edit = fragment(sam, NoteEditDialogFragment.class);
        ((EditText) edit.getView().findViewById(R.id.noteText)).setText("Prefers email");
        edit.getView().findViewById(R.id.saveButton).performClick();
        until(() -> texts(sam).contains("Prefers email") && !texts(sam).contains("Tap to add a private note"));
        // The saved note reaches the server as an entry for contact 1003 with an empty title.
        assertTrue(ContactsTest.srv(server, "notes").toString().contains("\"contactId\":\"1003\",\"title\":\"\",\"message\":\"Prefers email\""));

        // reopened, the note is still there
        sam.finish();
        ContactsTest.findCard(contacts.getWindow().getDecorView(), "Sam").performClick();
        // nextStarted gives only the intent, so the activity is built here by hand; keeping the
        // controller lets the test recreate the same screen later.
        Intent reopened = AppRun.nextStarted(contacts);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(reopened.getComponent().getClassName()).asSubclass(Activity.class), reopened).setup();
        FragmentActivity again = (FragmentActivity) controller.get();
        until(() -> texts(again).contains("Prefers email"));

        // the note dialog comes back when the screen turns, and still saves
        fragment(again, NoteCardFragment.class).getView().performClick();
        AppRun.until(() -> { try { fragment(again, NoteEditDialogFragment.class); return true; } catch (AssertionError e) { return false; } });
        // recreate tears the activity down and builds a new one, as a screen turn would. The
        // dialog must therefore be looked up again in the new instance, not in again.
        FragmentActivity turned = (FragmentActivity) controller.recreate().get();
        NoteEditDialogFragment restored = fragment(turned, NoteEditDialogFragment.class);
        ((EditText) restored.getView().findViewById(R.id.noteText)).setText("Prefers phone");
        restored.getView().findViewById(R.id.saveButton).performClick();
        // The assertion reads the new instance, since the old one is gone after recreation.
        until(() -> texts(turned).contains("Prefers phone"));
    }
}
