package com.brirorix.instateam.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics calls of the team list. The team and tab events are the ones AnalyticsEvents logs;
 * logScreen and logEvent add a screen view and a free event in the same SELECT_CONTENT form.
 */
public class AnalyticsUtils {

    public static void logTabSelected(Context context, String tabName) {
        AnalyticsEvents.logTabSwitch(context, tabName);
    }

    public static void logTeamViewed(Context context, String teamName, String teamCode) {
        AnalyticsEvents.logTeamClick(context, teamName, teamCode);
    }

    public static void logTeamRemoved(Context context, String teamName, String teamCode) {
        AnalyticsEvents.logTeamDelete(context, teamName, teamCode);
    }

    public static void logScreen(Context context, String screenName) {
        logEvent(context, "screen_view", screenName, null);
    }

    /** An event of the given category, with its name in ITEM_NAME and details in VALUE. */
    public static void logEvent(Context context, String category, String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        if (value != null) {
            bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        }
        AnalyticsEvents.getAnalytics(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
