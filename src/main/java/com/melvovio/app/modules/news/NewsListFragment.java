/*
 * Lists the locally stored news rows whose column named by type equals typeid, as a header plus a
 * two-column grid. onActivityCreated queries the news table newest first, turns the first row into
 * a tappable header built by setupHeader and the remaining rows into NewsItem cells served by
 * NewsAdapter. Header and cells both open the detail screen with just the row id. Times are turned
 * into relative strings once, when the list is built, not on each redraw.
 */
package com.melvovio.app.modules.news;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.GridViewWithHeaderAndFooter;
import com.melvovio.westpac2017600000078.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private GridViewWithHeaderAndFooter grid;
	/**
	 * Column name joined into the query's WHERE clause; typeid is the bound value it is compared
	 * with.
	 */
	private String type;
	private String typeid;
	private View v;

	public static NewsListFragment newInstance(String type, String typeid) {
		NewsListFragment fr = new NewsListFragment();
		fr.type = type;
		fr.typeid = typeid;
		return fr;
	}

	@Override
	public void onResume() {
		super.onResume();
		MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments()
				.getString("launcherid", null));
	}

	/**
	 * Set when onCreateView reuses the kept root view; the grid is then already filled, so
	 * onActivityCreated skips the query.
	 */
	private boolean retained;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Check.inflateView(v))
			v = inflater.inflate(R.layout.fragment_newslist, container, false);
		else {
			// A reused view is detached from its old parent, since a View can have only one
			// parent.
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!retained) {
			grid = (GridViewWithHeaderAndFooter) getView().findViewById(
					R.id.grid);

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());

			ArrayList<NewsItem> items = new ArrayList<NewsListFragment.NewsItem>();
			Cursor c = DB.getDatabase().rawQuery(
					"SELECT id, datum, title, image FROM news"
							+ " WHERE " + type + " == ?"
							+ " ORDER BY datum DESC",
					new String[] { String.valueOf(typeid) });
			// With no rows the grid gets an empty adapter and no header.
			if (c.moveToFirst()) {
				int ID = c.getColumnIndex("id");
				int DATE = c.getColumnIndex("datum");
				int TITLE = c.getColumnIndex("title");
				int IMAGE = c.getColumnIndex("image");

				// The newest item becomes the header, the rest fill the grid
				setupHeader(c.getString(ID), c.getString(TITLE),
						c.getString(IMAGE), c.getString(DATE));

				while (c.moveToNext()) {

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
					// Stored datum values are read as Europe/Brussels time; a parse failure leaves
					// the current time.
					sdf.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));

					Date alarm = new Date();

					try {
						alarm = sdf.parse(c.getString(DATE));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The relative string uses minute resolution and switches to an absolute date
					// for times more than a week away.
					items.add(new NewsItem(c.getString(ID), c
							.getString(TITLE), DateUtils
							.getRelativeDateTimeString(
									getActivity(), alarm.getTime(),
									DateUtils.MINUTE_IN_MILLIS,
									DateUtils.WEEK_IN_MILLIS, 0).toString()));
				}
			}
			c.close();
			// Pad to an even count so the two-column grid has no gap
			if (items.size() % 2 == 1)
				items.add(new NewsItem(null, "", ""));

			// After padding, 5 items become 6; the blank cell has a null id, which onItemClick
			// ignores.
			grid.setAdapter(new NewsAdapter(items));
			grid.setOnItemClickListener(this);

		}

	}

	/**
	 * Builds the header row for the newest item, sized to half the display width, e.g. 540 px tall
	 * on a 1080 px wide screen.
	 */
	private void setupHeader(final String id, final String title,
			final String image, final String datum) {
		View header = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_news_header, grid, false);
		UI.setFont((ViewGroup) header);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		params.height = width / 2;
		header.setLayoutParams(params);

		TextView text = (TextView) header.findViewById(R.id.text);
		TextView timeago = (TextView) header.findViewById(R.id.timeago);
		ImageView icon = (ImageView) header.findViewById(R.id.icon);

		// Titles are rendered through Html.fromHtml, as in the grid cells.
		text.setText(Html.fromHtml(title));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
		Date alarm = new Date();
		try {
			alarm = sdf.parse(datum);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getRelativeDateTimeString returns the relative span, then a comma and the clock time;
		// only the part before the first comma is kept.
		timeago.setText(DateUtils
				.getRelativeDateTimeString(getActivity(),
						alarm.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.WEEK_IN_MILLIS, 0).toString()
				.split(",")[0]);

		FastImageLoader fl = new FastImageLoader(getActivity());
		fl.DisplayImage(image, icon);

		// Called from onActivityCreated before grid.setAdapter, so the header is in place when the
		// adapter is set.
		grid.addHeaderView(header);

		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				Navigation.open(
						getActivity(),
						intent,
						Navigation.NEWS_DETAIL,
						Localization.getStringByName(getActivity(),
								"news_title_detail", R.string.detail));
			}
		});

	}


	/**
	 * Serves the prepared NewsItem list; convertView is reused, so fonts are applied only to newly
	 * inflated cells.
	 */
	private class NewsAdapter extends BaseAdapter {

		private ArrayList<NewsItem> neswitems;

		public NewsAdapter(ArrayList<NewsItem> neswitems) {
			super();
			this.neswitems = neswitems;
		}

		@Override
		public int getCount() {
			return neswitems.size();
		}

		@Override
		public Object getItem(int position) {
			return neswitems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.cell_newsitem, parent, false);
				UI.setFont((ViewGroup) convertView);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text);
			TextView time = (TextView) convertView.findViewById(R.id.time);

			NewsItem newsitem = (NewsItem) getItem(position);
			text.setText(Html.fromHtml(newsitem.title));
			// Same comma split as the header, keeping only the relative part; the padding cell's
			// empty time shows nothing.
			time.setText(newsitem.time.split(",")[0]);

			return convertView;
		}

	}

	/**
	 * id is null only for the blank padding cell.
	 */
	private class NewsItem {
		public NewsItem(String id, String title, String time) {
			super();
			this.id = id;
			this.title = title;
			this.time = time;
		}

		public String id;
		public String title;
		public String time;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NewsItem item = (NewsItem) parent.getItemAtPosition(position);
		// Skips the blank padding cell.
		if (item.id != null) {
			Intent intent = new Intent();
			intent.putExtra("id", item.id);
			Navigation.open(
					getActivity(),
					intent,
					Navigation.NEWS_DETAIL,
					Localization.getStringByName(getActivity(), "news_title_detail",
							R.string.detail));
		}
	}

}
