/*
 * Client side of an event activity feed: it fetches followable speakers, topic channels, posts,
 * comments, likers and mention candidates from the backend, and copies most successful replies
 * into local rows. Most reads share one pattern. They send the current event id, plus the
 * registrant id when one is known, and request only while connected. On an empty reply, a
 * non-"200" status or no connection, they read the cached rows instead; on success they parse,
 * upsert by event and id, and usually read back. Write actions report through IResponseCallBack,
 * which notifyResult runs on the main looper. getLaunchScreen picks a one-time speaker or topic
 * picker per event and remembers the choice in shared preferences.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedController {
	/**
	 * Prefix of the per-event "picker already shown" flag; getFirstLaunchVisitedKey appends "_"
	 * and the event id, so each event keeps its own flag.
	 */
	private static final String KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED = "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED";
	/**
	 * Page size for posts, comments and likers. It is sent as the "limit" parameter and also used
	 * as the row count in the "offset,limit" clause of the cached queries, so online and offline
	 * pages have the same length.
	 */
	private final static String LIMIT = "25";
	/**
	 * Values of the yes/no request flags built in getPost (organizerposts, attendeeposts,
	 * speakerposts, twitterposts, facebookposts, isactivityfeed).
	 */
	private final static String INCLUDE_POST  = "yes";
	private final static String DO_NOT_INCLUDE_POST = "no";
	
	/**
	 * Values a caller passes as getPost's filter argument; they are forwarded unchanged as the
	 * "filter" parameter and are not used by the offline query.
	 */
	public final static String FILTER_MOST_RECENT = "mostrecent";
	public final static String FILTER_MOST_POPULAR = "mostpopular";
	/**
	 * Values of a post's Like column; likePost reads this column to choose between adding and
	 * removing a like, then writes the new value.
	 */
	public final static String POST_LIKED_BY_USER = "1";
	public final static String POST_DIS_LIKED_BY_USER = "0";
	
	public static final String KEY_TYPE = "type";
	public static final int KEY_TYPE_LIKE = 1;
	public static final int KEY_TYPE_SHARE = 2;
	
	/**
	 * Values of the "type" parameter. sendPostDataToServer sends the picture type when an uploaded
	 * image URL is present and the text type otherwise; addComment always sends the text type.
	 */
	public static final String POST_TYPE_TEXT = "text";
	public static final String POST_TYPE_PICTURE = "picture";
	public static final String POST_TYPE_URL = "url";
	
	/**
	 * Flag stored on each entry built by getSubscribeTopics: the general entry starts selected,
	 * and subscribed topics and the subscribe entry start not selected.
	 */
	public static final String KEY_TOPIC_SELECTED = "KEY_TOPIC_SELECTED";
	public static final String TOPIC_SELECTED = "1";
	public static final String TOPIC_NOT_SELECTED = "0";
	
	/**
	 * Format arguments are event id first and post id second, e.g. event "42" and post "7" give
	 * "activityfeed2/event/42/post/7".
	 */
	public static final String POST_URL = "activityfeed2/event/%1$s/post/%2$s";//2$ PostId 1$ eventid
	
	/**
	 * SourceType values that getPostDataFromDB matches when the caller asks for organizer,
	 * attendee or speaker posts from the cache.
	 */
	public static final String POST_SOURCE_SPEAKER = "speaker";
	public static final String POST_SOURCE_ATTENDEE = "attendee";
	public static final String POST_SOURCE_ORGANISER = "organizer";
	/**
	 * Social sources; parsePostData's switch uses the same literal strings to leave these posts
	 * out of the KEY_POST_COUNT total.
	 */
	public static final String POST_SOURCE_FACEBOOK = "facebook";
	public static final String POST_SOURCE_TWITTER = "twitter";
	public static final String POST_SOURCE_INSTAGRAM = "instagram";
	
	
	/**
	 * Ids of the two pseudo entries in getSubscribeTopics. The general id means "no channel" in
	 * getPost and getPostDataFromDB. sendPostDataToServer leaves out channelid for both pseudo
	 * ids.
	 */
	public static final String TOPIC_ID_SUBSCRIBE = "TOPIC_ID_SUBSCRIBE";
	public static final String TOPIC_ID_GENERAL_ = "TOPIC_ID_GENERAL_";
	public static final String OPERATION_SUCCESS = "1";
	public static final String OPERATION_FAILED = "0";
	
	public static final String KEY_EXTRA_DATA = "KEY_EXTRA_DATA";
	public static final String KEY_UPDATE_POST = "KEY_UPDATE_POST";
	public static final String KEY_COMMENT_SUCCESS = "KEY_COMMENT_SUCCESS";
	public static final String KEY_COMMENT_COUNT = "KEY_COMMENT_COUNT";
	public static final String KEY_LOCATION_SUCCESS = "KEY_LOCATION_SUCCESS";
	public static final String KEY_POST_SUCCESS = "KEY_POST_SUCCESS";
	/**
	 * Key of the header row that parsePostData (home mode) and getPostDataFromDB insert at index 0
	 * of a post list; callers must skip that row when they show posts.
	 */
	public static final String KEY_POST_COUNT = "KEY_POST_COUNT";
	public static final String KEY_POST_LIKED_BY_USER = "KEY_POST_LIKED_BY_USER";
	public static final String KEY_LIKE_COUNT = "KEY_LIKE_COUNT";
	
	//Settings for enable/disable like, comment, social feeds and speaker follow
	public static final String KEY_SETTING_DISABLE_LIKE = "disable_likes";
	public static final String KEY_SETTING_DISABLE_COMMENTS = "disable_comments";
	public static final String KEY_SETTING_DISABLE_SOCIAL_FEEDS = "disable_socialfeeds";
	/**
	 * getLaunchScreen reads this setting with a default of "0"; only the value "1" lets the
	 * speaker picker be chosen before the topic picker.
	 */
	public static final String KEY_SETTING_DISABLE_ALLOW_SPEAKER_FOLLOWING = "allowspeakerfollowings";
	
	
	/**
	 * Result hook for the write actions, always run on the main thread through notifyResult. data
	 * is the item acted on, or null for posts and comments. resposeData is Boolean false on
	 * failure. On success it is true for follow and subscribe, a TCObject holding Like, LikeCount
	 * and LastLike for likes, and the new post id String for posts and comments. Post and comment
	 * failures pass null.
	 */
	public static interface IResponseCallBack
	{
		public void onResponse(Object data, Object resposeData);
	}
	
	/**
	 * Returns the speakers for the current event as cached rows, refreshed from the server first
	 * when a "200" reply arrives. Offline, an empty reply or any other status all fall back to the
	 * cache. If parsing throws, the catch leaves speakerList at null or whatever it held, so
	 * callers must handle null.
	 */
	@WorkerThread
	public List<TCObject> getSpeakerList(@NonNull Context context)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting speaker data");
		
		//Get required data
		TCObject registrant = UserModule.getRegistrant(context);
		List<TCObject> speakerList = null;
		
		//Prepare params for request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// registrantid is optional: anonymous users still get a speaker list, just without their
		// own follow state.
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		
		
		
		String response = null;
		
		// Without a connection response stays null, which the empty check below sends straight to
		// the cache.
		if(Check.isConnectedToInternet(context))
			response = Internet.request("speaker/following", params, context);
		
		Log.i("TC : ActivityFeedFragment", "Speaker response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				speakerList = getSpeakerDataFromDB(context, Event.getInstance().getId());
			}
			else
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.optString("status").equals("200"))
				{
					JSONArray data = jsonObject.getJSONArray("data");
					// The method parses into rows and then reads back, rather than returning the
					// parsed JSON, so online and offline results have the same column names and
					// the same filter that hides the user's own speaker row.
					parseSpeakerData(data, Event.getInstance().getId());
					speakerList = getSpeakerDataFromDB(context, Event.getInstance().getId());
	
				}
				else
				{
					speakerList = getSpeakerDataFromDB(context, Event.getInstance().getId());
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while getting speaker data");
		}
		return speakerList;
	}
	/**
	 * Upserts each speaker element. The lookup uses the eventId argument and the element's id,
	 * while the stored eventid column comes from the element itself. JSON keys are renamed to
	 * column names, e.g. "order" to SpeakerOrder and "follower" to Following. Each element has its
	 * own try, so one malformed entry is logged and skipped and the rest are still written.
	 */
	@WorkerThread
	private void parseSpeakerData(@NonNull JSONArray data, @NonNull String eventId) 
	{
		JSONObject jsonObject = null;;
		int length = (data == null) ? 0 : data.length();
		for(int i =0; i < length ; i++)
		{
			try 
			{
				jsonObject = data.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", jsonObject.optString("id"));
				values.put("eventid", jsonObject.optString("eventid"));
				values.put("ExternalId", jsonObject.optString("external_id"));
				values.put("SessionId", jsonObject.optString("sessionid"));
				values.put("name", jsonObject.optString("name"));
				values.put("Company", jsonObject.optString("company"));
				values.put("Function", jsonObject.optString("function"));
				values.put("Description", jsonObject.optString("description"));
				values.put("imageurl", jsonObject.optString("imageurl"));
				values.put("SpeakerOrder", jsonObject.optString("order"));
				values.put("Email", jsonObject.optString("email"));
				values.put("RegistrantId", jsonObject.optString("registrantid"));
				values.put("Following", jsonObject.optString("follower"));
				values.put("loggingpath", jsonObject.optString("loggingpath"));
				// findFirst returns an empty TCObject when there is no match or an argument is
				// null, so has("id") decides between update and insert.
				TCObject topic = findFirst("speakers", "eventid=? AND id=?", eventId, jsonObject.optString("id"));
				if(topic.has("id"))
				{
					String whereClause = "eventid=? AND id=?";
			        DB.update("speakers", values, whereClause, new String[]{eventId,jsonObject.optString("id")});
				}
				else
				{
					DB.insert("speakers", values);
				}
			} 
			catch (Exception e) 
			{
				Log.e("TC : ActivityFeedFragment", "Error while parsing speaker data");
			}
		}
	}
	/**
	 * With no registrant id the method returns all speakers of the event. Otherwise it drops the
	 * row whose registrantid equals the user's own id.
	 */
	@WorkerThread
	private List<TCObject> getSpeakerDataFromDB(Context context, @NonNull String eventId)
	{
		List<TCObject> speakerList = null;
		String registratntId = UserModule.getUserRegistrantId(context);
		if(StringUtil.isNullOREmpty(registratntId))
		{
			speakerList = DB.getListFromDb("speakers", "eventid", eventId);
			
		}
		else
		{
			String []whereClauseArgs = new String[]{eventId,registratntId};
			// The explicit "IS null" branch is needed because in SQL "registrantid != ?" is not
			// true for a NULL column, so speakers with no registrant would otherwise vanish from
			// the list.
			String whereClause = "eventid =? AND (registrantid !=? OR registrantid IS null)";
			speakerList = DB.getListFromDb("speakers", whereClause, whereClauseArgs);
		}
		return speakerList;
	}
	
	/**
	 * Toggles the follow state of one speaker. A Following value of "1" sends unfollow; anything
	 * else sends follow. The local row is written only when the server confirms, and the callback
	 * gets the speaker plus true or false.
	 */
	@WorkerThread
	public void processSpeakerFollow(@NonNull Context context, @NonNull TCObject speaker,@NonNull final IResponseCallBack responseCallBack)
	{
		String follow = speaker.vars.get("Following");
		boolean action = true;
		// action becomes false only when Following is exactly "1"; null, empty, "0" or any other
		// text all lead to a follow request.
		if(!StringUtil.isNullOREmpty(follow) && "1".equals(follow))
		{
			if("1".equals(follow))
				action = false;
		}
		String id = speaker.vars.get("id");
		Log.i("TC : ActivityFeedFragment", "Processing speaker follow : " + id + " : " +action);
		//Get registrant
		TCObject registrant = UserModule.getRegistrant(context);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid",registrant.get("id")));
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		params.add(new BasicNameValuePair("speakerid",id));
		
		String response = null;
		
		// Offline, response stays null and the empty check below reports false without touching
		// the cached row.
		if(Check.isConnectedToInternet(context))
		{
			if(action)
				response = Internet.request("speaker/follow", params, context);
			else
				response = Internet.request("speaker/unfollow", params, context);
		}
		
		Log.i("TC : ActivityFeedFragment", "Speaker Follow/Unfollow response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				notifyResult(speaker, false, responseCallBack);
				return;
			}
			
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject.optString("status").equals("200"))
			{
				JSONObject data = jsonObject.getJSONObject("data");
				// Success requires the reply's follower field to be "1", whichever request was
				// sent; any other value reports false and leaves the local Following value as it
				// was.
				if(data != null && data.optString("follower").equals("1"))
				{
					ContentValues values = new ContentValues();
					if(action)
					{
						values.put("Following", "1");
					}
					else
					{
						values.put("Following", "0");
					}
					// accepted starts at -1 so that only a positive result from the update or
					// insert counts as success. When no row exists yet, the inserted row carries
					// only the Following value.
					long accepted = -1;
					TCObject speakerOld = findFirst("speakers", "eventid=? AND id=?", Event.getInstance().getId(), id);
					if(speakerOld.has("id"))
					{
				        String whereClause = "eventid=? AND id=?";
				        accepted = DB.update("speakers", values, whereClause, new String[]{Event.getInstance().getId(), id});
					}
					else
					{
						accepted = DB.insert("speakers", values);
					}
					
					if(0 < accepted)
					{
						notifyResult(speaker, true, responseCallBack);
					}
					else
					{
						notifyResult(speaker, false, responseCallBack);
					}
					
				}
				else
				{
					notifyResult(speaker, false, responseCallBack);
				}
			}
			else
			{
				notifyResult(speaker, false, responseCallBack);
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while processing speaker follow");
			notifyResult(speaker, false, responseCallBack);
		}
	}
	
	/**
	 * Posts the callback to the main looper so listeners can update views. It returns at once, so
	 * the callback runs after the worker method has finished. A false argument arrives as a boxed
	 * Boolean.
	 */
	private void notifyResult(final Object data, final Object resposeData, @NonNull final IResponseCallBack responseCallBack)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {
			@Override
			public void run() 
			{
				responseCallBack.onResponse(data, resposeData);
			}
		});
	}
	
	/**
	 * Same fetch-parse-read-back pattern as getSpeakerList, but for topic channels. With
	 * onlySubscribed true, the read-back keeps only rows whose Subscribed value is "1". Returns
	 * null if an exception escapes parsing.
	 */
	@Nullable
	@WorkerThread
	public List<TCObject> getTopicList(@NonNull Context context, boolean onlySubscribed)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting topics data");
		
		//Get required data
		TCObject registrant = UserModule.getRegistrant(context);
		List<TCObject> topicsDataList = null;
		
		
		//Prepare params for request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		
		
		String response = null;
		
		if(Check.isConnectedToInternet(context))
			response = Internet.request("activityFeedChannel/listChannels", params, context);
		
		Log.i("TC : ActivityFeedFragment", "Topic list response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				topicsDataList = getTopicsDataFromDB(Event.getInstance().getId(), onlySubscribed);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.optString("status").equals("200"))
				{
					JSONArray data = jsonObject.getJSONArray("data");
					parseTopicData(data, Event.getInstance().getId());
					topicsDataList = getTopicsDataFromDB(Event.getInstance().getId(), onlySubscribed);

				}
				else
				{
					topicsDataList = getTopicsDataFromDB(Event.getInstance().getId(), onlySubscribed);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while getting topics data : " + e.getMessage());
		}
		
		return topicsDataList;
	}
	
	/**
	 * Clears the Topics rows before the loop, even when data is null or empty, and then upserts
	 * each element by the eventId argument and element id. JSON keys are renamed to column names
	 * (channelid to ChannelId, subscribed to Subscribed). Each element has its own try, so a bad
	 * entry is skipped.
	 */
	@WorkerThread
	private void parseTopicData(@NonNull JSONArray data, @NonNull String eventId) 
	{
		JSONObject jsonObject = null;;
		int length = (data == null) ? 0 : data.length();
		
		//Remove all topics
		DB.remove("Topics", null, null);
		
		for(int i =0; i < length ; i++)
		{
			try 
			{
				jsonObject = data.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", jsonObject.optString("id"));
				values.put("ChannelId", jsonObject.optString("channelid"));
				values.put("eventid", jsonObject.optString("eventid"));
				values.put("name", jsonObject.optString("name"));
				values.put("RegistrantId", jsonObject.optString("registrantid"));
				values.put("Subscribed", jsonObject.optString("subscribed"));
				values.put("TimeStampCreated", jsonObject.optString("timestampcreated"));
				TCObject topic = findFirst("Topics", "eventid=? AND id=?", eventId, jsonObject.optString("id"));
				if(topic.has("id"))
				{
					String whereClause = "eventid=? AND id=?";
			        DB.update("Topics", values, whereClause, new String[]{eventId,jsonObject.optString("id")});
				}
				else
				{
					DB.insert("Topics", values);
				}
			} 
			catch (Exception e) 
			{
				Log.e("TC : ActivityFeedFragment", "Error while parsing topic data");
			}
		}
	}
	/**
	 * Reads cached topics for one event; with onlySubscribed the where clause adds Subscribed="1",
	 * otherwise all of the event's topics are returned.
	 */
	@WorkerThread
	private List<TCObject> getTopicsDataFromDB(@NonNull String eventId, boolean onlySubscribed)
	{
		List<TCObject> topicsList = null;
		if(onlySubscribed)
		{
			String whereClause = "eventid =? AND Subscribed=?";
			String[] whereClauseArgs = new String[]{eventId , "1"};
			topicsList = DB.getListFromDb("Topics", whereClause, whereClauseArgs);
		}
		else
		{
			topicsList = DB.getListFromDb("Topics", "eventid", eventId);
		}
		
		return topicsList;
	}
	
	
	/**
	 * Toggles one topic's subscription: Subscribed "1" sends unsubscribe, and anything else sends
	 * subscribe. Success needs a "200" status and a subscribed field of "1" in the reply. The new
	 * flag is then written with an update only, with no insert fallback, so a topic with no cached
	 * row reports false.
	 */
	@WorkerThread
	public void processTopicSubscription(@NonNull Context context, @NonNull TCObject topic,@NonNull final IResponseCallBack response)
	{
		String follow = topic.vars.get("Subscribed");
		boolean action = true;
		if(!StringUtil.isNullOREmpty(follow) && "1".equals(follow))
		{
			if("1".equals(follow))
				action = false;
		}
		String id = topic.vars.get("id");
		Log.i("TC : ActivityFeedFragment", "Processing topic subscription : " + id + " : " +action);
		
		//Get registrant
		TCObject registrant = UserModule.getRegistrant(context);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
		params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
		params.add(new BasicNameValuePair("activityfeedchannelid", id));
		
		String result = null;
		// Offline, result stays null and the caller receives false with no request made.
		if(Check.isConnectedToInternet(context))
		{
			if(action)
				result = Internet.request("activityFeedChannel/subscribe", params, context);
			else
				result = Internet.request("activityFeedChannel/unsubscribe", params, context);
		}
		
		Log.i("TC : ActivityFeedFragment", "Topic Subscribed/UnSubscribed response : " + result);
		
		try
		{
			if(StringUtil.isNullOREmpty(result))
			{
				notifyResult(topic, false, response);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.optString("status").equals("200"))
				{
					JSONObject data = jsonObject.getJSONObject("data");
					if(data != null && data.optString("subscribed").equals("1"))
					{
						ContentValues values = new ContentValues();
						if(action)
						{
							values.put("Subscribed", "1");
						}
						else
						{
							values.put("Subscribed", "0");
						}
						long accepted = -1;
						String whereClause = "eventid=? AND id=?";
						// The topic is matched by the current event id and its own id; a positive
						// accepted value is treated as the signal that a row changed.
						accepted = DB.update("Topics", values, whereClause, new String[]{Event.getInstance().getId(), id});						
						
						if(0 < accepted)
						{
							notifyResult(topic, true, response);
						}
						else
						{
							notifyResult(topic, false, response);
						}
						
					}
					else
					{
						notifyResult(topic, false, response);
					}
				}
				else
				{
					notifyResult(topic, false, response);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while processing topic subscription");
			notifyResult(topic, false, response);
		}
	}
	
	/**
	 * Builds the per-event preference key, e.g. event id "42" gives
	 * "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_42".
	 */
	private String getFirstLaunchVisitedKey(@NonNull Context context)
	{
		return KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED + "_" + Event.getInstance().getId();
	}
	
	/**
	 * commit writes the preference synchronously before returning. If the preferences object is
	 * null, nothing is stored, and the picker can be offered again on the next call.
	 */
	private void setSpeakerTopicVisited(@NonNull Context context, boolean visited)
	{
		SharedPreferences sharedPref = UserModule.getAppUserModulePreferences(context);
		if(sharedPref != null)
		{
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putBoolean(getFirstLaunchVisitedKey(context), visited);
			edit.commit();
		}
	}
	/**
	 * Returns false when the key was never written or the preferences are unavailable, which lets
	 * getLaunchScreen consider a picker.
	 */
	private boolean isSpeakerTopicScreenShown(@NonNull Context context)
	{
		SharedPreferences sharedPref = UserModule.getAppUserModulePreferences(context);
		if(sharedPref != null)
		{
			return sharedPref.getBoolean(getFirstLaunchVisitedKey(context), false);
		}
		return false;
	}
	
	/**
	 * Chooses the first activity feed screen. Once the flag is set, it returns the feed. An
	 * anonymous user gets the feed without setting the flag. With setting "1", speakers are tried
	 * first and then topics; otherwise only topics are tried. The flag is stored only when a
	 * picker is returned, e.g. with the flag unset, a logged-in user, setting "1", no speakers and
	 * 3 topics, the result is SELECT_TOPICS and later calls return the feed.
	 */
	public String getLaunchScreen(@NonNull Context context)
	{
		if(isSpeakerTopicScreenShown(context))
			return Navigation.NEW_ACTIVITY_FEED;
		
		TCObject registrant = UserModule.getRegistrant(context);
		// The settings row is looked up by event id before the registrant check, so it is read
		// even for anonymous users.
		TCObject setting = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
		if(StringUtil.isNullOREmpty(registrant.get("id")))
		{
			return Navigation.NEW_ACTIVITY_FEED;
		}
		// The setting comes back as text; a missing key gives the "0" default and routes to the
		// topics-only branch.
		String topicEnabled = setting.get(KEY_SETTING_DISABLE_ALLOW_SPEAKER_FOLLOWING, "0");
		if("1".equals(topicEnabled))
		{
			//Get speaker data
			int speakerSize = DB.getSize("speakers");
			if(0 < speakerSize)
			{
				setSpeakerTopicVisited(context, true);
				return Navigation.SELECT_SPEAKER;
			}
			
			//Getting topic data
			int topicSize = getTopicSize();
			if(0 < topicSize)
			{
				setSpeakerTopicVisited(context, true);
				return Navigation.SELECT_TOPICS;
			}
		}
		else
		{
			//Getting topic data
			int topicSize = DB.getSize("Topics");
			if(0 < topicSize)
			{
				setSpeakerTopicVisited(context, true);
				return Navigation.SELECT_TOPICS;
			}
		}
		return Navigation.NEW_ACTIVITY_FEED;
	}
	/**
	 * Counts the Topics rows through the same size call that getLaunchScreen uses in its else
	 * branch.
	 */
	public int getTopicSize()
	{
		return DB.getSize("Topics");
	}
	
	/**
	 * Returns the first matching row, or a fresh empty TCObject when nothing matches, so callers
	 * never get null and test has(key) instead.
	 */
	private TCObject findFirst(String table, String whereClause, String... whereArgs)
	{
		for(String arg : whereArgs)
		{
			//A null value never matches a row
			if(arg == null)
				return new TCObject();
		}
		// A null or empty result list also maps to the empty object, so the update-or-insert
		// callers fall through to insert.
		List<TCObject> list = DB.getListFromDb(table, whereClause, whereArgs);
		if(list == null || list.isEmpty())
			return new TCObject();
		return list.get(0);
	}
	
	/**
	 * Fetches one page of posts. Each source flag is sent explicitly as "yes" or "no". On a "200"
	 * reply it returns the parsed posts with a KEY_POST_COUNT header row. Offline, on other
	 * statuses or an empty reply, it pages through cached posts using only the topic and the
	 * organizer, speaker and attendee flags; the filter, social flags and mention are ignored
	 * there. An exception leaves the result null.
	 */
	@Nullable
	@WorkerThread
	private List<TCObject> getPost(@NonNull Context context , @Nullable String topicId, @NonNull String filter, String offset, boolean organizerPost, boolean speakerPost, boolean attendeePost, boolean twitterPost, boolean facebookPost, final String mention, final boolean activityfeed)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting post data : " + topicId + " : " + filter + " : " + offset + " : " + organizerPost + " : " + speakerPost +" : "+ attendeePost);
		
		//Get required data
		List<TCObject> postDataList = null;
		
		
		//Prepare params for request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// eventid, limit, filter and offset are always sent; offset is the caller's start record
		// as a string, e.g. "25" with the limit of 25 asks for the second page.
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		params.add(new BasicNameValuePair("limit",LIMIT));
		params.add(new BasicNameValuePair("filter",filter));
		//start record count
		params.add(new BasicNameValuePair("offset",offset));
		
		
		//User selection
		if(organizerPost)
			params.add(new BasicNameValuePair("organizerposts", INCLUDE_POST));
		else
			params.add(new BasicNameValuePair("organizerposts", DO_NOT_INCLUDE_POST));
		
		if(attendeePost)
			params.add(new BasicNameValuePair("attendeeposts", INCLUDE_POST));
		else
			params.add(new BasicNameValuePair("attendeeposts", DO_NOT_INCLUDE_POST));
		
		if(speakerPost)
			params.add(new BasicNameValuePair("speakerposts", INCLUDE_POST));
		else
			params.add(new BasicNameValuePair("speakerposts", DO_NOT_INCLUDE_POST));
		
		if(twitterPost)
			params.add(new BasicNameValuePair("twitterposts", INCLUDE_POST));
		else
			params.add(new BasicNameValuePair("twitterposts", DO_NOT_INCLUDE_POST));
		
		if(facebookPost)
			params.add(new BasicNameValuePair("facebookposts", INCLUDE_POST));
		else
			params.add(new BasicNameValuePair("facebookposts", DO_NOT_INCLUDE_POST));
		
		if(activityfeed)
			params.add(new BasicNameValuePair("isactivityfeed", INCLUDE_POST));
		else
			params.add(new BasicNameValuePair("isactivityfeed", DO_NOT_INCLUDE_POST));
		
		
		// A null, empty or general topic id sends no channel parameter, which the offline path
		// mirrors by matching posts with no channel.
		if(!StringUtil.isNullOREmpty(topicId) && !TOPIC_ID_GENERAL_.equals(topicId))
			params.add(new BasicNameValuePair("activityfeedchannelid", topicId));
		
		// The mention text goes out under the "hashtag" key; it is sent only when non-empty.
		if(!StringUtil.isNullOREmpty(mention))
			params.add(new BasicNameValuePair("hashtag", mention));
		
		String response = null;
		
		if(Check.isConnectedToInternet(context))
			response = Internet.request("activityFeed/listPosts", params, context);
		
		
		
		
		Log.i("TC : ActivityFeedFragment", "Post list response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				postDataList = getPostDataFromDB(Event.getInstance().getId(),topicId, offset, LIMIT, organizerPost, speakerPost, attendeePost);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.optString("status").equals("200"))
				{
					// The online path returns the parsed list directly instead of reading the
					// cache back, and parsePostData also drops the posts the server reports as
					// deleted.
					postDataList = parsePostData(jsonObject.getJSONObject("data"), Event.getInstance().getId(),true);
				}
				else
				{
					postDataList = getPostDataFromDB(Event.getInstance().getId(),topicId, offset, LIMIT, organizerPost, speakerPost, attendeePost);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while getting post data : " + e.getMessage());
		}
		
		return postDataList;
	}
	
	
	/**
	 * Public entry point for feed screens; it passes no mention filter.
	 */
	@Nullable
	@WorkerThread
	public List<TCObject> getPost(@NonNull Context context , @Nullable String topicId, @NonNull String filter, String offset, boolean organizerPost, boolean speakerPost, boolean attendeePost, boolean twitterPost, boolean facebookPost, boolean activityFeed)
	{
		return getPost(context, topicId, filter, offset, organizerPost, speakerPost, attendeePost, twitterPost, facebookPost, null, activityFeed);
	}
	/**
	 * Mention or hashtag search across all channels: organizer, speaker and attendee posts are
	 * included, and Twitter and Facebook posts are excluded.
	 */
	public List<TCObject> getPost(Context context, String filter, String offset, final String mention, final boolean activityfeed)
	{
		return getPost(context, null, filter, offset, true, true, true, false, false, mention, activityfeed);
	}
	/**
	 * Parses the "posts" array, then removes each id in the comma list "deletedposts", e.g.
	 * "12,15" gives two removal calls. A missing "posts" key throws JSONException and a null data
	 * throws, and the caller's catch handles both. Removal runs after parsing, so an id in both
	 * lists is removed locally but still appears in the returned list.
	 */
	@WorkerThread
	private List<TCObject> parsePostData(@Nullable JSONObject data, @NonNull String eventId, boolean home) throws JSONException
	{
		List<TCObject> post = parsePostData(data.getJSONArray("posts"), eventId,home);
		String deleted = data.optString("deletedposts");
		
		if(!StringUtil.isNullOREmpty(deleted))
		{
			String [] deletedPostArray = deleted.split(",");
			if(deletedPostArray != null && 0 < deletedPostArray.length)
			{
				for(String postId : deletedPostArray)
				{
					DB.remove("ActivityFeed", "eventid = " + eventId + " AND PostId", postId);
				}
			}
		}
		return post;
	}
	/**
	 * Upserts each post by the eventId argument and its postid. Only elements whose write gives a
	 * positive result are added to the returned list, with column names as keys. With home true
	 * and at least one post stored, a header {KEY_POST_COUNT: count} goes at index 0. For example,
	 * three posts with one from Twitter give a count of "2" and four entries.
	 */
	@WorkerThread
	private List<TCObject> parsePostData(@Nullable JSONArray data, @NonNull String eventId, boolean home) 
	{
		JSONObject jsonObject = null;
		int length = (data == null) ? 0 : data.length();
		
		//Initialize post list and post count
		List<TCObject> postList = new ArrayList<TCObject>(length);
		int postCount = 0;
		
		for(int i =0; i < length ; i++)
		{
			try 
			{
				jsonObject = data.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("PostId", jsonObject.optString("postid"));
				values.put("SessionId", jsonObject.optString("sessionid"));
				values.put("ParentPostId", jsonObject.optString("parentpostid"));
				values.put("LikeCount", jsonObject.optString("numberoflikes"));
				values.put("ReplyCount", jsonObject.optString("numberofcomments"));
				values.put("Type", jsonObject.optString("type"));
				values.put("eventid", jsonObject.optString("eventid"));
				values.put("TimeStampCreated", jsonObject.optString("timestampcreated"));
				values.put("PostImage", jsonObject.optString("url"));
				values.put("PostText", jsonObject.optString("text"));
				values.put("Like", jsonObject.optString("liked"));
				values.put("Source", jsonObject.optString("source"));
				values.put("SubType", jsonObject.optString("subtype"));
				values.put("ChannelId", jsonObject.optString("channelid"));
				values.put("SourceType", jsonObject.optString("sourcetype"));
				values.put("LastLike", jsonObject.optString("lastlikeby"));
				values.put("Location", jsonObject.optString("location"));
				
				//Count posts that are not from social feeds
				switch (jsonObject.optString("sourcetype")) {
				case "facebook":
				case "twitter":
				case "instagram":
					
					break;
		
				default:
					postCount++;
					break;
				}
				
				// getJSONObject throws when "author" is missing, so such an element is caught,
				// logged and left out of the result.
				JSONObject author = jsonObject.getJSONObject("author");
				if(author != null)
				{
					values.put("AuthorId", author.optString("authorid"));
					values.put("UserName", author.optString("username"));
					values.put("RegistrantId", author.optString("registrantid"));
					values.put("ColumnAttendeeId", author.optString("attendeeid"));
					values.put("FirstName", author.optString("firstname"));
					values.put("name", author.optString("name"));
					values.put("imageurl", author.optString("imageurl"));
				}
				
				
				// The "mentions" array is required in the same way. An empty array leaves the
				// Mentions column unset, and otherwise each mention is reduced to id, FirstName
				// and name and stored as JSON text.
				JSONArray mentions = jsonObject.getJSONArray("mentions");
				if(mentions!= null && 0 < mentions.length()){
					int mentionSize = mentions.length();
					JSONArray mentionList = new JSONArray();
					for(int mentionIndex = 0 ; mentionIndex < mentionSize ; mentionIndex++)
					{
						JSONObject mention = mentions.getJSONObject(mentionIndex);
						JSONObject mentionDB = new JSONObject();
						mentionDB.put("id", mention.optString("id"));
						mentionDB.put("FirstName", mention.optString("firstname"));
						mentionDB.put("name", mention.optString("name"));
						mentionList.put(mentionDB);
					}
					values.put("Mentions", mentionList.toString());
				}
				
				// accepted keeps -1 unless the update or insert returns a value, and only a
				// positive value puts the post in the result.
				long accepted = -1;
				TCObject postOld = findFirst("ActivityFeed", "eventid=? AND PostId=?", eventId, jsonObject.optString("postid"));
				if(postOld.has("PostId"))
				{
			        String whereClause = "eventid=? AND PostId=?";
			        accepted = DB.update("ActivityFeed", values, whereClause, new String[]{eventId,jsonObject.optString("postid")});
				}
				else
				{
					accepted = DB.insert("ActivityFeed", values);
				}
				
				if(0 < accepted)
				{
					TCObject post = new TCObject();
					// The returned object copies exactly the values just written, so it matches
					// what a later cached read would hold for these columns.
					for(String key : values.keySet())
					{
						post.vars.put(key, values.getAsString(key));
					}
					postList.add(post);
				}
				
			} 
			catch (Exception e) 
			{
				Log.e("TC : ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
			}
		}
		
		if(home && 0 < postList.size())
		{
			TCObject postCountObj = new TCObject();
			postCountObj.vars.put(KEY_POST_COUNT, String.valueOf(postCount));
			postList.add(0, postCountObj);
		}
		
		return postList;
	}
	
	/**
	 * Builds the offline post query. It always limits to the event and to top-level posts, whose
	 * ParentPostId is empty or the text "null". It matches ChannelId to the topic, or for no or
	 * general topic to empty or "null". If any source flag is set, it adds a SourceType OR group.
	 * Arguments are appended in the same order as the placeholders.
	 */
	@WorkerThread
	private List<TCObject> getPostDataFromDB(String eventId, String topicId, String offSet, String limit, boolean organizerPost, boolean speakerPost, boolean attendeePost)
	{
		List<TCObject> postList = null;
		if(!StringUtil.isNullOREmpty(topicId) && !TOPIC_ID_GENERAL_.equals(topicId))
		{
			String whereClause;
			String []whereClauseArgs ;
			if(organizerPost || attendeePost || speakerPost)
			{
				StringBuilder whereClauseBuilder = new StringBuilder();
				whereClauseBuilder.append("(");
				
				List<String> whereClauseArgsList = new ArrayList<String>();
				whereClauseArgsList.add(eventId);
				whereClauseArgsList.add(topicId);
				// These two arguments fill the ParentPostId pair; the source arguments are
				// appended after them in the order organizer, attendee, speaker, matching the
				// placeholder order.
				whereClauseArgsList.add("");
				whereClauseArgsList.add("null");
				
				if(organizerPost)
				{
					whereClauseBuilder.append("SourceType=?");
					
					//Append arguments
					whereClauseArgsList.add(POST_SOURCE_ORGANISER);
				}
				if(attendeePost)
				{
					// The builder starts as "(", so a length above 1 means an earlier term exists
					// and " OR " is needed, e.g. organizer and speaker give "(SourceType=? OR
					// SourceType=?)".
					if(1 < whereClauseBuilder.toString().length())
						whereClauseBuilder.append(" OR ");
					
					whereClauseBuilder.append("SourceType=?");
					
					//Append arguments
					whereClauseArgsList.add(POST_SOURCE_ATTENDEE);
				}
				if(speakerPost)
				{
					if(1 < whereClauseBuilder.toString().length())
						whereClauseBuilder.append(" OR ");
					
					whereClauseBuilder.append("SourceType=?");
					
					//Append arguments
					whereClauseArgsList.add(POST_SOURCE_SPEAKER);
				}
				
				whereClauseBuilder.append(")");
				
				whereClause = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?) AND " + whereClauseBuilder.toString();
				whereClauseArgs = whereClauseArgsList.toArray(new String[whereClauseArgsList.size()]);
			}
			else
			{
				whereClause = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?)";
				
				//Append related arguments
				whereClauseArgs = new String[]{eventId , topicId, "",  "null"};
				
			}
			// The last argument is an "offset,limit" pair, e.g. offset "50" gives "50,25" for the
			// third page.
			postList = DB.getListFromDb(true, "ActivityFeed", null, whereClause, whereClauseArgs, null, null, null, offSet + "," + limit);
		}
		else
		{
			String whereClause ;
			String []whereClauseArgs ;
			if(organizerPost || attendeePost || speakerPost)
			{
				StringBuilder whereClauseBuilder = new StringBuilder();
				whereClauseBuilder.append("(");
				
				List<String> whereClauseArgsList = new ArrayList<String>();
				whereClauseArgsList.add(eventId);
				// Argument order matches the clause: event id, the two ChannelId values, then the
				// two ParentPostId values, then any source values.
				whereClauseArgsList.add("");
				whereClauseArgsList.add("null");
				whereClauseArgsList.add("");
				whereClauseArgsList.add("null");
				
				if(organizerPost)
				{
					whereClauseBuilder.append("SourceType=?");
					
					//Append arguments
					whereClauseArgsList.add(POST_SOURCE_ORGANISER);
				}
				if(attendeePost)
				{
					if(1 < whereClauseBuilder.toString().length())
						whereClauseBuilder.append(" OR ");
					whereClauseBuilder.append("SourceType=?");
					
					//Append arguments
					whereClauseArgsList.add(POST_SOURCE_ATTENDEE);
				}
				if(speakerPost)
				{
					if(1 < whereClauseBuilder.toString().length())
						whereClauseBuilder.append(" OR ");
					whereClauseBuilder.append("SourceType=?");
					
					//Append arguments
					whereClauseArgsList.add(POST_SOURCE_SPEAKER);
				}
				
				whereClauseBuilder.append(")");
				

				whereClause = "eventid=? AND (ChannelId=? OR ChannelId=?) AND (ParentPostId=? OR ParentPostId=?) AND " + whereClauseBuilder.toString();
				whereClauseArgs = whereClauseArgsList.toArray(new String[whereClauseArgsList.size()]);
			}
			else
			{
				whereClause = "eventid=? AND (ChannelId=? OR ChannelId=?) AND (ParentPostId=? OR ParentPostId=?)";
				
				//Append related arguments
				whereClauseArgs = new String[]{eventId , "",  "null", "", "null"};
				
			}
			postList = DB.getListFromDb(true, "ActivityFeed", null, whereClause, whereClauseArgs, null, null, null, offSet + "," + limit);
		}
		//The stored rows page by their own count, as the server's KEY_POST_COUNT does
		if(postList != null && !postList.isEmpty())
		{
			TCObject postCountObj = new TCObject();
			postCountObj.vars.put(KEY_POST_COUNT, String.valueOf(postList.size()));
			postList.add(0, postCountObj);
		}
		return postList;
	}
	/**
	 * Builds the topic chooser: the general entry first (selected), then, for a logged-in user,
	 * each subscribed topic (not selected), and the subscribe entry last. For example, two
	 * subscribed topics give four entries. getTopicList makes a blocking request, so this must run
	 * off the main thread when the user is logged in.
	 */
	public List<TCObject> getSubscribeTopics(@NonNull Context context)
	{
		List<TCObject> subscribedTopicsList = new ArrayList<TCObject>();
		
		//General post topic comes first
		TCObject obj = new TCObject();
		obj.vars.put("name", Localization.getStringByName(context, "activityfeed_channel_general"));
		obj.vars.put("id", ActivityFeedController.TOPIC_ID_GENERAL_);
		obj.vars.put(ActivityFeedController.KEY_TOPIC_SELECTED, ActivityFeedController.TOPIC_SELECTED);
		subscribedTopicsList.add(obj);
		
		//Checking logged in user or not
		if(UserModule.isLoggedIn(context.getApplicationContext()))
		{
			// If the topic request or parsing fails, the list is null or empty and only the
			// general and subscribe entries remain.
			List<TCObject> subscribedTopics = getTopicList(context, true);
			if(subscribedTopics != null && !subscribedTopics.isEmpty())
			{
				//Adding all the subscribed topics list
	            for(int i = 0, length = subscribedTopics.size(); i < length; i++)
	            {
	            	TCObject topicObj = new TCObject();
	            	topicObj.vars.put("name", subscribedTopics.get(i).vars.get("name"));
	            	topicObj.vars.put("id", subscribedTopics.get(i).vars.get("id"));
	            	topicObj.vars.put(ActivityFeedController.KEY_TOPIC_SELECTED, ActivityFeedController.TOPIC_NOT_SELECTED);
					subscribedTopicsList.add(topicObj);
	            }
			}
		}
		
		//Entry for subscribing to more topics
		TCObject subscribeObj = new TCObject();
		subscribeObj.vars.put("name", Localization.getStringByName(context, "activityfeed_channel_subscribe"));
		subscribeObj.vars.put("id", ActivityFeedController.TOPIC_ID_SUBSCRIBE);
		subscribeObj.vars.put(ActivityFeedController.KEY_TOPIC_SELECTED, ActivityFeedController.TOPIC_NOT_SELECTED);
		subscribedTopicsList.add(subscribeObj);
		
		return subscribedTopicsList;
	}
	
	public TCObject getRegistrantDetails(@NonNull Context context)
	{
		return UserModule.getRegistrant(context);
	}
	
	/**
	 * Toggles the user's like on a post. A Like value that is null, empty or "0" sends addlike;
	 * "1" or any other text sends removelike. On a confirmed reply, it updates Like, LikeCount and
	 * LastLike locally and passes a TCObject with those three values as resposeData. Every other
	 * path passes false.
	 */
	public void likePost(Context context, TCObject postInfo,final IResponseCallBack response)
	{
		String like = postInfo.vars.get("Like");
		boolean action = false;
		// action stays false for any non-empty value other than "0", so only the empty and "0"
		// cases request a new like.
		if(!StringUtil.isNullOREmpty(like) && !POST_DIS_LIKED_BY_USER.equals(like))
		{
			if(POST_LIKED_BY_USER.equals(like))
				action = false;
		}
		else
		{
			action = true;
		}
		
		String postId = postInfo.vars.get("PostId");
		Log.i("TC : ActivityFeedFragment", "Processing post like : " + postId + " : " +action);
		//Get registrant data
		TCObject registrant = UserModule.getRegistrant(context);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid",registrant.get("id")));
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		params.add(new BasicNameValuePair("postid", postId));
		
		String result = null;
		if(Check.isConnectedToInternet(context))
		{
			if(action)
				result = Internet.request("activityFeed/addlike", params, context);
			else 
				result = Internet.request("activityFeed/removelike", params, context); 
		}
		
		Log.i("TC : ActivityFeedFragment", "Post like/dislike response : " + result);
		
		try
		{
			if(StringUtil.isNullOREmpty(result))
			{
				notifyResult(postInfo, false, response);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.optString("status").equals("200"))
				{
					// Reads the first element of the "data" array; an empty array throws and the
					// catch reports false.
					JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
					// The reply must echo the requested state: "1" after adding and "0" after
					// removing. A mismatch reports false and leaves the row unchanged.
					if(data != null && ((action && data.optString("liked").equals(POST_LIKED_BY_USER)) || (!action && data.optString("liked").equals(POST_DIS_LIKED_BY_USER))))
					{
						TCObject postObj = new TCObject();
						ContentValues values = new ContentValues();
						if(action)
						{
							values.put("Like", POST_LIKED_BY_USER);
							postObj.vars.put("Like", POST_LIKED_BY_USER);
						}
						else
						{
							values.put("Like", POST_DIS_LIKED_BY_USER);
							postObj.vars.put("Like", POST_DIS_LIKED_BY_USER);
						}
						values.put("LikeCount", data.optString("numberoflikes"));
						values.put("LastLike", data.optString("lastlikeby"));
						
						postObj.vars.put("LikeCount", data.optString("numberoflikes"));
						postObj.vars.put("LastLike", data.optString("lastlikeby"));
						String whereClause = "eventid=? AND PostId=?";
				        long accepted = DB.update("ActivityFeed", values, whereClause, new String[]{Event.getInstance().getId(), postId}); 
						
						if(0 < accepted)
						{
							notifyResult(postInfo, postObj, response);
						}
						else
						{
							notifyResult(postInfo, false, response);
						}
					}
					else
					{
						notifyResult(postInfo, false, response);
					}
				}
				else
				{
					notifyResult(postInfo, false, response);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while processing post like/dislike");
			notifyResult(postInfo, false, response);
		}
	}
	
	/**
	 * Publishes a post. Without a file path, it sends text on the calling thread. With a path, the
	 * file must exist; it is uploaded first, and its URL is then sent as a picture post. Each
	 * failure reports (null, null).
	 */
	public void addPost(final Context context, final String topicId, final String postContent,final String location, String filePath, final String mention, final IResponseCallBack response)
	{
		Log.i("TC : ActivityFeedFragment", "Processing add post : " + " : " + postContent + " : " + filePath);
		
		if(StringUtil.isNullOREmpty(filePath))
		{
			sendPostDataToServer(context, topicId, postContent, location,"", mention, response);
		}
		else
		{
			if(!new File(filePath).exists())
			{
				Log.i("TC : ActivityFeedFragment","Error while uploading file :File not exist : " + filePath);
				notifyResult(null, null, response);
				return;
			}
			
			// The upload reports through callbacks. sendPostDataToServer blocks on the network, so
			// after a successful upload it runs on a new thread instead of inside
			// loadingCompleted.
			Internet.uploadFile(context, filePath, new LoadingInterfaces.ImageUploadCallback() {
				
				@Override
				public void uploadError(String error) 
				{
					Log.i("TC : ActivityFeedFragment","Error while uploading file : " + error);
					notifyResult(null, null, response);
				}
				
				@Override
				public void loadingStarted() 
				{
					
				}
				
				@Override
				public void loadingCompleted(final String url) 
				{
					// An empty URL counts as an upload failure, since a picture post cannot be
					// made without one.
					if(StringUtil.isNullOREmpty(url))
					{
						Log.i("TC : ActivityFeedFragment","Error while uploading file : Empty URL : " + url);
						notifyResult(null, null, response);
					}
					else
					{
						Log.i("TC : ActivityFeedFragment","Image file URL : " + url);
						new Thread(new Runnable() 
						{
							@Override
							public void run() 
							{
								sendPostDataToServer(context, topicId, postContent, location,url,mention, response);
							}
						}).start();
					}
				}
			});
		}
	}
	
	/**
	 * Sends a post. With an image URL it is a picture post and text is optional; without one, text
	 * is required, otherwise it reports (null, null). Text is URL-encoded with "+" turned into
	 * "%20". Location, channel and mentions are added only when present. On a confirmed reply the
	 * post is upserted locally and its id is passed as resposeData.
	 */
	private void sendPostDataToServer(Context context, String topicId, String message, String location, String url, String mention,final IResponseCallBack response)
	{
		//Determine the content type
		String contentType =  POST_TYPE_PICTURE;
		Log.i("TC : ActivityFeedFragment", "Sending post : " + " : " + message + " : " + url);

		// Required params
		List<NameValuePair> otherParams = new ArrayList<NameValuePair>();
		
		if(!StringUtil.isNullOREmpty(url))
		{
			contentType =  POST_TYPE_PICTURE;
			otherParams.add(new BasicNameValuePair("url", url));
			if(!StringUtil.isNullOREmpty(message))
			{
				String encodedMessage;
				try
				{
					// For example, "Hi all!" becomes "Hi%20all%21"; if encoding throws, the raw
					// message is sent instead.
					encodedMessage = URLEncoder.encode(message, "UTF-8").replace("+", "%20");
				}
				catch (Exception e)
				{
					encodedMessage = message;
				}
				otherParams.add(new BasicNameValuePair("text", encodedMessage));
			}
		}
		else
		{
			if(StringUtil.isNullOREmpty(message))
			{
				Log.i("TC : ActivityFeedFragment", "Invalid data for post");
				notifyResult(null, null, response);
				return;
			}
			
			contentType =  POST_TYPE_TEXT;
			String encodedMessage;
			try
			{
				encodedMessage = URLEncoder.encode(message, "UTF-8").replace("+", "%20");
			}
			catch (Exception e)
			{
				encodedMessage = message;
			}
			otherParams.add(new BasicNameValuePair("text", encodedMessage));
		}
		
		if(!StringUtil.isNullOREmpty(location))
		{
			otherParams.add(new BasicNameValuePair("location", location));
		}
		
		// The two pseudo topic ids stand for "no channel", so they are never sent as a channelid.
		if(!StringUtil.isNullOREmpty(topicId) && !TOPIC_ID_GENERAL_.equals(topicId) && !TOPIC_ID_SUBSCRIBE.equals(topicId))
			otherParams.add(new BasicNameValuePair("channelid", topicId));
		
		if(!StringUtil.isNullOREmpty(mention))
		{
			otherParams.add(new BasicNameValuePair("mentions", mention));
		}
		
		TCObject registrant = UserModule.getRegistrant(context);
		
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			otherParams.add(new BasicNameValuePair("registrantid",registrant.get("id")));
		otherParams.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		otherParams.add(new BasicNameValuePair("type", contentType));
		
		String result = null;
		if(Check.isConnectedToInternet(context))
			result = Internet.request("activityFeed/addPost", otherParams, context);
		
		Log.i("TC : ActivityFeedFragment", "Add post response : " + result);
		try
		{
			if(StringUtil.isNullOREmpty(result))
			{
				notifyResult(null, null, response);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.optString("status").equals("200"))
				{
					// The created post is the first element of the reply's "data" array; an empty
					// array throws and reports failure through the catch.
					JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
					if(data != null )
					{
						ContentValues values = new ContentValues();
						values.put("PostId", data.optString("postid"));
						values.put("eventid", data.optString("eventid"));
						values.put("SessionId", data.optString("sessionid"));
						values.put("ParentPostId", data.optString("parentpostid"));
						values.put("LikeCount", data.optString("numberoflikes"));
						values.put("ReplyCount", data.optString("numberofcomments"));
						values.put("Type", data.optString("type"));
						values.put("TimeStampCreated", data.optString("timestampcreated"));
						values.put("PostImage", data.optString("url"));
						values.put("PostText", data.optString("text"));
						values.put("Like", data.optString("liked"));
						values.put("Source", data.optString("source"));
						values.put("SubType", data.optString("subtype"));
						values.put("ChannelId", data.optString("channelid"));
						values.put("SourceType", data.optString("sourcetype"));
						values.put("LastLike", data.optString("lastlikeby"));
						values.put("Location", data.optString("location"));
						
						
						JSONObject author = data.getJSONObject("author");
						if(author != null)
						{
							values.put("AuthorId", author.optString("authorid"));
							values.put("UserName", author.optString("username"));
							values.put("RegistrantId", author.optString("registrantid"));
							values.put("FirstName", author.optString("firstname"));
							values.put("name", author.optString("name"));
							values.put("imageurl", author.optString("imageurl"));
						}
						
						JSONArray mentions = data.getJSONArray("mentions");
						if(mentions!= null && 0 < mentions.length()){
							int mentionSize = mentions.length();
							JSONArray mentionList = new JSONArray();
							for(int mentionIndex = 0 ; mentionIndex < mentionSize ; mentionIndex++)
							{
								JSONObject mentionJson = mentions.getJSONObject(mentionIndex);
								JSONObject mentionDB = new JSONObject();
								mentionDB.put("id", mentionJson.optString("id"));
								mentionDB.put("FirstName", mentionJson.optString("firstname"));
								mentionDB.put("name", mentionJson.optString("name"));
								mentionList.put(mentionDB);
							}
							values.put("Mentions", mentionList.toString());
						}
						
						long accepted = -1;
						// The created post is upserted by the current event id and the postid the
						// server returned, so a post already cached by an earlier feed fetch is
						// updated rather than duplicated.
						TCObject postOld = findFirst("ActivityFeed", "eventid=? AND PostId=?", Event.getInstance().getId(), data.optString("postid"));
						if(postOld.has("PostId"))
						{
					        String whereClause = "eventid=? AND PostId=?";
					        accepted = DB.update("ActivityFeed", values, whereClause, new String[]{Event.getInstance().getId(), data.optString("postid")});
						}
						else
						{
							accepted = DB.insert("ActivityFeed", values);
						}
						
						if(0 < accepted)
						{
							notifyResult(null, data.optString("postid"), response);
						}
						else
						{
							notifyResult(null, null, response);
						}
					}
					else
					{
						notifyResult(null, null, response);
					}
				}
				else
				{
					notifyResult(null, null, response);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("TC : ActivityFeedFragment", "Error while adding post"+e.getMessage());
			notifyResult(null, null, response);
		}
	}
	
	/**
	 * Adds a comment as a text post whose parentpostid is the commented post. Empty text or post
	 * id reports (null, null) at once. A confirmed reply is stored locally and the new id is
	 * passed as resposeData. Text is encoded the same way as in sendPostDataToServer.
	 */
	public void addComment(Context context, String text, String postId,final IResponseCallBack response)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Adding comment : " + " : " + text + " : " + postId);
		
		//Check required data
		if(StringUtil.isNullOREmpty(text) || StringUtil.isNullOREmpty(postId))
		{
			notifyResult(null, null, response);
			return;
		}
		
		// Required params
		List<NameValuePair> otherParams = new ArrayList<NameValuePair>();
		
		TCObject registrant = UserModule.getRegistrant(context);
		
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			otherParams.add(new BasicNameValuePair("registrantid",registrant.get("id")));
		otherParams.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		
		otherParams.add(new BasicNameValuePair("type", POST_TYPE_TEXT));
		otherParams.add(new BasicNameValuePair("parentpostid", postId));
		String encodedText;
		try
		{
			encodedText = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		}
		catch (Exception e)
		{
			encodedText = text;
		}
		otherParams.add(new BasicNameValuePair("text", encodedText));
		
		
		String result = null;
		if(Check.isConnectedToInternet(context))
			result = Internet.request("activityFeed/addComment", otherParams, context);
		
		Log.i("TC : ActivityFeedFragment", "Add comment response : " + result);
		try
		{
			if(StringUtil.isNullOREmpty(result))
			{
				notifyResult(null, null, response);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.optString("status").equals("200"))
				{
					JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
					if(data != null )
					{
						ContentValues values = new ContentValues();
						values.put("PostId", data.optString("postid"));
						values.put("eventid", data.optString("eventid"));
						values.put("SessionId", data.optString("sessionid"));
						values.put("ParentPostId", data.optString("parentpostid"));
						values.put("LikeCount", data.optString("numberoflikes"));
						values.put("ReplyCount", data.optString("numberofcomments"));
						values.put("Type", data.optString("type"));
						values.put("TimeStampCreated", data.optString("timestampcreated"));
						values.put("PostImage", data.optString("url"));
						values.put("PostText", data.optString("text"));
						values.put("Like", data.optString("liked"));
						values.put("Source", data.optString("source"));
						values.put("SubType", data.optString("subtype"));
						values.put("ChannelId", data.optString("channelid"));
						values.put("SourceType", data.optString("sourcetype"));
						values.put("LastLike", data.optString("lastlikeby"));
						values.put("Location", data.optString("location"));
						
						JSONObject author = data.getJSONObject("author");
						if(author != null)
						{
							values.put("AuthorId", author.optString("authorid"));
							values.put("UserName", author.optString("username"));
							values.put("RegistrantId", author.optString("registrantid"));
							values.put("FirstName", author.optString("firstname"));
							values.put("name", author.optString("name"));
							values.put("imageurl", author.optString("imageurl"));
						}
						// The comment is inserted without the update-or-insert check used for
						// posts, and its mentions are not stored.
						long accepted = DB.insert("ActivityFeed", values);
						if(0 < accepted)
						{
							notifyResult(null, data.optString("postid"), response);
						}
						else
						{
							notifyResult(null, null, response);
						}
					}
					else
					{
						notifyResult(null, null, response);
					}
				}
				else
				{
					notifyResult(null, null, response);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("TC : ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
			notifyResult(null, null, response);
		}
	}
	
	/**
	 * Returns one post by id, refreshed from the server when possible. An empty id gives null.
	 * Offline, an empty reply or a non-"200" status read the cached row. On success the post is
	 * upserted and then read back. Exceptions give null.
	 */
	@Nullable
	@WorkerThread
	public TCObject getPostDetails(@NonNull Context context, @NonNull String id)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting post details : " + " : " + id);
		
		//Check required data
		if(StringUtil.isNullOREmpty(id))
		{
			return null;
		}
		
		// Required params
		List<NameValuePair> otherParams = new ArrayList<NameValuePair>();
		TCObject registrant = UserModule.getRegistrant(context);
		
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			otherParams.add(new BasicNameValuePair("registrantid",registrant.get("id")));
		otherParams.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		otherParams.add(new BasicNameValuePair("postid",id));
		
		
		String result = null;
		if(Check.isConnectedToInternet(context))
			result = Internet.request("activityFeed/getPost", otherParams, context);
		
		Log.i("TC : ActivityFeedFragment", "Getting post details response : " + result);
		try
		{
			if(StringUtil.isNullOREmpty(result))
			{
				return getPostDetailsFromDB(id);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.optString("status").equals("200"))
				{
					JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
					if(data != null )
					{
						ContentValues values = new ContentValues();
						values.put("PostId", data.optString("postid"));
						values.put("SessionId", data.optString("sessionid"));
						values.put("ParentPostId", data.optString("parentpostid"));
						values.put("LikeCount", data.optString("numberoflikes"));
						values.put("ReplyCount", data.optString("numberofcomments"));
						values.put("Type", data.optString("type"));
						values.put("eventid", data.optString("eventid"));
						values.put("TimeStampCreated", data.optString("timestampcreated"));
						values.put("PostImage", data.optString("url"));
						values.put("PostText", data.optString("text"));
						values.put("Like", data.optString("liked"));
						values.put("Source", data.optString("source"));
						values.put("SubType", data.optString("subtype"));
						values.put("ChannelId", data.optString("channelid"));
						values.put("SourceType", data.optString("sourcetype"));
						values.put("LastLike", data.optString("lastlikeby"));
						values.put("Location", data.optString("location"));
						
						JSONObject author = data.getJSONObject("author");
						if(author != null)
						{
							values.put("AuthorId", author.optString("authorid"));
							values.put("UserName", author.optString("username"));
							values.put("RegistrantId", author.optString("registrantid"));
							values.put("FirstName", author.optString("firstname"));
							values.put("name", author.optString("name"));
							values.put("imageurl", author.optString("imageurl"));
						}
						
						JSONArray mentions = data.getJSONArray("mentions");
						if(mentions!= null && 0 < mentions.length()){
							int mentionSize = mentions.length();
							JSONArray mentionList = new JSONArray();
							for(int mentionIndex = 0 ; mentionIndex < mentionSize ; mentionIndex++)
							{
								JSONObject mention = mentions.getJSONObject(mentionIndex);
								JSONObject mentionDB = new JSONObject();
								mentionDB.put("id", mention.optString("id"));
								mentionDB.put("FirstName", mention.optString("firstname"));
								mentionDB.put("name", mention.optString("name"));
								mentionList.put(mentionDB);
							}
							values.put("Mentions", mentionList.toString());
						}
						TCObject postOld = findFirst("ActivityFeed", "eventid=? AND PostId=?", Event.getInstance().getId(), data.optString("postid"));
						if(postOld.has("PostId"))
						{
					        String whereClause = "eventid=? AND PostId=?";
					        DB.update("ActivityFeed", values, whereClause, new String[]{Event.getInstance().getId(), data.optString("postid")});
						}
						else
						{
							DB.insert("ActivityFeed", values);
						}
						
						// The read-back makes the result carry column names, the same as the
						// offline path.
						return getPostDetailsFromDB(id);
					}
				}
				else
				{
					return getPostDetailsFromDB(id);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("TC : ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
		}
		
		return null;
	}
	/**
	 * Matches on PostId alone, so the row is found regardless of which event it was stored under.
	 */
	public TCObject getPostDetailsFromDB(@NonNull String id)
	{
		return DB.getFirstObject("ActivityFeed", "PostId", id);
	}
	
	
	/**
	 * Local-only lookup of the post row itself; returns null for an empty id, and otherwise
	 * whatever the first PostId match gives.
	 */
	@WorkerThread
	public TCObject getPostComments(@NonNull String id)
	{
		TCObject postCommentsResult = null;
		if(StringUtil.isNullOREmpty(id))
			return null;
		
		postCommentsResult = DB.getFirstObject("ActivityFeed", "PostId", id);
		return postCommentsResult;
	}
	
	/**
	 * Fetches one page of comments for a post. On a "200" reply it returns the parsed comments,
	 * with no count header. Otherwise it reads cached rows whose ParentPostId is postId, paged by
	 * offset and LIMIT. Exceptions leave the result null.
	 */
	@WorkerThread
	public List<TCObject> getPostComments(Context context, String postId, String offset )
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting post comments : " + postId + " : " +offset);
		
		//Get required data
		TCObject registrant = UserModule.getRegistrant(context);
		List<TCObject> commentList = null;
		
		
		//Prepare params for request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		
		params.add(new BasicNameValuePair("limit",LIMIT));
		params.add(new BasicNameValuePair("postid",postId));
		params.add(new BasicNameValuePair("offset",offset));
		
		
		String response = null;
		
		if(Check.isConnectedToInternet(context))
			response = Internet.request("activityFeed/listcomments", params, context);
		
		Log.i("TC : ActivityFeedFragment", "Post comment list response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				commentList = getPostCommentsFromDB(Event.getInstance().getId(), postId, offset, LIMIT);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.optString("status").equals("200"))
				{
					commentList = parsePostCommentsData(jsonObject.getJSONArray("data"), Event.getInstance().getId());
				}
				else
				{
					commentList = getPostCommentsFromDB(Event.getInstance().getId(), postId, offset, LIMIT);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while getting post comment data : " + e.getMessage());
		}
		
		return commentList;
	}
	/**
	 * Comments share the post parser with home false, so they are upserted the same way but get no
	 * KEY_POST_COUNT row.
	 */
	@WorkerThread
	private List<TCObject> parsePostCommentsData(JSONArray data, String eventId)
	{
		return parsePostData(data, eventId, false);
	}


	/**
	 * Returns null when either id is empty; otherwise one "offset,limit" page of the post's cached
	 * comments.
	 */
	private List<TCObject> getPostCommentsFromDB(String eventId, String id, String offSet, String limit)
	{
		List<TCObject> postCommentList = null;
		if(!StringUtil.isNullOREmpty(id) && !StringUtil.isNullOREmpty(eventId))
		{
			String whereClause = "eventid=? AND ParentPostId=?";
			String []whereClauseArgs = new String[]{eventId , id};
			postCommentList = DB.getListFromDb(true, "ActivityFeed", null, whereClause, whereClauseArgs, null, null, null, offSet + "," + limit);
		}
		return postCommentList;
	}
	
	/**
	 * Fetches the users who liked a post. On a "200" reply it stores them and reads back a cached
	 * page cut with the same offset and LIMIT; otherwise it only reads the cache. Exceptions leave
	 * the result null.
	 */
	public List<TCObject> getShareLikeDetails(Context context,String postId, String offset)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting post like details : " + postId + " : " +offset);
		
		//Get required data
		TCObject registrant = UserModule.getRegistrant(context);
		List<TCObject> likeShareList = null;
		
		
		//Prepare params for request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!StringUtil.isNullOREmpty(registrant.get("id")))
			params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		
		params.add(new BasicNameValuePair("limit",LIMIT));
		params.add(new BasicNameValuePair("postid",postId));
		params.add(new BasicNameValuePair("offset",offset));
		
		
		String response = null;
		
		if(Check.isConnectedToInternet(context))
			response = Internet.request("activityFeed/likeby", params, context);
		
		Log.i("TC : ActivityFeedFragment", "Post like list response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				likeShareList = getPostLikeFromDB(Event.getInstance().getId(), postId, offset);
			}
			else
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.optString("status").equals("200"))
				{
					parsePostLikeData(jsonObject.getJSONArray("data"), Event.getInstance().getId(), postId);
					likeShareList = getPostLikeFromDB(Event.getInstance().getId(), postId, offset);
				}
				else
				{
					likeShareList = getPostLikeFromDB(Event.getInstance().getId(), postId, offset);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while getting post like data : " + e.getMessage());
		}
		
		return likeShareList;
	}
	
	/**
	 * Upserts each liker keyed by the eventId argument, the postId argument and the liker's id.
	 * The PostId column comes from the argument, not the reply. Each element has its own try, so
	 * one bad entry is skipped.
	 */
	private void parsePostLikeData(JSONArray data, String eventId, String postId)
	{
		
		JSONObject jsonObject = null;;
		int length = (data == null) ? 0 : data.length();
		for(int i =0; i < length ; i++)
		{
			try 
			{
				 jsonObject = data.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("PostLikeUserId", jsonObject.optString("id"));
				values.put("eventid", jsonObject.optString("eventid"));
				values.put("PostId", postId);
				values.put("ScanCode", jsonObject.optString("scancode"));
				values.put("name", jsonObject.optString("name"));
				values.put("FirstName", jsonObject.optString("firstname"));
				values.put("Description", jsonObject.optString("description"));
				values.put("imageurl", jsonObject.optString("imageurl"));
				values.put("Email", jsonObject.optString("email"));
				values.put("Function", jsonObject.optString("function"));
				values.put("Company", jsonObject.optString("company"));
				values.put("Address", jsonObject.optString("address"));
				values.put("Country", jsonObject.optString("country"));
				values.put("PubNubChannelID", jsonObject.optString("pubnubchannelid"));
				
				TCObject topic = findFirst("PostLike", "eventid=? AND PostId=? AND PostLikeUserId=?", eventId, postId, jsonObject.optString("id"));
				if(topic.has("PostLikeUserId"))
				{
					String whereClause = "eventid=? AND PostId=? AND PostLikeUserId=?";
			        DB.update("PostLike", values, whereClause, new String[]{eventId,postId,jsonObject.optString("id")});
				}
				else
				{
					DB.insert("PostLike", values);
				}
			} 
			catch (Exception e) 
			{
				Log.e("TC : ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
			}
		}
	}
	/**
	 * Returns null when either id is empty; otherwise one page of the post's cached likers, with
	 * LIMIT as the page size.
	 */
	private List<TCObject> getPostLikeFromDB(String eventId, String postId, String offset)
	{
		List<TCObject> postLikeList = null;
		if(!StringUtil.isNullOREmpty(postId) && !StringUtil.isNullOREmpty(eventId))
		{
			String whereClause = "eventid=? AND PostId=?";
			String []whereClauseArgs = new String[]{eventId , postId};
			postLikeList = DB.getListFromDb(false, "PostLike", null, whereClause, whereClauseArgs, null, null, null, offset + "," + LIMIT);
		}
		return postLikeList;
	}
	
	/**
	 * Searches registrants for the mention picker, up to 5 results. It excludes ids already
	 * chosen, which are joined with commas, e.g. {"7","9"} in set order gives "7,9". Nothing is
	 * cached. Offline, an empty reply or a non-"200" status gives an empty list, and a parse
	 * failure gives null.
	 */
	public List<TCObject> getRegistrantForMention(Context context, String searchText, Set<String> registrantFinalList)
	{
		//Log
		Log.i("TC : ActivityFeedFragment", "Getting registrant for input : " + searchText);
		
		List<TCObject> registrantList = null;
		
		
		//Prepare params for request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("eventid",Event.getInstance().getId()));
		
		
		params.add(new BasicNameValuePair("search",searchText));
		params.add(new BasicNameValuePair("limit","5"));
		
		StringBuilder existingRegistrant = new StringBuilder();
		if(registrantFinalList != null && !registrantFinalList.isEmpty())
		{
			for(String registrantId :registrantFinalList)
			{
				if(existingRegistrant.toString().isEmpty())
				{
					existingRegistrant.append(registrantId);
				}
				else
				{
					existingRegistrant.append(",");
					existingRegistrant.append(registrantId);
				}
			}
		}
		if(!StringUtil.isNullOREmpty(existingRegistrant.toString()))
			params.add(new BasicNameValuePair("mentions",existingRegistrant.toString()));
		
		String response = null;
		
		if(Check.isConnectedToInternet(context))
			response = Internet.request("registrant/search", params, context);
		
		Log.i("TC : ActivityFeedFragment", "Registrant search response : " + response);
		
		try
		{
			if(StringUtil.isNullOREmpty(response))
			{
				return Collections.emptyList();
			}
			else
			{
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.optString("status").equals("200"))
				{
					TCObject registrant = null;
					JSONArray data = jsonObject.getJSONArray("data");
					JSONObject innerObj = null;
					int length = (data == null) ? 0 : data.length();
					registrantList = new ArrayList<TCObject>(length);
					for(int i =0; i < length ; i++)
					{
						 // getJSONObject sits outside the inner try, so a non-object element
						 // throws to the outer catch and the whole result becomes null rather than
						 // skipping that element.
						 innerObj = data.getJSONObject(i);
						 try
						 {
							 registrant = new TCObject();
							 registrant.vars.put("id", innerObj.optString("id"));
							 registrant.vars.put("external_id", innerObj.optString("external_id"));
							 registrant.vars.put("name", innerObj.optString("name"));
							 registrant.vars.put("firstname", innerObj.optString("firstname"));
							 registrant.vars.put("imageurl", innerObj.optString("imageurl"));
							
							 registrantList.add(registrant);
						 }
						 catch (Exception e) 
						 {
							 
						 }
					}
				}
				else
				{
					return Collections.emptyList();
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("TC : ActivityFeedFragment", "Error while searching registrant : " + e.getMessage());
			registrantList = null;
		}
		
		return registrantList;
	}
	
	
	
	/**
	 * Streams a topic array from a JsonReader and upserts each object into Topics. Only listed
	 * keys are kept, and five are renamed to column names. JSON nulls and unlisted keys are
	 * skipped. A non-empty whereId replaces any eventid. Objects without an id are not stored. Any
	 * exception stops parsing, and topics already written stay.
	 */
	public void parseTopicData(JsonReader reader, String whereId) 
	{
		Log.e("TC: ActivityFeed", "Parsing topic data from getEvent : " + whereId);
		try
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				reader.beginObject();
				ContentValues contentValues = new ContentValues();
				String value, name;
				String id = null;
				while(reader.hasNext()) 
				{
					name = reader.nextName();
					if("channelid".equals(name) ||
					   "name".equals(name) ||
					   "timestampcreated".equals(name) ||
					   "registrantid".equals(name) ||
					   "subscribed".equals(name) ||
					   name.equals("id") || 
					   name.equals("loggingpath") || 
					   name.equals("appid") || 
					   (whereId == null && name.equals("eventid")) || 
					   name.equals("venueid")){
						// A null value is skipped, so that column is left unset in the row instead
						// of holding the text "null".
						if(reader.peek() == JsonToken.NULL)
	                        reader.skipValue();
						else
						{
							
						   //Map server keys to column names
						   switch(name) 
						   {
								case "channelid":
									name = "ChannelId";
								break;
								// "name" maps to itself; keys not listed in the switch, such as
								// id, appid or venueid, keep their JSON spelling as the column
								// name.
								case "name":
									name = "name";
								break;
								case "timestampcreated":
									name = "TimeStampCreated";
								break;
								case "registrantid":
									name = "RegistrantId";
								break;
								case "subscribed":
									name = "Subscribed";
								break;
							}
						    // nextString also returns numbers in their text form, so numeric ids
						    // are stored as text; a boolean value here throws and ends the whole
						    // parse.
						    value = reader.nextString();
						    if("id".equals(name))
						    	id = value;
						    contentValues.put(name, value);
						}
                    }
                    else {
                        reader.skipValue();
                    }
				 }
				 // For example, whereId "42" gives eventid "42" on every object parsed in this
				 // call.
				 if(!StringUtil.isNullOREmpty(whereId))
					 contentValues.put("eventid", whereId);//Overwrite if eventid is sent
				 
				 if(!StringUtil.isNullOREmpty(id))
				 {
					 // When whereId is empty and the object had no eventid, eventId is null.
					 // findFirst then returns an empty object, and the row is inserted without an
					 // event id.
					 String eventId = contentValues.getAsString("eventid");
					 TCObject topic = findFirst("Topics", "eventid=? AND id=?", eventId, id);
					 if(topic.has("id"))
					 {
						 String whereClause = "eventid=? AND id=?";
					     DB.update("Topics", contentValues, whereClause, new String[]{eventId,id});
					 }
					 else
					 {
						 DB.insert("Topics", contentValues);
					 }
				 }
				 reader.endObject();
			}
			reader.endArray();
		}
		catch(Exception e)
		{
			Log.e("TC: ActivityFeed","Error while parsing topic data from getEvent"+e.getMessage()); 
		}
	}

}
