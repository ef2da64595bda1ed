package com.melvovio.app.modules.webview;

import android.app.Activity;
import android.content.Context;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the stored form submissions: each formsubmission row is posted to form/submit (eventid,
 * formid, json = the answers as a JSON array, leadcode, userid, deviceid); a row answered
 * {"status":"200"} is removed, the others stay for the next run.
 */
public class SubmitFormThread extends Thread {
	private final Context context;

	public SubmitFormThread(Activity act) {
		context = act.getApplicationContext();
	}

	@Override
	public void run() {
		synchronized (SubmitFormThread.class) {
			for (TCObject row : DB.getListFromDb("formsubmission")) {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
				params.add(new BasicNameValuePair("formid", row.get("formid")));
				params.add(new BasicNameValuePair("json", row.get("json")));
				params.add(new BasicNameValuePair("leadcode", row.get("leadcode", "")));
				params.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
				params.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
				try {
					if ("200".equals(new JSONObject(Internet.request("form/submit", params, context)).optString("status")))
						DB.getDatabase().delete("formsubmission", "id = ?", new String[]{row.get("id")});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
