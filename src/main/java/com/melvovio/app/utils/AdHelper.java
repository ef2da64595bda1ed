package com.melvovio.app.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the ads of the `ad` table for a screen. An ad belongs to the scope set by setType (column
 * type = value typeid, e.g. eventid = 5); its `paths` (comma separated) name the screens it shows
 * on ("" = everywhere; "/12" also covers "/12/detail/3"); `type` "fullscreen" marks an interstitial,
 * anything else a banner.
 */
public class AdHelper {
	public static final String FULLSCREEN = "fullscreen";
	private static String scope = "eventid";
	private static String scopeId = null;
	private static String path = "";

	public static void setType(String type, String typeid) {
		if (type != null) scope = type;
		scopeId = typeid;
	}

	/** The path of the screen shown last, read by the ad banners. */
	public static String getPath() {
		return path;
	}

	/** Sets the screen's path and tells every banner of the activity to show its ads. */
	public static void showAds(Activity act, String screenPath) {
		path = screenPath == null ? "" : screenPath;
		if (act instanceof FragmentActivity) {
			List<Fragment> fragments = ((FragmentActivity) act).getSupportFragmentManager().getFragments();
			if (fragments == null) return;
			for (Fragment f : fragments) {
				if (f instanceof AdFragment) ((AdFragment) f).showAds(path);
			}
		}
	}

	public static void showAds(Fragment fr, String screenPath) {
		if (fr.getActivity() != null) showAds(fr.getActivity(), screenPath);
		else path = screenPath == null ? "" : screenPath;
	}

	public static boolean hideAdsInDrawer() {
		return getAds("drawer", false).isEmpty();
	}

	/** "/<launcher id of the module in the current event>/<list|detail>[/<id>]". */
	public static String buildPath(String moduletypeid, String kind, String id) {
		List<TCObject> launchers = DB.getListFromDb("launchers", "eventid = ? AND moduletypeid = ?", new String[]{String.valueOf(Event.getInstance().getId()), moduletypeid});
		String launcherid = launchers.isEmpty() ? "" : launchers.get(0).get("id", "");
		return "/" + launcherid + "/" + kind + (id == null ? "" : "/" + id);
	}

	/** Ads of the current scope shown on the given path, banners or full-screen ones. */
	public static List<TCObject> getAds(String screenPath, boolean fullscreen) {
		List<TCObject> result = new ArrayList<>();
		List<TCObject> ads = scopeId == null ? DB.getListFromDb("ad", "order_value +0") : DB.getListFromDb("ad", scope, scopeId, "order_value +0");
		for (TCObject ad : ads) {
			if (FULLSCREEN.equals(ad.get("type", "")) != fullscreen) continue;
			String paths = ad.get("paths", "");
			boolean match = paths.trim().isEmpty();
			for (String p : paths.split(",")) {
				p = p.trim();
				if (!p.isEmpty() && screenPath != null && (screenPath.equals(p) || screenPath.startsWith(p.endsWith("/") ? p : p + "/"))) match = true;
			}
			if (match) result.add(ad);
		}
		return result;
	}
}
