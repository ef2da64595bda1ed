/*
 * Shows one attendee's details, read-only: the record with the given id from the "attendees"
 * table, laid out as a header and a column of tappable action cells. onCreateView resolves the id
 * from the arguments, or from saved state if the arguments lack it, and loads the record into tco.
 * It derives launcherid from the record's eventid and builds every cell, and each click handler
 * reads tco again when it fires. The menu handler opens a note editor or a share chooser.
 * onActivityResult uses tco and launcherid to hand a module link back to the hosting activity.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LinkedObjects;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.westpac2017600000078.R;

public class AttendeeReadOnlyDetailFragment extends BaseFragment {
    /**
     * Current attendee record; it is reloaded in onCreateOptionsMenu, so handlers that run later
     * read whatever that reload returned.
     */
    TCObject tco;
    private String id;
    /**
     * Menu item ids matched in onOptionsItemSelected; the values only need to match the ids the
     * menu items carry.
     */
    private final int NOTES = 5333;
    private final int SHARE = 5346;
    /**
     * Launcher id for the attendees module of this attendee's event, filled in onCreateView and
     * used to build the link in onActivityResult.
     */
    private String launcherid;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreateView can recover the id when the arguments carry none.
        outState.putString("id", id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        // The argument id takes priority; saved state is consulted only when this is null.
        id = getArguments().getString("id");

        if (id != null) {
            // tco stays null if neither the arguments nor the saved state supply an id, and the
            // code below dereferences it unconditionally.
            tco = DB.getFirstObject("attendees", "id", id);
        }
        if (savedInstanceState != null) {
            if (id == null) {
                id = savedInstanceState.getString("id");
                tco = DB.getFirstObject("attendees", "id", id);
            }
        }

		/* advertisement */
        AdHelper.showAds(this, AdHelper.buildPath("14", "detail", id));

        RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.image);
        TextView tv = (TextView) v.findViewById(R.id.name);
        final TextView sub = (TextView) v.findViewById(R.id.sub);

        // Needs tco.get("eventid"), so it must run after the record is loaded.
        launcherid = ModuleUtil.getIdByModuleType(ModuleUtil.TABLE_ATTENDEES, tco.get("eventid"));

        if (tco.has("imageurl")) {
            FastImageLoader fastImageLoader = new FastImageLoader(getActivity());
            fastImageLoader.DisplayImage(tco.get("imageurl"), iv);
        } else {
            // With no image the image view is hidden and a text badge of initials is shown in its
            // place.
            iv.setVisibility(View.GONE);

            TextView initial = (TextView) v.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            // Joins first name and surname, trims, and splits on runs of spaces; for example
            // "anna" and "de vries" give ["anna","de","vries"], so the badge reads "AD". If both
            // are empty, split yields [""], so the badge is empty.
            String[] split = (tco.get("firstname") + " " + tco.get("name")).trim().split(" +");
            initial.setText(((split[0].length() > 0 ? split[0].substring(0, 1) : "") + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
        }
        tv.setText(tco.get("firstname") + " " + tco.get("name"));

        // Function and company are joined with a comma: "CEO" and "Acme" give "CEO, Acme". An
        // empty function gives " Acme", with a leading space.
        String subTxt = tco.get("function", "");
        if (tco.has("company"))
            subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
        sub.setText(subTxt);

        if (tco.has("description")) {
            UI.addCell(v, tco.get("description"));
        }

        // The email cell is added without a has("email") check, unlike the optional cells below.
        Cell c = UI.addCell(v, tco.get("email"),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Actions.doMail(getActivity(),
                                tco.get("email"));
                    }
                },
                UI.getColorOverlay(getActivity(),R.drawable.icon_email,LO.getLo("actionImageOverlayColor")));
        c.setBackgroundDrawable(UI.getBackground());

        // tel

        if (tco.has("phonenr")) {
            // Tapping passes this fragment to Actions.doCall along with the number.
            c = UI.addCell(v, tco.get("phonenr"),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Actions.doCall(getActivity(),
                                    tco.get("phonenr"), AttendeeReadOnlyDetailFragment.this);
                        }
                    },
                    UI.getColorOverlay(getActivity(),R.drawable.icon_tel,LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("linkedin")) {
            // The label is a localized string looked up by name, with R.string.linkedinprofile
            // supplied as the fallback resource.
            c = UI.addCell(v, Localization.getStringByName(getActivity(),"attendee_action_show_linkedin",R.string.linkedinprofile),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
                                    tco.get("linkedin"));
                        }
                    },
                    UI.getColorOverlay(getActivity(),R.drawable.icon_linkedin,LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }
        if (tco.has("twitter")) {
            c = UI.addCell(v, "Twitter",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
                                    tco.get("twitter"));
                        }
                    },
                    UI.getColorOverlay(getActivity(),R.drawable.sestwit,LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("facebook")) {
            c = UI.addCell(v, "Facebook",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
                                    tco.get("facebook"));
                        }
                    },
                    UI.getColorOverlay(getActivity(),R.drawable.sesfb,LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("country")) {
            // The country cell gets a null listener, so it is display-only.
            UI.addCell(v, tco.get("country"), null,
                    UI.getColorOverlay(getActivity(),R.drawable.icon_flag,LO.getLo("actionImageOverlayColor")));
        }

        // Offered when either a phone number or an email exists. Email and address fall back to ""
        // when absent, while the phone value is passed with no default.
        if (tco.has("phonenr") || tco.has("email")) {
            c = UI.addCell(v, Localization.getStringByName(getActivity(),"attendee_action_add_to_contacts",R.string.add_to_contacts),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Actions.addToContacts(getActivity(),
                                    tco.get("firstname") + " " + tco.get("name"),
                                    tco.get("phonenr"),
                                    tco.get("email", ""), tco.get("address", ""));
                        }
                    },
                    UI.getColorOverlay(getActivity(),R.drawable.icon_contact,LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("address")) {
            c = UI.addCell(v, tco.get("address"),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Actions.doNavigate(getActivity(),
                                    tco.get("address"));
                        }
                    },
                    UI.getColorOverlay(getActivity(),R.drawable.icon_navigate_white,LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        // Runs after all the cells have been added, so metadata and linked objects are appended
        // below them.
        UI.AddMetaData(this, "attendees", id, v);

        LinkedObjects.add(this, v, "attendees", tco.get("id"));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the fragment's onCreateOptionsMenu and onOptionsItemSelected callbacks to
        // be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads only the argument id and reloads tco, replacing the object loaded in onCreateView.
        id = getArguments().getString("id");
        tco = DB.getFirstObject("attendees", "id", id);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics call is made only when the record carries a logging path, and it is tagged
        // with the record's eventid.
        if (tco.has("loggingpath")) {
            TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        switch (i.getItemId()) {
            // Opens the note editor for this attendee, keyed by type "attendees", its id and its
            // eventid.
            case NOTES:
                Intent intent = new Intent();
                intent.putExtra("type", "attendees");
                intent.putExtra("typeid", tco.get("id"));
                intent.putExtra("eventid", tco.get("eventid"));
                Navigation.open(getActivity(), intent, Navigation.NOTES_ADD, "");
                break;
            case SHARE:
                share();
                break;
        }
        // Always falls through to the superclass, even after handling one of the ids above.
        return super.onOptionsItemSelected(i);
    }

    public void share() {
        // The shared text is just the full name, with the app name as the subject.
        String link = tco.get("firstname") + " " + tco.get("name");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 415 arriving with no data is handled: an intent is built with the
        // eventid and a "/launcherId:…/detailId:…" path, the same code is passed to the activity's
        // result, and the activity is finished. Other results go straight to the superclass.
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", tco.get("eventid"));
            data.putExtra("linktomodule", "/launcherId:" + launcherid + "/detailId:" + id);
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
