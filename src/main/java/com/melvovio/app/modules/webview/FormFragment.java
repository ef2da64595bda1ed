/*
 * Builds a multi-screen form from the forms, formscreens, formfields and formfieldoptions tables
 * and, on final submit, stores every field's JSON as a formsubmission row. Pages are stacked in
 * the vertical layout `parent`, with the newest page always at child index 0, and the page
 * navigation, validation and back handling all depend on that order. onActivityCreated must run
 * first: it loads `form`, decides `hasFlow` and adds the first screen. Each button click then
 * either validates and adds the next screen, or collects the fields of every shown page and
 * submits. After submit, it starts a background thread, records analytics, can mark data capture
 * as done, and finishes the activity.
 */
package com.melvovio.app.modules.webview;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.formbuilder.FormView;
import com.melvovio.app.utils.formbuilder.PictureField;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends BaseFragment {
	private LinearLayout parent;
	private LayoutInflater inflater;
	private String launcherid, formid, barcode;
	/**
	 * Menu item id of the skip action, added only when a barcode was passed in.
	 */
	private int SKIP = 64;
	private boolean isDataCaptureForm;
	private TCObject form;
	/**
	 * True when any option on the first screen (order_value '0') names a next screen other than
	 * '0'. When true, the next page comes from field answers; when false, screens follow their
	 * order_value sequence.
	 */
	private boolean hasFlow;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("launcherid", launcherid);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The local launcherid comes from the arguments, not the field, so the page view is
		// tracked as a launcher only when one was actually passed in; otherwise it is tracked as a
		// form by formid.
		Bundle b = getArguments();
		String launcherid = null;
		if (b != null) {
			launcherid = b.getString("launcherid", null);
		}

		if (launcherid == null) {
			MixpanelHandler.INSTANCE.trackPageView("form", formid);
		} else {
			MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid", null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (launcherid == null && getArguments() != null) {
			launcherid = getArguments().getString("launcherid");
		}
		// The ad path is "/" followed by the launcher id, for example "/12", or just "/" when
		// there is none.
		AdHelper.showAds(this, "/" + (launcherid == null ? "" : launcherid));

		// On first creation, a FrameLayout wrapping a padded vertical layout is built. On
		// recreation, the kept view is detached from its old container so it can be returned
		// again. `retained` then stops onActivityCreated from rebuilding it, so pages already
		// filled in are kept.
		if (v == null) {
			v = new FrameLayout(getActivity());

			parent = new LinearLayout(getActivity());
			parent.setOrientation(LinearLayout.VERTICAL);
			int p = Converter.convertDpToPixel(10, getActivity());
			parent.setPadding(p, p, p, p);

			((ViewGroup) v).addView(parent);
		} else {
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.removeView(v);
			retained = true;
		}

		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!retained) {
			Bundle b = getArguments();
			launcherid = b.getString("launcherid");
			formid = b.getString("formid");
			barcode = b.getString("barcode");

			// A barcode marks a lead form; only then is the options menu with the skip action
			// enabled.
			if (barcode != null) {
				setHasOptionsMenu(true);
			}

			inflater = LayoutInflater.from(getActivity());
			// A launcher id takes precedence over formid when looking up the form.
			if (launcherid != null) {
				form = DB.getFirstObject("forms", "launcherid", launcherid);
			} else {
				form = DB.getFirstObject("forms", "id", formid);
			}


			// Joins each form to its screens, fields and options, keeping only options on the
			// first screen that point to a screen other than '0'. A single row is enough to switch
			// to flow mode; later screens are not checked.
			List<TCObject> qresults = DB.getQueryFromDb("SELECT * FROM forms INNER JOIN formscreens ON forms.id == formscreens.formid INNER JOIN formfields ON formscreens.id == formfields.formscreenid INNER JOIN formfieldoptions ON formfields.id == formfieldoptions.formfieldid WHERE formscreens.order_value == '0' AND formfieldoptions.formflow_nextscreenid != '0' AND forms.id == '" + form.get("id") + "'");

			hasFlow = qresults.size() > 0;

			TCObject first = DB.getFirstObject("formscreens", "order_value == '0' AND formscreens.formid", form.get("id"));

			// A screen whose visible value is "0" shows the closed layout instead of fields and no
			// submit button. A missing visible value defaults to "" and counts as visible.
			if (first.get("visible", "").equals("0")) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());

				View view = inflater.inflate(R.layout.layout_voting_closed, parent, false);

				parent.addView(view);
			} else {
				addPage(first);
			}
		}
	}

	/**
	 * A null screen adds nothing, which covers getNextPage returning null in flow mode.
	 */
	private void addPage(TCObject screen) {
		if (screen != null) {
			View v = inflater.inflate(R.layout.form_screen, parent, false);
			ViewGroup formView = (ViewGroup) v.findViewById(R.id.screen);

			// "+0" sorts order_value numerically. Fields arrive in descending order and each is
			// inserted at index 0, so they end up in ascending order. For example, 3, 2, 1 is
			// inserted as 1 on top of 2 on top of 3. Fields for which FormView returns null are
			// skipped.
			List<TCObject> fields = DB.getListFromDb("formfields", "formscreenid", screen.get("id"), "order_value +0 DESC");
			for (TCObject field : fields) {
				View formField = FormView.getFormField(this, field, getArguments());
				if (formField != null)
					formView.addView(formField, 0);
			}
			// The new page goes to index 0 before hasNextPage is called below, because hasNextPage
			// inspects child 0.
			parent.addView(v, 0);

			TextView submit = (TextView) v.findViewById(R.id.submit);
			submit.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
			submit.setTextColor(LO.getLo("textcolorButtons"));

			if (!hasNextPage()) {
				// The last page uses the form's own button label, falling back to the localized
				// submit text.
				submit.setText(form.get("submissionbuttonlabel", Localization.getStringByName(getActivity(), "form_action_submit")));
			} else {
				submit.setText(Localization.getStringByName(getActivity(), "form_action_next", R.string.next));
			}

			submit.setOnClickListener(buttonClick);
		}
	}

	private View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The current page must be complete before moving on or submitting; otherwise only an
			// alert is shown.
			if (!isCurrentPageValid()) {
				new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "form_alert_message_complete_form", R.string.complete_form)).setPositiveButton(android.R.string.ok, null).show();
				return;
			}


			if (hasNextPage()) {
				TCObject nextPage = getNextPage();
				addPage(nextPage);
			} else {
				submit();
			}
		}
	};

	private void submit() {
		JSONArray array = new JSONArray();
		ArrayList<FormView> forms = getAllForms();
		// Every field on every shown page must be complete. The first incomplete field aborts with
		// an alert before anything is logged or stored. A null JSON is skipped, and a JSON that
		// fails to parse is printed and skipped.
		for (FormView view : forms) {
			if (view.isComplete()) {
				try {
					String json = view.getJSONString();
					if (json != null) {
						JSONObject newObject = new JSONObject(json);

						array.put(newObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "form_alert_message_complete_form", R.string.complete_form)).setPositiveButton(android.R.string.ok, null).show();
				return;
			}
		}

		for (FormView view : forms) {
			view.log();
		}

		// The id is "1" for an empty table, otherwise the highest numeric id plus one. For
		// example, if the highest id is "41", the new id is "42". The "+0" makes "10" sort above
		// "9".
		String id = "";
		if (DB.getSize("formsubmission") == 0) {
			id = "1";
		} else {
			TCObject o = DB.getFirstObject("formsubmission", "id +0 DESC");
			int next = Integer.valueOf(o.get("id")) + 1;
			id = String.valueOf(next);
		}

		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("formid", form.get("id"));
		cv.put("json", array.toString());

		Bundle b = getArguments();
		String barcode = b.getString("barcode", "");
		cv.put("leadcode", barcode);
		DB.insert("formsubmission", cv);

		// The thread is started only after the insert, so the new row already exists when it runs.
		SubmitFormThread thread = new SubmitFormThread(getActivity());
		thread.start();


		TCObject launcher = DB.getFirstObject("launchers", "id", launcherid);
		// Module type ids "60", "61", "62" and "91" each add one extra tracking action after
		// "submittedform"; any other id adds none.
		String moduletypeid = launcher.get("moduletypeid", "");

		MixpanelHandler.INSTANCE.trackAction("submittedform", "form", form.get("id"));
		if (moduletypeid.equals("60")) {
			MixpanelHandler.INSTANCE.trackAction("sessionrated", "form", form.get("id"));
		} else if (moduletypeid.equals("61")) {
			MixpanelHandler.INSTANCE.trackAction("askedquestion", "form", form.get("id"));
		} else if (moduletypeid.equals("62")) {
			MixpanelHandler.INSTANCE.trackAction("voted", "form", form.get("id"));

		} else if (moduletypeid.equals("91")) {
			MixpanelHandler.INSTANCE.trackAction("submittedleadform", "form", form.get("id"));
		}

		final String eventid = form.get("eventid");
		isDataCaptureForm = false;
		// Checks whether this form belongs to the event's launcher with moduletypeid "99". If it
		// does, "datacapturemodulecompleted" is saved in the event's user preferences, and closing
		// the form also opens the event.
		if (DB.getSize("launchers", "moduletypeid = \"99\" AND eventid", eventid) > 0) {
			TCObject dataCaptureLauncher = DB.getFirstObject("launchers", "moduletypeid = \"99\" AND eventid", eventid);
			TCObject dataCaptureForm = DB.getFirstObject("forms", "launcherid", dataCaptureLauncher.get("id"));

			if (form.get("id").equals(dataCaptureForm.get("id", ""))) {
				SharedPreferences defPref = UserModule.getEventUserModulePreferences(getContext(), eventid);

				if (defPref != null) {
					SharedPreferences.Editor editor = defPref.edit();
					editor.putString("datacapturemodulecompleted", "1");
					editor.commit();
				}

				isDataCaptureForm = true;
			}
		}


		// With no confirmation text, the form closes immediately. Otherwise a dialog is shown, and
		// both OK and cancel run the same open-event-and-finish steps.
		String message = form.get("submissionconfirmationtext", "");

		if (message.equals("")) {
			if (isDataCaptureForm) {
				LauncherUtil.openEvent(this, eventid);
			}

			getActivity().finish();
		} else {
			new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isDataCaptureForm) {
						LauncherUtil.openEvent(FormFragment.this, eventid);
					}

					getActivity().finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (isDataCaptureForm) {
						LauncherUtil.openEvent(FormFragment.this, eventid);
					}

					getActivity().finish();
				}
			}).show();
		}

	}

	/**
	 * In flow mode, returns true if any field on the newest page reports a next page id. Otherwise
	 * it compares the number of pages shown with the number of screens. For example, 2 pages shown
	 * out of 3 screens returns true.
	 */
	private boolean hasNextPage() {


		if (hasFlow) {
			int len = 0;
			ViewGroup formView = (ViewGroup) parent.getChildAt(0);

			formView = (ViewGroup) formView.findViewById(R.id.screen);

			len = formView.getChildCount();

			for (int i = 0; i < len; i++) {
				View v = formView.getChildAt(i);

				if (v instanceof FormView) {
					FormView field = (FormView) v;
					if (field.hasNextPageId()) {
						return true;
					}
				}
			}
			return false;
		} else {
			return parent.getChildCount() < DB.getQueryFromDb("SELECT * FROM formscreens WHERE formscreens.formid == '" + form.get("id") + "'").size();
		}
	}

	/**
	 * In flow mode, the first field on the newest page whose next page id is not "0" selects the
	 * screen, or null if there is none. Otherwise, screens are sorted by ascending order_value and
	 * the page count picks the next one. For example, with 1 page shown, index 1 is the second
	 * screen.
	 */
	private TCObject getNextPage() {

		if (hasFlow) {
			int len = 0;
			ViewGroup formView = (ViewGroup) parent.getChildAt(0);

			formView = (ViewGroup) formView.findViewById(R.id.screen);

			len = formView.getChildCount();


			for (int i = 0; i < len; i++) {
				View v = formView.getChildAt(i);

				if (v instanceof FormView) {
					FormView field = (FormView) v;
					String nextPageId = field.getNextPageId();
					if (!nextPageId.equals("0")) {
						return DB.getFirstObject("formscreens", "id", nextPageId);
					}
				}
			}

			return null;
		} else {
			List<TCObject> screens = DB.getListFromDb("formscreens", "formid", form.get("id"), "order_value +0 ASC");

			return screens.get(parent.getChildCount());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Skipping tracks "skippedleadform" and finishes the activity without storing a
		// submission.
		if (barcode != null) {
			menu.add(0, SKIP, 0, Localization.getStringByName(getActivity(), "leadtracking_action_skip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SKIP) {
			MixpanelHandler.INSTANCE.trackAction("skippedleadform", "form", formid);
			getActivity().finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		// With two or more pages, back removes the newest page (index 0) and its entered values,
		// and returns true to consume the press. With one page, it returns false so the default
		// back action runs.
		if (parent.getChildCount() >= 2) {
			parent.removeViewAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Takes child 0 of each page as its field container, and collects fields from every page in
	 * page order, newest first.
	 */
	private ArrayList<FormView> getAllForms() {
		ArrayList<FormView> formViews = new ArrayList<>();

		int ilen = parent.getChildCount();
		for (int i = 0; i < ilen; i++) {
			ViewGroup formView = (ViewGroup) parent.getChildAt(i);
			formView = (ViewGroup) formView.getChildAt(0);

			int len = formView.getChildCount();

			for (int j = 0; j < len; j++) {
				View v = formView.getChildAt(j);

				if (v instanceof FormView) {
					formViews.add((FormView) v);
				}
			}
		}

		return formViews;
	}

	/**
	 * Same lookup as getAllForms but only for page 0, the newest page.
	 */
	private ArrayList<FormView> getAllFormOnActivePage() {
		ArrayList<FormView> formViews = new ArrayList<>();

		ViewGroup formView = (ViewGroup) parent.getChildAt(0);

		formView = (ViewGroup) formView.getChildAt(0);

		int len = formView.getChildCount();

		for (int i = 0; i < len; i++) {
			View v = formView.getChildAt(i);

			if (v instanceof FormView) {
				formViews.add((FormView) v);
			}
		}

		return formViews;
	}

	private boolean isCurrentPageValid() {
		ArrayList<FormView> formViews = getAllFormOnActivePage();
		boolean result = true;
		// The loop does not stop at the first incomplete field, so setRequired is applied to every
		// field on the page.
		for (FormView formView : formViews) {

			if (!formView.isComplete()) {
				result = false;
			}

			formView.setRequired();
		}

		return result;
	}

    /*
	 * Permission callback for picture fields. The field requests permission first; once this callback
     * reports it as granted, the camera or gallery intent of that field is fired.
     */
	public PictureField triggeringPermissionsPictureField = null;

	/**
	 * Acts only while a picture field is waiting. Request code 64 opens the camera and 65 opens
	 * the gallery, and only when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if ( triggeringPermissionsPictureField != null) {

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (requestCode == 64) {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					triggeringPermissionsPictureField.fireTakePictureIntent();
				}
			} else if (requestCode == 65) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					triggeringPermissionsPictureField.fireGalleryIntent();
				}
			}

		}
	}
}
