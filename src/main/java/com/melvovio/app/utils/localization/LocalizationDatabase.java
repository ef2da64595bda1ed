package com.melvovio.app.utils.localization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The translations' own database, with one table, Localizations. */
public class LocalizationDatabase extends SQLiteOpenHelper {
	private static LocalizationDatabase instance;
	private static Context owner;

	/** One per application (a test host makes a new application, with new files, per test). */
	public static synchronized LocalizationDatabase getInstance(Context context) {
		if (instance == null || owner != context.getApplicationContext()) {
			owner = context.getApplicationContext();
			instance = new LocalizationDatabase(owner);
		}
		return instance;
	}

	private LocalizationDatabase(Context context) {
		super(context, "localization.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Localizations (event_id TEXT, language_id TEXT, key TEXT, value TEXT, timestampupdated TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor rawQuery(String sql, String[] args) {
		return getReadableDatabase().rawQuery(sql, args);
	}

	/** Updates the rows that match, else inserts the values. */
	public synchronized void insertOrUpdate(String table, ContentValues cv, String where, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		if (db.update(table, cv, where, args) == 0) db.insert(table, null, cv);
	}
}
