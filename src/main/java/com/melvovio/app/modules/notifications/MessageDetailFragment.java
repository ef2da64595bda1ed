/*
 * Builds a padded scroll view of three text lines for the stored message whose id comes in the
 * arguments, then writes read = "1" to that message row each time the view is created.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

/**
 * An organizer's message (arg id = messages.id): title, sender and text; opening it marks it read.
 */
public class MessageDetailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String id = getArguments().getString("id");
		TCObject message = DB.getFirstObject("messages", "id", id);
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		int p = Converter.convertDpToPixel(10, getActivity());
		content.setPadding(p, p, p, p);
		String[] texts = {message.get("title", ""), message.get("senderusername", ""), message.get("description", "")};
		// Index 0 is the title, in the title colour at 20sp; 1 is the sender; 2 is the body, the
		// only text parsed as HTML. A missing field shows as empty text.
		for (int i = 0; i < texts.length; i++) {
			TextView tv = new TextView(getActivity());
			tv.setText(i == 2 ? Html.fromHtml(texts[i]) : texts[i]);
			tv.setTextColor(LO.getLo(i == 0 ? "titleFontColor" : "textcolor"));
			if (i == 0) tv.setTextSize(20);
			content.addView(tv);
		}
		ContentValues cv = new ContentValues();
		cv.put("read", "1");
		// NotificationsFragment.store removes the server's read value for rows already stored, so
		// a later sync does not send one over this flag.
		DB.getDatabase().update("messages", cv, "id = ?", new String[]{String.valueOf(id)});
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(content);
		v = scroll;
		return v;
	}
}
