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
		// the keynote: its speaker and (registration required, user registered) its tag
		assertEquals("Sam Speaker", texts.get(keynote + 2));
		assertEquals("session_label_registered", texts.get(keynote + 3));
		// a date header between the pending request and the keynote; sessions not in the program are absent
		assertTrue(texts.toString(), keynote - meeting == 4 && !texts.contains("Networking lunch"));
	}
}
