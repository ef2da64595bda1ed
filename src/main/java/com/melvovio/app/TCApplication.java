/*
 * Sets up the process at start. It keeps the first Application instance as a static singleton,
 * applies the stored language, initialises Realm, the Calligraphy font attribute, the
 * error-to-message mapping and the instant-message subscription, and clears per-session ad flags.
 * Activities report resume and pause through static methods, which track the visible activity that
 * incoming instant messages are shown on. Those messages come from PubnubHandler and appear as a
 * crouton on the top dialog when it is a BaseDialogView, else on the activity with a vibration.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.telratix.loopdmodules.error2message.Error2Message;
import com.telratix.loopdmodules.error2message.ErrorConfig;
import com.telratix.loopdmodules.model.InstantMessage;
import com.telratix.loopdmodules.util.GeneralUtil;
import com.telratix.loopdmodules.util.TelratixErrorAdapter;
import com.telratix.loopdmodules.util.PubnubHandler;
import com.melvovio.app.modules.telratix.base.view.BaseDialogView;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Usage: Just initialize and use the public static {@link #getInstance()} to get singleton app instance
 */
public class TCApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null if it is called before that.
     */
    private static TCApplication mApplication;
    private static boolean sIsActivityVisible;
    /**
     * Holds an activity only between activityResumed and activityPaused, so a paused activity is
     * never used to show messages.
     */
    private static BaseActivity sCurrentActivity;

    public static synchronized TCApplication getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        if (mApplication == null) {
            mApplication = this;
        }

        super.onCreate();
        // The language is applied before the modules start, so resources loaded later use the
        // stored locale.
        updatelanguage(this, null);
        initTelratixModules();
        resetAdViews();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes
        // outside the main dex can load during startup.
        MultiDex.install(this);
    }

    private void resetAdViews() {
        // Every row of the ad table gets logged_this_session = "0", so each process start counts
        // as a new session for ad logging.
        ContentValues cv = new ContentValues();
        cv.put("logged_this_session", "0");
        Context c = getApplicationContext();
        if (c != null) {
            DB.openDataBase(c);
            DB.update("ad", cv);
        }
    }

    public static void updatelanguage(Context context, String eventid) {
        SharedPreferences pref = context.getSharedPreferences("melvovio" + App.id, 0);
        Configuration config = context.getResources().getConfiguration();

        // Nothing changes when no language is stored under language in the "melvovio" + App.id
        // preferences.
        String lang = pref.getString("language", "");

        Log.v("FRD_LNG_TCA", "Lang: " + lang);

        if (!lang.equals("")) {
            String conflang;
            String cl1 = Locale.getDefault().toString();
            // Conflang is the device locale in hyphen form when User.langcodes knows it with
            // either separator, so en_US becomes en-US. Otherwise it is the bare language code,
            // such as en, which has no underscore, so the split leaves it unchanged.
            if (User.langcodes.containsKey(cl1) || User.langcodes.containsKey(cl1.replace("_", "-"))) {
                conflang = cl1.replace("_", "-");
            } else {
                conflang = Locale.getDefault().getLanguage().split("_")[0];
            }

            Log.v("FRD_LNG_TCA", "Locale Default: " + Locale.getDefault().toString());
            Log.v("FRD_LNG_TCA", "Conflang: " + conflang);

            // Only a stored language that differs from conflang changes the locale. zh_CN and
            // zh_TW map to the simplified and traditional Chinese locales, and any other code
            // becomes a plain language locale.
            if (!lang.equals(conflang)) {
                Locale locale;
                if (lang.equals("zh_CN")) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else if (lang.equals("zh_TW")) {
                    locale = Locale.TRADITIONAL_CHINESE;
                } else {
                    locale = new Locale(lang);
                }

                Log.v("FRD_LNG_TCA", "Locale set by updateLanguae: " + locale.toString());
                config.locale = locale;
                // Also set as the JVM default, so later Locale.getDefault calls return the chosen
                // locale.
                Locale.setDefault(locale);

                //Apply both to context and system-wide resources
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                config = Resources.getSystem().getConfiguration();
                config.locale = locale;
                Resources.getSystem().updateConfiguration(config, Resources.getSystem().getDisplayMetrics());
            }
        }
    }

    private void initTelratixModules() {
        // Runs these setups in this order, once, from onCreate.
        initRealm();
        initTimber();
        initCalligraphy();
        initErrorMessageConverter();
        subscribeInstantMessage();
    }

    private void initRealm() {
        Realm.init(this);
    }

    private void initTimber() {
    }

    private void initCalligraphy() {
        // Fonts are then taken from the fontPath attribute in layouts and styles.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private void initErrorMessageConverter() {
        // Server errors are matched by message text or by numeric code to string resources;
        // anything unmatched gets the unknown-error text.
        ErrorConfig config = new ErrorConfig.Builder(this, new TelratixErrorAdapter())
                .defaultError(com.telratix.loopdmodules.R.string.message_unknown_error)
                .handleError("No address associated with hostname", com.telratix.loopdmodules.R.string.message_no_internet_connection)
                .handleError("username or email is required", com.telratix.loopdmodules.R.string.message_email_is_required)
                .handleError(101, com.telratix.loopdmodules.R.string.message_account_not_exist)
                .handleError(102, com.telratix.loopdmodules.R.string.message_wrong_password)
                .handleError("Badge not found.", com.telratix.loopdmodules.R.string.message_no_data_found)
                .handleError(702, com.telratix.loopdmodules.R.string.message_email_has_already_been_registrered)
                .handleError(703, com.telratix.loopdmodules.R.string.message_email_is_not_in_the_attendee_list)
                .handleError(801, com.telratix.loopdmodules.R.string.message_this_badge_is_already_synced_to_other_attendee)
                .handleError(802, com.telratix.loopdmodules.R.string.message_attendee_is_already_synced_to_other_badge)
                .handleError(803, com.telratix.loopdmodules.R.string.message_this_badge_has_been_already_synced_to_this_attendee)
                .handleError(804, com.telratix.loopdmodules.R.string.message_badge_has_not_been_synced)
                .handleError(805, com.telratix.loopdmodules.R.string.message_badge_has_not_been_synced_to_specified_attendee)
                .handleError(806, com.telratix.loopdmodules.R.string.message_cannot_release_this_badge)
                .handleError(901, com.telratix.loopdmodules.R.string.message_badge_is_not_active_for_this_event)
                .handleError(903, com.telratix.loopdmodules.R.string.message_link_to_badge_is_not_active_for_this_event)
                .handleError(904, com.telratix.loopdmodules.R.string.message_you_have_no_active_badge)
                .handleError(1002, com.telratix.loopdmodules.R.string.message_relationship_already_exists)
                .build();
        Error2Message.INSTANCE.init(config);
    }

    public static boolean isActivityVisible() {
        return sIsActivityVisible;
    }

    /**
     * Takes a BaseActivity; the flag and activity stored here decide whether an instant message is
     * shown and where.
     */
    public static void activityResumed(BaseActivity activity) {
        sIsActivityVisible = true;
        sCurrentActivity = activity;
    }

    public static void activityPaused() {
        sIsActivityVisible = false;
        sCurrentActivity = null;
    }

    private static void subscribeInstantMessage() {

        // The subscription runs on the computation scheduler and delivers on the main thread, so
        // call may touch views. Messages that arrive while no activity is resumed are dropped.
        PubnubHandler.INSTANCE.getNetworkingMessageSubject()
                .asObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<InstantMessage>() {
                    @Override
                    public void call(InstantMessage instantMessage) {
                        if (sIsActivityVisible && sCurrentActivity != null) {
                            DialogFragment dialogFragment = getShowingDialogFragment();
                            if (dialogFragment instanceof BaseDialogView) {
                                showCroutonOnDialogFragment(dialogFragment, instantMessage.getText());
                            } else {
                                GeneralUtil.INSTANCE.showCrouton(sCurrentActivity, instantMessage.getText(), null, null);
                                GeneralUtil.INSTANCE.vibrate(sCurrentActivity, 200);
                            }
                        }
                    }
                });
    }

    private static DialogFragment getShowingDialogFragment() {
        // Returns the last DialogFragment in the fragment manager's list, or null when there is
        // none or the list itself is null.
        DialogFragment dialogFragment = null;
        List<Fragment> fragments = sCurrentActivity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    dialogFragment = (DialogFragment) fragment;
                }
            }
        }
        return dialogFragment;
    }

    private static void showCroutonOnDialogFragment(DialogFragment dialogFragment, String message) {
        // Checks the type again so the cast cannot fail if another kind of dialog is passed in.
        if (dialogFragment instanceof BaseDialogView) {
            ((BaseDialogView) dialogFragment).showCroutonWithVibrate(message, null);
        }
    }
}
