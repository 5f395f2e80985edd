package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 130: an event manager opens a paid event from the schedule and deletes it. */
public class PaidEventTest extends CoachWithTeam {
    String eventId;

    @Before
    public void setUp() {
        eventId = DuesTest.postJson(host, "/team/schedule/create", coach, "{\"teamId\":\"" + teamId + "\",\"scheduleName\":\"Spring Gala\","
            + "\"paid\":true,\"paymentInfo\":{\"currencySymbol\":\"$\"}}").get("scheduleId").getAsString();
    }

    @Test
    public void openPaidEventAndDeleteIt() {
        Intent i = new Intent(host.app, PaidEventDetailActivity.class); // as a paid event's row in the schedule opens it
        i.putExtra("PaidEventDetailActivity#EVENT_ID", eventId);
        i.putExtra("PaidEventDetailActivity#EVENT_CREATE_DATE", "2026-12-20");
        i.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", "$");
        i.putExtra("PaidEventDetailActivity#TEAM_NAME", "Hawks");
        i.putExtra("PaidEventDetailActivity#PRIVILEGE", 0x7fffffff);
        Activity detail = host.start(i);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Spring Gala"));

        detail.findViewById(R.id.TextView_options).performClick();
        String delete = detail.getString(R.string.delete_event);
        pick(delete);
        DuesTest.tap(detail.getString(R.string.delete));
        pick(detail.getResources().getStringArray(R.array.delete_event)[1]); // this event, without notifying
        assertTrue(host.await(detail::isFinishing));
        assertFalse(get("/team/schedule/view?scheduleId=" + eventId).contains("Spring Gala")); // gone from the server
    }

    /** A GET to the stand-in server's HTTP API, as the coach. */
    String get(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(host.url + path).openConnection();
            c.setRequestProperty("token", coach[0]);
            c.setRequestProperty("session", coach[1]);
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(path, e);
        }
    }

    /** Picks the entry that reads label from the showing list dialog. */
    static void pick(String label) {
        android.widget.ListView l = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int p = 0; p < l.getAdapter().getCount(); p++) {
            if (label.equals(String.valueOf(l.getAdapter().getItem(p)))) {
                l.performItemClick(l.getChildAt(p), p, p);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }
}
