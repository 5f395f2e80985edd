package com.brirorix.instateam.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.HomeActivity;

/**
 * The home-screen widget: a list of the member's upcoming events (rows from
 * InstaTeamWidgetDataService); a row opens the event on Home's events tab. LoginActivity and
 * MoreFragment send it ACTION_APPWIDGET_UPDATE after a login or logout.
 */
public class InstaTeamWidget extends AppWidgetProvider {
    private static final String TAG = "InstaTeamWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.logLine(TAG, "onUpdate()");
        for (int appWidgetId : appWidgetIds) {
            Intent serviceIntent = new Intent(context, InstaTeamWidgetDataService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Distinct data per widget, so each gets its own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_list);
            views.setRemoteAdapter(R.id.ListView_widget_schedule, serviceIntent);
            views.setEmptyView(R.id.ListView_widget_schedule, R.id.TextView_widget_empty);

            // Rows fill in the event id and tab extras (ScheduleWidgetListFactory).
            Intent homeIntent = new Intent(context, HomeActivity.class);
            PendingIntent template = PendingIntent.getActivity(context, 0, homeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.ListView_widget_schedule, template);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.ListView_widget_schedule);
        InstaTeamWidgetDataService.loadSchedules(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
