/*
 * Shows the launcher items for this type and typeid in a left-hand list and opens the tapped item
 * into the content box, clearing the fragment back stack first. onCreate fills the list through
 * setupList and then opens position 0 by calling onItemClick directly. A settings menu entry is
 * added when there is more than one language or a launcher with moduletypeid 49 exists, and the
 * LAUNCHER_MY_PROFILE module is absent.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher with list on left and settings.
 *
 */
public class LauncherListLeft extends BaseLauncher implements AdapterView.OnItemClickListener {
    private ListView listview;

    /**
     * Menu item id for the settings entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int SETTINGS = 415;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_list_left);

        listview = (ListView) findViewById(android.R.id.list);
        listview.setOnItemClickListener(this);
        listview.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

        setupList();

        // Opens the first item at startup; with an empty list, the count check in onItemClick
        // makes this do nothing.
        onItemClick(null, null, 0, -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (( DB.getSize("languages")>1 || DB.getSize("launchers", "moduletypeid", "49")>0 )
                && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE))
            menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only SETTINGS is handled here; every other item goes straight to the superclass.
        if (item.getItemId()==SETTINGS)
            Navigation.open(this, new Intent(), Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists only the launchers that LauncherUtil.hasFragment accepts, ordered by order_value
     * descending and then by id. The filtered list itself is handed to the adapter.
     */
    public void setupList() {
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<TCObject>();

        for (TCObject item : list) {
            if (! LauncherUtil.hasFragment(item))
                toRemove.add(item);
        }
        // Removal happens after the scan, because removing inside the for-each would throw
        // ConcurrentModificationException.
        for (TCObject remove : toRemove) {
            list.remove(remove);
        }

        listview.setAdapter(new ListAdapter(this, list));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards the startup call with position 0 against an empty list.
        if (listview.getCount()>position) {
            // POP_BACK_STACK_INCLUSIVE with a null name drops every back-stack entry, so pressing
            // back from the new item does not return to screens opened under the previous item.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            LauncherUtil.open(this,
                              ((TCObject)listview.getItemAtPosition(position)).get("id"),
                              Navigation.OpenType.ContextBox, true);
        }
    }

    private class ListAdapter extends ArrayAdapter<TCObject> {
        private LayoutInflater li;
        private FastImageLoader fil;

        public ListAdapter(Context contxt, List<TCObject> list) {
            super(contxt, 0, list);
            li = LayoutInflater.from(contxt);
            fil = new FastImageLoader(contxt);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TCObject current = getItem(position);

            // All rows share one layout, so a recycled view is reused and only its contents are
            // reset below.
            if (convertView==null) {
                convertView = li.inflate(R.layout.cell_tcobject_square, parent, false);
            }

            // sub1 and sub2 are hidden on every bind, including on reused views.
            convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
            convertView.findViewById(R.id.sub2).setVisibility(View.GONE);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);

            String url = current.get("icon");
            int maxheight = icon.getHeight();
            int maxwidth = icon.getWidth();
            fil.DisplayImage(url, icon, maxheight, maxwidth);

            text.setText(current.get("title"));
            text.setTextColor(LO.getLo("launcherTextColor"));

            return convertView;
        }
    }
}
