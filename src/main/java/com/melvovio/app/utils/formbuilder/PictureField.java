/*
 * Lets the user give a photo from the camera or gallery as a form answer. A button either starts
 * the intent at once or asks the permission through the owning fragment. Each intent runs from a
 * fresh hidden Receiver fragment, so the result lands there and goes on to setPicture, which
 * shrinks, stores and shows the picture. If the view was recreated meanwhile, the new PictureField
 * finds the Receiver by tag and collects the kept picture.
 */
package com.melvovio.app.utils.formbuilder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melvovio.app.modules.webview.FormFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.localization.Localization;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Picture field of a form: a photo from the camera or the gallery (asking the permission first,
 * codes 64 camera / 65 gallery, answered through FormFragment). The picture, scaled to at most 800
 * pixels, is the answer as base64 JPEG. A hidden child fragment receives the picture.
 */
public class PictureField extends FormView {
	private final ImageView preview;
	/**
	 * Stays "" until a picture arrives, so a required picture field counts as incomplete until
	 * then.
	 */
	private String value = "";

	public PictureField(Fragment fr, TCObject field) {
		super(fr, field);
		preview = new ImageView(getContext());
		preview.setAdjustViewBounds(true);
		preview.setVisibility(GONE);
		addView(preview);
		addButton(Localization.getStringByName(getContext(), "form_action_take_picture"), Manifest.permission.CAMERA, 64);
		addButton(Localization.getStringByName(getContext(), "form_action_choose_picture"), Manifest.permission.READ_EXTERNAL_STORAGE, 65);
		// The tag carries the field id, so each picture field finds only its own Receiver.
		Fragment restored = fr.getChildFragmentManager().findFragmentByTag("picture" + field.get("id"));
		if (restored instanceof Receiver) ((Receiver) restored).attach(this);
	}

	private void addButton(String text, final String permission, final int requestCode) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		b.setTextColor(LO.getLo("textcolorButtons"));
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
					if (requestCode == 64) fireTakePictureIntent();
					else fireGalleryIntent();
				} else {
					// The field is left on FormFragment for the permission answer, which comes
					// back with the same code, 64 or 65.
					if (fragment instanceof FormFragment) ((FormFragment) fragment).triggeringPermissionsPictureField = PictureField.this;
					fragment.requestPermissions(new String[]{permission}, requestCode);
				}
			}
		});
		addView(b);
	}

	public void fireTakePictureIntent() {
		receiver().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 64);
	}

	public void fireGalleryIntent() {
		receiver().startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 65);
	}

	private Receiver receiver() {
		Receiver r = new Receiver();
		r.field = this;
		// commitNow attaches the fragment before startActivityForResult is called on it.
		fragment.getChildFragmentManager().beginTransaction().add(r, "picture" + field.get("id")).commitNow();
		return r;
	}

	void setPicture(Bitmap bitmap) {
		if (bitmap == null) return;
		// The picture only shrinks: 1600 x 1200 gives scale 0.5 and 800 x 600, while 400 x 300
		// keeps scale 1; Math.max(1, ...) keeps a very thin side at least one pixel.
		float scale = Math.min(1f, 800f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		// NO_WRAP keeps the base64 on one line, with no line breaks in the answer.
		value = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		preview.setImageBitmap(bitmap);
		preview.setVisibility(VISIBLE);
		setRequired();
	}

	@Override
	public String getValue() {
		return value;
	}

	/** Hidden fragment that gets the camera's or gallery's answer and hands the picture on. */
	public static class Receiver extends Fragment {
		PictureField field;
		private Bitmap pending;

		void attach(PictureField f) {
			field = f;
			// A picture that came while no field was attached is handed over now, and the Receiver
			// then removes itself.
			if (pending != null) {
				f.setPicture(pending);
				pending = null;
				getFragmentManager().beginTransaction().remove(this).commit();
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Bitmap picture = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				try {
					if (requestCode == 64) {
						Bundle extras = data.getExtras();
						// The capture intent names no output file, so the picture comes back as
						// the bitmap in the "data" extra.
						picture = extras == null ? null : (Bitmap) extras.get("data");
					} else if (data.getData() != null) {
						InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
						picture = BitmapFactory.decodeStream(in);
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// After a recreation field stays null until attach; the picture waits in pending and
			// the fragment stays, to be found by its tag.
			if (field == null && picture != null) {
				pending = picture;
				return;
			}
			// setPicture ignores null, so a cancelled or failed pick keeps the old answer; either
			// way this one-off fragment removes itself.
			if (field != null) field.setPicture(picture);
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}
}
