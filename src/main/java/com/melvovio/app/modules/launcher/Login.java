/*
 * Builds the form from layout_user_module, styled with LO colours and Localization texts. OK
 * starts a LoginTask that sends the credentials through UserModule off the main thread, syncs
 * notifications and reduces the outcome to 0 (accepted), 1 (rejected) or 3 (reply not valid JSON).
 * On 0, loggedIn either answers 415 to the caller or starts Splash in a new task. Any other result
 * shows an alert and leaves the form open.
 */
package com.melvovio.app.modules.launcher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.Splash;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.json.JSONException;

/**
 * Login screen, asked by the server (Splash, an event load) or by a screen that needs a user.
 * Extras: homebutton (may go back), isPincode (one pincode field, sent as the password), restart
 * (answer 415 so the caller restarts), eventid, deleteAllEventData (the user has no access to that
 * event: its local data is removed; it stays listed). Without restart or eventid a login starts the app again.
 */
public class Login extends TCActivity implements View.OnClickListener {
	private EditText etLogin, etPassword;
	/**
	 * In pincode mode the login field is hidden and an empty login is sent.
	 */
	private boolean pincode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = getLayoutInflater().inflate(R.layout.layout_user_module, null);
		v.setBackgroundColor(LO.getLo("backgroundColor"));
		setContentView(v);
		pincode = getIntent().getBooleanExtra("isPincode", false);

		// The data is deleted as soon as the screen opens, before any login attempt. Rows with
		// that eventid are removed from every table in VersionHelper.tables. String.valueOf turns
		// a missing eventid into the text "null".
		if (getIntent().getBooleanExtra("deleteAllEventData", false)) {
			String eventid = getIntent().getStringExtra("eventid");
			for (String table : VersionHelper.tables.keySet())
				DB.getDatabase().delete(table, "eventid = ?", new String[]{String.valueOf(eventid)});
		}

		View title = v.findViewById(R.id.title);
		title.setBackgroundDrawable(LO.getLoDrawable(this, "navbar"));
		TextView titleTxt = (TextView) title.findViewById(R.id.textview_header_title);
		titleTxt.setText(Localization.getStringByName(this, "login_action_login", R.string.login).toUpperCase());
		titleTxt.setTextColor(LO.getLo("navigationColor"));

		etLogin = (EditText) v.findViewById(R.id.login);
		etPassword = (EditText) v.findViewById(R.id.password);
		Localization.setHint(etLogin, "login_placeholder_login", R.string.login);
		Localization.setHint(etPassword, pincode ? "login_placeholder_pincode" : "login_placeholder_password", R.string.password);
		// The pincode hint was already chosen above; only the visibility of the login field
		// changes here.
		if (pincode) etLogin.setVisibility(View.GONE);

		Button ok = (Button) v.findViewById(R.id.ok);
		ok.setText(Localization.getStringByName(this, "login_action_login", R.string.login).toUpperCase());
		Button register = (Button) v.findViewById(R.id.register);
		// Both buttons get the same colours and the same click handler, which tells them apart by
		// id.
		for (Button b : new Button[]{ok, register}) {
			b.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
			b.setTextColor(LO.getLo("textcolorButtons"));
			b.setOnClickListener(this);
		}
		// The layout may not contain a cancel view, hence the null check. It is visible only when
		// the homebutton extra is set.
		View cancel = v.findViewById(R.id.cancel);
		if (cancel != null) {
			cancel.setVisibility(getIntent().getBooleanExtra("homebutton", false) ? View.VISIBLE : View.GONE);
			cancel.setOnClickListener(this);
		}
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", false));
	}

	@Override
	public void onClick(View v) {
		// OK and register are matched by id; any other view, which is cancel, closes the screen.
		if (v.getId() == R.id.ok) {
			new LoginTask().execute(pincode ? "" : etLogin.getText().toString(), etPassword.getText().toString());
		} else if (v.getId() == R.id.register) {
			Navigation.open(this, new Intent(), Navigation.REGISTER, Localization.getStringByName(this, "login_action_register", R.string.register));
		} else {
			finish();
		}
	}

	private void loggedIn() {
		// 415 is the code BaseLauncher.onActivityResult treats as "restart". It only reaches a
		// caller that started this screen for a result.
		if (getIntent().getBooleanExtra("restart", false) || getIntent().hasExtra("eventid")) {
			setResult(415);
		} else {
			// App-level login: sync the app again with the user's credentials.
			Intent i = new Intent(this, Splash.class);
			// NEW_TASK together with CLEAR_TASK removes the whole back stack, so Splash is left as
			// the only activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
		finish();
	}

	private class LoginTask extends AsyncTask<String, Void, Integer> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The loading text falls back to a string resource of the paging list library.
			dialog = ProgressDialog.show(Login.this, null, Localization.getStringByName(Login.this, "general_alert_message_loading", com.paging.listview.R.string.loading));
		}

		@Override
		protected Integer doInBackground(String... p) {
			String response = UserModule.getLoginResponse(Login.this, p[0], p[1]);
			int result;
			try {
				// A parsed reply gives 0 or 1 as handleResponse accepts it. A JSONException gives
				// 3, which onPostExecute reports as a connection problem.
				result = UserModule.handleResponse(Login.this, response) ? 0 : 1;
			} catch (JSONException e) {
				result = 3;
			}
			// Runs whatever the result, still on the worker thread.
			NotificationsFragment.sync(Login.this);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Checked because dismissing a dialog that is no longer showing is avoided.
			if (dialog.isShowing()) dialog.dismiss();
			if (result == 0) {
				loggedIn();
			} else {
				// 3 shows the internet message; 1 shows the incorrect-credentials message.
				new AlertDialog.Builder(Login.this).setPositiveButton(android.R.string.ok, null)
						.setMessage(result == 3 ? Localization.getStringByName(Login.this, "Login failed, please check your internet connection", R.string.login_failed_internet)
								: Localization.getStringByName(Login.this, "login_alert_message_incorrect_credentials", R.string.login_failed))
						.show();
			}
		}
	}
}
