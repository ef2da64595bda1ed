package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.IdRes;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;

import java.util.Formatter;

public class StringUtil {

	/**
	 * Returns "" when the context is missing or the timestamp is empty. The timestamp itself must
	 * not be null, because isEmpty is called on it.
	 */
	public static String getScannedAt(Context c, String leadTimestamp) {
		return c != null && !leadTimestamp.isEmpty() ? Localization.getStringByName(c, "leadtracking_label_scanned_at") + " " +
				Dateparser.toDateTime(c, leadTimestamp) : "";
	}

	public static String getScannedBy(Context c, String username) {
		return c != null && !username.isEmpty() ?
				Localization.getStringByName(c, "leadtracking_label_scanned_by") + " " + username : "";
	}

	/**
	 * Precedence is: no "id" gives "", an explicit "name" wins, and otherwise the title is the
	 * other registrant's "firstname name". That registrant is looked up through
	 * one_on_one_registrant_id, and a missing part leaves a stray space, for example "Ana ".
	 */
	public static String getConversationName(TCObject conversation) {
		String s;
		if (!conversation.has("id")) {
			s = "";
		} else if (conversation.has("name")) {
			s = conversation.get("name");
		} else {
			TCObject otherParticipant = DB.getFirstObject("registrant", "id", conversation.get("one_on_one_registrant_id", ""));
			s = otherParticipant.get("firstname", "") + " " + otherParticipant.get("name", "");
		}
		return s;
	}

	/**
	 * Takes the first letter of each space-separated word and upper-cases it, for example "jane
	 * van doe" gives "JVD". Empty words from repeated spaces add nothing.
	 */
	public static void setInitials(View parent, @IdRes int initialsViewId, String text) {
		TextView v = (TextView) parent.findViewById(initialsViewId);
		if (v != null) {
			String result = "";
			String[] array = text.split(" ");
			for (String word : array) {
				if (word.length() > 0) {
					result = result + word.charAt(0);
				}
				if (result.length() > 2) {
				}
			}
			v.setText(result.toUpperCase());
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The literal text "null" also counts as empty, alongside null and "".
	 */
	public static boolean isNullOREmpty(String input) {
		return (input == null || input.isEmpty() || "null".equals(input));
	}

	/**
	 * Trims leading and trailing whitespace from the given text and returns it as an android.text.SpannedString.
	 * @param s "input" string
	 * @return Spanned
	 */
	public static Spanned trim(Spanned s) {
		Spanned result;
		if (s == null) {
			result = new SpannedString("");
		} else {
			if (s.length() == 0) {
				result = new SpannedString("");
			} else {
				// start skips leading whitespace, and end is stopped at start so the bounds never
				// cross. For "  " start becomes 2, and subSequence(2, 2) gives "". For " a " the
				// result is "a", and subSequence keeps any spans inside that range.
				int start = 0;
				int end = s.length() - 1;
				while ((start <= end) && (Character.isWhitespace(s.charAt(start)))) {
					start++;
				}
				while ((end > start) && (Character.isWhitespace(s.charAt(end)))) {
					end--;
				}
				result = new SpannedString(s.subSequence(start, end + 1));
			}
		}
		return result;
	}

	public static String unescapeJava(String escaped) {
		String s = escaped;
		if (!isNullOREmpty(escaped) && s.indexOf("\\u") != -1) {
			String processed = "";

			// s is cut past each escape, so the next indexOf finds the following escape and the
			// leftover tail is appended after the loop.
			int position = s.indexOf("\\u");
			while (position != -1) {
				if (position != 0) {
					processed += s.substring(0, position);
				}
				String token = s.substring(position + 2, position + 6);
				s = s.substring(position + 6);
				processed += (char) Integer.parseInt(token, 16);
				position = s.indexOf("\\u");
			}
			processed += s;
			s = processed;
		}
		return s;
	}

	public static String getUnicodeString(String input) {
		String destination = input;
		if (!isNullOREmpty(destination)) {

			StringBuilder b = new StringBuilder(destination.length());
			Formatter f = new Formatter(b);
			for (char c : destination.toCharArray()) {
				if (c < 0x0080) { //128
					b.append(c);
				} else {
					f.format("\\u%04x", (int) c);
				}
			}
			destination = b.toString();
		}
		return destination;
	}
}
