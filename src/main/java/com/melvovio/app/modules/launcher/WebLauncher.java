/*
 * Shows a web home screen: the homescreenurl of the current venue or event row loads into a
 * JavaScript-enabled WebView added to contentbox1, the ad fragment fills the ads container, and
 * back steps through page history before leaving.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

/**
 * Web home: the home-screen page of the event (or venue) at its `homescreenurl`, shown in a web view.
 */
public class WebLauncher extends BaseLauncher {
	private WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view.
		web.setWebViewClient(new WebViewClient());
		((ViewGroup) findViewById(R.id.contentbox1)).addView(web);
		// Any type other than "venueid" reads the events table.
		String table = type.equals("venueid") ? "venues" : "events";
		// A row without homescreenurl loads about:blank.
		web.loadUrl(DB.getFirstObject(table, "id", typeid).get("homescreenurl", "about:blank"));
		getSupportFragmentManager().beginTransaction().replace(R.id.ads, getAdFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		if (web.canGoBack()) web.goBack();
		else super.onBackPressed();
	}
}
