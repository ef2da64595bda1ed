package com.melvovio.app.utils;

/** Text folding for searches. */
public class Normalizer {

	/** "Café" gives "Cafe": accents and other combining marks are dropped. */
	public static String removeDiacritic(String s) {
		if (s == null) return null;
		return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
