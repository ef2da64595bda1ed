package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the local check-in rows (table checkins) to the server on a new thread. A sent row gets
 * synced 1 and the server's id; the parent's counters in checkincount take the server's counts.
 * Rows written or deleted offline stay unsynced and go with the next check-in.
 */
public class CheckinRequest {

	private static final String CHECKIN_ADD = "checkin/add";
	private static final String CHECKIN_CHECKOUT_ALL = "checkin/checkoutall";
	private static final String CHECKIN_DELETE = "checkin/delete";

	private static final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * Sends the row checkinId (after any rows still unsynced) and reports on the UI thread: scanDone
	 * when it was accepted or when offline (kept for later), scanError with the server's text.
	 */
	public static void checkin(final Context context, final String checkinId, final CheckinUtil.ScanDoneCallback callback) {
		new Thread() {
			@Override
			public void run() {
				String error = null;
				if (Check.isConnectedToInternet(context)) {
					for (TCObject row : DB.getListFromDb(false, "checkins", null, "synced = ? AND id != ?",
							new String[]{"0", checkinId}, null, null, "id +0", null)) {
						if (row.get("deleted", "0").equals("1")) sendDelete(context, row);
						else send(context, row);
					}
					error = send(context, DB.getFirstObject("checkins", "id", checkinId));
				}
				if (callback == null) return;
				final String message = error;
				ui.post(new Runnable() {
					@Override
					public void run() {
						if (message == null) callback.scanDone(checkinId);
						else callback.scanError(checkinId, message);
					}
				});
			}
		}.start();
	}

	/** Checks out everyone still checked in to the parent; the local check-out rows become synced. */
	public static void checkoutAllAttendees(final Context context, final String parenttype, final String parentid) {
		new Thread() {
			@Override
			public void run() {
				if (!Check.isConnectedToInternet(context)) return;
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
				params.add(new BasicNameValuePair("parenttype", parenttype));
				params.add(new BasicNameValuePair("parentid", parentid));
				JSONObject data = post(context, CHECKIN_CHECKOUT_ALL, params);
				if (data == null) return;
				ContentValues cv = new ContentValues();
				cv.put("synced", "1");
				DB.update("checkins", cv, "parenttype = ? AND parentid = ? AND ischeckin = ? AND synced = ?",
						new String[]{parenttype, parentid, "0", "0"});
				storeCounts(parenttype, parentid, data);
			}
		}.start();
	}

	/** Sends the deletion of a synced row (flagged deleted); once accepted the row is removed. */
	public static void delete(final Context context, final String id) {
		new Thread() {
			@Override
			public void run() {
				if (Check.isConnectedToInternet(context)) sendDelete(context, DB.getFirstObject("checkins", "id", id));
			}
		}.start();
	}

	/** Returns null when the server took the row, otherwise the error text. */
	private static String send(Context context, TCObject row) {
		if (!row.has("id")) return context.getString(R.string.somethingwrong);
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
		params.add(new BasicNameValuePair("checkinid", row.get("id")));
		params.add(new BasicNameValuePair("scancode", row.get("scancode")));
		params.add(new BasicNameValuePair("time", row.get("time")));
		params.add(new BasicNameValuePair("ischeckin", row.get("ischeckin")));
		params.add(new BasicNameValuePair("parenttype", row.get("parenttype")));
		params.add(new BasicNameValuePair("parentid", row.get("parentid")));
		String[] error = new String[1];
		JSONObject data = post(context, CHECKIN_ADD, params, error);
		if (data == null) return error[0];
		ContentValues cv = new ContentValues();
		cv.put("synced", "1");
		cv.put("server_id", data.optString("id"));
		DB.update("checkins", cv, "id = ?", new String[]{row.get("id")});
		storeCounts(row.get("parenttype"), row.get("parentid"), data);
		return null;
	}

	private static void sendDelete(Context context, TCObject row) {
		if (!row.has("id")) return;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
		params.add(new BasicNameValuePair("checkinid", row.get("id")));
		params.add(new BasicNameValuePair("server_id", row.get("server_id", "")));
		JSONObject data = post(context, CHECKIN_DELETE, params);
		if (data == null) return;
		DB.remove("checkins", "id", row.get("id"));
		storeCounts(row.get("parenttype"), row.get("parentid"), data);
	}

	private static JSONObject post(Context context, String path, List<NameValuePair> params) {
		return post(context, path, params, new String[1]);
	}

	/**
	 * Replies are {"status":"200","data":{...}} or {"status":..,"error":"text"}. Returns data (empty
	 * when absent) on 200; otherwise null with the error text in error[0].
	 */
	private static JSONObject post(Context context, String path, List<NameValuePair> params, String[] error) {
		try {
			JSONObject json = new JSONObject(Internet.request(path, params, context));
			if (json.optString("status").equals("200")) {
				JSONObject data = json.optJSONObject("data");
				return data != null ? data : new JSONObject();
			}
			error[0] = json.getString("error");
		} catch (Exception e) {
			error[0] = context.getString(R.string.somethingwrong);
		}
		return null;
	}

	/** The parent's totals from the reply's checkincount / checkoutcount, when it has them. */
	private static void storeCounts(String parenttype, String parentid, JSONObject data) {
		if (!data.has("checkincount")) return;
		ContentValues cv = new ContentValues();
		cv.put("checkincount", data.optString("checkincount", "0"));
		cv.put("checkoutcount", data.optString("checkoutcount", "0"));
		boolean event = "event".equals(parenttype);
		String where = event ? "sessionid IS NULL AND eventid = ?" : "sessionid = ?";
		if (DB.update("checkincount", cv, where, new String[]{parentid}) == 0) {
			cv.put("eventid", event ? parentid : Event.getInstance().getId());
			if (!event) cv.put("sessionid", parentid);
			DB.insert("checkincount", cv);
		}
	}
}
