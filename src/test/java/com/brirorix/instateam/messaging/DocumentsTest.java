package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.TeamDocument;
import com.brirorix.instateam.ui.MainApplication;
import com.google.gson.JsonObject;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CreateTeamDocActivity;
import com.brirorix.instateam.ui.phone.EditTeamDocActivity;
import com.brirorix.instateam.ui.phone.ImageActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.WebLinkActivity;
import android.widget.LinearLayout;
import org.robolectric.android.controller.ActivityController;
import com.brirorix.instateam.ui.phone.TeamDocTabActivity;
import java.util.List;
import org.junit.Test;

/** Jobs 103-109 (documents and media), as the user does them. */
public class DocumentsTest extends Signed {

    /** Job 103: the team's documents are split into the organizers' tab and the members' tab. */
    @Test
    public void browseTeamDocuments() {
        h.post("/team/document/add", me, "teamId", teamId, "title", "Medical form", "includeMembers", "false");
        h.post("/team/document/add", me, "teamId", teamId, "title", "Season rules", "includeMembers", "true");
        h.post("/team/document/add", me, "teamId", teamId, "title", "Code of conduct", "includeMembers", "true");
        Activity a = h.start(new Intent(h.app, TeamDocTabActivity.class)
            .putExtra("TeamDocTabActivity#TEAM_ID", teamId)
            .putExtra("TeamDocTabActivity#IS_MEMBER_ONLY", false)
            .putExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", true));
        h.settle(a);
        List<String> seen = Host.texts(a);
        assertTrue(seen.toString(), seen.contains("Organizers only (1)") && seen.contains("Members only (2)"));
    }

    JsonObject docs() {
        return get("/team/document/list", "teamId", teamId);
    }

    /** Job 105: an organizer renames a web-link document and shares it with all members; the server keeps it. */
    @Test
    public void editTeamDocument() {
        h.post("/team/document/add", me, "teamId", teamId, "title", "Rules", "weblink", "https://example.org/rules",
            "includeMembers", "false");
        JsonObject stored = docs().getAsJsonArray("documents").get(0).getAsJsonObject();
        TeamDocument doc = new TeamDocument();
        doc.id = stored.get("id").getAsString();
        doc.title = "Rules";
        doc.weblink = "https://example.org/rules";
        ((MainApplication) h.app).teamDocument = doc; // as the document row's "edit" hands it over
        Activity a = h.start(new Intent(h.app, EditTeamDocActivity.class).putExtra("EditTeamDocActivity#TEAM_ID", teamId));
        EditText title = a.findViewById(R.id.EditText_link_title);
        assertEquals("Rules", title.getText().toString());
        title.setText("League rules 2030");
        a.findViewById(R.id.RadioButton_all_members).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(h.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject after = docs().getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals("League rules 2030", after.get("title").getAsString());
        assertTrue(after.toString(), after.get("includeMembers").getAsBoolean());
    }

    /** Job 104: an organizer adds a web link as a document for all members; it is uploaded to the team. */
    @Test
    public void uploadWebLinkDocument() {
        Activity a = h.start(new Intent(h.app, CreateTeamDocActivity.class).putExtra("CreateTeamDocActivity#TEAM_ID", teamId));
        ActivityController<?> create = h.screens.get(h.screens.size() - 1);
        ((LinearLayout) a.findViewById(R.id.LinearLayout_weblink_container)).getChildAt(0).performClick();
        Activity link = h.next();
        assertEquals(WebLinkActivity.class, link.getClass());
        ((EditText) link.findViewById(R.id.EditText_web_link_title)).setText("Tournament site");
        ((EditText) link.findViewById(R.id.EditText_web_link)).setText("https://example.org/cup");
        shadowOf(link).clickMenuItem(R.id.menu_done);
        assertTrue(link.isFinishing());
        shadowOf(a).receiveResult(new Intent(a, WebLinkActivity.class), shadowOf(link).getResultCode(),
            shadowOf(link).getResultIntent()); // the link screen's answer, as the system hands it back
        create.start().resume();
        a.findViewById(R.id.RadioButton_all_members).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_save);
        Activity upload = h.next();
        assertEquals(SendMultipleMessageActivity.class, upload.getClass());
        assertTrue(h.await(() -> docs().toString().contains("https://example.org/cup")));
        JsonObject doc = docs().getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals("Tournament site", doc.get("title").getAsString());
        assertTrue(doc.toString(), doc.get("includeMembers").getAsBoolean());
    }

    /** Job 106: a photo opened full screen offers print, and shares the picture itself (through the app's file provider) with the app the user picks. */
    @Test
    public void shareImageFullScreen() throws Exception {
        java.io.File photo = new java.io.File(h.app.getFilesDir(), "team.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.content.ComponentName mail = new android.content.ComponentName("com.example.mail", "com.example.mail.Compose");
        android.content.IntentFilter takesImages = new android.content.IntentFilter(Intent.ACTION_SEND); // an app on the phone that takes shared images
        takesImages.addCategory(Intent.CATEGORY_DEFAULT);
        takesImages.addDataType("image/*");
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(mail, takesImages);
        Activity a = h.start(new Intent(h.app, ImageActivity.class).putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", photo.getPath()));
        android.view.Menu menu = shadowOf(a).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_ok).isVisible() && menu.findItem(R.id.menu_share).isVisible());
        menu.performIdentifierAction(R.id.menu_share, 0);
        android.view.SubMenu apps = menu.findItem(R.id.menu_share).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent share = shadowOf(h.app).getNextStartedActivity();
        assertEquals("com.example.mail.Compose", share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(androidx.core.content.FileProvider.getUriForFile(h.app, "com.brirorix.instateam.provider", photo),
            share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
