/*
 * Shows one chat conversation from the local database as a scrolling list and lets the user send
 * text, a photo or a linked record to it. The conversation row is loaded lazily by getConversation
 * and cached, and code that changes the row clears the cache so the next read is fresh. Its
 * messages go into the messages list, which ConversationAdapter maps to cell layouts by sender and
 * content. onResume registers for message broadcasts, marks messages read and records the open
 * conversation, and onPause undoes the registration. A camera or gallery pick arrives through
 * onActivityResult and sets imagePath and a preview, and the send button uploads that file before
 * sending its URL with any typed text.
 */
package com.melvovio.app.modules.pubnub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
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
import android.widget.Toast;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.westpac2017600000078.GCMIntentService;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.interfaces.LoadingInterfaces;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the hosting activity's intent to carry the conversation id in the "id" extra, which
 * getConversation reads when no id is set yet.
 */
public class MessageConversation extends BaseFragment {

    /**
     * Cached conversation row; getConversation refills it when null, so code that changes the row
     * sets this to null to force a re-read.
     */
    private TCObject conversation;
    /**
     * Rows shown by the adapter in timestamp order; after onCreateView it holds at most one
     * synthetic unread-separator entry, and newMessageReceived replaces the whole list.
     */
    private List<TCObject> messages;
    /**
     * Filled from the intent on the first getConversation call; also used as the target when
     * sending and to filter incoming broadcasts.
     */
    private String conversationId;

    /**
     * Copied from the navbarColor and navigationColor values in onCreateView.
     */
    int backgroundColor, foregroundColor;
    private RecyclerView rv;
    private ConversationAdapter mAdapter;

    private EditText editText;
    /**
     * Path of the pending image attachment; while it is non-null, setupSendButton shows the send
     * button and a send uploads this file instead of sending plain text.
     */
    private String imagePath;
    private ImageView image;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final int CODE_CAMERA = 0;
    private final int CODE_GALLERY = 1;
    /**
     * Permission request codes matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CAMERA = 64;
    private final int REQUEST_GALLERY = 65;

    private MenuItem mute;

    /**
     * Item ids for the options menu built in onCreateOptionsMenu.
     */
    private final int OPTIONS_MUTE = 1;
    private final int OPTIONS_LEAVE = 2;

    /**
     * View types returned by getItemViewType; onCreateViewHolder picks a layout for each value and
     * onBindViewHolder branches on them. The value 9 is not a view type here; GET_LINKED_OBJECT
     * uses 9 as a request code.
     */
    private final int MSG_SELF_TEXT = 0;
    private final int MSG_SELF_IMAGE = 1;
    private final int MSG_SELF_LINKED = 2;
    private final int MSG_TEXT = 3;
    private final int MSG_IMAGE = 4;
    private final int MSG_LINKED = 5;
    private final int MSG_GROUP_TEXT = 6;
    private final int MSG_GROUP_IMAGE = 7;
    private final int MSG_GROUP_LINKED = 8;
    private final int MSG_UNREAD_SEPARATOR = 10;
    private final int MSG_FULL_SCREEN_IMAGE = 11;

    /**
     * Stored under the "type" key of the synthetic separator object, so getItemViewType can tell
     * it apart from stored messages.
     */
    private final String MSG_UNREAD_INDICATER = "unread_separator";

    /**
     * Created at most once per fragment instance, just before the first unread message;
     * onCreateView scrolls to it.
     */
    private TCObject unreadSeparatorObject = null;

    /**
     * Resolves the conversation lazily: the id comes from the intent's "id" extra if none is set
     * yet, then the row is looked up by id and cached until a caller clears the field.
     */
    private TCObject getConversation() {
        if (conversation == null) {

            if (conversationId == null) {
                conversationId = getActivity().getIntent().getStringExtra("id");
            }

            conversation = DB.getFirstObject("conversation", "id", conversationId);
        }
        return conversation;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context c = getContext();

        if (c != null) {
            PubnubUtil.registerReceiver(c, "TC.PUBNUB.message_received", onNewMessage);
            ownRegistrantExternalId = UserModule.getRegistrant(c).get("external_id", "");
        }

        PubnubUtil.currentConversationId = conversationId;

        setupSendButton();
        setMessagesAsRead();

        Activity a = getActivity();
        if (a != null && a instanceof TCActivity) {
            // Clearing the cache makes the title reflect any change made to the row while the
            // screen was paused.
            conversation = null;
            ActionBar ab = ((TCActivity) a).getSupportActionBar();
            ab.setTitle(StringUtil.getConversationName(getConversation()));
        }
    }

    /**
     * Sets read to "1" on every stored message of this conversation. The separator was already
     * placed by onCreateView, so it stays visible until the list is reloaded.
     */
    private void setMessagesAsRead() {
        ContentValues cv = new ContentValues();
        cv.put("read", "1");
        DB.update("conversationmessage", cv, "conversationid = " + sqlLiteral(getConversation().get("id")));
    }

    /**
     * Escapes a value and wraps it in single quotes for inline SQL, so it's becomes 'it''s'. A
     * null value becomes the quoted string 'null' through String.valueOf, not SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Retitles the mute item from the current muted flag; it needs the mute field that
     * onCreateOptionsMenu sets.
     */
    private void refreshOptionsMenu() {
        if (getConversation().get("muted", "0").equals("1")) {
            mute.setTitle(Localization.getStringByName(getContext(), "inbox_label_unmute"));
        } else {
            mute.setTitle(Localization.getStringByName(getContext(), "inbox_label_mute"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getConversation().get("muted", "0").equals("1")) {
            mute = menu.add(Menu.NONE, OPTIONS_MUTE, 0, Localization.getStringByName(getContext(), "inbox_label_unmute"));
        } else {
            mute = menu.add(Menu.NONE, OPTIONS_MUTE, 0, Localization.getStringByName(getContext(), "inbox_label_mute"));
        }
        mute.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (!getConversation().has("one_on_one_registrant_id")) {
            MenuItem leave = menu.add(Menu.NONE, OPTIONS_LEAVE, 0, Localization.getStringByName(getContext(), "inbox_label_leave"));
            leave.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mute toggles the stored flag: "1" becomes "0" and any other value becomes "1". The cache
        // is cleared so that refreshOptionsMenu reads the new value.
        if (item.getItemId() == OPTIONS_MUTE) {
            TCObject conv = getConversation();
            ContentValues cv = new ContentValues();
            if (conv.get("muted", "0").equals("1")) {
                cv.put("muted", "0");
            } else {
                cv.put("muted", "1");
            }
            DB.update("conversation", cv, "id = " + sqlLiteral(conv.get("id")));
            conversation = null;

            refreshOptionsMenu();
        } else if (item.getItemId() == OPTIONS_LEAVE) {
            Context c = getContext();
            if (c != null) {
                // The channel is unsubscribed and its push registration removed before the server
                // is asked to leave. A failure to remove the push registration does not stop the
                // leave request.
                String pubnubChannelId = getConversation().get("pubnubchannelid");

                FragmentActivity fragmentActivity = getActivity();

                if (fragmentActivity != null && fragmentActivity instanceof BaseActivity) {
                    BaseActivity ba = (BaseActivity) fragmentActivity;

                    List<String> channelIds = new ArrayList<>();
                    channelIds.add(pubnubChannelId);

                    ba.pubNub.unsubscribe().channels(channelIds).execute();
                    // The device id from GCMIntentService points the removal at this device's push
                    // registration; the callback does nothing with the result.
                    ba.pubNub.removePushNotificationsFromChannels().channels(channelIds).pushType(PNPushType.GCM)
                            .deviceId(GCMIntentService.getRegid(c)).async(new PNCallback<PNPushRemoveChannelResult>() {
                        @Override
                        public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                        }
                    });
                }

                // Only a response that carries an id removes the local conversation, participant
                // and message rows for that id and closes the screen. A response without an id
                // leaves local data as it is.
                RequestBuilder rb = new RequestBuilder(c, "conversation/leave");
                rb.addParameter("id", getConversation().get("id"));
                rb.setProgessDialog(loading);
                rb.setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) throws JSONException {
                        super.receivedJsonObject(data);

                        if (data.has("id")) {
                            String id = data.getString("id");
                            DB.remove("conversation", "id", id);
                            DB.remove("conversationparticipant", "conversationid", id);
                            DB.remove("conversationmessage", "conversationid", id);

                            Navigation.finish(MessageConversation.this);
                        }
                    }
                });
                rb.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        PubnubUtil.currentConversationId = null;

        Activity a = getActivity();
        if (a != null) {
            LocalBroadcastManager.getInstance(a).unregisterReceiver(onNewMessage);
        }
    }

    /**
     * Maps messages to cell layouts. None of the holder subclasses below adds anything to
     * ChatMessageViewHolder, so binding depends only on the view type, not on the holder class.
     */
    public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ChatMessageViewHolder> {

        public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
            public ChatMessageView chatMessageView;

            public ChatMessageViewHolder(ChatMessageView itemView) {
                super(itemView);
                this.chatMessageView = itemView;
            }
        }

        public class PictureOutViewHolder extends ChatMessageViewHolder {
            public PictureOutViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class FullPictureViewHolder extends ChatMessageViewHolder {
            public FullPictureViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class MessageInViewHolder extends ChatMessageViewHolder {
            public MessageInViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class PictureInViewHolder extends ChatMessageViewHolder {
            public PictureInViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class MessageOutViewHolder extends ChatMessageViewHolder {
            public MessageOutViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class MessageLinkedViewHolder extends ChatMessageViewHolder {
            public MessageLinkedViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class MessageUnreadSeparatorViewHolder extends ChatMessageViewHolder {
            public MessageUnreadSeparatorViewHolder(ChatMessageView v) {
                super(v);
            }
        }

        @Override
        public int getItemViewType(int position) {
            TCObject message = messages.get(position);
            int viewType;
            if (message.get("type", "").equals(MSG_UNREAD_INDICATER)) {
                viewType = MSG_UNREAD_SEPARATOR;
            } else {
                String senderid = message.get("senderid");
                // The null check keeps rows without senderid out of the self branch; the "0"
                // default below then places them in the second group.
                if (senderid != null && senderid.equals(ownRegistrantExternalId)) {

                    if (message.has("imageurl")) {
                        viewType = MSG_SELF_IMAGE;
                    } else if (message.has("messagepayload")) {
                        viewType = MSG_SELF_LINKED;
                    } else {
                        viewType = MSG_SELF_TEXT;
                    }
                } else if (message.get("senderid", "0").equals("0") || getConversation().has("one_on_one_registrant_id")) {
                    if (message.has("imageurl")) {
                        // Images in a conversation flagged fromorganizer "1" get the full-width
                        // image cell. This reads the field directly, so a null cache falls back to
                        // MSG_IMAGE.
                        if (conversation != null && conversation.get("fromorganizer", "0").equals("1")) {
                            viewType = MSG_FULL_SCREEN_IMAGE;
                        } else {
                            viewType = MSG_IMAGE;
                        }
                    } else if (message.has("messagepayload")) {
                        viewType = MSG_LINKED;
                    } else {
                        viewType = MSG_TEXT;
                    }
                } else {
                    if (message.has("imageurl")) {
                        viewType = MSG_GROUP_IMAGE;
                    } else if (message.has("messagepayload")) {
                        viewType = MSG_GROUP_LINKED;
                    } else {
                        viewType = MSG_GROUP_TEXT;
                    }
                }
            }

            return viewType;
        }

        @Override
        public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChatMessageViewHolder holder;
            if (viewType == MSG_SELF_TEXT) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_self, parent, false);
                holder = new MessageUnreadSeparatorViewHolder(v);
            } else if (viewType == MSG_SELF_IMAGE) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image_self, parent, false);
                holder = new PictureOutViewHolder(v);
            } else if (viewType == MSG_SELF_LINKED) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked_self, parent, false);
                holder = new MessageLinkedViewHolder(v);
            } else if (viewType == MSG_TEXT) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message, parent, false);
                holder = new MessageInViewHolder(v);
            } else if (viewType == MSG_IMAGE) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image, parent, false);
                holder = new PictureInViewHolder(v);
            } else if (viewType == MSG_FULL_SCREEN_IMAGE) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_full_image, parent, false);
                holder = new FullPictureViewHolder(v);
            } else if (viewType == MSG_LINKED) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked, parent, false);
                holder = new MessageLinkedViewHolder(v);
            } else if (viewType == MSG_GROUP_TEXT) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_group, parent, false);
                holder = new PictureInViewHolder(v);
            } else if (viewType == MSG_GROUP_IMAGE) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image_group, parent, false);
                holder = new PictureInViewHolder(v);
            } else if (viewType == MSG_GROUP_LINKED) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked_group, parent, false);
                holder = new MessageLinkedViewHolder(v);
            } else if (viewType == MSG_UNREAD_SEPARATOR) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_unread_separator, parent, false);
                holder = new MessageUnreadSeparatorViewHolder(v);
            } else {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message, parent, false);
                holder = new MessageInViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
            final TCObject tco = messages.get(position);

            if (holder.getItemViewType() == MSG_UNREAD_SEPARATOR) {
                // The separator cell shows the localized unread label and tints its text and both
                // stripe views with navbarColor.
                holder.chatMessageView.setText(Localization.getStringByName(getContext(), "messaging_label_unread"));
                ((TextView) holder.chatMessageView.findViewById(R.id.text)).setTextColor(LO.getLo("navbarColor"));
                holder.chatMessageView.findViewById(R.id.left_stripe).setBackgroundColor(LO.getLo("navbarColor"));
                holder.chatMessageView.findViewById(R.id.right_stripe).setBackgroundColor(LO.getLo("navbarColor"));
            } else {
                holder.chatMessageView.setText(tco.get("messagebody"));
                holder.chatMessageView.setTime(tco.get("timestamp"));

                boolean fullScreenImage = false;

                if (holder.getItemViewType() == MSG_FULL_SCREEN_IMAGE) {
                    fullScreenImage = true;
                }

                // The image url is null for cells without an image; the second argument turns on
                // full-screen mode only for MSG_FULL_SCREEN_IMAGE.
                holder.chatMessageView.setImage(tco.get("imageurl"), fullScreenImage);

                View shouldGetBgColor = holder.chatMessageView.findViewById(R.id.should_get_bg);

                if (holder.getItemViewType() == MSG_SELF_TEXT ||
                        holder.getItemViewType() == MSG_SELF_IMAGE ||
                        holder.getItemViewType() == MSG_SELF_LINKED) {

                    // Layouts without a should_get_bg view skip tinting. SRC_IN keeps the
                    // drawable's shape and replaces its colour with navbarColor.
                    if (shouldGetBgColor != null) {

                        if (holder.getItemViewType() == MSG_SELF_TEXT ||
                                holder.getItemViewType() == MSG_SELF_LINKED) {
                            Drawable mDrawable = getContext().getResources().getDrawable(R.drawable.msg_text_self_bg);
                            mDrawable.setColorFilter(LO.getLo("navbarColor"), PorterDuff.Mode.SRC_IN);
                            shouldGetBgColor.setBackgroundDrawable(mDrawable);
                        } else if (holder.getItemViewType() == MSG_SELF_IMAGE) {
                            Drawable mDrawable = getContext().getResources().getDrawable(R.drawable.msg_background_with_image);
                            mDrawable.setColorFilter(LO.getLo("navbarColor"), PorterDuff.Mode.SRC_IN);
                            shouldGetBgColor.setBackgroundDrawable(mDrawable);
                        }
                    }

                    // Own linked cells render their payload with the self flag set; own text and
                    // image cells instead colour their text and timestamp with navigationColor.
                    if (holder.getItemViewType() == MSG_SELF_LINKED) {
                        holder.chatMessageView.setLinked(getActivity(), tco.get("messagepayload"), true);
                    } else {
                        ((TextView) holder.chatMessageView.findViewById(R.id.text)).setTextColor(LO.getLo("navigationColor"));
                        ((TextView) holder.chatMessageView.findViewById(R.id.timestamp)).setTextColor(LO.getLo("navigationColor"));
                    }

                } else {
                    if (holder.getItemViewType() == MSG_LINKED ||
                            holder.getItemViewType() == MSG_GROUP_LINKED) {
                        holder.chatMessageView.setLinked(getActivity(), tco.get("messagepayload"), false);
                    }

                    if (holder.getItemViewType() == MSG_GROUP_TEXT ||
                            holder.getItemViewType() == MSG_GROUP_IMAGE ||
                            holder.getItemViewType() == MSG_GROUP_LINKED) {

                        String senderid = tco.get("senderid");

                        // Names are looked up once per sender id and cached as firstname, a space,
                        // then name; a registrant without firstname gives a name with a leading
                        // space.
                        if (!registrantIdToName.containsKey(senderid)) {
                            TCObject sender = DB.getFirstObject("registrant", "external_id", senderid);
                            registrantIdToName.put(senderid, sender.get("firstname", "") + " " + sender.get("name"));
                        }

                        holder.chatMessageView.setSender(registrantIdToName.get(senderid));
                    }

                    // In public conversations the first child is stretched: its right margin
                    // copies the left one and its width becomes MATCH_PARENT. The cast requires
                    // that child's layout params to be RelativeLayout params.
                    if (conversation.get("public", "0").equals("1")) {
                        int childCount = holder.chatMessageView.getChildCount();
                        if (childCount > 0) {
                            View child = holder.chatMessageView.getChildAt(0);
                            if (child != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
                                layoutParams.rightMargin = layoutParams.leftMargin;
                                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

                                child.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
            }


            // A holder is only reused for its own view type, so only image cells carry this
            // listener; the captured tco is the row bound at this position.
            if (holder.getItemViewType() == MSG_IMAGE ||
                    holder.getItemViewType() == MSG_GROUP_IMAGE ||
                    holder.getItemViewType() == MSG_SELF_IMAGE ||
                    holder.getItemViewType() == MSG_FULL_SCREEN_IMAGE) {

                holder.chatMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Gallery.class);
                        // Gallery gets the single image url under "urls" and is asked to show a
                        // close control.
                        intent.putExtra("urls", tco.get("imageurl", ""));
                        intent.putExtra("showClose", true);
                        startActivity(intent);
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.recyclerview, container, false);
        } else {
            ViewGroup oldParent = (ViewGroup) v.getParent();
            if (oldParent != null) {
                oldParent.removeView(v);
            }
            retained = true;
        }

        backgroundColor = LO.getLo("navbarColor");
        foregroundColor = LO.getLo("navigationColor");
        rv = (RecyclerView) v.findViewById(R.id.messages);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(layoutManager);

        // Ordering by timestamp +0 makes SQLite compare the values as numbers: as text "100" sorts
        // before "99", but as numbers 99 comes first.
        List<TCObject> temp = DB.getListFromDb("conversationmessage", "conversationid", getConversation().get("id"), "timestamp +0");
        messages = new ArrayList<>();

        // The separator goes right before the first row whose read flag is "0", where a missing
        // flag counts as "0". Example: flags 1, 1, 0, 0 give m1, m2, separator, m3, m4, and the
        // list opens at index 2.
        for (TCObject m : temp) {
            if (unreadSeparatorObject == null && m.get("read", "0").equals("0")) {
                unreadSeparatorObject = new TCObject();
                unreadSeparatorObject.vars.put("type", MSG_UNREAD_INDICATER);
                messages.add(unreadSeparatorObject);
            }
            messages.add(m);
        }

        // specify an adapter
        mAdapter = new ConversationAdapter();
        rv.setAdapter(mAdapter);

        // Without a separator the list opens at the last item, at index count minus one.
        if (unreadSeparatorObject == null) {
            rv.scrollToPosition(mAdapter.getItemCount() - 1);
        } else {
            rv.scrollToPosition(messages.indexOf(unreadSeparatorObject));
        }

        editText = (EditText) v.findViewById(R.id.editText);
        // Public conversations get no options menu, so only the other conversations offer mute and
        // leave.
        if (getConversation().get("public", "0").equals("1")) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        return v;
    }

    /**
     * Runs on a matching broadcast and reloads all rows of this conversation in the same numeric
     * timestamp order, then redraws the whole list.
     */
    private void newMessageReceived() {
        // This reload replaces the whole list, so the unread separator object is no longer in it.
        String query = "SELECT * FROM conversationmessage WHERE conversationid = " + sqlLiteral(getConversation().get("id")) + " ORDER BY timestamp +0";
        messages = DB.getQueryFromDb(query);
        mAdapter.notifyDataSetChanged();
        // The target is getItemCount(), one past the last index; with 5 rows it is 5.
        rv.smoothScrollToPosition(mAdapter.getItemCount());
    }

    /**
     * Compared with each message's senderid in getItemViewType; set in onResume.
     */
    private String ownRegistrantExternalId = "";

    private int oldBottom = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Localization.setHint(v, R.id.editText, "inbox_placeholder_message", R.string.type_message);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setupSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The comparison uses the listener's own parameters. When the list's bottom edge
                // moves up, for example when a keyboard opens, the list scrolls to its last item
                // 100 ms later.
                if (bottom < oldBottom) {
                    rv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rv.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        v.findViewById(R.id.iv_add_attachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering, opening and unregistering in a row shows the attachment context
                // menu on a tap and leaves no long-press menu attached to the button.
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
                unregisterForContextMenu(v);
            }
        });

        // Only private group conversations get the tap-for-more subtitle and a toolbar click that
        // opens the conversation detail screen with this conversation's id.
        if (getConversation().get("public", "0").equals("0") &&
                !getConversation().has("one_on_one_registrant_id")) {
            FragmentActivity a = getActivity();

            if (a != null && a instanceof TCActivity) {
                final TCActivity tca = (TCActivity) a;
                ActionBar ab = tca.getSupportActionBar();

                ab.setSubtitle(Localization.getStringByName(a, "inbox_label_tap_for_more"));
                tca.getToolbar().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("id", getConversation().get("id"));
                        Navigation.open(a, intent, Navigation.MESSAGING_CONVERSATION_DETAIL, StringUtil.getConversationName(getConversation()));
                    }
                });
            }
        }

        // allowreply defaults to "1", so only an explicit "0" hides the message controls.
        if (getConversation().get("allowreply", "1").equals("0")) {
            v.findViewById(R.id.message_controls).setVisibility(View.GONE);
        }

        Context c = getContext();
        if (c != null) {
            ((ImageView) v.findViewById(R.id.iv_add_attachment))
                    .setImageDrawable(UI.getColorOverlay(c, R.drawable.icon_attach, LO.getLo("navbarColor")));
        }
    }

    /**
     * Request code for the linked-record picker that onContextItemSelected opens.
     */
    private final int GET_LINKED_OBJECT = 9;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final String[] availableLinkedObjects = {ModuleUtil.TABLE_EXHIBITORS,
                ModuleUtil.TABLE_SESSIONS,
                ModuleUtil.TABLE_SPEAKERS,
                ModuleUtil.TABLE_SPONSORS,
                ModuleUtil.TABLE_ATTENDEES,
                ModuleUtil.TABLE_PLACES};

        final String eventid = Event.getInstance().getId();

        for (String moduletype : availableLinkedObjects) {
            String launcherid = ModuleUtil.getIdByModuleType(moduletype, eventid);
            // An empty launcher id means the event has no launcher for this module type.
            if (!launcherid.equals("")) {
                TCObject launcher = DB.getFirstObject("launchers", "id", launcherid);

                if (launcher.has("id")) {
                    menu.add(Menu.NONE, Integer.parseInt(launcher.get("id")), Menu.NONE, launcher.get("title"));
                }
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        TCObject launcher = DB.getFirstObject("launchers", "id", item.getItemId() + "");

        if (launcher.has("id")) {
            Intent intent = new Intent();
            intent.putExtra("launcherid", launcher.get("id"));

            FragmentActivity a = getActivity();

            if (a != null) {
                Navigation.openForResult(a, intent, Navigation.GENERIC_LIST, launcher.get("title"), GET_LINKED_OBJECT);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows the camera button only when the field is empty and no image is pending; typing one
     * character or attaching an image switches to the send button. Called from onResume and on
     * every text change.
     */
    private void setupSendButton() {
        Context c = getContext();
        if (c != null) {
            String input = editText.getText().toString();

            if (input.length() == 0 && imagePath == null) {
                showCameraButton(c);
            } else {
                showSendButton(c);
            }
        }
    }

    /**
     * Puts the input area back in its empty state: clears the text and the pending image, hides
     * the preview and shows the attach icon again.
     */
    private void messageSentReset() {
        editText.setText("");
        showCameraButton(getContext());
        imagePath = null;
        ImageView preview = (ImageView) v.findViewById(R.id.img_preview);
        preview.setImageDrawable(null);
        preview.setVisibility(View.GONE);
        v.findViewById(R.id.iv_add_attachment).setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the button's icon and click handler. The handler sends plain text when no image is
     * pending; otherwise it uploads the file first and sends the image afterwards.
     */
    private void showSendButton(Context c) {
        if (c != null) {
            ImageView iv = (ImageView) v.findViewById(R.id.iv_send);
            iv.setImageDrawable(UI.getColorOverlay(c, R.drawable.msg_send, LO.getLo("navbarColor")));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity a = getActivity();
                    if (a != null && a instanceof TCActivity) {
                        // The text is read at click time and reused in the upload callback, so
                        // edits made during the upload do not change the caption.
                        String text = editText.getText().toString();

                        if (imagePath == null) {
                            PubnubUtil.sendMessage((TCActivity) a, conversationId, text);
                            messageSentReset();
                        } else {
                            final String uploadPath = "file://" + imagePath;

                            if (loading != null) {
                                loading.show();
                            }

                            Internet.uploadFile(a.getApplicationContext(), uploadPath, new LoadingInterfaces.ImageUploadCallback() {
                                @Override
                                public void loadingStarted() {
                                    if (loading != null && !loading.isShowing()) {
                                        loading.show();
                                    }
                                }

                                @Override
                                public void loadingCompleted(String url) {
                                    if (loading != null && loading.isShowing()) {
                                        loading.dismiss();
                                    }
                                    PubnubUtil.sendImage((TCActivity) a, conversationId, url, text);
                                    messageSentReset();
                                }

                                @Override
                                public void uploadError(String error) {
                                    if (loading != null && loading.isShowing()) {
                                        loading.dismiss();
                                    }
                                    Context c = getContext();
                                    if (c != null) {
                                        Toast.makeText(c, error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void showCameraButton(Context c) {
        // Makes the button visible with the photo icon and a chooser dialog; the which index 0
        // takes a picture and 1 opens the gallery, matching the order of the items array.
        if (c != null) {
            ImageView iv = (ImageView) v.findViewById(R.id.iv_send);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(UI.getColorOverlay(c, R.drawable.photos, LO.getLo("navbarColor")));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence[] items = {
                            Localization.getStringByName(getActivity(), "activityfeed_action_take_picture", R.string.takepic),
                            Localization.getStringByName(getActivity(), "activityfeed_action_open_gallery", R.string.opengallery)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    camera();
                                    break;
                                case 1:
                                    gallery();
                                    break;
                            }
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * When Check.hasPermissionInManifest returns false, the camera and both storage permissions
     * are checked at runtime and requested together if any is missing; otherwise the camera intent
     * fires with no runtime check. A grant continues in onRequestPermissionsResult under
     * REQUEST_CAMERA.
     */
    private void camera() {
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                fireTakePictureIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
            }
        } else {
            fireTakePictureIntent();
        }
    }

    /**
     * Follows the same pattern as camera(), with the camera and read-storage permissions and
     * REQUEST_GALLERY.
     */
    private void gallery() {
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                fireGalleryIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_GALLERY);
            }
        } else {
            fireGalleryIntent();
        }
    }

    /**
     * Creates the picture folder on external storage and names the file from the current time to
     * the second, as 14 digits with the day first. It stores the path with setFile and gives the
     * camera app a writable URI for it. If the folder cannot be created, it shows a toast and
     * returns with no intent started.
     */
    private void fireTakePictureIntent() {
        File pictureDir = new File(Environment.getExternalStorageDirectory() + "/MelvoVio");

        if (!pictureDir.exists())
            pictureDir.mkdirs();

        if (!pictureDir.exists()) {
            Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        imagePath = (Environment.getExternalStorageDirectory() + "/MelvoVio/" + dateFormat.format(new Date()).toString() + ".png");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        setFile(imagePath);
        File file = new File(getFile());

        Uri fileUri;
        if (24 <= Build.VERSION.SDK_INT) {
            fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // The grant flags let the camera app write to the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        getActivity().startActivityForResult(intent, CODE_CAMERA);
    }

    private void fireGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, CODE_GALLERY);
    }

    /**
     * Returns the pending image path. When none is set, it first makes up a timestamped name under
     * an images folder and creates that folder; the gallery copy is written there.
     */
    private String getPath() {
        if (imagePath == null) {
            imagePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";

            File file = new File(Environment.getExternalStorageDirectory() + "/images");
            file.mkdirs();
        }
        return imagePath;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, except that a cancelled camera leaves no pending
        // picture behind.
        if (resultCode != Activity.RESULT_OK && requestCode == CODE_CAMERA) {
            imagePath = null;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Codes 0, 1 and 9 lead to camera, gallery and linked-record handling; other codes are
            // ignored.
            switch (requestCode) {
                case CODE_CAMERA:
                    handleCamera(data);
                    break;
                case CODE_GALLERY:
                    handleGallery(data);
                    break;
                case GET_LINKED_OBJECT:
                    handleLinkedObject(data);
                    break;
            }
        }
    }

    /**
     * Sends the picked record's "path" extra as a payload message, and sends nothing when the
     * extra is missing. The host must be a TCActivity for the cast to succeed.
     */
    private void handleLinkedObject(Intent data) {
        final FragmentActivity a = getActivity();
        if (a != null && data.hasExtra("path")) {
            PubnubUtil.sendPayload((TCActivity) a, conversationId, data.getStringExtra("path"));
        }
    }

    /**
     * Reads the full image the camera wrote to the stored path first, and falls back to the "data"
     * extra bitmap if that read gives null. The result is rotated using the file at that path,
     * saved back to it and shown as the preview, so the later upload sends the rotated image.
     */
    private void handleCamera(Intent data) {
        Bitmap input = Utils.getBitmap(getActivity(), getFile());

        if (input == null && data != null) {
            if (data.hasExtra("data")) {
                input = (Bitmap) data.getExtras().get("data");
            }
        }

        input = Utils.rotateBitmap(input, getFile());
        Utils.saveBitmap(input, getFile());

        setBitmap(input);
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column; gives "" when the
     * query returns no cursor or no rows.
     */
    private String getFilePath(Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            String filePath = "";
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        }
        return "";
    }

    /**
     * Finds a readable file path for the picked image, copies the file byte for byte to the path
     * from getPath and previews the copy, so imagePath names the copy that gets uploaded. If the
     * first lookup gives no path, the image is decoded through the content resolver, inserted into
     * the media store and looked up again; if that also fails, a toast is shown.
     */
    private void handleGallery(Intent data) {
        Uri selectedImage = data.getData();
        String filePath = getFilePath(selectedImage);
        if (StringUtil.isNullOREmpty(filePath)) {
            selectedImage = getImageUrlWithAuthority(getContext().getApplicationContext(), selectedImage);
            filePath = selectedImage != null ? getFilePath(selectedImage) : "";
            if (StringUtil.isNullOREmpty(filePath)) {
                Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(filePath));
            out = new FileOutputStream(new File(getPath()));

            // Copies in 1024-byte chunks until read returns -1 at the end of the file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setBitmap(Utils.getBitmap(getActivity(), getPath()));
    }

    /**
     * For a URI with an authority, decodes the image through the content resolver and inserts it
     * into the media store again, returning the new entry's URI. A URI without an authority, or a
     * FileNotFoundException, gives null.
     */
    public static Uri getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Stores the bitmap through MediaStore.Images.Media.insertImage with the title "Title" and
     * returns the URI string it gives back, parsed.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Shows the image as a preview and hides the attach icon until messageSentReset shows it
     * again. It then switches to the send button.
     */
    private void setBitmap(Bitmap b) {
        ImageView preview = (ImageView) v.findViewById(R.id.img_preview);
        preview.setImageBitmap(b);
        preview.setVisibility(View.VISIBLE);
        v.findViewById(R.id.iv_add_attachment).setVisibility(View.GONE);
        showSendButton(getContext());
    }

    /**
     * Reloads the list only for broadcasts whose conversationid extra equals this conversation's
     * id; onResume registers it and onPause removes it.
     */
    private BroadcastReceiver onNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("conversationid").equals(conversationId)) {
                newMessageReceived();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        File file = new File(getPath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * commit writes synchronously, so the path is stored before the camera intent starts.
     * Preferences outlive this fragment instance's fields, so handleCamera can still find the file
     * through getFile.
     */
    public void setFile(String file) {
        //save filename to preferences
        SharedPreferences pref = getActivity().getSharedPreferences("realtimemessaging", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("filename", file);
        edit.commit();
    }

    /**
     * Returns the stored camera path, or imagePath when nothing has been stored yet. Only a later
     * setFile replaces the stored value; sending does not clear it.
     */
    public String getFile() {
        SharedPreferences pref = getActivity().getSharedPreferences("realtimemessaging", Context.MODE_PRIVATE);
        return pref.getString("filename", imagePath);
    }

    /**
     * Sender display names keyed by senderid; onBindViewHolder fills it on demand and entries stay
     * for the fragment's lifetime.
     */
    private HashMap<String, String> registrantIdToName = new HashMap<>();

}
