/*
 * Hosts the activity feed as a tabbed pager that always has a feed tab and also has a leaderboard
 * tab unless the event's activityfeedsettings record disables it. The inflated view is kept and
 * handed back on later onCreateView calls. onActivityCreated reads the event id, builds both child
 * fragments with the shared loading dialog and wires the tab strip. Scrolling over the leaderboard
 * page requests its data. A result of 415 is passed on to the host activity along with a link back
 * to this launcher.
 */
package com.melvovio.app.modules.activityfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.app.utils.classes.FragmentWithTitlePagerAdapter;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedFragment extends BaseFragment {
	private String eventid;
	private boolean leaderboardActive = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On later calls the kept view is detached from its old parent before it is returned,
		// because a view can have only one parent.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records a page view under the launcher id from the arguments each time the screen
		// resumes.
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		eventid = getArguments().getString("eventid");
		// A missing setting or a value of "0" shows the leaderboard, and any other value hides it.
		if(DB.getFirstObject("activityfeedsettings", "eventid", eventid).get("disable_leaderboard", "0").equals("0")){
			leaderboardActive = true;
		}else{
			leaderboardActive = false;
		}
		List<FragmentWithTitle> fragments = new ArrayList<FragmentWithTitle>();

		FeedFragment feedfragment = FeedFragment.newInstance(eventid, loading);
		feedfragment.setAsChildFragment();
		fragments.add(new FragmentWithTitle(feedfragment, Localization.getStringByName(getActivity(), "activityfeed_label_activity_feed", R.string.Activity_feed)));

		if(leaderboardActive){
			LeaderboardFragment leaderfragment = LeaderboardFragment.newInstance(eventid, loading);
			leaderfragment.setAsChildFragment();
			fragments.add(new FragmentWithTitle(leaderfragment, Localization.getStringByName(getActivity(), "activityfeed_label_leadboard", R.string.Leaderboard)));
		}

		final FragmentWithTitlePagerAdapter adapter = new FragmentWithTitlePagerAdapter(fragments, getChildFragmentManager());
		final ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true);

		tabs.setViewPager(mViewPager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) { }

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				// position is the page whose left edge is showing, so the leaderboard request runs
				// on each scroll callback while that page is leftmost, and the loading dialog is
				// shown first.
				Fragment f = adapter.getItem(position);
				if (f.getClass() == LeaderboardFragment.class) {
					if(loading != null && !loading.isShowing()) loading.show();
					ActivityFeedRequest.getLeaderboard(getActivity(),
							(LeaderboardFragment) f,
							eventid);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// if tabs are only 1, don't show the headerbar.
		View container = getView().findViewById(R.id.tabscontainer);
		// With only the feed tab there is nothing to switch between, so the tab strip is hidden.
		if (fragments.size() < 2)
			container.setVisibility(View.GONE);

		container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
		tabs.setTextColor(LO.getLo("topTabTextColor"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 415 result without data is forwarded to the host activity with the event id and a
		// launcherId link, and that activity is then finished.
		if (resultCode == 415 && data == null) {
			Intent data2 = new Intent();
			data2.putExtra("eventid", eventid);
			String s = "/launcherId:" + getArguments().getString("launcherid");

			data2.putExtra("linktomodule", s);
			getActivity().setResult(415, data2);
			getActivity().finish();
		}
	}
}
