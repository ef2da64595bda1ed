package com.melvovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the app as a user does: start, log in, tap what the screen shows, wait for the answers. */
public class AppRun {

	/** Splash -> UpdateService (against the stand-in) -> the first screen it opens, shown. */
	public static Activity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh install: the database a previous test left open (a static) is closed, so this run opens its own.
		if (DB.getDatabase() != null) DB.getDatabase().close();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		return show(StartTest.nextStarted(splash));
	}

	/** Logs in through the user module against the stand-in (demo user). */
	public static void login() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(UserModule.handleResponse(app, UserModule.getLoginResponse(app, "demo@example.com", "demo1234")));
	}

	/** Starts the activity an intent names, as the platform does. */
	@SuppressWarnings("unchecked")
	public static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	/** Taps the view showing the text (its clickable ancestor, or its row in a list). */
	public static void tap(Activity act, String text) throws Exception {
		View v = until(() -> find(act.getWindow().getDecorView(), text));
		while (v != null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				break;
			}
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		idle();
	}

	/** Taps the text and returns the screen it starts. */
	public static Intent tapAndGetNext(Activity act, String text) throws Exception {
		tap(act, text);
		return until(() -> shadowOf(act).getNextStartedActivity());
	}

	/** Runs the main looper until the condition gives a non-null, non-false value (at most 20 s). */
	public static <T> T until(Callable<T> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			T t = condition.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first visible TextView with exactly this text. */
	public static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** The visible texts of the screen, in view order. */
	public static List<String> texts(Activity act) {
		List<String> texts = new ArrayList<>();
		StartTest.collectTexts(act.getWindow().getDecorView(), texts);
		return texts;
	}
}
