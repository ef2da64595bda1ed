/*
 * Looks up launcher rows in the local database by module type and event, giving launcher ids and
 * titles and telling whether a module, its notes or its social sharing exist. Table and launcher
 * names map to numeric module type ids through typeid, and singular item names map through
 * metavalueTypeid. The event-scoped lookups quote the event id with sqlEscapeString and match
 * moduletypeid against the mapped id.
 */
package com.melvovio.app.utils;

import android.database.DatabaseUtils;

import com.melvovio.app.utils.database.DB;

import java.util.HashMap;

public class ModuleUtil {
	
	public static String TABLE_NEWS = "news";
	public static String TABLE_EXHIBITORS = "exhibitors";
	public static String TABLE_SESSIONS = "sessions";
	public static String TABLE_ATTENDEES = "attendees";
	public static String TABLE_CATALOG = "catalog";
	public static String TABLE_SPONSORS = "sponsors";
	public static String TABLE_NOTES = "notes";
	public static String TABLE_SPEAKERS = "speakers";
	public static String TABLE_PLACES = "places";
	
	public static String LAUNCHER_FAVORITES = "favorites";
	public static String LAUNCHER_FAVORITESV2 = "favoritesv2";
	public static String LAUNCHER_MY_PROFILE = "myprofile";
	public static String LAUNCHER_ACTIVITY_FEED = "activityfeed";
	public static String LAUNCHER_MEETING_REQUEST = "meetingrequest";
	public static String LAUNCHER_CHECKIN = "checkin";

	/**
	 * Keys are the constants above and values are module type ids kept as strings, since they are
	 * passed on directly as filter values; a key not in the map yields null.
	 */
	public static HashMap<String, String> typeid = new HashMap<String, String>(){{	
		put(TABLE_NEWS, "1");
		put(TABLE_EXHIBITORS, "2");
		put(TABLE_SESSIONS, "10");
		put(TABLE_ATTENDEES, "14");
		put(TABLE_CATALOG, "15");
		put(TABLE_SPONSORS, "19");
		put(TABLE_NOTES, "35");
		put(TABLE_SPEAKERS, "40");
		put(TABLE_PLACES, "54");
		
		put(LAUNCHER_FAVORITES, "42");
		put(LAUNCHER_FAVORITESV2, "74");
		put(LAUNCHER_MY_PROFILE, "90");
		put(LAUNCHER_CHECKIN, "93");
		put(LAUNCHER_ACTIVITY_FEED, "94");
		put(LAUNCHER_MEETING_REQUEST, "95");
	}};
	
    /**
     * Several ids match those in typeid, but the keys are singular item names, and "event" (21)
     * appears only here.
     */
    private static HashMap<String, String> metavalueTypeid = new HashMap<String, String>(){
        {
            put("newsitem", "1");
            put("exhibitor", "2");
            put("session", "10");
            put("attendees", "14");
            put("catalog", "15");
            put("sponsor", "19");
            put("event", "21");
            put("speaker", "40");
            put("place", "54");
        }
    };

	public static String getTitleByModuleType(String type, String eventid){
		return getTitleByModuleId(typeid.get(type), eventid);
	}
	
	public static String getIdByModuleType(String type, String eventid){
		// String.valueOf turns a null event id into the text "null" before quoting, so event 12
		// gives the filter eventid == '12' AND moduletypeid with the mapped id as the value; the
		// launcher's id is read with "" as the fallback argument.
		return DB.getFirstObject("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " AND moduletypeid", typeid.get(type)).get("id", "");
	}

    public static String getIdByMetaType(String type, String eventid){
        return DB.getFirstObject("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " AND moduletypeid", metavalueTypeid.get(type)).get("id", "");
    }

    public static String getTitleByModuleId(String moduletypeid, String eventid){
		return DB.getFirstObject("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " AND moduletypeid", moduletypeid).get("title", "");
	}
	
	@Deprecated
	public static boolean hasModule(String module){		
		return DB.getSize("launchers", "moduletypeid", typeid.get(module))>0;
	} 
	
	@Deprecated
	public static boolean hasModule(String module, String eventid){		
		return DB.getSize("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " AND moduletypeid", typeid.get(module))>0;
	}

	public static boolean hasModuleTypeId(String moduleTypeId) {
		return hasModuleTypeId(moduleTypeId, Event.getInstance().getId());
	}

	private static boolean hasModuleTypeId(String moduleTypeId, String eventId) {
		return DB.getSize("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventId)) + " AND moduletypeid", moduleTypeId)>0;
	}
	
	public static boolean hasSocialShareForModule(String module, String eventid){
		DB.getListFromDb("socialshare");

		String s = typeid.get(module);
		// The launcher is found by module type within the given event. Its id is then matched against socialshare
		// rows of the given event.
		return DB.getSize("socialshare", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " AND launcherid", DB.getFirstObject("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " AND moduletypeid", typeid.get(module)).get("id"))>0;
	}
	
	public static boolean searchOnlineOnly(String eventid){
			TCObject settings =  DB.getFirstObject("attendeessettings", "eventid", eventid);
			// Online-only search holds only when the setting exists and is not "1": a value of "0"
			// gives true, while "1" or a missing setting gives false.
			return settings.has("offlineattendees") && !settings.get("offlineattendees", "1").equals("1");
	}

	public static boolean shouldShowNotesButton(String moduletype){
		// This notes check spans all events, while the note count below is limited to the current
		// event's launcher for the given module type.
		if(!ModuleUtil.hasModule(ModuleUtil.TABLE_NOTES)) return false;
		
		boolean showButtons=true;	

		String launcherid=ModuleUtil.getIdByModuleType( moduletype, Event.getInstance().getId());
		// Notes link to launchers by launcherid, so the button shows only when at least one note
		// belongs to this module's launcher.
		int count = DB.getSize("notes", "launcherid", launcherid);
		if(count==0) showButtons=false;
		
		return showButtons;
	}
}
