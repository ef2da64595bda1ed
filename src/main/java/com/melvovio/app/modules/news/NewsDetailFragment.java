/*
 * Builds a scrollable news detail in code from one of two sources: a row of the news table, or a
 * social post passed as JSON. Either branch reduces its source to four strings (title, date, image
 * and text) and logs a page view. Then one shared layout stacks them vertically inside a
 * ScrollView.
 */
package com.melvovio.app.modules.news;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import org.json.JSONObject;

/**
 * A news item: a row of `news` (arg id; newsType NEWS, or none without a feedObject) or a social
 * post handed over as feedObject (TWITTER, FACEBOOK, or none for Instagram). Shows title, date,
 * picture and text (HTML, links clickable).
 */
public class NewsDetailFragment extends BaseFragment {
	/**
	 * Passed as the serializable argument "newsType".
	 */
	public enum NewsType {NEWS, TWITTER, FACEBOOK}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		NewsType type = (NewsType) args.getSerializable("newsType");
		String title, date, image, text;
		// The table is read when the type is NEWS or no feedObject exists, so a missing type
		// without a feedObject also reads the table.
		if (type == NewsType.NEWS || !args.containsKey("feedObject")) {
			TCObject news = DB.getFirstObject("news", "id", args.getString("id"));
			title = news.get("title", "");
			// A row without datum shows no date.
			date = news.has("datum") ? Dateparser.toDateTime(getActivity(), news.get("datum")) : "";
			// Each value falls back in order: image then imageurl then "", htmltext then txt then
			// "".
			image = news.get("image", news.get("imageurl", ""));
			text = news.get("htmltext", news.get("txt", ""));
			MixpanelHandler.INSTANCE.trackPageView("newsitem", args.getString("id"));
		} else {
			FeedObject fo;
			try {
				fo = new FeedObject(new JSONObject(args.getString("feedObject")));
			} catch (Exception e) {
				// An unparseable feedObject still builds an item: "null" texts and an empty date.
				fo = new FeedObject(new JSONObject());
			}
			title = StringUtil.isNullOREmpty(fo.authorName) ? "" : fo.authorName;
			// Feed dates carry no zone; appending " GMT" and parsing with z reads them as GMT.
			date = Dateparser.toDateTime(getActivity(), fo.date + " GMT", "yyyy-MM-dd HH:mm:ss z");
			image = fo.imageurl;
			text = StringUtil.isNullOREmpty(fo.content) ? "" : fo.content;
			MixpanelHandler.INSTANCE.trackPageView(fo.source, fo.id);
		}
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		// 10 dp in pixels, e.g. 20 at density 2.
		int p = Converter.convertDpToPixel(10, getActivity());
		content.setPadding(p, p, p, p);
		TextView tvTitle = new TextView(getActivity());
		// The title goes through Html.fromHtml too, so entities and tags in it are rendered, not
		// shown raw.
		tvTitle.setText(Html.fromHtml(title));
		tvTitle.setTextSize(20);
		tvTitle.setTextColor(LO.getLo("titleFontColor"));
		content.addView(tvTitle);
		TextView tvDate = new TextView(getActivity());
		tvDate.setText(date);
		tvDate.setTextColor(LO.getLo("textcolor"));
		content.addView(tvDate);
		// The picture is added only when there is a non-empty image URL.
		if (!StringUtil.isNullOREmpty(image)) {
			ImageView iv = new ImageView(getActivity());
			iv.setAdjustViewBounds(true);
			content.addView(iv);
			new FastImageLoader(getActivity()).DisplayImage(image, iv);
		}
		TextView tvText = new TextView(getActivity());
		tvText.setText(Html.fromHtml(text));
		tvText.setTextColor(LO.getLo("textcolor"));
		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		content.addView(tvText);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(content);
		v = scroll;
		return v;
	}
}
