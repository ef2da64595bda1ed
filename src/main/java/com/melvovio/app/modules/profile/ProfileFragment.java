/*
 * Builds and refreshes a profile screen for the current event's registrant. The screen has a
 * header with name, job title, company and either a photo or initials, followed by rows of cells:
 * personal info, scan-code barcode, metadata, interests, status, travel details, badge actions,
 * settings, privacy, a push switch, and login or logout. setup() draws everything from the local
 * database and the per-event "myprofilesettings" record. It runs when the view is created, on
 * every resume, and again after updateRegistrantData has fetched "profile/get" in the background
 * and written the result to the database. The push switch shows a blocking progress dialog and
 * sends an enable or disable request whose shared listener closes that dialog. Logout checks the
 * sync queue first and asks for confirmation while content is still unsynced.
 */
package com.melvovio.app.modules.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.telratix.usersettings.badgecontacts.DownloadBadgeContactsFragment;
import com.melvovio.app.modules.telratix.usersettings.badgesync.BadgeSyncFragment;
import com.melvovio.app.modules.telratix.usersettings.interests.InterestsFragment;
import com.melvovio.app.modules.telratix.usersettings.status.StatusFragment;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.modules.profile.util.ProfileRequest.ProfileRequestListener;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.BarcodeEncoder;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.GenericCell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements the check-change callback itself, but setup() attaches its own anonymous listener to
 * the push switch, and that listener also sends an analytics event.
 */
public class ProfileFragment extends BaseFragment implements OnCheckedChangeListener {

    /**
     * Reloaded on every setup() run; the privacy and push click handlers read its "id" when they
     * fire, so they see the latest loaded record.
     */
    private TCObject registrant;
    /**
     * Filled from the arguments in setup() and read later by onActivityResult, so setup() must
     * have run before a login result comes back.
     */
    private String eventid;
    /**
     * Holds the most recent progress dialog; each toggle replaces it, and the shared listener
     * dismisses whichever one is current when the request finishes.
     */
    private ProgressDialog dialog;

    /**
     * Set only when the user confirms the "not all content synced" alert; it is never cleared
     * here, so every later logout() from this fragment skips the queue check.
     */
    private boolean continueLogout;

    /**
     * Shared by both push toggle paths. Completion dismisses the loading dialog, an error also
     * tells the user; the stored preference is written separately.
     */
    private ProfileRequestListener listener = new ProfileRequestListener() {

        @Override
        public void onError() {
            // The isShowing check keeps a dialog that is already gone from being dismissed a
            // second time.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v is not declared in this class and comes from BaseFragment. It is inflated only once;
        // when it is reused, it must be detached from its old parent first, because Android throws
        // if a view that already has a parent is added again.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_profile_new, container, false);
        } else {
            // Marks that the view was reused rather than freshly inflated.
            retained = true;
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup() also runs from onResume and after the background fetch, so it clears every
        // container before filling it to avoid duplicate rows.
        setup();
    }

    /**
     * Fetches fresh profile data on a background thread and stores it. On success the stored
     * record changes; on any other response the database is left as it was. onPostExecute then
     * runs setup() on the main thread so the screen redraws from the database.
     */
    private void updateRegistrantData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The fragment may be detached by the time the task runs. In that case no request
                // is sent, but onPostExecute still calls setup(), which does its own context
                // check.
                Context c = getContext();
                if (c != null) {
                    TCObject registrant = UserModule.getRegistrant(c);
                    List<NameValuePair> getParams = new ArrayList<>();
                    // The request is keyed by the stored registrant id and the current event id.
                    getParams.add(new BasicNameValuePair("registrantid", registrant.get("id")));
                    getParams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                    String response = Internet.request("profile/get", getParams, c);
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only a "200" status makes the "data" object get written to the
                        // registrant table.
                        if (json.getString("status").equals("200")) {
                            Parser.registrantJSONToDb(json.getJSONObject("data"));
                        } else {
                            // If the response has no "error" key, getString throws, and the catch
                            // below logs that exception just like a parse failure.
                            json.getString("error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setup();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without an event id nothing can be drawn, so the host activity is closed instead.
        if (Event.getInstance().getId() == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // Starts the refresh, then draws immediately from cached data; setup() runs a second
            // time when the fetch returns.
            updateRegistrantData();

            // getArguments() must be non-null here; a missing "launcherid" is tracked as null.
            MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
            setup();
        }
    }

    public void setup() {
        eventid = getArguments().getString("eventid");

        Context context = getContext();
        // Read before the context check; each flag below is read with a default ("0" for all but
        // none hidden), so a record without a key uses that default.
        TCObject myProfileSettings = DB.getFirstObject("myprofilesettings", "eventid", eventid);

        if (context != null) {

            DB.getListFromDb("registrant");
            registrant = UserModule.getRegistrant(context);

            // With no id there is nothing to show in the header; the personal-info, interests and
            // status rows below are skipped for the same reason.
            if (!registrant.has("id")) {
                v.findViewById(R.id.header_container).setVisibility(View.GONE);
            } else {
                ((TextView) v.findViewById(R.id.name)).setText(registrant.get("firstname", "") + " " + registrant.get("name", ""));

                if (registrant.has("function")) {
                    ((TextView) v.findViewById(R.id.title)).setText(registrant.get("function"));
                } else {
                    v.findViewById(R.id.title).setVisibility(View.GONE);
                }
                if (registrant.has("company")) {
                    ((TextView) v.findViewById(R.id.company)).setText(registrant.get("company"));
                } else {
                    v.findViewById(R.id.company).setVisibility(View.GONE);
                }

                RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
                TextView initial = (TextView) v.findViewById(R.id.initial);
                // When there is a photo, the rounded image replaces the initials view; when there
                // is none, the initials view is shown instead.
                if (registrant.has("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    image.setBorderWidth(4);
                    image.setColor(Color.WHITE);
                    initial.setVisibility(View.GONE);
                    new FastImageLoader(getActivity()).DisplayImage(registrant.get("imageurl"), image);
                } else {
                    image.setVisibility(View.GONE);
                    initial.setVisibility(View.VISIBLE);
                    // Initials are the first letters of the first two words, split on runs of
                    // spaces. Examples: name only "van  Dijk" gives "VD"; first name only "anna"
                    // gives "A"; both set, "Mary Ann" and "Lee" become "Mary Ann Lee", which gives
                    // "MA". When both are empty, the combined string trims to "", split[0] is
                    // empty, and the initial text is left unchanged.
                    if (registrant.get("firstname", "").length() == 0 && registrant.get("name", "").length() > 0) {
                        String[] split = registrant.get("name", "").trim().split(" +");
                        if (split.length > 0 && split[0].length() > 0)
                            initial.setText((split[0].substring(0, 1) + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
                    } else if (registrant.get("name", "").length() == 0 && registrant.get("firstname", "").length() > 0) {
                        String[] split = registrant.get("firstname", "").trim().split(" +");
                        if (split.length > 0 && split[0].length() > 0)
                            initial.setText((split[0].substring(0, 1) + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
                    } else {
                        String[] split = (registrant.get("firstname", "") + " " + registrant.get("name", "")).trim().split(" +");
                        if (split.length > 0 && split[0].length() > 0)
                            initial.setText((split[0].substring(0, 1) + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
                    }
                }
            }

            // The metadata container is taken before removeAllViews so this reference survives the
            // clear. It is then put back after the personal-info and barcode cells, which keeps
            // the order stable across repeated setup() runs.
            LinearLayout container = (LinearLayout) v.findViewById(R.id.container_1);
            LinearLayout metadataContainer = (LinearLayout) container.findViewById(R.id.container);
            container.removeAllViews();

            if (registrant.has("id")) {
                Cell cell = new Cell(context, Localization.getStringByName(context, "profile_label_personal_info"), true);
                cell.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Navigation.open(getActivity(), intent, Navigation.PROFILE_EDIT, getArguments().getString("title"));
                    }
                });

                container.addView(cell);
            }

            // The barcode appears only when the setting is exactly "1" and the registrant has a
            // scan code.
            if (myProfileSettings.get("showbarcode", "0").equals("1") && registrant.has("scancode")) {
                View barcodeview = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container, false);
                ((TextView) barcodeview.findViewById(R.id.text)).setText(registrant.get("scancode"));

                // The barcode is drawn as wide as the display and 84 dp tall, converted to pixels
                // for this screen.
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

                ImageView barcode = (ImageView) barcodeview.findViewById(R.id.barcode);

                try {
                    // If encoding fails, the exception is logged and the cell is still added with
                    // the code text but no image.
                    barcode.setImageBitmap(BarcodeEncoder.encodeAsBitmap(registrant.get("scancode"), BarcodeFormat.CODE_128, width, Converter.convertDpToPixel(84, getActivity())));
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                container.addView(barcodeview);
            }

            metadataContainer.removeAllViews();
            container.addView(metadataContainer);

            // Metadata rows for this registrant are added through the shared UI helper; this runs
            // whether or not an id exists.
            UI.AddMetaData2017(this, "registrantmetavalue", "registrantid", registrant.get("id"), container);


            if (registrant.has("id")) {
                // A "0" or missing flag means the row is shown. Interest names are joined with ",
                // ", so "Design" and "AI" give "Design, AI"; an empty list leaves the hint empty.
                if (myProfileSettings.get("hideattendeesinterests", "0").equals("0")) {
                    List<TCObject> interestList = DB.getListFromDb("interests", "isdeleted = '0' AND registrantid", registrant.get("id"));
                    String interests = "";
                    for (TCObject interest : interestList) {
                        if (!interests.equals("")) {
                            interests += ", ";
                        }
                        interests += interest.get("name", "");
                    }

                    container.addView(
                            new GenericCell(context, R.layout.cell_info_data_hint)
                                    .setTextView(R.id.text, Localization.getStringByName(context, "profile_label_interests"))
                                    .setTextView(R.id.hint, interests)
                                    .onClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View arg0) {
                                            // When module type "100" is present, the newer
                                            // user-settings screen opens instead of the classic
                                            // interests page; the status row below makes the same
                                            // choice.
                                            if (ModuleUtil.hasModuleTypeId("100")) {
                                                navigateToInterestsEditPage();
                                                return;
                                            }
                                            Intent intent = new Intent();
                                            Navigation.open(getActivity(), intent, Navigation.PROFILE_INTERESTS, Localization.getStringByName(context, "interests_title_interests"));
                                        }
                                    }));
                }

                if (myProfileSettings.get("hideattendeestatus", "0").equals("0")) {
                    // Takes the first non-deleted mood of the registrant; its name becomes the
                    // hint, or "" when absent.
                    TCObject mood = DB.getFirstObject("mood", "isdeleted = '0' AND registrantid", registrant.get("id"));

                    container.addView(
                            new GenericCell(context, R.layout.cell_info_data_hint)
                                    .setTextView(R.id.text, Localization.getStringByName(context, "profile_label_status"))
                                    .setTextView(R.id.hint, mood.get("name", ""))
                                    .onClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View arg0) {
                                            if (ModuleUtil.hasModuleTypeId("100")) {
                                                navigateToStatusEditPage();
                                                return;
                                            }
                                            Intent intent = new Intent();
                                            Navigation.open(getActivity(), intent, Navigation.PROFILE_MOOD, Localization.getStringByName(context, "status_title_status"));
                                        }
                                    }));
                }
            }

            // The travel container is shown only when the flag is "1", and it is hidden again on
            // later runs if the flag changes.
            if (myProfileSettings.get("traveldetailsenabled", "0").equals("1")) {
                v.findViewById(R.id.container_2).setVisibility(View.VISIBLE);

                LinearLayout container1 = (LinearLayout) v.findViewById(R.id.container_2);
                container1.removeAllViews();

                Cell cell = new Cell(context, Localization.getStringByName(context, "profile_action_traveldetails"), UI.getColorOverlay(getActivity(), R.drawable.icon_travel, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Navigation.open(getActivity(), intent, Navigation.TRAVEL_DETAILS, Localization.getStringByName(context, "traveldetails_title_traveldetails"));
                    }
                });

                container1.addView(cell);
            } else {
                v.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // Both badge cells depend on module type "100"; without it the whole container is
            // hidden.
            if (ModuleUtil.hasModuleTypeId("100")) {
                LinearLayout container1 = (LinearLayout) v.findViewById(R.id.container_3);
                container1.removeAllViews();

                Cell cell = new Cell(context, Localization.getStringByName(context, "profile_label_sync_badge"), UI.getColorOverlay(getActivity(), R.drawable.icon_badge, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        navigateToBadgeSyncPage();
                    }
                });
                container1.addView(cell);

                cell = new Cell(context, Localization.getStringByName(context, "profile_label_load_contacts"), UI.getColorOverlay(getActivity(), R.drawable.icon_download, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        navigateToDownloadBadgeContactsPage();
                    }
                });
                container1.addView(cell);
            } else {
                v.findViewById(R.id.container_3).setVisibility(View.GONE);
            }

            // The push-switch row is looked up before the clear so it can be put back. The
            // settings cell is then inserted at index 0 so it stays above the switch. If no switch
            // row is found, only the settings cell remains.
            LinearLayout container1 = (LinearLayout) v.findViewById(R.id.container_4);
            View switchView = container1.findViewById(R.id.switchViewParent);
            container1.removeAllViews();

            if (switchView != null) {
                container1.addView(switchView);
            }

            Cell cell = new Cell(context, Localization.getStringByName(context, "profile_action_settings"), UI.getColorOverlay(getActivity(), R.drawable.icon_settings, LO.getLo("actionImageOverlayColor")));
            cell.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("from_my_profile", true);
                    Navigation.open(getActivity(), intent, Navigation.SETTINGS, Localization.getStringByName(context, "settings_title_page", R.string.settings));
                }
            });
            container1.addView(cell, 0);

            LinearLayout container2 = (LinearLayout) v.findViewById(R.id.container_5);
            container2.removeAllViews();
            cell = new Cell(context, Localization.getStringByName(context, "profile_action_privacy"), UI.getColorOverlay(getActivity(), R.drawable.icon_privacy, LO.getLo("actionImageOverlayColor")));
            cell.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The privacy URL is read from the app record at click time rather than during
                    // setup(), so the latest stored value is used.
                    String url = DB.getFirstObject("app").get("privacyurl");

                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    Navigation.open(getActivity(), intent, Navigation.WEBVIEW, null);

                    MixpanelHandler.INSTANCE.trackAction("privacy", "registrant", registrant.get("id"), url);
                }
            });
            container2.addView(cell);

            // The stored choice defaults to true, so the switch starts on when the user has never
            // toggled it.
            boolean pushesEnabled = isPushEnabled();

            SwitchCompat switchview = (SwitchCompat) v.findViewById(R.id.switchview);
            // This runs before the new listener is attached; any change event it triggers goes to
            // a listener left from an earlier setup() run, if there is one.
            switchview.setChecked(pushesEnabled);
            ((TextView) v.findViewById(R.id.push)).setText(Localization.getStringByName(context, "profile_action_allow_push"));
            switchview.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The dialog cannot be cancelled, so the screen stays blocked until the shared
                    // listener reports completion or an error.
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
                    dialog.setCancelable(false);
                    dialog.show();

                    if (isChecked) {
                        ProfileRequest.enablePush(listener, getActivity());
                    } else {
                        ProfileRequest.disablePush(listener, getActivity());
                    }

                    // The preference is written right away without waiting for the request, so it
                    // reflects the switch position even if the request fails.
                    setPushEnabled(isChecked);

                    // The new state is tracked as the string "true" or "false".
                    MixpanelHandler.INSTANCE.trackAction("pushpermission", "registrant", registrant.get("id"), String.valueOf(isChecked));
                }
            });

            LinearLayout container3 = (LinearLayout) v.findViewById(R.id.container_6);
            container3.removeAllViews();

            // A logged-in user gets a logout cell. Anyone else gets a login cell that reuses the
            // logout icon and opens Login for a result, which onActivityResult handles.
            if (UserModule.isLoggedIn(getActivity())) {
                cell = new Cell(context, Localization.getStringByName(context, "profile_action_logout"), UI.getColorOverlay(getActivity(), R.drawable.icon_logout, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
            } else {
                cell = new Cell(context, Localization.getStringByName(context, "profile_action_login"), UI.getColorOverlay(getActivity(), R.drawable.icon_logout, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Login.class);
                        intent.putExtra("homebutton", true);
                        intent.putExtra("restart", true);
                        // Request code 0 is ignored by onActivityResult; only the result code is
                        // checked.
                        startActivityForResult(intent, 0);
                    }
                });
            }

            container3.addView(cell);
        }

        // Runs even when the context was null and nothing above was rebuilt.
        setAppearance();
    }

    /**
     * Colors the header and its three text views from the layout colors. getView() is null once
     * the fragment's view is gone, for example when the background fetch finishes after the user
     * has left.
     */
    private void setAppearance() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
            ((TextView) v.findViewById(R.id.name)).setTextColor(LO.getLo("titleFontColor"));
            ((TextView) v.findViewById(R.id.title)).setTextColor(LO.getLo("titleFontColor"));
            ((TextView) v.findViewById(R.id.company)).setTextColor(LO.getLo("titleFontColor"));
        }
    }

    /**
     * Continues straight away when the user has already confirmed or the pending network queue is
     * clear; otherwise it shows a confirmation alert whose logout button sets the flag and calls
     * back into this method.
     */
    private void logout() {
        if (continueLogout || NetworkChangeReceiver.isQueueClear(getActivity())) {
            // With permission "loginenabled", the session and the database are cleared before the
            // app restarts. A BaseLauncher host restarts itself; any other host is finished with
            // result 415.
            if (UserModule.getPermissions(getActivity()).equals("loginenabled")) {
                UserModule.logout(getActivity());
                DB.logout();

                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).restart(null);
                } else {
                    getActivity().setResult(415);
                    getActivity().finish();
                }
            } else {
                // For other permissions nothing is cleared here. A BaseLauncher host handles the
                // logout itself; any other host is finished with result 245.
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).logout();
                } else {
                    getActivity().setResult(245);
                    getActivity().finish();
                }
            }
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getStringByName(getActivity(), "profile_alert_message_not_all_content_synced", R.string.not_all_content_has_been_synced))
                    .setPositiveButton(Localization.getStringByName(getActivity(), "profile_action_logout", R.string.logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            continueLogout = true;
                            logout();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A 415 result without data is turned into one carrying the event id and a module link.
        // For example, launcherid "12" gives "/launcherId:12". It is passed up to the host, which
        // is then finished. Any other result only reaches the super call.
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", eventid);
            data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));

            getActivity().setResult(415, data);
            getActivity().finish();
        }

        // When the 415 case applies, super receives the newly built intent instead of null.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Performs the same steps as the switch listener built in setup(), but without the analytics
     * call.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        if (isChecked) {
            ProfileRequest.enablePush(listener, getActivity());
        } else {
            ProfileRequest.disablePush(listener, getActivity());
        }

        setPushEnabled(isChecked);
    }

    private boolean isPushEnabled() {
        // The preference file is named by the class's toString(), i.e. "class " plus the fully
        // qualified name, so renaming or moving this class starts a new file and the stored choice
        // falls back to true.
        return getActivity().getSharedPreferences(ProfileFragment.class.toString(), Service.MODE_PRIVATE).getBoolean("push", true);
    }

    private void setPushEnabled(boolean isEnabled) {
        // commit() writes synchronously on the calling thread; its boolean result is not checked.
        getActivity().getSharedPreferences(ProfileFragment.class.toString(), Service.MODE_PRIVATE).edit().putBoolean("push", isEnabled).commit();
    }

    /**
     * These four helpers are the module type "100" targets: each opens a user-settings screen
     * built from that fragment's calling intent, with a title from app resources rather than the
     * localization table.
     */
    private void navigateToStatusEditPage() {
        Navigation.open(
                getActivity(),
                StatusFragment.Companion.getCallingIntent(),
                Navigation.TELRATIX_USER_SETTINGS_STATUS,
                getString(R.string.page_title_user_settings_status)
        );
    }

    private void navigateToInterestsEditPage() {
        Navigation.open(
                getActivity(),
                InterestsFragment.Companion.getCallingIntent(),
                Navigation.TELRATIX_USER_SETTINGS_INTERESTS,
                getString(R.string.page_title_user_settings_interests)
        );
    }

    private void navigateToBadgeSyncPage() {
        Navigation.open(
                getActivity(),
                BadgeSyncFragment.Companion.getCallingIntent(),
                Navigation.TELRATIX_USER_SETTINGS_BADGE_SYNC,
                getString(R.string.page_title_user_settings_badge_sync)
        );
    }

    private void navigateToDownloadBadgeContactsPage() {
        Navigation.open(
                getActivity(),
                DownloadBadgeContactsFragment.Companion.getCallingIntent(),
                Navigation.TELRATIX_USER_SETTINGS_DOWNLOAD_BADGE_CONTACTS,
                getString(R.string.page_title_user_settings_download_badge_contacts)
        );
    }
}
