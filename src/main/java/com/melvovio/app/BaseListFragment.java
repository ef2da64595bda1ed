package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

/** BaseFragment's counterpart for list screens. */
public class BaseListFragment extends ListFragment {
	protected View v;
	protected boolean retained;
	public ProgressDialog loading;
	private boolean child;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = BaseFragment.createLoading(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!child) BaseFragment.showTitle(this);
	}

	@Override
	public void onDestroy() {
		if (loading != null && loading.isShowing()) loading.dismiss();
		super.onDestroy();
	}

	public String getTitle() {
		return getArguments() == null ? null : getArguments().getString("title");
	}

	public void setAsChildFragment() {
		child = true;
	}

	public boolean onBackPressed() {
		return false;
	}

	public void setResult(int resultCode, Intent data) {
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		} else if (getActivity() != null) {
			getActivity().setResult(resultCode, data);
		}
	}
}
