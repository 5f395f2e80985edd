// Stand-in for the app's backend server (part of StubServer): its reference data.
package com.brirorix.instateam.stubserver;

/*
 * Stand-in for the app's backend server (part of StubServer): the reference data the backend
 * serves as fixed lists (app config properties, team types and sports, time zones, feedback types,
 * event types, subscription frequencies, tracking categories, the app update check and the promo
 * message, the sponsors' offer catalogue). Keyed by the route that answers it; each value is merged into a success answer.
 */
final class RefData {
    private RefData() {}

    static final String JSON = """
        {
          "/config": {"properties": [
            {"name": "ANDROID_CACHED_MESSAGE_INTERVAL", "value": "30"},
            {"name": "ANDROID_GET_PENDING_REQUEST_INTERVAL", "value": "30"},
            {"name": "ANDROID_MESSAGE_REFRESH_INTERVAL", "value": "5"},
            {"name": "ANDROID_SPONSORS_REFRESH_INTERVAL", "value": "3600"},
            {"name": "ANDROID_INTERVAL_BACKGROUND_GPS", "value": "60"},
            {"name": "ANDROID_NATIVE_AD_DISPLAY_FLAG", "value": "NO"},
            {"name": "ANDROID_DISPLAY_INTERSTITIAL_ADS_NEW", "value": "NO"},
            {"name": "ANDROID_DISPLAY_ADMOB_INTERSTITIAL_ADS", "value": "NO"}]},
          "/team/types": {"types": [
            {"category": "Sports", "values": [
              {"type": "Baseball", "teamTypeGroup": 1}, {"type": "Basketball", "teamTypeGroup": 1},
              {"type": "Football", "teamTypeGroup": 1}, {"type": "Hockey", "teamTypeGroup": 1},
              {"type": "Soccer", "teamTypeGroup": 1}, {"type": "Softball", "teamTypeGroup": 1},
              {"type": "Volleyball", "teamTypeGroup": 1}]},
            {"category": "Groups", "values": [
              {"type": "Band", "teamTypeGroup": 2}, {"type": "Club", "teamTypeGroup": 2},
              {"type": "School", "teamTypeGroup": 2}]}]},
          "/timezones": {"values": ["America/New_York", "America/Chicago", "America/Denver",
            "America/Los_Angeles", "Europe/London", "UTC"]},
          "/feedback/types": {"types": [{"name": "Suggestion", "code": 1},
            {"name": "Problem", "code": 2}, {"name": "Question", "code": 3}]},
          "/team/schedule/types": {"startTypes": ["Start", "Arrive"],
            "values": [{"name": "Game"}, {"name": "Practice"}, {"name": "Event"}], "scheduleNames": []},
          "/team/subscription/item/frequency": {"frequencies": [{"name": "Every Week", "code": 1},
            {"name": "Every Two Weeks", "code": 2}, {"name": "Monthly", "code": 3},
            {"name": "Half Yearly", "code": 4}, {"name": "Yearly", "code": 5}]},
          "/team/tracking/category/list": {"categories": ["Equipment", "Forms", "Uniform"]},
          "/message/app/updates": {"version": "5.6.2", "newAppAvailable": false, "forceUpdate": false},
          "/message/appmsg": {},
          "/spns/list/all": {"allSponsors": [{"sponsorId": "sp1", "offerId": "of1", "name": "Corner Bakery",
            "title": "Free coffee with any pastry", "category": "Food", "type": "Reward",
            "city": "Springfield", "phone": "5550100", "url": "https://example.org/offers/corner-bakery", "totalSignups": 50, "currentSignups": 3},
            {"sponsorId": "sp2", "offerId": "of2", "name": "Main Street Sports", "title": "A new match ball",
            "category": "Sports", "type": "Reward", "city": "Springfield", "phone": "5550111", "totalSignups": 2, "currentSignups": 0}]}
        }
        """;
}
