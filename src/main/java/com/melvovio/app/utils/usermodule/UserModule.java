/*
 * Keeps the logged-in user's credentials and the settings the server returns, in one
 * SharedPreferences store per app id, mirrored into a store per event. getLoginResponse sends a
 * signed login request and keeps the login and password as soon as any response arrives.
 * handleResponse then parses that response, copies every settings value into both stores and sets
 * stayloggedin. isLoggedIn needs stayloggedin and a userid that is neither empty nor "0". logout
 * clears only the app store, so values mirrored into event stores remain.
 */
package com.melvovio.app.utils.usermodule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The logged-in user: credentials and the ids the server gave at login (app preferences), the
 * same ids per event (event preferences).
 */
public class UserModule {
	/**
	 * Used in both hashing steps, here and in getLoginResponse, so changing it changes every hash
	 * the server has to match.
	 */
	static final String SALT = "SALT_PLACEHOLDER";

	public static SharedPreferences getAppUserModulePreferences(Context c) {
		// Mode 0 is Context.MODE_PRIVATE; including App.id in the name gives each app id its own
		// store.
		return c.getSharedPreferences("usermodule" + App.id, 0);
	}

	public static SharedPreferences getEventUserModulePreferences(Context c, String eventid) {
		// Same prefix plus "_" and the event id, so each event keeps a separate copy of the
		// settings.
		return c.getSharedPreferences("usermodule" + App.id + "_" + eventid, 0);
	}

	private static String pref(Context c, String key) {
		return getAppUserModulePreferences(c).getString(key, null);
	}

	/** md5(login + timestamp + md5(password + salt) + salt), as the server checks it. */
	public static String getHash(Context c, long timestamp) {
		// With nothing stored, pref returns null and Java string concatenation hashes the text
		// "null".
		String passhash = Converter.md5(pref(c, "password") + SALT);
		return Converter.md5(pref(c, "login") + timestamp + passhash + SALT);
	}

	/** Sends the credentials; the server's answer, or null without one. */
	public static String getLoginResponse(Context c, String login, String password) {
		// Whole seconds since the epoch, e.g. 12345678 ms gives 12345; the same value is sent and
		// hashed so the server can recompute the hash.
		long curtime = System.currentTimeMillis() / 1000;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", App.id));
		params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
		params.add(new BasicNameValuePair("login", login));
		params.add(new BasicNameValuePair("currenttimestamp", String.valueOf(curtime)));
		String passhash = Converter.md5(password + SALT);
		// Same formula as getHash, but using the password just entered rather than the stored one.
		params.add(new BasicNameValuePair("hash", Converter.md5(login + curtime + passhash + SALT)));
		String response = Internet.request("login", params, c);
		if (response != null) {
			// commit writes synchronously; a refused login also arrives as a response, so the
			// credentials are stored before handleResponse decides.
			getAppUserModulePreferences(c).edit().putString("login", login).putString("password", password).commit();
		}
		return response;
	}

	/**
	 * Reads {"message": "...", "settings": {userid, attendeeid, ...}}; a message with "NOT OK" is a
	 * refusal. On success the settings are stored and true is returned.
	 */
	public static boolean handleResponse(Context c, String response) throws JSONException {
		// A missing answer is reported the same way as unparsable JSON, so callers need only one
		// error path.
		if (response == null) throw new JSONException("no response");
		JSONObject json = new JSONObject(response);
		// optString gives "" when there is no message, so a missing message is not treated as a
		// refusal.
		if (json.optString("message").contains("NOT OK")) return false;
		// Throws JSONException when "settings" is absent, before anything is written.
		JSONObject settings = json.getJSONObject("settings");
		SharedPreferences.Editor app = getAppUserModulePreferences(c).edit().putBoolean("stayloggedin", true);
		String eventid = Event.getInstance().getId();
		// Without a current event id, only the app store is written.
		SharedPreferences.Editor event = eventid == null ? null : getEventUserModulePreferences(c, eventid).edit();
		for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String key = keys.next();
			// A JSON null is stored as a null string, which SharedPreferences treats as removing
			// the key.
			String value = settings.isNull(key) ? null : settings.getString(key);
			app.putString(key, value);
			if (event != null) event.putString(key, value);
		}
		app.commit();
		if (event != null) event.commit();
		return true;
	}

	/** True when the launcher is private and the user still has to log in. */
	public static boolean doLogin(Context c, String launcherid) {
		// Any capitalisation of "private" counts; every other value lets the launcher open without
		// login.
		String permissions = DB.getFirstObject("launchers", "id", launcherid).get("permissions", "");
		return permissions.equalsIgnoreCase("private") && !isLoggedIn(c);
	}

	public static void login(Activity act, Fragment caller, String launcherid, String title) {
		new LoginDialog(act, caller, launcherid, title).show();
	}

	public static void logout(Context c) {
		// Only the app store is cleared; the event stores written by handleResponse keep their
		// values.
		getAppUserModulePreferences(c).edit().putBoolean("stayloggedin", false).remove("login").remove("password")
				.remove("userid").remove("attendeeid").remove("leadformid").remove("externaluserid")
				.remove("role").remove("userregistrantid").commit();
	}

	public static boolean isLoggedIn(Context c) {
		String userid = getUserId(c);
		// A userid of "0" counts as not logged in, just like a missing one.
		return getAppUserModulePreferences(c).getBoolean("stayloggedin", false) && userid != null
				&& !userid.isEmpty() && !userid.equals("0");
	}

	/** The user's registrant row, empty when there is none. */
	public static TCObject getRegistrant(Context c) {
		String id = getUserRegistrantId(c);
		// Without a registrant id, no query runs and an empty object is returned.
		return id == null ? new TCObject() : DB.getFirstObject("registrant", "id", id);
	}

	public static String getAttendeeProperty(Context c, String column) {
		String id = getAttendeeId(c);
		return id == null ? null : DB.getFirstObject("attendees", "id", id).get(column);
	}

	public static String getUserId(Context c) {
		return pref(c, "userid");
	}

	public static String getAttendeeId(Context c) {
		return pref(c, "attendeeid");
	}

	public static String getExternalUserId(Context c) {
		return pref(c, "externaluserid");
	}

	public static Long getExternalUserIdInLong(Context c) {
		try {
			// Long.valueOf throws NumberFormatException for null as well as for non-numeric text,
			// so both cases return null.
			return Long.valueOf(getExternalUserId(c));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String getUserName(Context c) {
		return pref(c, "login");
	}

	public static String getPermissions(Context c) {
		// Unlike the other getters, this one defaults to "" rather than null.
		return getAppUserModulePreferences(c).getString("permissions", "");
	}

	public static String getUserRegistrantId(Context c) {
		return pref(c, "userregistrantid");
	}
}
