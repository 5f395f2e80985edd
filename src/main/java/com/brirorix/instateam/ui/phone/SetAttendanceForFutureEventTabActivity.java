/*
 * Shows attendance editing for an upcoming schedule as swipeable pages. Page 0 edits individual
 * members, and page 1, shown only when the schedule is not volunteer-only, edits all members at
 * once. onCreate reads the schedule from MainApplication and finishes the activity if there is
 * none, before any view is bound. getPageCount, bindViews and the adapter all depend on that
 * schedule being non-null. The back key is routed to the selected page's fragment, which is found
 * by the tag FragmentPagerAdapter gives it, so each page handles back itself.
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

public class SetAttendanceForFutureEventTabActivity extends BaseActivity {
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private Schedule schedule;

    // Tag under which FragmentPagerAdapter registers the page fragment
    private String getFragmentTag(int position) {
        // Returns null until bindViews has assigned viewPager. For a pager with id N, position 1
        // gives "android:switcher:N:1".
        if (viewPager != null)
            return "android:switcher:" + viewPager.getId() + ":" + position;
        else return null;
    }

    private int getPageCount() {
        // The adapter's page count and its titles array both follow volunteerOnly. They must stay
        // in step, or getPageTitle would index past the array.
        if (schedule.volunteerOnly)
            return 1;
        else
            return 2;
    }

    private void initActionBar() {
        Logger.logMessage("SetAttendanceForFutureEventTabActivity", "initActionbarItems()");
        ActionBar actionBar = getSupportActionBar();
        // Relies on bindViews having already called setSupportActionBar, which is why onCreate
        // calls bindViews first.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void bindViews() {
        Logger.logMessage("SetAttendanceForFutureEventTabActivity", "bindViews()");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // viewPager must be assigned here before findPageFragment can build a tag.
        viewPager = (CustomViewPager)findViewById(R.id.container);
        FutureEventTabAdapter sectionsPagerAdapter = new FutureEventTabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs are created from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        if (schedule.volunteerOnly) {
            // With only one page, the tab strip is hidden.
            tabLayout.setVisibility(View.GONE);
        }
    }

    public class FutureEventTabAdapter extends FragmentPagerAdapter {
        private String[] titles = null;

        FutureEventTabAdapter(FragmentManager fm) {
            super(fm);

            // The titles array is given the same length that getPageCount returns, so positions 0
            // to count-1 are always valid indexes.
            if (schedule.volunteerOnly)
                titles = new String[]{getString(R.string.individual_member)};
            else
                titles = new String[]{getString(R.string.individual_member), getString(R.string.all_members_camel_case)};
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when no fragment is already
                    // registered under that position's tag, so these instances are what
                    // findPageFragment later finds.
                    return new SetAttendanceFragment();
                case 1:
                    return new SetBulkAttendanceForFutureEventFragment();
                default:
                    // This case is not reached while getCount returns at most 2.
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

            return titles[position];
        }
    }

    private Fragment findPageFragment(int position) {
        Logger.logLine("SetAttendanceForFutureEventTabActivity", "getFragment()");
        String fragmentTag = getFragmentTag(position);
        // A null tag means there is no pager yet, so no fragment is looked up.
        if (!TextUtils.isEmpty(fragmentTag)) {
            return getSupportFragmentManager().findFragmentByTag(fragmentTag);
        } else
            return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("SetAttendanceForFutureEventTabActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_tab);

        MainApplication application = (MainApplication) getApplication();
        schedule = application.getSchedule();
        // Finishing and returning here skips bindViews, so nothing reads schedule while it is
        // null.
        if (schedule == null) {
            finish();
            return;
        }

        bindViews();
        initActionBar();

        AdView adView = findViewById(R.id.ad_view);
        // The banner ad is loaded through BaseActivity.loadBannerAd.
        loadBannerAd(adView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("SetAttendanceForFutureEventTabActivity", "onKeyDown()");
        // Consumes the first search key press and a long press of the menu key, so neither reaches
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
        {
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
        {
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // If tabLayout is null, the position is -1, and no page is registered under a -1 tag,
            // so the fragment is null.
            Fragment fragment = findPageFragment(getCurrentTabPosition());
            if (fragment != null && fragment instanceof SetAttendanceFragment)
            {
                ((SetAttendanceFragment) fragment).handleBackPress();
                // Returning true consumes the back key, so the fragment decides what back does and
                // default handling is skipped.
                return true;
            }

            if (fragment != null && fragment instanceof SetBulkAttendanceForFutureEventFragment)
            {
                ((SetBulkAttendanceForFutureEventFragment) fragment).handleBackKeyPress();
                return true;
            }
        }
        // Any other key, or back with no matching fragment, gets the default activity handling.
        return super.onKeyDown(keyCode, event);
    }

    public int getCurrentTabPosition() {
        // Returns -1 when the tab layout has not been bound.
        if (tabLayout != null)
            return tabLayout.getSelectedTabPosition();
        else
            return -1;
    }
}
