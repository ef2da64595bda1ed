/*
 * Hosts HELP_SCREEN and GENERAL_DETAIL in BaseActivity through the open helper and checks the
 * texts each screen shows. The class rule adds one localization, copied from the first, with the
 * key checkin_label_explain_wifi_title and the value "Use the wifi", which the check-in help must
 * show once.
 */
package com.melvovio.app.modules.help;

import static com.melvovio.app.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.melvovio.app.AppRun;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Job 11: help tips per screen (HelpFragment) and a static text page (GeneralDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndStaticPageTest {
	@ClassRule
	public static StandInServer server = new StandInServer(StandInServer.sample(data -> {
		// Copying the first localization keeps its other fields, and only key, value and
		// timestampupdated are replaced.
		JsonObject tip = data.getAsJsonArray("localizations").get(0).getAsJsonObject().deepCopy();
		tip.addProperty("key", "checkin_label_explain_wifi_title");
		tip.addProperty("value", "Use the wifi");
		tip.addProperty("timestampupdated", "2017-10-03 10:00:00");
		data.getAsJsonArray("localizations").add(tip);
	}));

	/**
	 * Extras after clazz come in key, value pairs; an odd count would throw at args[k + 1].
	 */
	private static BaseActivity open(String clazz, String... args) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class);
		i.putExtra("clazz", clazz);
		i.putExtra("title", "Help");
		// Every screen gets the title "Help", whatever clazz it hosts.
		for (int k = 0; k < args.length; k += 2) i.putExtra(args[k], args[k + 1]);
		return Robolectric.buildActivity(BaseActivity.class, i).setup().get();
	}

	@Test
	public void helpShowsTheTipsOfItsScreen() throws Exception {
		// The home intent is prepared first, and its result is not used.
		AppRun.homeIntent(null);
		List<String> checkin = texts(open(Navigation.HELP_SCREEN, "screen", "checkin"));
		assertTrue(checkin.toString(), checkin.contains("Use the wifi") && checkin.contains("Type the code"));
		// The added tip must appear exactly once among the check-in tips.
		assertEquals(1, Collections.frequency(checkin, "Use the wifi"));
		// Ask-a-question roles: a moderator gets 7 tips, a speaker 3, other screens none.
		List<String> moderator = texts(open(Navigation.HELP_SCREEN, "screen", "moderator"));
		List<String> speaker = texts(open(Navigation.HELP_SCREEN, "screen", "speaker"));
		List<String> other = texts(open(Navigation.HELP_SCREEN, "screen", "other"));
		// Tips are counted by difference from a screen that has none, at two texts per tip: 7 tips
		// give 14 more texts than "other", and 3 tips give 6 more.
		assertEquals(moderator.toString(), 2 * 7, moderator.size() - other.size());
		assertEquals(speaker.toString(), 2 * 3, speaker.size() - other.size());
	}

	@Test
	public void staticPageShowsItsNameAndText() {
		List<String> page = texts(open(Navigation.GENERAL_DETAIL, "name", "Venue rules", "description", "No smoking inside."));
		// The name is shown upper-cased, so "Venue rules" reads "VENUE RULES".
		assertTrue(page.toString(), page.contains("VENUE RULES") && page.contains("No smoking inside."));
		List<String> bare = texts(open(Navigation.GENERAL_DETAIL, "description", "Only text."));
		// Without a name extra, only the description is shown.
		assertTrue(bare.toString(), bare.contains("Only text.") && !bare.contains("VENUE RULES"));
	}
}
