/*
 * Exercises the activity feed module end to end, each test against a freshly started backend.
 * home() runs Splash and UpdateService and can log the demo user in, and started() waits for the
 * next started screen and builds it. content(), rows(), tab() and column() find fragments, wait
 * for list rows and read their texts, while ask() calls the server directly to seed or verify
 * data. until() runs the main looper in 50 ms steps, so each tap or menu click is followed by a
 * wait for the list or server state it should change.
 */
package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 31-36: the new activity feed (module 103), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
	@Rule
	public StandInServer server = new StandInServer();

	/** Runs the main looper until the condition holds, or fails after a minute. */
	static void until(Callable<Boolean> condition) throws Exception {
		// 1200 rounds of looper work and a 50 ms sleep give about a minute; the condition is read
		// after idle so posted callbacks have run first.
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
		// Takes the first started service as UpdateService and runs it synchronously with start id
		// 1; started() then waits for the Launcher intent Splash sends after the sync.
		Robolectric.buildService(UpdateService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		Launcher home = started(splash, Launcher.class);
		// Logs in through the user module's own request and handler rather than the Login screen;
		// handleResponse has to report success.
		if (login) assertTrue(UserModule.handleResponse(home, UserModule.getLoginResponse(home, "demo@example.com", "demo1234")));
		return home;
	}

	/** The activity the given one started, built and shown. */
	static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
		final Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent; getNextStartedActivity removes
		// each intent it returns, so one with no component is dropped and the wait goes on to the
		// next.
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
		// A started screen of another class fails at once instead of being built.
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	static Fragment content(BaseActivity a) {
		// Module screens are BaseActivity instances that host their fragment in the contentbox1
		// container.
		return a.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
	}

	/** The list's rows once it has at least n. */
	static RecyclerView rows(View root, int id, int n) throws Exception {
		RecyclerView rv = root.findViewById(id);
		// The child count can stay below the item count because only rows that fit on screen are
		// laid out; requiring at least one child makes column() and getChildAt safe to call.
		until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= n && rv.getChildCount() > 0);
		return rv;
	}

	/** A request to the stand-in, as the app sends it. */
	static String ask(String path, String... params) {
		List<NameValuePair> p = new ArrayList<>();
		// Parameters come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < params.length; i += 2) p.add(new BasicNameValuePair(params[i], params[i + 1]));
		return Internet.request(path, p, RuntimeEnvironment.getApplication());
	}


	/** The feed as ActivityFeedLauncher opens it once the first visit is done. */
	static ActivityFeedActivity feed(Activity from) {
		// Built directly, as the feed launcher opens it once the first visit is done, so the
		// speaker and topic selection is skipped.
		return Robolectric.buildActivity(ActivityFeedActivity.class, new Intent(from, ActivityFeedActivity.class)).setup().get();
	}

	/** The fragment of the feed's tab at the position, once it is selected and made. */
	static Fragment tab(ActivityFeedActivity feed, int position) throws Exception {
		TabLayout tabs = feed.findViewById(R.id.tl_topics);
		until(() -> tabs.getTabCount() > position);
		tabs.getTabAt(position).select();
		Fragment[] f = new Fragment[1];
		// Each topic tab's fragment is tagged "activityfeed_topic_" plus the tab's tag; the wait
		// also needs its view, since rows() searches inside it.
		until(() -> (f[0] = feed.getSupportFragmentManager().findFragmentByTag("activityfeed_topic_" + tabs.getTabAt(position).getTag())) != null && f[0].getView() != null);
		return f[0];
	}

	/** The shown texts of a view in each row of the list. */
	static List<String> column(RecyclerView rv, int id) {
		List<String> out = new ArrayList<>();
		// Reads only the rows that are laid out, in screen order, trimmed; rows scrolled off
		// screen are absent.
		for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString().trim());
		return out;
	}

	/** A finger drags the list up to its end, as a user scrolls for more. */
	static void dragToEnd(RecyclerView rv) {
		long t = SystemClock.uptimeMillis();
		// The finger starts at the bottom edge and moves 200 px up every 10 ms, 20 times, then
		// lifts 4000 px above the start after 300 ms: a fast upward drag that scrolls towards the
		// end and may fling.
		int x = rv.getWidth() / 2, y = rv.getHeight() - 1;
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 200, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 4000, 0));
	}

	/** Waits until the list's first row shows the text. */
	static void firstRow(RecyclerView rv, int id, String text) throws Exception {
		// The child count is checked first so get(0) never runs on an empty list.
		until(() -> rv.getChildCount() > 0 && column(rv, id).get(0).equals(text));
	}

	/** The result the finished activity hands back to the one that started it. */
	static void handBack(Activity from, Activity to) throws Exception {
		until(from::isFinishing);
		// The finished screen's result is not delivered to the starting one unless passed over
		// explicitly, so its code and intent are handed to the screen that waits for them.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * The three sample posts; in the feed's default order they show TWEET, WHO, WELCOME from the
	 * top.
	 */
	static final String WELCOME = "Welcome to the summit #samplesummit", WHO = "Who joins the payments panel? @Dana_Demo", TWEET = "Great start of #samplesummit";

	/** Job 31: a first visit offers speakers to follow, then topics, then the feed with a tab per subscribed topic. */
	@Test
	public void firstVisitFollowsSpeakersSubscribesTopicsThenShowsTheFeed() throws Exception {
		Launcher home = home(true);
		LauncherUtil.open(home, "18");
		BaseActivity screen = started(home, BaseActivity.class);
		until(() -> content(screen) instanceof SelectSpeakerFragment);
		RecyclerView speakers = rows(content(screen).getView(), R.id.rv_speaker, 2);
		// Tapping the first speaker's status follows them; the server then lists that speaker with
		// follower "1".
		speakers.getChildAt(0).findViewById(R.id.tv_status).performClick();
		until(() -> ask("speaker/following", "eventid", "5001", "registrantid", "301").contains("\"follower\":\"1\""));

		// Menu item 111 moves on from the speakers, as the wait for SelectTopicFragment shows.
		shadowOf(screen).clickMenuItem(111);
		until(() -> content(screen) instanceof SelectTopicFragment);
		RecyclerView topics = rows(content(screen).getView(), R.id.rv_topics, 2);
		topics.getChildAt(0).performClick();
		// Tapping the first topic subscribes registrant 301; the server's channel list then
		// reports subscribed "1".
		until(() -> ask("activityFeedChannel/listChannels", "eventid", "5001", "registrantid", "301").contains("\"subscribed\":\"1\""));

		shadowOf(screen).clickMenuItem(1);
		ActivityFeedActivity feed = started(screen, ActivityFeedActivity.class);
		// The selection screen closes as the feed opens.
		assertTrue(screen.isFinishing());
		TabLayout tabs = feed.findViewById(R.id.tl_topics);
		// Three tabs here: the general feed at 0, the subscribed Payments topic at 1, and a last
		// tab listing topics.
		until(() -> tabs.getTabCount() == 3);
		assertEquals("Payments", tabs.getTabAt(1).getText().toString());
		// Waiting for the posts also lets the feed's load finish inside the test.
		rows(tab(feed, 0).getView(), R.id.rv_posts, 3); // the feed shows its posts (no load left running past the test)
	}

	/** Job 32: the feed per topic tab, sorted by popularity, filtered by source, and the posts of a hashtag. */
	@Test
	public void browsesPerTopicSortsFiltersAndFollowsAHashtag() throws Exception {
		ActivityFeedActivity feed = feed(home(true));
		ActivityFeedFragment general = (ActivityFeedFragment) tab(feed, 0);
		RecyclerView posts = rows(general.getView(), R.id.rv_posts, 3);
		assertEquals(Arrays.asList(TWEET, WHO, WELCOME), column(posts, R.id.tv_post_text));

		// Context item 4 reorders the list so WHO comes first; item 3 restores TWEET at the top.
		general.onContextItemSelected(new RoboMenuItem(4));
		firstRow(posts, R.id.tv_post_text, WHO);
		general.onContextItemSelected(new RoboMenuItem(3));
		firstRow(posts, R.id.tv_post_text, TWEET);

		feed.processFilter();
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		// Running the looper lays out the dialog's list so its rows can take clicks.
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking row 3 unchecks it and checks row 0, as asserted next; after OK the feed keeps
		// two of the three posts, WHO first.
		filter.getListView().performItemClick(null, 3, 3);
		assertTrue(!filter.getListView().isItemChecked(3) && filter.getListView().isItemChecked(0));
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		firstRow(posts, R.id.tv_post_text, WHO);
		assertEquals(2, posts.getAdapter().getItemCount());

		TabLayout tabs = feed.findViewById(R.id.tl_topics);
		// The last tab lists topics; tapping its first one subscribes and adds a tab, and tab 1
		// then shows only WHO.
		RecyclerView topics = rows(tab(feed, tabs.getTabCount() - 1).getView(), R.id.rv_topics, 2);
		topics.getChildAt(0).performClick();
		until(() -> tabs.getTabCount() == 3);
		RecyclerView payments = rows(tab(feed, 1).getView(), R.id.rv_posts, 1);
		assertEquals(Arrays.asList(WHO), column(payments, R.id.tv_post_text));

		general = (ActivityFeedFragment) tab(feed, 0);
		// With the filter left at two posts, WHO and WELCOME, row 1 of the general list is
		// WELCOME, which the detail screen must show.
		posts.getChildAt(1).findViewById(R.id.tv_post_text).performClick();
		BaseActivity detail = started(feed, BaseActivity.class);
		TextView text = content(detail).getView().findViewById(R.id.tv_post_text);
		until(() -> text.getText().toString().equals(WELCOME));
		((Spanned) text.getText()).getSpans(WELCOME.indexOf('#'), WELCOME.length(), ClickableSpan.class)[0].onClick(text);
		BaseActivity hashtag = started(detail, BaseActivity.class);
		RecyclerView tagged = rows(content(hashtag).getView(), R.id.rv_posts, 1);
		assertEquals(Arrays.asList(WELCOME), column(tagged, R.id.tv_post_text));
	}

	/** Job 33: a post with text, an @mention from the suggestions, a location and a photo; then a comment. */
	@Test
	public void postsWithMentionLocationAndPhotoThenComments() throws Exception {
		// Camera and storage permissions are granted before the picture choice, which starts the
		// camera and writes under external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityFeedActivity feed = feed(home(true));
		Fragment general = tab(feed, 0);
		RecyclerView posts = rows(general.getView(), R.id.rv_posts, 3);
		general.getView().findViewById(R.id.tv_post).performClick();
		BaseActivity add = started(feed, BaseActivity.class);
		EditText text = content(add).getView().findViewById(R.id.et_post_text);
		// Typing "@Ale" brings up matching names; choosing "Alex Attendee" replaces the partial
		// mention with "@Alex_Attendee".
		text.append("Coffee with @Ale");
		RecyclerView suggestions = rows(content(add).getView(), R.id.rv_suggestion, 1);
		assertEquals(Arrays.asList("Alex Attendee"), column(suggestions, R.id.tv_name));
		suggestions.getChildAt(0).performClick();
		assertEquals("Coffee with @Alex_Attendee", text.getText().toString().trim());

		content(add).getView().findViewById(R.id.iv_location).performClick();
		BaseActivity loc = started(add, BaseActivity.class);
		ListView places = content(loc).getView().findViewById(R.id.lv_locations);
		((EditText) content(loc).getView().findViewById(R.id.et_location)).setText("Foy");
		// After "Foy" is typed, the first row of the place list is picked; handBack then carries
		// "Foyer" back to the post screen.
		places.performItemClick(null, 0, 0);
		handBack(loc, add);
		assertEquals("Foyer", ((TextView) content(add).getView().findViewById(R.id.tv_location)).getText().toString());

		content(add).getView().findViewById(R.id.iv_picture).performClick();
		android.app.AlertDialog choose = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The first choice of the picture dialog starts the camera for a result.
		choose.getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		// The app created the target file under images before starting the camera; the test writes
		// an 8 by 8 PNG into it so there is a picture to post.
		File[] shots = new File(Environment.getExternalStorageDirectory(), "images").listFiles();
		try (FileOutputStream out = new FileOutputStream(shots[0])) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// RESULT_OK with no data: the app reads the picture from the file it prepared.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		// Menu item 0 sends the post; the feed then shows it at the top with its location.
		shadowOf(add).clickMenuItem(0);
		handBack(add, feed);
		firstRow(posts, R.id.tv_post_text, "Coffee with @Alex_Attendee");
		assertEquals("Foyer", column(posts, R.id.tv_location).get(0));
		// limit 1 returns the newest post, the one just sent, so its stored type, mention and
		// location can be checked.
		String stored = ask("activityFeed/listPosts", "eventid", "5001", "limit", "1");
		assertTrue(stored, stored.contains("\"type\":\"picture\"") && stored.contains("\"firstname\":\"Alex\"") && stored.contains("\"location\":\"Foyer\""));

		// The reply icon opens the same writing screen for a comment; once sent, the first row's
		// reply count reads "1".
		posts.getChildAt(0).findViewById(R.id.iv_reply).performClick();
		add = started(feed, BaseActivity.class);
		((EditText) content(add).getView().findViewById(R.id.et_post_text)).setText("Count me in too");
		shadowOf(add).clickMenuItem(0);
		handBack(add, feed);
		until(() -> column(posts, R.id.tv_reply).get(0).equals("1"));
	}

	/** Paging after a post of one's own: the next page starts after the posts shown, so none shows twice. */
	@Test
	public void pagesOnWithoutRepeatsAfterAnOwnPost() throws Exception {
		Launcher home = home(true);
		// 24 posts plus the three samples make 27 on the server; the text is sent as given, so the
		// space is encoded in the value.
		for (int i = 1; i <= 24; i++) ask("activityFeed/addPost", "eventid", "5001", "registrantid", "301", "type", "text", "channelid", "", "text", "Post%20" + i);
		Thread.sleep(1100);
		ActivityFeedActivity feed = feed(home);
		Fragment general = tab(feed, 0);
		// At least 26 rows must have arrived before the user's own post is added.
		RecyclerView posts = rows(general.getView(), R.id.rv_posts, 26);
		general.getView().findViewById(R.id.tv_post).performClick();
		BaseActivity add = started(feed, BaseActivity.class);
		((EditText) content(add).getView().findViewById(R.id.et_post_text)).setText("Mine");
		shadowOf(add).clickMenuItem(0);
		handBack(add, feed);
		// The own post "Mine" brings the total to 28.
		firstRow(posts, R.id.tv_post_text, "Mine");
		dragToEnd(posts);
		until(() -> posts.getAdapter().getItemCount() > 27);
		// The sleep and extra looper pass let any further page arrive before counting; exactly 28
		// items means no post showed twice.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(28, posts.getAdapter().getItemCount());
		posts.scrollToPosition(27);
		until(() -> column(posts, R.id.tv_post_text).contains(WELCOME));
		// WELCOME, the oldest post, has to be the last row laid out at the end of the list.
		assertEquals(WELCOME, column(posts, R.id.tv_post_text).get(posts.getChildCount() - 1));
	}

	/** Job 34: a like fills the heart and counts; the liked-by list names the user; unlike undoes it. */
	@Test
	public void likesAPostSeesWhoLikedAndUnlikes() throws Exception {
		ActivityFeedActivity feed = feed(home(true));
		RecyclerView posts = rows(tab(feed, 0).getView(), R.id.rv_posts, 3);
		View row = posts.getChildAt(2);
		// The third row, the WELCOME post, starts with one like; tapping the heart makes it 2 and
		// draws the heart at full alpha.
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_like)).getText().toString());
		row.findViewById(R.id.iv_like).performClick();
		until(() -> column(posts, R.id.tv_like).get(2).equals("2"));
		assertEquals(1f, posts.getChildAt(2).findViewById(R.id.iv_like).getAlpha(), 0);

		posts.getChildAt(2).performClick();
		BaseActivity detail = started(feed, BaseActivity.class);
		TextView summary = content(detail).getView().findViewById(R.id.tv_like_detail);
		until(() -> summary.getText().toString().contains("Dana Demo"));
		summary.performClick();
		BaseActivity likers = started(detail, BaseActivity.class);
		// The liked-by list needs at least two names, the earlier liker and the user who just
		// liked.
		RecyclerView names = rows(content(likers).getView(), R.id.rv_data, 2);
		assertTrue(column(names, R.id.tv_name).toString(), column(names, R.id.tv_name).contains("Dana Demo"));

		content(detail).getView().findViewById(R.id.iv_like).performClick();
		until(() -> ((TextView) content(detail).getView().findViewById(R.id.tv_like)).getText().toString().equals("1"));
		// Post 901 is the one in the third row, the same post the share test links to; after
		// unliking, the server reports liked "0" for registrant 301.
		assertTrue(ask("activityFeed/getPost", "eventid", "5001", "postid", "901", "registrantid", "301").contains("\"liked\":\"0\""));
	}

	/** Job 35: a post's detail with its first page (25) of comments; a comment written there; dragging to the end loads the next. */
	@Test
	public void feedKeepsItsPostsWhenTheScreenTurns() throws Exception {
		Launcher home = home(true);
		ActivityController<ActivityFeedActivity> screen = Robolectric.buildActivity(ActivityFeedActivity.class, new Intent(home, ActivityFeedActivity.class)).setup();
		rows(tab(screen.get(), 0).getView(), R.id.rv_posts, 3);
		// recreate destroys and rebuilds the activity as a configuration change does; the general
		// tab must show its three posts again.
		screen.recreate();
		rows(tab(screen.get(), 0).getView(), R.id.rv_posts, 3);
	}

	@Test
	public void detailShowsThePostAndPagesItsComments() throws Exception {
		Launcher home = home(true);
		// 26 comments on post 901: one more than the detail screen's first page of 25.
		for (int i = 1; i <= 26; i++) ask("activityFeed/addComment", "eventid", "5001", "registrantid", "301", "parentpostid", "901", "type", "text", "text", "Reply%20" + i);
		ActivityFeedActivity feed = feed(home);
		RecyclerView posts = rows(tab(feed, 0).getView(), R.id.rv_posts, 3);
		posts.getChildAt(2).performClick();
		BaseActivity detail = started(feed, BaseActivity.class);
		View view = content(detail).getView();
		RecyclerView comments = rows(view, R.id.rv_comments, 25);
		assertEquals(WELCOME, ((TextView) view.findViewById(R.id.tv_post_text)).getText().toString());
		assertEquals("Reply 1", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_comment)).getText().toString());
		assertEquals(25, comments.getAdapter().getItemCount());
		// a comment written here shows at once; the next page then brings Reply 26, and no comment twice
		view.findViewById(R.id.iv_reply).performClick();
		BaseActivity add = started(detail, BaseActivity.class);
		((EditText) content(add).getView().findViewById(R.id.et_post_text)).setText("Mine");
		shadowOf(add).clickMenuItem(0);
		handBack(add, detail);
		// The own comment is appended at once, making 25 + 1 = 26 items.
		until(() -> comments.getAdapter().getItemCount() == 26);
		dragToEnd(comments);
		until(() -> comments.getAdapter().getItemCount() > 26);
		Thread.sleep(500);
		List<String> last = new ArrayList<>();
		// Only laid-out holders exist, so each position from 25 on is scrolled into view before
		// its text is read.
		for (int p = 25; p < comments.getAdapter().getItemCount(); p++) {
			comments.scrollToPosition(p);
			shadowOf(Looper.getMainLooper()).idle();
			last.add(((TextView) comments.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.tv_comment)).getText().toString());
		}
		// The next page puts Reply 26 at position 25 and moves Mine to 26: 27 comments, none
		// repeated.
		assertEquals(Arrays.asList("Reply 26", "Mine"), last);
	}

	/** Job 36: share a post's link, open its image full screen, and share a new post. */
	@Test
	public void sharesAPostOpensItsImageAndSharesANewPost() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityFeedActivity feed = feed(home(true));
		RecyclerView posts = rows(tab(feed, 0).getView(), R.id.rv_posts, 3);
		posts.getChildAt(2).findViewById(R.id.iv_share).performClick();
		Intent[] chooser = new Intent[1];
		until(() -> (chooser[0] = shadowOf(feed).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with the post's link path for event 5001 and post 901.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("activityfeed2/event/5001/post/901"));

		// An image post by registrant 304 with a picture from the server's files; the full screen
		// view names its author "Alex Attendee".
		ask("activityFeed/addPost", "eventid", "5001", "registrantid", "304", "url", "http://localhost:" + server.server.getPort() + "/files/stage.png", "text", "Stage");
		ActivityFeedFragment general = (ActivityFeedFragment) tab(feed, 0);
		// Context item 3 brings the newest post, "Stage", to the top before its image is tapped.
		general.onContextItemSelected(new RoboMenuItem(3));
		firstRow(posts, R.id.tv_post_text, "Stage");
		posts.getChildAt(0).findViewById(R.id.iv_post_image).performClick();
		BaseActivity image = started(feed, BaseActivity.class);
		assertTrue(content(image) instanceof FullScreenImage);
		assertEquals("Alex Attendee", ((TextView) content(image).getView().findViewById(R.id.tv_name)).getText().toString().trim());

		general.getView().findViewById(R.id.tv_post).performClick();
		BaseActivity add = started(feed, BaseActivity.class);
		((EditText) content(add).getView().findViewById(R.id.et_post_text)).setText("See you at the stage");
		// With sharing on social media switched on, sending the post opens ShareFragment instead
		// of returning to the feed.
		content(add).getView().findViewById(R.id.iv_share_post_on_social_media).performClick();
		shadowOf(add).clickMenuItem(0);
		BaseActivity share = started(add, BaseActivity.class);
		assertTrue(content(share) instanceof ShareFragment);
		// Menu item 77 starts a chooser whose send intent carries the new post's text.
		shadowOf(share).clickMenuItem(77);
		until(() -> (chooser[0] = shadowOf(share).getNextStartedActivity()) != null);
		send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("See you at the stage", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
