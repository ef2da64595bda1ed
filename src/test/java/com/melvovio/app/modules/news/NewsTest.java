/*
 * Checks the news grid and the social news feed against a StandInServer whose sample data gets one
 * extra Instagram post before the tests run. Each test opens a screen from its home tile, waits
 * for the list to load and checks the order of the texts. It then opens items and checks their
 * intent extras and detail text.
 */
package com.melvovio.app.modules.news;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Jobs 21 and 22: the news grid with its item, the social news feed with its source filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewsTest {
	/**
	 * The added socialposts entry gives the feed a third source and a post to open, and Gson's
	 * parser accepts its single-quoted keys because JsonParser reads leniently.
	 */
	@ClassRule
	public static StandInServer server = new StandInServer(StandInServer.sample(data -> data.getAsJsonObject("server").getAsJsonArray("socialposts").add(new JsonParser().parse(
			"{id:'ig-1',postid:'ig_5',eventid:'5001',source:'instagram',text:'Sunrise at the venue',timestampcreated:'2017-11-14 06:00:00',url:'',username:'summitgram',imageurl:''}"))));

	@Test
	public void newsGridShowsTheNewestAsHeaderAndOpensAnItem() throws Exception {
		Activity news = show(tapAndGetNext(start(), "News"));
		List<String> texts = until(() -> texts(news).contains("Welcome to the summit") ? texts(news) : null);
		// The newest item leads as the header, so its title must come before the older Welcome to
		// the summit.
		assertTrue(texts.toString(), texts.indexOf("Keynote speaker announced") < texts.indexOf("Welcome to the summit"));
		Intent item = tapAndGetNext(news, "Keynote speaker announced");
		assertEquals(Navigation.NEWS_DETAIL, item.getStringExtra("clazz"));
		// The item id travels as a string extra, "2" for the header item.
		assertEquals("2", item.getStringExtra("id"));
		assertTrue(texts(show(item)).toString().contains("Sam Speaker opens the summit."));
		// a grid cell below the header opens its own item
		item = tapAndGetNext(news, "Welcome to the summit");
		// A cell below the header carries its own id, "1", not the header's.
		assertEquals("1", item.getStringExtra("id"));
	}

	@Test
	public void socialFeedListsFiltersAndOpensASource() throws Exception {
		Activity feed = show(tapAndGetNext(start(), "Social news"));
		List<String> texts = until(() -> texts(feed).contains("Welcome to the summit") ? texts(feed) : null);
		// newest first over all sources: tweet, facebook post, news
		int tweet = texts.indexOf("Live from #samplesummit"), post = texts.indexOf("Doors open at 8!"), news = texts.indexOf("Keynote speaker announced");
		// Each row's username sits two texts before its post text, so the entry at tweet minus 2
		// must be fintechfan; tweet >= 0 is checked first, so a missing tweet fails without
		// reaching get(-3).
		assertTrue(texts.toString(), tweet >= 0 && tweet < post && post < news && texts.get(tweet - 2).equals("fintechfan"));
		texts = texts(show(tapAndGetNext(feed, "Sunrise at the venue")));
		assertTrue(texts.toString(), texts.contains("summitgram") && texts.contains("Sunrise at the venue"));
		// three sources: the filter; twitter switched off hides the tweet only
		shadowOf(feed).clickMenuItem(2011);
		// The toggle_twitter view is only clicked after menu item 2011, so the test depends on
		// that item making it reachable.
		feed.findViewById(R.id.toggle_twitter).performClick();
		// The check is inverted here: null while the tweet still shows, and the texts once it is
		// gone.
		texts = until(() -> texts(feed).contains("Live from #samplesummit") ? null : texts(feed));
		assertTrue(texts.toString(), texts.contains("Doors open at 8!") && texts.contains("Welcome to the summit"));
		Intent item = tapAndGetNext(feed, "Doors open at 8!");
		// The facebook post opens with NewsType FACEBOOK as a serializable extra, and its detail
		// shows Sample Bank beside the post text.
		assertEquals(NewsDetailFragment.NewsType.FACEBOOK, item.getSerializableExtra("newsType"));
		texts = texts(show(item));
		assertTrue(texts.toString(), texts.contains("Sample Bank") && texts.contains("Doors open at 8!"));
	}
}
