package com.brirorix.instateam.messaging;

import static com.brirorix.instateam.events.Nav.press;
import static com.brirorix.instateam.events.Nav.see;
import static com.brirorix.instateam.events.Nav.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CreateChatGroupActivity;
import com.brirorix.instateam.ui.phone.GroupMessageStatusActivity;
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.MyGroupListActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 90 and 92 (chat groups), as the user does them from Home. */
@Config(qualifiers = "w480dp-h3000dp")
public class ChatGroupTest extends Signed {

    /** Job 92: a group needs a member and a name; added in My groups, the server keeps it for the team (name trimmed). */
    @Test
    public void createChatGroup() {
        member("sam@example.com", "Sam", "Player");
        Activity groups = myGroups();
        assertTrue(h.await(() -> !Host.loading(groups))); // Add opens the pick once the team's details are in
        Host.tapBar(groups, R.id.menu_add_item);
        Activity pick = h.next();
        assertEquals(MemberListToSendMsgActivity.class, pick.getClass());
        Host.tapBar(pick, R.id.menu_done);
        see(h, pick, h.app.getString(R.string.msg_participants_missing));
        press(AlertDialog.BUTTON_POSITIVE);
        tap(h, pick, "Sam");
        Host.tapBar(pick, R.id.menu_done);
        Activity a = h.next();
        assertEquals(CreateChatGroupActivity.class, a.getClass());
        Host.tapBar(a, R.id.menu_done);
        see(h, a, h.app.getString(R.string.group_name_missing_text));
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EditText_group_name)).setText("  Defenders ");
        Host.tapBar(a, R.id.menu_done);
        see(h, a, h.app.getString(R.string.dialog_chat_group_created, "Defenders"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(a::isFinishing));
        assertEquals(2005, shadowOf(a).getResultCode());
        String groupId = shadowOf(a).getResultIntent().getStringExtra("BaseInboxFragment#GROUP_ID");
        String g = get("/message/group/details", "groupId", groupId).toString();
        assertTrue(g, g.contains("\"name\":\"Defenders\"") && g.contains("\"teamId\":\"" + teamId + "\""));
    }

    /** The team's groups, opened from its option "my groups" on Home's Teams tab. */
    Activity myGroups() {
        Activity a = teamOption("Hornets", R.string.my_groups);
        assertEquals(MyGroupListActivity.class, a.getClass());
        return a;
    }

    /** The group's detail, opened from My groups. */
    Activity openGroup(String name) {
        Activity list = myGroups();
        tap(h, list, name);
        Activity a = h.next();
        assertEquals(CreateChatGroupActivity.class, a.getClass());
        h.settle(a);
        return a;
    }

    /**
     * Jobs 90 and 92: My groups lists the group (the user its admin) and opens it; its conversation in the Inbox shows a
     * message's status: who viewed it (the one who opened the conversation) apart from who it was only sent to.
     */
    @Test
    public void myGroupAndItsMessageStatus() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String[] pat = member("pat@example.com", "Pat", "Parent");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", sam[2] + "," + pat[2])
            .get("groupId").getAsString();
        h.post("/message/group/create", sam, "name", "Strikers", "teamId", teamId, "members", pat[2]); // a group the user isn't in
        h.post("/message/post", me, "messageId", groupId, "message", "Game at 5");
        h.get("/message/conversations", sam, "messageId", groupId); // Sam opens it
        Activity list = myGroups();
        assertTrue(Host.texts(Nav.row(h, list, "Keepers")).toString(), Host.texts(Nav.row(h, list, "Keepers")).contains(h.app.getString(R.string.admin)));
        assertEquals(null, Nav.seen(list, "Strikers"));
        tap(h, list, "Keepers");
        Activity group = h.next();
        see(h, group, "Keepers");
        see(h, group, "3 " + h.app.getString(R.string.label_participants));

        Activity chat = inbox(R.string.inbox_tab_member_messages, "Keepers");
        assertEquals(MessageConversationActivity.class, chat.getClass());
        messageOption(chat, "Game at 5", R.string.label_check_status);
        Activity status = h.next();
        assertEquals(GroupMessageStatusActivity.class, status.getClass());
        String viewed = h.app.getString(R.string.viewed_by), sent = h.app.getString(R.string.sent_to);
        List<String> want = List.of(viewed, "Sam Player", h.app.getString(R.string.just_now), "SP", sent, "Pat Parent", "PP");
        h.await(() -> rows(status.findViewById(R.id.RecyclerView_group_msg_status)).equals(want));
        assertEquals(want, rows(status.findViewById(R.id.RecyclerView_group_msg_status)));
    }

    /** Job 90: the open status screen refreshes itself every 10 seconds, so a member who views the message meanwhile moves to "viewed". */
    @Test
    public void messageStatusRefreshesWhileOpen() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String[] pat = member("pat@example.com", "Pat", "Parent");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", sam[2] + "," + pat[2])
            .get("groupId").getAsString();
        h.post("/message/post", me, "messageId", groupId, "message", "Game at 5");
        Activity chat = inbox(R.string.inbox_tab_member_messages, "Keepers");
        messageOption(chat, "Game at 5", R.string.label_check_status);
        Activity status = h.next();
        assertEquals(GroupMessageStatusActivity.class, status.getClass());
        String sent = h.app.getString(R.string.sent_to);
        assertTrue(h.await(() -> rows(status.findViewById(R.id.RecyclerView_group_msg_status)).contains("Pat Parent")));
        assertTrue(rows(status.findViewById(R.id.RecyclerView_group_msg_status)).indexOf("Pat Parent")
            > rows(status.findViewById(R.id.RecyclerView_group_msg_status)).indexOf(sent));

        h.get("/message/conversations", pat, "messageId", groupId); // Pat opens it
        assertTrue(rows(status.findViewById(R.id.RecyclerView_group_msg_status)).toString(), h.await(() -> {
            List<String> r = rows(status.findViewById(R.id.RecyclerView_group_msg_status));
            return r.contains("Pat Parent") && (!r.contains(sent) || r.indexOf("Pat Parent") < r.indexOf(sent));
        }));
    }

    String group(String groupId) {
        return get("/message/group/details", "groupId", groupId).toString();
    }

    /** The group's members on the server, each as "first name" or "first name (admin)". */
    List<String> members(String groupId) {
        List<String> out = new ArrayList<>();
        get("/message/group/details", "groupId", groupId).getAsJsonObject("details").getAsJsonArray("members").forEach(m ->
            out.add(m.getAsJsonObject().get("firstName").getAsString() + (m.getAsJsonObject().get("admin").getAsBoolean() ? " (admin)" : "")));
        return out;
    }

    /** Job 92: an admin renames the group, removes a member, makes another admin, then leaves it; the server keeps each change. */
    @Test
    public void editAndExitChatGroup() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String[] pat = member("pat@example.com", "Pat", "Parent");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", sam[2] + "," + pat[2])
            .get("groupId").getAsString();
        Activity a = openGroup("Keepers");
        assertTrue(Host.texts(a).toString(), Host.texts(a).contains("3 " + h.app.getString(R.string.label_participants)));
        Host.tapBar(a, R.id.menu_done); // edit
        h.settle(a);
        Host.tap(Nav.row(h, a, "Pat").findViewById(R.id.ImageView_delete_button));
        assertTrue(h.await(() -> members(groupId).equals(List.of("Carla (admin)", "Sam"))));
        h.settle(a);
        Host.tap(Nav.row(h, a, "Sam").findViewById(R.id.RelativeLayout_admin_onoff_container));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(members(groupId).toString(), h.await(() -> members(groupId).equals(List.of("Carla (admin)", "Sam (admin)"))));
        h.settle(a);
        ((EditText) a.findViewById(R.id.EditText_group_name)).setText("Strikers");
        Host.tapBar(a, R.id.menu_done);
        assertTrue(h.await(() -> group(groupId).contains("\"name\":\"Strikers\"")));
        h.settle(a);
        Host.tapBar(a, R.id.menu_exit);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(() -> members(groupId).equals(List.of("Sam (admin)"))));
        closes(a, h.app.getString(R.string.dialog_group_exit, "Strikers"));
    }

    /** Job 92: an admin adds a team member picked from the team's list; the server keeps the new member and the group shows it. */
    @Test
    public void addChatGroupMember() {
        member("bob@example.com", "Bob", "Brown");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId).get("groupId").getAsString();
        Activity a = openGroup("Keepers");
        Host.tapBar(a, R.id.menu_done); // edit
        tap(h, a, R.id.ImageView_add_participent);
        Activity pick = h.next();
        tap(h, pick, "Bob");
        Host.tapBar(pick, R.id.menu_done);
        see(h, pick, h.app.getString(R.string.members_list_updated_successfully));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.await(pick::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(List.of("Carla (admin)", "Bob"), members(groupId));
        Nav.back(h, pick, a); // back on the group, which shows its new member
        see(h, a, "2 " + h.app.getString(R.string.label_participants));
    }

    /** The screen tells what was done and, on OK, closes with the "group gone" result. */
    void closes(Activity a, String told) {
        see(h, a, told);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.texts(a).toString(), h.await(a::isFinishing));
        assertEquals(2004, shadowOf(a).getResultCode());
    }

    /** Job 92: the only admin may not leave the group, but may delete it; the server drops it. */
    @Test
    public void onlyAdminDeletesChatGroup() {
        String[] sam = member("sam@example.com", "Sam", "Player");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", sam[2])
            .get("groupId").getAsString();
        Activity a = openGroup("Keepers");
        Host.tapBar(a, R.id.menu_exit);
        see(h, a, h.app.getString(R.string.only_admin_condition_exit_group));
        press(AlertDialog.BUTTON_POSITIVE);
        Host.tapBar(a, R.id.menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        closes(a, h.app.getString(R.string.dialog_group_deleted, "Keepers"));
        assertTrue(group(groupId).contains("could not be found"));
    }
}
