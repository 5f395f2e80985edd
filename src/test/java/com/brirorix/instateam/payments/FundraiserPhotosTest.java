/*
 * Checks the fundraiser photo grid against the test server. setUp stores a fundraiser with two
 * images. Each test reaches the grid from the fundraiser's page and waits for the grid's title to
 * read the images label followed by the count in brackets. One test deletes a photo through the
 * grid and confirms that the server keeps one. The other removes both images over plain HTTP, then
 * uses refresh to show the grid emptied. In both tests the title and its count are how the test
 * follows what the grid has loaded.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.FundraiserPhotoGridActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;

/** Job 144: a fundraiser's photo grid, opened from its page; the organiser deletes one photo. */
public class FundraiserPhotosTest extends FromTheStart {
    String fundraiserId;

    @Before
    public void setUp() {
        // A minimal fundraiser: the title its page is found by, a contact and an amount.
        fundraiserId = fundraiser("\"title\":\"New kit\",\"contactInfo\":{\"name\":\"Cora Coach\",\"email\":\"coach@example.com\"},"
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\"}");
        // Two images are posted so the grid opens at a count of 2 and a single delete leaves 1.
        host.post("/team/fundraiser/" + fundraiserId + "/image", coach, "name", "kit.jpg");
        host.post("/team/fundraiser/" + fundraiserId + "/image", coach, "name", "team.jpg");
    }

    @Test
    public void deleteOnePhoto() {
        Activity page = fundraiserPage("New kit");
        Host.tap(page.findViewById(R.id.TextView_view_image_attachments));
        Activity grid = host.next();
        assertTrue(String.valueOf(grid), grid instanceof FundraiserPhotoGridActivity);
        String images = grid.getString(R.string.images);
        // Waiting for " (2)" after the label waits until both of the server's images have loaded.
        assertTrue(Host.title(grid), host.await(() -> (images + " (2)").equals(Host.title(grid))));

        // Deleting takes four steps in order: the bar's delete item, the first thumbnail, the
        // delete text, then remove in the confirmation.
        Host.tapBar(grid, R.id.menu_delete);
        host.settle(grid);
        RecyclerView rv = grid.findViewById(R.id.recycler_view);
        Host.tap(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ImageView_thumnail));
        Host.tap(grid.findViewById(R.id.TextView_delete));
        button(grid.getString(R.string.remove));
        assertTrue(Host.title(grid), host.await(() -> (images + " (1)").equals(Host.title(grid))));
        // The server's own count is checked as well, so a grid that only hid the photo would fail.
        assertEquals(1, host.get("/team/fundraiser/" + fundraiserId, coach).getAsJsonObject("fundraiser")
            .getAsJsonArray("images").size()); // gone from the server
    }

    /** Both photos are deleted elsewhere while the grid shows them; refresh in the bar shows the grid emptied. */
    @Test
    public void refreshAfterPhotosDeletedElsewhere() throws Exception {
        Activity page = fundraiserPage("New kit");
        Host.tap(page.findViewById(R.id.TextView_view_image_attachments));
        Activity grid = host.next();
        assertTrue(String.valueOf(grid), grid instanceof FundraiserPhotoGridActivity);
        String images = grid.getString(R.string.images);
        assertTrue(Host.title(grid), host.await(() -> (images + " (2)").equals(Host.title(grid))));

        // The ids are read from the server, not from the grid, because the delete stands for a
        // change made away from this screen.
        JsonArray ids = new JsonArray();
        for (JsonElement image : host.get("/team/fundraiser/" + fundraiserId, coach).getAsJsonObject("fundraiser").getAsJsonArray("images")) {
            ids.add(image.getAsJsonObject().get("id"));
        }
        // Sent as raw HTTP so the app plays no part; the body is an imageIds array, and the first
        // two entries of coach fill the token and session headers.
        HttpURLConnection c = (HttpURLConnection) new URL(host.url + "/team/fundraiser/" + fundraiserId + "/image").openConnection();
        c.setRequestMethod("DELETE"); // another organiser's device
        // getOutputStream throws unless doOutput is set, so the JSON body could not be written
        // without this line.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("token", coach[0]);
        c.setRequestProperty("session", coach[1]);
        c.getOutputStream().write(("{\"imageIds\":" + ids + "}").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; 200 means both images are gone before the
        // grid refreshes.
        assertEquals(200, c.getResponseCode());

        Host.tapBar(grid, R.id.menu_refresh);
        // With no images the title is the bare label, with no count in brackets.
        assertTrue(Host.title(grid), host.await(() -> images.equals(Host.title(grid))));
        RecyclerView rv = grid.findViewById(R.id.recycler_view);
        // The empty adapter and the visible empty message together show that the refresh reloaded
        // from the server.
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(grid.findViewById(R.id.TextView_empty_msg).isShown());
    }
}
