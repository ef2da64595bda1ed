/*
 * Chooses and starts the screen that follows app startup, using the events, app and launchers rows
 * of the local database. open sends an app with one or no event straight to openEvent; otherwise
 * it builds a launcher or event-list intent itself. openEvent first lets openDataCaptureIfNeeded
 * show a form, and builds the launcher intent through getEventLauncherIntent only when no form
 * opened. In both paths the next screen starts only when the app row has apptypeid, and the
 * calling activity is finished after it starts.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.modules.wizard.WizardActivity;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

public class AppLauncherUtil {

	public static void open(Activity act, Intent caller) {
        //If only one event open it, otherwise open event list.
        if(DB.getSize("events") == 1 || DB.getSize("events") == 0) {
            openEvent(act, caller, DB.getFirstObject("events").get("id"));
        } else {
            TCObject app = DB.getFirstObject("app");
            // Without apptypeid nothing is started or finished, so the caller stays on screen.
            if(app.has("apptypeid")) {
                App.typeid = app.get("apptypeid");

                Intent i;
                // With an eventid extra the user goes to that event's launcher, chosen by the
                // app's launcherview value; without it the user goes to the event list.
                if(caller.hasExtra("eventid")) {
                    String launchtype = app.get("launcherview", "");
                    i = getEventLauncherIntent(act, launchtype, caller.getStringExtra("eventid"));
                    i.putExtra("type", "eventid");
                    i.putExtra("typeid", caller.getStringExtra("eventid"));
                }else {
                    i = new Intent(act, EventsLauncher.class);
                }

                // Extras are copied only when the caller has them, so absent keys stay absent on
                // the new intent.
                if(caller.hasExtra("eventid"))
                    i.putExtra("eventid", caller.getStringExtra("eventid"));
                if(caller.hasExtra("linktomodule"))
                    i.putExtra("linktomodule", caller.getStringExtra("linktomodule"));
                if(caller.hasExtra("notification"))
                    i.putExtra("notification", caller.getStringExtra("notification"));

                // With several events the launcher shows an up button and, for a chosen event,
                // that event's name as its title.
                if(DB.getSize("events") > 1) {
                    i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);
                    if(caller.hasExtra("eventid"))
                        i.putExtra("title", DB.getFirstObject("events", "id", caller.getStringExtra("eventid")).get("name"));
                }

                act.startActivity(i);
                // Finishing the caller keeps it off the back stack, so back from the new screen
                // does not return to it.
                act.finish();
            }
        }
	}


	public static Intent getEventLauncherIntent(Activity act, String launchtype, String eventid) {
		Intent i;
		// A launcher row with moduletypeid 76 and a "first" preference still true sends the user
		// to WizardActivity, whatever launchtype says. True is the default when the preference was
		// never written.
		if(DB.getSize("launchers", "moduletypeid", "76") > 0 && act.getSharedPreferences("first", Activity.MODE_PRIVATE).getBoolean("first", true)) {				
			i = new Intent(act, WizardActivity.class);
		}else {
			// Checks run in order, so "web" and "tile" win even on a tablet, while App.tablet
			// overrides "list" and the default. For example, launchtype "list" with App.tablet
			// true gives LauncherDrawer.
			if(launchtype.equals("web")) {				
				i = new Intent(act, WebLauncher.class);
			}else if(launchtype.equals("tile")) {				
				i = new Intent(act, TileLauncher.class);
			}else if(launchtype.equals("slidein") || App.tablet) {				
				i = new Intent(act, LauncherDrawer.class);
			}else if(launchtype.equals("list")) {							
				i = new Intent(act, LauncherList.class);
			}else {				
				i = new Intent(act, Launcher.class);
			}
		}

		// Every returned intent carries the eventid, the wizard one included.
		i.putExtra("eventid", eventid);
		return i;
	}

	public static boolean hasMessagingModule(String eventid) {	
		// True when at least one launcher row with moduletypeid 101 belongs to the event.
		if(DB.getSize("launchers", "moduletypeid = \"101\" AND eventid", eventid) > 0) {
			return true;
		}

		return false;
	}

    public static boolean hasModule(String eventId, String modId){
        // Same count as hasMessagingModule, for a module type id given by the caller.
        if(DB.getSize("launchers", "moduletypeid = " + modId + " AND eventid", eventId) > 0)
            return true;

        return false;
    }

    public static boolean openDataCaptureIfNeeded(Activity act, String eventId) {
        // A form opens only when the event has a launcher with moduletypeid 99 and its user-module
        // preferences don't mark it completed. A missing preference file counts as "0", not
        // completed.
        if (DB.getSize("launchers", "moduletypeid = \"99\" AND eventid", eventId) > 0) {
            SharedPreferences pref = UserModule.getEventUserModulePreferences(act, eventId);
            String datacapturecomplete = "0";
            if (pref != null)
                datacapturecomplete = pref.getString("datacapturemodulecompleted", "0");

            if (datacapturecomplete.equals("0")) {
                TCObject launcher = (DB.getFirstObject("launchers", "moduletypeid = \"99\" AND eventid", eventId));
                TCObject datacaptureform = DB.getFirstObject("forms", "launcherid", launcher.get("id"));
                Intent intent = new Intent();
                String url = LauncherUtil.handleUrl(act, launcher, true);
                // The form URL from handleUrl is extended with the device id as the udid
                // parameter.
                url += "&udid=" + User.getDeviceId(act);
                intent.putExtra("launcherid", launcher.get("id"));
                intent.putExtra("formid", datacaptureform.get("id"));
                intent.putExtra("url", url);

                // With a single event there is no event list to go up to, so the up button is
                // hidden.
                if (DB.getSize("events") == 1)
                    intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

				// A displaytype of "native" opens the FORM screen; any other value, a missing one
				// included, opens FORM_OLD with the same URL.
				if(datacaptureform.get("displaytype", "").equals("native"))
					Navigation.open((FragmentActivity) act, intent, Navigation.FORM, datacaptureform.get("title"));
				else {
					intent.putExtra("url", url);
					Navigation.open((FragmentActivity) act, intent, Navigation.FORM_OLD, datacaptureform.get("title"));
				}
                return true;
            }
        }
        return false;
    }

	public static void openEvent(Activity act, Intent caller, String eventid) {
        boolean dataCaptureModuleOpened = openDataCaptureIfNeeded(act, eventid);
        // When a data capture form opened, the caller only finishes and no launcher is started
        // here.
        if(dataCaptureModuleOpened){
            act.finish();
        } else {

            TCObject app = DB.getFirstObject("app");
            if(app.has("apptypeid")) {
                App.typeid = app.get("apptypeid");

                String launchtype = app.get("launcherview", "");
                Intent i = getEventLauncherIntent(act, launchtype, eventid);

                if(hasMessagingModule(eventid)) {
                }

                // Up is shown only when there is more than one event to go back to.
                if(DB.getSize("events") == 1)
                    i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
                else
                    i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);

                // NEW_TASK together with CLEAR_TASK starts the launcher as the root of a fresh
                // task and drops the activities below it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("eventid", eventid);
                // For App.typeid "4" the id of the first venue row is passed too.
                if(App.typeid.equals("4"))
                    i.putExtra("venueid", DB.getFirstObject("venues").get("id"));

                if(caller.hasExtra("linktomodule"))
                    i.putExtra("linktomodule", caller.getStringExtra("linktomodule"));
                if(caller.hasExtra("notification"))
                    i.putExtra("notification", caller.getStringExtra("notification"));

                act.startActivity(i);
                act.finish();
            }
        }
	}
}
