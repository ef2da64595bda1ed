/*
 * Shows the pages one at a time in a layout built in code: an image that takes the free height, a
 * caption and one button, all colored from LO values. A single index walks the list, show drawing
 * the page at that index and onClick advancing it. After onCreate the list holds at least one
 * page, thanks to the splash fallback, so show always has a page to draw.
 */
package com.melvovio.app.modules.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.List;

/**
 * First-start introduction (launcher module 76): its pages are the `image` rows of that launcher
 * (tableName 'launchers', tableId = launcher id; url + description), else its splash image. After the
 * last page the preference first/first is set to false and the event's home screen opens.
 */
public class WizardActivity extends TCActivity implements View.OnClickListener {
	private List<TCObject> pages;
	/**
	 * Index into pages of the page on screen; it starts at the first page and only grows.
	 */
	private int page = 0;
	private ImageView image;
	private TextView text;
	private Button next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TCObject launcher = DB.getFirstObject("launchers", "moduletypeid", "76");
		pages = DB.getListFromDb("image", "tableName = 'launchers' AND tableId = ?", new String[]{launcher.get("id", "")});
		if (pages.isEmpty()) {
			TCObject splash = new TCObject();
			splash.vars.put("url", launcher.get("splashscreenurl", ""));
			splash.vars.put("description", launcher.get("description", ""));
			// The fallback page uses the same url and description keys that show reads, so it is
			// drawn like any image row.
			pages.add(splash);
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(LO.getLo("backgroundColor"));
		image = new ImageView(this);
		// Height 0 with weight 1 lets the image take all the height left after the caption and the
		// button.
		root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		text = new TextView(this);
		text.setTextColor(LO.getLo("textcolor"));
		root.addView(text);
		next = new Button(this);
		next.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		next.setTextColor(LO.getLo("textcolorButtons"));
		next.setOnClickListener(this);
		root.addView(next);
		setContentView(root);
		show();
	}

	private void show() {
		TCObject p = pages.get(page);
		new FastImageLoader(this).DisplayImage(p.get("url", ""), image);
		text.setText(p.get("description", ""));
		// The last page gets the done label and the others next; with three pages, index 2 shows
		// done while 0 and 1 show next.
		next.setText(page == pages.size() - 1 ? Localization.getStringByName(this, "general_action_done", R.string.done)
				: Localization.getStringByName(this, "form_action_next", R.string.next));
	}

	@Override
	public void onClick(View v) {
		// Pre-increment moves on before the test: on the last of three pages the index becomes 3,
		// which fails the test and ends the wizard, and a single fallback page ends on the first
		// press.
		if (++page < pages.size()) {
			show();
			return;
		}
		// commit writes synchronously, so the flag is stored before the event screen opens.
		getSharedPreferences("first", Activity.MODE_PRIVATE).edit().putBoolean("first", false).commit();
		// Passes this activity's own intent and its eventid extra to the event opener.
		AppLauncherUtil.openEvent(this, getIntent(), getIntent().getStringExtra("eventid"));
	}
}
