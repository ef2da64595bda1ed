package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.melvovio.westpac2017600000078.R;

/**
 * Hands an item over to the platform: browser, mail, dialer, maps, contacts, or the in-app web view.
 */
public class Actions {
	/** Request code of the call permission asked by doCall. */
	public static final int CALL_PERMISSION = 246;

	public static void openBrowser(Activity act, String url) {
		if (url == null || url.isEmpty()) return;
		if (!url.contains("://")) url = "http://" + url;
		start(act, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void doMail(Activity act, String email) {
		if (email == null || email.isEmpty()) return;
		// fromParts builds a mailto: URI with the address encoded, and SENDTO targets apps that
		// handle that scheme.
		start(act, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
	}

	/** Calls the number; without the call permission it asks for it (for the fragment) and dials instead. */
	public static void doCall(Activity act, String phone, Fragment fr) {
		if (phone == null || phone.isEmpty()) return;
		// Spaces are removed before the number is parsed, so "+1 555 0100" becomes tel:+15550100.
		Uri uri = Uri.parse("tel:" + phone.replace(" ", ""));
		if (ContextCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			start(act, new Intent(Intent.ACTION_CALL, uri));
		} else {
			// The request goes through the fragment, so its result arrives in that fragment's
			// callback; with a null fragment no request is made.
			if (fr != null) fr.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION);
			// The dialer opens straight away in both cases, with the number filled in for the user
			// to place the call.
			start(act, new Intent(Intent.ACTION_DIAL, uri));
		}
	}

	public static void doNavigate(Activity act, String address) {
		if (address == null || address.isEmpty()) return;
		// geo:0,0 with a q query asks the maps app to search the address; Uri.encode escapes it,
		// turning spaces into %20.
		start(act, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	/** Opens the url in the app's web view screen. */
	public static void openWebview(Fragment fr, String url) {
		// The fragment must be attached, since its activity both launches the screen and is cast
		// below.
		if (url == null || url.isEmpty() || fr.getActivity() == null) return;
		if (!url.contains("://")) url = "http://" + url;
		Intent i = new Intent();
		i.putExtra("url", url);
		// The fragment's activity must be a FragmentActivity for this cast to succeed.
		Navigation.open((FragmentActivity) fr.getActivity(), i, Navigation.WEBVIEW, url);
	}

	/**
	 * Phone, email and address extras are added only when non-null, while the name is always put,
	 * null or not.
	 */
	public static void addToContacts(Activity act, String name, String phone, String email, String address) {
		Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
		i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.NAME, name);
		if (phone != null) i.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		if (email != null) i.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		if (address != null) i.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		start(act, i);
	}

	/**
	 * Only ActivityNotFoundException is caught; any other exception from startActivity propagates
	 * to the caller.
	 */
	private static void start(Activity act, Intent i) {
		try {
			act.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(act, R.string.somethingwrong, Toast.LENGTH_SHORT).show();
		}
	}
}
