/*
 * Lets a logged-in user write a post with an optional picture and submit it through
 * ActivityFeedRequest.addPost. The camera button opens a chooser. Camera or gallery then passes a
 * permission check and starts an outside activity. onActivityResult sends the result to a handler
 * that writes the picture into the one file returned by getPath, shrinks it in place and shows a
 * preview. The Post menu action shows a blocking progress dialog and sends the text and that file,
 * together with the eventid, sessionid and parentpostid fragment arguments. It leaves the screen
 * on success, and onDestroy deletes the file.
 */
package com.melvovio.app.modules.activityfeed;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AddPostFragment extends BaseFragment {

    /**
     * icon shows the current attendee's avatar, image previews the chosen picture, and takePicture
     * is the camera button that opens the chooser.
     */
    private ImageView icon, image, takePicture;
    private TextView text;
    private View bottombar;

    /**
     * Set on the first getPath call and then fixed for this instance, so capture, gallery copy,
     * downsampling, upload and deletion all use the same file.
     */
    private String imagePath;

    /**
     * Kept in a field so either addPost callback can dismiss it.
     */
    private ProgressDialog dialog;

    /**
     * These two codes have two jobs: each is an item index in the chooser built by takePicture,
     * and each is the request code passed to startActivityForResult and matched again in
     * onActivityResult.
     */
    private final int CODE_CAMERA = 0;
    private final int CODE_GALLERY = 1;
    private final int POST = 31;
    /**
     * Permission request codes; onRequestPermissionsResult uses them to decide whether the camera
     * or the gallery intent fires after a grant.
     */
    private final int REQUEST_CAMERA = 64;
    private final int REQUEST_GALLERY = 65;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Post action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Post action is always shown in the bar, and its label is looked up by key through
        // Localization.
        menu.add(0, POST, 0, Localization.getStringByName(getActivity(), "activityfeed_action_post", R.string.post)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case POST:
                post();
                break;
        }
        // Every item, POST included, still goes on to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once. On later calls it is detached from its old parent,
        // because a view can have only one parent, and reused.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_add_post, container, false);
        } else {
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            // Marks reuse, so onActivityCreated does not look up the views or attach the listeners
            // a second time.
            retained = true;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs on every creation, the retained case included, unlike the binding block below.
        Localization.setText(getView(), R.id.onyourmind, "activityfeed_label_on_your_mind", R.string.Whats_on_your_mind);

        if (!retained) {
            icon = (ImageView) getView().findViewById(R.id.icon);
            image = (ImageView) getView().findViewById(R.id.image);
            takePicture = (ImageView) getView().findViewById(R.id.takePicture);
            text = (TextView) getView().findViewById(R.id.text);
            bottombar = getView().findViewById(R.id.bottombar);

            if (UserModule.isLoggedIn(getActivity())) {
                // The avatar comes from the local attendees table, keyed by the logged-in attendee
                // id. With no imageurl, icon keeps the visibility set in its layout.
                TCObject attendee = DB.getFirstObject("attendees", "id", UserModule.getAttendeeId(getActivity()));
                if (attendee.has("imageurl")) {
                    icon.setVisibility(View.VISIBLE);
                    new FastImageLoader(getActivity()).DisplayImage(attendee.get("imageurl"), icon);
                }
            }

            // The bar and camera-icon colours come from LO values, so the screen follows the
            // configured navigation colours.
            bottombar.setBackgroundColor(LO.getLo("navbarColor"));
            takePicture.setImageDrawable(UI.getColorOverlay(getActivity(), com.melvovio.westpac2017600000078.R.drawable.icon_camera, LO.getLo("navigationColor")));
            takePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });
        }
    }

    public void takePicture() {
        // The order of the items must match CODE_CAMERA = 0 and CODE_GALLERY = 1, because the
        // click handler switches on the index of the clicked item.
        CharSequence[] items = {Localization.getStringByName(getActivity(), "activityfeed_action_take_picture", R.string.takepic), Localization.getStringByName(getActivity(), "activityfeed_action_open_gallery", R.string.opengallery)};
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case CODE_CAMERA:
                        camera();
                        break;
                    case CODE_GALLERY:
                        gallery();
                        break;
                }
            }
        }).show();
    }

    public void post() {
        // The dialog cannot be cancelled, so the user cannot act on the screen until a callback
        // dismisses it.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        // Hides the soft keyboard so it does not stay open while the request runs or after the
        // screen is left.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

        // The arguments are listener, event id, session id, parent post id, text and picture file.
        // getPath always returns a path, so a File is passed even when no picture was taken.
        ActivityFeedRequest.addPost(getActivity(), new ActivityFeedRequest.ActivityFeedListener() {
            @Override
            public void onSucces() {

                MixpanelHandler.INSTANCE.trackAction("addpost", "activityfeedsettings", getArguments().getString("parentpostid"));

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Leaves the screen only on success. On failure the screen and the typed text
                // stay, and a toast is shown.
                getActivity().onBackPressed();
            }

            @Override
            public void onFail() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
            }
        }, getArguments().getString("eventid"), getArguments().getString("sessionid"), getArguments().getString("parentpostid"), text.getText().toString(), new File(getPath()));
    }

    private void camera() {
        // When Check.hasPermissionInManifest returns false for CAMERA, the runtime grants for
        // CAMERA and READ_EXTERNAL_STORAGE are both checked first. Otherwise the capture intent
        // fires at once.
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();
            } else {
                // Both permissions are asked for in one request. The outcome comes back to
                // onRequestPermissionsResult under REQUEST_CAMERA.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CAMERA);
            }
        } else {
            fireTakePictureIntent();
        }
    }

    private void gallery() {
        // Uses the same manifest and runtime checks as camera, with REQUEST_GALLERY, so the grant
        // leads to the picker rather than the camera.
        if (!Check.hasPermissionInManifest(getContext(), "CAMERA")) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_GALLERY);
            }
        } else {
            fireGalleryIntent();
        }
    }

    private void fireTakePictureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        // The camera app writes the full image straight to the getPath file, so handleCamera does
        // not need the returned Intent.
        File imageFile = new File(getPath());
        Uri imageUri;

        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // These flags grant the camera app access to the content Uri so it can write the picture.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivityForResult(intent, CODE_CAMERA);
    }

    private void fireGalleryIntent() {
        // ACTION_PICK on the external images collection returns the chosen item's content Uri in
        // the result Intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, CODE_GALLERY);
    }

    private String getPath() {
        // The name is the external storage root, then /images/activity_feed_, then the current
        // time in milliseconds, then .png. It is created only once per fragment instance.
        if (imagePath == null) {
            imagePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";
            File f = new File(Environment.getExternalStorageDirectory() + "/images");
            // mkdirs makes the images folder so that later writes to the file find their
            // directory. It changes nothing if the folder already exists.
            f.mkdirs();
        }
        return imagePath;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // The camera path needs only the first result (CAMERA), while the gallery path needs
            // both results granted. The length checks cover the empty array returned when the
            // request is interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fireTakePictureIntent();
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                fireGalleryIntent();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the preview and file stay as they were.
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

    private void handleCamera() {
        // The camera has already written to the getPath file, so only the downsample and preview
        // step is left.
        setBitmap();
    }

    private void handleGallery(Intent data) {
        Uri selectedImage = data.getData();
        // Turns the picked content Uri into a file-system path through the DATA column. filePath
        // stays null if the cursor is null or empty or lacks the column.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        String filePath = null;
        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Copies the picked image into the getPath file, so gallery and camera both end with the
        // picture in the same place.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(filePath));
            out = new FileOutputStream(new File(getPath()));

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read stops returning bytes; it returns -1 at end of
            // stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            // A failed copy is only logged, and setBitmap still runs on whatever the file holds.
            e.printStackTrace();
        } finally {
            // Closes again in finally in case an exception skipped the explicit closes above.
            // Closing a file stream that is already closed does nothing.
            closeQuietly(in);
            closeQuietly(out);
        }

        setBitmap();
    }

    private void setBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height, so a 4000x3000 photo
        // becomes 1000x750, a sixteenth of the pixels.
        options.inSampleSize = 4;

        // The reduced bitmap overwrites its own source file, so the file later uploaded by post is
        // the smaller version.
        Bitmap bmp = BitmapFactory.decodeFile(getPath(), options);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getPath());
            // PNG is lossless, so the quality value 100 has no effect for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
        image.setImageBitmap(bmp);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * Null-safe close that only logs an IOException, so cleanup in finally blocks never throws.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the picture file when the fragment is destroyed. If no picture was ever chosen,
        // getPath makes up a new name here that does not exist yet, so nothing is deleted.
        File f = new File(getPath());
        if (f.exists()) {
            f.delete();
        }
    }
}
