/*
 * Checks the DB helper's lookup, insert, update and delete calls against a launchers table. Before
 * every test the table is reset to three rows, two under event 5 and one with no event. The
 * lookups show that a selection string may end in a column name to which the given value is bound,
 * and that a null value is matched as IS NULL. TCObject rows leave null columns out.
 */
package com.melvovio.app.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.melvovio.app.utils.TCObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBTest {

    /**
     * Takes arguments as alternating column and value; an odd count throws on the last pair.
     */
    private static ContentValues row(String... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) cv.put(pairs[i], pairs[i + 1]);
        return cv;
    }

    @Before
    public void open() {
        DB.openDataBase(RuntimeEnvironment.getApplication());
        // Emptying launchers first keeps rows from other tests out of the counts.
        DB.remove("launchers", null, null);
        DB.insert("launchers", row("id", "1", "eventid", "5", "moduletypeid", "99", "title", "Form"));
        DB.insert("launchers", row("id", "2", "eventid", "5", "moduletypeid", "14", "title", "Attendees"));
        DB.insert("launchers", row("id", "3", "moduletypeid", "14", "title", "No event"));
    }

    @Test
    public void lookupsBindTheValueToTheLastColumnOfAPrefixAndMatchNullWithIsNull() {
        // The prefix ends in eventid, so 5 is bound to it, which selects the row with module type
        // 99 under event 5.
        assertEquals("Form", DB.getFirstObject("launchers", "moduletypeid = \"99\" AND eventid", "5").get("title"));
        assertEquals(2, DB.getSize("launchers", "moduletypeid", "14"));
        // A null value turns the trailing column into IS NULL, which finds only row 3.
        assertEquals("No event", DB.getFirstObject("launchers", "moduletypeid = '14' AND eventid", null).get("title"));
        assertEquals(1, DB.getSize("launchers", "eventid", null));
        // The fourth argument orders the rows; id +0 DESC sorts ids as numbers, highest first, so
        // row 3 comes back.
        assertEquals("3", DB.getFirstObject("launchers", "moduletypeid", "14", "id +0 DESC").get("id"));
        // no row gives an empty object, never null
        assertEquals(0, DB.getFirstObject("launchers", "id", "42").vars.size());
        assertTrue(DB.getListFromDb("launchers", "eventid = ? AND moduletypeid = ?", new String[] { "5", "14" }).size() == 1);
    }

    @Test
    public void insertRefusesADuplicateIdAndUpdateCountsRows() {
        // Row id 1 already exists, so insert returns -1.
        assertEquals(-1, DB.insert("launchers", row("id", "1", "title", "again")));
        assertEquals(0, DB.update("launchers", row("title", "x"), "id = '9'"));
        // Rows 1 and 2 both have event 5, so two rows change.
        assertEquals(2, DB.update("launchers", row("title", "y"), "eventid = ?", new String[] { "5" }));
        // getQueryFromDb also runs statements that return no rows
        DB.getQueryFromDb("DELETE FROM launchers WHERE eventid = '5'");
        // Only row 3 is left after the raw delete.
        assertEquals(1, DB.getSize("launchers"));
        DB.remove("launchers", "eventid", null);
        assertEquals(0, DB.getSize("launchers"));
    }

    @Test
    public void rowsLeaveNullColumnsOutSoHasMeansHasAValue() {
        TCObject o = DB.getFirstObject("launchers", "id", "3");
        assertTrue(o.has("title"));
        // Row 3's eventid is null in the database, so has is false and get returns null, or the
        // default when one is given.
        assertFalse(o.has("eventid"));
        assertNull(o.get("eventid"));
        assertEquals("", o.get("eventid", ""));
        o.vars.put("url", null);
        // A key put with a null value counts for has, yet get with a default still returns the
        // default.
        assertTrue(o.has("url"));
        assertEquals("none", o.get("url", "none"));
    }
}
