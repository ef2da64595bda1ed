/*
 * Shows an event's launcher entries as a paged grid of icons, three per row, with as many rows as
 * fit the screen height. onCreateView works out the row count, and each onResume rebuilds the
 * pager through showLaunchers. showLaunchers counts the entries that have a fragment and either
 * opens the single one directly or builds one page per grid's worth of entries, with dot markers.
 * Each page is built by ViewPagerAdapter.instantiateItem, which calls fillLauncher to fill the
 * shared tabs list before a TCLauncherAdapter wraps it. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, calls updateLauncher to refresh the badges of matching
 * entries.
 */
package com.melvovio.app.modules.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.EventRootFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class GridLauncherFragment extends EventRootFragment {

    /**
     * Items for the page being built. fillLauncher replaces this with a new list each time, and
     * each TCLauncherAdapter keeps whichever list it held when it was constructed.
     */
    private List<TCLauncherItem> tabs = new ArrayList<TCLauncherItem>();
    /**
     * Grid rows per page, recomputed in onCreateView; each page holds numRows * 3 entries.
     */
    private int numRows = 3;
    private String type, typeid;
    private ViewPagerAdapter vpadapter;
    private ViewPager vpager;
    /**
     * Menu item id for the settings entry, matched in onOptionsItemSelected.
     */
    private final int SETTINGS = 416;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.viewpager, container, false);

        DB.openDataBase(getActivity());

        // Starts from the full display height in pixels, then subtracts the ad bar (only when the
        // ad table has rows) and the toolbar.
        int windowheight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        if (DB.getSize("ad") > 0) {
            windowheight -= Converter.convertDpToPixel(56, getActivity());
        }

        int toolbarheight = 0;
        final TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbarheight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
        }
        // Falls back to 48dp when the theme gives no action bar size or it resolves to zero.
        if (toolbarheight == 0) {
            toolbarheight = Converter.convertDpToPixel(48, getActivity());
        }
        windowheight -= toolbarheight;

        int celheight = Converter.convertDpToPixel(120, getActivity());
        numRows = 0;
        // Counts whole 120dp cells that fit with room to spare. For example, 584dp gives 4 rows
        // with 104dp left, while exactly 360dp gives 2 because the test is strict.
        while (windowheight > celheight) {
            windowheight -= celheight;
            numRows++;
        }
        // Keeps at least one row, so the per-page count numRows * 3 is never zero; the page
        // division in showLaunchers depends on that.
        numRows = Math.max(numRows, 1);

        // Outside a BaseLauncher host, a linktomodule argument is resolved to a target and opened
        // at once; a link that resolves to null is ignored.
        if (getActivity() instanceof BaseLauncher == false) {
            if (getArguments().containsKey("linktomodule")) {
                String linktomodule = getArguments().getString("linktomodule");

                Navigation.NavigationObject navObj = PathHelper.getNavigationObject(getActivity(), linktomodule);
                if (navObj != null) {
                    Navigation.open(getActivity(), navObj.intent, navObj.clazz, navObj.title);
                }

            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MixpanelHandler.INSTANCE.trackPageView(
                "event",
                Event.getInstance().getId()
        );
        AdHelper.showAds(this, "");
        // Rebuilds the background, pager and markers on every resume, so changes to the launcher
        // rows are picked up.
        showLaunchers();
    }

    /**
     * Refreshes badges for the given module type on the pages the pager currently holds. Only ids
     * 101, 65 and 91 are handled; any other id, or a null or empty one, returns without change.
     */
    private void updateLauncher(String moduletypeId) {
        synchronized (tabs) {
            if (!StringUtil.isNullOREmpty(moduletypeId) &&
                    ("101".equals(moduletypeId)
                            || "65".equals(moduletypeId)
                            || "91".equals(moduletypeId))) {
                if (tabs == null || tabs.isEmpty()) {
                    return;
                }

                // Each page in the pager has its own grid adapter with its own items.
                for (int p = 0; p < vpager.getChildCount(); p++) {
                    TCLauncherAdapter pageAdapter = (TCLauncherAdapter) ((GridView) vpager.getChildAt(p).findViewById(R.id.grid)).getAdapter();
                    for (int i = 0; i < pageAdapter.getCount(); i++) {
                        TCLauncherItem object = pageAdapter.getItem(i);
                        if (moduletypeId.equals(object.getModuleTypeId())) {
                            String badge = LauncherUtil.getLauncherBadge(getContext(), object.getModuleTypeId());
                            object.setBadge(badge);
                            // Redraws this page's grid after the item's badge has been changed in
                            // place.
                            pageAdapter.notifyDataSetChanged();
                        }
                    }
                }

            } else {
                return;
            }
        }
    }

    private void showLaunchers() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Runs the rebuild on the UI thread through runOnUiThread; nothing happens once the
            // fragment has no activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = getView();
                    Bundle bundle = getArguments();

                    // type and typeid select the launcher rows, and they are also used by the
                    // options menu and by result handling.
                    type = bundle.getString("type");
                    typeid = bundle.getString("typeid");

                    // fill background
                    if (v != null) {
                        ImageView bg = (ImageView) v.findViewById(R.id.bg);
                        String lo = LO.getLoUrl("launcherBackground");
                        // Without a background image URL, the launcher background color is used.
                        // Otherwise the image loads asynchronously and is applied only if the view
                        // still exists.
                        if (lo == null) {
                            bg.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
                        } else {
                            FastImageLoader fil = new FastImageLoader(getActivity());
                            fil.getBitmap(LO.getLoUrl("launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                                @Override
                                public void bitmapLoaded(Bitmap bitmap) {
                                    // Looks the view up again because the fragment may have lost
                                    // its view before the bitmap arrives.
                                    View v = getView();
                                    if (v != null) {
                                        ImageView bg = (ImageView) v.findViewById(R.id.bg);
                                        if (bg != null) {
                                            bg.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            }, getActivity());
                        }
                    }

                    // Check if there should be a redirect
                    double numlaunchers = DB.getSize("launchers", type, typeid);

                    // Entries without a fragment are subtracted from the count, using the same
                    // filter as fillLauncher, so the page count and page contents agree.
                    List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
                    for (TCObject item : list) {
                        if (!LauncherUtil.hasFragment(item)) {
                            numlaunchers--;
                        }
                    }

                    // With exactly one openable entry, that entry is opened directly and this
                    // launcher is closed instead of showing a one-icon grid.
                    if (numlaunchers == 1) {
                        for (TCObject item : list) {
                            if (LauncherUtil.hasFragment(item)) {
                                LauncherUtil.open(getActivity(), item.get("id"));
                            }
                        }

                        Navigation.finish(GridLauncherFragment.this);
                    } else {

                        // Rounds the page count up by checking the fractional digits of the
                        // quotient. For example, 7 entries with 2 rows gives 7/6 = 1.166..., so
                        // rest > 0 and there are 2 pages; 6 entries gives 1.0, rest 0, 1 page; 0
                        // entries gives 0 pages.
                        double pages = numlaunchers / (numRows * 3);
                        long rest = Long.parseLong(("" + pages).split("\\.")[1]);
                        pages = (int) pages;
                        if (rest > 0) {
                            pages += 1;
                        }

                        if (v != null) {
                            v.findViewById(R.id.header).setVisibility(View.GONE);

                            vpadapter = new ViewPagerAdapter((int) pages, getActivity(), type, typeid);

                            vpager = (ViewPager) v.findViewById(R.id.viewerpager);
                            // Keeps the dot markers in step with the visible page: the selected
                            // index gets the active drawable and every other index gets the
                            // inactive one.
                            vpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageScrolled(int position, float positionOffset,
                                        int positionOffsetPixels) {
                                }

                                @SuppressWarnings("deprecation")
                                @Override
                                public void onPageSelected(int page) {
                                    View v = getView();
                                    if (v != null) {
                                        LinearLayout markers = (LinearLayout) v.findViewById(R.id.markers);
                                        int len = markers.getChildCount();
                                        for (int i = 0; i < len; i++) {
                                            ImageView iv = (ImageView) markers.getChildAt(i);
                                            iv.setBackgroundDrawable(
                                                    getResources().getDrawable(
                                                            i == page ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });
                            vpager.setAdapter(vpadapter);

                            LinearLayout markers = (LinearLayout) v.findViewById(R.id.markers);
                            // Markers are rebuilt on each call; with one page or none, the row
                            // stays empty.
                            markers.removeAllViews();
                            if (pages > 1) {
                                UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
                                UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
                                for (int i = 0; i < pages; i++) {
                                    ImageView iv = new ImageView(getActivity());
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // These margins are in pixels, not dp.
                                    lp.leftMargin = 4;
                                    lp.rightMargin = 4;
                                    iv.setLayoutParams(lp);
                                    // The first page starts selected, matching the pager's initial
                                    // position.
                                    iv.setBackgroundDrawable((getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive)));

                                    markers.addView(iv);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Grid adapter over the tabs list as it stands at construction time, which is why fillLauncher
     * must run first for each page.
     */
    private class TCLauncherAdapter extends ArrayAdapter<TCLauncherItem> {

        Context context;
        FastImageLoader fil;

        public TCLauncherAdapter(Context context) {
            super(context, 0, tabs);
            this.context = context;
            fil = new FastImageLoader(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final TCLauncherItem t = getItem(position);

            // Reuses recycled cells and rebinds every field below, so no state from a previous
            // item remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_launcher, parent, false);
            }

            // A missing or empty icon URL shows the bundled default icon.
            if (t.getIconurl() != null && !t.getIconurl().equals("")) {
                fil.DisplayImage(t.getIconurl(), (ImageView) convertView.findViewById(R.id.icon));
            } else {
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(com.melvovio.westpac2017600000078.R.drawable.icon);
            }

            TextView noticountTv = (TextView) convertView.findViewById(R.id.number);
            String badgeText = t.getBadge();
            // A null badge hides the counter; any string, including an empty one, shows it.
            if (badgeText != null) {
                noticountTv.setText(badgeText);
                noticountTv.setVisibility(View.VISIBLE);
            } else {
                noticountTv.setVisibility(View.GONE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.text);
            tv.setText(t.getText());
            tv.setTextColor(LO.getLo("launcherTextColor"));

            // Clicks are handled on the cell itself because isEnabled returns false for every
            // position, which turns off the grid's own item clicks and selection.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Entries that need a login go through UserModule first; all others open
                        // directly. Any exception is printed and the click is dropped.
                        if (UserModule.doLogin(getActivity(), t.getId())) {
                            UserModule.login(getActivity(), GridLauncherFragment.this, t.getId(), t.getText());
                        } else {
                            LauncherUtil.open(getActivity(), t.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Builds the items for one page. It loads launcher rows ordered by numeric order_value
     * descending, then by id, drops rows without a fragment, and takes indices from page*numRows*3
     * up to (page+1)*numRows*3. With 2 rows, page 1 covers indices 6 to 11, cut short at the list
     * size.
     */
    private void fillLauncher(int page, String type, String typeid) {
        tabs = new ArrayList<TCLauncherItem>();
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");

        // Rows are collected first and removed after the loop, so the list is not changed while
        // the for-each loop iterates over it.
        List<TCObject> toRemove = new ArrayList<TCObject>();
        for (TCObject item : list) {
            if (!LauncherUtil.hasFragment(item)) {
                toRemove.add(item);
            }
        }
        for (TCObject remove : toRemove) {
            list.remove(remove);
        }

        for (int i = page * (numRows * 3); i < list.size() && i < (page + 1) * (numRows * 3); i++) {
            TCObject tco = list.get(i);

            String badge = LauncherUtil.getLauncherBadge(getContext(), tco.get("moduletypeid"));
            tabs.add(
                    new TCLauncherItem(
                            tco.get("id"),
                            tco.get("title"),
                            tco.get("icon"),
                            badge,
                            tco.get("moduletypeid")
                    )
            );
        }
    }

    /**
     * Receives launcher update broadcasts; the MODULE_TYPE_ID extra selects which badges
     * updateLauncher refreshes.
     */
    private BroadcastReceiver messagesLoaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateLauncher(intent.getStringExtra("MODULE_TYPE_ID"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The action name is the package name followed by ACTION_UPDATE_LAUNCHER, and senders must
        // use the same string. It is registered here and unregistered in onDestroy, so it lasts as
        // long as the fragment.
        ApplicationUtil.registerLocalBroadCastReceiver(
                getContext(),
                getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER",
                messagesLoaded
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ApplicationUtil.unregisterLocalBroadCastReceiver(
                getContext(),
                messagesLoaded
        );

    }

    /**
     * Creates pages on demand; each page gets a fresh grid adapter over a freshly filled item
     * list.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * Holds only the adapter of the most recently created page.
         */
        private TCLauncherAdapter adapter;
        private int pages;
        private Context context;
        String type, typeid;

        public ViewPagerAdapter(int pages, Context context, String type, String typeid) {
            this.pages = pages;
            this.context = context;
            this.type = type;
            this.typeid = typeid;
        }

        // Returns the amount of views we have
        @Override
        public int getCount() {
            return pages;
        }

        public void finishUpdate(View arg0) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            final View _view = (View) object;
            // Pages are matched by their root view, which instantiateItem returns as the page key.
            return view == _view;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ViewPager viewPager = (ViewPager) collection;

            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.tclauncher, viewPager, false);

            // Must come before the adapter is constructed, because the constructor captures the
            // tabs list that this call replaces.
            fillLauncher(position, type, typeid);

            adapter = new TCLauncherAdapter(context);

            GridView gv = (GridView) view.findViewById(R.id.grid);
            gv.setAdapter(adapter);

            viewPager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ViewPager viewPager = (ViewPager) collection;
            View view = (View) object;
            viewPager.removeView(view);
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so pages are rebuilt from the database.
            return null;
        }

        public void startUpdate(View arg0) {
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {

        // The settings item appears only when Check allows it for this typeid; self check-in items
        // are added separately below.
        if (Check.showSettingsOnLauncher(typeid)) {
            menu.add(0, SETTINGS, 0, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_NEVER);
        }

        SelfCheckinUtil.onCreateOptionsMenu(
                menu,
                mi,
                typeid,
                null,
                getActivity()
        );

        super.onCreateOptionsMenu(menu, mi);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandledEvent = false;
        // Settings opens the settings screen for this event and reports the event as handled.
        // Every other item is passed to self check-in, and the base class's result is returned.
        if (item.getItemId() == SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("eventid", typeid);
            Navigation.open(getActivity(),
                    intent,
                    Navigation.SETTINGS,
                    Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings)
            );
            hasHandledEvent = true;
        } else {
            SelfCheckinUtil.onOptionsItemSelected(
                    item,
                    typeid,
                    null,
                    getActivity()
            );
            return super.onOptionsItemSelected(item);
        }

        return hasHandledEvent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 415 with no data is passed on to the host activity along with the event id,
        // and the activity then finishes.
        if (resultCode == 415) {
            if (data == null) {
                Intent intent = new Intent();
                intent.putExtra("eventid", typeid);
                getActivity().setResult(415, intent);
                getActivity().finish();
            }
        }
    }
}
