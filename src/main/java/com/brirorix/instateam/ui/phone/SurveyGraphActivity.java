/*
 * Shows the results of one survey question as a list of answer rows and a bar chart, and may add a
 * delayed native ad below them. The question comes from a field on the application object rather
 * than from the intent, and the screen closes at once when that field is null; the intent or saved
 * state supplies only the total the bars are scaled against. bindViews builds the rows and chart
 * in one pass over the options, then decides from a user preference and an app property whether to
 * post the ad setup to adHandler. onDestroy cancels that pending post and destroys any ad view it
 * created.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.chart.BarListBuilder;
import com.brirorix.instateam.chart.BarEntry;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.SurveyAnswer;
import com.brirorix.instateam.model.SurveyQuestion;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SurveyGraphActivity extends BaseActivity {
    /**
     * Passed to the chart builder as the total the bars are measured against; 0 when the intent
     * has no extras.
     */
    private int totalValue;
    private SurveyQuestion question;
    /**
     * Constructed with the activity on the UI thread, so its runnables run on the main looper;
     * onDestroy removes any that are pending.
     */
    private final Handler adHandler = new Handler();
    /**
     * Assigned inside the delayed runnable and kept only so onDestroy can destroy the ad view.
     */
    private NativeExpressAdView nativeAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SurveyGraphActivity", "onCreate()");

        setContentView(R.layout.activity_survey_graph);

        question = ((MainApplication) getApplication()).surveyQuestion;
        // setContentView has already run, but returning here skips bindViews, which reads
        // question's options.
        if (question == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            Intent i = getIntent();
            if (i != null && i.getExtras() != null) {
                totalValue = i.getIntExtra("SurveyGraphActivity#TOTAl_VALUE", 0);
            }
        } else {
            totalValue = savedInstanceState.getInt("SurveyGraphActivity#TOTAl_VALUE");
        }

        bindViews();
        initActionbarItems();
        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }

    @Override
    public void onDestroy() {
        // Removes the ad runnable if it has not run yet, so it cannot touch the views after
        // destroy.
        adHandler.removeCallbacksAndMessages(null);
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("SurveyGraphActivity", "onSaveInstanceState()");
        outState.putInt("SurveyGraphActivity#TOTAl_VALUE", totalValue);
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        Logger.logMessage("SurveyGraphActivity", "bindViews()");

        ArrayList<BarEntry> barChartItr = new ArrayList<BarEntry>();
        LinearLayout LinearLayout_survey_answer = (LinearLayout) findViewById(R.id.LinearLayout_survey_answer);

        // Null options are skipped, and each other option yields a row and a bar with matching
        // labels: option "A" with count 4 gives a row reading "A.", the answer text and "(4)", and
        // a bar labelled "A." with value 4. Null or empty options leave the list empty and give
        // the chart no entries.
        if (question.options != null && !question.options.isEmpty()) {
            for (SurveyAnswer option : question.options) {
                if (option == null)
                    continue;

                View row = getLayoutInflater().inflate(R.layout.row_survey_answer_preview, LinearLayout_survey_answer, false);
                ((TextView) row.findViewById(R.id.TextView_label)).setText(option.option + ".");
                ((TextView) row.findViewById(R.id.TextView_answer)).setText(option.value);
                ((TextView) row.findViewById(R.id.TextView_count)).setText("(" + option.count + ")");
                LinearLayout_survey_answer.addView(row);

                barChartItr.add(new BarEntry(option.option + ".", option.count, R.color.chip_color));
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout chartContainer = (LinearLayout) findViewById(R.id.LinearLayout_graph);
        BarListBuilder chartBuilder = new BarListBuilder();
        chartBuilder.setContext(this);
        chartBuilder.setEntries(barChartItr);
        chartBuilder.setTotalValue(totalValue);
        chartBuilder.setPadding(10, 20, 10, 20);
        // Width in pixels is the screen width less 40, e.g. 1080 - 40 = 1040 on a display 1080
        // pixels wide.
        chartBuilder.setWidth(metrics.widthPixels - 40);
        View barChart = chartBuilder.build();

        chartContainer.addView(barChart);

        boolean canShowAdd = false;
        // The ad is shown only when banner ads are on and the app property equals "YES" in any
        // letter case; otherwise the container is hidden.
        if (PreferenceStore.isBannerAdsDisplayOn()) {
            String canShowNativeAdValue = MainApplication.getAppProperty("ANDROID_NATIVE_AD_DISPLAY_FLAG");
            Logger.logLine("SurveyGraphActivity", "bindViews(): canShowNativeAds = " + canShowNativeAdValue);
            if (!TextUtils.isEmpty(canShowNativeAdValue) && canShowNativeAdValue.equalsIgnoreCase("YES")) {
                canShowAdd = true;
            }
        }

        // Add native add
        final LinearLayout ad_container = (LinearLayout) findViewById(R.id.LinearLayout_ad_container);

        if (canShowAdd) {
            // Posts only when the container is still empty, so no second ad view is added to it.
            if (ad_container.getChildCount() == 0) {
                // The runnable reads the coordinator layout's width, which is 0 until the view has
                // been laid out; posting it 200 ms later runs it after onCreate has returned.
                adHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            float scale = getResources().getDisplayMetrics().density;
                            ViewGroup frameLayout = (CoordinatorLayout) SurveyGraphActivity.this.findViewById(R.id.CoordinatorLayout_main);
                            int adWidth = frameLayout.getWidth() - frameLayout.getPaddingLeft() - frameLayout.getPaddingRight();
                            final NativeExpressAdView adView = new NativeExpressAdView(SurveyGraphActivity.this);
                            nativeAdView = adView;
                            // AdSize takes density-independent units, so pixels are divided by
                            // density: a 1080-pixel layout with no padding at density 3.0 gives
                            // 360 wide by 250 high.
                            AdSize adSize = new AdSize((int) ((float) adWidth / scale), 250);
                            adView.setAdSize(adSize);
                            adView.setAdUnitId(getString(R.string.native_ad_id_large));
                            // Stays hidden until onAdLoaded makes it visible, and then only if the
                            // activity is not finishing.
                            adView.setVisibility(View.GONE);

                            VideoOptions videoOptions = new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build();

                            adView.setVideoOptions(videoOptions);

                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    if (adView != null) {
                                        if (!SurveyGraphActivity.this.isFinishing()) {
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });

                            ad_container.addView(adView);

                            AdRequest.Builder request = new AdRequest.Builder();
                            UserProfile userProfile = PreferenceStore.getUserProfile();
                            // Defaults to female; only a profile gender of 1 selects male.
                            int mGender = AdRequest.GENDER_FEMALE;
                            if (userProfile != null && userProfile.gender == 1)
                                mGender = AdRequest.GENDER_MALE;
                            request.setGender(mGender);
                            // Age is taken from the first non-empty of age, ageRange_min and
                            // ageRange_max; a non-numeric value throws NumberFormatException,
                            // which the catch below handles by abandoning the load after the ad
                            // view has been added.
                            int age = 0;
                            if (userProfile != null) {
                                if (!TextUtils.isEmpty(userProfile.age)) {
                                    age = Integer.parseInt(userProfile.age);
                                } else if (!TextUtils.isEmpty(userProfile.ageRange_min)) {
                                    age = Integer.parseInt(userProfile.ageRange_min);
                                } else if (!TextUtils.isEmpty(userProfile.ageRange_max)) {
                                    age = Integer.parseInt(userProfile.ageRange_max);
                                }

                                if (age > 0) {
                                    Calendar cal = Calendar.getInstance();
                                    // The birthday is now moved back by age years, e.g. age 30
                                    // gives the same day and time 30 years earlier.
                                    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - age);
                                    Date date = new Date();
                                    date.setTime(cal.getTimeInMillis());
                                    request.setBirthday(date);
                                }
                            }

                            Location mLocation = PreferenceStore.getGpsLocation();
                            // A coordinate of exactly 0.0 counts as no location: the GPS fix is
                            // then replaced by the manual one, and a location is sent only when
                            // both its coordinates are non-zero.
                            if (mLocation == null || mLocation.getLatitude() == 0.0 || mLocation.getLongitude() == 0.0) {
                                mLocation = PreferenceStore.getManualLocation();
                            }

                            if (mLocation != null && mLocation.getLatitude() != 0.0 && mLocation.getLongitude() != 0.0) {
                                request.setLocation(mLocation);
                            }

                            adView.loadAd(request.build());
                        } catch (Exception e) {
                            // Any exception during ad setup is printed and the screen carries on
                            // without the ad.
                            e.printStackTrace();
                        }
                    }

                }, 200);
            }

        } else {
            ad_container.setVisibility(View.GONE);
        }
    }

    private void initActionbarItems() {
        Logger.logMessage("SurveyGraphActivity", "initActionbarItems()");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SurveyGraphActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("SurveyGraphActivity", "onCreateOptionsMenu()");
        // Clearing the menu leaves the toolbar with only the Up arrow, which onOptionsItemSelected
        // handles by finishing.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }
}
