package com.melvovio.app.utils.localization;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One translated string for a language and key, optionally scoped to an event; an empty event_id
 * marks a row that is not tied to any event.
 */
public class Localization {
    public String event_id,language_id, key, value,timestampupdated;

    public Localization(Cursor c) {
        event_id = c.getString(c.getColumnIndex("event_id"));
        language_id = c.getString(c.getColumnIndex("language_id"));
        key = c.getString(c.getColumnIndex("key"));
        value = c.getString(c.getColumnIndex("value"));
        timestampupdated = c.getString(c.getColumnIndex("timestampupdated"));
    }

    public Localization(JSONObject j) throws JSONException {
        event_id = j.getString("event_id");
        // org.json returns a JSON null as the text "null" from getString, so it is stored as an
        // empty id and the row is found by the event-less queries.
        if(event_id != null && event_id.equals("null")){
            event_id = "";
        }
        language_id = j.getString("language_id");
        key = j.getString("key");
        value = j.getString("value");
        timestampupdated = j.getString("timestampupdated");
    }

    public void save(LocalizationDatabase db){
        ContentValues cv = new ContentValues();
        cv.put("event_id", event_id);
        cv.put("language_id", language_id);
        cv.put("key", key);
        cv.put("value", value);
        cv.put("timestampupdated", timestampupdated);
        // A null event id targets the row stored with an empty event_id, so reloading the same
        // language and key updates that row in place.
        if(event_id == null){
            db.insertOrUpdate("Localizations", cv, "language_id = ? AND key = ? AND event_id = ''", new String[]{language_id, key});
        } else {
            db.insertOrUpdate("Localizations", cv, "language_id = ? AND key = ? AND event_id = ?", new String[]{language_id, key, event_id});
        }
    }

    /** returns all localization records */
    public static List<Localization> getAll(Context context){
        List<Localization> list = new ArrayList<>();
        Cursor c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations", new String[]{});
        if(c.moveToFirst()){
            do {
                list.add(new Localization(c));
            } while(c.moveToNext());
        }
        c.close();
        return list;
    }

    /** returns the record for a key based on the languagecode  */
    public static Localization getByName(Context context, String name){
        String langname 	= User.getLanguageCode(context, Event.getInstance().getId());
        Localization loc 	= null;
        String event_id     = Event.getInstance().getId();

        if(!StringUtil.isNullOREmpty(name) && !StringUtil.isNullOREmpty(langname)){
            // without a key or a language there is nothing to look up
            Cursor c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE key = ? AND language_id = ? AND event_id = ?", new String[]{name, langname, event_id == null ? "" : event_id});
            if(c.moveToFirst()){
                loc = new Localization(c);
            }
            c.close();
            // Fallback ignores the event, so a key missing for this event can resolve to another
            // event's or a global row; with several matches the cursor's first row wins.
            if(loc == null){
                c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE key = ? AND language_id = ?", new String[]{name, langname});
                if(c.moveToFirst()){
                    loc = new Localization(c);
                }
                c.close();
            }
        }

        return loc;
    }

    /** returns the value of a key based on the languagecode
     * @param context - context
     * @param name - The key you want the value from
     */
    public static String getStringByName(Context context, String name) {
        return getStringByName(context, name, -1);
    }

    /** returns the value of a key based on the languagecode
     * @param context - context
     * @param name - The key you want the value from
     * @param default_id - Refers to the actual string, which is stored in the strings.xml
     */
    @Deprecated
    public static String getStringByName(Context context, String name, int default_id){
        Localization loc = getByName(context, name);
        // No stored row gives the key itself when default_id is -1, otherwise the resource string.
        return loc == null ? default_id == -1 ? name : context.getString(default_id) : loc.value;
    }

    public static String getLastTimestamp(Context context, String event_id) {
        String ret = "";
        String langname = User.getLanguageCode(context, event_id);

        try {
            // DATETIME parses the stored text so rows sort by time rather than by string; SQLite
            // puts NULL results last in DESC order. Any failure leaves the result as "".
            Cursor c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE language_id = ? ORDER BY DATETIME(timestampupdated) DESC", new String[]{langname});
            try {
                if(c.moveToFirst()){
                    ret = c.getString(c.getColumnIndex("timestampupdated"));
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {}

        return ret;
    }

    /** Finds the view for the specified id and calls {@link #setText(TextView, String, int)} */
    @Deprecated
    public static void setText(Activity act, int id, String name, int default_id){
        TextView tv = (TextView) act.findViewById(id);
        setText(tv, name, default_id);
    }

    /** Finds the view for the specified id and calls {@link #setText(TextView, String)} */
    public static void setText(View v, int id, String name) {
        setText(v, id, name, -1);
    }

    /** Finds the view for the specified id and calls {@link #setText(TextView, String, int)} */
    @Deprecated
    public static void setText(View v, int id, String name, int default_id){
        TextView tv = (TextView) v.findViewById(id);
        setText(tv, name, default_id);
    }

    /** Sets the text for the textview
     * @param tv - The textview on screen which have to hold the text
     * @param name - Identifier key of which the value already has been set in the database
     */
    public static void setText(TextView tv, String name) {
        setText(tv, name, -1);
    }

    /** Sets the text for the textview
     * @param tv - The textview on screen which have to hold the text
     * @param name - Identifier key of which the value already has been set in the database
     * @param default_id - Refers to a string.xml value, which is used as backup if the localization with {@code name} can't be found
     */
    @Deprecated
    public static void setText(TextView tv, String name, int default_id){
        if(tv != null){
            Localization loc = getByName(tv.getContext(), name);
            if(loc != null){
                // Stored values may carry HTML markup, so they are rendered rather than shown
                // literally; hints below use the raw value.
                tv.setText(Html.fromHtml(loc.value));
            } else {
                if(default_id == -1){
                    // With no translation and no resource, the key itself is shown.
                    tv.setText(name);
                } else {
                    tv.setText(default_id);
                }
            }
        }
    }

    /** Finds the view for the specified id and calls {@link #setHint(EditText, String, int)} */
    @Deprecated
    public static void setHint(Activity act, int id, String name, int default_id){
        EditText et = (EditText) act.findViewById(id);
        setHint(et, name, default_id);
    }

    /** Finds the view for the specified id and calls {@link #setHint(EditText, String, int)} */
    @Deprecated
    public static void setHint(View v, int id, String name, int default_id){
        EditText et = (EditText) v.findViewById(id);
        setHint(et, name, default_id);
    }

    /** Sets the text for the edittext hint
     * @param et - The edittext on screen which have to hold the text
     * @param name - Identifier key of which the value already has been set in the database
     * @param default_id - Refers to a string.xml value, which is used as backup if the localization with {@code name} can't be found
     */
    @Deprecated
    public static void setHint(EditText et, String name, int default_id){
        if(et != null){
            Localization loc = getByName(et.getContext(), name);
            if(loc != null){
                et.setHint(loc.value);
            } else {
                if(default_id == -1){
                    et.setHint(name);
                } else {
                    et.setHint(default_id);
                }
            }
        }
    }
    @Deprecated
    public static String getText(Context context, String name, int default_id){
        Localization loc = getByName(context, name);
        // With no stored row the result always comes from the resource, so default_id must name a
        // real string.
        return loc == null ? context.getString(default_id) : loc.value;
    }
}
