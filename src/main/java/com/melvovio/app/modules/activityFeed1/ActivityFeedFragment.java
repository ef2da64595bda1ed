/*
 * Shows an event's activity feed as a paged, pull-to-refresh list, either for a topic with source
 * filters or for a single hashtag, and sends post actions (like, comment, share, details,
 * full-screen image) to other screens or to ActivityFeedController. Each load runs in
 * LoadActivityFeedTask, which reads the feed settings and tints the post-type icons on a
 * background thread, then hands the page to setPostData; that method merges the page into postList
 * and builds or refreshes ActivityFeedAdapter through setPostAdapter. The adapter reads postList,
 * the disable flags and the icons directly from the fragment through a weak reference, so these
 * fields are the state shared by the fragment, its tasks and the list. Because the instance is
 * retained, postList, the paging counter and any running task outlive the view, and onViewCreated
 * rebinds them to the new one. Results from the post, comment and detail screens come back through
 * onActivityResult and update the stored post objects in place.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ShareUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns all feed state; it must be attached whenever a load starts, because both task
 * constructors read getContext() from it immediately.
 */
public class ActivityFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Value of the "type" argument that switches the fragment into hashtag mode, where the
     * "KEY_EXTRA_DATA" argument holds the hashtag to show.
     */
    public static final String KEY_SOURCE_HASHTAG = "KEY_SOURCE_HASHTAG";
    /**
     * Option menu item ids: MENU_SORT opens the sort context menu and MENU_FILTER hands filtering
     * to the host activity.
     */
    private final int MENU_SORT = 1;
    private final int MENU_FILTER = 2;
    /**
     * Context menu item ids for the two sort orders, which onContextItemSelected maps to the sort
     * values "mostrecent" and "mostpopular".
     */
    private final int MENU_MOST_RECENT = 3;
    private final int MENU_MOST_POPULAR = 4;

    private RecyclerView postRecyclerView;
    private TextView postTextView;
    /**
     * Posts shown by the adapter, by position. It is null until a non-empty page or a new post
     * arrives, and forced loads replace it outright instead of appending.
     */
    private List<TCObject> postList;
    private ActivityFeedAdapter adapter;

    /**
     * Parses TimeStampCreated values for the adapter; onCreate sets it up as a UTC format.
     */
    private SimpleDateFormat dateFormat;

    private ShareUtil.ShareTask shareTask;
    /**
     * Request code for the storage permission prompt raised by processShare and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 77;
    /**
     * The post and its image-text view are kept only while the permission prompt is open, and are
     * cleared whatever the answer.
     */
    private TCObject sharePost;
    private View sharePostView;
    private String topicId;
    /**
     * Offset of the page being requested, where 0 means the first page. setPostData reads it to
     * decide whether the reported post count replaces the running total or adds to it.
     */
    private int offset = 0;
    /**
     * Current sort, either "mostrecent" or "mostpopular". It also decides whether a newly created
     * post goes at the top or the bottom of the list.
     */
    private String sort = "mostrecent";

    /**
     * Source filters passed to each topic load. onCreate sets them from the arguments and
     * loadUpdatedPost replaces them.
     */
    private boolean filterOrganizerSelected = true;
    private boolean filterSpeakerSelected = true;
    private boolean filterAttendeeSelected = true;
    private boolean filterTwitterSelected = true;
    private boolean filterFacebookSelected = true;
    private boolean filterInstagramSelected = true;

    /**
     * Post-type icons. The background part of LoadActivityFeedTask tints them before each page is
     * delivered, and the adapter reads them while binding rows.
     */
    private Drawable instagramDrawable;
    private Drawable facebookDrawable;
    private Drawable twitterDrawable;
    private Drawable organizerDrawable;
    private Drawable speakerDrawable;
    private Drawable attendeeDrawable;
    private Drawable messageDrawable;

    /**
     * The post opened in the detail screen and the post being commented on. Each is the same
     * object as its postList entry, so changing its vars in onActivityResult changes the row. Both
     * are cleared after any request-code-0 result, except an OK result that has no data or no
     * type.
     */
    private TCObject postDetailData;
    private TCObject commentData;

    /**
     * Last scroll measurements; only the scroll listener uses them, to detect the end of the list.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private LoadActivityFeedTask activityFeedTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set when the user starts dragging and cleared once a next-page load is triggered, so a
     * single drag asks for at most one page.
     */
    private boolean scroll;
    private int textColor;
    private LoadRegistrantDetailsTask registrantDetailsTask;
    private RoundedImageView profilePic;
    private TextView initial;
    /**
     * Set from the feed settings on the background thread. When true, the adapter hides the like
     * or reply control on every row.
     */
    private boolean disableLike = false;
    private boolean disableComment = false;
    /**
     * Running number of non-social posts loaded so far, taken from the count entry at the head of
     * each page; it becomes the offset of the next page.
     */
    private int postCountWithoutSocialPost;
    /**
     * True when the fragment is opened with KEY_SOURCE_HASHTAG. Hashtag mode has no
     * pull-to-refresh, no sort or filter items and no add-post bar.
     */
    private boolean showingHashtag = false;
    private String hashtag;

    /**
     * Runs once for the retained instance, so the first page and the registrant details start
     * loading here, before any view exists. Their results are applied when they arrive, and
     * setPostData checks getView first.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps postList, the paging counter and the running tasks across
        // configuration changes; onViewCreated then reattaches them to the new view.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        if (getArguments() != null) {
            String type = getArguments().getString("type", "");
            showingHashtag = type.equals(KEY_SOURCE_HASHTAG);
            // Hashtag mode always shows organizer, speaker and attendee posts and no social
            // sources, whatever the other arguments say.
            if (showingHashtag) {
                hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
                filterOrganizerSelected = true;
                filterSpeakerSelected = true;
                filterAttendeeSelected = true;

                filterFacebookSelected = false;
                filterTwitterSelected = false;
                filterInstagramSelected = false;
            } else {
                // Topic mode reads each filter from the arguments; user roles default to on and
                // social sources default to off.
                topicId = getArguments().getString("id");
                filterOrganizerSelected = getArguments().getBoolean("organizer", true);
                filterSpeakerSelected = getArguments().getBoolean("speaker", true);
                filterAttendeeSelected = getArguments().getBoolean("attendee", true);

                filterFacebookSelected = getArguments().getBoolean("facebook", false);
                filterTwitterSelected = getArguments().getBoolean("twitter", false);
                filterInstagramSelected = getArguments().getBoolean("instagram", false);
            }

        }


        // Feed timestamps are read in this pattern as UTC, and the adapter then turns them into
        // relative times.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // This is only a notice; the loads below still start without a connection.
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"),
                    Toast.LENGTH_LONG).show();
        }

        // Any earlier registrant task is cancelled so that only one task delivers its result to
        // setRegistrantData.
        if (registrantDetailsTask != null) {
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        registrantDetailsTask = new LoadRegistrantDetailsTask(this);
        registrantDetailsTask.execute();

        // The first page is a forced load at offset 0 with no loading dialog. Topic mode passes
        // false for isOnlyActivityFeedPost, while the hashtag overload passes true.
        if (showingHashtag) {
            loadPosts(true, offset, sort, hashtag, true);
        } else {
            loadPosts(true, offset, sort, filterOrganizerSelected, filterAttendeeSelected, filterSpeakerSelected, filterFacebookSelected, filterTwitterSelected, false, false);
        }
    }

    /**
     * Called from outside with a new set of source filters. It stores them and reloads from offset
     * 0 as a forced load with the loading dialog, so the list is replaced rather than appended.
     */
    public void loadUpdatedPost(boolean filterOrganizerSelected, boolean filterAttendeeSelected, boolean filterSpeakerSelected, boolean filterTwitterSelected, boolean filterFacebookSelected, boolean filterInstagramSelected) {
        this.filterOrganizerSelected = filterOrganizerSelected;
        this.filterAttendeeSelected = filterAttendeeSelected;
        this.filterSpeakerSelected = filterSpeakerSelected;
        this.filterTwitterSelected = filterTwitterSelected;
        this.filterFacebookSelected = filterFacebookSelected;
        this.filterInstagramSelected = filterInstagramSelected;

        offset = 0;
        loadPosts(true, offset, sort, this.filterOrganizerSelected, this.filterAttendeeSelected, this.filterSpeakerSelected, this.filterFacebookSelected, this.filterTwitterSelected, true, false);
    }

    /**
     * Starts a topic load at the given offset. A non-forced request is dropped when the current
     * task has the same offset; any other request cancels that task first, so at most one feed
     * task is live. The field keeps the last task after it finishes, so a repeated scroll request
     * for an offset already fetched is also dropped, for example when a page added nothing to the
     * counter and the offset stayed at 20.
     */
    private void loadPosts(boolean forceLoad, int offset, String sort, boolean includeOrganiserPost, boolean includeAttendee, boolean includeSpeaker, boolean includeFacebook, boolean inCludeTwitter, boolean showLoadingDialog, boolean isOnlyActivityFeedPost) {
        if (activityFeedTask != null) {
            if (!forceLoad && offset == activityFeedTask.getOffset()) {
                Log.i("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            } else {
                activityFeedTask.cancel(true);
                activityFeedTask = null;
            }
        }

        activityFeedTask = new LoadActivityFeedTask(this, offset, sort, includeOrganiserPost, includeSpeaker, includeAttendee, includeFacebook, inCludeTwitter, forceLoad, showLoadingDialog, isOnlyActivityFeedPost);
        // topicId arrives in doInBackground as params[0].
        activityFeedTask.execute(topicId);
    }

    /**
     * Hashtag variant with the same duplicate and cancel rules. Its task never shows the loading
     * dialog, because that constructor leaves showLoadingDialog false.
     */
    private void loadPosts(boolean forceLoad, int offset, String sort, String hashtag, boolean isOnlyActivityFeedPost) {
        if (activityFeedTask != null) {
            if (!forceLoad && offset == activityFeedTask.getOffset()) {
                Log.i("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            } else {
                activityFeedTask.cancel(true);
                activityFeedTask = null;
            }
        }

        activityFeedTask = new LoadActivityFeedTask(this, offset, sort, hashtag, forceLoad, isOnlyActivityFeedPost);
        // No topic id is passed here; doInBackground reads params[0] only when the hashtag is
        // empty.
        activityFeedTask.execute();
    }

    /**
     * Inflates a fresh view each time. adapter is reset so that setPostAdapter builds a new
     * adapter, layout manager and scroll listener for this RecyclerView instead of notifying the
     * one bound to the old view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_activity_feed, container, false);
        profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        initial = (TextView) view.findViewById(R.id.tv_initial);
        postRecyclerView = (RecyclerView) view.findViewById(R.id.rv_posts);
        adapter = null;
        postTextView = (TextView) view.findViewById(R.id.tv_post);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        UI.setFont((ViewGroup) view);
        // The text color from LO is also handed to the adapter and to every row's text views.
        this.textColor = LO.getLo("textcolor");
        initial.setTextColor(textColor);

        return view;
    }

    /**
     * Hashtag mode adds no items of its own. Topic mode adds a sort item and a filter item, both
     * always in the action bar and tinted with the navigation color.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showingHashtag) {
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            MenuItem item = menu.add(Menu.NONE, MENU_SORT, Menu.NONE, Localization.getStringByName(getActivity(), "session_action_filter"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sessionfilter, LO.getLo("navigationColor")));

            item = menu.add(Menu.NONE, MENU_FILTER, 1, Localization.getStringByName(getActivity(), "session_action_filter"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.ic_filter, LO.getLo("navigationColor")));

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Connects the new view to the retained state: the add-post bar and pull-to-refresh (topic
     * mode only), the prompt that opens the new-post screen or the login, and any data or loading
     * dialog that survived a recreation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (showingHashtag) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            View postView = view.findViewById(R.id.view_add_post);
            postView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        postTextView.setText(Localization.getStringByName(getActivity(), "activityfeed_label_on_your_mind"));
        postTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting needs a signed-in user; otherwise the login screen is opened.
                if (isUserLogin()) {
                    // screen type 2: add a new post
                    showScreen(2, Localization.getStringByName(getActivity(), "activityfeed_action_post"), topicId);
                } else {
                    doLogin();
                }
            }
        });

        // postList survives recreation, but the new view has no adapter yet. Passing an empty,
        // non-forced page adds nothing: an empty list shows the no-content view, and otherwise
        // setPostAdapter builds a new adapter over the kept posts.
        if (postList != null) {
            setPostData(new ArrayList<TCObject>(), false);
        }
        // onDestroyView dismissed the dialog of a task that is still running, so onPreExecute is
        // called again to show it on the new screen, if that task asked for a dialog.
        if (activityFeedTask != null && activityFeedTask.getStatus() == AsyncTask.Status.RUNNING) {
            activityFeedTask.onPreExecute();
        }
    }

    /**
     * Opens the add-post screen. screenType 2 asks for a new post and 1 for a comment, and extra
     * carries the topic id or the post id as the callers pass it.
     */
    private void showScreen(int screenType, String title, String extra) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", screenType);
        intent.putExtra("KEY_EXTRA_DATA", extra);
        Navigation.open(getActivity(), intent, Navigation.AAD_POST, title, Navigation.OpenType.Activity, true);
    }

    /**
     * Handles request code 0. An OK result names what happened in its "type" extra: a comment adds
     * one to the commented post, a new post is fetched from the database and inserted, and an
     * update copies like and comment values onto the post shown in detail. An OK result with no
     * data or an empty type leaves through break before the stored posts are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (Activity.RESULT_OK == resultCode) {
                    if (data == null) {
                        break;
                    } else {
                        String result = data.getStringExtra("type");
                        if (StringUtil.isNullOREmpty(result)) {
                            break;
                        } else if ("KEY_COMMENT_SUCCESS".equals(result)) {
                            processCommentResult();
                        } else if ("KEY_POST_SUCCESS".equals(result)) {
                            processPostResult(data.getStringExtra("KEY_EXTRA_DATA"));
                        } else if ("KEY_UPDATE_POST".equals(result)) {
                            processUpdatePost(data.getStringExtra("KEY_LIKE_COUNT"), data.getStringExtra("KEY_COMMENT_COUNT"), data.getStringExtra("KEY_POST_LIKED_BY_USER"));
                        }
                    }
                }
                // Reached for every other outcome, including a non-OK result, so the stored posts
                // do not carry over to a later, unrelated result.
                commentData = null;
                postDetailData = null;
                break;
        }
    }

    /**
     * Copies the non-empty values onto the post opened in the detail screen; each value is
     * optional and skipped when empty. postDetailData is the same object as its postList entry, so
     * one notify redraws the row. For example, a likeCount of "5" with the other values empty
     * changes only LikeCount.
     */
    private void processUpdatePost(String likeCount, String commentCount, String likedByUser) {
        if (postDetailData == null) {
            return;
        }
        if (!StringUtil.isNullOREmpty(likeCount) || !StringUtil.isNullOREmpty(commentCount) || !StringUtil.isNullOREmpty(likedByUser)) {
            if (!StringUtil.isNullOREmpty(likeCount)) {
                postDetailData.vars.put("LikeCount", likeCount);
            }

            if (!StringUtil.isNullOREmpty(commentCount)) {
                postDetailData.vars.put("ReplyCount", commentCount);
            }

            if (!StringUtil.isNullOREmpty(likedByUser)) {
                postDetailData.vars.put("Like", likedByUser);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the newly created post from the database and adds it where the current sort would show
     * it: first for most recent, last otherwise. The non-social counter grows by one so the next
     * page request skips this post, for example from 20 to 21.
     */
    private void processPostResult(String postId) {
        ActivityFeedController activityFeedController = new ActivityFeedController();
        TCObject post = activityFeedController.getPostDetailsFromDB(postId);
        if (postList == null) {
            postList = new ArrayList<>();
        }

        if ("mostrecent" == sort) {
            postList.add(0, post);
        } else {
            postList.add(postList.size(), post);
        }
        postCountWithoutSocialPost++;

        // Without a view, the post is still kept in postList and shows when the view is rebuilt.
        if (getView() != null) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // The call is not forced, so the list keeps its current scroll position.
            setPostAdapter(false);
        }
    }


    /**
     * Adds one to the ReplyCount of the post being commented on, so "3" becomes "4". An empty or
     * non-numeric count is left as it is, and the row is not redrawn.
     */
    private void processCommentResult() {
        if (commentData != null) {
            String commentCount = commentData.vars.get("ReplyCount");
            if (!StringUtil.isNullOREmpty(commentCount)) {
                try {
                    int comment = Integer.parseInt(commentCount);
                    comment = comment + 1;
                    commentData.vars.put("ReplyCount", String.valueOf(comment));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (NumberFormatException e) {

                }
            }
        }
    }

    /**
     * Both items are dispatched here, and the call to super still runs afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SORT:
                processSort();
                break;
            case MENU_FILTER:
                processFilter();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The host handles filtering only when it is an ActivityFeedActivity; with any other host the
     * item does nothing.
     */
    private void processFilter() {
        if (getActivity() instanceof ActivityFeedActivity) {
            ActivityFeedActivity activity = (ActivityFeedActivity) getActivity();
            activity.processFilter();
        }
    }

    /**
     * Shows the sort choices as a context menu on the fragment's root view. The registration lasts
     * only until a choice is made, when onContextItemSelected unregisters the view.
     */
    private void processSort() {
        if (getView() != null && getActivity() != null) {
            registerForContextMenu(getView());
            getActivity().openContextMenu(getView());
        }
    }

    /**
     * Adds the two sort choices only for the root view that processSort registered, so other views
     * keep their own menus.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (getView() != null && v.equals(getView())) {
            menu.add(Menu.NONE, MENU_MOST_RECENT, 0, Localization.getStringByName(getActivity(), "activityfeed_action_most_recent"));
            menu.add(Menu.NONE, MENU_MOST_POPULAR, 0, Localization.getStringByName(getActivity(), "activityfeed_action_most_popular"));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Unregisters first so a later long press on the root view does not show the sort menu. Either
     * choice resets the offset and forces a reload with the dialog. Most popular also needs a
     * connection; without one, the current sort and list are kept.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getView() != null) {
            unregisterForContextMenu(getView());
        }

        switch (item.getItemId()) {
            case MENU_MOST_RECENT:
                sort = "mostrecent";
                offset = 0;
                loadPosts(true, offset, sort, filterOrganizerSelected, filterAttendeeSelected, filterSpeakerSelected, filterFacebookSelected, filterTwitterSelected, true, false);
                break;
            case MENU_MOST_POPULAR:
                if (!Check.isConnectedToInternet(getContext())) {
                    Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"),
                            Toast.LENGTH_LONG).show();
                    return super.onContextItemSelected(item);

                }
                sort = "mostpopular";
                offset = 0;
                loadPosts(true, offset, sort, filterOrganizerSelected, filterAttendeeSelected, filterSpeakerSelected, filterFacebookSelected, filterTwitterSelected, true, false);
                break;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Pull-to-refresh reloads from offset 0 with the current sort and filters, replacing the list.
     * The spinner stops at once because progress is not tracked here.
     */
    @Override
    public void onRefresh() {
        offset = 0;
        loadPosts(true, offset, sort, filterOrganizerSelected, filterAttendeeSelected, filterSpeakerSelected, filterFacebookSelected, filterTwitterSelected, false, false);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Applies a loaded page, and does nothing without a view. A forced load with no data, or no
     * data while the list is empty, shows the no-content view. Otherwise the count entry, when
     * present, is removed from the head of the page, and the rest either replaces postList (forced
     * load) or is appended to it before the adapter is set up or refreshed.
     */
    private void setPostData(List<TCObject> data, boolean forceLoad) {
        if (getView() != null) {
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            // An empty, non-forced page keeps the current rows visible, for example when scrolling
            // reaches the end of the feed.
            if ((forceLoad || postList == null || postList.isEmpty()) && (data == null || data.isEmpty())) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_data).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                // setup adapter here
                if (postList == null) {
                    postList = new ArrayList<>();
                }

                // the first entry may carry the number of non-social posts for paging
                if (data != null && !data.isEmpty()) {
                    // The count feeds postCountWithoutSocialPost: on the first page it sets the
                    // counter, and on later pages it is added, so 20 and then 20 gives 40, which
                    // becomes the next offset. Removing the entry keeps it out of the rows.
                    if (data.get(0).has(("KEY_POST_COUNT"))) {
                        int count = Integer.valueOf(data.get(0).get("KEY_POST_COUNT", "0"));
                        // offset is the fragment field set for the request in progress, so 0 here
                        // means a first page or a reload.
                        if (offset == 0) {
                            postCountWithoutSocialPost = count;
                        } else {
                            postCountWithoutSocialPost = postCountWithoutSocialPost + count;
                        }
                        data.remove(0);
                    }

                }

                // A forced load takes the page itself as the list, dropping earlier rows. A page
                // made only of a count entry leaves an empty list.
                if (forceLoad) {
                    postList = data;
                } else {
                    if (data != null) {
                        postList.addAll(data);
                    }
                }

                setPostAdapter(forceLoad);
            }
        }

    }

    private void setPostAdapter(boolean forceLoad) {
        // The adapter and the scroll listener are created together once for each list view. Later calls only
        // refresh the list, and a forced reload jumps back to the top.
        if (adapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            adapter = new ActivityFeedAdapter(this, textColor);
            postRecyclerView.setLayoutManager(layoutManager);
            postRecyclerView.setAdapter(adapter);

            // The listener lives as long as this adapter and reads the layout manager captured
            // above.
            postRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        scroll = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls are measured.
                    if (dy > 0) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        if (scroll) {
                            // The end is reached when the visible count plus the first visible
                            // position covers every item: 5 visible from position 45 of 50 gives
                            // 50 >= 50 and asks for the next page. The flag is cleared first so
                            // later scroll events in the same drag do not repeat the request.
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                scroll = false;
                                checkNeedToUpdatePosts();
                            }
                        }
                    }

                }
            });
        } else {
            adapter.notifyDataSetChanged();
            // Jumps to the top after a reload so the first new post is in view.
            if (forceLoad && adapter.getItemCount() > 0) {
                postRecyclerView.scrollToPosition(0);
            }

        }
    }


    /**
     * Requests the page after the non-social posts already counted. The load is not forced, so it
     * is appended and a duplicate request for the same offset is dropped. Both modes pass
     * isOnlyActivityFeedPost true for later pages, and nothing is requested before a list exists.
     */
    private void checkNeedToUpdatePosts() {
        if (postList != null) {
            offset = postCountWithoutSocialPost;
            if (showingHashtag) {
                loadPosts(false, offset, sort, hashtag, true);
            } else {
                loadPosts(false, offset, sort, filterOrganizerSelected, filterAttendeeSelected, filterSpeakerSelected, filterFacebookSelected, filterTwitterSelected, false, true);

            }
        }

    }

    private boolean isUserLogin() {
        return UserModule.isLoggedIn(getContext());
    }

    /**
     * Opens the login screen from the host activity with request code 0, so the result is
     * delivered to the activity.
     */
    private void doLogin() {
        Intent i = new Intent(getActivity(), Login.class);
        i.putExtra("homebutton", true);
        i.putExtra("restart", true);
        getActivity().startActivityForResult(i, 0);
    }

    /**
     * Remembers the post so onActivityResult can raise its reply count once the comment screen
     * reports success.
     */
    private void processReply(TCObject data) {
        commentData = data;
        // screen type 1: comment on a post
        showScreen(1, Localization.getStringByName(getActivity(), "activityfeed_action_comment"), data.vars.get("PostId"));
    }

    /**
     * Remembers the post so changes reported back from the detail screen can be copied onto it,
     * then opens that screen with the post id.
     */
    private void showPostDetails(TCObject data) {
        this.postDetailData = data;
        Intent intent = new Intent();
        intent.putExtra("KEY_EXTRA_DATA", data.vars.get("PostId"));
        Navigation.open(getActivity(), intent, Navigation.DETAIL_POST, Localization.getStringByName(getActivity(), "attendee_title_detail"), Navigation.OpenType.Activity, true);
    }

    /**
     * Shares only when given the row's image-text view, which the adapter stores on the share
     * button; any other view shows a generic error. On Android 6.0 and later, both storage
     * permissions must be granted; otherwise the post and view wait in fields for the permission
     * answer.
     */
    private void processShare(TCObject post, View postImageTextView) {
        if (R.id.view_post_image_text != postImageTextView.getId()) {
            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                processSharePost(post, postImageTextView);
            } else {
                sharePost = post;
                sharePostView = postImageTextView;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
            }
        } else {
            processSharePost(post, postImageTextView);
        }

    }

    /**
     * Only the first grant result, for write access, is checked before the waiting share runs, and
     * the waiting post is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processSharePost(sharePost, sharePostView);
                }
                sharePost = null;
                sharePostView = null;
                break;
        }

    }

    /**
     * Builds the public post link from the webapp pattern with the event id and the post id; the
     * third format argument has no placeholder and is ignored. Only picture posts pass an image
     * URL to the share task, others pass an empty string, and any earlier share task is cancelled
     * first.
     */
    private void processSharePost(TCObject post, View sharePostView) {
        String imageUrl = "";
        String type = post.vars.get("Type");
        if (!StringUtil.isNullOREmpty(type) && "picture".equals(type)) {
            imageUrl = post.vars.get("PostImage");
        }
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        String postUrl = UrlUtil.webappUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        String url = String.format(postUrl, Event.getInstance().getId(), post.get("PostId"), "");
        shareTask = new ShareUtil.ShareTask(this, url, sharePostView);
        shareTask.execute(imageUrl);
    }

    /**
     * When online, sends the like on a new plain thread; the controller reports the new state
     * through callBack, which the adapter uses to update the post. Offline, only a toast is shown.
     */
    private void processLike(final Context context, final TCObject post, final ActivityFeedController.IResponseCallBack callBack) {
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedController().likePost(context, post, callBack);
                }
            }).start();
        }
    }

    /**
     * Opens the full-screen image screen with the poster's name and profile picture, adding the
     * post image only for picture posts. When both name parts are empty, UserName is used as the
     * first name. The screen title is a single space.
     */
    private void showFullScreenImage(TCObject data) {
        String firstName = data.vars.get("FirstName");
        String lastName = data.vars.get("name");
        if (StringUtil.isNullOREmpty(firstName) && StringUtil.isNullOREmpty(lastName)) {
            firstName = data.get("UserName", "");
        }
        String profileUrl = data.vars.get("imageurl");
        String postImageUrl = "";
        String type = data.vars.get("Type");
        if (!StringUtil.isNullOREmpty(type) && "picture".equals(type)) {
            postImageUrl = data.vars.get("PostImage");
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", profileUrl);
        if (!StringUtil.isNullOREmpty(postImageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", postImageUrl);
        }
        Navigation.open(getActivity(), intent, Navigation.FULL_SCREEN_IMAGE, " ", Navigation.OpenType.Activity, true);


    }

    /**
     * Cancels both tasks when the fragment is destroyed; their weak references also keep late
     * results away from a dead fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registrantDetailsTask != null) {
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        if (activityFeedTask != null) {
            activityFeedTask.cancel(true);
            activityFeedTask = null;
        }
    }

    /**
     * Only the dialog goes away with the view. The retained feed task keeps running, and
     * onViewCreated can show its dialog again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (activityFeedTask != null) {
            activityFeedTask.dismissLoadingDialog();
        }
    }

    /**
     * Shows the signed-in registrant in the add-post bar: the picture when a URL exists, otherwise
     * initials from the first letters of firstname and name, so "anna" and "lee" give "AL". A
     * missing part just drops its letter, and a null result is only logged.
     */
    private void setRegistrantData(TCObject data) {
        if (data == null) {
            Log.i("TC: ActivityFeedFragment", "Activity Feed UI : Registrant details not found");
        } else {
            String firstName = data.get("firstname");
            String lastName = data.get("name");
            String url = data.get("imageurl", "");
            if (StringUtil.isNullOREmpty(url)) {
                profilePic.setVisibility(View.GONE);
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
                initial.setVisibility(View.GONE);
                profilePic.setVisibility(View.VISIBLE);
                ImageUtil.showImage(getContext(), profilePic, url, R.drawable.icon_exhibitors);
            }
        }
    }

    /**
     * Loads one page of posts off the main thread. It holds the fragment weakly and the
     * application context strongly, so a fragment that is gone simply gets no result. The
     * constructor picks the mode: the topic one carries the filters and the dialog flag, and the
     * hashtag one leaves the filters and the dialog off.
     */
    private static class LoadActivityFeedTask extends AsyncTask<String, Void, List<TCObject>> {
        /**
         * Created lazily in onPreExecute with the fragment's context and dropped after dismissal,
         * so a dialog shown again belongs to the current screen.
         */
        private ProgressDialog progressDialog;
        private int offset = 0;
        private WeakReference<ActivityFeedFragment> fragmentReference;
        private String sort;
        private boolean includeOrganiser;
        private boolean includeSpeaker;
        private boolean includeAttendee;
        private boolean includeFacebook;
        private boolean includeTwitter;
        private boolean forceLoad;
        private boolean showLoadingDialog;
        private boolean isOnlyActivityFeedPost;
        private String hashtag;
        private Context appContext;

        /**
         * Hashtag constructor. The fragment must be attached, because its context is read at once.
         */
        public LoadActivityFeedTask(ActivityFeedFragment fragment, int offset, String sort, String hashtag, boolean forceLoad, boolean isOnlyActivityFeedPost) {
            this.fragmentReference = new WeakReference<ActivityFeedFragment>(fragment);
            this.appContext = fragment.getContext().getApplicationContext();
            this.offset = offset;
            this.sort = sort;
            this.forceLoad = forceLoad;
            this.hashtag = hashtag;
            this.isOnlyActivityFeedPost = isOnlyActivityFeedPost;
        }

        /**
         * Topic constructor, with the same attachment rule; showLoadingDialog decides whether
         * onPreExecute shows a dialog.
         */
        private LoadActivityFeedTask(ActivityFeedFragment fragment, int offset, String sort, boolean includeOrganiserPost, boolean includeSpeaker, boolean includeAttendee, boolean includeFacebook, boolean inCludeTwitter, boolean forceLoad, boolean showLoadingDialog, boolean isOnlyActivityFeedPost) {
            this.fragmentReference = new WeakReference<ActivityFeedFragment>(fragment);
            this.appContext = fragment.getContext().getApplicationContext();
            this.offset = offset;
            this.sort = sort;
            this.includeOrganiser = includeOrganiserPost;
            this.includeSpeaker = includeSpeaker;
            this.includeAttendee = includeAttendee;
            this.includeFacebook = includeFacebook;
            this.includeTwitter = inCludeTwitter;
            this.forceLoad = forceLoad;
            this.showLoadingDialog = showLoadingDialog;
            this.isOnlyActivityFeedPost = isOnlyActivityFeedPost;
        }

        /**
         * Also called directly from onViewCreated for a task that is already running. With
         * showLoadingDialog set, it creates the dialog if needed and shows it only if it is not
         * already showing, so two calls still show one dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoadingDialog) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(fragmentReference.get().getContext());
                    progressDialog.setMessage(Localization.getStringByName(fragmentReference.get().getContext(), "general_alert_message_loading"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

        }

        /**
         * Returns null when the fragment is gone. Otherwise it first stores the like and comment
         * switches from the event's feed settings ("1" disables) and tints the post-type icons,
         * then fetches the page. Because these fields are set before onPostExecute hands the page
         * over, the adapter sees them when it binds rows.
         */
        @Override
        protected List<TCObject> doInBackground(String... params) {
            if (fragmentReference.get() == null) {
                return null;
            } else {
                TCObject activitySettings = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
                String disableLikes = activitySettings.get("disable_likes", "0");
                fragmentReference.get().disableLike = "1".equals(disableLikes);

                String disableComments = activitySettings.get("disable_comments", "0");
                fragmentReference.get().disableComment = "1".equals(disableComments);

                // The overlay color replaces the navigation bar color whenever it is not -1; the
                // adapter uses the same rule for the speaker border.
                int color = LO.getLo("navbarColor");
                int actionImageOverlayColor = LO.getLo("actionImageOverlayColor");
                if (actionImageOverlayColor != -1) {
                    color = actionImageOverlayColor;
                }

                fragmentReference.get().messageDrawable = UI.getColorOverlay(appContext, R.drawable.icon_activity_message, color);
                fragmentReference.get().twitterDrawable = UI.getColorOverlay(appContext, R.drawable.icon_activity_twitter, color);
                fragmentReference.get().facebookDrawable = UI.getColorOverlay(appContext, R.drawable.icon_activity_facebook, color);
                fragmentReference.get().instagramDrawable = UI.getColorOverlay(appContext, R.drawable.icon_activity_instagram, color);
                fragmentReference.get().speakerDrawable = UI.getColorOverlay(appContext, R.drawable.ic_post_speaker, color);
                fragmentReference.get().attendeeDrawable = UI.getColorOverlay(appContext, R.drawable.ic_post_attendee, color);
                fragmentReference.get().organizerDrawable = UI.getColorOverlay(appContext, R.drawable.icon_activity_news, color);

                // The branch follows the hashtag field, not the constructor used: an empty hashtag
                // sends topicId from params[0], the sort, the offset as text and the filters to
                // the controller.
                if (StringUtil.isNullOREmpty(hashtag)) {
                    return new ActivityFeedController().getPost(appContext, params[0], sort, String.valueOf(offset), includeOrganiser, includeSpeaker, includeAttendee, includeTwitter, includeFacebook, isOnlyActivityFeedPost);
                } else {
                    return new ActivityFeedController().getPost(appContext, sort, String.valueOf(offset), hashtag, isOnlyActivityFeedPost);
                }

            }
        }

        /**
         * Dismisses the dialog it showed, then passes the page and this request's forceLoad flag
         * to setPostData. A fragment that is gone gets nothing.
         */
        @Override
        protected void onPostExecute(List<TCObject> data) {
            super.onPostExecute(data);
            if (fragmentReference.get() != null) {
                if (showLoadingDialog && progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                fragmentReference.get().setPostData(data, forceLoad);
            }
        }


        /**
         * Cancelling only closes the dialog. AsyncTask skips onPostExecute for a cancelled task,
         * so a replaced task never reaches setPostData.
         */
        @Override
        protected void onCancelled(List<TCObject> tcObjects) {
            super.onCancelled(tcObjects);
            if (showLoadingDialog && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }

        /**
         * loadPosts compares this with the requested offset to drop duplicate non-forced requests.
         */
        public int getOffset() {
            return offset;
        }

        /**
         * Closes the dialog without cancelling the task, for a view that is going away.
         */
        private void dismissLoadingDialog() {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Fetches the signed-in registrant's details in the background and passes them, possibly null,
     * to setRegistrantData. Like the feed task, it holds the fragment weakly.
     */
    private class LoadRegistrantDetailsTask extends AsyncTask<Void, Void, TCObject> {
        private WeakReference<ActivityFeedFragment> fragmentReference;
        private Context appContext;

        public LoadRegistrantDetailsTask(ActivityFeedFragment fragment) {
            this.fragmentReference = new WeakReference<ActivityFeedFragment>(fragment);
            this.appContext = fragment.getContext().getApplicationContext();
        }

        @Override
        protected TCObject doInBackground(Void... params) {
            if (fragmentReference.get() == null) {
                return null;
            } else {
                return new ActivityFeedController().getRegistrantDetails(appContext);
            }
        }

        @Override
        protected void onCancelled(TCObject data) {
            super.onCancelled(data);
        }

        @Override
        protected void onPostExecute(TCObject tcObjects) {
            super.onPostExecute(tcObjects);
            if (fragmentReference.get() != null) {
                fragmentReference.get().setRegistrantData(tcObjects);
            }
        }
    }

    /**
     * Holds one row's views, looked up once per inflated row; every text view takes the given tint
     * color.
     */
    private static class ActivityFeedPostViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout postDetail;
        private RoundedImageView profilePic;
        private TextView initialText;
        private TextView name;
        private MelvovioTextView postText;
        private ImageView postImage;
        private ImageView likeImage;
        private TextView likeText;
        private ImageView replyImage;
        private TextView replyText;
        private ImageView shareImage;
        private TextView postTimeText;
        private ImageView postTypeImage;
        private ImageView profilePostType;
        private TextView locationText;
        private View likeView;
        private View replyView;
        private View postImageText;

        private ActivityFeedPostViewHolder(View itemView, int tintColor) {
            super(itemView);
            postDetail = (LinearLayout) itemView.findViewById(R.id.view_post_detail);
            profilePic = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            initialText = (TextView) itemView.findViewById(R.id.tv_initial);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            postText = (MelvovioTextView) itemView.findViewById(R.id.tv_post_text);
            postImage = (ImageView) itemView.findViewById(R.id.iv_post_image);
            likeView = itemView.findViewById(R.id.view_like);
            likeImage = (ImageView) itemView.findViewById(R.id.iv_like);
            likeText = (TextView) itemView.findViewById(R.id.tv_like);

            replyView = itemView.findViewById(R.id.view_reply);
            replyImage = (ImageView) itemView.findViewById(R.id.iv_reply);
            replyText = (TextView) itemView.findViewById(R.id.tv_reply);

            shareImage = (ImageView) itemView.findViewById(R.id.iv_share);
            postTypeImage = (ImageView) itemView.findViewById(R.id.iv_post_type);
            postTimeText = (TextView) itemView.findViewById(R.id.tv_post_time);
            profilePostType = (ImageView) itemView.findViewById(R.id.iv_profile_post_type);
            locationText = (TextView) itemView.findViewById(R.id.tv_location);
            postImageText = itemView.findViewById(R.id.view_post_image_text);
            UI.setFont((ViewGroup) itemView);
            initialText.setTextColor(tintColor);
            name.setTextColor(tintColor);
            postText.setTextColor(tintColor);
            likeText.setTextColor(tintColor);
            replyText.setTextColor(tintColor);
            postTimeText.setTextColor(tintColor);
            locationText.setTextColor(tintColor);
        }
    }

    /**
     * Binds the postList rows and handles every click inside them. One listener instance serves
     * all rows, and the clicked view's tag carries the post. It reads postList, the disable flags
     * and the icons from the fragment at bind time, so it binds nothing when the fragment is gone.
     */
    private static class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedPostViewHolder> implements View.OnClickListener {
        private WeakReference<ActivityFeedFragment> fragmentReference;
        private int textColor;

        private ActivityFeedAdapter(ActivityFeedFragment context, int textColor) {
            this.fragmentReference = new WeakReference<>(context);
            this.textColor = textColor;
        }

        /**
         * Each row inflates layout_activity_feed_post and gets the text color given to the
         * adapter.
         */
        @Override
        public ActivityFeedPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_feed_post, parent, false);
            return new ActivityFeedPostViewHolder(view, textColor);
        }

        /**
         * Binds a possibly recycled row from the post at this position in the fragment's list.
         */
        @Override
        public void onBindViewHolder(ActivityFeedPostViewHolder holder, int position) {
            if (fragmentReference.get() != null) {

                TCObject bindData = fragmentReference.get().postList.get(position);
                holder.postText.setModeType(2);
                holder.postText.setModeType(0);
                // Mentions are a JSON array. Each entry becomes an @ pattern from FirstName and
                // name joined by _, with spaces turned into _: "Mary Ann" and "Smith" give
                // "@Mary_Ann_Smith", only "Smith" gives "@Smith", and neither gives an empty
                // pattern. Unparsable JSON leaves the text without mention highlighting.
                String metionsString = bindData.vars.get("Mentions");
                if (!StringUtil.isNullOREmpty(metionsString)) {
                    try {
                        JSONArray jsonArray = new JSONArray(metionsString);
                        int length = jsonArray.length();
                        if (length > 0) {
                            ArrayList<String> userNameSearchList = new ArrayList<>(length);
                            for (int i = 0; i < length; i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                StringBuilder searchPatternUserName = new StringBuilder();
                                String name = item.optString("FirstName");
                                if (!StringUtil.isNullOREmpty(name)) {
                                    searchPatternUserName.append("@");
                                    searchPatternUserName.append(name);
                                }
                                name = item.optString("name");
                                if (!StringUtil.isNullOREmpty(name)) {
                                    if (StringUtil.isNullOREmpty(searchPatternUserName.toString())) {
                                        searchPatternUserName.append("@");
                                    } else {
                                        searchPatternUserName.append("_");
                                    }
                                    searchPatternUserName.append(name);
                                }

                                name = searchPatternUserName.toString().replaceAll(" ", "_");
                                userNameSearchList.add(name);
                            }

                            if (!userNameSearchList.isEmpty()) {
                                // highlight the mentioned user names
                                holder.postText.setModeType(5);
                                holder.postText.setCustomPattern(userNameSearchList);
                            }
                        }

                    } catch (JSONException e) {
                    }

                }

                String firstName = bindData.vars.get("FirstName");
                String lastName = bindData.vars.get("name");
                String userPicUrl = bindData.vars.get("imageurl");

                // Without a picture URL, the row shows initials instead, built the same way as the
                // registrant's.
                if (StringUtil.isNullOREmpty(userPicUrl)) {
                    holder.profilePic.setVisibility(View.GONE);
                    holder.initialText.setVisibility(View.VISIBLE);
                    StringBuilder initials = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        initials.append(Character.toUpperCase(firstName.charAt(0)));
                    }

                    if (!StringUtil.isNullOREmpty(lastName)) {
                        initials.append(Character.toUpperCase(lastName.charAt(0)));
                    }

                    holder.initialText.setText(initials);
                } else {
                    holder.profilePic.setVisibility(View.VISIBLE);
                    holder.initialText.setVisibility(View.GONE);

                    if (fragmentReference.get() != null) {
                        ImageUtil.showImage(fragmentReference.get().getContext(), holder.profilePic, userPicUrl, R.drawable.icon_exhibitors);
                    }
                }

                // The display name is the first name followed by the last name; when both are
                // empty, it falls back to UserName.
                StringBuilder name = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    name.append(firstName).append(" ");
                }

                if (!StringUtil.isNullOREmpty(lastName)) {
                    name.append(lastName);
                }

                if (StringUtil.isNullOREmpty(name.toString())) {
                    String userName = bindData.get("UserName", "");
                    if (!StringUtil.isNullOREmpty(userName)) {
                        name.append(userName);
                    }
                }
                holder.name.setText(name);

                // Post text arrives URL-encoded and is decoded as UTF-8; tapping the text opens
                // the post details.
                String postText = bindData.vars.get("PostText");
                if (StringUtil.isNullOREmpty(postText)) {
                    holder.postText.setVisibility(View.GONE);
                } else {
                    holder.postText.setVisibility(View.VISIBLE);
                    String text;
                    try {
                        // For example, "hi%20there" becomes "hi there". Any decoding error shows
                        // the raw text instead.
                        text = URLDecoder.decode(postText, "UTF-8");
                    } catch (Exception e) {
                        text = postText;
                    }

                    holder.postText.setText(text);
                    holder.postText.setTag(bindData);
                    holder.postText.setOnClickListener(this);
                }

                // Only picture posts show an image, and tapping it opens the full-screen viewer.
                String imageUrl = "";
                String type = bindData.vars.get("Type");
                if (!StringUtil.isNullOREmpty(type) && "picture".equals(type)) {
                    imageUrl = bindData.vars.get("PostImage");
                }

                if (StringUtil.isNullOREmpty(imageUrl)) {
                    holder.postImage.setVisibility(View.GONE);
                } else {
                    if (fragmentReference.get() != null) {
                        holder.postImage.setVisibility(View.VISIBLE);
                        ImageUtil.showImage(fragmentReference.get().getContext(), holder.postImage, imageUrl);
                    }

                    holder.postImage.setTag(bindData);
                    holder.postImage.setOnClickListener(this);
                }

                String location = bindData.get("Location", "");
                if (StringUtil.isNullOREmpty(location)) {
                    holder.locationText.setVisibility(View.GONE);
                } else {
                    holder.locationText.setVisibility(View.VISIBLE);
                    holder.locationText.setText(location);
                }

                // SourceType chooses the icon and whether like and reply are active.
                String postType = bindData.vars.get("SourceType");
                if (fragmentReference.get().disableLike) {
                    holder.likeView.setVisibility(View.GONE);
                } else {
                    // A row without a LikeCount hides the like control.
                    String like = bindData.vars.get("LikeCount");
                    if (StringUtil.isNullOREmpty(like)) {
                        holder.likeView.setVisibility(View.GONE);
                    } else {
                        holder.likeView.setVisibility(View.VISIBLE);
                        // social posts cannot be liked from the app
                        switch (postType == null ? "" : postType) {
                            case "twitter":
                            case "facebook":
                            case "instagram":
                                holder.likeView.setEnabled(false);
                                holder.likeImage.setOnClickListener(null);
                                break;
                            default:
                                holder.likeView.setEnabled(true);
                                holder.likeImage.setOnClickListener(this);
                                break;
                        }
                        holder.likeImage.setTag(bindData);
                        holder.likeText.setText(like);
                    }

                    // The like icon is faint when there is no count or the user has not liked the
                    // post ("0"), and full when the value is "1"; any other value keeps the alpha
                    // from the row's previous binding.
                    String likeByUser = bindData.vars.get("Like");
                    if (StringUtil.isNullOREmpty(like) || "0".equals(likeByUser)) {
                        holder.likeImage.setAlpha(.2f);
                    } else if ("1".equals(likeByUser)) {
                        holder.likeImage.setAlpha(1f);
                    }
                }

                if (fragmentReference.get().disableComment) {
                    holder.replyView.setVisibility(View.GONE);
                } else {
                    // The comment count is shown as the raw string, and the reply icon is always
                    // drawn faint.
                    String commentString = bindData.vars.get("ReplyCount");
                    if (StringUtil.isNullOREmpty(commentString)) {
                        holder.replyView.setVisibility(View.GONE);
                    } else {
                        holder.replyView.setVisibility(View.VISIBLE);
                        // social posts cannot be commented on from the app
                        switch (postType == null ? "" : postType) {
                            case "twitter":
                            case "facebook":
                            case "instagram":
                                holder.replyView.setEnabled(false);
                                holder.replyImage.setOnClickListener(null);
                                break;
                            default:
                                holder.replyView.setEnabled(true);
                                holder.replyImage.setOnClickListener(this);
                                break;
                        }
                        holder.replyImage.setTag(bindData);

                        try {
                            int commentCount = Integer.valueOf(commentString);
                        } catch (NumberFormatException e) {

                        }
                        holder.replyImage.setAlpha(.2f);

                        holder.replyText.setText(commentString);
                    }

                }

                // The share button carries the post as its plain tag and the row's image-text view
                // under the view_post_image_text key; processShare checks that view's id before
                // sharing.
                holder.shareImage.setTag(bindData);
                holder.shareImage.setTag(R.id.view_post_image_text, holder.postImageText);
                holder.shareImage.setOnClickListener(this);

                // TimeStampCreated is parsed as UTC and shown as a relative time; a missing or
                // unparsable value hides the time.
                String postTimeString = bindData.vars.get("TimeStampCreated");
                if (!StringUtil.isNullOREmpty(postTimeString) && fragmentReference.get().dateFormat != null) {
                    String temp;
                    try {
                        Date date = fragmentReference.get().dateFormat.parse(postTimeString);
                        temp = Dateparser.getTimeAgo(date.getTime());
                        holder.postTimeText.setVisibility(View.VISIBLE);
                        holder.postTimeText.setText(temp);
                    } catch (ParseException e) {
                        holder.postTimeText.setVisibility(View.GONE);
                    }
                } else {
                    holder.postTimeText.setVisibility(View.GONE);
                }

                // When the row background is a GradientDrawable, it gets a 2-pixel white border,
                // which only speaker posts recolor.
                GradientDrawable drawable = null;
                Drawable background = holder.postDetail.getBackground();
                if (background instanceof GradientDrawable) {
                    drawable = (GradientDrawable) background;
                    drawable.setStroke(2, Color.WHITE);
                }

                // The badge on the profile picture is hidden first and shown again only for
                // speaker posts.
                holder.profilePostType.setVisibility(View.GONE);
                // An empty or unknown SourceType falls back to the message icon.
                if (StringUtil.isNullOREmpty(postType)) {
                    holder.postTypeImage.setImageDrawable(fragmentReference.get().messageDrawable);
                } else {
                    switch (postType) {
                        case "twitter":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().twitterDrawable);
                            break;
                        case "facebook":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().facebookDrawable);
                            break;
                        case "instagram":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().instagramDrawable);
                            break;
                        case "organizer":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().organizerDrawable);
                            break;
                        case "speaker":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().speakerDrawable);
                            holder.profilePostType.setVisibility(View.VISIBLE);
                            holder.profilePostType.setImageDrawable(fragmentReference.get().speakerDrawable);
                            if (drawable != null) {
                                int color = LO.getLo("navbarColor");
                                int actionImageOverlayColor = LO.getLo("actionImageOverlayColor");
                                if (actionImageOverlayColor != -1) {
                                    color = actionImageOverlayColor;
                                }
                                drawable.setStroke(2, color);
                            }
                            break;
                        case "attendee":
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().attendeeDrawable);
                            break;
                        default:
                            holder.postTypeImage.setImageDrawable(fragmentReference.get().messageDrawable);
                            break;

                    }
                }

                // Tapping anywhere else on the row reaches the default case in onClick and opens
                // the post details.
                holder.itemView.setTag(bindData);
                holder.itemView.setOnClickListener(this);
            }
        }

        /**
         * Returns zero when the fragment or its list is gone, so onBindViewHolder is not asked for
         * rows.
         */
        @Override
        public int getItemCount() {
            return fragmentReference.get() == null || fragmentReference.get().postList == null ? 0 :
                    fragmentReference.get().postList.size();
        }

        /**
         * Only views whose tag is a post do anything. Like needs a connection and then a login;
         * reply and share need a login; the image and the text need neither.
         */
        @Override
        public void onClick(View v) {
            if (fragmentReference.get() != null) {
                if (!(v.getTag() instanceof TCObject)) {
                    Log.i("TC: ActivityFeedFragment", "Bind data not found for");
                } else {
                    final TCObject bindData = (TCObject) v.getTag();
                    switch (v.getId()) {
                        case R.id.iv_like:
                            if (!Check.isConnectedToInternet(fragmentReference.get().getContext())) {
                                Toast.makeText(fragmentReference.get().getContext(), Localization.getStringByName(fragmentReference.get().getContext(), "checkin_label_no_internet"),
                                        Toast.LENGTH_LONG).show();
                            } else if (fragmentReference.get().isUserLogin()) {
                                // The callback copies Like and LikeCount from the server's post
                                // onto the bound post and redraws; it does nothing unless both
                                // objects are posts.
                                fragmentReference.get().processLike(v.getContext().getApplicationContext(), bindData, new ActivityFeedController.IResponseCallBack() {
                                    @Override
                                    public void onResponse(Object input, Object response) {
                                        if (input != null && response != null) {
                                            TCObject post = null;
                                            if (input instanceof TCObject) {
                                                post = (TCObject) input;
                                            }

                                            if (response instanceof TCObject) {
                                                TCObject post1 = (TCObject) response;

                                                if (post != null && post1 != null) {
                                                    post.vars.put("Like", post1.vars.get("Like"));
                                                    post.vars.put("LikeCount", post1.vars.get("LikeCount"));
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                fragmentReference.get().doLogin();
                            }
                            break;
                        case R.id.iv_reply:
                            if (fragmentReference.get().isUserLogin()) {
                                fragmentReference.get().processReply(bindData);
                            } else {
                                fragmentReference.get().doLogin();
                            }
                            break;

                        case R.id.iv_share:
                            if (fragmentReference.get().isUserLogin()) {
                                fragmentReference.get().processShare(bindData, (View) v.getTag(R.id.view_post_image_text));
                            } else {
                                fragmentReference.get().doLogin();
                            }
                            break;

                        case R.id.iv_post_image:
                            fragmentReference.get().showFullScreenImage(bindData);
                            break;

                        case R.id.tv_post_text:
                            fragmentReference.get().showPostDetails(bindData);
                            break;

                        // Row taps land here, because the item view is the only other view given
                        // this listener.
                        default:
                            fragmentReference.get().showPostDetails(bindData);
                            break;


                    }
                }
            }
        }


    }
}
