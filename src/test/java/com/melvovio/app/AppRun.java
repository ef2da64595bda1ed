package com.melvovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the app as a user does: start, log in, tap and read what the screen shows, wait for the answers. */
public class AppRun {

	/** Splash (with the intent, or as the launcher starts it when null) -> UpdateService (against the stand-in) -> the screen it opens. */
	public static Intent homeIntent(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// The connection is static: one left open by an earlier test still points at that test's files; a restart within a test keeps it.
		if (!app.getDatabasePath("app.db").exists()) {
			if (DB.getDatabase() != null) DB.getDatabase().close();
			DB.openDataBase(app);
		}
		Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
		Intent service;
		do service = shadowOf(app).getNextStartedService(); // GCM registration may start its service too
		while (!service.getComponent().getClassName().equals(UpdateService.class.getName()));
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		Intent home = nextStarted(splash);
		settle();
		while (shadowOf(splash).getNextStartedActivity() != null) ;
		return home;
	}

	/** The app started as the launcher does; the first screen it opens, shown. */
	public static Activity start() throws Exception {
		return show(homeIntent(null));
	}

	/** The event's home screen, the app started as the launcher does. */
	public static Launcher home() throws Exception {
		return (Launcher) start();
	}

	/** Logs the demo user in through the user module, against the stand-in. */
	public static void login() throws Exception {
		login("demo@example.com", "demo1234");
	}

	/** Logs the user in through the user module, against the stand-in. */
	public static void login(String user, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(UserModule.handleResponse(app, UserModule.getLoginResponse(app, user, password)));
	}

	/** Starts the activity an intent names, as the platform does. */
	public static Activity show(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		idle();
		return a;
	}

	/** The intent of the activity the given one starts next (waits for it). */
	public static Intent nextStarted(Activity a) throws Exception {
		return until(() -> shadowOf(a).getNextStartedActivity());
	}

	/** The screen the activity starts next, shown. */
	public static FragmentActivity next(Activity from) throws Exception {
		return (FragmentActivity) show(nextStarted(from));
	}

	/** Hands the result of a screen, once it closes, to the screen that started it for a result. */
	public static void handBack(Activity from, Activity to) throws Exception {
		until(from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/** A camera preview frame (NV21, side x side) showing the QR code of the text, or blank for null. */
	public static byte[] cameraFrame(String text, int side) throws Exception {
		byte[] f = new byte[side * side * 3 / 2];
		java.util.Arrays.fill(f, (byte) 255);
		if (text == null) return f;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (m.get(x, y)) f[y * side + x] = 0;
		return f;
	}

	/** Taps the view showing the text (its clickable ancestor, or its row in a list), swiping a paged home on until it shows. */
	public static void tap(Activity act, String text) throws Exception {
		tap(act, text, false);
	}

	/** Taps the list or grid row that shows the text (the row itself rather than a clickable view in it). */
	public static void tapRow(Activity act, String text) throws Exception {
		settle();
		tap(act, text, true);
	}

	private static void tap(Activity act, String text, boolean row) throws Exception {
		View v = until(() -> {
			ViewPager pager = act.findViewById(R.id.viewerpager);
			TextView t = find(act.getWindow().getDecorView(), text);
			if (t == null && pager != null) pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount(), false);
			return t;
		});
		while (!(v.getParent() instanceof AdapterView) && (row || !v.hasOnClickListeners())) v = (View) v.getParent();
		if (v.hasOnClickListeners()) v.performClick();
		else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		}
		idle();
	}

	/** Taps the text and returns the intent of the screen it starts. */
	public static Intent tapAndGetNext(Activity act, String text) throws Exception {
		tap(act, text);
		return nextStarted(act);
	}

	/** The screen's options menu as the activity builds it. */
	public static RoboMenu menu(FragmentActivity act) {
		RoboMenu menu = new RoboMenu(act);
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Selects the options menu item, as a tap on it does. */
	public static void select(FragmentActivity act, MenuItem item) {
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Types into the screen's search action; submit = the keyboard's search key. */
	public static void search(RoboMenu menu, String text, boolean submit) {
		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery(text, submit);
	}

	/** Runs the main looper (with short sleeps for threads and the server) until the condition gives a non-null, non-false value (at most 30 s). */
	public static <T> T until(Callable<T> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			idle();
			T t = condition.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Runs what the main looper has due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for 300 ms of clock time, so that posted layout passes are done. */
	public static void settle() {
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The first visible TextView showing the text (trimmed). */
	public static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** The texts of the visible TextViews under the view, in view order. */
	public static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return texts;
		if (v instanceof TextView && ((TextView) v).length() > 0) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/** The visible texts of the screen, once its posted layout passes are done. */
	public static List<String> texts(Activity act) {
		settle();
		return texts(act.getWindow().getDecorView());
	}
}
