/*
 * Shows one registrant record, loaded from the local database by id, as a photo or initials, a
 * name, function and company, an optional HTML description, tappable email, phone and address
 * cells, a country cell and metadata rows. The id comes from the fragment arguments, falls back to
 * saved state, and is saved again in onSaveInstanceState. onResume logs a view to analytics when
 * the record carries a logging path. onActivityResult turns an empty result with code 415 into a
 * deep link for the hosting activity and then finishes it.
 */
package com.melvovio.app.modules.registrants;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.westpac2017600000078.R;

public class RegistrantDetailFragment extends BaseFragment{
	private String id;
	TCObject tco;
	/**
	 * The id of the module of type "91" for this registrant's event; it prefixes the deep link
	 * built in onActivityResult.
	 */
	private String launcherid;
	private final int NOTES = 5333;
	private final int SHARE = 5346;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.attendee_detail, container, false);
		// The argument id takes precedence; saved state is read only when the arguments carry no
		// id, and getArguments must be non-null.
		id = getArguments().getString("id");
		if(id != null) {
			tco = DB.getFirstObject("registrant", "id", id);
		}

		if(savedInstanceState != null && id == null) {
			id = savedInstanceState.getString("id");
			tco = DB.getFirstObject("registrant", "id", id);
		}

		AdHelper.showAds(this, AdHelper.buildPath("91", "detail", id));

		RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.image);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView sub = (TextView) v.findViewById(R.id.sub);

		// Everything from here on assumes a record was found, since tco is used without a null
		// check.
		launcherid = ModuleUtil.getIdByModuleType("91", tco.get("eventid"));

		if(tco.has("imageurl")) {
			new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);
		} else {
			iv.setVisibility(View.GONE);
			TextView initial = (TextView) v.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			// Initials come from the first letter of the first two words: first "x", name "y z"
			// gives "x y z" and then "XY". At least one nonblank name part is needed, because
			// substring(0,1) on an empty word throws.
			String name2 = tco.get("firstname") + " " + tco.get("name");
			String[] split = name2.trim().split(" +");
			initial.setText(new StringBuilder()
			.append(split[0].substring(0,1))
			.append(split.length > 1 ? split[1].substring(0,1) : "").toString().toUpperCase());
		}

		name.setText(tco.get("firstname") + " " + tco.get("name"));
		String subTxt = tco.get("function", "");
		// Function "Sales" and company "Org" give "Sales, Org"; with no function the result is "
		// Org" with a leading space.
		if(tco.has("company"))	subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
		sub.setText(subTxt);

		if(tco.has("description")){
			Cell c = UI.addCell(v,Html.fromHtml(tco.get("description")));
			c.setBackgroundDrawable(UI.getBackground());
			c.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		}
		
		// The email cell is added even when the record has no email, unlike the phone, country and
		// address cells.
		Cell c = UI.addCell(v, tco.get("email"), new View.OnClickListener() {
			public void onClick(View v) {
				Actions.doMail(getActivity(), tco.get("email"));
			}
		}, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
		c.setBackgroundDrawable(UI.getBackground());

		if(tco.has("phonenr")){
			c = UI.addCell(v, tco.get("phonenr"), new View.OnClickListener() {
				public void onClick(View v) {
					Actions.doCall(getActivity(), tco.get("phonenr"), RegistrantDetailFragment.this);
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// The country cell has no click action and keeps the default background.
		if(tco.has("country")) UI.addCell(v, tco.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor")));
		if(tco.has("address")) {
			c = UI.addCell(v, tco.get("address"), new View.OnClickListener() {
				public void onClick(View v) {
					Actions.doNavigate(getActivity(), tco.get("address"));
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// Appends metadata rows from the registrantmetavalue table that match this registrant id.
		UI.AddMetaData2017(this, "registrantmetavalue", "registrantid", id, v);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so that the fragment's options menu callbacks are invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Logs on every resume, not just on first display.
		if(tco.has("loggingpath")) TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an empty 415 result is rewritten; with launcherid "7" and id "42" the link becomes
		// "/launcherId:7/detailId:42". The new intent is also what gets passed to super.
		if(resultCode == 415 && data == null) {
			data = new Intent();
			data.putExtra("eventid", tco.get("eventid"));
			data.putExtra("linktomodule", "/launcherId:" + launcherid + "/detailId:" + id);

			getActivity().setResult(415, data);
			getActivity().finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
