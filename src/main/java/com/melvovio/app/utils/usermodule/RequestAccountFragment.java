/*
 * Collects a dealer, name, email, phone and licence for an account request. The dealer is picked
 * from a context menu built from the local places table rather than typed. Focusing the dealer
 * field opens that menu. Choosing an entry stores the place id, fills the field, moves focus to
 * the name field and forces the keyboard open. The send button checks that every field is filled
 * and shows a toast when one is empty.
 */
package com.melvovio.app.utils.usermodule;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import java.util.List;

public class RequestAccountFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {

	private EditText dealer;
	private EditText name;
	private EditText email;
	private EditText phone;
	private EditText license;

	private String placeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in the inherited v and reused. Before it is returned, it must
		// be detached from its old parent, because a view that already has a parent cannot be
		// added to the new container.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_request_account, container, false);
		}else{
			retained = true;
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Field lookups and listeners are only set up on first creation. A reused view keeps the
		// references bound earlier.
		if (!retained) {
			dealer = (EditText) getView().findViewById(R.id.dealer);
			name = (EditText) getView().findViewById(R.id.name);
			email = (EditText) getView().findViewById(R.id.email);
			phone = (EditText) getView().findViewById(R.id.phone);
			license = (EditText) getView().findViewById(R.id.license);
			TextView btnSend = (TextView) getView().findViewById(R.id.btn_send);

			// The dealer field is filled from a context menu, not typed
			dealer.setInputType(InputType.TYPE_NULL);
			dealer.setOnFocusChangeListener(this);

			btnSend.setTextColor(LO.getLo("textcolorButtons"));
			btnSend.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
			
			btnSend.setOnClickListener(this);

		}
	}

	/**
	 * A field passes as soon as it has any character, so whitespace alone counts as filled.
	 */
	private boolean isValid() {
		return dealer.getText().length() != 0 &&
				name.getText().length() != 0 &&
				email
				.getText().length() != 0 &&
				phone.getText().length() != 0 &&
				license.getText().length() != 0;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// The view is registered, the menu opened and the view unregistered again, so the menu
			// only appears through this focus path and not on a long press.
			registerForContextMenu(v);
			getActivity().openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		List<TCObject> places = DB.getListFromDb("places", "title COLLATE NOCASE");
		for (TCObject place : places) {
			// Each menu item id is the place id parsed as an int, so place ids must be numeric
			// strings; otherwise parseInt throws. Titles are sorted case-insensitively by the
			// query.
			menu.add(0, Integer.parseInt(place.get("id")), 0, place.get("title"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The chosen item id is turned back into the place id string, and the shown title fills
		// the dealer field.
		placeId = item.getItemId()+"";
		dealer.setText(item.getTitle());
		name.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInputFromWindow(name.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (!isValid()) {
			Toast.makeText(getActivity(), R.string.complete_form, Toast.LENGTH_SHORT).show();
		}
	}
}
