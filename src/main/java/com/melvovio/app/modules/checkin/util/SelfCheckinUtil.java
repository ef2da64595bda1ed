/*
 * Offers self-service check-in and check-out to the logged-in registrant on an event or session
 * screen, either as a list cell or as an options-menu item. Both are shown only when the check-in
 * module is present and the event's checkinsettings turn on self-service for that level. A
 * non-null sessionid makes the session the parent; otherwise the event is. Tapping flips the
 * registrant's state through CheckinUtil, using their scancode. After a successful scan it shows a
 * thank-you dialog, tracks the action and relabels the control from the newly stored state.
 * onCreateOptionsMenu adds the item and onOptionsItemSelected handles it; the two are matched
 * through CHECKIN.
 */
package com.melvovio.app.modules.checkin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.westpac2017600000078.R;

public class SelfCheckinUtil {
    /**
     * The menu item id that onCreateOptionsMenu assigns and onOptionsItemSelected matches against.
     */
    private final static int CHECKIN = 68434;

    /**
     * Adds nothing unless the module is present, the user is logged in, the registrant has both an
     * id and a scancode, and the matching self-service setting is not "0".
     */
    public static void addCell(ViewGroup parent, final String eventid, final String sessionid, final FragmentActivity act) {
        if (!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid)) return;
        if (!UserModule.isLoggedIn(act)) return;

        TCObject registrant = UserModule.getRegistrant(act);
        if (!(registrant.has("id") && registrant.has("scancode"))) return;
        TCObject settings = DB.getFirstObject("checkinsettings", "eventid", eventid);
        // Sessions and events have separate self-service switches, so the column is chosen by
        // whether a sessionid was given.
        String settingsColumn = sessionid != null ? "selfservicesessioncheckin" : "selfserviceeventcheckin";
        if (settings.get(settingsColumn, "0").equals("0")) return;

        final CheckinUtil util = new CheckinUtil(act, sessionid != null ? "session" : "event", sessionid != null ? sessionid : eventid);
        // The label shows the action that is available next: "Check out" if the newest row is a
        // check-in, otherwise "Check in".
        Cell c = UI.addCell(parent, act.getString(util.isCheckedIn(registrant.get("scancode", null)) ? R.string.Check_out : R.string.Check_in),
                null, UI.getColorOverlay(act, R.drawable.icon_checkin, LO.getLo("actionImageOverlayColor")));
        c.setOnClickListener(new CellClickListener(c, eventid, sessionid, act));
        c.setBackgroundDrawable(UI.getBackground());
    }

    /**
     * Keeps the cell so it can relabel it after a scan. The ids and activity are stored so the
     * parent can be rebuilt on each click.
     */
    private static class CellClickListener implements View.OnClickListener {

        private Cell c;
        private String eventid, sessionid;
        private FragmentActivity act;

        public CellClickListener(Cell c, String eventid, String sessionid, FragmentActivity act) {
            this.c = c;
            this.eventid = eventid;
            this.sessionid = sessionid;
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            // Login is checked again on each click, because the user may have logged out since the
            // cell was built.
            if (!UserModule.isLoggedIn(act)) {
                doLogin(act);
            } else {
                final TCObject registrant = UserModule.getRegistrant(act);
                final CheckinUtil util = new CheckinUtil(act, sessionid != null ? "session" : "event", sessionid != null ? sessionid : eventid);

                // The action is decided when the click happens, from the newest stored row, not
                // from the label text.
                if (util.isCheckedIn(registrant.get("scancode"))) {
                    util.checkout(registrant.get("scancode"), new CheckinUtil.ScanDoneCallback() {
                        @Override
                        public void scanDone(String checkinId) {
                            // The title for the thank-you text is the name of the session or event
                            // the scan belongs to.
                            String title = DB.getFirstObject(sessionid != null ? "sessions" : "events", "id", sessionid != null ? sessionid : eventid).get("name");
                            // State is read again after the request, so the message and the
                            // tracked action match what was stored rather than what was requested.
                            String checkinText = act.getString(util.isCheckedIn(registrant.get("scancode")) ? R.string.Thanks_checkin : R.string.Thanks_checkout, title);
                            if (util.isCheckedIn(registrant.get("scancode")))
                                MixpanelHandler.INSTANCE.trackAction("checkin", "session", checkinId);
                            else
                                MixpanelHandler.INSTANCE.trackAction("checkout", "session", checkinId);

                            new AlertDialog.Builder(act)
                                    .setMessage(checkinText)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                            // Relabels the cell from the new state so the next tap does the
                            // opposite action.
                            c.setText(act.getString(util.isCheckedIn(registrant.get("scancode")) ? R.string.Check_out : R.string.Check_in));
                        }

                        @Override
                        public void scanError(String checkinId, String errorMessage) {
                            new AlertDialog.Builder(act)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }

                        @Override
                        public void internetRequired() {
                        }
                    });
                } else {
                    // Same handling as the check-out branch. Only the call differs, and the dialog
                    // text is still picked from the stored state.
                    util.checkin(registrant.get("scancode"), new CheckinUtil.ScanDoneCallback() {
                        @Override
                        public void scanDone(String checkinId) {
                            String title = DB.getFirstObject(sessionid != null ? "sessions" : "events", "id", sessionid != null ? sessionid : eventid).get("name");
                            String checkinText = act.getString(util.isCheckedIn(registrant.get("scancode")) ? R.string.Thanks_checkin : R.string.Thanks_checkout, title);
                            if (util.isCheckedIn(registrant.get("scancode")))
                                MixpanelHandler.INSTANCE.trackAction("checkin", "session", checkinId);
                            else
                                MixpanelHandler.INSTANCE.trackAction("checkout", "session", checkinId);

                            new AlertDialog.Builder(act)
                                    .setMessage(checkinText)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                            c.setText(act.getString(util.isCheckedIn(registrant.get("scancode")) ? R.string.Check_out : R.string.Check_in));
                        }

                        @Override
                        public void scanError(String checkinId, String errorMessage) {
                            new AlertDialog.Builder(act)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }

                        @Override
                        public void internetRequired() {
                        }
                    });
                }
            }
        }
    }


    /**
     * Adds the item only when the check-in module is present, the my-profile module is absent,
     * self-service is on for this level, and the session, if any, is not a meeting.
     */
    public static void onCreateOptionsMenu(Menu menu, MenuInflater inflater, final String eventid, final String sessionid, final FragmentActivity act) {
        if (!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid)) return;
        if (ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE)) return;
        String attendeeId = null;
        // A logged-out user still gets the item, and tapping it leads to login. A logged-in user
        // with no attendee id gets no item.
        if (UserModule.isLoggedIn(act)) {
            attendeeId = UserModule.getAttendeeId(act);
            if (attendeeId == null) {
                return;
            }
        }
        TCObject settings = DB.getFirstObject("checkinsettings", "eventid", eventid);
        String settingsColumn = sessionid != null ? "selfservicesessioncheckin" : "selfserviceeventcheckin";
        if (settings.get(settingsColumn, "0").equals("0")) return;

        // The size is taken before the item is added. It tells whether this is the only item,
        // which decides how the item is shown.
        int size = menu.size();

        if (sessionid != null && DB.getFirstObject("sessions", "id", sessionid).get("meeting", "").equals("1")) {
            // don't show check in/out for meeting sessions
            return;
        }

        CheckinUtil util = new CheckinUtil(act, sessionid != null ? "session" : "event", sessionid != null ? sessionid : eventid);
        MenuItem item = menu.add(0, CHECKIN, 0, act.getString(util.isCheckedIn(UserModule.getRegistrant(act).get("scancode")) ? R.string.Check_out : R.string.Check_in));
        // As the only item, it appears as a tinted icon in the action bar when there is room.
        // Alongside other items, it is shown with its text instead.
        if (size == 0) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(UI.getColorOverlay(act, R.drawable.icon_checkin, LO.getLo("navigationColor")));
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Handles only CHECKIN. Any other item id is ignored, which leaves it to other handlers.
     */
    public static void onOptionsItemSelected(MenuItem item, final String eventid, final String sessionid, final FragmentActivity act) {
        switch (item.getItemId()) {
            case CHECKIN:
                if (!UserModule.isLoggedIn(act)) {
                    doLogin(act);
                } else {
                    doCheckin(item, eventid, sessionid, act);
                }
                break;
        }
    }

    /**
     * Opens the login screen for a result with request code 0, passing the homebutton and restart
     * flags.
     */
    private static void doLogin(Activity act) {
        Intent i = new Intent(act, Login.class);
        i.putExtra("homebutton", true);
        i.putExtra("restart", true);
        act.startActivityForResult(i, 0);
    }

    /**
     * The callback is built once and shared by both branches. Which call runs depends on the
     * registrant's current state.
     */
    private static void doCheckin(final MenuItem item, final String eventid, final String sessionid, final FragmentActivity act) {
        final TCObject registrant = UserModule.getRegistrant(act);
        final CheckinUtil util = new CheckinUtil(act, sessionid != null ? "session" : "event", sessionid != null ? sessionid : eventid);
        CheckinUtil.ScanDoneCallback scanDoneCallback = new CheckinUtil.ScanDoneCallback() {
            @Override
            public void scanDone(String checkinId) {
                TCObject checkinTco = DB.getFirstObject("checkins", "id", checkinId);
                // The utility is rebuilt from the stored row's parenttype and parentid, so the
                // state check after the scan uses the parent the row was actually written under.
                CheckinUtil util = new CheckinUtil(act, checkinTco.get("parenttype"), checkinTco.get("parentid"));
                String title = DB.getFirstObject(sessionid != null ? "sessions" : "events", "id", sessionid != null ? sessionid : eventid).get("name");
                String checkinText = act.getString(util.isCheckedIn(checkinTco.get("scancode")) ? R.string.Thanks_checkin : R.string.Thanks_checkout, title);
                if (util.isCheckedIn(checkinTco.get("scancode")))
                    MixpanelHandler.INSTANCE.trackAction("checkin", "session", checkinId);
                else
                    MixpanelHandler.INSTANCE.trackAction("checkout", "session", checkinId);
                new AlertDialog.Builder(act)
                        .setMessage(checkinText)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // The title is set from a string resource id and names the action that is now
                // available.
                item.setTitle(util.isCheckedIn(checkinTco.get("scancode")) ? R.string.Check_out : R.string.Check_in);
            }

            @Override
            public void scanError(String checkinId, String errorMessage) {
            }

            @Override
            public void internetRequired() {
            }
        };
        // If the newest row is a check-in this scan checks out; otherwise, including when there
        // are no rows, it checks in.
        if (util.isCheckedIn(registrant.get("scancode"))) {
            util.checkout(registrant.get("scancode"), scanDoneCallback);
        } else {
            util.checkin(registrant.get("scancode"), scanDoneCallback);
        }
    }

}
