/*
 * Shows a dialog for a stored message and, on request, opens that message's detail screen. The
 * message id comes in as the "id" intent extra. Every way of leaving the dialog also finishes this
 * activity.
 */
package com.melvovio.app.receiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

public class NewMessageActivity extends TCActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String id = getIntent().getStringExtra("id");
		// The message is looked up by its id in the "messages" table. It is final so the button
		// listeners below can read it.
		final TCObject message = DB.getFirstObject("messages", "id", id);
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.New_message)
		.setMessage(message.get("description"))
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The detail screen is hosted by BaseActivity and chosen by the "clazz" extra. It
				// receives the message id and a localized title.
				Intent actIntent = new Intent(NewMessageActivity.this,BaseActivity.class);
				actIntent.putExtra("clazz",Navigation.NOTI_DETAIL);
				actIntent.putExtra("id", message.get("id"));
				actIntent.putExtra("title", getString(R.string.detail));
				startActivityForResult(actIntent, 0);
				// Finishing right after starting the detail screen keeps this dialog activity from
				// staying in the back stack.
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing by back or an outside touch ends the activity too, as Cancel does.
				finish();
			}
		})
		.show();
		
		
	}
}
