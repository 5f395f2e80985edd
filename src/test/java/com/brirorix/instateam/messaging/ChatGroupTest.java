package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.phone.CreateChatGroupActivity;
import com.brirorix.instateam.ui.phone.GroupMessageStatusActivity;
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 92 (chat groups), as the user does it. */
public class ChatGroupTest extends Signed {

    /** Taps the done item, an action view with its own click handler. */
    static void done(Activity a) {
        shadowOf(a).getOptionsMenu().findItem(R.id.menu_done).getActionView().performClick();
    }

    /** Job 92: a group needs a name; then it is created on the server for the team (name trimmed), and the screen returns its id. */
    @Test
    public void createChatGroup() {
        ArrayList<Person> picked = new ArrayList<>();
        Person p = new Person();
        p.id = "m1";
        p.firstName = "Ann";
        picked.add(p);
        ((MainApplication) h.app).setOtherPeople(picked);
        Activity a = h.start(new Intent(h.app, CreateChatGroupActivity.class)
            .putExtra("CreateChatGroupActivity#TEAM_ID", teamId)
            .putExtra("CreateChatGroupActivity#OPTION_SELECTED", (byte) 0));
        h.settle(a);
        done(a);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.group_name_missing_text))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) a.findViewById(R.id.EditText_group_name)).setText("  Defenders ");
        done(a);
        String created = h.app.getString(R.string.dialog_chat_group_created, "Defenders");
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(created)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(a::isFinishing));
        assertEquals(2005, shadowOf(a).getResultCode());
        String groupId = shadowOf(a).getResultIntent().getStringExtra("BaseInboxFragment#GROUP_ID");
        String g = get("/message/group/details", "groupId", groupId).toString();
        assertTrue(g, g.contains("\"name\":\"Defenders\"") && g.contains("\"teamId\":\"" + teamId + "\""));
    }

    /** Job 92: a group opened from the conversation or group list shows the name the server gives. */
    @Test
    public void showChatGroup() {
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", me[2]).get("groupId").getAsString();
        Activity a = h.start(new Intent(h.app, CreateChatGroupActivity.class)
            .putExtra("CreateChatGroupActivity#GROUP_ID", groupId)
            .putExtra("CreateChatGroupActivity#TEAM_ID", teamId)
            .putExtra("CreateChatGroupActivity#OPTION_SELECTED", (byte) 2));
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains("Keepers")));
    }

    /** Job 90: a sent message's status lists who viewed it (the one who opened the conversation) apart from who it was only sent to. */
    @Test
    public void messageStatus() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        String[] pat = h.account("pat@example.com", "pass1234", "Pat", "Parent");
        String msgId = h.post("/message/post", me, "userIds", sam[2] + "," + pat[2], "message", "Game at 5")
            .getAsJsonArray("msgIds").get(0).getAsJsonObject().get("messageId").getAsString();
        h.get("/message/conversations", sam, "messageId", msgId); // Sam opens it
        Activity a = h.start(new Intent(h.app, GroupMessageStatusActivity.class)
            .putExtra("GroupMessageStatusActivity#MC_ID", msgId)
            .putExtra("GroupMessageStatusActivity#MESSAGE_ID", msgId));
        String viewed = h.app.getString(R.string.viewed_by), sent = h.app.getString(R.string.sent_to);
        List<String> want = List.of(viewed, "Sam Player", h.app.getString(R.string.just_now), "SP", sent, "Pat Parent", "PP");
        h.await(() -> rows(a.findViewById(R.id.RecyclerView_group_msg_status)).equals(want));
        assertEquals(want, rows(a.findViewById(R.id.RecyclerView_group_msg_status)));
    }

    /** The group as its detail screen shows it, opened from the conversation or the group list. */
    Activity openGroup(String groupId) {
        Activity a = h.start(new Intent(h.app, CreateChatGroupActivity.class)
            .putExtra("CreateChatGroupActivity#GROUP_ID", groupId)
            .putExtra("CreateChatGroupActivity#TEAM_ID", teamId)
            .putExtra("CreateChatGroupActivity#OPTION_SELECTED", (byte) 2));
        h.settle(a);
        return a;
    }

    /** The member row that shows a name. */
    static android.view.View memberRow(Activity a, String name) {
        return memberRow(a, R.id.RecyclerView_chat_member_list, name);
    }

    /** The row of a list that shows a name. */
    static android.view.View memberRow(Activity a, int listId, String name) {
        android.view.ViewGroup list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView n = list.getChildAt(i).findViewById(R.id.TextView_team_member_name);
            if (n != null && n.getText().toString().startsWith(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not in " + Host.texts(a));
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
    @Config(qualifiers = "w480dp-h3000dp")
    public void editAndExitChatGroup() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        String[] pat = h.account("pat@example.com", "pass1234", "Pat", "Parent");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", sam[2] + "," + pat[2])
            .get("groupId").getAsString();
        Activity a = openGroup(groupId);
        assertTrue(Host.texts(a).toString(), Host.texts(a).contains("3 " + h.app.getString(R.string.label_participants)));
        done(a); // edit
        h.settle(a);
        memberRow(a, "Pat").findViewById(R.id.ImageView_delete_button).performClick();
        assertTrue(h.await(() -> members(groupId).equals(List.of("Carla (admin)", "Sam"))));
        h.settle(a);
        memberRow(a, "Sam").findViewById(R.id.RelativeLayout_admin_onoff_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(members(groupId).toString(), h.await(() -> members(groupId).equals(List.of("Carla (admin)", "Sam (admin)"))));
        h.settle(a);
        ((EditText) a.findViewById(R.id.EditText_group_name)).setText("Strikers");
        done(a);
        assertTrue(h.await(() -> group(groupId).contains("\"name\":\"Strikers\"")));
        h.settle(a);
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> members(groupId).equals(List.of("Sam (admin)"))));
        closes(a, h.app.getString(R.string.dialog_group_exit, "Strikers"));
    }

    /** Job 92: an admin adds a team member picked from the team's list; the server keeps the new member. */
    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    public void addChatGroupMember() {
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        h.post("/team/join", bob, "code", "T" + teamId, "type", "1", "check", "true");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId).get("groupId").getAsString();
        Activity a = openGroup(groupId);
        org.robolectric.android.controller.ActivityController<?> group = h.screens.get(h.screens.size() - 1);
        done(a); // edit
        a.findViewById(R.id.ImageView_add_participent).performClick();
        Activity pick = h.next();
        h.settle(pick);
        memberRow(pick, R.id.RecyclerView_member_list_to_send_msg, "Bob").findViewById(R.id.relativeLayout_root_view_select_team_member_row).performClick();
        done(pick);
        assertTrue(Host.texts(pick).toString(), h.await(() -> Host.texts(pick).contains(h.app.getString(R.string.members_list_updated_successfully))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(pick::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(List.of("Carla (admin)", "Bob"), members(groupId));
        shadowOf(a).receiveResult(new Intent(a, MemberListToSendMsgActivity.class), Activity.RESULT_OK, null);
        group.start().resume(); // back on the group, which shows its new member
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains("2 " + h.app.getString(R.string.label_participants))));
    }

    /** The screen tells what was done and, on OK, closes with the "group gone" result. */
    void closes(Activity a, String told) {
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(told)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.texts(a).toString(), h.await(a::isFinishing));
        assertEquals(2004, shadowOf(a).getResultCode());
    }

    /** Job 92: the only admin may not leave the group, but may delete it; the server drops it. */
    @Test
    public void onlyAdminDeletesChatGroup() {
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Player");
        String groupId = h.post("/message/group/create", me, "name", "Keepers", "teamId", teamId, "members", sam[2])
            .get("groupId").getAsString();
        Activity a = openGroup(groupId);
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.only_admin_condition_exit_group))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closes(a, h.app.getString(R.string.dialog_group_deleted, "Keepers"));
        assertTrue(group(groupId).contains("could not be found"));
    }
}
