/*
 * Shows a list of topics loaded in the background and lets a logged-in user toggle each topic's
 * subscription by tapping it, with a text filter when the list has more than ten entries. onCreate
 * starts LoadTopicsTask, which fetches the list off the main thread and also prepares a tinted
 * check icon. Its onPostExecute caches a copy in topics and calls setData, which switches between
 * loading, empty and data views and creates or refreshes TopicAdapter. Because the fragment is
 * retained, onViewCreated rebuilds the adapter from that cache once loading has finished. A tap
 * sends the subscription request on a new thread; onResponse flips the "Subscribed" flag,
 * refreshes the list and, when notifyResult is set and the host is ActivityFeedActivity, forwards
 * the topic to it.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectTopicFragment extends BaseFragment {

    /**
     * Argument key. When true, the Next menu item is not added and each successful subscription
     * change is passed to the hosting ActivityFeedActivity.
     */
    public static final String KEY_NOTIFY_RESULT = "KEY_NOTIFY_RESULT";

    /**
     * Item ID added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int MENU_NEXT = 1;
    private LoadTopicsTask topicsTask;
    private TopicAdapter adapter;
    private RecyclerView topicRecyclerView;
    /**
     * Tinted check icon built by LoadTopicsTask. While it is null, onBindViewHolder tints a new
     * icon on each bind.
     */
    private Drawable checkDrawable;
    private int textColor;
    private EditText searchEditText;
    private View searchSeparator;
    private boolean notifyResult;
    /**
     * Separate copy of the loaded list, used to refill a recreated view. The TCObject elements are
     * shared with the adapter's lists, so flag changes made in onResponse show up here too.
     */
    private List<TCObject> topics;
    /**
     * Set only in onPostExecute. It tells onViewCreated whether results already exist, so it can
     * show them instead of waiting.
     */
    private boolean topicsLoaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance survives configuration changes, so the running task and the cached topics
        // outlive the view. onCreate therefore runs once per instance.
        setRetainInstance(true);
        if (getArguments() != null) {
            notifyResult = getArguments().getBoolean(KEY_NOTIFY_RESULT, false);
        }
        // Cancels any earlier task before starting a new one, so only one load can deliver
        // results.
        if (topicsTask != null) {
            topicsTask.cancel(true);
            topicsTask = null;
        }
        topicsTask = new LoadTopicsTask(this);
        topicsTask.execute();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_topic, container, false);
        topicRecyclerView = (RecyclerView) view.findViewById(R.id.rv_topics);
        searchEditText = (EditText) view.findViewById(R.id.et_search);
        searchSeparator = view.findViewById(R.id.view_search_separator);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof TCActivity)
            ((TCActivity) getActivity()).getSupportActionBar()
                    .setTitle(Localization.getStringByName(getContext(), "activityfeed_title_selecttopics"));
        TextView message = (TextView) view.findViewById(R.id.tv_message);
        message.setText(Localization.getStringByName(getContext(),
                "activityfeed_label_topics_instruction_text"));
        searchEditText.setHint(Localization.getStringByName(getContext(),
                "general_label_search"));
        searchEditText.setCompoundDrawablePadding(0);
        UI.setFont((ViewGroup) view);

        textColor = LO.getLo("textcolor");
        message.setTextColor(textColor);
        // After a recreated view, the old adapter is tied to the discarded RecyclerView. It is
        // dropped so that setAdapter builds a fresh one, fed a copy so later filtering leaves the
        // cache intact.
        if (topicsLoaded) {
            adapter = null;
            setData(topics == null ? null : new ArrayList<>(topics));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Next only appears when notifyResult is false. In the notify case, changes reach the host
        // activity through onResponse instead.
        if (!notifyResult) {
            MenuItem next = menu.add(Menu.NONE, MENU_NEXT, Menu.NONE,
                    Localization.getStringByName(getActivity(), "form_action_next"));
            next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEXT:
                showActivityFeedScreen();
                break;
        }
        // The base class also receives every selection, including Next.
        return super.onOptionsItemSelected(item);
    }

    private void showActivityFeedScreen() {
        Intent intent = new Intent();
        Navigation.open(getActivity(), intent, Navigation.NEW_ACTIVITY_FEED,
                Localization.getStringByName(getActivity(), "activityfeed_label_activity_feed"),
                Navigation.OpenType.ActivityChild, true);
    }

    /**
     * Hides the spinner, then shows the no-content view for a null or empty list and the data view
     * otherwise. Does nothing when the fragment has no view, for example when the task finishes
     * after the view was destroyed.
     */
    private void setData(List<TCObject> data) {
        if (getView() != null) {
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            if (data != null && !data.isEmpty()) {
                getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
                getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
                final int MINIMUM_NUMBER_OF_ITEM_FOR_SEARCH = 10; // with more than 10 topics in the list the search option is shown
                // For example, 11 topics show the search field and separator, while exactly 10
                // hide them.
                if (MINIMUM_NUMBER_OF_ITEM_FOR_SEARCH < data.size()) {
                    searchEditText.setVisibility(View.VISIBLE);
                    searchSeparator.setVisibility(View.VISIBLE);
                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The watcher is attached before setAdapter runs below, so the adapter
                            // is checked before use.
                            if (adapter != null) {
                                // Lowercased with the default locale, the same locale searchTopic
                                // uses when comparing names.
                                String searchTopic = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                                adapter.searchTopic(searchTopic);
                            }
                        }
                    });
                } else {
                    searchEditText.setVisibility(View.GONE);
                    searchSeparator.setVisibility(View.GONE);
                }

                setAdapter(data);
            } else {
                getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_data).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call sets up the layout manager, divider and adapter. Later calls only replace the
     * displayed list, while the adapter's searchList keeps the list it was constructed with.
     */
    private void setAdapter(List<TCObject> data) {
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            topicRecyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                    layoutManager.getOrientation());
            topicRecyclerView.addItemDecoration(dividerItemDecoration);
            adapter = new TopicAdapter(data, this, textColor);
            topicRecyclerView.setAdapter(adapter);
        } else {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Static and holding only a weak reference, so a pending load does not keep a destroyed
     * fragment reachable.
     */
    private static class LoadTopicsTask extends AsyncTask<Void, Void, List<TCObject>> {
        private WeakReference<SelectTopicFragment> reference;
        /**
         * Taken in the constructor, which therefore needs the fragment to be attached. The
         * background work can then run even after the fragment has gone.
         */
        private Context appContext;

        public LoadTopicsTask(SelectTopicFragment fragment) {
            reference = new WeakReference<>(fragment);
            appContext = fragment.getContext().getApplicationContext();
        }

        @Override
        protected List<TCObject> doInBackground(Void... params) {
            // The fragment may already be collected or detached. In that case the shared check
            // icon is skipped and onBindViewHolder tints its own.
            SelectTopicFragment fragment = reference.get();
            Context context = fragment != null ? fragment.getContext() : null;
            if (context != null) {
                fragment.checkDrawable = UI.getColorOverlay(context,
                        R.drawable.ic_check, LO.getLo("navbarColor"));
            }
            return new ActivityFeedController().getTopicList(appContext, false);
        }

        @Override
        protected void onPostExecute(List<TCObject> data) {
            super.onPostExecute(data);
            if (reference.get() != null) {
                // Caches a copy, so the list handed to setData, and later to the adapter, is a
                // different list object from the cached one.
                reference.get().topics = data == null ? null : new ArrayList<>(data);
                reference.get().topicsLoaded = true;
                reference.get().setData(data);
            }
        }

        @Override
        protected void onCancelled(List<TCObject> data) {
            super.onCancelled(data);
            if (reference.get() != null) {
                reference.get().setData(data);
            }
        }
    }

    /**
     * Binds topics to rows, handles row taps, and receives the controller's subscription callback
     * for the same list.
     */
    private static class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements
            View.OnClickListener, ActivityFeedController.IResponseCallBack {

        /**
         * data is the displayed list and is rewritten in place by searchTopic. searchList is the
         * unfiltered snapshot taken at construction and is the source every filter starts from.
         */
        private List<TCObject> data, searchList;
        private WeakReference<SelectTopicFragment> reference;
        private int textColor;

        public TopicAdapter(List<TCObject> data, SelectTopicFragment fragment, int textColor) {
            this.data = data;
            // data must be non-null here. setData only reaches setAdapter with a non-empty list.
            this.searchList = new ArrayList<>(data);
            this.reference = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_topic_list_item, parent, false);
            return new TopicViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            TCObject topic = data.get(position);
            holder.topicName.setText(topic.vars.get("name"));
            String flagSubscribed = topic.vars.get("Subscribed");
            // Anything other than "1", including a missing value, is shown as unsubscribed.
            if (StringUtil.isNullOREmpty(flagSubscribed) || !"1".equals(flagSubscribed)) {
                holder.status.setImageDrawable(AppCompatResources.getDrawable(reference
                        .get().getContext(), R.drawable.ic_uncheck));
            } else {
                if ("1".equals(flagSubscribed)) {
                    if (reference.get() != null) {
                        // Falls back to tinting a fresh icon when the background task has not yet
                        // set the shared one.
                        if (reference.get().checkDrawable == null) {
                            holder.status.setImageDrawable(UI.getColorOverlay(reference
                                    .get().getContext(), R.drawable.ic_check, LO.getLo("navbarColor")));
                        } else {
                            holder.status.setImageDrawable(reference.get().checkDrawable);
                        }
                    }
                }
            }
            // The tag carries the topic to onClick, where the adapter acts as the one listener for
            // all rows.
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public void onClick(View v) {
            if (reference.get() != null && v.getTag() instanceof TCObject) {
                // Users who are not logged in are sent to the login screen instead of toggling the
                // topic.
                if (reference.get().isUserLogin()) {
                    TCObject topic = (TCObject) v.getTag();
                    // The application context is passed so the background request does not hold on
                    // to the activity.
                    processTopicSubscription(reference.get().getContext().getApplicationContext(), topic, this);
                } else {
                    reference.get().doLogin();
                }
            }
        }

        private void processTopicSubscription(final Context context, final TCObject topic,
                                              final ActivityFeedController.IResponseCallBack callBack) {
            // The controller call runs on a new thread. The adapter itself is the callback, so the
            // outcome arrives in onResponse.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedController().processTopicSubscription(context, topic, callBack);
                }
            }).start();
        }

        @Override
        public void onResponse(Object input, Object response) {
            // Nothing changes unless both values are present and the response is a Boolean true.
            if (input != null && response != null) {
                TCObject topic = null;
                boolean result = false;
                if (input instanceof TCObject) {
                    topic = (TCObject) input;
                }
                if (response instanceof Boolean) {
                    result = (boolean) response;
                }

                // Success inverts the stored flag. For example, a missing or "0" value becomes
                // "1", and "1" becomes "0".
                if (result) {
                    String subscribeFlag = topic.vars.get("Subscribed");
                    boolean newSubscribeFlag = false;
                    if (StringUtil.isNullOREmpty(subscribeFlag) || !"1".equals(subscribeFlag)) {
                        newSubscribeFlag = true;
                    } else {
                        if ("1".equals(subscribeFlag)) {
                            newSubscribeFlag = false;
                        }
                    }
                    if (newSubscribeFlag) {
                        topic.vars.put("Subscribed", "1");
                    } else {
                        topic.vars.put("Subscribed", "0");
                    }
                    // The toggled TCObject is the same instance held in data, searchList and the
                    // fragment's topics, so refreshing here makes all of them agree.
                    notifyDataSetChanged();

                    // The host is told only in the notify flow, and only when it is an
                    // ActivityFeedActivity.
                    if (reference.get() != null && reference.get().notifyResult &&
                            reference.get().getActivity() instanceof ActivityFeedActivity) {
                        ((ActivityFeedActivity) reference.get().getActivity()).processTopicSubscription(topic);
                    }
                }
            }
        }

        /**
         * Replaces only the displayed list; searchList is left as built in the constructor.
         */
        public void setData(List<TCObject> data) {
            this.data = data;
        }

        /**
         * Filters in place: data is cleared and refilled from searchList, and an empty query
         * restores everything. Matching is a case-insensitive substring test on "name", so "fin"
         * keeps both "Finance" and "Refinancing".
         */
        public void searchTopic(String searchTopic) {
            if (StringUtil.isNullOREmpty(searchTopic)) {
                data.clear();
                data.addAll(searchList);
            } else {
                String searchString = searchTopic.toLowerCase(Locale.getDefault());
                if (searchString.length() == 0) {
                    data.clear();
                    data.addAll(searchList);
                } else {
                    data.clear();
                    for (TCObject topic : searchList) {
                        String topicName = topic.vars.get("name");
                        if (topicName.toLowerCase(Locale.getDefault()).contains(searchString)) {
                            data.add(topic);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row views once and applies the font and text color at creation, not on every
     * bind.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView topicName;
        private ImageView status;

        public TopicViewHolder(View itemView, int textColor) {
            super(itemView);
            topicName = (TextView) itemView.findViewById(R.id.tv_topic);
            status = (ImageView) itemView.findViewById(R.id.cb_topic);
            UI.setFont((ViewGroup) itemView);
            topicName.setTextColor(textColor);
        }
    }

    private boolean isUserLogin() {
        return UserModule.isLoggedIn(getContext());
    }

    /**
     * Started for a result with request code 0, with both boolean extras set true.
     */
    private void doLogin() {
        Intent intent = new Intent(getActivity(), Login.class);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (topicsTask != null) {
            topicsTask.cancel(true);
            topicsTask = null;
        }
    }
}
