/*
 * Drives the paid-plan track-item flow through the real screens under Robolectric and checks both
 * what the screens show and what the stub server holds. setUp adds one player and one item
 * assigned to her over the host's HTTP calls, reading her id back from the team view. Every test
 * then walks from the roster mark to her item list and then to the item's status screen, either
 * inline or through the status helper. The tests cover marking an item done, the back-key discard
 * prompt, an orientation change, and a mark or an attachment download whose answer arrives while
 * the screen is paused.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.MemberItemDuesStatusActivity;
import com.brirorix.instateam.ui.phone.MemberTrackItemsActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 148 and 147: a player's track items, opened from her "item due" mark on the roster, and the coach marks one done for her. */
public class MemberTrackTest extends FromTheStart {
    /**
     * Id of the player added in setUp, read back from the team view; later used as the item's
     * memberIds and in server-side checks.
     */
    String piaId;

    @Before
    public void setUp() {
        host.server.setPlanPaid(teamId); // track items are a paid-plan feature
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        // Takes players[0] and so relies on the added player coming first in the team's players
        // array; the item created next is assigned to that id alone.
        piaId = host.get("/team/view/v2", coach, "teamId", teamId).getAsJsonObject("team").getAsJsonArray("players").get(0).getAsJsonObject().get("id").getAsString();
        // Runs after both earlier calls, since the item needs the paid plan and the player's id.
        host.post("/team/tracking/item/create", coach, "teamId", teamId, "name", "Medical form", "category", "Forms", "memberIds", piaId);
    }

    @Test
    public void markPlayersTrackItemDone() {
        home();
        Activity team = open(home, "Hawks");
        host.settle(team);
        Host.tap(item(team, "Pia Player").findViewById(R.id.text_item_due)); // she has an item due
        // host.next() returns the activity the tap started; the instanceof check catches a tap
        // that opened some other screen.
        Activity list = host.next();
        assertTrue(String.valueOf(list), list instanceof MemberTrackItemsActivity);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), shows(list, "Medical form"));

        Activity status = open(list, "Medical form");
        assertTrue(String.valueOf(status), status instanceof MemberItemDuesStatusActivity);
        host.settle(status);
        // The off image is the starting state; the on image appears only after the server answers
        // the tap, so the check below awaits it instead of reading at once.
        assertTrue(status.findViewById(R.id.ImageView_track_off).isShown()); // not done yet
        Host.tap(status.findViewById(R.id.RelativeLayout_track_onoff_container));
        assertTrue(host.await(() -> status.findViewById(R.id.ImageView_track_on).isShown()));
        // Only items[0] is read, which is the form from setUp because it is the one item assigned
        // to her.
        assertEquals("1", host.get("/team/tracking/item/member/list", coach, "memberId", piaId, "teamId", teamId)
            .getAsJsonArray("items").get(0).getAsJsonObject().get("status").getAsString()); // the server holds it done
    }

    @Test
    public void backAsksBeforeDroppingChanges() {
        Activity status = status("Medical form");
        ((EditText) status.findViewById(R.id.EditText_member_notes)).setText("Brought it to practice");
        // Both a down and an up event are sent because Android acts on the back key's release;
        // going through the decor view routes them like a real key press.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) { // the phone's back key
            status.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        host.settle(status);
        assertFalse(status.isFinishing()); // the screen waits for the answer
        // Answering discard is what lets the screen finish, so isFinishing turns true only after
        // this line.
        button(status.getString(R.string.discard));
        assertTrue(status.isFinishing());
    }

    @Test
    public void turnedScreenKeepsItsItem() {
        Activity status = status("Medical form");
        // The last controller in host.screens is the status screen, the most recently opened, and
        // it is needed to drive lifecycle changes directly.
        ActivityController<? extends Activity> screen = host.screens.get(host.screens.size() - 1);
        // A copy of the current configuration, so that only the orientation differs.
        Configuration turned = new Configuration(status.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity and get() returns the new instance, so the
        // item and its not-done mark must survive recreation.
        Activity again = screen.configurationChange(turned).visible().get();
        host.settle(again);
        assertTrue(Host.texts(again).toString(), shows(again, "Medical form") && again.findViewById(R.id.ImageView_track_off).isShown());
    }

    @Test
    public void markAnsweredWhileAwayLetsTheNextMarkRun() {
        Activity status = status("Medical form");
        ActivityController<? extends Activity> screen = host.screens.get(host.screens.size() - 1);
        synchronized (host.server) { // the server answers only once the coach has left the screen
            Host.tap(status.findViewById(R.id.RelativeLayout_track_onoff_container));
            // Pausing inside the lock puts the screen in the background before the answer can be
            // delivered.
            screen.pause();
        }
        // The loading state must still clear though the answer came while paused; resuming and
        // tapping again then shows a second mark is not held up by the first.
        assertTrue(host.await(() -> !Host.loading(status)));
        screen.resume();
        Host.tap(status.findViewById(R.id.RelativeLayout_track_onoff_container));
        assertTrue(host.await(() -> status.findViewById(R.id.ImageView_track_on).isShown()));
    }

    @Test
    public void failedAttachmentDownloadIsReported() {
        // Storage is made writable and mounted first, so the failure seen comes from the missing
        // file rather than from storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the phone's storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sent as JSON instead of host.post's key-value pairs because the attachment is a nested
        // object; its URL points at a path on the stub server.
        postJson("/team/tracking/item/create", "{\"teamId\":\"" + teamId + "\",\"name\":\"Waiver\",\"category\":\"Forms\",\"memberIds\":\"" + piaId
            + "\",\"attachment\":{\"url\":\"" + host.url + "/gone/waiver.pdf\"}}"); // a file the server no longer has
        Activity status = status("Waiver");
        Host.tap(status.findViewById(R.id.ImageView_track_item_attachment));
        // Polled because the error dialog appears only once the download attempt has ended.
        assertTrue(host.await(() -> dialog() != null));
        assertTrue(Host.texts(dialog().getWindow().getDecorView()).contains(status.getString(R.string.network_error)));
        assertNull(shadowOf(host.app).getNextStartedActivity()); // nothing opens a missing file
        // The error is dismissed first, so the second tap starts a fresh download.
        button(status.getString(android.R.string.ok));

        ActivityController<? extends Activity> screen = host.screens.get(host.screens.size() - 1);
        synchronized (host.server) { // the download ends while the coach is away
            Host.tap(status.findViewById(R.id.ImageView_track_item_attachment));
            screen.pause();
        }
        screen.resume();
        // After resuming, the loading state must clear even though the download ended while the
        // screen was paused.
        assertTrue(host.await(() -> !Host.loading(status)));
    }

    /** From the start: the roster's "item due" mark on Pia, her track items, the one named item. */
    private Activity status(String item) {
        // Same path as markPlayersTrackItemDone without its type checks; each settle lets a screen
        // finish loading its rows from the server before the next lookup.
        home();
        Activity team = open(home, "Hawks");
        host.settle(team);
        Host.tap(item(team, "Pia Player").findViewById(R.id.text_item_due));
        Activity list = host.next();
        host.settle(list);
        Activity status = open(list, item);
        host.settle(status);
        return status;
    }
}
