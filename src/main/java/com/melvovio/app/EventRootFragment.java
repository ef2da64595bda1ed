package com.melvovio.app;

import android.os.Bundle;

/** The root screen of an event (its home): the "typeid" argument of type "eventid" becomes the current event. */
public class EventRootFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventListRootFragment.setEvent(this);
	}
}
