package com.melvovio.app.utils;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adds to a detail screen one cell per item linked to it in table `linkedobject`; a tap opens the
 * linked item's detail screen.
 */
public class LinkedObjects {
	private static final HashMap<String, String> DETAILS = new HashMap<String, String>() {{
		put("sessions", Navigation.SESSION_DETAIL);
		put("speakers", Navigation.SPEAKER_DETAIL);
		put("attendees", Navigation.ATTENDEE_DETAIL);
		put("exhibitors", Navigation.EXHIBITOR_DETAIL);
		put("sponsors", Navigation.SPONSOR_DETAIL);
		put("places", Navigation.PLACES_DETAIL);
		put("news", Navigation.NEWS_DETAIL);
		put("catalog", Navigation.CATALOG_DETAIL);
	}};

	public static void add(final Fragment fr, View v, String table, String id) {
		List<TCObject> links = DB.getListFromDb("linkedobject", "originaltable = ? AND originitemid = ?", new String[]{table, id});
		for (TCObject link : links) {
			final String destTable = link.get("destinationtable", "");
			final String destId = link.get("destinationitemid", "");
			final String clazz = DETAILS.get(destTable);
			TCObject item = DB.getFirstObject(destTable, "id", destId);
			if (clazz == null || item.vars.isEmpty()) continue;
			final String title = item.has("title") ? item.get("title")
					: (item.get("firstname", "") + " " + item.get("name", "")).trim();
			UI.addCell(v, title, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (fr.getActivity() == null) return;
					Intent i = new Intent();
					i.putExtra("id", destId);
					Navigation.open((FragmentActivity) fr.getActivity(), i, clazz, title);
				}
			}, UI.getColorOverlay(fr.getActivity(), R.drawable.more, LO.getLo("actionImageOverlayColor")));
		}
	}
}
