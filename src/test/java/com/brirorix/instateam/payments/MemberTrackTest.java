package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.MemberItemDuesStatusActivity;
import com.brirorix.instateam.ui.phone.MemberTrackItemsActivity;
import org.junit.Before;
import org.junit.Test;

/** Jobs 148 and 147: a player's track items, opened from her "item due" mark on the roster, and the coach marks one done for her. */
public class MemberTrackTest extends FromTheStart {
    String piaId;

    @Before
    public void setUp() {
        host.server.setPlanPaid(teamId); // track items are a paid-plan feature
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        piaId = host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players").get(0).getAsJsonObject().get("id").getAsString();
        host.post("/team/tracking/item/create", coach, "teamId", teamId, "name", "Medical form", "category", "Forms", "memberIds", piaId);
    }

    @Test
    public void markPlayersTrackItemDone() {
        home();
        Activity team = open(home, "Hawks");
        host.settle(team);
        Host.tap(item(team, "Pia Player").findViewById(R.id.text_item_due)); // she has an item due
        Activity list = host.next();
        assertTrue(String.valueOf(list), list instanceof MemberTrackItemsActivity);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), shows(list, "Medical form"));

        Activity status = open(list, "Medical form");
        assertTrue(String.valueOf(status), status instanceof MemberItemDuesStatusActivity);
        host.settle(status);
        assertTrue(status.findViewById(R.id.ImageView_track_off).isShown()); // not done yet
        Host.tap(status.findViewById(R.id.RelativeLayout_track_onoff_container));
        assertTrue(host.await(() -> status.findViewById(R.id.ImageView_track_on).isShown()));
        assertEquals("1", host.get("/team/tracking/item/member/list", coach, "memberId", piaId, "teamId", teamId)
            .getAsJsonArray("items").get(0).getAsJsonObject().get("status").getAsString()); // the server holds it done
    }
}
