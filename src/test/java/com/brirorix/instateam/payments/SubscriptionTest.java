/*
 * Covers a subscription's members and life cycle through its detail screen and editor. The tests
 * assign a member from a roster dialog, give an amount discount, remove the member and delete the
 * item; subscribe and remove from the editor and change the category; and copy a past
 * subscription. Where a step changes data it is checked twice: once on screen and once against the
 * server through members, which reads the item's members JSON. The static helpers find a dialog's
 * text field, pick a row action and read the detail's member rows.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.ManageSubscriptionActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 113: an admin assigns a member to a subscription, gives a discount, removes the member and deletes it. */
public class SubscriptionTest extends FromHome {
    @Test
    public void assignDiscountRemoveAndDelete() {
        addSam();
        String subId = subscription("");
        Activity detail = subscriptionDetail();
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Monthly fee"));

        Host.tap(detail.findViewById(R.id.ImageView_assign_members));
        Activity manage = host.next();
        assertTrue(String.valueOf(manage), manage instanceof ManageSubscriptionActivity);
        host.settle(manage); // the roster is offered
        // The roster comes up as an AlertDialog, so its ListView is taken from the latest dialog
        // rather than from the screen.
        ListView roster = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int sam = 0;
        while (!String.valueOf(roster.getItemAtPosition(sam)).startsWith("Sam Player")) sam++; // * marks one without an account
        // performItemClick goes through the list's own item-click handling, with the found
        // position used as both position and id.
        roster.performItemClick(roster.getChildAt(sam), sam, sam); // a dialog's list item
        DuesTest.tap(manage.getString(R.string.ok));
        Host.tapBar(manage, R.id.menu_save);
        assertTrue(host.await(manage::isFinishing));
        DuesTest.back(host, manage, detail);
        assertTrue(rows(detail).toString(), rows(detail).contains("Sam Player*"));
        // A newly assigned member shows as inactive on the detail.
        assertTrue(rows(detail).toString(), rows(detail).contains(detail.getString(R.string.inactive)));

        Host.tap(detail.findViewById(R.id.TextView_person_total_dues)); // the member's price
        // Amount mode is chosen before typing, so the 5 is taken as an amount off the price.
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.RadioButton_amount));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_discount)).setText("5");
        DuesTest.tap(detail.getString(android.R.string.ok));
        host.settle(detail);
        // The rows are joined so the check matches the amount wherever it falls, and the server's
        // discountedAmount must agree at 25.0.
        assertTrue(rows(detail).toString(), String.join("|", rows(detail)).contains(" 25.00"));
        assertTrue(members(subId), members(subId).contains("\"discountedAmount\":25.0"));

        Host.tap(detail.findViewById(R.id.ImageView_delete_member));
        DuesTest.tap(detail.getString(R.string.remove));
        host.settle(detail);
        assertTrue(rows(detail).toString(), !rows(detail).contains("Sam Player*"));
        // The server's members must no longer mention Sam, not just the screen.
        assertTrue(members(subId), !members(subId).contains("Sam"));

        Host.tapBar(detail, R.id.menu_delete);
        DuesTest.tap(detail.getString(R.string.delete));
        String deleted = detail.getString(R.string.item_deleted_successfully);
        assertTrue(Host.texts(detail).toString(), host.await(() -> Host.texts(detail).contains(deleted)));
        assertTrue(!detail.isFinishing()); // the message stays until the admin closes it
        DuesTest.tap(detail.getString(R.string.ok));
        assertTrue(host.await(detail::isFinishing));
        // After deletion, the team's subscription list on the server no longer names the item.
        assertTrue(!host.get("/team/" + teamId + "/subscription/items", coach).toString().contains("Monthly fee"));
    }

    /**
     * Job 113 in the subscription's editor: a member's actions; subscribing needs the member's saved card, removing asks first;
     * then 112: saved with a category of the admin's own, the list shows it.
     */
    @Test
    public void memberActionsInEditor() {
        // Sam's id is passed in, so he starts already assigned.
        String subId = subscription("{\"id\":\"" + addSam() + "\"}");
        Activity detail = subscriptionDetail();
        Host.tapBar(detail, R.id.menu_icon); // edit
        Activity editor = host.next();
        assertTrue(String.valueOf(editor), editor instanceof ManageSubscriptionActivity);
        host.settle(editor);
        assertTrue(Host.texts(editor).toString(), DuesTest.shows(host, editor, "Sam Player*"));

        action(editor, editor.getString(R.string.subscribe));
        String noCard = editor.getString(R.string.no_saved_card_for_member);
        assertTrue(Host.texts(editor).toString(), host.await(() -> Host.texts(editor).contains(noCard)));
        // Along with the no-card message, the server's member record must carry status 3.
        assertTrue(members(subId), members(subId).contains("\"status\":3"));
        DuesTest.tap(editor.getString(R.string.ok));

        action(editor, editor.getString(R.string.remove));
        DuesTest.tap(editor.getString(R.string.yes));
        host.settle(editor);
        // Once Sam is removed, the members array prints as an empty [].
        assertTrue(members(subId), members(subId).equals("[]"));
        assertTrue(Host.texts(editor).toString(), !Host.texts(editor).contains("Sam Player*"));

        Host.tap(editor.findViewById(R.id.TextView_category)); // from Membership to a category of the admin's own
        host.settle(editor);
        // Picking a new category opens a dialog whose text field is found by walking the dialog's
        // views with field.
        pick(editor.getString(R.string.new_category));
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Coaching");
        DuesTest.tap(editor.getString(R.string.ok));
        Host.tapBar(editor, R.id.menu_save);
        assertTrue(host.await(editor::isFinishing));
        // Two host.back calls go from the closed editor through the detail to the list.
        host.back(); // to the detail
        Activity list = host.back();
        host.settle(list);
        // The list shows the name with the new category in brackets.
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Monthly   (Coaching)"));
    }

    /**
     * Job 112: a past subscription copied from its row in the list opens at its own price (not what its two members owe) and
     * category with no end date; started anew, it is saved as a current one.
     */
    @Test
    public void copyStartsFromItsPriceWithNoEndDate() {
        // The item is posted with both dates and two members, so the copy can show that it drops
        // the end date and keeps the item's own price.
        DuesTest.postJson(host, "/team/subscription/item", coach, "{\"teamIds\":[\"" + teamId + "\"],\"itemName\":\"Spring camp\",\"amount\":15,\"frequency\":3,"
            + "\"category\":\"Membership\",\"startDate\":\"2026-03-01\",\"endDate\":\"2026-06-30\",\"members\":[{\"id\":\"" + addSam() + "\"},{\"id\":\"" + coachMemberId() + "\"}]}");
        // The plan is marked paid and a payee linked before home loads the list.
        host.server.setPlanPaid(teamId);
        linkPayee();
        home();
        Activity list = teamOption(R.string.dues_and_payment_items);
        Host.longPress(row(list, "Spring camp"));
        pick(list.getString(R.string.copy_subscription));
        Activity copy = host.next();
        assertTrue(String.valueOf(copy), copy instanceof ManageSubscriptionActivity);
        host.settle(copy);
        assertEquals("$15.00", ((TextView) copy.findViewById(R.id.TextView_price)).getText().toString());
        assertEquals("Membership", ((TextView) copy.findViewById(R.id.TextView_category)).getText().toString());
        assertEquals(copy.getString(R.string.no_end_date), ((TextView) copy.findViewById(R.id.TextView_end_date)).getText().toString());
        // pickDate takes a zero-based month: 0 comes back as January in the list label checked
        // below.
        pickDate(copy, R.id.TextView_start_date, 2031, 0, 10);
        Host.tapBar(copy, R.id.menu_save);
        assertTrue(host.await(copy::isFinishing));
        DuesTest.back(host, copy, list);
        // Saved with a later start, the copy counts as one active subscription while the original
        // stays in the past group.
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, list.getString(R.string.active_subscriptions) + " (1)"));
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Jan 10, 2031 (Fri)"));
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, list.getString(R.string.past_subscriptions) + " (1)"));
    }

    /** The text field of a dialog's tree. */
    static EditText field(View v) {
        // Depth-first search: the view itself if it is an EditText, otherwise each child in order;
        // the first match is returned, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** Opens the member row's actions and picks one by its label. */
    static void action(Activity editor, String label) {
        // The menu comes from the first member-actions icon, so this helper fits a screen with one
        // member row.
        Host.tap(editor.findViewById(R.id.ImageView_member_actions));
        pick(label);
    }

    /** The member rows, scrolled into view or not. */
    static java.util.List<String> rows(Activity detail) {
        return Host.texts(detail.findViewById(R.id.LinearLayout_member_container));
    }

    /**
     * Reads the subscription item from the server as the coach and returns its members array as
     * JSON text; an empty list gives [].
     */
    String members(String subId) {
        return String.valueOf(host.get("/team/subscription/item/" + subId, coach).getAsJsonObject("subscriptionItem").get("members"));
    }
}
