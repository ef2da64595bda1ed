package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the legacy GCM client helper (gcm.jar's com.google.android.gcm.GCMRegistrar) and
 * for the registration host behind it. register() is answered the way the host answers: a
 * REGISTRATION broadcast to the app's package carrying a new registration id, which the helper's
 * own receiver stores (getRegistrationId) and the app's GCMBroadcastReceiver passes on to its
 * GCMIntentService (onRegistered). deliver() is the host delivering a push to the registered app.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private static BroadcastReceiver replyReceiver;
	private static Context replyApp;

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException where GCM cannot run (before Android 2.2). */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Throws IllegalStateException when the manifest declares no receiver for GCM messages. */
	public static void checkManifest(Context context) {
		Intent i = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(i, 0).isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + ACTION_RECEIVE);
		}
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/** Asks the host for a registration id; the answer arrives as a REGISTRATION broadcast. */
	public static synchronized void register(Context context, String... senderIds) {
		Context app = context.getApplicationContext();
		if (replyReceiver == null || replyApp != app) {
			replyApp = app;
			replyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
					if (regId != null) setRegistrationId(c, regId);
				}
			};
			IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
			if (Build.VERSION.SDK_INT >= 33) {
				app.registerReceiver(replyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				app.registerReceiver(replyReceiver, filter);
			}
		}
		// the host: one id per install and sender list
		String regId = "APA91-" + UUID.randomUUID().toString().replace("-", "");
		app.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(app.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** The host: delivers a push (its data as extras) to the app as a RECEIVE broadcast, once the app is registered. */
	public static void deliver(Context context, Bundle data) {
		if (getRegistrationId(context).isEmpty()) return;
		context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).addCategory(context.getPackageName()).putExtras(data));
	}

	/** Releases the helper's receiver; called from the main activity's onDestroy. */
	public static synchronized void onDestroy(Context context) {
		if (replyReceiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(replyReceiver);
			} catch (IllegalArgumentException e) {
				// not registered with this context
			}
			replyReceiver = null;
		}
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
