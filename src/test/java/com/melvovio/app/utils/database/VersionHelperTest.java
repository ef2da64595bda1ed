package com.melvovio.app.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionHelperTest {
    private SQLiteDatabase db;

    @Before
    public void open() {
        // A null path makes create() return an in-memory database.
        db = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        db.close();
    }

    private List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            // Each entry joins a column name and its declared type with a space, for example appid
            // VARCHAR.
            names.add(c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("type")));
        }
        c.close();
        return names;
    }

    @Test
    public void createsEveryTableWithCommonColumnsAndKeepsMetavaluesKey() {
        VersionHelper.createTables(db);
        // Every table listed in VersionHelper.tables must have appid and loggingpath columns.
        for (String table : VersionHelper.tables.keySet()) {
            List<String> cols = columns(table);
            assertTrue(table, cols.contains("appid VARCHAR") && cols.contains("loggingpath VARCHAR"));
        }
        assertTrue(columns("LeaderBoard").contains("Position INTEGER"));
        db.execSQL("INSERT INTO metavalues (parentType, parentId, metaId, value) VALUES ('s','1','m','a')");
        // The second insert has the same parentType, parentId and metaId, and it replaces the
        // first row instead of adding one, so the count stays at 1.
        db.execSQL("INSERT OR REPLACE INTO metavalues (parentType, parentId, metaId, value) VALUES ('s','1','m','b')");
        Cursor c = db.rawQuery("SELECT value FROM metavalues", null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void updateAddsMissingColumnsAndLogoutKeepsAppearance() {
        // An app table with few columns already exists before createTables; after updateTables it
        // also has launcherview TEXT.
        db.execSQL("CREATE TABLE app (id PRIMARY KEY, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR)");
        VersionHelper.createTables(db);
        VersionHelper.updateTables(db);
        assertTrue(columns("app").contains("launcherview TEXT"));

        db.execSQL("INSERT INTO appearance (id, value) VALUES ('1','x')");
        db.execSQL("INSERT INTO app (id, name) VALUES ('1','x')");
        // logout empties app but keeps the appearance rows.
        VersionHelper.logout(db);
        assertEquals(1, count("appearance"));
        assertEquals(0, count("app"));
    }

    private int count(String table) {
        // count(*) comes back as a single row whose first column holds the number.
        Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
