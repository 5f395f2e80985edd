/*
 * Flags for pending notification kinds, plus constant codes for notification groups and for the
 * screen a notification opens.
 */
package com.brirorix.instateam.model;

public class Notifications {
    public boolean hasPosts;
    public boolean hasMessages;
    public boolean hasAppMessage;
    public boolean hasJoinRequests;
    public boolean hasSurveys;

    /**
     * Int codes 0 to 3 for grouping recent notifications.
     */
    public interface RecentNotifications {
        int GENERAL = 0;
        int EVENTS = 1;
        int TEAM = 2;
        int INBOX = 3;
    }

    /**
     * Screen codes are strings, not ints, so they must be compared with equals. They run from 1 to
     * 18 and then jump to 28, 29 and 30, so no code uses 19 to 27.
     */
    public interface Type {
        String VIEW_INBOX_MSG_SCREEN = "1";
        String VIEW_SCHEDULE_LIST = "2";
        String VIEW_PENDING_JOIN_REQUESTS = "3";
        String VIEW_TEAM_DETAILS_SCREEN = "4";

        String VIEW_SCHEDULE = "5";
        String VIEW_CARPOOL_SCREEN = "6";
        String VIEW_COMMUNITY_SCREEN = "7";
        String VIEW_MATCH_SCORE_SCREEN = "8";
        String VIEW_SIGNUP_ITEMS = "9";
        String VIEW_NOTIFICATION_PREVIEW = "10";

        String VIEW_LIVE_CHAT_FOR_EVENT = "11";
        String VIEW_TRACK_ITEMS = "12";
        String VIEW_PAYMENT_DUES = "13";
        String VIEW_SPONSOR_OFFER_OF_WINNER = "14";
        String PURCHASED_SUBSCRIPTION = "15";

        String VIEW_SURVEY = "16";
        String VIEW_PHOTOS_TAB = "17";
        String VIEW_VIDEOS_TAB = "18";
        String VIEW_FUNDRAISER_DETAIL = "28";

        String TEAM_SUBSCRIPTION_ITEM_NONSUBSCRIBED_MEMBER = "29";
        String TEAM_SUBSCRIPTION_ITEM_SUBSCRIBED_MEMBER = "30";
    }
}
