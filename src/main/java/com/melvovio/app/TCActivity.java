/*
 * Base activity for the app's screens: it sets a toolbar as the action bar, locks phones to
 * portrait, opens the database and builds a PubNub client for the current event. On resume it
 * resyncs app and event data with the server in a background thread, at most once every five
 * minutes. Subclasses can read DB only after super.onCreate has run, and onDestroy tears the
 * PubNub client down.
 */
package com.melvovio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.pubnub.TCSubscribeCallback;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TCActivity extends AppCompatActivity {
    /**
     * Time of the last sync in milliseconds; 0 means no resume has been seen yet.
     */
    long prevSync = 0;
    public PubNub pubNub = null;
    /**
     * Event id that the current client was built for; a different id forces a new client.
     */
    private String pubNubEventId = "";

    @Override
    public void setContentView(int layoutResID) {
        // If the layout has a toolbar, it becomes the support action bar; any Throwable from that
        // call is ignored, and the screen then keeps its layout without an action bar.
        super.setContentView(layoutResID);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable ignore) {
            }
        }
    }

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings the correct orientation fort tablet and not for tablet
        App.tablet = getResources().getBoolean(R.bool.tablet);
        // Tablets follow the sensor, while phones are held in portrait.
        if (App.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Opened here so that every subclass can query DB after super.onCreate.
        DB.openDataBase(this);

        String eventid = Event.getInstance().getId();
        // A null event id also differs from the stored one, so the client is cleared in that case
        // too.
        if (!pubNubEventId.equals(eventid)) {
            pubNub = null;
        }


        if (pubNub == null) {
            TCObject messagingSettings = DB.getFirstObject("messagingsettings", "eventid", eventid);
            PNConfiguration pnConfiguration = new PNConfiguration();


            // Keys are set only when both exist for the event; otherwise the client is built
            // without them.
            if (messagingSettings.has("pubnubsubscribekey") && messagingSettings.has("pubnubpublishkey")) {
                pnConfiguration.setSubscribeKey(messagingSettings.get("pubnubsubscribekey"));
                pnConfiguration.setPublishKey(messagingSettings.get("pubnubpublishkey"));
            }
            // The PubNub address: the system property pubnub_url, else the string pubnub_url.
            String pubNubUrl = System.getProperty("pubnub_url", getString(R.string.pubnub_url));
            pnConfiguration.setSecure(pubNubUrl.startsWith("https:"));
            pnConfiguration.setOrigin(pubNubUrl.replaceFirst("^https?://", ""));
            Context c = getApplicationContext();
            if (c != null) {
                // The device id becomes the PubNub uuid, and its MD5 becomes the auth key.
                String uuid = User.getDeviceId(getApplicationContext());
                pnConfiguration.setUuid(uuid);
                pnConfiguration.setAuthKey(Converter.md5(uuid));
            }
            pubNub = new PubNub(pnConfiguration);
            pubNub.addListener(new TCSubscribeCallback(getApplicationContext()));
            pubNubEventId = eventid;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.tablet = getResources().getBoolean(R.bool.tablet);
        long now = System.currentTimeMillis();
        long interval = 1000 * 60 * 5;
        // On the first resume, prevSync is pushed five minutes ahead, so now - prevSync is minus
        // five minutes and no sync runs. A first resume at 0 min therefore allows a sync only on a
        // resume after 10 min, and after that on any resume more than 5 min after the last sync.
        if (prevSync == 0) prevSync = now + interval;

        if (now - prevSync > interval) {
            prevSync = now;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Seconds since the epoch, cast to int, sent as currenttimestamp and folded
                    // into the login hash.
                    String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
                    String eventid = Event.getInstance().getId();
                    List<NameValuePair> postparams = new ArrayList<NameValuePair>();
                    postparams.add(new BasicNameValuePair("appid", App.id));
                    postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
                    postparams.add(new BasicNameValuePair("lang", User.getLanguage(TCActivity.this, eventid)));
                    postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
                    BasicNameValuePair bnvpTime = new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp"));
                    postparams.add(bnvpTime);

                    SharedPreferences pref = UserModule.getAppUserModulePreferences(TCActivity.this);
                    if (pref != null) {
                        boolean stayLogged = pref.getBoolean("stayloggedin", false);
                        if (stayLogged) {
                            // For users who stay logged in, the password itself is not sent:
                            // passhash = md5(password + salt), then hash = md5(login + curtime +
                            // passhash + salt), so the hash changes every second.
                            String salt = "SALT_PLACEHOLDER";
                            String login = pref.getString("login", "");
                            String password = pref.getString("password", "");
                            String passhash = Converter.md5(password + salt);
                            String hash = Converter.md5(login + curtime + passhash + salt);
                            postparams.add(new BasicNameValuePair("login", login));
                            postparams.add(new BasicNameValuePair("hash", hash));
                        }
                    }

                    String packageName = getPackageName();
                    // Demo builds ask the server for pre-event status.
                    if (packageName != null && packageName.contains(".demoapp")) {
                        postparams.add(new BasicNameValuePair("status", "pre-event"));
                    }

                    AppParser parser = new AppParser(TCActivity.this);
                    // getApp is parsed first because it can update the app timestamp that the
                    // event request then reads.
                    parser.parseGetApp(Internet.requestInputstream("getApp", postparams, TCActivity.this, true), true);

                    if (Event.getInstance().getId() != null) {
                        //Get the event as well
                        postparams.add(new BasicNameValuePair("eventid", eventid));
                        // The app timestamp pair is replaced in place with the value now stored,
                        // and the event's own timestamp is appended, so the getEvent request
                        // carries both timestamp pairs in that order.
                        postparams.set(postparams.indexOf(bnvpTime), new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp")));
                        postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));
                        parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, TCActivity.this, false), eventid, false);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        if (pubNub != null) {
            pubNub.destroy();
            pubNub = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as Back unless the intent marks a child activity; either way the item
                // goes on to the superclass.
                if (!getIntent().hasExtra("isChildActivity")) {
                    onBackPressed();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
