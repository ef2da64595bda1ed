/*
 * Fetches push notifications and messages for the current app, event, device and user in one
 * blocking request, then writes each returned row into the local table named after its array. Any
 * exception, network or JSON, is printed and swallowed, so a failure midway keeps the rows already
 * written.
 */
package com.melvovio.app.modules.notifications;

import android.content.Context;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifications of the app (module 65). sync fetches them: POST notifications/get (appid, eventid,
 * deviceid, userid) answers {"data":{"push":[{id,message}],"messages":[{id,userid,title,description,
 * senderusername,timestampcreated,deleted,...}]}}; new rows are stored unread, rows already read here
 * stay read. Blocking: callers run it off the UI thread.
 */
public class NotificationsFragment {

	public static void sync(Context ctx) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("appid", App.id));
		params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
		params.add(new BasicNameValuePair("deviceid", User.getDeviceId(ctx)));
		params.add(new BasicNameValuePair("userid", UserModule.getUserId(ctx)));
		try {
			// The reply must hold a "data" object or getJSONObject throws; either array may be
			// missing.
			JSONObject data = new JSONObject(Internet.request("notifications/get", params, ctx)).getJSONObject("data");
			store("push", data.optJSONArray("push"));
			store("messages", data.optJSONArray("messages"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void store(String table, JSONArray rows) throws Exception {
		// A missing array leaves its table untouched.
		if (rows == null) return;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// No stored row with this id means a new row, marked unread and, if the field is
			// absent, not deleted; a known row loses its read field so the server never supplies
			// one.
			if (DB.getSize(table, "id", row.optString("id")) == 0) {
				row.put("read", "0");
				if (!row.has("deleted")) row.put("deleted", "0");
			} else {
				row.remove("read");
			}
			Parser.parseAndStore(table, row);
		}
	}
}
