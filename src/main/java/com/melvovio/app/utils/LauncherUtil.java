package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.HashMap;
import java.util.List;

/**
 * Opens a launcher (home-screen tile) by its module type id. MODULES is the one table of module
 * types: the ids the code states (1, 2, 14, 19, 35, 40, 42, 49, 54, 60-62, 65, 74, 90, 91, 93, 94,
 * 95, 99, 101) and the ones chosen here for modules whose id the code only hints at: 100 networking,
 * 102 ask a question, 103 new activity feed, 104 leaderboard, 105 around me, 106 social news feed,
 * 107 personal program.
 */
public class LauncherUtil {

	private static final HashMap<String, String> MODULES = new HashMap<String, String>() {{
		put("1", Navigation.NEWS_LIST);
		put("2", Navigation.EXHIBITOR_LIST);
		put("14", Navigation.ATTENDEE_LIST);
		put("19", Navigation.SPONSOR_LIST);
		put("35", Navigation.NOTES_LIST);
		put("40", Navigation.SPEAKER_LIST);
		put("42", Navigation.FAVORITES);
		put("49", Navigation.SETTINGS);
		put("54", Navigation.PLACES_LIST);
		put("60", Navigation.FORM);
		put("61", Navigation.FORM);
		put("62", Navigation.FORM);
		put("65", Navigation.NOTI_LIST);
		put("74", Navigation.FAVORITES_V2);
		put("90", Navigation.PROFILE);
		put("91", Navigation.LEAD_TRACKING);
		put("93", Navigation.CHECKIN_TYPE);
		put("94", "com.melvovio.app.modules.activityfeed.ActivityFeedFragment");
		put("95", Navigation.MEETING_REQ_ADD);
		put("99", Navigation.FORM);
		put("100", Navigation.TELRATIX_CONTACT_LIST);
		put("101", Navigation.MESSAGING_LIST);
		put("102", Navigation.ASK_A_QUESTION);
		put("103", Navigation.NEW_ACTIVITY_FEED);
		put("104", Navigation.LEADER_BOARD);
		put("105", Navigation.AROUND_ME);
		put("106", Navigation.NEWS_FEED);
		put("107", Navigation.PERSONAL_PROGRAM);
	}};

	/** The screen class name of a launcher row, or null when its module type has none. */
	private static String getClazz(TCObject launcher) {
		String clazz = MODULES.get(launcher.get("moduletypeid", ""));
		// A form launcher whose form is not native opens the web form.
		if (Navigation.FORM.equals(clazz) && !DB.getFirstObject("forms", "launcherid", launcher.get("id")).get("displaytype", "").equals("native"))
			clazz = Navigation.FORM_OLD;
		return clazz;
	}

	/** True when the launcher's screen exists in this build, so its tile can be shown. */
	public static boolean hasFragment(TCObject launcher) {
		String clazz = getClazz(launcher);
		if (clazz == null) return false;
		try {
			return Fragment.class.isAssignableFrom(Class.forName(clazz));
		} catch (Throwable e) {
			return false;
		}
	}

	public static void open(Activity act, String launcherId) {
		open((FragmentActivity) act, launcherId, Navigation.OpenType.Activity, false);
	}

	/** The launcher's screen with its extras, or null when it has none in this build. */
	public static Navigation.NavigationObject getNavigationObject(FragmentActivity act, String launcherId) {
		TCObject launcher = DB.getFirstObject("launchers", "id", launcherId);
		if (!hasFragment(launcher)) return null;
		String clazz = getClazz(launcher);
		String eventid = launcher.get("eventid", Event.getInstance().getId());
		Intent intent = new Intent();
		intent.putExtra("launcherid", launcherId);
		intent.putExtra("eventid", eventid);
		intent.putExtra("type", "eventid");
		intent.putExtra("typeid", eventid);
		intent.putExtra("title", launcher.get("title", ""));
		if (clazz.equals(Navigation.FORM_OLD))
			intent.putExtra("url", handleUrl(act, launcher, true));
		return new Navigation.NavigationObject(intent, clazz, launcher.get("title", ""));
	}

	public static void open(FragmentActivity act, String launcherId, Navigation.OpenType openType, boolean isRoot) {
		Navigation.NavigationObject screen = getNavigationObject(act, launcherId);
		if (screen == null) return;
		// A protected launcher asks for a login first (its dialog opens the launcher after it), on every home kind.
		if (UserModule.doLogin(act, launcherId)) {
			UserModule.login(act, act.getSupportFragmentManager().findFragmentById(R.id.contentbox1), launcherId, screen.title);
			return;
		}
		MixpanelHandler.INSTANCE.trackAction("openlauncher", "launcher", launcherId);
		Navigation.open(act, screen.intent, screen.clazz, screen.title, openType, isRoot);
	}

	/** Opens an event's home from a screen of another one (event list, data-capture form). */
	public static void openEvent(Fragment fr, String eventid) {
		Activity act = fr.getActivity();
		if (act == null) return;
		Intent caller = new Intent();
		caller.putExtra("eventid", eventid);
		AppLauncherUtil.open(act, caller);
	}

	/** The launcher's url with the event, language and (if asked) user as query parameters. */
	public static String handleUrl(Activity act, TCObject launcher, boolean withUser) {
		String url = launcher.get("mobileurl", "");
		if (url.isEmpty()) url = launcher.get("url", "");
		String eventid = launcher.get("eventid", "");
		url += (url.contains("?") ? "&" : "?") + "eventid=" + eventid + "&lang=" + User.getLanguage(act, eventid);
		if (withUser && UserModule.getUserId(act) != null)
			url += "&userid=" + UserModule.getUserId(act);
		String extra = launcher.get("extragetparams", "");
		if (!extra.isEmpty())
			url += (extra.startsWith("&") ? "" : "&") + extra;
		return url;
	}

	/** Badge text of a tile: a count of unread/unsynced items, or null for none. */
	public static String getLauncherBadge(Context ctx, String moduletypeid) {
		int count = 0;
		if ("65".equals(moduletypeid)) {
			count = DB.getSize("push", "read", "0");
			String userid = UserModule.getUserId(ctx);
			if (userid != null)
				count += DB.getListFromDb("messages", "deleted = '0' AND read = '0' AND userid = ?", new String[]{userid}).size();
		} else if ("91".equals(moduletypeid)) {
			count = DB.getSize("leads", "synced", "0");
		} else if ("101".equals(moduletypeid)) {
			List<TCObject> rows = DB.getQueryFromDb("SELECT SUM(unreadcount +0) AS total FROM conversation");
			if (!rows.isEmpty()) count = Integer.parseInt(rows.get(0).get("total", "0"));
		}
		return count > 0 ? String.valueOf(count) : null;
	}

	/** Names of the groups chosen in the multiple-choice filter (",group:12,group:15"), or "". */
	public static String getFilterTitle(Activity act) {
		String selected = act.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
		StringBuilder title = new StringBuilder();
		for (String item : selected.split(",")) {
			if (!item.startsWith("group:")) continue;
			String name = DB.getFirstObject("groups", "id", item.substring(6)).get("name", "");
			if (name.isEmpty()) continue;
			if (title.length() > 0) title.append(", ");
			title.append(name);
		}
		return title.toString();
	}
}
