package com.melvovio.app.utils;

import android.graphics.Color;
import android.hardware.Camera;

import com.melvovio.app.utils.database.DB;

/**
 * This file holds some global information for the app.
 */
public class App {

	public static String id = "600000078"; //Describes the event/app identifier
	public static String typeid = "600000078";
	private static String token = null;
	public static String notify = "";
	public static boolean tablet = false;
	public static Camera camera;
    public static int notifycolor = -1;
    public static int defaultnoticolor = Color.argb(170, 34, 34, 34);

	/**
	 * Reads the token from the first "app" row on the first call and caches it for the rest of the
	 * process, so later changes to that row are not picked up.
	 */
	public static String getToken() {
		if(token == null) {
			TCObject app = DB.getFirstObject("app");
			token = app.get("token");
		}

		return token;
	}

	public static class Dev {
		public static boolean logRequests = true; //Whether all http requests need to be logged.
		private final static String TAG = "FRD";
		
		public static void log(String s){
		}

		public static void log(String t, String s){
		}
	}
}
