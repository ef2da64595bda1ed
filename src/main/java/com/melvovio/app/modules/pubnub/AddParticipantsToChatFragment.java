/*
 * Lets the user pick registrants of the current event to add to a chat, shown as a checkable list,
 * and returns the chosen ids when Save is tapped. The starting selection comes from the
 * "participants" int array argument and lives in participantsIds, which onListItemClick toggles
 * and MultiSelectAdapter reads to tick each row's checkbox. On first display the list is read from
 * the local registrant table; submitting a search runs GetRegistrantsTask and, once it completes,
 * reads from tmp_registrant instead. Clearing the search text shows a start-typing placeholder,
 * and an empty submit restores the suggested list.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.registrants.GetRegistrantsTask;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.app.views.Separator;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that holds functionality for adding a participant to an existing chat
 *
 */
public class AddParticipantsToChatFragment extends BaseListFragment implements SearchBar.TextChangedListener {

    private List<Object> list;
    private SearchBar searchBar;
    /**
     * Selected registrant ids, held as boxed Integers, so removal must pass an Integer to remove
     * by value (see onListItemClick).
     */
    protected List<Integer> participantsIds = new ArrayList<Integer>();
    /**
     * Menu item id for the Save action, matched in onOptionsItemSelected.
     */
    private final int SAVE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds both the search bar and the Save
        // item.
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Only a provided "participants" array pre-selects rows; e.g. {12, 40} starts with those
        // two rows ticked if they appear in the list.
        if (arguments != null && arguments.containsKey("participants")) {
            int[] p = arguments.getIntArray("participants");
            for (int i : p) {
                participantsIds.add(i);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in v and reused when the fragment's view is recreated; a
        // reused view is first detached from its previous parent, since Android refuses to add a
        // view that already has one.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_message_add_participants, container, false);
        } else {
            retained = true;
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new SearchBar is built each time the menu is created, with this fragment receiving its
        // textChanged and onQueryTextSubmit calls.
        searchBar = new SearchBar(this);
        searchBar.onCreateOptionsMenu(menu, inflater);

        Context c = getContext();
        // The Save item is added only when a context exists because its title comes from
        // Localization.
        if (c != null) {
            menu.add(Menu.NONE, SAVE, Menu.NONE, Localization.getStringByName(c, "inbox_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Copies the selection into a primitive array for the result Intent, e.g. [12, 40] becomes
        // registrant_ids {12, 40}; the result is set before navigating back.
        if (item.getItemId() == SAVE) {
            int[] data = new int[participantsIds.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = participantsIds.get(i);
            }
            Intent i = new Intent();
            i.putExtra("registrant_ids", data);
            setResult(Activity.RESULT_OK, i);
            getActivity().onBackPressed();

        }

        // Save still falls through to the superclass, so its return value decides whether the
        // event counts as handled.
        return super.onOptionsItemSelected(item);


    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Context c = getContext();
        if (c != null) {
            showSuggestedList(c);
        }
    }

    /**
     * hideNoContent first removes any start-typing placeholder before the list is refilled.
     */
    private void showSuggestedList(Context c) {
        if (c == null) return;
        hideNoContent();

        Separator sep = (Separator) v.findViewById(R.id.suggestedContactsSeparator);
        ((Separator) v.findViewById(R.id.suggestedContactsSeparator)).setText(Localization.getStringByName(c, "inbox_label_suggested_contacts"));

        String eventid = Event.getInstance().getId();

        TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("full_name", null, "imageurl");
        String currentRegistrantId = UserModule.getRegistrant(c).get("id", "");

        // full_name is firstname, a space and name with NULLs treated as empty, e.g. "Ann" and
        // NULL give "Ann ". Rows whose firstname and name are both empty or NULL are skipped, as
        // are the current user's own row and registrants of other events; results are sorted by
        // full_name.
        List<Object> list = TCDBHelper.getTCListFromDb("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + currentRegistrantId + "' AND eventid = '" + eventid + "' ORDER BY full_name", helper, false);

        MultiSelectAdapter adapter = new MultiSelectAdapter(c, list);
        adapter.setLayout(R.layout.cell_tcobject_compact);

        setListAdapter(adapter);

    }

    /**
     * Same query as showSuggestedList but against tmp_registrant aliased as registrant so every
     * column reference stays identical; called after GetRegistrantsTask finishes.
     */
    private void showSearchedList(Context c) {
        if (c == null) return;
        hideNoContent();

        Separator sep = (Separator) v.findViewById(R.id.suggestedContactsSeparator);
        ((Separator) v.findViewById(R.id.suggestedContactsSeparator)).setText(Localization.getStringByName(c, "inbox_label_suggested_contacts"));

        String eventid = Event.getInstance().getId();

        TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("full_name", null, "imageurl");
        String currentRegistrantId = UserModule.getRegistrant(c).get("id", "");

        List<Object> list = TCDBHelper.getTCListFromDb("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM tmp_registrant as registrant WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + currentRegistrantId + "' AND eventid = '" + eventid + "' ORDER BY full_name", helper, false);

        // With no matches an alert is shown and the current adapter is left in place, so the
        // previous list stays visible.
        if(list.size() == 0){
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
            alertbox.setMessage(Localization.getStringByName(getActivity(), "inbox_error_no_results"));
            alertbox.show();
        }else{
            MultiSelectAdapter adapter = new MultiSelectAdapter(c, list);
            adapter.setLayout(R.layout.cell_tcobject_compact);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItemAtPosition goes through the ListView so positions stay correct if header rows are
        // present.
        Object o = l.getItemAtPosition(position);
        if (o instanceof TCListObject) {
            TCListObject tlo = (TCListObject) o;
            try {
                // A non-numeric id is caught and leaves the selection unchanged; either way the
                // adapter is then notified so getView redraws every checkbox.
                int registrantId = Integer.parseInt(tlo.getId());
                if (participantsIds.contains(registrantId)) {
                    // Integer.valueOf makes this List.remove(Object); passing the bare int would
                    // call remove(int index) and drop whatever entry sits at that position.
                    participantsIds.remove(Integer.valueOf(registrantId));
                } else {
                    participantsIds.add(Integer.valueOf(registrantId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    private class MultiSelectAdapter extends TCListObject.TCListObjectAdapter {

        public MultiSelectAdapter(Context context, List<Object> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter builds the cell; this override only adds the checkbox state.
            View v = super.getView(position, convertView, parent);
            Object o = getItem(position);
            if (o instanceof TCListObject) {
                TCListObject tclo = (TCListObject) o;
                int iId = Integer.parseInt(tclo.getId());
                CheckBox r = (CheckBox) v.findViewById(R.id.checkbox);
                if (r != null) {
                    r.setVisibility(View.VISIBLE);
                    // Both checked and unchecked are set explicitly because convertView may be a
                    // recycled row still showing another registrant's state.
                    if (participantsIds.contains(iId)) {
                        r.setChecked(true);
                    } else {
                        r.setChecked(false);
                    }
                }
            }
            return v;
        }
    }

    @Override
    public void textChanged(CharSequence charSequence, int pos) {
        // Only an emptied field reacts here; typed text does nothing until it is submitted.
        if (charSequence.toString().equals("")) {
            showNoContent();
        }
    }


    @Override
    public void onQueryTextSubmit(String s) {
        // An empty submit returns to the local suggested list without starting any task.
        if (s.equals("")) {
            showSuggestedList(getContext());
        } else {
            // The task runs with the query string; its callback shows the shared loading dialog
            // while running and hides it on completion or error.
            new GetRegistrantsTask(new LoadingInterfaces.LoadingCallback() {

                @Override
                public void loadingStarted() {
                    if (loading != null && !loading.isShowing()) {
                        loading.show();
                    }
                }

                @Override
                public void loadingCompleted() {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                    // Results are read only after loading completes; if the fragment has been
                    // detached by then, getContext is null and showSearchedList returns early.
                    showSearchedList(getContext());

                }

                @Override
                public void loadingError(String error) {
                    // On error only the dialog is dismissed; the current list is left as it was.
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            }, getActivity()).execute(s);
        }
    }


    /**
     * Hides the separator and shows the placeholder block with the start-typing text and search
     * image; hideNoContent reverses both visibility changes.
     */
    private void showNoContent() {
        v.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
        Localization.setText(v, R.id.no_content_text, "inbox_label_start_typing");
        ImageView noContentImg = (ImageView) v.findViewById(R.id.no_content_img);
        noContentImg.setImageResource(R.drawable.placeholder_search_contacts);
        v.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

    private void hideNoContent() {
        v.findViewById(R.id.no_content).setVisibility(View.GONE);
        v.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
    }


}
