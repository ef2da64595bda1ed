/*
 * Streams the JSON responses of the getApp and getEvent calls into the local database and the
 * login preferences. Each parse method walks the top-level object once. The message, settings,
 * checklogin and error keys yield an Action for the caller, keys found in VersionHelper.tables
 * become rows through parseTable, and other keys are skipped. Rows are gathered in memory and
 * written only after the whole stream was read: inside one transaction the old rows are deleted,
 * then the new ones inserted. A parse exception drops every gathered row, so the database keeps
 * its previous data while the Action read so far is still returned.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.app.modules.activityFeed1.ActivityFeedController;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;
import com.melvovio.app.utils.usermodule.UserModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Streaming parser for json responses.
 */
public class AppParser 
{
	/**
	 * Used for the preference files and for opening the database before writing.
	 */
	private Context context;
	/**
	 * Tables holding the user's own rows: neither delete step touches them. The double-brace form
	 * is an anonymous ArrayList subclass, which is Serializable and therefore declares a
	 * serialVersionUID. Names are matched exactly, case included.
	 */
	private ArrayList<String> userDataTables = new ArrayList<String>() {
		private static final long serialVersionUID = -5255909993118458933L;
	{
		add("personal");
		add("note");
		add("tag");
		add("favorites");
		add("push");
		add("messages");
		add("persprog");
		add("favoritesv2");
		add("checkins");
		add("userscore");
		add("posts");
		add("conversation");
		add("conversationparticipant");
		add("conversationmessage");
		add("Topics");
	}};
	
	/** 
	 * These tables (app related) will be deleted after getApp call
	 */
	private ArrayList<String> getAppDataTables = new ArrayList<String>() {
		private static final long serialVersionUID = -5255909993118458935L;
	{
		add("app");
		add("appearance");
		add("eventappearance");
		add("eventlanguages");
		add("events");
		add("languages");
		add("venues");
	}};
	/** These tables will NOT be deleted after getEvent call */
	private ArrayList<String> notInGetEventTables = new ArrayList<String>() {
		private static final long serialVersionUID = -5255909993118458934L;

	{
		add("app");
		add("appearance");
		add("eventappearance");
		add("eventlanguages");
		add("languages");
		add("forms");
		add("formscreens");
		add("formfields");
		add("formfieldoptions");
		add("eventappearance");
        add("tags");
	}};

	public AppParser(Context context) {
		this.context = context;
	}

	public Action parseGetApp(InputStream val) {
		// checklogin false means a checklogin block is still parsed and saved but does not change
		// the returned Action.
		return parseGetApp(val, false);
	}

	public Action parseGetApp(InputStream val, boolean checklogin) {
        Action action = Action.Continue;

        ArrayList<NamedContentValues> cvs = new ArrayList<NamedContentValues>();
        try {
            // Lenient mode lets the reader accept JSON that strict parsing rejects, such as
            // unquoted names or single-quoted strings.
            JsonReader reader = new JsonReader(new InputStreamReader(val, "UTF-8"));
            reader.setLenient(true);
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();

                // A timestamp resets the action to Continue, so a message or settings key placed
                // before it loses its effect.
                if(name.equals("timestamp")) {
                    action = Action.Continue;
                    reader.skipValue();
                } else if(name.equals("message") || name.equals("settings")) { //Tc message, can be ok, not ok or pincode
                    // The current action is passed in, so a settings block can replace what an
                    // earlier message decided.
                    action = checkSettings(reader, name, action);
                } else if(name.equals("checklogin")) { //Info about login
                    // checkLogin always consumes the object and writes the preferences; only its
                    // returned Action depends on checklogin.
                    Action checkLoginAction = checkLogin(reader);
                    if(checklogin)
                        action = checkLoginAction;
                } else if(VersionHelper.tables.containsKey(name)) {
                    // A null eventid keeps any eventid column that the JSON rows carry.
                    cvs.addAll(parseTable(name, reader, null));
                }else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards all gathered rows, so a partly read response never replaces
            // stored data.
            cvs.clear();
        }

        // User ids are cleared whenever login is requested, even when the rows could not be
        // parsed.
        if(action == Action.LoginText || action == Action.LoginPincode) {
            clearUserData();
        }

        // Deleting only after a successful parse with at least one row keeps the old data when a
        // response is empty or broken.
        if(cvs.size() > 0) {
            DB.openDataBase(context);
            // Delete and insert share one transaction, so both are committed together.
            DB.beginTransaction();

            deleteOldDataFromGetApp();
            insertBulkData(cvs);
            DB.setTransactionSuccessful();
            DB.endTransaction();
        }
        return action;
    }

    public Action parseGetEvent(InputStream val, String eventid) {
        // False here limits deletion to this event's rows.
        return parseGetEvent(val, eventid, false);
    }

	public Action parseGetEvent(InputStream val, String eventid, boolean skipTimestampCheckForEvents) {
        Action action = Action.Continue;

        ArrayList<NamedContentValues> cvs = new ArrayList<NamedContentValues>();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(val, "UTF-8"));
            reader.setLenient(true);
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                // The rename happens before the table lookup, so registrants rows are parsed with
                // the registrant table's columns.
                if(name.equals("registrants"))
                    name = "registrant"; //Registrants are stored in the registrant table

                if(name.equals("timestamp")) {
                    action = Action.Continue;
                    reader.skipValue();
                } else if(name.equals("message") || name.equals("settings")) { //Tc message, can be ok, not ok or pincode
                    action = checkSettings(reader, name, action);
                } else if(name.equals("error")) {
                    // Only the error key can produce NoAccess.
                    action = checkError(reader);
                } else if(name.equals("checklogin")) { //Info about login
                    // In getEvent, login data goes to this event's preferences and does not change
                    // the returned Action.
                    checkLogin(reader, eventid);
                } else if(VersionHelper.tables.containsKey(name)){  
                    // Passing eventid stamps every row with this event, replacing any eventid the
                    // JSON carries.
                    cvs.addAll(parseTable(name, reader, eventid));
                } else if("activityfeedchannels".equals(name)){
                    // ActivityFeedController reads the topic data from the same reader, which must
                    // be left at the next key for this loop to continue.
                    new ActivityFeedController().parseTopicData(reader, eventid);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
            cvs.clear();
        }

        if(cvs.size() > 0) {
            DB.openDataBase(context);
            DB.beginTransaction();

            deleteOldDataFromGetEvent(eventid, skipTimestampCheckForEvents);
            insertBulkData(cvs);
            DB.setTransactionSuccessful();
            DB.endTransaction();
        }

        return action;
    }

	/**
	 * CheckSettings will determine if the pincode or login text needs to be shown.
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	private Action checkSettings(JsonReader reader, String name, Action action) throws IOException {
		// A "NOT OK" message marks the app "private" and asks for login text, unless
		// "settings.pincodes" after it says otherwise.
		if(name.equals("message")) {
			// Each message value starts again from Continue, so only the latest message counts.
			action = Action.Continue;
			if(reader.nextString().contains("NOT OK")) {
				action = Action.LoginText;

				// This method only ever sets APPTYPE to "private"; a later OK message leaves that
				// value in place.
				SharedPreferences pref = context.getSharedPreferences("TAPTARGET", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("APPTYPE", "private");
				edit.commit();
			}
		}

		// "settings" is a key of the enclosing response object; the other keys stay with the
		// caller, so tables listed after "message" are stored too.
		if(name.equals("settings")) {
			JsonToken token = reader.peek();
			// A settings value that is not an object, such as null or a string, is skipped and
			// keeps the action passed in.
			if(token == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while(reader.hasNext()) {
					// A pincodes value of "1" selects the pincode; any other value selects login
					// text. nextString also reads a JSON number, so 1 and "1" both match. Without
					// a pincodes key the incoming action is kept.
					if(reader.nextName().equals("pincodes")) {
						if(reader.nextString().equals("1"))
							action = Action.LoginPincode;
						else
							action = Action.LoginText;
					} else {
						reader.skipValue();
					}
				}

				reader.endObject();
			} else {
				reader.skipValue();
			}
		}

		return action;
	}

	/**
	 * Checks if the no access message is present
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	private Action checkError(JsonReader reader) throws IOException {
		Action action = Action.Continue;

		// Only this exact text gives NoAccess; any other error string gives Continue.
		if(reader.nextString().equals("User has no access to this event")) {
			action = Action.NoAccess;
		}

		return action;
	}

	private Action checkLogin(JsonReader reader) throws IOException {
		// An empty eventid makes the user fields go to the app preferences.
		return checkLogin(reader, "");
	}

	/**
	 * Login will either return NOT OK or settings object which contains user
	 * information. The user information is stored in the app preferences
	 * when no eventid is given, otherwise in the event preferences.
	 *
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	private Action checkLogin(JsonReader reader, String eventid) throws IOException {
		Action action = Action.Continue;
		String name;

		//User information found in the settings, null when absent.
		String attendeeid = null;
		String leadformid = null;
		String userid = null;
		String permissions = null;
		String externaluserid = null;
		String role = null;
		String userregistrantid = null;

		reader.beginObject();
		while(reader.hasNext()) {
			name = reader.nextName();
			if(name.equals("settings")) {
				reader.beginObject();
				while(reader.hasNext()) {
					name = reader.nextName();
					// Null values are skipped and leave the field null; putString with null later
					// removes that preference key.
					if(reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					} else if(name.equals("attendeeid")) {
						attendeeid = reader.nextString();
					} else if(name.equals("leadformid")) {
						leadformid = reader.nextString();
					} else if(name.equals("permissions")) {
						permissions = reader.nextString();
					} else if(name.equals("externaluserid")) {
						externaluserid = reader.nextString();
					} else if(name.equals("userid")) {
						userid = reader.nextString();
						// A userid of "0" counts as no user and is stored as null.
						if(userid != null && userid.equals("0"))
                            userid = null;
					} else if(name.equals("role")) {
						role = reader.nextString();
					} else if(name.equals("userregistrantid")) {
						userregistrantid = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			}else if(name.equals("message")) {
				// NOT OK anywhere in the message text means login is needed and no user fields are
				// saved.
				if(reader.nextString().contains("NOT OK"))
					action = Action.LoginText;
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// stayloggedin and the user fields are written only on Continue, and the user fields only
		// for an app-level call. Permissions are written in every case, so a response without them
		// removes the stored key.
		SharedPreferences pref = UserModule.getAppUserModulePreferences(context);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(action == Action.Continue) {
				edit.putBoolean("stayloggedin", true);
				if(eventid.isEmpty()) {
					edit.putString("userid", userid);
					edit.putString("attendeeid", attendeeid);
					edit.putString("leadformid", leadformid);
					edit.putString("externaluserid", externaluserid);
					edit.putString("role", role);
					edit.putString("userregistrantid", userregistrantid);
				}
			}
			edit.putString("permissions", permissions);
			edit.commit();
		}

		// For an event call the user fields also go to that event's preferences, again only on
		// Continue.
		if(!eventid.isEmpty()) {
			SharedPreferences settings = null;
			if(!eventid.equals("")) {
				settings = UserModule.getEventUserModulePreferences(context, eventid);
			} else {
				settings = UserModule.getAppUserModulePreferences(context);
			}

			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(action == Action.Continue) {
					editor.putString("userid", userid);
					editor.putString("attendeeid", attendeeid);
					editor.putString("leadformid", leadformid);
					editor.putString("externaluserid", externaluserid);
					editor.putString("role", role);
					editor.putString("userregistrantid", userregistrantid);
				}

				editor.commit();
			}
		}

		return action;
	}

	/**
	 * Putting null removes each key; role, externaluserid and permissions are left as they are.
	 */
	private void clearUserData() {
		SharedPreferences pref = UserModule.getAppUserModulePreferences(context);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("stayloggedin", false);
			edit.putString("userid", null);
			edit.putString("attendeeid", null);
			edit.putString("leadformid", null);
			edit.putString("userregistrantid", null);
			edit.commit();
		}
	}

	/**
	 * This is the main parser, it reads the rows of a table and keeps the known columns. Other values will be skipped.
	 * @param table
	 * @param reader
	 * @param eventid
	 * @throws IOException
	 */
	private ArrayList<NamedContentValues> parseTable(String table, JsonReader reader, String eventid) throws IOException
	{
        ArrayList<NamedContentValues> cvs = new ArrayList<NamedContentValues>();

        if(table.equals("launchers"))
            table = "" + table;

        // Callers only pass names found in VersionHelper.tables, so columns is the known column
        // list of that table.
        List<String> columns = Arrays.asList(VersionHelper.tables.get(table));

        reader.beginArray();
        while(reader.hasNext()) {
            reader.beginObject();
            boolean imgadd = false;

            NamedContentValues cv = new NamedContentValues(table);

            while(reader.hasNext()) {
                String name = reader.nextName();

                // The keys table and order are stored as table_value and order_value, and are kept
                // only when the column list has those names.
                if(name.equals("table") || name.equals("order"))
                    name += "_value";

                // reg_roles is an array joined with commas even when it is not a listed column.
                // For example, ["a","b"] builds "a,b," and the last comma is then removed, giving
                // "a,b"; an empty array gives "".
                if(name.equalsIgnoreCase("reg_roles")) {
                    reader.beginArray();
                    String role = "";
                    while(reader.hasNext())
                    {
                        role += reader.nextString();
                        role += ",";
                    }

                    int ind = role.lastIndexOf(",");
                    if(ind >= 0)
                        role = new StringBuilder(role).replace(ind, ind+1,"").toString();

                    cv.put("reg_roles", role);
                    reader.endArray();
                } else if(columns.contains(name) || name.equals("id") || name.equals("loggingpath") || name.equals("appid") || (eventid == null && name.equals("eventid")) || name.equals("venueid")) {
                    if(reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        String value = reader.nextString();
                        cv.put(name, value);

                        if(name.equals("imageurl"))
                            imgadd = true;

                        // title is also copied into name; a name key later in the same row
                        // overwrites it.
                        if(name.equals("title") && columns.contains("name"))
                            cv.put("name", value);

                        // An image, image_thumb1, imagethumb or thumblogo value fills imageurl
                        // only until a real imageurl value has been read. A real imageurl read
                        // later still replaces an earlier fill, and among several fills the last
                        // one wins.
                        if(columns.contains("imageurl") && (name.equals("image") || name.equals("image_thumb1") || name.equals("imagethumb") || name.equals("thumblogo")) && !imgadd)
                            cv.put("imageurl", value);
                    }
                } else {
                    reader.skipValue();
                }
            }

            // The eventid is set after the row's keys, so it overrides any value the row carried.
            if(eventid != null)
                cv.put("eventid", eventid);

            cvs.add(cv);

            reader.endObject();
        }

        reader.endArray();

        return cvs;
    }

	/**
	 * Delete data from tables in getApp
	 */
	private void deleteOldDataFromGetApp() {
		// Clears all rows of each getAppDataTables entry that is also a known table. A failed
		// delete is logged and the loop goes on.
		Iterator<String> iterator = VersionHelper.tables.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			if(!userDataTables.contains(key) && getAppDataTables.contains(key)) {
				try {
					DB.remove(key, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delete data from tables in getEvent
	 */
	private void deleteOldDataFromGetEvent(String eventid, boolean skipTimestampCheckForEvents) {
		// Each known table outside userDataTables and notInGetEventTables is cleared. events is
		// cleared by id, sessions only where meeting is '0', and the others by eventid. With
		// skipTimestampCheckForEvents, null is passed instead of eventid for sessions and the
		// other tables, and the events rows get timestamp "0".
		Iterator<String> iterator = VersionHelper.tables.keySet().iterator();
		while(iterator.hasNext()) {
			try {
				String key = iterator.next();
				if(!userDataTables.contains(key) && !notInGetEventTables.contains(key)) {
					if(key.equals("events")) {
						DB.remove(key, "id", eventid);
						if(skipTimestampCheckForEvents) {
							ContentValues cv = new ContentValues();
							cv.put("timestamp", "0");
							DB.update("events", cv);
						}
					} else if(key.equals("sessions")) {
						DB.remove(key, "meeting == '0' AND eventid", (skipTimestampCheckForEvents) ? null : eventid);
					} else {
						DB.remove(key, "eventid", (skipTimestampCheckForEvents) ? null : eventid);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * LoginText and LoginPincode come from NOT OK messages, settings.pincodes or checklogin, and
	 * make parseGetApp clear stored user data. NoAccess comes only from the getEvent error key.
	 */
	public enum Action {
		Continue, LoginText, LoginPincode, NoAccess;
	}

	/**
	 * Class for holding ContentValues and the table name.
	 */
	private static class NamedContentValues {
		public ContentValues cv = new ContentValues();
		public String table;

		public NamedContentValues(String table) {
			this.table = table;
		}

		public void put(String key, String value) {
			cv.put(key, value);
		}
	}

	private void insertBulkData(ArrayList<NamedContentValues> cvs) {
		// Rows are inserted in parse order, one DB.insert each, inside the transaction opened by
		// the parse methods.
		for(NamedContentValues cv : cvs) {
			DB.insert(cv.table, cv.cv);
		}
	}
}
