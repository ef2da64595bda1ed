package com.melvovio.tcanalytics;

import android.content.ContentValues;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the maker's analytics library (com.melvovio.tcanalytics.TCAnalytics): sessions and
 * page/click hits are recorded in the library's local database (see DB), one row per hit.
 */
public class TCAnalytics {

	/** Starts a new session for the app with this bundle id; later hits carry its id. */
	public static void startSession(Context context, String bundleId) {
		DB.setSetting(context, "bundleid", bundleId);
		DB.setSetting(context, "session", UUID.randomUUID().toString());
		log(context, "/session/start", "", null);
	}

	/** Records one hit: a logging path (e.g. an item's loggingpath + "/view"), a value and the event. */
	public static void log(Context context, String path, String value, String eventid) {
		ContentValues cv = new ContentValues();
		cv.put("appid", DB.getSetting(context, "appid"));
		cv.put("bundleid", DB.getSetting(context, "bundleid"));
		cv.put("session", DB.getSetting(context, "session"));
		cv.put("path", path);
		cv.put("value", value);
		cv.put("eventid", eventid);
		cv.put("time", System.currentTimeMillis());
		DB.get(context).insert("log", null, cv);
	}
}
