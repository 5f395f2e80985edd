package com.brirorix.instateam.messaging;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.MediaChatTabActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.SendMessageViaEmailActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.TeamMsgDetailActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 86-95 (messaging, inbox and chat), as the user does them from Home. */
@Config(qualifiers = "w480dp-h1600dp")
public class MessagingTest extends Signed {

    /** The team-message screen, opened by the team's option "new team message" on Home's Teams tab. */
    Activity teamMessageScreen() {
        Activity a = teamOption("Hornets", R.string.new_team_msg);
        assertEquals(SendMessageActivity.class, a.getClass());
        return a;
    }

    /** Job 87: a team message typed and sent to two teams (the second added in the team picker) reaches a member of each, in their Inbox under their team. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp") // the screen doesn't scroll: a tall phone shows its whole form
    public void sendTeamMessage() {
        String wasps = h.post("/team/create", me, "name", "Wasps", "sport", "Soccer", "userType", "3").get("teamId").getAsString();
        String[] sam = member("sam@example.com", "Sam", "Player"), pia = h.account("pia@example.com", "pass1234", "Pia", "Player");
        h.post("/team/join", pia, "teamId", wasps, "type", "1");
        Activity a = teamMessageScreen();
        tap(h, a, R.id.ImageView_add_member_plus);
        Host.tap(Nav.row(h, a, "Wasps"));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EditText_msg_title)).setText("Practice moved");
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Practice is at 6 pm today.");
        tap(h, a, R.id.CheckBox_include_members);
        Host.tapBar(a, R.id.menu_send_message);
        Activity send = h.next();
        assertNotNull(String.valueOf(Host.texts(a)), send);
        assertEquals(SendMultipleMessageActivity.class, send.getClass());
        assertTrue(h.await(() -> get("/message/inbox").toString().contains("Practice is at 6 pm today.")));

        for (String[] m : new String[][] {sam, pia}) { // each team's member, signed in, finds it under the team
            Host.storeLogin(m, m[3]);
            Activity detail = inbox(R.string.inbox_tab_team_messages, "Practice moved");
            h.settle(detail);
            assertEquals(m == sam ? "Hornets" : "Wasps", Host.title(detail));
            see(h, detail, "Practice is at 6 pm today.");
        }
    }

    /** Jobs 87 and 108: a team message whose sending fails (the server can't be reached) ends in the summary that says so. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    public void failedTeamMessageSaysSo() {
        Activity a = teamMessageScreen();
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Practice is at 6 pm today.");
        tap(h, a, R.id.CheckBox_include_members);
        h.server.stop(); // the network drops
        Host.tapBar(a, R.id.menu_send_message);
        Activity send = h.next();
        assertEquals(SendMultipleMessageActivity.class, send.getClass());
        see(h, send, h.app.getString(R.string.team_message_sending_is_partially_done));
    }

    /** Job 87, its checks: a team message needs a title or text, and someone to go to; nothing is sent without. */
    @Test
    public void teamMessageNeedsTextAndRecipients() {
        Activity a = teamMessageScreen();
        Host.tapBar(a, R.id.menu_send_message);
        see(h, a, h.app.getString(R.string.message_or_title_missing_text));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Bring water.");
        Host.tapBar(a, R.id.menu_send_message);
        see(h, a, h.app.getString(R.string.select_any_recipient));
        h.settle(a);
        assertEquals(null, shadowOf(h.app).getNextStartedActivity());
        assertTrue(get("/message/inbox").toString(), !get("/message/inbox").toString().contains("Bring water."));
    }

    /** A member conversation, opened from the Inbox's member messages. */
    Activity conversationWithSam(String[] sam) {
        Activity a = inbox(R.string.inbox_tab_member_messages, "Sam Player");
        assertEquals(MessageConversationActivity.class, a.getClass());
        return a;
    }

    /** Job 89: a member's message is listed in the Inbox's member messages; a reply typed in it is posted and shown once below it. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    public void replyInAMemberConversation() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        h.post("/team/join", sam, "teamId", teamId, "type", "1");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "throughTeamId", teamId, "message", "Can I get a ride?")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        h.post("/message/post", me, "teamId", teamId, "heading", "Kit list", "message", "Bring water bottles");
        Activity a = conversationWithSam(sam);
        see(h, a, "Can I get a ride?");
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Sure, see you at 5.");
        tap(h, a, R.id.ImageView_send);
        assertTrue(h.await(() -> get("/message/conversations", "messageId", msgId).toString().contains("Sure, see you at 5.")));
        see(h, a, "Sure, see you at 5.");
        assertEquals(Host.texts(a).toString(), 1, java.util.Collections.frequency(Host.texts(a), "Can I get a ride?"));
        assertTrue(Host.texts(a).toString(), Nav.seen(a, "Bring water bottles") == null); // the team's message is not a member's
    }

    /** Jobs 86 and 93: a team message in the Inbox opens its detail, which shows its heading and text under the team's name. */
    @Test
    public void openTeamMessageFromInbox() {
        h.post("/message/post", me, "teamId", teamId, "heading", "Kit list", "message", "Bring water bottles");
        Activity detail = inbox(R.string.inbox_tab_team_messages, "Kit list");
        assertEquals(TeamMsgDetailActivity.class, detail.getClass());
        h.settle(detail);
        List<String> seen = Host.texts(detail.getWindow().getDecorView());
        assertEquals("Hornets", Host.title(detail));
        assertTrue(seen.toString(), seen.contains("Kit list") && seen.contains("Bring water bottles"));
    }

    /** Job 93: "Resend" on a team message opens the team-message screen with the message's text filled in. */
    @Test
    public void resendTeamMessageKeepsItsText() {
        h.post("/message/post", me, "teamId", teamId, "heading", "Kit list", "message", "Bring water bottles");
        Activity detail = inbox(R.string.inbox_tab_team_messages, "Kit list");
        h.settle(detail);
        Host.tap(Nav.row(h, detail, "Bring water bottles").findViewById(R.id.image_view_team_message_overflow));
        Nav.choose(h.app.getString(R.string.resend));
        Activity a = h.next();
        assertEquals(SendMessageActivity.class, a.getClass());
        assertEquals("Bring water bottles", ((EditText) a.findViewById(R.id.messageTextEditText)).getText().toString());
    }

    /**
     * Job 95: an email to the people picked in a list needs a message; then it is sent and the screen closes. The lists
     * that open it (donors, paid members, managers, member search) belong to the fundraiser and paid event screens.
     */
    @Test
    public void emailSelectedPeople() {
        Activity a = h.start(new Intent(h.app, SendMessageViaEmailActivity.class).putExtra("SendMessageViaEmailActivity#MEMBER_LIST",
            "[{\"id\":\"m1\",\"firstName\":\"Pat\",\"lastName\":\"Parent\",\"email\":\"pat@example.com\",\"isSelected\":true},"
            + "{\"id\":\"m2\",\"firstName\":\"Sam\",\"email\":\"sam@example.com\",\"isSelected\":false}]"));
        h.settle(a);
        Host.tapBar(a, R.id.menu_icon);
        see(h, a, h.app.getString(R.string.message_missing_text));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EditText_subject)).setText("Tickets");
        ((EditText) a.findViewById(R.id.EditText_message)).setText("Your tickets are at the gate.");
        Host.tapBar(a, R.id.menu_icon);
        see(h, a, h.app.getString(R.string.msg_sent_success));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(a::isFinishing));
    }

    /** Job 94: with the team's plan paid, texting from a member's options needs one picked; the picked members' numbers go to the SMS app. */
    @Test
    public void textMembers() {
        h.post("/team/player/add", me, "teamId", teamId, "firstName", "Ann", "lastName", "Avery", "phone", "555-0101");
        h.post("/team/player/add", me, "teamId", teamId, "firstName", "Bea", "lastName", "Brook", "secondaryPhone", "555-0202");
        h.post("/team/player/add", me, "teamId", teamId, "firstName", "Cal", "lastName", "Cole", "phone", "555-0303");
        h.server.setPlanPaid(teamId);
        HomeActivity home = home();
        tap(h, home, "Hornets");
        Activity team = h.next();
        Host.longPress(see(h, team, "Ann"));
        Nav.choose(h.app.getString(R.string.send_sms));
        Activity a = h.next();
        assertEquals(SMSMemberSelectionActivity.class, a.getClass());
        tap(h, a, "Ann"); // the member picked comes ticked: untick her
        Host.tapBar(a, R.id.menu_ok);
        see(h, a, h.app.getString(R.string.select_member_to_send_sms));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        tap(h, a, "Ann");
        tap(h, a, "Bea");
        Host.tapBar(a, R.id.menu_ok);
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
        h.post("/team/join", sam, "teamId", teamId, "type", "1");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "throughTeamId", teamId, "message", "Pictures from the game")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        String photo = h.post("/message/post", sam, "messageId", msgId, "attachments", h.url + "/files/f1/goal.jpg")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("mcId").getAsString();
        h.post("/message/post", sam, "messageId", msgId, "attachments", h.url + "/files/f2/rules.pdf");
        Activity a = conversationWithSam(sam);
        see(h, a, "Pictures from the game");
        Host.tapBar(a, R.id.menu_media);
        Activity media = h.next();
        assertEquals(MediaChatTabActivity.class, media.getClass());
        h.settle(media);
        androidx.viewpager.widget.ViewPager pages = media.findViewById(R.id.container);
        androidx.recyclerview.widget.RecyclerView photos = pages.getChildAt(0).findViewById(R.id.recycler_view);
        androidx.recyclerview.widget.RecyclerView docs = pages.getChildAt(1).findViewById(R.id.recycler_view);
        assertTrue(h.await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 1));
        assertTrue(h.await(() -> docs.getAdapter() != null && docs.getAdapter().getItemCount() == 1));
        Host.longPress(photos.getChildAt(0).findViewById(R.id.ImageView_thumnail));
        Host.tap(pages.getChildAt(0).findViewById(R.id.TextView_member_message_delete));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(() -> photos.getAdapter().getItemCount() == 0));
        String conv = get("/message/conversations", "messageId", msgId).toString();
        assertTrue(conv, !conv.contains("\"mcId\":\"" + photo + "\"") && conv.contains("rules.pdf"));
    }

    /** Job 89: a photo a member sent shows, not yet downloaded, as a frame; a finger's tap brings the photo into it, and a tap on the photo opens it. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    public void photoInAConversationOpensByATap() throws Exception {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "throughTeamId", teamId, "message", "Pictures from the game")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        String photo = SocialTest.upload(h, sam, "/message/post", "file", 1, "messageId", msgId) // Sam's photo, uploaded as the app sends a file
            .getAsJsonArray("attachments").get(0).getAsString();
        Activity a = conversationWithSam(sam);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) Nav.row(h, a, "Pictures from the game").getParent();
        android.view.View[] row = {null};
        assertTrue(h.await(() -> { // the photo's row, its frame shown
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.ImageView_sender_img_download).isShown()) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }));
        android.view.View frame = row[0].findViewById(R.id.ImageView_sender_img_download), image = row[0].findViewById(R.id.ImageView_sender_img);
        assertTrue(h.await(() -> { // the 2 s reload can cancel a tap under the finger: tap again
            if (frame.isShown()) Host.tap(frame);
            return image.isShown() && !frame.isShown();
        }));
        assertTrue(h.await(() -> {
            Host.tap(image);
            return shadowOf(h.app).peekNextStartedActivity() != null;
        }));
        Intent open = shadowOf(h.app).getNextStartedActivity();
        assertEquals(photo, open.getStringExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL"));
    }
}
