package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SubscriptionReminderActivity;
import com.brirorix.instateam.ui.phone.TrackItemReminderActivity;
import org.junit.Test;

/** Jobs 114 and 149: a coach sends a subscription payment reminder and a track item reminder. */
public class ReminderTest extends FromHome {
    /** Job 114: from a subscription's detail screen, reached from the team's dues and payment items. */
    @Test
    public void sendSubscriptionReminder() {
        subscription("{\"id\":\"" + addSam() + "\"}");
        Activity detail = subscriptionDetail();
        Host.tap(detail.findViewById(R.id.Button_send_reminder)); // a member is assigned: reminders can go out
        Activity r = host.next();
        assertTrue(String.valueOf(r), r instanceof SubscriptionReminderActivity);
        host.settle(r);
        EditText msg = r.findViewById(R.id.EditText_reminder_message);
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("Hawks")); // the stock text names the team
        msg.setText("Please pay the monthly fee");
        Host.tap(r.findViewById(R.id.Button_send_reminder));
        String sent = r.getString(R.string.reminder_sent_successfully);
        assertTrue(Host.texts(r).toString(), host.await(() -> Host.texts(r).contains(sent)));
        DuesTest.tap(r.getString(R.string.ok));
        assertTrue(r.isFinishing());
    }

    /** Job 149: from one member's status on a track item. */
    @Test
    public void sendTrackItemReminder() {
        Intent i = new Intent(host.app, TrackItemReminderActivity.class);
        i.putExtra("TrackItemReminderActivity#TRACK_ITEM_ID", "55");
        i.putExtra("TrackItemReminderActivity#TEAM_ID", teamId);
        i.putExtra("TrackItemReminderActivity#TEAM_NAME", "Hawks");
        i.putExtra("TrackItemReminderActivity#MEMBER_ID", coach[2]);
        i.putExtra("TrackItemReminderActivity#MEMBER_NAME", "Cora Coach");
        i.putExtra("TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", true);
        Activity r = host.start(i);
        host.settle(r);
        ((EditText) r.findViewById(R.id.messageTextEditText)).setText("Bring the medical form");
        Host.tap(r.findViewById(R.id.Button_send_reminder));
        String sent = r.getString(R.string.track_item_reminder_sent);
        assertTrue(Host.texts(r).toString(), host.await(() -> Host.texts(r).contains(sent)));
        DuesTest.tap(r.getString(android.R.string.ok));
        assertTrue(r.isFinishing());
    }
}
