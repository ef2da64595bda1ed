/*
 * Lists event registrants so the user can start a chat. On view creation it shows suggested
 * contacts: every named registrant of the current event except the current user. Submitting a
 * search runs GetRegistrantsTask and then lists matches from tmp_registrant, while clearing the
 * search text shows a placeholder. Tapping a person goes to
 * PubnubUtil.openOrCreateOneOnOneMessage. The group-chat control opens a participant picker, and
 * the conversation id it returns is opened through GetChannelTaskAndOpenConversation.
 * showNoContent and hideNoContent switch between the placeholder and the list header controls.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.registrants.GetRegistrantsTask;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.app.views.Separator;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class NewChatFragment extends BaseListFragment implements SearchBar.TextChangedListener{
	/**
	 * Request code for the group-chat picker, checked in onActivityResult.
	 */
	public static final int GET_REGISTRANTS = 1;

	private List<Object> list;

	private List<Integer> participantsIds = new ArrayList<Integer>();

	private SearchBar searchBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_message_new_chat, container, false);
		} else {
			retained = true;
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A new SearchBar is created each time the menu is built, with this fragment receiving its
		// textChanged and onQueryTextSubmit calls.
		searchBar = new SearchBar((SearchBar.TextChangedListener) this);
		searchBar.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		Context context = getContext();
		if (context != null) {
			showSuggestedList(context);
			UI.getColorOverlay(context, R.drawable.icon_group_chat, (int) LO.getLo("navbarColor"));
		}
		Localization.setText(v, R.id.group_chat_control_text, "inbox_action_new_groupchat");
		UI.setTextColor(R.id.group_chat_control_text, (int)LO.getLo("navbarColor"), v);
		v.findViewById(R.id.group_chat_control).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				Intent intent = new Intent();
				if (activity != null) {
					// The intent carries no extras. The picker's result comes back to
					// onActivityResult under GET_REGISTRANTS.
					Navigation.openForResult(activity, intent, Navigation.MESSAGING_PICK_PARTICIPANTS_GROUP_CHAT, Localization.getStringByName(activity, "inbox_title_new_groupchat"), GET_REGISTRANTS);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result is acted on only when it is OK, matches GET_REGISTRANTS and carries
		// "conversationid". The channel task needs a TCActivity, so any other host activity does
		// nothing.
		if (requestCode == GET_REGISTRANTS && resultCode == Activity.RESULT_OK && data.hasExtra("conversationid")) {
			FragmentActivity activity = getActivity();
			String cId = data.getStringExtra("conversationid");
			if (activity instanceof TCActivity) {
				new GetChannelTaskAndOpenConversation((TCActivity) activity, null, cId).execute();
			}
		}
	}

	/**
	 * hideNoContent runs first so the separator and group-chat control reappear. An empty result
	 * shows the placeholder instead of setting an adapter, so the list keeps whatever adapter it
	 * had before.
	 */
	private void showSuggestedList(Context context) {
		if (context != null) {
			hideNoContent();
			((Separator) v.findViewById(R.id.suggestedContactsSeparator)).setText(Localization.getStringByName(context, "inbox_label_suggested_contacts"));
			String eventid = Event.getInstance().getId();
			TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("full_name", null, "imageurl");
			String currentRegistrantId = UserModule.getRegistrant(context).get("id", "");
			// full_name joins firstname and name with a space, treating NULL as empty. For
			// example, firstname NULL and name "Lee" give " Lee", and rows are sorted by that
			// value.
			List<Object> list = TCDBHelper.getTCListFromDb("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant " +
					"WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + currentRegistrantId + "' AND eventid = '" + eventid + "' ORDER BY full_name", helper, false);
			if (list.size() == 0) {
				showNoContent();
			} else {
				TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(context, list);
				adapter.setLayout(R.layout.cell_tcobject_compact);
				setListAdapter(adapter);
			}
		}
	}

	/**
	 * Uses the same filters, sorting and cell layout as showSuggestedList, but reads from
	 * tmp_registrant. It is called from loadingCompleted after GetRegistrantsTask finishes.
	 */
	private void showSearchedList(Context context) {
		if (context != null) {
			hideNoContent();
			((Separator) v.findViewById(R.id.suggestedContactsSeparator)).setText(Localization.getStringByName(context, "inbox_label_suggested_contacts"));
			String eventid = Event.getInstance().getId();
			TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("full_name", null, "imageurl");
			String currentRegistrantId = UserModule.getRegistrant(context).get("id", "");
			List<Object> list = TCDBHelper.getTCListFromDb("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM tmp_registrant as registrant " +
					"WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + currentRegistrantId + "' AND eventid = '" + eventid + "' ORDER BY full_name", helper, false);
			// No matches shows an alert with the no-results text and also switches to the
			// placeholder.
			if (list.size() == 0) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
				alertbox.setMessage(Localization.getStringByName(getActivity(), "inbox_error_no_results"));
				alertbox.show();
				showNoContent();
			} else {
				TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(context, list);
				adapter.setLayout(R.layout.cell_tcobject_compact);
				setListAdapter(adapter);
			}
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		// Only TCListObject rows start a chat, and the row's id is used as the registrant id.
		Object o = listView.getItemAtPosition(position);
		if (o instanceof TCListObject) {
			TCListObject tlo = (TCListObject) o;
			String registrantId = tlo.getId();

			// The loading dialog and this fragment are passed on with the registrant id to open an
			// existing one-on-one chat or create one.
			PubnubUtil.openOrCreateOneOnOneMessage(getActivity(), registrantId, loading, this);
		}
	}

	@Override
	public void textChanged(CharSequence s, int count) {
		// Clearing the text shows the placeholder. Other edits do nothing until the query is
		// submitted.
		if (s.toString().equals("")) {
			showNoContent();
		}
	}

	@Override
	public void onQueryTextSubmit(String searchString) {
		// An empty submitted query restores the suggested list. Otherwise registrants are fetched
		// for the search string, with the loading dialog shown when loading starts and dismissed
		// when it ends.
		if (searchString.equals("")) {
			showSuggestedList(getContext());
		} else {
			new GetRegistrantsTask(new LoadingInterfaces.LoadingCallback() {
				@Override
				public void loadingStarted() {
					if (loading != null && !loading.isShowing()) {
						loading.show();
					}
				}

				@Override
				public void loadingCompleted() {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					// The result list is built only on completion. loadingError just dismisses the
					// dialog and leaves the previous list in place.
					showSearchedList(getContext());
				}

				@Override
				public void loadingError(String error) {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				}
			}, getActivity()).execute(searchString);
		}
	}

	/**
	 * Hides the separator and group-chat control, then shows the placeholder with the start-typing
	 * text and the search image.
	 */
	private void showNoContent() {
		v.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
		v.findViewById(R.id.group_chat_control).setVisibility(View.GONE);
		Localization.setText(v, R.id.no_content_text, "inbox_label_start_typing");
		((ImageView)v.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
		v.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses showNoContent so the list header controls are visible again.
	 */
	private void hideNoContent() {
		v.findViewById(R.id.no_content).setVisibility(View.GONE);
		v.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
		v.findViewById(R.id.group_chat_control).setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the base channel task, then closes this fragment and opens the picked conversation,
	 * titled from its stored conversation row.
	 */
	public class GetChannelTaskAndOpenConversation extends PubnubUtil.GetChannelsTask {

		private String conversationId;

		public GetChannelTaskAndOpenConversation(TCActivity activity, LoadingInterfaces.LoadingCallback loadingCallback, String conversationId) {
			super(activity, loadingCallback);
			this.conversationId = conversationId;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// The base onPostExecute runs first. The activity comes from the outer fragment, and
			// the conversation is opened whatever the ok flag holds.
			super.onPostExecute(ok);
			FragmentActivity activity = NewChatFragment.this.getActivity();
			if (activity != null) {
				Intent intent = new Intent();
				intent.putExtra("id", conversationId);
				// This fragment is finished before the conversation screen is opened with the
				// intent carrying the conversation "id".
				Navigation.finish(NewChatFragment.this);
				TCObject conversation = DB.getFirstObject("conversation", "id", conversationId);
				Navigation.open(activity, intent, Navigation.MESSAGING_CONVERSATION, StringUtil.getConversationName(conversation));
			}
		}

	}
}
