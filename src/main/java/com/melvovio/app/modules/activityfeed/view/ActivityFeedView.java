/*
 * Shows an event's activity feed as a list: posts read from the local "posts" table, with an
 * optional compose row at the top and an optional header view. init reads the feed settings for
 * the event and builds the list at once from what is already stored. onResume starts the post
 * request and, for the event-level feed with social feeds enabled, a social media request;
 * successful requests lead to setupList, which queries the table again and fills or refreshes the
 * adapter. Two flags make the list wait until both requests have succeeded when both were started.
 * The adapter draws each row, and the click handlers like, share, open details or external apps,
 * or open the add-post screen, sending users who are not logged in to the login screen first.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A list with two kinds of rows: a TCObject is drawn as a post, and any other object is drawn as
 * the compose row. The two XML constructors do not call init, so a view built that way has no
 * activity, ids or settings until init is called.
 */
public class ActivityFeedView extends ListView implements AdapterView.OnItemClickListener {

    /**
     * Stays null until the first setupList; that null check decides whether the header is added
     * and a new adapter is set.
     */
    private ActivityAdapter adapter;
    private FragmentActivity act;

    /**
     * Together these choose the scope. A non-null parentpostid shows the replies to that post,
     * otherwise a non-null sessionid shows that session's top-level posts, and otherwise the
     * event's top-level posts are shown.
     */
    private String eventid, sessionid, parentpostid;
    private View headerview;

    /**
     * Kept in a field so the like callbacks, which run later, can dismiss the dialog that like()
     * showed.
     */
    private ProgressDialog dialog;
    /**
     * Parses each row's timestampcreated as GMT in the form "yyyy-MM-dd HH:mm:ss".
     */
    private SimpleDateFormat sdf;
    private String lang;

    /**
     * These start true, and init replaces them with values from the event's activityfeedsettings
     * row.
     */
    private boolean likesActive = true;
    private boolean commentsActive = true;
    private boolean socialfeedsActive = true;

    /**
     * onResume clears both flags; trySetupList builds the list only once both are true.
     */
    private boolean activityLoaded;
    private boolean socialLoaded;

    /**
     * Optional. It is told after every list build.
     */
    private FeedListener listener;

    public ActivityFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ActivityFeedView(FragmentActivity act, String eventid, String sessionid, String parentpostid) {
        super(act);
        init(act, eventid, sessionid, parentpostid);
    }

    public ActivityFeedView(FragmentActivity act, String eventid, String sessionid, String parentpostid, View headerview) {
        super(act);
        init(act, eventid, sessionid, parentpostid, headerview);
    }

    /**
     * The listener is set before init, so the first build inside init already reports dataLoaded.
     */
    public ActivityFeedView(FragmentActivity act, String eventid, String sessionid, String parentpostid, FeedListener listener) {
        super(act);
        this.listener = listener;
        init(act, eventid, sessionid, parentpostid);
    }

    public void init(FragmentActivity act, String eventid, String sessionid, String parentpostid) {
        init(act, eventid, sessionid, parentpostid, null);
    }

    /**
     * Stores the scope, reads the three disable switches and ends with setupList, so cached rows
     * show before any request returns. The divider height is set to 0 dp, and this view handles
     * its own row clicks.
     */
    public void init(FragmentActivity act, String eventid, String sessionid, String parentpostid, View headerview) {
        this.act = act;
        setDividerHeight(Converter.convertDpToPixel(0f, act));
        setOnItemClickListener(this);

        this.eventid = eventid;
        this.sessionid = sessionid;
        this.parentpostid = parentpostid;
        this.headerview = headerview;

        sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        lang = User.getLanguage(act, Event.getInstance().getId());

        TCObject activitySettings = DB.getFirstObject("activityfeedsettings", "eventid", eventid);

        // Only the exact string "0", or a missing key that defaults to "0", keeps a feature on.
        // For example, "1" or "true" turns likes off.
        String likesStr = activitySettings.get("disable_likes", "0");
        if (likesStr.equals("0")) {
            likesActive = true;
        } else {
            likesActive = false;
        }

        String commentsStr = activitySettings.get("disable_comments", "0");
        if (commentsStr.equals("0")) {
            commentsActive = true;
        } else {
            commentsActive = false;
        }

        String socialfeedsStr = activitySettings.get("disable_socialfeeds", "0");
        if (socialfeedsStr.equals("0")) {
            socialfeedsActive = true;
        } else {
            socialfeedsActive = false;
        }

        setupList();
    }

    /**
     * Refreshes the feed. The social request runs only for the event-level feed with social feeds
     * on, and the post listener checks this same condition to decide whether to wait for it.
     * like() also calls this after a successful like.
     */
    public void onResume() {
        activityLoaded = false;
        socialLoaded = false;

        ActivityFeedRequest.getPosts(act, getActivityPostsListener, eventid, sessionid, parentpostid);

        if (sessionid == null && parentpostid == null && socialfeedsActive) {
            ActivityFeedRequest.getSocialMedia(act, getSocialPostsListener, eventid);
        }
    }

    /**
     * On success it either waits for the social request or rebuilds right away. A failure does
     * nothing, so the list keeps its previous rows.
     */
    private ActivityFeedRequest.ActivityFeedListener getActivityPostsListener = new ActivityFeedRequest.ActivityFeedListener() {

        @Override
        public void onSucces() {
            // This must match the condition in onResume. If no social request was started,
            // socialLoaded would never become true, so the list is built directly instead.
            if (sessionid == null && parentpostid == null && socialfeedsActive) {
                activityLoaded = true;
                trySetupList();
            } else {
                setupList();
            }
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * Marks the social data as loaded and tries to build. A failure means no rebuild in this
     * round, even if the posts succeeded.
     */
    private ActivityFeedRequest.ActivityFeedListener getSocialPostsListener = new ActivityFeedRequest.ActivityFeedListener() {

        @Override
        public void onSucces() {
            socialLoaded = true;
            trySetupList();
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * For example, if posts finish first, activityLoaded is true and socialLoaded is false, so
     * nothing happens. When the social request then finishes, both flags are true and the list is
     * built once.
     */
    private void trySetupList() {
        if (activityLoaded && socialLoaded) {
            setupList();
        }
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the full row list on each call: the compose placeholder first if comments are on,
     * then the posts in scope, newest first by DATETIME(timestampcreated).
     */
    private void setupList() {
        ArrayList<Object> posts = new ArrayList<Object>();

        if (commentsActive) {
            // A bare Object, not a TCObject, which is how getView and onItemClick recognise the
            // compose row.
            posts.add(new Object());
        }

        if (parentpostid != null) {
            posts.addAll(DB.getListFromDb("posts", "parentpostid", parentpostid, "DATETIME(timestampcreated) DESC"));
        } else if (sessionid != null) {
            // Session posts that are not replies. A parentpostid counts as absent whether it holds
            // SQL NULL or the text 'null'.
            posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE sessionid == '%1$s' AND (parentpostid == 'null' OR parentpostid IS NULL) ORDER BY DATETIME(timestampcreated) DESC", escapeSql(sessionid))));
        } else {
            // With social feeds on, rows from every source are shown. With them off, only rows
            // whose source is 'activityfeed' are shown.
            if (socialfeedsActive) {
                posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE eventid == '%1$s' AND (sessionid == 'null' OR sessionid IS NULL) AND (parentpostid == 'null' OR parentpostid IS NULL) ORDER BY DATETIME(timestampcreated) DESC", escapeSql(eventid))));
            } else {
                posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE eventid == '%1$s' AND (sessionid == 'null' OR sessionid IS NULL) AND (parentpostid == 'null' OR parentpostid IS NULL) AND source== 'activityfeed' ORDER BY DATETIME(timestampcreated) DESC", escapeSql(eventid))));
            }
        }


        // On the first build, the header is added once, before the adapter is set. Later builds
        // only swap the items and notify the adapter.
        if (adapter == null) {
            if (headerview != null) {
                addHeaderView(headerview);
            }

            adapter = new ActivityAdapter(getContext(), posts);
            setAdapter(adapter);
        } else {
            adapter.setListItems(posts);
            adapter.notifyDataSetChanged();
        }

        if (listener != null) {
            listener.dataLoaded();
        }
    }

    /**
     * Renders the mixed row list. getCount and getItem read its own items list, not the list given
     * to ArrayAdapter, so replacing items through setListItems is enough to change what is shown.
     */
    private class ActivityAdapter extends ArrayAdapter<Object> {

        /**
         * A copy of the first list. setListItems later replaces it with the new list itself.
         */
        private ArrayList<Object> items = new ArrayList<Object>();
        private LayoutInflater li;

        private FastImageLoader fil;

        private SimpleDateFormat format;

        /**
         * The icons are tinted once here and shared by every row instead of being tinted again in
         * getView.
         */
        private Drawable likesDrawable;
        private Drawable likedDrawable;
        private Drawable commentsDrawable;
        private Drawable shareDrawable;

        /**
         * Grey versions, used for like and comment controls on posts whose source is not
         * activityfeed.
         */
        private Drawable greyLikesDrawable;
        private Drawable greyLikedDrawable;
        private Drawable greyCommentsDrawable;
        private Drawable notificationDrawable;
        private Drawable twitterDrawable;
        private Drawable facebookDrawable;
        private Drawable instagramDrawable;

        private int imageheight;
        private int imagewidth;

        public ActivityAdapter(Context context, List<Object> items) {
            super(context, 0, items);
            this.items.addAll(items);


            li = LayoutInflater.from(context);

            fil = new FastImageLoader(context);

            format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            likesDrawable = UI.getColorOverlay(context, R.drawable.likes, LO.getLo("actionImageOverlayColor"));
            likedDrawable = UI.getColorOverlay(context, R.drawable.liked, LO.getLo("actionImageOverlayColor"));
            commentsDrawable = UI.getColorOverlay(context, R.drawable.comments, LO.getLo("actionImageOverlayColor"));
            shareDrawable = UI.getColorOverlay(context, R.drawable.icon_share_big, LO.getLo("actionImageOverlayColor"));

            greyLikesDrawable = UI.getColorOverlay(context, R.drawable.likes_grey, Color.parseColor("#E6E6E6"));
            greyLikedDrawable = UI.getColorOverlay(context, R.drawable.liked_grey, Color.parseColor("#E6E6E6"));
            greyCommentsDrawable = UI.getColorOverlay(context, R.drawable.comments_grey, Color.parseColor("#E6E6E6"));
            // When the action overlay color is white, the source icons use it. Otherwise they use
            // the navbar color.
            if (LO.getLo("actionImageOverlayColor") == Color.WHITE) {
                notificationDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_message, LO.getLo("actionImageOverlayColor"));
            } else {
                notificationDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_message, LO.getLo("navbarColor"));
            }

            if (LO.getLo("actionImageOverlayColor") == Color.WHITE) {
                twitterDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_twitter, LO.getLo("actionImageOverlayColor"));
            } else {
                twitterDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_twitter, LO.getLo("navbarColor"));
            }

            if (LO.getLo("actionImageOverlayColor") == Color.WHITE) {
                facebookDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_facebook, LO.getLo("actionImageOverlayColor"));
            } else {
                facebookDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_facebook, LO.getLo("navbarColor"));
            }

            if (LO.getLo("actionImageOverlayColor") == Color.WHITE) {
                instagramDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_instagram, LO.getLo("actionImageOverlayColor"));
            } else {
                instagramDrawable = UI.getColorOverlay(context, R.drawable.icon_activity_instagram, LO.getLo("navbarColor"));
            }
            // Height in pixels passed to the image loader for picture posts, taken from 160 dp.
            imageheight = Converter.convertDpToPixel(160f, act);
            imagewidth = 0;
        }

        public void setListItems(ArrayList<Object> posts) {
            items = posts;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            if (item instanceof TCObject) {
                final TCObject post = (TCObject) item;

                convertView = li.inflate(R.layout.cell_feed, parent, false);

                ImageView imagetype = (ImageView) convertView.findViewById(R.id.imagetype);

                ImageView image = (ImageView) convertView.findViewById(R.id.image);

                TextView initial = (TextView) convertView.findViewById(R.id.initial);
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView time = (TextView) convertView.findViewById(R.id.time);
                TextView text = (TextView) convertView.findViewById(R.id.text);

                TextView likesTxt = (TextView) convertView.findViewById(R.id.likesTxt);
                ImageView likes = (ImageView) convertView.findViewById(R.id.likes);

                TextView commentsTxt = (TextView) convertView.findViewById(R.id.commentsTxt);
                ImageView comments = (ImageView) convertView.findViewById(R.id.comments);

                ImageView share = (ImageView) convertView.findViewById(R.id.share);

                // Hiding the like controls here is not undone later in this method, so likes stay
                // hidden for every row when they are disabled.
                if (!likesActive) {
                    likesTxt.setVisibility(View.GONE);
                    likes.setVisibility(View.GONE);
                }

                // Picks the source badge. An unknown source gets no badge.
                if (post.get("source").equals("activityfeed")) {
                    imagetype.setImageDrawable(notificationDrawable);
                } else if (post.get("source").equals("twitter")) {
                    imagetype.setImageDrawable(twitterDrawable);
                } else if (post.get("source").equals("facebook")) {
                    imagetype.setImageDrawable(facebookDrawable);
                } else if (post.get("source").equals("instagram")) {
                    imagetype.setImageDrawable(instagramDrawable);
                } else {
                    imagetype.setImageDrawable(null);
                }

                // In the replies view, the left column of each post row is hidden.
                if (parentpostid != null) {
                    convertView.findViewById(R.id.leftview).setVisibility(View.GONE);
                }

                if (post.get("type").equals("picture")) {
                    fil.DisplayImage(post.get("url"), image, imageheight, imagewidth);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }

                // The "null" default makes a missing key and the text "null" act the same, so
                // either one shows initials instead of an avatar.
                String imageurl = post.get("imageurl", "null");


                if (imageurl.equals("null")) {
                    icon.setVisibility(View.GONE);

                    // The initials come from the first name plus name, then the username, then the
                    // localized Anonymous label, upper-cased before Converter.getInitial. The name
                    // line below uses the same order.
                    if (!post.get("firstname", "null").equals("null")) {
                        initial.setText(Converter.getInitial(((post.get("firstname") + " " + post.get("name"))).toUpperCase(Locale.getDefault())));
                    } else if (!post.get("username", "null").equals("null")) {
                        initial.setText(Converter.getInitial(post.get("username").toUpperCase(Locale.getDefault())));
                    } else {
                        initial.setText(Converter.getInitial(Localization.getStringByName(act, "activityfeed_label_anonymous", R.string.Anonymous).toUpperCase(Locale.getDefault())));
                    }
                } else {
                    initial.setVisibility(View.GONE);

                    if (post.get("source").equals("facebook")) {
                        // Facebook avatar URLs are changed from http to https before loading.
                        imageurl = imageurl.replace("http://", "https://");
                    }

                    fil.DisplayImage(imageurl, icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
                }

                // If parsing fails, the exception is printed and the time text stays empty.
                String timestamp = "";
                try {
                    Date d = sdf.parse(post.get("timestampcreated"));
                    TimeZone.getDefault();

                    timestamp = Dateparser.getTimeAgo_DEPRECATED(d.getTime(), act);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!post.get("firstname", "null").equals("null")) {
                    name.setText(post.get("firstname") + " " + post.get("name"));
                } else if (!post.get("username", "null").equals("null")) {
                    name.setText(post.get("username"));
                } else {
                    name.setText(Localization.getStringByName(act, "activityfeed_label_anonymous", R.string.Anonymous));
                }
                time.setText(timestamp);

                text.setText(post.get("text"));


                // Posts from this feed get tinted action icons and the separator color. Social
                // posts get grey ones.
                if (post.get("source").equals("activityfeed")) {
                    likesTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
                    likes.setImageDrawable(post.get("liked", "0").equals("1") ? likedDrawable : likesDrawable);
                    commentsTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
                    comments.setImageDrawable(commentsDrawable);
                } else {
                    likesTxt.setTextColor(Color.parseColor("#E6E6E6"));
                    likes.setImageDrawable(post.get("liked", "0").equals("1") ? greyLikedDrawable : greyLikesDrawable);
                    commentsTxt.setTextColor(Color.parseColor("#E6E6E6"));
                    comments.setImageDrawable(greyCommentsDrawable);
                }

                // A missing count shows "0". The check below hides the controls only when the
                // stored value is the text "null".
                commentsTxt.setText(post.get("numberofcomments", "0"));
                likesTxt.setText(post.get("numberoflikes", "0"));
                share.setImageDrawable(shareDrawable);


                if (post.get("numberofcomments", "0").equals("null")) {
                    commentsTxt.setVisibility(View.GONE);
                    comments.setVisibility(View.GONE);
                } else {
                    commentsTxt.setVisibility(View.VISIBLE);
                    comments.setVisibility(View.VISIBLE);
                }

                // Turning comments off hides them whatever the count.
                if (!commentsActive) {
                    commentsTxt.setVisibility(View.GONE);
                    comments.setVisibility(View.GONE);
                }

                // Only activityfeed posts can be liked. For other sources the listener is null, so
                // tapping the like controls does nothing. Sharing is wired for every post.
                likesTxt.setOnClickListener(post.get("source").equals("activityfeed") ? new IconClickListener(post) : null);
                likes.setOnClickListener(post.get("source").equals("activityfeed") ? new IconClickListener(post) : null);
                share.setOnClickListener(new IconClickListener(post));


                // Replies, meaning rows whose parentpostid is set and not the text "null", show no
                // like, comment or share actions.
                if (post.has("parentpostid") && !post.get("parentpostid", "null").equals("null")) {
                    convertView.findViewById(R.id.actions).setVisibility(View.GONE);
                }

            } else if (item instanceof Object) {
                // The compose row. It gets four text lines in the replies view and shows the
                // logged-in attendee's avatar when that attendee row has an imageurl.
                convertView = li.inflate(R.layout.cell_feed_mind, parent, false);

                if (parentpostid != null) {
                    ((TextView) convertView.findViewById(R.id.text)).setLines(4);
                }

                ((TextView) convertView.findViewById(R.id.text)).setText(Localization.getStringByName(act, "activityfeed_action_comment", R.string.Comment));


                final ImageView icon = ((ImageView) convertView.findViewById(R.id.icon));
                if (UserModule.isLoggedIn(getContext())) {
                    TCObject attendee = DB.getFirstObject("attendees", "id", UserModule.getAttendeeId(getContext()));
                    if (attendee.has("imageurl")) {

                        icon.setVisibility(View.VISIBLE);

                        fil.DisplayImage(attendee.get("imageurl"), icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
                    }
                }

            }

            // The app font is applied to both kinds of row.
            UI.setFont((ViewGroup) convertView);

            return convertView;
        }
    }

    /**
     * One listener is created per control for each drawn row, and it holds that row's post. Every
     * tap first checks login; logged-out users are sent to login and nothing else happens.
     */
    private class IconClickListener implements View.OnClickListener {

        private TCObject tco;

        public IconClickListener(TCObject tco) {
            this.tco = tco;
        }

        @Override
        public void onClick(View view) {
            if(!UserModule.isLoggedIn(act)) {
                doLogin();

                return;
            }

            // The view id tells which control was tapped; ids other than these do nothing.
            switch (view.getId()) {
                case R.id.likes:
                case R.id.likesTxt:
                    like();
                    break;
                case R.id.share:
                    share();
                    break;
            }
        }

        /**
         * Toggles the current state: a liked value of "1" sends an unlike, and anything else sends
         * a like. A non-cancelable dialog blocks input until the request returns. On success the
         * like or unlike is tracked and onResume reloads the feed, which redraws the new count and
         * icon. On failure a toast is shown.
         */
        private void like() {
            dialog = new ProgressDialog(act);
            dialog.setMessage(Localization.getStringByName(act, "general_alert_message_loading", R.string.loading));
            dialog.setCancelable(false);
            dialog.show();

            final boolean isLike = !tco.get("liked", "0").equals("1");
            final String postid = tco.get("postid");
            final String eventid = tco.get("eventid");
            ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {
                @Override
                public void onSucces() {
                    if (isLike) {
                        MixpanelHandler.INSTANCE.trackAction("addlike", "activityfeedsettings", tco.get("id"));
                    } else {
                        MixpanelHandler.INSTANCE.trackAction("removelike", "activityfeedsettings", tco.get("id"));
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    onResume();
                }

                @Override
                public void onFail() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Toast.makeText(act, Localization.getStringByName(act, "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                }
            }, eventid, postid, isLike);
        }

        /**
         * Shares the post text. For picture posts it first copies the loader's file for the URL so
         * the image can go with it as a stream.
         */
        private void share() {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if(tco.get("type").equals("picture")) {
                String url = tco.get("url");

                // The copy goes to external storage under a folder named "Melvovio". The file name
                // is the URL's hashCode, so sharing the same URL again overwrites the same file.
                File folder = new File(Environment.getExternalStorageDirectory(), "Melvovio");
                folder.mkdirs();

                String filename = String.valueOf(url.hashCode());
                File newimage = new File(folder, filename);

                // The source is the loader's file for this URL. If no such file exists, opening it
                // throws and the share falls back to text only.
                File image = new File(new FastImageLoader(act).getPath(url));

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(image);
                    out = new FileOutputStream(newimage);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                    // The MIME type changes only after a successful copy. If the copy fails, the
                    // share is text/plain with no stream, and the user is told.
                    share.setType("image/*");
                    Uri fileUri;
                    if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                        fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", newimage);
                    } else {
                        fileUri = Uri.fromFile(newimage);
                    }
                    // setFlags replaces every earlier flag, so on this path the intent carries
                    // only the read-permission grant.
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    share.setType("text/plain");
                    share.removeExtra(Intent.EXTRA_STREAM);
                    Toast.makeText(act, Localization.getStringByName(act, "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                } finally {
                    // The streams were already closed in the try block; these calls close them on
                    // the failure path, and errors from a second close are ignored.
                    try { if (in != null) in.close(); } catch (Exception ignored) { }
                    try { if (out != null) out.close(); } catch (Exception ignored) { }
                }
            }

            // The text is added on every path, so a failed image copy still shares the words.
            share.putExtra(Intent.EXTRA_TEXT, tco.get("text"));
            act.startActivity(share);
            MixpanelHandler.INSTANCE.trackAction("share", "activityfeedsettings", tco.get("id"));
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object obj = parent.getItemAtPosition(position);

        if (obj instanceof TCObject) {
            TCObject tco = (TCObject) obj;

            if (tco.get("source").equals("activityfeed")) {
                Intent intent = new Intent();
                intent.putExtra("eventid", tco.get("eventid"));
                intent.putExtra("parentpostid", tco.get("postid"));

                Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL, Localization.getStringByName(act, "activityfeed_title_detail", R.string.detail));
            } else if (tco.get("source").equals("twitter")) {
                // Built from the post's username and postid, and opened in the Twitter app when it
                // is installed, otherwise by any handler for the URL.
                String url = "https://twitter.com/%1$s/status/%2$s";
                if (isPackageInstalled("com.twitter.android", act)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.twitter.android");
                    i.setData(Uri.parse(String.format(url, tco.get("username"), tco.get("postid"))));
                    act.startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);

                    i.setData(Uri.parse(String.format(url, tco.get("username"), tco.get("postid"))));
                    act.startActivity(i);
                }
            } else if (tco.get("source").equals("facebook")) {
                String url = "https://www.facebook.com/%1$s/posts/%2$s";
                // The postid is split at "_". For example, "123_456" opens page 123, post 456. A
                // postid with no underscore opens nothing.
                String[] ids = tco.get("postid").split("_");
                if (ids.length > 1) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(String.format(url, ids[0], ids[1])));
                    act.startActivity(i);
                }
            } else if (tco.get("source").equals("instagram")) {
                // Instagram posts open their stored url directly.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(tco.get("url")));
                act.startActivity(i);
            }
        } else if (obj instanceof Object) {

            // The add-post screen gets the current scope, so a new post goes to the same event,
            // session or parent as this list.
            if (UserModule.isLoggedIn(act)) {
                Intent intent = new Intent();
                intent.putExtra("eventid", eventid);
                intent.putExtra("sessionid", sessionid);
                intent.putExtra("parentpostid", parentpostid);
                intent.putExtra("adjustResize", true);

                Navigation.open(act, intent, Navigation.ACTIVITY_ADD_POST, "");
            } else {
                doLogin();
            }
        }

    }

    /**
     * Reports whether the package is installed by asking PackageManager for it and treating
     * NameNotFoundException as not installed.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the login screen for a result, with request code 0 and the homebutton and restart
     * extras set.
     */
    private void doLogin() {
        Intent intent = new Intent(act, Login.class);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        act.startActivityForResult(intent, 0);
    }

    /**
     * Called at the end of every setupList, including the first one during init.
     */
    public interface FeedListener {
        void dataLoaded();
    }
}
