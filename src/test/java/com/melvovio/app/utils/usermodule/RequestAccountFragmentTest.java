package com.melvovio.app.utils.usermodule;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the request-an-account form says to complete it while a field is empty. */
@RunWith(RobolectricTestRunner.class)
public class RequestAccountFragmentTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void anEmptyFieldAsksToCompleteTheForm() throws Exception {
		start();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class);
		i.putExtra("clazz", RequestAccountFragment.class.getName());
		Activity a = show(i);
		int[] fields = {R.id.dealer, R.id.name, R.id.email, R.id.phone};
		for (int id : fields) ((EditText) a.findViewById(id)).setText("x");
		a.findViewById(R.id.btn_send).performClick();
		assertEquals("Please complete the form", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		((EditText) a.findViewById(R.id.license)).setText(" ");
		a.findViewById(R.id.btn_send).performClick();
		assertNull("a complete form (blanks count) is accepted", ShadowToast.getTextOfLatestToast());
	}
}
