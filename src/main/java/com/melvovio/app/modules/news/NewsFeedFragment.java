/*
 * Shows one merged, newest-first feed of news, Facebook, Twitter and Instagram items for the
 * current event, with a slide-down panel that hides or shows each source. On first creation
 * onActivityCreated counts which sources the event has, then starts NewsFeedThread, which requests
 * the combined feed off the UI thread, parses and sorts it, and posts it back to become items and
 * a new FeedAdapter. The filter toggles and FeedAdapter share the show flags: each toggle flips
 * its flag and installs a fresh adapter over the same items, and getView reads the flags for every
 * row. A tapped row opens the detail screen with the item serialized as JSON.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedFragment extends BaseListFragment {
	/**
	 * Sorted feed currently on screen; replaced as a whole on the UI thread when a load finishes,
	 * and reused by every adapter the filter toggles create.
	 */
	private ArrayList<FeedObject> items = new ArrayList<FeedObject>();
	private String type;
	/**
	 * Passed to User.getLanguage to choose the request's lang parameter.
	 */
	private String typeid;
	/**
	 * Root view, kept across onCreateView calls so a recreated view hierarchy reuses the
	 * already-filled list instead of reloading.
	 */
	private View v;
	/**
	 * Set once an existing root view is reused; onActivityCreated then skips the load and listener
	 * setup, which already ran for that view.
	 */
	private boolean retained;
	/**
	 * What the user wants visible; FeedAdapter.getView reads these for every row. A source the
	 * event lacks is forced to false when the filter panel is first built.
	 */
	private boolean showNews = true, showFacebook = true, showTwitter = true,
			showInstagram = true;
	private View filter;
	/**
	 * Which sources the event actually has, filled in onActivityCreated from the module table and
	 * the event's social row.
	 */
	private boolean enableNews, enableFacebook, enableInstagram, enableTwitter;
	/**
	 * Count of enabled sources; the filter menu item is only added when it is above one.
	 */
	private short nEnabledModules = 0;
	private MenuItem filter_menu_item;
	/**
	 * True while the filter panel is slid into view; flipped by every onOptionsItemSelected call.
	 */
	boolean isFilterVisible = false;

	@Override
	public void onResume() {
		super.onResume();
		// Logs a page view under the launcherid argument, or null when the arguments lack that
		// key.
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments()
				.getString("launcherid", null));
	}

	public static NewsFeedFragment newInstance(String type, String typeid) {
		NewsFeedFragment fr = new NewsFeedFragment();
		fr.type = type;
		fr.typeid = typeid;
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Check.inflateView(v))
			v = inflater.inflate(R.layout.listview, container, false);
		else {
			// A view returned before is detached from its old parent first, because a View can
			// belong to only one parent and adding it again would throw.
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}

		setHasOptionsMenu(true);

		return v;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (nEnabledModules > 1) {
			// onOptionsItemSelected does not test the id, so any selected item toggles the filter
			// panel.
			filter_menu_item = menu.add(0, 2011, 0, "Filter");
			filter_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// Icon tinted with the navigationColor layout value.
			filter_menu_item.setIcon(UI.getColorOverlay(getActivity(),
					R.drawable.feed_selection,
					LO.getLo("navigationColor")));
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String eventid = Event.getInstance().getId();
		// News counts when the event has the news module; each social source counts when the
		// event's social row holds its key.
		enableNews = ModuleUtil.hasModule(ModuleUtil.TABLE_NEWS, eventid);
		TCObject social = DB.getFirstObject("social", "eventid",
				eventid);
		enableFacebook = social.has("facebookid");
		enableTwitter = social.has("twittersearchurl");
		enableInstagram = social.has("instagramsearchurl");
		// Reset before counting so a repeated call does not add on top; e.g. news plus Twitter
		// gives 2, which enables the filter menu.
		nEnabledModules = 0;
		if (enableNews)
			nEnabledModules++;
		if (enableFacebook)
			nEnabledModules++;
		if (enableTwitter)
			nEnabledModules++;
		if (enableInstagram)
			nEnabledModules++;

		if (!retained) {
			View loading = v.findViewById(R.id.loading_bar);
			// Starts a load only when the bar is absent or hidden, i.e. no load appears to be
			// running. The bar is shown only while the list still has no adapter.
			if (loading == null || loading.getVisibility() == View.GONE) {
				new NewsFeedThread().start();
				if (getListAdapter() == null && loading != null)
					v.findViewById(R.id.loading_bar).setVisibility(
							View.VISIBLE);
			}

			// Any scroll state change while the panel is open routes through
			// onOptionsItemSelected, which slides the panel away again.
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (isFilterVisible)
						onOptionsItemSelected(filter_menu_item);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The panel is inflated and wired only on the first call and kept in filter; later calls
		// just slide it.
		if (filter == null) {
			LinearLayout abovelist = (LinearLayout) getActivity().findViewById(
					R.id.abovelist);
			abovelist.setVisibility(View.INVISIBLE);
			filter = getLayoutInflater(getActivity().getIntent().getExtras())
					.inflate(R.layout.feed_filter, null);
			abovelist.addView(filter);
			abovelist.setVisibility(View.VISIBLE);
			// Starts shifted up by its own height so the toggle below can slide it down to zero.
			filter.setTranslationY(-(filter.getHeight()));

			// A source the event lacks loses its toggle and its flag is cleared, so rows of that
			// source stay hidden.
			if (!enableNews) {
				filter.findViewById(R.id.toggle_news).setVisibility(View.GONE);
				showNews = false;
			}
			if (!enableFacebook) {
				filter.findViewById(R.id.toggle_facebook).setVisibility(
						View.GONE);
				showFacebook = false;
			}
			if (!enableInstagram) {
				filter.findViewById(R.id.toggle_instagram).setVisibility(
						View.GONE);
				showInstagram = false;
			}
			if (!enableTwitter) {
				filter.findViewById(R.id.toggle_twitter)
						.setVisibility(View.GONE);
				showTwitter = false;
			}

			// Each toggle flips its flag, swaps the icon between on and off, and sets a new
			// adapter over the same items so every row is drawn again with the new flags.
			filter.findViewById(R.id.toggle_news).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							showNews = !showNews;
							if (showNews)
								((ImageView) v)
										.setImageResource(R.drawable.feed_news_on);
							else
								((ImageView) v)
										.setImageResource(R.drawable.feed_news);
							setListAdapter(new FeedAdapter(getActivity(), items));
						}
					});
			filter.findViewById(R.id.toggle_facebook).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							showFacebook = !showFacebook;
							if (showFacebook)
								((ImageView) v)
										.setImageResource(R.drawable.feed_facebook_on);
							else
								((ImageView) v)
										.setImageResource(R.drawable.feed_facebook);
							setListAdapter(new FeedAdapter(getActivity(), items));
						}
					});
			filter.findViewById(R.id.toggle_instagram).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							showInstagram = !showInstagram;
							if (showInstagram)
								((ImageView) v)
										.setImageResource(R.drawable.feed_instagram_on);
							else
								((ImageView) v)
										.setImageResource(R.drawable.feed_instagram);
							setListAdapter(new FeedAdapter(getActivity(), items));
						}
					});
			filter.findViewById(R.id.toggle_twitter).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							showTwitter = !showTwitter;
							if (showTwitter)
								((ImageView) v)
										.setImageResource(R.drawable.feed_twitter_on);
							else
								((ImageView) v)
										.setImageResource(R.drawable.feed_twitter);
							setListAdapter(new FeedAdapter(getActivity(), items));
						}
					});
		}

		// Slides up out of view by its height, or back down to its resting place.
		if (isFilterVisible) {
			filter.animate().translationY(-(filter.getHeight()));
			isFilterVisible = false;
		} else {
			filter.animate().translationY(0);
			isFilterVisible = true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		// The extras carry the id and the whole item as JSON.
		if (o instanceof FeedObject) {
			FeedObject fo = (FeedObject) o;
			Intent intent = new Intent();
			intent.putExtra("id", fo.id);
			intent.putExtra("feedObject", fo.toJson());

			// Twitter, Facebook and news items pass their type; Instagram
			// items pass none
			if (fo.source.equals("twitter"))
				intent.putExtra("newsType", NewsDetailFragment.NewsType.TWITTER);
			else if (fo.source.equals("facebook"))
				intent.putExtra("newsType", NewsDetailFragment.NewsType.FACEBOOK);
			else if (fo.source.equals("instagram"))
				;
			else if (fo.source.equals("news"))
				intent.putExtra("newsType", NewsDetailFragment.NewsType.NEWS);

			Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL,
					Localization.getStringByName(getActivity(),
							"news_title_detail", R.string.detail));

		}
	}

	/**
	 * Builds every row fresh from cell_news_feed, ignoring convertView; one FastImageLoader per
	 * adapter loads author and content images.
	 */
	private class FeedAdapter extends ArrayAdapter<FeedObject> {
		private FastImageLoader fil;

		public FeedAdapter(Context context, List<FeedObject> objects) {
			super(context, 0, objects);
			fil = new FastImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = LayoutInflater.from(getContext()).inflate(
					R.layout.cell_news_feed, parent, false);
			final FeedObject o = getItem(position);

			// Items of hidden sources are shown as an empty view
			if (o.source.equals("news") && !showNews)
				row = new View(getContext());
			else if (o.source.equals("twitter") && !showTwitter)
				row = new View(getContext());
			else if (o.source.equals("facebook") && !showFacebook)
				row = new View(getContext());
			else if (o.source.equals("instagram") && !showInstagram)
				row = new View(getContext());
			else {
				// Author icon gets a white background and no border.
				RoundedImageView icon = (RoundedImageView) row
						.findViewById(R.id.icon);
				icon.setBorderWidth(0);
				icon.setBackgroundColor(Color.parseColor("#ffffff"));
				icon.setInnerColor(Color.parseColor("#ffffff"));
				icon.setColor(Color.parseColor("#ffffff"));

				TextView name = (TextView) row.findViewById(R.id.name);
				TextView text = (TextView) row.findViewById(R.id.text);
				ImageView image = (ImageView) row.findViewById(R.id.image);
				ImageView imageType = (ImageView) row
						.findViewById(R.id.imagetype);
				TextView time = (TextView) row.findViewById(R.id.time);

				// Source badge, with the news icon for any unknown source.
				if (o.source.equals("news"))
					imageType.setImageResource(R.drawable.feed_news);
				else if (o.source.equals("twitter"))
					imageType.setImageResource(R.drawable.feed_twitter);
				else if (o.source.equals("facebook"))
					imageType.setImageResource(R.drawable.feed_facebook);
				else if (o.source.equals("instagram"))
					imageType.setImageResource(R.drawable.feed_instagram);
				else
					imageType.setImageResource(R.drawable.feed_news);

				icon.setImageDrawable(null);
				// Empty or the literal text null hides the icon. Facebook URLs are switched to
				// https and written back into the item, so later calls see the rewritten URL; the
				// author image is requested at 80 by 80.
				if (o.authorImage.isEmpty() || o.authorImage.equals("null"))
					icon.setVisibility(View.GONE);
				else {
					icon.setVisibility(View.VISIBLE);
					o.authorImage = o.source.equals("facebook") ? o.authorImage
							.replace("http://", "https://") : o.authorImage;
					fil.DisplayImage(o.authorImage, icon, 80, 80);
				}

				int height = image.getLayoutParams().height;
				int width = image.getLayoutParams().width;
				// Same rule for the content image, which is loaded at the size taken from the
				// image view's layout params.
				if (o.imageurl.isEmpty() || o.imageurl.equals("null"))
					image.setVisibility(View.GONE);
				else {
					image.setVisibility(View.VISIBLE);
					o.imageurl = o.source.equals("facebook") ? o.imageurl
							.replace("http://", "https://") : o.imageurl;
					if (o.source.equals("facebook")) {
						Log.v("FRD_IMG", o.content);
						Log.v("FRD_IMG", o.imageurl);
					}
					fil.DisplayImage(o.imageurl, image, image.getLayoutParams().height, image.getLayoutParams().width);
				}

				// News rows show title as name and content as text; Twitter and Facebook rows show
				// author and content; any other source shows author and title. An author of
				// literal text null hides the name.
				if (o.source.equals("news")) {
					text.setText(o.content);
					name.setText(o.title);
				} else {
					if (o.authorName.equals("null"))
						name.setVisibility(View.GONE);
					else
						name.setText(o.authorName);

					if (o.source.equals("twitter")
							|| o.source.equals("facebook")) {
						text.setText(o.content);
					} else {
						text.setText(o.title);
					}
				}

				// Item dates are read as GMT in yyyy-MM-dd HH:mm:ss; if parsing fails, parsed
				// keeps the current time from new Date().
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

				Date parsed = new Date();
				try {
					parsed = dateFormat.parse(o.date);
				} catch (Exception e) {
					e.printStackTrace();
				}

				time.setText(Dateparser.getTimeAgo_DEPRECATED(parsed.getTime(),
						getContext()));

			}

			return row;
		}
	}

	/**
	 * Newest first, because the arguments are swapped in compareTo. Plain string order works as
	 * time order since the fixed-width format runs from year down to second, so a later timestamp
	 * compares greater at its first differing digit.
	 */
	public class CustomComparator implements Comparator<FeedObject> {
		@Override
		public int compare(FeedObject o1, FeedObject o2) {
			return o2.date.compareTo(o1.date);
		}
	}

	private class NewsFeedThread extends Thread {

		@Override
		public void run() {
			super.run();

			// Sends the event id and a language chosen from typeid to getNews/complete; the
			// request runs here, off the UI thread.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eventid", Event.getInstance()
					.getId()));
			params.add(new BasicNameValuePair("lang", User.getLanguage(
					getContext(), typeid)));

			String response = Internet.request(
					"getNews/complete", params, getActivity(), false);

			// The list is filled here and handed over on the UI thread, so on a bad response it
			// keeps the items parsed so far, or stays empty.
			final ArrayList<FeedObject> loaded = new ArrayList<FeedObject>();
			try {
				// Expects an object whose data array holds one feed item per entry.
				JSONArray results = new JSONObject(response)
						.getJSONArray("data");
				int len = results.length();

				for (int i = 0; i < len; i++)
					loaded.add(new FeedObject(results.getJSONObject(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sorted before handing over so the adapter shows the feed newest first.
			Collections.sort(loaded, new CustomComparator());

			// Checked before posting and again inside the runnable, because the fragment can leave
			// its activity in between; items is updated even then.
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						items = loaded;
						if (getActivity() == null)
							return;
						setListAdapter(new FeedAdapter(getActivity(), items));

						// Hides the bar that onActivityCreated showed.
						v.findViewById(R.id.loading_bar).setVisibility(
								View.GONE);
					}
				});

		}
	}
}
