/*
 * Drives the fundraiser editor through the app's screens against the test server. setUp stores a
 * fundraiser. Each test then opens that fundraiser's page and the editor, acts on the editor's
 * views and reads the fundraiser back from the server to check what the save sent. The id kept
 * from setUp is the state that both tests and images() share. The title test shows that a blank
 * title is refused before anything is saved. The image test goes from the editor into the preview
 * screen and back before it saves.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.EditFundRaiserActivity;
import com.brirorix.instateam.ui.phone.PreviewActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 140: the organiser edits a fundraiser from its page: a title is needed; the new title and goal are saved; an image is added. */
public class FundraiserEditTest extends FromTheStart {
    /**
     * Id the server returned for the fundraiser stored in setUp; both tests and images() query the
     * server with it.
     */
    String fundraiserId;

    @Before
    public void setUp() {
        // The argument is a list of JSON fields without the enclosing braces, and the helper
        // returns the new fundraiser's id. The title "New kit" is what fundraiserPage looks for
        // and what the editor must show first; the amount 500.0 is the goal that editTitleAndGoal
        // changes to 800.
        fundraiserId = fundraiser("\"title\":\"New kit\","
            + "\"description\":\"Shirts for the season\",\"endDate\":\"2030-06-30\",\"publicUrlKeyword\":\"hawkskit\",\"publicUrl\":\"" + host.url + "/f/hawkskit\","
            + "\"contactInfo\":{\"name\":\"Cora Coach\",\"email\":\"coach@example.com\"},"
            + "\"paymentInfo\":{\"amount\":500.0,\"currencySymbol\":\"$\",\"beneficiaryName\":\"Hawks\","
            + "\"payeeInfo\":{\"payeeAccountId\":\"p1\",\"paymentGateway\":1,\"displayName\":\"Cora Coach\",\"email\":\"coach@example.com\"}}");
    }

    /** The fundraiser's page from the start, its edit menu item picked: the editor, loaded. */
    Activity openEditor() {
        Activity detail = fundraiserPage("New kit");
        Host.tapBar(detail, R.id.menu_icon); // edit
        // host.next() returns the screen that the tap started; the check below fails with that
        // screen's description if the edit item opened anything else.
        Activity edit = host.next();
        assertTrue(String.valueOf(edit), edit instanceof EditFundRaiserActivity);
        // Lets the editor finish loading before it is returned, as the tests read its fields
        // straight away.
        host.settle(edit);
        return edit;
    }

    @Test
    public void editTitleAndGoal() {
        Activity edit = openEditor();
        EditText title = edit.findViewById(R.id.TextInputEditText_event_name);
        // Confirms the field was filled from the stored fundraiser before it is edited.
        assertEquals("New kit", title.getText().toString());

        ((EditText) edit.findViewById(R.id.EditText_fund_raiser_amount)).setText("800");
        // With a blank title the save must stop and show the enter_event_name message instead of
        // leaving the screen.
        title.setText("");
        Host.tapBar(edit, R.id.menu_save);
        assertTrue(Host.texts(edit).toString(), host.await(() -> Host.texts(edit).contains(edit.getString(R.string.enter_event_name))));
        // Closes the message so that the next save is tapped on the editor itself.
        dialog().dismiss();

        title.setText("New kit 2030");
        Host.tapBar(edit, R.id.menu_save);
        // A valid save brings up a choice; the option to save without a notification is taken,
        // after which the editor finishes.
        tapIn(R.id.TextView_create_event_without_notification);
        assertTrue(Host.texts(edit).toString(), host.await(edit::isFinishing));
        // Read back as the organiser: the stored title and the goal of 800.0 (within 0.001) show
        // that both fields went out in the one save.
        JsonObject saved = host.get("/team/fundraiser/" + fundraiserId, coach).getAsJsonObject("fundraiser");
        assertEquals("New kit 2030", saved.get("title").getAsString());
        assertEquals(800.0, saved.getAsJsonObject("paymentInfo").get("amount").getAsDouble(), 0.001);
    }

    /** An image picked from the gallery in the editor is uploaded to the fundraiser on save. */
    @Test
    public void addImageOnSave() throws Exception {
        host.server.setPlanPaid(teamId); // attachments are a paid-plan feature
        // The grant and the mounted storage are set before the editor opens, so the image path
        // finds them already in place.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage
        Activity edit = openEditor();
        Host.tap(edit.findViewById(R.id.TextView_image_count)); // no images yet: the preview opens to add some
        Activity preview = host.next();
        assertTrue(String.valueOf(preview), preview instanceof PreviewActivity);
        // Keeps the preview's controller, the last screen started, so its pause and resume can be
        // driven around the picked result.
        ActivityController<?> previewScreen = host.screens.get(host.screens.size() - 1);
        while (shadowOf(preview).getNextStartedActivityForResult() != null) host.await(() -> true); // the screens started so far
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // preview list must already be drawn here.
        Host.tap(((RecyclerView) preview.findViewById(R.id.RecyclerView_preview)).findViewHolderForAdapterPosition(0).itemView); // "+"
        ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        // The add tile asks for content with ACTION_GET_CONTENT; the test answers that request
        // itself in place of a gallery.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A real 40 by 30 JPEG is written to the app's cache so that the Uri handed back points at
        // a readable image.
        File photo = new File(host.app.getCacheDir(), "kit.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Pause, deliver the result, then resume is the order in which Android hands a result to a
        // screen that comes back to the front.
        previewScreen.pause();
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        previewScreen.resume();
        // Done closes the preview, and back then returns to the editor holding the picked image.
        Host.tapBar(preview, R.id.menu_done);
        assertTrue(preview.isFinishing());
        back(preview, edit);

        // Saving with an image pending opens the upload screen, and the image shows on the
        // fundraiser once the upload is done.
        Host.tapBar(edit, R.id.menu_save);
        Activity upload = host.next();
        assertEquals(SendMultipleMessageActivity.class, upload == null ? null : upload.getClass());
        assertTrue(host.await(() -> images().size() == 1)); // stored on the fundraiser
        // The stored url must lie under the test server's files path, which shows that the file
        // itself was uploaded.
        assertTrue(images().toString(), images().get(0).getAsJsonObject().get("url").getAsString().startsWith(host.url + "/files/"));
    }

    /**
     * Fetches the fundraiser again on each call, so the await above sees the image as soon as the
     * server holds it.
     */
    com.google.gson.JsonArray images() {
        return host.get("/team/fundraiser/" + fundraiserId, coach).getAsJsonObject("fundraiser").getAsJsonArray("images");
    }
}
