/*
 * Records check-ins and check-outs of scancodes against one parent, which is either an event or a
 * session, in the local checkins table, and reads the summary counts kept in the checkincount
 * table. Each scan first inserts an unsynced row with the next numeric id, then passes that id to
 * CheckinRequest. The caller hears back through ScanDoneCallback. A row's state is decided by the
 * newest row for its scancode. Deletion either drops an unsynced row or marks a synced one deleted
 * so the change can be sent.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import java.util.Date;
import java.util.List;

public class CheckinUtil {

    private Context context;
    /**
     * Every row this instance writes carries parenttype and parentid, and every lookup filters on
     * them. Only the value "event" is special-cased, so any other parenttype has its parentid read
     * as a session id.
     */
    private String parenttype, parentid;

    public CheckinUtil(Context context, String parenttype, String parentid) {
        this.context = context;
        this.parenttype = parenttype;
        this.parentid = parentid;
    }

    public void getCheckinCount() {
    }

    public int getCheckedInCount() {
        int count;
        // The event branch adds "sessionid IS NULL" to the key, so the event's own count row
        // matches and the rows of its sessions do not.
        if (parenttype.equals("event")) {
            count = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkincount", "0"));
        } else {
            count = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("checkincount", "0"));
        }
        return count;
    }

    public int getCurrentlyInCount() {
        // The two counts come from separate columns, so they can disagree. With 10 check-ins and
        // 12 check-outs the difference is -2, which is clamped to 0.
        int currentlyCheckedIn = getCheckedInCount() - getCheckedOutCount();
        if (currentlyCheckedIn < 0) return 0;
        return currentlyCheckedIn;
    }

    public int getCheckedOutCount() {
        int count;
        if (parenttype.equals("event")) {
            count = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkoutcount", "0"));
        } else {
            count = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("checkoutcount", "0"));
        }
        return count;
    }

    /**
     * The newest row for this scancode within this parent (highest id, by number) decides the state. With no
     * rows, the result is not checked in.
     */
    public boolean isCheckedIn(final String scancode) {
        TCObject tco;
        // "id +0" turns the text id into a number, so id "10" sorts above "9". The first row is
        // then the newest scan.
        tco = DB.getFirstObject("checkins", "parenttype = '" + parenttype + "' AND parentid = '" + parentid + "' AND scancode", scancode, "id +0 DESC");
        return tco.get("ischeckin", "0").equals("1");
    }

    public String getCheckinString(final String scancode) {
        return scancode;
    }

    /**
     * Check-in is blocked only when the device is offline and the event's settings either set
     * restrict to "1" or give a last-allowed check-in percentage other than "0". Otherwise it goes
     * ahead, offline too.
     */
    public void checkin(String scancode, final ScanDoneCallback callback) {
        TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
        boolean available = Check.isConnectedToInternet(context);
        boolean restrict = checkinsettings.get("restrict", "0").equals("1");
        boolean hasCheckinPercentage = !checkinsettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");
        if (!available && (restrict || hasCheckinPercentage)) {
            if (callback != null)
                callback.internetRequired();
        } else {
            long currentTime = new Date().getTime();
            String id = getNextId();

            // The row is stored unsynced before any request is made, so the scan is kept locally
            // even if sending it fails.
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("time", currentTime);
            cv.put("scancode", scancode);
            cv.put("ischeckin", "1");
            cv.put("deleted", "0");
            cv.put("synced", "0");
            cv.put("parenttype", parenttype);
            cv.put("parentid", parentid);
            DB.insert("checkins", cv);

            CheckinRequest.checkin(context, id, callback);
        }

    }

    public void checkout(String scancode, final ScanDoneCallback callback) {
        TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
        boolean available = Check.isConnectedToInternet(context);
        boolean restrict = checkinsettings.get("restrict", "0").equals("1");
        boolean hasCheckinPercentage = !checkinsettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");
        // Uses the same offline gate as checkin. A blocked check-out writes no row.
        if (!available && (restrict || hasCheckinPercentage)) {
            if (callback != null)
                callback.internetRequired();
        } else {
            String id = createCheckout(scancode);
            // Check-outs go through the same request path as check-ins; the row's ischeckin of "0"
            // is what tells them apart.
            CheckinRequest.checkin(context, id, callback);
        }


    }

    /**
     * checkin and checkout call internetRequired when the offline gate blocks them. In every other
     * case the callback is passed on to CheckinRequest.
     */
    public interface ScanDoneCallback {
        public void scanDone(String checkinId);

        public void scanError(String checkinId, String errorMessage);

        public void internetRequired();
    }

    public void checkoutAllAttendees() {
        // For each scancode the subquery finds the row with the highest numeric id in this parent.
        // The outer filter keeps that row only when it is a check-in, which gives everyone
        // currently in.
        List<TCObject> checkins = DB.getQueryFromDb("SELECT * FROM checkins c WHERE " +
                "parenttype = ? AND parentid = ? AND ischeckin = '1' " +
                "AND id +0 = (SELECT MAX(id +0) FROM checkins WHERE parenttype = c.parenttype " +
                "AND parentid = c.parentid AND scancode = c.scancode) " +
                "ORDER BY time DESC", parenttype, parentid);

        for (TCObject tco : checkins) {
            createCheckout(tco.get("scancode"));
        }
        // One checkout row per attendee is written locally, then a single request covers the whole
        // parent.
        CheckinRequest.checkoutAllAttendees(context, parenttype, parentid);

    }

    private String createCheckout(String scancode) {
        long currentTime = new Date().getTime();
        String id = getNextId();

        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("scancode", scancode);
        cv.put("time", currentTime);
        cv.put("ischeckin", "0");
        cv.put("deleted", "0");
        cv.put("synced", "0");
        cv.put("parenttype", parenttype);
        cv.put("parentid", parentid);
        DB.insert("checkins", cv);

        return id;
    }

    /**
     * A row that was never synced is simply removed. A synced row is marked deleted=1 and reset to
     * synced=0, then sent so the deletion can reach the other side.
     */
    public static void delete(Context context, String id) {
        TCObject checkin = DB.getFirstObject("checkins", "id", id);
        if (checkin.get("synced", "0").equals("0")) {
            DB.remove("checkins", "id", id);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("deleted", "1");
            cv.put("synced", "0");
            DB.update("checkins", cv, "id == '" + id + "'");

            CheckinRequest.delete(context, id);
        }
    }

    /**
     * Gives the highest numeric id plus one, using the same "id +0" ordering. With ids 9 and 10
     * present the result is "11"; an empty table starts at "1".
     */
    private String getNextId() {
        String id;
        if (DB.getSize("checkins") == 0) {
            id = "1";
        } else {
            id = DB.getFirstObject("checkins", "id +0 DESC").get("id");
            id = String.valueOf(Integer.valueOf(id) + 1);
        }
        return id;
    }

    public static class Checkin {
        public String scancode;
        public long time;
        public boolean ischeckin;

        /**
         * time is a string of epoch milliseconds, and only "1" counts as a check-in.
         */
        public Checkin(String scancode, String time, String ischeckin) {
            this.scancode = scancode;
            this.time = Long.valueOf(time);
            this.ischeckin = ischeckin.equals("1");
        }

        public String getCheckinString(Context context) {
            // Picks the "checked in at" or "checked out at" text and fills in the formatted time
            // of the scan.
            return context.getString(ischeckin ? R.string.Checked_in_at : R.string.Checked_out_at, Dateparser.toDateTime(context, new Date(time)));
        }
    }
}
