package com.melvovio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A BaseFragment showing a list: the ListView with id android.R.id.list in its view (a plain
 * ListView when the screen has no view of its own), its adapter and its item clicks.
 */
public class BaseListFragment extends BaseFragment {
	private ListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bind();
	}

	public ListView getListView() {
		View root = getView();
		return root == null ? null : (ListView) (root.getId() == android.R.id.list ? root : root.findViewById(android.R.id.list));
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		bind();
	}

	private void bind() {
		final ListView list = getListView();
		if (list == null) return;
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(list, view, position, id);
			}
		});
	}

	/** A tap on a row. */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
}
