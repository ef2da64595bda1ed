/*
 * Lets the user tick meeting invitees from the event's attendees and hands the chosen ids back as
 * one comma-separated string. The starting selection comes from the "invitees" argument and lives
 * in ids, which row clicks toggle and the adapter reads to draw each checkbox. In online-only
 * search mode the list stays empty until a query is submitted. The submit handler then prunes
 * cached attendees, fetches matches on a worker thread, stores them and signals the handler, which
 * rebuilds the list from the local attendees table. Pressing Done flags the result as accepted and
 * triggers back navigation, where onBackPressed builds the result and calls the SendInvites
 * callback.
 */
package com.melvovio.app.modules.meeting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.westpac2017600000078.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class PickInviteesFragment extends BaseListFragment {

    /**
     * Item id for the Done menu entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int DONE = 584;
    private String eventid;
    /**
     * Set only by the Done item; onBackPressed uses it to choose between returning the new
     * selection and reporting a cancel.
     */
    private boolean isDonePressed;

    /**
     * Comma-separated invitee ids: read from the arguments, rewritten from ids only when Done is
     * pressed, and passed to the callback on back.
     */
    private String invitees;

    /**
     * Ids currently ticked, kept as strings; rows are matched against it by their TCListObject id,
     * so contains and remove rely on string equality.
     */
    private ArrayList<String> ids = new ArrayList<>();

    /**
     * Read from the arguments under "interface", so it has to be Serializable to be stored in the
     * Bundle; it receives the final invitees string.
     */
    interface SendInvites extends Serializable {
        void sendInvites(String selectedAttendees);
    }

    private SendInvites sendInvites;

    /**
     * Stays true until the first search is submitted; while it holds in online-only mode,
     * setupList shows an empty list instead of querying the table.
     */
    private boolean firstSearch = true;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Message 1 comes from the search thread; the view check skips rebuilding the list once
        // the fragment's view is gone.
        public void handleMessage(Message msg) {
            if (msg.what == 1 && getView() != null)
                setupList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null)
            v = inflater.inflate(R.layout.listview, container, false);
        else {
            // A view kept from an earlier call may still sit in its old container and must be
            // removed before it is returned again; retained then makes onActivityCreated skip
            // re-reading the arguments, so the current ticks survive.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private SearchBar searchBar;

    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TCActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Done is added on every call; the search bar is added only when the event searches online
        // only.
        menu.add(0, DONE, 0, Localization.getStringByName(getActivity(), "meetingrequest_action_done", R.string.done))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (ModuleUtil.searchOnlineOnly(eventid)) {
            searchBar = new SearchBar(this);
            searchBar.onCreateOptionsMenu(menu, inflater);

            searchBar.getSearch().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // Undoes the hiding done in onQueryTextChange so Done reappears after a
                    // submit.
                    for (int i = 0; i < menu.size(); ++i)
                        menu.getItem(i).setVisible(true);

                    // From here on, setupList reads the attendees table instead of showing an
                    // empty list.
                    firstSearch = false;
                    loading.show();
                    // Clears cached attendees except those in ids, so the list shows only the
                    // new hits plus those ids. Each id is escaped, e.g. [12, 34] becomes '12','34'.
                    // When ids is empty, nothing is deleted.
                    if (!ids.isEmpty()) {
                        String inInvitees = "";
                        for (String i : ids) {
                            if (!inInvitees.isEmpty()) inInvitees += ",";
                            inInvitees += DatabaseUtils.sqlEscapeString(i);
                        }
                        DB.getQueryFromDb("DELETE FROM attendees WHERE id NOT IN (" + inInvitees + ");");
                    }

                    // The request runs off the main thread; results reach the UI only through the
                    // handler message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> postparams = new ArrayList<>();
                            postparams.add(new BasicNameValuePair("eventid", eventid));
                            postparams.add(new BasicNameValuePair("search", query));
                            postparams.add(new BasicNameValuePair("lang", User.getLanguage(getContext(), eventid)));
                            postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(getContext())));
                            String response = Internet.request("attendees/search", postparams, getContext());

                            try {
                                // An empty response skips parsing, but the handler is still
                                // signalled below, so the list is rebuilt either way.
                                if (!response.isEmpty()) {
                                    JSONObject jo = new JSONObject(response);

                                    JSONObject data = jo.getJSONObject("data");
                                    JSONArray attendees = data.getJSONArray("attendees");
                                    for (int i = 0; i < attendees.length(); i++) {
                                        // Each attendee is stored separately, so one bad record
                                        // does not drop the rest of the batch.
                                        try {
                                            JSONObject ja = attendees.getJSONObject(i);
                                            Parser.attendeeJSONToDb(ja);
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent after success and failure alike, so the list is rebuilt and the
                            // spinner dismissed whenever the view still exists.
                            handler.sendEmptyMessage(1);
                        }
                    }).start();

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every menu item except the search item, done included, stays hidden until
                    // the query is submitted.
                    for (int i = 0; i < menu.size(); ++i) {
                        MenuItem item = menu.getItem(i);
                        if (item.getActionView() != searchBar.getSearch()) item.setVisible(false);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only Done is handled here; the back navigation it triggers runs onBackPressed, which
            // reads isDonePressed.
            case DONE:
                isDonePressed = true;
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped for a retained view so the arguments do not overwrite the selection made so far.
        if (!retained) {
            eventid = getArguments().getString("eventid");
            invitees = getArguments().getString("invitees");
            sendInvites = (SendInvites) getArguments().get("interface");
            // Splits the argument into the starting selection, e.g. "12,34" gives [12, 34], while
            // an empty string gives no ids.
            ids = new ArrayList<>(Arrays.asList(TextUtils.split(invitees, ",")));

            // Online-only mode starts with a prompt to type rather than a list, since nothing is
            // shown before the first search.
            if (ModuleUtil.searchOnlineOnly(eventid)) {
                getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
                ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendees_label_start_typing"));
                ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
            } else {
                setupList();
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
        CheckBox box = (CheckBox) v.findViewById(R.id.checkbox);

        // Toggles the id and the visible checkbox together; the adapter reads ids again whenever
        // rows are redrawn, so recycled rows stay in step.
        if (ids.contains(tlo.getId())) {
            ids.remove(tlo.getId());
            box.setChecked(false);
        } else {
            ids.add(tlo.getId());
            box.setChecked(true);
        }
    }

    /**
     * Shows each attendee name with a checkbox whose state comes from ids, hiding the cell's other
     * parts.
     */
    private class AttendeesAdapter extends ArrayAdapter<TCListObject> {
        public AttendeesAdapter(Context context, List<TCListObject> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The other subviews are hidden only when a cell is first inflated; recycled cells
                // keep that state.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_checkbox, parent, false);
                convertView.findViewById(R.id.initial).setVisibility(View.GONE);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
                convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
            }

            // Get the TCListObject for the current position.
            TCListObject tlo = getItem(position);

            TextView text = (TextView) convertView.findViewById(R.id.text);
            CheckBox box = (CheckBox) convertView.findViewById(R.id.checkbox);

            text.setText(tlo.getText());

            // The box is not clickable, so taps reach onListItemClick, which owns the toggle.
            box.setClickable(false);
            box.setChecked(ids.contains(tlo.getId()));

            return convertView;
        }
    }

    private void setupList() {
        List<TCObject> attendees;
        // Before the first submitted search in online-only mode nothing is shown, even if the
        // table holds cached attendees.
        if (ModuleUtil.searchOnlineOnly(eventid) && firstSearch) {
            attendees = new ArrayList<>();
        } else {

            String attendeeId = UserModule.getAttendeeId(getContext());
            // With a known attendee id the query also leaves out the current user; both values
            // pass through sqlEscapeString, which quotes them.
            if (attendeeId != null) {
                attendees = DB.getQueryFromDb(String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == %1$s AND id != %2$s ORDER BY name COLLATE NOCASE",
                        DatabaseUtils.sqlEscapeString(String.valueOf(eventid)),
                        DatabaseUtils.sqlEscapeString(attendeeId)));
            } else {
                attendees = DB.getQueryFromDb(String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == %1$s ORDER BY name COLLATE NOCASE",
                        DatabaseUtils.sqlEscapeString(String.valueOf(eventid))));
            }

        }

        final List<TCListObject> list = new ArrayList<>();

        String activeUserAttendeeId = UserModule.getAttendeeId(getContext());

        // Drops the current user again by id; when that id is null the equals test never matches,
        // so no row is dropped.
        for (TCObject attendee : attendees) {
            if (!attendee.get("id").equals(activeUserAttendeeId)) {
                list.add(new TCListObject(attendee.get("id"), attendee.get("name"), null, null, null));
            }
        }

        setListAdapter(new AttendeesAdapter(getActivity(), list));

        // An empty list shows the empty container, with a type prompt in online-only mode or a
        // no-items label otherwise.
        if (list.size() == 0) {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);

            if (ModuleUtil.searchOnlineOnly(eventid)) {
                ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendees_label_start_typing"));
                ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
            } else {
                ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendee_label_no_items", R.string.no_items));
            }
        } else {
            getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
        }

        // Closes the spinner opened by a search submit, if one is showing.
        if (loading != null && loading.isShowing()) loading.dismiss();
    }

    @Override
    public boolean onBackPressed() {
        // Done turns ids into the result, e.g. [12, 34] becomes "12,34"; any other back leaves
        // invitees at its earlier value and reports a cancel.
        if (isDonePressed) {
            Intent data = new Intent();
            invitees = TextUtils.join(",", ids);
            data.putExtra("invitees", invitees);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }
        // The callback runs on both paths, receiving the new selection after Done or the unchanged
        // string otherwise.
        sendInvites.sendInvites(invitees);
        return false;
    }
}
