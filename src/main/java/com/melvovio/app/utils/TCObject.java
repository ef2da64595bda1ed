package com.melvovio.app.utils;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * One database row (or JSON object) as a map of column name to string value.
 */
public class TCObject {
	public Map<String, String> vars = new HashMap<String, String>();

	public TCObject() {
	}

	/**
	 * Copies the cursor's current row. NULL columns are left out, so has() tells whether a
	 * column holds a value.
	 */
	public TCObject(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			if (!c.isNull(i)) {
				vars.put(c.getColumnName(i), c.getString(i));
			}
		}
	}

	public String get(String key) {
		return vars.get(key);
	}

	public String get(String key, String def) {
		String value = vars.get(key);
		return value == null ? def : value;
	}

	/** Whether the key holds a value: an empty string (what the server sends for an unset field) counts as none. */
	public boolean has(String key) {
		return vars.containsKey(key) && !"".equals(vars.get(key));
	}

	@Override
	public String toString() {
		return vars.toString();
	}
}
