package com.melvovio.app.modules.conferencebag;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 19: the personal program from its home tile, synced with persprog/get. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PersonalProgramFragmentTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void showsTheUsersSessionsWithThePendingRequestFirst() throws Exception {
		Activity home = start();
		login();
		android.content.Intent next = tapAndGetNext(home, "My program");
		assertEquals(Navigation.PERSONAL_PROGRAM, next.getStringExtra("clazz"));
		Activity program = show(next);
		List<String> texts = until(() -> texts(program).contains("Opening keynote") ? texts(program) : null);
		int header = texts.indexOf("Pending requests"), meeting = texts.indexOf("Meeting: partnership"), keynote = texts.indexOf("Opening keynote");
		assertTrue(texts.toString(), header >= 0 && header < meeting && meeting < keynote);
		assertEquals("Pending", texts.get(meeting + 2));
		// the keynote: its times, its speaker and (registration required, user registered) its tag
		assertEquals("09:00 - 10:00", texts.get(keynote + 1));
		assertEquals("Sam Speaker", texts.get(keynote + 2));
		assertEquals("Registered", texts.get(keynote + 3));
		// the day's header (day/month/year) between the pending request and the keynote; sessions not in the program are absent
		assertEquals("14:00 - 14:30", texts.get(meeting + 1));
		assertEquals("14/11/2017", texts.get(keynote - 1));
		assertTrue(texts.toString(), keynote - meeting == 4 && !texts.contains("Networking lunch"));
	}
}
