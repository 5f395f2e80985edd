package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.MediaChatTabActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.ui.phone.SendMessageViaEmailActivity;
import android.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.TeamMsgDetailActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 86-95 (messaging, inbox and chat), as the user does them. */
public class MessagingTest extends Signed {

    /** The team-message screen as the team list's "new team msg" opens it. */
    Activity teamMessageScreen() {
        TeamToSendMsg t = new TeamToSendMsg();
        t.teamId = teamId;
        t.name = "Hornets";
        t.privilege = 0x7fffffff;
        t.admin = true;
        ArrayList<TeamToSendMsg> teams = new ArrayList<>();
        teams.add(t);
        ((MainApplication) h.app).setTeamsToSend(teams);
        return h.start(new Intent(h.app, SendMessageActivity.class)
            .putExtra("SendMessageActivity#TEAM_ID", teamId)
            .putExtra("SendMessageActivity#IS_TEAM_MSG", true)
            .putExtra("SendMessageActivity#SCREEN_TITLE", h.app.getString(R.string.send_team_msg)));
    }

    /** Job 87: a team message typed and sent reaches the server for the team. */
    @Test
    public void sendTeamMessage() {
        Activity a = teamMessageScreen();
        ((EditText) a.findViewById(R.id.EditText_msg_title)).setText("Practice moved");
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Practice is at 6 pm today.");
        a.findViewById(R.id.CheckBox_include_members).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_send_message);
        Activity send = h.next();
        assertNotNull(String.valueOf(Host.texts(a)), send);
        assertEquals(SendMultipleMessageActivity.class, send.getClass());
        assertTrue(h.await(() -> get("/message/inbox").toString().contains("Practice is at 6 pm today.")));
        String inbox = get("/message/inbox").toString();
        assertTrue(inbox, inbox.contains("Practice moved") && inbox.contains("\"teamId\":\"" + teamId + "\""));
    }

    /** Job 87, its checks: a team message needs a title or text, and someone to go to; nothing is sent without. */
    @Test
    public void teamMessageNeedsTextAndRecipients() {
        Activity a = teamMessageScreen();
        shadowOf(a).clickMenuItem(R.id.menu_send_message);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.message_or_title_missing_text))));
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Bring water.");
        shadowOf(a).clickMenuItem(R.id.menu_send_message);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.select_any_recipient))));
        h.settle(a);
        assertEquals(null, shadowOf(h.app).getNextStartedActivity());
        assertTrue(get("/message/inbox").toString(), !get("/message/inbox").toString().contains("Bring water."));
    }

    /** Job 89: a conversation shows its message; a reply typed there is posted to it and shown once below it. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    public void replyInConversation() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "message", "Can I get a ride?")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        Activity a = h.start(new Intent(h.app, MessageConversationActivity.class)
            .putExtra(MessageConversationActivity.EXTRA_MESSAGE_ID, msgId)
            .putExtra(MessageConversationActivity.EXTRA_SENDER_NAME, "Sam Player")
            .putExtra(MessageConversationActivity.EXTRA_TEAM_NAME, "Hornets")
            .putExtra(MessageConversationActivity.EXTRA_TEAM_ID, teamId)
            .putExtra(MessageConversationActivity.EXTRA_TYPE, 2));
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains("Can I get a ride?")));
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Sure, see you at 5.");
        a.findViewById(R.id.ImageView_send).performClick();
        assertTrue(h.await(() -> get("/message/conversations", "messageId", msgId).toString().contains("Sure, see you at 5.")));
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains("Sure, see you at 5.")));
        assertEquals(Host.texts(a).toString(), 1, java.util.Collections.frequency(Host.texts(a), "Can I get a ride?"));
    }

    /** Job 93: a team message opened from the inbox shows its heading and text under the team's name. */
    @Test
    public void readTeamMessage() {
        String msgId = h.post("/message/post", me, "teamId", teamId, "heading", "Picture day", "message", "Wear the home kit.")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        Activity a = h.start(new Intent(h.app, TeamMsgDetailActivity.class)
            .putExtra(TeamMsgDetailActivity.EXTRA_MESSAGE_ID, msgId)
            .putExtra(TeamMsgDetailActivity.EXTRA_SUBJECT, "Hornets")
            .putExtra(TeamMsgDetailActivity.EXTRA_TEAM_ID, teamId)
            .putExtra(TeamMsgDetailActivity.EXTRA_TEAM_NAME, "Hornets")
            .putExtra(TeamMsgDetailActivity.EXTRA_TEAM_PRIVILEGE, 0x7fffffff));
        h.settle(a);
        List<String> seen = Host.texts(a.getWindow().getDecorView());
        assertEquals("Hornets", Host.title(a));
        assertTrue(seen.toString(), seen.contains("Picture day") && seen.contains("Wear the home kit."));
    }

    /** The view showing text t within v (depth first), or null. */
    static View find(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), t);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Job 86: a team message in the inbox tab opens its detail screen, which shows the message. */
    @Test
    public void openTeamMessageFromInbox() {
        h.post("/message/post", me, "teamId", teamId, "heading", "Kit list", "message", "Bring water bottles");
        h.launch();
        HomeActivity home = (HomeActivity) h.next();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        h.settle(home);
        View row = find(home.getFragment2(2).getView(), "Kit list");
        assertNotNull(Host.texts(home.getFragment2(2).getView()).toString(), row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
        row.performClick();
        Activity detail = h.next();
        assertEquals(TeamMsgDetailActivity.class, detail.getClass());
        h.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail.getWindow().getDecorView()).contains("Bring water bottles"));
    }

    /** Job 95: an email to the people picked in a list needs a message; then it is sent and the screen closes. */
    @Test
    public void emailSelectedPeople() {
        Activity a = h.start(new Intent(h.app, SendMessageViaEmailActivity.class).putExtra("SendMessageViaEmailActivity#MEMBER_LIST",
            "[{\"id\":\"m1\",\"firstName\":\"Pat\",\"lastName\":\"Parent\",\"email\":\"pat@example.com\",\"isSelected\":true},"
            + "{\"id\":\"m2\",\"firstName\":\"Sam\",\"email\":\"sam@example.com\",\"isSelected\":false}]"));
        h.settle(a);
        shadowOf(a).clickMenuItem(R.id.menu_icon);
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.message_missing_text))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) a.findViewById(R.id.EditText_subject)).setText("Tickets");
        ((EditText) a.findViewById(R.id.EditText_message)).setText("Your tickets are at the gate.");
        shadowOf(a).clickMenuItem(R.id.menu_icon);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.msg_sent_success))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(a::isFinishing));
    }

    /** Taps the row of the member list that shows a name. */
    void tapRow(Activity a, String name) {
        h.settle(a);
        ViewGroup list = a.findViewById(R.id.RecyclerView_member_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView n = row.findViewById(R.id.TextView_team_member_name);
            if (n != null && n.getText().toString().startsWith(name)) {
                row.findViewById(R.id.relativeLayout_root_view_select_team_member_row).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in " + Host.texts(a));
    }

    /** Job 94: texting members needs one picked; the picked members' numbers go to the phone's SMS app. */
    @Test
    public void textMembers() {
        ArrayList<PersonRecord> people = new ArrayList<>();
        String[][] rows = {{"m1", "Ann", "555-0101", ""}, {"m2", "Bea", "", "555-0202"}, {"m3", "Cal", "555-0303", ""}};
        for (String[] r : rows) {
            Person p = new Person();
            p.memberId = r[0];
            p.firstName = r[1];
            p.phone = r[2];
            p.secondaryPhone = r[3];
            people.add(new PersonRecord(p));
        }
        ((MainApplication) h.app).notificationItems = people;
        Activity a = h.start(new Intent(h.app, SMSMemberSelectionActivity.class).putExtra("SMSMemberSelectionActivity#MEMBER_ID", "m1"));
        tapRow(a, "Ann"); // the preselected member is unticked
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.select_member_to_send_sms))));
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(a, "Ann");
        tapRow(a, "Bea");
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        Intent sms = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101;555-0202", sms.getData().toString());
        assertTrue(a.isFinishing());
    }

    /** Job 91: the media of a conversation lists its photos and its documents apart; a photo deleted there is deleted on the server. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    public void browseAndDeleteChatMedia() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "message", "Pictures from the game")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        String photo = h.post("/message/post", sam, "messageId", msgId, "attachments", h.url + "/files/f1/goal.jpg")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("mcId").getAsString();
        h.post("/message/post", sam, "messageId", msgId, "attachments", h.url + "/files/f2/rules.pdf");
        Activity a = h.start(new Intent(h.app, MessageConversationActivity.class)
            .putExtra(MessageConversationActivity.EXTRA_MESSAGE_ID, msgId)
            .putExtra(MessageConversationActivity.EXTRA_SENDER_NAME, "Sam Player")
            .putExtra(MessageConversationActivity.EXTRA_TEAM_ID, teamId)
            .putExtra(MessageConversationActivity.EXTRA_TYPE, 2));
        assertTrue(h.await(() -> Host.texts(a).contains("Pictures from the game")));
        h.settle(a);
        shadowOf(a).getOptionsMenu().findItem(R.id.menu_media).getActionView().performClick();
        Activity media = h.next();
        assertEquals(MediaChatTabActivity.class, media.getClass());
        h.settle(media);
        androidx.viewpager.widget.ViewPager pages = media.findViewById(R.id.container);
        androidx.recyclerview.widget.RecyclerView photos = pages.getChildAt(0).findViewById(R.id.recycler_view);
        androidx.recyclerview.widget.RecyclerView docs = pages.getChildAt(1).findViewById(R.id.recycler_view);
        assertTrue(h.await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 1));
        assertTrue(h.await(() -> docs.getAdapter() != null && docs.getAdapter().getItemCount() == 1));
        photos.getChildAt(0).findViewById(R.id.ImageView_thumnail).performLongClick();
        pages.getChildAt(0).findViewById(R.id.TextView_member_message_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> photos.getAdapter().getItemCount() == 0));
        String conv = get("/message/conversations", "messageId", msgId).toString();
        assertTrue(conv, !conv.contains(photo) && conv.contains("rules.pdf"));
    }
}
