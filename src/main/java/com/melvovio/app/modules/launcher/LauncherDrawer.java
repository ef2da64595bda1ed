/*
 * Builds a launcher screen whose side drawer lists the launcher items for this type and typeid and
 * opens the tapped item into the content area. onCreate starts a background notification sync and
 * adds the ad fragment unless drawer ads are hidden. It then styles the drawer header and calls
 * setupDrawer and setupList, in that order. Finally it simulates a click to show an initial item.
 * setupDrawer decides whether the drawer is locked open (tablet in landscape) and runs again on
 * each configuration change. The list mixes TCObject rows with String markers ("EVENTS",
 * "SETTINGS", and "" for separators), and both onItemClick and ListAdapter.getView branch on the
 * exact class of each row.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TCDrawer;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher with drawer.
 * 
 */
public class LauncherDrawer extends BaseLauncher implements AdapterView.OnItemClickListener {
    /**
     * Holds the mixed rows built by setupList; a click position indexes the same list that was
     * handed to ListAdapter.
     */
    private ListView listview;
    private TCDrawer drawerLayout;
    private View drawer;
    /**
     * Created only when the drawer is unlocked, and kept so that a later locked setupDrawer call
     * can hide its indicator and detach it.
     */
    private ActionBarDrawerToggle toggle;

    /**
     * Menu item id for the settings entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int SETTINGS = 415;
    /**
     * Recomputed on every setupDrawer call; when true the drawer stays open, so item clicks do not
     * close it.
     */
    private boolean lockDrawer = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notifications sync
        new Thread(
                new Runnable() {
                    // Runs off the main thread so the sync does not block onCreate; nothing here
                    // waits for it before the list is built.
                    public void run() {
                        NotificationsFragment.sync(getApplication());
                    }
                }
        ).start();


        // The content view must be set before any of the findViewById calls below.
        setContentView(R.layout.launcher_drawer);

        Log.v("FRD_ADS", "newInstance from LauncherDrawer");

        adFragment = AdFragment.newInstance();
        // The ad type is set before the hideAdsInDrawer check and the showAds call below.
        AdHelper.setType(type,typeid);


        // The ad fragment is attached to the drawer's ad container only when drawer ads are not
        // hidden; otherwise it is created but never added.
        if (!AdHelper.hideAdsInDrawer()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.adsDrawer, adFragment)
                    .commit();
            AdHelper.showAds(this, "drawer");
        }

        listview = (ListView) findViewById(android.R.id.list);
        listview.setOnItemClickListener(this);

        drawerLayout = (TCDrawer) findViewById(R.id.drawer_layout);

        drawer = findViewById(R.id.drawer);
        drawer.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
        findViewById(R.id.drawer_top).setBackgroundColor(LO.getLo("navbarColor"));

        // A configured navbar title image replaces the header text. Without one, the header shows
        // the name of the event whose id is typeid.
        Drawable navbarLogo = LO.getLoDrawable(getApplicationContext(), "navbarTitleImage");
        if (navbarLogo != null) {
            ImageView drawerLogo = ((ImageView)findViewById(R.id.drawer_top_image));
            drawerLogo.setImageDrawable(navbarLogo);
            findViewById(R.id.drawer_top_text).setVisibility(View.GONE);
            drawerLogo.setVisibility(View.VISIBLE);
        }
        else {
            TCObject event = DB.getFirstObject("events", "id", typeid);
            TextView eventName = ((TextView)findViewById(R.id.drawer_top_text));
            eventName.setText(event.get("name", ""));
            eventName.setTextColor(LO.getLo("navigationColor"));
        }

        setupDrawer();
        setupList();

        // Row 0 is the first row. With more than one event, rows 0 and 1 are the EVENTS back row
        // and its separator. For example, 3 events give [EVENTS, "", item…], so the first launcher
        // item is at position 2.
        int itemToClick = 0;
        if (DB.getSize("events")>1) itemToClick=2;

        Handler handler = new Handler();
        final int finalItemToClick = itemToClick;
        // Calls the click handler directly to open the initial item at startup; onItemClick reads
        // only position, so a null parent and view are enough.
        onItemClick(null, null, finalItemToClick, -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setupDrawer re-reads R.bool.landscape, so the lock mode, padding and toggle follow the
        // new orientation.
        super.onConfigurationChanged(newConfig);

        // Skip when the activity is finishing
        if (!isFinishing())
            setupDrawer();
    }

    /**
     * Called from onCreate and on each configuration change. It reapplies every setting from the
     * current orientation instead of toggling it, and a locked drawer ends the call before any
     * toggle is built.
     */
    private void setupDrawer() {
        boolean landscape = getResources().getBoolean(R.bool.landscape);

        // On tablets the drawer is locked, but only in landscape
        lockDrawer = App.tablet && landscape;

        // Tablets have a bigger drawer
        if (App.tablet) {
            ViewGroup.LayoutParams lp = drawer.getLayoutParams();
            // Layout widths are in pixels, so this is 400 pixels; the locked branch below pads the
            // content by the same 400.
            lp.width = (int) 400;
            drawer.setLayoutParams(lp);
        }

        if (lockDrawer) {
            // Lock the drawer open and disable dimming
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            drawerLayout.setScrimColor(Color.TRANSPARENT);
        } else {
            // Unlock and enable dimming
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // An ARGB colour of black with alpha 0x99 (153 of 255, about 60%), which dims the
            // content behind an open drawer.
            drawerLayout.setScrimColor(0x99000000);
        }

        if (lockDrawer) {
            // lockDrawer implies App.tablet, so the drawer was just set to 400 pixels wide. A
            // matching left padding keeps the content beside the locked-open drawer instead of
            // under it.
            int width = (int)400;
            findViewById(R.id.drawer_content).setPadding(width, 0, 0, 0);
        } else {
            findViewById(R.id.drawer_content).setPadding(0, 0, 0, 0);
        }

        // In portrait the drawer starts closed, including after rotating from landscape.
        if (!landscape) {
            closeDrawer();
        }

        // Remove the toggle when drawer is locked
        if (lockDrawer) {
            // toggle is null if the drawer was locked on the first call. Otherwise the earlier
            // toggle's indicator is hidden and it stops receiving drawer events.
            if (toggle != null) {
                toggle.setDrawerIndicatorEnabled(false);
                drawerLayout.removeDrawerListener(toggle);
                toggle.syncState();
            }
            return;
        }

        // A new toggle is built on each unlocked call, and setDrawerListener below replaces the
        // listener set by the previous call.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(android.view.View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                syncState();

                // Notifying the adapter on open redraws every row, so the badge counts computed in
                // getView are read again from the database.
                ListAdapter la = (ListAdapter) listview.getAdapter();
                la.notifyDataSetChanged();
            }
        };
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Settings is offered only when there is more than one language or a launcher with
        // moduletypeid 49 exists, and the LAUNCHER_MY_PROFILE module is absent.
        if (( DB.getSize("languages")>1 || DB.getSize("launchers", "moduletypeid", "49")>0 )
                && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE))
            menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // The same menu is also passed to SelfCheckinUtil together with this launcher's typeid.
        SelfCheckinUtil.onCreateOptionsMenu(menu, null, typeid, null, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==SETTINGS) {
            Navigation.open(this, new Intent(), Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
            return true;
        } else {
            // Items other than SETTINGS go to SelfCheckinUtil. The call then falls through to the
            // superclass whatever SelfCheckinUtil does.
            SelfCheckinUtil.onOptionsItemSelected(item, typeid, null, this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the drawer rows in this order: an optional EVENTS row plus separator when more than
     * one event exists, then the launchers for this type and typeid, then a separator and
     * SETTINGS. The launchers are sorted by order_value descending, then by id, minus any that
     * LauncherUtil.hasFragment rejects.
     */
    public void setupList() {
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<>();


        List<Object> result = new ArrayList<>();
        if (DB.getSize("events")>1) {
            result.add("EVENTS");
            result.add("");
        }
        // Removals are collected first and applied afterwards, because removing from a list inside
        // a for-each over it throws ConcurrentModificationException.
        for (TCObject item : list) {
            if (! LauncherUtil.hasFragment(item))
                toRemove.add(item);
        }
        for (TCObject remove : toRemove) {
            list.remove(remove);
        }
        for (TCObject item : list) {
            result.add(item);
        }
        // Empty strings become Separator rows in getView.
        result.add("");
        result.add("SETTINGS");

        listview.setAdapter(new ListAdapter(this, result));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every click, including the one issued from onCreate, first gives showFullScreenAd a
        // chance to show.
        showFullScreenAd();

        // Rows are told apart by exact class. TCObject rows open a launcher. A String row acts
        // only if it is SETTINGS or EVENTS, so separator strings do nothing.
        if (listview.getItemAtPosition(position).getClass() == TCObject.class) {
            LauncherUtil.open(
                this,
                ((TCObject) listview.getItemAtPosition(position)).get("id"),
                Navigation.OpenType.ContextBox,
                true
            );

            if (!lockDrawer) {
                // Closing is posted to the drawer's message queue, so it runs after the current
                // click handling has finished.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        closeDrawer();
                    }
                });
            }
        } else if (listview.getItemAtPosition(position).getClass() == String.class) {
            String s = (String) listview.getItemAtPosition(position);
            if (s.equals("SETTINGS")) {
                Navigation.open(this, new Intent(), Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
            } else if (s.equals("EVENTS")) {
                // The drawer is open while its rows are clicked, so this reaches
                // super.onBackPressed unless the content fragment consumes the press.
                onBackPressed();
            }
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawer);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawer);
    }

    /**
     * Back is handled in three steps: first the fragment in contentbox1, then opening a closed
     * drawer. Only when the drawer is already open does the default back behaviour run.
     */
    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fr instanceof BaseFragment && ((BaseFragment) fr).onBackPressed()) {
            // The fragment handled the back press itself
            return;
        } else if (!drawerLayout.isDrawerOpen(drawer)) {
            openDrawer();
            return;
        }

        // Else we can not go back and the drawer is already open so the back
        // button should close the app
        super.onBackPressed();
    }

    /**
     * Ignores convertView and builds a new view for every row, so a recycled Separator is never
     * reused for a cell, or a cell for a Separator.
     */
    private class ListAdapter extends ArrayAdapter<Object> {
        private LayoutInflater li;
        private FastImageLoader fil;

        public ListAdapter(Context contxt, List<Object> list) {
            super(contxt, 0, list);
            li = LayoutInflater.from(contxt);
            fil = new FastImageLoader(contxt);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = getItem(position);
            // The two known marker strings get a fixed icon and text with no badge. Any other
            // string, such as the empty separators, becomes a Separator.
            if (o.getClass() == String.class) {
                if (o.equals("SETTINGS")) {
                    convertView = li.inflate(R.layout.cell_launcher_drawer, parent, false);

                    ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                    // Icons are tinted with launcherTextColor so they match the row text.
                    icon.setImageDrawable(UI.getColorOverlay(LauncherDrawer.this, R.drawable.more, LO.getLo("launcherTextColor")));
                    icon.setPadding(15, 15, 15, 15);

                    TextView text = (TextView) convertView.findViewById(R.id.text);
                    text.setText(Localization.getStringByName(LauncherDrawer.this, "general_alert_button_settings", R.string.settings));
                    text.setTextColor(LO.getLo("launcherTextColor"));

                    TextView number = (TextView) convertView.findViewById(R.id.number);
                    number.setVisibility(View.GONE);
                } else if (o.equals("EVENTS")) {
                    convertView = li.inflate(R.layout.cell_launcher_drawer, parent, false);

                    ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                    icon.setImageDrawable(UI.getColorOverlay(LauncherDrawer.this, R.drawable.arrow_back, LO.getLo("launcherTextColor")));
                    icon.setPadding(15, 15, 15, 15);

                    TextView text = (TextView) convertView.findViewById(R.id.text);
                    text.setText(Localization.getStringByName(LauncherDrawer.this, "general_label_back", R.string.settings));
                    text.setTextColor(LO.getLo("launcherTextColor"));

                    TextView number = (TextView) convertView.findViewById(R.id.number);
                    number.setVisibility(View.GONE);
                } else {
                    convertView = new Separator(getContext(), "");
                }
            } else {
                TCObject current = (TCObject) o;
                convertView = li.inflate(R.layout.cell_launcher_drawer, parent, false);

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView text = (TextView) convertView.findViewById(R.id.text);
                TextView number = (TextView) convertView.findViewById(R.id.number);

                String url = current.get("icon");

                if (icon != null) {
                    int maxheight = icon.getHeight();
                    int maxwidth = icon.getWidth();
                    fil.DisplayImage(url, icon, maxheight, maxwidth);
                }

                text.setText(current.get("title"));
                text.setTextColor(LO.getLo("launcherTextColor"));

                // Setup a large unreadmessage count in drawer
                number.setVisibility(View.GONE);
                // For moduletypeid 65 the badge adds unread push rows to the unread, undeleted
                // messages of the logged-in user. Without a user id only push rows count. For
                // example, 2 unread pushes and 3 unread messages show 5.
                if( current.get("moduletypeid").equals("65") ) {
                    int noticount = DB.getSize("push", "read", "0");
                    String userid = UserModule.getUserId(getContext());
                    if( userid != null ) {
                        noticount += DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(getContext()) + "' AND read", "0");
                    }

                    // A zero count leaves the badge hidden, as set above.
                    if( noticount > 0 ) {
                        number.setVisibility(View.VISIBLE);
                        number.setText(String.valueOf(noticount));
                    }
                } else if( current.get("moduletypeid").equals("91") ) { // get unsynced leads count
                    final int leadCount = DB.getSize("leads", "synced", "0");
                    if(leadCount > 0) {
                        number.setVisibility(View.VISIBLE);
                        number.setText(String.valueOf(leadCount));
                    }
                } else if( current.get("moduletypeid").equals("101") ) { // launcher badge count
                    // Any non-empty string from LauncherUtil.getLauncherBadge is shown unchanged
                    // as the badge.
                    final String notificationCount = LauncherUtil.getLauncherBadge(getContext(), current.get("moduletypeid"));
                    if(!StringUtil.isNullOREmpty(notificationCount)) {
                        number.setVisibility(View.VISIBLE);
                        number.setText(notificationCount);
                    }
                }
            }

            return convertView;
        }
    }
}
