/*
 * Robolectric tests of the question module, run against an HTTP server rule that is rebuilt for
 * every test. Each test first syncs the app and event 5001 through the app's own parsers, logged
 * in as attendee, speaker or moderator, or as a guest. It then walks from the launcher tile
 * through session and speaker lists into question lists, add screens and answer screens. Helpers
 * find views by their visible text, click them or their list row, and build whatever activity a
 * click started. Requests finish asynchronously, so the tests poll both the UI and the local
 * "question" table until the expected values appear.
 */
package com.melvovio.app.modules.askaquestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 40-42: ask a question (module 102), from the event home's tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AskAQuestionTest {
    /** The sample, with questions also allowed in the partnership meeting, where none is asked yet. */
    @Rule
    public StandInServer server = new StandInServer(StandInServer.sample(d -> StandInServer.rows(d, "sessions").get(3).getAsJsonObject().addProperty("allowQandA", "1")));
    /**
     * The application context that every DB, login and request call below uses.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Logs in (when login is given) and syncs the app and its event as UpdateService does. */
    private void start(String login, String password) throws Exception {
        // The database must be open before the event id and the login write to it.
        DB.openDataBase(ctx);
        Event.getInstance().setId(ctx, "5001");
        // Login is asserted, so a rejected password fails the test here rather than in a later
        // wait.
        if (login != null) assertTrue(UserModule.handleResponse(ctx, UserModule.getLoginResponse(ctx, login, password)));
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("appid", App.id));
        AppParser parser = new AppParser(ctx);
        // The app-level sync and its localization run before the event sync, in the order the app
        // uses.
        parser.parseGetApp(Internet.getApp(ctx, p));
        LocalizationRequest.update(ctx, null);
        // The same list is extended, so getEvent is sent both appid and eventid.
        p.add(new BasicNameValuePair("eventid", "5001"));
        parser.parseGetEvent(Internet.requestInputstream("getEvent", p, ctx, true), "5001");
        LocalizationRequest.update(ctx, "5001");
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    private static void until(String what, Callable<Boolean> condition) {
        // Up to 400 rounds of about 50 ms give roughly 20 s. A condition that throws, for example
        // on a view not built yet, does not end the wait; its exception is kept and becomes the
        // failure's cause.
        Exception last = null;
        for (int i = 0; i < 400; i++) {
            // Each round first runs the main looper's pending tasks, so posted UI updates and
            // request callbacks can land.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) return;
                Thread.sleep(50);
            } catch (Exception e) {
                last = e;
            }
        }
        throw new AssertionError(what, last);
    }

    /** Runs the action, then builds the activity it started (a BaseActivity hosting the next screen). */
    private static BaseActivity open(Activity from, Runnable action) {
        action.run();
        // A one-element array lets the lambda keep the intent it polled, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        until("nothing started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // setup() runs create, start, resume and visible, so the new screen is laid out before the
        // test searches its texts.
        return Robolectric.buildActivity(BaseActivity.class, next[0]).setup().get();
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Invisible and gone views are skipped with their whole subtree, so the list holds only
        // text a user could see. Empty TextViews are dropped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Waits until the text shows, and returns the view that shows it. */
    private static View find(Activity a, String text) {
        // The failure message is built once, when find is called, so it shows the texts that were
        // visible before the wait started.
        until(text + " not shown in " + texts(a), () -> texts(a).contains(text));
        return findIn(a.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first visible TextView whose text equals the given one exactly.
     * It returns null when no view matches.
     */
    private static View findIn(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findIn(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the first clickable view or list item that holds the text. */
    private static void click(Activity a, String text) {
        // Climbs from the text view to the first clickable ancestor, or stops at a direct child of
        // an AdapterView.
        View v = find(a, text);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // A non-clickable child of an AdapterView is a list item. It is tapped through
        // performItemClick with its position and id, as a real tap would be.
        if (!v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else v.performClick();
        // Runs the handler's posted work before returning, so callers see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row (RecyclerView child) that shows the text. */
    private static View row(Activity a, String text) {
        // Climbs to the RecyclerView's direct child, which is the whole row, so ids can be looked
        // up inside it.
        View v = find(a, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Home -> Ask a question tile -> the session tab -> the session's question list. */
    private BaseActivity openSession(String session) throws Exception {
        // The launcher gets the event id as an extra, so it opens event 5001's home with its
        // tiles.
        Launcher home = Robolectric.buildActivity(Launcher.class, new Intent(ctx, Launcher.class).putExtra("eventid", "5001")).setup().get();
        BaseActivity ask = open(home, () -> click(home, "Ask a question"));
        // Waits for the session tab to list the session, since the tab loads after the screen
        // opens.
        find(ask, session);
        return open(ask, () -> click(ask, session));
    }

    @Test
    public void attendeePicksASessionOrSpeakerBrowsesQuestionsAndVotes() throws Exception {
        start("demo@example.com", "demo1234");
        Launcher home = Robolectric.buildActivity(Launcher.class, new Intent(ctx, Launcher.class).putExtra("eventid", "5001")).setup().get();
        BaseActivity ask = open(home, () -> click(home, "Ask a question"));
        find(ask, "Opening keynote");
        // The session list is checked against the synced sample data: one session shows and
        // another does not.
        assertTrue(texts(ask).contains("The future of payments"));
        assertFalse(texts(ask).contains("Networking lunch"));

        BaseActivity list = open(ask, () -> click(ask, "Opening keynote"));
        find(list, "Will rates go down next year?");
        assertTrue(texts(list).contains("Is there a recording?"));
        assertFalse(texts(list).contains("How do you see real-time payments?"));

        // like: 2 -> 3, stored from the server's reply; a second tap takes it back
        assertEquals("2", text(row(list, "Will rates go down next year?"), R.id.tv_likeCount_question_attendee));
        // The like goes to the server, and the row's count changes only after the reply has been
        // stored.
        row(list, "Will rates go down next year?").findViewById(R.id.iv_like_question_attendee).performClick();
        until("like not stored", () -> "like".equals(DB.getFirstObject("question", "id", "1").get("like_dislike")));
        assertEquals("3", DB.getFirstObject("question", "id", "1").get("like_count"));
        until("count not 3", () -> text(row(list, "Will rates go down next year?"), R.id.tv_likeCount_question_attendee).equals("3"));
        // A second tap on the same icon withdraws the like, so both the store and the row return
        // to 2.
        row(list, "Will rates go down next year?").findViewById(R.id.iv_like_question_attendee).performClick();
        until("like not removed", () -> "2".equals(DB.getFirstObject("question", "id", "1").get("like_count")));
        until("count not 2", () -> text(row(list, "Will rates go down next year?"), R.id.tv_likeCount_question_attendee).equals("2"));

        // the speaker tab lists speakers; a speaker opens the questions addressed to them
        click(ask, "Speakers");
        BaseActivity mine = open(ask, () -> click(ask, "Pat Presenter"));
        // The speaker's id travels to the question list as the "speakerid" extra.
        assertEquals("402", mine.getIntent().getStringExtra("speakerid"));
        find(mine, "How do you see real-time payments?");
        assertFalse(texts(mine).contains("Will rates go down next year?"));
    }

    @Test
    public void withoutQuestionSessionsTheSpeakerListClosesOnBack() throws Exception {
        start("demo@example.com", "demo1234");
        // Turning off questions for every session after the sync leaves the ask screen with only
        // its speaker list.
        DB.getDatabase().execSQL("UPDATE sessions SET allowQandA = '0'");
        Launcher home = Robolectric.buildActivity(Launcher.class, new Intent(ctx, Launcher.class).putExtra("eventid", "5001")).setup().get();
        BaseActivity ask = open(home, () -> click(home, "Ask a question"));
        find(ask, "Pat Presenter");
        ask.onBackPressed();
        assertTrue(ask.isFinishing());
    }

    @Test
    public void attendeeAsksAnonymouslyAndFindsTheQuestionInTheList() throws Exception {
        start("demo@example.com", "demo1234");
        // the first question of a session that has none yet
        BaseActivity list = openSession("Meeting: partnership");
        // A session with no questions first shows its empty-state view.
        until("no empty view", () -> list.findViewById(R.id.tv_question_not_available).getVisibility() == View.VISIBLE);
        BaseActivity add = open(list, () -> list.findViewById(R.id.rel_type_question).performClick());
        ((EditText) add.findViewById(R.id.tv_question)).setText("Will the slides be shared?");
        add.findViewById(R.id.image_button_checked_anonymous).performClick();
        // The add screen's send action, reached by its menu id. With text entered, it sends the
        // question and closes the screen.
        shadowOf(add).clickMenuItem(9000);
        until("add screen still open", add::isFinishing);
        // The confirmation is still found among the finishing screen's views.
        find(add, "Your question was sent.");

        // Robolectric does not return results on its own, so a cancelled result is fed to the list
        // under the add screen's intent. That result alone makes the list reload.
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
        find(list, "Will the slides be shared?");
        // The anonymous toggle is stored as "1" on the question row.
        assertEquals("1", DB.getFirstObject("question", "question_description", "Will the slides be shared?").get("question_anonymous"));
        List<String> row = new ArrayList<>();
        collect(row(list, "Will the slides be shared?"), row);
        assertFalse(row.toString(), row.contains("Dana Demo"));
        assertTrue(row.toString(), row.contains("Anonymous"));
        // After the reload, pull to refresh is enabled again on the question list.
        assertTrue(list.findViewById(R.id.swipe_refresh_layout_question_list).isEnabled()); // pull to refresh works again
    }

    @Test
    public void aLoggedInAttendeeAsksUnderHerOwnName() throws Exception {
        start("demo@example.com", "demo1234");
        BaseActivity list = openSession("Opening keynote");
        BaseActivity add = open(list, () -> list.findViewById(R.id.rel_type_question).performClick());
        // Sending with no text shows a prompt and keeps the screen open.
        shadowOf(add).clickMenuItem(9000);
        find(add, "Please type a question.");
        ((EditText) add.findViewById(R.id.tv_question)).setText("Is lunch included?");
        shadowOf(add).clickMenuItem(9000);
        until("add screen still open", add::isFinishing);
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
        // With a login, the row shows the logged-in attendee's name, even though no name was
        // typed.
        assertEquals("Dana Demo", text(row(list, "Is lunch included?"), R.id.tv_questioner_name));
    }

    @Test
    public void speakerMarksAnsweredAndAnswersAndTheAttendeeReadsTheAnswer() throws Exception {
        start("speaker@example.com", "speak1234");
        BaseActivity list = openSession("Opening keynote");
        // Marking a question answered is confirmed through the stored flag, because the request
        // finishes asynchronously.
        row(list, "Will rates go down next year?").findViewById(R.id.iv_question_mark_as_answered_speaker).performClick();
        until("not marked answered", () -> "1".equals(DB.getFirstObject("question", "id", "1").get("question_isanswered")));

        BaseActivity answer = open(list, () -> row(list, "Is there a recording?").performClick());
        // The answer screen's send action, reached by its menu id. With an empty field it only
        // shows a prompt.
        shadowOf(answer).clickMenuItem(9012);
        find(answer, "Please type an answer.");
        ((EditText) answer.findViewById(R.id.edit_text_answer)).setText("Yes, on the event site.");
        shadowOf(answer).clickMenuItem(9012);
        until("answer screen still open", answer::isFinishing);

        // Logging out and syncing again as an attendee shows whether the speaker's answer reaches
        // another user.
        UserModule.logout(ctx);
        start("demo@example.com", "demo1234");
        BaseActivity attendee = openSession("Opening keynote");
        BaseActivity read = open(attendee, () -> row(attendee, "Is there a recording?").performClick());
        find(read, "Yes, on the event site.");
    }

    @Test
    public void moderatorApprovesDeniesSendsToSpeakerDeletesAndReadsTheHelp() throws Exception {
        start("moderator@example.com", "mod1234");
        BaseActivity list = openSession("Opening keynote");
        // Each moderation action waits for its status in the store before the next one. Rows are
        // rebound after every reply, so a row is always looked up again rather than reused.
        row(list, "Is there a recording?").findViewById(R.id.rel_approve_question_moderator).performClick();
        until("not approved", () -> "approved".equals(DB.getFirstObject("question", "id", "3").get("question_questionstatus")));
        row(list, "Will rates go down next year?").findViewById(R.id.rel_deny_question_moderator).performClick();
        until("not denied", () -> "denied".equals(DB.getFirstObject("question", "id", "1").get("question_questionstatus")));
        row(list, "Is there a recording?").findViewById(R.id.rel_send_to_speaker_question_moderator).performClick();
        until("not sent", () -> "senttospeaker".equals(DB.getFirstObject("question", "id", "3").get("question_questionstatus")));
        row(list, "Is there a recording?").findViewById(R.id.rel_send_to_screen_question_moderator).performClick();
        until("not on screen", () -> "1".equals(DB.getFirstObject("question", "id", "3").get("question_showonexternalscreen")));

        // edit mode: delete a question after confirming
        shadowOf(list).clickMenuItem(2363);
        View delete = row(list, "Will rates go down next year?").findViewById(R.id.iv_delete_question);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A missing row comes back as an object with no values, so an empty vars map means the row
        // was deleted.
        until("not deleted", () -> DB.getFirstObject("question", "id", "1").vars.isEmpty());
        assertFalse(texts(list).contains("Will rates go down next year?"));

        // the info action shows the moderator's help
        BaseActivity help = open(list, () -> shadowOf(list).clickMenuItem(2362));
        assertEquals(Navigation.HELP_SCREEN, help.getIntent().getStringExtra("clazz"));
        assertEquals("moderator", help.getIntent().getStringExtra("screen"));
        // Waits for the help screen to show more than two texts.
        until("no help shown", () -> texts(help).size() > 2);
    }

    @Test
    public void aGuestMustNameThemselvesOrPostAnonymously() throws Exception {
        // With no login, the list offers the anonymous option. The add screen then requires both a
        // name and a company.
        start(null, null);
        BaseActivity list = openSession("Opening keynote");
        assertEquals(View.VISIBLE, list.findViewById(R.id.image_view_anonymous).getVisibility());
        BaseActivity add = open(list, () -> list.findViewById(R.id.rel_type_question).performClick());
        ((EditText) add.findViewById(R.id.tv_question)).setText("Where is the cloakroom?");
        ((EditText) add.findViewById(R.id.et_name_attendee)).setText("Robin Guest");
        shadowOf(add).clickMenuItem(9000);
        // A missing company shows a prompt and keeps the add screen open.
        find(add, "Please fill in your company.");
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.et_company_attendee)).setText("Visitor Ltd");
        shadowOf(add).clickMenuItem(9000);
        until("add screen still open", add::isFinishing);
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
        View row = row(list, "Where is the cloakroom?");
        assertEquals("Robin Guest", text(row, R.id.tv_questioner_name));
    }

    @Test
    public void offlineTheListComesFromTheStoreAndVotesWaitForTheNetwork() throws Exception {
        start("moderator@example.com", "mod1234");
        BaseActivity list = openSession("Opening keynote");
        // The moderator marks the question answered while still online. The stored flag confirms
        // it before the network goes away.
        row(list, "Is there a recording?").findViewById(R.id.rel_mark_as_question_moderator).performClick();
        until("not marked answered", () -> "1".equals(DB.getFirstObject("question", "id", "3").get("question_isanswered")));

        // A null active network makes the connectivity service report no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(list, "Will rates go down next year?").findViewById(R.id.rel_like_question_moderator).performClick();
        find(list, "Please check your internet connection.");
        // The like fails offline, so the count stays at the stored 2.
        assertEquals("2", text(row(list, "Will rates go down next year?"), R.id.tv_likeCount_question_moderator));

        // the moderated tab holds approved, denied, sent-to-speaker and answered questions
        list.findViewById(R.id.tv_moderated_label).performClick();
        find(list, "Will rates go down next year?");
        find(list, "Is there a recording?");
    }
}
