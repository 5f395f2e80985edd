package com.brirorix.instateam.util;

import android.app.Activity;

import com.brirorix.instateam.log.PreferenceStore;

/**
 * When to ask the user to rate the app, and opening the rating page.
 */
public class RateUsHelper {

    public static final int NAG_NONE = 0;
    public static final int NAG_RATE_US = 1;

    /**
     * NAG_RATE_US once the nag interval has passed since the last nag (or the first launch), until
     * the user has rated or declined; NAG_NONE otherwise.
     */
    public static int getNagDialogToShow() {
        if (PreferenceStore.isRateUsNagRejected()) {
            return NAG_NONE;
        }
        return PreferenceStore.isRateUsNagDue() ? NAG_RATE_US : NAG_NONE;
    }

    public static void openRateUs(Activity activity) {
        ShareUtil.rateApp(activity);
    }
}
