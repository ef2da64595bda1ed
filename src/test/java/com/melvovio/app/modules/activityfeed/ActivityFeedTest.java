/*
 * Robolectric tests drive the activity feed from app start to its screens. Each test calls
 * openFeed, which syncs through Splash and UpdateService, opens Launcher, rewrites the event's
 * feed flags in the database, optionally logs in, and starts the feed through launcher "17". Tests
 * find views by walking the view tree (collect, row, first), act with item clicks, menu items and
 * button taps, and check what opened through nextStarted. Background work is awaited with bounded
 * loops of idle, so a test ends in an assertion error rather than hanging. The database and the
 * base_api_url system property are shared by all tests.
 */
package com.melvovio.app.modules.activityfeed;

import static com.melvovio.app.AppRun.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Jobs 26-30: the first activity feed (module 94), opened from its home-screen tile (launcher 17). */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
    /**
     * As a JUnit class rule, one instance is started before the first test of the class and
     * stopped after the last, so every test runs against the same server.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * One polling step: runs every task already queued on the main looper, then sleeps 50 ms so
     * background threads can post more work. Callers repeat it up to a bound; 400 steps means at
     * least 20 s of sleeping.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    /** Runs the main looper until the screen shows the text, or fails after 20 s; returns the visible texts. */
    static List<String> waitFor(Activity activity, String text) throws InterruptedException {
        // The list is cleared on each pass, so the returned texts, or those in the error message,
        // are only what the last pass saw; 400 passes of idle give the 20 s limit.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            idle();
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
            if (texts.contains(text)) return texts;
        }
        throw new AssertionError(text + " not in " + texts);
    }

    /**
     * Depth-first, pre-order walk: a view that is not VISIBLE is skipped along with its whole
     * subtree, and empty TextViews are left out. Texts come out in child order, which is why tests
     * compare indexOf positions to check display order.
     */
    static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        // The instanceof check is part of the loop condition, so a leaf view ends the loop before
        // any cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** The list row (a direct child of the list) that shows the text. */
    static View row(ListView list, String text) {
        // Only laid-out children are scanned, so a row scrolled off screen is not found here; the
        // String overload of click handles that case.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Maps the row view back to its adapter position and fires the item click with that position
     * and its id, which reaches the list's item click listener.
     */
    static void click(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps the post with the text, also when it is scrolled off screen. */
    static void click(ListView list, String text) {
        // Scans adapter items rather than views and matches a TCObject's "text" field, so a post
        // with no view yet still matches; the view argument is null because none exists. Items
        // that are not TCObjects never match.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof TCObject && text.equals(((TCObject) item).get("text"))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Depth-first search that returns v itself if it has the type, else the first match among its
     * descendants, or null when there is none.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Reads, through the drawable's Robolectric shadow, the resource id it was created from, so
     * tests can compare it with R.drawable ids for like icons and medals.
     */
    static int resId(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Syncs the app through Splash, then does what the "Activity feed" tile does. */
    static ActivityController<BaseActivity> openFeed(boolean loggedIn, boolean featuresOff) throws Exception {
        // setup takes Splash through create, start and resume; Robolectric only records the
        // service Splash starts, so the test builds UpdateService from that intent and runs
        // startCommand itself.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        // the home screen opens only after the sync has ended (the database is kept from earlier tests,
        // so Splash does not wait for it)
        for (int i = 0; i < 600 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().noneMatch(b -> b.hasExtra("startnext")); i++) idle();
        // Launcher is built from the intent Splash started.
        Launcher launcher = Robolectric.buildActivity(Launcher.class, nextStarted(splash)).setup().get();
        // the event's activityfeedsettings (the database is kept from earlier tests)
        ContentValues settings = new ContentValues();
        // All four flags get the same value, "1" when featuresOff and "0" otherwise, and are
        // written for event 5001 on every call, so no test inherits another's settings.
        for (String key : new String[]{"disable_leaderboard", "disable_socialfeeds", "disable_likes", "disable_comments"}) settings.put(key, featuresOff ? "1" : "0");
        DB.update("activityfeedsettings", settings, "eventid = ?", new String[]{"5001"});
        // Login runs through UserModule's own request and response handling with fixed demo
        // credentials, and handleResponse must return true.
        if (loggedIn) assertTrue(UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, "demo@example.com", "demo1234")));
        // Opens launcher "17" as the tile would; the feed is built from the intent this starts,
        // and the method returns only once a known post is on screen.
        LauncherUtil.open(launcher, "17");
        ActivityController<BaseActivity> feed = Robolectric.buildActivity(BaseActivity.class, nextStarted(launcher)).setup();
        waitFor(feed.get(), "Ready for the keynote!");
        return feed;
    }

    /** Opens what the activity started (a BaseActivity screen), types the text and sends it with the "post" menu item. */
    static BaseActivity writePost(Activity from, String text) throws Exception {
        // The started intent's "clazz" extra must name the add-post screen. Only the text is
        // filled here; sending is left to the caller so a test can first send against a failing
        // server.
        Intent intent = nextStarted(from);
        assertEquals(Navigation.ACTIVITY_ADD_POST, intent.getStringExtra("clazz"));
        BaseActivity add = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.text)).setText(text);
        return add;
    }

    static void send(BaseActivity add) throws InterruptedException {
        // Menu item 31 sends; the screen finishing within 400 steps is taken as the post having
        // gone through.
        shadowOf(add).clickMenuItem(31);
        for (int i = 0; i < 400 && !add.isFinishing(); i++) idle();
        assertTrue(add.isFinishing());
    }

    @Test
    public void browseTheFeedAndOpenSocialPostsAtTheirSource() throws Exception {
        // Logged out, with ranking, social posts, likes and comments all on.
        BaseActivity feed = openFeed(false, false).get();
        // The social post is expected last of the four checked texts, so waiting for it gives the
        // order checks a loaded list.
        List<String> texts = waitFor(feed, "Live from #samplesummit");
        // newest first, native and social posts together, with their authors; the session's post is not in the event feed
        assertTrue(texts.toString(), texts.indexOf("Alex Attendee") < texts.indexOf("Ready for the keynote!")
                && texts.indexOf("Ready for the keynote!") < texts.indexOf("fintechfan")
                && texts.indexOf("fintechfan") < texts.indexOf("Live from #samplesummit"));
        // Posts of the session feed must be absent from the event feed.
        assertFalse(texts.contains("Slides please?") || texts.contains("Me too"));
        assertTrue(texts.containsAll(List.of("Activity feed", "Leaderboard", "Comment")));

        ListView list = first(feed.findViewById(R.id.pager), ActivityFeedView.class);
        // A social post opens no in-app screen: the next started intent carries the post's source
        // page as its data URI.
        click(list, "Live from #samplesummit");
        assertEquals(Uri.parse("https://twitter.com/fintechfan/status/930000000001"), nextStarted(feed).getData());
        click(list, "Doors open at 8!");
        assertEquals(Uri.parse("https://www.facebook.com/samplebank/posts/77"), nextStarted(feed).getData());

        // the feed of one session, as a session page embeds it
        ActivityFeedView session = new ActivityFeedView(feed, "5001", "601", null);
        feed.setContentView(session);
        // The view is outside any activity lifecycle, so onResume is called by hand to start its
        // loading.
        session.onResume();
        texts = waitFor(feed, "Slides please?");
        assertTrue(texts.contains("Émile Roe"));
        assertFalse(texts.contains("Ready for the keynote!") || texts.contains("Live from #samplesummit"));
    }

    @Test
    public void writeAPostWithAPhoto() throws Exception {
        // The controller is kept so the feed can be paused and resumed later to reload.
        ActivityController<BaseActivity> feedController = openFeed(true, false);
        BaseActivity feed = feedController.get();
        // Menu item 2016 starts the add-post screen, which writePost checks through the intent's
        // "clazz".
        shadowOf(feed).clickMenuItem(2016);
        BaseActivity add = writePost(feed, "Photo from the expo hall");

        // Both permissions are granted before the picture button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.takePicture).performClick();
        // Item 0 of the chooser is the camera, as the ACTION_IMAGE_CAPTURE check below confirms.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its picture where the provider URI points
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI is mapped to a file under "images/" in external storage by its last path
        // segment; an 80×60 PNG written there plays the camera, then RESULT_OK is delivered so the
        // screen loads and shows it.
        File picture = new File(Environment.getExternalStorageDirectory(), "images/" + out.getLastPathSegment());
        try (FileOutputStream o = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.image).getVisibility());
        send(add);

        // Pausing and resuming reloads the feed, and the new post must appear above the older one
        // with the logged-in user as author.
        feedController.pause().resume();
        List<String> texts = waitFor(feed, "Photo from the expo hall");
        assertTrue(texts.indexOf("Dana Demo") < texts.indexOf("Ready for the keynote!"));
        // The stored row must be of type "picture" with a url containing "/files/", the uploaded
        // picture's path.
        TCObject post = DB.getFirstObject("posts", "text", "Photo from the expo hall");
        assertEquals("picture", post.get("type"));
        assertTrue(post.get("url"), post.get("url").contains("/files/"));

        // sharing a picture post sends the cached picture with the text, from the feed and from the detail
        File cached = new File(new FastImageLoader(feed).getPath(post.get("url")));
        for (int i = 0; i < 400 && !cached.exists(); i++) idle();
        ListView list = first(feed.findViewById(R.id.pager), ActivityFeedView.class);
        row(list, "Photo from the expo hall").findViewById(R.id.share).performClick();
        Intent share = nextStarted(feed);
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(list, "Photo from the expo hall");
        BaseActivity detail = Robolectric.buildActivity(BaseActivity.class, nextStarted(feed)).setup().get();
        waitFor(detail, "Photo from the expo hall");
        // listFiles and delete only succeed if the feed's share created this folder; removing it
        // makes the detail share work without any earlier copy.
        File copies = new File(Environment.getExternalStorageDirectory(), "Melvovio");
        for (File f : copies.listFiles()) f.delete();
        assertTrue(copies.delete());
        detail.findViewById(R.id.share).performClick();
        share = nextStarted(detail);
        assertEquals("image/*", share.getType());
        assertEquals("Photo from the expo hall", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void likeUnlikeAndShare() throws Exception {
        BaseActivity feed = openFeed(true, false).get();
        ListView list = first(feed.findViewById(R.id.pager), ActivityFeedView.class);
        // The starting count is read from the row rather than fixed, because likes stay in the
        // database between tests.
        int likes = Integer.parseInt(((TextView) row(list, "Ready for the keynote!").findViewById(R.id.likesTxt)).getText().toString());

        // Two rounds: like, then unlike. With a starting count of 3 the rounds expect 3→4 with the
        // liked icon, then 4→3 with the plain icon.
        for (int expected : new int[]{likes + 1, likes}) {
            row(list, "Ready for the keynote!").findViewById(R.id.likes).performClick();
            // waitFor matches the number anywhere on screen, so the row is found again and polled
            // up to 100 more steps until its own count matches; it is looked up on each step
            // because the list may rebind its rows.
            waitFor(feed, String.valueOf(expected));
            View row = row(list, "Ready for the keynote!");
            for (int i = 0; i < 100 && !((TextView) row.findViewById(R.id.likesTxt)).getText().toString().equals(String.valueOf(expected)); i++) {
                idle();
                row = row(list, "Ready for the keynote!");
            }
            assertEquals(String.valueOf(expected), ((TextView) row.findViewById(R.id.likesTxt)).getText().toString());
            assertEquals(expected > likes ? R.drawable.liked : R.drawable.likes, resId((ImageView) row.findViewById(R.id.likes)));
        }

        row(list, "Ready for the keynote!").findViewById(R.id.share).performClick();
        Intent share = nextStarted(feed);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Ready for the keynote!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void postDetailWithRepliesAndANewReply() throws Exception {
        BaseActivity feed = openFeed(true, false).get();
        ListView list = first(feed.findViewById(R.id.pager), ActivityFeedView.class);
        click(list, "Ready for the keynote!");
        Intent intent = nextStarted(feed);
        assertEquals(Navigation.ACTIVITY_DETAIL, intent.getStringExtra("clazz"));
        ActivityController<BaseActivity> detailController = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        BaseActivity detail = detailController.get();
        List<String> texts = waitFor(detail, "Me too");
        assertTrue(texts.toString(), texts.containsAll(List.of("Ready for the keynote!", "Alex Attendee", "Max Moderator")));

        // like in the header: count and icon change at once, unlike reverts them
        TextView count = detail.findViewById(R.id.likesTxt);
        int likes = Integer.parseInt(count.getText().toString());
        for (int expected : new int[]{likes + 1, likes}) {
            detail.findViewById(R.id.likes).performClick();
            // Polls up to 400 steps for the header count to reach the expected value.
            for (int i = 0; i < 400 && !count.getText().toString().equals(String.valueOf(expected)); i++) idle();
            assertEquals(String.valueOf(expected), count.getText().toString());
            assertEquals(expected > likes ? R.drawable.liked : R.drawable.likes, resId(detail.findViewById(R.id.likes)));
        }

        // The replies list sits in contentbox1; its "Comment" row opens the reply writer.
        ListView replies = first(detail.findViewById(R.id.contentbox1), ActivityFeedView.class);
        click(replies, row(replies, "Comment"));
        BaseActivity add = writePost(detail, "Great keynote");
        // without the server the reply fails: a toast, and the screen stays to send again
        String base = System.getProperty("base_api_url");
        // Binding port 0 yields a free port; the socket closes when the try ends, so nothing
        // listens there and the reply request fails.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("base_api_url", "http://localhost:" + deadPort + "/");
        shadowOf(add).clickMenuItem(31);
        // base_api_url is put back once a toast shows (or after 400 steps), before asserting, so
        // the later send and later tests reach the server again.
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) idle();
        System.setProperty("base_api_url", base);
        // The toast must be the localized "something wrong" text, with R.string.somethingwrong as
        // fallback.
        assertEquals(Localization.getStringByName(add, "general_alert_message_something_wrong", R.string.somethingwrong), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The second send reaches the server and must finish the screen.
        send(add);
        detailController.pause().resume();
        texts = waitFor(detail, "Great keynote");
        // The new reply is listed above the older one and stored with parentpostid "1", the
        // detail's post, which the detail link in the last test also carries as detailId:1.
        assertTrue(texts.indexOf("Great keynote") < texts.indexOf("Me too"));
        assertEquals("1", DB.getFirstObject("posts", "text", "Great keynote").get("parentpostid"));
    }

    @Test
    public void pointsRankingTab() throws Exception {
        BaseActivity feed = openFeed(false, false).get();
        ViewPager pager = feed.findViewById(R.id.pager);
        // Switches to the second page without animation; the board is the list found by
        // android.R.id.list inside the pager.
        pager.setCurrentItem(1, false);
        ListView board = pager.findViewById(android.R.id.list);
        // Waits until the board has an adapter and at least three laid-out rows.
        for (int i = 0; i < 400 && (board.getAdapter() == null || board.getChildCount() < 3); i++) idle();
        assertTrue(board.getChildCount() >= 3);
        int[] medals = {R.drawable.leaderboard_gold, R.drawable.leaderboard_silver, R.drawable.leaderboard_bronze};
        // last starts at MAX_VALUE so the first score passes. Non-digits are stripped, so "1250
        // pts" gives 1250; each score must be positive and not above the one before: 120, 95, 95
        // passes, 95, 120 fails.
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            View row = board.getChildAt(i);
            assertEquals(medals[i], resId((ImageView) row.findViewById(R.id.leaderboardicon)));
            String score = ((TextView) row.findViewById(R.id.sub1)).getText().toString();
            assertTrue(score, score.endsWith("pts"));
            int points = Integer.parseInt(score.replaceAll("\\D", ""));
            assertTrue(points > 0 && points <= last);
            last = points;
        }
        List<String> texts = new ArrayList<>();
        collect(board, texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("Alex Attendee", "Max Moderator", "Émile Roe")));

        // Tapping the top row opens the attendee detail for that row's item id.
        click(board, board.getChildAt(0));
        Intent attendee = nextStarted(feed);
        assertEquals(Navigation.ATTENDEE_DETAIL, attendee.getStringExtra("clazz"));
        assertEquals(((TCListObject) board.getItemAtPosition(0)).getId(), attendee.getStringExtra("id"));
    }

    @Test
    public void eventSettingsTurnOffRankingSocialPostsLikesAndComments() throws Exception {
        BaseActivity feed = openFeed(true, true).get();
        // With the flags on, the tab strip is gone and the pager keeps a single page, the feed.
        assertEquals(View.GONE, feed.findViewById(R.id.tabscontainer).getVisibility());
        assertEquals(1, ((ViewPager) feed.findViewById(R.id.pager)).getAdapter().getCount());
        List<String> texts = waitFor(feed, "Ready for the keynote!");
        assertFalse(texts.toString(), texts.contains("Live from #samplesummit") || texts.contains("Comment"));
        View row = row(first(feed.findViewById(R.id.pager), ActivityFeedView.class), "Ready for the keynote!");
        // Every one of the four like and comment views in the row must be GONE.
        for (int id : new int[]{R.id.likes, R.id.likesTxt, R.id.comments, R.id.commentsTxt}) assertEquals(View.GONE, row.findViewById(id).getVisibility());
    }

    @Test
    public void loggedOutUserIsSentToLoginAndBackToTheFeed() throws Exception {
        BaseActivity feed = openFeed(false, false).get();
        ListView list = first(feed.findViewById(R.id.pager), ActivityFeedView.class);
        // Logged out, a like tap starts Login instead of liking, and so does the Comment row.
        row(list, "Ready for the keynote!").findViewById(R.id.likes).performClick();
        Intent login = nextStarted(feed);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        click(list, row(list, "Comment"));
        assertEquals(Login.class.getName(), nextStarted(feed).getComponent().getClassName());

        // Login answers 415: the feed hands its deep link to the home screen and closes
        shadowOf(feed).receiveResult(login, 415, null);
        // The feed passes Login's code on as its own result and closes, with a "linktomodule" deep
        // link to launcher "17".
        assertTrue(feed.isFinishing());
        assertEquals(415, shadowOf(feed).getResultCode());
        assertEquals("/launcherId:17", shadowOf(feed).getResultIntent().getStringExtra("linktomodule"));

        // from a post's detail, Login's 415 comes back with a link to that post
        list = first((feed = openFeed(false, false).get()).findViewById(R.id.pager), ActivityFeedView.class);
        click(list, "Ready for the keynote!");
        BaseActivity detail = Robolectric.buildActivity(BaseActivity.class, nextStarted(feed)).setup().get();
        waitFor(detail, "Me too");
        detail.findViewById(R.id.likes).performClick();
        Intent detailLogin = nextStarted(detail);
        assertEquals(Login.class.getName(), detailLogin.getComponent().getClassName());
        shadowOf(detail).receiveResult(detailLogin, 415, null);
        assertTrue(detail.isFinishing());
        // From the detail, the deep link adds "/detailId:1", the opened post's id.
        assertEquals("/launcherId:17/detailId:1", shadowOf(detail).getResultIntent().getStringExtra("linktomodule"));
    }
}
