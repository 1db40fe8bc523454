/*
 * Supplies the tab pages of a view pager, with the page count and titles taken from the titles
 * array. For positions 0 to 3, getItem builds a new fragment, stores it in currentFragment and
 * appends it to the fragments list. Position 3 is either a web-view help page or a built-in help
 * fragment, depending on useHelpFragment. Any other position throws, so the titles array must not
 * have more than four entries.
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alredex.common.util.Urls;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final int pageCount = 4;
    /**
     * Grows by one on every getItem call; nothing in this class removes entries.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * The fragment most recently built by getItem, which need not be the page on screen.
     */
    Fragment currentFragment;
    /**
     * Always true here, so page 3 is the web-view help loaded from Urls.siteUrl.
     */
    private boolean useHelpFragment = true;

    public TabPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fg = null;
        switch (position) {
            case 0:
                fg = currentFragment = new MainFragment();
                fragments.add(currentFragment);
                break;
            case 1:
                    fg = currentFragment = new MessageFragment();
                fragments.add(currentFragment);
                break;
            case 2:
                fg = currentFragment = new ClockAlarmFragment();
                fragments.add(currentFragment);
                break;
            case 3:
                // Either the web page help or the built-in help fragment
                if (useHelpFragment) {
                    fg = currentFragment = HelpWebViewFragment.newInstance("Help", Urls.siteUrl);
                } else {
                    fg = currentFragment = new HelpFragment();
                }
                fragments.add(currentFragment);
                break;
            default:
                // The message cites pageCount (4), although the last valid position is 3.
                throw new IllegalArgumentException("The item position should be less or equal to:" + pageCount);
        }
        return fg;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
