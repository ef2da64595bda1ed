package com.melvovio.app.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Filterable;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

/**
 * Search action (R.id.search) of a screen's menu. The host is a TextChangedListener, which is told
 * every change and submit, or else a list fragment (support or BaseListFragment) whose Filterable adapter is filtered as the user
 * types. (One Object parameter: a host may be both a fragment and a listener.)
 */
public class SearchBar implements SearchView.OnQueryTextListener {

	public interface TextChangedListener {
		void textChanged(CharSequence text, int pos);

		void onQueryTextSubmit(String text);
	}

	private final Object host;
	private SearchView search;

	public SearchBar(Object host) {
		this.host = host;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Fragment fr = host instanceof Fragment ? (Fragment) host : null;
		search = new SearchView(fr != null ? fr.getActivity() : null);
		search.setOnQueryTextListener(this);
		search.setQueryHint(Localization.getStringByName(search.getContext(), "general_placeholder_search"));
		MenuItem item = menu.add(0, R.id.search, 0, Localization.getStringByName(search.getContext(), "general_placeholder_search"));
		item.setIcon(android.R.drawable.ic_menu_search);
		item.getIcon().setColorFilter(LO.getLo("navigationColor"), android.graphics.PorterDuff.Mode.SRC_ATOP);
		item.setActionView(search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	public SearchView getSearch() {
		return search;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		if (host instanceof TextChangedListener) {
			((TextChangedListener) host).textChanged(text, text.length());
		} else if (host instanceof ListFragment && ((ListFragment) host).getListAdapter() instanceof Filterable) {
			((Filterable) ((ListFragment) host).getListAdapter()).getFilter().filter(text);
		} else if (host instanceof BaseListFragment && ((BaseListFragment) host).getListAdapter() instanceof Filterable) {
			((Filterable) ((BaseListFragment) host).getListAdapter()).getFilter().filter(text);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		if (host instanceof TextChangedListener)
			((TextChangedListener) host).onQueryTextSubmit(text);
		search.clearFocus();
		return true;
	}
}
