/*
 * Robolectric test of the registrant detail screen, with the backend played by a StandInServer
 * class rule. It opens the screen from home through Navigation twice: first for registrant 301,
 * whose card carries every field, then for 304, whose card has no phone, description or metadata.
 * It checks what each card shows, and that tapping the phone number starts a call.
 */
package com.melvovio.app.modules.registrants;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Job 16: a registrant's (lead's) card. */
@RunWith(RobolectricTestRunner.class)
public class RegistrantDetailFragmentTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void registrantCardShowsItsDataAndMetadata() throws Exception {
        FragmentActivity home = home();
        // The "id" extra selects the registrant, and "Lead" is passed as the screen's title;
        // next(home) on the following line picks up the screen this call starts.
        Navigation.open(home, new Intent().putExtra("id", "301"), Navigation.REGISTRANT_DETAIL, "Lead");
        FragmentActivity card = next(home);
        List<String> texts = texts(card);
        // Both the initials "DD" and the "City: Sydney" metadata line must be present, not just
        // the main fields.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("DD", "Dana Demo", "Analyst, Sample Bank", "The demo user.",
                "demo@example.com", "+61 2 5550 0001", "Australia", "City: Sydney")));
        tap(card, "+61 2 5550 0001");
        Intent call = shadowOf(card).getNextStartedActivity();
        // The dial intent carries the number with its spaces removed, so the shown "+61 2 5550
        // 0001" becomes "+61255500001".
        assertEquals("+61255500001", call.getData().getSchemeSpecificPart());

        // a registrant with less data: no phone, no description, no metadata
        Navigation.open(home, new Intent().putExtra("id", "304"), Navigation.REGISTRANT_DETAIL, "Lead");
        texts = texts(next(home));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("AA", "Alex Attendee", "Developer, Fintech Labs", "alex@example.com")));
        // Finding either of 301's values on 304's card would mean its empty fields were filled
        // from the earlier card.
        assertFalse(texts.toString(), texts.contains("+61 2 5550 0001") || texts.contains("City: Sydney"));
    }
}
