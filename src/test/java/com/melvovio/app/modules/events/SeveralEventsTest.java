/*
 * Tests the several-event flow: the events list (EventsLauncher), the EVENT_LOAD screen hosted in
 * BaseActivity, and the screen that load starts next. The class rule serves the sample data plus
 * two copied events, 5002 with empty permissions and 5003 marked private, each with two copied
 * tiles. load taps a named event, hosts the load screen it starts, and returns the next intent
 * without opening it. That intent is Launcher for an open event and Login for the private one when
 * nobody is logged in.
 */
package com.melvovio.app.modules.events;

import static com.melvovio.app.AppRun.nextStarted;
import static com.melvovio.app.AppRun.tapRow;
import static com.melvovio.app.AppRun.texts;
import static com.melvovio.app.StandInServer.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.melvovio.app.AppRun;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.LoginGateTest;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 4: an app with several events lists them; a chosen event is loaded (getEvent) and its home opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SeveralEventsTest {
	@ClassRule
	public static StandInServer server = new StandInServer(StandInServer.sample(data -> {
		// Two more events: 5002 with two tiles, 5003 for its registered users only.
		for (String[] e : new String[][]{{"5002", "Second Summit", ""}, {"5003", "Board Day", "private"}}) {
			// deepCopy leaves the first event untouched while the copy's id, name and permissions
			// are overwritten.
			JsonObject event = rows(data, "events").get(0).getAsJsonObject().deepCopy();
			event.addProperty("id", e[0]);
			event.addProperty("name", e[1]);
			event.addProperty("permissions", e[2]);
			rows(data, "events").add(event);
			// The launchers at index 1 and 2 of the sample are copied for each new event.
			for (int t = 1; t <= 2; t++) {
				JsonObject tile = rows(data, "launchers").get(t).getAsJsonObject().deepCopy();
				// Tile ids are the event id with the index appended, e.g. 50021 and 50022 for
				// event 5002.
				tile.addProperty("id", e[0] + t);
				tile.addProperty("eventid", e[0]);
				// The event name is put before the copied title, e.g. "Second Summit Speakers",
				// which a later assertion looks for.
				tile.addProperty("title", e[1] + " " + tile.get("title").getAsString());
				rows(data, "launchers").add(tile);
			}
		}
	}));

	private static Intent load(String eventName) throws Exception {
		// The default home intent starts the events list.
		return load(AppRun.homeIntent(null), eventName);
	}

	/** The events list the intent starts -> the event tapped -> its load -> the screen that load opens. */
	private static Intent load(Intent events, String eventName) throws Exception {
		EventsLauncher list = Robolectric.buildActivity(EventsLauncher.class, events).setup().get();
		List<String> texts = texts(list);
		// The first event's row is followed by its date range in day/month/year form.
		assertTrue(texts.toString(), texts.contains("Sample Bank Summit 2017") && texts.contains("Second Summit")
				&& texts.get(texts.indexOf("Sample Bank Summit 2017") + 1).equals("14/11/2017 - 15/11/2017"));
		tapRow(list, eventName);
		Intent load = nextStarted(list);
		assertEquals(Navigation.EVENT_LOAD, load.getStringExtra("clazz"));
		// setup runs the load screen, which starts the next screen; that intent is returned to the
		// caller unopened.
		return nextStarted(Robolectric.buildActivity(BaseActivity.class, load).setup().get());
	}

	@Test
	public void theChosenEventIsLoadedAndItsHomeOpens() throws Exception {
		Intent home = load("Second Summit");
		assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
		assertEquals("5002", home.getStringExtra("eventid"));
		// Both copied tiles of 5002 are stored once its load has run.
		assertEquals(2, DB.getSize("launchers", "eventid", "5002"));
		Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
		assertTrue(texts(launcher).toString(), texts(launcher).contains("Second Summit Speakers"));
	}

	@Test
	public void aPrivateEventAsksForLoginUnlessTheUserIsLoggedIn() throws Exception {
		Intent login = load("Board Day");
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// When the route goes to Login, the load sets deleteAllEventData to true.
		assertTrue(login.getBooleanExtra("deleteAllEventData", false));

		// After logging in, the same private event loads straight to its home.
		AppRun.login();
		Intent home = load("Board Day");
		assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
		assertEquals("5003", home.getStringExtra("eventid"));
	}

	@Test
	public void aPrivateEventLoggedInFromItsLoginScreenOpens() throws Exception {
		EventsLauncher list = Robolectric.buildActivity(EventsLauncher.class, AppRun.homeIntent(null)).setup().get();
		tapRow(list, "Board Day");
		Intent loadIntent = nextStarted(list);
		BaseActivity load = Robolectric.buildActivity(BaseActivity.class, loadIntent).setup().get();
		Intent loginIntent = nextStarted(load);
		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		// A wrong password leaves the login screen open.
		LoginGateTest.logIn(login, "demo@example.com", "wrong");
		assertFalse(login.isFinishing());
		LoginGateTest.logIn(login, "demo@example.com", "demo1234");
		// Results are passed back by hand in the order the stack unwinds: login's result to the
		// load screen first, then the load screen's result to the list.
		shadowOf(load).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		shadowOf(list).receiveResult(loadIntent, shadowOf(load).getResultCode(), null);

		// The list then starts itself again; the private event is listed and now opens.
		assertEquals("5003", load(nextStarted(list), "Board Day").getStringExtra("eventid")); // the list restarted: listed, and it opens
	}
}
