package com.melvovio.app.utils.classes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the given fragment instances, in order, with their titles as page titles (the tab strip
 * shows them).
 */
public class FragmentWithTitlePagerAdapter extends FragmentPagerAdapter {

    private List<FragmentWithTitle> fragments;

    public FragmentWithTitlePagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
