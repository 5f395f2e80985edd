/*
 * Hosts attendance editing for a past schedule as tabbed pages. Page 0 is
 * PastEventAttendanceFragment, and page 1, a bulk page for all members, exists only when the
 * schedule is not volunteer-only. The schedule comes from MainApplication during onCreate, and a
 * missing schedule finishes the activity before views are bound. The adapter, the page count and
 * the tab visibility all read that schedule. A back key press is forwarded to the selected page's
 * fragment, which is located by the FragmentPagerAdapter tag.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomViewPager;

public class SetAttendanceForPastEventTabActivity extends BaseActivity {
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private Schedule schedule;

    // Tag under which FragmentPagerAdapter registers the page fragment
    private String getFragmentTag(int position) {
        // Null before bindViews runs. For a pager with id N, position 0 yields
        // "android:switcher:N:0", the tag FragmentPagerAdapter uses.
        if (viewPager != null)
            return "android:switcher:" + viewPager.getId() + ":" + position;
        else return null;
    }

    private int getPageCount() {
        // volunteerOnly limits the pager to page 0. The adapter's titles array uses the same rule,
        // so getPageTitle stays in bounds.
        if (schedule.volunteerOnly)
            return 1;
        else
            return 2;
    }

    private void initActionBar() {
        Logger.logMessage("SetAttendanceForPastEventTabActivity", "initActionbarItems()");
        ActionBar actionBar = getSupportActionBar();
        // Needs the toolbar installed by bindViews, so onCreate must call bindViews before
        // initActionBar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void bindViews() {
        Logger.logMessage("SetAttendanceForPastEventTabActivity", "bindViews()");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This assignment is what lets getFragmentTag return a tag instead of null.
        viewPager = (CustomViewPager)findViewById(R.id.container);
        PastEventTabAdapter sectionsPagerAdapter = new PastEventTabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are generated from the adapter's getPageTitle values.
        tabLayout.setupWithViewPager(viewPager);

        if (schedule.volunteerOnly) {
            // A single page needs no tab strip, so it is hidden.
            tabLayout.setVisibility(View.GONE);
        }
    }

    public class PastEventTabAdapter extends FragmentPagerAdapter {
        private String[] titles = null;

        public PastEventTabAdapter(FragmentManager fm) {
            super(fm);

            // The titles array has one or two entries, matching getPageCount.
            if (schedule.volunteerOnly)
                titles = new String[]{getString(R.string.individual_member)};
            else
                titles = new String[]{getString(R.string.individual_member), getString(R.string.all_members_camel_case)};
        }
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Instances are created only when FragmentPagerAdapter finds no fragment
                    // already added for the position's tag. Later lookups by that tag return them.
                    return new PastEventAttendanceFragment();
                case 1:
                    return new SetBulkAttendanceForPastEventFragment();
                default:
                    // Not reached while getCount returns 1 or 2.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (titles == null)
                return null;

            // A position outside the titles array would throw; getCount keeps the pager within
            // range.
            return titles[position];
        }
    }

    private Fragment findPageFragment(int position) {
        Logger.logLine("SetAttendanceForPastEventTabActivity", "getFragment()");
        String fragmentTag = getFragmentTag(position);
        // When the pager is not bound, the tag is null and the method returns null without a
        // lookup.
        if (!TextUtils.isEmpty(fragmentTag)) {
            return getSupportFragmentManager().findFragmentByTag(fragmentTag);
        } else
            return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("SetAttendanceForPastEventTabActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_tab);

        MainApplication application = (MainApplication) getApplication();
        schedule = application.getSchedule();
        // Returning right after finish prevents bindViews and the adapter from reading a null
        // schedule.
        if (schedule == null) {
            finish();
            return;
        }

        bindViews();
        initActionBar();

        AdView adView = findViewById(R.id.ad_view);
        // The ad view comes from the shared layout and is loaded by BaseActivity.
        loadBannerAd(adView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("SetAttendanceForPastEventTabActivity", "onKeyDown()");
        // The first search press and a long menu press are consumed and do nothing.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
        {
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
        {
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // A -1 position from a missing tab layout gives a tag no page was added under, so the
            // lookup yields null.
            Fragment fragment = findPageFragment(getCurrentTabPosition());
            if (fragment != null && fragment instanceof PastEventAttendanceFragment)
            {
                ((PastEventAttendanceFragment) fragment).handleBackPress();
                // Consumes back so the attendance page handles it instead of the activity's
                // default behaviour.
                return true;
            }

            if (fragment != null && fragment instanceof SetBulkAttendanceForPastEventFragment)
            {
                ((SetBulkAttendanceForPastEventFragment) fragment).handleBackKeyPress();
                // The bulk page uses its own handleBackKeyPress and also consumes the event.
                return true;
            }
        }

        // Falls back to the default key handling when no page fragment took the key.
        return super.onKeyDown(keyCode, event);
    }

    public int getCurrentTabPosition() {
        // Returns -1 when tabLayout is still null.
        if (tabLayout != null)
            return tabLayout.getSelectedTabPosition();
        else
            return -1;
    }
}
