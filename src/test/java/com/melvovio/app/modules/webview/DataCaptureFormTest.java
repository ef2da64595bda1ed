package com.melvovio.app.modules.webview;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: an event with a data-capture form (module 99) shows it before its home screen. */
@RunWith(RobolectricTestRunner.class)
public class DataCaptureFormTest {
	@ClassRule
	public static StandInServer server = new StandInServer("stubs/server/data/datacapture-event.json");

	/** Its database (a static that outlives the test) holds this data file's event: later tests start without it. */
	@After
	public void closeDatabase() {
		DB.getDatabase().close();
	}

	@Test
	public void theFormComesFirstAndOnceSentTheHomeOpens() throws Exception {
		Activity form = start();
		assertEquals(form.getIntent().toString() + texts(form), Navigation.FORM, form.getIntent().getStringExtra("clazz"));
		assertTrue(texts(form).contains("Company *"));
		FormFragmentTest.type(form, "Company *", "Sample Bank");
		Intent home = tapAndGetNext(form, "Send");
		assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
		assertTrue(form.isFinishing());
		until(() -> server.server.rows("formsubmissions").contains("Sample Bank"));
		// completed: the next start goes straight to the home screen
		assertEquals(Launcher.class, start().getClass());
	}
}
