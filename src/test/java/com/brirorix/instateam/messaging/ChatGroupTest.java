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
import java.util.ArrayList;
import org.junit.Test;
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
}
