/*
 * Builds one ImageView as its whole view and cycles it through the ads that AdHelper gives for a
 * path. onResume reloads the current path's ads and starts again from the first one, onPause stops
 * the cycle, and showAds can switch to another path at any time. The Runnable next moves the index
 * forward and posts itself again on the fragment's Handler, so each restart first removes any
 * pending post to keep only one cycle running.
 */
package com.melvovio.app.modules.launcher;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner slot (56dp) under a screen: shows the banner ads of the current path (AdHelper), one after
 * the other every `interval` seconds; a tap opens the ad's website. Hidden when there is none.
 */
public class AdFragment extends Fragment {
	/**
	 * Null until onCreateView, so showAds does nothing if it is called before the view exists.
	 */
	private ImageView banner;
	private List<TCObject> ads = new ArrayList<>();
	/**
	 * Index into ads of the banner on screen. showAds sets it to -1 so that the first step of next
	 * moves it to 0.
	 */
	private int current = 0;
	/**
	 * Bound to the looper of the thread that constructs the fragment; next runs and reposts itself
	 * on it.
	 */
	private final Handler handler = new Handler();

	public static AdFragment newInstance() {
		return new AdFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		banner = new ImageView(getActivity());
		banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Converter.convertDpToPixel(56, getActivity())));
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ads may have been replaced by a shorter list, or the fragment detached, since
				// the banner was drawn.
				if (current >= ads.size() || getActivity() == null) return;
				TCObject ad = ads.get(current);
				if (!ad.has("website")) return;
				if (ad.has("loggingpath"))
					TCAnalytics.log(getActivity(), ad.get("loggingpath") + "/click", "", Event.getInstance().getId());
				MixpanelHandler.INSTANCE.trackAction("adclick", "ad", ad.get("id"));
				Actions.openBrowser(getActivity(), ad.get("website"));
			}
		});
		return banner;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts the current path's ads again from the first one.
		showAds(AdHelper.getPath());
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(next);
	}

	/** Shows the banners of the path, or hides the slot when it has none. */
	public void showAds(String path) {
		if (banner == null) return;
		// Drops a pending step so that two cycles never run at once.
		handler.removeCallbacks(next);
		ads = AdHelper.getAds(path, false);
		current = -1;
		banner.setVisibility(ads.isEmpty() ? View.GONE : View.VISIBLE);
		if (!ads.isEmpty()) next.run();
	}

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null || ads.isEmpty()) return;
			// Wraps around the list: with 3 ads, index 2 moves to 0.
			current = (current + 1) % ads.size();
			TCObject ad = ads.get(current);
			// On tablets the image_ipad picture is used when the ad has one.
			String url = (App.tablet && ad.has("image_ipad")) ? ad.get("image_ipad") : ad.get("image");
			new FastImageLoader(getActivity()).DisplayImage(url, banner);
			if (!ad.get("logged_this_session", "0").equals("1")) {
				// Counted once per session (TCApplication resets the flag).
				ContentValues cv = new ContentValues();
				cv.put("logged_this_session", "1");
				DB.getDatabase().update("ad", cv, "id = ?", new String[]{ad.get("id")});
				// Also marks the in-memory copy, so later turns through this same list skip the
				// logging without reading the database.
				ad.vars.put("logged_this_session", "1");
				if (ad.has("loggingpath"))
					TCAnalytics.log(getActivity(), ad.get("loggingpath") + "/view", "1", Event.getInstance().getId());
				MixpanelHandler.INSTANCE.trackAction("adview", "ad", ad.get("id"));
			}
			// A single ad is not posted again and simply stays on screen. The delay is interval
			// seconds with a minimum of 1: "5" gives 5000 ms, "0" gives 1000 ms, and "abc" gives
			// 10000 ms.
			if (ads.size() > 1)
				handler.postDelayed(this, Math.max(1, parseInt(ad.get("interval", "10"))) * 1000L);
		}
	};

	/**
	 * Trims before parsing, so " 7 " gives 7. A null or unparsable text falls back to 10, because
	 * the NullPointerException from trim is caught as well.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 10;
		}
	}
}
