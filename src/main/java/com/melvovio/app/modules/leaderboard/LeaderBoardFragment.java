/*
 * Shows a ranked leaderboard. The first three entries of the loaded list fill fixed header slots,
 * and every later entry becomes a RecyclerView row whose adapter reads the fragment's list shifted
 * by three. LeaderAsyncTask calls LeaderBoardController on a background thread with an offset and
 * hands the result to setData on the main thread, which replaces leaderBoardList. onCreate starts
 * the first load with offset -1. Pull-to-refresh and scrolling to the last row go through
 * refreshData and updateData, which derive the next offset from the Position field of the current
 * list. Tapping a header slot or a row opens the details screen for that entry's RegistrantId.
 */
package com.melvovio.app.modules.leaderboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Serves as click listener for the header pictures, initials and list rows, and as the
 * pull-to-refresh listener. The nested adapter and task reach it only through weak references.
 */
public class LeaderBoardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    /**
     * Latest non-empty result from the controller. Indexes 0 to 2 back the header slots and index
     * 3 onward back the list rows, so adapter position p reads index p + 3.
     */
    private List<TCObject> leaderBoardList;
    private RoundedImageView profilePicture1;
    private RoundedImageView profilePicture2;
    private RoundedImageView profilePicture3;
    private TextView initials1;
    private TextView initials2;
    private TextView initials3;
    private TextView name1;
    private TextView name2;
    private TextView name3;
    private TextView point1;
    private TextView point2;
    private TextView point3;
    private ProgressBar loadingProgressBar;
    /**
     * Set when the user starts dragging the list and cleared once a bottom load is requested.
     * Reaching the end without a drag therefore never triggers a load, and each drag can trigger
     * one load.
     */
    private boolean scroll;
    /**
     * Scroll metrics refreshed by the scroll listener on each downward move. The end counts as
     * reached when the first visible position plus the visible child count is at least the total
     * item count.
     */
    private int pastVisiblesItems;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Adapter position (list index minus 3) of the signed-in registrant's row, found on the
     * initial load and used to bring that row into view.
     */
    private int registrantItemPosition;
    /**
     * Offset of the last requested load; -1 marks the initial load, the only case in which setData
     * searches for the registrant's row. updateData compares it with a newly derived offset to
     * decide whether to start another request.
     */
    private int offset = -1;
    /**
     * Read in onCreate; used to find and highlight the signed-in registrant's row.
     */
    private String registrantId;
    /**
     * Limits the offline toast in refreshData to one per fragment instance.
     */
    private boolean shownInternetMsg = false;
    private LeaderBoardAdapter adapter;
    private int textColor;
    /**
     * Item id of the info menu entry, matched again in onOptionsItemSelected.
     */
    private final int MENU_INFO = 0x4d;
    /**
     * Current load. loadData cancels any earlier task before replacing it, and refreshData checks
     * its status so a second load is not started while one runs.
     */
    private LeaderAsyncTask loadLeaderTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onCreate and shared by the header slots and the adapter rows; the adapter checks
     * it for null before use.
     */
    private FastImageLoader imageLoader;

    public LeaderBoardFragment() {
        //Blank Constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the list, adapter and task across configuration changes.
        // Only onCreateView runs again, which is why setData re-attaches the adapter when the new
        // RecyclerView lacks it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        imageLoader = new FastImageLoader(getContext());
        // Starts the first request with offset -1. Reading registrantId after this call is still
        // in time: the result arrives through onPostExecute on the main thread, which cannot run
        // before onCreate returns.
        loadData(offset, false);
        registrantId = UserModule.getRegistrant(getContext().getApplicationContext()).get("id");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_leader);
        // Read here and handed to the adapter when setData first creates it.
        textColor = LO.getLo("textcolor");
        view.findViewById(R.id.rl_top_leader).setBackgroundColor(LO.getLo("navbarColor"));

        // The top entry's frame gets a 4dp white stroke and the second and third a 2dp one. The
        // stroke is set only when the frame background is a GradientDrawable; otherwise the
        // layout's look is kept.
        int topBoarderWidth = Converter.convertDpToPixel(4, getContext());
        int otherBoarderWidth = Converter.convertDpToPixel(2, getContext());
        View profilePic = view.findViewById(R.id.view_profile_pic1);
        Drawable background=profilePic.getBackground();
        if (background instanceof GradientDrawable){
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(topBoarderWidth, Color.WHITE);
        }

        background = view.findViewById(R.id.view_profile_pic2).getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(otherBoarderWidth, Color.WHITE);
        }
        background = view.findViewById(R.id.view_profile_pic3).getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(otherBoarderWidth, Color.WHITE);

        }
        profilePicture1 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture1);
        profilePicture2 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture2);
        profilePicture3 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture3);

        // Pictures and initials share one click handler. setData tags each with its entry so
        // onClick knows which one was tapped.
        profilePicture1.setOnClickListener(this);
        profilePicture2.setOnClickListener(this);
        profilePicture3.setOnClickListener(this);

        name1 = (TextView) view.findViewById(R.id.tv_name1);
        name2 = (TextView) view.findViewById(R.id.tv_name2);
        name3 = (TextView) view.findViewById(R.id.tv_name3);

        point1 = (TextView) view.findViewById(R.id.tv_point1);
        point2 = (TextView) view.findViewById(R.id.tv_point2);
        point3 = (TextView) view.findViewById(R.id.tv_point3);

        initials1 = (TextView) view.findViewById(R.id.tv_profile_initial1);
        initials2 = (TextView) view.findViewById(R.id.tv_profile_initial2);
        initials3 = (TextView) view.findViewById(R.id.tv_profile_initial3);

        initials1.setOnClickListener(this);
        initials2.setOnClickListener(this);
        initials3.setOnClickListener(this);

        loadingProgressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        // A swipe gesture reaches onRefresh, which requests a top refresh.
        swipeRefreshLayout.setOnRefreshListener(this);

        UI.setFont((ViewGroup) view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item1 = menu.add(Menu.NONE, MENU_INFO, 0, Localization.getStringByName(getActivity(), "session_action_filter"));
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon is tinted with navigationColor and is always shown in the action bar.
        item1.setIcon(UI.getColorOverlay(getActivity(), R.drawable.ic_info, LO.getLo("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_INFO:
                //navigate to information screen
                showInfoScreen();
                break;
        }
        // The superclass still receives every item, including the info entry.
        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        Navigation.open(getActivity(), new Intent(), Navigation.LEADER_BOARD_INFO,
                Localization.getStringByName(getActivity(), "aroundme_label_info"), Navigation.OpenType.Activity, true);
    }

    /**
     * Builds a dialog with the localized connection message and an OK button that only dismisses
     * it.
     */
    private void showErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection"));
        alert.setPositiveButton(Localization.getStringByName(getActivity(), "general_alert_button_ok"), null);
        alert.show();
    }

    /**
     * Derives the offset for the next request from the Position field of one current entry, and
     * starts a load unless the same offset is already loading. With no list yet, the offset is 0.
     * A bottom load uses the last entry. A top refresh with more than three entries uses the first
     * list row (index 3) and subtracts 25, clamped at 0, so the request reaches above it. Example:
     * a top refresh where index 3 has Position "40" requests offset 15; Position "10" gives -15,
     * which becomes 0.
     */
    private synchronized void updateData(boolean loadDataForBottom) {
        int latestOffset = 0;
        if (leaderBoardList != null && !leaderBoardList.isEmpty()) {
            int size = leaderBoardList.size();
            TCObject lastItem;
            // With three or fewer entries only header entries exist, so the last one is used for
            // either direction.
            if (1 == size) {
                lastItem = leaderBoardList.get(0);
            } else if (3>=size) {
                lastItem = leaderBoardList.get(size - 1);
            } else {
                if (loadDataForBottom) {
                    lastItem = leaderBoardList.get(size - 1);
                } else {
                    lastItem = leaderBoardList.get(3);
                }
            }
            try {
                // A missing or non-numeric Position makes Integer.valueOf throw, which abandons
                // the load. For a top refresh the swipe spinner is stopped so it does not stay
                // visible.
                latestOffset = Integer.valueOf(lastItem.vars.get("Position"));
            } catch (NumberFormatException e) {
                if (!loadDataForBottom) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            if (!loadDataForBottom) {
                int tempOffset = latestOffset - 25;
                if (tempOffset < 0) {
                    latestOffset = 0;
                } else {
                    latestOffset = tempOffset;
                }
            }
        }
        Log.i("TC : Leaderboard", "Offsets : " + offset + " : " + latestOffset);
        // Skips only when the offset is unchanged and the current task is still running. Otherwise
        // the offset is stored and a new task started, which cancels any running one.
        if (offset != latestOffset || loadLeaderTask == null || AsyncTask.Status.RUNNING != loadLeaderTask.getStatus()) {
            offset = latestOffset;
            loadData(offset, loadDataForBottom);
        } else {
            Log.i("TC : Leaderboard", "Already loading data so skip");
        }
    }

    /**
     * Cancelling does not discard the old task's result: if its background call still returns,
     * onCancelled passes that data to setData as well.
     */
    private void loadData(int offset, boolean loadDataForBottom) {
        Log.i("TC : Leaderboard", "Loading data from offset : " + offset);
        if (loadLeaderTask != null) {
            loadLeaderTask.cancel(true);
            loadLeaderTask = null;
        }
        loadLeaderTask = new LeaderAsyncTask(this, loadDataForBottom, offset);
        loadLeaderTask.execute();
    }

    /**
     * Applies a result on the main thread. A non-empty result replaces leaderBoardList. With three
     * or fewer entries only the header slots are filled, and the empty view with its instruction
     * text replaces the list. With more entries the header is filled, the list is shown and the
     * adapter is attached or refreshed. An empty or null result shows the empty view only when
     * nothing was loaded before, so a failed refresh keeps the earlier list on screen.
     */
    private void setData(List<TCObject> data, boolean loadDataForBottom, int offset) {
        if (data != null && !data.isEmpty()) {
            leaderBoardList = data;
            int size = data.size();
            Log.i("TC : Leaderboard", "Got size of record : " + size);
            if (3 >= size) {
                // Each case fills only as many header slots as there are entries; slots beyond
                // that keep what they showed before.
                switch (size) {
                    case 1:
                        profilePicture1.setTag(data.get(0));
                        initials1.setTag(data.get(0));
                        setData(data.get(0).vars.get("ImageUrl"), data.get(0).vars.get("FirstName"), data.get(0).vars.get("Name"), data.get(0).vars.get("Points"),
                                profilePicture1, name1, point1, initials1);
                        break;
                    case 2:
                        profilePicture1.setTag(data.get(0));
                        initials1.setTag(data.get(0));
                        setData(data.get(0).vars.get("ImageUrl"), data.get(0).vars.get("FirstName"), data.get(0).vars.get("Name"), data.get(0).vars.get("Points"),
                                profilePicture1, name1, point1, initials1);
                        profilePicture2.setTag(data.get(1));
                        initials2.setTag(data.get(1));
                        setData(data.get(1).vars.get("ImageUrl"), data.get(1).vars.get("FirstName"), data.get(1).vars.get("Name"), data.get(1).vars.get("Points"),
                                profilePicture2, name2, point2, initials2);
                        break;
                    case 3:
                        profilePicture1.setTag(data.get(0));
                        initials1.setTag(data.get(0));
                        setData(data.get(0).vars.get("ImageUrl"), data.get(0).vars.get("FirstName"), data.get(0).vars.get("Name"), data.get(0).vars.get("Points"),
                                profilePicture1, name1, point1, initials1);
                        profilePicture2.setTag(data.get(1));
                        initials2.setTag(data.get(1));
                        setData(data.get(1).vars.get("ImageUrl"), data.get(1).vars.get("FirstName"), data.get(1).vars.get("Name"), data.get(1).vars.get("Points"),
                                profilePicture2, name2, point2, initials2);
                        profilePicture3.setTag(data.get(2));
                        initials3.setTag(data.get(2));
                        setData(data.get(2).vars.get("ImageUrl"), data.get(2).vars.get("FirstName"), data.get(2).vars.get("Name"), data.get(2).vars.get("Points"),
                                profilePicture3, name3, point3, initials3);
                        break;
                }
                showEmptyView();
            } else {
                profilePicture1.setTag(data.get(0));
                initials1.setTag(data.get(0));
                setData(data.get(0).vars.get("ImageUrl"), data.get(0).vars.get("FirstName"), data.get(0).vars.get("Name"), data.get(0).vars.get("Points"),
                        profilePicture1, name1, point1, initials1);
                profilePicture2.setTag(data.get(1));
                initials2.setTag(data.get(1));
                setData(data.get(1).vars.get("ImageUrl"), data.get(1).vars.get("FirstName"), data.get(1).vars.get("Name"), data.get(1).vars.get("Points"),
                        profilePicture2, name2, point2, initials2);
                profilePicture3.setTag(data.get(2));
                initials3.setTag(data.get(2));
                setData(data.get(2).vars.get("ImageUrl"), data.get(2).vars.get("FirstName"), data.get(2).vars.get("Name"), data.get(2).vars.get("Points"),
                        profilePicture3, name3, point3, initials3);
                // getView is null before onCreateView or after the view is destroyed, and then the
                // visibility switch is skipped.
                if (getView() != null) {
                    getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                }
                // A new layout manager and a new scroll listener are set on every call with more
                // than three entries. The listener captures this layout manager to measure the
                // visible range.
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Only a user drag arms the bottom load.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            scroll = true;
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Checked only on downward scrolls. When the last loaded row is visible
                        // after a drag, a bottom load is requested through refreshData, which
                        // skips it if a load is already running.
                        if (dy > 0) {
                            visibleItemCount = layoutManager.getChildCount();
                            totalItemCount = layoutManager.getItemCount();
                            pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                            if (scroll && (visibleItemCount + pastVisiblesItems >= totalItemCount)) {
                                scroll = false;
                                refreshData(true);
                            }
                        }
                    }
                });

                // After a configuration change the retained adapter exists but the recreated
                // RecyclerView has none, so the adapter is attached again, and a divider is added
                // each time it is attached. When it is already attached, notifyDataSetChanged
                // makes it re-read the replaced list.
                if (adapter == null || recyclerView.getAdapter() != adapter) {
                    if (adapter == null) {
                        adapter = new LeaderBoardAdapter(this, textColor);
                    }
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                    recyclerView.addItemDecoration(dividerItemDecoration);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Only on the initial load: find the signed-in registrant among entries from index
                // 3 and bring that row into view.
                if (offset < 0) {
                    for (int i = 3; i < size; i++) {
                        TCObject leader = data.get(i);
                        if (!StringUtil.isNullOREmpty(registrantId) && leader.vars.get("RegistrantId").equals(registrantId)) {
                            registrantItemPosition = i - 3;
                            break;
                        }
                    }
                    // Position 0 is already at the top, so nothing is done. If the row is last, or
                    // at most two rows follow it, the list is stacked from its end. Otherwise it
                    // scrolls so two rows above it appear first. Example: 50 entries with the
                    // registrant at index 20 give position 17; 50 - 4 - 17 = 29 rows follow, so
                    // the list scrolls to position 15.
                    if (registrantItemPosition > 0) {
                        if (registrantItemPosition == (size - 4)) {
                            layoutManager.setStackFromEnd(true);
                        } else if ((size - 4 - registrantItemPosition) > 2) {
                            layoutManager.scrollToPosition(registrantItemPosition - 2);
                        } else if ((size - 4 - registrantItemPosition) <= 2){
                            layoutManager.setStackFromEnd(true);
                        }
                    }
                }

                // Uses the offset of the delivered request, not the field. A top refresh whose
                // offset is above 3 anchors the list at its end.
                if (!loadDataForBottom && 3 < offset) {
                    layoutManager.setStackFromEnd(true);
                }
            }
        } else if ((leaderBoardList == null || leaderBoardList.isEmpty())) {
            showEmptyView();
        }
    }

    /**
     * Called when refreshData skips a request because a load is running. A bottom request hides
     * the footer progress bar; a top request stops the swipe spinner. The progress bar null check
     * shows whether onCreateView has run, and therefore whether swipeRefreshLayout is set.
     */
    private void removeProgressDialog(boolean loadDataForBottom) {
        if (loadDataForBottom) {
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(View.GONE);
            }
        } else {
            if (loadingProgressBar != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Shows the empty view with the localized instruction text and hides both the list and the
     * loading view. Nothing happens while the fragment has no view.
     */
    private void showEmptyView() {
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            TextView msg = (TextView) getView().findViewById(R.id.tv_message);
            msg.setText(Localization.getStringByName(getContext(), "leaderboard_label_instruction_text"));
        }
    }

    /**
     * Fills one header slot. The name joins first and last name with a space when the first is
     * present. Points get a "pt" suffix, so "120" shows as "120pt" and a null value as "nullpt".
     * Without an image URL the picture is hidden and the initials view shows the upper-cased first
     * letters, so "ada" and "lovelace" give "AL"; with a URL the image is loaded instead.
     */
    private void setData(String url, String firstName, String lastName, String point, RoundedImageView view, TextView tvName, TextView tvPoint, TextView initial) {
        StringBuilder completeName = new StringBuilder();
        if (!StringUtil.isNullOREmpty(firstName)) {
            completeName.append(firstName);
            completeName.append(" ");
        }
        if (!StringUtil.isNullOREmpty(lastName)) {
            completeName.append(lastName);
        }
        tvName.setText(completeName);
        tvPoint.setText(point + "pt");
        if (StringUtil.isNullOREmpty(url)) {
            view.setVisibility(View.GONE);
            initial.setVisibility(View.VISIBLE);
            StringBuilder initials = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName)) {
                initials.append(Character.toUpperCase(firstName.charAt(0)));
            }
            if (!StringUtil.isNullOREmpty(lastName)) {
                initials.append(Character.toUpperCase(lastName.charAt(0)));
            }
            initial.setText(initials);
        } else {
			// The requested size comes from the layout params rather than the measured size, so it
			// is known before layout has run.
			int height = view.getLayoutParams().height;
			int width = view.getLayoutParams().width;
            view.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(url,view,height,width);
        }
    }

    /**
     * Header views and list rows carry their entry as a tag; views without one are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof TCObject) {
            showDetails((TCObject) v.getTag());
        }
    }

    /**
     * Details are blocked only for a user who is not logged in while the permission setting is
     * "loginenabled". In every other case the details screen opens with the entry's RegistrantId
     * as the "id" extra.
     */
    private void showDetails(TCObject data) {
        if(!UserModule.isLoggedIn(getContext())&&UserModule.getPermissions(getContext()).equals("loginenabled")) {
            Log.i("TC: Leaderboard", "No permission for details");
        }else {
            Intent intent = new Intent();
            intent.putExtra("id", data.vars.get("RegistrantId"));
            Navigation.open(getActivity(), intent, Navigation.LEADER_BOARD_DETAILS,
                    Localization.getStringByName(getActivity(), "attendee_title_detail"));
        }
    }

    /**
     * Invoked by the swipe gesture; a swipe always asks for the top direction.
     */
    @Override
    public void onRefresh() {
        refreshData(false);
    }

    /**
     * Shared entry for both directions. While a load runs, the request only clears its own
     * spinner. Otherwise updateData picks the offset and may start a load, even when offline. The
     * offline toast appears at most once per fragment instance.
     */
    private void refreshData(boolean loadDataFromBottom) {
        if (loadLeaderTask != null && AsyncTask.Status.RUNNING == loadLeaderTask.getStatus()) {
            //Already Loading data
            Log.i("TC : Leaderboard", "Skip Loading already loading : " + loadDataFromBottom);
            removeProgressDialog(loadDataFromBottom);
        } else {
            updateData(loadDataFromBottom);
            if (!shownInternetMsg && !Check.isConnectedToInternet(getContext())) {
                Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
                shownInternetMsg = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a load that is still running when the fragment is destroyed.
        if (loadLeaderTask != null && loadLeaderTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadLeaderTask.cancel(true);
            loadLeaderTask = null;
        }
    }

    /**
     * Looks up a row's views once and applies the shared text color and font when the row is
     * created, so binding only sets content.
     */
    private static class LeaderBoardViewHolder extends RecyclerView.ViewHolder {
        private TextView rank;
        private TextView points;
        private TextView name;
        private TextView profileInitial;
        private RoundedImageView profileImage;

        private LeaderBoardViewHolder(View itemView, int textColor) {
            super(itemView);
            rank = (TextView) itemView.findViewById(R.id.tv_rank);
            points = (TextView) itemView.findViewById(R.id.tv_points);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            profileInitial = (TextView) itemView.findViewById(R.id.tv_profile_initial);
            profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            profileImage.setIconType(1);
            UI.setFont((ViewGroup) itemView);
            rank.setTextColor(textColor);
            points.setTextColor(textColor);
            name.setTextColor(textColor);
            profileInitial.setTextColor(textColor);
        }
    }

    /**
     * Supplies the rows after the three header entries, reading the fragment's current list at
     * bind time rather than keeping its own copy. If the fragment has been collected, rows bind
     * nothing and the count is 0.
     */
    private static class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardViewHolder> {

        private WeakReference<LeaderBoardFragment> leaderBoardRef;
        private int textColor;

        private LeaderBoardAdapter(LeaderBoardFragment fragment, int textColor) {
            leaderBoardRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public LeaderBoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new LeaderBoardViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(LeaderBoardViewHolder holder, int position) {
            if (leaderBoardRef.get() != null) {
                // Position p maps to list index p + 3 because the first three entries sit in the
                // header.
                TCObject leaderBoard = leaderBoardRef.get().leaderBoardList.get(position + 3);
                holder.rank.setText(leaderBoard.vars.get("Position"));
                holder.points.setText(leaderBoard.vars.get("Points"));
                String firstName = leaderBoard.vars.get("FirstName");
                String name = leaderBoard.vars.get("Name");
                StringBuilder completeName = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    completeName.append(firstName);
                    completeName.append(" ");
                }
                if (!StringUtil.isNullOREmpty(name)) {
                    completeName.append(name);
                }
                holder.name.setText(completeName.toString());
                String url = leaderBoard.vars.get("ImageUrl");
                // Besides null and empty, the literal text "null" also counts as no image.
                if (url == null || url.isEmpty() || "null".equals(url)) {
                    holder.profileImage.setVisibility(View.GONE);
                    holder.profileInitial.setVisibility(View.VISIBLE);
                    StringBuilder initials = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        initials.append(Character.toUpperCase(firstName.charAt(0)));
                    }
                    if (!StringUtil.isNullOREmpty(name)) {
                        initials.append(Character.toUpperCase(name.charAt(0)));
                    }
                    holder.profileInitial.setText(initials);
                } else {
                    holder.profileImage.setVisibility(View.VISIBLE);
                    holder.profileInitial.setVisibility(View.GONE);
					int height = holder.profileImage.getLayoutParams().height;
					int width = holder.profileImage.getLayoutParams().width;
                    if (leaderBoardRef.get().imageLoader != null) {	leaderBoardRef.get().imageLoader.DisplayImage(leaderBoard.vars.get("ImageUrl"), holder.profileImage, height, width);
					}
                }
                // Both branches set a background because holders are reused: the signed-in
                // registrant's row gets premiumCellBgColor and every other row white.
                if (!StringUtil.isNullOREmpty(leaderBoardRef.get().registrantId) && leaderBoard.vars.get("RegistrantId").equals(leaderBoardRef.get().registrantId)) {
                    holder.itemView.setBackgroundColor(LO.getLo("premiumCellBgColor"));
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
                // The fragment handles row taps, and the tag carries the entry on to showDetails.
                holder.itemView.setOnClickListener(leaderBoardRef.get());
                holder.itemView.setTag(leaderBoard);
            }
        }

        @Override
        public int getItemCount() {
            // Three fewer than the list size, matching the index shift in onBindViewHolder.
            return (leaderBoardRef.get() != null && leaderBoardRef.get().leaderBoardList != null) ? (leaderBoardRef.get().leaderBoardList.size() - 3) : 0;
        }
    }

    /**
     * Runs one controller request for a fixed offset and direction. The fragment is held weakly,
     * and the background call uses only the application context captured in the constructor.
     */
    private static class LeaderAsyncTask extends AsyncTask<Integer, Void, List<TCObject>> {

        private WeakReference<LeaderBoardFragment> leaderBoardRef;
        private boolean loadDataForBottom;
        private int offset;
        private Context appContext;

        private LeaderAsyncTask(LeaderBoardFragment fragment, boolean loadDataForBottom, int offset) {
            leaderBoardRef = new WeakReference<>(fragment);
            // Taken while the fragment is attached; the constructor needs getContext to be
            // non-null.
            appContext = fragment.getContext().getApplicationContext();
            this.loadDataForBottom = loadDataForBottom;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A bottom load shows the footer progress bar; a top or initial load hides it, leaving
            // the swipe layout to show its own spinner.
            if (leaderBoardRef.get() != null) {
                if (leaderBoardRef.get().loadingProgressBar != null) {
                    if (loadDataForBottom) {
                        leaderBoardRef.get().loadingProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        leaderBoardRef.get().loadingProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected List<TCObject> doInBackground(Integer... offset) {
            // The offset comes from the field set at construction; execute is called without
            // arguments.
            return new LeaderBoardController().getLeaderBoardData(appContext, this.offset);
        }

        @Override
        protected void onCancelled(List<TCObject> data) {
            super.onCancelled(data);
            if (leaderBoardRef.get() != null) {
                leaderBoardRef.get().setData(data, loadDataForBottom, offset);
                if (leaderBoardRef.get().loadingProgressBar != null) {
					if (loadDataForBottom) {
						leaderBoardRef.get().loadingProgressBar.setVisibility(View.GONE);
					} else {
						leaderBoardRef.get().swipeRefreshLayout.setRefreshing(false);
					}
                }
            }
        }

        @Override
        protected void onPostExecute(List<TCObject> data) {
            super.onPostExecute(data);
            if (leaderBoardRef.get() != null) {
                leaderBoardRef.get().setData(data, loadDataForBottom, offset);
                if (loadDataForBottom) {
					if (leaderBoardRef.get().loadingProgressBar != null) {
						leaderBoardRef.get().loadingProgressBar.setVisibility(View.GONE);
					}
                } else {
                    if (leaderBoardRef.get().loadingProgressBar != null) {
                        leaderBoardRef.get().swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    }
}
