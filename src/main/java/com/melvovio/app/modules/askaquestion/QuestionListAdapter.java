/*
 * Shows a RecyclerView list of questions, where each question is a TCObject of string fields, and
 * handles taps on each row's actions. The role and the settings object given to the constructor
 * decide which action panel a view holder shows and whether like and dislike controls exist.
 * onBindViewHolder fills each row and tags every action view with a TagObject, so the single
 * onClick can recover the question and its position. A tap edits the TCObject in place, rebinds
 * the row and passes the change to AdapterCallbackInf. Binding the last row of a full page asks
 * the callback for the next page, and resetList swaps in the grown list.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own click listener for every action view in every row, so onClick tells actions
 * apart by view id and reads the question from the view's tag. Icon alpha is both display and
 * state: bind sets 1.0 or 0.5, and the moderator actions read that alpha back to decide whether to
 * send a request or do nothing.
 */
public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.QuestionViewHolder>
        implements View.OnClickListener, AdapterMethodsInf {
    /**
     * Compared case-insensitively against the role constants in bind and click code, but
     * ViewHolder passes it to Role.valueOf, which matches case exactly, so it must equal
     * "attendee", "moderator" or "speaker" in lower case.
     */
    private String mRole = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
    /**
     * Starts empty and is replaced only by the "moderation" setting; it is compared against the
     * none, one-step and two-step moderation constants, and a null value hides the moderator's
     * approve, deny and send-to-speaker controls.
     */
    private String mModerationLevel = "";
    private RecyclerView mRecyclerView;
    /**
     * Starts as an empty list so getItemCount returns 0 when the constructor gets null; otherwise
     * it holds the caller's own list object, so the removals done here in bind and delete also
     * change the caller's list.
     */
    private List<TCObject> mTcObjectQuestionList = new ArrayList<>();
    /**
     * The two alpha levels that mark an action as active (1.0) or inactive (0.5); onClick compares
     * an icon's alpha against mAlphaValueFull, so these must be the same values bind uses.
     */
    private Float mAlphaValueFull = 1.0f;
    private Float mAlphaValuePartial = 0.5f;
    /**
     * mOffSet is the index of the first question still to be fetched; it is set to position + 1
     * when the last row binds and is passed with mLimit to callQuestionRequest.
     */
    private int mOffSet = 0;
    private int mLimit = 10;
    /**
     * Set to the new offset whenever a next page is requested, and read by the Runnable posted in
     * resetList to scroll to the first row of the appended page when isLoadMore is true.
     */
    private volatile int mPreviousLastPosition = -1;
    /**
     * Receives every change made here (votes, status, screen flag, answered flag, delete) and
     * every page request; the list is always updated locally before the callback is invoked.
     */
    private AdapterCallbackInf mAdapterCallbackInf;
    private Context mContext;
    private TCObject tcObjectQuestionSetting;
    /**
     * Both flags default to true and go false only when the settings object has the key with a
     * value other than "1"; they are read when each ViewHolder is built to hide the like or
     * dislike groups.
     */
    private boolean mShowLike = true;
    private boolean mShowDisLike = true;
    private FragmentActivity mFragmentActivity;
    /**
     * Parses question_timestampcreated as "yyyy-MM-dd HH:mm:ss" read in GMT, so the millisecond
     * value given to Dateparser.getTimeAgo does not depend on the device time zone.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * While true, rows show the delete icon, the second switch in onClick is skipped and
     * openAnswerFragment does nothing, so delete is the only action a tap can trigger.
     */
    private boolean isDeleteOn;

    /**
     * Reads all settings once here; the ViewHolder constructor later uses mRole, mModerationLevel,
     * mShowLike and mShowDisLike, so these must be final before the RecyclerView creates its first
     * holder.
     */
    public QuestionListAdapter(List<TCObject> tcObjectQuestionList, FragmentActivity context, AdapterCallbackInf adapterCallbackInf, String role, TCObject tcObjectQuestionSetting, int limit) {
        if (tcObjectQuestionList != null) {
            this.mTcObjectQuestionList = tcObjectQuestionList;
        }
        this.mAdapterCallbackInf = adapterCallbackInf;
        this.mContext = context;
        this.mRole = role;
        this.tcObjectQuestionSetting = tcObjectQuestionSetting;
        this.mFragmentActivity = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.mLimit = limit;
        // A null settings object keeps the defaults: an empty moderation level and both vote
        // controls shown. For example, allowlike "0" hides likes, while a missing allowdislike key
        // leaves dislikes shown.
        if (tcObjectQuestionSetting != null) {
            if (tcObjectQuestionSetting.has("moderation")) {
                this.mModerationLevel = tcObjectQuestionSetting.get("moderation");
            }
            if (tcObjectQuestionSetting.has("allowlike")) {
                if (tcObjectQuestionSetting.get("allowlike").equalsIgnoreCase("1")) {
                    this.mShowLike = true;
                } else {
                    this.mShowLike = false;
                }
            }
            if (tcObjectQuestionSetting.has("allowdislike")) {
                if (tcObjectQuestionSetting.get("allowdislike").equalsIgnoreCase("1")) {
                    this.mShowDisLike = true;
                } else {
                    this.mShowDisLike = false;
                }
            }
        }
    }

    /**
     * Keeps the RecyclerView so Snackbars have a parent view and resetList can scroll; both need
     * the adapter to be attached first, because mRecyclerView is null before this runs.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Every role uses the same row layout; the ViewHolder constructor then shows only the panel
     * for mRole.
     */
    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.question_list_attendee_item, parent, false);
        QuestionViewHolder vh = new QuestionViewHolder(v);
        return vh;
    }

    /**
     * Switches delete mode and rebinds every row so each delete icon's visibility follows the new
     * flag; dialogDelete calls this with false after a confirmed delete.
     */
    public void isDelete(boolean isDelete) {
        this.isDeleteOn = isDelete;
        notifyDataSetChanged();
    }

    /**
     * Order matters in this method. The status label is written first and later overwritten for
     * answered questions. Alphas are reset on every bind because holders are recycled. The list
     * trimming and page request run last, after the row is filled.
     */
    @Override
    public void onBindViewHolder(final QuestionViewHolder holder, int position) {
        TCObject tcObjectQuestion = mTcObjectQuestionList.get(position);
        // One TagObject per bind holds this question and this position; it goes on every action
        // view so onClick needs no adapter lookup. The position is the bind-time index and stays
        // correct only until the list changes and rows rebind.
        TagObject tagObject = new TagObject(tcObjectQuestion, holder, position);
        holder.imageViewLikeAttendee.setTag(tagObject);
        holder.imageViewDisLikeAttendee.setTag(tagObject);
        holder.imageViewLikeSpeaker.setTag(tagObject);
        holder.imageViewDisLikeSpeaker.setTag(tagObject);
        holder.imageViewLikeModerator.setTag(tagObject);
        holder.imageViewDisLikeModerator.setTag(tagObject);
        holder.mRelativeLayoutLikeModerator.setTag(tagObject);
        holder.mRelativeLayoutDisLikeModerator.setTag(tagObject);
        holder.imageViewMarkAsAnsweredSpeaker.setTag(tagObject);
        holder.imageViewApprove.setTag(tagObject);
        holder.mRelativeLayoutApproveModerator.setTag(tagObject);
        holder.imageViewDeny.setTag(tagObject);
        holder.mRelativeLayoutDenyModerator.setTag(tagObject);
        holder.imageViewSendToSpeaker.setTag(tagObject);
        holder.mRelativeLayoutSendToSpeakerModerator.setTag(tagObject);
        holder.mRelativeLayoutSendToScreenModerator.setTag(tagObject);
        holder.imageViewSendToScreen.setTag(tagObject);
        holder.mRelativeLayoutMarkAsAnsweredModerator.setTag(tagObject);
        holder.imageViewMarkAsAnsweredModerator.setTag(tagObject);
        holder.imageViewDelete.setTag(tagObject);
        // Only the attendee and speaker icons, the moderator RelativeLayout wrappers and the
        // delete icon get this listener; onClick resolves a wrapper to its first child when it
        // needs the icon's alpha.
        holder.imageViewLikeAttendee.setOnClickListener(this);
        holder.imageViewDisLikeAttendee.setOnClickListener(this);
        holder.imageViewLikeSpeaker.setOnClickListener(this);
        holder.imageViewDisLikeSpeaker.setOnClickListener(this);
        holder.imageViewMarkAsAnsweredSpeaker.setOnClickListener(this);
        holder.mRelativeLayoutLikeModerator.setOnClickListener(this);
        holder.mRelativeLayoutDisLikeModerator.setOnClickListener(this);
        holder.mRelativeLayoutApproveModerator.setOnClickListener(this);
        holder.mRelativeLayoutDenyModerator.setOnClickListener(this);
        holder.mRelativeLayoutSendToSpeakerModerator.setOnClickListener(this);
        holder.mRelativeLayoutSendToScreenModerator.setOnClickListener(this);
        holder.mRelativeLayoutMarkAsAnsweredModerator.setOnClickListener(this);
        holder.imageViewDelete.setOnClickListener(this);
        // Parse failures are only printed, and a missing key skips this step, so in both cases the
        // recycled time view keeps whatever text it last showed.
        if (tcObjectQuestion.has("question_timestampcreated")) {
            String questionTime = tcObjectQuestion.get("question_timestampcreated");
            try {
                String timestamp = Dateparser.getTimeAgo(dateFormat.parse(questionTime).getTime());
                holder.mTextViewTime.setText(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The asker's profile is looked up in the local "registrant" table by id; later code reads
        // tcObjectRegistrant.vars directly, so the lookup must return an object, which may be
        // empty.
        String registrantId = tcObjectQuestion.get("question_registrantid");
        final TCObject tcObjectRegistrant = DB.getFirstObject("registrant", "id", registrantId);
        boolean isAnonymous;
        // Only the exact value "1" (in any case) counts as anonymous; the field must be present,
        // since equalsIgnoreCase is called on it directly.
        if (tcObjectQuestion.get("question_anonymous").equalsIgnoreCase("1")) {
            isAnonymous = true;
        } else {
            isAnonymous = false;
        }
        String askByName = tcObjectQuestion.get("question_askedbyname");
        String askByCompany = tcObjectQuestion.get("question_askedbycompany");
        // An anonymous question hides the avatar and initials and shows the placeholder icon; a
        // question_askedbyname value still shows name and company, otherwise the localized
        // Anonymous label is shown.
        if (isAnonymous) {
            holder.roundedImageView.setVisibility(View.GONE);
            holder.imageViewAnonymous.setVisibility(View.VISIBLE);
            holder.textViewInitial.setVisibility(View.GONE);
            if (tcObjectQuestion.has("question_askedbyname")) {
                holder.textViewName.setText(askByName);
                if (askByCompany != null) {
                    holder.textViewCompany.setText(askByCompany);
                }
                holder.textViewName.setVisibility(View.VISIBLE);
                holder.textViewCompany.setVisibility(View.VISIBLE);
                holder.textViewAnonymous.setVisibility(View.GONE);
            } else {
                holder.textViewName.setVisibility(View.GONE);
                holder.textViewCompany.setVisibility(View.GONE);
                holder.textViewAnonymous.setVisibility(View.VISIBLE);
                holder.textViewAnonymous.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_Anonymous));
            }
        } else {
            // No matching registrant row: the same placeholder layout as the anonymous case, but
            // based on whether askByName is null rather than on key presence.
            if (tcObjectRegistrant.vars.size() == 0) {
                holder.roundedImageView.setVisibility(View.GONE);
                holder.imageViewAnonymous.setVisibility(View.VISIBLE);
                holder.textViewInitial.setVisibility(View.GONE);
                if (askByName != null) {
                    holder.textViewName.setText(askByName);
                    if (askByCompany != null) {
                        holder.textViewCompany.setText(askByCompany);
                    }
                    holder.textViewName.setVisibility(View.VISIBLE);
                    holder.textViewCompany.setVisibility(View.VISIBLE);
                    holder.textViewAnonymous.setVisibility(View.GONE);
                } else {
                    holder.textViewName.setVisibility(View.GONE);
                    holder.textViewCompany.setVisibility(View.GONE);
                    holder.textViewAnonymous.setVisibility(View.VISIBLE);
                    holder.textViewAnonymous.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_Anonymous));
                }
            } else {
                // With an image URL the avatar is shown and initials hidden up front; Picasso
                // loads asynchronously, so the fallback to initials happens only later in onError.
                if (tcObjectRegistrant.has("imageurl")) {
                    holder.roundedImageView.setVisibility(View.VISIBLE);
                    holder.textViewInitial.setVisibility(View.GONE);
                    Callback imageCallback = new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            holder.roundedImageView.setVisibility(View.GONE);
                            holder.textViewInitial.setVisibility(View.VISIBLE);
                            holder.textViewInitial.setText(Converter.getInitial(tcObjectRegistrant.get("firstname")) + Converter.getInitial(tcObjectRegistrant.get("name")));
                        }
                    };
                    Utils.loadImageFromPicasso(mContext, tcObjectRegistrant.get("imageurl"), holder.roundedImageView, imageCallback);
                } else {
                    holder.roundedImageView.setVisibility(View.GONE);
                    holder.textViewInitial.setVisibility(View.VISIBLE);
                    holder.textViewInitial.setText(Converter.getInitial(tcObjectRegistrant.get("firstname")) + Converter.getInitial(tcObjectRegistrant.get("name")));
                }
                // Defaults of "" mean name is never null; a registrant with neither field gives "
                // ", which trims to empty and falls to the Anonymous branch below.
                String name = tcObjectRegistrant.get("firstname", "") + " " + tcObjectRegistrant.get("name", "");
                if (name != null) {
                    if (name.trim().length() > 0) {
                        holder.textViewName.setVisibility(View.VISIBLE);
                        holder.textViewCompany.setVisibility(View.VISIBLE);
                        holder.textViewName.setText(name);
                        holder.textViewAnonymous.setVisibility(View.GONE);
                        // Without a company the name/company pair is hidden and the full name is
                        // shown in the single anonymous-style text view instead.
                        if (tcObjectRegistrant.has("company")) {
                            holder.textViewCompany.setText(tcObjectRegistrant.get("company"));
                        } else {
                            holder.textViewName.setVisibility(View.GONE);
                            holder.textViewCompany.setVisibility(View.GONE);
                            holder.textViewAnonymous.setVisibility(View.VISIBLE);
                            holder.textViewAnonymous.setText(name);
                        }
                    } else {
                        // A registrant with a blank name is displayed as anonymous, with the label
                        // and placeholder icon; the initials view is not changed here and keeps
                        // whatever the branch above set.
                        holder.textViewName.setVisibility(View.GONE);
                        holder.textViewCompany.setVisibility(View.GONE);
                        holder.textViewAnonymous.setVisibility(View.VISIBLE);
                        holder.textViewAnonymous.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_Anonymous));
                        holder.roundedImageView.setVisibility(View.GONE);
                        holder.imageViewAnonymous.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // The raw status string is shown first, so a status that matches none of the constants
        // below is displayed unlocalized.
        holder.textViewStatus.setText(tcObjectQuestion.get("question_questionstatus"));
        String questionStatus = tcObjectQuestion.get("question_questionstatus");
        if (questionStatus != null) {
            // Sets the localized status label and the approve, send-to-speaker and deny icon
            // alphas. For example, a sent-to-speaker question gets approve and send at 1.0 and
            // deny at 0.5, and a pending question gets all three at 0.5. These alphas are what the
            // moderator tap handlers later read back.
            if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_PENDING)) {
                holder.textViewStatus.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTION_STATUS_PENDING));
                holder.imageViewApprove.setAlpha(mAlphaValuePartial);
                holder.imageViewSendToSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewDeny.setAlpha(mAlphaValuePartial);
            } else if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_SENT_TO_SPEAKER)) {
                holder.textViewStatus.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTION_STATUS_SEND_TO_SPEAKER));
                holder.imageViewApprove.setAlpha(mAlphaValueFull);
                holder.imageViewSendToSpeaker.setAlpha(mAlphaValueFull);
                holder.imageViewDeny.setAlpha(mAlphaValuePartial);
            } else if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_APPROVED)) {
                holder.textViewStatus.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTION_STATUS_APPROVED));
                holder.imageViewSendToSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewApprove.setAlpha(mAlphaValueFull);
                holder.imageViewDeny.setAlpha(mAlphaValuePartial);
            } else if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_DENIED)) {
                holder.textViewStatus.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTION_STATUS_DENIED));
                holder.imageViewSendToSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewApprove.setAlpha(mAlphaValuePartial);
                holder.imageViewDeny.setAlpha(mAlphaValueFull);
            }
            // For moderators, approved, sent-to-speaker and denied get the same alpha values the
            // status branch above already set; pending is not repeated here.
            if (mRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_MODERATOR)) {
                if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_APPROVED)) {
                    holder.imageViewApprove.setAlpha(mAlphaValueFull);
                    holder.imageViewDeny.setAlpha(mAlphaValuePartial);
                    holder.imageViewSendToSpeaker.setAlpha(mAlphaValuePartial);
                } else if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_SENT_TO_SPEAKER)) {
                    holder.imageViewApprove.setAlpha(mAlphaValueFull);
                    holder.imageViewSendToSpeaker.setAlpha(mAlphaValueFull);
                    holder.imageViewDeny.setAlpha(mAlphaValuePartial);
                } else if (questionStatus.equalsIgnoreCase(Constants.AskAQuestionLabel.QUESTION_STATUS_DENIED)) {
                    holder.imageViewDeny.setAlpha(mAlphaValueFull);
                    holder.imageViewSendToSpeaker.setAlpha(mAlphaValuePartial);
                    holder.imageViewApprove.setAlpha(mAlphaValuePartial);
                }
            }

            // For attendees, an unanswered question hides its status under one-step or no-step
            // moderation and shows it under any other level, while an answered one always shows
            // it. A null question_isanswered is not allowed here.
            if (mRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {
                String isAnswered = tcObjectQuestion.get("question_isanswered");
                if (isAnswered.equalsIgnoreCase("0")) {
                    if (mModerationLevel != null) {
                        if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_ONE_STEP)) {
                            holder.textViewStatus.setVisibility(View.GONE);
                        } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_NONE_STEP)) {
                            holder.textViewStatus.setVisibility(View.GONE);
                        } else {
                            holder.textViewStatus.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    holder.textViewStatus.setVisibility(View.VISIBLE);
                }
            }


        }

        // Runs after the status branch so an answered question shows the Answered label, a card
        // dimmed to 0.4 and a fully opaque mark-as-answered icon, whatever its status.
        String isAnswered = tcObjectQuestion.get("question_isanswered");
        if (isAnswered.equalsIgnoreCase("1")) {
            holder.mCardView.setAlpha(0.4f);
            holder.textViewStatus.setText(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTION_STATUS_ANSWERED));
            holder.imageViewMarkAsAnsweredModerator.setAlpha(mAlphaValueFull);
        } else {
            holder.mCardView.setAlpha(1f);
            holder.imageViewMarkAsAnsweredModerator.setAlpha(mAlphaValuePartial);
        }

        // Only moderators get the screen icon state; "1" makes it opaque, and the send-to-screen
        // tap reads that alpha to choose between sending and removing.
        String showOnExternalScreen = tcObjectQuestion.get("question_showonexternalscreen");
        if (mRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_MODERATOR)) {
            if (showOnExternalScreen.equalsIgnoreCase("1")) {
                holder.imageViewSendToScreen.setAlpha(mAlphaValueFull);
            } else {
                holder.imageViewSendToScreen.setAlpha(mAlphaValuePartial);
            }

        }
        // A question without a speaker id never shows send-to-speaker. Otherwise the control is
        // made visible whenever a moderation level is set, which can show again a control the
        // holder constructor hid for that level.
        if (tcObjectQuestion.get("question_speakerid") == null) {
            holder.mRelativeLayoutSendToSpeakerModerator.setVisibility(View.GONE);
        } else if (mModerationLevel != null) {
            holder.mRelativeLayoutSendToSpeakerModerator.setVisibility(View.VISIBLE);
        }

        // The description is passed through StringUtil.unescapeJava before display, and all three
        // role panels get the same like and dislike counts.
        holder.textViewQuestion.setText(StringUtil.unescapeJava(tcObjectQuestion.get("question_description")));
        holder.textViewLikeCountAttendee.setText(tcObjectQuestion.get("like_count"));
        holder.textViewLikeCountSpeaker.setText(tcObjectQuestion.get("like_count"));
        holder.textViewLikeCountModerator.setText(tcObjectQuestion.get("like_count"));
        holder.textViewDisLikeCountAttendee.setText(tcObjectQuestion.get("dislike_count"));
        holder.textViewDisLikeCountSpeaker.setText(tcObjectQuestion.get("dislike_count"));
        holder.textViewDisLikeCountModerator.setText(tcObjectQuestion.get("dislike_count"));

        // The current user's vote lights one side in all three panels: "like" makes the like icons
        // and counts 1.0 and the dislike ones 0.5, and "dislike" does the reverse. The string
        // "null" and a real null both dim everything to 0.5. Any other value leaves the previous
        // alphas untouched.
        String statusOfLike = tcObjectQuestion.get("like_dislike");
        if (statusOfLike != null) {
            if (statusOfLike.equalsIgnoreCase("like")) {
                holder.imageViewLikeAttendee.setAlpha(mAlphaValueFull);
                holder.imageViewLikeSpeaker.setAlpha(mAlphaValueFull);
                holder.imageViewLikeModerator.setAlpha(mAlphaValueFull);
                holder.imageViewDisLikeAttendee.setAlpha(mAlphaValuePartial);
                holder.imageViewDisLikeSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewDisLikeModerator.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountModerator.setAlpha(mAlphaValueFull);
                holder.textViewLikeCountAttendee.setAlpha(mAlphaValueFull);
                holder.textViewLikeCountSpeaker.setAlpha(mAlphaValueFull);
                holder.textViewDisLikeCountAttendee.setAlpha(mAlphaValuePartial);
                holder.textViewDisLikeCountModerator.setAlpha(mAlphaValuePartial);
                holder.textViewDisLikeCountSpeaker.setAlpha(mAlphaValuePartial);
            } else if (statusOfLike.equalsIgnoreCase("dislike")) {
                holder.imageViewDisLikeAttendee.setAlpha(mAlphaValueFull);
                holder.imageViewDisLikeSpeaker.setAlpha(mAlphaValueFull);
                holder.imageViewDisLikeModerator.setAlpha(mAlphaValueFull);
                holder.imageViewLikeAttendee.setAlpha(mAlphaValuePartial);
                holder.imageViewLikeSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewLikeModerator.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountModerator.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountAttendee.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountSpeaker.setAlpha(mAlphaValuePartial);
                holder.textViewDisLikeCountAttendee.setAlpha(mAlphaValueFull);
                holder.textViewDisLikeCountModerator.setAlpha(mAlphaValueFull);
                holder.textViewDisLikeCountSpeaker.setAlpha(mAlphaValueFull);
            } else if (statusOfLike.equalsIgnoreCase("null")) {
                holder.imageViewLikeAttendee.setAlpha(mAlphaValuePartial);
                holder.imageViewLikeSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewLikeModerator.setAlpha(mAlphaValuePartial);
                holder.imageViewDisLikeAttendee.setAlpha(mAlphaValuePartial);
                holder.imageViewDisLikeSpeaker.setAlpha(mAlphaValuePartial);
                holder.imageViewDisLikeModerator.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountModerator.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountAttendee.setAlpha(mAlphaValuePartial);
                holder.textViewLikeCountSpeaker.setAlpha(mAlphaValuePartial);
                holder.textViewDisLikeCountAttendee.setAlpha(mAlphaValuePartial);
                holder.textViewDisLikeCountModerator.setAlpha(mAlphaValuePartial);
                holder.textViewDisLikeCountSpeaker.setAlpha(mAlphaValuePartial);
            }
        } else {
            holder.imageViewLikeAttendee.setAlpha(mAlphaValuePartial);
            holder.imageViewLikeSpeaker.setAlpha(mAlphaValuePartial);
            holder.imageViewLikeModerator.setAlpha(mAlphaValuePartial);
            holder.imageViewDisLikeAttendee.setAlpha(mAlphaValuePartial);
            holder.imageViewDisLikeSpeaker.setAlpha(mAlphaValuePartial);
            holder.imageViewDisLikeModerator.setAlpha(mAlphaValuePartial);
            holder.textViewLikeCountModerator.setAlpha(mAlphaValuePartial);
            holder.textViewLikeCountAttendee.setAlpha(mAlphaValuePartial);
            holder.textViewLikeCountSpeaker.setAlpha(mAlphaValuePartial);
            holder.textViewDisLikeCountAttendee.setAlpha(mAlphaValuePartial);
            holder.textViewDisLikeCountModerator.setAlpha(mAlphaValuePartial);
            holder.textViewDisLikeCountSpeaker.setAlpha(mAlphaValuePartial);
        }
        // Delete visibility follows the adapter-wide flag, so isDelete must rebind every row for
        // the change to show.
        if (isDeleteOn) {
            holder.imageViewDelete.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewDelete.setVisibility(View.GONE);
        }
        // Removes entries past index mLimit + position while the list shrinks under the loop, and
        // each pass posts a resetList. For example, with mLimit 10, position 0 and size 15: i=11
        // removes index 11 (size 14), i=12 removes index 12 (size 13), then 13 < 13 ends the loop.
        for (int i = mLimit + position + 1; i < mTcObjectQuestionList.size(); i++) {
            if (mTcObjectQuestionList.size() > mLimit + position + 1) {
                mTcObjectQuestionList.remove(i);
            }
            resetList(mTcObjectQuestionList, false);
        }

        // Requests the next page when the bound row is the last one and the list holds at least
        // mLimit items. For example, with mLimit 10 and size 10, binding position 9 sets offset 10
        // and calls callQuestionRequest(10, 10). A shorter first page never triggers a request.
        if (position == mTcObjectQuestionList.size() - 1 && mTcObjectQuestionList.size() > mLimit - 1) {
            mOffSet = position + 1;
            mPreviousLastPosition = mOffSet;
            mAdapterCallbackInf.callQuestionRequest(mOffSet, mLimit);
        }


    }

    /**
     * Reads the list the adapter currently holds, which resetList may have replaced.
     */
    @Override
    public int getItemCount() {
        return mTcObjectQuestionList.size();
    }

    /**
     * Runs in two steps. The delete switch runs for any logged-in user, and the second switch runs
     * only when delete mode is off, so no tap does both. When the user is not logged in, nothing
     * happens. isAnswered is read before any edit, and the send-to-screen case writes it back
     * unchanged.
     */
    @Override
    public void onClick(View v) {
        TagObject tagObject = (TagObject) v.getTag();
        TCObject tcObjectQuestion = tagObject.getTcObject();
        int position = tagObject.getPosition();
        String isAnswered = tcObjectQuestion.get("question_isanswered");
        // Delete needs a connection before the confirmation dialog opens; offline, a Snackbar is
        // shown on the attached RecyclerView instead.
        if (UserModule.isLoggedIn(mContext)) {

            switch (v.getId()) {
                case R.id.iv_delete_question:
                    if (Check.isConnectedToInternet(mContext)) {
                        dialogDelete(position, tcObjectQuestion);


                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }

                    break;
            }
        }
        if (UserModule.isLoggedIn(mContext) && !isDeleteOn) {
            switch (v.getId()) {
                case R.id.relative_layout_question_top:
                    TagObject tagObject1 = (TagObject) v.getTag();
                    tcObjectQuestion = tagObject1.getTcObject();
                    openAnswerFragment(tcObjectQuestion);
                    break;
                // A vote is processed only when settings exist, allow likes ("1") and the question
                // is unanswered ("0"). An answered question opens the answer screen instead, and
                // disallowed likes do nothing. The count fields must be decimal strings, because
                // Integer.parseInt throws on anything else.
                case R.id.iv_like_question_attendee:
                case R.id.iv_like_question_speaker:
                case R.id.rel_like_question_moderator:
                case R.id.iv_like_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        if (tcObjectQuestionSetting != null) {
                            if (tcObjectQuestionSetting.has("allowlike")) {
                                if (isAnswered.equalsIgnoreCase("0")) {
                                    if (tcObjectQuestionSetting.get("allowlike").equalsIgnoreCase("1")) {
                                        String likeDislikeStatus = tcObjectQuestion.get("like_dislike");
                                        // First vote: like_count goes up by one and like_dislike
                                        // becomes "like", e.g. "4" becomes "5". The row is rebound
                                        // before addLikeQuestionRequest so the highlight shows at
                                        // once.
                                        if (likeDislikeStatus == null) {
                                            int countLike = Integer.parseInt(tcObjectQuestion.get("like_count"));
                                            countLike++;
                                            tcObjectQuestion.vars.put("like_dislike", "like");
                                            tcObjectQuestion.vars.put("like_count", countLike + "");
                                            notifyItemChanged(position);
                                            mAdapterCallbackInf.addLikeQuestionRequest(tcObjectQuestion);
                                        } else {
                                            // Switching from dislike to like moves one vote. For
                                            // example, like_count "4" and dislike_count "2" become
                                            // "5" and "1"; dislike_count never drops below 0. The
                                            // callback is addLikeQuestionRequest, the same one
                                            // used for a first vote.
                                            if (likeDislikeStatus.equalsIgnoreCase("dislike")) {
                                                int countLike = Integer.parseInt(tcObjectQuestion.get("like_count"));
                                                countLike++;
                                                tcObjectQuestion.vars.put("like_dislike", "like");
                                                tcObjectQuestion.vars.put("like_count", countLike + "");
                                                if (likeDislikeStatus.equalsIgnoreCase("dislike")) {
                                                    int countDisLike = Integer.parseInt(tcObjectQuestion.get("dislike_count"));
                                                    if (--countDisLike < 0) {
                                                        countDisLike = 0;
                                                    }
                                                    tcObjectQuestion.vars.put("dislike_count", countDisLike + "");
                                                }
                                                notifyItemChanged(position);
                                                mAdapterCallbackInf.addLikeQuestionRequest(tcObjectQuestion);

                                            } else if (likeDislikeStatus.equalsIgnoreCase("like")) {
                                                // A second tap on like undoes it: like_count drops
                                                // by one with a floor of 0, and like_dislike becomes
                                                // a real null, which bind and later taps treat the
                                                // same as the string "null".
                                                int countLike = Integer.parseInt(tcObjectQuestion.get("like_count"));
                                                if (--countLike < 0) {
                                                    countLike = 0;
                                                }
                                                tcObjectQuestion.vars.put("like_dislike", null);
                                                tcObjectQuestion.vars.put("like_count", countLike + "");
                                                notifyItemChanged(position);
                                                mAdapterCallbackInf.removeLikeQuestionRequest(tcObjectQuestion);

                                            } else if (likeDislikeStatus.equalsIgnoreCase("null")) {
                                                // The string "null" (any case) counts as no vote, as
                                                // the server value may arrive that way; it is
                                                // handled exactly like a real null.
                                                int countLike = Integer.parseInt(tcObjectQuestion.get("like_count"));
                                                countLike++;
                                                tcObjectQuestion.vars.put("like_dislike", "like");
                                                tcObjectQuestion.vars.put("like_count", countLike + "");
                                                notifyItemChanged(position);
                                                mAdapterCallbackInf.addLikeQuestionRequest(tcObjectQuestion);
                                            }
                                        }

                                    }
                                } else {
                                    {
                                        // Any vote tap on an answered question opens its answer
                                        // screen instead of voting.
                                        openAnswerFragment(tcObjectQuestion);
                                    }
                                }
                            }
                        }
                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }

                    break;
                // Mirrors the like case with the roles swapped: first vote adds a dislike, a like
                // is moved to a dislike with like_count floored at 0, and a second tap on dislike
                // removes it and calls removeDisLikeQuestionRequest. Voting needs settings with
                // allowdislike "1" and an unanswered question.
                case R.id.iv_dislike_question_attendee:
                case R.id.iv_dislike_question_speaker:
                case R.id.rel_dislike_question_moderator:
                case R.id.iv_dislike_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        if (tcObjectQuestionSetting != null) {
                            if (tcObjectQuestionSetting.has("allowdislike")) {
                                if (isAnswered.equalsIgnoreCase("0")) {
                                    if (tcObjectQuestionSetting.get("allowdislike").equalsIgnoreCase("1")) {

                                        String likeDislikeStatus = tcObjectQuestion.get("like_dislike");
                                        if (likeDislikeStatus == null) {
                                            int countDisLike = Integer.parseInt(tcObjectQuestion.get("dislike_count"));
                                            countDisLike++;
                                            tcObjectQuestion.vars.put("like_dislike", "dislike");
                                            tcObjectQuestion.vars.put("dislike_count", countDisLike + "");
                                            notifyItemChanged(position);
                                            mAdapterCallbackInf.addDisLikeQuestionRequest(tcObjectQuestion);
                                        } else {
                                            if (likeDislikeStatus.equalsIgnoreCase("like")) {
                                                int countDisLike = Integer.parseInt(tcObjectQuestion.get("dislike_count"));
                                                countDisLike++;
                                                tcObjectQuestion.vars.put("like_dislike", "dislike");
                                                tcObjectQuestion.vars.put("dislike_count", countDisLike + "");
                                                if (likeDislikeStatus.equalsIgnoreCase("like")) {
                                                    int countLike = Integer.parseInt(tcObjectQuestion.get("like_count"));
                                                    if (--countLike < 0) {
                                                        countLike = 0;
                                                    }
                                                    tcObjectQuestion.vars.put("like_count", countLike + "");
                                                }
                                                notifyItemChanged(position);
                                                mAdapterCallbackInf.addDisLikeQuestionRequest(tcObjectQuestion);

                                            } else if (likeDislikeStatus.equalsIgnoreCase("dislike")) {
                                                int countDisLike = Integer.parseInt(tcObjectQuestion.get("dislike_count"));
                                                if (--countDisLike < 0) {
                                                    countDisLike = 0;
                                                }
                                                tcObjectQuestion.vars.put("like_dislike", null);
                                                tcObjectQuestion.vars.put("dislike_count", countDisLike + "");
                                                notifyItemChanged(position);
                                                mAdapterCallbackInf.removeDisLikeQuestionRequest(tcObjectQuestion);
                                            } else if (likeDislikeStatus.equalsIgnoreCase("null")) {
                                                int countDisLike = Integer.parseInt(tcObjectQuestion.get("dislike_count"));
                                                countDisLike++;
                                                tcObjectQuestion.vars.put("like_dislike", "dislike");
                                                tcObjectQuestion.vars.put("dislike_count", countDisLike + "");
                                                notifyItemChanged(position);
                                                mAdapterCallbackInf.addDisLikeQuestionRequest(tcObjectQuestion);
                                            }
                                        }

                                    }
                                } else {
                                    {
                                        openAnswerFragment(tcObjectQuestion);
                                    }

                                }
                            }
                        }
                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }

                    break;
                // Marking is one-way here: an unanswered question becomes "1" and is sent with
                // markedAnsweredRequest, while a tap on an already answered question opens the
                // answer screen.
                case R.id.iv_question_mark_as_answered_speaker:
                case R.id.rel_mark_as_question_moderator:
                case R.id.iv_mark_as_answered_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (isAnswered.equalsIgnoreCase("0")) {
                                tcObjectQuestion.vars.put("question_isanswered", "1");
                                notifyItemChanged(position);
                                mAdapterCallbackInf.markedAnsweredRequest(tcObjectQuestion);
                            }
                        } else {
                            {
                                openAnswerFragment(tcObjectQuestion);
                            }

                        }
                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }


                    break;
                // Approve sends a request only when the approve icon is not fully opaque, i.e.
                // bind did not already show the question as approved or sent to speaker. Taps on
                // an active icon do nothing, and answered questions open the answer screen.
                case R.id.rel_approve_question_moderator:
                case R.id.iv_approve_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        // For a RelativeLayout wrapper the first child is taken as the icon whose
                        // alpha holds the state, so the icon must stay the wrapper's first child
                        // in the layout.
                        View child = null;
                        if (v instanceof RelativeLayout) {
                            RelativeLayout rel = (RelativeLayout) v;
                            child = rel.getChildAt(0);
                        } else {
                            child = v;
                        }
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (child.getAlpha() != mAlphaValueFull) {
                                tcObjectQuestion.vars.put("question_questionstatus", "approved");
                                notifyItemChanged(position);
                                mAdapterCallbackInf.approveQuestionRequest(tcObjectQuestion);
                            }
                        } else {
                            {
                                openAnswerFragment(tcObjectQuestion);
                            }

                        }

                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                // Deny follows the approve pattern: it acts only if the deny icon is dimmed, which
                // bind leaves it as unless the status is denied, then it sets status "denied",
                // rebinds and calls denyQuestionRequest.
                case R.id.rel_deny_question_moderator:
                case R.id.iv_deny_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        View child = null;
                        if (v instanceof RelativeLayout) {
                            RelativeLayout rel = (RelativeLayout) v;
                            child = rel.getChildAt(0);
                        } else {
                            child = v;
                        }
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (child.getAlpha() != mAlphaValueFull) {
                                tcObjectQuestion.vars.put("question_questionstatus", "denied");
                                notifyItemChanged(position);
                                mAdapterCallbackInf.denyQuestionRequest(tcObjectQuestion);
                            }
                        } else {
                            {
                                openAnswerFragment(tcObjectQuestion);
                            }

                        }


                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                // Send to speaker acts only while its icon is dimmed; bind makes it opaque only
                // for the sent-to-speaker status, so a repeat tap sends nothing.
                case R.id.rel_send_to_speaker_question_moderator:
                case R.id.iv_send_to_speaker_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        View child = null;
                        if (v instanceof RelativeLayout) {
                            RelativeLayout rel = (RelativeLayout) v;
                            child = rel.getChildAt(0);
                        } else {
                            child = v;
                        }
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (child.getAlpha() != mAlphaValueFull) {
                                tcObjectQuestion.vars.put("question_questionstatus", "senttospeaker");
                                notifyItemChanged(position);
                                mAdapterCallbackInf.sendToSpeakerQuestionRequest(tcObjectQuestion);
                            }
                        } else {
                            {
                                openAnswerFragment(tcObjectQuestion);
                            }

                        }


                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }

                    break;
                // Unlike the other moderator actions, this one toggles both ways and does not
                // check whether the question is answered; it also rebinds the whole list rather
                // than one row.
                case R.id.rel_send_to_screen_question_moderator:
                case R.id.iv_send_to_screen_question_moderator:
                    if (Check.isConnectedToInternet(mContext)) {
                        View child = null;
                        if (v instanceof RelativeLayout) {
                            RelativeLayout rel = (RelativeLayout) v;
                            child = rel.getChildAt(0);
                        } else {
                            child = v;
                        }
                        // The alpha read here is what bind set from question_showonexternalscreen:
                        // dimmed sets "1" and calls sendToScreenQuestionRequest, opaque sets "0"
                        // and calls removeFromScreenQuestionRequest.
                        if (child.getAlpha() != mAlphaValueFull) {
                            tcObjectQuestion.vars.put("question_showonexternalscreen", "1");
                            tcObjectQuestion.vars.put("question_isanswered", isAnswered);
                            notifyDataSetChanged();
                            mAdapterCallbackInf.sendToScreenQuestionRequest(tcObjectQuestion);
                        } else {
                            tcObjectQuestion.vars.put("question_showonexternalscreen", "0");
                            tcObjectQuestion.vars.put("question_isanswered", isAnswered);
                            notifyDataSetChanged();
                            mAdapterCallbackInf.removeFromScreenQuestionRequest(tcObjectQuestion);
                        }


                    } else {
                        Snackbar.make(mRecyclerView, Localization.getStringByName(mFragmentActivity, Constants.AskAQuestionLabel.NO_INTERNET_CONNECTION), Snackbar.LENGTH_LONG).show();
                    }

                    break;

            }
        }
    }

    /**
     * Opens the answer screen with the event id, the question id and the registrant role as intent
     * extras; it does nothing while delete mode is on.
     */
    private void openAnswerFragment(TCObject tcObjectQuestion) {
        if (!isDeleteOn) {

            Intent intent = new Intent();
            intent.putExtra("eventid", tcObjectQuestion.get("eventid"));
            intent.putExtra("questionid", tcObjectQuestion.get("id"));
            intent.putExtra("registrant_role", mRole);
            // Every branch makes the same Navigation.open call with the same title, so having an
            // answer or not leads to the same screen.
            if (tcObjectQuestion.has("question_answer")) {
                if (tcObjectQuestion.get("question_answer").length() > 0) {
                    Navigation.open(mFragmentActivity, intent, Navigation.ANSWER_QUESTION, Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTIONS));

                } else {
                    Navigation.open(mFragmentActivity, intent, Navigation.ANSWER_QUESTION, Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTIONS));

                }
            } else {
                Navigation.open(mFragmentActivity, intent, Navigation.ANSWER_QUESTION, Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_QUESTIONS));

            }
        }

    }

    /**
     * Confirms before deleting; the dialog captures the bind-time position and question, so the
     * removal uses the index from when the row was last bound.
     */
    private void dialogDelete(final int position, final TCObject tcObjectQuestion) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(mFragmentActivity, R.style.DialogTheme);
        builder1.setTitle(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_DELETE_QUESTION));
        builder1.setMessage(Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_ARE_YOU_SURE));
        builder1.setPositiveButton(
                Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The row is removed locally and delete mode switched off before
                        // deleteQuestionRequest is called, so the list updates without waiting for
                        // the request.
                        mTcObjectQuestionList.remove(position);
                        isDelete(false);
                        notifyDataSetChanged();
                        mAdapterCallbackInf.deleteQuestionRequest(tcObjectQuestion);
                        dialog.dismiss();
                    }
                });

        builder1.setNegativeButton(
                Localization.getStringByName(mContext, Constants.AskAQuestionLabel.LABEL_NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Replaces the adapter's list reference, then posts the refresh instead of running it at once.
     * The post defers the refresh until the current pass is done, which matters because
     * onBindViewHolder calls this during layout, when RecyclerView does not accept
     * notifyDataSetChanged.
     */
    @Override
    public void resetList(List<TCObject> tcObjectQuestionList, final boolean isLoadMore) {
        this.mTcObjectQuestionList = tcObjectQuestionList;
        // The Handler is tied to the looper of the calling thread, so callers must be on a looper
        // thread such as the main thread; the scroll target is the mPreviousLastPosition current
        // when the Runnable runs.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                notifyDataSetChanged();
                if (isLoadMore) {
                    mRecyclerView.scrollToPosition(mPreviousLastPosition);
                }
            }
        };
        handler.post(r);
    }

    /**
     * Lower-case constants so Role.valueOf(mRole) can map the role string directly; a role string
     * in any other case makes valueOf throw IllegalArgumentException.
     */
    private enum Role {
        attendee, moderator, speaker
    }

    /**
     * Non-static inner class, so each holder reads the adapter's role, moderation level, vote
     * flags and list. Panel choice and vote visibility are fixed when the holder is created and
     * are not reapplied on bind.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        private String TAG = "QuestionViewHolder";
        /**
         * Shadows the adapter's field with the same 0.5 value for the initial dimming done in the
         * constructor.
         */
        private Float mAlphaValuePartial = 0.5f;
        private View view;
        private RoundedImageView roundedImageView;
        private TextView textViewName;
        private TextView textViewCompany;
        private TextView textViewStatus;
        private TextView textViewQuestion;
        private TextView textViewLikeCountAttendee;
        private TextView textViewDisLikeCountAttendee;
        private ImageView imageViewLikeAttendee;
        private ImageView imageViewDisLikeAttendee;
        private ImageView imageViewDelete;
        private TextView textViewInitial;
        private TextView textViewAnonymous;
        private RelativeLayout mRelativeLayoutQuestionTop;
        private ImageView imageViewAnonymous;
        private View mLine;
        private View mLineBeforeApprove;
        private View mLineBeforeDeny;
        private View mLineAfterSentSpeaker;
        private TextView textViewLikeCountSpeaker;
        private TextView textViewDisLikeCountSpeaker;
        private ImageView imageViewLikeSpeaker;
        private ImageView imageViewDisLikeSpeaker;
        private ImageView imageViewMarkAsAnsweredSpeaker;
        private RelativeLayout mRelativeLayoutLikeModerator;
        private RelativeLayout mRelativeLayoutDisLikeModerator;
        private TextView textViewLikeCountModerator;
        private TextView textViewDisLikeCountModerator;
        private ImageView imageViewLikeModerator;
        private ImageView imageViewDisLikeModerator;
        private RelativeLayout mRelativeLayoutApproveModerator;
        private ImageView imageViewApprove;
        private RelativeLayout mRelativeLayoutDenyModerator;
        private ImageView imageViewDeny;
        private RelativeLayout mRelativeLayoutSendToSpeakerModerator;
        private ImageView imageViewSendToSpeaker;
        private RelativeLayout mRelativeLayoutSendToScreenModerator;
        private ImageView imageViewSendToScreen;
        private RelativeLayout mRelativeLayoutMarkAsAnsweredModerator;
        private ImageView imageViewMarkAsAnsweredModerator;
        private LinearLayout mLinearLayoutAttendeeOptions;
        private LinearLayout mLinearLayoutSpeakerOptions;
        private RelativeLayout mRelativeLayoutModeratorOptions;
        private RelativeLayout mRelativeLayoutLikeAttendee;
        private RelativeLayout mRelativeLayoutDisLikeAttendee;
        private RelativeLayout mRelativeLayoutLikeSpeaker;
        private RelativeLayout mRelativeLayoutDisLikeSpeaker;
        private TextView mTextViewTime;
        private CardView mCardView;

        public View getView() {
            return view;
        }

        /**
         * Looks up every view once, then applies the settings that never change per row: vote
         * visibility, default alphas, fonts, text colors and the role panel. Per-question state is
         * left to onBindViewHolder.
         */
        public QuestionViewHolder(final View v) {
            super(v);
            view = v;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Question at position " + getAdapterPosition() + " clicked.");
                    // A row tap opens its answer screen, looked up through getAdapterPosition;
                    // NO_POSITION means the item was removed or is pending layout, so the tap is
                    // ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TCObject tcObjectQuestion = mTcObjectQuestionList.get(getAdapterPosition());
                    openAnswerFragment(tcObjectQuestion);
                }
            });
            roundedImageView = (RoundedImageView) v.findViewById(R.id.rounded_image_attendee_item);
            textViewName = (TextView) v.findViewById(R.id.tv_questioner_name);
            textViewCompany = (TextView) v.findViewById(R.id.tv_questioner_company_name);
            textViewStatus = (TextView) v.findViewById(R.id.tv_question_status);
            textViewQuestion = (TextView) v.findViewById(R.id.tv_question);
            textViewLikeCountAttendee = (TextView) v.findViewById(R.id.tv_likeCount_question_attendee);
            textViewDisLikeCountAttendee = (TextView) v.findViewById(R.id.tv_DislikeCount_question_attendee);
            imageViewLikeAttendee = (ImageView) v.findViewById(R.id.iv_like_question_attendee);
            imageViewDisLikeAttendee = (ImageView) v.findViewById(R.id.iv_dislike_question_attendee);
            imageViewDelete = (ImageView) v.findViewById(R.id.iv_delete_question);
            textViewInitial = (TextView) v.findViewById(R.id.tv_profile_initial);
            textViewAnonymous = (TextView) v.findViewById(R.id.tv_questioner_name_anonymous);
            mRelativeLayoutQuestionTop = (RelativeLayout) v.findViewById(R.id.relative_layout_question_top);
            imageViewAnonymous = (ImageView) v.findViewById(R.id.image_view_anonymous);
            mLine = (View) v.findViewById(R.id.ln_line);
            mLineBeforeApprove = (View) v.findViewById(R.id.line_before_approve);
            mLineBeforeDeny = (View) v.findViewById(R.id.line_before_deny);
            mLineAfterSentSpeaker = (View) v.findViewById(R.id.line_after_sent_to_speaker);
            textViewLikeCountSpeaker = (TextView) v.findViewById(R.id.tv_likeCount_question_speaker);
            textViewDisLikeCountSpeaker = (TextView) v.findViewById(R.id.tv_dislikeCount_question_speaker);
            imageViewLikeSpeaker = (ImageView) v.findViewById(R.id.iv_like_question_speaker);
            imageViewDisLikeSpeaker = (ImageView) v.findViewById(R.id.iv_dislike_question_speaker);
            imageViewMarkAsAnsweredSpeaker = (ImageView) v.findViewById(R.id.iv_question_mark_as_answered_speaker);
            mRelativeLayoutLikeModerator = (RelativeLayout) v.findViewById(R.id.rel_like_question_moderator);
            mRelativeLayoutDisLikeModerator = (RelativeLayout) v.findViewById(R.id.rel_dislike_question_moderator);
            textViewLikeCountModerator = (TextView) v.findViewById(R.id.tv_likeCount_question_moderator);
            textViewDisLikeCountModerator = (TextView) v.findViewById(R.id.tv_dislikeCount_question_moderator);
            imageViewLikeModerator = (ImageView) v.findViewById(R.id.iv_like_question_moderator);
            imageViewDisLikeModerator = (ImageView) v.findViewById(R.id.iv_dislike_question_moderator);
            mRelativeLayoutApproveModerator = (RelativeLayout) v.findViewById(R.id.rel_approve_question_moderator);
            imageViewApprove = (ImageView) v.findViewById(R.id.iv_approve_question_moderator);
            mRelativeLayoutDenyModerator = (RelativeLayout) v.findViewById(R.id.rel_deny_question_moderator);
            imageViewDeny = (ImageView) v.findViewById(R.id.iv_deny_question_moderator);
            mRelativeLayoutSendToSpeakerModerator = (RelativeLayout) v.findViewById(R.id.rel_send_to_speaker_question_moderator);
            imageViewSendToSpeaker = (ImageView) v.findViewById(R.id.iv_send_to_speaker_question_moderator);
            mRelativeLayoutSendToScreenModerator = (RelativeLayout) v.findViewById(R.id.rel_send_to_screen_question_moderator);
            imageViewSendToScreen = (ImageView) v.findViewById(R.id.iv_send_to_screen_question_moderator);
            mRelativeLayoutMarkAsAnsweredModerator = (RelativeLayout) v.findViewById(R.id.rel_mark_as_question_moderator);
            imageViewMarkAsAnsweredModerator = (ImageView) v.findViewById(R.id.iv_mark_as_answered_question_moderator);
            mLinearLayoutAttendeeOptions = (LinearLayout) v.findViewById(R.id.linear_layout_attendee_options);
            mLinearLayoutSpeakerOptions = (LinearLayout) v.findViewById(R.id.linear_layout_speaker_options);
            mRelativeLayoutModeratorOptions = (RelativeLayout) v.findViewById(R.id.relative_layout_moderator_options);
            mRelativeLayoutLikeAttendee = (RelativeLayout) v.findViewById(R.id.rel_like_attendee);
            mRelativeLayoutDisLikeAttendee = (RelativeLayout) v.findViewById(R.id.rel_dislike_attendee);
            mRelativeLayoutLikeSpeaker = (RelativeLayout) v.findViewById(R.id.rel_like_speaker);
            mRelativeLayoutDisLikeSpeaker = (RelativeLayout) v.findViewById(R.id.rel_dislike_speaker);
            mTextViewTime = (TextView) v.findViewById(R.id.mTextViewTime);
            mCardView = (CardView) v.findViewById(R.id.card_view);


            // Hides the whole like and dislike groups for every role when the settings disallow
            // them; onBindViewHolder never makes them visible again.
            if (!mShowLike) {
                mRelativeLayoutLikeModerator.setVisibility(View.GONE);
                mRelativeLayoutLikeAttendee.setVisibility(View.GONE);
                mRelativeLayoutLikeSpeaker.setVisibility(View.GONE);
            }

            if (!mShowDisLike) {
                mRelativeLayoutDisLikeModerator.setVisibility(View.GONE);
                mRelativeLayoutDisLikeAttendee.setVisibility(View.GONE);
                mRelativeLayoutDisLikeSpeaker.setVisibility(View.GONE);
            }

            // The attendee divider goes only when both vote groups are hidden; the moderator case
            // below removes it anyway.
            if (mRole.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {
                if (!mShowDisLike && !mShowLike) {
                    mLine.setVisibility(View.GONE);
                }
            }

            // Starting dimmed matches a question with no vote and pending status, until
            // onBindViewHolder sets the real alphas.
            imageViewLikeAttendee.setAlpha(mAlphaValuePartial);
            imageViewDisLikeAttendee.setAlpha(mAlphaValuePartial);
            imageViewLikeSpeaker.setAlpha(mAlphaValuePartial);
            imageViewDisLikeSpeaker.setAlpha(mAlphaValuePartial);
            imageViewMarkAsAnsweredSpeaker.setAlpha(mAlphaValuePartial);
            imageViewDisLikeModerator.setAlpha(mAlphaValuePartial);
            imageViewMarkAsAnsweredModerator.setAlpha(mAlphaValuePartial);
            imageViewLikeModerator.setAlpha(mAlphaValuePartial);
            imageViewApprove.setAlpha(mAlphaValuePartial);
            imageViewDeny.setAlpha(mAlphaValuePartial);
            imageViewSendToSpeaker.setAlpha(mAlphaValuePartial);
            imageViewSendToScreen.setAlpha(mAlphaValuePartial);


            // Overlay Colors
            int color = LO.getLo("actionImageOverlayColor");
            int imageOverlayColor = LO.getLo("actionImageOverlayColor");
            if (imageOverlayColor == -1) {
                color = imageOverlayColor;
            }

            // The actionImageOverlayColor lookup is passed to UI.getColorOverlay for each action
            // drawable, and the same key colors the count labels below.
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_like, color);
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_dislike, color);
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_approve, color);
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_deny, color);
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_send_to_speaker, color);
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_send_to_screen, color);
            UI.getColorOverlay(mFragmentActivity, R.drawable.question_action_icon_mark_as_answered, color);

            UI.setFont(textViewName);
            UI.setFont(textViewStatus);
            UI.setFont(textViewQuestion);
            UI.setFont(textViewLikeCountAttendee);
            UI.setFont(textViewDisLikeCountAttendee);
            UI.setFont(textViewLikeCountSpeaker);
            UI.setFont(textViewDisLikeCountSpeaker);
            UI.setFont(textViewLikeCountModerator);
            UI.setFont(textViewDisLikeCountModerator);
            UI.setFont(textViewAnonymous);
            UI.setFont(mTextViewTime);

            // Status and count labels start at half alpha; bind later updates only the count
            // alphas, so the status label keeps 0.5.
            textViewStatus.setAlpha(mAlphaValuePartial);
            textViewLikeCountAttendee.setAlpha(mAlphaValuePartial);
            textViewDisLikeCountAttendee.setAlpha(mAlphaValuePartial);
            textViewLikeCountModerator.setAlpha(mAlphaValuePartial);
            textViewDisLikeCountModerator.setAlpha(mAlphaValuePartial);
            textViewLikeCountSpeaker.setAlpha(mAlphaValuePartial);
            textViewDisLikeCountSpeaker.setAlpha(mAlphaValuePartial);


            // Text colors come from the "textcolor" layout option, and count labels use
            // actionImageOverlayColor so they match the icons.
            UI.setTextColor(R.id.tv_questioner_name, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_questioner_company_name, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_question_status, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_question, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_likeCount_question_attendee, LO.getLo("actionImageOverlayColor"), v);
            UI.setTextColor(R.id.tv_DislikeCount_question_attendee, LO.getLo("actionImageOverlayColor"), v);
            UI.setTextColor(R.id.tv_likeCount_question_speaker, LO.getLo("actionImageOverlayColor"), v);
            UI.setTextColor(R.id.tv_dislikeCount_question_speaker, LO.getLo("actionImageOverlayColor"), v);
            UI.setTextColor(R.id.tv_likeCount_question_moderator, LO.getLo("actionImageOverlayColor"), v);
            UI.setTextColor(R.id.tv_dislikeCount_question_moderator, LO.getLo("actionImageOverlayColor"), v);
            UI.setTextColor(R.id.mTextViewTime, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_questioner_name_anonymous, LO.getLo("textcolor"), v);
            v.setBackgroundColor(Color.TRANSPARENT);

            // Shows exactly one of the attendee, speaker or moderator option panels; the
            // moderation level can further change the moderator panel.
            switch (Role.valueOf(mRole)) {
                case attendee:
                    mLinearLayoutAttendeeOptions.setVisibility(View.VISIBLE);
                    mLinearLayoutSpeakerOptions.setVisibility(View.GONE);
                    mRelativeLayoutModeratorOptions.setVisibility(View.GONE);
                    break;
                case moderator:
                    mLinearLayoutAttendeeOptions.setVisibility(View.GONE);
                    mLinearLayoutSpeakerOptions.setVisibility(View.GONE);
                    mRelativeLayoutModeratorOptions.setVisibility(View.VISIBLE);
                    mLine.setVisibility(View.GONE);
                    // Without a moderation level, moderators keep only voting, mark-as-answered
                    // and send-to-screen, and the separators next to the hidden actions go too.
                    if (mModerationLevel == null) {

                        mRelativeLayoutApproveModerator.setVisibility(View.GONE);
                        mRelativeLayoutDenyModerator.setVisibility(View.GONE);
                        mRelativeLayoutSendToSpeakerModerator.setVisibility(View.GONE);
                        mLineBeforeApprove.setVisibility(View.GONE);
                        mLineBeforeDeny.setVisibility(View.GONE);
                        mLineAfterSentSpeaker.setVisibility(View.GONE);
                    } else {
                        // With no moderation step, a moderator sees the attendee panel instead of
                        // the moderator one.
                        if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_NONE_STEP)) {
                            mLinearLayoutAttendeeOptions.setVisibility(View.VISIBLE);
                            mLinearLayoutSpeakerOptions.setVisibility(View.GONE);
                            mRelativeLayoutModeratorOptions.setVisibility(View.GONE);
                        } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_ONE_STEP)) {
                            // One-step moderation drops approve and deny and keeps send to
                            // speaker, which onBindViewHolder still hides for questions without a
                            // speaker id.
                            mRelativeLayoutApproveModerator.setVisibility(View.GONE);
                            mRelativeLayoutDenyModerator.setVisibility(View.GONE);
                            mLineBeforeApprove.setVisibility(View.GONE);
                            mLineBeforeDeny.setVisibility(View.GONE);
                            mRelativeLayoutSendToSpeakerModerator.setVisibility(View.VISIBLE);
                        } else if (mModerationLevel.equalsIgnoreCase(Constants.AskAQuestionLabel.MODERATION_LEVEL_TWO_STEP)) {

                        }
                    }
                    break;
                // Speakers get their own panel and never see the status label.
                case speaker:
                    mLinearLayoutAttendeeOptions.setVisibility(View.GONE);
                    mRelativeLayoutModeratorOptions.setVisibility(View.GONE);
                    mLinearLayoutSpeakerOptions.setVisibility(View.VISIBLE);
                    textViewStatus.setVisibility(View.GONE);
                    break;

            }
        }
    }

    /**
     * Carries a question, its holder and its bind-time position on each action view's tag, so
     * onClick can edit the right TCObject and rebind the right row.
     */
    class TagObject {
        private TCObject tcObject;
        private QuestionViewHolder holder;
        private int position;

        public TCObject getTcObject() {
            return tcObject;
        }

        public void setTcObject(TCObject tcObject) {
            this.tcObject = tcObject;
        }

        public QuestionViewHolder getHolder() {
            return holder;
        }

        public void setHolder(QuestionViewHolder holder) {
            this.holder = holder;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Created fresh on every bind, so a view's tag always names the question it currently
         * shows.
         */
        public TagObject(TCObject tcObject, QuestionViewHolder holder, int position) {
            this.tcObject = tcObject;
            this.holder = holder;
            this.position = position;
        }
    }
}
