/*
 * Opens the login dialog from the "My program" tile and presses its Register button, which starts
 * the request-an-account activity. The test then checks the form's five field hints and picks a
 * place for the dealer field from a list dialog. It sends the form with the licence empty and
 * expects a "complete the form" toast. It sends again with the licence set to a single space and
 * expects no toast.
 */
package com.melvovio.app.utils.usermodule;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 13: Register on the login opens the request-an-account form, which says to complete it while a field is empty. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RequestAccountFragmentTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void registerOpensTheFormThatAsksToCompleteIt() throws Exception {
		Launcher home = home();
		tapRow(home, "My program");
		ShadowDialog.getLatestDialog().findViewById(R.id.register).performClick();
		Activity a = next(home);
		assertEquals(Arrays.asList("Dealer", "Name", "E-mail", "Phone", "Licence number"), Arrays.asList(
				((EditText) a.findViewById(R.id.dealer)).getHint().toString(), ((EditText) a.findViewById(R.id.name)).getHint().toString(),
				((EditText) a.findViewById(R.id.email)).getHint().toString(), ((EditText) a.findViewById(R.id.phone)).getHint().toString(),
				((EditText) a.findViewById(R.id.license)).getHint().toString()));

		// Focusing the dealer field opens a list dialog of places instead of a keyboard entry.
		a.findViewById(R.id.dealer).requestFocus();
		// the dealer field lists the places; the one tapped fills it
		ListView places = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, places.getCount());
		assertEquals("Convention centre", places.getItemAtPosition(0).toString());
		// Position 1 is the second place, "Summit hotel"; the view is null because only the
		// position is needed.
		places.performItemClick(null, 1, 0);
		// The choice is applied after the click returns, so pending work runs before the field is
		// read.
		idle();
		assertEquals("Summit hotel", ((EditText) a.findViewById(R.id.dealer)).getText().toString());

		// The licence is left out on purpose, so the first Send finds an empty field.
		int[] fields = {R.id.name, R.id.email, R.id.phone};
		for (int id : fields) ((EditText) a.findViewById(id)).setText("x");
		tap(a, "Send");
		assertEquals("Please complete the form", ShadowToast.getTextOfLatestToast());

		// The earlier toast is cleared so that the null check below sees only a toast raised by
		// the second Send.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.license)).setText(" ");
		tap(a, "Send");
		assertNull("a complete form (blanks count) is accepted", ShadowToast.getTextOfLatestToast());
	}
}
