/*
 * Opens app screens named by a fragment class name. A screen goes either into the content box of
 * the current activity or into a new BaseActivity, which gets the class name and title as intent
 * extras. Callers go through open; for the attendee detail screen it first checks the local
 * database and, if the attendee is absent, fetches it on an AsyncTask before going on.
 * continueOpen then picks the placement by OpenType. getFragment builds fragments reflectively and
 * passes them the intent extras as arguments. The static fragmentActivity field is the one piece
 * of state shared between calls and the background task.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedLauncher;
import com.melvovio.app.modules.activityFeed1.AddLocation;
import com.melvovio.app.modules.activityFeed1.AddPostFragment;
import com.melvovio.app.modules.activityFeed1.FullScreenImage;
import com.melvovio.app.modules.activityFeed1.PostDetailFragment;
import com.melvovio.app.modules.activityFeed1.SelectSpeakerFragment;
import com.melvovio.app.modules.activityFeed1.SelectTopicFragment;
import com.melvovio.app.modules.activityFeed1.ShareFragment;
import com.melvovio.app.modules.activityFeed1.ShareLikeDetailFragment;
import com.melvovio.app.modules.askaquestion.AddQuestionFragment;
import com.melvovio.app.modules.askaquestion.AnswerFragment;
import com.melvovio.app.modules.askaquestion.AskAQuestionFragment;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.leaderboard.LeaderBoardDetailFragment;
import com.melvovio.app.modules.leaderboard.LeaderBoardFragment;
import com.melvovio.app.modules.leaderboard.LeaderBoardInfo;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, including the nested enum and holder class. The raw Class and
 * Constructor types used in getFragment are why rawtypes warnings are suppressed.
 */
@SuppressWarnings("rawtypes")
public class Navigation {
	/**
	 * Placement chosen in continueOpen. ContextBox and Tablet both replace the content box of the
	 * given activity and put in a fresh ad. ActivityChild replaces it with an up arrow and marks
	 * the activity as a child. Activity starts a new BaseActivity.
	 */
	public static enum OpenType{ContextBox, Activity, ActivityChild, Tablet }

    /**
     * Set by each open of the attendee detail screen and never cleared. The loading task reads
     * this field, not its own argument, in every step. So a newer call made before the task
     * finishes moves the request context and the loading dialog to the newer activity.
     */
    private static FragmentActivity fragmentActivity;

    //LIST
	public static String ATTENDEE_LIST = "com.melvovio.app.modules.attendees.AttendeeListFragment";
	/**
	 * Each constant is a fully qualified fragment class name that getFragment loads through the
	 * activity class loader. A name with no matching class, or a class without a public
	 * no-argument constructor, gives a null fragment. These fields are not final, so any code can
	 * reassign them.
	 */
	public static String FAVORITES = "com.melvovio.app.modules.conferencebag.FavoritesFragment";
	public static String FAVORITES_V2 = "com.melvovio.app.modules.conferencebag.FavoritesV2Fragment";
	public static String NEWS_LIST = "com.melvovio.app.modules.news.NewsTabsFragment";
	public static String NEWS_FEED = "com.melvovio.app.modules.news.NewsFeedFragment";
	public static String EVENT_LIST = "com.melvovio.app.modules.events.EventListFragment";
	public static String EVENT_LOAD = "com.melvovio.app.modules.events.LoadEventFragment";
	public static String PLACES_LIST = "com.melvovio.app.modules.places.PlacesFragment";
	public static String VENUE_LIST = "com.melvovio.app.modules.places.VenueListFragment";
	public static String COUPONS = "com.melvovio.app.modules.coupons.CouponsFragment";
	public static String EXHIBITOR_LIST = "com.melvovio.app.modules.exhibitors.ExhibitorListFragment";
	public static String CATALOG_THUMBS = "com.melvovio.app.modules.business.BusinessThumbsFragment";
	public static String CATALOG_VIEWPAGER = "com.melvovio.app.modules.business.BusinessViewpagerFragment";
	public static String GENERIC_LIST = "com.melvovio.app.modules.blank.GenericListFragment";
	public static String GROUP_LIST = "com.melvovio.app.modules.groups.GroupListFragment";
	public static String GROUP_LIST_MULTIPLE_CHOICE = "com.melvovio.app.modules.groups.GroupListFragmentMultipleChoice";
	public static String GROUP_IMAGE_LIST = "com.melvovio.app.modules.groups.GroupImageList";
	public static String NOTES_LIST = "com.melvovio.app.modules.notes.NotesFragment";
	public static String SCAVANGER_HUNT = "com.melvovio.app.modules.scavengerhunt.ScavengerFragment";

    //DETAIL
	public static String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeReadOnlyDetailFragment";
	/**
	 * Holds the same string as ATTENDEE_DETAIL, so the equals check in open matches either
	 * constant and both go through the attendee prefetch.
	 */
	public static String ATTENDEE_DETAIL_READ_ONLY = "com.melvovio.app.modules.attendees.AttendeeReadOnlyDetailFragment";
	public static String ACTIVITY_DETAIL = "com.melvovio.app.modules.activityfeed.PostDetailFragment";
	public static String NEWS_DETAIL = "com.melvovio.app.modules.news.NewsDetailFragment";
	public static String PLACES_DETAIL = "com.melvovio.app.modules.places.PlaceDetailFragment";
	public static String EXHIBITOR_DETAIL = "com.melvovio.app.modules.exhibitors.ExhibitorDetailFragment";
	public static String CATALOG_DETAIL = "com.melvovio.app.modules.business.CatalogDetailFragment";
	public static String GENERAL_DETAIL = "com.melvovio.app.modules.blank.GeneralDetailFragment";
	public static String NOTES_DETAIL = "com.melvovio.app.modules.notes.NoteDetailFragment";
	public static String SESSION_DETAIL = "com.melvovio.app.modules.sessions.SessionDetailFragment";
	public static String REGISTRANT_DETAIL = "com.melvovio.app.modules.registrants.RegistrantDetailFragment";
	//ADD
	public static String ACTIVITY_ADD_POST = "com.melvovio.app.modules.activityfeed.AddPostFragment";
	public static String NOTES_ADD = "com.melvovio.app.modules.notes.AddNoteFragment";

    //NOTIFICATIONS
	public static String NOTI_DETAIL = "com.melvovio.app.modules.notifications.MessageDetailFragment";
	public static String NOTI_LIST = "com.melvovio.app.modules.notifications.NotificationsFragment";
	public static String NOTIFI_SEND = "com.melvovio.app.modules.notifications.SendMessageFragment";

    //MEETINGS
	public static String NOTI_REQUEST = "com.melvovio.app.modules.notifications.RequestMeetingFragment";
	public static String MEETING_DECLINE = "com.melvovio.app.modules.meeting.DeclineMeetingRequestFragment";
	public static String MEETING_REQ_ADD = "com.melvovio.app.modules.meeting.AddMeetingRequestFragment";
	public static String MEETING_REQ_INVITEES = "com.melvovio.app.modules.meeting.InviteesFragment";
	public static String MEETING_REQ_ADD_INVITEES = "com.melvovio.app.modules.meeting.PickInviteesFragment";

    //MESSAGING
	public static String MESSAGING_LIST = "com.melvovio.app.modules.pubnub.ChannelsFragment";
	public static String MESSAGING_CONVERSATION = "com.melvovio.app.modules.pubnub.MessageConversation";
	public static String MESSAGING_CONVERSATION_DETAIL = "com.melvovio.app.modules.pubnub.MessageConversationDetail";
	public static String MESSAGING_CREATE_GROUP = "com.melvovio.app.modules.pubnub.CreateGroupChatFragment";
	
	public static String MESSAGING_NEW_CHAT = "com.melvovio.app.modules.pubnub.NewChatFragment";
	public static String MESSAGING_ADD_PARTICIPANTS = "com.melvovio.app.modules.pubnub.AddParticipantsToChatFragment";
	public static String MESSAGING_PICK_PARTICIPANTS_GROUP_CHAT = "com.melvovio.app.modules.pubnub.PickParticipantsForGroupChatFragment";
	
	
    //MAPS
	public static String MAP = "com.melvovio.app.modules.map.MapFragment";
	public static String MAP_V2 = "com.melvovio.app.modules.map.MapV2Fragment";
	public static String MAP_LIST = "com.melvovio.app.modules.map.MapListFragment";

    //INFO
	public static String INFO_EVENT = "com.melvovio.app.modules.info.EventInfoFragment";
	public static String INFO_VENUE = "com.melvovio.app.modules.info.VenueInfoFragment";
	public static String TRAVEL_DETAILS = "com.melvovio.app.modules.info.TravelDetailsFragment";

    //SETTINGS
	public static String SETTINGS = "com.melvovio.app.modules.settings.SettingsFragment";
	public static String SETTINGS_DEVICE = "com.melvovio.app.modules.settings.DeviceSettingsFragment";
	public static String PROFILE = "com.melvovio.app.modules.profile.ProfileFragment";
	public static String PROFILE_EDIT = "com.melvovio.app.modules.profile.EditProfileFragment";
	public static String PROFILE_INTERESTS = "com.melvovio.app.modules.profile.ProfileInterestsFragment";
	public static String PROFILE_MOOD = "com.melvovio.app.modules.profile.ProfileStatusFragment";
	public static String HELP_SCREEN = "com.melvovio.app.modules.help.HelpFragment";

    //MATCHING
	public static String MATCH = "com.melvovio.app.modules.match.MatchFragment";
	public static String MATCH_HAVE = "com.melvovio.app.modules.match.HaveMatchFragment";

    //OTHERS
	public static String SPEAKER_DETAIL = "com.melvovio.app.modules.speakers.SpeakerDetailFragment";
	public static String SPEAKER_LIST = "com.melvovio.app.modules.speakers.SpeakerListFragment";
	public static String AROUND_ME = "com.melvovio.app.modules.aroundme.AroundMeFragment";
	public static String SPONSOR_DETAIL = "com.melvovio.app.modules.sponsors.SponsorDetailFragment";
	public static String SPONSOR_LIST = "com.melvovio.app.modules.sponsors.SponsorListFragment";
	public static String WEBVIEW = "com.melvovio.app.modules.webview.WebViewFragment";
	public static String FORM = "com.melvovio.app.modules.webview.FormFragment";
	public static String FORM_OLD = "com.melvovio.app.modules.webview.FormFragmentOld";
	public static String PERSONAL_PROGRAM = "com.melvovio.app.modules.conferencebag.PersonalProgramFragment";
	public static String ITEM_PICKER = "com.melvovio.app.utils.ItemPickerFragment";
    public static String EXHIBITOR_PICKER = "com.melvovio.app.modules.exhibitors.ExhibitorPickerFragment";
	public static String LAUNCHER_GRID = "com.melvovio.app.modules.launcher.GridLauncherFragment";

    //SCAN
	public static String CHECKIN_TYPE = "com.melvovio.app.modules.checkin.CheckinTypeFragment";
	public static String CHECKIN_REGISTRANTLIST = "com.melvovio.app.modules.checkin.CheckinRegistrantList";
	public static String CHECKIN_ATTENDEEDETAIL = "com.melvovio.app.modules.checkin.CheckinAttendeeDetail";
	
	public static String CHECKIN_DETAIL = "com.melvovio.app.modules.checkin.CheckinDetailFragment";
	public static String CHECKIN_SCAN = "com.melvovio.app.modules.checkin.CheckinScanFragment";
	public static String CHECKIN_SUBTYPE = "com.melvovio.app.modules.checkin.CheckinSubTypeFragment";
	public static String LEAD_SCAN = "com.melvovio.app.modules.leadtracking.ScanLeadFragment";
	
	public static String SCAN_MANUAL = "com.melvovio.app.utils.ScanWithManualInputFragment"; 
	
	public static String LEAD_TRACKING = "com.melvovio.app.modules.leadtracking.LeadTabsFragment";
	public static String LEAD_VCARD = "com.melvovio.app.modules.leadtracking.VCardDetailFragment";

    public static String SOCKET_MOBILE = "com.melvovio.app.modules.socketmobile.SocketMobileFragment";
    public static String SWIPE_TO_MOBILE = "com.melvovio.app.modules.swipe2mobile.Swipe2MobileFragment";
    public static String FLASHLIGHT = "com.melvovio.app.modules.flashlight.FlashLightFragment";
    public static String PHOTO_SHARER = "com.melvovio.app.modules.photosharer.PhotoSharerFragment";

    public static String FILTER = "com.melvovio.app.modules.filter.FilterFragment";
    public static String FIND_MY_BLANK = "com.melvovio.app.modules.findmy.FindMyFragment";
    public static String FIND_MY_FRIENDS = "com.melvovio.app.modules.findmy.FindMyFriendsFragment";

    public static String GAMIFICATION = "com.melvovio.app.modules.gamification.GamificationFragment";
    public static String GAMIFICATION_PRIZE = "com.melvovio.app.modules.gamification.GamificationPrizeFragment";

    /**
     * These take the name from the class itself, so they follow a rename. For a top-level class
     * the canonical name equals the binary name that loadClass expects.
     */
    public static final String LEADER_BOARD = LeaderBoardFragment.class.getCanonicalName();
    public static final String LEADER_BOARD_DETAILS = LeaderBoardDetailFragment.class.getCanonicalName();
    public static final String LEADER_BOARD_INFO = LeaderBoardInfo.class.getCanonicalName();

    public static final String SELECT_SPEAKER = SelectSpeakerFragment.class.getCanonicalName();
    public static final String SELECT_TOPICS = SelectTopicFragment.class.getCanonicalName();

    public static final String NEW_ACTIVITY_FEED = ActivityFeedLauncher.class.getCanonicalName();
    public static final String AAD_POST = AddPostFragment.class.getCanonicalName();
    public static final String DETAIL_POST = PostDetailFragment.class.getCanonicalName();
    public static final String DETAIL_SHARE_LIKE = ShareLikeDetailFragment.class.getCanonicalName();
    public static final String ADD_LOCATION = AddLocation.class.getCanonicalName();
    public static final String FULL_SCREEN_IMAGE = FullScreenImage.class.getCanonicalName();
    public static final String SCREEN_SHARE = ShareFragment.class.getCanonicalName();

    public static String FULL_SCREEN_AD = "com.melvovio.app.modules.ad.FullScreenAd";

    public static String ASK_A_QUESTION = AskAQuestionFragment.class.getCanonicalName();
    public static String ADD_A_QUESTION = AddQuestionFragment.class.getCanonicalName();
    public static String QUESTION_LIST = QuestionListFragment.class.getCanonicalName();
    public static String ANSWER_QUESTION = AnswerFragment.class.getCanonicalName();

    public static String REGISTER = "com.melvovio.app.utils.usermodule.RequestAccountFragment";
	
	//telratix navigation
	public static String TELRATIX_CONTACT_LIST = "com.melvovio.app.modules.telratix.contacts.ContactsFragment";
	public static String TELRATIX_CONTACT_REQUESTS = "com.melvovio.app.modules.telratix.contacts.contactrequests.ContactRequestsFragment";
	public static String TELRATIX_CONTACT_PROFILE = "com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment";
	public static String TELRATIX_DISCOVERED_PROFILES = "com.melvovio.app.modules.telratix.discover.discoveredprofiles.DiscoveredProfilesFragment";
	public static String TELRATIX_USER_SETTINGS_STATUS = "com.melvovio.app.modules.telratix.usersettings.status.StatusFragment";
	public static String TELRATIX_USER_SETTINGS_INTERESTS = "com.melvovio.app.modules.telratix.usersettings.interests.InterestsFragment";
	public static String TELRATIX_USER_SETTINGS_BADGE_SYNC = "com.melvovio.app.modules.telratix.usersettings.badgesync.BadgeSyncFragment";
	public static String TELRATIX_USER_SETTINGS_DOWNLOAD_BADGE_CONTACTS = "com.melvovio.app.modules.telratix.usersettings.badgecontacts.DownloadBadgeContactsFragment";

    /**
     * Shorthand for opening in a new BaseActivity. isRoot is passed as false, but the Activity
     * path never reads it.
     */
    public static void open(FragmentActivity act, Intent intent, String clazz, String title){
		open(act,intent,clazz, title, OpenType.Activity, false);
	}
	
	/**
	 * clazz must not be null, since equals is called on it first. For the attendee detail screen
	 * the intent must carry the attendee id as the string extra "id". When the fetch runs, this
	 * method returns before anything is shown. The screen then opens from onPostExecute, and only
	 * if the task reports success. Every other screen opens at once through continueOpen.
	 */
	public static void open(final FragmentActivity act, final Intent intent, final String clazz, final String title, OpenType type, boolean isRoot){

		// attendee details are fetched from the server first when they are not yet in the database
		if(clazz.equals(Navigation.ATTENDEE_DETAIL)) {
			// Stored before the database check so the task below can reach the activity; it is
			// stored even when the attendee is already present.
			Navigation.fragmentActivity = act;
			String id = intent.getStringExtra("id");
			// Only a result of zero starts the fetch; any other value, such as 1, goes straight to
			// continueOpen below.
			int size = DB.getSize("attendees", "id", id);

			if(size == 0) {
				// Takes bundles that each name an attendee under "attendeeid". Returns false only
				// when handling a server response throws outside the per-attendee loop.
				final AsyncTask<Bundle, Void, Boolean> loadAttendee = new AsyncTask<Bundle, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Bundle... params) {
                        // Starts true. An empty response string or an empty attendee array still
                        // counts as success, and the screen opens with whatever the database
                        // already holds.
                        boolean everythingWentOk = true;
                        // Bundles are handled one after another; open passes exactly one.
                        for (Bundle p : params) {
                            if (Navigation.fragmentActivity != null) {
                                List<NameValuePair> postparams = new ArrayList<>();
                                // The event id is read again from Event. This method does not read
                                // the bundle's "eventid" entry.
                                postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                                postparams.add(new BasicNameValuePair("attendeeid", p.getString("attendeeid")));
                                // The request runs on the background thread with the stored
                                // activity as its context.
                                String response = Internet.request("attendees/get", postparams, fragmentActivity);
                                try {
                                    // Any exception in this block, including one from calling
                                    // isEmpty on the response or from reading data.attendees,
                                    // marks the whole load as failed.
                                    if (!response.isEmpty()) {
                                        JSONArray attendees = (new JSONObject(response)).getJSONObject("data")
                                                .getJSONArray("attendees");
                                        for (int i = 0; i < attendees.length(); i++) {
                                            // Each attendee is stored on its own. A malformed
                                            // entry is printed and skipped without changing the
                                            // result, so the rest are still saved.
                                            try {
                                                JSONObject attendee = attendees.getJSONObject(i);
                                                Parser.attendeeJSONToDb(attendee);
                                            } catch (Exception ee) { ee.printStackTrace(); }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    everythingWentOk = false;
                                }
                            }
                        }

                        return everythingWentOk;
                    }

                    @Override
					protected void onPreExecute() {
						super.onPreExecute();
                        // Runs on the main thread before doInBackground. The cast assumes the
                        // stored activity is a TCActivity and throws otherwise.
                        TCActivity aa = (TCActivity) Navigation.fragmentActivity;
                        if (aa != null) {
                            FragmentManager fragmentManager = aa.getSupportFragmentManager();
                            if (fragmentManager.getFragments() != null) {
                                // The fragment shown in the content box is taken as the one on top.
                                Fragment fragment = fragmentManager.findFragmentById(R.id.contentbox1);
                                // findFragmentById returns null when the content box is empty, and
                                // instanceof is false for null, so no dialog is shown then.
                                if (fragment instanceof BaseFragment) {
                                    BaseFragment baseFragment = (BaseFragment) fragment;
                                    // The dialog is shown only if the fragment has one and it is
                                    // not already visible.
                                    if (baseFragment != null && baseFragment.loading != null
                                            && !baseFragment.loading.isShowing()) {
                                        baseFragment.loading.show();
                                    }
                                }
                            }
                        }
					}

					@Override
					protected void onPostExecute(Boolean ok) {
						super.onPostExecute(ok);
						// The dialog is hidden in every case. The screen is opened only on
						// success.
                            TCActivity aa = (TCActivity) Navigation.fragmentActivity;
                            // Mirrors onPreExecute. It hides the dialog of whatever BaseFragment
                            // sits in the content box now, which may not be the one that showed it
                            // if the screen changed meanwhile.
                            if (aa != null) {
                                FragmentManager fragmentManager = aa.getSupportFragmentManager();
                                if (fragmentManager.getFragments() != null) {
                                    Fragment fragment = fragmentManager.findFragmentById(R.id.contentbox1);
                                    if (fragment instanceof BaseFragment) {
                                        BaseFragment baseFragment = (BaseFragment) fragment;
                                        if (baseFragment != null && baseFragment.loading != null
                                                && baseFragment.loading.isShowing()) {
                                            baseFragment.loading.hide();
                                        }
                                    }
                                }
                            }
						// A screen shown inside act is not committed once act is closing or gone
						// (closed or turned meanwhile).
						if(ok && (type == OpenType.Activity || !(act.isFinishing() || act.getSupportFragmentManager().isDestroyed()))) {
							// With type Activity the new BaseActivity is started from act even if
							// act is finishing. For example, with ok true, type ContextBox and act
							// finishing, the second operand is false and nothing opens.
							continueOpen(act, intent, clazz, title, type, isRoot);
						}
					}
				};

				// doInBackground posts the bundle's "attendeeid". AsyncTask requires execute to be
				// called on the main thread.
				Bundle getAttendeesBundle = new Bundle();
				getAttendeesBundle.putString("attendeeid", id);
				getAttendeesBundle.putString("eventid", Event.getInstance().getId());
				loadAttendee.execute(getAttendeesBundle);

                // Returning here leaves the rest to onPostExecute, which calls continueOpen
                // itself. Falling through would open the screen a second time.
                return;
			}
		}

		continueOpen(act, intent, clazz, title, type, isRoot);
	}
	
	/**
	 * Dispatches on type; ContextBox and Tablet take the same path. isRoot matters only for the
	 * two fragment placements, where it decides whether the change goes on the back stack.
	 * openActivity does not receive it.
	 */
	private static void continueOpen(FragmentActivity act, Intent intent, String clazz, String title, OpenType type, boolean isRoot) {
		switch(type){
		case ContextBox:
			setContextBox(act, intent, clazz, title, isRoot);
			break;
		case Activity:
			openActivity(act, intent, clazz, title);
			break;
		case ActivityChild:
			setActivityChild(act, intent, clazz, title, isRoot);
			break;
		case Tablet:
			setContextBox(act, intent, clazz, title, isRoot);
			break;
		}
	}
	
	/**
	 * Always starts a new BaseActivity. When it finishes, act's onActivityResult is called with
	 * requestCode.
	 */
	public static void openForResult(FragmentActivity act, Intent intent, String clazz, String title, int requestCode){
		openActivityForResult(act,intent,clazz,title, requestCode);
	}
	
	
	/**
	 * Places the fragment in R.id.contentbox1 of act with the up arrow shown. The
	 * "isChildActivity" flag goes both into the fragment's arguments and into act's own intent, so
	 * readers of either one see the host as a child activity.
	 */
	private static void setActivityChild(FragmentActivity act, Intent intent, String clazz, String title, boolean isRoot){
		// These extras must be set before getFragment, which reads "clazz" from this intent and
		// copies all of its extras into the fragment's arguments.
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);
		intent.putExtra("isChildActivity",true);
		Fragment fr = getFragment(act,intent);
		// This changes the intent returned by act.getIntent(), so a later restart that relaunches
		// act with that intent carries the flag too.
		act.getIntent().putExtra("isChildActivity",true);
		
		FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.contentbox1, fr);
		// With isRoot true no back stack entry is added, so Back does not bring back the replaced
		// fragment.
		if(!isRoot) trans.addToBackStack(null);
		trans.commit();
	}
	
	/**
	 * Replaces the content box without a home-as-up arrow and puts a new AdFragment in R.id.ads.
	 */
	private static void setContextBox(FragmentActivity act, Intent intent, String clazz, String title, boolean isRoot){
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
        Fragment fr = getFragment(act,intent);
		FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.contentbox1, fr);
        // The ad is replaced in the same transaction as the content. Popping the back stack entry
        // therefore brings back the previous ad along with the previous content.
        if (intent.hasExtra("clazz")) {
            Log.v("FRD_ADS", "newInstance from Navigation");
            AdFragment adFragment = AdFragment.newInstance();
            trans.replace(R.id.ads, adFragment);
        }

		if(!isRoot) trans.addToBackStack(null);
		trans.commit();
	}

	private static void openActivity(FragmentActivity act, Intent intent, String clazz, String title){
		// The caller's flags are kept, and its extras are copied before clazz and title are put,
		// so those two override any extras of the same name. With request code 0, act's
		// onActivityResult receives 0 when the child finishes.
		Intent actIntent = new Intent(act, BaseActivity.class); 
		// Skipped when the caller's intent has no extras.
		if(intent.getExtras() != null) actIntent.putExtras(intent.getExtras());
		actIntent.setFlags(intent.getFlags());
		actIntent.putExtra("clazz", clazz);
		actIntent.putExtra("title", title);
		act.startActivityForResult(actIntent, 0);
	}
	
	/**
	 * Closes the screen shown by fr. On tablets it pops one entry off fr's fragment manager back
	 * stack; elsewhere it finishes the host activity. A null fragment, manager or activity makes
	 * it do nothing. A placement made with isRoot true left no entry, so popping on a tablet
	 * undoes an earlier entry, if there is one.
	 */
	public static void finish(Fragment fr){
		if(fr != null) {
			if(App.tablet){
				FragmentManager fm = fr.getFragmentManager();
				if(fm != null)
				fm.popBackStack();
			} else {
				Activity a = fr.getActivity();
				
				if(a!= null){
					a.finish();
				}
			}
		}
	}
	
	/**
	 * Like setContextBox, but it also passes requestCode in the arguments, always adds to the back
	 * stack and puts in no new ad.
	 */
	private static void setContextBoxForResult(FragmentActivity act, Intent intent, String clazz, String title, int requestCode){
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

		Fragment fr = getFragment(act,intent);
		
		FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.contentbox1, fr);
		trans.addToBackStack(null);
		trans.commit();
	}
	
	
	/**
	 * Same as openActivity, except that the caller chooses the request code and the caller's
	 * intent flags are not copied.
	 */
	public static void openActivityForResult(FragmentActivity act, Intent intent, String clazz, String title, int requestCode){
		Intent actIntent = new Intent(act, BaseActivity.class); 
		if(intent.getExtras() != null) actIntent.putExtras(intent.getExtras());
		actIntent.putExtra("clazz", clazz);
		actIntent.putExtra("title", title);
		act.startActivityForResult(actIntent, requestCode);
	}
	
	/**
	 * Builds the fragment named by the intent's "clazz" extra, using act's class loader and the
	 * class's public no-argument constructor, and gives it all the intent's extras as arguments.
	 * Any failure is printed and returns null, for example an unknown name, a class without that
	 * constructor or a class that is not a support Fragment.
	 */
	@SuppressWarnings("unchecked")
	public static Fragment getFragment(Activity act, Intent intent){
		Fragment fragment;
		String clazzName = intent.getStringExtra("clazz");

		ClassLoader loader = act.getClassLoader();
		Class clazz;
		
		try{
			clazz = loader.loadClass(clazzName);
			Constructor constructor = clazz.getConstructor();
			fragment = (Fragment)constructor.newInstance();
			fragment.setArguments(intent.getExtras());
		} catch (Exception e) {
			e.printStackTrace();
			fragment = null;
		}
		return fragment;
	}
	
	/**
	 * Rebuilds the current screen. LauncherDrawer is matched by exact class, so subclasses take
	 * the other branch. There, fr is detached and reattached in one transaction, which recreates
	 * its view but keeps the same instance. Any other activity finishes and starts again with its
	 * own intent, including extras added since launch such as "isChildActivity"; fr is not used in
	 * that branch.
	 */
	public static void restart(Activity a, Fragment fr){
		if (a.getClass() == LauncherDrawer.class){
			FragmentTransaction ft = fr.getFragmentManager().beginTransaction();
			ft.detach(fr).attach(fr).commit();
		} else {
			a.finish();
			a.startActivity(a.getIntent());
		}
	}
	
	
	/**
	 * Plain holder for an intent, a screen class name and a title, the same three values open
	 * takes. Its fields are public and can be changed.
	 */
	public static class NavigationObject{
		public Intent intent;
		public String clazz;
		public String title;
		public NavigationObject(Intent intent, String clazz, String title){
			this.intent = intent;
			this.clazz = clazz;
			this.title = title;
		}
	}
}
