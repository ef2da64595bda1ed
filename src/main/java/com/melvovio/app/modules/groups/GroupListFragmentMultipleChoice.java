/*
 * Loads the matching groups into groups, and that order (order_value as a number, then name) is
 * also the list's position order. So checked position i always means groups.get(i), both when the
 * saved ticks are restored and when Done reads them back.
 */
package com.melvovio.app.modules.groups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several groups: those whose column "type" (e.g. parentid) is "typeid", listed with a tick
 * box each, ticked as the multiplechoice preference selecteditems holds them. Done stores the ticked
 * ones there as ",group:12,group:15" and opens the caller's screen ("callerClazz", with "eventid")
 * again with doNotRemoveSelection, so that it keeps the choice; with nothing ticked Done only closes.
 */
public class GroupListFragmentMultipleChoice extends BaseListFragment {
	private static final int DONE = 1;
	private List<TCObject> groups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// "+0" makes SQLite sort order_value as a number, so 2 comes before 10.
		groups = DB.getListFromDb("groups", getArguments().getString("type"), getArguments().getString("typeid"), "order_value+0, name");
		List<String> names = new ArrayList<>();
		for (TCObject group : groups) names.add(group.get("name"));
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
		// The trailing comma lets the last entry match. ",group:12,group:15" becomes
		// ",group:12,group:15,", so ",group:15," is found, while ",group:1," does not match inside
		// group:12.
		String selected = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "") + ",";
		for (int i = 0; i < groups.size(); i++) list.setItemChecked(i, selected.contains(",group:" + groups.get(i).get("id") + ","));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The Done action is always shown in the action bar.
		menu.add(0, DONE, 0, Localization.getStringByName(getActivity(), "general_action_done", R.string.done)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != DONE) return super.onOptionsItemSelected(item);
		FragmentActivity act = getActivity();
		StringBuilder selected = new StringBuilder();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < groups.size(); i++) {
			// Positions that were never touched read as false.
			if (checked.get(i)) selected.append(",group:").append(groups.get(i).get("id"));
		}
		// With nothing ticked, the stored selection is left as it was, not cleared.
		if (selected.length() > 0) {
			// commit writes synchronously, so the choice is stored before the caller's screen
			// opens and reads it.
			act.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", selected.toString()).commit();
			Intent caller = new Intent();
			caller.putExtra("eventid", getArguments().getString("eventid"));
			caller.putExtra("doNotRemoveSelection", true);
			Navigation.open(act, caller, getArguments().getString("callerClazz"), LauncherUtil.getFilterTitle(act));
		}
		// This screen closes in both cases.
		Navigation.finish(this);
		return true;
	}
}
