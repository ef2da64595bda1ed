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
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.melvovio.app.AppRun;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.conferencebag.PersonalProgramFragment;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.LauncherListLeft;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: a private module's tile asks for a login first (on every home kind); wrong credentials get an alert, good ones open the module. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ModuleLoginTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	/** Types the demo user's login and the password into the dialog and presses OK. */
	static void submit(LoginDialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.login)).setText("demo@example.com");
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		// Pressing OK starts the login attempt; callers then wait for its result instead of
		// asserting at once.
		dialog.findViewById(R.id.ok).performClick();
	}

	@Test
	public void privateTileAsksForLoginThenOpensTheModule() throws Exception {
		Launcher home = AppRun.home();
		tapRow(home, "My program");
		// No started activity shows the tap was held back for the login.
		assertNull(shadowOf(home).getNextStartedActivity());
		final LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		submit(dialog, "wrong");
		// ProgressDialog is a subclass of AlertDialog, so the lambda gives null while the latest
		// alert is the login's progress dialog; this keeps a progress indicator from being taken
		// for the failure alert.
		AlertDialog alert = until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(home.getString(R.string.login_failed), shadowOf(alert).getMessage().toString());
		// After a failure the dialog stays open, which is why the same dialog object is reused for
		// the good password below.
		assertTrue(dialog.isShowing());
		assertFalse(UserModule.isLoggedIn(home));

		submit(dialog, "demo1234");
		android.content.Intent module = AppRun.nextStarted(home);
		assertEquals(Navigation.PERSONAL_PROGRAM, module.getStringExtra("clazz"));
		assertEquals("501", UserModule.getUserId(home));
		// A successful login closes the dialog as well as starting the module.
		assertFalse(dialog.isShowing());

		// Logged in, the tile opens the module at once.
		tapRow(home, "My program");
		assertEquals(Navigation.PERSONAL_PROGRAM, AppRun.nextStarted(home).getStringExtra("clazz"));
	}

	@Test
	public void privateTileAsksForLoginOnTheListLeftListAndDrawerHomes() throws Exception {
		// Each home is built from a copy of this one intent with only its class swapped, so all
		// three homes get the same extras.
		Intent start = AppRun.homeIntent(null);
		for (Class<?> kind : new Class<?>[]{LauncherList.class, LauncherListLeft.class, LauncherDrawer.class}) {
			FragmentActivity home = (FragmentActivity) AppRun.show(new Intent(start).setClass(RuntimeEnvironment.getApplication(), kind));
			// On the drawer home the rows sit inside the drawer, so it is opened first, without
			// animation (false), before the tap.
			if (home instanceof LauncherDrawer)
				((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(home.findViewById(R.id.drawer), false);
			tapRow(home, "My program");
			assertNull(kind.getName(), shadowOf(home).getNextStartedActivity());
			// These homes can show a module in the contentbox1 fragment slot instead of starting
			// an activity, so that slot is checked too.
			assertFalse(kind.getName(), home.getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof PersonalProgramFragment);
			LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
			// The alert from the previous home kind stays the latest one; it is remembered so the
			// wait below needs a new alert.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			submit(dialog, "wrong");
			// The lambda gives true only for a new alert that is not a progress dialog, so the
			// loop moves on once this home's failure has been shown.
			until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog || ShadowAlertDialog.getLatestAlertDialog() == before ? null : true);
			assertTrue(dialog.isShowing());
			assertFalse(UserModule.isLoggedIn(home));
		}
	}
}
