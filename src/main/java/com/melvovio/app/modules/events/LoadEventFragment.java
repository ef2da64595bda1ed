/*
 * Shows a splash screen while an event's data is fetched, then routes to the event or a login
 * screen, or closes the host activity. onCreateView inflates the layout or reuses the view kept in
 * v. On a first, non-retained creation, onActivityCreated hides the toolbar, loads a splash bitmap
 * that suits the device and orientation, and starts LoadDataTask. The task posts the event
 * parameters, parses the reply into an action, caches images listed in the database and pads its
 * run to three seconds, and onPostExecute then acts on that action. When a Login screen started by
 * the task returns, onActivityResult passes its result on and finishes the activity.
 */
package com.melvovio.app.modules.events;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When v already exists, the fragment is being recreated with its earlier view. It is
		// detached from its old parent, because a view can have only one parent. Setting retained
		// stops onActivityCreated from loading the splash again and starting a second task.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_load_event, container, false);
		} else {
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		UI.setSplashLoadingBarColors(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageView splash = (ImageView) getView().findViewById(R.id.splash);
		// Clearing the image drops the ImageView's reference to the splash bitmap while the
		// fragment is paused.
		splash.setImageResource(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!retained) {
			Activity activity = getActivity();
			if (activity == null) return;

			WindowManager manager = activity.getWindowManager();

			if (manager != null) {
				// Hides the host's toolbar so the splash fills the screen.
				View full = activity.findViewById(R.id.toolbar);

				if (full != null)
					full.setVisibility(View.GONE);

				Display display = manager.getDefaultDisplay();

				if (display != null) {
					// Tablets pick the landscape or portrait splash by the current orientation,
					// and other devices use a single phone splash. Each listener checks getView()
					// because the bitmap may arrive after the view is gone, and it falls back to a
					// bundled drawable when the bitmap is null.
					if (Check.useTabletSplash(getContext())) {
						int orientation = getResources().getConfiguration().orientation;
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							new FastImageLoader(activity).getBitmap(LO.getLoUrl("splashscreenipadlandscape"), new FastImageLoader.LoadBitmapListener() {
								@Override
								public void bitmapLoaded(Bitmap bitmap) {
									if (getView() == null) return;
									if (bitmap != null) {
										((ImageView) getView().findViewById(R.id.splash)).setImageBitmap(bitmap);
									} else {
										((ImageView) getView().findViewById(R.id.splash)).setImageResource(R.drawable.splash_tablet_landscape);
									}
								}
							}, display.getHeight(), display.getWidth(), activity);
						} else {
							new FastImageLoader(activity).getBitmap(LO.getLoUrl("splashscreenipadportrait"), new FastImageLoader.LoadBitmapListener() {
								@Override
								public void bitmapLoaded(Bitmap bitmap) {
									if (getView() == null) return;
									if (bitmap != null) {
										((ImageView) getView().findViewById(R.id.splash)).setImageBitmap(bitmap);
									} else {
										((ImageView) getView().findViewById(R.id.splash)).setImageResource(R.drawable.splash_tablet_portrait);
									}
								}
							}, display.getHeight(), display.getWidth(), activity);
						}
					} else {
						new FastImageLoader(activity).getBitmap(LO.getLoUrl("splashscreeniPhone5"), new FastImageLoader.LoadBitmapListener() {
							@Override
							public void bitmapLoaded(Bitmap bitmap) {
								if (getView() == null) return;
								if (bitmap != null) {
									((ImageView) getView().findViewById(R.id.splash)).setImageBitmap(bitmap);
								}else{
									((ImageView) getView().findViewById(R.id.splash)).setImageResource(R.drawable.splash);
								}
							}
						}, display.getHeight(), display.getWidth(), activity);
					}
				}
			}

			// If the fragment was created without arguments, getArguments() is null and this line
			// throws.
			String eventid = getArguments().getString("eventid");

			new LoadDataTask(eventid).execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();

		// Forwards the Login screen's result code and data, then finishes the host activity
		// whatever that result was.
		setResult(resultCode, data);

		if (activity != null)
			activity.finish();
	}

	/**
	 * Runs the getEvent request off the main thread. action is written in doInBackground and read
	 * in onPostExecute, which AsyncTask runs afterwards on the main thread.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		AppParser.Action action;
		String eventid;

		public LoadDataTask(String eventid) {
			this.eventid = eventid;
		}

		@Override
		protected Boolean doInBackground(Void... a) {
			// context is null if the fragment has detached, and bundleid and deviceid are then
			// left out of the request.
			Activity context = LoadEventFragment.this.getActivity();

			long time = System.currentTimeMillis();


			// Seconds since the epoch, cast to int. The same value goes into the request and into
			// the login hash, so the two agree.
			String curtime  = String.valueOf((int) (System.currentTimeMillis() / 1000));
			String lang = User.getLanguage(context, eventid);
			// Chinese locales become script tags: zh_CN is sent as zh-Hans and zh_TW as zh-Hant.
			// Every other value passes through unchanged.
			if (lang.equals("zh_CN")) {
				lang = "zh-Hans";
			} else if (lang.equals("zh_TW")) {
				lang = "zh-Hant";
			}

			List<NameValuePair> postparams = new ArrayList<>();
			postparams.add(new BasicNameValuePair("appid", App.id));
			postparams.add(new BasicNameValuePair("eventid", eventid));
			postparams.add(new BasicNameValuePair("lang", lang));
			postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
			// Sends the timestamp stored in the events row that has this id.
			postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));

			if (context != null) {
				postparams.add(new BasicNameValuePair("bundleid", context.getPackageName()));
				postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
			}
			// POST EVENT WITH LOGIN IF STAY LOGGED IN
			SharedPreferences pref = UserModule.getAppUserModulePreferences(getContext());
			boolean stayLoggedIn = pref.getBoolean("stayloggedin", false);
			// The password itself is not sent. hash = md5(login + curtime + md5(password + secret)
			// + secret), so the hash changes with every second of curtime.
			if (stayLoggedIn) {

				String secret = "YOUR_LOGIN_HASH_SALT";
				String login = pref.getString("login", "");
				String password = pref.getString("password", "");
				String hashedPassword = Converter.md5(password+secret);
				String hash = Converter.md5(login+curtime+hashedPassword+secret);
				postparams.add(new BasicNameValuePair("login", login));
				postparams.add(new BasicNameValuePair("hash", hash));
			}

			InputStream is = Internet.requestInputstream("getEvent", postparams, context, true);
			AppParser p = new AppParser(context);
			// The parsed action decides which branch onPostExecute takes.
			action = p.parseGetEvent(is, eventid);

			// LO UPDATE
			LocalizationRequest.update(context, eventid);


			// NoAccess skips image caching and the minimum delay, so the login screen appears
			// without waiting.
			if (action == AppParser.Action.NoAccess) return true;

			// CACHING IMAGES
			FastImageLoader f = new FastImageLoader(context);

			// Pre-downloads the images named by appearance and eventappearance rows of type image,
			// ad images (plus the tablet variant on tablets) and launcher icons. Files that
			// already exist are not downloaded again.
			List<TCObject> apps = DB.getListFromDb("appearance", "type", "image");
			for (TCObject oh : apps)
				f.downloadIfNotExists(oh.get("value", ""));

			apps = DB.getListFromDb("eventappearance", "type", "image");
			for (TCObject oh : apps)
				f.downloadIfNotExists(oh.get("value", ""));

			List<TCObject> ads = DB.getListFromDb("ad");
			for (TCObject ad : ads) {
				f.downloadIfNotExists(ad.get("image"));

				if (App.tablet)
					f.downloadIfNotExists(ad.get("image_ipad"));
			}

			List<TCObject> launchers = DB.getListFromDb("launchers");
			for (TCObject ad : launchers) {
				f.downloadIfNotExists(ad.get("icon"));
			}

			// keep the splash screen visible for at least three seconds
			long diff = System.currentTimeMillis() - time;
			// For example, if the work took 1200 ms, the thread sleeps 1800 ms. If it took more
			// than 3000 ms, the task returns at once.
			if (diff > 3000) return true;

			try {
				Thread.sleep(3000 - diff);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Returns without navigating once the fragment has left its activity, because every
			// branch below needs it.
			if(LoadEventFragment.this.getActivity() == null)
				return;

			// Any other action value leads to no navigation, and the splash stays on screen.
			if (action == AppParser.Action.Continue)
				startNextActivity(eventid);
			else if (action == AppParser.Action.LoginText)
				login();
			else if (action == AppParser.Action.NoAccess)
				noAccess();
		}

		private void startNextActivity(String eventid) {
			// Sets the current event id and refreshes the language before the event opens.
			Event.getInstance().setId(getContext(), eventid);
			User.getLanguage(getActivity(), eventid);
			TCApplication.updatelanguage(getActivity(), eventid);

			Activity activity = LoadEventFragment.this.getActivity();
			if(AppLauncherUtil.hasMessagingModule(eventid) && activity.getClass() == TCActivity.class){

			}
			
			// If a data capture screen opened, the activity finishes. Otherwise the event opens
			// through its launchers when it has any, and the splash image is then cleared; when it
			// has none, the activity finishes.
			boolean openedDataCapture = AppLauncherUtil.openDataCaptureIfNeeded(getActivity(), eventid);
			if (openedDataCapture) {
				if (activity != null)
					activity.finish();
			} else {
				if (DB.getSize("launchers", "eventid", eventid) > 0) {
					LauncherUtil.openEvent(LoadEventFragment.this, eventid);
					((ImageView) getView().findViewById(R.id.splash)).setImageDrawable(null);
				} else {
					if (activity != null)
						activity.finish();
				}
			}
		}

		/**
		 * Opens Login without the home button. The result comes back to onActivityResult with
		 * request code 0.
		 */
		private void login(){
			Intent i = new Intent(getActivity(), Login.class);
			i.putExtra("homebutton", false);
			i.putExtra("eventid", eventid);
			startActivityForResult(i, 0);
		}

		/**
		 * Opens the same Login screen, but with the home button shown and deleteAllEventData set,
		 * for an event the user has no access to.
		 */
		private void noAccess(){
			Intent i = new Intent(getActivity(), Login.class);
			i.putExtra("homebutton", true);
			i.putExtra("deleteAllEventData", true);
			i.putExtra("eventid", eventid);
			startActivityForResult(i, 0);
		}
	}
}
