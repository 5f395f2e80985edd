package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.settings.Navigation;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CommentActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.LikedAbusedMemberActivity;
import com.brirorix.instateam.ui.phone.PostDetailActivity;
import com.brirorix.instateam.ui.phone.PostFilterActivity;
import com.brirorix.instateam.ui.phone.PostSocialMediaActivity;
import com.brirorix.instateam.ui.phone.PreviewActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.SendWallMessageActivity;
import com.brirorix.instateam.ui.phone.TeamSelectionToViewMatchActivity;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 96-102 (wall, posts and social), as the user does them from Home's Social tab. */
@Config(qualifiers = "w411dp-h891dp")
public class SocialTest extends Signed {

    /** The feed's row (a child of the list) that shows text. */
    View postRow(Activity home, String text) {
        View v = Navigation.shown(h, home, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The id of the team's latest post, read back from the server. */
    String postId() {
        return storedPost().get("id").getAsString();
    }

    /** Job 101: a comment typed on a post is sent and then listed under it; an empty one is refused. */
    @Test
    public void commentOnPost() {
        h.post("/team/media/add", me, "teamId", teamId, "caption", "Match day");
        Activity home = Navigation.home(h, 3);
        Host.tap(postRow(home, "Match day").findViewById(R.id.TextView_comment));
        Activity a = Navigation.next(h);
        assertEquals(CommentActivity.class, a.getClass());
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("");
        Host.tap(a.findViewById(R.id.ImageView_send));
        assertEquals(h.app.getString(R.string.message_missing_text), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Great game!");
        Host.tap(a.findViewById(R.id.ImageView_send));
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).toString().contains("Great game!")));
        JsonObject stored = get("/team/post/" + postId() + "/comments");
        assertTrue(stored.toString(), stored.getAsJsonArray("comments").size() == 1 && stored.toString().contains("Great game!"));
    }

    /** A comment of only spaces and a line break is refused like an empty one: nothing is sent to the post. */
    @Test
    public void blankCommentIsRefused() {
        h.post("/team/media/add", me, "teamId", teamId, "caption", "Match day");
        Activity home = Navigation.home(h, 3);
        Host.tap(postRow(home, "Match day").findViewById(R.id.TextView_comment));
        Activity a = Navigation.next(h);
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("   \n ");
        Host.tap(a.findViewById(R.id.ImageView_send));
        assertEquals(h.app.getString(R.string.message_missing_text), ShadowToast.getTextOfLatestToast());
        h.settle(a);
        JsonObject stored = get("/team/post/" + postId() + "/comments");
        assertTrue(stored.toString(), stored.getAsJsonArray("comments") == null || stored.getAsJsonArray("comments").size() == 0);
    }

    /** A post of photos with its caption, uploaded to the team as the app uploads one (a multipart form). */
    static void postPhotos(Host h, String[] me, String teamId, String caption, int photos) {
        upload(h, me, "/team/media/add", "image", photos, "teamId", teamId, "caption", caption);
    }

    /** The fields and that many small photos (each a part named field) posted as the app uploads files (a multipart form): the server's answer. */
    static JsonObject upload(Host h, String[] me, String path, String field, int photos, String... kv) {
        try {
            String b = "----photos";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < kv.length; i += 2) {
                body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 1; i <= photos; i++) {
                body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"p" + i
                    + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, body);
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL(h.url + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            c.setRequestProperty("token", me[0]);
            c.setRequestProperty("session", me[1]);
            c.getOutputStream().write(body.toByteArray());
            assertEquals(200, c.getResponseCode());
            return com.google.gson.JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A post of two photos, opened from the feed by its caption. */
    Activity openPost(String caption) {
        postPhotos(h, me, teamId, caption, 2);
        Activity home = Navigation.home(h, 3);
        Host.tap(Navigation.shown(h, home, caption));
        Activity a = Navigation.next(h);
        assertEquals(PostDetailActivity.class, a.getClass());
        return a;
    }

    /** Job 99: a post opened from the feed shows its caption and who posted it. */
    @Test
    public void showPost() {
        Activity a = openPost("Champions again!");
        List<String> seen = Host.texts(a.getWindow().getDecorView());
        assertTrue(seen.toString(), seen.contains("Champions again!") && seen.contains("Carla Coach (You)"));
    }

    /** Job 99: a photo's caption edited from the feed's long-press "Edit" is stored and shown in the feed. */
    @Test
    public void editPhotoCaption() {
        postPhotos(h, me, teamId, "Sunset", 1);
        Activity home = Navigation.home(h, 3);
        Host.longPress(postRow(home, "Sunset").findViewById(R.id.TextView_posted_on)); // a finger held on the post
        Navigation.tap(h, home, h.app.getString(R.string.edit));
        Activity a = Navigation.next(h);
        assertEquals(h.app.getString(R.string.update_media), Host.title(a));
        ((EditText) a.findViewById(R.id.EditText_image_caption)).setText("Sunset over the pitch");
        Host.tap(a.findViewById(R.id.Button_post_photo));
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.post_updated_successfully))));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sunset over the pitch", storedPost().get("caption").getAsString());
        Navigation.shown(h, Navigation.home(h, 3), "Sunset over the pitch");
    }

    /** Job 99: one photo of a two-photo post, edited from its row in the post: its caption is stored on that photo and no post is added. */
    @Test
    public void editOnePhotoOfAPost() {
        Activity a = openPost("Match day");
        firstPhotoOption(a, R.string.edit);
        Activity edit = Navigation.next(h);
        ((EditText) edit.findViewById(R.id.EditText_image_caption)).setText("Kick-off");
        Host.tap(edit.findViewById(R.id.Button_post_photo));
        assertTrue(Host.texts(edit).toString(), h.await(() -> Host.texts(edit).contains(h.app.getString(R.string.media_event_updated_successfully))));
        assertEquals(1, get("/team/post", "teamId", teamId).getAsJsonArray("posts").size());
        assertEquals("Kick-off", storedPost().getAsJsonArray("resources").get(0).getAsJsonObject().get("caption").getAsString());
    }

    /** An option of the first photo's row in an opened post (a finger held on its caption), picked. */
    void firstPhotoOption(Activity a, int option) {
        Host.longPress(((ViewGroup) a.findViewById(R.id.CustomRecyclerView)).getChildAt(1).findViewById(R.id.TextView_view_media_caption));
        Navigation.tap(h, a, h.app.getString(option));
    }

    /** Job 99: one photo of a two-photo post, deleted from its row in the post: the post stays and shows the other photo alone; its last photo deleted, the post is not found and the screen closes. */
    @Test
    public void deleteOnePhotoOfAPost() {
        Activity a = openPost("Match day");
        firstPhotoOption(a, R.string.delete);
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = a.findViewById(R.id.CustomRecyclerView);
        assertTrue(h.await(() -> list.getAdapter().getItemCount() == 2)); // the post's row and its one photo left
        assertEquals(1, storedPost().getAsJsonArray("resources").size());
        firstPhotoOption(a, R.string.delete); // the last photo: the post goes with it
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        Navigation.shown(h, a, h.app.getString(R.string.post_detail_not_found));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Job 99: the poster deletes the post from its options; the server drops it and the screen closes. */
    @Test
    public void deletePost() {
        Activity a = openPost("Blurry photo");
        Host.tap(a.findViewById(R.id.ImageView_more_option));
        Navigation.tap(h, a, h.app.getString(R.string.delete));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(a::isFinishing));
        assertTrue(get("/team/post", "teamId", teamId).toString(), get("/team/post", "teamId", teamId).getAsJsonArray("posts").size() == 0);
    }

    /** The post opened by openPost, read back from the server. */
    JsonObject storedPost() {
        return get("/team/post", "teamId", teamId).getAsJsonArray("posts").get(0).getAsJsonObject();
    }

    /**
     * Jobs 100 and 102: a like is sent and counted on the post, the count opens who liked it; another member sees it
     * counted and listed but not as their own like, and their own like comes and goes with a tap.
     */
    @Test
    public void likeAndUnlikePost() {
        Activity a = openPost("Goal of the season");
        Host.tap(a.findViewById(R.id.TextView_likes));
        assertTrue(h.await(() -> storedPost().get("liked") != null && storedPost().get("liked").getAsBoolean()));
        TextView total = a.findViewById(R.id.TextView_total_likes);
        assertTrue(h.await(() -> total.isShown() && total.getText().toString().startsWith("1 ")));
        Host.tap(total);
        Activity who = Navigation.next(h);
        assertEquals(LikedAbusedMemberActivity.class, who.getClass());
        assertTrue(h.await(() -> rows(who.findViewById(R.id.RecyclerView_list)).toString().contains("Carla Coach")));
        String[] sam = h.account("sam@example.com", "pass1234", "Sam", "Striker");
        h.post("/team/join", sam, "teamId", teamId, "type", "1");
        Host.storeLogin(sam, "sam@example.com"); // Sam's phone
        Host.tap(Navigation.shown(h, Navigation.home(h, 3), "Goal of the season"));
        Activity b = Navigation.next(h);
        TextView count = b.findViewById(R.id.TextView_total_likes);
        int mine = b.getColor(R.color.primary_color), others = b.getColor(R.color.secondary_text);
        assertTrue(h.await(() -> count.isShown() && count.getText().toString().startsWith("1 ") && count.getCurrentTextColor() == others));
        Host.tap(b.findViewById(R.id.TextView_likes));
        assertTrue(h.await(() -> count.getText().toString().startsWith("2 ") && count.getCurrentTextColor() == mine));
        Host.tap(count);
        Activity both = Navigation.next(h);
        assertTrue(h.await(() -> rows(both.findViewById(R.id.RecyclerView_list)).toString().matches(".*Carla Coach.*Sam Striker.*|.*Sam Striker.*Carla Coach.*")));
        Navigation.back(h); // back to the post
        Host.tap(b.findViewById(R.id.TextView_likes));
        assertTrue(h.await(() -> count.getText().toString().startsWith("1 ") && count.getCurrentTextColor() == others));
        assertTrue(storedPost().get("liked").getAsBoolean()); // Carla's like stays hers
    }

    /** Jobs 100 and 102: reporting a post asks first, then marks it; its report icon lists who reported it. */
    @Test
    public void reportPost() {
        Activity a = openPost("Rude caption");
        Host.tap(a.findViewById(R.id.ImageView_more_option));
        Navigation.tap(h, a, h.app.getString(R.string.mark_abused));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(() -> storedPost().has("abuse") && storedPost().get("abuse").getAsBoolean()));
        View flag = a.findViewById(R.id.ImageView_report_abuse);
        assertTrue(h.await(flag::isShown));
        Host.tap(flag);
        Activity who = Navigation.next(h);
        assertEquals(LikedAbusedMemberActivity.class, who.getClass());
        assertTrue(h.await(() -> rows(who.findViewById(R.id.RecyclerView_list)).toString().contains("Carla Coach")));
    }

    /** Job 98: a wall message needs text or an image; typed text is posted to the team and the screen closes with OK. */
    @Test
    public void postWallMessage() {
        // nothing in the app opens the wall screen (the team picker always opens the post screen): started as the picker would
        Activity a = h.start(new Intent(h.app, SendWallMessageActivity.class)
            .putExtra("SendWallMessageActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId)
            .putExtra("SendWallMessageActivity#BOOELAN_EXTRA_IS_POST_IN_WALL", true));
        Host.tapBar(a, R.id.menu_send_message);
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.message_missing_text))));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EmojiconEditText_message)).setText("Bring water bottles on Saturday.");
        Host.tapBar(a, R.id.menu_send_message);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.message_sent_successfully))));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Job 98: a photo attached to a wall message stays attached when the phone is turned. */
    @Test
    public void wallMessagePhotoStaysWhenTurned() throws Exception {
        h.server.setPlanPaid(teamId); // photos are a feature of the team's paid plan
        shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Navigation.home(h, 3); // Home reads the team's plan
        Activity a = h.start(new Intent(h.app, SendWallMessageActivity.class)
            .putExtra("SendWallMessageActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId)
            .putExtra("SendWallMessageActivity#BOOELAN_EXTRA_IS_POST_IN_WALL", true));
        org.robolectric.android.controller.ActivityController<?> wall = h.screens.get(h.screens.size() - 1);
        Host.tap(a.findViewById(R.id.Button_attachment));
        Intent gallery = shadowOf(h.app).getNextStartedActivity(); // the system's picker
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo("goal.jpg")));
        wall.pause().resume(); // back from the gallery
        String attached = h.app.getString(R.string.update_image);
        assertEquals(attached, ((TextView) a.findViewById(R.id.Button_attachment)).getText().toString());
        Activity turned = wall.recreate().get();
        assertEquals(attached, ((TextView) turned.findViewById(R.id.Button_attachment)).getText().toString());
        assertTrue(turned.findViewById(R.id.FrameLayout_attached_img_container).isShown());
    }

    /** The terms the user agrees to on a first post, then the team picker that follows. */
    Activity agreeToTermsThenPick() {
        Activity terms = Navigation.next(h);
        assertEquals(CustomWebViewActivity.class, terms.getClass());
        Host.tap(terms.findViewById(R.id.Button_I_agree));
        Navigation.back(h);
        Activity pick = Navigation.next(h);
        assertEquals(TeamSelectionToViewMatchActivity.class, pick.getClass());
        return pick;
    }

    /** Job 97: "say something" on the wall asks which of the user's teams to post to; a post needs a caption, then it is on that team's wall. */
    @Test
    public void postTextToWall() {
        h.post("/team/create", me, "name", "Wasps", "sport", "Soccer", "userType", "3");
        Activity home = Navigation.home(h, 3);
        Navigation.tap(h, home, h.app.getString(R.string.say_something));
        Activity pick = agreeToTermsThenPick();
        View team = Navigation.shown(h, pick, "Hornets");
        while (team.getId() != R.id.RelativeLayout_team_name) team = (View) team.getParent();
        Host.tap(team);
        Activity a = Navigation.next(h);
        assertEquals(PostSocialMediaActivity.class, a.getClass());
        assertEquals(h.app.getString(R.string.add_post), Host.title(a));
        Host.tap(a.findViewById(R.id.Button_post_photo));
        String missing = h.app.getString(R.string.please_enter) + " " + h.app.getString(R.string.post_caption);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(missing)));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        ((EditText) a.findViewById(R.id.EditText_post_title)).setText("Season kicks off Saturday!");
        Host.tap(a.findViewById(R.id.Button_post_photo));
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.media_posted_successfully))));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.texts(a).toString() + ShadowDialog.getLatestDialog(), h.await(a::isFinishing));
        assertEquals("Season kicks off Saturday!", storedPost().get("caption").getAsString());
    }

    /** Job 97: a photo picked from the gallery gets its caption in the preview, then is uploaded to the team's wall. */
    @Test
    public void postPhotoToWall() throws Exception {
        h.server.setPlanPaid(teamId); // photos are a feature of the team's paid plan
        shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // a phone with its storage mounted
        Activity home = Navigation.home(h, 3);
        Host.tap(home.findViewById(R.id.ImageView_post_image));
        agreeToTermsThenPick(); // the user's one team is picked for them
        Activity a = Navigation.next(h);
        assertEquals(PostSocialMediaActivity.class, a.getClass());
        org.robolectric.android.controller.ActivityController<?> post = h.screens.get(h.screens.size() - 1);
        Host.tap(((ViewGroup) a.findViewById(R.id.LinearLayout_image_container)).getChildAt(0));
        Intent gallery = shadowOf(h.app).getNextStartedActivity(); // the system's picker
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(h.app.getCacheDir(), "goal.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        post.pause().resume(); // back from the gallery
        Activity preview = Navigation.next(h);
        assertEquals(Host.texts(a).toString(), PreviewActivity.class, preview == null ? null : preview.getClass());
        ((EditText) preview.findViewById(R.id.EditText_preview)).setText("Winning goal");
        Host.tapBar(preview, R.id.menu_done);
        assertTrue(preview.isFinishing());
        Navigation.back(h);
        Host.tap(a.findViewById(R.id.Button_post_photo));
        Activity upload = h.next();
        assertEquals(SendMultipleMessageActivity.class, upload.getClass());
        assertTrue(h.await(() -> get("/team/post", "teamId", teamId).getAsJsonArray("posts").size() == 1));
        JsonObject stored = storedPost();
        assertEquals(stored.toString(), "Winning goal", stored.get("caption").getAsString());
        assertEquals(stored.toString(), 1, stored.getAsJsonArray("resources").size());
    }

    /** Job 96: the feed's filter keeps the text posts ("Posts") of the team ticked in its list; a finger on a row's box ticks the row. */
    @Test
    public void filterWallByPostsOfATeam() {
        String wasps = h.post("/team/create", me, "name", "Wasps", "sport", "Soccer", "userType", "3").get("teamId").getAsString();
        h.post("/team/media/add", me, "teamId", teamId, "caption", "Practice moved to 6pm");
        h.post("/team/media/add", me, "teamId", wasps, "caption", "Wasps bake sale");
        postPhotos(h, me, teamId, "Team photo", 1);
        Activity home = Navigation.home(h, 3);
        Navigation.shown(h, home, "Team photo");
        Host.tapBar(home, R.id.menu_done);
        Activity f = Navigation.next(h);
        assertEquals(PostFilterActivity.class, f.getClass());
        Host.tap(f.findViewById(R.id.RadioButton_posts));
        Host.tap(f.findViewById(R.id.TextView_team_names));
        View row = Navigation.shown(h, f, "Hornets");
        while (row.getId() != R.id.RelativeLayout_admin_team_name) row = (View) row.getParent();
        CheckBox box = row.findViewById(R.id.CheckBox_select_admin_team);
        Host.tap(box);
        assertTrue(box.isChecked());
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hornets", ((TextView) f.findViewById(R.id.TextView_team_names)).getText().toString());
        Host.tap(f.findViewById(R.id.TextView_apply_filter));
        Navigation.back(h);
        Navigation.shown(h, home, "Practice moved to 6pm");
        List<String> seen = Host.texts(home);
        assertTrue(seen.toString(), !seen.contains("Team photo") && !seen.contains("Wasps bake sale"));
    }

    /** Job 96: a team ticked before a search hides it stays in the filter with the one ticked after. */
    @Test
    public void filterKeepsATeamTickedBeforeTheSearch() {
        h.post("/team/create", me, "name", "Wasps", "sport", "Soccer", "userType", "3");
        h.post("/team/media/add", me, "teamId", teamId, "caption", "Practice moved to 6pm");
        Activity home = Navigation.home(h, 3);
        Navigation.shown(h, home, "Practice moved to 6pm");
        Host.tapBar(home, R.id.menu_done);
        Activity f = Navigation.next(h);
        assertEquals(PostFilterActivity.class, f.getClass());
        Host.tap(f.findViewById(R.id.TextView_team_names));
        for (String team : new String[] {"Hornets", "Wasps"}) {
            View row = Navigation.shown(h, f, team);
            while (row.getId() != R.id.RelativeLayout_admin_team_name) row = (View) row.getParent();
            Host.tap(row.findViewById(R.id.CheckBox_select_admin_team));
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_search)).setText("Wasps"); // Hornets drops out of sight
            h.await(() -> true);
        }
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        String teams = ((TextView) f.findViewById(R.id.TextView_team_names)).getText().toString();
        assertTrue(teams, teams.contains("Hornets") && teams.contains("Wasps"));
    }

    /** Job 108: two photos picked from the gallery and the post's text are uploaded as one post, its text kept. */
    @Test
    public void postTwoPhotosWithText() throws Exception {
        h.server.setPlanPaid(teamId); // photos are a feature of the team's paid plan
        shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Host.tap(Navigation.home(h, 3).findViewById(R.id.ImageView_post_image));
        agreeToTermsThenPick();
        Activity a = Navigation.next(h);
        org.robolectric.android.controller.ActivityController<?> post = h.screens.get(h.screens.size() - 1);
        Host.tap(a.findViewById(R.id.Button_post_photo)); // no photo yet
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.please_select_event_photo))));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        Host.tap(((ViewGroup) a.findViewById(R.id.LinearLayout_image_container)).getChildAt(0));
        Intent gallery = shadowOf(h.app).getNextStartedActivity();
        android.content.ClipData two = android.content.ClipData.newRawUri("photos", photo("warmup.jpg"));
        two.addItem(new android.content.ClipData.Item(photo("trophy.jpg")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, picked);
        post.pause().resume(); // back from the gallery
        Activity preview = Navigation.next(h);
        assertEquals(PreviewActivity.class, preview.getClass());
        Host.tapBar(preview, R.id.menu_done);
        Navigation.back(h);
        ((EditText) a.findViewById(R.id.EditText_post_title)).setText("Tournament weekend");
        Host.tap(a.findViewById(R.id.Button_post_photo));
        Activity upload = h.next();
        assertEquals(SendMultipleMessageActivity.class, upload.getClass());
        assertTrue(h.await(() -> String.join(" ", Host.texts(upload)).contains(h.app.getString(R.string.uploading_completed))));
        Navigation.press(h, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, storedPost().getAsJsonArray("resources").size()); // one post of both photos
        Navigation.shown(h, Navigation.home(h, 3), "Tournament weekend");
    }
}
