package com.melvovio.app.modules.news;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the combined social feed (getNews/complete): its source ("news", "twitter",
 * "facebook", "instagram"), texts, GMT date "yyyy-MM-dd HH:mm:ss", picture and author. Absent
 * values read as the text "null", as the feed shows them.
 */
public class FeedObject {
	private static final String[] KEYS = {"id", "source", "title", "content", "date", "imageurl", "authorName", "authorImage"};
	public String id, source, title, content, date, imageurl, authorName, authorImage;

	public FeedObject(JSONObject o) {
		id = o.optString("id", "null");
		source = o.optString("source", "null");
		title = o.optString("title", "null");
		content = o.optString("content", "null");
		date = o.optString("date", "");
		imageurl = o.optString("imageurl", "null");
		authorName = o.optString("authorName", "null");
		authorImage = o.optString("authorImage", "null");
		// Facebook serves its pictures over https only.
		if (source.equals("facebook") && imageurl.startsWith("http:"))
			imageurl = "https:" + imageurl.substring(5);
	}

	public String toJson() {
		String[] values = {id, source, title, content, date, imageurl, authorName, authorImage};
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < KEYS.length; i++) o.put(KEYS[i], values[i]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}
}
