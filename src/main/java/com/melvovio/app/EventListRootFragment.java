/*
 * Makes an event's list screen, and EventRootFragment through the same static check, switch the
 * app's current event when opened for another event.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melvovio.app.utils.Event;

/** The list form of an event's root screen. */
public class EventListRootFragment extends BaseListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setEvent(this);
	}

	static void setEvent(Fragment fr) {
		Bundle args = fr.getArguments();
		// setId runs only for a non-null "typeid" under type "eventid" that differs from the
		// current id, so reopening the current event does nothing.
		if (args != null && "eventid".equals(args.getString("type")) && args.getString("typeid") != null
				&& !args.getString("typeid").equals(Event.getInstance().getId())) {
			Event.getInstance().setId(fr.getActivity(), args.getString("typeid"));
		}
	}
}
