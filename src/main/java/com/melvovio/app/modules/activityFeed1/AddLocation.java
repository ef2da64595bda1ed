/*
 * Builds the suggestion list once in onCreate from places, venues and this event's earlier post
 * locations, merged in that order without repeats, and shows it under a text field. Every edit of
 * the field refills the adapter from that fixed list. A row tap or the OK menu item passes text to
 * returnLocation, which ends the host activity with it as the OK result.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks the location of a new post: the event's places and venues and the locations of earlier
 * posts are offered, filtered by what is typed; a tap on one, or the menu with typed text, returns
 * it to AddPostFragment as {type: KEY_LOCATION_SUCCESS, KEY_EXTRA_DATA: place text}.
 */
public class AddLocation extends BaseFragment {
	/**
	 * Id of the OK item added in onCreateOptionsMenu and checked in onOptionsItemSelected.
	 */
	private static final int MENU_DONE = 1;

	private EditText locationText;
	/**
	 * The full, unfiltered suggestions; the adapter only ever holds a filtered subset of them.
	 */
	private final List<String> candidates = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// A LinkedHashSet keeps first-seen order and drops exact repeats of the trimmed text:
		// "Hall A " from places and "Hall A" from venues give one entry, at the place's position,
		// while "hall a" would stay a separate entry.
		Set<String> places = new LinkedHashSet<>();
		for (TCObject place : DB.getListFromDb("places", "title COLLATE NOCASE")) {
			addCandidate(places, place.get("title"));
		}
		for (TCObject venue : DB.getListFromDb("venues", "name COLLATE NOCASE")) {
			addCandidate(places, venue.get("name"));
		}
		// Locations of this event's posts, skipping empty ones, sorted ignoring case.
		for (TCObject post : DB.getListFromDb(true, "ActivityFeed", new String[]{"Location"}, "eventid=? AND Location<>''",
				new String[]{Event.getInstance().getId()}, null, null, "Location COLLATE NOCASE", null)) {
			addCandidate(places, post.get("Location"));
		}
		candidates.addAll(places);
	}

	private void addCandidate(Set<String> places, String place) {
		// The second check rejects text made only of spaces, which passes the first.
		if (!StringUtil.isNullOREmpty(place) && !StringUtil.isNullOREmpty(place.trim())) {
			places.add(place.trim());
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_add_location, container, false);
		locationText = (EditText) view.findViewById(R.id.et_location);
		locationText.setHint(Localization.getStringByName(getActivity(), "activityfeed_label_add_location", R.string.feed1_location_hint));
		locationText.setTextColor(LO.getLo("textcolor"));

		ListView list = (ListView) view.findViewById(R.id.lv_locations);
		// ArrayAdapter clears and fills the list it is given, so it gets a copy; sharing
		// candidates would let filter empty the source it reads from.
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(candidates));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads from the filtered adapter, so the position matches the row on screen.
				returnLocation(adapter.getItem(position));
			}
		});
		locationText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after each change, deletions included, so the rows always match the current
				// text.
				filter(s.toString());
			}
		});
		UI.setFont((ViewGroup) view);
		return view;
	}

	/** Keeps the candidates that contain the typed text, ignoring case. */
	private void filter(String typed) {
		// Blank text becomes "", which every place contains, so the full list returns; "hall"
		// keeps "Main Hall".
		String search = typed.trim().toLowerCase(Locale.getDefault());
		adapter.clear();
		for (String place : candidates) {
			if (place.toLowerCase(Locale.getDefault()).contains(search)) {
				adapter.add(place);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, Localization.getStringByName(getActivity(), "general_alert_button_ok"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// locationText is null until the view has been created, so the item then falls through to
		// super.
		if (item.getItemId() == MENU_DONE && locationText != null) {
			returnLocation(locationText.getText().toString().trim());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** An empty text returns nothing and leaves the screen open. */
	private void returnLocation(String location) {
		// A null activity means the fragment is detached and there is nowhere to send the result.
		if (StringUtil.isNullOREmpty(location) || getActivity() == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra(ActivityFeedController.KEY_TYPE, ActivityFeedController.KEY_LOCATION_SUCCESS);
		data.putExtra(ActivityFeedController.KEY_EXTRA_DATA, location);
		// The result is set on the host activity, which closes right after; unlike
		// BaseFragment.setResult, a target fragment is not consulted.
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
