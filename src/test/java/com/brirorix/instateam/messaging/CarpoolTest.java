package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CarPoolListActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 82-85 (carpool and transport), as the user does them. */
public class CarpoolTest extends Signed {
    String scheduleId;

    @Before
    public void makeEvent() {
        scheduleId = createEvent("Away game");
    }

    /** The event's carpool screen as the schedule list opens it for a manager who is going. */
    Activity carpool() {
        Activity a = h.start(new Intent(h.app, CarPoolListActivity.class)
            .putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId)
            .putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", "Hornets")
            .putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId)
            .putExtra("CarPoolListActivity#HAS_PRIVILEGE", true)
            .putExtra("CarPoolListActivity#IS_GOING", true)
            .putExtra("CarPoolListActivity#PRIVILEGE", 0x7fffffff));
        h.settle(a);
        return a;
    }

    JsonObject pool() {
        return get("/team/schedule/carpool/members/v2", "scheduleId", scheduleId);
    }

    /** Job 82: driving needs a seat count; with one it is saved and the screen lists the user as a driver. */
    @Test
    public void offerToDrive() {
        Activity a = carpool();
        ((CheckBox) a.findViewById(R.id.CheckBox_i_am_driving)).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_save_car_pool_status);
        assertTrue(h.await(() -> Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
            .contains(h.app.getString(R.string.please_enter_open_seats))));
        assertEquals(0, pool().getAsJsonArray("drivers").size());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.EditText_i_am_driving)).setText("3");
        shadowOf(a).clickMenuItem(R.id.menu_save_car_pool_status);
        assertTrue(h.await(() -> pool().getAsJsonArray("drivers").size() == 1));
        assertEquals(3, pool().get("totalSeats").getAsInt());
        h.settle(a);
        assertTrue(rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString(), h.await(() -> rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString().contains("Carla Coach")));
    }

    /** Job 82: needing a ride is saved as a rider, and unticking both leaves the carpool. */
    @Test
    public void needARideThenLeave() {
        Activity a = carpool();
        ((CheckBox) a.findViewById(R.id.CheckBox_needs_ride)).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_save_car_pool_status);
        assertTrue(h.await(() -> pool().getAsJsonArray("riders").size() == 1));
        assertEquals(2, pool().get("poolingType").getAsInt());
        h.settle(a);
        h.await(() -> ((CheckBox) a.findViewById(R.id.CheckBox_needs_ride)).isChecked());
        ((CheckBox) a.findViewById(R.id.CheckBox_needs_ride)).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_save_car_pool_status);
        assertTrue(h.await(() -> pool().getAsJsonArray("riders").size() == 0));
    }

    /** Job 84: a manager adds a bus with a name and seats; it is stored for the event and listed. */
    @Test
    public void addTransportation() {
        Activity a = carpool();
        a.findViewById(R.id.TextView_add_transportation).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.AutoCompleteTextView_transport_name)).setText("Team bus");
        h.settle(a); // the typed name looks up earlier transport names
        ((EditText) d.findViewById(R.id.EditText_bus_open_seats)).setText("40");
        d.findViewById(R.id.Button_add_bus).performClick();
        assertTrue(h.await(() -> pool().getAsJsonArray("transports").size() == 1));
        assertEquals("Team bus", pool().getAsJsonArray("transports").get(0).getAsJsonObject().get("name").getAsString());
        h.settle(a);
        assertTrue(rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString(), h.await(() -> rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString().contains("Team bus")));
    }
}
