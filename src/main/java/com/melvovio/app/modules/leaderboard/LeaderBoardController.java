/*
 * Fetches leaderboard rankings and registrant details for the current event from the server on a
 * worker thread, writes what it receives through DB, and then reads the result back through DB
 * rather than returning the parsed JSON. getLeaderBoardData sends the registrant id, the event id
 * and an optional page. It passes a status "200" payload to parseLeaderBoardResponse and builds
 * its list with getLeaderBoardDataFromDB. That local read also runs when offline, on other
 * statuses and after errors, so earlier rows still come back. getRegistrantDetails follows the
 * same order of request, parse and read-back for one registrant, and Event.getInstance().getId()
 * supplies the event everywhere.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardController {

    /**
     * Page size sent with the offset, and the cap on rows below the top three for a normal page or
     * a window centred on the registrant's position.
     */
    public static final int LIMIT = 25;

    /**
     * get leader board data with position
     *
     * @param context     application context
     * @param offset      current offset
     */
    @WorkerThread
    public List<TCObject> getLeaderBoardData(final Context context, int offset) {
        Log.i("TC : Leaderboard", "Loading data with offset : " + String.valueOf(offset));
        String url = "leaderboard/getresults";
        TCObject registrant = UserModule.getRegistrant(context);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The registrant id is optional; without it no registrantid is sent, and the local read
        // later cannot centre the list on this registrant.
        if (!StringUtil.isNullOREmpty(registrant.get("id"))) {
            nameValuePairs.add(new BasicNameValuePair("registrantid", registrant.get("id")));
        }
        nameValuePairs.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        // A negative offset means no page: neither offset nor limit is sent, and
        // getLeaderBoardDataFromDB then builds a window around the registrant's own position
        // instead.
        if (offset >= 0) {
            nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(offset)));
            nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(LIMIT)));
        }
        String responce = null;
        // Offline, responce stays null and the method falls through to the local read.
        if(Check.isConnectedToInternet(context)){
            responce = Internet.request(url, nameValuePairs, context);
        }
        List<TCObject> tcObjects;
        Log.i("TC : Leaderboard", "Leaderboard Response : " + responce);
        try {
            if (responce != null && !responce.isEmpty()) {
                JSONObject jsonObject = new JSONObject(responce);
                // Only status "200" is parsed. Any other status, and a null or empty body, still
                // return the rows written earlier, so a failed refresh does not blank the list.
                if (jsonObject.getString("status").equals("200")) {
                    parseLeaderBoardResponse(jsonObject.getJSONArray("data"), Event.getInstance().getId());
                    tcObjects = getLeaderBoardDataFromDB(offset, registrant.get("id"), Event.getInstance().getId());
                } else {
                    tcObjects = getLeaderBoardDataFromDB(offset, registrant.get("id"), Event.getInstance().getId());
                }
            } else {
                tcObjects = getLeaderBoardDataFromDB(offset, registrant.get("id"), Event.getInstance().getId());
            }
        } catch (Exception e) {
            // Bad JSON or a missing status or data key ends up here. The local read is tried
            // again, and only if that throws as well does the method return null.
            Log.e("TC : Leaderboard", "Error while getting loader board data");
            try {
                tcObjects = getLeaderBoardDataFromDB(offset, registrant.get("id"), Event.getInstance().getId());
            } catch (Exception dbError) {
                tcObjects = null;
            }
        }
        return tcObjects;
    }

    /**
     * On status "200" the data object goes to parseRegistrantDetailResponse and the row is then
     * read back by id. Offline or with an empty body, only the local copy is read. A JSON error
     * leaves the result null without any local read.
     */
    @WorkerThread
    public TCObject getRegistrantDetails(final Context context, String registrantId) {
        String url = "registrant/get";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("registrantid", registrantId));
        nameValuePairs.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        String responce = null;
        if(Check.isConnectedToInternet(context)){
            responce = Internet.request(url, nameValuePairs, context);
        }
        TCObject tcObject = null;
        if (responce != null && !responce.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(responce);
                if (jsonObject.getString("status").equals("200")) {
                    parseRegistrantDetailResponse(jsonObject.getJSONObject("data"), Event.getInstance().getId());
                    tcObject = getRegistrantDetailsFromDB(registrantId);
                } else {
                    tcObject = getRegistrantDetailsFromDB(registrantId);
                }
            } catch (Exception e) {
                Log.e("TC : Leaderboard", "Error while getting loader board data");
            }
        } else {
            tcObject = getRegistrantDetailsFromDB(registrantId);
        }
        return tcObject;
    }

    /**
     * Maps fourteen registrant fields onto column values. optString gives an empty string for a
     * missing key, so absent fields are written as empty text. If the lookup by event and id
     * returns an object that has "id", DB.update is called with that event and id; otherwise
     * DB.insert is called.
     */
    private void parseRegistrantDetailResponse(final JSONObject registrantObj, final String eventId) {
        try {
            if (registrantObj != null) {
                ContentValues values = new ContentValues();
                values.put("id", registrantObj.optString("id"));
                values.put("external_id", registrantObj.optString("external_id"));
                values.put("eventid", registrantObj.optString("eventid"));
                values.put("scancode", registrantObj.optString("scancode"));
                values.put("name", registrantObj.optString("name"));
                values.put("firstname", registrantObj.optString("firstname"));
                values.put("description", registrantObj.optString("description"));
                values.put("imageurl", registrantObj.optString("imageurl"));
                values.put("email", registrantObj.optString("email"));
                values.put("phonenr", registrantObj.optString("phonenr"));
                values.put("function", registrantObj.optString("function"));
                values.put("company", registrantObj.optString("company"));
                values.put("address", registrantObj.optString("address"));
                values.put("country", registrantObj.optString("country"));
                final TCObject tcObject = DB.getFirstObject("registrant", "eventid == " + eventId + " AND id", registrantObj.optString("id"));
                if (tcObject.has("id")) {
                    DB.update("registrant", values, "eventid=? AND id=?", new String[]{eventId, registrantObj.optString("id")});
                } else {
                    DB.insert("registrant", values);
                }
            }
        } catch (Exception e) {
            Log.e("TC: Leaderboard", "Error while parsing registrant details");
        }
    }

    /**
     * The lookup is by id within the current event.
     */
    private TCObject getRegistrantDetailsFromDB(final String id) {
        return DB.getFirstObject("registrant", "eventid == " + Event.getInstance().getId() + " AND id", id);
    }

    /**
     * If the top-three query yields null or an empty list, that value is returned unchanged.
     * Otherwise one slice of the lower positions is appended, chosen by offset and by whether a
     * registrant id is given.
     */
    private List<TCObject> getLeaderBoardDataFromDB(int offSet, String registrantID, String eventID) {
        int top3limit = 3;
        int beforeAndAfterLimit = 10;
        // The top three rows are read first and stay at the head of the returned list. Every slice
        // below starts after position 3, so none of them is repeated.
        String query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID + " AND Position IN (1,2,3) ORDER BY Position ASC";
        List<TCObject> top3Data = DB.getQueryFromDb(query);
        List<TCObject> leaderBoardData = null;
        if (top3Data != null && !top3Data.isEmpty()) {
            if (offSet < 0 && !StringUtil.isNullOREmpty(registrantID)) {
                final TCObject registrantData = DB.getFirstObject("LeaderBoard", "eventid == " + eventID + " AND RegistrantId", registrantID);
                if (registrantData != null && registrantData.has("Position")) {
                    try {
                        final int position = Integer.valueOf(registrantData.get("Position"));
                        // Registrant inside the top three (position 1 to 3): show up to 25 rows
                        // after position 3.
                        if (top3limit + 1 > position) {
                            query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID + " AND Position > "
                                    + top3limit + " ORDER BY Position ASC LIMIT " + LIMIT;
                        } else if (top3limit + 10 < position) {
                            // Position above 13, for example 20: the window is positions 10 to 30,
                            // capped at 25 rows. Because the position exceeds 13, the lower bound
                            // is at least 4, so the top three never reappear.
                            query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID + " AND " +
                                    "Position BETWEEN " + (position - beforeAndAfterLimit) + " AND "
                                    + (position + beforeAndAfterLimit) + " ORDER BY Position ASC LIMIT " + LIMIT;
                        } else {
                            // Position 4 to 13, for example 8: rows run from 4 to 18, so every row
                            // between the top three and the registrant is shown.
                            query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID
                                    + " AND Position BETWEEN " + (top3limit + 1) + "  AND " + (position + beforeAndAfterLimit) + " ORDER BY Position ASC LIMIT " + LIMIT;
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric Position falls back to the first 10 rows after the top
                        // three.
                        query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID
                                + " AND Position > " + top3limit + " ORDER BY Position ASC LIMIT " + beforeAndAfterLimit;
                    }
                } else {
                    // Registrant not found in the table: the same fallback of 10 rows after
                    // position 3.
                    query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID
                            + " AND Position > " + top3limit + " ORDER BY Position ASC LIMIT " + beforeAndAfterLimit;
                }

                leaderBoardData = DB.getQueryFromDb(query);
            } else {
                // No page and no registrant id: offSet becomes 3 and the first 10 rows after the
                // top three are used.
                if (offSet < 0) {
                    offSet = top3limit;
                    query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID
                            + " AND Position > " + top3limit + " ORDER BY Position ASC LIMIT " + beforeAndAfterLimit;
                } else {
                    // Offsets 0 to 3 are raised to 3, so offset 0 yields positions 4 onward and
                    // never repeats the top three; offset 28 yields rows from position 29.
                    if (top3limit + 1 > offSet) {
                        offSet = top3limit;
                    }
                    query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventID
                            + " AND Position > " + offSet + " ORDER BY Position ASC LIMIT " + LIMIT;
                }
                leaderBoardData = DB.getQueryFromDb(query);
                // offSet is non-negative here. A page with no rows therefore returns null rather
                // than the top three alone, so a page past the end gives null.
                if ((offSet >= 0 && leaderBoardData == null) || leaderBoardData.isEmpty()) {
                    return null;
                }
            }
            if (top3Data == null) {
                top3Data = leaderBoardData;
            } else if (leaderBoardData != null) {
                // addAll appends to the top-three list itself, and that list is what is returned.
                top3Data.addAll(leaderBoardData);
            }
        }
        return top3Data;
    }

    /**
     * Each entry is matched first on Position, then on RegistrantId, both within the event.
     * Example: locally A is at 2 and B at 5, and the response puts A at 5. The row at 5 is found,
     * A's own row reports 2, which differs, so DB.removeFromDB is called for A and then DB.update
     * writes A into position 5. If nothing sits at the position but the registrant has a row, that
     * row is updated to the new position; otherwise DB.insert is called.
     */
    private void parseLeaderBoardResponse(final JSONArray jsonArray, final String eventId) {
        // A null array counts as zero entries.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < length; i++) {
            // Each entry has its own try, so one malformed entry is logged and skipped while the
            // rest are still written.
            try {
                final JSONObject json = jsonArray.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("RegistrantId", json.optString("registrantid"));
                // The event comes from the caller, not from the entry, so every row is keyed by
                // the current event.
                values.put("eventid", eventId);
                values.put("Name", json.optString("name"));
                values.put("FirstName", json.optString("firstname"));
                values.put("Points", json.optString("points"));
                values.put("ImageUrl", json.optString("imageurl"));
                values.put("Position", json.optString("position"));
                final TCObject firstObject = DB.getFirstObject("LeaderBoard",
                        "eventid == " + eventId + " AND Position", json.optString("position"));
                if (firstObject.has("RegistrantId")) {
                    TCObject tcObjectForId = DB.getFirstObject("LeaderBoard",
                            "eventid == " + eventId + " AND RegistrantId", json.optString("registrantid"));
                    if (tcObjectForId.has("RegistrantId")) {
                        final String pos = firstObject.get("Position", "");
                        final String pos2 = tcObjectForId.get("Position", "");
                        // The remove runs only when both positions are known and differ; if the
                        // registrant already holds this position, the row is just updated.
                        if (!StringUtil.isNullOREmpty(pos) && !StringUtil.isNullOREmpty(pos2) && !pos.equals(pos2)) {
                            DB.removeFromDB("LeaderBoard", "eventid=? AND RegistrantId=?",
                                    new String[]{eventId, json.optString("registrantid")});
                        }
                    }
                    DB.update("LeaderBoard", values, "eventid=? AND Position=?", new String[]{eventId, json.optString("position")});
                } else {
                    final TCObject registrantIDObject = DB.getFirstObject("LeaderBoard",
                            "eventid == " + eventId + " AND RegistrantId", json.optString("registrantid"));
                    if (registrantIDObject.has("RegistrantId")) {
                        DB.update("LeaderBoard", values, "eventid=? AND RegistrantId=?",
                                new String[]{eventId, json.optString("registrantid")});
                    } else {
                        DB.insert("LeaderBoard", values);
                    }
                }
            } catch (Exception e) {
                Log.e("TC: Leaderboard", "Error while parsing leader board details");
            }
        }
    }
}
