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
		Bundle push = new Bundle();
		push.putString("message", "New message from the organizer");
		push.putString("messageid", "1");
		GCMRegistrar.deliver(app, push);
		// the platform starts the app's GCM service with the delivered push
		Intent delivered = until(() -> {
			Intent s = shadowOf(app).getNextStartedService();
			return s != null && s.hasExtra("messageid") ? s : null;
		});
		Robolectric.buildService(GCMIntentService.class, delivered).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = until(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
		assertEquals("New message from the organizer", shadowOf(note).getContentText().toString());

		NewMessageActivity alertHost = (NewMessageActivity) show(shadowOf(note.contentIntent).getSavedIntent());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome Dana, your badge waits at desk 3.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent detail = nextStarted(alertHost);
		assertTrue(alertHost.isFinishing());
		assertEquals("0", DB.getFirstObject("messages", "id", "1").get("read"));
		List<String> texts = texts(show(detail));
		assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("Organizer"));
		assertEquals("1", DB.getFirstObject("messages", "id", "1").get("read"));
	}
}
