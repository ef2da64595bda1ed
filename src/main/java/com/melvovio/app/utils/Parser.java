/*
 * Writes JSON objects from the server into local database tables, one row per object, first
 * flattening nested parts or splitting them into their own tables. Every path ends in the private
 * parseAndStore, which copies only the table's known columns plus id, eventid, appid and
 * loggingpath, then updates the row with the same id or inserts it if no row was updated.
 * Exceptions are caught and printed at each level, so a bad object is skipped instead of stopping
 * the caller.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parser {

    public static void attendeeJSONToDb(JSONObject attendee) {
        try {
            parseAndStore("attendees", attendee);
        } catch (Exception e) {//Included also JSONException
            e.printStackTrace();
        }
    }

    public static void activityPostJSONToDB(JSONObject post) {
        try {

            // Author fields are lifted to the top level so they match posts columns; if any of
            // them is missing, getString throws and the whole post is skipped, and when it
            // succeeds the caller's object is changed in place.
            if (post.has("author")) {
                JSONObject author = post.getJSONObject("author");
                post.put("username", author.getString("username"));
                post.put("attendeeid", author.getString("attendeeid"));
                post.put("firstname", author.getString("firstname"));
                post.put("name", author.getString("name"));
                post.put("imageurl", author.getString("imageurl"));
                post.remove("author");
            }

            parseAndStore("posts", post);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void leadJSONToDb(JSONObject lead) {
        try {

            // These flags go in before the JSON fields, which overwrite them only if the leads
            // columns include deleted or synced and the JSON holds non-null values for them.
            ContentValues c = new ContentValues();
            c.put("deleted", "0");
            c.put("synced", "1");
            parseAndStore("leads", lead, c);

            if (lead.has("scanner"))
                parseAndStore("scanner", lead.getJSONObject("scanner"));

            if (lead.has("registrant")) {
                registrantJSONToDb(lead.getJSONObject("registrant"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void conversationJSONToDb(JSONObject conversation, String externalUserId) {
        try {
            ContentValues cv = new ContentValues();
            parseAndStore("conversation", conversation, cv);

            if (conversation.has("participants")) {
                JSONArray participants = conversation.getJSONArray("participants");
                // Old participant rows are cleared first, so the stored set is replaced; every
                // participant is saved as a registrant, but only those with status joined get a
                // participant row.
                DB.remove("conversationparticipant", "conversationid", conversation.getString("id"));
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject participant = participants.getJSONObject(i);
                    registrantJSONToDb(participant);

                    // A participant without a status makes getString throw, which ends the whole
                    // method and leaves later participants unprocessed.
                    if (participant.getString("status").equals("joined")) {
                        ContentValues c = new ContentValues();
                        c.put("eventid", conversation.getString("eventid"));
                        c.put("conversationid", conversation.getString("id"));
                        c.put("registrantid", participant.getString("id"));
                        c.put("status", participant.getString("status"));
                        DB.insert("conversationparticipant", c);
                    }
                }

                // A nameless conversation with exactly two participants is treated as one-on-one,
                // and the participant whose external_id differs from externalUserId is recorded;
                // if neither matches, both are written and the second one wins.
                if (participants.length() == 2 && (conversation.isNull("name") || conversation.getString("name").equals(""))) {
                    for (int i = 0; i < participants.length(); i++) {
                        JSONObject participant = participants.getJSONObject(i);
                        if (!participant.get("external_id").equals(externalUserId)) {
                            ContentValues updatedConversation = new ContentValues();
                            updatedConversation.put("one_on_one_registrant_id", participant.getString("id"));
                            DB.update("conversation", updatedConversation, "id = " + DatabaseUtils.sqlEscapeString(String.valueOf(conversation.getString("id"))));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void registrantJSONToDb(JSONObject registrant) {
        try {
            parseAndStore("registrant", registrant);
            parseAndStore("tmp_registrant", registrant);

            String registrantId = registrant.getString("id");
            if (registrant.has("metavalues")) {
                // Metavalues are replaced as a set by deleting the registrant's old rows first,
                // whereas mood and interests below are only upserted, so their stale rows remain.
                DB.remove("registrantmetavalue", "registrantid", registrantId);
                parseAndStore("registrantmetavalue", registrant.getJSONArray("metavalues"));
            }

            if (registrant.has("mood"))
                parseAndStore("mood", registrant.getJSONObject("mood"));

            if (registrant.has("interests"))
                parseAndStore("interests", registrant.getJSONArray("interests"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void parseAndStore(String table, JSONArray jArray) {
        // Each element has its own try, so one failing element does not stop the rest.
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jo = jArray.getJSONObject(i);
                parseAndStore(table, jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void parseAndStore(String table, JSONObject jObject) {
        parseAndStore(table, jObject, null);
    }

    @SuppressWarnings("unchecked")
    private static void parseAndStore(String table, JSONObject jObject, ContentValues c) {
        try {
            if (c == null)
                c = new ContentValues();

            String[] defaultFields = new String[]{"id", "eventid", "appid", "loggingpath"};
            List<String> fields = new ArrayList(Arrays.asList(VersionHelper.tables.get(table)));
            fields.addAll(Arrays.asList(defaultFields));

            for (String field : fields) {
                // Absent keys and JSON nulls are left out, so an update keeps those columns as
                // they are; numbers and booleans are stored as their text.
                if (jObject.has(field)&&!jObject.isNull(field)) {
                    c.put(field, jObject.getString(field));
                }
            }

            // Without an id, String.valueOf gives "null" and the filter becomes id = 'null'; when
            // no row matches, update returns 0 and the row is inserted instead.
            int updated = DB.update(table, c, "id = " + DatabaseUtils.sqlEscapeString(String.valueOf(c.getAsString("id"))));
            if (updated == 0) {
                DB.insert(table, c);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
