package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.google.gson.JsonObject;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CreateTeamDocActivity;
import com.brirorix.instateam.ui.phone.EditTeamDocActivity;
import com.brirorix.instateam.ui.phone.ImageActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.WebLinkActivity;
import android.widget.LinearLayout;
import com.brirorix.instateam.ui.phone.TeamDocTabActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import com.brirorix.instateam.settings.Navigation;
import android.view.View;

/** Jobs 103-109 (documents and media), as the user does them: from the Teams tab, the team's options, "Team documents". */
@Config(qualifiers = "w411dp-h891dp")
public class DocumentsTest extends Signed {

    /** The team's documents screen, opened from the team's row on the Teams tab. */
    Activity documents() {
        Activity home = Navigation.home(h, 0);
        Navigation.teamOptions(h, home, "Hornets");
        Activity a = Navigation.open(h, home, h.app.getString(R.string.team_documents));
        assertEquals(TeamDocTabActivity.class, a.getClass());
        h.settle(a);
        return a;
    }

    /** Job 103: the team's documents are split into the organizers' tab and the members' tab. */
    @Test
    public void browseTeamDocuments() {
        h.post("/team/document/add", me, "teamId", teamId, "title", "Medical form", "includeMembers", "false");
        h.post("/team/document/add", me, "teamId", teamId, "title", "Season rules", "includeMembers", "true");
        h.post("/team/document/add", me, "teamId", teamId, "title", "Code of conduct", "includeMembers", "true");
        Activity a = documents();
        List<String> seen = Host.texts(a);
        assertTrue(seen.toString(), seen.contains("Coaches only (1)") && seen.contains("Players only (2)"));
    }

    JsonObject docs() {
        return get("/team/document/list", "teamId", teamId);
    }

    /** The option picked from the options of the document row that shows title. */
    void docOption(Activity a, String title, int option) {
        View row = Navigation.shown(h, a, title);
        while (row.findViewById(R.id.ImageView_list_overflow) == null) row = (View) row.getParent();
        Host.tap(row.findViewById(R.id.ImageView_list_overflow));
        Navigation.tap(h, a, h.app.getString(option));
    }

    /** Job 103: a file document kept on another server is fetched from that server and opens from its row. */
    @Test
    public void documentOnAnotherServerOpens() throws Exception {
        com.sun.net.httpserver.HttpServer files = com.sun.net.httpserver.HttpServer.create(
            new java.net.InetSocketAddress("127.0.0.1", 0), 0); // the other host that keeps the file
        files.createContext("/docs/rules.pdf", x -> {
            byte[] pdf = "%PDF-1.4 rules".getBytes();
            x.sendResponseHeaders(200, pdf.length);
            x.getResponseBody().write(pdf);
            x.close();
        });
        files.start();
        try {
            h.post("/team/document/add", me, "teamId", teamId, "title", "Club rules",
                "attachment", "http://127.0.0.1:" + files.getAddress().getPort() + "/docs/rules.pdf", "includeMembers", "false");
            shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            Activity list = documents();
            Host.tap(Navigation.shown(h, list, "Club rules"));
            assertTrue("the file opens", h.await(() -> shadowOf(h.app).peekNextStartedActivity() != null));
            Intent open = shadowOf(h.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("application/pdf", open.getType());
        } finally {
            files.stop(0);
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // the provider keeps this
            roots.setAccessible(true); // test's data folder, which the next test's phone doesn't have
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        }
    }

    /** Job 105: an organizer renames a web-link document and shares it with all members, then removes another. */
    @Test
    public void editAndRemoveTeamDocuments() {
        h.post("/team/document/add", me, "teamId", teamId, "title", "Rules", "weblink", "https://example.org/rules",
            "includeMembers", "false");
        h.post("/team/document/add", me, "teamId", teamId, "title", "Old fixtures", "weblink", "https://example.org/old",
            "includeMembers", "false");
        Activity list = documents();
        docOption(list, "Rules", R.string.edit);
        Activity a = Navigation.next(h);
        assertEquals(EditTeamDocActivity.class, a.getClass());
        EditText title = a.findViewById(R.id.EditText_link_title);
        assertEquals("Rules", title.getText().toString());
        assertTrue("a link's Edit screen offers no attachment or description", !a.findViewById(R.id.Button_attachment).isShown()
            && !a.findViewById(R.id.EditText_description).isShown());
        title.setText("League rules 2030");
        Host.tap(a.findViewById(R.id.RadioButton_all_members));
        Host.tapBar(a, R.id.menu_save);
        assertTrue(h.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject after = docs().getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals("League rules 2030", after.get("title").getAsString());
        assertTrue(after.toString(), after.get("includeMembers").getAsBoolean());

        Navigation.back(h);
        docOption(list, "Old fixtures", R.string.remove);
        Navigation.tap(h, list, h.app.getString(R.string.yes));
        assertTrue(Host.texts(list).toString(), h.await(() -> !Host.texts(list).contains("Old fixtures")
            && Host.texts(list).contains("Players only (1)")));
        assertEquals(1, docs().getAsJsonArray("documents").size());
    }

    /** Jobs 103 and 105: a picture document (uploaded as the app's Create team document sends it) opens full screen from its row, and its Edit screen shows its caption. */
    @Test
    public void pictureDocument() {
        SocialTest.upload(h, me, "/team/document/add", "image", 1, "teamId", teamId, "title", "Team photo", "includeMembers", "false");
        Activity list = documents();
        Host.tap(Navigation.shown(h, list, "Team photo"));
        assertEquals(ImageActivity.class, Navigation.next(h).getClass());
        Navigation.back(h);
        docOption(list, "Team photo", R.string.edit);
        Activity a = Navigation.next(h);
        assertEquals(EditTeamDocActivity.class, a.getClass());
        assertEquals("Team photo", ((EditText) a.findViewById(R.id.EditText_description)).getText().toString());
        assertTrue("a picture's Edit screen shows no link fields", !a.findViewById(R.id.EditText_link_title).isShown()
            && !a.findViewById(R.id.EditText_weblink).isShown() && !a.findViewById(R.id.TextView_test_web_link).isShown());
    }

    /** Job 104: an organizer adds a web link as a document for all members; it is uploaded to the team. */
    @Test
    public void uploadWebLinkDocument() {
        Activity list = documents();
        Host.tapBar(list, R.id.menu_add);
        Activity a = Navigation.next(h);
        assertEquals(CreateTeamDocActivity.class, a.getClass());
        Host.tap(((LinearLayout) a.findViewById(R.id.LinearLayout_weblink_container)).getChildAt(0));
        Activity link = Navigation.next(h);
        assertEquals(WebLinkActivity.class, link.getClass());
        ((EditText) link.findViewById(R.id.EditText_web_link_title)).setText("Tournament site");
        ((EditText) link.findViewById(R.id.EditText_web_link)).setText("https://example.org/cup");
        Host.tapBar(link, R.id.menu_done);
        assertTrue(link.isFinishing());
        Navigation.back(h); // the link screen's answer, as the system hands it back
        Host.tap(a.findViewById(R.id.RadioButton_all_members));
        Host.tapBar(a, R.id.menu_save);
        Activity upload = h.next();
        assertEquals(Host.texts(a).toString(), SendMultipleMessageActivity.class, upload == null ? null : upload.getClass());
        assertTrue(h.await(() -> docs().toString().contains("https://example.org/cup")));
        JsonObject doc = docs().getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals("Tournament site", doc.get("title").getAsString());
        assertTrue(doc.toString(), doc.get("includeMembers").getAsBoolean());
    }

    /** Job 106: a photo of the team's feed opened full screen offers print, and shares the picture itself (through the app's file provider) with the app the user picks. */
    @Test
    public void shareImageFullScreen() throws Exception {
        SocialTest.postPhotos(h, me, teamId, "", 1);
        shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage, for the copy it shares
        android.content.ComponentName mail = new android.content.ComponentName("com.example.mail", "com.example.mail.Compose");
        android.content.IntentFilter takesImages = new android.content.IntentFilter(Intent.ACTION_SEND); // an app on the phone that takes shared images
        takesImages.addCategory(Intent.CATEGORY_DEFAULT);
        takesImages.addDataType("image/*");
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(mail, takesImages);
        Activity home = Navigation.home(h, 3);
        View post = Navigation.shown(h, home, "Carla Coach (You)");
        while (!(post.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) post = (View) post.getParent();
        Host.tap(post.findViewById(R.id.LinearLayout_media_holder));
        Activity a = Navigation.next(h);
        assertEquals(ImageActivity.class, a.getClass());
        assertTrue("picture loaded", h.await(() -> shadowOf(a).getOptionsMenu().findItem(R.id.menu_share).isVisible()));
        android.view.Menu menu = shadowOf(a).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_ok).isVisible());
        menu.performIdentifierAction(R.id.menu_share, 0);
        android.view.SubMenu apps = menu.findItem(R.id.menu_share).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent share = shadowOf(h.app).getNextStartedActivity();
        assertEquals("com.example.mail.Compose", share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        android.net.Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(String.valueOf(picture), "com.brirorix.instateam.provider", picture.getAuthority());
    }
}
