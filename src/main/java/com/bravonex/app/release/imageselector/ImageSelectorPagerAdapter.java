/*
 * Supplies a ViewPager with a growing list of picker tab fragments and turns each fragment's tab
 * key into an upper-case page title.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravonex.app.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectorPagerAdapter extends FragmentStatePagerAdapter {

    private List<ImageSelectorCardFragment> fragments;
    private Context context;

    public ImageSelectorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        fragments = new ArrayList<>();
    }

    public void addFragment(ImageSelectorCardFragment fragment) {
        // Notifying after each add makes the pager pick up the new page count from getCount.
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it bypass notifyDataSetChanged.
     */
    public List<ImageSelectorCardFragment> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTabTitle(fragments.get(position).getCurrentTab());
    }

    /**
     * Maps the four known tab keys to their titles, with the unsplash title a fixed literal rather
     * than a resource. The tab must be one of these keys, since title stays null for any other and
     * is then upper-cased.
     */
    private String getTabTitle(String tab) {
        String title = null;
        if ("tab_all".equals(tab)) {
            title = context.getString(R.string.photo_lla_bat_dirg);
        } else if ("tab_video".equals(tab)){
            title = context.getString(R.string.photo_oediv_bat_dirg);
        } else if ("tab_image".equals(tab)) {
            title = context.getString(R.string.photo_otohp_bat_dirg);
        } else if ("tab_unsplash".equals(tab)) {
            title = "Unsplash";
        }
        return title.toUpperCase();
    }
}
