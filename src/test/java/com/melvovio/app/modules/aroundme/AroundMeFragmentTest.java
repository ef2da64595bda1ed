/*
 * Robolectric test of the around-me screen opened from the launcher. It waits for the alert that
 * counts the people nearby and checks the listed names and companies. Tapping a person must start
 * the attendee detail with that person's id. It then runs a refresh with the API address pointed
 * at an unreachable local port and expects a connection message.
 */
package com.melvovio.app.modules.aroundme;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Job 18: people around me (AroundMeRequest). */
@RunWith(RobolectricTestRunner.class)
public class AroundMeFragmentTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * Returns the latest alert's message, but only while the alert is showing and is not a
     * ProgressDialog; otherwise it returns null. Waits built on it therefore skip the loading
     * spinner.
     */
    static String alert() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof android.app.ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void listsTheAttendeesNearbyOpensOneAndReportsALostConnection() throws Exception {
        FragmentActivity home = home();
        tap(home, "Around me");
        FragmentActivity act = next(home);
        until(() -> alert() != null);
        assertEquals("2 people near you", alert());
        // Dismissing the alert makes alert() return null again, so the later wait ends only on a
        // new alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(texts(act).toString(), texts(act).containsAll(Arrays.asList("Alex Attendee", "Fintech Labs", "Émile Roe", "Credit Union")));

        tap(act, "Émile Roe");
        Intent card = shadowOf(act).getNextStartedActivity();
        assertEquals(Navigation.ATTENDEE_DETAIL, card.getStringExtra("clazz"));
        // The id comes from the tapped row's person, not from the row's position.
        assertEquals("205", card.getStringExtra("id"));

        // a refresh without the server: the connection message, the list's place shows the launcher's text
        String base = System.getProperty("base_api_url");
        System.setProperty("base_api_url", "http://localhost:1/");
        try {
            SwipeRefreshLayout swipe = act.findViewById(R.id.swipeContainer);
            // The refresh listener sits in the private field mListener. Reading it by reflection
            // runs the same refresh a pull gesture would.
            java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
            pulled.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
            until(() -> alert() != null);
        } finally {
            // The restore sits in finally, so later requests use the real address even if the wait
            // fails.
            System.setProperty("base_api_url", base);
        }
        assertTrue(alert(), alert().toLowerCase().contains("connection"));
    }
}
