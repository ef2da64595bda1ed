package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

/**
 * The base of the app's screens. A screen keeps its view in v (retained is set when an old view
 * is shown again) and has a loading dialog. Unless it is a child (a page inside another screen),
 * it sets the action bar's title and up arrow from its arguments.
 */
public class BaseFragment extends Fragment {
	public static final String KEY_SHOW_HOME_AS_UP = "showHomeAsUp";

	protected View v;
	protected boolean retained;
	public ProgressDialog loading;
	private boolean child;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = new ProgressDialog(getActivity());
		loading.setMessage(Localization.getStringByName(getActivity(), "general_label_loading", R.string.loading));
		loading.setCancelable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (child || !(getActivity() instanceof AppCompatActivity)) return;
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		Bundle args = getArguments();
		if (bar != null && args != null) {
			if (args.containsKey("title")) bar.setTitle(args.getString("title"));
			if (args.containsKey(KEY_SHOW_HOME_AS_UP)) bar.setDisplayHomeAsUpEnabled(args.getBoolean(KEY_SHOW_HOME_AS_UP));
		}
	}

	@Override
	public void onDestroy() {
		if (loading != null && loading.isShowing()) loading.dismiss();
		super.onDestroy();
	}

	/** The "title" argument. */
	public String getTitle() {
		return getArguments() == null ? null : getArguments().getString("title");
	}

	/** A page inside another screen leaves the action bar to its host. */
	public void setAsChildFragment() {
		child = true;
	}

	/** True when the screen handled the back press; else the host goes back. */
	public boolean onBackPressed() {
		return false;
	}

	/** Hands a result to the screen that opened this one. */
	public void setResult(int resultCode, Intent data) {
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		} else if (getActivity() != null) {
			getActivity().setResult(resultCode, data);
		}
	}
}
