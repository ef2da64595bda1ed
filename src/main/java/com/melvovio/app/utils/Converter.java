package com.melvovio.app.utils;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Converter {

	/** 32 lowercase hex digits. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive; %032x restores leading zeros that BigInteger
			// drops.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int convertDpToPixel(float dp, Context context) {
		// Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	/** Replaces \\uXXXX escapes by their characters. */
	public static String unicodeToString(String s) {
		if (s == null) return null;
		Matcher m = UNICODE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The first letters of the first two words ("John Smith" gives "JS"); "null" words are skipped. */
	public static String getInitial(String s) {
		StringBuilder initials = new StringBuilder();
		if (s != null) {
			for (String word : s.trim().split("\\s+")) {
				// Stops after two initials, so the remaining words are not read.
				if (initials.length() == 2) break;
				if (!word.isEmpty() && !word.equalsIgnoreCase("null")) initials.append(word.charAt(0));
			}
		}
		return initials.toString();
	}
}
