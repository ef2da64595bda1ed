/*
 * Shows the speakers of an event, or of one session when a session id is passed, and can narrow
 * the list to a speaker category picked from the options menu. onCreate starts a background
 * refresh of speaker data. onActivityCreated reads the fragment arguments, loads the question
 * settings and the user's first role, then builds the list through setupListView. A tap opens the
 * speaker detail screen, or, in the ask-a-question flow, a question screen chosen from the
 * settings and the role. Choosing a category calls setupListView again with that category's group
 * id.
 */
package com.melvovio.app.modules.speakers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.activityFeed1.ActivityFeedController;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class SpeakerListFragment extends BaseListFragment {
	final int VIEWTYPE = 1275;
	/**
	 * The inflated view is kept on the fragment so later onCreateView calls reuse it. retained
	 * marks that reuse, and the list is then not rebuilt.
	 */
	View v;
	boolean retained;

	String sessionid, eventid;

	/**
	 * Set from the "coming_from_askAQuestion" argument; it changes both which rows are kept and
	 * where a tap navigates.
	 */
	private boolean mIsComingFromAskAQuestion = false;
	private TCObject tcObjectQuestionSetting;
	private String mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sessionid", sessionid);
		outState.putString("eventid", eventid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A View can have only one parent, so a reused view is detached from its old container
		// before it is returned; otherwise adding it again would throw IllegalStateException.
		if(v == null){
			v = inflater.inflate(R.layout.listview, container,false);			
		} else {
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Saved values are restored only when eventid is still unset. The arguments read next
		// overwrite both ids, so getArguments must not be null.
		if(savedInstanceState != null && eventid == null){
			sessionid = savedInstanceState.getString("sessionid");
			eventid = savedInstanceState.getString("eventid");
		}

		Bundle extras = getArguments();

		sessionid = extras.getString("sessionid");
		eventid = extras.getString("eventid");
		mIsComingFromAskAQuestion = extras.getBoolean("coming_from_askAQuestion");

		tcObjectQuestionSetting = DB.getFirstObject("questionsettings", "eventid", eventid);
		// reg_roles is a comma-separated string and only its first entry is kept:
		// "speaker,attendee" becomes "speaker". When it is missing, the role falls back to
		// attendee.
		TCObject tcObjectRegistrant = DB.getFirstObject("registrant", "id", UserModule.getRegistrant(getActivity()).get("id"));
		mRoleRegistrant = tcObjectRegistrant.get("reg_roles");
		if (mRoleRegistrant == null) {
			mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
		} else {
			String[] roles = mRoleRegistrant.split(",");
			if (roles != null){
				mRoleRegistrant = roles[0]; 
			}
		}

		AdHelper.showAds(this, AdHelper.buildPath("40","list",null));
		// A freshly inflated view needs its adapter; a retained one still has the list it had
		// before.
		if(!retained)setupListView();
	}

	public void setupListView(){
		setupListView(1);
	}

	/**
	 * Group id 1 means no filter, because LIKE '%' matches every non-null id. Any other id keeps
	 * only the speakers listed in groupitems for that group, so a category whose id is 1 would
	 * also show everyone.
	 */
	public void setupListView(int groupid) {
		String where = "";
		if(groupid == 1){
			where = "speakers.id LIKE '%'";
		} else {
			where = "speakers.id IN (SELECT itemid FROM groupitems WHERE itemtable == 'speaker' AND groupid == '"+groupid+"')";
		}

		// Counts the speakers under the same filter that have a non-empty image URL. With a
		// session id the count is limited by the speaker_session join, and without one by eventid.
		String imgquery;
		if(sessionid != null){
			imgquery = "SELECT count(*) AS num FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '"+sessionid+"' WHERE speakers.imageurl IS NOT NULL AND speakers.imageurl != '' AND "+where;
		} else {
			imgquery = "SELECT count(*) AS num FROM speakers WHERE eventid == '"+eventid+"' AND imageurl IS NOT NULL AND imageurl != '' AND "+where;
		}
		List<TCObject> images = DB.getQueryFromDb(imgquery);
		boolean hasImages;
		if(images.size() > 0){
			hasImages = !images.get(0).get("num").equals("0"); 
		}

		String query;
		// Returns one row per speaker, with its tags joined by spaces. Rows are sorted by
		// order_value as a number (+0) from high to low, then by name; only the event branch sorts
		// names without regard to case.
		if(sessionid != null){
			query = String.format("SELECT speakers.id, speakers.name, speakers.company, speakers.imageurl, speakers.order_value " +
					", GROUP_CONCAT(tagsv2.tag, ' ') AS tag "+
					"FROM speakers " +
					"INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
					"AND speaker_session.sessionid == '%1$s' "+
					"LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, speakers.name", sessionid, where);			
		} else {
			query = String.format("SELECT speakers.id, speakers.name, speakers.company, speakers.imageurl, speakers.order_value " +
					", GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers " +
					"LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' " +
					"WHERE speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, name COLLATE NOCASE", eventid, where);
		}

		// The result can hold TCListObject rows as well as entries of other classes.
		List<Object> list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("name", "company", "imageurl", true));

		List<Object> toRemove = new ArrayList<Object>();
		// Each speaker row gets its search text from getSub1, and any other entry is collected.
		for(Object o : list){
			if(o.getClass() == TCListObject.class){
				TCListObject tlo = ((TCListObject)o);
				tlo.setSearch(tlo.getSub1());
			} else {
				toRemove.add(o);
			}
		}
		// The collected entries are removed only in the ask-a-question flow; otherwise they stay
		// in the adapter.
		if(mIsComingFromAskAQuestion && list!=null){
			list.removeAll(toRemove);
		}
		UI.getColorOverlay(getActivity(),R.drawable.l_def_exhibitors,LO.getLo("placeholderOverlayColor"));

		setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), list, 1));
	}


	@Override
	public void onResume() {
		super.onResume();
		// Tracks the page view under the launcherid argument, or null when there is none.
		MixpanelHandler.INSTANCE.trackPageView("launcher",getArguments().getString("launcherid",null));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Taps on entries that are not TCListObject do nothing.
		if(l.getAdapter().getItem(position) instanceof TCListObject){
			TCListObject tco = (TCListObject) l.getAdapter().getItem(position);
			
			if (mIsComingFromAskAQuestion){
				// Without question settings that contain displayquestions, a tap in this flow does
				// nothing. Attendees go to the question list when displayquestions is "1" and to
				// the add-question screen otherwise. Any other role, for example "moderator",
				// always goes to the question list.
				if(tcObjectQuestionSetting != null && tcObjectQuestionSetting.has("displayquestions")){
					if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {
                        if(tcObjectQuestionSetting.get("displayquestions").equalsIgnoreCase("1")) {
                            Intent intent = new Intent();
                            intent.putExtra("speakerid", tco.getId());
                            intent.putExtra("eventid", eventid);
                            intent.putExtra("speakername", tco.getText());
                            Navigation.open(getActivity(), intent, Navigation.QUESTION_LIST, tco.getText());
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("speakerid", tco.getId());
                            intent.putExtra("eventid", eventid);
                            intent.putExtra("speakername", tco.getText());
                            Navigation.open(getActivity(), intent, Navigation.ADD_A_QUESTION, tco.getText());
                        }
					} else {
						Intent intent = new Intent();
						intent.putExtra("speakerid",  tco.getId());
						intent.putExtra("eventid", eventid);
						intent.putExtra("speakername", tco.getText());
						Navigation.open(getActivity(), intent, Navigation.QUESTION_LIST, tco.getText());
					}
				}
			}else {
				// Outside that flow the speaker detail screen opens with the speaker id, under a
				// localized title.
				Intent intent = new Intent();
				intent.putExtra("id", tco.getId());
				Navigation.open(getActivity(), intent, Navigation.SPEAKER_DETAIL,Localization.getStringByName(getActivity(),"speaker_title_detail",R.string.detail));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment must ask for options-menu callbacks so that onCreateOptionsMenu can add the
		// category items and the search bar.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		checkForSpeakerDBUpdate();
	}

	/**
	 * Runs on its own thread so that the database count and the fetch do not block the UI thread.
	 * The where clause ends with the column name moduletypeid, which DB.getSize pairs with the
	 * value "103". The speaker list is fetched only for a logged-in user when that count is above
	 * zero.
	 */
	private void checkForSpeakerDBUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (UserModule.isLoggedIn(getContext())) {
					// Refresh the speaker list when this event has a launcher of module type 103
					String activeEventIdQuery = "eventid== '"+Event.getInstance().getId()+"' AND moduletypeid";
					int myActiveSessionCount = DB.getSize("launchers", activeEventIdQuery, "103");
					if(myActiveSessionCount > 0) {
						ActivityFeedController activityFeedController = new ActivityFeedController();
						activityFeedController.getSpeakerList(getContext());
					}
				}
			}
		}).start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);		

		// Each category is a child of the group named speakercategories and becomes a menu item
		// whose id is the group id and whose position is i+1. The ids must be numeric strings,
		// because Integer.parseInt throws otherwise.
		List<TCObject> categories = DB.getQueryFromDb("SELECT id, name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name == 'speakercategories') ORDER BY name COLLATE NOCASE");
		if(categories.size() > 0){
			for(int i=0,len=categories.size();i<len;i++)
				menu.add(Menu.NONE, Integer.parseInt(categories.get(i).get("id")), i+1, categories.get(i).get("name")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		}

		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		// The home and search items are left to the superclass. Any other id is treated as a
		// category group id: item 57 rebuilds the list from groupitems with groupid '57'.
		switch (itemid) {
		case android.R.id.home: break;
		case R.id.search: break;
		default: setupListView(itemid);
		break;
		}
		return super.onOptionsItemSelected(item);
	}
}
