/*
 * Shows the current event's conversations as a list read from the local database, and keeps that
 * list current through local broadcasts. onResume rebuilds the list at once, registers four
 * receivers, and asks PubnubUtil to load channels when the host is a TCActivity. The receivers
 * show or hide the loading bar, report errors in a dialog, and rebuild the list when loading
 * completes or a message arrives. onPause unregisters all four. refreshListView turns each
 * conversation row into a TCListObject with a title, author, preview, relative time and tags, and
 * MessagingAdapter styles each cell from the raw row at the same position. Tapping a row opens
 * that conversation, and the menu item opens the new-chat screen.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Tag;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelsFragment extends BaseListFragment {

    /**
     * Holds the display rows built by refreshListView. It is replaced by a new list on each
     * rebuild that finds conversations, and is left unchanged when none are found.
     */
    private List<Object> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can add the new-chat item.
        setHasOptionsMenu(true);
    }

    /**
     * Menu item id that onOptionsItemSelected matches to open the new-chat screen.
     */
    private final static int CREATE = 1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Logged-out users get no new-chat action.
        if (UserModule.isLoggedIn(getContext())) {
            MenuItem item = menu.add(0, CREATE, 0, Localization.getStringByName(getActivity(), "inbox_title_new_chat"));
            item.setIcon(R.drawable.new_post);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows the loading bar, with the splash colours applied, when channel loading starts; the
     * completed and error receivers hide it again.
     */
    private BroadcastReceiver onLoading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View loadingBar = getLoadingBar();
            if (loadingBar != null) {
                UI.setSplashLoadingBarColors(getActivity(), loadingBar);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Rebuilds the list from the database on each new message, so previews, times and unread
     * counts follow the latest stored data.
     */
    private BroadcastReceiver onNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("FRD_REF", "new messages broadcast");
            refreshListView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in v and reused when the fragment's view is recreated;
        // retained is set to mark that reuse.
        if (v == null) {
            // Inflate the layout for this fragment
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            retained = true;
            // A reused view may still be attached to its previous container, and Android refuses
            // to add a view that already has a parent, so it is detached first.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    /**
     * On completion the loading bar is hidden, and the list is rebuilt only while the list view
     * exists.
     */
    private BroadcastReceiver onChannelsRefreshed = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            View loadingBar = getLoadingBar();
            if (loadingBar != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
            ListView listview = getListView();
            if (listview != null) {
                Log.v("FRD_REF", "channels refreshed broadcast");
                refreshListView();
            }
        }
    };

    private BroadcastReceiver onChannelsError = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            View loadingBar = getLoadingBar();
            if (loadingBar != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
            // The error extra is shown verbatim when present; otherwise a localized generic
            // message is shown.
            if (intent.hasExtra("error")) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                alertbox.setMessage(intent.getStringExtra("error"));
                alertbox.show();
            } else {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                alertbox.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"));
                alertbox.show();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            Context appContext = activity.getApplicationContext();
            if (appContext != null) {
                Log.v("FRD_REF", "onresume");
                // Rebuilds from data already stored before registering the receivers, so the
                // screen is filled before any loading broadcast arrives.
                refreshListView();
                // Receivers are registered here and unregistered in onPause, so they react only
                // while the fragment is resumed.
                PubnubUtil.registerReceiver(appContext, "TC.PUBNUB.loading_channels_started", onLoading);
                PubnubUtil.registerReceiver(appContext, "TC.PUBNUB.loading_channels_completed", onChannelsRefreshed);
                PubnubUtil.registerReceiver(appContext, "TC.PUBNUB.loading_channels_error", onChannelsError);
                PubnubUtil.registerReceiver(appContext, "TC.PUBNUB.message_received", onNewMessage);
                if (activity instanceof TCActivity) {
                    // Only a TCActivity host triggers channel loading; any other host shows only
                    // what the database already holds.
                    PubnubUtil.getChannels((TCActivity) activity);
                }
            }
        }
    }

    @Override
    public void onPause() {
        Activity activity = getActivity();
        if (activity != null) {
            // Unregisters each of the four receivers that onResume registered, so no broadcast
            // reaches this fragment while it is paused.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onLoading);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onChannelsRefreshed);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onChannelsError);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onNewMessage);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CREATE:
                newChannel();
                break;
            default:
                break;
        }

        // The superclass is called for every item, including CREATE.
        return super.onOptionsItemSelected(item);
    }

    private void newChannel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            Navigation.open(activity, intent, Navigation.MESSAGING_NEW_CHAT,
                    Localization.getStringByName(activity, "inbox_title_new_chat"));
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Rebuilds the adapter from the database. It does nothing without an activity, and changes no
     * views when getView() is null.
     */
    private void refreshListView() {
        Activity activity = getActivity();
        if (activity != null) {
            // The LEFT JOINs yield one row per message and participant, and GROUP BY collapses
            // them to one per conversation. Private conversations appear only when the current
            // user's registrant has status 'joined'. Public ones appear only when lastmessage is
            // not the text 'null'. Public conversations sort first, then by their newest message's
            // timestamp, newest first.
            String qry = "SELECT conversation.* FROM conversation " +
                    "LEFT JOIN conversationmessage ON conversationmessage.conversationid = conversation.id " +
                    "LEFT JOIN conversationparticipant ON conversationparticipant.conversationid = conversation.id " +
                    "LEFT JOIN registrant ON registrant.id = conversationparticipant.registrantid AND registrant.eventid = '" + Event.getInstance().getId() + "' " +
                    "WHERE conversation.eventid = '" + Event.getInstance().getId() + "' AND " +
                    "((conversation.public != '1') OR (conversation.public = '1' AND conversation.lastmessage != 'null')) AND " +
                    "((registrant.external_id = '" + UserModule.getExternalUserId(activity) + "' AND conversationparticipant.status = 'joined') " +
                    "OR conversation.public = '1') " +
                    "GROUP BY conversation.id ORDER BY conversation.public DESC, MAX(conversationmessage.timestamp) DESC";
            List<TCObject> tcoList = DB.getQueryFromDb(qry);
            // Without a view, the query result is discarded.
            if (getView() != null) {
                if (tcoList != null && !tcoList.isEmpty()) {
                    getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.no_content).setVisibility(View.GONE);
                    list = new ArrayList<>();
                    TCObject registrant = UserModule.getRegistrant(activity);
                    // The current user's full name, compared with the last author below so that
                    // the user's own messages show no author line.
                    String myName = registrant.get("firstname", "") + " " + registrant.get("name", "");
                    for (TCObject o : tcoList) {
                        String id = o.get("id");
                        String text = o.get("name");
                        String sub1 = o.get("lastmessageauthor");
                        String sub2 = o.get("lastmessage");
                        String sub3 = o.get("lastmessagedate");
                        String imageurl = o.get("imageurl", "");

                        // An untitled conversation that has one_on_one_registrant_id takes the
                        // other participant's first name and name as its title, and that
                        // participant's image if it has none of its own.
                        if (text == null && o.has("one_on_one_registrant_id")) {
                            TCObject otherParticipant = DB.getFirstObject("registrant", "id", o.get("one_on_one_registrant_id", ""));
                            text = otherParticipant.get("firstname", "") + " " + otherParticipant.get("name", "");
                            if (imageurl.equals("")) {
                                imageurl = otherParticipant.get("imageurl", "");
                            }
                        }
                        // Organizer conversations keep an author line, falling back to the last
                        // message text. Their preview is replaced by the localized organizer info
                        // text, prefixed with a non-breaking space entity; the adapter later adds
                        // an info icon to this line.
                        if (o.get("fromorganizer", "0").equals("1")) {
                            if (sub1 == null) {
                                sub1 = o.get("lastmessage");
                            }
                            sub2 = "&nbsp;" + Localization.getStringByName(getActivity(), "messaging_label_organizer_info_text");
                        }
                        // The author line is dropped when it repeats the title or names the
                        // current user. For example, a one-on-one chat titled after its partner,
                        // whose last message that partner wrote, shows no author.
                        if (text != null && sub1 != null && (text.equals(sub1) || sub1.equals(myName))) {
                            sub1 = null;
                        }
                        // lastmessagedate holds seconds, possibly fractional. For example,
                        // "1500000000.25" becomes 1500000000250 ms before it is formatted as a
                        // relative time. If parsing fails, the raw string is kept.
                        if (sub3 != null) {
                            try {
                                double d = Double.valueOf(sub3) * 1000;
                                long lastMessageTimestamp = new Double(d).longValue();
                                sub3 = Dateparser.getTimeAgo(lastMessageTimestamp, activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TCListObject tclo = new TCListObject(id, text, sub1, sub2, sub3, imageurl);
                        String unread = o.get("unreadcount", "0");

                        // Muted conversations get a speaker-off emoji tag, white on transparent.
                        if (o.get("muted", "0").equals("1")) {
                            Tag tag = new Tag(getContext(), "🔇", Color.WHITE, Color.TRANSPARENT);
                            tclo.addTag(tag);
                        }
                        // Any unreadcount other than the text "0" is shown as a badge in the
                        // navigation colours; a missing count is treated as "0".
                        if (!unread.equals("0")) {
                            Tag tag = new Tag(getContext(), unread, LO.getLo("navigationColor"), LO.getLo("navbarColor"));
                            tclo.addTag(tag);
                        }
                        list.add(tclo);
                    }
                    // The raw rows are passed along with the display list. Both hold one entry per
                    // row in the same order, so one position indexes both.
                    MessagingAdapter adapter = new MessagingAdapter(activity, list, tcoList);
                    adapter.setLayout(R.layout.cell_tcobject_with_right_text);
                    setListAdapter(adapter);
                } else {
                    // An empty or missing result swaps the list for the empty-inbox image and
                    // text.
                    getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                    getView().findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) getView().findViewById(R.id.no_content_img);
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));
                    TextView textView = (TextView) getView().findViewById(R.id.no_content_text);
                    textView.setText(Localization.getStringByName(getContext(), "messaging_label_empty_inbox_text"));
                }
            }
        }
    }

    /**
     * Adds per-row styling on top of the base adapter's cells, using the raw conversation row at
     * the same position.
     */
    private class MessagingAdapter extends TCListObject.TCListObjectAdapter {

        List<TCObject> tcoList;

        public MessagingAdapter(Context context, List list, List<TCObject> tcoList) {
            super(context, list);
            this.tcoList = tcoList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // Skips styling for positions beyond the raw row list.
            if (position < tcoList.size()) {
                TCObject tco = tcoList.get(position);
                // Public conversations get a light grey background.
                if (tco.get("public", "0").equals("1")) {
                    itemView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                }

                if (tco.get("fromorganizer", "0").equals("1")) {
                    final TextView sub2 = (TextView) itemView.findViewById(R.id.sub2);
                    // The icon is sized after layout because it needs sub2's measured height. The
                    // width keeps the drawable's aspect ratio; for example, a 48x24 drawable on a
                    // 30 px line becomes 60x30.
                    sub2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.list_icon_info);
                            img.setBounds(0, 0, img.getIntrinsicWidth() * sub2.getMeasuredHeight() / img.getIntrinsicHeight(), sub2.getMeasuredHeight());
                            sub2.setCompoundDrawables(img, null, null, null);

                            // removeOnGlobalLayoutListener exists only from API 16. On older
                            // versions the listener stays attached and resizes the icon on every
                            // layout pass.
                            if (Build.VERSION.SDK_INT >= 16) {
                                sub2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }

                // Group conversations without their own image show the group icon in place of the
                // initial; one-on-one rows are left to the base adapter.
                if (tco.get("imageurl", "").equals("") && !tco.has("one_on_one_registrant_id")) {
                    itemView.findViewById(R.id.initial).setVisibility(View.GONE);
                    ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
                    if (icon != null) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(R.drawable.icon_group);
                    }
                }
            }

            return itemView;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Object o = listView.getItemAtPosition(position);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Requires an exact class match, so subclasses of TCListObject are ignored. Opens the
            // conversation by its id, with the row title as the screen title.
            if (o.getClass() == TCListObject.class) {
                TCListObject tclo = (TCListObject) o;
                Intent intent = new Intent();
                intent.putExtra("id", tclo.getId());
                Navigation.open(activity, intent, Navigation.MESSAGING_CONVERSATION, tclo.getText());
            }
        }
    }

    /**
     * Looks up the bar in the cached view v; callers still check the result for null.
     */
    private View getLoadingBar() {
        return v.findViewById(R.id.loading_bar);
    }

}
