package com.melvovio.app.modules.launcher;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.Splash;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.List;

/**
 * Base of the home screens. It reads which launchers it shows (launchers column `type` = `typeid`:
 * the intent's type/typeid, else its venueid for app type 4, else its eventid, else the app), makes
 * that event current, gives a layout with R.id.contentbox1, R.id.ads and the toolbar, follows a
 * module link, and restarts itself when a screen answers 415 (login changed) or 245 (log out).
 */
public class BaseLauncher extends TCActivity {
	protected String type, typeid;
	protected AdFragment adFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		if (i.hasExtra("type") && i.hasExtra("typeid")) {
			type = i.getStringExtra("type");
			typeid = i.getStringExtra("typeid");
		} else if (App.typeid.equals("4") && i.hasExtra("venueid")) {
			type = "venueid";
			typeid = i.getStringExtra("venueid");
		} else if (i.hasExtra("eventid")) {
			type = "eventid";
			typeid = i.getStringExtra("eventid");
		} else {
			type = "appid";
			typeid = App.id;
		}
		if (i.hasExtra("eventid"))
			Event.getInstance().setId(this, i.getStringExtra("eventid"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_launcher);
		AdHelper.setType(type, typeid);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(i.getBooleanExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false));
	}

	/** Follows the module link once the home's own fragment exists (an attendee link shows its loading first). */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Intent i = getIntent();
		if (savedInstanceState == null && !(this instanceof TileLauncher)) {
			String link = i.getStringExtra("linktomodule");
			Navigation.NavigationObject nav = link == null ? null : PathHelper.getNavigationObject(this, link);
			if (nav != null)
				Navigation.open(this, nav.intent, nav.clazz, nav.title);
			else if (i.hasExtra("notification")) {
				Intent n = new Intent();
				n.putExtra("id", i.getStringExtra("notification"));
				Navigation.open(this, n, Navigation.NOTI_DETAIL, getString(R.string.detail));
			}
		}
	}

	public AdFragment getAdFragment() {
		if (adFragment == null)
			adFragment = AdFragment.newInstance();
		return adFragment;
	}

	/** Opens the first full-screen ad of the current screen not yet shown in this session. */
	public void showFullScreenAd() {
		List<TCObject> ads = AdHelper.getAds(AdHelper.getPath(), true);
		for (TCObject ad : ads) {
			if (ad.get("logged_this_session", "0").equals("1")) continue;
			ContentValues cv = new ContentValues();
			cv.put("logged_this_session", "1");
			DB.getDatabase().update("ad", cv, "id = ?", new String[]{ad.get("id")});
			Intent intent = new Intent();
			intent.putExtra("adid", ad.get("id"));
			Navigation.open(this, intent, Navigation.FULL_SCREEN_AD, "");
			return;
		}
	}

	/** Starts this home screen again, following the module link of data if any. */
	public void restart(Intent data) {
		if (DB.getSize("app") == 0) {
			// The database was emptied (log out): sync again from the start.
			Intent splash = new Intent(this, Splash.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(splash);
			finish();
			return;
		}
		Intent i = getIntent();
		i.removeExtra("linktomodule");
		i.removeExtra("notification");
		if (data != null && data.hasExtra("linktomodule"))
			i.putExtra("linktomodule", data.getStringExtra("linktomodule"));
		finish();
		startActivity(i);
	}

	public void logout() {
		UserModule.logout(this);
		restart(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 415)
			restart(data);
		else if (resultCode == 245)
			logout();
	}
}
