/*
 * Hosts two tabs, a MediaGridFragment and a ChatDocumentFragment, in a ViewPager tied to a
 * TabLayout, with a banner ad loaded below them. The adapter creates each fragment. The back key
 * is first offered to the fragment on the visible page, found by the tag FragmentPagerAdapter
 * gives it, and reaches the base class only when that fragment does not handle it.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.ChatDocumentFragment;
import com.brirorix.instateam.ui.MediaGridFragment;

public class MediaChatTabActivity extends BaseActivity {

    private static final String TAG = "MediaChatTabActivity";

    public static String messageIdKey = "ChatDocumentFragment#MESSAGE_ID";

    private ViewPager viewPager;

    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Loaded from resources; getPageTitle indexes it by page, so it needs at least two
         * entries.
         */
        private String tabTitles[] = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            tabTitles = getResources().getStringArray(R.array.tab_media_titles);
        }

        @Override
        public int getCount() {
            // Fixed at two pages; getItem returns null for any other position.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new MediaGridFragment();
                case 1:
                    return new ChatDocumentFragment();

                default:
                    break;
            }
            return null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_tab);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(
                getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }

    /**
     * Swallows the first press of the search key and long presses of the menu key; the back key is
     * handled below.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Let the visible fragment consume the back key first.
            if (viewPager.getCurrentItem() == 0) {
                // Found only by tag, so it is null while the fragment for that page is not yet
                // added.
                Fragment fragment = getFragment(0);
                if (fragment != null && fragment instanceof MediaGridFragment) {
                    if (((MediaGridFragment) fragment).handleBackKeyPress()) {
                        return true;
                    }
                }
            } else if (viewPager.getCurrentItem() == 1) {
                Fragment fragment = getFragment(1);
                if (fragment != null && fragment instanceof ChatDocumentFragment) {
                    if (((ChatDocumentFragment) fragment).handleBackPress()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private Fragment getFragment(int index) {
        Logger.logLine(TAG, "getFragment()");
        String tagString = getSwitcherTag(index);
        if (!TextUtils.isEmpty(tagString)) {
            return getSupportFragmentManager().findFragmentByTag(tagString);
        }
        return null;
    }

    /**
     * Rebuilds the tag that FragmentPagerAdapter gives its fragments from the pager id and the
     * position, e.g. "android:switcher:" + id + ":1" for the second page. Returns null while
     * viewPager is unset.
     */
    private String getSwitcherTag(int index) {
        if (viewPager != null) {
            return "android:switcher:" + viewPager.getId() + ":" + index;
        }
        return null;
    }
}
