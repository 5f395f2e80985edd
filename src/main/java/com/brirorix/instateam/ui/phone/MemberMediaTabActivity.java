package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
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
import com.brirorix.instateam.ui.MemberMediaGridFragment;

/**
 * A member's photos (tab 0) and files (tab 1), each a MemberMediaGridFragment over the lists
 * PersonActivity left in MainApplication. The fragments register for their tab's selection
 * changes; laid out like MediaChatTabActivity.
 */
public class MemberMediaTabActivity extends BaseActivity {
    private static final String TAG = "MemberMediaTabActivity";
    public static final String TEAM_ID = TAG + "#TEAM_ID";
    public static final String MEMBER_ID = TAG + "#MEMBER_ID";
    private static final String MEDIA_TYPE = "MemberMediaGridFragment#MEDIA_TYPE";
    /** The preview's media types: 1 images, 3 files. */
    private static final byte MEDIA_TYPE_IMAGE = 1;
    private static final byte MEDIA_TYPE_FILE = 3;

    /** Told when its tab is selected, left or tapped again. */
    public interface OnTabSelectedListener {
        void onTabSelected();

        void onTabUnselected();

        void onTabReselected();
    }

    private ViewPager viewPager;
    private final OnTabSelectedListener[] tabListeners = new OnTabSelectedListener[2];

    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.photos : R.string.files);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString(TEAM_ID, getIntent().getStringExtra(TEAM_ID));
            args.putString(MEMBER_ID, getIntent().getStringExtra(MEMBER_ID));
            args.putByte(MEDIA_TYPE, position == 0 ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_FILE);
            MemberMediaGridFragment fragment = new MemberMediaGridFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_tab);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                OnTabSelectedListener listener = listenerAt(tab.getPosition());
                if (listener != null) {
                    listener.onTabSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                OnTabSelectedListener listener = listenerAt(tab.getPosition());
                if (listener != null) {
                    listener.onTabUnselected();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                OnTabSelectedListener listener = listenerAt(tab.getPosition());
                if (listener != null) {
                    listener.onTabReselected();
                }
            }
        });
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    private OnTabSelectedListener listenerAt(int index) {
        return index >= 0 && index < tabListeners.length ? tabListeners[index] : null;
    }

    public int getCurrentTabIndex() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public void setOnTabSelectedListener(int tabIndex, OnTabSelectedListener listener) {
        if (tabIndex >= 0 && tabIndex < tabListeners.length) {
            tabListeners[tabIndex] = listener;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && viewPager != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
            if (fragment instanceof MemberMediaGridFragment && ((MemberMediaGridFragment) fragment).handleBackPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
