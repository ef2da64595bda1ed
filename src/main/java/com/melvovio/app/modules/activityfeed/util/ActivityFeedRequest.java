package com.melvovio.app.modules.activityfeed.util;

import android.app.Activity;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server calls of the activity feed (first version). Every call runs on its own thread, stores
 * what the server returns in the local tables (posts, userscore) and then reports through the
 * listener on the UI thread. Answers are {"status":"200","data":...}; anything else is a failure.
 */
public class ActivityFeedRequest {

    private static final String GET_POSTS = "activityfeed/posts";
    private static final String GET_SOCIAL = "activityfeed/socialmedia";
    private static final String GET_LEADERBOARD = "activityfeed/leaderboard";
    private static final String ADD_POST = "activityfeed/post";
    private static final String LIKE = "activityfeed/like";

    public interface ActivityFeedListener {
        void onSucces();

        void onFail();
    }

    /**
     * Stores the event's top-level posts (sessionid and parentpostid null), the posts of a
     * session, or the replies to parentpostid into the posts table.
     */
    public static void getPosts(Activity act, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid) {
        List<NameValuePair> params = userParams(act, eventid);
        if (sessionid != null) params.add(new BasicNameValuePair("sessionid", sessionid));
        if (parentpostid != null) params.add(new BasicNameValuePair("parentpostid", parentpostid));
        new RequestThread(act, listener, GET_POSTS, params, "posts").start();
    }

    /**
     * Stores the event's twitter, facebook and instagram posts into the posts table.
     */
    public static void getSocialMedia(Activity act, ActivityFeedListener listener, String eventid) {
        new RequestThread(act, listener, GET_SOCIAL, userParams(act, eventid), "posts").start();
    }

    /**
     * Replaces the userscore table with the event's scores.
     */
    public static void getLeaderboard(Activity act, ActivityFeedListener listener, String eventid) {
        new RequestThread(act, listener, GET_LEADERBOARD, userParams(act, eventid), "userscore").start();
    }

    /**
     * like is the state to set: true likes the post, false removes the like.
     */
    public static void like(Activity act, ActivityFeedListener listener, String eventid, String postid, boolean like) {
        List<NameValuePair> params = userParams(act, eventid);
        params.add(new BasicNameValuePair("postid", postid));
        params.add(new BasicNameValuePair("like", like ? "1" : "0"));
        new RequestThread(act, listener, LIKE, params, null).start();
    }

    /**
     * Multipart post of the text; the image is sent as part "image" only when the file exists.
     * sessionid and parentpostid may be null (a post of the event, or a top-level post).
     */
    public static void addPost(final Activity act, final ActivityFeedListener listener, String eventid, String sessionid, String parentpostid, String text, final File image) {
        final List<NameValuePair> params = userParams(act, eventid);
        if (sessionid != null) params.add(new BasicNameValuePair("sessionid", sessionid));
        if (parentpostid != null) params.add(new BasicNameValuePair("parentpostid", parentpostid));
        params.add(new BasicNameValuePair("text", text));

        new Thread() {
            @Override
            public void run() {
                String response = null;
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    MultipartEntity entity = new MultipartEntity();
                    for (NameValuePair pair : params) {
                        entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName("UTF-8")));
                    }
                    if (image != null && image.exists()) {
                        entity.addPart("image", new FileBody(image));
                    }
                    HttpPost post = new HttpPost(Internet.getBaseUrl(act) + ADD_POST);
                    post.setEntity(entity);
                    HttpResponse httpResponse = client.execute(post);
                    response = EntityUtils.toString(httpResponse.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
                report(act, listener, isOk(response) != null);
            }
        }.start();
    }

    private static List<NameValuePair> userParams(Activity act, String eventid) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventid));
        // liked is per user, so the server must know who asks.
        if (UserModule.isLoggedIn(act)) {
            params.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));
            params.add(new BasicNameValuePair("attendeeid", UserModule.getAttendeeId(act)));
        }
        return params;
    }

    /**
     * The parsed answer when its status is 200, else null.
     */
    private static JSONObject isOk(String response) {
        if (StringUtil.isNullOREmpty(response)) return null;
        try {
            JSONObject json = new JSONObject(response);
            return "200".equals(json.optString("status")) ? json : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void report(Activity act, final ActivityFeedListener listener, final boolean ok) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ok) listener.onSucces();
                else listener.onFail();
            }
        });
    }

    /**
     * Posts the form; on success stores the data array into table (when not null).
     */
    private static class RequestThread extends Thread {
        private Activity act;
        private ActivityFeedListener listener;
        private String path;
        private List<NameValuePair> params;
        private String table;

        RequestThread(Activity act, ActivityFeedListener listener, String path, List<NameValuePair> params, String table) {
            this.act = act;
            this.listener = listener;
            this.path = path;
            this.params = params;
            this.table = table;
        }

        @Override
        public void run() {
            JSONObject json = isOk(Internet.request(path, params, act));
            boolean ok = json != null;
            if (ok && table != null) {
                JSONArray data = json.optJSONArray("data");
                if (data == null) data = new JSONArray();
                if (table.equals("posts")) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject post = data.optJSONObject(i);
                        if (post != null) Parser.activityPostJSONToDB(post);
                    }
                } else {
                    // Scores of earlier loads (or other events) are dropped, so the board shows
                    // only this answer.
                    DB.remove(table, null, null);
                    Parser.parseAndStore(table, data);
                }
            }
            report(act, listener, ok);
        }
    }
}
