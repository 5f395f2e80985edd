/*
 * Provides a mediation custom-event banner that shows a search ad. requestBannerAd stores the
 * listener and context and creates one 320x60 SearchAdView on first use. It loads that view with a
 * query picked at random from a comma-separated preference list. The shared adListener reports the
 * result to the mediation listener, wrapping the view in a ViewSwitcher on success. The lifecycle
 * methods forward to the view once it exists.
 */
package com.brirorix.instateam.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class CustomSearchAds implements CustomEventBanner {

	private CustomEventBannerListener mListener;
	private SearchAdView mSearchAdView;
	private Context mContext;

	@Override
	public void onDestroy() {
		if (mSearchAdView != null) {
			mSearchAdView.destroy();
		}

	}

	@Override
	public void onPause() {
		if (mSearchAdView != null) {
			mSearchAdView.pause();
		}

	}

	@Override
	public void onResume() {
		if (mSearchAdView != null) {
			mSearchAdView.resume();
		}

	}

	@Override
	public void requestBannerAd(Context context,
			CustomEventBannerListener customEventBannerListener,
			String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
			Bundle bundle) {
		Logger.logLine("CustomSearchAds", "Request search ads");
		mListener = customEventBannerListener;
		mContext = context;
		// The view is reused across requests and keeps the context it was created with; only
		// mListener and mContext are replaced each time.
		if (mSearchAdView == null) {
			Logger.logMessage("CustomSearchAds", "Request search ads: init search ads");
			mSearchAdView = new SearchAdView(mContext);
			mSearchAdView.setAdUnitId(mContext.getResources().getString(
					R.string.search_ads));
			AdSize searchAdSize = new AdSize(320, 60);
			mSearchAdView.setAdSize(searchAdSize);
		}
		String searchAdQuery;
		String strSearchAdQueryList = PreferenceStore.getSearchAdQueryList();
		// Falls back to "sports" when the list is null or empty, or when it holds only commas:
		// ",,".split(",") yields an empty array because trailing empty strings are dropped.
		// Entries are not trimmed, so "a, b" can yield " b".
		if (!TextUtils.isEmpty(strSearchAdQueryList)) {
			ArrayList<String> searchAdQueryList = new ArrayList(
					Arrays.asList(strSearchAdQueryList.split(",")));
			if (!searchAdQueryList.isEmpty()) {
				int size = searchAdQueryList.size();
				Random randomGenerator = new Random();
				searchAdQuery = searchAdQueryList.get(randomGenerator
						.nextInt(size));
			} else {
				searchAdQuery = "sports";
			}
		} else {
			searchAdQuery = "sports";
		}
		Logger.logMessage("CustomSearchAds", "Request search ads: searchAdQuery = " + searchAdQuery);
		mSearchAdView.loadAd(new SearchAdRequest.Builder().setQuery(
				searchAdQuery).build());
		mSearchAdView.setAdListener(adListener);
	}

	private AdListener adListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			Logger.logMessage("CustomSearchAds", "onAdFailedToLoad(): Search ads fails: errorCode = " + errorCode);
			if (mListener != null) {
				// Every failure is passed on as code 0, whatever errorCode the search view
				// reported.
				mListener.onAdFailedToLoad(0);
			}
		}

		@Override
		public void onAdLoaded() {
			Logger.logMessage("CustomSearchAds", "onAdLoaded(): Search ads");
			try {
				if (mListener != null) {
					// If mSearchAdView is still attached to an earlier switcher, it is detached
					// before being added to the new one.
					if (mSearchAdView.getParent() instanceof ViewGroup) {
						((ViewGroup) mSearchAdView.getParent()).removeView(mSearchAdView);
					}
					// The ad goes out inside a new ViewSwitcher on each load. Any exception while
					// wrapping it is reported as a failure instead of a loaded ad.
					ViewSwitcher demoView = new ViewSwitcher(mContext);
					demoView.addView(mSearchAdView);
					mListener.onAdLoaded(demoView);
				}
			} catch (Exception exception) {
				Logger.logLine("CustomSearchAds", "onAdLoaded(): Search ads failed : " + exception);
				if (mListener != null) {
					mListener.onAdFailedToLoad(0);
				}
			}
		}
	};
}
