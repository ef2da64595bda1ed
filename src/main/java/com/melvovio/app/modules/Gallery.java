/*
 * Reads the "urls" extra into a list once in onCreate, before the pager's adapter reads it, and
 * shows each address as a full-screen page whose image Picasso loads. Each page is a bare
 * ImageView that the adapter creates when the pager needs it and removes when it leaves.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen photos on black, swiped sideways. Extras: "urls", one URL or several separated by
 * commas (or a string list), and "showClose", a close button in the top corner.
 */
public class Gallery extends Activity {

	private List<String> urls = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The framework requires this before setContentView, which runs at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Object extra = getIntent().getExtras() != null ? getIntent().getExtras().get("urls") : null;
		if (extra instanceof String) {
			// Parts are trimmed and blank ones dropped: "a.jpg, ,b.jpg" splits into "a.jpg", " "
			// and "b.jpg" and gives two URLs.
			for (String url : ((String) extra).split(",")) {
				if (!url.trim().equals("")) urls.add(url.trim());
			}
		} else if (extra instanceof List) {
			// List entries are taken through toString without trimming; null and empty entries are
			// skipped.
			for (Object url : (List) extra) {
				if (url != null && !url.toString().equals("")) urls.add(url.toString());
			}
		} else if (extra instanceof String[]) {
			for (String url : (String[]) extra) {
				if (url != null && !url.equals("")) urls.add(url);
			}
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PhotoAdapter());
		root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (getIntent().getBooleanExtra("showClose", false)) {
			TextView close = new TextView(this);
			close.setText("\u2715");
			close.setTextColor(Color.WHITE);
			close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			// 16 dp in pixels for this screen, e.g. 32 px per side at density 2.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			close.setPadding(pad, pad, pad, pad);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Added after the pager, so the FrameLayout draws it on top, pinned to the top right
			// corner.
			root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}

		setContentView(root);
	}

	private class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// With no usable URLs this is 0 and only the black background shows.
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(Gallery.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Picasso fetches the image off the main thread and sets it on the view when it
			// arrives; the view is empty until then.
			Picasso.with(Gallery.this).load(urls.get(position)).into(iv);
			container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
