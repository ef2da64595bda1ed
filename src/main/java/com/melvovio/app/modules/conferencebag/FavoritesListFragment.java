/*
 * Gets its adapter and type as plain fields from newInstance and sets the adapter once the list
 * view exists. A tap passes the item's id to the detail screen chosen by type.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;

/**
 * One tab of a conference bag: the given list of sessions, exhibitors or attendees (headers are
 * Strings); a tap opens the item's detail screen.
 */
public class FavoritesListFragment extends ListFragment {
	public enum Type {Session, Exhibitor, Attendee}

	public enum BagType {Personal}

	private TCListObject.TCListObjectAdapter adapter;
	private Type type;

	public static Fragment newInstance(TCListObject.TCListObjectAdapter adapter, Type type, BagType bagType) {
		FavoritesListFragment fr = new FavoritesListFragment();
		fr.adapter = adapter;
		fr.type = type;
		return fr;
	}

	@Override
	public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With no adapter, the list is left empty.
		if (adapter != null) setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		// Header rows are Strings, so taps on them do nothing, and neither does any tap while the
		// fragment is detached.
		if (!(o instanceof TCListObject) || getActivity() == null) return;
		TCListObject item = (TCListObject) o;
		Intent i = new Intent();
		i.putExtra("id", item.getId());
		// Any type other than Session or Exhibitor, including null, opens the attendee detail.
		String clazz = type == Type.Session ? Navigation.SESSION_DETAIL : type == Type.Exhibitor ? Navigation.EXHIBITOR_DETAIL : Navigation.ATTENDEE_DETAIL;
		Navigation.open((FragmentActivity) getActivity(), i, clazz, item.getText());
	}
}
