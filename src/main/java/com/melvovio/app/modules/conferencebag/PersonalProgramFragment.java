/*
 * Shows the signed-in attendee's personal program for one event as a tabbed pager of list
 * fragments. Each tab's list is built from local database queries when the pager asks for a page,
 * and on resume a sync runs whose callback refreshes the pager. Because the adapter returns
 * POSITION_NONE for every item, each refresh recreates every page and so re-runs its queries. Only
 * a Session tab is configured, so the tab strip is hidden. A floating button opens the
 * meeting-request screen, or the login screen when no user is logged in.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.Tag;
import com.melvovio.westpac2017600000078.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment hosting the personal-program pager; it also handles the floating button's clicks and
 * forwards one specific activity result to its host.
 */
public class PersonalProgramFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	public PersonalProgramFragment() {
	}

	/**
	 * Read from the arguments in onActivityCreated; it scopes the session query, the sync, the
	 * module check and the meeting request.
	 */
	private String eventid;

	/**
	 * Kept across view recreation so that a reused view only needs a refresh instead of a new
	 * pager setup.
	 */
	private SectionsPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and reused afterwards; a view may have only one parent, so it
		// is detached from the old container before being returned, and retained marks that setup
		// already ran.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
		// The fragment must be created with an arguments bundle; without one this line throws.
		eventid = extras.getString("eventid");

		// With a reused view, notifyDataSetChanged plus POSITION_NONE rebuilds the pages, so their
		// lists are queried again.
		if (retained && adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			// The entries of this list decide the tabs and their order; only Session is added, so
			// the pager has one page.
			List<FavoritesListFragment.Type> types = new ArrayList<>();
			types.add(FavoritesListFragment.Type.Session);

			adapter = new SectionsPagerAdapter(getChildFragmentManager(), types);

			ViewPager mViewPager = (ViewPager) getView().findViewById(
					R.id.vList);
			mViewPager.setAdapter(adapter);

			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView()
					.findViewById(R.id.tabs);
			tabs.setViewPager(mViewPager);
			tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
			tabs.setTextColor(LO.getLo("topTabTextColor"));

			View container = getView().findViewById(R.id.tabscontainer);
			container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
			// A single tab gains nothing from a tab strip, so its container is removed from
			// layout.
			if(types.size() < 2)
				container.setVisibility(View.GONE);

			ImageView fab = (ImageView) getView().findViewById(R.id.fab);
			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
			drawable.getPaint().setColor(LO.getLo("navbarColor"));
			// On a white navbar the icon is tinted with navigationColor so it stays visible on the
			// white oval; otherwise the plain icon is used.
			if (LO.getLo("navbarColor") == Color.WHITE) {
				fab.setImageDrawable(UI.getColorOverlay(getActivity(),
						R.drawable.icon_meeting_request,
						LO.getLo("navigationColor")));
			} else {
				fab.setImageResource(R.drawable.icon_meeting_request);
			}
			fab.setBackgroundDrawable(drawable);
			fab.setOnClickListener(this);
			// The button is made visible only when the meeting-request module exists for this
			// event; otherwise it keeps the visibility set by the layout.
			if (ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MEETING_REQUEST,
					eventid)) {
				fab.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The callback can arrive after the fragment is detached, so it refreshes only while an
		// adapter and an activity are both present.
		PersonalProgramSync.search(getActivity(), eventid, new PersonalProgramSync.onFinishedListener() {
			@Override
			public void onFinish() {
				if (adapter != null && getActivity() != null)
					adapter.notifyDataSetChanged();
			}
		});
		MixpanelHandler.INSTANCE.trackPageView("launcher",
				getArguments().getString("launcherid", null));
	}

	/**
	 * Maps each pager position to a list type and builds that type's fragment and title on demand.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		private List<FavoritesListFragment.Type> types;

		public SectionsPagerAdapter(FragmentManager fm, List<FavoritesListFragment.Type> types) {
			super(fm);
			this.types = types;
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null for any type not matched below.
			Fragment fragment = null;

			switch (types.get(position)){
				case Session:
					fragment = getSessionFragment();
					break;
				case Exhibitor:
					fragment = getExhibitorFragment();
					break;
				case Attendee:
					fragment = getAttendeesFragment();
					break;
				default:
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return types.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String s = null;

			switch (types.get(position)){
				case Session:
					s = getSessionsTitle();
					break;
				case Exhibitor:
					s = getExhibitorTitle();
					break;
				case Attendee:
					s = getAttendeesTitle();
					break;
				default:
					break;
			}
			return s;
		}

		/**
		 * Returning null means no page state is kept for restoration, so pages are always rebuilt
		 * from the database.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Every page is reported as gone, so each notifyDataSetChanged discards and recreates all
		 * pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Builds a mixed list of String headers and session rows. The ORDER BY sorts rows with
	 * meetingstatus 'awaiting response' as 0 and every other status, NULL included, as 1, then by
	 * date, start and end. Because rows arrive sorted and each header is added only when not yet
	 * present, a header lands just before its first row: two sessions on the same day give one day
	 * header followed by both rows, and all pending requests sit under one pending header at the
	 * top.
	 */
	private Fragment getSessionFragment() {
		String attendeeid = UserModule.getAttendeeId(getActivity());

		String query = "SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime, ' ' AS speakernames, persprog.meetingstatus FROM persprog INNER JOIN sessions ON persprog.sessionid == sessions.id WHERE sessions.eventid == '"+ eventid +"' AND persprog.attendeeid == '"+ attendeeid + "' GROUP BY sessions.id ORDER BY CASE WHEN meetingstatus IS NULL THEN 1 WHEN meetingstatus = 'awaiting response' THEN 0 WHEN meetingstatus != 'awaiting response' THEN 1 END, date(startdate), starttime, endtime";
		List<TCObject> sessions = DB.getQueryFromDb(query);
		java.util.List<Object> listitems = new ArrayList<>();

		// Session dates are parsed as dd/MM/yyyy; on a parse failure no day header is added and
		// the row falls under whatever header came before it.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		String lang = User.getLanguage(getActivity(), Event.getInstance().getId());
		String name = "";

		Context c = getContext();
		final String LABEL_FULL = Localization.getStringByName(c, "session_label_full");
		int TEXT_COLOR_FULL = Color.WHITE;
		int BACKGROUND_COLOR_FULL = Color.rgb(231, 76, 60);
		final String LABEL_CLOSED = Localization.getStringByName(c, "session_label_closed");
		int TEXT_COLOR_CLOSED = Color.WHITE;
		int BACKGROUND_COLOR_CLOSED = Color.rgb(231, 76, 60);
		final String LABEL_REQUIRED = Localization.getStringByName(c, "session_label_registrationrequired");
		int TEXT_COLOR_REQUIRED = Color.WHITE;
		int BACKGROUND_COLOR_REQUIRED = Color.rgb(243, 156, 18);
		final String LABEL_REGISTERED = Localization.getStringByName(c, "session_label_registered");
		int TEXT_COLOR_REGISTERED = Color.WHITE;
		int BACKGROUND_COLOR_REGISTERED = Color.rgb(46, 204, 113);

		for (TCObject session : sessions) {
			// Pending requests get the localized PENDING text in the speaker slot;
			// FavoritesListAdapter later compares that slot to the same text to highlight the row.
			if(session.get("meetingstatus", "").equals("awaiting response")) {
				String s = Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING_REQUESTS", R.string.PENDING_REQUESTS);
				if(!listitems.contains(s)) {
					listitems.add(s);
				}
				session.vars.put("speakernames", Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING", R.string.PENDING));
			} else{

				// Speaker names of the session are joined with ", " into a single speakernames
				// value.
				List<TCObject> speakernames = DB.getQueryFromDb("SELECT GROUP_CONCAT(sp.name , ', ') AS speakernames FROM speakers AS sp " +
						"INNER JOIN speaker_session ON sp.id == speaker_session.speakerid " +
						"WHERE speaker_session.sessionid = '" + session.get("id") + "' ORDER BY sp.name ");

				if (speakernames.size() == 0) {
					session.vars.put("speakernames", null);
				} else {
					session.vars.put("speakernames", speakernames.get(0).get("speakernames"));
				}

				try {
					Date date = sdf.parse(session.get("date"));
					name = Dateparser.toDate(getActivity(), date, lang);
					if (!listitems.contains(name)) {
						listitems.add(name);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Stored times may use 'h' as separator, e.g. "09h30", which becomes "09:30" so it
			// matches the HH:mm pattern.
			String time = Dateparser.toTime(getActivity(), session.get("starttime").replace("h", ":") ,"HH:mm", lang) + " - " + Dateparser.toTime(getActivity(), session.get("endtime").replace("h", ":") ,"HH:mm", lang);

			TCListObject tclo = new TCListObject(session.get("id"), session.get("name"), time,
					session.get("speakernames", " "), null);
			if (session.get("id").equals("320160")) {

			}

			// Tags only for sessions needing registration: FULL and CLOSED appear when set;
			// REGISTERED when any persprog row has this session id; otherwise REQUIRED only if
			// neither full nor closed. A full, unregistered session gets only FULL; a full,
			// registered one gets FULL and REGISTERED.
			if (session.get("registrationrequired", "0").equals("1")) {
				boolean inPersProg = false;
				if (DB.getSize("persprog", "sessionid", session.get("id")) > 0) {
					inPersProg = true;
				}

				boolean isClosed = session.get("isclosed", "0").equals("1");
				boolean isFull = session.get("isfull", "0").equals("1");

				// Without a context, for example after detaching, the row is added with no tags.
				if (c != null) {
					if(isFull) {
						tclo.addTag(new Tag(c, LABEL_FULL, TEXT_COLOR_FULL, BACKGROUND_COLOR_FULL));
					}
					if(isClosed) {
						tclo.addTag(new Tag(c, LABEL_CLOSED, TEXT_COLOR_CLOSED, BACKGROUND_COLOR_CLOSED));
					}
					if (inPersProg) {
						tclo.addTag(new Tag(c, LABEL_REGISTERED, TEXT_COLOR_REGISTERED, BACKGROUND_COLOR_REGISTERED));
					} else if(!isFull && !isClosed){
						tclo.addTag(new Tag(c, LABEL_REQUIRED, TEXT_COLOR_REQUIRED, BACKGROUND_COLOR_REQUIRED));
					}

				}
			}

			listitems.add(tclo);
		}

		// Uses the highlighting adapter below with no default image, no indexer and the session
		// cell layout.
		TCListObject.TCListObjectAdapter adapter = new FavoritesListAdapter(getActivity(), listitems, 0, false);
		adapter.setLayout(R.layout.cell_session);
		return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Session, FavoritesListFragment.BagType.Personal);
	}

	/**
	 * Tab title is the title of the first launcher with module type "10", or empty when it has
	 * none.
	 */
	private String getSessionsTitle() {
		return DB.getFirstObject("launchers", "moduletypeid", "10").get("title", "");
	}

	private Fragment getExhibitorFragment() {
		// Lists the exhibitors joined from persprog, showing the booth under a localized label
		// when a booth is present.
		List<TCObject> list = DB
				.getQueryFromDb("SELECT exhibitors.* FROM persprog INNER JOIN exhibitors ON persprog.exhibitorsid == exhibitors.id");

		List<Object> listitems = new ArrayList<>();
		boolean img = false;

		for (TCObject tco : list) {
			String s = "";
			if(tco.has("booth")) {
				s = Localization.getStringByName(getActivity(), "exhibitor_label_booth", R.string.location) + " " + tco.get("booth");
			}
			listitems.add(new TCListObject(tco.get("id"), tco.get("name"), s, null, tco.get("imageurl", "")));
			// If any exhibitor has an image URL, every row gets the placeholder drawable as
			// default; otherwise 0 is passed.
			if (tco.get("imageurl") != null) {
				img = true;
			}
		}

		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(
				getActivity(), listitems,
				img ? R.drawable.l_def_exhibitors : 0);
		return FavoritesListFragment.newInstance(adapter,  FavoritesListFragment.Type.Exhibitor, FavoritesListFragment.BagType.Personal);
	}

	private String getExhibitorTitle() {
		return DB.getFirstObject("launchers", "moduletypeid", "2").get("title");
	}

	private Fragment getAttendeesFragment() {
		// Lists attendees joined from persprog as "firstname name" with the company as subtitle
		// and the exhibitor placeholder as default image.
		List<TCObject> list = DB
				.getQueryFromDb("SELECT attendees.* FROM persprog INNER JOIN attendees ON persprog.attendeeid == attendees.id");

		List<Object> listitems = new ArrayList<>();

		for (TCObject tco : list) {
			listitems.add(new TCListObject(tco.get("id"), tco.get("firstname")
					+ " " + tco.get("name"), tco.get("company"), null, tco
					.get("imageurl", ""), false));
		}

		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(
				getActivity(), listitems,
				R.drawable.l_def_exhibitors);
		return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Attendee, FavoritesListFragment.BagType.Personal);
	}

	private String getAttendeesTitle() {
		return DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
	}

	@Override
	public void onClick(View v) {
		// Only the floating button is handled; other ids fall through.
		switch (v.getId()) {
		case R.id.fab:
			if(UserModule.isLoggedIn(getActivity())) {
				requestMeeting();
			} else {
				Intent intent = new Intent(getActivity(),
						Login.class);
				intent.putExtra("homebutton", true);
				intent.putExtra("restart", true);

				// The login is started from the activity, so its result goes to the activity with
				// request code 0.
				getActivity().startActivityForResult(intent, 0);
			}
			break;
		}
	}

	/**
	 * Opens the meeting-request form for this event, titled from module "95", then tracks the
	 * action under this launcher id.
	 */
	private void requestMeeting() {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		Navigation.open(getActivity(), intent,
				Navigation.MEETING_REQ_ADD,
				ModuleUtil.getTitleByModuleId("95", eventid));

		MixpanelHandler.INSTANCE.trackAction("requestmeeting", "persprog",
				getArguments().getString("launcherid", null));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 415 result without data is passed up: the host activity returns 415 with the event id
		// and a link to this launcher, then finishes.
		if (resultCode == 415 && data == null) {
			Intent data2 = new Intent();
			data2.putExtra("eventid", eventid);
			data2.putExtra("linktomodule",
					"/launcherId:" + getArguments().getString("launcherid"));
			getActivity().setResult(415, data2);
			getActivity().finish();
		}
	}

	/**
	 * Custom List adapter
	 */

	private class FavoritesListAdapter extends TCListObject.TCListObjectAdapter{

		/**
		 * Localized pending text cached once so each row's second subtitle can be compared with
		 * it.
		 */
		private String pending;

		public FavoritesListAdapter(Context context, List<Object> list, int defaultResource, boolean showIndexer) {
			super(context, list, defaultResource, showIndexer);

			pending = Localization.getStringByName(PersonalProgramFragment.this.getActivity(), "meetingrequest_label_PENDING", R.string.PENDING);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = super.getView(position, convertView, parent);

			Object obj = getItem(position);

			// Header rows are plain Strings and keep the base styling.
			if(obj instanceof TCListObject){
				TextView text = (TextView)v.findViewById(R.id.text);
				TextView sub1 = (TextView)v.findViewById(R.id.sub1);
				TextView sub2 = (TextView)v.findViewById(R.id.sub2);

				TCListObject tlo = (TCListObject)obj;
				// Rows whose second subtitle equals the pending text get the premium colors; the
				// else branch restores the normal colors because recycled views may still carry
				// them.
				if(tlo.getSub2().equals(pending)){
					text.setTextColor(LO.getLo("premiumCellTextColor"));
					sub1.setTextColor(LO.getLo("premiumCellTextColor"));
					sub2.setTextColor(LO.getLo("premiumCellTextColor"));
					v.setBackgroundColor(LO.getLo("premiumCellBgColor"));
				} else {
					text.setTextColor(LO.getLo("textcolor"));
					sub1.setTextColor(LO.getLo("textcolor"));
					sub2.setTextColor(LO.getLo("textcolor"));
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			return v;
		}
	}
}
