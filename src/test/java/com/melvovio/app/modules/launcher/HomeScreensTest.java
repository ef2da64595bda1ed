/*
 * Checks the home activity that the app table's launcherview value selects for event 5001, and the
 * left-list home on its own. The first test seeds a conversation with three unread messages and a
 * tile of moduletypeid 35. For each launcherview value it updates the app row, calls
 * AppLauncherUtil.openEvent and builds the activity that call started. It then checks the tiles,
 * the Messages badge and what the Speakers tile does. Each home built becomes the starting point
 * for the next value.
 */
package com.melvovio.app.modules.launcher;

import static com.melvovio.app.AppRun.find;
import static com.melvovio.app.AppRun.nextStarted;
import static com.melvovio.app.AppRun.tapRow;
import static com.melvovio.app.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.speakers.SpeakerListFragment;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 7: the home screen that app.launcherview picks shows the event's tiles with badges; a tile opens its module. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeScreensTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void eachLauncherViewShowsTheTilesWithBadgesAndOpensAModule() throws Exception {
		Intent home = AppRun.homeIntent(null);
		// Chat has stored a conversation with 3 unread messages.
		ContentValues conversation = new ContentValues();
		// unreadcount 3 is the number the Messages tile's badge must show.
		conversation.put("id", "1");
		conversation.put("unreadcount", "3");
		DB.getDatabase().insert("conversation", null, conversation);
		// A tile of a module this build lacks (notes) is left out.
		ContentValues notes = new ContentValues();
		notes.put("id", "99");
		notes.put("eventid", "5001");
		// A tile of moduletypeid 35 must be left off every home.
		notes.put("moduletypeid", "35");
		notes.put("title", "Notes");
		DB.getDatabase().insert("launchers", null, notes);

		// The first openEvent is made from a plain Launcher.
		Activity from = Robolectric.buildActivity(Launcher.class, home).setup().get();
		// Each pair holds a launcherview value and the activity class it must start; the empty
		// value maps to Launcher.
		String[][] views = {{"", Launcher.class.getName()}, {"list", LauncherList.class.getName()},
				{"tile", TileLauncher.class.getName()}, {"slidein", LauncherDrawer.class.getName()}};
		for (String[] view : views) {
			ContentValues cv = new ContentValues();
			cv.put("launcherview", view[0]);
			// The update has no where clause, so every app row gets the new value.
			DB.getDatabase().update("app", cv, null, null);
			AppLauncherUtil.openEvent(from, new Intent(), "5001");
			Intent next = nextStarted(from);
			assertEquals(view[1], next.getComponent().getClassName());
			Activity launcher = Robolectric.buildActivity(Class.forName(view[1]).asSubclass(Activity.class), next).setup().get();
			// The drawer is opened without animation before its texts are read.
			if (launcher instanceof LauncherDrawer)
				((android.support.v4.widget.DrawerLayout) launcher.findViewById(R.id.drawer_layout)).openDrawer(launcher.findViewById(R.id.drawer), false);
			List<String> texts = texts(launcher);
			assertTrue(view[0] + texts, texts.contains("Speakers") && texts.contains("My program") && !texts.contains("Notes"));
			// The badge is looked for among the texts of the parent view of the Messages label,
			// its tile's row.
			View badgeRow = (View) find(launcher.getWindow().getDecorView(), "Messages").getParent();
			assertTrue(view[0] + texts(badgeRow), texts(badgeRow).contains("3"));

			tapRow(launcher, "Speakers");
			// The drawer places the speaker list in contentbox1 itself, while the other homes
			// start a SPEAKER_LIST activity for launcher 12.
			if (launcher instanceof LauncherDrawer) {
				assertTrue(((LauncherDrawer) launcher).getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof SpeakerListFragment);
			} else {
				Intent module = nextStarted(launcher);
				assertEquals(Navigation.SPEAKER_LIST, module.getStringExtra("clazz"));
				assertEquals("12", module.getStringExtra("launcherid"));
			}
			// The next openEvent starts from the home just built.
			from = launcher;
		}
	}

	@Test
	public void leftListShowsTheTilesAndOpensTheFirstModuleBesideThem() throws Exception {
		Intent home = AppRun.homeIntent(null);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LauncherListLeft.class);
		// Only the eventid extra of the home intent is carried over.
		i.putExtra("eventid", home.getStringExtra("eventid"));
		LauncherListLeft left = Robolectric.buildActivity(LauncherListLeft.class, i).setup().get();
		List<String> texts = texts(left);
		assertTrue(texts.toString(), texts.contains("Speakers") && texts.contains("Attendees"));
		// A module is already shown in contentbox1 beside the list before any tile is tapped.
		assertFalse(left.getSupportFragmentManager().findFragmentById(R.id.contentbox1) == null);
		tapRow(left, "Speakers");
		assertTrue(left.getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof SpeakerListFragment);
	}
}
