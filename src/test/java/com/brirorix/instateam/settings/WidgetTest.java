/*
 * Checks that the home-screen widget lists schedule rows from the local content provider and loses
 * them once the login token is cleared, and that the connectivity receiver broadcasts the
 * network-up action once per change from no network to a connected one. Server data is made
 * through the host and the session held in me, both inherited from SignedInUser. The widget's list
 * factory is built straight from its service and read back by inflating its RemoteViews.
 */
package com.brirorix.instateam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.receiver.NetworkChangeReceiver;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.widget.InstaTeamWidget;
import com.brirorix.instateam.widget.InstaTeamWidgetDataService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 169-171: the home-screen widget over the local store, and the network-up signal. */
public class WidgetTest extends SignedInUser {
    public WidgetTest() {
        super("ed@example.com", "Ed", "Wu");
    }

    /**
     * Counts the rows the provider holds for schedule items; a null cursor gives -1, so await
     * conditions testing for 1 or 0 stay false instead of failing on a null.
     */
    private int rows() {
        try (Cursor c = host.app.getContentResolver().query(DataContract.ScheduleItems.CONTENT_URI, null, null, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void widgetListsMyEventsAndEmptiesOnLogout() {
        String teamId = host.post("/team/create", me, "name", "Tigers", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
        // One schedule item under the new team, so the widget should end up with exactly one row.
        host.post("/team/schedule/create", me, "teamId", teamId, "scheduleName", "Spring opener",
            "date", "2026-05-01", "type", "1");

        // the launcher places the widget: the provider's update loads the events
        int id = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(InstaTeamWidget.class,
            R.layout.widget_schedule_list);
        // Polls the main looper for up to 20 s, since the provider's update fills the store off
        // the test's call path.
        assertTrue("events stored", host.await(() -> rows() == 1));

        // Carries the widget id, as the launcher's bind would, so the factory serves this widget.
        Intent bind = new Intent(host.app, InstaTeamWidgetDataService.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The service is built directly and asked for its factory; no real binding takes place.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(InstaTeamWidgetDataService.class, bind)
            .create().get().onGetViewFactory(bind);
        // RemoteViewsFactory order: onCreate first, then onDataSetChanged loads the data that
        // getCount and getViewAt read.
        f.onCreate();
        f.onDataSetChanged();
        assertEquals(1, f.getCount());
        // apply inflates the row's RemoteViews into real views under a throwaway parent, so their
        // texts can be read.
        View row = f.getViewAt(0).apply(host.app, new FrameLayout(host.app));
        List<String> texts = new ArrayList<>();
        collect(row, texts);
        assertTrue(texts.toString(), texts.toString().contains("Tigers"));

        // logged out: the widget's rows go
        PreferenceStore.setLoginToken(null);
        // An update for just this widget id, sent with the token gone; the provider is then
        // expected to empty the store.
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(host.app, InstaTeamWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertTrue(host.await(() -> rows() == 0));
        // The factory keeps what it last loaded, so it must reload before its count can reach 0.
        f.onDataSetChanged();
        assertEquals(0, f.getCount());
    }

    @Test
    public void networkUpIsSignalledOncePerReconnect() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChangeReceiver r = new NetworkChangeReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Starts with no active network, so the next connected state counts as a reconnect.
        shadowOf(cm).setActiveNetworkInfo(null);
        r.onReceive(host.app, change);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Network-up broadcasts sent before this point are counted and kept as the baseline, so
        // the asserts check only the new ones.
        int before = ups();
        r.onReceive(host.app, change);
        assertEquals(before + 1, ups());
        r.onReceive(host.app, change); // still up: no second signal
        assertEquals(before + 1, ups());
        // Down, then up again: a fresh reconnect, so a second signal is due.
        shadowOf(cm).setActiveNetworkInfo(null);
        r.onReceive(host.app, change);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        r.onReceive(host.app, change);
        assertEquals(before + 2, ups());
    }

    /**
     * Counts every broadcast the shadow application has recorded with the network-up action, not
     * only this test's.
     */
    private int ups() {
        int n = 0;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (BaseActivity.networkUpAction.equals(i.getAction())) n++;
        }
        return n;
    }

    /**
     * Walks the tree depth first and gathers every TextView's text, with no check on visibility.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
