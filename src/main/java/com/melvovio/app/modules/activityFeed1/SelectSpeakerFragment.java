/*
 * Lets the user pick speakers to follow before moving on to topic selection or the activity feed.
 * onCreate starts LoadSpeakerTask, which caches the localized follow and unfollow labels on the
 * fragment and fetches the speaker list off the main thread. setData stores that result and, once
 * a view exists, fills a two-column grid through SpeakerAdapter. Because the instance is retained
 * and onViewCreated replays a stored result, a list that arrives before the view, or survives a
 * view rebuild, is still shown. Tapping a status button runs the follow call on a new thread, and
 * onResponse flips the speaker's "Following" flag and rebinds.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.GridSpaceItemDecoration;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectSpeakerFragment extends BaseFragment {

    /**
     * Kept so that onDestroy can cancel the load; the task holds the fragment only through a weak
     * reference.
     */
    private LoadSpeakerTask loadSpeakerTask;
    private List<TCObject> speakers;
    /**
     * Tells "loaded, possibly null or empty" apart from "not loaded yet", which a null speakers
     * list alone could not.
     */
    private boolean speakersLoaded;
    private RecyclerView speakerRecyclerView;
    private int textColor;
    /**
     * follow and unfollow are written by LoadSpeakerTask on its background thread; while they are
     * still null, binding looks the labels up directly.
     */
    private String unfollow;
    private String follow;
    private final int MENU_NEXT = 111;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps these fields and the running task when the activity is
        // recreated, and onCreate is not called again then, so the load is not restarted.
        setRetainInstance(true);
        // Cancels any earlier task first, so that only one load is ever running.
        if (loadSpeakerTask != null) {
            loadSpeakerTask.cancel(true);
            loadSpeakerTask = null;
        }
        // The task's constructor calls getContext(), so it must be created while the fragment is
        // attached, as it is in onCreate.
        loadSpeakerTask = new LoadSpeakerTask(this);
        loadSpeakerTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, MENU_NEXT, 0, Localization.getStringByName(getActivity(), "form_action_next"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEXT:
                showTopicScreen();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTopicScreen() {
        String route = Navigation.NEW_ACTIVITY_FEED;
        String label = "activityfeed_label_activity_feed";

        // Goes to topic selection only when the controller reports at least one topic; otherwise
        // it goes straight to the feed with the feed's title.
        boolean hasTopic = (new ActivityFeedController()).getTopicSize() > 0;
        if (hasTopic) {
            route = Navigation.SELECT_TOPICS;
            label = "activityfeed_title_selecttopics";
        }

        Intent intent = new Intent();
        // The intent carries no extras; the route and the localized title are what choose and
        // label the next screen.
        Navigation.open(getActivity(), intent, route, Localization.getStringByName(getActivity(), label), Navigation.OpenType.ActivityChild, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_speaker, container, false);
        speakerRecyclerView = view.findViewById(R.id.rv_speaker);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof TCActivity) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Localization.getStringByName(getContext(), "activityfeed_title_selectspeakers"));
        }

        TextView msg = view.findViewById(R.id.tv_message);
        msg.setText(Localization.getStringByName(getContext(), "activityfeed_label_speakers_instruction_text"));
        UI.setFont((ViewGroup) view);
        textColor = LO.getLo("textcolor");
        msg.setTextColor(textColor);
        // Replays a result that arrived while there was no view, for example when the task
        // finished before onCreateView or across a retained-instance rebuild.
        if (speakersLoaded) {
            setData(speakers);
        }
    }

    private void setData(List<TCObject> data) {
        // With no view the result is kept for the next view. A null or empty list shows the
        // no-content view.
        speakers = data;
        speakersLoaded = true;
        // With no view, only the stored fields change; onViewCreated fills the UI later from them.
        if (getView() != null) {
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            if (data == null || data.isEmpty()) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_data).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                // Two columns; the spacing decoration gets the same span count of 2 and a spacing
                // of 24.
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                speakerRecyclerView.setLayoutManager(layoutManager);
                SpeakerAdapter adapter = new SpeakerAdapter(this, data, textColor);
                speakerRecyclerView.addItemDecoration(new GridSpaceItemDecoration(2, 24));
                speakerRecyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadSpeakerTask != null) {
            loadSpeakerTask.cancel(true);
            loadSpeakerTask = null;
        }
    }

    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView profilePic;
        private TextView initialText, name, position, status;

        /**
         * textColor is applied once when the holder is created; binding later overrides only the
         * status text colour.
         */
        public SpeakerViewHolder(View itemView, int textColor) {
            super(itemView);
            profilePic = itemView.findViewById(R.id.iv_profile_picture);
            initialText = itemView.findViewById(R.id.tv_initial);
            name = itemView.findViewById(R.id.tv_name);
            position = itemView.findViewById(R.id.tv_position);
            status = itemView.findViewById(R.id.tv_status);

            UI.setFont((ViewGroup) itemView);

            initialText.setTextColor(textColor);
            name.setTextColor(textColor);
            position.setTextColor(textColor);
            status.setTextColor(textColor);
        }
    }

    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, ActivityFeedController.IResponseCallBack{

        private List<TCObject> data;
        private WeakReference<SelectSpeakerFragment> speakerRef;
        private int textColor;

        public SpeakerAdapter(SelectSpeakerFragment fragment, List<TCObject> data, int textColor) {
            this.data = data;
            this.speakerRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_speaker_list_item, parent, false);
            return new SpeakerViewHolder(layout, textColor);
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            // Speaker fields come from the vars map by key; a missing key gives null, which is
            // handled like an empty string.
            TCObject speaker = data.get(position);
            String name = speaker.vars.get("name");
            String profileUrl = speaker.vars.get("imageurl");

            if (StringUtil.isNullOREmpty(profileUrl)) {
                holder.profilePic.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                StringBuilder initials = new StringBuilder();
                if (!StringUtil.isNullOREmpty(name)) {
                    // Only the first letter of the whole name is used, so "jane doe" shows "J".
                    initials.append(Character.toUpperCase(name.charAt(0)));
                }
                holder.initialText.setText(initials);
            } else {
                holder.profilePic.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (speakerRef.get() != null) {
                    ImageUtil.showImage(speakerRef.get().getContext(), holder.profilePic, profileUrl, R.drawable.icon_exhibitors);
                }
            }

            StringBuilder completeName = new StringBuilder();
            if (!StringUtil.isNullOREmpty(name)) {
                completeName.append(name);
            }

            // The text is parsed as HTML; the two-argument fromHtml exists only from API 24 (N),
            // so older devices use the deprecated one-argument form.
            if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                //noinspection deprecation
                holder.name.setText(Html.fromHtml(completeName.toString()));
            }else{
                holder.name.setText(Html.fromHtml(completeName.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            // Joins function and company with ", ": "Lead" and "Studio" give "Lead, Studio", only
            // "Studio" gives "Studio", and neither hides the line.
            StringBuilder designation = new StringBuilder();
            String position1 = speaker.vars.get("function");
            if (!StringUtil.isNullOREmpty(position1)) {
                designation.append(position1);
            }

            String position2 = speaker.vars.get("company");
            if (!StringUtil.isNullOREmpty(position2)) {
                if (!StringUtil.isNullOREmpty(designation.toString())) {
                    designation.append(", ");
                }
                designation.append(position2);
            }

            if (StringUtil.isNullOREmpty(designation.toString())) {
                holder.position.setVisibility(View.GONE);
            }else{
                holder.position.setVisibility(View.VISIBLE);
                if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                    //noinspection deprecation
                    holder.position.setText(Html.fromHtml(designation.toString()));
                } else {
                    holder.position.setText(Html.fromHtml(designation.toString(), Html.FROM_HTML_MODE_LEGACY));
                }
            }

            // Label and colours are set only when the background is a GradientDrawable; with any
            // other background the status text is left as it was, but the click listener is still
            // set.
            Drawable drawable = holder.status.getBackground();

            if (drawable instanceof GradientDrawable) {
                String isFollowing = speaker.vars.get("Following");
                // only "1" means the speaker is already followed
                boolean follow = !"1".equals(isFollowing);

                // A speaker who is not followed gets a white button with an accent outline and
                // accent text, labelled follow; a followed one gets a filled accent button
                // labelled unfollow.
                if (follow) {
                    if (speakerRef.get() != null) {
                        if (speakerRef.get().follow != null) {
                            holder.status.setText(speakerRef.get().follow);
                        } else {
                            holder.status.setText(Localization.getStringByName(speakerRef.get().getContext(), "activityfeed_action_follow"));
                        }
                    }
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setColor(Color.WHITE);
                    gradientDrawable.setStroke(2, LO.getLo("buttonBackgroundColor"));
                    holder.status.setTextColor(LO.getLo("buttonBackgroundColor"));
                } else {
                    if (speakerRef.get() != null) {
                        if (speakerRef.get().unfollow != null) {
                            holder.status.setText(speakerRef.get().unfollow);
                        } else {
                            holder.status.setText(Localization.getStringByName(speakerRef.get().getContext(), "activityfeed_action_unfollow"));
                        }
                    }
                    GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                    gradientDrawable.setColor(LO.getLo("buttonBackgroundColor"));
                    gradientDrawable.setStroke(2, LO.getLo("buttonBackgroundColor"));
                    holder.status.setTextColor(LO.getLo("textcolorButtons"));
                }
            }

            holder.status.setOnClickListener(this);
            // The tag carries the bound speaker, so the one shared onClick knows which row was
            // tapped after views are recycled.
            holder.status.setTag(speaker);
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows instead of failing.
            return data == null ? 0 : data.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_status:
                    if (speakerRef.get() != null) {
                        Object object = v.getTag();
                        if (object instanceof TCObject) {
                            TCObject speaker = (TCObject) object;
                            // The application context is passed to the background work, and the
                            // adapter itself receives the result through onResponse.
                            processFollow(speakerRef.get().getContext().getApplicationContext(), speaker, this);
                        }
                    }
                    break;
            }
        }

        private void processFollow(final Context context, final TCObject speaker, final ActivityFeedController.IResponseCallBack callBack) {
            // The controller call runs on a new thread per tap, so several taps start several
            // independent requests.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityFeedController feedController = new ActivityFeedController();
                    feedController.processSpeakerFollow(context, speaker, callBack);
                }
            }).start();
        }

        @Override
        public void onResponse(Object actionType, Object result) {
            // The speaker arrives as actionType and the outcome as a Boolean result; any other
            // result type leaves success false, and nothing changes.
            if (actionType != null && result != null) {
                boolean success = false;
                TCObject speaker = null;
                if (actionType instanceof TCObject) {
                    speaker = (TCObject) actionType;
                }

                if (result instanceof Boolean) {
                    success = (boolean) result;
                }

                if(success) {
                    // Toggles the flag: "1" becomes "0", and anything else, including null,
                    // becomes "1"; notifyDataSetChanged then rebinds every row so the button label
                    // and colours follow.
                    String isFollowing = speaker.vars.get("Following");
                    // toggle: anything other than "1" becomes followed
                    boolean follow = !"1".equals(isFollowing);

                    if (follow) {
                        speaker.vars.put("Following", "1");
                    } else {
                        speaker.vars.put("Following", "0");
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }


    private static class LoadSpeakerTask extends AsyncTask<Void, Void, List<TCObject>> {

        private WeakReference<SelectSpeakerFragment> speakerRef;
        private Context appContext;

        public LoadSpeakerTask(SelectSpeakerFragment fragment) {
            speakerRef = new WeakReference<>(fragment);
            // The application context is read here, while the fragment is attached, so later
            // background work does not need the fragment's context.
            appContext = fragment.getContext().getApplicationContext();
        }

        @Override
        protected List<TCObject> doInBackground(Void... voids) {
            // If the fragment has already been collected, nothing is loaded, and onPostExecute
            // finds no fragment to deliver to either.
            if (speakerRef.get() == null) {
                return null;
            }
            // The labels are cached on the fragment here so that binding each row need not look
            // them up.
            speakerRef.get().unfollow = Localization.getStringByName(appContext, "activityfeed_action_unfollow");
            speakerRef.get().follow = Localization.getStringByName(appContext, "activityfeed_action_follow");
            ActivityFeedController feedController = new ActivityFeedController();
            return feedController.getSpeakerList(appContext);
        }

        @Override
        protected void onPostExecute(List<TCObject> list) {
            super.onPostExecute(list);
            // Runs on the main thread and delivers the list only if the fragment is still alive;
            // setData handles a null list as "no content".
            if (speakerRef.get() != null) {
                speakerRef.get().setData(list);
            }
        }

        @Override
        protected void onCancelled(List<TCObject> list) {
            super.onCancelled(list);
            // A cancelled task still passes whatever doInBackground returned, possibly null, to
            // setData, so the loading indicator is replaced if a view exists.
            if (speakerRef.get() != null) {
                speakerRef.get().setData(list);
            }
        }
    }
}
