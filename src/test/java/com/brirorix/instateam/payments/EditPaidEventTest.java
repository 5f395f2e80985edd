package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditPaidEventActivity;
import com.brirorix.instateam.ui.phone.PaidEventDetailActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 129: an event manager edits a paid event from its page: a name is needed; the new name and price are saved. */
public class EditPaidEventTest extends CoachWithTeam {
    String eventId;

    @Before
    public void setUp() {
        eventId = DuesTest.postJson(host, "/team/schedule/create", coach, "{\"teamId\":\"" + teamId + "\",\"scheduleName\":\"Spring Gala\","
            + "\"paid\":true,\"date\":\"2030-05-01\",\"startTime\":\"1110\",\"venue\":{\"venueId\":\"v1\",\"name\":\"Town Hall\"},"
            + "\"paymentInfo\":{\"currencySymbol\":\"$\",\"ticketCount\":100,\"ticketPerMember\":4,\"ticketPrice\":15.0,"
            + "\"payeeInfo\":{\"payeeAccountId\":\"p1\",\"paymentGateway\":1,\"displayName\":\"Cora Coach\",\"email\":\"coach@example.com\"}}}")
            .get("scheduleId").getAsString();
    }

    @Test
    public void editNameAndPrice() {
        Intent i = new Intent(host.app, PaidEventDetailActivity.class); // as a paid event's row in the schedule opens it
        i.putExtra("PaidEventDetailActivity#EVENT_ID", eventId);
        i.putExtra("PaidEventDetailActivity#CURRENCY_SYMBOL", "$");
        i.putExtra("PaidEventDetailActivity#TEAM_NAME", "Hawks");
        i.putExtra("PaidEventDetailActivity#PRIVILEGE", 0x7fffffff);
        Activity detail = host.start(i);
        host.settle(detail);
        detail.findViewById(R.id.TextView_options).performClick();
        PaidEventTest.pick(detail.getString(R.string.edit_event));
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof EditPaidEventActivity);
        host.settle(edit);
        EditText name = edit.findViewById(R.id.TextInputEditText_event_name);
        assertEquals("Spring Gala", name.getText().toString());

        name.setText("");
        edit.findViewById(R.id.TextView_save_action).performClick();
        assertTrue(Host.texts(edit).toString(), host.await(() -> Host.texts(edit).contains(edit.getString(R.string.enter_event_name))));
        ShadowDialog.getLatestDialog().dismiss();

        name.setText("Summer Gala");
        ((EditText) edit.findViewById(R.id.EditText_ticket_normal_price)).setText("20");
        edit.findViewById(R.id.TextView_save_action).performClick();
        host.await(() -> true);
        PaidEventTest.pick(edit.getResources().getStringArray(R.array.save_schedule)[1]); // save without notifying
        assertTrue(Host.texts(edit).toString(), host.await(edit::isFinishing));
        JsonObject saved = host.get("/team/schedule/detail", coach, "scheduleId", eventId).getAsJsonObject("schedule");
        assertEquals("Summer Gala", saved.get("scheduleName").getAsString());
        assertEquals(20.0, saved.getAsJsonObject("paymentInfo").get("ticketPrice").getAsDouble(), 0.001);
    }
}
