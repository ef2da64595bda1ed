/*
 * Robolectric tests for ads on a tall screen. A banner under the Speakers module opens its
 * website. The launcher's full-screen ad starts only once, closes when its countdown runs out, and
 * when tapped opens its link and closes. Robolectric only records the intents a screen starts, so
 * each test builds a recorded intent as a fresh BaseActivity to reach the next screen.
 */
package com.melvovio.app.modules.ad;

import static com.melvovio.app.AppRun.nextStarted;
import static com.melvovio.app.AppRun.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.melvovio.app.AppRun;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 8: a banner under module screens; a full-screen ad that closes after its time or opens its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdsTest {
	/**
	 * As a ClassRule, one server runs around the whole class, so both tests share it instead of
	 * getting one each.
	 */
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void bannerUnderAModuleScreenOpensItsWebsite() throws Exception {
		Launcher home = AppRun.home();
		tapRow(home, "Speakers");
		// The intent recorded by the row tap becomes the Speakers screen, a BaseActivity that
		// hosts the module.
		BaseActivity speakers = Robolectric.buildActivity(BaseActivity.class, nextStarted(home)).setup().get();
		// Runs the work posted to the main looper, so the banner is in place before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		View banner = ((android.view.ViewGroup) speakers.findViewById(R.id.ads)).getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		// Pops the intent the banner click recorded. A click that started nothing would leave it
		// null, and the next assert would fail with a NullPointerException.
		Intent web = shadowOf(speakers).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://acme.example", web.getDataString());
	}

	@Test
	public void fullScreenAdShowsOncePerSessionClosesAfterItsTimeAndOpensItsLink() throws Exception {
		Launcher home = AppRun.home();
		AdHelper.showAds(home, "/10");
		home.showFullScreenAd();
		Intent adIntent = nextStarted(home);
		// The started intent names its target screen in "clazz" and carries the ad's id in "adid".
		assertEquals(Navigation.FULL_SCREEN_AD, adIntent.getStringExtra("clazz"));
		assertEquals("2", adIntent.getStringExtra("adid"));
		// A second request in the same session must start nothing.
		home.showFullScreenAd();
		assertNull(shadowOf(home).getNextStartedActivity());

		// The countdown bar runs the ad's time, then the ad closes. (Under Robolectric the animator
		// ends on its first frame, so the 5 s themselves are not checked.)
		BaseActivity ad = Robolectric.buildActivity(BaseActivity.class, adIntent).create().start().resume().get();
		assertFalse(ad.isFinishing());
		assertEquals(500, ((ProgressBar) ad.findViewById(R.id.progressBar)).getMax());
		// Advancing the looper clock past the ad's time lets the countdown's end run, and that
		// closes the ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(ad.isFinishing());

		// A new, unfinished ad built from the same intent tests the tap path, which opens the link
		// and finishes the ad.
		ad = Robolectric.buildActivity(BaseActivity.class, adIntent).create().start().resume().get();
		assertFalse(ad.isFinishing());
		ad.findViewById(R.id.imageView).performClick();
		assertEquals("https://ledger.example", shadowOf(ad).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
	}
}
