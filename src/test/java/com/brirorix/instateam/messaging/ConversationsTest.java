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
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 86, 88 and 89: a message to members picked from the team reaches each of them; conversations deleted from the Inbox stay gone. */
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
}
