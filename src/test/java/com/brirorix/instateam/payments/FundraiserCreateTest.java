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
import com.brirorix.instateam.ui.phone.PaymentAccountSelectionActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 140-142: the coach creates a fundraiser from the fundraiser list's add (its public link name checked); the server holds it, the list shows it, its page opens and takes donations. */
public class FundraiserCreateTest extends FromTheStart {
    @Before
    public void setUp() {
        host.post("/team/update", coach, "teamId", teamId, "paymentSupported", "true");
        host.post("/stripe/connect", coach, "authorizationCode", "ac_123"); // the coach's payee account
        fundraiser("\"title\":\"New kit\",\"publicUrlKeyword\":\"hawkskit\""); // the team's first: the Teams tab offers the list
    }

    Activity list;

    /** The fundraiser list from the start, its add: the coach's one team goes straight to the editor. */
    Activity openCreator() {
        list = fundraiserList();
        Host.tapBar(list, R.id.menu_add);
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof EditFundRaiserActivity);
        assertEquals(edit.getString(R.string.create_fundraiser), Host.title(edit));
        return edit;
    }

    /** The public link sheet with name typed and checked. */
    View checkLinkName(Activity edit, String name) {
        Host.tap(edit.findViewById(R.id.TextView_public_url));
        assertTrue(host.await(() -> dialog() != null && dialog().findViewById(R.id.EditText_public_url) != null));
        View sheet = dialog().findViewById(R.id.EditText_public_url).getRootView();
        ((EditText) sheet.findViewById(R.id.EditText_public_url)).setText(name);
        Host.tap(sheet.findViewById(R.id.TextView_check_availability)); // POST /url/custom/check
        assertTrue(Host.texts(sheet).toString(), host.await(() -> sheet.findViewById(R.id.TextView_link_availability).isShown()));
        return sheet;
    }

    @Test
    public void createFromTheList() {
        Activity edit = openCreator();
        View sheet = checkLinkName(edit, "hawkstrip");
        assertEquals(edit.getString(R.string.available), ((TextView) sheet.findViewById(R.id.TextView_link_availability)).getText().toString());
        Host.tap(sheet.findViewById(R.id.TextView_create));
        save(edit);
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

        back(edit, list);
        assertTrue(Host.texts(list).toString(), shows(list, "Tournament trip"));
    }

    /** Jobs 141-142: the fundraiser just made opens on its page (its goal, start and the coach's admin badge); a donation of 0 is refused, then one of 20 is quoted with the card fee. */
    @Test
    public void madeInTheAppThenOpenedAndDonatedTo() {
        Activity edit = openCreator();
        Host.tap(checkLinkName(edit, "hawkscamp").findViewById(R.id.TextView_create)); // a public link: asked for
        save(edit);
        Activity page = host.next();
        assertTrue(String.valueOf(page), page instanceof FundraiserDetailActivity);
        host.settle(page);
        String today = new java.text.SimpleDateFormat("MMM dd, yyyy (EEE)", java.util.Locale.US).format(new java.util.Date());
        assertTrue(Host.texts(page).toString(), Host.texts(page).containsAll(java.util.List.of("$ 750.00", page.getString(R.string.started_on_label, today))));
        assertTrue(page.findViewById(R.id.ImageView_admin_badge).isShown());

        Host.tap(page.findViewById(R.id.TextView_donate_action));
        Activity donate = host.next();
        host.settle(donate);
        Host.tap(donate.findViewById(R.id.TextView_fund_raiser_amount));
        assertTrue(host.await(() -> dialog() != null));
        ((EditText) dialog().findViewById(R.id.EditText_amount)).setText("0");
        tapIn(R.id.TextView_ok_action);
        assertEquals(donate.getString(R.string.enter_valid_donation_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.EditText_amount)).setText("20");
        tapIn(R.id.TextView_ok_action);
        TextView payable = donate.findViewById(R.id.TextView_amount_payable);
        assertTrue(payable.getText().toString(), host.await(() -> payable.isShown() && payable.getText().toString().equals("$20.88")));
        assertEquals("$0.88", ((TextView) donate.findViewById(R.id.TextView_gateway_fee)).getText().toString());
    }

    /** The creator's other fields filled (goal 750, an end date, the organizer and the coach's payee account) and saved without notifying: created. */
    void save(Activity edit) {
        ((EditText) edit.findViewById(R.id.EditText_fund_raiser_amount)).setText("750");
        ((EditText) edit.findViewById(R.id.TextInputEditText_event_name)).setText("Tournament trip");
        ((EditText) edit.findViewById(R.id.TextInputEditText_description)).setText("Bus and hotel");
        Host.tap(edit.findViewById(R.id.TextView_end_date));
        assertTrue(host.await(() -> dialog() instanceof DatePickerDialog));
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(2030, 5, 30);
        Host.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        ((EditText) edit.findViewById(R.id.TextInputEditText_organizer_name)).setText("Cora Coach");
        ((EditText) edit.findViewById(R.id.TextInputEditText_organizer_email)).setText("coach@example.com");
        ((EditText) edit.findViewById(R.id.TextInputEditText_beneficiary_name)).setText("Hawks");
        Host.tap(edit.findViewById(R.id.TextView_add_payment_account));
        Activity pick = host.next();
        assertTrue(String.valueOf(pick), pick instanceof PaymentAccountSelectionActivity);
        host.settle(pick);
        Host.tap(row(pick, "coach@example.com"));
        assertTrue(host.await(pick::isFinishing));
        back(pick, edit);

        Host.tapBar(edit, R.id.menu_save);
        tapIn(R.id.TextView_create_event_without_notification);
        String done = edit.getString(R.string.fundraiser_created_successfully);
        assertTrue(Host.texts(edit).toString(), host.await(() -> String.join("|", Host.texts(edit)).contains(done)));
        button(edit.getString(R.string.no)); // no two-factor PIN: on to the fundraiser's page
    }

    /** A public link name another fundraiser has is refused: the sheet says so and sets no link. */
    @Test
    public void takenLinkNameIsRefused() {
        fundraiser("\"title\":\"Spring trip\",\"publicUrlKeyword\":\"hawkstrip\"");
        Activity edit = openCreator();
        View sheet = checkLinkName(edit, "hawkstrip");
        assertEquals(edit.getString(R.string.not_available), ((TextView) sheet.findViewById(R.id.TextView_link_availability)).getText().toString());
        Host.tap(sheet.findViewById(R.id.TextView_create));
        assertEquals("", ((TextView) edit.findViewById(R.id.TextView_public_url)).getText().toString());
    }
}
