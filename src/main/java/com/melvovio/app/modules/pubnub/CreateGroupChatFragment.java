/*
 * Collects a name for a new group conversation among the participants passed in the arguments,
 * lists those participants, and creates the conversation on the server. onCreate reads the
 * participant ids, and onViewCreated binds the name field and fills the list. The name field's
 * watcher then shows or hides the Save menu item. Save sends the name, the participant ids plus
 * the current registrant's id, and a fresh random channel id to conversation/add. When the reply
 * has an id, the fragment returns it as its result and closes.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Separator;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupChatFragment extends BaseListFragment {
    private EditText conversationName;
    /**
     * Registrant ids from the "participants" argument, in argument order; empty when the argument
     * is missing.
     */
    private List<Integer> participantsIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("participants")) {
                for (int i : arguments.getIntArray("participants")) {
                    participantsIds.add(i);
                }
            }
        }
    }

    /**
     * Save is visible only while the name is non-empty. Before the options menu exists this does
     * nothing; the menu sets the initial visibility when it is created.
     */
    private void refreshOptionsMenu() {
        if (menuItemSave == null) {
            return;
        }
        if (conversationName.getText().length() > 0) {
            menuItemSave.setVisible(true);
        } else {
            menuItemSave.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached in v. A reused view is detached from its old parent, because
        // Android won't add a view that already has one.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_create_group, container, false);
        } else {
            retained = true;
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }

        UI.getColorOverlay(getContext(), R.drawable.icon_group_chat, LO.getLo("navbarColor"));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        conversationName = (EditText) view.findViewById(R.id.conversation_name);
        Localization.setHint(conversationName, "inbox_placeholder_groupchat_name", R.string.type_message);

        conversationName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-evaluates whether Save is visible.
                refreshOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Context context = getContext();
        if (context != null) {
            refreshParticipants(context);
        }
    }

    /**
     * Kept so the text watcher can toggle it; null until the options menu is created.
     */
    private MenuItem menuItemSave;
    private final static int SAVE = 1;

    /**
     * Save shows only while the name is non-empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menuItemSave = menu.add(0, SAVE, 0, Localization.getStringByName(getContext(), "inbox_action_save"));
        menuItemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // If the menu is built while conversationName is still null, Save starts hidden.
        menuItemSave.setVisible(conversationName != null && conversationName.getText().length() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SAVE) {
            String eventid = Event.getInstance().getId();
            Context context = getContext();
            if (context != null) {
                // Comma-joins the participant ids, appends the current registrant's id, and wraps
                // the result in brackets. For example, participants 3 and 7 with own id 12 give
                // "[3,7,12]", and no participants give "[12]".
                String registrants = "";
                for (int i : participantsIds) {
                    if (registrants.equals("")) {
                        registrants += i;
                    } else {
                        registrants += "," + i;
                    }
                }
                TCObject registrant = UserModule.getRegistrant(context);
                registrants += (registrants.equals("") ? "" : ",") + registrant.get("id");
                registrants = "[" + registrants + "]";

                // Each request gets a new random UUID as its channel id, and the loading dialog is
                // shown while the request runs.
                RequestBuilder request = new RequestBuilder(context, "conversation/add")
                        .addParameter("name", conversationName.getText().toString())
                        .addParameter("registrants", registrants)
                        .addParameter("pubnubchannelid", UUID.randomUUID().toString())
                        .setProgessDialog(loading)
                        .setCallback(new RequestBuilder.RequestCallback() {
                            @Override
                            protected void receivedJsonObject(JSONObject data) throws JSONException {
                                super.receivedJsonObject(data);
                                // Only a reply with an id closes the screen, handing the new id
                                // back as "conversationid" with RESULT_OK; otherwise the fragment
                                // stays open.
                                if (data.has("id")) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.putExtra("conversationid", data.getString("id"));
                                        setResult(Activity.RESULT_OK, intent);
                                        Navigation.finish(CreateGroupChatFragment.this);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                request.execute();
            }
        }

        // Reached for every item, including right after the save request is started.
        return super.onOptionsItemSelected(item);
    }

    private void refreshParticipants(Context context) {
        if (context != null) {
            String eventid = Event.getInstance().getId();
            TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("full_name", null, "imageurl");
            String currentRegistrantId = UserModule.getRegistrant(context).get("id", "");
            String participantsIn = "";
            // Participant ids are quoted and comma-joined for the IN clause; for example, 3 and 7
            // give '3','7'.
            for (int i : participantsIds) {
                if (participantsIn.equals("")) {
                    participantsIn += "'" + i + "'";
                } else {
                    participantsIn += ",'" + i + "'";
                }
            }
            // Selects registrants of the current event from that id list that have a first name or
            // a name. It builds full_name with missing parts as empty text, then sorts the current
            // registrant first and the rest by full name.
            List<Object> list = TCDBHelper.getTCListFromDb(
                    "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name " +
                            "FROM registrant " +
                            "WHERE registrant.id IN (" + participantsIn + ") " +
                            "AND (registrant.firstname != '' OR registrant.name != '') " +
                            "AND registrant.eventid = '" + eventid + "' " +
                            "ORDER BY registrant.id = '" + currentRegistrantId + "' DESC, full_name",
                    helper, false);

            TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(context, list);
            adapter.setLayout(R.layout.cell_tcobject_compact);
            setListAdapter(adapter);

            // The separator label gets the number of listed rows appended; for example, three rows
            // add " (3)". Registrants filtered out by the query are not counted, so this can be
            // fewer than the ids passed.
            Separator separator = (Separator) v.findViewById(R.id.participants_separator);
            if (separator != null) {
                String text = Localization.getStringByName(context, "inbox_label_invitees");
                text += " (" + list.size() + ")";
                separator.setText(text);
            }
        }
    }
}
