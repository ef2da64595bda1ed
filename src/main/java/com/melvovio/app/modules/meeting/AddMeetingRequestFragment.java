/*
 * Collects a meeting request and sends it. Invitees are picked on a separate screen, which returns
 * them as comma-joined attendee ids; onActivityResult stores them and redraws their names. The
 * Send menu item shows the loading dialog and posts every field through
 * MeetingRequestRequest.create, with this fragment as listener. onComplete closes the screen;
 * onError keeps it open and shows the message. The inflated view is kept in v and reused when the
 * view is created again.
 */
package com.melvovio.app.modules.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.meeting.util.MeetingRequestRequest;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests a meeting: title, message, start, end and location typed, the invitees picked in
 * PickInviteesFragment. Send posts it through MeetingRequestRequest.create; the screen closes when
 * the server accepts it and shows the server's error otherwise. Opened by the Meetings tile (95) and
 * My program's add button, with the argument eventid.
 */
public class AddMeetingRequestFragment extends BaseFragment implements MeetingRequestRequest.MeetingRequestRequestListener {

	/**
	 * Menu item id of Send, checked in onOptionsItemSelected; PICK_INVITEES is the request code
	 * matched in onActivityResult.
	 */
	private static final int SEND = 585;
	private static final int PICK_INVITEES = 586;

	/**
	 * Read once from the arguments, then passed both to the picker and to the create call.
	 */
	private String eventid;
	/** Picked attendee ids, joined with commas as PickInviteesFragment hands them back. */
	private String invitees = "";

	/** The picker's required callback. The picked ids come back as the picker's result instead. */
	static class Invites implements PickInviteesFragment.SendInvites {
		public void sendInvites(String selectedAttendees) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the Send item does not appear.
		setHasOptionsMenu(true);
		// Arguments must be set when the fragment is made, or getArguments() is null here.
		eventid = getArguments().getString("eventid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and wires the form; later calls detach the kept view from
		// its old parent, because a view with a parent cannot be added again.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_add_meeting_request, container, false);
			Localization.setHint(v, R.id.meeting_title, "meetingrequest_placeholder_title", R.string.meeting_title);
			Localization.setHint(v, R.id.meeting_message, "meetingrequest_placeholder_message", R.string.meeting_message);
			Localization.setHint(v, R.id.meeting_start, "meetingrequest_placeholder_start", R.string.meeting_start);
			Localization.setHint(v, R.id.meeting_end, "meetingrequest_placeholder_end", R.string.meeting_end);
			Localization.setHint(v, R.id.meeting_location, "meetingrequest_placeholder_location", R.string.location);
			v.findViewById(R.id.meeting_invitees).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("eventid", eventid);
					// The current comma-joined selection goes to the picker, "" when nothing is
					// picked yet.
					intent.putExtra("invitees", invitees);
					intent.putExtra("interface", new Invites());
					Navigation.openForResult(getActivity(), intent, Navigation.MEETING_REQ_ADD_INVITEES,
							Localization.getStringByName(getActivity(), "meetingrequest_title_invitees", R.string.meeting_invitees), PICK_INVITEES);
				}
			});
			// invitees starts as "", so the first draw shows the pick prompt.
			showInvitees();
		} else {
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	/** The picked invitees' names, or the prompt to pick them. */
	private void showInvitees() {
		List<String> names = new ArrayList<>();
		// TextUtils.split gives an empty array for "", which leaves names empty and shows the
		// prompt; "12,40" gives two lookups and "firstname name, firstname name".
		for (String id : TextUtils.split(invitees, ",")) {
			TCObject attendee = DB.getFirstObject("attendees", "id", id);
			names.add(attendee.get("firstname", "") + " " + attendee.get("name", ""));
		}
		TextView tv = (TextView) v.findViewById(R.id.meeting_invitees);
		tv.setText(names.isEmpty() ? Localization.getStringByName(getActivity(), "meetingrequest_action_pick_invitees", R.string.meeting_pick_invitees) : TextUtils.join(", ", names));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_INVITEES && resultCode == Activity.RESULT_OK) {
			// The picker's result replaces the whole selection instead of being merged into it.
			invitees = data.getStringExtra("invitees");
			showInvitees();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// ALWAYS with WITH_TEXT keeps Send in the action bar with its label.
		menu.add(0, SEND, 0, Localization.getStringByName(getActivity(), "meetingrequest_action_send", R.string.send))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SEND) {
			// Both callbacks dismiss this dialog, so every send ends with it closed.
			loading.show();
			// Fields go as typed with no check here; start and end are free text, and invitees may
			// be "".
			MeetingRequestRequest.create(getActivity(), this, eventid, text(R.id.meeting_title), text(R.id.meeting_message),
					text(R.id.meeting_start), text(R.id.meeting_end), text(R.id.meeting_location), invitees);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private String text(int id) {
		// Reads from the kept view v, so typed text survives a recreated view.
		return ((EditText) v.findViewById(id)).getText().toString();
	}

	@Override
	public void onComplete() {
		loading.dismiss();
		// The screen closes only on success.
		Navigation.finish(this);
	}

	@Override
	public void onError(String error) {
		loading.dismiss();
		// The server's error text is shown as it arrives; the form stays filled for another try.
		new AlertDialog.Builder(getActivity())
				.setMessage(error)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
