package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.database.DB;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class User {

	/** Language tags the app knows, with their names. */
	public static Map<String, String> langcodes = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("en", "English");
			put("nl", "Nederlands");
			put("fr", "Français");
			put("de", "Deutsch");
			put("es", "Español");
			put("it", "Italiano");
			put("pt", "Português");
			put("ja", "日本語");
			put("zh_CN", "简体中文");
			put("zh_TW", "繁體中文");
		}
	};

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("melvovio" + App.id, 0);
	}

	public static String getPref(Context c, String key) {
		return prefs(c).getString(key, null);
	}

	public static void setPref(Context c, String key, String value) {
		prefs(c).edit().putString(key, value).commit();
	}

	/**
	 * The language the app shows: the saved choice when the app (or the event) offers it, else the
	 * device language when offered, else the default language. The choice is saved.
	 */
	public static String getLanguage(Context c, String eventid) {
		List<TCObject> offered = eventid == null ? DB.getListFromDb("languages")
				: DB.getListFromDb("eventlanguages", "eventid", eventid);
		String saved = getPref(c, "language");
		String device = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		String language = null;
		for (String candidate : new String[] { saved, device, Locale.getDefault().getLanguage() }) {
			if (language == null && candidate != null && offers(offered, candidate)) language = candidate;
		}
		if (language == null) {
			TCObject row = eventid == null ? DB.getFirstObject("app", "id", App.id) : DB.getFirstObject("events", "id", eventid);
			language = row.get("defaultlanguage", DB.getFirstObject("app", "id", App.id).get("defaultlanguage", "en"));
		}
		setPref(c, "language", language);
		return language;
	}

	private static boolean offers(List<TCObject> offered, String language) {
		for (TCObject o : offered) {
			if (language.equals(o.get("language"))) return true;
		}
		return false;
	}

	/** The language in the server's form, as stored with the translations. */
	public static String getLanguageCode(Context c, String eventid) {
		String language = getLanguage(c, eventid);
		if (language.equals("zh_TW")) return "zh-Hant";
		if (language.startsWith("zh")) return "zh-Hans";
		return language;
	}

	/** A stable id of this installation. */
	public static String getDeviceId(Context c) {
		String id = getPref(c, "deviceid");
		if (id == null) {
			id = UUID.randomUUID().toString();
			setPref(c, "deviceid", id);
		}
		return id;
	}
}
