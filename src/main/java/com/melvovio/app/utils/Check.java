/*
 * Static yes/no helpers about network state, numeric strings, view parents, manifest permissions,
 * the tablet resource, and which launchers apply. Some of them read the local database. None keeps
 * state.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

/**
 * Checks
 */
public class Check {

	public static boolean isConnectedToInternet(Context context) {
		// Connecting counts as connected; a missing ConnectivityManager or no active network gives
		// false.
		ConnectivityManager cm = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni =cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.isConnectedOrConnecting())
					return true;
			}
		}
		return false;
	}

	public static boolean isNumeric(String str) {  
		boolean res = true;
		try
		{
			// Any string Double.parseDouble accepts passes, such as " 1e3 " or "NaN"; a null str
			// throws NullPointerException instead of returning false.
			Double.parseDouble(str);
		}
		catch(NumberFormatException nfe) {
			res = false;
		}
		
		return res;			
	}

    public static boolean inflateView(View v) {
        // The class check is exact, so a parent that is a ViewGroup subclass such as FrameLayout
        // also gives true.
        return (v == null || v.getParent() == null || v.getParent().getClass() != ViewGroup.class);
    }

	public static boolean hasPermissionInManifest(Context context, String permissionName) {
		boolean res = false;
		final String packageName = context.getPackageName();
		try {
			// Looks only at the permissions the manifest requests, not at whether they were
			// granted. An unknown package gives false.
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			final String[] declaredPermissions = packageInfo.requestedPermissions;
			if (null != declaredPermissions && declaredPermissions.length > 0) {
				for (String p : declaredPermissions) {
					if (p.equals(permissionName)) {
						res = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {}

		return res;
	}

	public static boolean useTabletSplash(Context c) {
		boolean res = false;
		Resources r = c.getResources();
		if(r != null) {
			// Reads the tablet boolean resource, so the answer follows the device's resource
			// qualifiers.
			res = r.getBoolean(R.bool.tablet);
		}

		return res;
	}

	public static boolean showSettingsOnLauncher(String eventid) {
		// True when app and event languages together number more than one, for example one of
		// each, or when any launcher has moduletypeid 49.
		if((DB.getSize("languages") + DB.getSize("eventlanguages", "eventid", eventid) > 1 || DB.getSize("launchers", "moduletypeid", "49") > 0)) {
			return true;
		}

		return false;
	}

	public static boolean isLauncher(String s) {
		// Compares fully qualified class names, so a renamed or moved launcher class no longer
		// matches.
		return s.equals("com.melvovio.app.modules.launcher.Launcher") || s.equals("com.melvovio.app.modules.launcher.LauncherList") || s.equals("com.melvovio.app.modules.launcher.TileLauncher") || s.equals("com.melvovio.app.modules.launcher.GridLauncherFragment");
	}

	public static boolean isLauncherClassWithAds(Class c){
		// Differs from isLauncher: LauncherDrawer is included here, GridLauncherFragment is not.
		return c == Launcher.class || c == TileLauncher.class || c == LauncherList.class || c == LauncherDrawer.class;
	}
}
