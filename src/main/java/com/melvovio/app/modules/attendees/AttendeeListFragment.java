/*
 * Shows an event's attendees as an alphabetical list with letter separators. The rows come either
 * from the local database or, for events that search online only, from server search results that
 * are first written into the local attendees table. setupList runs the query on a worker thread
 * and builds separator strings and TCListObject rows. It then creates a PersonAdapter and sends
 * message 0 to the handler, which attaches the adapter on the main thread. Submitting an online
 * search sends message 1 instead, which runs setupList again. The "selecteditems" value in the
 * "multiplechoice" preferences holds the chosen groups and is shared by the query, the online
 * search and the clear action.
 */
package com.melvovio.app.modules.attendees;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Normalizer;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.SearchBar;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeListFragment extends BaseListFragment {
	ProgressDialog dialog;
	boolean retained;
	String eventid, sessionid;
	PersonAdapter adapter;
	View v;
	SearchBar searchBar;
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; CLEAR is 2
	 * so all three ids stay distinct.
	 */
	final int GROUPS = 0, TOGGLE_SORT_ORDER = 1;
	private static final int CLEAR = 2;
	/**
	 * Last text submitted to the online search. onResume rebuilds the list only while both this
	 * and adapterQuery are null, empty or the literal "null".
	 */
	String prevquery;
	/**
	 * Latest local filter text, written by TCFilter.performFiltering on the filter's own thread.
	 */
	String adapterQuery;
	MenuItem sortByMenuItem;
	/**
	 * True sorts by name then firstname and takes separator letters from name; false uses
	 * firstname first. TOGGLE_SORT_ORDER flips it.
	 */
	boolean orderByLastname = true;
	/**
	 * Cleared by setupList when any row has a positive order_value. It is only read while the
	 * options menu is built, so the sort item disappears on the next menu rebuild.
	 */
	boolean showSortOrderButton = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		prevquery = "";
		// When Check.inflateView says no, the view kept from an earlier onCreateView is reused. It
		// must be detached from its old parent first, because a view can have only one parent.
		if(Check.inflateView(v)) {
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		// A fresh, non-cancelable progress dialog for each created view. setupList and the online
		// search show it, and the handler dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", com.paging.listview.R.string.loading));
		dialog.setCancelable(false);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The group selection is wiped unless the launching intent carries doNotRemoveSelection,
		// so a list opened with that extra keeps the groups chosen earlier.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			SharedPreferences p = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			p.edit().putString("selecteditems","").commit();
		}

		// The filter title is written into the arguments before super.onCreate is called.
		String title = LauncherUtil.getFilterTitle(getActivity());
		if(!title.isEmpty()) {
			getArguments().putString("title", title);
		}
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		final String title = LauncherUtil.getFilterTitle(getActivity());
		// A non-empty filter title adds the clear-filters item; selecting it empties the selection
		// and restarts the fragment.
		if(!title.isEmpty()) {
			MenuItem item_group = menu.add(0, CLEAR, 0, Localization.getStringByName(getActivity(), "attendee_clear_filters"));
			item_group.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		// Categories are offered only for the full event list and only when the group named
		// attendeecategories for this event has child groups. The same lookup supplies typeid when
		// the item is selected.
		if (this.sessionid == null && DB.getSize("groups","parentid", DB.getFirstObject("groups","eventid == " + this.eventid + " AND name","attendeecategories").get("id")) > 0) {
			MenuItem item_group = menu.add(0, GROUPS, 0, Localization.getStringByName(getActivity(), "attendee_action_categories", R.string.categorieen));
			item_group.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			item_group.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_categories, LO.getLo("navigationColor")));
		}

		if (showSortOrderButton) {
			String sortOrderName;
			// The label names the order a tap will switch to: while sorted by last name it shows
			// the first-name option.
			if (orderByLastname) {
				sortOrderName = Localization.getStringByName(getActivity(), "attendees_sort_firstname");
			} else {
				sortOrderName = Localization.getStringByName(getActivity(), "attendees_sort_lastname");
			}
			sortByMenuItem = menu.add(0, TOGGLE_SORT_ORDER, 0, sortOrderName);
			sortByMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			sortByMenuItem.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sort, LO.getLo("navigationColor")));
		}

		// The search bar exists only when no session is set; a session's attendee list has none.
		if (this.sessionid == null) {
			this.searchBar = new SearchBar(this);
			this.searchBar.onCreateOptionsMenu(menu, inflater);
		}

		// Online-only events send submitted text to the server search. With a filter active, an
		// empty query is submitted at once so the selected groups are fetched without typing.
		if(ModuleUtil.searchOnlineOnly(eventid) && this.sessionid == null) {
			this.searchBar.getSearch().setOnQueryTextListener(myOnQueryTextListener);
			if(!title.isEmpty()) {
				myOnQueryTextListener.onQueryTextSubmit("");
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		this.eventid = arguments.getString("eventid");
		this.sessionid = arguments.getString("sessionid");
		// In online-only mode the local attendees table is emptied here, since it should hold only
		// the results of the latest server search.
		if(sessionid == null && ModuleUtil.searchOnlineOnly(eventid)) {
			DB.getDatabase().delete("attendees", null, null);
		}

		AdHelper.showAds(this, AdHelper.buildPath("14", "list", null));

		if(retained) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher",  getArguments().getString("launcherid", null));
		// Null, empty and "null" all count as no query. The list is rebuilt only when neither an
		// online search nor local filter text is active, so returning to the screen keeps a
		// searched or filtered result.
		if((prevquery == null || prevquery.isEmpty() || "null".equals(prevquery)) && (adapterQuery == null || adapterQuery.isEmpty() || "null".equals(adapterQuery))) {
			if(this.sessionid == null) {
				if(ModuleUtil.searchOnlineOnly(eventid)) {
				}
			}

			// Without a filter the title comes from the launcher with moduletypeid 14. With a
			// filter, the menu is invalidated so onCreateOptionsMenu runs again, adds the clear
			// item and, for online-only events, resubmits the empty search.
			String title = LauncherUtil.getFilterTitle(getActivity());
			if(title.isEmpty()) {
				title = DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
			} else {
				//Filter is set so the filter should be restored
				getActivity().invalidateOptionsMenu();
			}
			ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();
			ab.setTitle(title);
			ab.setDisplayShowTitleEnabled(true);
			ab.setBackgroundDrawable(new BitmapDrawable(getResources(),LO.getNavbarBackground(getActivity())));

			// Resetting firstSearch keeps the next handler pass from showing the no-results alert.
			firstSearch = true;
			setupList();
		}
	}

	/**
	 * Shows the progress dialog and does the query and row building off the main thread; results
	 * reach the UI only through handler message 0.
	 */
	public void setupList() {
		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				WeakReference<AttendeeListFragment> fragmentWeakReference = new WeakReference<>(AttendeeListFragment.this);
				ListView listView = (ListView) v.findViewById(android.R.id.list);
				listView.setFastScrollEnabled(true);

				// Selections are stored comma-separated, possibly with a leading comma and
				// "group:" prefixes. Example: ",group:5,group:9" becomes "group:5,group:9", then
				// "5,9", then "5','9", and finally "'5','9'" for the SQL IN list.
				String ids = "";
				if (fragmentWeakReference.get() != null) {
					ids = fragmentWeakReference.get().getContext()
						     .getSharedPreferences("multiplechoice", Context.MODE_PRIVATE)
						     .getString("selecteditems", "");
				}
				if (ids.startsWith(",")) {
					ids = ids.replaceFirst(",", "");
				}

				if (!ids.equals(""))  {
					ids = ids.replaceAll("group:", "");
					ids = ids.replaceAll(",", "','");
					ids = "'" + ids + "'";
				}

				// Rows with a higher order_value come first. A NULL order_value gives a NULL sum,
				// which SQLite sorts last in descending order. Names then sort with the LOCALIZED
				// collation.
				String orderBy;
				if (orderByLastname) {
					orderBy = "ORDER BY attendees.order_value+1 DESC, attendees.name COLLATE LOCALIZED, attendees.firstname COLLATE LOCALIZED";
				} else {
					orderBy = "ORDER BY attendees.order_value+1 DESC, attendees.firstname COLLATE LOCALIZED, attendees.name COLLATE LOCALIZED";
				}

				// The query takes one of three shapes. A session's attendees come through
				// persprog. All event attendees are used when no group is selected. With groups
				// selected, attendees are joined to groupitems in those groups, except for
				// online-only events, where the server already received the group ids and every
				// stored row is taken.
				String query;
				if (AttendeeListFragment.this.sessionid != null) {
					query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees " +
									"INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == '%1$s' " +
									"LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
									"WHERE attendees.eventid == '%2$s' GROUP BY attendees.id " + orderBy,
							AttendeeListFragment.this.sessionid, AttendeeListFragment.this.eventid);
				} else if (ids.isEmpty()){
					query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees " +
									"LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
									"WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + orderBy,
							AttendeeListFragment.this.eventid);
				} else {
					if(ModuleUtil.searchOnlineOnly(eventid)) {
						query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
								"WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + orderBy, AttendeeListFragment.this.eventid);
					} else {
						query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
										"INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (" + ids + ") " +
										"WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + orderBy,
								AttendeeListFragment.this.eventid);
					}
				}

				List<TCObject> list = DB.getQueryFromDb(query);

				List<Object> listitems = new ArrayList<>();

				// A separator string is added whenever the uppercased first letter, after
				// Normalizer.removeDiacritic, changes. The appended space keeps substring(0, 1)
				// valid for an empty name. Example: "Adams", "Allen", "Baker" give "A", Adams,
				// Allen, "B", Baker.
				String prev_sep = "";
				for (TCObject tco : list) {
					String firstChar;
					if (orderByLastname) {
						firstChar = (tco.get("name", "") + " ")
								.substring(0, 1)
								.toUpperCase();
					} else {
						firstChar = (tco.get("firstname", "") + " ")
								.substring(0, 1)
								.toUpperCase();
					}
					firstChar = Normalizer.removeDiacritic(firstChar);

					//separator
					if (!prev_sep.equals(firstChar)) {
						prev_sep = firstChar;
						listitems.add(firstChar);
					}

					TCListObject tlo = new TCListObject(tco.get("id"), tco.get("firstname"), tco.get("name"), tco.get("company"), tco.get("imageurl"));
					tlo.setSearch(tco, "firstname", "name", "company", "country", "function", "email", "phonenr");
					listitems.add(tlo);

					// Any row with a positive order_value hides the sort toggle the next time the
					// menu is built.
					if (Integer.parseInt(tco.get("order_value", "0")) > 0) {
						showSortOrderButton = false;
					}
				}

				// When the table holds exactly 100 rows, a notice string is appended. Being a
				// String, it is drawn as a separator row and cannot be clicked.
				if(ModuleUtil.searchOnlineOnly(AttendeeListFragment.this.eventid) && DB.getSize("attendees") == 100) {
					listitems.add(Localization.getStringByName(getActivity(), "attendees_label_showing_first_100_results"));
				}

				// The adapter is built and handed to the handler only while the fragment still has
				// an activity.
				if (fragmentWeakReference.get() != null && fragmentWeakReference.get().getActivity() != null) {
					AttendeeListFragment.this.adapter = AttendeeListFragment.this.new PersonAdapter(fragmentWeakReference.get().getActivity(), listitems,
							R.drawable.icon_attendee);

					handler.sendEmptyMessage(0);
				}
			}
		}).start();

	}

	private boolean firstSearch = true;

	/**
	 * Runs on the main thread for both worker threads. Message 1 comes from the online search and
	 * rebuilds the list; any other value attaches the new adapter. It returns early once the view,
	 * dialog or activity is gone; onDestroyView nulls the dialog for this reason.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getView() == null || dialog == null || getActivity() == null) {
				return;
			}
			if (msg.what == 1) {
				setupList();

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} else {
				// Text already in the search view is applied to the new adapter so a rebuilt list
				// stays filtered; Filter does the work asynchronously.
				if (searchBar != null) {
					SearchView sv = searchBar.getSearch();
					if (sv != null) {
						CharSequence charSequence = sv.getQuery();
						if(charSequence.length() > 0) { adapter.getFilter().filter(charSequence);}
					}
				}

				setListAdapter(adapter);

				// For an empty list, online-only events show a large start-typing prompt, since
				// nothing is loaded before a search. Other events show the no-items message.
				if (adapter.getCount() == 0) {
					getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
					if(ModuleUtil.searchOnlineOnly(eventid)) {
						((TextView) getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendees_label_start_typing"));
						((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
					} else {
						((TextView) getView().findViewById(R.id.empty)).setText(
								Localization.getStringByName(getActivity(), "attendee_label_no_items", R.string.no_items));

					}
				}else{getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);}

				if (dialog != null) {
					dialog.dismiss();
				}

				// In online-only mode the first pass after onResume stays silent. Later passes,
				// which follow a submitted search, alert when the search stored no attendees.
				if(ModuleUtil.searchOnlineOnly(eventid)) {
					if(firstSearch) {
						firstSearch = false;
					} else {
						if(DB.getSize("attendees") == 0) {
							new AlertDialog.Builder(getActivity())
									.setMessage(Localization.getStringByName(getActivity(), "attendees_label_no_results"))
									.setPositiveButton(Localization.getStringByName(getActivity(), "general_alert_button_ok"), null)
									.show();
						}
					}
				}
				// Clears the flag for events that are not online-only as well.
				if(firstSearch) {
					firstSearch = false;
				}
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dismissing and nulling the dialog makes a late handler message return early instead of
		// touching a window that is gone.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Keeps the full list in items and the visible subset in filtered. getCount, getItem, getView
	 * and isEnabled all read filtered. Rows are TCListObject person cells, String separators or
	 * plain Object floor-plan links, told apart by exact class.
	 */
	public class PersonAdapter extends ArrayAdapter<Object> {
		private HashMap<String, Integer> alphaIndexer;
		/**
		 * Sorted section keys, rebuilt by setSections.
		 */
		private String[] sections = new String[0];
		/**
		 * Row layout for person cells; setLayout changes it for rows drawn afterwards.
		 */
		private int layout = R.layout.cell_tcobject_person;

		public void setLayout(int layout) {
			this.layout = layout;
		}

		public boolean showSections = false;
		private FastImageLoader fil;
		private List<Object> items, filtered;
		private LayoutInflater mInflater;

		private int defaultImage;
		/**
		 * Number of leading rows indexed under "*". The three-argument constructor used by this
		 * fragment passes 0.
		 */
		private int premiumCount;
		private int textColor;

		/**
		 * The constructor chain defaults the placeholder to R.drawable.icon, showIndexer to true
		 * and premiumCount to 0.
		 */
		public PersonAdapter(Context context, List<Object> objects) {
			this(context, objects, R.drawable.icon);
		}

		public PersonAdapter(Context context, List<Object> objects, int placeholder) {
			this(context, objects, placeholder, true);
		}

		public PersonAdapter(Context context, List<Object> objects, int placeholder, int premiumCount) {
			this(context, objects, placeholder, true, premiumCount);
		}

		public PersonAdapter(Context context, List<Object> objects, int placeholder, boolean showIndexer) {
			this(context, objects, placeholder, showIndexer, 0);
		}

		public PersonAdapter(Context context, List<Object> objects, int placeholder, boolean showIndexer, int premiumCount) {
			super(context, 0, objects);

			fil = new FastImageLoader(context);
			showSections = showIndexer;

			// Both lists are separate copies of objects, so later changes to the caller's list do
			// not show here; add and remove update both.
			items = new ArrayList<Object>();
			filtered = new ArrayList<Object>();
			items.addAll(objects);
			filtered.addAll(objects);

			mInflater = LayoutInflater.from(context);

			defaultImage = placeholder;
			this.premiumCount = premiumCount;
			this.textColor = LO.getLo("textcolor");
			setSections();
		}

		public int getCount() {
			return filtered.size();
		}

		/**
		 * Automatically adds in filteredItems aswell
		 */
		@Override
		public void add(Object object) {
			items.add(object);
			filtered.add(object);
		}

		/**
		 * Automatically removes from filteredItems aswell
		 */
		@Override
		public void remove(Object object) {
			items.remove(object);
			filtered.remove(object);
		}

		public Object getItem(int position) {
			return filtered.get(position);
		}

		/**
		 * Walks filtered from last to first, so each key ends up mapped to the lowest index, which
		 * is the first row of its section. Only String rows give keys; person rows leave s as " "
		 * and are skipped, and the catch covers an empty string whose substring throws. Example:
		 * ["A", p1, "B", p2] gives i=2 → "B":2 and i=0 → "A":0, so sections are ["A", "B"].
		 * Without showSections there is one blank entry per row.
		 */
		private void setSections() {
			alphaIndexer = new HashMap<String, Integer>();

			if (showSections) {
				for (int i = filtered.size() - 1; i >= 0; i--) {

					String s = " ";
					if (i < premiumCount) {
						alphaIndexer.put("*", i);
					} else {
						Object o = filtered.get(i);
						try {
							if (o.getClass() == String.class) {
								String str = (String) o;
								s = str.substring(0, 1).toUpperCase();
							}
						} catch (Exception e) {

						}

						if (!s.equals(" "))
							alphaIndexer.put(s, i);
					}
				}

				Set<String> sectionLetters = alphaIndexer.keySet();
				ArrayList<String> sectionList = new ArrayList<String>(
						sectionLetters);
				Collections.sort(sectionList);
				sections = new String[sectionList.size()];
				sectionList.toArray(sections);
			} else {
				sections = new String[getCount()];

				for (int i = 0, l = sections.length; i < l; i++) {
					sections[i] = " ";
				}
			}
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView; the row kind depends on
		 * the exact class of the item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;
			Object o = filtered.get(position);

			if (o.getClass() == TCListObject.class) {
				final TCListObject tco = (TCListObject) o;
				result = mInflater.inflate(layout, null);

				UI.setFont((TextView) result.findViewById(R.id.text));
				UI.setFont((TextView) result.findViewById(R.id.initial));
				UI.setFont((TextView) result.findViewById(R.id.sub1));
				UI.setFont((TextView) result.findViewById(R.id.sub2));

				UI.setTextColor(R.id.text, LO.getLo("textcolor"), result);
				UI.setTextColor(R.id.sub1, LO.getLo("textcolor"), result);
				UI.setTextColor(R.id.sub2, LO.getLo("textcolor"), result);

				TextView text = (TextView) result.findViewById(R.id.text);
				TextView initial = (TextView) result.findViewById(R.id.initial);
				TextView sub1 = (TextView) result.findViewById(R.id.sub1);
				TextView sub2 = (TextView) result.findViewById(R.id.sub2);
				TextView sub3 = (TextView) result.findViewById(R.id.sub3);
				final ImageView icon = (ImageView) result.findViewById(R.id.icon);

				// Any exception while binding a person row replaces it with an empty View, so one
				// bad record does not stop the list from drawing.
				try{
					if (tco.ispremium) {
						text.setTextColor(LO.getLo("premiumCellTextColor"));
						sub1.setTextColor(LO.getLo("premiumCellTextColor"));
						sub2.setTextColor(LO.getLo("premiumCellTextColor"));
						result.setBackgroundDrawable(UI.getBackground(LO.getLo("premiumCellBgColor")));
					} else {
						text.setTextColor(textColor);
						sub1.setTextColor(textColor);
						sub2.setTextColor(textColor);
						result.setBackgroundColor(Color.TRANSPARENT);
					}

					// Fonts follow the sort order: text is bold when sorting by first name, and
					// sub1 is bold when sorting by last name.
					if (tco.getText() == null)
						text.setVisibility(View.GONE);
					else {
						text.setText(Converter.unicodeToString(Html.fromHtml(tco.getText()).toString()) + " ");
						if (orderByLastname) {
							text.setTypeface(null, Typeface.NORMAL);
						} else {
							text.setTypeface(null, Typeface.BOLD);
						}
					}

					if (tco.getSub1() != null && !tco.getSub1().equals("")) {
						sub1.setVisibility(View.VISIBLE);
						sub1.setText(Converter.unicodeToString(Html.fromHtml(tco.getSub1()).toString()));

						if (orderByLastname) {
							sub1.setTypeface(null, Typeface.BOLD);
						} else {
							sub1.setTypeface(null, Typeface.NORMAL);
						}
					} else
						sub1.setVisibility(View.GONE);

					if (tco.getSub2() == null){
						sub2.setVisibility(View.GONE);}

					else {
						if(tco.getSub2().equals("")) {
							sub2.setVisibility(View.GONE);
						} else {
							sub2.setVisibility(View.VISIBLE);
							sub2.setText(Converter.unicodeToString(Html.fromHtml(tco.getSub2()).toString()));
						}
					}

					if (sub3 != null) {
						if (tco.getSub3() != null) {
							sub3.setText(Converter.unicodeToString(Html.fromHtml(tco.getSub3()).toString()));
							sub3.setVisibility(View.VISIBLE);
						} else
							sub3.setVisibility(View.GONE);
					}

					// A null image shows initials built from text and sub1. An empty image string
					// hides the icon; with a non-zero defaultImage it shows initials, or a tinted
					// placeholder of icon type 2 when the layout has no initial view. Otherwise a
					// placeholder is set first and FastImageLoader loads the URL at the icon's
					// layout size.
					if (tco.getImg() == null) {
						icon.setVisibility(View.GONE);
						initial.setText(Converter.getInitial(tco.getText() + " " + tco.getSub1()).toUpperCase());
						initial.setVisibility(View.VISIBLE);
					} else {
						icon.setVisibility(ImageView.VISIBLE);

						if (initial != null)
							initial.setVisibility(View.GONE);

						if (tco.getImg().equals("")) {
							if (defaultImage == 0) {
								icon.setVisibility(View.GONE);
							} else {
								icon.setVisibility(View.GONE);

								if (initial != null) {
									initial.setVisibility(View.VISIBLE);
									initial.setText(Converter.getInitial(tco.getText() + " " + tco.getSub1()).toUpperCase());
								} else {
									icon.setVisibility(ImageView.VISIBLE);
									icon.setImageDrawable(UI.getColorOverlay(getContext(), defaultImage, LO.getLo("placeholderOverlayColor")));

									if (icon instanceof RoundedImageView)
										((RoundedImageView) icon).setIconType(2);
								}
							}
						} else {
							// The theme "placeholder" drawable wins; otherwise defaultImage is
							// used unless it equals 1, in which case the icon is left empty until
							// the image loads.
							if(LO.getLoDrawable(getContext(), "placeholder") != null) {
								icon.setImageDrawable(LO.getLoDrawable(getContext(), "placeholder"));
							} else if (defaultImage != 1) {
								icon.setImageResource(defaultImage);
							} else {
								icon.setImageDrawable(null);
							}

							int height = icon.getLayoutParams().height;
							int width = icon.getLayoutParams().width;
							fil.DisplayImage(tco.getImg(), icon, height,
									width);


							if (icon instanceof RoundedImageView)
								((RoundedImageView) icon).setIconType(1);
						}
					}

					// The color strip must match the row height. A row that is not measured yet
					// reports 0, so the height is set in a posted runnable after layout. A color
					// string Color.parseColor cannot read throws and is caught below, giving a
					// blank row.
					if (tco.getColor() != null) {
						if (result.findViewById(R.id.color) != null) {
							final View color = result.findViewById(R.id.color);
							color.setBackgroundDrawable(UI.getBackground(Color
									.parseColor(tco.getColor())));
							if (result.getMeasuredHeight() != 0) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) color
										.getLayoutParams();
								params.height = result.getMeasuredHeight();
								color.setLayoutParams(params);
							} else {
								final View copy = result;
								result.post(new Runnable() {
									@Override
									public void run() {
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) color
												.getLayoutParams();
										params.height = copy.getMeasuredHeight();
										color.setLayoutParams(params);
									}
								});
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					result=new View(getContext());

				}
			} else if (o.getClass() == String.class) {
				result = mInflater.inflate(R.layout.separator, null);
				TextView tv = (TextView) result.findViewById(R.id.text);
				// Separator rows are tagged "sep" and use the theme's separator colors.
				result.setTag("sep");
				UI.setFont(tv);
				tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
				tv.setTextColor(LO.getLo("separatorTextColor"));
				tv.setText((String) o);
			} else if (o.getClass() == Object.class) {
				//FloorPlan
				result = mInflater.inflate(R.layout.cell_showonfloorplan, null);
				result.setTag("floorplan");
				TextView showon = (TextView) result.findViewById(R.id.showon);
				UI.setFont(showon);

				TCObject mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "72");
				if(!mapLauncher.has("title")) {
					mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "5");
				}
				showon.setText(getContext().getString(R.string.showfloorplan) + " " + mapLauncher.get("title"));
			} else result = new View(getContext());

			return result;
		}

		/**
		 * Both notify overrides rebuild the sections first, so the index always matches filtered.
		 */
		public void notifyDataSetChanged() {
			setSections();
			super.notifyDataSetChanged();
		}

		public void notifyDataSetInvalidated() {
			setSections();
			super.notifyDataSetInvalidated();
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only person and floor-plan rows are clickable; separators and the 100-results notice
			// are not.
			return filtered.get(position) instanceof TCListObject || filtered.get(position).getClass() == Object.class;
		}

		private Filter filter;

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new TCFilter();

			return filter;
		}

		/**
		 * performFiltering runs on Filter's worker thread, and publishResults runs back on the
		 * main thread.
		 */
		private class TCFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				adapterQuery = constraint.toString();

				// If the query has any character above 127, names are compared unchanged.
				// Otherwise diacritics are stripped from the name so a plain query can match
				// accented names. The search text is only lowercased.
				boolean isDiacritical = false;
				CharSequence sequence = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				List<Object> filt = new ArrayList<Object>();
				List<Object> buffer = new ArrayList<Object>();

				if (sequence != null && sequence.toString().length() > 0) {
					for (int i = 0, l = sequence.length(); i < l; i++) {
						if (sequence.charAt(i) > 127) {
							isDiacritical = true;
						}
					}

					for (int i = 0, l = items.size(); i < l; i++) {
						if (items.get(i).getClass() == TCListObject.class) {
							TCListObject tlo = (TCListObject) items.get(i);

							String text = tlo.getText().toLowerCase();
							if(!isDiacritical) {
								text = Normalizer.removeDiacritic(text);
							}

							if (text.contains(sequence)
									|| (tlo.getSearch() != null && tlo
											.getSearch().toLowerCase()
											.contains(sequence))) {
								buffer.add(tlo);
							}
						} else {
							buffer.add(items.get(i));
						}
					}


					// A second pass drops separators not directly followed by a person. Example:
					// ["A", Adams, "B", Baker] with "ada" gives the buffer ["A", Adams, "B"]; "B"
					// is last, so the result is ["A", Adams]. A trailing notice string is dropped
					// the same way, while floor-plan rows are kept.
					for (int i = 0, l = buffer.size(); i < l; i++) {
						Object buf = buffer.get(i);

						// Test if there are empty sections
						if (buf.getClass() == String.class) {
							if (i + 1 < l) {
								if (buffer.get(i + 1).getClass() == TCListObject.class) {
									filt.add(buf);
								}
							}
						} else {
							filt.add(buf);
						}
					}
					result.count = filt.size();
					result.values = filt;
				} else {
					// An empty query restores every item.
					result.count = items.size();
					result.values = items;
				}

				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the visible list; both notify calls then rebuild sections and redraw.
				filtered = (List<Object>) results.values;

				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Submitting records prevquery, shows the dialog and empties the local attendees table. A
	 * worker thread then posts the event, query, language, user id and selected group ids to
	 * attendees/search. Each entry of data.attendees is stored by Parser.attendeeJSONToDb, and a
	 * failing entry is logged and skipped. Message 1 is always sent afterwards, so the list is
	 * rebuilt from whatever was stored. Returning false lets SearchView continue its default
	 * handling.
	 */
	SearchView.OnQueryTextListener myOnQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(final String query) {
			prevquery = query;
			dialog.show();
			DB.remove("attendees", null, null);

			new Thread(new Runnable() { public void run() {
				List<NameValuePair> postparams = new ArrayList<>();
				postparams.add(new BasicNameValuePair("eventid", eventid));
				postparams.add(new BasicNameValuePair("search", query));
				postparams.add(new BasicNameValuePair("lang", User.getLanguage(getContext(), eventid)));
				postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(getContext())));

				// Group ids are sent as a plain comma list without prefixes: ",group:5,group:9"
				// becomes "5,9", unlike the quoted SQL list built in setupList.
				String ids = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE)
							.getString("selecteditems", "");
				if (ids.startsWith(",")) {
					ids = ids.replaceFirst(",", "");
				}

				if (!ids.equals("")) {
					ids = ids.replaceAll("group:", "");
					postparams.add(new BasicNameValuePair("groupids", ids));
				}

				String response = Internet.request("attendees/search", postparams, getContext());
				try {
					if(!response.isEmpty()) {
						JSONObject jso = new JSONObject(response);
						JSONArray attendees = jso.getJSONObject("data")
								.getJSONArray("attendees");

						for (int i = 0; i < attendees.length(); i++) {
							try {
								JSONObject attendee = attendees.getJSONObject(i);
								Parser.attendeeJSONToDb(attendee);
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}}).start();

			return false;
		}

		// Typing alone never starts a server search; only submitting does.
		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only person rows open the detail screen, passing the row's id; other rows do nothing
		// here.
		Object o = l.getItemAtPosition(position);

		if (o.getClass() == TCListObject.class) {
			TCListObject o2 = (TCListObject) o;

			Intent intent = new Intent();
			intent.putExtra("id", o2.getId());
			Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// GROUPS opens the multiple-choice group list under the attendeecategories group.
		// TOGGLE_SORT_ORDER flips the order, rebuilds the list and relabels the item to name the
		// other order. CLEAR sets the title argument back to the launcher title, empties the
		// selection and restarts the fragment.
		switch (item.getItemId()) {
			case GROUPS:
				Intent intent = new Intent();
				intent.putExtra("eventid", this.eventid);
				intent.putExtra("type", "parentid");
				intent.putExtra("typeid", DB.getFirstObject("groups","eventid == " + this.eventid + " AND name","attendeecategories").get("id"));
				intent.putExtra("callerClazz", Navigation.ATTENDEE_LIST);
				Navigation.open(getActivity(), intent,
						Navigation.GROUP_LIST_MULTIPLE_CHOICE, Localization.getStringByName(getActivity(), "attendee_action_categories", R.string.categorieen),
						Navigation.OpenType.Activity, false);
				break;
			case TOGGLE_SORT_ORDER:
				orderByLastname = !orderByLastname;
				setupList();

				if (orderByLastname) {
					sortByMenuItem.setTitle(Localization.getStringByName(getActivity(), "attendees_sort_firstname"));
				} else {
					sortByMenuItem.setTitle(Localization.getStringByName(getActivity(), "attendees_sort_lastname"));
				}
				break;
			case CLEAR:
				String title = DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
				this.getArguments().putString("title", title);

				// Clear the selected groups from prefs
				SharedPreferences p = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				p.edit().putString("selecteditems","").commit();

				Navigation.restart(getActivity(), this);
				break;
		}
		return super.onContextItemSelected(item);
	}
}
