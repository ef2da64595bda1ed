// Stand-in for the maker's library com.telratix.loopdmodules (not served): a full-screen dialog
// fragment over a blurred, darkened picture of the screen below it.
package com.telratix.loopdmodules.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;

import com.telratix.loopdmodules.util.ViewUtil;

public class BlurDialogFragment extends DialogFragment {
    /** The screen is drawn at 1/8 size and stretched back, which blurs it. */
    private static final float BLUR_SCALE = 0.125f;
    private static final int DIM_COLOR = Color.argb(120, 0, 0, 0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (activity == null || window == null) return;
        View screen = activity.getWindow().getDecorView();
        Bitmap small = ViewUtil.INSTANCE.getBitmapFromViewWithCompression(screen, BLUR_SCALE);
        BitmapDrawable background = new BitmapDrawable(getResources(), small);
        background.setFilterBitmap(true);
        background.setColorFilter(DIM_COLOR, PorterDuff.Mode.SRC_ATOP);
        window.setBackgroundDrawable(background);
    }
}
