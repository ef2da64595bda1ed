package com.melvovio.app.utils;

import android.content.Context;
import android.net.Uri;

import com.melvovio.westpac2017600000078.R;

/**
 * Builds the URLs the app shows or shares outside its own API.
 */
public class UrlUtil {

	/**
	 * The web app's base (string resource webapp_url) followed by the path. The path is appended
	 * as it is, so format placeholders such as %1$s stay for the caller's String.format.
	 */
	public static String webappUrl(Context context, String path) {
		String base = context.getString(R.string.webapp_url);
		if (path == null) path = "";
		if (base.endsWith("/") && path.startsWith("/")) {
			path = path.substring(1);
		} else if (!base.endsWith("/") && !path.startsWith("/")) {
			base = base + "/";
		}
		return base + path;
	}

	/**
	 * Asks the image host of the registration platform for a copy of the given size: its image
	 * URLs take width and height query parameters. Other URLs, and empty ones, are returned
	 * unchanged.
	 */
	public static String resizeEtouchesUrl(String url, int width, int height) {
		if (StringUtil.isNullOREmpty(url)) return url;
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (host == null || !host.toLowerCase().contains("etouches")) return url;
		return uri.buildUpon()
				.appendQueryParameter("width", String.valueOf(width))
				.appendQueryParameter("height", String.valueOf(height))
				.build().toString();
	}
}
