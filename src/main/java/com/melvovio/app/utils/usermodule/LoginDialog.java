/*
 * Shows a themed login form as a dialog and signs the user in before opening one launcher entry.
 * Pressing OK runs LoginTask, which reads the fields on the UI thread, calls UserModule off the
 * main thread and reduces the outcome to a result code. onPostExecute then either opens the entry
 * given by launcherid and closes the dialog, or shows an alert. The register button opens the
 * registration screen through the caller fragment's activity and closes the dialog. The same
 * launcherid is used for the access check and for the entry opened on success.
 */
package com.melvovio.app.utils.usermodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import org.json.JSONException;

public class LoginDialog extends Dialog implements View.OnClickListener{

	EditText etLogin, etPassword;
	Button btnOk, btnRegister;
	String launcherid;
	String title;
	Context context;
	Fragment caller;

	/**
	 * The context must be an Activity, because onCreate casts it to reach the window manager.
	 */
	public LoginDialog(Context context, Fragment caller,  String launcherid, String title) {
		super(context, R.style.transparentDialogTheme);
		this.launcherid = launcherid;
		this.title = title;
		this.context = context;
		this.caller = caller;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = getLayoutInflater().inflate(R.layout.layout_user_module, null);
		v.setBackgroundColor(LO.getLo("backgroundColor"));

		View title = v.findViewById(R.id.title);
		TextView titleTxt = (TextView) title.findViewById(R.id.textview_header_title);
		etLogin= (EditText) v.findViewById(R.id.login);
		etPassword= (EditText) v.findViewById(R.id.password);
		btnOk= (Button) v.findViewById(R.id.ok);
		btnRegister= (Button) v.findViewById(R.id.register);

		title.setBackgroundDrawable(LO.getLoDrawable(getContext(), "navbar"));
		title.setVisibility(View.VISIBLE);

		titleTxt.setText(Localization.getStringByName(context, "login_action_login", R.string.login).toUpperCase());
		titleTxt.setTextColor(LO.getLo("navigationColor"));

		Localization.setHint((EditText)v.findViewById(R.id.login), "login_placeholder_login", R.string.login);
		Localization.setHint((EditText)v.findViewById(R.id.password), "login_placeholder_password", R.string.password);

		btnOk.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		btnOk.setTextColor(LO.getLo("textcolorButtons"));
		btnOk.setOnClickListener(this);
		btnOk.setText(Localization.getStringByName(context, "login_action_login", R.string.login).toUpperCase());
		
		btnRegister.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		btnRegister.setTextColor(LO.getLo("textcolorButtons"));
		btnRegister.setOnClickListener(this);

		// Integer division runs first, so the remainder is dropped. On a 1082-pixel-wide display,
		// 1082/5 is 216, giving 648 on tablets and 1080 on phones.
		int w = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth()/ 5 * (App.tablet? 3: 5);
		// Tablets size the height to the content, while phones take the full display height and so
		// cover the screen.
		int h = (App.tablet ? ViewGroup.LayoutParams.WRAP_CONTENT :  ((Activity)context).getWindowManager().getDefaultDisplay().getHeight());

		setContentView(v, new ViewGroup.LayoutParams(w,h));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ok){
			new LoginTask().execute();
		}else if(v.getId() == R.id.register){
			Navigation.open(caller.getActivity(), new Intent(), Navigation.REGISTER, Localization.getStringByName(context, "login_action_register", R.string.register));
			dismiss();
		}
	}

	public class LoginTask extends AsyncTask<Void, Void, Integer>{
		String login;
		String password;
		boolean stayloggedin;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The credentials are copied here because views may only be read on the UI thread, and
			// doInBackground runs on a worker thread.
			login = etLogin.getText().toString();
			password =  etPassword.getText().toString();

			dialog = new ProgressDialog(context);
			dialog.setMessage(Localization.getStringByName(context, "general_alert_message_loading", com.paging.listview.R.string.loading));
			// Cancelling the progress dialog cancels the task with interruption, so AsyncTask
			// skips onPostExecute and nothing is opened or shown.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
			});
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The result codes come from this chain: a JSONException while handling the response
			// gives 3, a response rejected by handleResponse gives 1, and otherwise doLogin
			// decides between 2 (true) and 0 (false).
			String response = UserModule.getLoginResponse(context, login, password);

			boolean handle = false;
			try {
				handle =  UserModule.handleResponse(context, response);
			} catch (JSONException e) {
				e.printStackTrace();
				return 3; //Login failed, please check your internet connection
			}

			if(!handle) return 1; //Login failed
			return UserModule.doLogin(context, launcherid) ? 2 : 0; //No access to module : All good!
		}

		@Override
		protected void onPostExecute(Integer result) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
			alertbox.setPositiveButton(context.getString(android.R.string.ok), null);

			// The progress dialog is only dismissed if it is still visible, because the window may
			// already have closed it.
			if(dialog.isShowing()) dialog.dismiss();

			// 0 is access, 1 is login failed, 2 no access module, 3 is login failed, please check your internet connection
			if(result == 0){

				LauncherUtil.open(caller.getActivity(), launcherid);
				dismiss();

			}else if(result == 2){
				alertbox.setMessage(Localization.getStringByName(context, "login_alert_message_no_access_to_module", R.string.no_access));
				alertbox.show();
			}else if(result == 3){
				alertbox.setMessage(Localization.getStringByName(context, "Login failed, please check your internet connection" , R.string.login_failed_internet));
				alertbox.show();
			}else{
				alertbox.setMessage(Localization.getStringByName(context, "login_alert_message_incorrect_credentials" ,R.string.login_failed));
				alertbox.show();
			}
			
			// Notifications are synced on a separate thread after every outcome, failures
			// included, so the network work never blocks the UI thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					NotificationsFragment.sync(context);
				}
			}).start();
			
			super.onPostExecute(result);
		}
	}
}
