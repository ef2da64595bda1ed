package com.melvovio.app.utils;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.database.DB;

import java.util.HashMap;

/**
 * Turns an in-app link into the screen it names. Links look like "/launcherId:12" (a module's
 * home) or "/launcherId:12/detailId:7" (one item of that module); the leading "/" and a "path:"
 * prefix are optional.
 */
public class PathHelper {

	/**
	 * Detail screens by module type id; the item id goes in the extra "id" (the old activity feed
	 * takes "parentpostid").
	 */
	private static final HashMap<String, String> DETAILS = new HashMap<String, String>() {{
		put("1", Navigation.NEWS_DETAIL);
		put("2", Navigation.EXHIBITOR_DETAIL);
		put("10", Navigation.SESSION_DETAIL);
		put("14", Navigation.ATTENDEE_DETAIL);
		put("15", Navigation.CATALOG_DETAIL);
		put("19", Navigation.SPONSOR_DETAIL);
		put("35", Navigation.NOTES_DETAIL);
		put("40", Navigation.SPEAKER_DETAIL);
		put("54", Navigation.PLACES_DETAIL);
		put("91", Navigation.REGISTRANT_DETAIL);
		put("94", Navigation.ACTIVITY_DETAIL);
	}};

	/**
	 * Returns null when the path names no launcher of this database, or an item of a module
	 * without a detail screen.
	 */
	public static Navigation.NavigationObject getNavigationObject(FragmentActivity activity, String path) {
		if (activity == null || path == null) return null;
		String launcherId = null;
		String detailId = null;
		for (String part : path.replace("path:", "").split("/")) {
			int colon = part.indexOf(':');
			if (colon < 0) continue;
			String key = part.substring(0, colon).trim();
			String value = part.substring(colon + 1).trim();
			if (key.equalsIgnoreCase("launcherId")) launcherId = value;
			else if (key.equalsIgnoreCase("detailId")) detailId = value;
		}
		if (StringUtil.isNullOREmpty(launcherId)) return null;

		if (StringUtil.isNullOREmpty(detailId)) {
			return LauncherUtil.getNavigationObject(activity, launcherId);
		}

		TCObject launcher = DB.getFirstObject("launchers", "id", launcherId);
		String clazz = DETAILS.get(launcher.get("moduletypeid", ""));
		if (clazz == null) return null;
		String eventid = launcher.get("eventid", Event.getInstance().getId());
		Intent intent = new Intent();
		intent.putExtra("id", detailId);
		intent.putExtra("launcherid", launcherId);
		intent.putExtra("eventid", eventid);
		if (clazz.equals(Navigation.ACTIVITY_DETAIL)) intent.putExtra("parentpostid", detailId);
		return new Navigation.NavigationObject(intent, clazz, launcher.get("title", ""));
	}
}
