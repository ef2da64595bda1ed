/*
 * Shows one activity-feed post with its comments and handles every action on it. onCreate reads
 * the post id and starts LoadPostDetailTask, which publishes the post to setPostDetails first and
 * then hands a page of comments to setPostComments. Scrolling to the end of the comments calls
 * checkNeedToUpdateComments, which loads the next page at an offset that leaves out comments
 * written on this screen. Clicks reach onClick and go on to the like, reply, share, image, profile
 * and social-network handlers, and the first three ask for login. Changed like and comment counts
 * are kept in fields and set as the activity's result in onBackPressed.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Actions;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the profile area, name, post image, like, reply, share, liked-by text and
 * social bar; each of those views registers this fragment as its listener in onCreateView or
 * setPostDetails.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * MENU_SHARE and REQUEST_CODE_PERMISSION_STORAGE share the value 77, but one is a menu item id
     * and the other a permission request code, so they are matched in different callbacks and do
     * not collide.
     */
    private static final int MENU_SHARE = 77;
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 77;
    /**
     * Read from the KEY_EXTRA_DATA argument and passed to each LoadPostDetailTask as params[0]; an
     * empty value closes the activity in onCreate.
     */
    private String postId;
    /**
     * The single load in flight; loadData decides whether to reuse or cancel it, and onDestroy
     * cancels it.
     */
    private LoadPostDetailTask loadPostDetailTask;
    /**
     * Number of the server's comments already loaded; used as the paging offset.
     */
    private int offset = 0;
    private TextView likeDetailText;
    private ImageView likeDetailImage;
    private RoundedImageView profilePic;
    private TextView initialText;
    private TextView name;
    private MelvovioTextView postText;
    private ImageView postImage;
    private View likeView;
    private ImageView likeImage;
    private TextView likeText;
    private View replyView;
    private ImageView replyImage;
    private TextView replyText;
    private ImageView shareImage;
    private ImageView postTypeImage;
    private TextView postTimeText;
    private TextView commentText;
    private RecyclerView commentRecyclerView;
    private TextView locationText;
    private View postImageTextView;
    /**
     * Built lazily by the first non-empty setPostComments call and reset in onViewCreated, so each
     * new view gets its own adapter and scroll listener.
     */
    private CommentAdapter adapter;
    /**
     * The list CommentAdapter reads by position: server comments in page order, followed by any
     * entries of ownComments.
     */
    private List<TCObject> commentList;
    /**
     * Comments written here, shown at the end of the list until a page brings them from the server.
     */
    private List<TCObject> ownComments = new ArrayList<>();
    /**
     * Parses the post and comment timestamps as UTC; it is created only in onCreate when a post id
     * exists, which is why setPostDetails checks it for null.
     */
    private SimpleDateFormat dateFormat;
    /**
     * These three counts are refreshed on every downward scroll and compared to decide whether the
     * last comment is in view.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    /**
     * Set when a touch scroll begins and cleared as soon as a page load is triggered, so each drag
     * requests at most one further page.
     */
    private boolean scroll;
    /**
     * The post last drawn by setPostDetails; it stays null until the first load publishes details,
     * so click and menu handlers check it before use.
     */
    private TCObject postDetails;
    /**
     * likeCount, commentCount and likedByUser stay null until the user likes or comments here;
     * onBackPressed sends whichever of them is non-empty.
     */
    private String likeCount;
    private String commentCount;
    /**
     * At most one share runs at a time, because processSharePost cancels the previous task before
     * starting a new one.
     */
    private ShareUtil.ShareTask shareTask;
    private int textColor;
    /**
     * disableLike and disableComment are written by LoadPostDetailTask from the event settings,
     * where the value "1" disables the feature.
     */
    private boolean disableLike = false;
    private boolean disableComment = false;
    private String likedByUser;
    private HashMap<String, String> mentionData;
    /**
     * Holds the post whose share is waiting for the storage permission answer;
     * onRequestPermissionsResult uses it and then clears it.
     */
    private TCObject sharePost;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
        }
        // Without a post id there is nothing to load, so the hosting activity is finished instead
        // of showing an empty screen.
        if (StringUtil.isNullOREmpty(postId)) {
            Log.i("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();

        } else {
            // Retaining the instance keeps postDetails, commentList and the running task across
            // configuration changes; onViewCreated then redraws them into the new view.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            // The quoted space is a literal separator between date and time; parsing in UTC means
            // the relative "time ago" text does not depend on the device time zone.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The first load is forced, includes the post details, and starts at offset 0.
            loadData(true, true, offset);
        }
    }

    /**
     * Decides whether to start a new LoadPostDetailTask. A forced load or a different offset
     * cancels the current task. A same-offset task that is still running makes the call return
     * without change, and a finished same-offset task is replaced. For example, a repeated request
     * for offset 20 is skipped while that page loads, but can run again once it has arrived.
     */
    private void loadData(boolean forceLoad, boolean loadPostDetails, int offset) {
        if (loadPostDetailTask != null) {
            if (forceLoad || offset != loadPostDetailTask.getOffset()) {
                loadPostDetailTask.cancel(true);
                loadPostDetailTask = null;
            } else if (loadPostDetailTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.i("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
        }
        // The task's constructor calls getContext(), so this must run while the fragment is
        // attached, as it is in onCreate and in scroll callbacks.
        loadPostDetailTask = new LoadPostDetailTask(this, loadPostDetails, offset);

        loadPostDetailTask.execute(postId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailText = (TextView) rootView.findViewById(R.id.tv_like_detail);
        likeDetailImage = (ImageView) rootView.findViewById(R.id.iv_like_detail);
        profilePic = (RoundedImageView) rootView.findViewById(R.id.iv_profile_picture);
        initialText = (TextView) rootView.findViewById(R.id.tv_initial);
        name = (TextView) rootView.findViewById(R.id.tv_name);
        postText = (MelvovioTextView) rootView.findViewById(R.id.tv_post_text);
        postImage = (ImageView) rootView.findViewById(R.id.iv_post_image);
        likeView = rootView.findViewById(R.id.view_like);
        likeImage = (ImageView) rootView.findViewById(R.id.iv_like);
        likeText = (TextView) rootView.findViewById(R.id.tv_like);
        replyView = rootView.findViewById(R.id.view_reply);
        replyImage = (ImageView) rootView.findViewById(R.id.iv_reply);
        replyText = (TextView) rootView.findViewById(R.id.tv_reply);
        shareImage = (ImageView) rootView.findViewById(R.id.iv_share);
        postTypeImage = (ImageView) rootView.findViewById(R.id.iv_post_type);
        postTimeText = (TextView) rootView.findViewById(R.id.tv_post_time);
        commentText = (TextView) rootView.findViewById(R.id.tv_comments);
        commentRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_comments);
        locationText = (TextView) rootView.findViewById(R.id.tv_location);
        postImageTextView = rootView.findViewById(R.id.view_post_image_text);

        // mode 2: links, mode 0: hashtags, mode 5: mentions
        postText.setModeType(2);
        postText.setModeType(0);
        // The listener receives the link type, the matched text and its start index. Empty text
        // only shows a toast, and unknown types are ignored.
        postText.setClickListener(new MelvovioTextView.ModeClickListener() {
            @Override
            public void onClick(Context context, int type, @NonNull String data, int start, int end) {
                if (StringUtil.isNullOREmpty(data)) {
                    Toast.makeText(context, Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                } else {
                    switch (type) {
                        case 0:
                            // Trimming and dropping the first character turns a match such as
                            // "#launch" into "launch" before it is routed.
                            showPostWithHashtag(data.trim().substring(1));
                            break;
                        case 2:
                            openUrl(data);
                            break;
                        case 5:
                            showRegistrantDetails(data.trim(), start);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        UI.setFont((ViewGroup) rootView);

        // Kept in a field so CommentAdapter can give comment rows the same text color as the
        // header views.
        textColor = LO.getLo("textcolor");

        initialText.setTextColor(textColor);
        name.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeText.setTextColor(textColor);
        replyText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentText.setTextColor(textColor);
        locationText.setTextColor(textColor);
        postImage.setOnClickListener(this);
        return rootView;
    }

    /**
     * Routes a mention click by the post's SourceType. An empty or unknown source resolves the
     * mention through openMention. Twitter and facebook posts open the whole post on that network
     * after a connectivity check, and the mention text is not used on that path. postDetails is
     * set here because postText only gets its text after setPostDetails has assigned it.
     */
    private void showRegistrantDetails(@NonNull String data, int start) {
        if (StringUtil.isNullOREmpty(data) || 0 > start) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else {
            String type = postDetails.vars.get("SourceType");
            if (StringUtil.isNullOREmpty(type)) {
                openMention(data, start);
            } else {
                switch (type) {
                    case "twitter":
                        if (!Check.isConnectedToInternet(getContext())) {
                            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        } else {
                            openPostInTwitter(data);
                        }
                        break;
                    case "facebook":
                        if (!Check.isConnectedToInternet(getContext())) {
                            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                        } else {
                            openPostInFacebook(data);
                        }
                        break;
                    default:
                        openMention(data, start);
                        break;
                }
            }
        }
    }

    /**
     * The mention is looked up by its exact matched text in mentionData. Its details open when the
     * user is logged in or the permissions value is anything other than "loginenabled"; otherwise
     * the click is only logged.
     */
    private void openMention(@NonNull String data, int start) {
        String id = null;
        if (mentionData != null) {
            id = mentionData.get(data);
        }

        if (StringUtil.isNullOREmpty(id)) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else if (UserModule.isLoggedIn(getContext()) || !UserModule.getPermissions(getContext()).equals("loginenabled")) {

            Intent i = new Intent();
            i.putExtra("id", id);
            Navigation.open(getActivity(), i, Navigation.LEADER_BOARD_DETAILS, Localization.getStringByName(getActivity(), "attendee_title_detail"));

        } else {
            Log.i("TC: Leaderboard", "No permission for details");
        }
    }

    /**
     * Hashtag clicks need a connection. In-app posts open a feed filtered by the tag, twitter
     * posts open the tag's page on twitter, and facebook posts open the post itself.
     */
    private void showPostWithHashtag(@NonNull String data) {
        if (StringUtil.isNullOREmpty(data)) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            String type = postDetails.vars.get("SourceType");
            if (StringUtil.isNullOREmpty(type)) {
                openHashtag(data);
            } else {
                switch (type) {
                    case "twitter":
                        openHashtagInTwitter(data);
                        break;
                    case "facebook":
                        openPostInFacebook(data);
                        break;
                    default:
                        openHashtag(data);
                        break;
                }
            }
        }
    }

    /**
     * PostId is split on "_" into the two path parts of the facebook URL; for example "123_456"
     * gives "123" and "456". An empty PostId does nothing.
     */
    private void openPostInFacebook(@NonNull String data) {
        String id = postDetails.vars.get("PostId");
        if (!StringUtil.isNullOREmpty(id)) {
            String arr[] = id.split("_");
            openInFacebook(arr);
        }
    }

    /**
     * With fewer than two id parts nothing opens. Otherwise the facebook app is used only when it
     * is installed and can resolve the URL; in every other case the URL goes to openUrl.
     */
    private void openInFacebook(String[] arr) {
        if (arr != null && 2 <= arr.length) {
            String facebookPackage = "com.facebook.katana";
            String facebookUrl = "https://www.facebook.com/%1$s/posts/%2$s";
            facebookUrl = String.format(facebookUrl, arr[0], arr[1]);
            if (isPackageInstalled(getContext().getApplicationContext(), facebookPackage)) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setPackage(facebookPackage);
                facebookIntent.setData(Uri.parse(facebookUrl));
                // The app can be installed but unable to handle this URL; a null resolve result
                // falls back to the web view instead of letting startActivity fail.
                if (getContext().getPackageManager().resolveActivity(facebookIntent, PackageManager.GET_META_DATA) == null) {
                    openUrl(facebookUrl);
                } else {
                    startActivity(facebookIntent);
                }
            } else {
                openUrl(facebookUrl);
            }
        }
    }

    /**
     * The twitter status URL needs both the post's UserName and PostId, which come from the loaded
     * post rather than the clicked text.
     */
    private void openPostInTwitter(@NonNull String data) {
        String id = postDetails.vars.get("PostId");
        String name = postDetails.vars.get("UserName");

        openInTwitter(name, id);
    }

    /**
     * Returns quietly when the user name or id is missing. Otherwise the app-then-web choice
     * matches openInFacebook.
     */
    private void openInTwitter(String name, String id) {
        if (StringUtil.isNullOREmpty(name) || StringUtil.isNullOREmpty(id)) {
            return;
        }
        String iconPackage = "com.twitter.android";
        String iconUrl = "https://twitter.com/%1$s/status/%2$s";
        iconUrl = String.format(iconUrl, name, id);
        if (isPackageInstalled(getContext().getApplicationContext(), iconPackage)) {
            Intent iconIntent = new Intent(Intent.ACTION_VIEW);
            iconIntent.setPackage(iconPackage);
            iconIntent.setData(Uri.parse(iconUrl));
            if (getContext().getPackageManager().resolveActivity(iconIntent, PackageManager.GET_META_DATA) == null) {
                openUrl(iconUrl);
            } else {
                startActivity(iconIntent);
            }
        } else {
            openUrl(iconUrl);
        }
    }

    /**
     * The tag text is appended to the twitter hashtag path, and the URL opens in the app when it
     * can resolve it, or else in the web view.
     */
    private void openHashtagInTwitter(@NonNull String data) {
        String iconPackage = "com.twitter.android";
        String iconUrl = "https://twitter.com/hashtag/" + data;
        if (isPackageInstalled(getContext().getApplicationContext(), iconPackage)) {
            Intent iconIntent = new Intent(Intent.ACTION_VIEW);
            iconIntent.setPackage(iconPackage);
            iconIntent.setData(Uri.parse(iconUrl));
            if (getContext().getPackageManager().resolveActivity(iconIntent, PackageManager.GET_META_DATA) == null) {
                openUrl(iconUrl);
            } else {
                startActivity(iconIntent);
            }
        } else {
            openUrl(iconUrl);
        }
    }

    /**
     * Only NameNotFoundException means the package is missing; any returned package info counts as
     * installed.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        boolean found = true;
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }


    /**
     * Opens ActivityFeedFragment in a new activity in hashtag mode, with the tag as
     * KEY_EXTRA_DATA, so that feed shows posts for that tag.
     */
    private void openHashtag(@NonNull String data) {
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_SOURCE_HASHTAG");
        intent.putExtra("KEY_EXTRA_DATA", data);

        Navigation.open(getActivity(), intent, ActivityFeedFragment.class.getCanonicalName(), Localization.getStringByName(getActivity(), "attendee_title_detail"), Navigation.OpenType.Activity, true);
    }

    /**
     * Empty input and a missing connection each show a toast; otherwise the trimmed URL is passed
     * to Actions.openWebview.
     */
    private void openUrl(@NonNull String data) {
        if (StringUtil.isNullOREmpty(data)) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            Actions.openWebview(this, data.trim());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item is always shown in the action bar, and its icon is tinted with the
        // navigationColor value.
        MenuItem item = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, Localization.getStringByName(getActivity(), "session_action_filter"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.ic_holo_share, LO.getLo("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SHARE:
                // Share does nothing until the post has loaded, and asks for login first when the
                // user is logged out.
                if (postDetails == null) {
                    break;
                }

                if (isUserLogin()) {
                    processShare(postDetails);
                } else {
                    doLogin();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        int color = LO.getLo("navbarColor");
        likeDetailText.setTextColor(color);

        // A lookup result of -1 means no overlay color is set, so the navbarColor value is kept
        // for the liked icon.
        int overlayColor = LO.getLo("actionImageOverlayColor");
        if (overlayColor != -1) {
            color = overlayColor;
        }

        Drawable liked = UI.getColorOverlay(getContext(), R.drawable.liked, color);
        likeDetailImage.setImageDrawable(liked);

        // A retained instance keeps its data across rotation; redraw it into the new view.
        adapter = null;
        if (postDetails != null) {
            setPostDetails(postDetails);
        }
        // commentList is reduced to the own comments, and the saved server comments are passed
        // back through setPostComments, which appends the own comments after them and builds a new
        // adapter. For example [s1, s2, o1] gives saved [s1, s2] and commentList [o1], and the
        // result is [s1, s2, o1] again.
        if (commentList != null && !commentList.isEmpty()) {
            List<TCObject> saved = new ArrayList<>(commentList);
            saved.removeAll(ownComments);
            commentList.removeAll(saved);
            setPostComments(saved);
        }
    }

    /**
     * Like, reply and share need a loaded post and a logged-in user; otherwise they open the login
     * screen. The profile, name and liked-by views only need the post.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_profile_picture:
            case R.id.tv_name:
                if (postDetails != null) {
                    showUserDetails(postDetails);
                }
                break;
            case R.id.iv_post_image:
                showFullScreenImage(postDetails);
                break;
            case R.id.iv_like:
                if (postDetails != null) {
                    if (isUserLogin()) {
                        processLikeAction(postDetails);
                    } else {
                        doLogin();
                    }
                }
                break;
            case R.id.iv_reply:
                if (postDetails != null) {
                    if (isUserLogin()) {
                        processReply(postDetails);
                    } else {
                        doLogin();
                    }
                }
                break;
            case R.id.iv_share:
                if (postDetails != null) {
                    if (isUserLogin()) {
                        processShare(postDetails);
                    } else {
                        doLogin();
                    }
                }
                break;
            case R.id.tv_like_detail:
                if (postDetails != null) {
                    showLike(postDetails.vars.get("PostId"));
                }
                break;
            case R.id.view_on_social:
                showSocial(postDetails);
                break;
            default:
                break;
        }
    }

    /**
     * Only facebook and twitter sources open anything; instagram and other values are ignored.
     */
    private void showSocial(TCObject data) {
        String type = (data.vars.get("SourceType"));
        switch (type) {
            case "facebook":
                openPostInFacebook("");
                break;
            case "twitter":
                openPostInTwitter("");
                break;
            case "instagram":
            default:
                break;
        }
    }

    /**
     * The image screen receives FirstName, the "name" field as last name, and the profile image.
     * UserName replaces the first name when both names are empty, and the post image is added only
     * for Type "picture".
     */
    private void showFullScreenImage(TCObject data) {

        String firstName = data.vars.get("FirstName");
        String lastName = data.vars.get("name");
        if (StringUtil.isNullOREmpty(firstName) && StringUtil.isNullOREmpty(lastName)) {
            firstName = data.get("UserName", "");
        }
        String postImageUrl = "";
        String postType = data.vars.get("Type");
        if (!StringUtil.isNullOREmpty(postType)) {
            if ("picture".equals(postType)) {
                postImageUrl = data.vars.get("PostImage");
            }
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", data.vars.get("imageurl"));

        if (!StringUtil.isNullOREmpty(postImageUrl)) {
            intent.putExtra("KEY_IMAGE_URL", postImageUrl);
        }
        Navigation.open(getActivity(), intent, Navigation.FULL_SCREEN_IMAGE, " ", Navigation.OpenType.Activity, true);
    }

    /**
     * Only speaker and attendee posts with a RegistrantId open a details screen; other sources do
     * nothing.
     */
    private void showUserDetails(TCObject data) {
        String type = (data.vars.get("SourceType"));
        if (!StringUtil.isNullOREmpty(type)) {
            switch (type) {
                case "speaker":
                case "attendee":
                    String id = (data.vars.get("RegistrantId"));
                    if (!StringUtil.isNullOREmpty(id)) {
                        showUserDetail(id);
                    }
                    break;
            }
        }

    }

    private void showUserDetail(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        Navigation.open(getActivity(), intent, Navigation.LEADER_BOARD_DETAILS, Localization.getStringByName(getActivity(), "attendee_title_detail"));
    }

    /**
     * From API 23 on, both storage permissions must be granted at runtime before sharing. If they
     * are not, the post is kept in sharePost and the request's answer continues the share in
     * onRequestPermissionsResult. Older versions share at once.
     */
    private void processShare(TCObject data) {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                processSharePost(data);
            } else {
                sharePost = data;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
            }
        } else {
            processSharePost(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE:
                // grantResults follows the order of the request, so entry 0 is
                // WRITE_EXTERNAL_STORAGE, and 0 equals PERMISSION_GRANTED. sharePost is cleared
                // whether or not the share runs.
                if (grantResults.length > 0 && 0 == grantResults[0]) {
                    processSharePost(sharePost);
                }
                sharePost = null;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the post's web-app URL from the current event id and the PostId. It passes the image
     * URL, which is empty unless Type is "picture", to a new ShareUtil.ShareTask together with
     * postImageTextView.
     */
    private void processSharePost(TCObject data) {
        String imageUrl = "";
        String postType = data.vars.get("Type");
        if (!StringUtil.isNullOREmpty(postType)) {
            if ("picture".equals(postType)) {
                imageUrl = data.vars.get("PostImage");
            }
        }
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        String postUrl = UrlUtil.webappUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        String url = String.format(postUrl, Event.getInstance().getId(), data.get("PostId"), "");
        shareTask = new ShareUtil.ShareTask(this, url, postImageTextView);
        shareTask.execute(imageUrl);
    }

    private boolean isUserLogin() {
        return UserModule.isLoggedIn(getContext());
    }

    /**
     * Starts Login from the hosting activity with the homebutton and restart extras, using request
     * code 0.
     */
    private void doLogin() {
        Intent intent = new Intent(getActivity(), Login.class);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Opens the add-post screen in comment mode (type 1) for this post. A successful comment comes
     * back through onActivityResult as KEY_COMMENT_SUCCESS with the new comment's id.
     */
    private void processReply(TCObject data) {

        showScreen(1, Localization.getStringByName(getActivity(), "activityfeed_action_comment"), data.vars.get("PostId"));
    }

    private void showScreen(int type, String title, String postId) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        Navigation.open(getActivity(), intent, Navigation.AAD_POST, title, Navigation.OpenType.Activity, true);
    }

    /**
     * Offline likes only show a toast. Otherwise the like runs in the background, and the callback
     * copies Like, LikeCount and LastLike from the response into the post. It records the like
     * state and count for onBackPressed and redraws the like row.
     */
    private void processLikeAction(final TCObject data) {
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            processLike(getContext().getApplicationContext(), data, new ActivityFeedController.IResponseCallBack() {
                @Override
                public void onResponse(Object obj1, Object obj2) {
                    if (obj1 != null && obj2 != null) {
                        TCObject input = null, output = null;
                        if (obj1 instanceof TCObject) {
                            input = (TCObject) obj1;
                        }
                        if (obj2 instanceof TCObject) {
                            output = (TCObject) obj2;
                            if (input != null && output != null) {
                                input.vars.put("Like", output.vars.get("Like"));
                                input.vars.put("LikeCount", output.vars.get("LikeCount"));
                                input.vars.put("LastLike", output.vars.get("LastLike"));
                                likedByUser = output.vars.get("Like");
                                likeCount = output.vars.get("LikeCount");
                                updateLikeView(input);

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Each like starts its own thread, so ActivityFeedController.likePost runs off the calling
     * thread and reports through the callback.
     */
    private void processLike(final Context context, final TCObject data, final ActivityFeedController.IResponseCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedController().likePost(context, data, callBack);
            }
        }).start();
    }

    /**
     * Opens the shared-by list (type 2), with no post id in the intent.
     */
    private void showShare() {
        Intent intent = new Intent();
        intent.putExtra("type", 2);
        Navigation.open(getActivity(), intent, Navigation.DETAIL_SHARE_LIKE, Localization.getStringByName(getActivity(), "activityfeed_title_sharedby"), Navigation.OpenType.Activity, true);
    }

    /**
     * Opens the liked-by list (type 1) for the given post id.
     */
    private void showLike(String postId) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        Navigation.open(getActivity(), intent, Navigation.DETAIL_SHARE_LIKE, Localization.getStringByName(getActivity(), "activityfeed_title_likedby"), Navigation.OpenType.Activity, true);
    }

    /**
     * Merges a page into commentList. A null or empty page changes nothing. The own comments are
     * taken off the end, any own comment whose PostId appears in the page is dropped, then the
     * page and the remaining own comments are appended. For example, [a, b, o1] with page [c, o1']
     * sharing o1's PostId becomes [a, b, c, o1'], and o1 is no longer tracked as own.
     */
    private void setPostComments(List<TCObject> list) {
        if (list != null && !list.isEmpty()) {
            commentText.setVisibility(View.VISIBLE);

            if (commentList == null) {
                commentList = new ArrayList<>();
            }
            commentList.removeAll(ownComments);
            for (TCObject comment : list)
                for (Iterator<TCObject> own = ownComments.iterator(); own.hasNext(); )
                    if (own.next().get("PostId").equals(comment.get("PostId"))) own.remove();
            commentList.addAll(list);
            commentList.addAll(ownComments);
            // The layout manager, adapter and scroll listener are set up once per view; later
            // pages only notify the existing adapter.
            if (adapter == null) {
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                commentRecyclerView.setLayoutManager(layoutManager);
                commentRecyclerView.setNestedScrollingEnabled(false);
                adapter = new CommentAdapter(this, textColor);
                commentRecyclerView.setAdapter(adapter);
                commentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            scroll = true;
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (dy > 0) //check for scroll down
                        {
                            visibleItemCount = layoutManager.getChildCount();
                            totalItemCount = layoutManager.getItemCount();
                            pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                            // The last item is in view when the first visible position plus the
                            // visible count reaches the total. For example, 5 rows visible from
                            // position 15 of 20 gives 20 >= 20 and loads the next page.
                            if (scroll
                                    && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                scroll = false;
                                checkNeedToUpdateComments();
                            }


                        }
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing unless both data and the fragment's view exist, so postDetails is assigned only
     * when the post can be drawn. It fills the header, mentions, image, location, like and reply
     * rows, time and source icon.
     */
    private void setPostDetails(TCObject data) {

        if (data != null && getView() != null) {
            // The data container replaces the loading indicator the first time details arrive.
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            postDetails = data;
            String firstName = data.vars.get("FirstName");
            String lastName = data.vars.get("name");
            // Each Mentions entry becomes "@" plus FirstName, then "_" plus name, with spaces
            // turned into "_". For example FirstName "Ann", name "Lee Roy" and id "9" give
            // "@Ann_Lee_Roy" mapped to "9". Missing keys read as "" through optString. A
            // JSONException stops parsing before mention highlighting is turned on.
            String strMention = data.vars.get("Mentions");
            if (!StringUtil.isNullOREmpty(strMention)) {
                try {
                    JSONArray jsonArray = new JSONArray(strMention);
                    int len = jsonArray.length();
                    if (len > 0) {
                        mentionData = new HashMap<>(len);

                        ArrayList<String> mentionList = new ArrayList<>(len);
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            StringBuilder cb = new StringBuilder();
                            String mention = jsonObject.optString("FirstName");

                            if (!StringUtil.isNullOREmpty(mention)) {
                                cb.append("@");
                                cb.append(mention);
                            }
                            mention = jsonObject.optString("name");

                            if (!StringUtil.isNullOREmpty(mention)) {
                                if (StringUtil.isNullOREmpty(cb.toString())) {
                                    cb.append("@");
                                } else {
                                    cb.append("_");
                                }
                                cb.append(mention);
                            }
                            mention = cb.toString().replaceAll(" ", "_");
                            mentionList.add(mention);
                            mentionData.put(mention, jsonObject.optString("id"));
                        }
                        if (!mentionList.isEmpty()) {
                            postText.setModeType(5);
                            postText.setCustomPattern(mentionList);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // Without a profile image URL, up to two uppercase initials are shown instead; for
            // example "ann" and "lee" give "AL".
            String url = data.vars.get("imageurl");
            if (StringUtil.isNullOREmpty(url)) {
                profilePic.setVisibility(View.GONE);
                initialText.setVisibility(View.VISIBLE);

                StringBuilder cb = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    cb.append(Character.toUpperCase(firstName.charAt(0)));
                }

                if (!StringUtil.isNullOREmpty(lastName)) {
                    cb.append(Character.toUpperCase(lastName.charAt(0)));
                }

                initialText.setText(cb);
            } else {
                profilePic.setVisibility(View.VISIBLE);
                initialText.setVisibility(View.GONE);
                ImageUtil.showImage(getContext(), profilePic, url, R.drawable.icon_exhibitors);
            }

            View viewProfilePic = getView().findViewById(R.id.ll_profile_picture);
            viewProfilePic.setOnClickListener(this);
            viewProfilePic.setTag(data);

            // The shown name is "First Last", or UserName when both parts are empty; a first name
            // alone keeps its trailing space.
            StringBuilder cb = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName)) {
                cb.append(firstName);
                cb.append(" ");
            }

            if (!StringUtil.isNullOREmpty(lastName)) {
                cb.append(lastName);
            }
            if (StringUtil.isNullOREmpty(cb.toString())) {
                String userName = data.get("UserName", "");
                if (!StringUtil.isNullOREmpty(userName)) {
                    cb.append(userName);
                }
            }
            name.setText(cb);
            name.setOnClickListener(this);
            name.setTag(data);
            // The text is URL-decoded, so "%20" and "+" become spaces; if decoding throws, the raw
            // text is shown.
            String postTextData = data.vars.get("PostText");
            if (StringUtil.isNullOREmpty(postTextData)) {
                postText.setVisibility(View.GONE);
            } else {
                postText.setVisibility(View.VISIBLE);
                try {
                    postTextData = URLDecoder.decode(postTextData, "UTF-8");
                } catch (Exception e) {
                }
                postText.setText(postTextData);
            }

            String postImageUrl = "";
            String postType = data.vars.get("Type");
            if (!StringUtil.isNullOREmpty(postType)) {
                if ("picture".equals(postType)) {
                    postImageUrl = data.vars.get("PostImage");
                }
            }

            if (StringUtil.isNullOREmpty(postImageUrl)) {
                postImage.setVisibility(View.GONE);
            } else {
                postImage.setVisibility(View.VISIBLE);
                ImageUtil.showImage(getContext(), postImage, postImageUrl);
                postImage.setTag(data);
                postImage.setOnClickListener(this);
            }

            // get with a default of "" means a missing Location simply hides the row.
            String location = data.get("Location", "");
            if (StringUtil.isNullOREmpty(location)) {
                locationText.setVisibility(View.GONE);
            } else {
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(location);
            }

            updateLikeView(data);

            // The reply row is hidden when comments are disabled or ReplyCount is empty. For
            // facebook, twitter and instagram posts it is shown but disabled, with no click
            // listener.
            String type = data.vars.get("SourceType");
            if (disableComment) {
                replyView.setVisibility(View.GONE);
            } else {
                String replyCount = data.vars.get("ReplyCount");

                if (StringUtil.isNullOREmpty(replyCount)) {
                    replyView.setVisibility(View.GONE);
                } else {
                    replyView.setVisibility(View.VISIBLE);
                    switch (type == null ? "" : type) {
                        case "facebook":
                        case "twitter":
                        case "instagram":
                            replyView.setEnabled(false);
                            replyImage.setOnClickListener(null);
                            break;
                        default:
                            replyView.setEnabled(true);
                            replyImage.setOnClickListener(this);
                            break;
                    }
                    replyImage.setTag(data);
                    try {

                        int count = Integer.valueOf(replyCount);

                    } catch (NumberFormatException e) {
                    }
                    replyImage.setAlpha(0.2f);
                    replyText.setText(replyCount);
                }
            }
            shareImage.setTag(data);
            shareImage.setOnClickListener(this);
            // The UTC timestamp becomes relative text through Dateparser.getTimeAgo; an unparsable
            // value or a missing format hides the time.
            String timeStamp = data.vars.get("TimeStampCreated");

            if (StringUtil.isNullOREmpty(timeStamp)) {
                postTimeText.setVisibility(View.GONE);
            } else if (dateFormat != null) {
                try {
                    Date date = dateFormat.parse(timeStamp);
                    timeStamp = Dateparser.getTimeAgo(date.getTime());

                    postTimeText.setVisibility(View.VISIBLE);
                    postTimeText.setText(timeStamp);
                } catch (ParseException e) {
                    postTimeText.setVisibility(View.GONE);
                }
            } else {
                postTimeText.setVisibility(View.GONE);
            }
            int color = LO.getLo("navbarColor");

            // This local textColor holds the overlay color and hides the field of the same name
            // only inside this method; -1 keeps the navbarColor value.
            int textColor = LO.getLo("actionImageOverlayColor");

            if (textColor != -1) {
                color = textColor;
            }

            // The type icon follows SourceType, with an empty or unknown type shown as a plain
            // message. The three social sources also show the open-on-network bar.
            if (StringUtil.isNullOREmpty(type)) {
                Drawable icon = UI.getColorOverlay(getContext(), R.drawable.icon_activity_message, color);
                postTypeImage.setImageDrawable(icon);
            } else {
                switch (type) {
                    case "speaker":
                        Drawable speaker = UI.getColorOverlay(getContext(), R.drawable.ic_post_speaker, color);
                        postTypeImage.setImageDrawable(speaker);
                        break;
                    case "attendee":
                        Drawable attendee = UI.getColorOverlay(getContext(), R.drawable.ic_post_attendee, color);
                        postTypeImage.setImageDrawable(attendee);
                        break;
                    case "organizer":
                        Drawable news = UI.getColorOverlay(getContext(), R.drawable.icon_activity_news, color);
                        postTypeImage.setImageDrawable(news);
                        break;
                    case "facebook":
                        Drawable facebook = UI.getColorOverlay(getContext(), R.drawable.icon_activity_facebook, color);
                        postTypeImage.setImageDrawable(facebook);
                        showSocialDetail(type);
                        break;
                    case "twitter":
                        Drawable twitter = UI.getColorOverlay(getContext(), R.drawable.icon_activity_twitter, color);
                        postTypeImage.setImageDrawable(twitter);
                        showSocialDetail(type);
                        break;
                    case "instagram":
                        Drawable instagram = UI.getColorOverlay(getContext(), R.drawable.icon_activity_instagram, color);
                        postTypeImage.setImageDrawable(instagram);
                        showSocialDetail(type);
                        break;
                    default:
                        Drawable icon = UI.getColorOverlay(getContext(), R.drawable.icon_activity_message, color);
                        postTypeImage.setImageDrawable(icon);
                        break;
                }
            }
        }
    }

    /**
     * Shows the open-on-network bar, maps the source to 0, 1 or 2, and sets that network's color,
     * label and icon. A click on the bar reaches onClick and then showSocial.
     */
    private void showSocialDetail(@Nullable String source) {

        if (getView() != null) {
            View view = getView().findViewById(R.id.view_on_social);
            view.setVisibility(View.VISIBLE);

            TextView text = (TextView) view.findViewById(R.id.tv_social);
            ImageView image = (ImageView) view.findViewById(R.id.iv_social);
            view.setOnClickListener(this);
            int type = -1;
            switch (source) {
                case "facebook":
                    type = 0;
                    break;
                case "twitter":
                    type = 1;
                    break;
                case "instagram":
                    type = 2;
                    break;
                default:
                    break;
            }
            switch (type) {
                case 0:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                    text.setText(Localization.getStringByName(getActivity(), "news_action_open_facebook"));
                    image.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_facebook));
                    break;
                case 1:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                    text.setText(Localization.getStringByName(getActivity(), "news_action_open_twitter"));
                    image.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_twitter));
                    break;
                case 2:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                    text.setText(Localization.getStringByName(getActivity(), "news_action_open_instagram"));
                    image.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_instagram));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The like row is hidden when likes are disabled or LikeCount is empty, and social sources
     * show it without a click listener. The icon is dimmed to 0.2 when there is no count or Like
     * is "0", and fully opaque when Like is "1"; other values leave it as it was. This runs both
     * on first draw and after each like response.
     */
    private void updateLikeView(TCObject data) {
        String type = data.vars.get("SourceType");
        if (disableLike) {
            likeView.setVisibility(View.GONE);
        } else {
            // This local likeCount is read from the post and shadows the field, which only changes
            // in the like callback.
            String likeCount = data.vars.get("LikeCount");
            if (StringUtil.isNullOREmpty(likeCount)) {
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
                switch (type == null ? "" : type) {
                    case "facebook":
                    case "twitter":
                    case "instagram":
                        likeView.setEnabled(false);
                        likeImage.setOnClickListener(null);
                        break;
                    default:
                        likeView.setEnabled(true);
                        likeImage.setOnClickListener(this);
                        break;
                }
                likeImage.setTag(data);

                likeText.setText(likeCount);

            }
            String likeStatus = data.vars.get("Like");

            if (StringUtil.isNullOREmpty(likeCount) || "0".equals(likeStatus)) {
                likeImage.setAlpha(0.2f);
            } else if ("1".equals(likeStatus)) {
                likeImage.setAlpha(1);
            }

            if (getView() == null) {
            } else if (StringUtil.isNullOREmpty(likeCount)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);

            } else {
                // The liked-by line is shown only when the count parses to a value above 0 and
                // LastLike is present. For example a count of 3 with LastLike "Ann" gives "Ann and
                // 2 others" using localized words, and a count of 1 gives just "Ann".
                int count = 0;
                String lastLike = data.vars.get("LastLike");
                try {
                    count = Integer.valueOf(likeCount);

                } catch (NumberFormatException e) {
                }
                if (0 >= count || StringUtil.isNullOREmpty(lastLike)) {
                    getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    sb.append(lastLike);
                    if (0 < (count - 1)) {
                        sb.append(" ");
                        sb.append(Localization.getStringByName(getActivity(), "activityfeed_label_and"));
                        sb.append(" ");
                        sb.append((count - 1));
                        sb.append(" ");
                        sb.append(Localization.getStringByName(getActivity(), "activityfeed_label_others"));
                    }
                    likeDetailText.setText(sb.toString());
                    likeDetailText.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * The offset is the number of the server's comments already held, so 20 loaded comments request
     * from 20; a comment written here is not counted until a page has brought it.
     * Post details are not fetched again, and the load is not forced, so a same-offset repeat is
     * skipped.
     */
    private void checkNeedToUpdateComments() {
        if (commentList != null) {
            // For example, 25 held entries of which 2 are own comments give offset 23.
            offset = commentList.size() - ownComments.size();
            loadData(false, false, offset);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling still makes the task call onCancelled, which only reaches this fragment
        // through its weak reference.
        if (loadPostDetailTask != null) {
            loadPostDetailTask.cancel(true);
            loadPostDetailTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled, and only a RESULT_OK answer with type
        // KEY_COMMENT_SUCCESS and a comment id adds a comment.
        switch (requestCode) {
            case 0:
                if (Activity.RESULT_OK == resultCode && data != null) {
                    String type = data.getStringExtra("type");
                    String resultData = data.getStringExtra("KEY_EXTRA_DATA");
                    if (!StringUtil.isNullOREmpty(type) && !StringUtil.isNullOREmpty(resultData) && "KEY_COMMENT_SUCCESS".equals(type)) {
                        processCommentResult(resultData);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Adds a new comment only when ReplyCount parses as a number; for example "4" becomes "5" in
     * the post, the reply text and commentCount. The comment is fetched by id and shown first, and
     * then it is recorded in ownComments. Adding it to ownComments before setPostComments would
     * make that method find the same PostId in the page and drop it from ownComments again.
     */
    private void processCommentResult(String postId) {
        if (postDetails != null) {
            String replies = postDetails.vars.get("ReplyCount");
            if (!StringUtil.isNullOREmpty(replies)) {
                try {
                    int count = Integer.parseInt(replies);
                    count++;
                    postDetails.vars.put("ReplyCount", String.valueOf(count));
                    replyText.setText(String.valueOf(count));
                    replyImage.setAlpha(0.2f);
                    TCObject post = new ActivityFeedController().getPostComments(postId);
                    List<TCObject> list = new ArrayList<>();
                    list.add(post);
                    setPostComments(list);
                    ownComments.add(post);
                    commentCount = (postDetails.vars.get("ReplyCount"));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled;
        // When nothing changed, the default back handling runs with no result set. Otherwise
        // RESULT_OK with KEY_UPDATE_POST and each changed value is set first, so the calling feed
        // can update that post.
        if (StringUtil.isNullOREmpty(likeCount) && StringUtil.isNullOREmpty(commentCount) && StringUtil.isNullOREmpty(likedByUser)) {
            handled = super.onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra("type", "KEY_UPDATE_POST");
            if (!StringUtil.isNullOREmpty(likeCount)) {
                intent.putExtra("KEY_LIKE_COUNT", likeCount);
            }
            if (!StringUtil.isNullOREmpty(commentCount)) {
                intent.putExtra("KEY_COMMENT_COUNT", commentCount);
            }
            if (!StringUtil.isNullOREmpty(likedByUser)) {
                intent.putExtra("KEY_POST_LIKED_BY_USER", likedByUser);
            }

            getActivity().setResult(Activity.RESULT_OK, intent);
            handled = super.onBackPressed();
        }
        return handled;
    }

    /**
     * Loads the settings flags, optionally the post details, and one page of comments in the
     * background. It delivers the details through onProgressUpdate before the comment request is
     * made. A weak reference keeps the task from holding a destroyed fragment.
     */
    private static class LoadPostDetailTask extends AsyncTask<String, TCObject, List<TCObject>> {

        private boolean loadPostDetails;
        private int offset;
        private WeakReference<PostDetailFragment> fragmentReference;
        private Context appContext;

        private LoadPostDetailTask(PostDetailFragment context, boolean loadPostDetails, int offset) {
            this.fragmentReference = new WeakReference<>(context);
            // The application context outlives the fragment and is the context passed to the
            // controller calls in the background.
            this.appContext = context.getContext().getApplicationContext();
            this.loadPostDetails = loadPostDetails;
            this.offset = offset;
        }


        @Override
        protected List<TCObject> doInBackground(String... params) {
            // The result stays null when the fragment is gone or the task was cancelled after the
            // details step; setPostComments ignores null.
            List<TCObject> list = null;
            if (fragmentReference.get() == null) {

            } else {
                // The settings object looked up with the current event id supplies disable_likes
                // and disable_comments; a missing key counts as "0", which leaves the feature
                // enabled.
                TCObject userSettings = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
                String disabled = userSettings.get("disable_likes", "0");
                fragmentReference.get().disableLike = "1".equals(disabled);

                disabled = userSettings.get("disable_comments", "0");
                fragmentReference.get().disableComment = "1".equals(disabled);

                if (loadPostDetails) {
                    TCObject post = new ActivityFeedController().getPostDetails(appContext, params[0]);
                    publishProgress(post);
                }

                if (isCancelled()) {
                } else {
                    // The paging offset is sent as a string; 0 requests the first page.
                    list = new ActivityFeedController().getPostComments(appContext, params[0], String.valueOf(offset));
                }
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(TCObject... values) {
            super.onProgressUpdate(values);
            if (fragmentReference.get() == null || values[0] == null) {
                Log.i("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
            } else {
                fragmentReference.get().setPostDetails(values[0]);
            }
        }

        @Override
        protected void onPostExecute(List<TCObject> list) {
            super.onPostExecute(list);
            if (fragmentReference.get() == null) {
                Log.i("TC: ActivityFeedFragment", "Comments UI not available");
            } else {
                fragmentReference.get().setPostComments(list);
            }
        }

        @Override
        protected void onCancelled(List<TCObject> list) {
            super.onCancelled(list);
            if (fragmentReference.get() == null) {
                Log.i("TC: ActivityFeedFragment", "Comments UI not available");
            } else {
                fragmentReference.get().setPostComments(list);
            }
        }


        /**
         * loadData compares this with the requested offset to decide whether the running task can
         * serve the request.
         */
        public int getOffset() {
            return offset;
        }
    }

    /**
     * Reads rows straight from the fragment's commentList by position, so each change to that list
     * must be followed by notifyDataSetChanged or a new adapter.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private WeakReference<PostDetailFragment> fragmentReference;
        private int textColor;

        private CommentAdapter(PostDetailFragment context, int textColor) {
            this.fragmentReference = new WeakReference<>(context);
            this.textColor = textColor;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_comment_item, parent, false);

            return new CommentViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {

            if (fragmentReference.get() == null) {

            } else {
                TCObject data = fragmentReference.get().commentList.get(position);

                String firstName = data.vars.get("FirstName");
                String lastName = data.vars.get("name");
                String url = data.vars.get("imageurl");
                if (StringUtil.isNullOREmpty(url)) {
                    holder.profilePic.setVisibility(View.GONE);
                    holder.initialText.setVisibility(View.VISIBLE);

                    StringBuilder cb = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        cb.append(Character.toUpperCase(firstName.charAt(0)));
                    }

                    if (!StringUtil.isNullOREmpty(lastName)) {
                        cb.append(Character.toUpperCase(lastName.charAt(0)));
                    }

                    holder.initialText.setText(cb);
                } else {
                    holder.profilePic.setVisibility(View.VISIBLE);
                    holder.initialText.setVisibility(View.GONE);
                    if (fragmentReference.get() != null) {
                        ImageUtil.showImage(fragmentReference.get().getContext(), holder.profilePic, url, R.drawable.icon_exhibitors);
                    }
                }

                StringBuilder cb = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    cb.append(firstName);
                    cb.append(" ");
                }

                if (!StringUtil.isNullOREmpty(lastName)) {
                    cb.append(lastName);
                }
                if (StringUtil.isNullOREmpty(cb.toString())) {
                    String userName = data.get("UserName", "");
                    if (!StringUtil.isNullOREmpty(userName)) {
                        cb.append(userName);
                    }
                }

                holder.name.setText(cb);

                String postText = data.vars.get("PostText");
                if (StringUtil.isNullOREmpty(postText)) {
                    holder.commentText.setVisibility(View.GONE);
                } else {
                    holder.commentText.setVisibility(View.VISIBLE);
                    try {
                        postText = URLDecoder.decode(postText, "UTF-8");
                    } catch (Exception e) {
                    }
                    holder.commentText.setText(postText);
                }

                String timeStamp = data.vars.get("TimeStampCreated");

                if (StringUtil.isNullOREmpty(timeStamp)) {
                    holder.commentTime.setVisibility(View.GONE);
                } else {
                    holder.commentTime.setVisibility(View.VISIBLE);
                    holder.commentTime.setText(timeStamp);
                    if (fragmentReference.get() != null) {
                        try {
                            Date date = fragmentReference.get().dateFormat.parse(timeStamp);
                            timeStamp = Dateparser.getTimeAgo(date.getTime());

                            holder.commentTime.setVisibility(View.VISIBLE);
                            holder.commentTime.setText(timeStamp);
                        } catch (ParseException e) {
                            holder.commentTime.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            // Reports 0 rows when the fragment is gone or no page has arrived yet.
            return fragmentReference.get() != null && fragmentReference.get().commentList != null ? fragmentReference.get().commentList.size() : 0;
        }
    }

    /**
     * Finds the row's views once, then applies the font and the fragment's text color to every
     * text view.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView commentTime;
        private RoundedImageView profilePic;
        private TextView initialText;
        private TextView name;
        private TextView commentText;

        public CommentViewHolder(View itemView, int textColor) {
            super(itemView);
            commentTime = (TextView) itemView.findViewById(R.id.tv_comment_time);
            profilePic = (RoundedImageView) itemView.findViewById(R.id.iv_comment_user_profile_picture);
            initialText = (TextView) itemView.findViewById(R.id.tv_comment_user_initial);
            name = (TextView) itemView.findViewById(R.id.tv_comment_user_name);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);

            UI.setFont((ViewGroup) itemView);

            commentTime.setTextColor(textColor);
            initialText.setTextColor(textColor);
            name.setTextColor(textColor);
            commentText.setTextColor(textColor);
        }
    }
}
