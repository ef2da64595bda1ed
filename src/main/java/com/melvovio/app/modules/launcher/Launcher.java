/*
 * Hosts the launcher screen. It builds fragment arguments from the intent extras plus the
 * inherited type and typeid, picks a fragment, and places it together with the ad fragment. An
 * event list is shown when the app typeid is 3, more than one event exists and type is not
 * eventid; otherwise the grid launcher is used.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

public class Launcher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        Bundle bundle;
        // With no extras, a new bundle is made that also turns off the up arrow; otherwise the
        // intent's own extras are reused and extended.
        if (getIntent().getExtras().isEmpty()) {
            bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("typeid", typeid);
            bundle.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
        } else {
            bundle = getIntent().getExtras();
            bundle.putString("type", type);
            bundle.putString("typeid", typeid);
        }
        BaseFragment fr;
        if (App.typeid.equals("3") && DB.getSize("events") > 1 && !type.equals("eventid")) {
            fr = new EventLauncherListFragment();
            bundle.putString("title", DB.getFirstObject("app").get("name"));
        } else {
            fr = new GridLauncherFragment();

            // The grid's title comes from the event named by the eventid extra, and only when that
            // event has a non-empty name.
            String eventId = getIntent().getStringExtra("eventid");
            if (!StringUtil.isNullOREmpty(eventId)) {
                String eventName = DB.getFirstObject("events", "id", eventId).get("name");
                if (!StringUtil.isNullOREmpty(eventName)) {
                    bundle.putString("title", eventName);
                }
            }
        }
        fr.setArguments(bundle);

        // Both containers are replaced in a single transaction, so the content and the ads are
        // committed together.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.contentbox1,
                        fr
                )
                .replace(
                        R.id.ads,
                        getAdFragment()
                )
                .commit();
    }

}
