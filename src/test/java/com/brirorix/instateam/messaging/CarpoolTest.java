package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CarPoolListActivity;
import com.brirorix.instateam.ui.phone.CarpoolAssignmentActivity;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 82-85 (carpool and transport), as the user does them from Home. */
@Config(qualifiers = "w480dp-h1600dp")
public class CarpoolTest extends Signed {
    String scheduleId;

    @Before
    public void makeEvent() {
        scheduleId = createEvent("Away game");
    }

    /** The event's carpool, opened from its detail (reached from Home's Events tab); the team's plan is paid and the user's home address known. */
    Activity carpool() {
        h.server.setPlanPaid(teamId);
        h.post("/account/location", me, "lat", "40.1", "lon", "-75.2", "address", "1 Main St");
        Activity detail = Nav.event(h, home(), "Away game");
        tap(h, detail, R.id.TextView_option_carpool);
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof CarPoolListActivity);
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
        tap(h, a, R.id.CheckBox_i_am_driving);
        Host.tapBar(a, R.id.menu_save_car_pool_status);
        see(h, a, h.app.getString(R.string.please_enter_open_seats));
        assertEquals(0, pool().getAsJsonArray("drivers").size());
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EditText_i_am_driving)).setText("3");
        Host.tapBar(a, R.id.menu_save_car_pool_status);
        Nav.press(AlertDialog.BUTTON_POSITIVE); // not going yet: the status becomes going
        assertTrue(h.await(() -> pool().getAsJsonArray("drivers").size() == 1));
        assertEquals(3, pool().get("totalSeats").getAsInt());
        h.settle(a);
        assertTrue(rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString(), h.await(() -> rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString().contains("Carla Coach")));
    }

    /** Job 82: needing a ride is saved as a rider, and unticking both leaves the carpool. */
    @Test
    public void needARideThenLeave() {
        Activity a = carpool();
        tap(h, a, R.id.CheckBox_needs_ride);
        Host.tapBar(a, R.id.menu_save_car_pool_status);
        see(h, a, h.app.getString(R.string.yes));
        Nav.press(AlertDialog.BUTTON_POSITIVE); // not going yet: the status becomes going
        assertTrue(h.await(() -> pool().getAsJsonArray("riders").size() == 1));
        assertEquals(2, pool().get("poolingType").getAsInt());
        h.settle(a);
        h.await(() -> ((CheckBox) a.findViewById(R.id.CheckBox_needs_ride)).isChecked());
        tap(h, a, R.id.CheckBox_needs_ride);
        Host.tapBar(a, R.id.menu_save_car_pool_status);
        assertTrue(h.await(() -> pool().getAsJsonArray("riders").size() == 0));
    }

    /** Job 84: a manager adds a bus with a name and seats; it is stored for the event and listed. */
    @Test
    public void addTransportation() {
        Activity a = carpool();
        tap(h, a, R.id.TextView_add_transportation);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.AutoCompleteTextView_transport_name)).setText("Team bus");
        h.settle(a); // the typed name looks up earlier transport names
        ((EditText) d.findViewById(R.id.EditText_bus_open_seats)).setText("40");
        Host.tap(d.findViewById(R.id.Button_add_bus));
        assertTrue(h.await(() -> pool().getAsJsonArray("transports").size() == 1));
        assertEquals("Team bus", pool().getAsJsonArray("transports").get(0).getAsJsonObject().get("name").getAsString());
        h.settle(a);
        assertTrue(rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString(), h.await(() -> rows(a.findViewById(R.id.recycler_view_car_pool_list)).toString().contains("Team bus")));
    }

    /** Job 83: the driver opens their car from the carpool list and adds a rider who needs a ride. */
    @Test
    @Config(qualifiers = "h800dp") // a phone tall enough to show the list under the carpool form
    public void assignARiderToMyCar() {
        String rita = needsRide();
        h.post("/team/schedule/carpool/update", me, "scheduleId", scheduleId, "pooling", "true", "type", "1", "openSeats", "3");
        Activity car = myCar();
        tap(h, car, R.id.ImageView_plus);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(h, car, "Rita Rider");
        Host.tap(pick.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(h.await(() -> pool().getAsJsonArray("assigned").size() == 1));
        JsonObject assigned = pool().getAsJsonArray("assigned").get(0).getAsJsonObject();
        assertEquals(rita, assigned.get("accountId").getAsString());
        assertEquals(me[2], assigned.get("driverId").getAsString());
        assertTrue(Host.texts(car).toString(), h.await(() -> Host.texts(car).contains("Rita Rider")));
        assertEquals("2", ((TextView) car.findViewById(R.id.TextView_total_open_seats)).getText().toString());
    }

    /** Job 83: a car whose seats are all taken offers no more riders. */
    @Test
    @Config(qualifiers = "h800dp")
    public void aFullCarTakesNoMoreRiders() {
        String rita = needsRide();
        h.post("/team/schedule/carpool/update", me, "scheduleId", scheduleId, "pooling", "true", "type", "1", "openSeats", "1");
        h.post("/team/schedule/carpool/ride/add", me, "scheduleId", scheduleId, "driveMemberId", me[2], "memberIds", rita);
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Second");
        h.post("/team/schedule/carpool/update", sam, "scheduleId", scheduleId, "pooling", "true", "type", "2");
        Activity car = myCar();
        tap(h, car, R.id.ImageView_plus);
        see(h, car, h.app.getString(R.string.carpool_seats_full));
        assertEquals(1, pool().getAsJsonArray("riders").size()); // Sam still waits for a ride
    }

    /** Job 85: from the car with a rider, a group message goes to the riders through the message screen. */
    @Test
    @Config(qualifiers = "h800dp")
    public void messageMyCarpoolGroup() {
        String rita = needsRide();
        h.post("/team/schedule/carpool/update", me, "scheduleId", scheduleId, "pooling", "true", "type", "1", "openSeats", "3");
        h.post("/team/schedule/carpool/ride/add", me, "scheduleId", scheduleId, "driveMemberId", me[2], "memberIds", rita);
        Activity car = myCar();
        assertTrue(h.await(() -> Host.texts(car).contains("Rita Rider")));
        Host.tapBar(car, R.id.menu_open_msg_screen);
        assertTrue(h.await(() -> Host.texts(car).contains(h.app.getString(R.string.carpool_group_msg))));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        Intent[] got = new Intent[1];
        assertTrue(h.await(() -> (got[0] = shadowOf(h.app).getNextStartedActivity()) != null)); // the message screen itself is the chat helper's
        Intent sent = got[0];
        assertEquals(SendMessageActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(rita, sent.getStringExtra("SendMessageActivity#RECEIVER_ID "));
        assertEquals(teamId, sent.getStringExtra("SendMessageActivity#TEAM_ID"));
    }

    /** Job 85: with the team's plan paid, the driver texts an assigned rider, who comes ticked in the text screen. */
    @Test
    @Config(qualifiers = "h800dp")
    public void textMyCarpoolRider() {
        String[] rita = h.account("rita@example.com", "pass1234", "Rita", "Rider");
        h.post("/team/join", rita, "teamId", teamId, "type", "1", "check", "true", "phone", "555-0303");
        h.post("/team/schedule/carpool/update", rita, "scheduleId", scheduleId, "pooling", "true", "type", "2");
        h.post("/team/schedule/carpool/update", me, "scheduleId", scheduleId, "pooling", "true", "type", "1", "openSeats", "3");
        h.post("/team/schedule/carpool/ride/add", me, "scheduleId", scheduleId, "driveMemberId", me[2], "memberIds", rita[2]);
        Activity car = myCar(); // Home's team list brings the team's features to the phone
        assertTrue(String.valueOf(com.brirorix.instateam.log.PreferenceStore.getTeamFeatures()).contains(teamId));
        tap(h, car, "Rita Rider");
        Nav.choose(h.app.getString(R.string.send_sms));
        Activity pick = h.next();
        assertTrue(String.valueOf(pick), pick instanceof SMSMemberSelectionActivity);
        Host.tapBar(pick, R.id.menu_ok);
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0303", sms.getDataString());
    }

    /** A second member who needs a ride to the event; answers their account id. */
    String needsRide() {
        String[] rita = h.account("rita@example.com", "pass1234", "Rita", "Rider");
        h.post("/team/schedule/carpool/update", rita, "scheduleId", scheduleId, "pooling", "true", "type", "2");
        return rita[2];
    }

    /** The user's own car, opened from its row in the carpool list. */
    Activity myCar() {
        Activity list = carpool();
        if (Nav.dialogShows()) Nav.press(AlertDialog.BUTTON_NEGATIVE); // a driver with no rider yet is offered to add some: not now
        tap(h, list, "Carla Coach");
        Activity car = h.next();
        assertTrue(String.valueOf(car), car instanceof CarpoolAssignmentActivity);
        return car;
    }

    /** The list row (a direct child of a RecyclerView) showing a text that starts with name. */
    static View row(View v, String name) {
        if (v.getParent() instanceof RecyclerView && Host.texts(v).stream().anyMatch(t -> t.startsWith(name))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = row(((ViewGroup) v).getChildAt(i), name);
            if (hit != null) return hit;
        }
        return null;
    }
}
