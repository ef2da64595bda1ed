/*
 * Holds list rows and shows them in a ListView. TCListObject carries one row's values, given
 * directly or read from a TCObject by column keys. TCListObjectAdapter renders a mixed list of
 * rows and String separators. The adapter copies the full list once at construction, and its
 * filter rebuilds the shown items from that copy. Separators are disabled items and also serve as
 * the fast-scroll sections.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Tag;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a list: an id, a text with up to three sub lines, an image URL (null: no image,
 * "": placeholder) and tags.
 */
public class TCListObject {
	private String id, text, sub1, sub2, sub3, img, color, search;
	/**
	 * Switches the row to the premium text and background colours in getView.
	 */
	public boolean ispremium;
	public String extra = "";
	private List<Tag> tags = new ArrayList<Tag>();

	public TCListObject(String id, String text, String sub1, String sub2, String img) {
		this(id, text, sub1, sub2, null, img);
	}

	public TCListObject(String id, String text, String sub1, String sub2, String img, boolean ispremium) {
		this(id, text, sub1, sub2, null, img);
		this.ispremium = ispremium;
	}

	public TCListObject(String id, String text, String sub1, String sub2, String sub3, String img) {
		this.id = id;
		this.text = text;
		this.sub1 = sub1;
		this.sub2 = sub2;
		this.sub3 = sub3;
		this.img = img;
		// Search starts as the text, so the filter matches the text alone until setSearch is
		// called.
		this.search = text;
	}

	/** Reads the row's values by key; a null key leaves that value null. */
	public TCListObject(TCObject o, String idKey, String textKey, String sub1Key, String sub2Key, String imgKey) {
		// Five values go to the five-argument constructor, which leaves sub3 null.
		this(value(o, idKey), value(o, textKey), value(o, sub1Key), value(o, sub2Key), value(o, imgKey));
		// The colour always comes from the row's "color" column, whatever keys are given.
		color = o.get("color");
	}

	private static String value(TCObject o, String key) {
		return key == null ? null : o.get(key);
	}

	public String getId() { return id; }
	public String getText() { return text; }
	public String getSub1() { return sub1; }
	public String getSub2() { return sub2; }
	public String getSub3() { return sub3; }
	public String getImg() { return img; }
	public String getColor() { return color; }
	public String getSearch() { return search; }
	public List<Tag> getTags() { return tags; }

	public void setSearch(String search) {
		this.search = search;
	}

	/** The text and the given values of the row, as one search text. */
	public void setSearch(TCObject o, String... keys) {
		// Keys whose value is missing or "" are skipped, since has() counts "" as none; text
		// "Anna" with company "ACME" and city "" gives "Anna ACME".
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		for (String key : keys) {
			if (o.has(key)) sb.append(' ').append(o.get(key));
		}
		search = sb.toString();
	}

	public void addTag(Tag tag) {
		tags.add(tag);
	}

	/**
	 * Shows TCListObject rows (cell_tcobject), String entries as section separators, and a blank
	 * view for anything else. defaultImage is the placeholder of rows with an empty image; 1 means
	 * none.
	 */
	public static class TCListObjectAdapter extends ArrayAdapter<Object> implements SectionIndexer {
		/**
		 * Both 0 and 1 mean no placeholder for rows with an empty image.
		 */
		protected int defaultImage;
		protected int layout = R.layout.cell_tcobject;
		protected FastImageLoader fil;
		private final boolean showIndexer;
		/**
		 * Snapshot the filter searches, so every filtering starts from the full list rather than
		 * from the last result.
		 */
		private final List<Object> all;

		public TCListObjectAdapter(Context context, List list) {
			this(context, list, 0);
		}

		public TCListObjectAdapter(Context context, List list, int defaultImage) {
			this(context, list, defaultImage, false);
		}

		@SuppressWarnings("unchecked")
		public TCListObjectAdapter(Context context, List list, int defaultImage, boolean showIndexer) {
			super(context, 0, list);
			this.defaultImage = defaultImage;
			this.showIndexer = showIndexer;
			fil = new FastImageLoader(context);
			all = new ArrayList<Object>(list);
		}

		/** Rows whose text or search text holds the query (accents ignored), under their separators. */
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// An empty query matches every row, since contains("") is true, which restores
					// the full list with its separators.
					String q = Normalizer.removeDiacritic(constraint == null ? "" : constraint.toString().trim().toLowerCase());
					List<Object> found = new ArrayList<Object>();
					// A separator is held back until a row under it matches, so letters with no
					// hits drop out; ["A", Anna, "B", Bob] with "bo" gives ["B", Bob].
					Object separator = null;
					for (Object o : all) {
						if (!(o instanceof TCListObject)) {
							separator = o;
							continue;
						}
						TCListObject t = (TCListObject) o;
						if (!Normalizer.removeDiacritic((t.getText() + " " + (t.getSearch() == null ? "" : t.getSearch())).toLowerCase()).contains(q)) continue;
						if (separator != null) found.add(separator);
						separator = null;
						found.add(o);
					}
					FilterResults r = new FilterResults();
					r.values = found;
					r.count = found.size();
					return r;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Keeps clear and addAll from each triggering a refresh; the single
					// notifyDataSetChanged below redraws once.
					setNotifyOnChange(false);
					clear();
					addAll((List<Object>) results.values);
					notifyDataSetChanged();
				}
			};
		}

		public void setLayout(int layout) {
			this.layout = layout;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object o = getItem(position);
			if (o instanceof TCListObject) {
				TCListObject tlo = (TCListObject) o;
				// The tag records the layout a view was inflated from, so separator views (no tag)
				// and views from before setLayout are re-inflated instead of reused.
				if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
					convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
					convertView.setTag(layout);
				}
				int textColor = tlo.ispremium ? LO.getLo("premiumCellTextColor") : LO.getLo("textcolor");
				convertView.setBackgroundColor(tlo.ispremium ? LO.getLo("premiumCellBgColor") : Color.TRANSPARENT);
				setText(convertView, R.id.text, tlo.getText(), textColor);
				setText(convertView, R.id.sub1, tlo.getSub1(), textColor);
				setText(convertView, R.id.sub2, tlo.getSub2(), textColor);
				setText(convertView, R.id.sub3, tlo.getSub3(), textColor);

				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView initial = (TextView) convertView.findViewById(R.id.initial);
				if (initial != null) initial.setVisibility(View.GONE);
				if (icon != null) {
					// Clears the recycled view's picture so a previous row's image is not shown
					// while the new one loads.
					icon.setImageDrawable(null);
					icon.setVisibility(tlo.getImg() == null ? View.GONE : View.VISIBLE);
					// A non-empty URL loads the image. An empty one shows the initial when the
					// layout has that view, else the tinted placeholder unless defaultImage is 0
					// or 1. A null image keeps the icon hidden.
					if (tlo.getImg() != null && !tlo.getImg().equals("")) {
						fil.DisplayImage(tlo.getImg(), icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
					} else if (tlo.getImg() != null && initial != null) {
						icon.setVisibility(View.GONE);
						initial.setVisibility(View.VISIBLE);
						initial.setText(Converter.getInitial(tlo.getText()).toUpperCase());
					} else if (tlo.getImg() != null && defaultImage != 0 && defaultImage != 1) {
						icon.setImageDrawable(UI.getColorOverlay(getContext(), defaultImage, LO.getLo("placeholderOverlayColor")));
					}
				}

				ViewGroup tagsView = (ViewGroup) convertView.findViewById(R.id.tags);
				if (tagsView != null) {
					tagsView.removeAllViews();
					for (Tag tag : tlo.getTags()) {
						// A Tag view can have only one parent, so it is detached from the row it
						// was shown in before.
						if (tag.getParent() != null) ((ViewGroup) tag.getParent()).removeView(tag);
						tagsView.addView(tag);
					}
				}
			} else if (o instanceof String) {
				// Separators are inflated fresh each time and never reuse convertView.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);
				TextView tv = (TextView) convertView.findViewById(R.id.text);
				UI.setFont(tv);
				tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
				tv.setTextColor(LO.getLo("separatorTextColor"));
				tv.setText((String) o);
			} else {
				convertView = new View(getContext());
			}
			return convertView;
		}

		private static void setText(View row, int id, String text, int color) {
			TextView tv = (TextView) row.findViewById(id);
			if (tv == null) return;
			tv.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
			tv.setText(text);
			tv.setTextColor(color);
			UI.setFont(tv);
		}

		@Override
		public boolean isEnabled(int position) {
			// Separators and other non-row items cannot be clicked or selected.
			return getItem(position) instanceof TCListObject;
		}

		// Fast-scroll sections are the separators, when the list shows an indexer.
		@Override
		public Object[] getSections() {
			List<String> sections = new ArrayList<String>();
			// Without the indexer the array is empty, so fast scroll shows no sections.
			for (int i = 0; showIndexer && i < getCount(); i++) {
				if (getItem(i) instanceof String) sections.add((String) getItem(i));
			}
			return sections.toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			// s counts separators from -1, so the loop returns the position of the section-th
			// separator; for ["A", a1, a2, "B", b1], section 1 gives 3, and an unknown section
			// gives 0.
			for (int i = 0, s = -1; i < getCount(); i++) {
				if (getItem(i) instanceof String && ++s == section) return i;
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int s = 0;
			// Counts separators after position 0 up to the position, treating item 0 as the first
			// section; in the list above, position 4 gives 1 and position 2 gives 0.
			for (int i = 1; i <= position && i < getCount(); i++) {
				if (getItem(i) instanceof String) s++;
			}
			return s;
		}
	}
}
