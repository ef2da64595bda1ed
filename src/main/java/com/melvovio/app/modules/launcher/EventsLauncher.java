/*
 * After BaseLauncher has worked out type/typeid and set the layout, this puts an
 * EventLauncherListFragment, titled with the app row's name, into contentbox1 and the shared ad
 * fragment into ads.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

/**
 * Home of an app with several events: the list of its events (EventLauncherListFragment).
 */
public class EventsLauncher extends BaseLauncher {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: it sets type, typeid and the layout whose containers the transaction
		// below replaces.
		super.onCreate(savedInstanceState);
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("typeid", typeid);
		b.putString("title", DB.getFirstObject("app").get("name", ""));
		b.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
		BaseFragment fr = new EventLauncherListFragment();
		fr.setArguments(b);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.contentbox1, fr)
				.replace(R.id.ads, getAdFragment())
				.commit();
	}
}
