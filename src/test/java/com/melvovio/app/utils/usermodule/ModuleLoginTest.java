package com.melvovio.app.utils.usermodule;

import static com.melvovio.app.AppRun.tapRow;
import static com.melvovio.app.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: a private module's tile asks for a login first; wrong credentials get an alert, good ones open the module. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ModuleLoginTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void privateTileAsksForLoginThenOpensTheModule() throws Exception {
		Launcher home = AppRun.home();
		tapRow(home, "My program");
		assertNull(shadowOf(home).getNextStartedActivity());
		final LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.login)).setText("demo@example.com");
		((EditText) dialog.findViewById(R.id.password)).setText("wrong");
		dialog.findViewById(R.id.ok).performClick();
		AlertDialog alert = until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(home.getString(R.string.login_failed), shadowOf(alert).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertFalse(UserModule.isLoggedIn(home));

		((EditText) dialog.findViewById(R.id.password)).setText("demo1234");
		dialog.findViewById(R.id.ok).performClick();
		android.content.Intent module = AppRun.nextStarted(home);
		assertEquals(Navigation.PERSONAL_PROGRAM, module.getStringExtra("clazz"));
		assertEquals("501", UserModule.getUserId(home));
		assertFalse(dialog.isShowing());

		// Logged in, the tile opens the module at once.
		tapRow(home, "My program");
		assertEquals(Navigation.PERSONAL_PROGRAM, AppRun.nextStarted(home).getStringExtra("clazz"));
	}
}
