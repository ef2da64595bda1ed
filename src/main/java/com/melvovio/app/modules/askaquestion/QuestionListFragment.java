/*
 * Shows the questions for one session or speaker and sends every question action to a server
 * through the activity's support LoaderManager. onCreateView reads the arguments, the event's
 * stored question settings and the registrant's first role, then builds the views and an adapter
 * over the shared list mTcObjectQuestionList. setDataToViews rebuilds that adapter and calls
 * requestQuestion. Online, requestQuestion posts a paged request; offline, it runs a SQL query
 * against the local question table. Each action posts login fields plus event and question id
 * under its own loader id, and onLoadFinished routes each result by that id to a method that
 * patches the matching list entry and passes the list back to the adapter.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the click listener for its tabs and input bar, receives the results of every
 * loader it starts, and is the callback object handed to each QuestionListAdapter it creates. The
 * interface methods below therefore all follow one pattern: build the post parameters, wrap them
 * in an AsyncInputOperations tagged with a loader id, and start that loader. The result comes back
 * later in onLoadFinished, not as a return value.
 */
public class QuestionListFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, AdapterCallbackInf {

    private RecyclerView mRecyclerViewQuestions;
    /**
     * Defaults to the attendee constant. onCreateView replaces it with the name of a Role when the
     * registrant has roles, and the logged-out path in prepareViews resets it to attendee. Menus,
     * tabs and requestQuestion compare it case-insensitively, while prepareViews passes it to
     * Role.valueOf, which needs the exact enum name.
     */
    private String mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
    /**
     * mModeratedSelected is true while the Moderated tab is chosen, and it is preset for speakers
     * under one-step moderation. It is sent as "moderated" with the value 1 or 0, and it adds a
     * status filter to the offline queries. mIsUserLoggedIn is read once in onCreateView and
     * decides which branch prepareViews takes.
     */
    private boolean mModeratedSelected,
            mIsUserLoggedIn;
    private RelativeLayout mRlTypeQuestion, mRelativeLayoutTypeYourQuestion, mRelativeLayoutSpeakerTop, mRelativeLayoutModerateOption;
    private TextView mTextViewAll, mTextViewModerator, mTextViewNoQuestionAvailable, mTvTypeQuestion, mTextViewSpeakerTop;
    private RoundedImageView mRoundedImageUser;
    /**
     * Starts as the recent view. The filter context menu switches it between popular and recent.
     * It is sent as "viewtype", and the offline path compares it with "popular" to choose the
     * query's ordering.
     */
    private String mViewType = Constants.AskAQuestionLabel.VIEW_TYPE_RECENT;
    private QuestionListAdapter mAdapter;
    /**
     * The single list shared with every adapter instance. It is cleared on reload, filled from
     * loader results, and patched in place by the result handlers, each of which then calls
     * resetList so the adapter redraws.
     */
    private ArrayList<TCObject> mTcObjectQuestionList = new ArrayList<>();
    /**
     * These values come from the fragment arguments, and either id may be null. Both ids are sent
     * online when present. Offline, the speaker query is assigned after the session query, so the
     * speaker id wins when both are set.
     */
    private String mSpeakerId, mEventId, mSessionId, mSessionName, mSpeakerName;

    private View mView;

    private ProgressBar mProgressBar;
    /**
     * Page size for the first load and for swipe refresh. It is also passed to every adapter
     * instance.
     */
    private int mLimit = 10;
    private ImageView imageViewAnonymous;
    /**
     * Starts empty, so the equalsIgnoreCase checks in onCreateView, onCreateOptionsMenu and
     * initializeViews have a value to compare even when the event has no settings row or the row
     * has no moderation key.
     */
    private String mModerationLevel = "";
    /**
     * These items stay null until onCreateOptionsMenu runs, so every visibility change checks them
     * first. itemEdit exists only for moderators under active moderation and for speakers when
     * moderation is "none".
     */
    private MenuItem itemFiler, itemInfo, itemEdit;
    /**
     * Item ids used in onOptionsItemSelected to tell the three added menu items apart.
     */
    private final int FILTER = 2361, INFO = 2362, EDIT = 2363;
    /**
     * Edit mode flag. onOptionsItemSelected, onBackPressed, onClick, setDataToViews and
     * UpdateListDelete all change it, and each change is mirrored to the Edit item's title by
     * deleteMenuText. The adapter is also told through isDelete when edit mode is toggled from the
     * menu or by back.
     */
    private boolean isDeleteOn;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * First questionsettings row for the event, or null. It gates online requests in
     * requestQuestion and is given to each adapter.
     */
    private TCObject tcObjectQuestionSetting;
    /**
     * Set to false by requestQuestion when the settings row has no displayquestions key.
     * onCreateOptionsMenu reads it to hide the items if the menu is built after that point.
     */
    private boolean isQuestionSettingAvailable = true;

    /**
     * The current adapter cast to AdapterMethodsInf. It is replaced whenever a new adapter is
     * created, so resetList always reaches the adapter that is attached.
     */
    private AdapterMethodsInf mAdapterMethodsInf;

    /**
     * Posts a like for the question under loader id 10004. onLoadFinished passes the result to
     * UpdateListWithLikeDisLike with the status "like", which stores the returned counts on the
     * matching entry.
     */
    @Override
    public void addLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10004, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // If a loader with this id already exists, restartLoader is used so that the new bundle,
        // carrying the new question id, replaces the old arguments; initLoader would reuse the
        // existing loader and its old arguments. forceLoad starts the work right away. The same
        // pattern appears in every request method.
        if (getActivity().getSupportLoaderManager().getLoader(10004) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10004, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10004, bundle, this).forceLoad();
        }
    }

    /**
     * Withdraws a like under loader id 10005. The result handler is called with a null status, so
     * the entry's like_dislike marker is cleared while the returned counts are copied over.
     */
    @Override
    public void removeLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10005, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10005) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10005, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10005, bundle, this).forceLoad();
        }
    }

    /**
     * Posts a dislike under loader id 10006. The result handler marks the entry with "dislike" and
     * copies the returned like and dislike counts.
     */
    @Override
    public void addDisLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10006, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10006) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10006, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10006, bundle, this).forceLoad();
        }
    }

    /**
     * Withdraws a dislike under loader id 10007. As with removing a like, the marker becomes null
     * and the counts are taken from the response.
     */
    @Override
    public void removeDisLikeQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10007, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10007) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10007, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10007, bundle, this).forceLoad();
        }
    }


    /**
     * Loads one page at the given offset and limit, keeping the current view type and leaving the
     * progress bar hidden. It follows the same online or offline path as a full reload but does
     * not clear the list first.
     */
    @Override
    public void callQuestionRequest(int offset, int limit) {
        requestQuestion(offset, limit, mViewType, false);
    }

    /**
     * Marks the question as answered under loader id 10008. updateListWithMarkAsAnswered then
     * copies question_isanswered from the response onto the matching entry.
     */
    @Override
    public void markedAnsweredRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10008, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10008) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10008, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10008, bundle, this).forceLoad();
        }
    }

    /**
     * Approves the question under loader id 10009. The result goes to
     * updateListWithQuestionStatus, which copies question_questionstatus.
     */
    @Override
    public void approveQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10009, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10009) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10009, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10009, bundle, this).forceLoad();
        }
    }

    /**
     * Denies the question under loader id 10010. This shares the status handler with approve and
     * send to speaker.
     */
    @Override
    public void denyQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10010, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10010) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10010, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10010, bundle, this).forceLoad();
        }
    }

    /**
     * Sends the question to the speaker under loader id 10011. The updated question_questionstatus
     * is copied onto the entry by updateListWithQuestionStatus.
     */
    @Override
    public void sendToSpeakerQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10011, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10011) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10011, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10011, bundle, this).forceLoad();
        }
    }

    /**
     * Puts the question on the external screen under loader id 10012.
     * UpdateListWithSendOrRemoveQuestionFromScreen copies question_showonexternalscreen from the
     * response.
     */
    @Override
    public void sendToScreenQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10012, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10012) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10012, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10012, bundle, this).forceLoad();
        }
    }

    /**
     * Takes the question off the external screen under loader id 10016. It uses the same handler
     * as sending it to the screen, so the response's flag decides the entry's new state.
     */
    @Override
    public void removeFromScreenQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10016, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10016) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10016, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10016, bundle, this).forceLoad();
        }
    }

    /**
     * Deletes the question under loader id 10013. The result handler UpdateListDelete leaves edit
     * mode and shows the "question deleted" message.
     */
    @Override
    public void deleteQuestionRequest(Object object) {
        TCObject tcObjectQuestion = (TCObject) object;
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams = addLoginParams(mPostParams);
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("questionid", tcObjectQuestion.get("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10013, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10013) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10013, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10013, bundle, this).forceLoad();
        }
    }

    /**
     * The constants are lowercase so that name() produces the same strings the code compares
     * against, such as "moderator" in setDataToViews. It also lets Role.valueOf in prepareViews
     * accept the names roleOf returns.
     */
    public enum Role {
        attendee, moderator, speaker
    }

    /**
     * Matches a role string to a constant, ignoring case, and falls back to attendee when nothing
     * matches. For example, "Speaker" gives speaker, while "guest", "" or null give attendee.
     */
    private Role roleOf(String role) {
        for (Role r : Role.values()) {
            if (r.name().equalsIgnoreCase(role))
                return r;
        }
        return Role.attendee;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, and the filter, info and edit
        // items would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. The root is kept in mView because it also serves as the
        // anchor for the filter context menu and for snackbars.
        mView = inflater.inflate(R.layout.fragment_question_list, null, false);
        mIsUserLoggedIn = UserModule.isLoggedIn(getActivity());
        // The arguments must be present and should carry eventid. Speaker id, session id and the
        // two names may each be absent, in which case the fields are null.
        Bundle argument = getArguments();
        mSpeakerId = argument.getString("speakerid");
        mEventId = argument.getString("eventid");
        mSessionId = argument.getString("sessionid");
        mSessionName = argument.getString("sessionname");
        mSpeakerName = argument.getString("speakername");

        // Both lookups read the local database by key. The settings row may be missing, and only
        // then does mModerationLevel stay empty.
        tcObjectQuestionSetting = DB.getFirstObject("questionsettings", "eventid", mEventId);
        TCObject tcObjectRegistrant = DB.getFirstObject("registrant", "id", UserModule.getRegistrant(getActivity()).get("id"));
        if(tcObjectQuestionSetting != null && tcObjectQuestionSetting.has("moderation")) {
            mModerationLevel = tcObjectQuestionSetting.get("moderation");
        }

        // reg_roles can list several comma-separated roles, and only the first is used. For
        // example, "speaker,moderator" splits into two parts, and roleOf turns "speaker" into
        // Role.speaker, so the field becomes "speaker".
        mRoleRegistrant = tcObjectRegistrant.get("reg_roles");
        if (mRoleRegistrant == null) {
            mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
        } else {
            String[] strings = mRoleRegistrant.split(",");
            if (strings != null)
                mRoleRegistrant = roleOf(strings[0]).name();
        }

        // A speaker under one-step moderation starts on the moderated view, so the first request
        // already carries moderated = 1 and, offline, the status filter.
        if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER)) {
            if (mModerationLevel.equalsIgnoreCase("onestep"))
                mModeratedSelected = true;
        }

        // initializeViews must run first, because prepareViews and the setDataToViews call at its
        // end use the views it looks up.
        initializeViews(mView);
        prepareViews(mView);

        return mView;
    }

    @Override
    public boolean onBackPressed() {
        // While edit mode is on, back only leaves edit mode: it resets the Edit title, tells the
        // adapter, and consumes the event. A second press then goes to the base class.
        if (isDeleteOn) {
            isDeleteOn = false;
            deleteMenuText();
            mAdapter.isDelete(isDeleteOn);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Filter is always shown as an action and info shows when there is room. Both icons are
        // tinted with the layout's navigation colour.
        itemFiler = menu.add(0, FILTER, 0, Localization.getStringByName(getActivity(), "session_action_filter", R.string.filter));
        itemFiler.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemFiler.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sessionfilter, LO.getLo("navigationColor")));

        itemInfo = menu.add(0, INFO, 1, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.TITLE_LABEL_INFO));
        itemInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemInfo.setIcon(UI.getColorOverlay(getActivity(), R.drawable.navbar_icon_info, LO.getLo("navigationColor")));

        // Edit appears for a moderator unless moderation is "none", and for a speaker only when
        // moderation is "none". For example, a moderator on "twostep" gets Edit, while a speaker
        // on "twostep" does not, so itemEdit stays null.
        if (mRoleRegistrant.equalsIgnoreCase(Role.moderator.toString()) && !mModerationLevel.equalsIgnoreCase("none")) {
            itemEdit = menu.add(0, EDIT, 2, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ACTION_EDIT));
            itemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER) && mModerationLevel.equalsIgnoreCase("none")) {
            itemEdit = menu.add(0, EDIT, 2, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ACTION_EDIT));
            itemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // If requestQuestion already found no displayquestions setting before the menu was built,
        // the new items are hidden here as well.
        if(!isQuestionSettingAvailable) {
            if (itemFiler != null && itemInfo != null) {
                itemFiler.setVisible(false);
                itemInfo.setVisible(false);
                if (itemEdit != null)
                    itemEdit.setVisible(false);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The popular and recent choices are added only when the menu is opened for the fragment's
        // root view. Their ids, 0 and 1, are read in onContextItemSelected.
        if (v.equals(mView)) {
            menu.add(0, 0, 0, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_POPULAR));
            menu.add(0, 1, 0, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_RECENT));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case FILTER:
                // The root is registered only for this one call and unregistered at once, so the
                // context menu opens from the Filter item and not from a long press on the screen.
                registerForContextMenu(mView);
                getActivity().openContextMenu(mView);
                unregisterForContextMenu(mView);
                break;
            case INFO:
                Intent intent = new Intent();
                // The role string goes to the help screen as its "screen" extra, so that screen
                // can choose what to show for the role.
                intent.putExtra("screen", mRoleRegistrant);
                Navigation.open(getActivity(), intent, Navigation.HELP_SCREEN, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.TITLE_LABEL_INFO));
                break;
            case EDIT:
                // Toggles edit mode, updates the Edit title, and tells the adapter the new state.
                isDeleteOn = !isDeleteOn;
                deleteMenuText();
                mAdapter.isDelete(isDeleteOn);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the done label while edit mode is on and the edit label otherwise. It reads itemEdit,
     * which only exists for the roles that get the Edit item.
     */
    private void deleteMenuText() {
        if (isDeleteOn)
            itemEdit.setTitle(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_EDITING_DONE));
        else
            itemEdit.setTitle(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ACTION_EDIT));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 0 selects popular and item 1 selects recent. Either choice reloads the list from
        // the first page through setDataToViews.
        switch (item.getItemId()) {
            case 0:
                mViewType = Constants.AskAQuestionLabel.VIEW_TYPE_POPULAR;
                setDataToViews();
                break;
            case 1:
                mViewType = Constants.AskAQuestionLabel.VIEW_TYPE_RECENT;
                setDataToViews();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result reloads the list from the first page, so changes made on another
        // screen show up when the user returns.
        setDataToViews();
    }

    @Override
    public void onResume() {
        // No extra work: loading happens from onCreateView and from user actions, not on resume.
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));

        // getTitle is treated as HTML. Before API 24, the one-argument Html.fromHtml is used; from
        // API 24 on, the overload that takes a mode flag is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString()));
        else
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString(), Html.FROM_HTML_MODE_LEGACY));
    }


    /**
     * initialize views
     *
     * @param view source
     */
    private void initializeViews(View view) {
        mRlTypeQuestion = (RelativeLayout) view.findViewById(R.id.rel_type_question);
        mRecyclerViewQuestions = (RecyclerView) view.findViewById(R.id.recycle_view_questions);
        mRoundedImageUser = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee);
        mTvTypeQuestion = (TextView) view.findViewById(R.id.tv_type_your_question);
        mTextViewAll = (TextView) view.findViewById(R.id.tv_all_label);
        mTextViewModerator = (TextView) view.findViewById(R.id.tv_moderated_label);
        mRelativeLayoutTypeYourQuestion = (RelativeLayout) view.findViewById(R.id.relative_layout_type_question);
        mRelativeLayoutSpeakerTop = (RelativeLayout) view.findViewById(R.id.relative_layout_speaker_top);
        mRelativeLayoutModerateOption = (RelativeLayout) view.findViewById(R.id.relative_layout_bar_moderate);
        mTextViewNoQuestionAvailable = (TextView) view.findViewById(R.id.tv_question_not_available);
        imageViewAnonymous = (ImageView) view.findViewById(R.id.image_view_anonymous);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_question_list);
        // The empty-state text stays hidden until a load finishes with no questions, or until the
        // settings hide questions.
        mTextViewNoQuestionAvailable.setVisibility(View.GONE);
        mTextViewNoQuestionAvailable.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_CONTENT_NOT_UNAVAILABLE));
        mTextViewSpeakerTop = (TextView) view.findViewById(R.id.text_view_speaker_list_top);
        // No moderation and one-step moderation both use the "moderator off" speaker heading;
        // two-step uses the "moderator on" heading. Any other non-empty value leaves the heading
        // text unchanged.
        if (mModerationLevel != null && mModerationLevel.length() > 0) {
            if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_NONE_STEP)) {
                mTextViewSpeakerTop.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER_LIST_HEADING_MODERATOR_OFF));
            } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_ONE_STEP)) {
                mTextViewSpeakerTop.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER_LIST_HEADING_MODERATOR_OFF));
            } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_TWO_STEP)) {
                mTextViewSpeakerTop.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER_LIST_HEADING_MODERATOR_ON));
            }
        }

        mTvTypeQuestion.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_YOUR_QUESTION));

        UI.setFont(mTvTypeQuestion);
        UI.setFont(mTextViewAll);
        UI.setFont(mTextViewModerator);

        UI.setTextColor(R.id.tv_type_your_question, LO.getLo("textcolor"), view);

        mTextViewAll.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_ALL));

        mTextViewModerator.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_MODERATED));
        // The All and Moderated tabs and the type-your-question bar all go to onClick, which tells
        // them apart by view id.
        mTextViewAll.setOnClickListener(this);
        mTextViewModerator.setOnClickListener(this);

        mRlTypeQuestion.setOnClickListener(this);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
    }


    /**
     * prepare and assign views
     *
     * @param view container of views
     */
    private void prepareViews(View view) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerViewQuestions.setLayoutManager(linearLayoutManager);
        // A logged-in user gets an avatar. Picasso loads imageurl when the registrant has one, and
        // the initials view replaces the image if that load fails or there is no URL.
        if (mIsUserLoggedIn) {
            final TCObject mRegistrant = UserModule.getRegistrant(getActivity());
            if (mRegistrant.has("imageurl")) {
                Callback callback = new Callback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        mRoundedImageUser.setVisibility(View.GONE);
                        TextView textViewInitial = (TextView) view.findViewById(R.id.tv_profile_initial);
                        textViewInitial.setVisibility(View.VISIBLE);
                        // The initials are the first-name initial followed by the initial of the
                        // name field, both produced by Converter.getInitial.
                        textViewInitial.setText(Converter.getInitial(mRegistrant.get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
                    }
                };
                Utils.loadImageFromPicasso(getActivity(), mRegistrant.get("imageurl"), mRoundedImageUser, callback);
            } else {
                mRoundedImageUser.setVisibility(View.GONE);
                TextView textViewInitial = (TextView) view.findViewById(R.id.tv_profile_initial);
                textViewInitial.setVisibility(View.VISIBLE);
                textViewInitial.setText(Converter.getInitial(mRegistrant.get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
            }

            // Each role gets its own layout: an attendee sees only the type-your-question bar; a
            // moderator sees that bar plus the All/Moderated tabs; a speaker sees only the speaker
            // heading.
            switch (Role.valueOf(mRoleRegistrant)) {
                case attendee:
                    mRelativeLayoutSpeakerTop.setVisibility(View.GONE);
                    mRelativeLayoutModerateOption.setVisibility(View.GONE);
                    mRelativeLayoutTypeYourQuestion.setVisibility(View.VISIBLE);
                    break;
                case moderator:
                    mRelativeLayoutSpeakerTop.setVisibility(View.GONE);
                    mRelativeLayoutModerateOption.setVisibility(View.VISIBLE);
                    mRelativeLayoutTypeYourQuestion.setVisibility(View.VISIBLE);
                    break;
                case speaker:
                    mRelativeLayoutModerateOption.setVisibility(View.GONE);
                    mRelativeLayoutTypeYourQuestion.setVisibility(View.GONE);
                    mRelativeLayoutSpeakerTop.setVisibility(View.VISIBLE);
                    break;
            }

            // The adapter holds the shared list, the role, the settings and the page size. This
            // fragment is its callback for question actions and paging.
            mAdapter = new QuestionListAdapter(mTcObjectQuestionList, getActivity(), this, mRoleRegistrant, tcObjectQuestionSetting, mLimit);
            mAdapterMethodsInf = (AdapterMethodsInf) mAdapter;
            mRecyclerViewQuestions.setAdapter(mAdapter);
        } else {
            // A logged-out user sees the anonymous icon and is always treated as an attendee,
            // whatever the registrant row said.
            mRoundedImageUser.setVisibility(View.GONE);
            imageViewAnonymous.setVisibility(View.VISIBLE);
            mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
            mAdapter = new QuestionListAdapter(mTcObjectQuestionList, getActivity(), this, mRoleRegistrant, tcObjectQuestionSetting, mLimit);
            mAdapterMethodsInf = (AdapterMethodsInf) mAdapter;
            mRecyclerViewQuestions.setAdapter(mAdapter);
        }


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Online, a swipe reloads the first page with the swipe spinner and no progress
                // bar. Offline, the spinner is stopped at once and a no-connection message is
                // shown instead.
                if (Check.isConnectedToInternet(getActivity())) {
                    requestQuestion(0, mLimit, mViewType, false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(mView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Runs the first load, which also sets the moderator tab colours.
        setDataToViews();
    }

    /**
     * Request Question api, or read the stored questions when offline
     *
     * @param offset Offset
     * @param limit  limit
     */
    private void requestQuestion(int offset, int limit, String viewType, boolean isProgressBarVisible) {
        // Online, the settings decide what happens. Attendees get questions only when
        // displayquestions is "1"; moderators and speakers always do. For example, an attendee
        // with displayquestions "0" sees the empty state and the hidden menu, and no request is
        // made. When no settings row exists at all, nothing is requested while online.
        if (Check.isConnectedToInternet(getActivity())) {
            if(tcObjectQuestionSetting != null) {
                if(tcObjectQuestionSetting.has("displayquestions")) {
                    if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {
                        if (tcObjectQuestionSetting.get("displayquestions").equalsIgnoreCase("1")) {
                            makeQuestionRequest(offset, limit, viewType, isProgressBarVisible);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
                            mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
                            if (itemFiler != null && itemInfo != null) {
                                itemFiler.setVisible(false);
                                itemInfo.setVisible(false);
                                if (itemEdit != null)
                                    itemEdit.setVisible(false);
                            }
                        }
                    } else {
                        makeQuestionRequest(offset, limit, viewType, isProgressBarVisible);
                    }
                } else {
                    // A settings row without displayquestions shows the empty state and sets
                    // isQuestionSettingAvailable, so a menu built later also hides its items.
                    mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
                    mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
                    if (itemFiler != null && itemInfo != null) {
                        itemFiler.setVisible(false);
                        itemInfo.setVisible(false);
                        if (itemEdit != null)
                            itemEdit.setVisible(false);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    isQuestionSettingAvailable = false;
                }
            }
        } else {
            // Offline, the question is read from the local question table instead. The ids are
            // quoted with sqlEscapeString. LIMIT and OFFSET page the result: offset 10 with limit
            // 10 returns rows 11 to 20. If neither id is set, the query stays empty.
            String query = "";
            // The popular order puts rows first by question_answer, then by popularity, which is
            // like_count minus dislike_count, and then newest first. For example, a question with
            // 5 likes and 2 dislikes scores 3 and ranks above one scoring 1. On the moderated
            // view, only the listed statuses or answered rows are kept.
            if (viewType.equalsIgnoreCase("popular")) {
                if (mSessionId != null) {
                    if (mModeratedSelected)
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_isanswered='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                    else
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                }
                if (mSpeakerId != null) {
                    if (mModeratedSelected)
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(mSpeakerId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_isanswered='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                    else
                        query = "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(mSpeakerId) + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offset;
                }
            } else {
                // The recent order is newest first by creation timestamp, with the same optional
                // status filter for the moderated view.
                if (mSessionId != null) {
                    if (mModeratedSelected)
                        query = "Select * from question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_isanswered='1' OR  question_questionstatus= 'denied' )   ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    else
                        query = "Select * from question WHERE  question_sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) + "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                }
                if (mSpeakerId != null) {
                    if (mModeratedSelected)
                        query = "Select * from question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(mSpeakerId) + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_isanswered='1' OR  question_questionstatus= 'denied' )  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                    else
                        query = "Select * from question WHERE  question_speakerid= " + DatabaseUtils.sqlEscapeString(mSpeakerId) + " ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offset;
                }
            }
            // The query runs under loader id 100015, and UpdateQuestionListFromDB appends the
            // returned rows.
            QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100015, addQuestionRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
            if (getActivity().getSupportLoaderManager().getLoader(100015) != null) {
                getActivity().getSupportLoaderManager().restartLoader(100015, bundle, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().initLoader(100015, bundle, this).forceLoad();
            }
        }
    }

    /**
     * The progress bar appears only for a first-page load that asks for it. Paging calls and swipe
     * refresh leave it hidden.
     */
    private void makeQuestionRequest(int offset, int limit, String viewType, boolean isProgressBarVisible) {
        if (offset == 0 && isProgressBarVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // The timestamp is in whole seconds, cast to int. It is sent as currenttimestamp and is
        // also part of the hash.
        String currentTime = String.valueOf((int) (System.currentTimeMillis() / 1000));
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        if (mSessionId != null)
            mPostParams.add(new ParcelableNameValuePair("sessionid", mSessionId));
        if (mSpeakerId != null)
            mPostParams.add(new ParcelableNameValuePair("speakerid", mSpeakerId));
        // Offset and limit are sent as decimal strings. updateQuestionList later reads "offset"
        // back from the echoed parameters to tell a first page from a later one.
        mPostParams.add(new ParcelableNameValuePair("offset", offset + ""));
        mPostParams.add(new ParcelableNameValuePair("limit", limit + ""));
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        mPostParams.add(new ParcelableNameValuePair("viewtype", viewType));
        mPostParams.add(new ParcelableNameValuePair("moderated", mModeratedSelected ? "1" : "0"));

        // Credentials are added only when the stay-logged-in preference is set. The hash is md5 of
        // the login, then the timestamp, then md5 of the password followed by the salt, then the
        // salt. addLoginParams builds the same fields for the action requests.
        SharedPreferences pref = UserModule.getAppUserModulePreferences(getContext());
        if (pref != null) {
            boolean stayLogged = pref.getBoolean("stayloggedin", false);
            if (stayLogged) {
                String salt = "YOUR_SALT_HERE";
                String login = pref.getString("login", "");
                String password = pref.getString("password", "");
                String passhash = Converter.md5(password + salt);
                String hash = Converter.md5(login + currentTime + passhash + salt);
                mPostParams.add(new ParcelableNameValuePair("login", login));
                mPostParams.add(new ParcelableNameValuePair("hash", hash));
                mPostParams.add(new ParcelableNameValuePair("currenttimestamp", currentTime));
                TCObject tcObjectRegistrant = UserModule.getRegistrant(getActivity());
                mPostParams.add(new ParcelableNameValuePair("registrant", tcObjectRegistrant.get("id")));
            }
        }

        QuestionRequestObject questionRequestObject = new QuestionRequestObject(mPostParams, true);
        // Loader id 10003 is routed to updateQuestionList when the response arrives.
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10003, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        if (getActivity().getSupportLoaderManager().getLoader(10003) != null) {
            getActivity().getSupportLoaderManager().restartLoader(10003, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10003, bundle, this).forceLoad();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all_label:
                // Each tab reloads only when it changes the selection, so tapping the tab already
                // selected does nothing.
                if (mModeratedSelected) {
                    mModeratedSelected = false;
                    setDataToViews();
                }
                break;
            case R.id.tv_moderated_label:
                if (!mModeratedSelected) {
                    mModeratedSelected = true;
                    setDataToViews();
                }
                break;
            case R.id.rel_type_question:
                // The add-question screen gets the ids. Its title is the session name when a
                // session id and a non-empty name exist, and otherwise the speaker name, which may
                // be null. Opening it also leaves edit mode.
                Intent intent = new Intent();
                intent.putExtra("sessionid", mSessionId);
                intent.putExtra("eventid", mEventId);
                intent.putExtra("speakerid", mSpeakerId);
                String title = "";
                if(mSessionId != null && !StringUtil.isNullOREmpty(mSessionName)) {
                    title= mSessionName;
                } else {
                    title = mSpeakerName;
                }
                Navigation.open(getActivity(), intent, Navigation.ADD_A_QUESTION, title);
                if(isDeleteOn) {
                    isDeleteOn = false;
                    deleteMenuText();
                }
                break;
            default:
                break;
        }
    }

    private void setDataToViews() {
        // Only moderators see the tabs. Both tab backgrounds are cast to GradientDrawable and
        // given a 2-pixel stroke in the high tab colour. The selected tab is filled with that
        // colour and uses the button text colour, while the other tab is white with coloured text.
        if (mRoleRegistrant.equalsIgnoreCase("moderator")) {
            Drawable allTab = mTextViewAll.getBackground();
            Drawable moderatorTab = mTextViewModerator.getBackground();
            int navigationColor = LO.getLo("topTabBackgroundcolorHigh");
            GradientDrawable gradientDrawable = (GradientDrawable) allTab;
            GradientDrawable gradientDrawableModerator = (GradientDrawable) moderatorTab;
            gradientDrawable.setStroke(2, navigationColor);
            gradientDrawableModerator.setStroke(2, navigationColor);
            if (mModeratedSelected) {
                gradientDrawableModerator.setColor(navigationColor);
                mTextViewModerator.setTextColor(LO.getLo("textcolorButtons"));
                mTextViewAll.setTextColor(navigationColor);
                gradientDrawable.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            } else {
                gradientDrawable.setColor(navigationColor);
                mTextViewAll.setTextColor(LO.getLo("textcolorButtons"));
                mTextViewModerator.setTextColor(navigationColor);
                gradientDrawableModerator.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }
        }
        // A reload always leaves edit mode, so the Edit title goes back to the edit label.
        if(isDeleteOn) {
            isDeleteOn = false;
            deleteMenuText();
        }
        // The list is emptied and the old adapter is told before it is detached. A new adapter is
        // then built over the same empty list, and the first page is requested with the progress
        // bar.
        mTcObjectQuestionList.clear();
        mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
        mRecyclerViewQuestions.setAdapter(null);
        mAdapter = new QuestionListAdapter(mTcObjectQuestionList, getActivity(), this, mRoleRegistrant, tcObjectQuestionSetting, mLimit);
        mAdapterMethodsInf = (AdapterMethodsInf) mAdapter;
        mRecyclerViewQuestions.setAdapter(mAdapter);
        requestQuestion(0, mLimit, mViewType, true);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Every loader id uses the same loader type and controller. The operation comes from the
        // bundle, and without a bundle the loader gets null.
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }
        return new JSONAsyncLoader<>(getActivity(), new QuestionController(getActivity()), asyncInputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Dispatches on the loader id that the request methods used: 10003 for an online page,
        // 100015 for an offline page, 10004 to 10007 for likes and dislikes, 10008 for answered,
        // 10009 to 10011 for status, 10012 and 10016 for the screen flag, and 10013 for delete.
        switch (loader.getId()) {
            case 10003:
                updateQuestionList(data);
                break;
            case 10004:
                UpdateListWithLikeDisLike(data, "like");
                break;
            case 10005:
                UpdateListWithLikeDisLike(data, null);
                break;
            case 10006:
                UpdateListWithLikeDisLike(data, "dislike");
                break;
            case 10007:
                UpdateListWithLikeDisLike(data, null);
                break;
            case 10008:
                updateListWithMarkAsAnswered(data);
                break;
            case 10009:
                updateListWithQuestionStatus(data);
                break;
            case 10010:
                updateListWithQuestionStatus(data);
                break;
            case 10011:
                updateListWithQuestionStatus(data);
                break;
            case 10012:
                UpdateListWithSendOrRemoveQuestionFromScreen(data);
                break;
            case 10016:
                UpdateListWithSendOrRemoveQuestionFromScreen(data);
                break;
            case 10013:
                UpdateListDelete(data);
                break;
            case 100015:
                UpdateQuestionListFromDB(data);
                break;
            default:
                break;
        }
    }

    /**
     * The response is the updated question. The first list entry whose id matches it, ignoring
     * case, takes over question_isanswered, and then the adapter gets the list without the second
     * flag. A null response or an empty list changes nothing.
     */
    private void updateListWithMarkAsAnswered(Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String isAnswered = tcObject.get("question_isanswered");
                        tcObjectQuestion.vars.put("question_isanswered", isAnswered);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * Same matching as for answered, but the field copied is question_showonexternalscreen. It
     * serves both sending a question to the screen and removing it.
     */
    private void UpdateListWithSendOrRemoveQuestionFromScreen(Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String questionExternalScreen = tcObject.get("question_showonexternalscreen");
                        tcObjectQuestion.vars.put("question_showonexternalscreen", questionExternalScreen);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * When a response arrives and the list is not empty, edit mode is switched off, the Edit title
     * is reset, and the deleted message is shown.
     */
    private void UpdateListDelete(Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        break;
                    }
                }
                isDeleteOn = false;
                deleteMenuText();
                Snackbar.make(mView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_QUESTION_DELETED), Snackbar.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Handles the offline page. It hides the progress bar, appends rows the list does not already
     * contain, and refreshes the adapter with the second flag set when at least one row came back.
     * The no-connection message is shown whenever a result list arrives, even an empty one.
     */
    private void UpdateQuestionListFromDB(Object data) {
        mProgressBar.setVisibility(View.GONE);
        if (data != null) {
            List<TCObject> mTcObjectList = (List<TCObject>) data;
            if (mTcObjectList != null) {
                for (TCObject tcObject : mTcObjectList) {
                    if (!mTcObjectQuestionList.contains(tcObject))
                        mTcObjectQuestionList.add(tcObject);
                }
                if (mTcObjectList.size() > 0) {
                    mAdapterMethodsInf.resetList(mTcObjectQuestionList, true);
                }
                Snackbar.make(mView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
            }
        }

        // A list still empty after the load shows the empty-state text, disables swipe refresh and
        // hides the menu items.
        if(mTcObjectQuestionList.size() == 0) {
            mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
            mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(false);
            if (itemFiler != null && itemInfo != null) {
                itemFiler.setVisible(false);
                itemInfo.setVisible(false);
                if (itemEdit != null)
                    itemEdit.setVisible(false);
            }
        }
    }

    /**
     * Handles the online page. Both spinners stop first, so they also stop when the response is
     * missing.
     */
    private void updateQuestionList(Object data) {
        mProgressBar.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if (data != null) {
            QuestionRequestObject questionRequestObject = (QuestionRequestObject) data;
            // A response with content shows the list, enables swipe refresh and shows the menu
            // items again. The offset is taken from the echoed post parameters; if it is missing,
            // the value stays empty and the page counts as a later one.
            if (questionRequestObject != null && questionRequestObject.getmResponse() != null) {
                mRecyclerViewQuestions.setVisibility(View.VISIBLE);
                mTextViewNoQuestionAvailable.setVisibility(View.INVISIBLE);
                mSwipeRefreshLayout.setEnabled(true);
                List<ParcelableNameValuePair> listQuestionParams = questionRequestObject.getmPostParams();
                String offset = "";
                for (ParcelableNameValuePair parcelableNameValuePair : listQuestionParams) {
                    if (parcelableNameValuePair.getName().equalsIgnoreCase("offset")) {
                        offset = parcelableNameValuePair.getValue();
                        break;
                    }
                }
                if (itemFiler != null && itemInfo != null) {
                    itemFiler.setVisible(true);
                    itemInfo.setVisible(true);
                    if (itemEdit != null)
                        itemEdit.setVisible(true);
                }
                List<TCObject> mTcObjectList = (List<TCObject>) questionRequestObject.getmResponse();
                if (mTcObjectList != null) {
                    // A first page that has rows replaces the current entries; a later page only
                    // appends. For example, offset "0" with 10 rows clears the list and adds those
                    // 10, while offset "10" adds to the existing rows. A first page with no rows
                    // leaves the current entries in place.
                    if (offset.equalsIgnoreCase("0") && mTcObjectList.size() > 0) {
                        mTcObjectQuestionList.clear();
                        if(mAdapterMethodsInf != null)
                            mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
                    }
                    for (TCObject tcObject : mTcObjectList) {
                        if (!mTcObjectQuestionList.contains(tcObject))
                            mTcObjectQuestionList.add(tcObject);
                    }
                    if (mTcObjectList.size() > 0) {
                        mAdapterMethodsInf.resetList(mTcObjectQuestionList, true);
                    }
                }
            }
        }

        // If the list ends up empty, the empty-state text is shown, swipe refresh is disabled and
        // the menu items are hidden, just as in the offline handler.
        if (mTcObjectQuestionList.size() == 0) {
            mRecyclerViewQuestions.setVisibility(View.INVISIBLE);
            mTextViewNoQuestionAvailable.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(false);
            if (itemFiler != null && itemInfo != null) {
                itemFiler.setVisible(false);
                itemInfo.setVisible(false);
                if (itemEdit != null)
                    itemEdit.setVisible(false);
            }
        }
    }

    /**
     * Used for approve, deny and send to speaker. The matching entry takes the response's
     * question_questionstatus, and the adapter redraws from the updated list.
     */
    private void updateListWithQuestionStatus(Object data) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String questionStatus = tcObject.get("question_questionstatus");
                        tcObjectQuestion.vars.put("question_questionstatus", questionStatus);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * The status argument is "like", "dislike" or null, and it is stored as like_dislike.
     * like_count and dislike_count are taken from the response, so the displayed counts follow
     * what the response reports rather than being counted on the device.
     */
    private void UpdateListWithLikeDisLike(Object data, String status) {
        if (data != null) {
            TCObject tcObject = (TCObject) data;
            if (mTcObjectQuestionList.size() > 0) {
                for (TCObject tcObjectQuestion : mTcObjectQuestionList) {
                    if (tcObject.get("id") != null && tcObject.get("id").equalsIgnoreCase(tcObjectQuestion.get("id"))) {
                        String likeCount = tcObject.get("like_count");
                        String dislikeCount = tcObject.get("dislike_count");
                        tcObjectQuestion.vars.put("like_dislike", status);
                        tcObjectQuestion.vars.put("like_count", likeCount);
                        tcObjectQuestion.vars.put("dislike_count", dislikeCount);
                        break;
                    }
                }
                mAdapterMethodsInf.resetList(mTcObjectQuestionList, false);
            }
        }
    }

    /**
     * Nothing holds loader data, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Adds credential fields to the given list and returns that same list. When the preferences
     * are missing or stay-logged-in is off, the list comes back unchanged and only the event and
     * question ids are sent. The hash is built exactly as in makeQuestionRequest, from the login,
     * the timestamp in seconds and the salted password hash.
     */
    private List<ParcelableNameValuePair> addLoginParams(List<ParcelableNameValuePair> mPostParams) {
        String currentTime = String.valueOf((int) (System.currentTimeMillis() / 1000));
        SharedPreferences pref = UserModule.getAppUserModulePreferences(getContext());
        if (pref != null) {
            boolean stayLogged = pref.getBoolean("stayloggedin", false);
            if (stayLogged) {
                String salt = "YOUR_SALT_HERE";
                String login = pref.getString("login", "");
                String password = pref.getString("password", "");
                String passhash = Converter.md5(password + salt);
                String hash = Converter.md5(login + currentTime + passhash + salt);
                mPostParams.add(new ParcelableNameValuePair("login", login));
                mPostParams.add(new ParcelableNameValuePair("hash", hash));
                mPostParams.add(new ParcelableNameValuePair("currenttimestamp", currentTime));
                TCObject tcObjectRegistrant = UserModule.getRegistrant(getActivity());
                mPostParams.add(new ParcelableNameValuePair("registrant", tcObjectRegistrant.get("id")));
            }
        }
        return mPostParams;
    }

}
