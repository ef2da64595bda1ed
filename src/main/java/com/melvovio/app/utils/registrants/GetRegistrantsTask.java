package com.melvovio.app.utils.registrants;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.database.DB;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the event's registrants on the server (registrant/search) and puts the hits in
 * tmp_registrant, which is emptied for the event first; callers then read tmp_registrant.
 * execute(searchText). The callback is told on the UI thread.
 */
public class GetRegistrantsTask extends AsyncTask<String, Void, String> {

	private LoadingInterfaces.LoadingCallback loadingCallback;
	private Context context;

	public GetRegistrantsTask(LoadingInterfaces.LoadingCallback loadingCallback, FragmentActivity activity) {
		this.loadingCallback = loadingCallback;
		this.context = activity != null ? activity.getApplicationContext() : null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (loadingCallback != null) loadingCallback.loadingStarted();
	}

	/**
	 * Returns null on success, otherwise the error text.
	 */
	@Override
	protected String doInBackground(String... search) {
		if (context == null) return "No context";
		if (!Check.isConnectedToInternet(context)) return "No internet connection";

		String eventid = Event.getInstance().getId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("eventid", eventid));
		params.add(new BasicNameValuePair("search", search.length > 0 && search[0] != null ? search[0] : ""));
		String json = Internet.request("registrant/search", params, context);
		if (json == null) return "No response";
		try {
			JSONObject response = new JSONObject(json);
			if (!response.optString("status").equals("200")) {
				return response.optString("error", "Something went wrong");
			}
			DB.remove("tmp_registrant", "eventid", eventid);
			JSONArray data = response.optJSONArray("data");
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject registrant = data.getJSONObject(i);
				// Hits without an event are stored under the searched event, where callers look.
				if (!registrant.has("eventid") || registrant.isNull("eventid")) registrant.put("eventid", eventid);
				Parser.registrantJSONToDb(registrant);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "Something went wrong";
		}
	}

	@Override
	protected void onPostExecute(String error) {
		super.onPostExecute(error);
		if (loadingCallback == null) return;
		if (error == null) {
			loadingCallback.loadingCompleted();
		} else {
			loadingCallback.loadingError(error);
		}
	}
}
