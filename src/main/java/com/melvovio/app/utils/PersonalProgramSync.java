/*
 * Runs one background refresh of the personal program. search checks login and connectivity on the
 * calling thread. The request, parsing and table replacement run off the main thread. The listener
 * is then told on the main thread.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the logged-in attendee's personal program (table persprog: sessions, meetings with their
 * meetingstatus, exhibitors) from the server: POST persprog/get (eventid, userid, attendeeid) answers
 * {"data":{"persprog":[rows]}}; the attendee's rows of the event are replaced by them.
 */
public class PersonalProgramSync {

	public interface onFinishedListener {
		void onFinish();
	}

	public static void search(final Activity act, final String eventid, final onFinishedListener listener) {
		final String attendeeid = UserModule.getAttendeeId(act);
		// With no attendee id or no connection, nothing is requested, but the listener is still
		// called so a waiting caller always resumes.
		if (attendeeid == null || !Check.isConnectedToInternet(act)) {
			if (listener != null) listener.onFinish();
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("eventid", eventid));
				params.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));
				params.add(new BasicNameValuePair("attendeeid", attendeeid));
				String response = Internet.request("persprog/get", params, act);
				try {
					// Parsing comes before the delete, so a response without data or persprog
					// throws here and the stored rows stay.
					JSONArray rows = new JSONObject(response).getJSONObject("data").getJSONArray("persprog");
					DB.getDatabase().delete("persprog", "eventid = ? AND attendeeid = ?", new String[]{eventid, attendeeid});
					Parser.parseAndStore("persprog", rows);
				} catch (Exception e) {
					// Errors are only printed: onPostExecute still runs, and the listener cannot
					// tell a failed refresh from a successful one.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the main thread once doInBackground has returned, whatever its outcome.
				if (listener != null) listener.onFinish();
			}
		}.execute();
	}
}
