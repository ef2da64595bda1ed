/*
 * Builds a points leaderboard from the local userscore table and shows it as a list with gold,
 * silver and bronze markers on the first three rows. setupList turns each nonzero score row into a
 * TCListObject with a display name, a points label and a resized avatar URL, and wraps the items
 * in LeaderboardAdapter. The list is built when the activity is first created and rebuilt from the
 * database when a request reports success. Tapping a row opens that attendee's detail screen if
 * the attendee exists locally. A caller-supplied progress dialog covers the loading and is
 * dismissed by either path.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardFragment extends BaseListFragment implements ActivityFeedRequest.ActivityFeedListener {

    /**
     * Set when onCreateView reuses the inflated view, so onActivityCreated skips the rebuild.
     */
    private boolean retained;
    private View v;
    private List<TCObject> userscores;
    /**
     * The adapter's backing list; getView reads from this field by position.
     */
    private List<Object> listitems;
    private String eventid;
    private ProgressDialog loading;

    public static LeaderboardFragment newInstance(String event_id, ProgressDialog pd) {
        LeaderboardFragment fr = new LeaderboardFragment();
        fr.eventid = event_id;
        fr.loading = pd;

        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog is shown on every activity creation. On first creation the list is built at
        // once from the database and the dialog is dismissed. On a retained view it stays up until
        // onSucces or onFail dismisses it.
        if (loading != null) loading.show();

        if (!retained) {
            setupList();
            if (loading != null && loading.isShowing()) loading.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onSucces() {
        // On a successful request the list is rebuilt from the local database.
        setupList();

        if (loading != null && loading.isShowing()) loading.dismiss();
    }

    @Override
    public void onFail() {
        // On failure only the dialog is dismissed, and the list keeps its earlier contents.
        if (loading != null && loading.isShowing()) loading.dismiss();
    }

    private void setupList() {
        // Gives one row per attendee, ordered by score. The +0 makes SQLite compare scores as
        // numbers, so "10" ranks above "9", where text order would put "9" first.
        userscores = DB.getQueryFromDb("SELECT DISTINCT * FROM userscore GROUP BY attendeeid ORDER BY score +0 DESC");

        listitems = new ArrayList<>();

        for (TCObject score : userscores) {
            // Skips rows whose score is "0" or missing, because the default is "0".
            if (score.get("score", "0").equals("0")) continue;

            String name = "";

            // A missing firstname, or the literal text "null", falls back to username. Otherwise
            // the row shows firstname, a space and name.
            if (score.get("firstname", "null").equals("null")) {
                name = score.get("username", "");
            } else {
                name = score.get("firstname") + " " + score.get("name");
            }

            // Each item holds the attendee id, the display name, the score plus a localized points
            // suffix, a null slot and a 100x100 resized image URL. A score of "42" shows as "42"
            // followed by that suffix.
            listitems.add(new TCListObject(score.get("attendeeid"), name, score.get("score") + Localization.getStringByName(getActivity(), "general_label_points_short", R.string.pts), null,
                    UrlUtil.resizeEtouchesUrl(score.get("imageurl", ""), 100, 100)));
        }
        Activity activity = getActivity();

        // onSucces can arrive after the fragment has left its activity, and without an activity no
        // adapter is set.
        if (activity != null) {
            setListAdapter(new LeaderboardAdapter(activity, listitems));
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TCListObject tlo = ((TCListObject) l.getItemAtPosition(position));
        // Opens the detail screen only when the row has an id and that id matches a local
        // attendees record, so missing attendees do nothing.
        if (tlo.getId() != null && DB.getFirstObject("attendees", "id", tlo.getId()).has("id")) {
            Intent intent = new Intent();
            intent.putExtra("id", tlo.getId());
            Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
        }
    }

    /**
     * Renders leaderboard rows from the fragment's listitems field, and loads avatars through one
     * FastImageLoader shared by all rows.
     */
    private class LeaderboardAdapter extends ArrayAdapter<Object> {

        private FastImageLoader fil;

        public LeaderboardAdapter(Context context, List<Object> objects) {
            super(context, 0, objects);
            this.fil = new FastImageLoader(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.cell_leaderboard, parent, false);

            UI.setFont((ViewGroup) view);

            UI.setTextColor(R.id.text, LO.getLo("textcolor"), view);
            UI.setTextColor(R.id.sub1, LO.getLo("textcolor"), view);

            TextView initial = (TextView) view.findViewById(R.id.initial);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView text = (TextView) view.findViewById(R.id.text);
            TextView sub1 = (TextView) view.findViewById(R.id.sub1);
            ImageView leaderboardicon = (ImageView) view.findViewById(R.id.leaderboardicon);

            TCListObject tlo = ((TCListObject) listitems.get(position));

            // With an empty image string the row shows the name's initial in place of the avatar.
            if (tlo.getImg().equals("")) {
                initial.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);

                initial.setText(Converter.getInitial(tlo.getText()));
            } else {
                initial.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);

                // The icon's layout-parameter size is passed to the loader so the image is loaded
                // at the size it is displayed.
                int height = icon.getLayoutParams().height;
                int width = icon.getLayoutParams().width;

                fil.DisplayImage(tlo.getImg(), icon, height, width);
            }

            text.setText(tlo.getText());
            sub1.setText(tlo.getSub1());

            // The list is in descending score order, so positions 0 to 2 get the gold, silver and
            // bronze markers and every later row gets the neutral one.
            switch (position) {
                case 0:
                    leaderboardicon.setImageResource(R.drawable.leaderboard_gold);
                    break;
                case 1:
                    leaderboardicon.setImageResource(R.drawable.leaderboard_silver);
                    break;
                case 2:
                    leaderboardicon.setImageResource(R.drawable.leaderboard_bronze);
                    break;
                default:
                    leaderboardicon.setImageResource(R.drawable.leaderboard_neutral);
                    break;
            }

            return view;
        }

    }
}
