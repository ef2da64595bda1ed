package com.melvovio.westpac2017600000078;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.receiver.NewMessageActivity;

import org.json.JSONObject;

/**
 * Receives the app's GCM intents (through GCMBroadcastReceiver): keeps the registration id that
 * push registration (profile, PubNub, Mixpanel) sends along, and shows each pushed message as a
 * notification that opens the app with the push's "payload". A push for an organizer's message
 * ("messageid") syncs the messages first and its notification opens NewMessageActivity with that id.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	private static final String CHANNEL = "push";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/** The GCM registration id of this install, or "" before registration. */
	public static String getRegid(Context context) {
		return GCMRegistrar.getRegistrationId(context);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "registered: " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered: " + registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.w(TAG, "registration failed: " + errorId);
	}

	/**
	 * The message text is the "alert" body (PubNub's pn_gcm data: alert {title, body}, payload) or
	 * the plain "message" extra.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		String text = intent.getStringExtra("message");
		String alert = intent.getStringExtra("alert");
		if (alert != null) {
			try {
				JSONObject jo = new JSONObject(alert);
				title = jo.optString("title", title);
				text = jo.optString("body", text);
			} catch (Exception e) {
				text = alert;
			}
		}
		if (text == null) return;

		String messageId = intent.getStringExtra("messageid");
		if (messageId != null) NotificationsFragment.sync(context);
		Intent open = messageId != null ? new Intent(context, NewMessageActivity.class).putExtra("id", messageId)
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (open == null) return;
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (intent.hasExtra("payload")) open.putExtra("payload", intent.getStringExtra("payload"));
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent pi = PendingIntent.getActivity(context, messageId != null ? messageId.hashCode() : 0, open, flags);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
		int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
		nm.notify((int) System.currentTimeMillis(), new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build());
	}
}
