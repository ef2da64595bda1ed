package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.TCObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database, whose tables VersionHelper defines. All access goes through
 * one shared connection. SQLiteDatabase serialises the threads itself: while a background
 * transaction runs, other threads wait for its end (a lock of ours would deadlock with it).
 *
 * The "col" argument of the lookups may be a SQL prefix that ends in a column, e.g.
 * "moduletypeid = \"99\" AND eventid"; the value is bound to that last column, and a null value
 * is matched with IS NULL.
 */
public class DB {
	static final String NAME = "app.db";
	static final int VERSION = 1;

	private static SQLiteDatabase db;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			VersionHelper.createTables(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			VersionHelper.createTables(db);
			VersionHelper.updateTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static Context owner;

	/** One database per application (a test host makes a new application, with new files, per test). */
	public static synchronized void openDataBase(Context context) {
		if (db == null || !db.isOpen() || owner != context.getApplicationContext()) {
			owner = context.getApplicationContext();
			db = new Helper(owner).getWritableDatabase();
		}
	}

	public static SQLiteDatabase getDatabase() {
		return db;
	}

	private static String where(String col, String val) {
		return col == null ? null : col + (val == null ? " IS NULL" : " = ?");
	}

	private static String[] args(String col, String val) {
		return col == null || val == null ? null : new String[] { val };
	}

	public static TCObject getFirstObject(String table) {
		return getFirstObject(table, null, null, null);
	}

	public static TCObject getFirstObject(String table, String orderBy) {
		return getFirstObject(table, null, null, orderBy);
	}

	public static TCObject getFirstObject(String table, String col, String val) {
		return getFirstObject(table, col, val, null);
	}

	public static TCObject getFirstObject(String table, String col, String val, String orderBy) {
		List<TCObject> list = getListFromDb(false, table, null, where(col, val), args(col, val), null, null, orderBy, "1");
		return list.isEmpty() ? new TCObject() : list.get(0);
	}

	public static int getSize(String table) {
		return getSize(table, null, null);
	}

	public static int getSize(String table, String col, String val) {
		String sql = "SELECT COUNT(*) FROM " + table + (col == null ? "" : " WHERE " + where(col, val));
		Cursor c = db.rawQuery(sql, args(col, val));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public static List<TCObject> getListFromDb(String table) {
		return getListFromDb(table, null, null, null);
	}

	public static List<TCObject> getListFromDb(String table, String orderBy) {
		return getListFromDb(table, null, null, orderBy);
	}

	public static List<TCObject> getListFromDb(String table, String col, String val) {
		return getListFromDb(table, col, val, null);
	}

	public static List<TCObject> getListFromDb(String table, String col, String val, String orderBy) {
		return getListFromDb(false, table, null, where(col, val), args(col, val), null, null, orderBy, null);
	}

	public static List<TCObject> getListFromDb(String table, String where, String[] args) {
		return getListFromDb(false, table, null, where, args, null, null, null, null);
	}

	public static List<TCObject> getListFromDb(boolean distinct, String table, String[] columns, String where,
			String[] args, String groupBy, String having, String orderBy, String limit) {
		return toList(db.query(distinct, table, columns, where, args, groupBy, having, orderBy, limit));
	}

	/** Runs any statement with its ? values bound to args; rows it returns come back in cursor order. */
	public static List<TCObject> getQueryFromDb(String sql, String... args) {
		return toList(db.rawQuery(sql, args));
	}

	private static List<TCObject> toList(Cursor c) {
		List<TCObject> list = new ArrayList<TCObject>();
		try {
			while (c.moveToNext()) {
				list.add(new TCObject(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** The new row's id, or -1 on any error (a duplicate id included). */
	public static long insert(String table, ContentValues cv) {
		return db.insert(table, null, cv);
	}

	public static int update(String table, ContentValues cv) {
		return update(table, cv, null, null);
	}

	public static int update(String table, ContentValues cv, String where) {
		return update(table, cv, where, null);
	}

	public static int update(String table, ContentValues cv, String where, String[] args) {
		return db.update(table, cv, where, args);
	}

	/** remove(t, null, null) empties the table. */
	public static void remove(String table, String col, String val) {
		db.delete(table, where(col, val), args(col, val));
	}

	public static void removeFromDB(String table, String where, String[] args) {
		db.delete(table, where, args);
	}

	public static void beginTransaction() {
		db.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public static void endTransaction() {
		db.endTransaction();
	}

	public static void logout() {
		VersionHelper.logout(db);
	}
}
