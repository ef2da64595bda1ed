/*
 * Previews text, a local image or a remote image passed as arguments, and shares them through
 * ShareUtil.ShareTask from either the menu item or an on-screen view. onCreate reads the three
 * argument keys and finishes the host activity when none has a value. For a local image, the first
 * onViewCreated decodes the file at reduced size and writes that smaller PNG back over the same
 * path. Because the fragment is retained, imageReduced survives view recreation, so later passes
 * decode the file as stored without rewriting it. Each share cancels any running task before
 * starting a new one.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ShareUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.io.FileOutputStream;

public class ShareFragment extends BaseFragment implements View.OnClickListener {

    public static final String KEY_IMAGE_PATH = "KEY_IMAGE_PATH";
    public static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";
    public static final String KEY_TEXT = "KEY_TEXT";
    private String imagePath;
    private String imageUrl;
    private String text;
    private ShareUtil.ShareTask shareTask;
    /**
     * Becomes true once the local file has been overwritten with the downsampled copy, so the file
     * is shrunk only once per instance.
     */
    private boolean imageReduced;

    private static final int MENU_SHARE = 77;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // With no arguments, or with all three values empty, the host activity is finished because
        // there is nothing to share.
        if (getArguments() == null) {
            Log.i("TC : Share UI", "Data not set");
            getActivity().finish();
        } else {
            // Missing keys default to "", so the isNullOREmpty checks treat them as absent.
            text = getArguments().getString(KEY_TEXT, "");
            imagePath = getArguments().getString(KEY_IMAGE_PATH, "");
            imageUrl = getArguments().getString(KEY_IMAGE_URL, "");
            if (StringUtil.isNullOREmpty(text) && StringUtil.isNullOREmpty(imagePath)
                    && StringUtil.isNullOREmpty(imageUrl)) {
                Log.i("TC : Share UI", "Data not found");
                getActivity().finish();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_share, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem filterItem = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE,
                Localization.getStringByName(getActivity(), "session_action_filter"));
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterItem.setIcon(UI.getColorOverlay(getActivity(),
                R.drawable.ic_holo_share, LO.getLo("navigationColor")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SHARE:
                share();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        view.findViewById(R.id.view_share_on_facebook).setOnClickListener(this);
        int textColor = LO.getLo("textcolor");
        if (!StringUtil.isNullOREmpty(text)) {
            // This local TextView shadows the field of the same name, so the field is read through
            // this.text.
            TextView text = (TextView)view.findViewById(R.id.tv_text);
            text.setText(this.text);
            text.setTextColor(textColor);
        }

        // Decodes the original file at a quarter of each side: a 4000x3000 photo becomes 1000x750, a sixteenth of
        // the pixels.
        if (!StringUtil.isNullOREmpty(imagePath)) {
            ImageView picture = (ImageView)view.findViewById(R.id.iv_picture);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Once the file has been rewritten, a sample size of 1 decodes the stored, already
            // reduced image as it is.
            options.inSampleSize = imageReduced ? 1 : 4;
            Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
            FileOutputStream out = null;
            try {
                // Writes the decoded bitmap back over the source file as PNG, which is lossless
                // and ignores the quality value. If writing fails, imageReduced stays false, so
                // the next view creation shrinks the file again.
                if (!imageReduced) {
                    out = new FileOutputStream(imagePath);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    imageReduced = true;
                }
            } catch (Exception e) {
                Log.i("TC : ActivityFeed", "Error while processing captured image data : " + e
                        .getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        Log.i("TC : ActivityFeed", "Error while closing image file : " + e.getMessage());
                    }
                }
            }
            // The decoded bitmap is shown even when rewriting the file failed.
            picture.setVisibility(View.VISIBLE);
            picture.setImageBitmap(bmp);
        }

        // A remote image loads into the same ImageView. When both a path and a URL are given, this
        // load is started after the local bitmap has been set.
        if (!StringUtil.isNullOREmpty(imageUrl)) {
            ImageView picture = (ImageView) view.findViewById(R.id.iv_picture);
            picture.setVisibility(View.VISIBLE);
            ImageUtil.showImage(getContext(), picture, imageUrl);
        }

        UI.setFont((ViewGroup)view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_share_on_facebook:
                share();
                break;
        }
    }

    /**
     * Needs the view to locate postView. The task receives the text and postView when constructed
     * and the image URL as its execute argument.
     */
    private void share() {
        if (getView() == null) {
            return;
        }
        View postView = getView().findViewById(R.id.view_post_share);
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        shareTask = new ShareUtil.ShareTask(this, text, postView);
        shareTask.execute(imageUrl);
    }
}
