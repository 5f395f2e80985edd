package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.MemberItemDuesStatusActivity;
import com.brirorix.instateam.ui.phone.MemberTrackItemsActivity;
import org.junit.Before;
import org.junit.Test;

/** Jobs 148 and 147: a player's track items, and the coach marks one done for her. */
public class MemberTrackTest extends CoachWithTeam {
    String piaId;

    @Before
    public void setUp() {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        piaId = host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players").get(0).getAsJsonObject().get("id").getAsString();
        host.post("/team/tracking/item/create", coach, "teamId", teamId, "name", "Medical form", "category", "Forms", "memberIds", piaId);
    }

    @Test
    public void markPlayersTrackItemDone() {
        Intent i = new Intent(host.app, MemberTrackItemsActivity.class); // as the member's details open it
        i.putExtra("MemberTrackItemsActivity#TEAM_ID", teamId);
        i.putExtra("MemberTrackItemsActivity#MEMBER_ID", piaId);
        i.putExtra("MemberTrackItemsActivity#MEMBER_NAME", "Pia Player");
        i.putExtra("MemberTrackItemsActivity#MEMBER_FIRST_NAME", "Pia");
        i.putExtra("MemberTrackItemsActivity#MEMBER_LAST_NAME", "Player");
        i.putExtra("MemberTrackItemsActivity#MEMBER_HAS_NO_IMAGE", true);
        i.putExtra("MemberTrackItemsActivity#HAS_PRIVILEGE_TO_EDIT", true);
        Activity list = host.start(i);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Medical form"));

        DuesTest.view(list, "Medical form").performClick();
        Activity status = host.next();
        assertTrue(String.valueOf(status), status instanceof MemberItemDuesStatusActivity);
        host.settle(status);
        assertTrue(status.findViewById(R.id.ImageView_track_off).isShown()); // not done yet
        status.findViewById(R.id.RelativeLayout_track_onoff_container).performClick();
        assertTrue(host.await(() -> status.findViewById(R.id.ImageView_track_on).isShown()));
        assertEquals("1", host.get("/team/tracking/item/member/list", coach, "memberId", piaId, "teamId", teamId)
            .getAsJsonArray("items").get(0).getAsJsonObject().get("status").getAsString()); // the server holds it done
    }
}
