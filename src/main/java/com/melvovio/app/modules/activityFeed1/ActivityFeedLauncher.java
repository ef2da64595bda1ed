package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;

/**
 * Entry of the new activity feed module. On a logged-in user's first visit it leads to following
 * speakers and then subscribing to topics (ActivityFeedController.getLaunchScreen); otherwise,
 * and when those screens come back here, it opens the feed in ActivityFeedActivity. A screen of
 * its own (BaseActivity) is closed then; inside a home screen the launcher stays, empty.
 */
public class ActivityFeedLauncher extends BaseFragment {
	private boolean routed;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across configuration changes, so the route is taken once.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (routed || getActivity() == null) return;
		routed = true;

		FragmentActivity activity = getActivity();
		String screen = new ActivityFeedController().getLaunchScreen(activity);
		if (Navigation.SELECT_SPEAKER.equals(screen)) {
			Navigation.open(activity, new Intent(), screen,
					Localization.getStringByName(activity, "activityfeed_title_selectspeakers"), Navigation.OpenType.ActivityChild, true);
		} else if (Navigation.SELECT_TOPICS.equals(screen)) {
			Navigation.open(activity, new Intent(), screen,
					Localization.getStringByName(activity, "activityfeed_title_selecttopics"), Navigation.OpenType.ActivityChild, true);
		} else {
			Intent intent = new Intent(activity, ActivityFeedActivity.class);
			if (getArguments() != null) {
				intent.putExtras(getArguments());
			}
			activity.startActivity(intent);
			if (activity instanceof BaseActivity) {
				activity.finish();
			}
		}
	}
}
