/*
 * Runs one background refresh each time it is started. It posts app data to the server with the
 * language, device details and an optional login hash, then lets AppParser store the reply
 * locally. If exactly one event is stored afterwards, it also fetches that event with the same
 * parameters plus the event's id and timestamp. The outcome becomes an integer code, which is sent
 * as a broadcast on "<package>.update" telling the UI whether to continue or show a text or
 * pincode login. The service then stops itself.
 */
package com.melvovio.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateService extends Service {
	public UpdateService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed. Each start command
		// launches a separate task.
		new DownloadTask().execute();
		return START_STICKY;
	}

	/**
	 * The task returns one of these codes: -1 for any exception, 0 when no response stream came
	 * back, 1 to continue, 2 for a text login, and 3 for a pincode login.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				Log.v("FRD_BG", "UpdateService.DownloadTask.doInBackground");
				DB.openDataBase(UpdateService.this);
				SharedPreferences pref = UserModule.getAppUserModulePreferences(UpdateService.this);
				boolean stayLogged = true;
				// With no preferences, stayLogged stays true but the login step is skipped anyway.
				// With preferences, it is false unless "stayloggedin" was stored.
				if(pref != null) stayLogged = pref.getBoolean("stayloggedin", false);
				boolean setTimeStamp = true;
		
				String language = User.getLanguage(UpdateService.this, null);
				// This is true only when a previous language was saved and it differs from the
				// current one. In that case the stored app timestamp is left out of the request.
				boolean languageChanged = User.getPref(UpdateService.this, "lastLang") != null && !User.getPref(UpdateService.this, "lastLang").equals(language); 
				if(languageChanged) {
					setTimeStamp = false;
				}
				// Chinese variants are mapped before sending. For example, zh_CN becomes zh-Hans,
				// zh_TW becomes zh-Hant, and any other tag containing "zh" (such as zh_HK) becomes
				// zh-Hans.
				if (language.equals("zh_CN")) {
					language = "zh-Hans";
				} else if (language.equals("zh_TW")) {
					language = "zh-Hant";
				}  else if (language.contains("zh"))
				{
					language = "zh-Hans";	
				}
				User.setPref(UpdateService.this, "lastLang", language);
				// This is seconds since the epoch, narrowed to int. It is sent as currenttimestamp
				// and is also mixed into the login hash, so both must use the same value.
				String curtime = (int) (System.currentTimeMillis() / 1000L) + "";

				//get app
				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				postparams.add(new BasicNameValuePair("appid", App.id));
				
				if(setTimeStamp){
					try {
						// The timestamp comes from the first row of the app table. If the table is
						// empty or the query fails, the error is swallowed and the request simply
						// has no timestamp.
						postparams.add(new BasicNameValuePair("timestamp", ((TCObject) DB.getQueryFromDb("SELECT timestamp as t FROM app").get(0)).get("t")));
						Log.v("FRD_BG", "UpdateService.DownloadTask.doInBackground - app timestamp = " + ((TCObject) DB.getQueryFromDb("SELECT timestamp as t FROM app").get(0)).get("t"));
					} catch (Exception e) {
					}
				}
				postparams.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
				postparams.add(new BasicNameValuePair("lang", language));
				postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(UpdateService.this)));
				postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
				postparams.add(new BasicNameValuePair("bundleid", "com.melvovio.westpac2017600000078"));
				if (stayLogged && pref != null) {
					String salt = "SALT_PLACEHOLDER";
					String login = pref.getString("login", "");
					String password = pref.getString("password", "");
					String passhash = Converter.md5(password + salt);
					// The hash is md5(login + curtime + md5(password + salt) + salt). Only the
					// login and this hash are sent, not the password.
					String hash = Converter.md5(login + curtime + passhash + salt);
					postparams.add(new BasicNameValuePair("login", login));
					postparams.add(new BasicNameValuePair("hash", hash));
				}
				String packageName = getPackageName();
				// Package names containing ".demoapp" also send status "pre-event".
				if(packageName != null && packageName.contains(".demoapp")){
					postparams.add(new BasicNameValuePair("status", "pre-event"));
				}
				InputStream json = Internet.getApp(UpdateService.this, postparams);
				if (json != null) {
					AppParser parser = new AppParser(UpdateService.this);
					AppParser.Action action = parser.parseGetApp(json);
					LocalizationRequest.update(UpdateService.this, null);
					// The event fetch runs only after a Continue result with exactly one stored
					// event. It is bracketed by "updatingEvent" true/false broadcasts.
					if (action == AppParser.Action.Continue && DB.getSize("events") == 1) {

						Intent broadcast = new Intent(getPackageName() + ".update");
						broadcast.putExtra("updatingEvent", true);
						sendBroadcast(broadcast);
						
						
						String eventid = DB.getFirstObject("events").get("id");

						// These parameters are appended to the list already sent for getApp. That
						// list may already hold the app's timestamp entry.
						postparams.add(new BasicNameValuePair("eventid", eventid));
						postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));
						Log.v("FRD_BG", "UpdateService.DownloadTask.doInBackground - event timestamp = " + DB.getFirstObject("events", "id", eventid).get("timestamp"));
						Log.d("FRD", "do getEvent");
						// The action is replaced by the getEvent result, so the switch below
						// reflects the event outcome whenever this branch ran.
						action = parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, UpdateService.this, true), eventid);
						Log.d("FRD", "getEvent done");
						
						LocalizationRequest.update(UpdateService.this, eventid);

						Intent broadcast2 = new Intent(getPackageName() + ".update");
						broadcast2.putExtra("updatingEvent", false);
						sendBroadcast(broadcast2);
						
					}
					switch (action) {
					case LoginPincode:
						return 3;
					case LoginText:
						return 2;
					// Any action other than the two login actions refreshes the language and
					// downloads images. An image download failure is only logged and still yields
					// code 1.
					default:
						User.getLanguage(UpdateService.this, null);
						TCApplication.updatelanguage(getBaseContext(), null);
						try {
							LO.downloadImages(UpdateService.this);
						} catch (Exception localException) {
							localException.printStackTrace();
						}
						return 1;
					}
				}
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer r) {
			Log.d("FRD", "PostExecute: " + r);
			// Codes 2 and 3 tell the receiver not to start the next screen and to hide the home
			// button. Code 3 also sets isPincode. Every other code, including -1 and 0, sends
			// startnext true.
			if (r == 2 || r == 3) {
				Intent broadcast = new Intent(getPackageName() + ".update");
				broadcast.putExtra("startnext", false);
				broadcast.putExtra("homebutton", false);
				if(r == 3){
					broadcast.putExtra("isPincode", true);
				}
				sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent(getPackageName() + ".update");
				broadcast.putExtra("startnext", true);
				sendBroadcast(broadcast);
			}
			// The service stops after every run, whatever the result code.
			stopSelf();
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}
}
