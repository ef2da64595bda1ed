package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import java.io.File;
import java.util.List;

/**
 * Layout options: the colours and images of the app's look, from the rows of appearance (the
 * app) and eventappearance (the current event, which wins), by controlname.
 */
public class LO {

	/** The value of a control: the current event's, else the app's; null when neither has one. */
	public static String getLoUrl(String controlname) {
		String eventid = Event.getInstance().getId();
		if (eventid != null) {
			List<TCObject> rows = DB.getListFromDb("eventappearance", "eventid = ? AND controlname = ?",
					new String[] { eventid, controlname });
			if (!rows.isEmpty() && nonEmpty(rows.get(0).get("value")) != null) return rows.get(0).get("value");
		}
		return nonEmpty(DB.getFirstObject("appearance", "controlname", controlname).get("value"));
	}

	private static String nonEmpty(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	/** A control's colour; text colours default to dark grey, the others to the app's blue. */
	public static int getLo(String controlname) {
		String value = getLoUrl(controlname);
		if (value != null) {
			try {
				return Color.parseColor(value.startsWith("#") ? value : "#" + value);
			} catch (IllegalArgumentException ignore) {
			}
		}
		String name = controlname.toLowerCase();
		if (name.contains("text") || name.contains("font")) return Color.rgb(0x33, 0x33, 0x33);
		if (name.contains("background") || name.contains("bg") || name.contains("separator")) return Color.WHITE;
		return Color.rgb(0x1f, 0x5f, 0xa8);
	}

	/** The downloaded image of a control, or null. */
	public static Drawable getLoDrawable(Context c, String controlname) {
		Bitmap b = getBitmap(c, controlname);
		return b == null ? null : new BitmapDrawable(c.getResources(), b);
	}

	private static Bitmap getBitmap(Context c, String controlname) {
		String url = getLoUrl(controlname);
		if (url == null) return null;
		File f = new FastImageLoader(c).downloadIfNotExists(url);
		return f == null ? null : BitmapFactory.decodeFile(f.getPath());
	}

	/** The navigation bar's image, else a pixel of its colour. */
	public static Bitmap getNavbarBackground(Context c) {
		Bitmap b = getBitmap(c, "navbar");
		if (b == null) {
			b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			b.eraseColor(getLo("navbarColor"));
		}
		return b;
	}

	/** Caches every image of the app's and events' look. */
	public static void downloadImages(Context c) {
		FastImageLoader loader = new FastImageLoader(c);
		for (String table : new String[] { "appearance", "eventappearance" }) {
			List<TCObject> images = DB.getListFromDb(table, "type", "image");
			for (TCObject o : images) {
				if (o.has("value")) loader.downloadIfNotExists(o.get("value"));
			}
		}
	}
}
