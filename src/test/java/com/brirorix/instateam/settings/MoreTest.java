package com.brirorix.instateam.settings;

import static com.brirorix.instateam.settings.ProfileTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ToggleButton;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.AppUpdateActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.NotificationPreferencesActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Jobs 17, 19, 22, 23, 24: the More tab's rows, team notification preferences, the update screen. */
public class MoreTest extends SignedInUser {
    public MoreTest() {
        super("cy@example.com", "Cy", "Ng");
    }

    private Activity moreTab() {
        Activity home = host.start(new Intent(host.app, HomeActivity.class));
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(4).select();
        host.settle(home);
        shadowOf(host.app).clearNextStartedActivities();
        return home;
    }

    @Test
    public void teamNotificationPreferencesSave() {
        host.post("/team/member/setting/update", me, "teamId", "77", "carpool", "true", "emailCarpool", "true",
            "reminders", "true");
        Activity a = host.start(new Intent(host.app, NotificationPreferencesActivity.class)
            .putExtra("NotificationPreferencesActivity#TEAM_ID", "77")
            .putExtra("NotificationPreferencesActivity#IS_ADMIN", true));
        ToggleButton carpool = a.findViewById(R.id.toggle_button_notification_carpool);
        assertTrue("server values shown", host.await(() -> carpool.isShown() && carpool.isChecked()));
        carpool.performClick();
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertTrue(host.await(a::isFinishing));
        JsonObject s = ProfileTest.get(host, "/team/member/setting/view?teamId=77", me).getAsJsonObject("settings");
        assertEquals("false", s.get("carpool").getAsString());
        assertEquals("true", s.get("emailCarpool").getAsString());
        assertEquals("true", s.get("reminders").getAsString());
    }

    @Test
    public void adPreferencesSaveOnTheServer() {
        Activity home = moreTab();
        ToggleButton banner = home.findViewById(R.id.ToggleButton_banner_ads);
        boolean before = PreferenceStore.isBannerAdsDisplayOn();
        banner.performClick();
        assertTrue(host.await(() -> PreferenceStore.isBannerAdsDisplayOn() != before));
        assertEquals(!before, banner.isChecked());
        JsonObject s = ProfileTest.get(host, "/account/settings/ads", me);
        assertEquals(!before, s.getAsJsonObject("settings").get("banner").getAsBoolean());
    }

    @Test
    public void helpPagesOpenInTheWebView() {
        Activity home = moreTab();
        home.findViewById(R.id.text_view_FAQ).performClick();
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(AppConfig.Urls.faqUrl(), i.getStringExtra("CustomWebviewFragment#web_url"));
        assertTrue(AppConfig.Urls.faqUrl().startsWith(host.url));
        Activity page = host.start(i);
        WebView web = findWebView(page.getWindow().getDecorView());
        assertNotNull(web);
        assertTrue(host.await(() -> AppConfig.Urls.faqUrl().equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void contactRateAndShare() {
        Activity home = moreTab();
        home.findViewById(R.id.text_view_contact_us).performClick();
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(mail);
        String all = String.valueOf(mail.getExtras()) + mail.getData() + mail.getAction();
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) all += String.valueOf(inner.getExtras()) + inner.getData();
        assertTrue(all, all.contains(home.getString(R.string.android_support_email)));

        home.findViewById(R.id.TextView_share_label).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppConfig.Urls.appDownloadUrl()));

        home.findViewById(R.id.text_view_rate).performClick();
        Intent rate = shadowOf(host.app).getNextStartedActivity();
        assertEquals("market://details?id=" + host.app.getPackageName(), rate.getDataString());
    }

    @Test
    public void appUpdateCheckAndScreen() {
        host.start(new Intent(host.app, HomeActivity.class));
        assertTrue("version stored", host.await(() -> "5.6.2".equals(PreferenceStore.getAppUpdateNewVersion())));

        PreferenceStore.setAppUpdateNewVersion("9.0.0");
        PreferenceStore.setAppUpdateForced(true);
        shadowOf(host.app).clearNextStartedActivities();
        Activity a = host.start(new Intent(host.app, AppUpdateActivity.class));
        assertTrue(Host.texts(a).toString(), String.join("|", Host.texts(a)).contains("9.0.0"));
        assertEquals(View.GONE, a.findViewById(R.id.TextView_not_now).getVisibility());
        a.findViewById(R.id.TextView_download).performClick();
        Intent market = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(a.getString(R.string.android_market_uri), market.getDataString());
        assertFalse(a.isFinishing());
    }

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
