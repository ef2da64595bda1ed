/*
 * Sends message pushes through the GCM path and follows the notification each one produces.
 * notify() delivers a push bundle, runs the app's GCM service on the intent the platform queued,
 * and returns the notification whose text matches. The first test launches that notification's
 * intent and accepts the alert. It then checks that the message's read flag goes from 0 to 1 only
 * once the detail screen is shown. The second test checks that, after two pushes, the first
 * notification still carries its own message id.
 */
package com.melvovio.app.receiver;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.GCMIntentService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** Job 9: a push for an organizer's message -> notification -> its tap shows the alert; View opens the message, which is then read. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void messagePushNotifiesAndItsAlertOpensTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		home();
		login();
		Notification note = notify(app, "1", "New message from the organizer");

		// The saved intent inside the notification's PendingIntent is what a tap would launch;
		// show() starts it, and the alert it raises is read from ShadowAlertDialog.
		NewMessageActivity alertHost = (NewMessageActivity) show(shadowOf(note.contentIntent).getSavedIntent());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome Dana, your badge waits at desk 3.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the detail screen and finishes the alert host.
		Intent detail = nextStarted(alertHost);
		assertTrue(alertHost.isFinishing());
		// Still unread here, because the flag changes only once the detail screen is shown below.
		assertEquals("0", DB.getFirstObject("messages", "id", "1").get("read"));
		List<String> texts = texts(show(detail));
		assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("Organizer"));
		assertEquals("1", DB.getFirstObject("messages", "id", "1").get("read"));
	}

	@Test
	public void eachMessageNotificationOpensItsOwnMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		home();
		login();
		Notification first = notify(app, "1", "First message");
		notify(app, "2", "Second message");
		// If the second push had replaced the first notification's extras, this would read 2
		// instead of 1.
		assertEquals("1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("id"));
	}

	/** Delivers a message push as GCM does, runs the app's GCM service on it and returns the notification it shows. */
	private static Notification notify(Application app, String messageId, String text) throws Exception {
		// The bundle carries message and messageid; the wait below picks out the started service
		// by the messageid extra.
		Bundle push = new Bundle();
		push.putString("message", text);
		push.putString("messageid", messageId);
		GCMRegistrar.deliver(app, push);
		// the platform starts the app's GCM service with the delivered push
		Intent delivered = until(() -> {
			Intent s = shadowOf(app).getNextStartedService();
			return s != null && s.hasExtra("messageid") ? s : null;
		});
		// startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, running the service
		// on the delivered intent.
		Robolectric.buildService(GCMIntentService.class, delivered).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Matching is on content text, so with two notifications of equal text the first one found
		// is returned.
		Notification note = until(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (text.equals(shadowOf(n).getContentText().toString())) return n;
			return null;
		});
		// Lets main-thread work due within one second run before the caller inspects the
		// notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return note;
	}
}
