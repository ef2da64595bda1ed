/*
 * Feeds hand-written JSON replies to AppParser and checks both what lands in the DB tables and
 * which Action each reply returns. json() swaps single quotes for double quotes so the replies can
 * be written inline. open() opens the database and builds a fresh parser before each test. Each
 * test then calls the parser several times in order, and every step depends on the rows the step
 * before left.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvovio.app.utils.database.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppParserTest {
    private AppParser parser;

    /**
     * Every single quote becomes a double quote, so these values cannot contain an apostrophe. The
     * bytes use the platform charset.
     */
    private static InputStream json(String s) {
        return new ByteArrayInputStream(s.replace('\'', '"').getBytes());
    }

    @Before
    public void open() {
        DB.openDataBase(RuntimeEnvironment.getApplication());
        parser = new AppParser(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getAppReplacesTheAppTablesAndReadsTheLoginGateLast() {
        // The nested unknown field is no column of app, yet the app row is still stored, as the
        // next check shows.
        assertEquals(AppParser.Action.Continue, parser.parseGetApp(json("{'timestamp':'1','app':[{'id':'600000078','apptypeid':'3','name':'A','unknown':{'x':1}}],"
                + "'events':[{'id':'5','name':'E1','order':'2'},{'id':'6','name':'E2'}],'appearance':[{'id':'1','controlname':'textcolor','value':'#000000','type':'color'}]}")));
        assertEquals("3", DB.getFirstObject("app", "id", App.id).get("apptypeid"));
        // The reply's order field is read back under order_value.
        assertEquals("2", DB.getFirstObject("events", "id", "5").get("order_value"));

        // a changed app resends its tables: the old rows go, those of other tables stay
        assertEquals(AppParser.Action.LoginText, parser.parseGetApp(json("{'events':[{'id':'6','name':'E2'}],'message':'NOT OK'}")));
        assertEquals(1, DB.getSize("events"));
        assertEquals(0, DB.getSize("app"));

        // nothing new keeps everything
        parser.parseGetApp(json("{'timestamp':'2'}"));
        // A reply with only a timestamp leaves events at one row.
        assertEquals(1, DB.getSize("events"));

        // the login gate first: the tables after it are stored too
        assertEquals(AppParser.Action.LoginPincode, parser.parseGetApp(json("{'message':'NOT OK','settings':{'pincodes':'1'},'events':[{'id':'7','name':'E3'},{'id':'8','name':'E4'}]}")));
        assertEquals(2, DB.getSize("events"));
    }

    @Test
    public void getEventStoresRowsUnderTheRequestedEventAndReportsNoAccess() {
        // Sessions are cleared so the size checks count only rows from these replies.
        DB.remove("sessions", null, null);
        parser.parseGetEvent(json("{'sessions':[{'id':'s1','eventid':'99','name':'Talk','meeting':'0'}],"
                + "'registrants':[{'id':'r1','firstname':'Ann'}],'launchers':[{'id':'l1','title':'Speakers','moduletypeid':'40'}]}"), "5");
        // The session's own eventid of 99 is stored as the event id passed in, 5.
        assertEquals("5", DB.getFirstObject("sessions", "id", "s1").get("eventid"));
        assertEquals("Ann", DB.getFirstObject("registrant", "id", "r1").get("firstname"));

        parser.parseGetEvent(json("{'sessions':[{'id':'s2','name':'Other','meeting':'0'}]}"), "5");
        // A second reply for the same event replaces its sessions, which drops s1.
        assertEquals(0, DB.getSize("sessions", "id", "s1"));
        // a reply cut off midway keeps what is stored
        parser.parseGetEvent(json("{'sessions':[{'id':'s3','name':'Cut','meeting':'0'}],'registrants':[{'id':"), "5");
        // The truncated reply stores nothing, so s2 stays and s3 is not added.
        assertEquals(1, DB.getSize("sessions", "id", "s2"));
        assertEquals(0, DB.getSize("sessions", "id", "s3"));
        // An error field with this text maps to NoAccess.
        assertEquals(AppParser.Action.NoAccess, parser.parseGetEvent(json("{'error':'User has no access to this event'}"), "5"));
    }
}
