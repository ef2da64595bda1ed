/*
 * Shows one registrant's profile, opened with an "id" argument and loaded off the main thread
 * through LeaderBoardController.getRegistrantDetails. The fragment is retained across
 * configuration changes, so the load starts once in onCreate. Its result is kept in
 * registrantDetails and detailsLoaded. setData either fills the current view or waits for
 * onViewCreated to apply it to a new one. The task holds the fragment weakly and hands its result
 * over both on completion and on cancellation. A result without "id" closes the screen when
 * online; offline it shows a connection dialog that then closes the screen.
 */
package com.melvovio.app.modules.leaderboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

import java.lang.ref.WeakReference;

public class LeaderBoardDetailFragment extends BaseFragment {

    private LoadRegistrantDetailsTask loadRegistrantDetailsTask;

    /**
     * Last value given to setData, possibly null.
     */
    private TCObject registrantDetails;

    /**
     * Set even when the result was null, so onViewCreated can tell "loaded, nothing found" from
     * "not loaded yet".
     */
    private boolean detailsLoaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields and the running task across rotation, so
        // onCreate does not run again and the request is not repeated.
        setRetainInstance(true);
        String id = getArguments().getString("id");
        // Without an id there is nothing to load, so the hosting activity is finished at once.
        if (StringUtil.isNullOREmpty(id)) {
            getActivity().finish();
        } else {
            // Any earlier task is cancelled before a new one starts, so only one result reaches
            // setData.
            if (loadRegistrantDetailsTask != null) {
                loadRegistrantDetailsTask.cancel(true);
                loadRegistrantDetailsTask = null;
            }
            loadRegistrantDetailsTask = new LoadRegistrantDetailsTask(LeaderBoardDetailFragment.this);
            loadRegistrantDetailsTask.execute(id);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_user_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view recreated after the result arrived gets the result here. Before that, the task's
        // callback fills the view directly.
        if (detailsLoaded) {
            setData(registrantDetails);
        }
    }

    private static class LoadRegistrantDetailsTask extends AsyncTask<String, Void, TCObject> {

        /**
         * A weak reference lets the fragment be collected while the request is running. Callbacks
         * then do nothing once it is gone.
         */
        private WeakReference<LeaderBoardDetailFragment> reference;

        private LoadRegistrantDetailsTask(final LeaderBoardDetailFragment activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        protected TCObject doInBackground(final String... params) {
            // Uses the application context so the request holds no reference to the activity.
            // Returns null when the fragment has already been collected or detached.
            final LeaderBoardDetailFragment fragment = reference.get();
            final android.content.Context context = fragment == null ? null : fragment.getContext();
            return context == null ? null : new LeaderBoardController().getRegistrantDetails(context.getApplicationContext(), params[0]);
        }

        @Override
        protected void onCancelled(TCObject tcObject) {
            super.onCancelled(tcObject);
            // A cancelled task still passes whatever result it has to setData. Without an "id"
            // that leads to closing the screen or showing the dialog, as for an empty result.
            if (reference.get() != null) {
                reference.get().setData(tcObject);
            }
        }

        @Override
        protected void onPostExecute(final TCObject tcObject) {
            super.onPostExecute(tcObject);
            if (reference.get() != null) {
                reference.get().setData(tcObject);
            }
        }
    }

    /**
     * Without a view the result is only kept, and applied once a view is created. A row
     * without "id" counts as no data.
     */
    private void setData(final TCObject data) {
        registrantDetails = data;
        detailsLoaded = true;
        if (getView() != null) {
            if (data != null && data.has("id")) {
                // One text colour from LO is applied to the initials, name and detail views.
                final int textColor = LO.getLo("textcolor");
                getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.view_details).setVisibility(View.VISIBLE);
                final String firstName = data.get("firstname");
                final String lastName = data.get("name");
                // With an imageurl key the picture is loaded. Otherwise the picture view is hidden
                // and up to two upper-cased initials are shown; for example firstname "anna" and
                // name "berg" give "AB".
                if (data.has("imageurl")) {
                    RoundedImageView profilePic = (RoundedImageView) getView().findViewById(R.id.iv_profile_picture);
                    (new FastImageLoader(getActivity())).DisplayImage(data.vars.get("imageurl"), profilePic);
                } else {
                    getView().findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                    final TextView initial = (TextView) getView().findViewById(R.id.tv_initial);
                    initial.setVisibility(View.VISIBLE);
                    initial.setTextColor(textColor);
                    final StringBuilder initials = new StringBuilder();
                    if (!StringUtil.isNullOREmpty(firstName)) {
                        initials.append(Character.toUpperCase(firstName.charAt(0)));
                    }
                    if (!StringUtil.isNullOREmpty(lastName)) {
                        initials.append(Character.toUpperCase(lastName.charAt(0)));
                    }
                    initial.setText(initials);
                }
                final TextView nameTV = (TextView) getView().findViewById(R.id.tv_name);
                nameTV.setTextColor(textColor);
                // When only the first name is present, a trailing space remains after it.
                final StringBuilder name = new StringBuilder();
                if (!StringUtil.isNullOREmpty(firstName)) {
                    name.append(firstName);
                    name.append(" ");
                }
                if (!StringUtil.isNullOREmpty(lastName)) {
                    name.append(lastName);
                }
                nameTV.setText(name);
                final TextView detail = (TextView) getView().findViewById(R.id.tv_detail);
                detail.setTextColor(textColor);
                final StringBuilder details = new StringBuilder();
                // function and company are joined by ", " only when both exist; for example
                // "Manager" and "Sales" give "Manager, Sales".
                if (!StringUtil.isNullOREmpty(data.get("function"))) {
                    details.append(data.get("function"));
                }
                if (!StringUtil.isNullOREmpty(data.get("company"))) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(data.get("company"));
                }
                detail.setText(details.toString());
                // The email cell is clickable and opens mail through Actions.doMail. The country
                // cell below has no click handler.
                if (data.has("email")) {
                    final Cell c = UI.addCell(getView(), data.get("email"), new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Actions.doMail(getActivity(), data.get("email"));
                        }
                    }, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
                    c.setBackgroundDrawable(UI.getBackground());
                }
                if (data.has("country")) {
                    UI.addCell(getView(), data.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor")));
                }
                UI.setFont((ViewGroup) getView());
            } else {
                Log.i("TC: Leaderboard", "No data found");
                // Online, the screen simply closes. Offline, a dialog first asks the user to check
                // the connection.
                if (Check.isConnectedToInternet(getContext())) {
                    finish();
                } else {
                    showErrorDialog();
                }
            }
        }
    }

    private void finish() {
        // getActivity() is null once the fragment is detached, so closing is skipped then.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection"));
        alert.setPositiveButton(Localization.getStringByName(getActivity(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                LeaderBoardDetailFragment.this.finish();
            }
        });
        // Both the OK button and dismissing the dialog close the screen.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                LeaderBoardDetailFragment.this.finish();
            }
        });
        alert.show();
    }
}
