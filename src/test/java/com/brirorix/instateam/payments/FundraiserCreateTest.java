package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditFundRaiserActivity;
import com.brirorix.instateam.ui.phone.FundraiserDetailActivity;
import com.brirorix.instateam.ui.phone.FundraiserListActivity;
import com.brirorix.instateam.ui.phone.PaymentAccountSelectionActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 140: the coach creates a fundraiser from the fundraiser list's add (its public link name checked); the server holds it and the list shows it. */
public class FundraiserCreateTest extends CoachWithTeam {
    @Before
    public void setUp() {
        host.post("/team/update", coach, "teamId", teamId, "paymentSupported", "true");
        host.post("/stripe/connect", coach, "authorizationCode", "ac_123"); // the coach's payee account
    }

    Activity list;

    /** The fundraiser list's add: the coach's one team goes straight to the editor. */
    Activity openCreator() {
        list = host.start(new Intent(host.app, FundraiserListActivity.class)); // as the promo dialog opens it
        host.settle(list);
        shadowOf(list).clickMenuItem(R.id.menu_add);
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof EditFundRaiserActivity);
        assertEquals(edit.getString(R.string.create_fundraiser), Host.title(edit));
        return edit;
    }

    /** The public link sheet with name typed and checked. */
    View checkLinkName(Activity edit, String name) {
        edit.findViewById(R.id.TextView_public_url).performClick();
        host.await(() -> true);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.EditText_public_url).getRootView();
        ((EditText) sheet.findViewById(R.id.EditText_public_url)).setText(name);
        sheet.findViewById(R.id.TextView_check_availability).performClick(); // POST /url/custom/check
        assertTrue(Host.texts(sheet).toString(), host.await(() -> sheet.findViewById(R.id.TextView_link_availability).isShown()));
        return sheet;
    }

    @Test
    public void createFromTheList() {
        Activity edit = openCreator();

        ((EditText) edit.findViewById(R.id.EditText_fund_raiser_amount)).setText("750");
        ((EditText) edit.findViewById(R.id.TextInputEditText_event_name)).setText("Tournament trip");
        ((EditText) edit.findViewById(R.id.TextInputEditText_description)).setText("Bus and hotel");
        edit.findViewById(R.id.TextView_end_date).performClick();
        host.await(() -> true);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View sheet = checkLinkName(edit, "hawkstrip");
        assertEquals(edit.getString(R.string.available), ((TextView) sheet.findViewById(R.id.TextView_link_availability)).getText().toString());
        sheet.findViewById(R.id.TextView_create).performClick();

        ((EditText) edit.findViewById(R.id.TextInputEditText_organizer_name)).setText("Cora Coach");
        ((EditText) edit.findViewById(R.id.TextInputEditText_organizer_email)).setText("coach@example.com");
        ((EditText) edit.findViewById(R.id.TextInputEditText_beneficiary_name)).setText("Hawks");
        edit.findViewById(R.id.TextView_add_payment_account).performClick();
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentAccountSelectionActivity);
        host.settle(pick);
        DuesTest.view(pick, "coach@example.com").performClick();
        assertTrue(host.await(pick::isFinishing));
        DuesTest.back(host, pick, edit);

        shadowOf(edit).clickMenuItem(R.id.menu_save);
        host.await(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.TextView_create_event_without_notification).performClick();
        String done = edit.getString(R.string.fundraiser_created_successfully);
        assertTrue(Host.texts(edit).toString(), host.await(() -> String.join("|", Host.texts(edit)).contains(done)));
        DuesTest.tap(edit.getString(R.string.no)); // no two-factor PIN: on to the fundraiser's page
        assertTrue(host.await(edit::isFinishing));
        String id = shadowOf(edit).getResultIntent().getStringExtra("fundraiserId");
        Intent detail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(FundraiserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("FundraiserDetailActivity#FUNDRAISER_ID"));

        JsonObject saved = host.get("/team/fundraiser/" + id, coach).getAsJsonObject("fundraiser");
        assertEquals("Tournament trip", saved.get("title").getAsString());
        assertEquals("hawkstrip", saved.get("publicUrlKeyword").getAsString());
        assertEquals("2030-6-30", saved.get("endDate").getAsString());
        assertEquals(750.0, saved.getAsJsonObject("paymentInfo").get("amount").getAsDouble(), 0.001);
        assertEquals(saved.toString(), false, saved.getAsJsonObject("paymentInfo").getAsJsonObject("payeeInfo").get("payeeAccountId").getAsString().isEmpty());

        DuesTest.back(host, edit, list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Tournament trip"));
    }

    /** A public link name another fundraiser has is refused: the sheet says so and sets no link. */
    @Test
    public void takenLinkNameIsRefused() {
        DuesTest.postJson(host, "/team/fundraiser", coach, "{\"teamId\":\"" + teamId + "\",\"title\":\"New kit\",\"publicUrlKeyword\":\"hawkstrip\"}");
        Activity edit = openCreator();
        View sheet = checkLinkName(edit, "hawkstrip");
        assertEquals(edit.getString(R.string.not_available), ((TextView) sheet.findViewById(R.id.TextView_link_availability)).getText().toString());
        sheet.findViewById(R.id.TextView_create).performClick();
        assertEquals("", ((TextView) edit.findViewById(R.id.TextView_public_url)).getText().toString());
    }
}
