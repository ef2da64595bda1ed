package com.melvovio.app;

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

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Test steps shared by the home-screen tests: the app's start, waiting, reading and tapping the screen. */
public class HomeRun {

	/** A copy of the sample data file, changed by edit, in a temporary file; its path. */
	public static String sample(Consumer<JsonObject> edit) {
		try {
			JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data/sample-event.json")), StandardCharsets.UTF_8)).getAsJsonObject();
			edit.accept(data);
			File f = File.createTempFile("sample-", ".json");
			f.deleteOnExit();
			Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
			return f.getPath();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The rows of a table of the sample data. */
	public static JsonArray rows(JsonObject data, String table) {
		return data.getAsJsonObject("tables").getAsJsonArray(table);
	}

	/** Starts the app as the platform does (Splash, its UpdateService) and returns the screen it opens. */
	public static Intent start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// The connection is static: one left open by an earlier test still points at that test's files.
		if (!app.getDatabasePath("app.db").exists()) {
			if (DB.getDatabase() != null) DB.getDatabase().close();
			DB.openDataBase(app);
		}
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(com.melvovio.app.service.UpdateService.class, service).create().startCommand(0, 1);
		Intent home = nextStarted(splash);
		settle();
		while (shadowOf(splash).getNextStartedActivity() != null) ;
		return home;
	}

	/** Logs the demo user in as the login screens do. */
	public static void login() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UserModule.handleResponse(app, UserModule.getLoginResponse(app, "demo@example.com", "demo1234"));
	}

	/** Runs the main looper until the condition holds, or fails after 30 s. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = condition.call();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	public static Intent nextStarted(final Activity a) throws Exception {
		return waitFor(() -> shadowOf(a).getNextStartedActivity());
	}

	/** The texts of the visible TextViews under the view. */
	public static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		collect(v, texts);
		return texts;
	}

	/** Runs the main looper for 100 ms of clock time, so that posted layout passes are done. */
	public static void settle() {
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	public static List<String> texts(Activity a) {
		settle();
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** The visible TextView showing the text, or null. */
	public static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** Taps the list or grid row that shows the text. */
	public static void tapRow(Activity a, String text) {
		settle();
		View row = find(a.getWindow().getDecorView(), text);
		if (row == null) throw new AssertionError("no row " + text + " in " + texts(a));
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int pos = list.getPositionForView(row);
		if (row.hasOnClickListeners()) row.performClick();
		else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
