/*
 * Nests a news list in this fragment: onCreateView builds or reuses a frame with a generated id,
 * and onActivityCreated adds the list to it with a copy of this screen's arguments, falling back
 * to "eventid" and the current event id.
 */
package com.melvovio.app.modules.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;

/**
 * The news module (Navigation.NEWS_LIST): the news grid of the launcher's type/typeid
 * (NewsListFragment), which gets this screen's arguments.
 */
public class NewsTabsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v == null) {
			v = new FrameLayout(getActivity());
			v.setId(View.generateViewId());
		} else {
			// A view can have only one parent, so it leaves its old container first.
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An existing child keeps the frame from getting a second list.
		if (getChildFragmentManager().findFragmentById(v.getId()) == null) {
			Bundle args = getArguments();
			NewsListFragment list = NewsListFragment.newInstance(args.getString("type", "eventid"),
					args.getString("typeid", Event.getInstance().getId()));
			list.setArguments(new Bundle(args));
			list.setAsChildFragment();
			getChildFragmentManager().beginTransaction().add(v.getId(), list).commit();
		}
	}
}
