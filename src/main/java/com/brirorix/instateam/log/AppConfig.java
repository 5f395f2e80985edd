package com.brirorix.instateam.log;

/**
 * App-wide settings. baseUrl is the server address: every server call and every web page of the
 * service is reached through it. It is read from the system property "instateam.server.url".
 * The interval values start with the defaults below and are overwritten from the server's app
 * properties (ANDROID_CACHED_MESSAGE_INTERVAL, ANDROID_GET_PENDING_REQUEST_INTERVAL).
 */
public class AppConfig {

    /** The server address (scheme and host, no trailing slash). */
    public static String baseUrl = System.getProperty("instateam.server.url", "https://api.teamservice.example");

    /** Age in days after which cached conversation messages are purged. */
    public static int timeoutSeconds = 30;

    /** How often the pending join request count is fetched again, in milliseconds. */
    public static long pendingRequestIntervalMillis = 30 * 60 * 1000L;

    /** Time in background after which the image caches are cleared, in milliseconds. */
    public static long backgroundResetMillis = 60 * 60 * 1000L;

    /** One day in milliseconds. */
    public static final long dayMillis = 24 * 60 * 60 * 1000L;

    /** Maximum age of the last stored location, in milliseconds. */
    public static final long LOCATION_MAX_AGE = 30 * 60 * 1000L;

    /** Web pages that take an id. */
    public static final Urls urls = new Urls();

    public static String getHelpUrl() {
        return Urls.gettingStartedUrl();
    }

    public static String cardTermsUrl() {
        return Urls.cardTermsUrl();
    }

    public static String creditCardReportUrl() {
        return Urls.creditCardReportUrl();
    }

    /** Feature switches. */
    public static class AppFeatures {
        /** When on, an interstitial ad is shown before the follow-up of an event creation. */
        public static boolean SHOW_INTERSTITIAL_AD_ON_SCHEDULE_CREATION = false;
    }

    /** Addresses of the service's web pages, all under baseUrl, and the maps API key. */
    public static class Urls {

        /** Key for the Google Maps web APIs; empty when none is configured. */
        public static String mapsApiKey = "";

        private static String page(String path) {
            return baseUrl + path;
        }

        public static String googleMapsApiKey() {
            return mapsApiKey;
        }

        public static String appDownloadUrl() {
            return page("/download");
        }

        public static String gettingStartedUrl() {
            return page("/help/getting-started");
        }

        public static String faqUrl() {
            return page("/help/faq");
        }

        public static String notificationHelpUrl() {
            return page("/help/notifications");
        }

        public static String paymentItemsHelpUrl() {
            return page("/help/payment-items");
        }

        public static String whatsNewUrl() {
            return page("/help/whats-new");
        }

        public static String termsUrl() {
            return page("/terms");
        }

        public static String privacyPolicyUrl() {
            return page("/privacy");
        }

        public static String privacyTermsUrl() {
            return page("/terms/privacy");
        }

        public static String cardTermsUrl() {
            return page("/terms/card");
        }

        public static String stripeTermsUrl() {
            return page("/terms/stripe");
        }

        public static String viewPlansUrl() {
            return page("/plans");
        }

        /** Starts linking a payment account; the page comes back to baseUrl with code= or error_description=. */
        public static String stripeConnectUrl() {
            return page("/stripe/connect");
        }

        /** A format string: the URL-encoded team name, then the team code. */
        public static String signupInstructionsUrl() {
            return page("/signup/instructions?name=%s&code=%s");
        }

        public static String paymentReportUrl() {
            return page("/report/payments");
        }

        public static String creditCardReportUrl() {
            return page("/report/card");
        }

        public static String paidEventReportUrl(String eventId) {
            return page("/report/event/" + eventId);
        }

        public static String paidEventActivityLogUrl(String eventId) {
            return page("/report/event/" + eventId + "/log");
        }

        public static String sellItemReportUrl(String eventId) {
            return page("/report/event/" + eventId + "/items");
        }

        public static String fundraiserActivityLogUrl(String fundraiserId) {
            return page("/report/fundraiser/" + fundraiserId + "/log");
        }

        public String fundraiserPaymentReportUrl(String fundraiserId) {
            return page("/report/fundraiser/" + fundraiserId);
        }

        public String stripeAccountReportUrl(String teamId) {
            return page("/report/team/" + teamId + "/account");
        }
    }
}
