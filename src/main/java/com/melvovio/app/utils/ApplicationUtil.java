package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Local broadcasts within the app, e.g. the launcher badge refresh
 * (packagename + "ACTION_UPDATE_LAUNCHER" with extra MODULE_TYPE_ID).
 */
public class ApplicationUtil {

	/**
	 * Sends the action with the extras and "package" to receivers in this process. A null context
	 * sends nothing.
	 */
	public static void sendLocalBroadCast(Context context, String action, Bundle extras) {
		if (context == null) return;
		Intent broadcast = new Intent(action);
		if (extras != null) broadcast.putExtras(extras);
		broadcast.putExtra("package", context.getPackageName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	public static void registerLocalBroadCastReceiver(Context context, String action, BroadcastReceiver receiver) {
		if (context == null || receiver == null) return;
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
	}

	public static void unregisterLocalBroadCastReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null) return;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
}
