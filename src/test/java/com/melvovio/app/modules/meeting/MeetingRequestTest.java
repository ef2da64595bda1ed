/*
 * Drives the meeting-request flow through Robolectric, with one StandInServer serving both tests
 * through a class rule. The first test fills the request screen opened from the Meetings tile and
 * submits it without invitees to get the server's error. It then picks invitees through pick,
 * submits again and checks the persprog rows, and finally logs in as an invitee to find the
 * request under Pending requests. The second test calls MeetingRequestRequest.setStatus directly
 * and turns its listener callbacks into a string through the static outcome field, which await
 * reads.
 */
package com.melvovio.app.modules.meeting;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.meeting.util.MeetingRequestRequest;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 20: a meeting request from the Meetings tile, with its invitees picked; requests accepted and declined (no screen opens these yet). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MeetingRequestTest {
	/**
	 * A class rule means one server instance for the whole class, and both tests read its persprog
	 * rows through server.server.rows.
	 */
	@ClassRule
	public static StandInServer server = new StandInServer();

	/** The latest dialog that is not a loading one, once shown: its message. */
	static String alert() throws Exception {
		// The lambda yields null while there is no dialog, while the latest is a ProgressDialog,
		// or while it is hidden, so a loading dialog shown before the server replies is never
		// taken as the answer.
		return until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
		});
	}

	/**
	 * Sets the text directly without key events; the cast fails if the view with that id is not an
	 * EditText.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks the invitees in the picker opened from the request screen; done or back. */
	static void pick(Activity add, boolean done, String... names) throws Exception {
		// Clicking the invitees field starts the picker, which nextStarted takes from add and show
		// brings up.
		add.findViewById(R.id.meeting_invitees).performClick();
		Activity pick = show(nextStarted(add));
		for (String name : names) tap(pick, name);
		// Either exit goes through handBack, which passes the picker's outcome back to add; the
		// done path clicks menu item 584 instead of pressing back.
		if (done) shadowOf(pick).clickMenuItem(584);
		else pick.onBackPressed();
		handBack(pick, add);
	}

	@Test
	public void meetingsTileSendsARequestTheInviteesSee() throws Exception {
		Activity home = start();
		login();
		// The tile must route through the clazz extra to MEETING_REQ_ADD before the screen is
		// shown.
		Intent next = tapAndGetNext(home, "Meetings");
		assertEquals(Navigation.MEETING_REQ_ADD, next.getStringExtra("clazz"));
		Activity add = show(next);
		type(add, R.id.meeting_title, "Coffee");
		type(add, R.id.meeting_message, "Shall we talk?");
		type(add, R.id.meeting_start, "2017-11-15 15:00");
		type(add, R.id.meeting_end, "2017-11-15 15:30");
		type(add, R.id.meeting_location, "Bar");
		// no invitee: the server refuses, its error is shown
		shadowOf(add).clickMenuItem(585);
		assertEquals("Pick at least one invitee", alert());
		// The screen stays open after the refusal, so the same filled form is reused for the next
		// submit.
		assertFalse(add.isFinishing());

		pick(add, true, "Max Moderator", "Alex Attendee");
		// The picked names are joined with a comma and space in tap order: Max Moderator then Alex
		// Attendee gives "Max Moderator, Alex Attendee".
		assertTrue(texts(add).toString(), texts(add).contains("Max Moderator, Alex Attendee"));
		pick(add, false, "Max Moderator"); // back without done keeps the invitees
		assertTrue(texts(add).toString(), texts(add).contains("Max Moderator, Alex Attendee"));
		shadowOf(add).clickMenuItem(585);
		// The persprog rows are only read once the screen has finished after the second submit, so
		// the request has been stored by then.
		until(add::isFinishing);
		String persprog = server.server.rows("persprog");
		// Each invitee id, 202 and 204, needs its own row with origin meeting and status awaiting
		// response.
		assertTrue(persprog, persprog.contains("\"attendeeid\":\"202\",\"origin\":\"meeting\",\"meetingstatus\":\"awaiting response\""));
		assertTrue(persprog, persprog.contains("\"attendeeid\":\"204\",\"origin\":\"meeting\",\"meetingstatus\":\"awaiting response\""));

		// My program's add button opens the same screen
		Activity program = show(tapAndGetNext(home, "My program"));
		// The fab is waited for because it is not visible until the program screen has loaded.
		until(() -> program.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
		program.findViewById(R.id.fab).performClick();
		assertEquals(Navigation.MEETING_REQ_ADD, nextStarted(program).getStringExtra("clazz"));

		// an invitee starts the app and logs in: the request waits in My program
		UserModule.logout(home);
		Activity again = start();
		login("moderator@example.com", "mod1234");
		Activity invitee = show(tapAndGetNext(again, "My program"));
		List<String> texts = until(() -> texts(invitee).contains("Coffee") ? texts(invitee) : null);
		int header = texts.indexOf("Pending requests");
		// The header must exist and come before the title: header at 3 with Coffee at 5 passes,
		// while a missing header gives -1 and fails.
		assertTrue(texts.toString(), header >= 0 && header < texts.indexOf("Coffee"));
	}

	/**
	 * Set by the listener's callbacks, "ok" on success or the error text, and cleared by await
	 * before each call.
	 */
	static String outcome;

	private String await(Runnable request) throws Exception {
		// Clearing first keeps a value left from the previous call from being taken as this call's
		// reply.
		outcome = null;
		request.run();
		// The wait ends once a callback has stored a non-null outcome.
		return until(() -> outcome);
	}

	@Test
	public void meetingRequestsAreAcceptedAndDeclined() throws Exception {
		Activity home = start();
		login();
		MeetingRequestRequest.MeetingRequestRequestListener l = new MeetingRequestRequest.MeetingRequestRequestListener() {
			public void onComplete() {
				outcome = "ok";
			}

			public void onError(String error) {
				outcome = error;
			}
		};
		// the pending request 610 accepted: the program shows it as a session, no request is pending
		assertEquals("ok", await(() -> MeetingRequestRequest.setStatus(home, l, "610", true, "See you")));
		Activity program = show(tapAndGetNext(home, "My program"));
		List<String> texts = until(() -> texts(program).contains("Meeting: partnership") ? texts(program) : null);
		assertFalse(texts.toString(), texts.contains("Pending requests"));

		// Calling with false and no message declines, and session 610's persprog row for attendee
		// 201 then has meetingstatus declined.
		assertEquals("ok", await(() -> MeetingRequestRequest.setStatus(home, l, "610", false)));
		assertTrue(server.server.rows("persprog").contains("\"sessionid\":\"610\",\"attendeeid\":\"201\",\"origin\":\"meeting\",\"mandatory\":\"0\",\"meetingstatus\":\"declined\""));
		// An id with no request gets the server's error through onError as the outcome.
		assertEquals("Unknown meeting request", await(() -> MeetingRequestRequest.setStatus(home, l, "999", true)));
	}
}
