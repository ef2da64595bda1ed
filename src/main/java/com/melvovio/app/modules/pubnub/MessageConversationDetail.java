/*
 * Lets the user rename an existing conversation and change its participants, then sends the edit
 * as a "conversation/edit" request and mirrors the result into the conversation and
 * conversationparticipant rows. onCreate loads the conversation named by the "id" argument and
 * collects its distinct participant registrant ids into participantsIds, which every later step
 * shares. The add-participant screen receives that set as an int array, onActivityResult replaces
 * it with the picked ids, refreshParticipants lists those registrants, and Save sends it. Stored
 * rows are rewritten only once the request returns a JSON object, after which the fragment closes.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageConversationDetail extends BaseListFragment {
	/**
	 * Request code passed to Navigation.openForResult and checked in onActivityResult to recognize
	 * the add-participants result.
	 */
	private static final int ADD_PARTICIPANTS = 64;

	/**
	 * Menu item id for the Save action, matched in onOptionsItemSelected.
	 */
	private static final int SAVE = 1;

	private List<Object> list;

	private TCObject conversation;

	/**
	 * Distinct registrant ids of the conversation. The picker result replaces the whole set, and
	 * it drives both the displayed list and the edit request.
	 */
	private List<Integer> participantsIds = new ArrayList<Integer>();

	private EditText conversationName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The fragment must be created with an "id" argument, because the conversation lookup and
		// every later use of conversation depend on it.
		conversation = DB.getFirstObject("conversation", "id", getArguments().getString("id"));
		List<TCObject> participants = DB.getListFromDb("conversationparticipant", "conversationid", conversation.get("id"));
		for (TCObject participant : participants) {
			// A participant whose registrantid does not parse as an int is skipped with a printed
			// stack trace instead of aborting creation. The contains() check keeps duplicate rows
			// from adding the same id twice.
			try {
				int rid = Integer.parseInt(participant.get("registrantid"));
				if (!participantsIds.contains(rid)) {
					participantsIds.add(rid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in v and reused when the view is recreated. It is detached
		// from its old parent first because a view can have only one parent.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_message_detail, container, false);
		} else {
			retained = true;
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		conversationName = (EditText) view.findViewById(R.id.conversation_name);
		conversationName.setText(StringUtil.getConversationName(conversation));

		Localization.setText(view, R.id.add_participant_control_text, "inbox_action_add_participant");
		ImageView img = (ImageView) view.findViewById(R.id.add_participant_control_img);
		img.setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.icon_add_attendee_to_conversation, (int)LO.getLo("navbarColor")));
		((TextView)view.findViewById(R.id.add_participant_control_text)).setTextColor((int)LO.getLo("navbarColor"));

		view.findViewById(R.id.add_participant_control).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					Intent intent = new Intent();
					intent.putExtra("conversationId", conversation.get("id"));
					// The ids are unboxed into an int[] and sent under "participants", so the
					// picker starts from the current participant set.
					int[] participants = new int[participantsIds.size()];
					for (int i = 0; i < participantsIds.size(); i++) {
						participants[i] = participantsIds.get(i);
					}
					intent.putExtra("participants", participants);
					Navigation.openForResult(activity, intent, Navigation.MESSAGING_ADD_PARTICIPANTS, Localization.getStringByName(activity, "inbox_title_add_participants"), ADD_PARTICIPANTS);
				}
			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, SAVE, 0, Localization.getStringByName(getContext(), "inbox_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case SAVE:
				// Saving needs a non-empty name. Otherwise a toast asks for one and nothing is
				// sent.
				if (!StringUtil.isNullOREmpty(conversationName.getText().toString())) {
					String eventid = Event.getInstance().getId();
					Context context = getContext();
					if (context != null) {
						// Builds an array literal from the ids. For example, ids 12, 7 and 30 give
						// "[12,7,30]", and no ids give "[]".
						String registrants = "";
						for (int id : participantsIds) {
							if (registrants.equals(""))    registrants += id;
							else    registrants += ("," + id);
						}
						registrants = "[" + registrants + "]";

						// The request carries the loading dialog, and the stored conversation's
						// pubnubchannelid is sent unchanged.
						new RequestBuilder(context, "conversation/edit").addParameter("id", conversation.get("id"))
								.addParameter("eventid", eventid)
								.addParameter("name", conversationName.getText().toString())
								.addParameter("registrants", registrants)
								.addParameter("pubnubchannelid", conversation.get("pubnubchannelid"))
								.setProgessDialog(loading)
								.setCallback(new RequestBuilder.RequestCallback() {
									@Override
									protected void receivedJsonObject(JSONObject response) throws JSONException {
										super.receivedJsonObject(response);

										// Runs when the request returns a JSON object. The typed
										// name is written back to this conversation's row first.
										ContentValues cv = new ContentValues();
										cv.put("name", conversationName.getText().toString());
										DB.update("conversation", cv, "id = '" + conversation.get("id") + "'");

										// Participants are replaced rather than merged. All rows
										// for this conversation are removed, then one row per
										// current id is inserted with status "joined" and the
										// current event id.
										DB.remove("conversationparticipant", "conversationid", conversation.get("id"));
										for (int id : participantsIds) {
											cv = new ContentValues();
											cv.put("eventid", Event.getInstance().getId());
											cv.put("conversationid", conversation.get("id"));
											cv.put("registrantid", "" + id);
											cv.put("status", "joined");
											DB.insert("conversationparticipant", cv);
										}

										// The fragment closes only after the stored rows have been
										// rewritten to match what was sent.
										Navigation.finish(MessageConversationDetail.this);
									}
								}).execute();
					}
				} else {
					Toast.makeText(getContext(), Localization.getStringByName(getContext(), "inbox_alert_fill_in_name"), Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		if (context != null) {
			// Runs on every resume, so the list is rebuilt from participantsIds each time the
			// fragment becomes visible again.
			refreshParticipants(context);
		}
	}

	/**
	 * Builds a quoted IN list from participantsIds, so ids 5 and 9 give "'5','9'". It then lists
	 * those registrants of the current event that have a first name or name. The ORDER BY
	 * comparison is 1 for the current user's row, so DESC puts that row first and the rest follow
	 * by full name.
	 */
	private void refreshParticipants(Context context) {
		if (context != null) {
			String eventid = Event.getInstance().getId();
			TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("full_name", null , "imageurl");
			String currentRegistrantId = UserModule.getRegistrant(context).get("id", "");
			String participantsIn = "";
			for (int id : participantsIds) {
				if (participantsIn.equals(""))    participantsIn += "'" + id + "'";
				else    participantsIn += ",'" + id + "'";
			}
			List<Object> list = TCDBHelper.getTCListFromDb("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant " +
					"WHERE registrant.id IN (" + participantsIn + ") AND (registrant.firstname != '' OR registrant.name != '') AND registrant.eventid = '" + eventid + "' " +
					"ORDER BY registrant.id = '" + currentRegistrantId + "' DESC, full_name", helper, false);

			TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(context, list);
			adapter.setLayout(R.layout.cell_tcobject_compact);
			setListAdapter(adapter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful add-participants result is handled. The returned "registrant_ids"
		// replace the current set entirely instead of being added to it, and the list is rebuilt
		// from them.
		if (resultCode == Activity.RESULT_OK && requestCode == ADD_PARTICIPANTS) {
			int[] participants = data.getIntArrayExtra("registrant_ids");
			participantsIds = new ArrayList<Integer>();
			for (int pId : participants) {
				participantsIds.add(pId);
			}
			refreshParticipants(getContext());
		}
	}
}
