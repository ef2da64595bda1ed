/*
 * Builds its view once and keeps it; when the view is asked for again, the old one is detached and
 * reused, and retained is set. The scan buttons open a scanner screen for a result, and
 * onActivityResult sends the returned code to CheckinUtil as a check-in or a check-out.
 * CheckinUtil then calls back scanDone, scanError or internetRequired, and each of these writes
 * the answer text and refreshes the counts.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

/**
 * The Check-in tile (module 93): staff check codes in or out of the event. A code is scanned with
 * the camera or typed (ScanWithManualInputFragment) or read by a Socket Mobile scanner
 * (SocketMobileFragment); both hand it back as SCAN_RESULT. It goes through CheckinUtil, and the
 * screen shows the answer (thanks or the server's error) and the event's counts.
 */
public class CheckinTypeFragment extends BaseFragment implements CheckinUtil.ScanDoneCallback {

	/**
	 * The request codes tell the two scanner screens apart; their results are then handled in the
	 * same way.
	 */
	private static final int SCAN = 146;
	private static final int SOCKET_MOBILE = 145;

	private String eventid;
	private CheckinUtil util;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_checkin_type, container, false);
			eventid = getArguments().getString("eventid");
			// Bound to parent type "event" and this event's id, so check-ins and counts refer to
			// the whole event.
			util = new CheckinUtil(getActivity(), "event", eventid);
			Localization.setText(v, R.id.checkin_in, "checkin_action_check_in", R.string.Check_in);
			Localization.setText(v, R.id.checkin_out, "checkin_action_check_out", R.string.Check_out);
			Localization.setText(v, R.id.checkin_scan, "checkin_action_scan", R.string.checkin_scan);
			Localization.setText(v, R.id.checkin_socketmobile, "checkin_action_socket_mobile", R.string.checkin_socket_mobile);
			v.findViewById(R.id.checkin_scan).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Navigation.openForResult(getActivity(), new Intent(), Navigation.SCAN_MANUAL, getTitle(), SCAN);
				}
			});
			v.findViewById(R.id.checkin_socketmobile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Navigation.openForResult(getActivity(), new Intent(), Navigation.SOCKET_MOBILE, getTitle(), SOCKET_MOBILE);
				}
			});
			showCounts();
		} else {
			// A view can have only one parent, so the reused view must be detached before it is
			// returned; adding it again while still attached throws IllegalStateException.
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans are ignored, and data is read only for RESULT_OK.
		if ((requestCode == SCAN || requestCode == SOCKET_MOBILE) && resultCode == Activity.RESULT_OK) {
			String code = data.getStringExtra("SCAN_RESULT");
			// The radio button is read when the result arrives, not when the scan was started.
			if (((RadioButton) v.findViewById(R.id.checkin_in)).isChecked())
				util.checkin(code, this);
			else
				util.checkout(code, this);
		}
	}

	private void showCounts() {
		((TextView) v.findViewById(R.id.checkin_count)).setText(String.format(
				Localization.getStringByName(getActivity(), "checkin_label_counts", R.string.checkin_counts),
				util.getCheckedInCount(), util.getCheckedOutCount()));
	}

	private void answer(String text) {
		((TextView) v.findViewById(R.id.checkin_answer)).setText(text);
		showCounts();
	}

	@Override
	public void scanDone(String checkinId) {
		// Callbacks can arrive after the fragment is detached, and getString would then fail, so
		// they are dropped.
		if (!isAdded()) return;
		// ischeckin "1" means a check-in; a row without the value counts as "0" and gets the
		// check-out thanks.
		boolean in = DB.getFirstObject("checkins", "id", checkinId).get("ischeckin", "0").equals("1");
		answer(getString(in ? R.string.Thanks_checkin : R.string.Thanks_checkout, DB.getFirstObject("events", "id", eventid).get("name", "")));
	}

	@Override
	public void scanError(String checkinId, String errorMessage) {
		if (!isAdded()) return;
		answer(errorMessage);
	}

	@Override
	public void internetRequired() {
		answer(Localization.getStringByName(getActivity(), "checkin_label_no_internet", R.string.checkin_no_internet));
	}
}
