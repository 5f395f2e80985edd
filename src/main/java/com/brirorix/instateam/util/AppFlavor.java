package com.brirorix.instateam.util;

/**
 * Which build of the app this is. The main build is the default; the partner builds (their own
 * app-id header, splash and team entry) and the Amazon store build change a few screens. The
 * flavor is read from the system property "instateam.flavor".
 */
public class AppFlavor {

    public static final String MAIN = "main";
    public static final String REWARDS_FOR_FANS = "rewardsForFans";
    public static final String SAN_MARCOS = "sanMarcos";
    public static final String LAKESIDE = "lakeside";
    public static final String AMAZON = "amazon";

    public static String flavor = System.getProperty("instateam.flavor", MAIN);

    public static boolean isRewardsForFans() {
        return REWARDS_FOR_FANS.equals(flavor);
    }

    public static boolean isSanMarcos() {
        return SAN_MARCOS.equals(flavor);
    }

    public static boolean isLakeside() {
        return LAKESIDE.equals(flavor);
    }

    public static boolean isAmazonFlavor() {
        return AMAZON.equals(flavor);
    }

    /** The school builds: teams are set up for their members, who don't join others. */
    public static boolean isRestrictedFlavor() {
        return isSanMarcos() || isLakeside();
    }

    /** The fan build: fans follow teams without joining them. */
    public static boolean isLimitedFlavor() {
        return isRewardsForFans();
    }

    /** Partner builds show their own splash picture instead of the version and loading text. */
    public static boolean useCustomSplash() {
        return isRewardsForFans() || isSanMarcos() || isLakeside();
    }
}
