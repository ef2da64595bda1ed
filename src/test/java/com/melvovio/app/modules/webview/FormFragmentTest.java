/*
 * Walks a native feedback form from the start screen through its two pages. A first page that is
 * incomplete or has a malformed e-mail is refused with an alert. A photo is then attached through
 * a camera intent and the form is sent. type() fills the input that follows a label, and
 * alertAfter() taps a button and reads the alert it raised. The submission is checked on the
 * class-rule server, and the local formsubmission table must drain to zero before the thank-you
 * alert is dismissed.
 */
package com.melvovio.app.modules.webview;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: a native form filled page by page, validated, stored and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FormFragmentTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	/**
	 * The label's parent is a LinearLayout whose second child is the input; a label placed in any
	 * other layout fails the cast.
	 */
	static void type(Activity form, String label, String text) {
		((EditText) ((LinearLayout) find(form.getWindow().getDecorView(), label).getParent()).getChildAt(1)).setText(text);
	}

	/** Taps the button and returns the alert it shows. */
	static String alertAfter(Activity form, String button) throws Exception {
		// Comparing the latest dialog before and after the tap proves the message read belongs to
		// a new alert, not one left over from an earlier step.
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		tap(form, button);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotSame(before, alert);
		// A trailing full stop is stripped, so an alert ending in a period compares equal to the
		// text without it.
		return shadowOf(alert).getMessage().toString().replaceAll("\\.$", "");
	}

	@Test
	public void refusesAnIncompletePageThenSubmitsWithAPicture() throws Exception {
		Intent open = tapAndGetNext(start(), "Feedback form");
		assertEquals(Navigation.FORM, open.getStringExtra("clazz"));
		Activity form = show(open);
		// Next on an empty first page gives the incomplete-form alert.
		assertEquals("Please complete the form", alertAfter(form, "Next"));
		type(form, "Name *", "Dana Demo");
		type(form, "E-mail *", "dana-at-example");
		find(form.getWindow().getDecorView(), "Good").performClick();
		assertEquals("a malformed e-mail is refused", "Please complete the form", alertAfter(form, "Next"));
		type(form, "E-mail *", "dana@example.com");
		tap(form, "Next");
		// page 2; back returns to page 1 with its answers, then on again
		form.onBackPressed();
		// Next being on screen again after back shows that page 1 is back.
		assertTrue(texts(form).contains("Next"));
		tap(form, "Next");

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		tap(form, "Take a picture");
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// The result carries a 40 by 20 bitmap under data, the extra in which a capture intent
		// returns its thumbnail.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));

		assertEquals("Thank you for your feedback", alertAfter(form, "Send"));
		String sent = until(() -> server.server.rows("formsubmissions").contains("Dana Demo") ? server.server.rows("formsubmissions") : null);
		// The regex wants the photo field followed within 4 to 12 characters by value and then at
		// least 40 non-comma characters, that is, an encoded image. (?s) lets .* cross line
		// breaks.
		assertTrue(sent, sent.contains("\"formid\":\"1\"") && sent.contains("Good") && sent.contains("dana@example.com")
				&& sent.matches("(?s).*Photo of your day.{4,12}value[^,]{40,}.*"));
		// The alert is dismissed only once the local table holds no submission.
		until(() -> DB.getSize("formsubmission") == 0);
		// The thank-you alert's positive button closes the form, which is checked after the looper
		// idles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(form.isFinishing());
	}
}
