/*
 * Shows one image full screen on black, with the poster's avatar and name, from four string
 * arguments. onCreate copies the arguments into fields and finishes the host activity when there
 * is no image URL. onViewCreated then hides the action bar, shows either the profile picture or
 * uppercase initials, builds the display name and loads the main image. The close control finishes
 * the host activity.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.westpac2017600000078.R;

public class FullScreenImage extends BaseFragment {

    public static final String KEY_FIRST_NAME = "KEY_FIRST_NAME";
    public static final String KEY_LAST_NAME = "KEY_LAST_NAME";
    public static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";
    public static final String KEY_PROFILE_URL = "KEY_PROFILE_URL";

    /**
     * Each field falls back to "" when its key is missing, but stays null when there is no
     * arguments bundle at all; the null-or-empty checks below treat both cases the same.
     */
    private String firstName, lastName, imageUrl, profileUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            firstName = bundle.getString(KEY_FIRST_NAME, "");
            lastName = bundle.getString(KEY_LAST_NAME, "");
            imageUrl = bundle.getString(KEY_IMAGE_URL, "");
            profileUrl = bundle.getString(KEY_PROFILE_URL, "");
        }
        // With no image there is nothing to show, so the whole host activity is finished, not just
        // this fragment.
        if (StringUtil.isNullOREmpty(imageUrl)) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar is hidden only when the host is a BaseActivity that has one; other hosts
        // keep theirs.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity.getSupportActionBar() != null) {
                baseActivity.getSupportActionBar().hide();
            }
        }

        view.setBackgroundColor(Color.BLACK);
        ImageView profilePic = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        TextView initialText = view.findViewById(R.id.tv_initial);
        TextView name = view.findViewById(R.id.tv_name);
        name.setTextColor(Color.WHITE);
        ImageView fullImage = view.findViewById(R.id.iv_image);
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click can arrive after the fragment is detached, when getActivity() returns
                // null.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        // Initials are the first letter of each name part, uppercased: first "ann" and last "lee"
        // give "AL", only a last name gives "L", and neither gives empty text.
        if (StringUtil.isNullOREmpty(profileUrl)) {
            profilePic.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            StringBuilder initials = new StringBuilder();
            if (!StringUtil.isNullOREmpty(firstName)) {
                initials.append(Character.toUpperCase(firstName.charAt(0)));
            }

            if (!StringUtil.isNullOREmpty(lastName)) {
                initials.append(Character.toUpperCase(lastName.charAt(0)));
            }
            initialText.setText(initials);
        } else {
            profilePic.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            ImageUtil.showImage(getContext(),profilePic, profileUrl, R.drawable.icon_exhibitors);
        }

        // The space is added only after a first name, so "Ann" and "Lee" read "Ann Lee", and a
        // lone last name has no leading space.
        StringBuilder completeName = new StringBuilder();
        if (!StringUtil.isNullOREmpty(firstName)) {
            completeName.append(firstName).append(" ");
        }
        if (!StringUtil.isNullOREmpty(lastName)) {
            completeName.append(lastName);
        }
        name.setText(completeName);
        ImageUtil.showImage(getContext(),fullImage, imageUrl);
        UI.setFont((ViewGroup) view);
        // Only the initials use the themed text colour; the name keeps white so it shows on the
        // black background.
        int textColor = LO.getLo("textcolor");
        initialText.setTextColor(textColor);
    }
}
