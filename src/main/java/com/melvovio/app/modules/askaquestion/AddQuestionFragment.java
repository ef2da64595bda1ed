/*
 * Builds the ask-a-question screen: it reads the fragment arguments and the stored question
 * settings, lays out the identity fields according to whether anonymous questions are allowed and
 * whether the user is logged in, and fills a speaker picker. Two loaders share this fragment as
 * their callback: id 10002 runs a speaker query when no speaker id was passed, and id 10001 posts
 * the question through a QuestionController. The send menu item validates the input, builds the
 * post parameters in sendQuestionRequest and starts loader 10001. A successful reply shows a
 * confirmation and closes the screen through a Handler message. State set in onCreateView (ids,
 * login state, anonymous setting) must exist before initializeViews and prepareViews run, since
 * both branch on it.
 */
package com.melvovio.app.modules.askaquestion;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment which helps user to add new question and send it to server
 */
public class AddQuestionFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {


    /**
     * Options menu id for sending question
     */
    private static final int QUESTION_SEND = 9000;

    /**
     * Edit texts resource id from the layout
     */
    private EditText mEditTextQuestion, mEtAttendeeName, mEtAttendeeCompany;

    /**
     * Text views resource id from the layout
     */
    private TextView mTextViewNameLabel, mTextViewCompanyLabel, mTvSpeakerName, tvNameCenter;

    /**
     * Relative Layout resource id from the layout
     */
    private RelativeLayout mRelativeLayoutSpeaker, mRelDataInputAttendee, mRelativeLayoutAnonymous, mRelAttendeeDetail;

    /**
     * Image view resource id from the layout
     */
    private ImageView mIbAnonymousCheckbox, mIvArrow;

    /**
     * Inflated root, kept as the anchor for every Snackbar shown by validation and by the loader
     * results.
     */
    private View mRootView;

    /**
     * Represents selected speaker to who question is being asked
     */
    private TCObject mSelectSpeaker;

    /**
     * Speaker given through the speaker id argument
     */
    private TCObject mSpeaker = null;

    /**
     * It represents the list of speakers to whom question can be asked
     */
    private List<TCObject> mTcObjectSpeakerList = new ArrayList<>();
    /**
     * Represents whether the question settings allow anonymous questions
     */
    private boolean mIsAnonymousSetting = false;

    /**
     * Represents whether user is anonymous or not
     */
    private boolean mIsAnonymous;


    /**
     * Represents current Event id
     */
    private String mEventId;

    /**
     * Represents current Session id
     */
    private String mSessionId;

    /**
     * Represents Speaker Id passed in the arguments
     */
    private String mSpeakerId;

    /**
     * Dialog for showing list of speakers ;
     */
    private Dialog mDialogSpeaker;

    /**
     * Whether the user is logged in
     */
    private boolean mIsUserLoggedIn;

    /**
     * Check ask by name and ask by company required or not
     */
    private boolean mIsAskByNameAndAskByCompanyRequired;

    /***
     * This is the empty constructor for this
     */
    public AddQuestionFragment() {
    }

    /**
     * Registers for options menu callbacks; without this onCreateOptionsMenu is not called and the
     * send action never appears.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the framework attaches the returned view
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        // Arguments are read without a null check, so the fragment must be created with a Bundle.
        // A missing speakerid or sessionid arrives as null, and prepareViews uses that to skip the
        // speaker query or choose between the session join and the event filter.
        Bundle arguments = getArguments();
        mSpeakerId = arguments.getString("speakerid");
        mEventId = arguments.getString("eventid");
        mSessionId = arguments.getString("sessionid");
        // Login state is read once here; initializeViews and prepareViews both branch on it, so it
        // must be set before they are called below.
        mIsUserLoggedIn = UserModule.isLoggedIn(getActivity());
        // Get question settings
        TCObject tcObjectQuestionSetting = DB.getFirstObject("questionsettings");
        // Only an explicit 0 turns anonymous posting off; any other value turns it on, and a
        // missing settings row or key leaves the default false. Example: allowanonymous of "1"
        // gives true, "0" gives false, no key stays false.
        if (tcObjectQuestionSetting != null) {
            if (tcObjectQuestionSetting.has("allowanonymous")) {
                if (tcObjectQuestionSetting.get("allowanonymous").equalsIgnoreCase("0")) {
                    mIsAnonymousSetting = false;
                } else {
                    mIsAnonymousSetting = true;
                }

            }
        }

        // initializeViews must run first because prepareViews changes the visibility and text of
        // views it looks up.
        initializeViews(mRootView);
        prepareViews();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title may contain HTML markup; API 24 and newer use the overload with a mode flag,
        // older releases the single-argument form.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle().toString()));

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The send action is always shown on the action bar; its id QUESTION_SEND is what
        // onOptionsItemSelected matches.
        menu.add(0, QUESTION_SEND, 0, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SEND)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case QUESTION_SEND:
                // Connectivity is checked first; without it nothing is validated or sent and only
                // the no-connection message is shown.
                if (Check.isConnectedToInternet(getActivity())) {
                    String question = mEditTextQuestion.getText().toString().trim();
                    /***
                     *   Name and company are required when anonymous posting is off and the user isn't logged in
                     */
                    if (mIsAskByNameAndAskByCompanyRequired) {
                        // Reached only when anonymous posting is off and the user is not logged
                        // in, as set in prepareViews. Both fields are required, and each failure
                        // shows one message and returns without sending. Example: name filled,
                        // company blank gives the fill-company message.
                        if (mEtAttendeeName.getText().toString().trim().length() == 0
                                && mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView,
                                    Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_NAME_AND_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (mEtAttendeeName.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView,
                                    Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_FILL_NAME), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                            Snackbar.make(mRootView,
                                    Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_FILL_COMPANY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                    }
                    /***
                     *   Check anonymous checkbox is checked or not
                     */
                    if (!mIsAnonymous && mIsAnonymousSetting) {
                        // The input fields are visible only for a user who is not logged in, so a
                        // logged-in user with the box unchecked skips this block. For the others,
                        // leaving the box unchecked makes both name and company required; if both
                        // are blank the message asks them to post anonymously instead.
                        if (mRelDataInputAttendee.getVisibility() == View.VISIBLE) {
                            if (mEtAttendeeName.getText().toString().trim().length() == 0 && mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                                Snackbar.make(mRootView,
                                        Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_MARK_POST_ANONYMOUS), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (mEtAttendeeName.getText().toString().trim().length() == 0) {
                                Snackbar.make(mRootView,
                                        Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_FILL_NAME), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (mEtAttendeeCompany.getText().toString().trim().length() == 0) {
                                Snackbar.make(mRootView,
                                        Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_FILL_COMPANY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                    }
                    // The question text is checked last, so identity errors are reported before an
                    // empty question.
                    if (question.length() > 0) {
                        sendQuestionRequest(question);
                    } else {
                        Snackbar.make(mRootView,
                                Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_PLEASE_TYPE_QUESTION), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(mRootView,
                            Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
        // Both the send id and any other item end in the base handler, so the returned value
        // always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    /***
     * Send question on server
     *
     * @param description question typed by user
     */
    private void sendQuestionRequest(String description) {
        // Seconds since the epoch, narrowed to int; the same string feeds the login hash and the
        // currenttimestamp parameter so the two agree.
        String time = String.valueOf((int) (System.currentTimeMillis() / 1000));
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));
        // sessionid is posted only when the screen was opened for a session.
        if (mSessionId != null) {
            mPostParams.add(new ParcelableNameValuePair("sessionid", mSessionId));
        }
        // The to-all entry added in onLoadFinished carries no id, so it is recognised by its
        // localized name and no speakerid is sent; a real speaker sends its id. With no selection
        // at all, speakerid is also left out.
        if (mSelectSpeaker != null &&
                !mSelectSpeaker.get("name").equalsIgnoreCase(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TO_ALL))) {
            mPostParams.add(new ParcelableNameValuePair("speakerid", mSelectSpeaker.get("id")));
        }
        // The description is passed through StringUtil.getUnicodeString before posting.
        mPostParams.add(new ParcelableNameValuePair("description", StringUtil.getUnicodeString(description)));
        String isAnonymous = mIsAnonymous ? "1" : "0";
        mPostParams.add(new ParcelableNameValuePair("anonymous", isAnonymous));
        SharedPreferences pref = UserModule.getAppUserModulePreferences(getContext());
        // Identity parameters depend on the stay-logged-in preference; if the preference store is
        // null none of them, including askbyname and askbycompany, are added.
        if (pref != null) {
            boolean stayLogged = pref.getBoolean("stayloggedin", false);
            // Logged in and not anonymous: login credentials and the registrant id are sent, but
            // not askbyname or askbycompany.
            if (stayLogged && !mIsAnonymous) {
                addLoginParams(time, mPostParams, pref);
                TCObject registrant = UserModule.getRegistrant(getActivity());
                mPostParams.add(new ParcelableNameValuePair("registrant", registrant.get("id")));
            } else if (stayLogged) {
                addLoginParams(time, mPostParams, pref);
                TCObject registrant = UserModule.getRegistrant(getActivity());
                mPostParams.add(new ParcelableNameValuePair("registrant", registrant.get("id")));
                mPostParams.add(new ParcelableNameValuePair("askbyname", registrant.get("name")));
                mPostParams.add(new ParcelableNameValuePair("askbycompany", registrant.get("company")));
            } else {
                mPostParams.add(new ParcelableNameValuePair("askbyname", mEtAttendeeName.getText().toString().trim()));
                mPostParams.add(new ParcelableNameValuePair("askbycompany", mEtAttendeeCompany.getText().toString().trim()));
            }
        }

        // The request is wrapped and parcelled under the key that onCreateLoader reads back.
        QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(mPostParams, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10001,
                addQuestionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // An existing loader for id 10001 is restarted so it takes the new bundle; otherwise it is
        // created. forceLoad starts the load right away in both cases.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(10001);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10001, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10001, bundle, this).forceLoad();
        }
    }

    /**
     * Signs the request: the stored password is hashed with the salt, then login, timestamp, that
     * hash and the salt are hashed together, i.e. md5(login + time + md5(password + salt) + salt).
     * Only the login, the final hash and the timestamp are posted; a missing stored login or
     * password is treated as an empty string.
     */
    private void addLoginParams(String time, List<ParcelableNameValuePair> mPostParams, SharedPreferences pref) {
        String salt = "YOUR_SALT_HERE";
        String login = pref.getString("login", "");
        String password = pref.getString("password", "");
        String passhash = Converter.md5(password + salt);
        String hash = Converter.md5(login + time + passhash + salt);
        mPostParams.add(new ParcelableNameValuePair("login", login));
        mPostParams.add(new ParcelableNameValuePair("hash", hash));
        mPostParams.add(new ParcelableNameValuePair("currenttimestamp", time));
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Both loader ids are created here; the bundle carries the operation for either one, and a
        // null bundle hands a null operation to the loader.
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }
        return new JSONAsyncLoader<>(getActivity(), new QuestionController(getActivity()), asyncInputOperations);
    }

    /**
     * Remove fragment
     */
    private void removeFragment() {
        // Closes the screen by triggering the activity's back action.
        getActivity().onBackPressed();
    }

    /**
     * Message 2 is sent after a successful send, so removeFragment runs on a later turn of the
     * handler's looper, after the confirmation Snackbar has been shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                removeFragment();
            }
        }
    };

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Results are routed by loader id: 10001 is the reply to the send, 10002 the speaker list.
        switch (loader.getId()) {
            case 10001: {
                if (data != null) {
                    JSONObject jsonObject = (JSONObject) data;
                    // Empty defaults decide the outcome when parsing fails. If the reply has
                    // status 200 but no error key, the exception leaves error empty and the send
                    // still counts as successful; if status is missing, the error branch shows an
                    // empty message.
                    String status = "";
                    String error = "";
                    try {
                        status = jsonObject.getString("status");
                        error = jsonObject.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }
                    // Success needs status 200 and an empty error; anything else shows the
                    // server's error text unchanged.
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        Snackbar.make(mRootView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_QUESTION_SENT), Snackbar.LENGTH_LONG).show();
                        handler.sendEmptyMessage(2);
                    } else {
                        Snackbar.make(mRootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 10002: {
                if (data != null) {
                    // The loaded list replaces the current one. Zero speakers hides the whole
                    // picker row; exactly one hides the arrow, so the dialog cannot be opened.
                    mTcObjectSpeakerList = (ArrayList<TCObject>) data;
                    if (mTcObjectSpeakerList.size() == 0) {
                        mRelativeLayoutSpeaker.setVisibility(View.GONE);
                    } else if (mTcObjectSpeakerList.size() == 1) {
                        mIvArrow.setVisibility(View.GONE);
                    }
                    if (mTcObjectSpeakerList.size() > 0) {
                        mSelectSpeaker = mTcObjectSpeakerList.get(0);
                        mTvSpeakerName.setText(mTcObjectSpeakerList.get(0).get("name"));
                        // With two or more speakers a pseudo-entry holding only the localized
                        // to-all name is inserted at index 0 and preselected. Example: three
                        // speakers become four rows and, unless the user picks one, the question
                        // is sent without a speakerid.
                        if (mTcObjectSpeakerList.size() > 1) {
                            TCObject mTcObject = new TCObject();
                            mTcObject.vars.put("name", Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TO_ALL));
                            mTcObjectSpeakerList.add(0, mTcObject);
                            mSelectSpeaker = mTcObjectSpeakerList.get(0);
                            mTvSpeakerName.setText(mTcObjectSpeakerList.get(0).get("name"));
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * No loader data is held outside the fields set in onLoadFinished, so nothing is cleared here.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /***
     * Initialize views
     *
     * @param view root view
     */

    private void initializeViews(final View view) {
        // Final so the image callback below can hide it when loading fails.
        final RoundedImageView mRoundedImageView = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee);
        TextView mTvAttendeeName = (TextView) view.findViewById(R.id.tv_name_attendee);
        TextView mTvAttendeeCompanyName = (TextView) view.findViewById(R.id.tv_company_name_attendee);
        mEtAttendeeName = (EditText) view.findViewById(R.id.et_name_attendee);
        mEtAttendeeCompany = (EditText) view.findViewById(R.id.et_company_attendee);
        mIbAnonymousCheckbox = (ImageView) view.findViewById(R.id.image_button_checked_anonymous);
        mIvArrow = (ImageView) view.findViewById(R.id.iv_arrow_down);
        mTvSpeakerName = (TextView) view.findViewById(R.id.tv_speaker_name);
        mRelDataInputAttendee = (RelativeLayout) view.findViewById(R.id.rel_attendee_data_input);
        mRelAttendeeDetail = (RelativeLayout) view.findViewById(R.id.rel_attendee_detail);
        final TextView tvProfileInitial;
        tvProfileInitial = (TextView) view.findViewById(R.id.tv_profile_initial);
        new FastImageLoader(getActivity());
        TextView mTextViewSpeakerLabel;
        TextView mTextViewPostAnonymouslyLabel;
        mRelativeLayoutAnonymous = (RelativeLayout) view.findViewById(R.id.rel_attendee_anonynmous);
        mTextViewNameLabel = (TextView) view.findViewById(R.id.tv_label_name);
        mTextViewCompanyLabel = (TextView) view.findViewById(R.id.tv_label_company);
        mTextViewSpeakerLabel = (TextView) view.findViewById(R.id.tv_speaker);
        mTextViewPostAnonymouslyLabel = (TextView) view.findViewById(R.id.tv_post_question_anonymously);
        mEditTextQuestion = (EditText) view.findViewById(R.id.tv_question);
        mRelativeLayoutSpeaker = (RelativeLayout) view.findViewById(R.id.rel_show_speakers);
        tvNameCenter = (TextView) view.findViewById(R.id.tv_questioner_name_center);
        /***
         * set fonts
         */
        UI.setFont(mTvAttendeeName);
        UI.setFont(mTvAttendeeCompanyName);
        UI.setFont(mEtAttendeeName);
        UI.setFont(mEtAttendeeCompany);
        UI.setFont(mTvSpeakerName);
        UI.setFont(mTextViewNameLabel);
        UI.setFont(mTextViewCompanyLabel);
        UI.setFont(mTextViewSpeakerLabel);
        UI.setFont(mTextViewPostAnonymouslyLabel);
        UI.setFont(mEditTextQuestion);
        UI.setFont(tvNameCenter);
        /***
         * set text colors
         */
        UI.setTextColor(R.id.tv_name_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_company_name_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.et_name_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.et_company_attendee, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_speaker_name, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_label_name, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_label_company, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_post_question_anonymously, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_question, LO.getLo("textcolor"), view);
        UI.setTextColor(R.id.tv_questioner_name_center, LO.getLo("textcolor"), view);



        // Labels start with the required-field wording; prepareViews switches them to the optional
        // wording when anonymous posting is allowed and the user is not logged in.
        mTextViewNameLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_NAME));
        mTextViewCompanyLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_COMPANY));
        mTextViewSpeakerLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SPEAKER));
        mTextViewPostAnonymouslyLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_POST_YOUR_QUESTION_ANONYMOUSLY));
        mEditTextQuestion.setHint(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_TYPE_YOUR_QUESTION));
        view.setBackgroundColor(Color.TRANSPARENT);
        // Both listeners go to onClick, which switches on the view id.
        mIbAnonymousCheckbox.setOnClickListener(this);
        mIvArrow.setOnClickListener(this);

        // Registrant details are filled only for a logged-in user; otherwise these views keep
        // their layout defaults.
        if (mIsUserLoggedIn) {
            final TCObject mRegistrant = UserModule.getRegistrant(getActivity());
            // With an image url the photo is loaded and the initials view is used only if loading
            // fails; without one the initials are shown at once. Initials come from
            // Converter.getInitial on firstname and name.
            if (mRegistrant.has("imageurl")) {
                Callback imageCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        mRoundedImageView.setVisibility(View.GONE);
                        TextView initial = (TextView) view.findViewById(R.id.tv_profile_initial);
                        initial.setVisibility(View.VISIBLE);
                        initial.setText(Converter.getInitial(mRegistrant.get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
                    }
                };
                Utils.loadImageFromPicasso(getActivity(), mRegistrant
                        .get("imageurl"), mRoundedImageView, imageCallback);
            } else {
                mRoundedImageView.setVisibility(View.GONE);
                TextView initial = (TextView) view.findViewById(R.id.tv_profile_initial);
                initial.setVisibility(View.VISIBLE);
                initial.setText(Converter.getInitial(mRegistrant
                        .get("firstname")) + Converter.getInitial(mRegistrant.get("name")));
            }

            // Missing name parts default to empty, so the joined string is never null but can be a
            // single space.
            mTvAttendeeName.setText(mRegistrant
                    .get("firstname", "") + " " + mRegistrant
                    .get("name", ""));

            /**
             *Check attendee details if it is available or not
             */
            String name = mRegistrant.get("firstname", "") + " " + mRegistrant.get("name", "");
            // Trimming catches the case where both parts are empty and only the separating space
            // remains; then the name views keep their layout visibility.
            if (name != null && name.trim().length() > 0) {
                mTvAttendeeName.setVisibility(View.VISIBLE);
                mTvAttendeeCompanyName.setVisibility(View.VISIBLE);
                mTvAttendeeName.setText(name);
                tvNameCenter.setVisibility(View.GONE);


                // Without a company, the name and company pair is hidden and the name is shown
                // once in the centred view instead.
                if (mRegistrant.has("company")) {
                    mTvAttendeeCompanyName.setText(mRegistrant.get("company"));
                } else {
                    mTvAttendeeName.setVisibility(View.GONE);
                    mTvAttendeeCompanyName.setVisibility(View.GONE);
                    tvNameCenter.setVisibility(View.VISIBLE);
                    tvNameCenter.setText(name);
                }


            }
        }
    }

    /***
     * Prepare views
     */
    private void prepareViews() {
        /**
         * Anonymous feature enable/disable
         */

        if (!mIsAnonymousSetting) {
            // Anonymous posting off: the checkbox row is hidden, so mIsAnonymous stays false.
            mRelativeLayoutAnonymous.setVisibility(View.GONE);

            if (!mIsUserLoggedIn) {
                // Not logged in and no anonymous option: the send handler must demand both name
                // and company.
                mIsAskByNameAndAskByCompanyRequired = true;
                mRelAttendeeDetail.setVisibility(View.GONE);
                mRelDataInputAttendee.setVisibility(View.VISIBLE);
                mTextViewNameLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_NAME));
                mTextViewCompanyLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_COMPANY));
            } else {
                // Logged in: the registrant header replaces the input fields.
                mRelAttendeeDetail.setVisibility(View.VISIBLE);
                mRelDataInputAttendee.setVisibility(View.GONE);
            }
        } else {
            // Anonymous posting on and not logged in: the input fields appear with optional
            // labels, though the send handler still requires both unless the box is checked.
            if (!mIsUserLoggedIn) {
                mRelAttendeeDetail.setVisibility(View.GONE);
                mRelDataInputAttendee.setVisibility(View.VISIBLE);
                mTextViewNameLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_NAME_OPTIONAL));
                mTextViewCompanyLabel.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_COMPANY_OPTIONAL));
            }
            mRelativeLayoutAnonymous.setVisibility(View.VISIBLE);
        }
        /**
         * Speaker list is visible or hide
         * If speaker id is provided then hide speaker list
         * Else fetch the speakers from DB based on session id or event id
         */
        if (mSpeakerId != null) {
            // A given speaker id fixes the recipient: the speaker is read from the database,
            // preselected and the arrow hidden, and the speaker loader is not started.
            mSpeaker = DB.getFirstObject("speakers", "id", mSpeakerId);
            mSelectSpeaker = mSpeaker;
            mTvSpeakerName.setText(mSpeaker.get("name"));
            mIvArrow.setVisibility(View.GONE);
        } else {
            String query;
            // With a session, speakers come from the session join sorted by name; otherwise all
            // speakers of the event are selected without an ORDER BY. Ids go through
            // sqlEscapeString so they are embedded as quoted literals.
            if (mSessionId != null) {
                query = " SELECT  speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(mSessionId) + " ORDER BY speakers.name";
            } else {
                query = "Select name,id FROM speakers where eventid= " + DatabaseUtils.sqlEscapeString(String.valueOf(mEventId));
            }
            /**
             * Send request to load all speakers from DB
             */
            QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10002,
                    addQuestionRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
            // Always restarted, so a rebuilt view reloads the list with its current query.
            getActivity().getSupportLoaderManager().restartLoader(10002, bundle, this).forceLoad();
        }
    }

    /**
     * Show dialog with the list of speakers
     */
    private void showSpeakersListDialog() {
        // A new dialog is built on each open and kept in mDialogSpeaker so a row click can dismiss
        // it.
        mDialogSpeaker = new Dialog(getActivity());
        mDialogSpeaker.setTitle(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_SELECT_SPEAKER));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        mDialogSpeaker.setContentView(v);
        mDialogSpeaker.setCancelable(true);
        RecyclerView mRecyclerViewSpeaker = (RecyclerView) mDialogSpeaker.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerViewSpeaker.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mRecyclerViewSpeaker.getContext(),
                linearLayoutManager.getOrientation());

        // A 2 by 2 rectangle in the cellSeparator colour replaces the default divider drawable.
        GradientDrawable gd = new GradientDrawable();
        gd.setSize(2, 2);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(LO.getLo("cellSeparator"));
        dividerItemDecoration.setDrawable(gd);

        mRecyclerViewSpeaker.addItemDecoration(dividerItemDecoration);
        // The adapter is given the fragment's own list, so its positions match the indexes the row
        // click reads from mTcObjectSpeakerList, including the to-all entry at 0.
        mRecyclerViewSpeaker.setAdapter(new SpeakerAdapter(mTcObjectSpeakerList));
        mDialogSpeaker.show();
    }


    /***
     * @return true if anonymous posting should be hidden, i.e. the app, event or launcher is private
     * or anonymous questions are not allowed
     */
    private boolean hideAnonymous() {
        /**
         * If app is private
         */
        SharedPreferences enterPref = getActivity().getSharedPreferences(
                "TAPTARGET", 0);
        // Checks run in order app, event, launcher; the first private one returns true before the
        // anonymous setting is consulted. A missing APPTYPE counts as public.
        String appType = enterPref.getString("APPTYPE", "public");
        if (appType.equalsIgnoreCase("private")) return true;

        /**
         * If event is private
         */
        TCObject event = DB.getFirstObject("events",
                "id", mEventId);
        // A null permissions value counts as not private.
        String permission = event.get("permissions");
        if (permission != null && permission.equalsIgnoreCase("private"))
            return true;

        /**
         * If launcher is private
         */
        TCObject launcher = DB.getFirstObject("launchers",
                "moduletypeid", "102");
        permission = launcher.get("permissions");
        if (permission != null && permission.equalsIgnoreCase("private"))
            return true;

        // When nothing is private, the stored anonymous setting decides: allowed means not hidden.
        if (mIsAnonymousSetting) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // The checkbox is an image toggled by hand; mIsAnonymous is the state read by the send
        // checks and by sendQuestionRequest.
        switch (view.getId()) {
            case R.id.image_button_checked_anonymous:
                if (!mIsAnonymous) {
                    mIsAnonymous = true;
                    mIbAnonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                } else {
                    mIsAnonymous = false;
                    mIbAnonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                }
                break;
            case R.id.iv_arrow_down:
                // The dialog opens only when there is a choice; with one speaker, or none, there
                // is nothing to pick.
                if (mTcObjectSpeakerList.size() > 1) {
                    showSpeakersListDialog();
                }

                break;
        }
    }

    /**
     * It is recycler view adapter for showing list of speakers to whom question can be asked
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.ViewHolder> {
        /**
         * List of speakers to whom question can be asked
         */
        private List<TCObject> mSpeakerList;

        /***
         * @param mTcObjectSpeakerList list of speakers to whom question can be asked
         */
        SpeakerAdapter(List<TCObject> mTcObjectSpeakerList) {
            // Keeps the list reference itself, so it is the same list the fragment holds.
            this.mSpeakerList = mTcObjectSpeakerList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String speakerName = mSpeakerList.get(position).get("name");
            // Markup in the name is stripped by Html.fromHtml, and the plain text is then passed
            // through Converter.unicodeToString before display.
            holder.textSpeakerName.setText(Converter.unicodeToString(Html.fromHtml(speakerName).toString()));
        }

        @Override
        public int getItemCount() {
            return mSpeakerList.size();
        }

        /**
         * View holder for one speaker row; selecting a row picks that speaker and closes the dialog
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Shows the speaker name
             */
            private TextView textSpeakerName;

            ViewHolder(View v) {
                super(v);
                // A row click takes the entry at this holder's adapter position from the
                // fragment's list, shows its name and closes the dialog; that entry is what
                // sendQuestionRequest later posts.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSelectSpeaker = mTcObjectSpeakerList.get(ViewHolder.this.getAdapterPosition());
                        mTvSpeakerName.setText(mSelectSpeaker.get("name"));
                        mDialogSpeaker.dismiss();
                    }
                });

                textSpeakerName = (TextView) v.findViewById(R.id.text_view_speaker_name);
                UI.setFont(textSpeakerName);
                UI.setTextColor(R.id.text_view_speaker_name, LO.getLo("textcolor"), v);
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

}
