/*
 * Drives the member-media flow through the UI against the test host's server. HTTP calls create a
 * team with one player and pay its plan. Taps then reach the player's add-attachment screen, where
 * a save with nothing added is refused. A PNG written to the cache is delivered as the gallery
 * pick's result, the preview takes a caption, and a second save starts the upload screen. The
 * server's attachmentImages for that member are polled until one entry with the caption and a host
 * file URL appears. PlatformTest reuses the static member helper.
 */
package com.brirorix.instateam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.view.View;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.phone.AddMediaForMemberActivity;
import com.brirorix.instateam.ui.phone.PreviewActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 49: a coach adds a photo to a member's media; the server keeps it for that member. */
public class MemberMediaTest extends SignedInUser {
    public MemberMediaTest() {
        super("di@example.com", "Di", "Park");
    }

    @Test
    public void photoPickedFromTheGalleryIsUploadedForTheMember() throws Exception {
        String teamId = host.post("/team/create", me, "name", "Owls", "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "true", "lat", "1.5", "lon", "2.5")
            .get("teamId").getAsString();
        // The roster read next takes index 0 as the member, so this must be the player the test
        // relies on finding first.
        host.post("/team/player/add", me, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        JsonArray players = host.get("/team/view/v2", me, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players");
        String memberId = players.get(0).getAsJsonObject().get("id").getAsString();
        host.server.setPlanPaid(teamId); // member attachments are a feature of the team's paid plan
        // Permission and mounted storage are both set before the attach row is tapped, which is
        // the tap that leads to the gallery pick below.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage

        // member walks from the Teams tab through the team row to the player's row, and the
        // add_attachment text picks the row that opens the media screen.
        Activity a = Navigation.open(host, member(host, "Owls", "Pia Player*"), host.app.getString(R.string.add_attachment));
        assertEquals(AddMediaForMemberActivity.class, a.getClass());
        // The top screen's controller is kept so its lifecycle can be paused and resumed around
        // the delivered result.
        ActivityController<?> screen = host.screens.get(host.screens.size() - 1);
        // Saving while the container holds nothing must raise the please_add_attachment dialog,
        // and its positive button dismisses it so later taps reach the screen.
        Host.tapBar(a, R.id.menu_save); // nothing added yet
        assertTrue(ProfileTest.dialogText().contains(a.getString(R.string.please_add_attachment)));
        ProfileTest.button(DialogInterface.BUTTON_POSITIVE);
        // The container's first child is the add slot, and tapping it starts a GET_CONTENT intent
        // for a result.
        Host.tap(((LinearLayout) a.findViewById(R.id.LinearLayout_image_container)).getChildAt(0));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker intent is consumed here so it is not taken for the next screen when
        // Navigation.next looks for the preview.
        shadowOf(host.app).getNextStartedActivity(); // the system picker: not an app screen

        // A real 40 by 30 PNG is written so whatever the app reads from the returned Uri decodes;
        // try-with-resources closes the stream before the result is delivered.
        File photo = new File(host.app.getCacheDir(), "team-photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pausing before and resuming after receiveResult mirrors how a caller gets its result
        // between pause and resume.
        screen.pause();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        screen.resume();

        // The picked photo leads to PreviewActivity; menu_done finishes it, and Navigation.back
        // pops it and hands its result to the media screen.
        Activity preview = Navigation.next(host);
        assertEquals(PreviewActivity.class, preview.getClass());
        ((EditText) preview.findViewById(R.id.EditText_preview)).setText("Season opener");
        Host.tapBar(preview, R.id.menu_done);
        assertTrue(preview.isFinishing());
        Navigation.back(host);

        // This save has one attachment, so it opens the upload screen instead of the dialog; the
        // upload runs asynchronously, hence the polling for exactly one image.
        Host.tapBar(a, R.id.menu_save);
        Activity upload = host.next();
        assertEquals(SendMultipleMessageActivity.class, upload.getClass());
        assertTrue(host.await(() -> images(teamId, memberId).size() == 1));
        JsonObject image = images(teamId, memberId).get(0).getAsJsonObject();
        assertEquals("Season opener", image.get("caption").getAsString());
        // The big URL must lie under the host's files path, which is where the server keeps the
        // upload; the image JSON is the failure message.
        assertTrue(image.toString(), image.get("big").getAsString().startsWith(host.url + "/files/"));
    }

    /** The details screen of the member whose roster row reads name, opened from the team's roster, the team from the Teams tab. */
    static Activity member(Host host, String team, String name) {
        Activity home = Navigation.home(host, 0);
        // shown answers the TextView that reads the team's name, and the loop climbs to the
        // root_view_row_search_team row so the tap goes to the whole row.
        View row = Navigation.shown(host, home, team);
        while (row.getId() != R.id.root_view_row_search_team) row = (View) row.getParent();
        Host.tap(row);
        Activity detail = Navigation.next(host);
        // For the member, the climb stops at the RecyclerView's direct child, the list item that
        // is then tapped.
        View member = Navigation.shown(host, detail, name);
        while (!(member.getParent() instanceof RecyclerView)) member = (View) member.getParent();
        Host.tap(member);
        return Navigation.next(host);
    }

    /**
     * Each call reads the member's details from the server again, so the await above sees the
     * upload once it lands; it answers details.member.attachmentImages.
     */
    private JsonArray images(String teamId, String memberId) {
        JsonObject o = host.get("/team/member/view", me, "teamId", teamId, "memberId", memberId);
        return o.getAsJsonObject("details").getAsJsonObject("member").getAsJsonArray("attachmentImages");
    }
}
