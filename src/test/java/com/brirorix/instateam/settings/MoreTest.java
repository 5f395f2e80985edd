/*
 * Exercises the More tab and team notification settings through the UI and checks the results on
 * the test host's server. One test collects every visible clickable view under the More screen and
 * requires each to read a word and have a size. Others flip team notification and chat switches
 * and read the settings back, toggle the banner ads switch with and without the paid plan, and
 * check the help page, contact, share and rate intents and the update screen. moreTab opens Home
 * on tab 4 and clears started intents, so each test sees only what its own taps start. findWebView
 * is a depth-first search that PlatformTest also uses.
 */
package com.brirorix.instateam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ToggleButton;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AppUpdateActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.NotificationPreferencesActivity;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Jobs 17, 19, 22, 23, 24: the More tab's rows, team notification preferences, the update screen. */
public class MoreTest extends SignedInUser {
    public MoreTest() {
        super("cy@example.com", "Cy", "Ng");
    }

    /**
     * Clears anything started while Home and its tab came up, so getNextStartedActivity later
     * answers only intents from the test's own taps.
     */
    private Activity moreTab() {
        Activity home = Navigation.home(host, 4);
        shadowOf(host.app).clearNextStartedActivities();
        return home;
    }

    /** Each row of the More tab that a finger can tap shows the word of what it opens or does. */
    @Test
    public void rowsReadAsWords() {
        Activity home = moreTab();
        List<View> rows = new ArrayList<>();
        tappable(home.findViewById(R.id.root_view_more_screen), rows);
        // Requiring more than 20 rows stops the per-row checks from passing trivially on a
        // near-empty or wrong view tree; the list is the failure message.
        assertTrue(rows.toString(), rows.size() > 20);
        for (View row : rows) {
            // The pattern needs two letters in a row somewhere in one of the row's texts, so rows
            // showing only an icon, digits or a single letter fail; \p{L} matches letters of any
            // script.
            assertTrue(row + " reads no word", Host.texts(row).stream().anyMatch(t -> t.matches(".*\\p{L}{2}.*")));
            // A zero width or height means the row was laid out with no area to tap.
            assertTrue(row + " has no size", row.getWidth() > 0 && row.getHeight() > 0);
        }
        // These five labels must appear somewhere under the More screen, found by text rather than
        // by view id.
        for (int word : new int[] {R.string.recent_notifications, R.string.past_winners, R.string.favorite_offers,
                R.string.my_sponsored_offers, R.string.label_logout}) {
            assertTrue(home.getString(word), Host.texts(home.findViewById(R.id.root_view_more_screen)).contains(home.getString(word)));
        }
    }

    /**
     * Depth-first walk that returns at any view not VISIBLE, so the whole subtree of a hidden or
     * gone group is skipped. A view with a click listener is collected and its children are still
     * searched, so nested clickable views are each collected. The ViewGroup test sits in the loop
     * condition, so a leaf runs no iterations.
     */
    private static void tappable(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.hasOnClickListeners()) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) tappable(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void teamNotificationPreferencesSave() {
        // The settings are put on the server by HTTP before the screen opens, so the screen must
        // show carpool, emailCarpool and reminders all as true.
        String teamId = host.post("/team/create", me, "name", "Comets", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        host.post("/team/member/setting/update", me, "teamId", teamId, "carpool", "true", "emailCarpool", "true",
            "reminders", "true");
        Activity home = Navigation.home(host, 0);
        View row = Navigation.shown(host, home, "Comets");
        while (row.getId() != R.id.root_view_row_search_team) row = (View) row.getParent();
        // A long press on the row root brings up the set_notifications option that open taps next.
        Host.longPress(row);
        Activity a = Navigation.open(host, home, home.getString(R.string.set_notifications));
        // The intent's extras are the failure message, showing what the screen was opened with if
        // another class came up.
        assertEquals(String.valueOf(a.getIntent().getExtras()), NotificationPreferencesActivity.class, a.getClass());
        ToggleButton carpool = a.findViewById(R.id.toggle_button_notification_carpool);
        // The settings load asynchronously; waiting for shown and checked together makes the tap
        // flip a loaded true to false rather than a default.
        assertTrue("server values shown", host.await(() -> carpool.isShown() && carpool.isChecked()));
        Host.tap(carpool);
        Host.tapBar(a, R.id.menu_ok);
        assertTrue(host.await(a::isFinishing));
        JsonObject s = ProfileTest.get(host, "/team/member/setting/view?teamId=" + teamId, me).getAsJsonObject("settings");
        // Only carpool was tapped, so the server must hold it false while emailCarpool and
        // reminders stay true from the save of the untouched switches.
        assertEquals("false", s.get("carpool").getAsString());
        assertEquals("true", s.get("emailCarpool").getAsString());
        assertEquals("true", s.get("reminders").getAsString());
    }

    /** Once the settings load, the team chat switches show with the others, and a change to one is saved. */
    @Test
    public void teamChatNotificationShownAndSaved() {
        String teamId = host.post("/team/create", me, "name", "Comets", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        // teamChat and emailTeamChat both start true on the server, so both chat switches load
        // checked.
        host.post("/team/member/setting/update", me, "teamId", teamId, "teamChat", "true", "emailTeamChat", "true");
        Activity home = Navigation.home(host, 0);
        View row = Navigation.shown(host, home, "Comets");
        while (row.getId() != R.id.root_view_row_search_team) row = (View) row.getParent();
        Host.longPress(row);
        Activity a = Navigation.open(host, home, home.getString(R.string.set_notifications));
        ToggleButton chat = a.findViewById(R.id.toggle_button_notification_team_chat);
        assertTrue("team chat switch shown", host.await(() -> chat.isShown() && chat.isChecked()));
        // toggle_button_team_chat must be shown alongside the notification switch once the
        // settings have loaded.
        assertTrue(a.findViewById(R.id.toggle_button_team_chat).isShown());
        Host.tap(chat);
        Host.tapBar(a, R.id.menu_ok);
        assertTrue(host.await(a::isFinishing));
        JsonObject s = ProfileTest.get(host, "/team/member/setting/view?teamId=" + teamId, me).getAsJsonObject("settings");
        // The tapped switch saves as false while the email switch keeps its true value.
        assertEquals("false", s.get("teamChat").getAsString());
        assertEquals("true", s.get("emailTeamChat").getAsString());
    }

    @Test
    public void adPreferencesSaveOnTheServer() {
        host.server.setUserPlanPaid(me[2]); // the ad switches are the ads-free subscription's
        Activity home = moreTab();
        ToggleButton banner = home.findViewById(R.id.ToggleButton_banner_ads);
        // The starting value is read rather than assumed, so the test holds for either default;
        // the tap must invert it in the preference, on the switch and on the server.
        boolean before = PreferenceStore.isBannerAdsDisplayOn();
        Host.tap(banner);
        assertTrue(host.await(() -> PreferenceStore.isBannerAdsDisplayOn() != before));
        assertEquals(!before, banner.isChecked());
        JsonObject s = ProfileTest.get(host, "/account/settings/ads", me);
        // The ads endpoint's settings.banner is the server copy of the same switch.
        assertEquals(!before, s.getAsJsonObject("settings").get("banner").getAsBoolean());
    }

    /** With the ads-free plan, banner ads switched off take the banner from the Home screen. */
    @Test
    public void bannerSwitchedOffLeavesTheHomeScreen() {
        host.server.setUserPlanPaid(me[2]);
        Host.tap(moreTab().findViewById(R.id.ToggleButton_banner_ads)); // on: shown from the next start
        // Waiting on the preference makes sure the switch's save finished before a new Home is
        // opened.
        assertTrue(host.await(PreferenceStore::isBannerAdsDisplayOn));
        // The Home that moreTab opens again reads the now-on preference and shows ad_view; the
        // same instance then shows the banner GONE at once when the switch goes off.
        Activity home = moreTab();
        View ad = home.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, ad.getVisibility());
        Host.tap(home.findViewById(R.id.ToggleButton_banner_ads));
        assertTrue(host.await(() -> !PreferenceStore.isBannerAdsDisplayOn()));
        assertEquals(View.GONE, ad.getVisibility());
    }

    /** Unpaid, a tap on an ad switch asks for the ads-free subscription and changes nothing. */
    @Test
    public void adSwitchAsksForTheAdsFreePlanUnpaid() {
        Activity home = moreTab();
        ToggleButton banner = home.findViewById(R.id.ToggleButton_banner_ads);
        // The switch's state is taken before the tap so both the view and the server can be
        // compared with it after the refusal.
        boolean before = banner.isChecked();
        Host.tap(banner);
        // The dialog is awaited because the refusal may come after the plan is checked; its text
        // must hold ads_free_subscription.
        assertTrue(host.await(() -> ProfileTest.dialogText().contains(home.getString(R.string.ads_free_subscription))));
        assertEquals(before, banner.isChecked());
        assertEquals(before, ProfileTest.get(host, "/account/settings/ads", me).getAsJsonObject("settings").get("banner").getAsBoolean());
    }

    @Test
    public void helpPagesOpenInTheWebView() {
        Activity home = moreTab();
        // The FAQ URL travels in the CustomWebviewFragment#web_url extra and must lie under the
        // host's URL, so the test server serves the page. The WebView is then found in the decor
        // view and polled until its last loaded URL is that one.
        Activity page = Navigation.open(host, home, home.getString(R.string.faq_txt));
        assertEquals(CustomWebViewActivity.class, page.getClass());
        assertEquals(AppConfig.Urls.faqUrl(), page.getIntent().getStringExtra("CustomWebviewFragment#web_url"));
        assertTrue(AppConfig.Urls.faqUrl().startsWith(host.url));
        WebView web = findWebView(page.getWindow().getDecorView());
        assertNotNull(web);
        assertTrue(host.await(() -> AppConfig.Urls.faqUrl().equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void contactRateAndShare() {
        Activity home = moreTab();
        Navigation.tap(host, home, home.getString(R.string.contact_us));
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(mail);
        // The contact intent's extras, data and action are joined into one string, plus those of a
        // wrapped EXTRA_INTENT when the app sends a chooser, so the support address is found
        // however the mail intent carries it.
        String all = String.valueOf(mail.getExtras()) + mail.getData() + mail.getAction();
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) all += String.valueOf(inner.getExtras()) + inner.getData();
        assertTrue(all, all.contains(home.getString(R.string.android_support_email)));

        Navigation.tap(host, home, home.getString(R.string.menu_share_app));
        // Share goes through a chooser, whose inner intent's EXTRA_TEXT must contain the app
        // download URL.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppConfig.Urls.appDownloadUrl()));

        Navigation.tap(host, home, home.getString(R.string.rate_us));
        Intent rate = shadowOf(host.app).getNextStartedActivity();
        // Rate opens the market details URI built from the app's own package name.
        assertEquals("market://details?id=" + host.app.getPackageName(), rate.getDataString());
    }

    @Test
    public void appUpdateCheckAndScreen() {
        Activity home = moreTab();
        // After Home starts, the app stores the version string the server answered, so waiting for
        // it shows that the check ran.
        assertTrue("version stored", host.await(() -> "5.6.2".equals(PreferenceStore.getAppUpdateNewVersion())));
        // The server's version is the app's own, so asking again must bring up the
        // ur_app_ver_is_latest text.
        Host.tap(home.findViewById(R.id.text_view_version_value)); // the version row asks the server again
        Navigation.shown(host, home, home.getString(R.string.ur_app_ver_is_latest));

        // Home opens the update screen only when the server announces a newer version; the stand-in's is the app's own
        PreferenceStore.setAppUpdateNewVersion("9.0.0");
        // A newer version and the forced flag are written to the preferences directly and the
        // screen is started by intent. Started intents are cleared so the download tap's intent is
        // the next one read.
        PreferenceStore.setAppUpdateForced(true);
        shadowOf(host.app).clearNextStartedActivities();
        Activity a = host.start(new Intent(host.app, AppUpdateActivity.class));
        // The texts are joined with | so one contains check covers every TextView; the list is the
        // failure message.
        assertTrue(Host.texts(a).toString(), String.join("|", Host.texts(a)).contains("9.0.0"));
        // With the forced flag, the not-now option is GONE, and the download tap opens
        // android_market_uri with ACTION_VIEW while the screen does not finish.
        assertEquals(View.GONE, a.findViewById(R.id.TextView_not_now).getVisibility());
        Host.tap(a.findViewById(R.id.TextView_download));
        Intent market = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(a.getString(R.string.android_market_uri), market.getDataString());
        assertFalse(a.isFinishing());
    }

    /**
     * Depth-first over children in order; answers the view itself if it is a WebView, else the
     * first WebView found below, or null when the tree holds none.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
