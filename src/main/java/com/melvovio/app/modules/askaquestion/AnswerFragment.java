/*
 * Shows one stored question with its asker, the speaker it was sent to and its answer, and lets a
 * user whose role matches the speaker role type and send an answer. onCreateView reads the
 * question id, event id and role from the arguments, loads the question row from the local
 * database and derives mIsAnswered. initializeViews then binds the views that prepareViews fills.
 * The Send menu item posts the answer through loader 100014. When that loader returns this
 * question marked answered, a snackbar confirms it and a handler message closes the screen.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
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
 * Answer Fragment class
 */
public class AnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Item id of the Send action; the same value is used when the item is added and when
     * onOptionsItemSelected matches the tap.
     */
    private static final int ANSWER_SEND = 9012;
    /**
     * Flag to identify, if question is answered or not
     */
    private boolean mIsAnswered;
    /**
     * Created in onCreateOptionsMenu; hidden unless the question is unanswered and the role is the
     * speaker role.
     */
    private MenuItem mMenuItemSend;
    /**
     * UI Variable to Initialize components
     */
    private RoundedImageView mRoundedImageView, mRoundedImageViewSpeaker;
    private TextView mTvAttendeeName, mTvAttendeeCompanyName, mTvquestion, mTvAnswer, tvAnonymous, textViewInitial, mTvSpeakerName, mTvSpeakerCompany, textViewInitialSpeaker, mSpeakerNameCenter;
    private EditText mEtAnswer;
    /**
     * mRelAnswerFromSpeaker shows a written answer and mRelInputFromSpeaker holds the answer
     * field; prepareViews leaves exactly one of them visible.
     */
    private RelativeLayout mRelAnswerFromSpeaker, mRelInputFromSpeaker;
    /**
     * Placeholder icon shown instead of the asker's photo when the asker is anonymous, has no
     * registrant record or has a blank name.
     */
    private ImageView imageViewAnonymous;

    /**
     * local variable to hold Question ID, Event ID and Registrant role in it
     */
    private String mQuestionId, mEventId, mRegistrantRole;
    /**
     * mTcQuestionObject is the local question row that every later step reads; mSpeaker is filled
     * in prepareViews and read again by the speaker image error callback.
     */
    private TCObject mTcQuestionObject, mSpeaker = null;
    /**
     * Raw question_answer text; prepareViews treats null on an answered question as answered
     * without written text.
     */
    private String mAnswer;

    /**
     * Main UI component to hold this fragment views
     */
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the Send item
        // would never appear.
        setHasOptionsMenu(true);
    }

    /**
     * Reads the arguments and the stored question before building any view, because prepareViews
     * needs both mTcQuestionObject and mIsAnswered.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        /**
         * Get layout of the fragment
         */
        mRootView = inflater.inflate(R.layout.fragment_answer, null, false);

        /**
         * Get bundle for this fragment
         */
        Bundle bundle = getArguments();

        /**
         * Get Question ID
         */
        mQuestionId = bundle.getString("questionid");

        /**
         * Get Event ID
         */
        mEventId = bundle.getString("eventid");

        /**
         * Get registrant role
         */
        mRegistrantRole = bundle.getString("registrant_role");

        /**
         * Get question object for this question
         */
        mTcQuestionObject = DB.getFirstObject("question", "id", mQuestionId);

        /**
         * Get Question status(answered/unanswered)
         */
        if (mTcQuestionObject != null) {
            String answered = mTcQuestionObject.get("question_isanswered");
            // May be null even when the question is answered; prepareViews then shows the
            // answered-during-presentation hint instead of text.
            mAnswer = mTcQuestionObject.get("question_answer");
            // A missing flag leaves mIsAnswered at false; any value other than "0", such as "1",
            // counts as answered.
            if (answered != null) {
                if (answered.equalsIgnoreCase("0")) {
                    mIsAnswered = false;
                } else {
                    mIsAnswered = true;
                }
            }
        }

        /**
         * Initialize views
         */
        initializeViews(mRootView);

        /**
         * Prepare views
         */
        prepareViews();

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The label comes from the localization table; ANSWER_SEND lets the selection handler
        // recognise the item.
        mMenuItemSend = menu.add(Menu.NONE, ANSWER_SEND, Menu.NONE, Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_SEND));
        mMenuItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Hidden first so that only the speaker-and-unanswered case below reveals it.
        mMenuItemSend.setVisible(false);

        if (mIsAnswered) {
            mMenuItemSend.setVisible(false);
        } else {
            // The role compare ignores case. Besides showing Send, this branch re-enables the
            // answer field that prepareViews disabled, and it reads mEtAnswer and mRegistrantRole
            // as set in onCreateView.
            if (mRegistrantRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER)) {
                mMenuItemSend.setVisible(true);
                mEtAnswer.setEnabled(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ANSWER_SEND:
                // Connectivity is checked before the text, so with no network the no-connection
                // message wins even for an empty answer.
                if (Check.isConnectedToInternet(getActivity())) {
                    String str_answer = mEtAnswer.getText().toString().trim();

                    // Input is trimmed first, so a field of only spaces, e.g. "   ", has length 0
                    // and gets the please-type-answer message.
                    if (str_answer.length() > 0)
                        sendAnswerRequest(str_answer);
                    else
                        Snackbar.make(mRootView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_PLEASE_TYPE_ANSWER), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(mRootView, Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the answer as eventid, questionid and answer. It adds login, hash and currenttimestamp
     * only when stored preferences exist and stayloggedin is true; otherwise the request goes
     * without them.
     */
    private void sendAnswerRequest(String answer) {
        // Whole seconds since the epoch as text, e.g. 12345678 ms becomes "12345"; the same string
        // goes into the hash and the currenttimestamp field.
        String currentTime = String.valueOf((int) (System.currentTimeMillis() / 1000));
        List<ParcelableNameValuePair> mPostParams = new ArrayList<>();
        mPostParams.add(new ParcelableNameValuePair("eventid", mEventId));                //eventid
        // Uses the id stored in the loaded question row, which onLoadFinished later compares
        // against the reply.
        mPostParams.add(new ParcelableNameValuePair("questionid", mTcQuestionObject.get("id")));   //question id
        // The typed text is converted with StringUtil.getUnicodeString before posting, while
        // stored answers are displayed through unescapeJava.
        mPostParams.add(new ParcelableNameValuePair("answer", StringUtil.getUnicodeString(answer)));            //answer

        // One salt is appended both to the password hash and to the request hash below.
        final String salt = "SALT_PLACEHOLDER";
        SharedPreferences pref = UserModule.getAppUserModulePreferences(getContext());
        if (pref != null) {
            String login = "";
            String password = "";
            String passhash = "";
            String hash = "";

            // Credentials are read only when the user chose to stay logged in; a false or absent
            // flag sends the request without them.
            boolean stayLoggedIn = pref.getBoolean("stayloggedin", false);

            if (stayLoggedIn) {
                login = pref.getString("login", "");
                password = pref.getString("password", "");
                // passhash = md5(password + salt). The request hash then chains login, timestamp,
                // passhash and salt in that order, so changing any part or the order changes the
                // result.
                passhash = Converter.md5(password + salt);
                hash = Converter.md5(login + currentTime + passhash + salt);

                //Add parameters to post params
                mPostParams.add(new ParcelableNameValuePair("login", login));
                mPostParams.add(new ParcelableNameValuePair("hash", hash));
                // Must be the exact currentTime string that went into the hash above.
                mPostParams.add(new ParcelableNameValuePair("currenttimestamp", currentTime));
            }
        }
        /**
         * Creating new object for adding Question POJO
         */
        QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(mPostParams, true);

        /**
         * Creating Async Input Operation POJO, to pass it to Loader Manager
         * This POJO is used by Loader Manager to create new loader
         */
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100014, addQuestionRequestObject);

        /**
         * Bundle to send input data to loader manager
         */
        Bundle bundleData = new Bundle();

        /**
         * add request data in bundle
         */
        bundleData.putParcelable("addQuestionRequestObject", asyncInputOperations);

        // restartLoader drops any earlier loader with id 100014, so each tap sends a new request,
        // and forceLoad starts it at once. The id must match the case in onLoadFinished, and the
        // bundle key must match onCreateLoader.
        getActivity().getSupportLoaderManager().restartLoader(100014, bundleData, this).forceLoad();
    }

    /**
     * Prepare views
     */
    private void prepareViews() {
        // With no stored question row none of the views are filled and the layout keeps its
        // defaults.
        if (mTcQuestionObject != null) {
            String registrantId = mTcQuestionObject.get("question_registrantid");
            // Registrant record of the asker, used only when the question is not anonymous.
            final TCObject tcObjectRegistrant = DB.getFirstObject("registrant", "id", registrantId);

            boolean isAnonymous;

            String isAnboymousAttendee = mTcQuestionObject.get("question_anonymous");

            // Only "1" marks the asker anonymous; any other value shows the registrant details.
            if (isAnboymousAttendee.equalsIgnoreCase("1")) {
                isAnonymous = true;
            } else {
                isAnonymous = false;
            }

            final String askByName = mTcQuestionObject.get("question_askedbyname");
            final String askByCompany = mTcQuestionObject.get("question_askedbycompany");

            // An anonymous asker still shows question_askedbyname and company when stored, with
            // the anonymous icon; with no stored name the localized Anonymous label takes its
            // place.
            if (isAnonymous) {
                if (askByName != null) {
                    mTvAttendeeName.setText(askByName);
                    if (askByCompany != null) {
                        mTvAttendeeCompanyName.setText(askByCompany);
                    }

                    mRoundedImageView.setVisibility(View.GONE);
                    imageViewAnonymous.setVisibility(View.VISIBLE);
                } else {
                    mTvAttendeeName.setVisibility(View.GONE);
                    mTvAttendeeCompanyName.setVisibility(View.GONE);
                    tvAnonymous.setVisibility(View.VISIBLE);
                    tvAnonymous.setText(Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));

                    mRoundedImageView.setVisibility(View.GONE);
                    imageViewAnonymous.setVisibility(View.VISIBLE);
                    textViewInitial.setVisibility(View.GONE);
                }
            } else {
                // An empty registrant record is handled like an anonymous asker, falling back to
                // the stored asked-by name or the Anonymous label.
                if (tcObjectRegistrant.vars.size() == 0) {
                    if (askByName != null) {
                        mTvAttendeeName.setText(askByName);
                        if (askByCompany != null) {
                            mTvAttendeeCompanyName.setText(askByCompany);
                        }

                        mRoundedImageView.setVisibility(View.GONE);
                        imageViewAnonymous.setVisibility(View.VISIBLE);
                    } else {
                        mTvAttendeeName.setVisibility(View.GONE);
                        mTvAttendeeCompanyName.setVisibility(View.GONE);
                        tvAnonymous.setVisibility(View.VISIBLE);
                        tvAnonymous.setText(Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));

                        mRoundedImageView.setVisibility(View.GONE);
                        imageViewAnonymous.setVisibility(View.VISIBLE);
                        textViewInitial.setVisibility(View.GONE);
                    }
                } else {
                    Callback imageCallback;

                    // Load user profile pic url from registrant object
                    if (tcObjectRegistrant.has("imageurl")) {
                        mRoundedImageView.setVisibility(View.VISIBLE);
                        textViewInitial.setVisibility(View.GONE);

                        imageCallback = new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {

                                mRoundedImageView.setVisibility(View.GONE);
                                textViewInitial.setVisibility(View.VISIBLE);
                                // The initial of firstname followed by the initial of name, the
                                // same text the no-image branch shows.
                                textViewInitial.setText(Converter.getInitial(tcObjectRegistrant.get("firstname")) + Converter.getInitial(tcObjectRegistrant.get("name")));
                            }
                        };

                        Utils.loadImageFromPicasso(getActivity(), tcObjectRegistrant.get("imageurl"), mRoundedImageView, imageCallback);

                    } else {
                        mRoundedImageView.setVisibility(View.GONE);
                        textViewInitial.setVisibility(View.VISIBLE);
                        textViewInitial.setText(Converter.getInitial(tcObjectRegistrant.get("firstname")) + Converter.getInitial(tcObjectRegistrant.get("name")));
                    }

                    // get name of the attendee. If name is not present populate user as anonymous
                    String firstName = tcObjectRegistrant.get("firstname", "");
                    String lastName = tcObjectRegistrant.get("name", "");

                    // Absent fields default to "", so a registrant with neither name gives " ",
                    // which trims to length 0 and takes the Anonymous branch below.
                    String name = firstName + " " + lastName;

                    if (name != null) {
                        if (name.trim().length() > 0) {
                            mTvAttendeeName.setVisibility(View.VISIBLE);
                            mTvAttendeeCompanyName.setVisibility(View.VISIBLE);

                            mTvAttendeeName.setText(name);
                            tvAnonymous.setVisibility(View.GONE);

                            // If we have company name in registrant object them populate company name
                            if (tcObjectRegistrant.has("company")) {
                                mTvAttendeeCompanyName.setText(tcObjectRegistrant.get("company"));
                            } else {
                                mTvAttendeeName.setVisibility(View.GONE);
                                mTvAttendeeCompanyName.setVisibility(View.GONE);
                                tvAnonymous.setVisibility(View.VISIBLE);
                                tvAnonymous.setText(name);
                            }
                        } else {
                            // A blank name shows the Anonymous label and icon even though a
                            // registrant record exists.
                            mTvAttendeeName.setVisibility(View.GONE);
                            mTvAttendeeCompanyName.setVisibility(View.GONE);
                            tvAnonymous.setVisibility(View.VISIBLE);
                            tvAnonymous.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));
                            mRoundedImageView.setVisibility(View.GONE);
                            imageViewAnonymous.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // The stored description goes through StringUtil.unescapeJava before display, as the
            // answer does below.
            mTvquestion.setText(StringUtil.unescapeJava(mTcQuestionObject.get("question_description")));

            // Question will be directed to the speaker. Its speaker id can be identifiable from question object
            String mSpeakerId = mTcQuestionObject.get("question_speakerid");

            // The speaker section is filled only when the question names a speaker id; otherwise
            // those views keep their layout defaults.
            if (mSpeakerId != null) {
                mSpeaker = DB.getFirstObject("speakers", "id", mSpeakerId);

                Callback imageCallback;

                // Load speaker profile pic url from speaker object
                if (mSpeaker.has("imageurl")) {
                    mRoundedImageViewSpeaker.setVisibility(View.VISIBLE);
                    textViewInitialSpeaker.setVisibility(View.GONE);

                    // On load failure the speaker photo is replaced by the initial of the
                    // speaker's name.
                    imageCallback = new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            mRoundedImageViewSpeaker.setVisibility(View.GONE);
                            textViewInitialSpeaker.setVisibility(View.VISIBLE);
                            textViewInitialSpeaker.setText(Converter.getInitial(mSpeaker.get("name")));
                        }
                    };

                    Utils.loadImageFromPicasso(getActivity(), mSpeaker.get("imageurl"), mRoundedImageViewSpeaker, imageCallback);
                } else {
                    mRoundedImageViewSpeaker.setVisibility(View.GONE);
                    textViewInitialSpeaker.setVisibility(View.VISIBLE);
                    textViewInitialSpeaker.setText(Converter.getInitial(mSpeaker.get("name")));
                }

                String name = mSpeaker.get("name");
                if (name != null) {
                    // A blank speaker name shows the localized Anonymous label in
                    // mSpeakerNameCenter with the anonymous drawable.
                    if (name.trim().length() > 0) {

                        mTvSpeakerName.setVisibility(View.VISIBLE);
                        mTvSpeakerCompany.setVisibility(View.VISIBLE);

                        mTvSpeakerName.setText(name);

                        // If we have company name in speaker object then populate company name
                        if (mSpeaker.has("company")) {
                            mTvSpeakerCompany.setText(mSpeaker.get("company"));
                        } else {
                            // Without a company the speaker name moves to mSpeakerNameCenter
                            // alone.
                            mTvSpeakerName.setVisibility(View.GONE);
                            mTvSpeakerCompany.setVisibility(View.GONE);
                            mSpeakerNameCenter.setVisibility(View.VISIBLE);
                            mSpeakerNameCenter.setText(name);
                        }
                    } else {
                        mTvSpeakerName.setVisibility(View.GONE);
                        mTvSpeakerCompany.setVisibility(View.GONE);
                        mSpeakerNameCenter.setVisibility(View.VISIBLE);
                        mSpeakerNameCenter.setText(Localization.getStringByName(getActivity(), Constants.AskAQuestionLabel.LABEL_Anonymous));

                        mRoundedImageViewSpeaker.setImageResource(R.drawable.profile_anonymous);
                    }
                }
            }

            // Disabled for every role here; onCreateOptionsMenu re-enables it only for an
            // unanswered question seen by the speaker role.
            mEtAnswer.setEnabled(false);
            if (mIsAnswered) {

                mRelAnswerFromSpeaker.setVisibility(View.VISIBLE);
                mRelInputFromSpeaker.setVisibility(View.GONE);
                // Answered with no stored text: the input row stays but is read-only, with a hint
                // saying the question was answered during the presentation.
                if (mAnswer == null) {
                    mRelAnswerFromSpeaker.setVisibility(View.GONE);
                    mRelInputFromSpeaker.setVisibility(View.VISIBLE);
                    mEtAnswer.setHint(Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_QUESTION_ANSWERED_DURING_PRESENTATION));
                    mEtAnswer.setEnabled(false);
                    mEtAnswer.setKeyListener(null);
                } else {
                    mTvAnswer.setText(StringUtil.unescapeJava(mTcQuestionObject.get("question_answer")));
                }
            } else {
                mRelAnswerFromSpeaker.setVisibility(View.GONE);
                mRelInputFromSpeaker.setVisibility(View.VISIBLE);

                mEtAnswer.setHint(Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_WAITING_FOR_AN_ANSWER_FROM_THE_SPEAKER));
                // The speaker gets an empty hint and stays disabled until onCreateOptionsMenu
                // enables the field. Other roles keep the waiting hint and lose the key listener,
                // so they cannot type.
                if (mRegistrantRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_SPEAKER))
                    mEtAnswer.setHint("");
                else {
                    mEtAnswer.setEnabled(false);
                    // Clearing the key listener keeps the field from taking typed input.
                    mEtAnswer.setKeyListener(null);
                }
            }
        }
    }

    /**
     * Initialize views
     */
    private void initializeViews(View mRootView) {
        // Binds every view field used by prepareViews and onCreateOptionsMenu, so it must run
        // before either of them.
        mRoundedImageView = (RoundedImageView) mRootView.findViewById(R.id.rounded_image_attendee);
        mTvAttendeeName = (TextView) mRootView.findViewById(R.id.tv_name_questioner);
        mTvAttendeeCompanyName = (TextView) mRootView.findViewById(R.id.tv_company_name_questioner);
        mTvquestion = (TextView) mRootView.findViewById(R.id.tv_question_to_speaker);
        mTvAnswer = (TextView) mRootView.findViewById(R.id.tv_answer);
        mEtAnswer = (EditText) mRootView.findViewById(R.id.edit_text_answer);
        tvAnonymous = (TextView) mRootView.findViewById(R.id.tv_questioner_name_anonymous);
        textViewInitial = (TextView) mRootView.findViewById(R.id.tv_profile_initial);

        mRelAnswerFromSpeaker = (RelativeLayout) mRootView.findViewById(R.id.rel_answer_from_speaker);
        mRelInputFromSpeaker = (RelativeLayout) mRootView.findViewById(R.id.rel_question_type_answer);
        mRoundedImageViewSpeaker = (RoundedImageView) mRootView.findViewById(R.id.rounded_image_speaker);
        mTvSpeakerName = (TextView) mRootView.findViewById(R.id.tv_name_speaker);
        mTvSpeakerCompany = (TextView) mRootView.findViewById(R.id.tv_company_name_speaker);
        textViewInitialSpeaker = (TextView) mRootView.findViewById(R.id.tv_profile_initial_speaker);

        mSpeakerNameCenter = (TextView) mRootView.findViewById(R.id.tv_speaker_name_center);
        imageViewAnonymous = (ImageView) mRootView.findViewById(R.id.image_view_anonymous);


        // Set the font-style on Textview
        UI.setFont(mTvAttendeeName);
        UI.setFont(mTvquestion);
        UI.setFont(mTvAnswer);
        UI.setFont(mEtAnswer);
        UI.setFont(tvAnonymous);

        UI.setFont(mTvSpeakerName);
        UI.setFont(mSpeakerNameCenter);

        // Set text color on fields
        UI.setTextColor(R.id.tv_name_questioner, LO.getLo("textcolor"), mRootView);
        // Each listed view takes the layout's textcolor value from LO, applied by view id within
        // mRootView.
        UI.setTextColor(R.id.tv_company_name_questioner, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_question_to_speaker, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_answer, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.edit_text_answer, LO.getLo("textcolor"), mRootView);

        UI.setTextColor(R.id.tv_name_speaker, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_company_name_speaker, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_questioner_name_anonymous, LO.getLo("textcolor"), mRootView);
        UI.setTextColor(R.id.tv_speaker_name_center, LO.getLo("textcolor"), mRootView);

        // Default hint for every role; prepareViews replaces it for speakers and for answered
        // questions.
        mEtAnswer.setHint(Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_WAITING_FOR_AN_ANSWER_FROM_THE_SPEAKER));

        mRootView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Stays null when no arguments arrive, and the loader is then built without input.
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            // The key must match the one sendAnswerRequest puts into the bundle.
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }

        /**
         * Create new loader using JSONAsyncLoader, Question Custom Controller and pass POJO to it.
         */
        return new JSONAsyncLoader<Object>(getActivity(), new QuestionController(getActivity()), asyncInputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Only loader 100014, the answer request, is handled; other ids are ignored.
        switch (loader.getId()) {
            case 100014:
                if (data != null) {
                    TCObject addedQuestionObject = (TCObject) data;

                    if (addedQuestionObject != null) {
                        if (addedQuestionObject.get("id") != null) {
                            // The reply must be for this same question and report
                            // question_isanswered as "1"; any other reply, or a null one, leaves
                            // the screen open with no message.
                            if (addedQuestionObject.get("id").equalsIgnoreCase(mTcQuestionObject.get("id"))) {
                                if (addedQuestionObject.get("question_isanswered").equalsIgnoreCase("1")) {
                                    Snackbar.make(mRootView, Localization.getStringByName(this.getActivity(), Constants.AskAQuestionLabel.LABEL_ANSWER_SENT), Snackbar.LENGTH_LONG).show();
                                    // Message 2 makes the handler close the screen.
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Handler to notify fragment
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 2 is acted on; other messages are ignored.
            switch (msg.what) {
                case 2: // Fragment should be closed, when handler rcvd response from service
                    // Closes the answer screen the same way as the back key.
                    getActivity().onBackPressed();
                    break;

            }
        }
    };

    /**
     * Nothing to release, since results are used only inside onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
