/*
 * Lets the signed-in registrant edit their profile fields and profile picture, then sends the
 * changes with ProfileRequest. onActivityCreated finds the views and calls setup, which fills them
 * from the registrant loaded from UserModule. A picture comes from the camera or the gallery, is
 * scaled into one local PNG at the path from getPath, and is shown in place of the initials. The
 * Save menu item checks the email, sends every field plus that file, and shows a blocking progress
 * dialog until onComplete or onError. The local PNG is deleted when the view is destroyed or the
 * picture is removed.
 */
package com.melvovio.app.modules.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditProfileFragment extends BaseFragment implements ProfileRequest.ProfileRequestListener, View.OnClickListener {

	/**
	 * The two activity request codes, matched in onActivityResult to tell a camera result from a
	 * gallery result.
	 */
	private final int CODE_CAMERA = 0;
	private final int CODE_GALLERY = 1;
	/**
	 * The two permission request codes, matched in onRequestPermissionsResult to know which picker
	 * to open once access is granted.
	 */
	private final int REQUEST_PERMISSIONS_GALLERY = 64;
	private final int REQUEST_PERMISSIONS_CAMERA = 65;

	private EditText firstname, name, function, company, description, country,
			email, phonenr;
	private TextView initial;
	private ImageView image;
	private TCObject registrant;
	/**
	 * Menu item id for Save, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int SAVE = 0x301;
	private ProgressDialog dialog;
	/**
	 * Local PNG path, built once by getPath and then reused by capture, compression, save and
	 * delete.
	 */
	private String imagePath;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// SHOW_AS_ACTION_ALWAYS keeps Save on the action bar instead of the overflow menu.
		menu.add(0, SAVE, 0, Localization.getStringByName(getActivity(),
				"profile_action_save", R.string.save)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		// The inflated view is kept across calls; when it is reused, retained is set so
		// onActivityCreated does not look up views or reload data over the user's edits.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		} else {
			retained = true;
			// A reused view may still be attached to its old parent, and it must be detached
			// before it is returned for a new container.
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE:
			save();
			break;
		}
		// Save is handled here, but the superclass result is still returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Localization.setText(getView(), R.id.edit, "inbox_action_edit", R.string.editnote);

		// Runs only for a newly inflated view; a reused view keeps its fields, hints and listener.
		if (!retained) {
			initial = (TextView) getView().findViewById(R.id.initial);
			image = (ImageView) getView().findViewById(R.id.image);

			firstname = (EditText) getView().findViewById(R.id.et_firstname);
			name = (EditText) getView().findViewById(R.id.et_name);
			function = (EditText) getView().findViewById(R.id.et_function);
			company = (EditText) getView().findViewById(R.id.et_company);
			description = (EditText) getView().findViewById(R.id.et_description);
			country = (EditText) getView().findViewById(R.id.et_country);
			email = (EditText) getView().findViewById(R.id.et_email);
			phonenr = (EditText) getView().findViewById(R.id.et_phone);

			Localization.setHint(firstname, "profile_placeholder_firstname", R.string.firstname);
			Localization.setHint(name,"profile_placeholder_lastname", R.string.surname);
			Localization.setHint(function,"profile_placeholder_function", R.string.Function);
			Localization.setHint(company, "profile_placeholder_company", R.string.Company);
			Localization.setHint(description, "profile_placeholder_description", R.string.Description);
			Localization.setHint(country,"profile_placeholder_country", R.string.Country);
			Localization.setHint(email, "profile_placeholder_email", R.string.e_mail);
			Localization.setHint(phonenr,"profile_placeholder_phone", R.string.Phone);

			Localization.setText(v, R.id.lbl_firstname, "profile_label_firstname");
			Localization.setText(v, R.id.lbl_name, "profile_label_lastname");
			Localization.setText(v, R.id.lbl_function, "profile_lable_function");
			Localization.setText(v, R.id.lbl_company, "profile_lable_company");
			Localization.setText(v, R.id.lbl_country, "profile_lable_country");
			Localization.setText(v, R.id.lbl_phone, "profile_label_phone");
			Localization.setText(v, R.id.lbl_email, "profile_lable_email");
			
			getView().findViewById(R.id.picture).setOnClickListener(this);

			setup();
		}
	}

	/**
	 * The registrant is read here, and all later image paths and the save call depend on it being
	 * set first.
	 */
	private void setup() {
		getArguments();
		registrant = UserModule.getRegistrant(getContext());

		if (registrant.has("imageurl")) {
			new FastImageLoader(getActivity()).DisplayImage(
					registrant.get("imageurl"), image);
		} else {
			image.setVisibility(View.GONE);
			initial.setVisibility(View.VISIBLE);

			// Builds up to two initials from the first two space-separated words. "anna lee" gives
			// "AL"; an empty first name gives " lee", split into ["", "lee"], so "L"; if both are
			// empty, split drops the trailing empty strings, the array is empty, and the result is
			// "".
			String[] split = (registrant.get("firstname") + " " + registrant
					.get("name")).split(" ");
			initial.setText(((split.length > 0 && !split[0].isEmpty() ? split[0].substring(0, 1) : "") + (split.length > 1 ? split[1]
					.substring(0, 1) : "")).toUpperCase(Locale.getDefault()));
		}

		firstname.setText(registrant.get("firstname"));
		name.setText(registrant.get("name"));
		function.setText(registrant.get("function"));
		company.setText(registrant.get("company"));
		description.setText(registrant.get("description"));
		country.setText(registrant.get("country"));
		email.setText(registrant.get("email"));
		phonenr.setText(registrant.get("phonenr"));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.picture:
				picture();
				break;
		}
	}

	/**
	 * The Delete option is offered only when there is a remote image URL or a local picture file.
	 */
	private void picture() {
		CharSequence[] items;

		if (!registrant.has("imageurl") && !new File(getPath()).exists()) {
			items = new CharSequence[] { Localization.getStringByName(getActivity(), "profile_action_take_picture", R.string.takepic),
									Localization.getStringByName(getActivity(), "profile_action_open_gallery", R.string.opengallery) };
		} else {
			items = new CharSequence[] { Localization.getStringByName(getActivity(), "profile_action_take_picture", R.string.takepic),
									Localization.getStringByName(getActivity(), "profile_action_open_gallery", R.string.opengallery),
									Localization.getStringByName(getActivity(), "profile_action_delete", R.string.delete) };
		}

		new AlertDialog.Builder(getActivity()).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The dialog index matches the order of items, so case 2 can only be
						// picked when the three-item list was built.
						switch (item) {
						case 0:
							camera();
							break;
						case 1:
							gallery();
							break;
						case 2:
							delete();
							break;
						}
					}
				}).show();
	}

	private void fireGalleryIntent() {

		// ACTION_PICK on the external images URI lets the user choose an existing picture.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getActivity().startActivityForResult(intent, CODE_GALLERY);
	}

	private void fireTakePictureIntent() {

		// The camera writes its full-size image straight to this file; its result intent carries
		// no image, so handleCamera reads it back from getPath.
		File file = new File(getPath());
		Uri outputFileUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			outputFileUri = FileProvider.getUriForFile(
					getContext(),
					getContext().getPackageName() + ".fileprovider",
					file);
		} else {
			outputFileUri = Uri.fromFile(file);
		}

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		// The grant flags let the camera app write to the content URI.
		cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		getActivity().startActivityForResult(cameraIntent, CODE_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked: the CAMERA entry of the camera request, or the
		// only entry of the gallery request.
		if (requestCode == REQUEST_PERMISSIONS_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { fireTakePictureIntent(); }
		if (requestCode == REQUEST_PERMISSIONS_GALLERY && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { fireGalleryIntent(); }
	}

	private void camera(){
		// When runtime permissions are needed, both CAMERA and READ_EXTERNAL_STORAGE must already
		// be granted to open the camera at once; otherwise both are requested under
		// REQUEST_PERMISSIONS_CAMERA.
		if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				fireTakePictureIntent();
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_CAMERA);
			}
		} else {
			fireTakePictureIntent();
		}
	}

	private void gallery(){
		if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				fireGalleryIntent();
			} else {
				// Asks for storage read access under REQUEST_PERMISSIONS_GALLERY, so
				// onRequestPermissionsResult opens the gallery once it is granted.
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_GALLERY);
			}
		} else {
			fireGalleryIntent();
		}
	}

	private void delete() {
		// The image URL is set to empty instead of being removed, so the next save sends an empty
		// URL.
		registrant.vars.put("imageurl", "");
		image.setVisibility(View.GONE);
		initial.setVisibility(View.VISIBLE);

		String[] split = (registrant.get("firstname") + " "
				+ registrant.get("name")).split(" ");
		initial.setText(((split.length > 0 && !split[0].isEmpty() ? split[0].substring(0, 1) : "") + (split.length > 1 ? split[1]
				.substring(0, 1) : "")).toUpperCase(Locale.getDefault()));

		// The local picture is removed too, so save no longer uploads it.
		File file = new File(getPath());
		if (file.exists()) {
			file.delete();
		}
	}

	private String getPath() {
		// The path is built once per fragment instance. The time in milliseconds makes each
		// instance's file distinct, and creating the images folder first lets the camera and the
		// compressor write into it.
		if (imagePath == null) {
			imagePath = Environment.getExternalStorageDirectory()
					+ "/images/attendee_" + registrant.get("id")
					+ System.currentTimeMillis() + ".png";
			File f = new File(Environment.getExternalStorageDirectory()
					+ "/images");
			f.mkdirs();
		}
		return imagePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the current picture untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CODE_CAMERA:
				handleCamera();
				break;
			case CODE_GALLERY:
				handleGallery(data);
				break;
			}
		}
	}

	/**
	 * The compressed file is decoded again and shown only if ImageUtil reports success; on failure
	 * the view stays unchanged and false is returned.
	 */
	private boolean compressImage(String inputFilePath, String outputFilePath , Bitmap.CompressFormat compressFormat, int compressQuality,  float widthLimit, float heightLimit){
		if(ImageUtil.compressImage(inputFilePath, outputFilePath, compressFormat, compressQuality, widthLimit, heightLimit)){
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			Bitmap bmp = BitmapFactory.decodeFile(outputFilePath, bmOptions);
			setBitmap(bmp);
			return true;
		}
		return false;
	}

	private void handleCamera() {
		try{
			// Input and output are the same path, so the camera file is overwritten with a PNG
			// scaled to at most 800 by 800.
			if( ! compressImage(getPath(),getPath(), Bitmap.CompressFormat.PNG, 100, 800f, 800f)){
				Toast.makeText(getActivity(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e){
			Log.e("TC: EditProfile","Error while processing camera image : " + e.getMessage()  );
			Toast.makeText(getActivity(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
		}
	}

	private void handleGallery(Intent data) {

		// First tries to read a file path straight from the picked URI; if that yields nothing,
		// the image is copied into the media store and the copy's path is read instead.
		android.net.Uri selectedImage = data.getData();
		String filePath = getFilePath(selectedImage);
		if(StringUtil.isNullOREmpty(filePath)){
			android.net.Uri uri = getImageUrlWithAuthority(getContext().getApplicationContext(), selectedImage);
			filePath = getFilePath(uri);
			if(StringUtil.isNullOREmpty(filePath)){
				Toast.makeText(getActivity(), Localization.getStringByName(getActivity(),  "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		try{
			// The gallery original is left as it is; the scaled copy goes to this fragment's own
			// PNG path.
			if( ! compressImage(filePath,getPath(), Bitmap.CompressFormat.PNG, 100, 800f, 800f)){
				Toast.makeText(getActivity(), Localization.getStringByName(getActivity(),  "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e){
			Log.e("TC: EditProfile","Error while processing gallery image : " + e.getMessage()  );
			Toast.makeText(getActivity(), Localization.getStringByName(getActivity(),  "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns "" when the URI is null, the query returns no cursor, or there is no row. The DATA
	 * column value itself may be null, which is why callers test with isNullOREmpty.
	 */
	private String getFilePath( android.net.Uri uri ){
		if(uri == null){
			return "";
		}
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);

		if (cursor != null) {
			String filePath = "";
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			}
			// The cursor is closed on both the found and the empty-row paths before returning.
			cursor.close();
			return filePath;
		}
		return "";
	}

	/**
	 * Copies the image behind the given content URI into the media store and
	 * returns the URI of the copy, or null if it can't be read.
	 */
	public static android.net.Uri getImageUrlWithAuthority( Context context, android.net.Uri uri) {
		InputStream is = null;
		// A URI with no authority cannot be resolved through the content resolver, so null is
		// returned.
		if (uri.getAuthority() != null) {
			try {
				is = context.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				// A stream that does not decode as an image gives a null bitmap and so a null
				// result, with nothing inserted.
				return bmp != null ? writeToTempImageAndGetPathUri(context, bmp) : null;

			} catch (FileNotFoundException e) {
				Log.e("TC: Edit Profile","Error while getting image URI : " + e.getMessage()  );
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e("TC: Edit Profile","Error while getting image URI : " + e.getMessage()  );
				}
			}
		}
		return null;
	}


	/**
	 * Inserts the bitmap into the media store and returns the URI string from insertImage, parsed,
	 * or null when the insert returns no path.
	 */
	public static android.net.Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return path != null ? android.net.Uri.parse(path) : null;
	}

	private void setBitmapGallery() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap bmp = BitmapFactory.decodeFile(getPath(), options);

		try {
			FileOutputStream out = new FileOutputStream(getPath());
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		image.setImageBitmap(bmp);
		image.setVisibility(View.VISIBLE);
		initial.setVisibility(View.GONE);
	}

	/**
	 * Shows the new picture and hides the initials that setup or delete may have displayed.
	 */
	private void setBitmap(Bitmap bmp) {

		image.setImageBitmap(bmp);
		image.setVisibility(View.VISIBLE);
		initial.setVisibility(View.GONE);
	}

	private void save() {
		// An invalid email stops the save before any request is sent or dialog shown.
		if( email.getText() != null ){
			String emailId = email.getText().toString();
			// An empty email is allowed. A non-empty one is checked with matches(), which accepts
			// only text that is an address as a whole.
			if(emailId.length() > 0) {
				Pattern pattern = Patterns.EMAIL_ADDRESS;
				Matcher m = pattern.matcher(emailId);
				if (!m.matches()) {
					Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		// Sends every field, the current image URL (empty if there is none) and the local file.
		// The file is passed even when no picture was taken, in which case it does not exist on
		// disk.
		ProfileRequest.update(this, getActivity(),
				registrant.get("id"), registrant.get("eventid"),
				firstname.getText().toString(), name.getText().toString(),
				company.getText().toString(), function.getText().toString(),
				email.getText().toString(), phonenr.getText().toString(),
				description.getText().toString(), country.getText().toString(),
				registrant.get("imageurl",""), new File(getPath()));

		// The dialog cannot be cancelled, so the screen stays blocked until onComplete or onError
		// dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(),
				"general_alert_message_loading", com.paging.listview.R.string.loading));
		dialog.setCancelable(false);
		dialog.show();

		MixpanelHandler.INSTANCE.trackAction("saveprofile", "registrant",
				registrant.get("id"));
	}

	@Override
	public void onComplete() {
		// The isShowing check keeps dismiss from running on a dialog that was never shown or is
		// already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The activity can be gone by the time the request finishes; leaving the screen is skipped
		// in that case.
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onError() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The local PNG is discarded whenever the view is destroyed, whether or not it was saved.
		// If no picture was made, getPath only builds a fresh, non-existent path and nothing is
		// deleted.
		File file = new File(getPath());
		if (file.exists()) {
			file.delete();
		}
	}
}
