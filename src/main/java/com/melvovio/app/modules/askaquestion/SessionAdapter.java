/*
 * Shows session rows in a recycler view, supports text search over them and routes a tapped
 * session to a question screen. Filtering builds a matching subset and resetList puts a new
 * adapter built on it into the recycler view captured in onAttachedToRecyclerView. The adapter the
 * caller kept keeps the full list, so each search starts from all sessions. A tap reads the
 * signed-in registrant's first role and the event's question settings to choose between the
 * question list and the add-question screen.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.ViewHolder> {
    private static final String TAG = "SessionAdapter";
    private List<TCObject> mTcObjectSessionList;
    /**
     * The source list for filtering; resetList makes a new adapter whose shown list and copy are
     * both the subset.
     */
    private List<TCObject> mTcObjectListCopy;
    private FragmentActivity mFragmentActivity;
    private TCObject mTcObjectSetting;
    /**
     * Set only once the adapter is attached, so resetList and filter must not be called before
     * attachment.
     */
    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Reset the session list when user enter value in search box.
     */
    public void resetList(List<TCObject> tcObjectSessionList) {
        mRecyclerView .setAdapter(null);
        // The replacement adapter gets its own onAttachedToRecyclerView call, so it can in turn
        // filter and reset.
        SessionAdapter mSessionAdapter = new SessionAdapter(tcObjectSessionList, mFragmentActivity, mTcObjectSetting);
        mRecyclerView.setAdapter(mSessionAdapter);
    }

    /**
     * When user enter text inside search view, this method performs search.
     */
    public void filter(String text) {
        if (text.isEmpty()) {
            resetList(mTcObjectListCopy);
        } else {
            text = text.toLowerCase();
            List<TCObject> tcObjects = new ArrayList<>();
            // Matches a case-insensitive substring of name, location or speaker names; for example
            // "hall" matches a session whose location is "Main Hall". The contains check keeps any
            // object out of the result twice.
            for (TCObject item : mTcObjectListCopy) {
                if ((item.get("name") != null && item.get("name").toLowerCase().contains(text)) ||
                        (item.get("location") != null && item.get("location").toLowerCase().contains(text)) ||
                        (item.get("speakernames") != null && item.get("speakernames").toLowerCase().contains(text))) {
                    if (!tcObjects.contains(item))
                        tcObjects.add(item);
                }
            }
            resetList(tcObjects);
        }
    }

    /**
     * Creates the adapter for the given sessions and question settings.
     */
    public SessionAdapter(List<TCObject> tcObjectList, FragmentActivity fragmentActivity,
                          TCObject tcObjectSetting) {
        // Both fields point at the caller's list object, so the fragment's clear and add calls
        // show up here directly.
        mTcObjectSessionList = tcObjectList;
        mTcObjectListCopy = tcObjectList;
        mFragmentActivity = fragmentActivity;
        mTcObjectSetting = tcObjectSetting;
    }

    /**
     * Create view holder which allows to bind data on UI.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.session_list_ask_a_question_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Log.d(TAG, "Session position " + position + " clicked ");
        // Holders are recycled, so every field is cleared and the location view is made visible
        // again before the new row's values are set.
        viewHolder.textViewSessionLocation.setVisibility(View.VISIBLE);
        viewHolder.textViewDate.setText("");
        viewHolder.textViewStartTime.setText("");
        viewHolder.textViewEndTime.setText("");
        viewHolder.textViewSessionName.setText("");
        viewHolder.textViewSessionSpeakerNames.setText("");
        if (mTcObjectSessionList.get(position).get("startdate") != null) {
            // Html.fromHtml turns markup and entities into plain text before display, so for
            // example "&amp;" shows as "&".
            viewHolder.textViewDate.setText(Converter.unicodeToString(Html.fromHtml(mTcObjectSessionList.get(position)
                    .get("startdate")).toString()));
        }
        if (mTcObjectSessionList.get(position).get("starttime") != null) {
            viewHolder.textViewStartTime.setText(Converter.unicodeToString(Html.fromHtml(mTcObjectSessionList.get(position)
                    .get("starttime")).toString()));
        }
        if (mTcObjectSessionList.get(position).get("endtime") != null) {
            viewHolder.textViewEndTime.setText(Converter.unicodeToString(Html.fromHtml(mTcObjectSessionList.get(position)
                    .get("endtime")).toString()));
        }
        if (mTcObjectSessionList.get(position).get("name")!= null) {
            viewHolder.textViewSessionName.setText(Converter.unicodeToString(Html.fromHtml(mTcObjectSessionList.get(position)
                    .get("name")).toString()));
        }
        if (mTcObjectSessionList.get(position).get("location") != null) {
            viewHolder.textViewSessionLocation.setText(Converter.unicodeToString(Html.fromHtml(mTcObjectSessionList.get(position)
                    .get("location")).toString()));
        } else {
            // Only the location collapses when missing; the other fields are left as empty text.
            viewHolder.textViewSessionLocation.setVisibility(View.GONE);
        }
        if (mTcObjectSessionList.get(position).get("speakernames") != null) {
            viewHolder.textViewSessionSpeakerNames.setText(Converter.unicodeToString(Html.fromHtml(mTcObjectSessionList.get(position)
                    .get("speakernames")).toString()));
        }
    }

    @Override
    public int getItemCount() {
        return mTcObjectSessionList.size();
    }

    /**
     * This is view hold class which contains all UI views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewDate;
        private TextView textViewStartTime;
        private TextView textViewEndTime;
        private TextView textViewSessionName;
        private TextView textViewSessionLocation;
        private TextView textViewSessionSpeakerNames;
        private View viewLine;

        public ViewHolder(View v) {
            super(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Session position " + getAdapterPosition() + " clicked.");
                    // A holder being removed or laid out can report NO_POSITION, and then the tap
                    // is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TCObject tcObjectSession = mTcObjectSessionList.get(getAdapterPosition());
                    String mRoleRegistrant = "";
                    mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
                    // Looks up the registrant row for the signed-in user and uses it directly, so
                    // such a row is expected to exist.
                    TCObject registrantObject = DB.getFirstObject("registrant", "id",
                            UserModule.getRegistrant(mFragmentActivity).get("id"));

                    String values = registrantObject.get("reg_roles");
                    // Attendee is the default role. Otherwise the first comma-separated entry is
                    // used, so "speaker,attendee" gives "speaker".
                    if (values == null) {
                        mRoleRegistrant = Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE;
                    } else {
                        String[] roles = values.split(",");
                        if (roles != null) {
                            mRoleRegistrant = roles[0];
                        }
                    }

                    // With no settings or no displayquestions value, a tap does nothing. An
                    // attendee goes to the question list when the value is "1" and to the
                    // add-question screen otherwise, and any other role always goes to the
                    // question list. Each intent carries session id, event id and name, and the
                    // session name is the screen title.
                    if (mTcObjectSetting != null) {
                        if (mTcObjectSetting.has("displayquestions")) {
                            if (mRoleRegistrant.equalsIgnoreCase(Constants.AskAQuestionLabel.REGISTRANT_ROLE_ATTENDEE)) {
                                if (mTcObjectSetting.get("displayquestions").
                                        equalsIgnoreCase("1")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("sessionid", tcObjectSession.get("id"));
                                    intent.putExtra("eventid", tcObjectSession.get("eventid"));
                                    intent.putExtra("sessionname", tcObjectSession.get("name"));
                                    Navigation.open(mFragmentActivity, intent, Navigation.QUESTION_LIST, tcObjectSession.get("name"));

                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("sessionid", tcObjectSession.get("id"));
                                    intent.putExtra("eventid", tcObjectSession.get("eventid"));
                                    intent.putExtra("sessionname", tcObjectSession.get("name"));
                                    Navigation.open(mFragmentActivity, intent, Navigation.ADD_A_QUESTION, tcObjectSession.get("name"));
                                }


                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("sessionid", tcObjectSession.get("id"));
                                intent.putExtra("eventid", tcObjectSession.get("eventid"));
                                intent.putExtra("sessionname", tcObjectSession.get("name"));
                                Navigation.open(mFragmentActivity, intent, Navigation.QUESTION_LIST, tcObjectSession.get("name"));
                            }
                        }
                    }
                }
            });

            textViewDate = (TextView) v.findViewById(R.id.tv_session_date);
            textViewStartTime = (TextView) v.findViewById(R.id.tv_session_start_time);
            textViewEndTime = (TextView) v.findViewById(R.id.tv_session_end_time);
            textViewSessionName = (TextView) v.findViewById(R.id.tv_session_title);
            textViewSessionLocation = (TextView) v.findViewById(R.id.tv_session_location);
            textViewSessionSpeakerNames = (TextView) v.findViewById(R.id.tv_session_speakers);
            viewLine = v.findViewById(R.id.line);
            // Separator colour, fonts and text colours are set once per holder when it is created,
            // not on every bind.
            viewLine.setBackgroundColor(LO.getLo("cellSeparator"));
            UI.setFont(textViewDate);
            UI.setFont(textViewStartTime);
            UI.setFont(textViewEndTime);
            UI.setFont(textViewSessionName);
            UI.setFont(textViewSessionLocation);
            UI.setFont(textViewSessionSpeakerNames);
            UI.setTextColor(R.id.tv_session_date, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_session_start_time, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_session_end_time, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_session_title, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_session_location, LO.getLo("textcolor"), v);
            UI.setTextColor(R.id.tv_session_speakers, LO.getLo("textcolor"), v);
            v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

}
