/*
 * Formats dates and times for display using a pattern stored per event in the database, and builds
 * short relative-age labels. The String overloads parse the input with a caller pattern (default
 * yyyy-MM-dd HH:mm:ss) in the device locale, then pass the Date to the Date overloads. The Date
 * overloads read the current id from the Event singleton and the user's language for that event.
 * They turn the stored datetimeformat into a SimpleDateFormat pattern once per event, kind and
 * language, and keep it in the shared formats map.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.melvovio.app.utils.database.DB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Dateparser {

	/**
	 * Millisecond sizes of time units; MINUTE_MILLIS is the cut-off below which getTimeAgo(long,
	 * Context) prints the seconds itself.
	 */
	private static final int SECOND_MILLIS 	= 1000;
	private static final int MINUTE_MILLIS 	= 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS 	= 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS 	= 24 * HOUR_MILLIS;

	/**
	 * Built formatters keyed by event id, then todate, totime or todatetime, then language, e.g.
	 * 42todateen_GB; entries are only ever added, so a later change to the stored pattern reaches
	 * only keys not yet built.
	 */
	private static HashMap<String, SimpleDateFormat> formats = new HashMap<String, SimpleDateFormat>();

	public static String toDate(Context c, String date) {
		return toDate(c, date, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Parses date with format in the default locale and reformats it through the event's date
	 * pattern; an exception from parsing or lookup is printed and gives an empty string.
	 */
	public static String toDate(Context c, String date, String format) {
		// without a context the input string is returned unchanged
		String d = date;
		try {
			if(c != null) {
				Date dt = new SimpleDateFormat(format, Locale.getDefault()).parse(date);
				d = toDate(c, dt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			d = "";
		}
		return d;
	}

	/**
	 * The language the user chose for the current event decides both the cache key and the locale.
	 */
	public static String toDate(Context c, Date date) {
		String eventid  = Event.getInstance().getId();
		String language  = User.getLanguage(c, eventid);
		return toDate(c, date, language);
	}

	public static String toDate(Context c, Date date, String language) {
		String eventid  = Event.getInstance().getId();

		// The formatter is built only on the first call for this event and language; later calls
		// reuse it.
		if(!formats.containsKey(eventid+"todate"+language)) {
			// Falls back to the app-wide row when the event row has no datetimeformat of its own.
			TCObject ev = DB.getFirstObject("events", "id", eventid);
			if(!ev.has("datetimeformat"))
				ev = DB.getFirstObject("app");
			// Maps stored tokens to SimpleDateFormat: YY becomes yyyy, i becomes m, MM becomes
			// short month MMM and FF full month MMMM. MMM is parked as tempformat so the MM step
			// cannot widen it, and mm becomes numeric MM only after that step. E.g. dd.mm.YY H:i
			// becomes dd.MM.yyyy H:m.
			String format = ev.get("datetimeformat").replace("YY", "yyyy");
			format = format.replace("i", "m");
			format = format.replace("MMM", "tempformat");
			format = format.replace("MM", "MMM");
			format = format.replace("mm", "MM");
			format = format.replace("FF", "MMMM");
			format = format.replace("tempformat", "MMM");

			// Only the text before the first space is kept as the date part, so dd.MM.yyyy H:m
			// gives dd.MM.yyyy.
			String split = format.split(" ")[0];

			Locale locale;
			// A language such as en_GB or en-GB becomes language plus country; a plain code such
			// as de gives a language-only locale, which decides the month names.
			if(language.contains("_"))
				locale = new Locale(language.split("_")[0], language.split("_")[1]);
			else if(language.contains("-"))
				locale = new Locale(language.split("-")[0], language.split("-")[1]);
			else
				locale = new Locale(language);

			formats.put(eventid+"todate"+language, new SimpleDateFormat(split, locale));
		}

		SimpleDateFormat sdf = formats.get(eventid+"todate"+language);

		return sdf.format(date);
	}

	/**
	 * A parse failure is printed and gives an empty string; unlike toDate there is no null-context
	 * shortcut.
	 */
	public static String toTime(Context c, String date, String format) {

		String d = "";
		try {
			Date dt = new SimpleDateFormat(format, Locale.getDefault()).parse(date);
			d = toTime(c, dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}
	/**
	 * Same as above, but formats in the given language rather than the user's one.
	 */
	public static String toTime(Context c, String date, String format, String language) {

		String d = "";
		try {
			Date dt = new SimpleDateFormat(format, Locale.getDefault()).parse(date);
			d = toTime(c, dt, language);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	public static String toTime(Context c, String date) {
		return toTime(c, date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String toTime(Context c, Date date) {
		String eventid  = Event.getInstance().getId();
		String language  = User.getLanguage(c, eventid);
		return toTime(c, date, language);
	}

	public static String toTime(Context c, Date date, String language) {

		String eventid  = Event.getInstance().getId();

		if(!formats.containsKey(eventid+"totime"+language)) {
			TCObject ev = DB.getFirstObject("events", "id", eventid);
			if(!ev.has("datetimeformat"))
				ev = DB.getFirstObject("app");
			// Only YY and i are mapped here; the month tokens do not matter because the date part
			// is dropped.
			String format = ev.get("datetimeformat").replace("YY", "yyyy");
			format = format.replace("i", "m");

			// everything after the first space is the time part
			String split[] = format.split(" ");
			// Rejoins the tokens after the first with single spaces, so dd.mm.yyyy H:m yields H:m;
			// a pattern with no space leaves outp empty, and that formatter prints an empty
			// string.
			String outp = "";
			for(int i = 1; i < split.length; i++) {
				if(outp.length() > 0)
					outp += " ";
				outp += split[i];
			}

			Locale locale;
			if(language.contains("_"))
				locale = new Locale(language.split("_")[0], language.split("_")[1]);
			else if(language.contains("-"))
				locale = new Locale(language.split("-")[0], language.split("-")[1]);
			else
				locale = new Locale(language);

			formats.put(eventid+"totime"+language, new SimpleDateFormat(outp, locale));
		}

		SimpleDateFormat sdf = formats.get(eventid+"totime"+language);
		
		return sdf.format(date);
	}

	public static String toDateTime(Context c, String date) {
		return toDateTime(c, date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String toDateTime(Context c, String date, String format) {
		String d = "";
		try {
			Date dt = new SimpleDateFormat(format, Locale.getDefault()).parse(date);
			d = toDateTime(c, dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	public static String toDateTime(Context c, Date date) {
		String eventid  = Event.getInstance().getId();
		String language  = User.getLanguage(c, eventid);

		if(!formats.containsKey(eventid+"todatetime"+language)) {
			TCObject ev = DB.getFirstObject("events", "id", eventid);
			if(!ev.has("datetimeformat"))
				ev = DB.getFirstObject("app");
			// Full pattern with the same month mapping as toDate except that mm is not turned into
			// MM, so here mm stays minutes.
			String format = ev.get("datetimeformat");
			format = format.replace("YY", "yyyy");
			format = format.replace("i", "m");
			format = format.replace("MMM", "tempformat");
			format = format.replace("MM", "MMM");
			format = format.replace("FF", "MMMM");
			format = format.replace("tempformat", "MMM");

			Locale locale;
			if(language.contains("_"))
				locale = new Locale(language.split("_")[0], language.split("_")[1]);
			else if(language.contains("-"))
				locale = new Locale(language.split("-")[0], language.split("-")[1]);
			else
				locale = new Locale(language);

			formats.put(eventid+"todatetime"+language, new SimpleDateFormat(format, locale));
		}

		SimpleDateFormat sdf = formats.get(eventid+"todatetime"+language);

		return sdf.format(date);
	}

	/**
	 * Under a minute it prints whole seconds, e.g. 45,300 ms gives 45s; a time at or after now
	 * counts as 1 ms and gives 0s. Longer spans use the abbreviated DateUtils relative text, with
	 * the English ago removed and days and min. shortened to d and m.
	 */
	public static String getTimeAgo(long time, Context ctx) {

		String r = "";

		long now = System.currentTimeMillis();
		long diff = now - time;
		if (diff <= 0)
			diff = 1;
		if (diff < MINUTE_MILLIS)
			r = Math.round(diff / SECOND_MILLIS) + "s";
		else {
			r = (String) DateUtils.getRelativeTimeSpanString(time, now,
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
			r = r.replace(" ago", "");
			r = r.replace(" days", "d");
			r = r.replace(" min.", "m");
		}
		return r;
	}
	
	public static String getTimeAgo_DEPRECATED(long time, Context ctx) {
		return ((String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)).replace(" ago", "");
	}

	/**
	 * Returns a Calendar on the same local day as time with the clock set to midnight in the
	 * default time zone.
	 */
	private static Calendar toCleanCalendar(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
	
	/**
	 * Reports the largest whole unit between now and date, so 5,400,000 ms ago gives 1h and two
	 * days ahead gives In 2d; anything under a second either way gives 1s with no prefix.
	 */
	public static String getTimeAgo(long date) {
		String timeAgo = "";
		long timeDiff = System.currentTimeMillis() - date;
		String prefix = "";

		// A future date flips the sign and adds the In prefix.
		if (0 > timeDiff) {
			prefix = "In ";
			timeDiff = Math.abs(timeDiff);
		}

		if (0 == timeDiff || 1000 > timeDiff) {
			timeAgo = "1s";
		} else {
			
			long days = TimeUnit.MILLISECONDS.toDays(timeDiff);
			
			if (0 < days) {
				timeAgo = prefix + days + "d";
			} else {
				days = TimeUnit.MILLISECONDS.toHours(timeDiff);
				
				if (0 < days) {
					timeAgo = prefix + days + "h";
				} else {
				    days = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
	                
                    if (0 < days) {
                        timeAgo = prefix + days + "m";
                    } else {
                        days = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
                        
                        if (0 < days) {
                            timeAgo = prefix + days + "s";
                        } else {
                        	timeAgo = "";
                        }
                    }
				}
			}
		}
		
		return timeAgo;
	}
}
