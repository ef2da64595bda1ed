/*
 * Builds a ListView in code from every row of the events table. Each row becomes a TCListObject
 * with a date or date-range line and a picture, and a tap hands the event id to Navigation.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's events (order_value, then start date); a tap loads the event (EVENT_LOAD), which then
 * opens its home screen.
 */
public class EventLauncherListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		list.setBackgroundColor(LO.getLo("backgroundColor"));
		List<Object> items = new ArrayList<>();
		// The +0 makes SQLite compare order_value as a number, so "10" sorts above "9". Events
		// with the same value are then ordered by datefrom.
		for (TCObject e : DB.getListFromDb("events", "order_value +0 DESC, datefrom")) {
			String dates = e.has("datefrom") ? Dateparser.toDate(getActivity(), e.get("datefrom"), "yyyy-MM-dd") : null;
			// The end date is added only when it differs from the start date. An event without
			// datefrom gets no date text at all, even if it has dateto.
			if (dates != null && e.has("dateto") && !e.get("dateto").equals(e.get("datefrom")))
				dates += " - " + Dateparser.toDate(getActivity(), e.get("dateto"), "yyyy-MM-dd");
			// The picture is eventlogo, else imageurl, else an empty string.
			items.add(new TCListObject(e.get("id"), e.get("name"), dates, null, e.get("eventlogo", e.get("imageurl", ""))));
		}
		list.setAdapter(new TCListObject.TCListObjectAdapter(getActivity(), items));
		list.setOnItemClickListener(this);
		v = list;
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TCListObject event = (TCListObject) parent.getItemAtPosition(position);
		Intent i = new Intent();
		i.putExtra("eventid", event.getId());
		// The item's getText() is passed on as the title of the screen that opens.
		Navigation.open((FragmentActivity) getActivity(), i, Navigation.EVENT_LOAD, event.getText());
	}
}
