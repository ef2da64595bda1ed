package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.Cell;
import com.melvovio.westpac2017600000078.R;

import java.util.List;

/** Small view helpers in the app's look (LO). */
public class UI {
	static final Typeface APP_FONT = Typeface.SANS_SERIF;

	/** Tints the drawable itself: drawables of one resource share that state. */
	public static Drawable getColorOverlay(Drawable d, int color) {
		if (d != null) d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	public static Drawable getColorOverlay(Context c, int drawableRes, int color) {
		return getColorOverlay(ContextCompat.getDrawable(c, drawableRes), color);
	}

	/** The app font, keeping the view's style; null-safe. */
	public static void setFont(TextView tv) {
		if (tv != null) tv.setTypeface(APP_FONT, tv.getTypeface() == null ? Typeface.NORMAL : tv.getTypeface().getStyle());
	}

	/** The app font on every text of the group. */
	public static void setFont(ViewGroup group) {
		for (int i = 0; group != null && i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) setFont((TextView) child);
			else if (child instanceof ViewGroup) setFont((ViewGroup) child);
		}
	}

	public static void setTextColor(int id, int color, View root) {
		TextView tv = (TextView) root.findViewById(id);
		if (tv != null) tv.setTextColor(color);
	}

	public static void setText(int id, String text, View root) {
		TextView tv = (TextView) root.findViewById(id);
		if (tv != null) tv.setText(text);
	}

	public static void show(int id, View root) {
		View v = root.findViewById(id);
		if (v != null) v.setVisibility(View.VISIBLE);
	}

	public static void hide(int id, View root) {
		View v = root.findViewById(id);
		if (v != null) v.setVisibility(View.GONE);
	}

	/** A cell background: the app's background colour, the navigation colour while pressed. */
	public static Drawable getBackground() {
		return getBackground(LO.getLo("backgroundColor"));
	}

	public static Drawable getBackground(int color) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(LO.getLo("navigationColor")));
		d.addState(new int[0], new ColorDrawable(color));
		return d;
	}

	/** The group that cells go into: the root's R.id.container, else the root itself. */
	private static ViewGroup cellContainer(View root) {
		View container = root.findViewById(R.id.container);
		return (ViewGroup) (container != null ? container : root);
	}

	public static Cell addCell(View root, CharSequence text) {
		return addCell(root, text, null, null);
	}

	/** Appends a cell with the text and icon; a listener makes it clickable. */
	public static Cell addCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		Cell cell = new Cell(root.getContext(), text == null ? "" : text, icon);
		if (listener != null) cell.setOnClickListener(listener);
		cellContainer(root).addView(cell);
		return cell;
	}

	/** The meta values of an item (metavalues of parentType table and parentId id), one cell each. */
	public static void AddMetaData(Fragment fr, String table, String id, View root) {
		addMetaCells(root, DB.getListFromDb("metavalues", "parentType = ? AND parentId = ?", new String[] { table, id }));
	}

	/** The rows of table whose fkCol is id, one "name: value" cell each; no id (logged out), none. */
	public static void AddMetaData2017(Fragment fr, String table, String fkCol, String id, View root) {
		if (id != null) addMetaCells(root, DB.getListFromDb(table, fkCol + " = ?", new String[] { id }));
	}

	private static void addMetaCells(View root, List<TCObject> rows) {
		java.util.Collections.sort(rows, new java.util.Comparator<TCObject>() {
			public int compare(TCObject a, TCObject b) {
				return Double.compare(number(a.get("sortorder")), number(b.get("sortorder")));
			}
		});
		for (TCObject o : rows) {
			if (o.has("value") && !o.get("value").isEmpty()) {
				addCell(root, o.get("name", "") + ": " + o.get("value")).setBackgroundDrawable(getBackground());
			}
		}
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static void setSplashLoadingBarColors(Activity act) {
		setSplashLoadingBarColors(act, act.findViewById(android.R.id.content));
	}

	/** Tints the loading bar (the view, or the first ProgressBar in it) with the navigation colour. */
	public static void setSplashLoadingBarColors(Activity act, View view) {
		ProgressBar bar = findProgressBar(view);
		if (bar != null) bar.setIndeterminateTintList(ColorStateList.valueOf(LO.getLo("navigationColor")));
	}

	private static ProgressBar findProgressBar(View v) {
		if (v instanceof ProgressBar) return (ProgressBar) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ProgressBar bar = findProgressBar(((ViewGroup) v).getChildAt(i));
			if (bar != null) return bar;
		}
		return null;
	}

	/** The fragment's image button: the icon in the navigation colour, and the listener. */
	public static void tidyUpImageButton(Fragment fr, int viewId, int drawableRes, View.OnClickListener listener) {
		ImageView button = (ImageView) fr.getView().findViewById(viewId);
		button.setImageDrawable(getColorOverlay(fr.getActivity(), drawableRes, LO.getLo("navigationColor")));
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
	}
}
