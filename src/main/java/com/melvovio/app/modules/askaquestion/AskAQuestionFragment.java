/*
 * Shows the question entry screen for one event, either sending the user straight to one speaker's
 * question list or offering a sessions tab and a speakers tab filled from the local database.
 * onCreate reads the event id and question settings, and onCreateView builds the session SQL
 * before prepareViews checks which tabs have data, hides an empty tab and calls setDataToViews.
 * setDataToViews restyles both tabs and then either embeds a speaker list fragment in the frame or
 * loads sessions into the recycler view through SessionAdapter. mSpeakerSelected holds the active
 * tab; tab clicks flip it and rerun setDataToViews, and the menu search filters the adapter only
 * in session mode.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.speakers.SpeakerListFragment;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AskAQuestionFragment extends BaseFragment implements View.OnClickListener {

    private FrameLayout mFrameLayout;
    private String mEventId;
    private RecyclerView mRecyclerView;
    private TextView mTvSession;
    private TextView mTvSpeaker;
    private SessionAdapter mSessionAdapter;
    /**
     * Cleared and refilled on each session load, then handed by reference to the new
     * SessionAdapter, so the adapter and this fragment share one list object.
     */
    private List<TCObject> tcObjectSessionList = new ArrayList<>();
    /**
     * Event-level question settings that SessionAdapter reads to decide which screen a session tap
     * opens.
     */
    private TCObject tcObjectQuestionSetting;
    private String mSessionQuery;
    /**
     * True while the speaker tab is active. It starts false, so the session tab shows first unless
     * prepareViews finds no sessions.
     */
    private boolean mSpeakerSelected;
    private MenuItem searchItem;
    private TextView mTextViewContentNotAvailable;
    private LinearLayout mLinearLayoutTabs;
    private View line;
    private String mSpeakerId;
    private String mSpeakerName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Assumes the fragment was created with an arguments bundle; a null bundle would fail
        // here.
        mEventId = arguments.getString("eventid");

        tcObjectQuestionSetting = DB.getFirstObject("questionsettings", "eventid", mEventId);
        //Opened for a speaker: go straight to that speaker's question list.
        if (arguments.containsKey("speakerid") && arguments.getString("speakerid") != null) {
            mSpeakerId = arguments.getString("speakerid");
            mSpeakerName = arguments.getString("speakername");

            Intent intent = new Intent();
            intent.putExtra("speakerid", mSpeakerId);
            intent.putExtra("eventid", mEventId);
            intent.putExtra("speakername", mSpeakerName);
            Navigation.open(getActivity(), intent, Navigation.QUESTION_LIST, mSpeakerName, Navigation.OpenType.Activity, false);

            // Finishing the host activity means leaving the question list does not return to this
            // screen; onCreate still runs to the end after this call.
            getActivity().finish();

        }
        // Without this flag onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search item is built only in session mode. If the menu was first created in speaker
        // mode, searchItem is still null and the hide below is skipped.
        if (!mSpeakerSelected) {
            inflater.inflate(R.menu.menu_search, menu);

            searchItem = menu.findItem(R.id.search);
            //Changing the color of the search icon.
            searchItem.setIcon(UI.getColorOverlay(searchItem.getIcon(), LO.getLo("navigationColor")));
            // COLLAPSE_ACTION_VIEW keeps the search field folded into its icon until tapped.
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchItem.setVisible(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                /**
                 * When Search is triggered this method is triggered
                 */
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // mSessionAdapter stays null until a session load returns at least one row, so
                    // a query entered before then is ignored.
                    if (mSessionAdapter != null) {
                        mSessionAdapter.filter(query);
                    }
                    return true;
                }

                /**
                 * Whenever there is change in search text this method is triggered.
                 */
                @Override
                public boolean onQueryTextChange(String newText) {

                    // Filters on every keystroke; clearing the field passes an empty string, which
                    // restores the full list.
                    if (mSessionAdapter != null) {
                        mSessionAdapter.filter(newText);
                    }
                    return true;
                }
            });
        } else {
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_a_question,null,false);
        initializeViews(view);

        // Selects the event's sessions that allow Q&A, adds each session's speaker names sorted
        // and joined by ", " as speakernames, and orders by start date (case-insensitive), then
        // start time, then name. checkSessionExist and setDataToViews both run it.
        mSessionQuery = "SELECT  sessions.name,sessions.id, sessions.location,sessions.starttime, sessions.endtime,sessions.startdate,sessions.eventid,\n" +
                " (SELECT GROUP_CONCAT(name, ', ') \n" +
                "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                " WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakernames FROM sessions \n" +
                " Where sessions.eventid=? and sessions.allowQandA = 1" + "  ORDER BY\n" +
                " sessions.startdate COLLATE NOCASE,sessions.starttime,name\n ";

        // Must run after the query string is set, because prepareViews calls checkSessionExist,
        // which uses mSessionQuery.
        prepareViews();
        return view;
    }

    private void initializeViews(View view) {
        mTvSession = (TextView) view.findViewById(R.id.tv_session_label);
        mTvSpeaker = (TextView) view.findViewById(R.id.tv_speaker_label);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_sessions_speaker);
        mFrameLayout = (FrameLayout) view.findViewById(R.id.frame_layout_session_list);
        mLinearLayoutTabs = (LinearLayout) view.findViewById(R.id.linear_layout_tabs_ask_question);
        line = view.findViewById(R.id.line);
        //Adding layout manager to recycler view.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        //Adding decoration to recycler view.
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(mRecyclerView.getContext(), linearLayoutManager.getOrientation());
        GradientDrawable gd = new GradientDrawable();
        // DividerItemDecoration draws a vertical list divider at the drawable's intrinsic height,
        // so this 2×2 size gives a 2-pixel separator line.
        gd.setSize(2, 2);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(LO.getLo("cellSeparator"));

        dividerItemDecoration.setDrawable(gd);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mTvSession.setOnClickListener(this);
        mTvSpeaker.setOnClickListener(this);
        view.findViewById(R.id.line).setBackgroundColor(LO.getLo("cellSeparator"));

        mTextViewContentNotAvailable = (TextView) view.findViewById(R.id.tv_content_not_available);
        UI.setFont(mTextViewContentNotAvailable);
        UI.setTextColor(R.id.tv_content_not_available, LO.getLo("textcolor"), view);
    }

    private void prepareViews() {
        // The launcher rows whose moduletypeid is "10" and "40" supply the captions for the
        // session tab and the speaker tab.
        TCObject launcherSessions = DB.getFirstObject("launchers",
                "moduletypeid", "10");
        String sessionLabel = launcherSessions.get("title");
        mTvSession.setText(sessionLabel);

        TCObject launcherSpeakers = DB.getFirstObject("launchers",
                "moduletypeid", "40");
        String speakerLabel = launcherSpeakers.get("title");
        mTvSpeaker.setText(speakerLabel);
        // Four cases: with neither speakers nor sessions only the message shows; with only
        // speakers the session tab is hidden and speaker mode is chosen; with only sessions the
        // speaker tab is hidden; with both, both tabs show and sessions come first.
        if (!checkSpeakerExist() && !checkSessionExist()) {
            mLinearLayoutTabs.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mTextViewContentNotAvailable.setVisibility(View.VISIBLE);
            mTextViewContentNotAvailable.setText(Localization.getStringByName(getActivity(),
                            Constants.AskAQuestionLabel.LABEL_CONTENT_NOT_UNAVAILABLE));

        } else {
            if (!checkSessionExist()) {
                if (checkSpeakerExist()) {
                    mSpeakerSelected = true;
                    mTvSession.setVisibility(View.GONE);
                    mTvSpeaker.setBackgroundResource(R.drawable.tab_background);
                    // Weight 1.0 lets the one remaining tab take the whole row.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    mTvSpeaker.setLayoutParams(param);
                }
            } else {
                if (!checkSpeakerExist()) {
                    mSpeakerSelected = false;
                    mTvSpeaker.setVisibility(View.GONE);
                    mTvSession.setBackgroundResource(R.drawable.tab_background);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    mTvSession.setLayoutParams(param);
                }
            }
            if (checkSpeakerExist() || checkSessionExist()) {
                setDataToViews();
            }
        }
    }

    private void setDataToViews() {
        Drawable backgroundLeft= mTvSession.getBackground();
        Drawable backgroundRight= mTvSpeaker.getBackground();
        // The casts require both tab backgrounds to be GradientDrawable shapes, including
        // tab_background set for the single-tab case.
        GradientDrawable drawableLeft = (GradientDrawable) backgroundLeft;
        GradientDrawable drawableRight = (GradientDrawable) backgroundRight;
        // The active tab is filled with this highlight colour and uses the button text colour. The
        // other tab gets a white fill and highlight-coloured text, and both keep a 2-pixel border
        // in the highlight colour.
        int color= LO.getLo("topTabBackgroundcolorHigh");
        drawableLeft.setStroke(2,color );
        drawableRight.setStroke(2, color);
        Bundle bundle = new Bundle();
        bundle.putString("eventid", mEventId);
        // Passed with the event id to the embedded speaker list.
        bundle.putBoolean("coming_from_askAQuestion", true);
        if (mSpeakerSelected) {
            mFrameLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            drawableRight.setColor(color);
            mTvSpeaker.setTextColor(LO.getLo("textcolorButtons") );
            mTvSession.setTextColor(color );
            drawableLeft.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            SpeakerListFragment speakerListFragment = new SpeakerListFragment();
            speakerListFragment.setAsChildFragment();
            speakerListFragment.setArguments(bundle);
            FragmentTransaction fragmentManager;
            // Uses the activity's fragment manager, so the transaction and its back-stack entry
            // belong to the activity, not to this fragment.
            fragmentManager = getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_layout_session_list, speakerListFragment);

            // The back-stack entry is what lets the later popBackStack() in session mode remove
            // this speaker list. It is only needed when the session tab is shown.
            if (mTvSession.getVisibility() == View.VISIBLE) {
                fragmentManager.addToBackStack(null);
            }
            fragmentManager.commit();
            // Search filters sessions only, so it is hidden while speakers are shown.
            if (searchItem != null) {
                searchItem.setVisible(false);
            }

        } else {
            mFrameLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            drawableLeft.setColor(color );
            mTvSession.setTextColor(LO.getLo("textcolorButtons") );
            mTvSpeaker.setTextColor(color );
            drawableRight.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            // Pops the activity's top back-stack entry, the speaker list added earlier; with an
            // empty back stack this does nothing.
            getActivity().getSupportFragmentManager().popBackStack();
            if (searchItem != null) {
                searchItem.setVisible(true);
            }
            // The query runs again each time the session tab is shown, so the list follows the
            // current database contents.
            Cursor sessionCursor = DB.getDatabase().rawQuery(mSessionQuery, eventArgs());
            tcObjectSessionList.clear();

            // The first moveToNext moves to the first row, and the do/while then handles it and
            // every later row. When no rows come back, no new adapter is created.
            if ((sessionCursor != null) && sessionCursor.moveToNext()) {
                do {
                    TCObject tcObject = new TCObject(sessionCursor);
                    String startDate = tcObject.get("startdate");
                    if (startDate != null) {
                        startDate = formatDate(startDate);
                        // The formatted value replaces the raw one in the object, so the adapter
                        // shows it as is; search matches name, location and speakers, not dates.
                        tcObject.vars.put("startdate", startDate);
                    }
                    String startTime = tcObject.get("starttime");
                    String endTime = tcObject.get("endtime");
                    if (startTime != null) {
                        startTime = formatTime(startTime);
                        tcObject.vars.put("starttime", startTime);
                    }
                    if (endTime != null) {
                        endTime = formatTime(endTime);
                        tcObject.vars.put("endtime", endTime);
                    }
                    tcObjectSessionList.add(tcObject);
                } while (sessionCursor.moveToNext());
                // Each load builds a new adapter, and the fragment keeps this one for search. Its
                // filter therefore always starts from the full list, even after a filtered adapter
                // has been swapped into the view.
                mSessionAdapter = new SessionAdapter(tcObjectSessionList, getActivity(), tcObjectQuestionSetting);
                mRecyclerView.setAdapter(mSessionAdapter);
                sessionCursor.close();
            }

        }
    }

    /**
     * Takes hour and minutes split on "h" and turns them into 12-hour text; the minutes are copied
     * unchanged. For example, "14h30" gives 2:30 PM, "12h05" gives 12:05 PM, "24h00" gives 0:00 AM
     * and "09h15" gives 9:15 AM. A non-numeric hour throws NumberFormatException.
     */
    private String formatTime(String startTime) {
        int hwrTime;
        String newTime = "";
        String[] splitStartTime = startTime.split("h");
        hwrTime = Integer.parseInt(splitStartTime[0]);
        if (hwrTime >= 12 && hwrTime != 24) {
            hwrTime = hwrTime - 12;
            if (hwrTime == 0) {
                hwrTime = 12;
            }
            newTime = hwrTime + ":" + splitStartTime[1] + " " + "PM";
        } else {
            if (hwrTime == 24) {
                hwrTime = 0;
            }
            newTime = hwrTime + ":" + splitStartTime[1] + " " + "AM";
        }
        return newTime;
    }

    /**
     * Turns "yyyy-MM-dd" into day and short month, for example "2017-03-09" gives "09 Mar"; the
     * month name follows the default locale.
     */
    private String formatDate(String date) {
        Date newDate=null;
        SimpleDateFormat spf=new SimpleDateFormat("yyyy-MM-dd");
        try {
            newDate = spf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        spf= new SimpleDateFormat("dd MMM");
        date = spf.format(newDate);
        return date;
    }

    // Bind arguments for the event id; left unbound (NULL) when no event id is set.
    private String[] eventArgs() {
        return mEventId != null ? new String[]{mEventId} : null;
    }

    /**
     * True when the event has at least one speaker row; only the first row is read and the cursor
     * is closed.
     */
    private boolean checkSpeakerExist() {
        boolean result = false;
        String speakerQuery = "SELECT  * FROM speakers where eventid=?";

        Cursor speakersCursor = DB.getDatabase().rawQuery(speakerQuery, eventArgs());
        if (speakersCursor != null) {
            if (speakersCursor.moveToNext()) {
                result= true;
            }
            speakersCursor.close();
        }
        return  result;
    }

    private boolean checkSessionExist() {
        boolean result = false;
        // Uses the same Q&A-filtered query as the list, so sessions that don't allow questions
        // don't count toward showing the session tab.
        Cursor sessionCursor = DB.getDatabase().rawQuery(mSessionQuery, eventArgs());
        if (sessionCursor != null) {
            if (sessionCursor.moveToNext()) {
                result = true;
            }
            sessionCursor.close();
        }
        return  result;
    }

    @Override
    public void onClick(View v) {
        // A tap on the tab that is already active does nothing, so the query and the fragment
        // transaction don't run again.
        switch (v.getId()) {
            case R.id.tv_session_label:
                if (mSpeakerSelected) {
                    mSpeakerSelected = false;
                    setDataToViews();
                }
                break;

            case R.id.tv_speaker_label:
                if (!mSpeakerSelected) {
                    mSpeakerSelected = true;
                    setDataToViews();
                }
                break;
        }
    }
}
