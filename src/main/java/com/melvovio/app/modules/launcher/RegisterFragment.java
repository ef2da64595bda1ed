package com.melvovio.app.modules.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a user account: first name, name, e-mail and password are posted to user/register
 * (appid, eventid, firstname, name, email, password); the answer {"status":"200"} or
 * {"error":"<text>"} is shown, and on success the screen closes so the user can log in.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {
	private static final String[][] FIELDS = {{"firstname", "profile_placeholder_firstname"}, {"name", "profile_placeholder_lastname"},
			{"email", "login_placeholder_email"}, {"password", "login_placeholder_password"}};
	private final EditText[] inputs = new EditText[FIELDS.length];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout form = new LinearLayout(getActivity());
		form.setOrientation(LinearLayout.VERTICAL);
		int p = Converter.convertDpToPixel(10, getActivity());
		form.setPadding(p, p, p, p);
		for (int i = 0; i < FIELDS.length; i++) {
			inputs[i] = new EditText(getActivity());
			inputs[i].setHint(Localization.getStringByName(getActivity(), FIELDS[i][1]));
			if (i == 2) inputs[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (i == 3) inputs[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			form.addView(inputs[i]);
		}
		Button send = new Button(getActivity());
		send.setText(Localization.getStringByName(getActivity(), "login_action_register", R.string.register));
		send.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		send.setTextColor(LO.getLo("textcolorButtons"));
		send.setOnClickListener(this);
		form.addView(send);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(form);
		v = scroll;
		return v;
	}

	@Override
	public void onClick(View view) {
		final List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("appid", App.id));
		params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
		for (int i = 0; i < FIELDS.length; i++) {
			String value = inputs[i].getText().toString().trim();
			if (value.isEmpty()) {
				alert(Localization.getStringByName(getActivity(), "form_alert_message_complete_form", R.string.complete_form), false);
				return;
			}
			params.add(new BasicNameValuePair(FIELDS[i][0], value));
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				try {
					JSONObject o = new JSONObject(Internet.request("user/register", params, getActivity()));
					return "200".equals(o.optString("status")) ? null : o.optString("error", getString(R.string.somethingwrong));
				} catch (Exception e) {
					return getString(R.string.somethingwrong);
				}
			}

			@Override
			protected void onPostExecute(String error) {
				if (getActivity() == null) return;
				if (error == null) alert(Localization.getStringByName(getActivity(), "login_alert_message_registered", R.string.registered), true);
				else alert(error, false);
			}
		}.execute();
	}

	private void alert(String message, final boolean close) {
		new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (close) Navigation.finish(RegisterFragment.this);
			}
		}).show();
	}
}
