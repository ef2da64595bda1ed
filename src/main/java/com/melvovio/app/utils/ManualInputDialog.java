/*
 * Shows a title-less popup with a text field and OK and Cancel buttons, coloured from LO values,
 * and hands the typed text to a ManualInputCallback. The constructor only stores the context and
 * callback; onCreate builds the view, and onClick either forwards the text and closes or just
 * closes.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

public class ManualInputDialog extends Dialog implements View.OnClickListener {

	private EditText editText;
	private String oldEmail;
	private EmailDialog.EmailDialogListener listener;
	private Context context;
	private ManualInputCallback callback;

	public ManualInputDialog(final Context context, ManualInputCallback callback){
		super(context, R.style.transparentDialogTheme);
	    // The no-title feature is requested here because Android accepts window features only
	    // before content is set, and content is set later in onCreate.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.confbag_dialog, null);

        editText = (EditText) v.findViewById(R.id.email);

        Localization.setText(v, R.id.title, "leadtracking_alert_title_enter_code");
        Localization.setText(v, R.id.description, "leadtracking_alert_body_enter_code");
        Localization.setHint(v, R.id.email, "leadtracking_alert_placeholder_enter_code", R.string.add);
		UI.show(R.id.title, v);
		
		v.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
		
		Button bt = (Button) v.findViewById(R.id.ok);
		bt.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		bt.setTextColor(LO.getLo("topTabTextColor"));		
		bt.setOnClickListener(this);

		bt = (Button) v.findViewById(R.id.cancel);
		bt.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		bt.setTextColor(LO.getLo("topTabTextColor"));		
		bt.setOnClickListener(this);
		
		// The context must be an Activity or this cast fails; the division runs first, so a
		// 1080-pixel-wide screen gives 1080/5=216, times 4 on phones (864) or times 3 on tablets
		// (648).
		int width=((Activity)context).getWindowManager().getDefaultDisplay().getWidth()/5*(App.tablet?3:4);

		setContentView(v, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ok){
			// Empty input reaches the callback as an empty string with no check, and the callback
			// runs before the dialog is dismissed.
			callback.manualInputReceived(editText.getText().toString());
			dismiss();
		} else if(v.getId() == R.id.cancel){
			dismiss();
		}
	}

	public interface ManualInputCallback {

        public void manualInputReceived(String data);
    }

}
