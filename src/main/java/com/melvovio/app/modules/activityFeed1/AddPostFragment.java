/*
 * Lets the user write either a comment on a post or a new post, picked by the screen type passed
 * in the arguments. onCreate reads that type and the target id, onViewCreated sets up the matching
 * screen, and a background task fills the header with the current registrant. On the post screen
 * the user can type "@" mentions, attach a picture from the camera or gallery (copied into a file
 * at picturePath), pick a location and ask to share. The post menu item sends the text on a worker
 * thread, and the response callback closes the progress dialog and finishes the host activity with
 * a result. picturePath, mentionRegistrants, mentionRegistrantsData and currentQuery are the state
 * these steps share.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioEditText;
import com.melvovio.westpac2017600000078.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the click listener so that the picture and location icons on the post screen share
 * one onClick, which dispatches by view id.
 */
public class AddPostFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key whose int value picks the screen; it must be TYPE_ADD_COMMENT_SCREEN (1) or
     * TYPE_ADD_POST_SCREEN (2), and when the key is missing the default of -1 closes the host
     * activity.
     */
    public static final String KEY_SCREEN_TYPE = "KEY_SCREEN_TYPE";
    public static final int TYPE_ADD_COMMENT_SCREEN = 1;
    public static final int TYPE_ADD_POST_SCREEN = 2;
    /**
     * Request codes 77 and 79 come back to onRequestPermissionsResult, and 78 and 80 come back to
     * onActivityResult; the four values differ so each switch can tell the flows apart.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 77;
    private static final int REQUEST_CODE_OPEN_CAMERA = 78;
    private static final int REQUEST_CODE_PERMISSION_GALLERY = 79;
    private static final int REQUEST_CODE_OPEN_GALLERY = 80;
    /**
     * Item id given to the single menu item in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private final int MENU_POST = 0;
    private int textColor;
    private Drawable checkDrawable;
    private RoundedImageView profilePic;
    private TextView initial;
    private TextView registrantName;
    private MelvovioEditText postText;
    private ImageView postImage;
    /**
     * Path of the picture file this fragment writes and owns; null or empty means no picture is
     * attached. getPath assigns it on first use, and cancelling the camera, the remove button, a
     * failed gallery copy and onDestroy all delete the file and reset it.
     */
    private String picturePath;
    private View postImageView;
    private int screenType = -1;
    /**
     * Value of the "KEY_EXTRA_DATA" argument: the parent post id for a comment, passed as topicId
     * for a new post; a comment is refused when it is empty.
     */
    private String data;
    private List<TCObject> suggestionList = new ArrayList<>();
    private RecyclerView suggestionRecyclerView;
    private SuggestionAdapter suggestionAdapter;
    private ImageView shareImageView;
    /**
     * Location text returned by the location screen; it stays null until one is picked and is sent
     * with the post as is.
     */
    private String location;
    private TextView locationTextView;
    private ProgressDialog dialog;
    /**
     * Task that loads the header details; kept so it can be cancelled before a new one starts and
     * in onDestroy.
     */
    private LoadRegistrantDetailsTask registrantDetailsTask;
    private Set<String> mentionRegistrants;
    private HashMap<String, String> mentionRegistrantsData;
    /**
     * Latest keyword typed after "@"; background lookups started for any other keyword are dropped
     * when they finish.
     */
    private String currentQuery;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps fields such as picturePath and the mention sets across a
        // configuration change, while onCreateView and onViewCreated still run again for the new
        // view.
        setRetainInstance(true);

        // Arguments are optional here; without them screenType stays -1 and the check below closes
        // the screen.
        if (null != getArguments()) {
            screenType = getArguments().getInt(KEY_SCREEN_TYPE, -1);
            data = getArguments().getString("KEY_EXTRA_DATA");
        }
        // -1 is the default passed to getInt, so it means the caller gave no screen type.
        if (-1 == screenType) {
            Log.i("TC : Activity Feed", "Screen type not set");
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_add_post, container, false);
        profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        initial = (TextView) view.findViewById(R.id.tv_initial);
        registrantName = (TextView) view.findViewById(R.id.tv_name);
        postText = (MelvovioEditText) view.findViewById(R.id.et_post_text);
        postImage = (ImageView) view.findViewById(R.id.iv_post_image);
        suggestionRecyclerView = (RecyclerView) view.findViewById(R.id.rv_suggestion);
        locationTextView = (TextView) view.findViewById(R.id.tv_location);
        postImageView = view.findViewById(R.id.rl_post_image);
        UI.setFont((ViewGroup) view);
        // Read once per view and reused for the header, the editor and the suggestion rows, which
        // receive it when the adapter is created.
        textColor = LO.getLo("textcolor");
        initial.setTextColor(textColor);
        registrantName.setTextColor(textColor);
        postText.setTextColor(textColor);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the post screen shows the picture, location and share controls and gets mention
        // support; the comment screen changes just the hint and the title.
        if (TYPE_ADD_POST_SCREEN == screenType) {
            view.findViewById(R.id.view_add_picture_location).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.VISIBLE);
            int navBarColor = LO.getLo("navbarColor");
            view.findViewById(R.id.view_add_picture_location).setBackgroundColor(navBarColor);
            view.findViewById(R.id.iv_picture).setOnClickListener(AddPostFragment.this);
            view.findViewById(R.id.iv_location).setOnClickListener(AddPostFragment.this);
            postText.setHint(Localization.getStringByName(getActivity(), "activityfeed_label_on_your_mind"));
            getActivity().setTitle(Localization.getStringByName(getActivity(), "activityfeed_action_post"));

            // The check icon is tinted once with the bar colour and reused each time sharing is
            // switched on.
            checkDrawable = UI.getColorOverlay(getContext(), R.drawable.ic_check, navBarColor);
            TextView shareOnSocialMedia = (TextView) view.findViewById(R.id.tv_share_post_on_social_media);
            shareOnSocialMedia.setTextColor(textColor);
            shareOnSocialMedia.setText(Localization.getStringByName(getActivity(), "activityfeed_label_share_post_social_media"));
            shareImageView = (ImageView) view.findViewById(R.id.iv_share_post_on_social_media);
            // The selected state of this view is the only record of the share choice; addNewPost
            // reads it after a successful post.
            shareImageView.setSelected(false);
            shareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the selected flag and swaps the icon to match, so the flag
                    // and the icon always agree.
                    if (v.isSelected()) {
                        v.setSelected(false);
                        shareImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_uncheck));
                    } else {
                        v.setSelected(true);
                        shareImageView.setImageDrawable(checkDrawable);
                    }
                }
            });

            // With "@" as the explicit character and the implicit threshold at Integer.MAX_VALUE,
            // plain words never reach the threshold, so only words starting with "@" produce a
            // query.
            WordTokenizerConfig config = new WordTokenizerConfig.Builder()
                    .setExplicitChars("@")
                    .setThreshold(Integer.MAX_VALUE)
                    .build();

            postText.setTokenizer(new WordTokenizer(config));
            MentionSpanConfig.Builder mentionSpanConfig = new MentionSpanConfig.Builder();
            mentionSpanConfig.setMentionTextColor(Color.BLUE);
            postText.setMentionSpanConfig(mentionSpanConfig.build());

            // Only deletions need handling: updateMention records a mention at the moment it
            // inserts it, so the added and partly deleted callbacks stay empty.
            postText.addMentionWatcher(new MentionsEditText.MentionWatcher() {
                @Override
                public void onMentionAdded(@NonNull Mentionable mention, @NonNull String text, int start, int end) {

                }

                @Override
                public void onMentionPartiallyDeleted(@NonNull Mentionable mention, @NonNull String text, int start, int end) {

                }

                @Override
                public void onMentionDeleted(@NonNull Mentionable mention, @NonNull String text, int start, int end) {
                    // The primary text is the same "@First_Last" string used as the key in
                    // mentionRegistrantsData, so the lookup in processMentionRemove finds the
                    // matching id.
                    processMentionRemove(mention.getSuggestiblePrimaryText());
                }
            });

            // Each query goes to updateRegistrantAdapter, and the matches appear in this
            // fragment's own RecyclerView; the returned list only names the one bucket the query
            // is reported for.
            postText.setQueryTokenReceiver(new QueryTokenReceiver() {
                @Override
                public List<String> onQueryReceived(@NonNull QueryToken queryToken) {
                    updateRegistrantAdapter(queryToken.getKeywords());
                    return Arrays.asList("Registrant");
                }
            });


        } else {
            postText.setHint(Localization.getStringByName(getActivity(), "activityfeed_label_your_comment"));
            getActivity().setTitle(Localization.getStringByName(getActivity(), "activityfeed_action_comment"));
        }

        postText.setTextColor(textColor);

        // onViewCreated runs again after a configuration change on this retained fragment, so an
        // older pending task is cancelled first; otherwise two tasks would both call setData.
        if (null != registrantDetailsTask) {
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        registrantDetailsTask = new LoadRegistrantDetailsTask(AddPostFragment.this);
        registrantDetailsTask.execute();
    }

    private void processMentionRemove(String mention) {
        if (null == mentionRegistrantsData ||
                StringUtil.isNullOREmpty(mention)) {
            return;
        }
        String id = mentionRegistrantsData.get(mention);
        if (!StringUtil.isNullOREmpty(id)) {
            mentionRegistrants.remove(id);
        }
    }

    /**
     * Starts one lookup per query on a new thread and shows its result on the main thread. Because
     * each thread may finish late, only a result whose input still equals currentQuery is shown:
     * if "jo" is typed and then "joh", a late "jo" result is ignored.
     */
    private void updateRegistrantAdapter(final String input) {
        Log.i("TC : AF", "Getting suggestion for : " + input);
        currentQuery = input;
        // An empty keyword hides the list and empties the adapter without starting any lookup.
        if (StringUtil.isNullOREmpty(input)) {
            suggestionRecyclerView.setVisibility(View.GONE);
            if (null != suggestionAdapter) {
                suggestionAdapter.clear();
                suggestionAdapter.notifyDataSetChanged();
            }
            return;
        }
        // The current mention set goes along with the keyword, and the worker reads the context
        // through getContext at the moment it runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TCObject> registrantDetails = new ActivityFeedController().getRegistrantForMention(getContext().getApplicationContext(), input, mentionRegistrants);
                // Views may only be changed on the main thread, so the result is posted to the
                // main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (input.equals(currentQuery)) {
                            updateAdapter(registrantDetails);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Creates the adapter on first use and attaches it with a layout manager only once, then
     * replaces its items with the new result. The list is shown only if at least one item is left
     * after setData drops people already mentioned. For example, three matches who are all
     * mentioned already leave the list hidden.
     */
    private void updateAdapter(List<TCObject> registrantDetails) {
        if (null == suggestionAdapter) {
            suggestionAdapter = new SuggestionAdapter(AddPostFragment.this, textColor);
        }
        if (suggestionRecyclerView.getAdapter() != suggestionAdapter) {
            suggestionRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionRecyclerView.setAdapter(suggestionAdapter);
        }

        // clear runs first because setData appends rather than replaces.
        suggestionAdapter.clear();
        if (null == registrantDetails) {
            suggestionList.clear();
        } else {
            suggestionList = registrantDetails;
            suggestionAdapter.setData(registrantDetails);
        }
        if (suggestionAdapter.getItemCount() > 0) {
            suggestionRecyclerView.setVisibility(View.VISIBLE);
        } else {
            suggestionRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a tapped suggestion into a mention in the editor, storing its id and the display text
     * first. A registrant with no id shows an error, and one already mentioned is ignored.
     */
    private void updateMention(TCObject registrant) {
        suggestionRecyclerView.setVisibility(View.GONE);
        final String id = registrant.vars.get("id");
        // The id is required because the mention set, the map and the mention's suggestible id are
        // all built from it.
        if (StringUtil.isNullOREmpty(id)) {
            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (null == mentionRegistrants) {
            mentionRegistrants = new HashSet<>();
        }
        if (mentionRegistrants.contains(id)) {
            return;
        }
        mentionRegistrants.add(id);

        if (null == mentionRegistrantsData) {
            mentionRegistrantsData = new HashMap<>();
        }
        // Builds "First Last", adding the space only when both parts exist; firstname "Ana" and
        // name "de Lima" give "Ana de Lima".
        StringBuilder completeName = new StringBuilder();
        if (!StringUtil.isNullOREmpty(registrant.vars.get("firstname"))) {
            completeName.append(registrant.vars.get("firstname"));
        }
        if (!StringUtil.isNullOREmpty(registrant.vars.get("name"))) {
            if (!StringUtil.isNullOREmpty(completeName.toString())) {
                completeName.append(" ");
            }
            completeName.append(registrant.vars.get("name"));
        }
        // Each space becomes an underscore, so "Ana de Lima" is shown as "@Ana_de_Lima".
        final String mentionUser = "@" + completeName.toString().replaceAll(" ", "_");
        mentionRegistrantsData.put(mentionUser, id);
        // The mention returns the same text in every display mode, and that text is also the key
        // stored in mentionRegistrantsData just above.
        postText.insertMention(new Mentionable() {
            @NonNull
            @Override
            public String getTextForDisplayMode(MentionDisplayMode mode) {
                return mentionUser;
            }

            @Override
            public MentionDeleteStyle getDeleteStyle() {
                // Full delete removes the whole mention with one backspace, and that removal
                // reaches onMentionDeleted.
                return MentionDeleteStyle.FULL_DELETE;
            }

            @Override
            public int getSuggestibleId() {
                // The id string's hash serves as the int id the Mentionable interface asks for.
                return id.hashCode();
            }

            @Override
            public String getSuggestiblePrimaryText() {
                return mentionUser;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        });
        // Focus returns to the editor so typing can continue after a suggestion is tapped.
        postText.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both screens use the same item, titled with the localized post label and always shown in
        // the action bar.
        MenuItem postItem = menu.add(0, MENU_POST, 0, Localization.getStringByName(getActivity(), "activityfeed_action_post"));
        postItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POST:
                processActionPost();
                break;
        }
        // The result of super is returned even when the post item was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the connection first, then hides the keyboard, then refuses to send when both the
     * text and the picture are empty. Otherwise it sends a comment on the comment screen, and
     * every other screen type sends a post.
     */
    private void processActionPost() {
        if (!Check.isConnectedToInternet(getContext())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
            if (StringUtil.isNullOREmpty(postText.getText().toString()) && StringUtil.isNullOREmpty(picturePath)) {
                Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            } else if (TYPE_ADD_COMMENT_SCREEN == screenType) {
                addNewComment();
            } else {
                addNewPost();
            }
        }
    }

    private void addNewComment() {
        // A comment needs the parent post id and text; a picture alone is not enough here.
        if (StringUtil.isNullOREmpty(data) || StringUtil.isNullOREmpty(postText.getText().toString())) {
            Toast.makeText(getContext(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            showDialog();
            // The request runs on a worker thread through addComment, and the progress dialog
            // stays up until the callback runs.
            addComment(getContext().getApplicationContext(), postText.getText().toString(), data, new ActivityFeedController.IResponseCallBack() {
                @Override
                public void onResponse(Object input, Object response) {
                    try {
                        dismissDialog();
                        String result = null;
                        // Only a non-empty String response counts as success; any other type or
                        // null shows the generic error.
                        if (response instanceof String) {
                            result = (String) response;
                        }
                        if (StringUtil.isNullOREmpty(result)) {
                            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                        } else {
                            // The host activity can be gone by the time the response arrives, so
                            // the result is set only if it still exists. The caller gets type
                            // "KEY_COMMENT_SUCCESS" and the response text under "KEY_EXTRA_DATA".
                            if (null != getActivity()) {
                                Intent data = new Intent();
                                data.putExtra("type", "KEY_COMMENT_SUCCESS");
                                data.putExtra("KEY_EXTRA_DATA", result);
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Runs the controller call on a new thread each time and passes the callback through
     * unchanged.
     */
    private void addComment(final Context context, final String comment, final String parentPostId, final ActivityFeedController.IResponseCallBack callBack) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedController().addComment(context, comment, parentPostId, callBack);
            }
        });
        t.start();
    }

    /**
     * Shows the progress dialog, joins the mentioned ids with commas and sends the post on a
     * worker thread. For example, ids "12" and "7" become "12,7" (in whatever order the HashSet
     * gives them), and with no mentions an empty string is sent.
     */
    private void addNewPost() {
        showDialog();
        StringBuilder mention = new StringBuilder();
        if (null != mentionRegistrants &&
                !mentionRegistrants.isEmpty()) {
            for (String id : mentionRegistrants) {
                if (mention.toString().isEmpty()) {
                    mention.append(id);
                } else {
                    mention.append(",");
                    mention.append(id);
                }
            }
        }
        // location may still be null and picturePath empty; both are passed as they are.
        addPost(getContext().getApplicationContext(), data, postText.getText().toString(), location, picturePath, mention.toString(), new ActivityFeedController.IResponseCallBack() {
            @Override
            public void onResponse(Object input, Object response) {
                try {
                    dismissDialog();
                    String result = null;
                    if (response instanceof String) {
                        result = (String) response;
                    }
                    if (StringUtil.isNullOREmpty(result)) {
                        Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    } else {
                        if (null != getActivity()) {
                            // The moderation flag comes from the first "activityfeedsettings" row
                            // for the current event, with "0" used when the field is missing.
                            TCObject feedSetting = DB.getFirstObject("activityfeedsettings", "eventid", Event.getInstance().getId());
                            // A moderated post ends with an alert, and both OK and cancel finish
                            // the activity without setting a result. An unmoderated post sets type
                            // "KEY_POST_SUCCESS" with the response.
                            if (feedSetting.get("moderation", "0").equals("1")) {
                                AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
                                alertBox.setTitle(Localization.getStringByName(getContext(), "actvityfeed_alert_title_moderation"));
                                alertBox.setMessage(Localization.getStringByName(getContext(), "actvityfeed_alert_message_moderation"));
                                alertBox.setPositiveButton(Localization.getStringByName(getContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (null != getActivity()) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                                // Cancelling the alert finishes the activity just as OK does, so
                                // the screen never stays open after the post.
                                alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (null != getActivity()) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                                alertBox.show();
                            } else {
                                Toast.makeText(getActivity(), Localization.getStringByName(getContext(), "activityfeed_label_post_success_msg_text"), Toast.LENGTH_SHORT).show();

                                Intent data = new Intent();
                                data.putExtra("type", "KEY_POST_SUCCESS");
                                data.putExtra("KEY_EXTRA_DATA", result);
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                                // finish only schedules closing, so getActivity is still usable to
                                // open the share screen with the post text and the local picture
                                // path.
                                if (shareImageView.isSelected()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("KEY_TEXT", postText.getText().toString());
                                    intent.putExtra("KEY_IMAGE_URL", "");
                                    intent.putExtra("KEY_IMAGE_PATH", picturePath);
                                    Navigation.open(getActivity(), intent, Navigation.SCREEN_SHARE, Localization.getStringByName(getContext(), "activityfeed_title_share_post"), Navigation.OpenType.Activity, true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling the response is logged and reported with the
                    // generic error, if the activity still exists.
                    Log.e("TC : ActivityFeed", "Error while handling post response : " + e.getMessage());
                    if (null != getActivity()) {
                        Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    /**
     * Reuses the existing dialog and returns early when it is already showing, so repeated taps do
     * not stack dialogs. It is not cancelable, so it can only be closed through dismissDialog.
     */
    private void showDialog() {
        if (null == dialog) {
            dialog = new ProgressDialog(getActivity());
        } else {
            if (dialog.isShowing()) {
                return;
            }
        }
        dialog.setMessage(Localization.getStringByName(getActivity(), "photosharer_alert_message_uploading"));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the picture and location icons are registered with this listener, and only on the
        // post screen.
        switch (v.getId()) {
            case R.id.iv_picture:
                processPictureAction();
                break;
            case R.id.iv_location:
                processLocationAction();
                break;
        }
    }

    /**
     * The picked location returns through onActivityResult, where it is recognised by the "type"
     * extra "KEY_LOCATION_SUCCESS" rather than by a request code.
     */
    private void processLocationAction() {
        Intent intent = new Intent();
        Navigation.open(getActivity(), intent, Navigation.ADD_LOCATION, Localization.getStringByName(getActivity(), "attendee_title_detail"), Navigation.OpenType.Activity, true);
    }

    /**
     * Fills the header with the current registrant; a null result is only logged and the header
     * stays empty.
     */
    private void setData(TCObject data) {
        if (null == data) {
            Log.i("TC: ActivityFeedFragment", "Registrant details not found");
        } else {
            String firstName = data.get("firstname");
            String lastName = data.get("name");
            String url = data.get("imageurl", "");
            // Without an image URL the header shows initials from the first letters of firstname
            // and name, upper-cased: "maria" and "lopez" give "ML", and a single present name
            // gives one letter.
            if (StringUtil.isNullOREmpty(url)) {
                profilePic.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                StringBuilder initials = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    initials.append(Character.toUpperCase(firstName.charAt(0)));
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    initials.append(Character.toUpperCase(lastName.charAt(0)));
                }
                initial.setText(initials);
            } else {
                profilePic.setVisibility(View.VISIBLE);
                initial.setVisibility(View.GONE);
                ImageUtil.showImage(getContext(), profilePic, url, R.drawable.icon_exhibitors);
            }
            // The space is added after the first name only, so a lone last name has no leading
            // space and a lone first name ends with one.
            StringBuilder name = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName)) {
                name.append(firstName);
                name.append(" ");
            }
            if (!StringUtil.isNullOREmpty(lastName)) {
                name.append(lastName);
            }
            registrantName.setText(name);
        }
    }

    private void processPictureAction() {
        // Item 0 is the camera and item 1 the gallery; the click switch relies on this order.
        CharSequence[] items = new CharSequence[]{Localization.getStringByName(getActivity(), "activityfeed_action_take_picture"), Localization.getStringByName(getActivity(), "activityfeed_action_open_gallery")};
        AlertDialog.Builder pictureActionBuilder = new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openGallery();
                        break;
                }
            }
        });
        pictureActionBuilder.show();
    }

    private void openCamera() {
        // From API 23 (M) the permissions are granted at run time, so camera and storage access
        // must both be granted before capturing; otherwise a request with code 77 is made and
        // capture resumes in onRequestPermissionsResult.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Permission is granted
                processCapturePicture();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_CAMERA);
            }
        } else {
            processCapturePicture();
        }
    }

    private void processCapturePicture() {
        // getPath stores the path in the picturePath field as well, so this local copy and the
        // field hold the same value.
        String picturePath = getPath();
        if (StringUtil.isNullOREmpty(picturePath)) {
            Log.i("TC : ActivityFeed", "Error while creating picture file");
            String msg = Localization.getStringByName(getActivity(), "general_alert_message_something_wrong");
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(picturePath);
        try {
            // Any old file at the path is replaced with a new empty one before the camera writes
            // into it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException io) {
            Log.e("TC : ActivityFeed", "Error while creating input picture file : " + io.getMessage());
            return;
        }
        Uri fileUri = null;
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        Intent fileIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        fileIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The result comes back with REQUEST_CODE_OPEN_CAMERA; the photo is already in the file,
        // so the returned intent is not needed.
        startActivityForResult(fileIntent, REQUEST_CODE_OPEN_CAMERA);
    }

    /**
     * On RESULT_OK it dispatches camera and gallery results by request code, then looks separately
     * for a location result marked by its "type" extra. A camera result that is not OK deletes the
     * prepared file and hides the preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_OPEN_CAMERA:
                    processCaptureResult(data);
                    break;
                case REQUEST_CODE_OPEN_GALLERY:
                    processOpenGalleryResult(data);
                    break;
            }
            // The location screen is opened through Navigation, not with one of this fragment's
            // request codes, so its result is recognised by the extras alone.
            if (null != data) {
                String value = data.getStringExtra("type");
                if ("KEY_LOCATION_SUCCESS".equals(value)) {
                    String location = data.getStringExtra("KEY_EXTRA_DATA");
                    if (!StringUtil.isNullOREmpty(location)) {
                        this.location = location;
                        locationTextView.setVisibility(View.VISIBLE);
                        locationTextView.setText(location);
                    }
                }
            }
        } else if (REQUEST_CODE_OPEN_CAMERA == requestCode && !StringUtil.isNullOREmpty(picturePath)) {
            // The empty file made before capture is removed and the path reset, so nothing is
            // attached after a cancelled capture.
            new File(picturePath).delete();
            picturePath = "";
            postImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The photo was already written to picturePath by the camera, so the returned intent is not
     * used.
     */
    private void processCaptureResult(Intent data) {
        setImage();
    }

    /**
     * Shows the preview only when the view exists, the path is set and the file really exists. The
     * remove button deletes the file and resets the path, which also keeps the picture out of any
     * later post.
     */
    private void setImage() {
        if (null == getView() ||
                StringUtil.isNullOREmpty(picturePath) ||
                !new File(picturePath).exists()) {
            return;
        }
        postImageView.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(picturePath);
                if (file.exists()) {
                    file.delete();
                }
                picturePath = "";
                postImageView.setVisibility(View.GONE);
            }
        });
        postImage.setVisibility(View.VISIBLE);
        // The preview is loaded from the local file, not from the camera or gallery URI.
        Uri uri = Uri.fromFile(new File(picturePath));
        ImageUtil.showImage(getContext(), postImage, uri);
    }

    /**
     * Runs the capture or the gallery pick once the permissions asked for in openCamera or
     * openGallery are granted; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // The camera needs the first result, the camera permission; the gallery needs both.
            case REQUEST_CODE_PERMISSION_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    processCapturePicture();
                }
                break;
            }
            // Both permissions were requested, so two results are needed before both can be
            // checked.
            case REQUEST_CODE_PERMISSION_GALLERY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    processOpenGallery();
                }
                break;
            }
        }
    }

    /**
     * Returns the current picture path, creating it on first use as "<external
     * storage>/images/activity_feed_<millis>.png". It returns an empty string if the images
     * directory cannot be created, and callers treat that as an error.
     */
    private String getPath() {
        if (StringUtil.isNullOREmpty(picturePath)) {
            File file = new File(Environment.getExternalStorageDirectory() + "/images");
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return "";
                }
            }
            // Once set, the path is reused by later camera or gallery picks until something resets
            // it to empty.
            picturePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";
        }
        return picturePath;
    }

    /**
     * Asks for the same two permissions as the camera, with code 79, so the result leads to
     * processOpenGallery.
     */
    private void openGallery() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Permission is granted
                processOpenGallery();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_GALLERY);
            }
        } else {
            processOpenGallery();
        }
    }

    /**
     * Opens a picker for images in external media storage; the choice returns with
     * REQUEST_CODE_OPEN_GALLERY.
     */
    private void processOpenGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_OPEN_GALLERY);
    }

    /**
     * Copies the picked image into the file at picturePath so the attached picture is always a
     * local file this fragment owns. The picked URI is first resolved to a file path through
     * MediaStore; when that fails, the image is decoded, inserted as a new MediaStore image, and
     * that entry's path is used instead.
     */
    private void processOpenGalleryResult(Intent data) {
        if (StringUtil.isNullOREmpty(getPath())) {
            String msg = Localization.getStringByName(getActivity(), "general_alert_message_something_wrong");
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // The gallery result carries the picked image as the intent's data URI.
        Uri selectedImage = data.getData();
        String path = getFilePath(selectedImage);
        Uri insertedImage = null;
        // An empty path means the URI has no readable file path, so a MediaStore copy is tried
        // before giving up.
        if (StringUtil.isNullOREmpty(path)) {
            selectedImage = getImageUrlWithAuthority(getContext().getApplicationContext(), selectedImage);
            insertedImage = selectedImage;
            path = getFilePath(selectedImage);
            if (StringUtil.isNullOREmpty(path)) {
                Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Copy the selected file to directory
        InputStream in = null;
        // The bytes are copied in 1024-byte chunks; on failure the partial file is deleted, the
        // path reset and the preview hidden.
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(path));
            out = new FileOutputStream(new File(picturePath));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            Log.e("TC: AF", "Error while processing gallery image selection : " + e.getMessage());
            new File(picturePath).delete();
            picturePath = "";
            postImageView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("TC: AF", "Error while closing gallery image : " + e.getMessage());
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("TC: AF", "Error while closing gallery image copy : " + e.getMessage());
            }
        }
        // The MediaStore entry made only to get a path is deleted once the copy has been
        // attempted.
        if (null != insertedImage) {
            getActivity().getContentResolver().delete(insertedImage, null, null);
        }

        setImage();
    }

    /**
     * this gets the full image path
     *
     * @param uri URI of selected image
     * @return Full path string
     */
    private String getFilePath(Uri uri) {
        // Returns an empty string for a null URI, a null cursor or an empty cursor.
        String path = "";
        if (null == uri) {
            return path;
        }
        // Asks only for the DATA column, which holds the file path of a MediaStore image.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Returns a MediaStore URI for a copy of the image, or null when the URI has no authority or
     * the stream cannot be opened; the stream is closed in every case.
     */
    public static Uri getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp);
            } catch (FileNotFoundException e) {
                Log.e("TC: AF", "Error while getting image URI : " + e.getMessage());
            } finally {
                try {
                    if (null != is) {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.e("TC: AF", "Error while getting image URI : " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Inserts the bitmap into MediaStore under the title "Title" and parses the returned string
     * into a URI.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The inserted image gets a new MediaStore row; processOpenGalleryResult deletes that row
        // after copying.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Runs the post request on a new thread; every argument is final so the runnable can capture
     * it.
     */
    private void addPost(final Context context, final String topicId, final String postText, final String location, final String filePath, final String mention,
                         final ActivityFeedController.IResponseCallBack callBack) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedController().addPost(context, topicId, postText, location, filePath, mention, callBack);
            }
        });
        t.start();
    }

    /**
     * Because the instance is retained, onDestroy does not run on a configuration change, only
     * when the fragment is really destroyed. It then deletes the attached picture copy, cancels
     * the header task and closes the progress dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // An empty path means nothing was attached, so there is no file to delete.
        if (!StringUtil.isNullOREmpty(picturePath)) {
            try {
                new File(picturePath).delete();
            } catch (Exception e) {
                Log.i("TC : ActivityFeed", "Error while deleting file : " + e.getMessage());
            }
        }
        if (null != registrantDetailsTask) {
            registrantDetailsTask.cancel(true);
            registrantDetailsTask = null;
        }
        dismissDialog();
    }

    /**
     * The reference is cleared only when the dialog was showing; otherwise it is kept for
     * showDialog to reuse.
     */
    private void dismissDialog() {
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Static, with a weak reference to the fragment, so the adapter does not keep the fragment
     * alive. Each row's tag holds its registrant, and a tap passes it to updateMention.
     */
    private static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> implements View.OnClickListener {
        private WeakReference<AddPostFragment> fragmentWeakReference;
        private List<TCObject> suggestions;
        private int textColor;

        public SuggestionAdapter(AddPostFragment fragment, int textColor) {
            this.textColor = textColor;
            fragmentWeakReference = new WeakReference<>(fragment);
            suggestions = new ArrayList<>();
        }

        /**
         * Appends the given registrants, skipping any whose id is already mentioned, then
         * refreshes the list. If the fragment has been collected, nothing is added.
         */
        public void setData(List<TCObject> suggestionList) {
            if (null != fragmentWeakReference.get()) {
                // Do not add if already mentioned
                for (TCObject registrant : suggestionList) {
                    // A null mention set means nobody is mentioned yet, so every registrant is
                    // kept.
                    if (null == fragmentWeakReference.get().mentionRegistrants ||
                            !fragmentWeakReference.get().mentionRegistrants.contains(registrant.vars.get("id"))) {
                        suggestions.add(registrant);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_suggestion_item, parent, false);
            return new SuggestionViewHolder(view, textColor);
        }

        /**
         * Shows initials or a picture as the header does, with "First Last" as the name. If the
         * fragment is gone, the holder is left as it was.
         */
        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            if (null != fragmentWeakReference.get()) {
                TCObject registrant = suggestions.get(position);
                String firstName = registrant.vars.get("firstname");
                String lastName = registrant.vars.get("name");
                String url = registrant.vars.get("imageurl");
                if (StringUtil.isNullOREmpty(url)) {
                    holder.profilePic.setVisibility(View.GONE);
                    holder.initialTextView.setVisibility(View.VISIBLE);
                    StringBuilder initials = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        initials.append(Character.toUpperCase(firstName.charAt(0)));
                    }
                    if (!StringUtil.isNullOREmpty(lastName)) {
                        initials.append(Character.toUpperCase(lastName.charAt(0)));
                    }
                    holder.initialTextView.setText(initials);
                } else {
                    holder.profilePic.setVisibility(View.VISIBLE);
                    holder.initialTextView.setVisibility(View.GONE);
                    ImageUtil.showImage(fragmentWeakReference.get().getContext(), holder.profilePic, url, R.drawable.icon_exhibitors);
                }

                StringBuilder completeName = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    completeName.append(firstName);
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    if (!StringUtil.isNullOREmpty(completeName.toString())) {
                        completeName.append(" ");
                    }
                    completeName.append(lastName);
                }
                holder.nameTextView.setText(completeName.toString());
                // The row's tag holds the registrant so onClick can read it back without tracking
                // positions.
                holder.itemView.setTag(registrant);
                holder.itemView.setOnClickListener(SuggestionAdapter.this);
            }
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        /**
         * Reads the registrant from the tapped row's tag and asks the fragment to insert it as a
         * mention.
         */
        @Override
        public void onClick(View v) {
            if (null != fragmentWeakReference.get()) {
                TCObject suggestion = (TCObject) v.getTag();
                fragmentWeakReference.get().updateMention(suggestion);
            }
        }

        /**
         * Empties the list and refreshes it; updateAdapter calls this before each setData so the
         * items are replaced, not added to.
         */
        public void clear() {
            suggestions.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the three views of a suggestion row; only the name gets the screen's text colour.
     */
    private static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView profilePic;
        private TextView initialTextView;
        private TextView nameTextView;

        public SuggestionViewHolder(View view, int textColor) {
            super(view);
            profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
            initialTextView = (TextView) view.findViewById(R.id.tv_initial);
            nameTextView = (TextView) view.findViewById(R.id.tv_name);
            nameTextView.setTextColor(textColor);
        }
    }

    /**
     * Loads the current registrant on a background thread and hands it to setData on the main
     * thread. It holds the fragment weakly, and a cancelled AsyncTask does not deliver
     * onPostExecute, so a replaced task never overwrites the header.
     */
    private class LoadRegistrantDetailsTask extends AsyncTask<Void, Void, TCObject> {
        private WeakReference<AddPostFragment> fragmentReference;

        public LoadRegistrantDetailsTask(AddPostFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected TCObject doInBackground(Void... params) {
            // Returns null when the fragment or its context is gone, and setData then only logs.
            return null == fragmentReference.get() || null == fragmentReference.get().getContext() ? null : new ActivityFeedController().getRegistrantDetails(fragmentReference.get().getContext().getApplicationContext());
        }

        @Override
        protected void onPostExecute(TCObject data) {
            super.onPostExecute(data);
            // The fragment may have been collected while the load ran, so setData is called only
            // if it is still reachable.
            if (null != fragmentReference.get()) {
                fragmentReference.get().setData(data);
            }
        }
    }


}
