/*
 * Lists the records of the module a launcher points to and reports the tapped record back to the
 * caller. onViewCreated reads the launcher by the "launcherid" argument and matches its
 * moduletypeid against the places, attendees, sponsors, speakers, sessions and exhibitors type
 * ids. It queries that table for the current event and wraps the rows in one adapter with one cell
 * layout. Sessions are grouped under date header rows. A tap on a record puts a
 * launcherId/detailId path into the result and finishes.
 */
package com.melvovio.app.modules.blank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Openable listview with TCObjects
 */
public class GenericListFragment extends BaseListFragment {

    /**
     * Set in onViewCreated and used to build the path returned when an item is tapped.
     */
    private String launcherid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            // A kept view is reused and flagged as retained after it is detached from its old
            // parent.
            retained = true;
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A search bar is created and hooked into the options menu each time the menu is built.
        SearchBar searchbar = new SearchBar(this);
        searchbar.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context c = getContext();
        // Nothing is loaded when no context is available.
        if (c != null) {
            launcherid = getArguments().getString("launcherid");
            TCObject launcher = DB.getFirstObject("launchers", "id", launcherid);

            List<Object> list = new ArrayList<>();
            int layout = R.layout.cell_tcobject;

            // An empty default means a launcher without a type matches no branch, so the list
            // stays empty and the adapter shows no rows.
            String moduleTypeId = launcher.get("moduletypeid", "");
            if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_PLACES))) {
                // Each query inserts the current event's id with String.format, so only rows of
                // that event are listed.
                String query = String.format("SELECT * FROM places WHERE eventid = '%1$s' ORDER BY title ASC",Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("title", "addr", "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_ATTENDEES))) {
                // The SQL concatenates firstname and name into full_name so attendees sort and
                // display by full name.
                String query = String.format("SELECT firstname || ' ' || name as full_name, attendees.* FROM attendees WHERE eventid = '%1$s' ORDER BY full_name ASC",Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("full_name", "company", "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPONSORS))) {
                String query = String.format("SELECT * FROM sponsors WHERE eventid = '%1$s' ORDER BY name ASC",Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("name", null, "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SPEAKERS))) {
                String query = String.format("SELECT * FROM speakers WHERE eventid = '%1$s' ORDER BY name ASC",Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("name", "company", "imageurl"), false);
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_SESSIONS))) {
                // line2 joins the start and end times for each row's second line. Rows with
                // meeting other than '0' are excluded, and rows are ordered by date first so that
                // same-date sessions are adjacent.
                String query = String.format("SELECT starttime || ' - ' || endtime as line2, sessions.* FROM sessions WHERE meeting = '0' AND eventid = '%1$s' ORDER BY date, starttime, name ASC",Event.getInstance().getId());
                List<TCObject> tcObjectList = DB.getQueryFromDb(query);
                // getSessions
                list = new ArrayList<>();
                String prevdate = "";
                String date;
                for (TCObject o : tcObjectList) {
                    date = o.get("date", "");
                    // A header from Dateparser.toDate is added whenever a row's date differs from
                    // the previous row's. For example, dates A, A, B yield header A, s1, s2,
                    // header B, s3.
                    if (!date.equals(prevdate)) {
                        list.add(Dateparser.toDate(c, date, "dd/MM/yyyy"));
                        prevdate = date;
                    }
                    list.add(new TCListObject(o, "id", "name", "line2", null, "imageurl"));
                }
            } else if (moduleTypeId.equals(ModuleUtil.typeid.get(ModuleUtil.TABLE_EXHIBITORS))) {
                String query = String.format("SELECT * FROM exhibitors WHERE eventid = '%1$s' ORDER BY name ASC",Event.getInstance().getId());
                list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("name", "booth", "imageurl"), false);
            }

            // Every branch uses the same cell layout; header entries share the list with the
            // record rows.
            TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(c, list);
            adapter.setLayout(layout);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object o = l.getItemAtPosition(position);
        // Only record rows react to taps; the date header entries are not TCListObject, so tapping
        // one does nothing.
        if (o != null && o instanceof TCListObject) {
            TCListObject tclo = (TCListObject) o;

            Intent intent = new Intent();
            // For launcher "7" and item "42" the result path is "path:launcherId:7/detailId:42".
            intent.putExtra("path", "path:launcherId:" + launcherid + "/detailId:" + tclo.getId());
            setResult(Activity.RESULT_OK, intent);
            Navigation.finish(this);

        }
    }
}
