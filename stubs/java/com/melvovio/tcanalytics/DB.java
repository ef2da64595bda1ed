package com.melvovio.tcanalytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the maker's analytics library (com.melvovio.tcanalytics): its own small database,
 * apart from the app's. It keeps the settings (app id, bundle id, session) and the logged hits
 * locally; nothing is sent anywhere.
 */
public class DB extends SQLiteOpenHelper {

	private static DB instance;

	private DB(Context context) {
		super(context.getApplicationContext(), "tcanalytics.db", null, 1);
	}

	static synchronized SQLiteDatabase get(Context context) {
		if (instance == null) instance = new DB(context);
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, appid TEXT, bundleid TEXT, "
				+ "session TEXT, path TEXT, value TEXT, eventid TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The app id that every later hit is recorded under. */
	public static void setTapcreatorAppid(Context context, String appid) {
		setSetting(context, "appid", appid);
	}

	static void setSetting(Context context, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		get(context).insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	static String getSetting(Context context, String key) {
		Cursor c = get(context).rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{key});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
