/*
 * Shows an event's activity feed in an ActivityFeedView inside a pull-to-refresh layout. For
 * logged-in users it adds a menu action that opens the add-post screen for the same event. A
 * progress dialog handed over by the caller is shown during creation. It is dismissed when the
 * feed view calls dataLoaded, which also stops the refresh spinner. Pull-to-refresh calls
 * onResume, which forwards to the feed view.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

public class FeedFragment extends BaseFragment implements ActivityFeedView.FeedListener {

    private String eventid;
    private SwipeRefreshLayout swipeLayout;
    private ActivityFeedView afv;
    private ProgressDialog loading;

    /**
     * Stores the event id and the caller's dialog straight in fields rather than in fragment
     * arguments.
     */
    public static FeedFragment newInstance(String event_id, ProgressDialog pd) {
        FeedFragment fr = new FeedFragment();
        fr.eventid = event_id;
        fr.loading = pd;

        return fr;
    }

    /**
     * Menu item id for the add action.
     */
    private final int NEW = 2016;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Shown only if the caller has not shown it already, so it is never shown twice.
        if (loading != null && !loading.isShowing()) loading.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only logged-in users get the add action.
        if (UserModule.isLoggedIn(getActivity())) {
            MenuItem item = menu.add(0, NEW, 0, Localization.getStringByName(getActivity(), "activityfeed_action_add", R.string.add));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_notes, LO.getLo("navigationColor")));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == NEW) {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventid);
            // The add-post screen receives the event id plus an adjustResize flag.
            intent.putExtra("adjustResize", true);
            Navigation.open(getActivity(), intent, Navigation.ACTIVITY_ADD_POST, "");
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null swipeLayout marks the first creation, when the layout and feed view are built.
        // Later calls detach the existing layout from its old parent and reuse it.
        if (swipeLayout == null) {

            swipeLayout = new SwipeRefreshLayout(getActivity());

            afv = new ActivityFeedView(getActivity(), eventid, null, null, this);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reuses the onResume path, so a refresh and a return to the
                    // screen both end in afv.onResume.
                    onResume();
                }
            });

            swipeLayout.addView(afv);

        } else if (swipeLayout.getParent() != null) {
            ((ViewGroup) swipeLayout.getParent()).removeView(swipeLayout);
        }

        // Shown again on each view creation; dataLoaded dismisses it.
        if (loading != null && !loading.isShowing()) loading.show();

        return swipeLayout;
    }


    @Override
    public void onResume() {
        super.onResume();
        afv.onResume();
    }

    @Override
    public void dataLoaded() {
        // Callback from ActivityFeedView that ends both the pull-to-refresh spinner and the
        // initial loading dialog.
        swipeLayout.setRefreshing(false);

        if (loading != null && loading.isShowing()) loading.dismiss();
    }
}
