package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.FundraiserPhotoGridActivity;
import org.junit.Before;
import org.junit.Test;

/** Job 144: a fundraiser's photo grid; the organiser deletes one photo. */
public class FundraiserPhotosTest extends CoachWithTeam {
    String fundraiserId;

    @Before
    public void setUp() {
        fundraiserId = DuesTest.postJson(host, "/team/fundraiser", coach, "{\"teamId\":\"" + teamId + "\",\"title\":\"New kit\","
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\"}}").get("fundraiserId").getAsString();
        host.post("/team/fundraiser/" + fundraiserId + "/image", coach, "name", "kit.jpg");
        host.post("/team/fundraiser/" + fundraiserId + "/image", coach, "name", "team.jpg");
    }

    @Test
    public void deleteOnePhoto() {
        Intent i = new Intent(host.app, FundraiserPhotoGridActivity.class); // as the fundraiser's page opens its images
        i.putExtra("FundraiserPhotoGridActivity#FUNDRAISER_ID", fundraiserId);
        i.putExtra("FundraiserPhotoGridActivity#MEDIA_TYPE", (byte) 1);
        Activity grid = host.start(i);
        String images = grid.getString(R.string.images);
        assertTrue(Host.title(grid), host.await(() -> (images + " (2)").equals(Host.title(grid))));

        shadowOf(grid).clickMenuItem(R.id.menu_delete);
        host.await(() -> true);
        RecyclerView rv = grid.findViewById(R.id.recycler_view);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ImageView_thumnail).performClick();
        grid.findViewById(R.id.TextView_delete).performClick();
        host.await(() -> true);
        DuesTest.tap(grid.getString(R.string.remove));
        assertTrue(Host.title(grid), host.await(() -> (images + " (1)").equals(Host.title(grid))));
        assertEquals(1, host.get("/team/fundraiser/" + fundraiserId, coach).getAsJsonObject("fundraiser")
            .getAsJsonArray("images").size()); // gone from the server
    }
}
