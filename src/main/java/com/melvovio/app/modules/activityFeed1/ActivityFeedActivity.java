package com.melvovio.app.modules.activityFeed1;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The new activity feed: one tab per topic from ActivityFeedController.getSubscribeTopics
 * (General, the subscribed topics, and "subscribe" last). A topic tab shows an
 * ActivityFeedFragment, the subscribe tab a SelectTopicFragment in notify mode, whose changes add
 * or remove topic tabs. The feed filter is kept here for all tabs. Results and permission results
 * that its screens receive through this activity go to the tab on screen.
 */
public class ActivityFeedActivity extends TCActivity implements TabLayout.OnTabSelectedListener {
	private static final String TAG_PREFIX = "activityfeed_topic_";
	private static final String KEY_SELECTED_TOPIC = "KEY_SELECTED_TOPIC";

	private TabLayout tabLayout;
	private String title;
	private String selectedTopicId;
	private LoadTopicsTask loadTopicsTask;

	private boolean organizer = true;
	private boolean speaker = true;
	private boolean attendee = true;
	private boolean twitter;
	private boolean facebook;
	private boolean instagram;
	private boolean socialFeedsDisabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_feed_activity);
		Toolbar toolbar = getToolbar();
		try {
			setSupportActionBar(toolbar);
		} catch (IllegalStateException e) {
			// The theme already gives the window an action bar.
			toolbar.setVisibility(View.GONE);
		}

		title = getIntent().getStringExtra("title");
		if (StringUtil.isNullOREmpty(title)) {
			title = Localization.getStringByName(this, "activityfeed_label_activity_feed");
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Social posts are offered, and shown from the start, unless the event disables them.
		TCObject settings = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
		socialFeedsDisabled = "1".equals(settings.get(ActivityFeedController.KEY_SETTING_DISABLE_SOCIAL_FEEDS, "0"));
		twitter = facebook = instagram = !socialFeedsDisabled;
		if (savedInstanceState != null) {
			selectedTopicId = savedInstanceState.getString(KEY_SELECTED_TOPIC);
			boolean[] filter = savedInstanceState.getBooleanArray("filter");
			if (filter != null && filter.length == 6) {
				setFilter(filter);
			}
		}

		tabLayout = (TabLayout) findViewById(R.id.tl_topics);
		tabLayout.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		tabLayout.setSelectedTabIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
		tabLayout.setTabTextColors(LO.getLo("topTabTextColor"), LO.getLo("topTabTextColor"));

		loadTopicsTask = new LoadTopicsTask(this);
		loadTopicsTask.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SELECTED_TOPIC, selectedTopicId);
		outState.putBooleanArray("filter", getFilter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTopicsTask != null) {
			loadTopicsTask.cancel(true);
			loadTopicsTask = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setTopics(List<TCObject> topics) {
		findViewById(R.id.pb_loading).setVisibility(View.GONE);
		tabLayout.removeOnTabSelectedListener(this);
		tabLayout.removeAllTabs();
		TabLayout.Tab selected = null;
		for (TCObject topic : topics) {
			TabLayout.Tab tab = tabLayout.newTab().setText(topic.get("name")).setTag(topic.get("id"));
			tabLayout.addTab(tab, false);
			if (topic.get("id").equals(selectedTopicId)) {
				selected = tab;
			}
		}
		tabLayout.addOnTabSelectedListener(this);
		if (selected == null) {
			selected = tabLayout.getTabAt(0);
		}
		if (selected != null) {
			selected.select();
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		selectedTopicId = (String) tab.getTag();
		showTopic(selectedTopicId);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	/**
	 * Shows the tab's fragment and hides the others; a tab's fragment is made on its first
	 * selection and kept, with its list, while the tab exists.
	 */
	private void showTopic(String topicId) {
		// The subscribe page titles the screen as SelectTopicFragment does; the feeds use this one's title.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(ActivityFeedController.TOPIC_ID_SUBSCRIBE.equals(topicId)
					? Localization.getStringByName(this, "activityfeed_title_selecttopics") : title);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment != null && fragment.getTag() != null && fragment.getTag().startsWith(TAG_PREFIX)) {
				transaction.hide(fragment);
			}
		}
		Fragment fragment = fragmentManager.findFragmentByTag(TAG_PREFIX + topicId);
		if (fragment == null) {
			fragment = newTopicFragment(topicId);
			transaction.add(R.id.fl_feed_content, fragment, TAG_PREFIX + topicId);
		} else {
			transaction.show(fragment);
		}
		transaction.commitAllowingStateLoss();
	}

	private Fragment newTopicFragment(String topicId) {
		Bundle args = new Bundle();
		BaseFragment fragment;
		if (ActivityFeedController.TOPIC_ID_SUBSCRIBE.equals(topicId)) {
			fragment = new SelectTopicFragment();
			args.putBoolean(SelectTopicFragment.KEY_NOTIFY_RESULT, true);
		} else {
			fragment = new ActivityFeedFragment();
			args.putString("id", topicId);
			args.putBoolean("organizer", organizer);
			args.putBoolean("speaker", speaker);
			args.putBoolean("attendee", attendee);
			args.putBoolean("twitter", twitter);
			args.putBoolean("facebook", facebook);
			args.putBoolean("instagram", instagram);
		}
		fragment.setArguments(args);
		// A page of this screen: the action bar stays this activity's.
		fragment.setAsChildFragment();
		return fragment;
	}

	private Fragment getCurrentFragment() {
		return selectedTopicId == null ? null : getSupportFragmentManager().findFragmentByTag(TAG_PREFIX + selectedTopicId);
	}

	/**
	 * Asks which kinds of post to show. The tab on screen reloads at once; the other feed tabs
	 * are dropped and made again with the new filter when selected.
	 */
	public void processFilter() {
		final String[] keys = {"activityfeed_label_filter_organizer", "activityfeed_label_filter_speaker",
				"activityfeed_label_filter_attendee", "activityfeed_label_filter_twitter",
				"activityfeed_label_filter_facebook", "activityfeed_label_filter_instagram"};
		final int[] defaults = {R.string.feed1_filter_organizer, R.string.feed1_filter_speaker,
				R.string.feed1_filter_attendee, R.string.feed1_filter_twitter,
				R.string.feed1_filter_facebook, R.string.feed1_filter_instagram};
		int count = socialFeedsDisabled ? 3 : 6;
		String[] labels = new String[count];
		final boolean[] checked = new boolean[count];
		boolean[] filter = getFilter();
		for (int i = 0; i < count; i++) {
			labels[i] = Localization.getStringByName(this, keys[i], defaults[i]);
			checked[i] = filter[i];
		}

		new AlertDialog.Builder(this)
				.setTitle(Localization.getStringByName(this, "session_action_filter"))
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(Localization.getStringByName(this, "general_alert_button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean[] filter = getFilter();
						System.arraycopy(checked, 0, filter, 0, checked.length);
						applyFilter(filter);
					}
				})
				.show();
	}

	private void applyFilter(boolean[] filter) {
		setFilter(filter);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment current = getCurrentFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment instanceof ActivityFeedFragment && fragment != current
					&& fragment.getTag() != null && fragment.getTag().startsWith(TAG_PREFIX)) {
				transaction.remove(fragment);
			}
		}
		transaction.commitAllowingStateLoss();
		if (current instanceof ActivityFeedFragment) {
			((ActivityFeedFragment) current).loadUpdatedPost(organizer, attendee, speaker, twitter, facebook, instagram);
		}
	}

	/** Order: organizer, speaker, attendee, twitter, facebook, instagram. */
	private boolean[] getFilter() {
		return new boolean[]{organizer, speaker, attendee, twitter, facebook, instagram};
	}

	private void setFilter(boolean[] filter) {
		organizer = filter[0];
		speaker = filter[1];
		attendee = filter[2];
		twitter = filter[3];
		facebook = filter[4];
		instagram = filter[5];
	}

	/**
	 * Called by the subscribe tab after a topic was subscribed ("Subscribed" = "1") or
	 * unsubscribed: its tab is added before the subscribe tab, or removed with its feed.
	 */
	public void processTopicSubscription(TCObject topic) {
		String topicId = topic.get("id");
		if (StringUtil.isNullOREmpty(topicId)) return;
		int position = -1;
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			if (topicId.equals(tabLayout.getTabAt(i).getTag())) position = i;
		}
		if ("1".equals(topic.get("Subscribed"))) {
			if (position < 0) {
				TabLayout.Tab tab = tabLayout.newTab().setText(topic.get("name")).setTag(topicId);
				tabLayout.addTab(tab, Math.max(0, tabLayout.getTabCount() - 1), false);
			}
		} else if (position >= 0) {
			tabLayout.removeTabAt(position);
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PREFIX + topicId);
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Screens opened through this activity (request code 0, e.g. a new post or a post's detail)
	 * report to the tab on screen; results of requests a fragment made itself go to it through
	 * super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment current = getCurrentFragment();
		if ((requestCode >> 16) == 0 && current != null) {
			current.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment current = getCurrentFragment();
		if ((requestCode >> 16) == 0 && current != null) {
			current.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Reads the topics off the main thread: for a logged-in user the subscribed topics are
	 * fetched from the server.
	 */
	private static class LoadTopicsTask extends AsyncTask<Void, Void, List<TCObject>> {
		private final WeakReference<ActivityFeedActivity> reference;

		LoadTopicsTask(ActivityFeedActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		protected List<TCObject> doInBackground(Void... params) {
			ActivityFeedActivity activity = reference.get();
			if (activity == null) return null;
			return new ActivityFeedController().getSubscribeTopics(activity.getApplicationContext());
		}

		@Override
		protected void onPostExecute(List<TCObject> topics) {
			super.onPostExecute(topics);
			ActivityFeedActivity activity = reference.get();
			if (activity != null && !activity.isFinishing() && topics != null) {
				activity.setTopics(topics);
			}
		}
	}
}
