/*
 * Logs in as the moderator through CheckinTest.startLoggedIn, opens the tile with launcher id 19
 * from the home, and walks the leaderboard, a person's card and the info page. Each screen is
 * hosted by building a BaseActivity from the intent the previous activity started, through next,
 * which also checks that intent's clazz extra. The three podium places are read from their own
 * views and the remaining ranks from the RecyclerView rv_leader, whose first row is rank 4.
 */
package com.melvovio.app.modules.leaderboard;

import static com.melvovio.app.modules.checkin.util.CheckinTest.startLoggedIn;
import static com.melvovio.app.modules.checkin.util.CheckinTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.StandInServer;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 37: the leaderboard tile: podium and ranked list with the user's row marked, a person's card, the info page. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /** The screen the activity started, hosted as the app hosts it. */
    static BaseActivity next(Activity from, String clazz) {
        // Taking the intent consumes it, so each call reads the next start in order.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(clazz, started.getStringExtra("clazz"));
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        // Idling lets the new screen's posted work run before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String text(Activity a, View parent, int id) {
        // With a parent, the id is looked up inside that row; with null, it is looked up in the
        // whole activity.
        return ((TextView) (parent != null ? parent.findViewById(id) : a.findViewById(id))).getText().toString();
    }

    @Test
    public void leaderboardShowsPodiumRanksAndOpensACardAndTheInfoPage() throws Exception {
        // the moderator, 4th, is the first row under the podium
        Launcher home = Robolectric.buildActivity(Launcher.class, startLoggedIn("moderator@example.com", "mod1234")).setup().get();
        LauncherUtil.open(home, "19");
        final BaseActivity board = next(home, Navigation.LEADER_BOARD);
        final RecyclerView list = board.findViewById(R.id.rv_leader);
        // Two rows sit below the podium: the moderator at rank 4 and Sam Speaker after.
        until(() -> list.getChildCount() == 2);
        assertEquals("Alex Attendee", text(board, null, R.id.tv_name1));
        assertEquals("120pt", text(board, null, R.id.tv_point1));
        assertEquals("AA", text(board, null, R.id.tv_profile_initial1));
        assertEquals("Dana Demo", text(board, null, R.id.tv_name2));
        assertEquals("Émile Roe", text(board, null, R.id.tv_name3));
        View own = list.getChildAt(0), other = list.getChildAt(1);
        assertEquals("4", text(board, own, R.id.tv_rank));
        assertEquals("Max Moderator", text(board, own, R.id.tv_name));
        // The user's own row takes LO's premiumCellBgColor, while the other row is plain white.
        assertEquals(LO.getLo("premiumCellBgColor"), ((ColorDrawable) own.getBackground()).getColor());
        assertEquals("Sam Speaker", text(board, other, R.id.tv_name));
        assertEquals(android.graphics.Color.WHITE, ((ColorDrawable) other.getBackground()).getColor());

        // a podium place opens the person's card, loaded through registrant/get
        board.findViewById(R.id.tv_profile_initial1).performClick();
        final BaseActivity card = next(board, Navigation.LEADER_BOARD_DETAILS);
        // The details view turns visible once the card's data has arrived.
        until(() -> card.findViewById(R.id.view_details).getVisibility() == View.VISIBLE);
        assertEquals("Alex Attendee", text(card, null, R.id.tv_name));
        assertEquals("Developer, Fintech Labs", text(card, null, R.id.tv_detail));

        // a ranked row opens its card too; the info item opens the info page
        list.getChildAt(1).performClick();
        // The second ranked row starts a card for id 303; that intent is only checked, not hosted.
        assertEquals("303", shadowOf(board).getNextStartedActivity().getStringExtra("id"));
        // The info item is found in the options menu by its id and selected as the framework
        // would.
        board.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(board).getOptionsMenu().findItem(0x4d));
        BaseActivity info = next(board, Navigation.LEADER_BOARD_INFO);
        // The info page text must mention points.
        assertTrue(text(info, null, R.id.tv_info).contains("points"));
    }
}
