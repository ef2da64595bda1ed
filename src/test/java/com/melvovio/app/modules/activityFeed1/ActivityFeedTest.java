package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 31-36: the new activity feed (module 103), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	/** Runs the main looper until the condition holds, or fails after a minute. */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition never held");
	}

	/** Splash syncs the event and opens its home; the demo user (registrant 301) logs in if asked. */
	static Launcher home(boolean login) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Robolectric.buildService(UpdateService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		Launcher home = started(splash, Launcher.class);
		if (login) assertTrue(UserModule.handleResponse(home, UserModule.getLoginResponse(home, "demo@example.com", "demo1234")));
		return home;
	}

	/** The activity the given one started, built and shown. */
	static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	static Fragment content(BaseActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
	}

	/** The list's rows once it has at least n. */
	static RecyclerView rows(View root, int id, int n) throws Exception {
		RecyclerView rv = root.findViewById(id);
		until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= n && rv.getChildCount() > 0);
		return rv;
	}

	/** A request to the stand-in, as the app sends it. */
	static String ask(String path, String... params) {
		List<NameValuePair> p = new ArrayList<>();
		for (int i = 0; i < params.length; i += 2) p.add(new BasicNameValuePair(params[i], params[i + 1]));
		return Internet.request(path, p, RuntimeEnvironment.getApplication());
	}

	/** Job 31: a first visit offers speakers to follow, then topics, then the feed with a tab per subscribed topic. */
	@Test
	public void firstVisitFollowsSpeakersSubscribesTopicsThenShowsTheFeed() throws Exception {
		Launcher home = home(true);
		LauncherUtil.open(home, "18");
		BaseActivity screen = started(home, BaseActivity.class);
		until(() -> content(screen) instanceof SelectSpeakerFragment);
		RecyclerView speakers = rows(content(screen).getView(), R.id.rv_speaker, 2);
		speakers.getChildAt(0).findViewById(R.id.tv_status).performClick();
		until(() -> ask("speaker/following", "eventid", "5001", "registrantid", "301").contains("\"follower\":\"1\""));

		shadowOf(screen).clickMenuItem(111);
		until(() -> content(screen) instanceof SelectTopicFragment);
		RecyclerView topics = rows(content(screen).getView(), R.id.rv_topics, 2);
		topics.getChildAt(0).performClick();
		until(() -> ask("activityFeedChannel/listChannels", "eventid", "5001", "registrantid", "301").contains("\"subscribed\":\"1\""));

		shadowOf(screen).clickMenuItem(1);
		ActivityFeedActivity feed = started(screen, ActivityFeedActivity.class);
		assertTrue(screen.isFinishing());
		TabLayout tabs = feed.findViewById(R.id.tl_topics);
		until(() -> tabs.getTabCount() == 3);
		assertEquals("Payments", tabs.getTabAt(1).getText().toString());
		until(() -> feed.getSupportFragmentManager().findFragmentByTag("activityfeed_topic_" + tabs.getTabAt(0).getTag()) instanceof ActivityFeedFragment);
	}
}
