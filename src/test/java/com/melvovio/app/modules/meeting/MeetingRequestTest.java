package com.melvovio.app.modules.meeting;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.meeting.util.MeetingRequestRequest;
import com.melvovio.app.utils.Navigation;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 20: picking meeting invitees, and meeting requests created, accepted and declined. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MeetingRequestTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	static String sent;

	static class Invites implements PickInviteesFragment.SendInvites {
		public void sendInvites(String selectedAttendees) {
			sent = selectedAttendees;
		}
	}

	private Activity pick(String invitees) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class);
		i.putExtra("clazz", Navigation.MEETING_REQ_ADD_INVITEES);
		i.putExtra("eventid", "5001");
		i.putExtra("invitees", invitees);
		i.putExtra("interface", new Invites());
		return show(i);
	}

	@Test
	public void pickedInviteesGoBackToTheCaller() throws Exception {
		start();
		login();
		Activity a = pick("204");
		List<String> texts = until(() -> texts(a).contains("Max Moderator") ? texts(a) : null);
		assertFalse("the user is no invitee", texts.contains("Dana Demo"));
		tap(a, "Max Moderator");
		shadowOf(a).clickMenuItem(584);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("204,202", shadowOf(a).getResultIntent().getStringExtra("invitees"));
		assertEquals("204,202", sent);
		assertTrue(a.isFinishing());

		// back without done: cancelled, the caller keeps its invitees
		Activity b = pick("204");
		tap(b, "Max Moderator");
		b.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		assertEquals("204", sent);
	}

	static String outcome;

	private String await(Runnable request) throws Exception {
		outcome = null;
		request.run();
		return until(() -> outcome);
	}

	@Test
	public void meetingRequestsAreCreatedAcceptedAndDeclined() throws Exception {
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
		assertEquals("ok", await(() -> MeetingRequestRequest.create(home, l, "5001", "Coffee", "Shall we talk?", "2017-11-15 15:00", "2017-11-15 15:30", "Bar", "202,204")));
		assertTrue(server.server.rows("persprog"), server.server.rows("persprog").contains("\"attendeeid\":\"202\",\"origin\":\"meeting\",\"meetingstatus\":\"awaiting response\""));
		assertEquals("Pick at least one invitee", await(() -> MeetingRequestRequest.create(home, l, "5001", "Coffee", "", "2017-11-15 15:00", "2017-11-15 15:30", "Bar", "")));

		// the pending request 610 accepted: the program shows it as a session, no request is pending
		assertEquals("ok", await(() -> MeetingRequestRequest.setStatus(home, l, "610", true, "See you")));
		Activity program = show(tapAndGetNext(home, "My program"));
		List<String> texts = until(() -> texts(program).contains("Meeting: partnership") ? texts(program) : null);
		assertFalse(texts.toString(), texts.contains("Pending requests"));

		assertEquals("ok", await(() -> MeetingRequestRequest.setStatus(home, l, "610", false)));
		assertTrue(server.server.rows("persprog").contains("\"sessionid\":\"610\",\"attendeeid\":\"201\",\"origin\":\"meeting\",\"mandatory\":\"0\",\"meetingstatus\":\"declined\""));
		assertEquals("Unknown meeting request", await(() -> MeetingRequestRequest.setStatus(home, l, "999", true)));
	}
}
