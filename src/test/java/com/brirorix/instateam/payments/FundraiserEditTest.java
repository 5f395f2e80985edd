package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditFundRaiserActivity;
import com.brirorix.instateam.ui.phone.FundraiserDetailActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 140: the organiser edits a fundraiser from its page: a title is needed; the new title and goal are saved. */
public class FundraiserEditTest extends CoachWithTeam {
    String fundraiserId;

    @Before
    public void setUp() {
        fundraiserId = DuesTest.postJson(host, "/team/fundraiser", coach, "{\"teamId\":\"" + teamId + "\",\"title\":\"New kit\","
            + "\"description\":\"Shirts for the season\",\"endDate\":\"2030-06-30\",\"publicUrlKeyword\":\"hawkskit\",\"publicUrl\":\"" + host.url + "/f/hawkskit\","
            + "\"contactInfo\":{\"name\":\"Cora Coach\",\"email\":\"coach@example.com\"},"
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\",\"beneficiaryName\":\"Hawks\","
            + "\"payeeInfo\":{\"payeeAccountId\":\"p1\",\"paymentGateway\":1,\"displayName\":\"Cora Coach\",\"email\":\"coach@example.com\"}}}")
            .get("fundraiserId").getAsString();
    }

    @Test
    public void editTitleAndGoal() {
        Intent d = new Intent(host.app, FundraiserDetailActivity.class); // as the fundraiser list's row opens it
        d.putExtra("FundraiserDetailActivity#FUNDRAISER_ID", fundraiserId);
        Activity detail = host.start(d);
        host.settle(detail);
        shadowOf(detail).clickMenuItem(R.id.menu_icon); // edit
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof EditFundRaiserActivity);
        host.settle(edit);
        EditText title = edit.findViewById(R.id.TextInputEditText_event_name);
        assertEquals("New kit", title.getText().toString());

        ((EditText) edit.findViewById(R.id.EditText_fund_raiser_amount)).setText("800");
        title.setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(Host.texts(edit).toString(), host.await(() -> Host.texts(edit).contains(edit.getString(R.string.enter_event_name))));
        ShadowDialog.getLatestDialog().dismiss();

        title.setText("New kit 2030");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        host.await(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.TextView_create_event_without_notification).performClick();
        assertTrue(Host.texts(edit).toString(), host.await(edit::isFinishing));
        JsonObject saved = host.get("/team/fundraiser/" + fundraiserId, coach).getAsJsonObject("fundraiser");
        assertEquals("New kit 2030", saved.get("title").getAsString());
        assertEquals(800.0, saved.getAsJsonObject("paymentInfo").get("amount").getAsDouble(), 0.001);
    }
}
