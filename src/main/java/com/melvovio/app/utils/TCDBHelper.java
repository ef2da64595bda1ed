package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

/** Lists of TCListObject rows straight from a query. */
public class TCDBHelper {

	/** Which columns give a row's text, first sub line and image; sections: letter separators. */
	public static class TCListHelperObject {
		final String text, sub1, img;
		final boolean sections;

		public TCListHelperObject(String text, String sub1, String img) {
			this(text, sub1, img, false);
		}

		public TCListHelperObject(String text, String sub1, String img, boolean sections) {
			this.text = text;
			this.sub1 = sub1;
			this.img = img;
			this.sections = sections;
		}
	}

	public static List<Object> getTCListFromDb(String query, TCListHelperObject helper) {
		return getTCListFromDb(query, helper, true);
	}

	/**
	 * One TCListObject a row (id from "id"); with separators, and the helper's sections, a String
	 * with the upper-case first letter comes before each new letter.
	 */
	public static List<Object> getTCListFromDb(String query, TCListHelperObject helper, boolean separators) {
		List<Object> list = new ArrayList<Object>();
		String letter = null;
		for (TCObject o : DB.getQueryFromDb(query)) {
			TCListObject tlo = new TCListObject(o, "id", helper.text, helper.sub1, null, helper.img);
			String text = tlo.getText() == null ? "" : tlo.getText().trim();
			String first = text.isEmpty() ? "#" : text.substring(0, 1).toUpperCase();
			if (separators && helper.sections && !first.equals(letter)) {
				list.add(first);
				letter = first;
			}
			list.add(tlo);
		}
		return list;
	}
}
