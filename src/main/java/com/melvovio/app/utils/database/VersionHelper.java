package com.melvovio.app.utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the tables and fields that are created, checked and added. This
 * class (adding missing tables and columns) does the work of the
 * sql.rawquery('create table if.. ..')
 * 
 * Every table gets id, appid, eventid, venueid and loggingpath columns. A field
 * named "Position" (used by the leaderboard) is created as an INTEGER column,
 * all other fields as VARCHAR.
 * 
 */
public class VersionHelper {

	/**
	 * Keys are table names and values are the field names beyond the five shared columns. It is a
	 * HashMap, so every loop below visits tables in no fixed order, and a repeated put for one
	 * name would replace the earlier field list. The map is public, static and mutable, so any
	 * change made to it before createTables or updateTables runs changes the schema they produce.
	 */
	static public Map<String, String[]> tables = new HashMap<String, String[]>() {
		// Double-brace initialization makes an anonymous subclass of the serializable HashMap,
		// which is why it declares its own serialVersionUID.
		private static final long serialVersionUID = -4407912935431819791L;

		{
			put("activityfeedsettings",
					new String[] { "disable_leaderboard", "disable_likes",
							"disable_comments", "disable_socialfeeds",
							"allowspeakerfollowings", "moderation" });
			put("ad", new String[] { "name", "image", "image_ipad",
					"order_value", "time", "website", "paths", "type",
					"interval", "logged_this_session" });
			put("analyticssettings", new String[] { "mixpanelenabled",
					"mixpaneltoken" });
			put("app", new String[] { "datetimeformat", "apptypeid", "info",
					"timestamp", "name", "apptype", "lat", "lon",
					"visibleintapcrowd", "website", "category", "address",
					"email", "defaultlanguage", "telephone", "subdomain",
					"channel", "aboutbuttonkey", "aboutbuttonurl",
					"launcherview", "bundle", "token", "privacyurl",
					"cookiedomain", "permissions" });
			put("apps", new String[] { "apptypeid", "info", "timestamp",
					"name", "apptype", "lat", "lon", "visibleintapcrowd",
					"website", "category", "address", "email",
					"defaultlanguage", "telephone", "subdomain" });
			put("appearance", new String[] { "value", "controlid",
					"controlname", "image_name", "type" });
			put("artists", new String[] { "name", "description", "imageurl",
					"order_value", "number", "imagethumb" });
			put("attendees", new String[] { "name", "firstname", "company",
					"function", "email", "linkedin", "phonenr", "description",
					"order_value", "imageurl", "country", "allowmessaging",
					"facebook", "twitter", "scancode", "barcode",
					"registrationstatus", "address", "external_id",
					"registrantid" });

			// A one-field list still yields a six-column table: the five shared columns plus this
			// field.
			put("attendeessettings", new String[] { "offlineattendees" });

			put("basket", new String[] { "externalvenueid",
					"send_order_to_api" });
			put("catalog", new String[] { "cataloggroupid", "pdf",
					"order_value", "price", "externalid", "url", "urltitle",
					"description", "name", "sourceid", "image320", "imageurl",
					"type", "date", "imagethumb" });
			put("cataloggroups", new String[] { "image", "order_value", "name" });
			put("confbag", new String[] { "itemtable", "tableid",
					"documentlink" });
			put("conversation", new String[] { "name", "imageurl",
					"pubnubchannelid", "initiatorid", "lastmessage",
					"lastmessageauthor", "lastmessagedate", "allowreply",
					"public", "fromorganizer", "unreadcount",
					"one_on_one_registrant_id", "muted" });
			put("conversationparticipant", new String[] { "conversationid",
					"registrantid", "status" });
			put("conversationmessage", new String[] { "messagebody", "imageurl",
					"payload", "senderid", "timestamp", "conversationid",
					"read", "messagepayload" });
			put("coupons", new String[] { "title", "content", "image",
					"order_value" });
			put("checkins", new String[] { "ischeckin", "time", "scancode",
					"registrantid", "parenttype", "parentid", "synced",
					"deleted", "server_id" });
			put("checkincount", new String[] { "sessionid", "checkincount",
					"checkoutcount" });
			put("checkinsettings", new String[] { "launcherid",
					"selfserviceeventcheckin", "selfservicesessioncheckin",
					"disableeventcheckin", "disablecheckout", "restrict",
					"sessionlastallowedcheckinpercentage" });
			put("eventappearance", new String[] { "controlid", "controlname",
					"image_name", "type", "value" });
			put("eventlanguages", new String[] { "language" });
			put("events", new String[] { "datetimeformat", "homescreenurl",
					"defaultlanguage", "phonenr", "parentid", "eventlogobig",
					"website", "eventtypename", "ticketlink", "eventlogo",
					"eventtypeid", "timestamp", "datefrom", "order_value",
					"email", "description", "name", "imageurl", "dateto",
					"permissions", "thumblogo" });
			put("exhibitors", new String[] { "image_large", "mapid", "tel",
					"y1", "y2", "web", "code", "x2", "password", "booth",
					"exhibitorcategoryid", "x1", "username", "address",
					"email", "description", "name", "shortname", "imageurl",
					"order_value" });
			put("favorites", new String[] { "imageid", "sessionid",
					"exhibitorid", "attendeeid" });
			put("favoritesv2", new String[] { "tableid", "table_value",
					"isDeleted", "isSynced" });
			put("fieldsettings", new String[] { "launcherid", "parenttype",
					"fieldname", "metaid", "show", "editable" });

			put("formfieldoptions", new String[] { "formfieldid", "value",
					"isdefault", "formflow_nextscreenid" });
			put("formfields", new String[] { "formscreenid", "formfieldtypeid",
					"label", "possiblevalues", "required", "defaultvalue",
					"order_value", "name", "customproperty", "fontsize" });
			put("forms", new String[] { "displaytype", "launcherid", "title",
					"label", "order_value", "email", "submissionbuttonlabel",
					"submissionconfirmationtext", "emailsendresult",
					"allowmutliplesubmissions", "singlescreen",
					"getgeolocation" });
			put("formscreens",
					new String[] { "formid", "title", "order_value", "visible" });
			put("formsubmission", new String[] { "formid", "json", "leadcode" });
			put("geofences", new String[] { "lat", "lon", "radius", "inside" });
			put("groups",
					new String[] { "name", "parentid", "imageurl",
							"displaytype", "tree", "order_value" });
			put("groupitems", new String[] { "groupid", "itemtable", "itemid",
					"displaytype" });

			put("image", new String[] { "url", "description", "tableName",
					"tableId" });
			put("interests", new String[] { "registrantid", "name",
					"timestampcreated", "isdeleted" });

			put("launchers", new String[] { "locationservicesrequired",
					"bluetoothrequired", "internetrequired", "splashscreenurl",
					"description", "icon", "module", "tag", "moduletypeid",
					"url", "title", "order_value", "active", "displaytype",
					"groupid", "extragetparams", "mobileurl",
					"allowaddtoconfbag", "permissions" });
			put("launcher", new String[] { "icon", "module" });
			put("languages", new String[] { "language" });
			put("leads", new String[] { "guid", "userid", "scannedcode",
					"scannedregistrantid", "synced", "deleted", "timestamp",
					"timestampcreated" });
			put("linkedobject", new String[] { "originaltable", "originitemid",
					"destinationtable", "destinationitemid" });
			put("logscores", new String[] { "adid", "path", "score" });
			put("map", new String[] { "timestamp", "image2", "image1",
					"imageurl", "image4", "image3", "width", "height",
					"parentId", "x", "y", "title" });
			put("maps", new String[] { "parentType", "parentId", "url" });
			put("mapv2", new String[] { "timestamp", "width", "height",
					"maptype", "imageurl", "zoomlevel", "mapid" });
			put("mood", new String[] { "registrantid", "name",
					"timestampcreated", "isdeleted" });

			put("indoor_routing_points", new String[] { "mapid", "x", "y" });
			put("indoor_routing_paths", new String[] { "mapid",
					"map_routingpointid_start", "map_routingpointid_end",
					"length" });

			put("messages", new String[] { "senderuserid",
					"timestampcreated", "userid", "recipientuserid", "title",
					"description", "senderattendeeid", "senderusername",
					"payload", "meetingpoiid", "meetingpoiname",
					"meetingconfirmed", "meetingdatetime", "read", "deleted" });
			put("messagingsettings", new String[] { "launcherid",
					"conversationid", "pubnubsubscribekey",
					"pubnubpublishkey" });
			put("metadata", new String[] { "value", "table_value",
					"identifier", "key" });
			put("metavalues", new String[] { "metaId", "parentType",
					"parentId", "type", "name", "value", "sortorder" });
			put("myprofilesettings", new String[] { "launcherid",
					"traveldetailsenabled", "hideattendeesinterests",
					"hideattendeestatus", "showbarcode" });
			put("news", new String[] { "title", "name", "sourceid", "image",
					"imageurl", "datum", "txt", "htmltext", "url" });
			put("note", new String[] { "type", "typeid", "text", "title",
					"moduletypeid", "guid" });
			put("notes", new String[] { "launcherid" });
			put("personal", new String[] { "email", "table_value", "tableid",
					"extra", "type", "deleted", "synced" });
			put("personalsettings", new String[] { "launcherid",
					"notallowparallelsessions", "myagendareadonly",
					"storelocally" });
			put("persprog", new String[] { "origin", "imageid", "sessionid",
					"exhibitorsid", "attendeeid", "speakerid", "catalogid",
					"mandatory", "meetingstatus", "meetingrole" });
			put("places", new String[] { "parentType", "parentId", "sortorder",
					"status", "lat", "lng", "addr", "title", "info", "imageurl" });
			put("poi", new String[] { "name", "addres", "description",
					"order_value" });
			put("posts",
					new String[] { "liked", "postid", "sessionid",
							"parentpostid", "type", "subtype", "source",
							"text", "timestampcreated", "url", "username",
							"attendeeid", "firstname", "name", "imageurl",
							"numberoflikes", "numberofcomments" });
			put("premium", new String[] { "tablename", "tableId", "extraline",
					"ispremium", "sortorder", "title", "groupid" });
			put("push", new String[] { "message", "read" });
			put("registrant", new String[] { "external_id", "scancode", "name",
					"firstname", "imageurl", "email", "phonenr", "function",
					"company", "address", "country", "description",
					"reg_roles", "pubnubchannelid",
					"pubnubchannellastmessagedate" });
			put("tmp_registrant", new String[] { "external_id", "scancode",
					"name", "firstname", "imageurl", "email", "phonenr",
					"function", "company", "address", "country", "description" });
			put("registrantcategory", new String[] { "name", "registrantid" });
			put("registrantmetavalue", new String[] { "registrantmetaid",
					"registrantid", "value", "sortorder", "type", "name" });
			put("scanner", new String[] { "userid", "username", "attendeeid",
					"firstname", "name", "imageurl" });
			put("scavengerhunt", new String[] { "launcherid",
					"congratulationsurl", "congratulationstext" });
			put("scavengerhunt_queue",
					new String[] { "userid", "email", "catalogid" });
			put("sessiongroups", new String[] { "name", "order_value" });
			// An empty array is accepted: createTables then makes a table with only the five
			// shared columns, and updateTables finds nothing to add.
			put("securedmodules", new String[] { });
			put("sessions", new String[] { "allowSessionRating", "allowQandA",
					"meeting", "name", "order_value", "description",
					"starttime", "endtime", "speaker", "location",
					"sessiongroupid", "mapid", "xpos", "ypos", "imageurl",
					"allowAddToAgenda", "url", "twitter", "date",
					"conferencebag", "imagethumb", "startdate", "enddate",
					"parentid", "allowAddToConfbag", "registrationrequired",
					"maximumcapacity", "isfull", "isclosed", "regcount" });
			put("schedules", new String[] { "caption", "date", "key",
					"sortorder" });
			put("schedule", new String[] { "date", "key", "caption" });
			put("social", new String[] { "twitter", "twithash", "attribute",
					"facebookappid", "RSS", "facebookid", "postorwall",
					"twitfrom", "photostreamurl", "twittersearchurl",
					"instagramsearchurl" });
			put("socialshare", new String[] { "launcherid" });
			put("speakers", new String[] { "sessionid", "name", "imagethumb",
					"imageurl", "company", "function", "description",
					"order_value", "registrantid", "ExternalId",
					"SpeakerOrder", "Email", "Following" });

			put("speaker_session", new String[] { "speakerid", "sessionid" });

			put("sponsors", new String[] { "sponsorgroupid", "name",
					"description", "image", "website", "order_value", "x", "y",
					"imagethumb", "mapid", "imageurl" });
			put("sponsorgroups", new String[] { "name", "order_value" });
			put("spotlightapps", new String[] { "apptypeid", "name", "info",
					"category", "app_icon", "homescreen", "subdomain" });
			put("tags", new String[] { "tag", "color", "image", "sessionid",
					"sessiongroupid", "catalogitemid", "newsitemid",
					"exhibitorid", "sponsorid", "cataloggroupid", "artistid",
					"citycontentid", "active" });

			put("tagsv2", new String[] { "itemtype", "itemid", "tag" });
			put("traveldetails",
					new String[] { "registrantid", "traveltype", "name",
							"description", "flightorigin", "flightdestination",
							"departuredatetime", "arrivaldatetime", "airline",
							"flightnumber", "flighttype", "checkinfromdatetime",
							"checkouttodatetime", "sortorder", "isdeleted" });
			put("userscore", new String[] { "score", "username", "attendeeid",
					"firstname", "name", "imageurl" });
			put("tc_metadata", new String[] { "parentType", "parentId", "type",
					"name", "value", "sortorder" });

			put("venues", new String[] { "info", "timestamp", "order_value",
					"address", "name", "facebookurl", "travelinfo",
					"openinghours", "toururl", "lat", "telephone", "lon",
					"email", "fax", "website", "twitterurl", "image1",
					"image_thumb1", "image2", "image3", "image4", "image5",
					"active", "deleted", "vimeourl", "imageurl", "homescreenurl" });

			// Position here is the only field createTables types as INTEGER. If LeaderBoard
			// already exists without it, updateTables adds it as TEXT instead.
			put("LeaderBoard", new String[] { "RegistrantId", "FirstName",
					"Name", "Points", "Position", "ImageUrl" });
			put("Topics", new String[] { "ChannelId", "name",
					"TimeStampCreated", "RegistrantId", "Subscribed" });
			// Field names are matched with exact case in updateTables, so the spelling here must
			// match the spelling the column was created with. For example, "FirstName" does not
			// match an existing column "firstname".
			put("ActivityFeed", new String[] { "PostId", "SessionId",
					"ParentPostId", "LikeCount", "ReplyCount", "Type",
					"TimeStampCreated", "PostImage", "PostText", "Like",
					"Source", "SubType", "ChannelId", "SourceType", "LastLike",
					"Location", "Mentions", "AuthorId", "UserName",
					"RegistrantId", "ColumnAttendeeId", "FirstName", "name",
					"imageurl" });
			put("PostLike", new String[] { "PostLikeUserId", "PostId",
					"ExternalId", "ScanCode", "name", "FirstName",
					"Description", "imageurl", "Email", "Function", "Company",
					"Address", "Country", "PubNubChannelID" });
			put("question", new String[] { "question_registrantid",
					"question_askedbyname", "question_askedbycompany",
					"question_description", "question_answer",
					"question_answeredtimestamp", "question_questionstatus",
					"question_sessionid", "question_speakerid",
					"question_sortorder", "question_anonymous",
					"question_showonexternalscreen", "question_isanswered",
					"question_timestampcreated", "question_isdeleted",
					"registrant_id", "like_count", "dislike_count", "like_dislike" });

			put("questionsettings", new String[] { "launcherid", "moderation",
					"allowanonymous", "displayquestions", "allowlike",
					"allowdislike", "speakernotifications", "emailresults" });

			put("photostreamsettings", new String[] { "launcherid", "moderation" });
		}
	};
	/**
	 * These statements run verbatim before the generated ones, so a table that needs a definition
	 * the generator cannot build, such as a composite primary key, is declared here.
	 */
	static private ArrayList<String> insertQueries = new ArrayList<String>() {
		private static final long serialVersionUID = 4861245001979548501L;

		{
			// This creates metavalues with a three-column primary key first, so the generated
			// CREATE TABLE IF NOT EXISTS for the metavalues map entry later finds the table
			// present and does nothing. It lists the same seven fields as that map entry, so
			// updateTables adds no columns to it.
			add("CREATE TABLE IF NOT EXISTS metavalues (id VARCHAR, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR,parentType VARCHAR,parentId VARCHAR,name VARCHAR,type VARCHAR,value VARCHAR, sortorder VARCHAR, metaId VARCHAR, PRIMARY KEY (parentType, parentId, metaId))");
		}
	};

	/**
	 * Can be repeated: every statement uses IF NOT EXISTS, so a second call leaves existing tables
	 * and their rows untouched. It never adds columns to a table that already exists; updateTables
	 * does that.
	 */
	public static void createTables(SQLiteDatabase db) {

		// Fixed statements go first so that their definitions take effect over the generated ones
		// for the same table name.
		for (String s : insertQueries)
			db.execSQL(s);

		for (Iterator<String> iterator = tables.keySet().iterator(); iterator
				.hasNext();) {
			String table = iterator.next();
			// The field list comes from a second lookup by the key just read, so it is never null
			// here.
			String[] fields = tables.get(table);

			// Each table starts with the five shared columns. id carries PRIMARY KEY but no type
			// name, so SQLite gives it no type affinity. The other four columns are VARCHAR, which
			// SQLite treats as TEXT affinity.
			String qry = "CREATE TABLE IF NOT EXISTS " + table
					+ " (id PRIMARY KEY, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR";
			// For the LeaderBoard entry, this loop appends RegistrantId VARCHAR, FirstName
			// VARCHAR, Name VARCHAR, Points VARCHAR, Position INTEGER and ImageUrl VARCHAR, in
			// array order, after the shared columns.
			for (String s : fields) {
				if ("Position".equals(s)) {
					qry += ", " + s + " INTEGER";
				} else {
					qry += ", " + s + " VARCHAR";
				}
			}

			qry += ");";

			// execSQL runs one statement and throws SQLException if it is invalid. That stops the
			// loop, leaving the tables visited earlier created and the rest not.
			db.execSQL(qry);
		}
	}

	/**
	 * Adds every field from tables that is missing as a column in the
	 * existing database table.
	 */
	public static void updateTables(SQLiteDatabase db) {

		// Only the mapped fields are checked. The five shared columns are taken as already present
		// from createTables.
		for (Iterator<String> iterator = tables.keySet().iterator(); iterator
				.hasNext();) {
			String table = iterator.next();
			String[] fields = tables.get(table);

			Cursor c = db.rawQuery(String.format("PRAGMA table_info(%1$s)",
					table), null);

			List<String> columns = new ArrayList<String>();
			// moveToFirst returns false on an empty result, so the do-while runs only when at
			// least one row exists.
			if (c.moveToFirst()) {
				do {
					columns.add(c.getString(c.getColumnIndex("name")));
				} while (c.moveToNext());
			}
			// The cursor is closed before any ALTER TABLE runs on the same table.
			c.close();
			// A linear scan over the column names decides each field. For example, if
			// sessiongroups has columns id, appid, eventid, venueid, loggingpath and name, then
			// "name" is found and only "order_value" is added.
			for (String field : fields) {
				boolean missing = true;
				for (String item : columns) {
					// equals is case-sensitive, so a column named "position" does not count as the
					// field "Position".
					if (item.toString().equals(field))
						missing = false;
				}

				if (missing) {
					// Added columns are always TEXT, whatever type createTables would have used.
					// SQLite appends the column, and existing rows read NULL for it.
					db.execSQL(String.format("ALTER TABLE %1$s ADD %2$s TEXT",
							table, field));
				}
			}
		}
	}

	/**
	 * Empties every mapped table with an unrestricted delete. Tables and columns stay, so
	 * createTables does not need to run again afterwards.
	 */
	public static void drop(SQLiteDatabase db) {
		for (Iterator<String> iterator = tables.keySet().iterator(); iterator
				.hasNext();) {
			String table = iterator.next();
			// A null where clause makes delete remove all rows of the table.
			db.delete(table, null, null);
		}
	}

	/**
	 * Empties every mapped table except appearance, eventappearance and checkins, whose rows
	 * survive the call.
	 */
	public static void logout(SQLiteDatabase db) {
		for (Iterator<String> iterator = tables.keySet().iterator(); iterator
				.hasNext();) {
			String table = iterator.next();
			// A table newly added to the map is cleared here unless its name is also added to this
			// condition.
			if (!(table.equals("appearance") || table.equals("eventappearance") || table
					.equals("checkins"))) {
				db.delete(table, null, null);
			}
		}
	}

	/**
	 * Deletes all rows from events, venues and app only. The tables remain, and every other table
	 * keeps its rows.
	 */
	public static void clearTimestamp(SQLiteDatabase db) {
		db.delete("events", null, null);
		db.delete("venues", null, null);
		db.delete("app", null, null);
	}
}
