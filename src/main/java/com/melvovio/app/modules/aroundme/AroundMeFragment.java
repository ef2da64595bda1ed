/*
 * Lists "around me" attendee entries for an event, fetched through AroundMeRequest, with
 * pull-to-refresh running the same fetch. The inflated view is kept across view recreation. On
 * activity creation it shows a blocking progress dialog, starts the fetch and, on first use, opens
 * the launcher's splash gallery. Both request callbacks stop the refresh spinner and the dialog
 * before checking that the fragment is still attached. When the list is empty, the launcher's
 * description text is shown instead. The options menu adds a search bar and, if the launcher has a
 * "splashscreenurl", an info item that reopens the gallery.
 */
package com.melvovio.app.modules.aroundme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.aroundme.util.AroundMeRequest;
import com.melvovio.app.modules.scavengerhunt.ScavengerFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.westpac2017600000078.R;

import java.util.List;

public class AroundMeFragment extends BaseListFragment implements 
AroundMeRequest.AroundMeListener {
	/**
	 * Menu item id for the info button; onOptionsItemSelected compares against it.
	 */
	private final int INFO = 16;
	
	private SwipeRefreshLayout swipeContainer;
	private String eventid, launcherid;
	private ProgressDialog dialog;
	private TCObject launcher;
	
	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is reused. A view can have only one parent, so it is detached from its previous
		// container before being returned, and retained is set.
		if(v==null)
			v = inflater.inflate(R.layout.listview_refresh, container, false);
		else{
            if(v.getParent()!=null)
                ((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		eventid  = getArguments().getString("eventid");
		launcherid = getArguments().getString("launcherid");
		// onCreateOptionsMenu loads the launcher again itself rather than depending on this field
		// having been set.
		launcher = DB.getFirstObject("launchers","id", launcherid);
		swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getData();
			}
		});
		
		// This dialog is dismissed by either succes or onError.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", com.paging.listview.R.string.loading));
		dialog.setCancelable(false);
		dialog.show();
		getData();
		// firstRun runs right after the fetch starts, so the splash gallery opens over the loading
		// dialog.
		firstRun();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);
		
		launcherid = getArguments().getString("launcherid");
		launcher = DB.getFirstObject("launchers","id", launcherid);
		if(launcher.has("splashscreenurl")) {
			MenuItem item = menu.add(0, INFO, 0, Localization.getStringByName(getActivity(), "aroundme_label_info", R.string.info));
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_question_nav, LO.getLo("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==INFO) {
			Intent intent = new Intent(getActivity(), Gallery.class);
			intent.putExtra("urls", launcher.get("splashscreenurl"));
			intent.putExtra("showClose", true);
			startActivity(intent);
		}
		// The super call also runs for the INFO item.
		return super.onOptionsItemSelected(item);
	}	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		// The exact class comparison means rows of any other type, including subclasses of
		// TCListObject, ignore taps.
		if(o.getClass()==TCListObject.class){
			TCListObject tlo = (TCListObject) o;
			Intent intent = new Intent();
			intent.putExtra("id", tlo.getId());
			Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, 
                    Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
		}
	}
	
	private void setMessage(){
		TextView description = (TextView) getView().findViewById(R.id.description);
		ListAdapter adapter = getListAdapter();
		// The adapter is null before the first response arrives. Both null and zero items show the
		// launcher's "description", defaulting to empty.
		if(adapter==null || adapter.getCount()==0){
			description.setText(DB.getFirstObject("launchers", "id", launcherid).get("description", ""));
		}
		else{
			description.setText("");
		}
	}
	
	private void firstRun(){
		// Reads the "first" flag from a preferences file named after ScavengerFragment's class
		// string. The flag is cleared only when a splash gallery is actually shown, so a launcher
		// without "splashscreenurl" leaves it true. commit() writes synchronously.
		SharedPreferences pref = getActivity().getSharedPreferences(ScavengerFragment.class.toString(), Context.MODE_PRIVATE);
		boolean first = pref.getBoolean("first",true);
		if(first && launcher.has("splashscreenurl")){
			Intent intent = new Intent(getActivity(), Gallery.class);
			intent.putExtra("urls", launcher.get("splashscreenurl"));
			intent.putExtra("showClose", true);
			startActivity(intent);
			
			pref.edit().putBoolean("first", false).commit();
		}
	}
	
	public void getData(){
		// Reads "eventid" from the arguments rather than the eventid field.
		AroundMeRequest.get(getActivity(), this, getArguments().getString("eventid"));
	}

	@Override
	public void succes(List<Object> listitems, String message) {
		swipeContainer.setRefreshing(false);
		// The spinner and dialog are stopped before the attachment check, so they do not remain
		// visible when the fragment has gone.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		if(getActivity()==null || getView()==null)
			return;
		
		// A non-empty server message is shown as an alert, and the list is still shown alongside
		// it.
		if(message!=null && !message.equals("")) {
			new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
		
		// Each success builds a new adapter, replacing the previous list entirely.
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, R.drawable.icon_attendee);
		setListAdapter(adapter);
		
		setMessage();
	}

	@Override
	public void onError(String message) {
		swipeContainer.setRefreshing(false);
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		if(getActivity()==null || getView()==null)
			return;
		
		// A null error message falls back to the localized no-connection text.
		message = message==null ? Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection", R.string.nointernetanddb) : message;
		new AlertDialog.Builder(getActivity())
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
				
		// The existing adapter is kept after an error, so the description appears only if no items
		// had loaded before.
		setMessage();
	}
}
