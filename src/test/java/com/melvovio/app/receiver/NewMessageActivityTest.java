package com.melvovio.app.receiver;

import static com.melvovio.app.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvovio.app.AppRun;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 9: an organizer's message arrives as an alert; View opens the message, which is then read. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void alertOpensTheMessageDetail() throws Exception {
		AppRun.home();
		AppRun.login();
		NotificationsFragment.sync(RuntimeEnvironment.getApplication());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewMessageActivity.class);
		i.putExtra("id", "1");
		NewMessageActivity alertHost = Robolectric.buildActivity(NewMessageActivity.class, i).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome Dana, your badge waits at desk 3.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent detail = AppRun.nextStarted(alertHost);
		assertEquals(Navigation.NOTI_DETAIL, detail.getStringExtra("clazz"));
		assertTrue(alertHost.isFinishing());

		assertEquals("0", DB.getFirstObject("messages", "id", "1").get("read"));
		List<String> texts = texts(Robolectric.buildActivity(BaseActivity.class, detail).setup().get());
		assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("Organizer"));
		assertEquals("1", DB.getFirstObject("messages", "id", "1").get("read"));
	}
}
