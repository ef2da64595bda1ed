/*
 * Builds one input row of a native form from a formfields row and reads the user's answer back out
 * of it. getFormField picks the class, and the constructor lays out the label and the input. Every
 * later method derives from getValue: isComplete and setRequired check it, getJSONString and log
 * send it, and getNextPageId reads the checked options. Text types keep their input in text and
 * choice types in options.
 */
package com.melvovio.app.utils.formbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.tcanalytics.TCAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a native form (a formfields row): its label and an input chosen by formfieldtypeid:
 * 1 text, 2 multi-line text, 3 one choice, 4 several choices (options from formfieldoptions), 5 a
 * label only, 6 e-mail, 7 number, 8 picture (PictureField). A choice option may name the next
 * screen of a flow form (formflow_nextscreenid).
 */
public class FormView extends LinearLayout {
	protected final Fragment fragment;
	protected final TCObject field;
	private final TextView label;
	private EditText text;
	private final List<CompoundOption> options = new ArrayList<>();

	private static class CompoundOption {
		android.widget.CompoundButton button;
		TCObject option;
	}

	/**
	 * Type 8 gets the PictureField subclass, which adds its own preview and buttons; any other
	 * value, an unknown one included, is a plain FormView.
	 */
	public static View getFormField(Fragment fr, TCObject field, Bundle args) {
		String type = field.get("formfieldtypeid", "1");
		return type.equals("8") ? new PictureField(fr, field) : new FormView(fr, field);
	}

	protected FormView(Fragment fr, TCObject field) {
		super(fr.getActivity());
		this.fragment = fr;
		this.field = field;
		setOrientation(VERTICAL);
		int p = Converter.convertDpToPixel(5, getContext());
		setPadding(0, p, 0, p);
		label = new TextView(getContext());
		label.setText(field.get("label", "") + (isRequired() ? " *" : ""));
		label.setTextColor(LO.getLo("textcolor"));
		addView(label);
		String type = field.get("formfieldtypeid", "1");
		if (type.equals("3") || type.equals("4")) {
			// Only type 3 gets a RadioGroup, which keeps one button checked; for type 4 group
			// stays null, so its CheckBoxes go straight into this layout and may be checked
			// together.
			RadioGroup group = type.equals("3") ? new RadioGroup(getContext()) : null;
			// "id +0" sorts the ids as numbers, so option 10 follows option 9 rather than option
			// 1.
			for (TCObject o : DB.getListFromDb("formfieldoptions", "formfieldid", field.get("id"), "id +0")) {
				CompoundOption co = new CompoundOption();
				co.option = o;
				co.button = group != null ? new RadioButton(getContext()) : new CheckBox(getContext());
				co.button.setText(o.get("value", ""));
				if (group != null) group.addView(co.button);
				else addView(co.button);
				co.button.setChecked(o.get("isdefault", "0").equals("1"));
				options.add(co);
			}
			if (group != null) addView(group);
		} else if (!type.equals("5") && !type.equals("8")) {
			text = new EditText(getContext());
			text.setText(field.get("defaultvalue", ""));
			if (type.equals("2")) text.setMinLines(3);
			else text.setSingleLine(true);
			if (type.equals("6")) text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (type.equals("7")) text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			addView(text);
		}
	}

	protected boolean isRequired() {
		return field.get("required", "0").equals("1");
	}

	/** The answer: the text, or the chosen options' values joined by ", "; null for a label. */
	public String getValue() {
		if (text != null) return text.getText().toString().trim();
		// Reached for a label and for a choice field without option rows; null makes getJSONString
		// and log skip the field. With options but none checked, the answer is "".
		if (options.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (CompoundOption co : options) {
			if (!co.button.isChecked()) continue;
			if (sb.length() > 0) sb.append(", ");
			sb.append(co.option.get("value", ""));
		}
		return sb.toString();
	}

	public boolean isComplete() {
		String value = getValue();
		boolean filled = value != null && !value.isEmpty();
		if (filled && field.get("formfieldtypeid", "").equals("6"))
			filled = android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches();
		return filled || !isRequired();
	}

	/** Shows the label red while a required answer is missing. */
	public void setRequired() {
		label.setTextColor(isComplete() ? LO.getLo("textcolor") : Color.RED);
	}

	public String getJSONString() {
		// For a text answer "Ann" this yields an object with formfieldid, name, label and value
		// "Ann"; null when there is no answer or the object can't be built.
		String value = getValue();
		if (value == null) return null;
		try {
			JSONObject o = new JSONObject();
			o.put("formfieldid", field.get("id"));
			o.put("name", field.get("name", ""));
			o.put("label", field.get("label", ""));
			o.put("value", value);
			return o.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Records the answer in the analytics log. */
	public void log() {
		String value = getValue();
		// PictureField answers, whose value is a whole base64 picture, are left out of the log.
		if (value != null && !(this instanceof PictureField))
			TCAnalytics.log(getContext(), "/form/" + field.get("formscreenid") + "/" + field.get("id"), value, Event.getInstance().getId());
	}

	public String getNextPageId() {
		// The first checked option with a next screen wins; "0", also the default when the column
		// is missing, means none, and text fields always give "0".
		for (CompoundOption co : options)
			if (co.button.isChecked() && !co.option.get("formflow_nextscreenid", "0").equals("0"))
				return co.option.get("formflow_nextscreenid");
		return "0";
	}

	public boolean hasNextPageId() {
		return !getNextPageId().equals("0");
	}
}
