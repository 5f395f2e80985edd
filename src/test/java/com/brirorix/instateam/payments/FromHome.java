package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import com.brirorix.instateam.start.Host;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The coach's way from the start to the payment screens: the launcher, Home's Teams tab, the team's
 * row, its options and its roster, each tapped as a finger does (a tall phone shows whole lists).
 */
@Config(qualifiers = "w480dp-h2000dp")
abstract class FromHome extends CoachWithTeam {
    Activity home;

    /** The app launched signed in: Home on its Teams tab, the team listed. */
    Activity home() {
        host.launch();
        home = host.next();
        Intent tips = org.robolectric.Shadows.shadowOf(host.app).peekNextStartedActivity();
        if (tips != null && tips.hasExtra("CustomWebviewFragment#SHOW_SKIP_BUTTON")) { // the tips of a first launch: skipped
            Activity page = host.next();
            com.brirorix.instateam.start.Host.tapBar(page, com.brirorix.instateam.R.id.menu_ok);
            DuesTest.back(host, page, home);
        }
        assertTrue(host.await(() -> DuesTest.textView(home.getWindow().getDecorView(), "Hawks") != null));
        host.settle(home);
        return home;
    }

    /** Home's More tab, its tab tapped, then one of its rows: the screen that opens. */
    Activity more(int rowId) {
        home();
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) home.findViewById(com.brirorix.instateam.R.id.tabs)).getChildAt(0);
        Host.tap(tabs.getChildAt(4));
        host.settle(home);
        Host.tap(home.findViewById(rowId));
        Activity next = host.next();
        host.settle(next);
        return next;
    }

    /** Taps the text (the row or button under it takes the touch) and answers the screen that opens. */
    Activity open(Activity a, String text) {
        Host.tap(row(a, text));
        Activity next = host.next();
        host.settle(next);
        return next;
    }

    /** The team's options, its row on the Teams tab held down, one picked by its label. */
    Activity teamOption(int label) {
        Host.longPress(DuesTest.view(home, "Hawks"));
        pick(home.getString(label));
        Activity next = host.next();
        host.settle(next);
        return next;
    }

    /** The row of a list that shows text, the list scrolled to it as a user does. */
    View row(Activity a, String text) {
        assertTrue(Host.texts(a).toString(), DuesTest.shows(host, a, text));
        return DuesTest.textView(a.getWindow().getDecorView(), text);
    }

    /** The roster's player Sam (no account of his own) added to the team; answers his member id. */
    String addSam() {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Sam", "lastName", "Player");
        return host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players").get(0)
            .getAsJsonObject().get("memberId").getAsString();
    }

    /** The coach's Stripe payee account, connected once through Stripe's page and linked to the team. */
    void linkPayee() {
        linkPayee("stripe", "authorizationCode", "ac_123");
    }

    /** The coach's payee account of the gateway given (stripe or paypal), connected with the fields given and linked to the team. */
    void linkPayee(String gateway, String... connect) {
        host.post("/" + gateway + "/connect", coach, connect);
        String payee = host.get("/payment/profile", coach).getAsJsonArray("users").get(0).getAsJsonObject().get("payeeAccountId").getAsString();
        host.post("/" + gateway + "/team/link", coach, "payeeAccountId", payee, "teamIds", teamId);
    }

    /** The subscription's detail, from the team's dues and payment items list. */
    Activity subscriptionDetail() {
        host.server.setPlanPaid(teamId);
        linkPayee();
        home();
        Activity list = teamOption(com.brirorix.instateam.R.string.dues_and_payment_items);
        Activity detail = open(list, "Monthly fee");
        assertTrue(String.valueOf(detail), detail instanceof com.brirorix.instateam.ui.phone.SubscriptionDetailActivity);
        return detail;
    }

    /** A monthly subscription "Monthly fee" of 30 for the team from Dec 1, with the members given (JSON objects); answers its id. */
    String subscription(String members) {
        DuesTest.postJson(host, "/team/subscription/item", coach, "{\"teamIds\":[\"" + teamId + "\"],\"itemName\":\"Monthly fee\","
            + "\"amount\":30,\"frequency\":3,\"category\":\"Membership\",\"startDate\":\"2026-12-01\",\"members\":[" + members + "]}");
        return host.get("/team/" + teamId + "/subscription/items", coach).toString().replaceAll(".*?\"id\":\"(\\d+)\".*", "$1");
    }

    /** The coach's own member id on the team. */
    String coachMemberId() {
        return host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("coaches").get(0)
            .getAsJsonObject().get("memberId").getAsString();
    }

    /** The member's own item of a "Monthly fee" subscription made for them alone (see subscription); answers its id. */
    String monthlyFeeOf(String memberId) {
        subscription("{\"id\":\"" + memberId + "\"}");
        return host.get("/team/member/subscription/items", coach, "teamId", teamId, "memberId", memberId)
            .getAsJsonArray("subscriptionItems").get(0).getAsJsonObject().get("memberSubscriptionItemId").getAsString();
    }

    /** A team payment item made on the server; answers its id. */
    String teamItem(String name, double price) {
        DuesTest.postJson(host, "/team/payment/item/add", coach, "{\"teamId\":\"" + teamId + "\",\"name\":\"" + name + "\",\"price\":" + price + "}");
        for (com.google.gson.JsonElement e : host.get("/team/payment/items", coach, "teamId", teamId).getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject().get("paymentItemId").getAsString();
        }
        throw new AssertionError("no team item " + name);
    }

    /** From Home, the team's roster, and the dues badge of the member's row tapped: the screen it opens. */
    Activity dues(String member) {
        Activity roster = open(home(), "Hawks");
        View row = row(roster, member);
        String badge = roster.getString(com.brirorix.instateam.R.string.payment_due);
        while (DuesTest.textView(row, badge) == null) row = (View) row.getParent(); // the member's row
        Host.tap(DuesTest.textView(row, badge));
        Activity next = host.next();
        host.settle(next);
        return next;
    }

    /** The id of the member's item of that name on the server. */
    String memberItem(String memberId, String name) {
        for (com.google.gson.JsonElement e : host.get("/team/member/payment/items", coach, "teamId", teamId, "memberId", memberId)
                .getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject().get("memberPaymentItemId").getAsString();
        }
        throw new AssertionError("no item " + name);
    }

    /** Picks the labelled item of the list dialog that shows (a dialog's list item, no view of its own to touch). */
    static void pick(String label) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog lays out its list
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(String.valueOf(items.getItemAtPosition(i)))
                    || items.getChildAt(i) != null && Host.texts(items.getChildAt(i)).contains(label)) {
                items.performItemClick(items.getChildAt(i), i, i);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** A date picked in the date dialog the view opens (month from 0), confirmed with its OK button. */
    void pickDate(Activity a, int viewId, int year, int month, int day) {
        Host.tap(a.findViewById(viewId));
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing()));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        Host.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        host.settle(a);
    }
}
