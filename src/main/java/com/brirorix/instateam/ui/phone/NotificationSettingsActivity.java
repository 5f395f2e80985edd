/*
 * Shows the notification settings screen: a sound toggle stored in PreferenceStore, links to the
 * system notification settings and to a help web page, and read-only rows showing whether
 * notifications are enabled and whether battery optimization applies to the app. onCreate only
 * inflates the layout. onResume calls initViews each time the screen comes to the front, which
 * binds the listeners and re-queries the system status, so changes made in system settings show
 * when the user returns.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.NotificationManagerCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AnalyticsEvents;

public class NotificationSettingsActivity extends BaseActivity {

    /**
     * Each view holds one click listener, so calling this again on every resume replaces the
     * earlier listeners rather than stacking them.
     */
    private void initViews() {
        final ToggleButton soundToggle = (ToggleButton) findViewById(R.id.ToggleButton_notification_sound);
        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value comes from the stored preference, not from the button's own state,
                // and setChecked then overrides the button's automatic toggle. For example, stored
                // true becomes stored false and the button unchecked.
                boolean sound = PreferenceStore.isNotificationSoundOn();
                PreferenceStore.setNotificationSoundOn(!sound);
                soundToggle.setChecked(!sound);
            }
        });
        soundToggle.setChecked(PreferenceStore.isNotificationSoundOn());

        findViewById(R.id.TextView_notifications_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The per-app notification settings action exists from API 26. Older versions fall
                // back to the general app details screen for the package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                } else {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", "com.brirorix.instateam", null));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // These flags keep the settings screen out of this app's back stack and out of
                    // the recents list.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                }
            }
        });

        findViewById(R.id.TextView_notification_troubleshoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logMoreTabItemClick(NotificationSettingsActivity.this, "troubleshoot_notification");

                Intent intent = new Intent(NotificationSettingsActivity.this, CustomWebViewActivity.class);
                // These extra keys are plain strings that must match exactly what the web view
                // screen reads.
                intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.notificationHelpUrl());
                intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.troubleshoot_notifications));
                intent.putExtra("CustomWebViewActivity#HIDE_ADS", true);
                startActivity(intent);
            }
        });

        // The status rows are rendered after the listeners are bound, so each resume shows fresh
        // system values.
        renderNotificationStatus();
        renderBatteryOptimizationStatus();
    }

    private void renderBatteryOptimizationStatus() {
        Logger.logMessage("NotificationSettingsActivity", "renderBatteryOptimizationStatus()");

        // isIgnoringBatteryOptimizations needs API 23, so both rows are hidden on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById(R.id.TextView_battery_optimization_status).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_battery_optimization_status_value).setVisibility(View.VISIBLE);

            // The label answers "is battery optimization on": when the app is exempt it shows "no"
            // in green; otherwise it shows "yes" in red.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            ((TextView) findViewById(R.id.TextView_battery_optimization_status_value)).setText(
                    powerManager.isIgnoringBatteryOptimizations(getPackageName()) ? R.string.no : R.string.yes);
            ((TextView) findViewById(R.id.TextView_battery_optimization_status_value)).setTextColor(
                    getResources().getColor(powerManager.isIgnoringBatteryOptimizations(getPackageName()) ?
                            R.color.green_flat : R.color.red));
        } else {
            findViewById(R.id.TextView_battery_optimization_status).setVisibility(View.GONE);
            findViewById(R.id.TextView_battery_optimization_status_value).setVisibility(View.GONE);
        }
    }

    /**
     * The system is queried once for the text and again for the color. Both use the same check, so
     * enabled gives green "enabled" and disabled gives red "disabled".
     */
    private void renderNotificationStatus() {
        Logger.logMessage("NotificationSettingsActivity", "renderNotificationStatus()");
        ((TextView) findViewById(R.id.TextView_notification_status_value)).setText(
                NotificationManagerCompat.from(this).areNotificationsEnabled() ? R.string.enabled : R.string.disabled);
        ((TextView) findViewById(R.id.TextView_notification_status_value)).setTextColor(
                getResources().getColor(NotificationManagerCompat.from(this).areNotificationsEnabled() ?
                        R.color.green_flat : R.color.red));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("NotificationSettingsActivity", "onCreate()");
        setContentView(R.layout.activity_notification_settings);
        // The up arrow shown here is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears any items already in the menu before deferring to the base class.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logMessage("NotificationSettingsActivity", "onDestroy()");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // The up arrow closes this screen, and the item is still passed on to the base class.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        initViews();
    }
}
