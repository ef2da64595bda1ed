/*
 * Asks the server for translations newer than the stored ones and saves each returned row in the
 * local translations database; a null eventid fetches the app's own texts.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the translations (of the app, or of one event) newer than the stored ones. Runs on
 * the caller's background thread.
 */
public class LocalizationRequest {

	public static void update(Context context, String eventid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", App.id));
		if (eventid != null) params.add(new BasicNameValuePair("eventid", eventid));
		params.add(new BasicNameValuePair("lang", User.getLanguageCode(context, eventid)));
		// Only rows newer than the last stored timestamp for this event, in the user's language
		// for it, are asked for.
		params.add(new BasicNameValuePair("timestamp", Localization.getLastTimestamp(context, eventid)));
		String response = Internet.request("localization/get", params, context);
		// A failed request changes nothing; a JSON error stops the loop but keeps the rows saved
		// before it.
		if (response == null) return;
		try {
			JSONArray rows = new JSONObject(response).getJSONArray("data");
			LocalizationDatabase db = LocalizationDatabase.getInstance(context);
			for (int i = 0; i < rows.length(); i++) {
				new Localization(rows.getJSONObject(i)).save(db);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
