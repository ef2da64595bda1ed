/*
 * Shows the splash screen, asks for location permission, starts the update service and decides
 * which screen comes next. Three pieces share state. A delay thread calls startNextActivity after
 * three seconds. A broadcast receiver for the package's ".update" action cancels that delay and
 * routes on the intent's extras. A main-thread handler starts the analytics session and hands off
 * to AppLauncherUtil. While the permission dialog is open, the receiver only records the intent,
 * and onRequestPermissionsResult replays it later. isEventLoading blocks startNextActivity while
 * an event image is shown or an update reports that an event is loading.
 */
package com.melvovio.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.westpac2017600000078.R;

public class Splash extends TCActivity {

    private final int REQUEST_PERMISSIONS = 244;
    /**
     * Set from the permission request until its result arrives; while set, the receiver stores the
     * update intent instead of navigating.
     */
    private boolean isRequestingPermissions;

    private Handler handler;
    private BroadcastReceiver updateListener;
    private boolean isEventLoading = false;
    /**
     * Set once an update broadcast has arrived; together with updateIntent it lets the permission
     * callback replay that broadcast.
     */
    private boolean updateFinished;
    private Intent updateIntent;

    public Splash() {
        super();

        // Only getData starts this thread, and only when the app record already has an apptypeid.
        // An update broadcast interrupts it, the catch block then returns without navigating, and
        // the receiver decides the next screen instead.
        delay = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                    Splash.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startNextActivity();
                        }
                    });
                } catch (InterruptedException e) {
                }
            }
        };

        // Created in the constructor, so it binds to the main thread's looper and handleMessage
        // runs there, where it may touch views. Each message, whatever its what, reads the app
        // record again and either opens the launcher or shows the unable view; exceptions are
        // printed and swallowed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    TCObject app = DB.getFirstObject("app", "id", App.id);
                    TCAnalytics.startSession(Splash.this, app.get("bundle", Splash.this.getPackageName()));

                    if (app.has("apptypeid")) {
                        AppLauncherUtil.open(Splash.this, Splash.this.getIntent());
                    } else {
                        // Without an apptypeid there is no app type to open, so the screen stays
                        // on the splash with the error view visible.
                        findViewById(R.id.unable).setVisibility(View.VISIBLE);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        updateListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored first, so that a broadcast arriving during the permission dialog can be
                // replayed later by onRequestPermissionsResult.
                updateIntent = intent;
                delay.interrupt();
                updateFinished = true;
                if (!isRequestingPermissions) {
                    boolean updatingEvent = intent.getBooleanExtra("updatingEvent", false);

                    // The presence of updatingEvent wins over every other extra: it only sets
                    // isEventLoading and does not navigate, and a true value makes later
                    // startNextActivity calls return early.
                    if (intent.hasExtra("updatingEvent")) {
                        isEventLoading = updatingEvent;
                    } else if (intent.getBooleanExtra("startnext", false)) {
                        startNextActivity();
                    } else {
                        // Fallback when neither updatingEvent nor startnext is given: open Login,
                        // passing the loginintent extra on as homebutton and isPincode unchanged,
                        // and finish the splash so Back does not return to it.
                        Intent loginintent = new Intent(Splash.this, Login.class);

                        loginintent.putExtra("homebutton", intent.getBooleanExtra("loginintent", false));
                        loginintent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));
                        startActivity(loginintent);
                        finish();
                    }
                }
            }
        };
    }

    Thread delay;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-picks the splash drawable so that rotation swaps between the tablet landscape and
        // portrait images.
        setCorrectSplash();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tablet images are used only when Check.useTabletSplash allows it; orientation is read from
     * the current resources, so landscape gives splash_tablet_landscape and anything else gives
     * the portrait image.
     */
    public void setCorrectSplash() {
        //Set default splash
        ImageView splashimg = (ImageView) findViewById(R.id.splash);

        //Set correct splash image
        //Check if we are on a tablet and/or if we have a specific tablet splash
        if (Check.useTabletSplash(getApplicationContext())) {
            //set the correct tablet splash
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splashimg.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                splashimg.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            splashimg.setImageResource(R.drawable.splash);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.v("FRD_BG","Splash.oncreate");
        // The layout is set before super.onCreate, and TCActivity's setContentView then looks for
        // a toolbar in it.
        setContentView(R.layout.splash);

        setCorrectSplash();

        // The base onCreate opens the database, which getData reads below, so it must run before
        // getData.
        super.onCreate(savedInstanceState);

        UI.setSplashLoadingBarColors(this);

        // Both permissions are requested together if either one is missing; the outcome is only
        // used to clear isRequestingPermissions.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new
                            String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS);
            isRequestingPermissions = true;
        }

        // Registered before getData starts UpdateService, so the service's broadcast can reach it;
        // onDestroy unregisters it.
        registerReceiver(updateListener, new IntentFilter(getPackageName() + ".update"));

        com.melvovio.tcanalytics.DB.setTapcreatorAppid(this, App.id);

        // When the activity was launched from a push notification, the payload is logged as a
        // /pushtapped/ page view.
        if (getIntent().hasExtra("payload"))
            TCAnalytics.log(this, "/pushtapped/" + getIntent().getStringExtra("payload"), "", null);

        try {
            //GCM
            GCMRegistrar.checkDevice(this); // Make sure the device has the proper dependencies.
            GCMRegistrar.checkManifest(this); // Make sure the manifest was properly set
            String regId = GCMRegistrar.getRegistrationId(this);
            // Registration is requested only when no id is stored yet; any failure in the device
            // or manifest checks is printed and skipped, so the splash still continues.
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        getData();

    }

    @Override
    protected void onDestroy() {
        if (this != null) {
            GCMRegistrar.onDestroy(this);
        }

        if (updateListener != null) {
            try {
                // Wrapped because unregistering a receiver that is not registered throws an
                // IllegalArgumentException.
                unregisterReceiver(updateListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Reads the app record and picks a start path. With an apptypeid, it refreshes in the
     * background when online and starts the three-second delay. Without one and online, it starts
     * UpdateService and waits for its broadcast. Offline without one, it shows the unable view.
     */
    private void getData() {
        TCObject app = DB.getFirstObject("app", "id", App.id);

        if (app.has("apptypeid")) {
            // Cached globally so that later screens know the app type without another database
            // read.
            App.typeid = app.get("apptypeid");
        }

        boolean checklogin = false;

        if (checklogin) {
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("homebutton", false);
            startActivity(intent);
            finish();
        } else if (app.has("apptypeid") && checklogin == false) {
            if (Check.isConnectedToInternet(getApplicationContext())) {
                Intent svc = new Intent(this, UpdateService.class);
                startService(svc);
            }
            // The delay runs even offline, so an app that is already known still opens after three
            // seconds with its stored data.
            delay.start();
        } else if (Check.isConnectedToInternet(getApplicationContext())) {
            Intent svc = new Intent(this, UpdateService.class);
            startService(svc);
        } else {
            findViewById(R.id.unable).setVisibility(View.VISIBLE);
        }
    }

    public void startNextActivity() {
        // Returns at once while an event is loading. With exactly one event and a
        // splashscreeniPhone5 image value, it shows that image on the splash view, sets
        // isEventLoading so that repeated calls are ignored, and messages the handler three
        // seconds later. Otherwise it messages the handler right away from a new thread.
        if (isEventLoading) return;
        TCObject eventappearance = DB.getFirstObject("eventappearance", "controlname", "splashscreeniPhone5");
        //checken of we NU iets kunnen tonen

        if (DB.getSize("events") == 1 && eventappearance.has("value") == true) {
            isEventLoading = true;
            // VUL IMAGEVIEW
            ImageView splashimg = (ImageView) findViewById(R.id.splash);
            FastImageLoader imageLoader = new FastImageLoader(this);
            imageLoader.DisplayImage(eventappearance.get("value"), splashimg);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(0);
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own request code is handled. If the update broadcast came while the
        // dialog was open, the stored intent is fed back into the receiver, so navigation goes on
        // as if the broadcast had just arrived.
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                isRequestingPermissions = false;
                if (updateFinished) {
                    updateListener.onReceive(this, updateIntent);
                }
            }
        }
    }
}
