/*
 * Sends profile changes and push-notification switches to the backend, each on its own background
 * Thread so the calling Activity is not blocked. update first writes the edited fields to the
 * local registrant row. It then posts them as a UTF-8 multipart form, adding a login hash when
 * user-module preferences exist and the picture when its file exists. enablePush and disablePush
 * send form pairs through Internet.request and count any non-empty reply as success. Every
 * listener callback is posted with runOnUiThread, so the Activity passed in must stay usable until
 * the thread ends; updateMetavalues takes no listener and reports nothing back.
 */
package com.melvovio.app.modules.profile.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.GCMIntentService;
import com.melvovio.westpac2017600000078.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileRequest {

    private static final String IMAGE_UPLOAD = "app_%1$s/event_%2$s/user_%3$s/";

    /**
     * Appended directly to Internet.getBaseUrl(act) with no separator, so a base ending in "/"
     * yields ".../profile/update".
     */
    private static final String UPDATE_USER = "profile/update";

    // StringBody(String) alone sends US-ASCII, which turns accented letters into "?".
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Callback pair for the thread-backed requests; whichever method is invoked runs on the UI
     * thread, so implementations may touch views directly.
     */
    public interface ProfileRequestListener {
		public void onComplete();

		public void onError();
	}

    /**
     * Returns at once; all work, including the database write, happens on the started
     * UpdateThread.
     */
    public static void update (ProfileRequestListener listener, Activity act, String registrantid, String eventid, String firstname, String name, String company, String function, String email, String phonenr, String description, String country, String imageurl, File file) {
        new UpdateThread(listener, act, registrantid, eventid, firstname, name, company, function, email, phonenr, description, country, imageurl, file).start();
    }

    /**
     * Holds a snapshot of the arguments so run() can use them off the caller's thread; the fields
     * are set once in the constructor and only read afterwards.
     */
    private static class UpdateThread extends Thread {

        private ProfileRequestListener listener;
        private Activity act;
        private String registrantid;
        private String eventid;
        private String firstname;
        private String name;
        private String company;
        private String function;
        private String email;
        private String phonenr;
        private String description;
        private String country;
        private String imageurl;
        private File file;

        public UpdateThread(ProfileRequestListener listener, Activity act, String registrantid, String eventid, String firstname, String name, String company, String function, String email, String phonenr, String description, String country, String imageurl, File file) {
            this.listener = listener;
            this.act = act;
            this.registrantid = registrantid;
            this.eventid = eventid;
            this.firstname = firstname;
            this.name = name;
            this.company = company;
            this.function = function;
            this.email =email;
            this.phonenr = phonenr;
            this.description = description;
            this.country = country;
            this.imageurl = imageurl;
            this.file = file;
        }

        @Override
        public void run() {
            super.run();

            try {
                // write first to db
                ContentValues cv = new ContentValues();
                cv.put("firstname", firstname);
                cv.put("name", name);
                cv.put("company", company);
                cv.put("function", function);
                cv.put("email", email);
                cv.put("phonenr", phonenr);
                cv.put("description", description);
                cv.put("country", country);
                cv.put("imageurl", imageurl);
                // The id is joined into the WHERE clause as a quoted literal, e.g. registrantid 42
                // gives id = '42'. This local write runs before the network call, so the row keeps
                // the new values even when the server later rejects them or the request fails.
                DB.update("registrant", cv, "id = '" + registrantid + "'");

                // report to server
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("registrantid", new StringBody(registrantid, UTF_8));
                entity.addPart("eventid", new StringBody(eventid, UTF_8));

                entity.addPart("firstname", new StringBody(firstname, UTF_8));
                entity.addPart("name", new StringBody(name, UTF_8));
                entity.addPart("company", new StringBody(company, UTF_8));
                entity.addPart("function", new StringBody(function, UTF_8));
                entity.addPart("email", new StringBody(email, UTF_8));
                entity.addPart("phonenr", new StringBody(phonenr, UTF_8));
                entity.addPart("description", new StringBody(description, UTF_8));
                entity.addPart("country", new StringBody(country, UTF_8));
                entity.addPart("imageurl", new StringBody(imageurl, UTF_8));

                entity.addPart("userid", new StringBody(UserModule.getUserId(act), UTF_8));

                SharedPreferences pref = UserModule.getAppUserModulePreferences(act);
                // Authentication parts are added only when the user-module preferences exist;
                // otherwise the form goes out without login, hash or timestamp.
                if (pref != null) {
                    final String salt = "YOUR_HASH_SALT";
                    String login = pref.getString("login", "");
                    String password = pref.getString("password", "");
                    // The password itself is not sent: it is salted and hashed, and that digest is
                    // hashed again together with the login and the current time.
                    String passhash = Converter.md5(password + salt);
                    // Seconds since the epoch as text, e.g. 1234567890123 ms becomes "1234567890";
                    // the same string goes into the hash and into currenttimestamp, so both must
                    // come from this one value.
                    String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
                    String hash = Converter.md5(login + curtime + passhash + salt);

                    entity.addPart("login", new StringBody(login, UTF_8));
                    entity.addPart("hash", new StringBody(hash, UTF_8));
                    entity.addPart("currenttimestamp", new StringBody(curtime, UTF_8));

                }

                // The picture part is optional; a missing file leaves profilepicture out rather
                // than failing the request.
                if (file.exists()) {
                    entity.addPart("profilepicture", new FileBody(file));
                }

                HttpPost post = new HttpPost(Internet.getBaseUrl(act) + UPDATE_USER);
                post.setEntity(entity);

                HttpClient client = new DefaultHttpClient();
                String response;
                // The connection manager is shut down in finally so the client's connections are
                // released whether execute succeeds or throws; the body is read into a string
                // first because the entity stream cannot be read after shutdown.
                try {
                    HttpResponse httpResponse = client.execute(post);
                    response = EntityUtils.toString(httpResponse.getEntity());
                } finally {
                    client.getConnectionManager().shutdown();
                }

                // A null or empty body counts as failure without attempting JSON parsing.
                if (StringUtil.isNullOREmpty(response)) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                } else {
                    // Malformed JSON throws here and is caught below, which also reports onError.
                    JSONObject responseObject = new JSONObject(response);

                    // Success needs both keys: optString turns a numeric status 200 into "200" and
                    // a missing key into "", so {"status":200,"data":"ok"} completes while a body
                    // with data "error" or without data reports an error.
                    if ("200".equals(responseObject.optString("status", "")) && "ok".equals(responseObject.optString("data", ""))) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onComplete();
                            }
                        });
                    } else {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError();
                            }
                        });
                    }
                }

            } catch (Exception e) {
                // Any failure after start, whether in the database write, the HTTP call or JSON
                // parsing, ends here and becomes a single onError on the UI thread.
                e.printStackTrace();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            }
        }
    }

    public static void enablePush(ProfileRequestListener listener, Activity act) {
        new EnablePushThread(listener, act).start();
    }

    private static class EnablePushThread extends Thread {

        private ProfileRequestListener listener;
        private Activity act;

        public EnablePushThread(ProfileRequestListener listener, Activity act) {
            this.act = act;
            this.listener = listener;
        }

        public void run() {
            super.run();

            final String PRIVATE_KEY = "YOUR_PUSH_KEY";
            final String environment = "melvovio_demo";

            List<NameValuePair> nvPairs = new ArrayList<>();
            // The key sent is an MD5 of the push key concatenated with App.id, so the digest
            // depends on the app id and the raw key is not transmitted.
            nvPairs.add(new BasicNameValuePair("key", Converter.md5(PRIVATE_KEY + App.id)));
            // Pairs the registration id held by GCMIntentService with this device's id in one
            // request.
            nvPairs.add(new BasicNameValuePair("phoneid", GCMIntentService.getRegid(act)));
            nvPairs.add(new BasicNameValuePair("appid", App.id));
            nvPairs.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
            nvPairs.add(new BasicNameValuePair("environment", environment));

            // Internet.request runs synchronously on this background thread; its result is only
            // checked for emptiness, so any non-empty reply, even an error body, triggers
            // onComplete.
            final String response = Internet.request("activatePushAndroid", nvPairs, act);

            // The emptiness check happens inside the UI runnable, which is why response is
            // declared final.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil.isNullOREmpty(response)) {
                        listener.onError();
                        return;
                    }
                    listener.onComplete();
                }
            });
        }
    }

    public static void disablePush(ProfileRequestListener listener, Activity act) {
        new DisablePushThread(listener, act).start();
    }

    /**
     * Internetcall to disable the push functionality.
     */
    private static class DisablePushThread extends Thread {

        private Activity act;
        private ProfileRequestListener listener;

        public DisablePushThread(ProfileRequestListener listener, Activity act) {
            this.act = act;
            this.listener = listener;
        }

        public void run() {
            super.run();

            final String environment = "melvovio_demo";

            List<NameValuePair> nvPairs = new ArrayList<>();
            nvPairs.add(new BasicNameValuePair("appid", App.id));
            nvPairs.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
            nvPairs.add(new BasicNameValuePair("environment", environment));
            // Unlike enablePush, no hashed key or registration id is sent, and the platform is
            // named explicitly with os=android.
            nvPairs.add(new BasicNameValuePair("os", "android"));

            final String response = Internet.request("disablePush", nvPairs, act);
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil.isNullOREmpty(response)) {
                        listener.onError();
                        return;
                    }
                    listener.onComplete();
                }
            });
        }
    }

    /**
     * Fire-and-forget: no listener is taken, so callers get no signal of success or failure.
     */
    public static void updateMetavalues(Context context, JSONArray metavalues) {
        new UpdateMetavaluesThread(context, metavalues).start();
    }

    private static class UpdateMetavaluesThread extends Thread {

        private Context context;
        private JSONArray metavalues;

        public UpdateMetavaluesThread(Context context, JSONArray metavalues) {
            this.context = context;
            this.metavalues = metavalues;
        }

        @Override
        public void run() {
            super.run();

            List<NameValuePair> nvPairs = new ArrayList<>();
            nvPairs.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
            // The whole array goes as a single form value holding its JSON text.
            nvPairs.add(new BasicNameValuePair("metavalues", metavalues.toString()));

            String response = Internet.request("updateMetavalues", nvPairs, context);
            String str = "" + response;
        }

    }
}
