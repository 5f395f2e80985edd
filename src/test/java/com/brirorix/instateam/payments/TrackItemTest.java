/*
 * Covers the team track item list, reached by long-pressing the team's row on home and picking the
 * track items option. setUp marks the team's plan paid and adds two players, then reads their ids
 * back in the order the team view returns them so later server calls can name them. One test
 * creates a category and an item through the screens, including the missing-name message. The
 * other creates an item for both players through the server and marks one of them done. It then
 * checks the list's done count and each member's status icons, toggles the second member and
 * checks that the count rises.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.ManageTrackItemActivity;
import com.brirorix.instateam.ui.phone.TeamTrackingItemListActivity;
import com.google.gson.JsonArray;
import org.junit.Before;
import org.junit.Test;

/** Jobs 145-146: a coach's team track items, from the Teams tab's team options: one added, and one's members with their status. */
public class TrackItemTest extends FromTheStart {
    /**
     * Both are set in setUp from entries 0 and 1 of the team's players array; the status test
     * relies on index 0 being Pia and index 1 being Max.
     */
    String piaId, maxId;

    @Before
    public void setUp() {
        host.server.setPlanPaid(teamId); // track items are a paid-plan feature
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Max", "lastName", "Moss");
        JsonArray players = host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players");
        piaId = players.get(0).getAsJsonObject().get("id").getAsString();
        maxId = players.get(1).getAsJsonObject().get("id").getAsString();
    }

    /** From the start: the team's row held on the Teams tab, "team track items" picked: the team's track item list. */
    Activity trackItemList() {
        home();
        Host.longPress(row(home, "Hawks"));
        pick(home.getString(R.string.team_track_items));
        Activity list = host.next();
        assertTrue(String.valueOf(list), list instanceof TeamTrackingItemListActivity);
        host.settle(list);
        return list;
    }

    @Test
    public void addTrackItemThenListIt() {
        Activity list = trackItemList();
        Host.tapBar(list, R.id.menu_ok); // add
        Activity add = host.next();
        assertTrue(String.valueOf(add), add instanceof ManageTrackItemActivity);
        host.settle(add);
        Host.tap(add.findViewById(R.id.TextView_category));
        Activity cat = host.next(); // the category list
        ((EditText) cat.findViewById(R.id.EditText_category_name)).setText("Forms");
        Host.tap(cat.findViewById(R.id.Button_create_new_category));
        // Creating a category finishes the category screen on its own; back then resumes the add
        // screen.
        assertTrue(cat.isFinishing());
        back(cat, add);
        Host.tapBar(add, R.id.menu_ok); // no name yet
        // The expected message is the please-enter text and the item name label joined by a single
        // space.
        String need = add.getString(R.string.please_enter) + " " + add.getString(R.string.item_name);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(need)));
        dialog().dismiss();

        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Medical form");
        Host.tapBar(add, R.id.menu_ok);
        String more = add.getString(R.string.track_item_added_want_to_add_more);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(more)));
        // Declining the add-more prompt closes the add screen, so the list can then be checked for
        // the new item.
        button(add.getString(R.string.no)); // no other item
        assertTrue(add.isFinishing());
        back(add, list);
        assertTrue(Host.texts(list).toString(), shows(list, "Medical form"));
    }

    /** The job: a track item's row counts who is done; opened, it lists its members, each with their status. */
    @Test
    public void trackItemMembersWithTheirStatus() {
        host.post("/team/tracking/item/create", coach, "teamId", teamId, "name", "Medical form", "category", "Forms", "memberIds", piaId + "," + maxId);
        String itemId = host.get("/team/tracking/item/list", coach, "teamId", teamId).getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString();
        // Only Pia gets status 1, so one of the two members is done and the row should read (1/2).
        host.post("/team/tracking/item/member/update", coach, "itemId", itemId, "memberId", piaId, "status", "1");
        Activity list = trackItemList();
        // The row's texts are joined into one string so the count is found even when it sits
        // inside a longer label.
        assertTrue(Host.texts(list).toString(), String.join("|", Host.texts(item(list, "Medical form"))).contains("(1/2)"));

        Activity item = open(list, "Medical form");
        assertTrue(String.valueOf(item), item instanceof ManageTrackItemActivity);
        host.settle(item);
        View pia = item(item, "Pia Player*");
        assertFalse(pia.findViewById(R.id.ProgressBar_image_load).isShown()); // no spinner on a member's row
        assertTrue(pia.findViewById(R.id.ImageView_on).isShown()); // done
        assertFalse(pia.findViewById(R.id.ImageView_off).isShown());
        View max = item(item, "Max Moss*");
        assertTrue(max.findViewById(R.id.ImageView_off).isShown()); // not yet
        assertFalse(max.findViewById(R.id.ImageView_on).isShown());

        // Tapping Max's status container toggles him to done; saving through the bar finishes the
        // screen, and the list then reads (2/2).
        Host.tap(max.findViewById(R.id.RelativeLayout_status_OnOff_container)); // Max has handed his in
        Host.tapBar(item, R.id.menu_ok);
        assertTrue(Host.texts(item).toString(), host.await(item::isFinishing));
        back(item, list);
        assertTrue(Host.texts(list).toString(), String.join("|", Host.texts(item(list, "Medical form"))).contains("(2/2)"));
    }
}
