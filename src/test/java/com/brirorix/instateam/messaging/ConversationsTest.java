package com.brirorix.instateam.messaging;

import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.TeamListToSendMsgActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 86, 88 and 89: a message to members picked from the team reaches each of them; conversations deleted from the Inbox
 * stay gone; a member blocked or a conversation deleted from inside the conversation.
 */
@Config(qualifiers = "w480dp-h3000dp")
public class ConversationsTest extends Signed {

    @Test
    public void messageToPickedMembersReachesEachOfThem() {
        String[][] to = {member("sam@example.com", "Sam", "Player"), member("pat@example.com", "Pat", "Parent")};
        String[] kim = member("kim@example.com", "Kim", "Keeper");
        Activity pick = teamOption("Hornets", R.string.create_group_msg);
        assertEquals(MemberListToSendMsgActivity.class, pick.getClass());
        Host.tapBar(pick, R.id.menu_done);
        see(h, pick, h.app.getString(R.string.msg_person_missing));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        tap(h, pick, "Sam Player");
        tap(h, pick, "Pat Parent");
        Host.tapBar(pick, R.id.menu_done);
        Activity a = h.next();
        assertEquals(SendMessageActivity.class, a.getClass());
        h.settle(a);
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Extra practice on Friday");
        Host.tapBar(a, R.id.menu_send_message);
        assertEquals(SendMultipleMessageActivity.class, h.next().getClass()); // it sends, showing progress
        assertTrue(h.await(() -> h.get("/message/inbox", to[1]).toString().contains("Extra practice on Friday")));

        for (String[] m : to) { // each picked member, signed in, finds it in the Inbox's messages
            Host.storeLogin(m, m[3]);
            Activity chat = inbox(R.string.inbox_tab_member_messages, "Carla Coach");
            assertEquals(MessageConversationActivity.class, chat.getClass());
            see(h, chat, "Extra practice on Friday");
        }
        assertTrue(!h.get("/message/inbox", kim).toString().contains("Extra practice")); // one not picked gets none
    }

    /** Job 86: the team list and the member list of "send to members", each turned on its side, still list their teams and members. */
    @Test
    public void memberMessagePicksKeepTheirListsWhenTurned() {
        member("sam@example.com", "Sam", "Player");
        HomeActivity home = home();
        Nav.tab(h, home, 2);
        Host.tapBar(home, R.id.menu_open_msg_screen);
        Nav.choose(h.app.getString(R.string.send_member_or_group_msg));
        Activity teams = h.next();
        assertEquals(TeamListToSendMsgActivity.class, teams.getClass());
        see(h, teams, "Hornets");
        tap(h, h.screens.get(h.screens.size() - 1).recreate().get(), "Hornets");
        Activity pick = h.next();
        assertEquals(MemberListToSendMsgActivity.class, pick.getClass());
        see(h, pick, "Sam Player");
        see(h, h.screens.get(h.screens.size() - 1).recreate().get(), "Sam Player");
    }

    /** Job 86: a member picked while searching, then unpicked once the search is cleared, is not among the message's recipients. */
    @Test
    public void memberUnpickedAfterASearchIsNotARecipient() {
        member("sam@example.com", "Sam", "Player");
        member("pat@example.com", "Pat", "Parent");
        Activity pick = teamOption("Hornets", R.string.create_group_msg);
        EditText search = pick.findViewById(R.id.EditText_member_search);
        search.setText("Sam");
        tap(h, pick, "Sam Player");
        search.setText("");
        tap(h, pick, "Sam Player"); // unpicks Sam
        tap(h, pick, "Pat Parent");
        Host.tapBar(pick, R.id.menu_done);
        Activity a = h.next();
        assertEquals(SendMessageActivity.class, a.getClass());
        see(h, a, "Pat Parent");
        assertTrue(Host.texts(a).toString(), Nav.seen(a, "Sam Player") == null);
    }

    @Test
    public void conversationsDeletedFromTheInboxStayGoneOnTheNextStart() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        for (String[] m : new String[][] {sam, member("pat@example.com", "Pat", "Parent"), member("kim@example.com", "Kim", "Keeper")}) {
            h.post("/message/post", m, "userIds", me[2], "throughTeamId", teamId, "message", "Hello from " + m[4]);
        }
        HomeActivity home = home();
        Nav.tab(h, home, 2);
        tap(h, home, h.app.getString(R.string.inbox_tab_member_messages));
        View row = Nav.row(h, home, "Sam Player");
        Host.longPress(row); // picks the conversation to delete
        Host.tap(row); // and unpicks it: nothing to delete
        Host.tap(home.findViewById(R.id.TextView_member_message_delete));
        assertEquals(h.app.getString(R.string.select_any_conversation_to_delete), ShadowToast.getTextOfLatestToast());
        Host.tap(row);
        Host.tap(Nav.row(h, home, "Pat Parent"));
        Host.tap(home.findViewById(R.id.TextView_member_message_delete));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        HomeActivity before = home;
        assertTrue(h.await(() -> Nav.seen(before, "Sam Player") == null && Nav.seen(before, "Pat Parent") == null));

        home = home(); // the next start
        Nav.tab(h, home, 2);
        tap(h, home, h.app.getString(R.string.inbox_tab_member_messages));
        see(h, home, "Kim Keeper");
        assertTrue(Host.texts(home).toString(), Nav.seen(home, "Sam Player") == null && Nav.seen(home, "Pat Parent") == null);
        assertTrue(h.get("/message/inbox", sam).toString().contains("Hello from Sam")); // gone from the coach's inbox only
    }

    /**
     * Job 89: Block messaging, from a member's message in their conversation, lists that member (only) in Blocked members;
     * the conversation then offers to unblock.
     */
    @Test
    public void memberBlockedInTheirConversationIsInBlockedMembers() {
        member("pat@example.com", "Pat", "Parent");
        h.post("/message/post", member("sam@example.com", "Sam", "Player"), "userIds", me[2], "throughTeamId", teamId, "message", "Buy my raffle tickets");
        Activity chat = inbox(R.string.inbox_tab_member_messages, "Sam Player");
        assertEquals(MessageConversationActivity.class, chat.getClass());
        messageOption(chat, "Buy my raffle tickets", R.string.block_messaging);
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        String blocked = String.format(h.app.getString(R.string.member_messaging_blocked_for_x), "Sam Player");
        assertTrue(h.await(() -> blocked.equals(ShadowToast.getTextOfLatestToast())));
        String unblock = h.app.getString(R.string.unblock_messaging), cancel = h.app.getString(R.string.cancel);
        assertTrue(h.await(() -> { // the conversation, read again, offers to unblock Sam
            if (Nav.dialogShows()) Nav.choose(cancel); // options shown before the reload came in
            Host.longPress(see(h, chat, "Buy my raffle tickets"));
            return Host.texts(chat).contains(unblock);
        }));
        Nav.choose(cancel);

        Activity list = teamOption("Hornets", R.string.blocked_members);
        assertEquals(BlockedMembersListActivity.class, list.getClass());
        see(h, list, "Sam Player");
        h.settle(list);
        assertTrue(Host.texts(list).toString(), Nav.seen(list, "Pat Parent") == null);
    }

    /** Job 89: Delete conversation, from a message's options, takes that message from the coach's conversation and keeps it for the member. */
    @Test
    public void conversationDeletedInsideItIsGoneForTheCallerOnly() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "throughTeamId", teamId, "message", "Can I get a ride?")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        h.post("/message/post", sam, "messageId", msgId, "message", "I live near the park");
        Activity chat = inbox(R.string.inbox_tab_member_messages, "Sam Player");
        messageOption(chat, "Can I get a ride?", R.string.delete_conversation);
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(() -> Nav.seen(chat, "Can I get a ride?") == null));

        Activity again = inbox(R.string.inbox_tab_member_messages, "Sam Player"); // the next start: gone for the coach
        see(h, again, "I live near the park");
        assertTrue(Host.texts(again).toString(), Nav.seen(again, "Can I get a ride?") == null);

        Host.storeLogin(sam, sam[3]); // kept for Sam
        see(h, inbox(R.string.inbox_tab_member_messages, "Carla Coach"), "Can I get a ride?");
    }

    /** Job 89: Delete messages, from a message's options, takes the messages picked together and names them in the plural. */
    @Test
    public void messagesDeletedTogetherAreNamedInThePlural() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String msgId = h.post("/message/post", sam, "userIds", me[2], "throughTeamId", teamId, "message", "Can I get a ride?")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        h.post("/message/post", sam, "messageId", msgId, "message", "I live near the park");
        Activity chat = inbox(R.string.inbox_tab_member_messages, "Sam Player");
        String both = h.app.getString(R.string.delete) + " (2)";
        for (int i = 0; i < 3 && !Host.texts(chat).contains(both); i++) { // the refresh that lands after opening ends a selection: pick again
            if (chat.findViewById(R.id.TextView_member_message_cancel).isShown()) Host.tap(chat.findViewById(R.id.TextView_member_message_cancel));
            messageOption(chat, "Can I get a ride?", R.string.delete_multiple_message);
            Host.tap(see(h, chat, "I live near the park"));
        }
        Host.tap(chat.findViewById(R.id.TextView_member_message_delete));
        Nav.press(AlertDialog.BUTTON_POSITIVE);
        String deleted = String.format(h.app.getString(R.string.x_has_been_delete_successfully), h.app.getString(R.string.messages));
        assertTrue(h.await(() -> deleted.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.texts(chat).toString(), Nav.seen(chat, "Can I get a ride?") == null && Nav.seen(chat, "I live near the park") == null);
    }
}
