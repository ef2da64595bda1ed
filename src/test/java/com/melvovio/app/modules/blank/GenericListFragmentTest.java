/*
 * Opens the GENERIC_LIST screen in a BaseActivity for six launcher ids in turn, checks that two
 * row texts are listed, taps one, and reads back what the screen hands its caller. The expected
 * result is RESULT_OK with a path extra naming the launcher and the picked item's id, after which
 * the screen finishes.
 */
package com.melvovio.app.modules.blank;

import static com.melvovio.app.AppRun.tapRow;
import static com.melvovio.app.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.AppRun;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 12: pick an item of a module to link (GenericListFragment answers its path). */
@RunWith(RobolectricTestRunner.class)
public class GenericListFragmentTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void eachModuleListsItsItemsAndAnswersThePickedOnesPath() throws Exception {
		// The event home is brought up once before the lists are opened.
		AppRun.home();
		// launcher id, the row to pick, its id, a text of another row
		String[][] cases = {{"26", "Convention centre", "1", "Summit hotel"}, {"11", "Dana Demo", "201", "Max Moderator"},
				{"27", "Acme Payments", "1", "Ledger Co"}, {"12", "Sam Speaker", "401", "Pat Presenter"},
				{"29", "Opening keynote", "601", "09h00 - 10h00"}, {"28", "Card Systems", "1", "Secure ID"}};
		for (String[] c : cases) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class);
			i.putExtra("clazz", Navigation.GENERIC_LIST);
			i.putExtra("launcherid", c[0]);
			BaseActivity list = Robolectric.buildActivity(BaseActivity.class, i).setup().get();
			List<String> texts = texts(list);
			// Both the row to pick and a second row must be listed, so a list that shows only one
			// item fails.
			assertTrue(c[0] + texts, texts.contains(c[1]) && texts.contains(c[3]));
			// For launcher 29 the meeting "Meeting: partnership" must not be among the rows
			// offered.
			if (c[0].equals("29")) assertFalse(texts.toString(), texts.contains("Meeting: partnership"));
			tapRow(list, c[1]);
			assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
			// For example, launcher 12 with Sam Speaker picked answers
			// path:launcherId:12/detailId:401.
			assertEquals("path:launcherId:" + c[0] + "/detailId:" + c[2], shadowOf(list).getResultIntent().getStringExtra("path"));
			// Finishing right after setting the result sends the picked path back to the caller at
			// once.
			assertTrue(list.isFinishing());
		}
	}
}
