/*
 * Fills the launcher screen with a ListLauncherFragment, passing it this launcher's type, typeid,
 * the up-navigation flag and a title, and puts the ad fragment in the ads container.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

/**
 * Launcher that shows the launcher items in a list fragment.
 * 
 */
public class LauncherList extends BaseLauncher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();

    }

    private void setup() {

        // The starting intent is expected to carry extras; the up-navigation flag is copied
        // through and defaults to false.
        Bundle ibl = getIntent().getExtras();

        Bundle b1 = new Bundle();
        b1.putString("type", type);
        b1.putString("typeid", typeid);
        b1.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, ibl.getBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false));

        // Set title if specified, otherwise use the event name
        if (ibl.getString("title","").equals("")) {
            String eventid = ibl.getString("eventid", "");
            if (!StringUtil.isNullOREmpty(eventid)) {
                // With no title extra, the name of the event given by the eventid extra is used.
                // If there is neither a title nor an event name, the fragment gets no title
                // argument.
                TCObject event = DB.getFirstObject("events", "id", eventid);
                String title = event.get("name");
                if (!StringUtil.isNullOREmpty(title))
                    b1.putString("title", title);
            }
        } else {
            b1.putString("title", ibl.getString("title",""));
        }

        BaseFragment fr = new ListLauncherFragment();
        fr.setArguments(b1);

        // Both containers use replace, so each holds only the new list fragment and the ad
        // fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentbox1, fr)
                .replace(R.id.ads, getAdFragment())
                .commit();
    }
}
