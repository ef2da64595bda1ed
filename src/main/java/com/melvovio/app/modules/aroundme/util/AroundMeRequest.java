/*
 * Runs one round trip on an AsyncTask: doInBackground builds the form, sends it, and parses and
 * stores the answer, and onPostExecute then calls the listener on the UI thread. The task's items
 * list and message are written in the background step and read only after it, so the listener gets
 * exactly what that step collected.
 */
package com.melvovio.app.modules.aroundme.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * People around the user: POST attendees/aroundme (eventid, userid, deviceid) answers
 * {"data":{"attendees":[attendee rows], "message":"<optional text>"}}. The attendees are stored and
 * listed (name, company, picture); the listener hears back on the UI thread (onError(null) = no
 * connection or an unreadable answer).
 */
public class AroundMeRequest {

	public interface AroundMeListener {
		void succes(List<Object> listitems, String message);

		void onError(String message);
	}

	public static void get(final Activity act, final AroundMeListener listener, final String eventid) {
		new AsyncTask<Void, Void, Boolean>() {
			final List<Object> items = new ArrayList<>();
			String message = null;

			@Override
			protected Boolean doInBackground(Void... voids) {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("eventid", eventid));
				params.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));
				params.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
				try {
					// Any answer that cannot be parsed, or that lacks data or its attendees array,
					// is caught below and turns the result into false.
					JSONObject data = new JSONObject(Internet.request("attendees/aroundme", params, act)).getJSONObject("data");
					// The null default keeps message null when the answer has no text, rather than
					// giving an empty string.
					message = data.optString("message", null);
					JSONArray attendees = data.getJSONArray("attendees");
					for (int i = 0; i < attendees.length(); i++) {
						JSONObject a = attendees.getJSONObject(i);
						// Each row is stored before it is listed, so if a later row fails, the
						// earlier rows stay in the database but the listener gets onError instead.
						Parser.attendeeJSONToDb(a);
						// The trim drops the joining space when one part is empty: firstname ""
						// and name "Smith" give " Smith", which becomes "Smith".
						items.add(new TCListObject(a.optString("id"), (a.optString("firstname") + " " + a.optString("name")).trim(),
								a.optString("company"), null, a.optString("imageurl")));
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// No callback is made once the activity is finishing.
				if (act.isFinishing()) return;
				if (ok) listener.succes(items, message);
				else listener.onError(message);
			}
		}.execute();
	}
}
