package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

/**
 * Hosts one screen: the fragment named by the "clazz" extra (its arguments are the extras),
 * under the title of the "title" extra. Results and back presses go to that fragment; a screen
 * that can't be built closes the activity.
 */
public class BaseActivity extends TCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent().getBooleanExtra("adjustResize", false)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);
		setTitle(getIntent().getStringExtra("title"));
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			Fragment fr = Navigation.getFragment(this, getIntent());
			if (fr == null) {
				finish();
				return;
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr)
					.add(R.id.ads, AdFragment.newInstance()).commit();
		}
	}

	private Fragment content() {
		return getSupportFragmentManager().findFragmentById(R.id.contentbox1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCApplication.activityResumed(this);
	}

	@Override
	protected void onPause() {
		TCApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests a fragment started itself carry its index in the upper bits and reach it already.
		if ((requestCode & 0xffff0000) == 0 && content() != null) content().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if ((requestCode & 0xffff0000) == 0 && content() != null) content().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		Fragment fr = content();
		if (fr instanceof BaseFragment && ((BaseFragment) fr).onBackPressed()) return;
		super.onBackPressed();
	}
}
