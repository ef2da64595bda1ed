package com.melvovio.app.utils.classes;

import android.support.v4.app.Fragment;

/**
 * A fragment together with the title of its tab.
 */
public class FragmentWithTitle {

    private Fragment fragment;
    private String title;

    public FragmentWithTitle(Fragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTitle() {
        return title;
    }
}
