/*
 * Provides a mediation custom-event banner filled from the app's own ad server. requestBannerAd
 * picks a location, GPS first and then the manually set one, and passes it as lat/lon parameters
 * to loadInHouseAds. loadInHouseAds checks for a context and a network, then enqueues a Retrofit
 * bannerAds call. Only an HTTP success whose body has status 200 and a non-empty payload is
 * rendered, as HTML in a WebView via showAdHtml. Other outcomes report failure to the listener
 * when one is set. mListener and mContext are overwritten by each request and read by the
 * callbacks.
 */
package com.brirorix.instateam.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.InHouseCustomAdResponse;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InHouseCustomAds implements CustomEventBanner {
    private CustomEventBannerListener mListener;
    private Context mContext;

    /**
     * There is nothing to destroy, pause or resume, because no view is kept here once the WebView
     * is handed to the listener.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * A null context counts as no network, since there is nothing to pass to NetworkUtils.
     */
    private boolean isNetworkAvailable() {
        if (mContext == null) {
            return false;
        }
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            return true;
        } else {
            Logger.logMessage("InHouseCustomAds", "isNetworkAvailable(): No N/w Available");
            return false;
        }
    }

    private void loadInHouseAds(HashMap<String, String> map) {
        // A missing context is reported as error 0, while a missing network below uses code 2.
        if (mContext == null) {
            if (mListener != null) {
                mListener.onAdFailedToLoad(0);
            }
            return;
        }

        if (!isNetworkAvailable()) {
            if (mListener != null) {
                // network error
                mListener.onAdFailedToLoad(2);
            }
            return;
        }

        RequestManager.BannerAdService webService = RequestManager
                .getInstance().getInHouseCustomAdsService(mContext);
        Logger.logMessage("InHouseCustomAds", "loadInHouseAdsFromServer()");
        Call<InHouseCustomAdResponse> requestDataResponseCall = webService
                .bannerAds(UiUtils.removeNullValues(map));
        requestDataResponseCall
                .enqueue(new Callback<InHouseCustomAdResponse>() {
                    @Override
                    public void onResponse(
                            Call<InHouseCustomAdResponse> call,
                            Response<InHouseCustomAdResponse> response) {
                        // resetInHouseCustomAdsService is called first in both onResponse and
                        // onFailure, so it runs for every completed call, whatever the outcome.
                        RequestManager.getInstance()
                                .resetInHouseCustomAdsService();
                        if (mContext == null) {
                            if (mListener != null) {
                                mListener.onAdFailedToLoad(0);
                            }
                            return;
                        }
                        Logger
                                .logMessage("InHouseCustomAds",
                                        "loadInHouseAdsFromServer(): Success Case");

                        // A non-2xx or null response, a null body, a status other than 200, or an
                        // empty payload each end in onAdFailedToLoad(0). Only status 200 with a
                        // payload reaches showAdHtml.
                        if ((response != null) && response.isSuccessful()) {
                            InHouseCustomAdResponse inHouseCustomAdResponse = response.body();
                            if (inHouseCustomAdResponse != null) {
                                if (inHouseCustomAdResponse.status == 200) {
                                    Logger
                                            .logMessage("InHouseCustomAds",
                                                    "got inhouse custom ad response");
                                    if (!TextUtils
                                            .isEmpty(inHouseCustomAdResponse.payload)) {
                                        showAdHtml(inHouseCustomAdResponse.payload);
                                    } else if (mListener != null) {
                                        mListener.onAdFailedToLoad(0);
                                    }
                                } else {
                                    Logger
                                            .logMessage("InHouseCustomAds",
                                                    "loadInHouseAdsFromServer(): Success Case: error case");
                                    // The server's error code and message are only logged; the
                                    // mediation listener is always given 0.
                                    if (mListener != null) {
                                        mListener.onAdFailedToLoad(0);
                                    }
                                    if (inHouseCustomAdResponse.error != null) {
                                        Logger
                                                .logMessage(
                                                        "InHouseCustomAds",
                                                        "code = "
                                                                + inHouseCustomAdResponse.error.code);
                                        Logger
                                                .logMessage(
                                                        "InHouseCustomAds",
                                                        "msg = "
                                                                + inHouseCustomAdResponse.error.msg);
                                    }
                                }
                            } else if (mListener != null) {
                                mListener.onAdFailedToLoad(0);
                            }
                        } else {
                            Logger
                                    .logLine("InHouseCustomAds",
                                            "loadInHouseAdsFromServer() : retrofit errorMsg");
                            if (mListener != null) {
                                mListener.onAdFailedToLoad(0);
                            }
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<InHouseCustomAdResponse> call, Throwable t) {
                        RequestManager.getInstance()
                                .resetInHouseCustomAdsService();
                        // Unlike onResponse, this tells the listener about the failure before the
                        // context check, so it is notified even when the context is gone.
                        if (mListener != null) {
                            mListener.onAdFailedToLoad(0);
                        }

                        if (mContext == null) {
                            return;
                        }
                        Logger
                                .logMessage("InHouseCustomAds",
                                        "loadInHouseAdsFromServer(): ERROR Case: error");
                    }
                });
    }

    @SuppressLint("NewApi")
    private void showAdHtml(String payload) {
        try {
            Logger.logLine("InHouseCustomAds",
                    "got xad bottom ads successfully");
            if (mListener != null) {
                final WebView webView = new WebView(mContext);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // The 50 dp height is converted to pixels for this screen; for example, a density
                // of 2.0 gives 100 px.
                float size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50, mContext
                                .getResources().getDisplayMetrics());

                webView.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, (int) size));
                // The payload is loaded as an HTML document in UTF-8 with no base URL, so relative
                // links in it have no host to resolve against.
                webView.loadDataWithBaseURL(null, payload, "text/html", "UTF-8",
                        null);
                if (UiUtils.isHoneycombOrNewer()) {
                    // Software layer rendering is applied only on Honeycomb or newer, where
                    // setLayerType exists. The NewApi suppression on this method relies on that
                    // check.
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                ViewSwitcher demoView = new ViewSwitcher(mContext);
                demoView.addView(webView);
                mListener.onAdLoaded(demoView);
            }
        } catch (Exception exception) {
            // Any exception while building or loading the WebView is reported to the listener as
            // failure 0.
            Logger.logLine("InHouseCustomAds", "xad bottom ads failed");
            if (mListener != null) {
                mListener.onAdFailedToLoad(0);
            }
        }
    }

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener customEventBannerListener,
                                String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
                                Bundle bundle) {
        Logger.logLine("InHouseCustomAds", "inside requestBannerAd XAD");
        mListener = customEventBannerListener;
        mContext = context;
        HashMap<String, String> headerParams = new HashMap<String, String>();
        Location gpsLocation = PreferenceStore.getGpsLocation();
        Location location = null;
        // A stored location counts only if both its latitude and longitude are non-zero, so a
        // point exactly on the equator or prime meridian is treated as no fix. For example, GPS
        // (0, 12.5) is skipped and the manual location is tried next.
        if (gpsLocation != null) {
            if ((gpsLocation.getLatitude() != 0)
                    && (gpsLocation.getLongitude() != 0)) {
                location = gpsLocation;
            }
        }
        // fall back to the manually chosen location when GPS has no fix
        if (location == null) {
            Location manualLocation = PreferenceStore
                    .getManualLocation();
            if (manualLocation != null) {
                if ((manualLocation.getLatitude() != 0)
                        && (manualLocation.getLongitude() != 0)) {
                    location = manualLocation;
                }
            }
        }

        // With no usable location the map stays empty, and the ad is requested without lat/lon.
        // Otherwise the coordinates are sent as decimal strings, such as "48.1".
        if (location != null) {
            if ((location.getLatitude() != 0)
                    && (location.getLongitude() != 0)) {
                headerParams.put("lat", "" + location.getLatitude());
                headerParams.put("lon", "" + location.getLongitude());
            }
        }
        loadInHouseAds(headerParams);
    }
}
