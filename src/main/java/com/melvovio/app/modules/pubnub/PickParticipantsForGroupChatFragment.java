package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;

/**
 * First step of a new group chat: the participant picker of AddParticipantsToChatFragment, whose
 * save item (id 1) here opens CreateGroupChatFragment with the ticked ids as "participants". The
 * "conversationid" that screen returns is handed on to the caller (NewChatFragment) and this
 * screen closes.
 */
public class PickParticipantsForGroupChatFragment extends AddParticipantsToChatFragment {
	private static final int SAVE = 1;
	private static final int CREATE_GROUP = 1;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SAVE) {
			FragmentActivity activity = getActivity();
			// Without a ticked participant there is no group to name.
			if (activity != null && participantsIds.size() > 0) {
				int[] participants = new int[participantsIds.size()];
				for (int i = 0; i < participants.length; i++) {
					participants[i] = participantsIds.get(i);
				}
				Intent intent = new Intent();
				intent.putExtra("participants", participants);
				Navigation.openForResult(activity, intent, Navigation.MESSAGING_CREATE_GROUP, Localization.getStringByName(activity, "inbox_title_new_groupchat"), CREATE_GROUP);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CREATE_GROUP && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("conversationid")) {
			Intent result = new Intent();
			result.putExtra("conversationid", data.getStringExtra("conversationid"));
			setResult(Activity.RESULT_OK, result);
			Navigation.finish(this);
		}
	}
}
