/*
 * ArrayAdapter for a list that mixes TCListObject rows with String section headers. Any other type
 * is drawn as an empty view. Rows whose extra contains "childcount:0" get a checkbox. Checked ids
 * are collected in ids, highlighted, and reported to the listener after each change. The filter
 * searches the untouched copy in items, drops headers with no match after them, and republishes
 * the result into the adapter. Because ids is never touched by filtering, selections survive a
 * search.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class TCCheckboxAdapter extends ArrayAdapter<Object> {

	/**
	 * Applied to the text and both subtitle views of every row.
	 */
	protected int textColor = LO.getLo("textcolor");
	/**
	 * 0 means no default image. Any other value makes rows that have an image field show text
	 * initials.
	 */
	protected int defaultImage = 0;
	/**
	 * The same list object is handed to the listener and is changed in place by
	 * CheckChangedListener. After setIds, the caller's list is the one being changed.
	 */
	protected List<String> ids = new ArrayList<>();
	protected onCheckboxClickListener listener;
	protected int layout;
	protected boolean hideInitials;
	protected FastImageLoader fil;
	/**
	 * A separate copy of the constructor list, so it survives the clear() in publishResults and
	 * every filter starts from the full data.
	 */
	List<Object> items = new ArrayList<>();

	/**
	 * The other constructors delegate here with defaultImage 0 and/or hideInitials false.
	 */
	public TCCheckboxAdapter(Context context, List<Object> list, int defaultImage, onCheckboxClickListener listener, boolean hideInitials) {
		super(context, 0, list);

		this.defaultImage = defaultImage;
		this.listener = listener;
		this.hideInitials = hideInitials;

		items.addAll(list);
		fil = new FastImageLoader(context);
	}

	public TCCheckboxAdapter(Context context, List<Object> list, onCheckboxClickListener listener) {
		this(context, list, 0, listener, false);

	}

	public TCCheckboxAdapter(Context context, List<Object> list, onCheckboxClickListener listener, boolean hideInitials) {
		this(context, list, 0, listener, hideInitials);
	}

	public TCCheckboxAdapter(Context context, List<Object> list, int defaultImage, onCheckboxClickListener listener) {
		this(context, list, defaultImage, listener, false);
	}


	public List<String> getIds() {
		return ids;
	}

	/**
	 * Redraws so the checkboxes and highlights match the new ids.
	 */
	public void setIds(List<String> ids) {
		this.ids = ids;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);
		if (o instanceof TCListObject) {
			Holder holder;
			TCListObject tlo = (TCListObject) o;

			// Rows tagged "tlo" are reused only when their layout fits the item: "childcount:0" in
			// extra gives the checkbox cell.
			if ((convertView == null || convertView.getTag() == null || !convertView
					.getTag().equals("tlo")
					|| (convertView.findViewById(R.id.checkbox).getVisibility() == View.VISIBLE) != tlo.extra.contains("childcount:0"))) {
				// The checkbox layout is used exactly when "childcount:0" is present. The reuse
				// test above compares checkbox visibility against that same condition.
				if (tlo.extra.contains("childcount:0")) {
					layout = R.layout.cell_tcobject_checkbox;
				} else {
					layout = R.layout.cell_tcobject;
				}
				convertView = LayoutInflater.from(getContext()).inflate(
						layout, null);

				// Fonts are set only on fresh inflation, and reused rows keep theirs.
				UI.setFont((TextView) convertView.findViewById(R.id.text));
				UI.setFont((TextView) convertView.findViewById(R.id.initial));
				UI.setFont((TextView) convertView.findViewById(R.id.sub1));
				UI.setFont((TextView) convertView.findViewById(R.id.sub2));
				convertView.setTag("tlo");
			}

			// A new Holder is built on every call because the view's tag carries the "tlo" marker
			// instead of a holder.
			holder = new Holder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.initial = (TextView) convertView.findViewById(R.id.initial);
			holder.sub1 = (TextView) convertView.findViewById(R.id.sub1);
			holder.sub2 = (TextView) convertView.findViewById(R.id.sub2);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

			// A reused row may have these hidden by setText(null) or by hideInitials, so
			// visibility is reset before binding.
			holder.text.setVisibility(View.VISIBLE);
			holder.sub1.setVisibility(View.VISIBLE);
			holder.sub2.setVisibility(View.VISIBLE);

			if (hideInitials) {
				holder.initial.setVisibility(TextView.GONE);
				holder.icon.setVisibility(ImageView.GONE);
				holder.sub1.setVisibility(TextView.GONE);
				holder.sub2.setVisibility(TextView.GONE);
			}

			holder.text.setTextColor(textColor);
			holder.sub1.setTextColor(textColor);
			holder.sub2.setTextColor(textColor);

			convertView.setBackgroundColor(Color.TRANSPARENT);

			setText(holder.text, tlo.getText());
			setText(holder.sub1, tlo.getSub1());
			setText(holder.sub2, tlo.getSub2());

			holder.icon.setVisibility(View.GONE);

			// With an image field present, the icon ends up hidden in both branches. When
			// defaultImage is set, initials come from the first two words instead, for example
			// "John Smith" gives "JS". A non-empty image is still handed to the loader, sized by
			// the icon's layout params.
			if (tlo.getImg() != null) {
				holder.icon.setVisibility(View.VISIBLE);

				if (holder.initial != null)
					holder.initial.setVisibility(View.GONE);

				if (defaultImage == 0) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.GONE);
					holder.initial.setVisibility(View.VISIBLE);
					String[] split = tlo.getText().split(" ");
					holder.initial.setText((split[0].substring(0, 1) + (split.length > 1 ? split[1]
							.substring(0, 1) : "")).toUpperCase());
				}

				if (!tlo.getImg().equals("")) {

					int height = holder.icon.getLayoutParams().height;
					int width = holder.icon.getLayoutParams().width;
					fil.DisplayImage(tlo.getImg(), holder.icon, height, width);

				}
			}

			// The listener is replaced before setChecked, so any state change caused by binding
			// refers to this row's id. That id's membership already matches, so ids stays
			// unchanged, though the callback may still fire.
			if (holder.checkbox != null) {
				holder.checkbox.setOnCheckedChangeListener(new CheckChangedListener(
						tlo.getId(), convertView));

				if (ids.contains(tlo.getId())) {
					convertView.setBackgroundColor(Color
							.parseColor("#ff00ddff"));
					holder.checkbox.setChecked(true);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
					holder.checkbox.setChecked(false);
				}
			}
		} else if (o.getClass() == String.class) {
			// Separators are inflated fresh every time and never reused.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.separator, parent, false);
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag("sep");
			UI.setFont(tv);
			tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
			tv.setTextColor(LO.getLo("separatorTextColor"));
			tv.setText((String) o);
		} else {
			convertView = new View(getContext());
		}

		return convertView;
	}

	/**
	 * Null hides the view, while non-null text does not show it again. getView resets visibility
	 * before calling this.
	 */
	protected void setText(TextView tv, String text) {
		if (text == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(text);
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {

				List<Object> list;
				list = (List<Object>) results.values;

				// Replaces what the adapter shows. items and ids are left as they were.
				clear();
				addAll(list);
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				CharSequence needle = constraint.toString().toLowerCase();
				FilterResults results = new FilterResults();

				// We implement here the filter logic
				List<Object> filt = new ArrayList<>();
				List<Object> buffer = new ArrayList<>();

				// An empty query returns the full items list itself.
				if (needle == null || needle.toString().length() <= 0) {
					// No filter implemented we return all the list
					results.count = items.size();
					results.values = items;
				} else {
					// A query with any char above 127 is compared against the raw lowercased text.
					// Otherwise the text goes through Normalizer.removeDiacritic first.
					boolean isDiacritical = false;
					for (int i = 0, l = needle.length(); i < l; i++) {
						if (needle.charAt(i) > 127) {
							isDiacritical = true;
						}
					}

					// We perform filtering operation
					for (int i = 0, l = items.size(); i < l; i++) {
						// Exact class comparison, so a subclass instance takes the else branch and
						// is kept unfiltered.
						if (items.get(i).getClass() == TCListObject.class) {
							TCListObject tlo = (TCListObject) items.get(i);
							String haystack = tlo.getText().toLowerCase();

							if (!isDiacritical)
								haystack = Normalizer.removeDiacritic(haystack);

							// The search field is only lowercased and never passes through the
							// diacritic step.
							if (haystack.contains(needle)
									|| (tlo.getSearch() != null && tlo
									.getSearch()
									.toLowerCase()
									.contains(needle))) {
								buffer.add(tlo);
							}
						} else {
							buffer.add(items.get(i));
						}
					}

					// Keep separators only when followed by a matching item
					for (int i = 0, l = buffer.size(); i < l; i++) {
						Object buf = buffer.get(i);
						if (buf.getClass() == String.class) {
							// A header is kept only if a TCListObject follows it, so headers at
							// the end or before another header are dropped. For example, buffer
							// [A, B, C, y] gives [C, y].
							if (i + 1 < l) {
								if (buffer.get(i + 1).getClass() == TCListObject.class) {
									filt.add(buf);
								}
							}
						} else {
							filt.add(buf);
						}
					}
					results.count = filt.size();
					results.values = filt;
				}
				return results;
			}
		};
	}

	protected class CheckChangedListener implements
			CompoundButton.OnCheckedChangeListener {

		String id;
		View v;

		public CheckChangedListener(String id, View v) {
			super();
			this.id = id;
			this.v = v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The guards keep ids free of duplicates. The listener gets the live list after every
			// change.
			if (isChecked && !ids.contains(id)) {
				ids.add(id);
				v.setBackgroundColor(Color.parseColor("#ff00ddff"));
			} else if (!isChecked && ids.contains(id)) {
				ids.remove(id);
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			if (listener != null)
				listener.onCheckboxClicked(ids);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public interface onCheckboxClickListener {
		void onCheckboxClicked(List<String> ids);
	}

	private static class Holder {
		TextView text, sub1, sub2, initial;
		ImageView icon;
		CheckBox checkbox;
	}
}
