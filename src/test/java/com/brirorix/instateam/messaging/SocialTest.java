package com.brirorix.instateam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CommentActivity;
import com.brirorix.instateam.ui.phone.LikedAbusedMemberActivity;
import com.brirorix.instateam.ui.phone.PostDetailActivity;
import com.brirorix.instateam.ui.phone.SendWallMessageActivity;
import com.brirorix.instateam.ui.phone.PostSocialMediaActivity;
import com.brirorix.instateam.ui.phone.PreviewActivity;
import com.brirorix.instateam.ui.phone.SendMultipleMessageActivity;
import com.brirorix.instateam.ui.phone.TeamSelectionToViewMatchActivity;
import com.brirorix.instateam.model.SocialMediaType;
import static org.robolectric.Shadows.shadowOf;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 96-102 (wall, posts and social), as the user does them. */
public class SocialTest extends Signed {

    /** Job 101: a comment typed on a post is sent and then listed under it; an empty one is refused. */
    @Test
    public void commentOnPost() {
        Intent i = new Intent(h.app, CommentActivity.class)
            .putExtra("CommentActivity#STRING_EXTRA_ENTITY_ID", "p77")
            .putExtra("CommentActivity#ENTITY_TYPE", "post");
        Activity a = h.start(i);
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("");
        a.findViewById(R.id.ImageView_send).performClick();
        assertEquals(h.app.getString(R.string.message_missing_text), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.messageTextEditText)).setText("Great game!");
        a.findViewById(R.id.ImageView_send).performClick();
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).toString().contains("Great game!")));
        JsonObject stored = get("/team/post/p77/comments");
        assertTrue(stored.toString(), stored.getAsJsonArray("comments").size() == 1 && stored.toString().contains("Great game!"));
    }

    /** A team post made on the server, opened as the feed opens it. */
    Activity openPost(String caption) {
        h.post("/team/media/add", me, "teamId", teamId, "caption", caption);
        String postId = get("/team/post", "teamId", teamId).getAsJsonArray("posts").get(0).getAsJsonObject()
            .get("id").getAsString();
        Activity a = h.start(new Intent(h.app, PostDetailActivity.class).putExtra("PostDetailActivity#POST_ID", postId));
        h.settle(a);
        return a;
    }

    /** Job 99: a post opened from the feed shows its caption and who posted it. */
    @Test
    public void showPost() {
        Activity a = openPost("Champions again!");
        List<String> seen = Host.texts(a.getWindow().getDecorView());
        assertTrue(seen.toString(), seen.contains("Champions again!") && seen.contains("Carla Coach (You)"));
    }

    /** Job 99: the poster deletes the post from its options; the server drops it and the screen closes. */
    @Test
    public void deletePost() {
        Activity a = openPost("Blurry photo");
        a.findViewById(R.id.ImageView_more_option).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        int at = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (h.app.getString(R.string.delete).equals(String.valueOf(items.getAdapter().getItem(i)))) at = i;
        }
        assertTrue(at >= 0);
        items.performItemClick(items.getChildAt(at), at, at);
        h.await(() -> ShadowDialog.getLatestDialog() != options);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(a::isFinishing));
        assertTrue(get("/team/post", "teamId", teamId).toString(), get("/team/post", "teamId", teamId).getAsJsonArray("posts").size() == 0);
    }

    /** The post opened by openPost, read back from the server. */
    JsonObject storedPost() {
        return get("/team/post", "teamId", teamId).getAsJsonArray("posts").get(0).getAsJsonObject();
    }

    /** Jobs 100 and 102: a like is sent and counted on the post, the count opens who liked it, a second tap unlikes. */
    @Test
    public void likeAndUnlikePost() {
        Activity a = openPost("Goal of the season");
        a.findViewById(R.id.TextView_likes).performClick();
        assertTrue(h.await(() -> storedPost().get("liked") != null && storedPost().get("liked").getAsBoolean()));
        TextView total = a.findViewById(R.id.TextView_total_likes);
        assertTrue(h.await(() -> total.isShown() && total.getText().toString().startsWith("1 ")));
        total.performClick();
        Activity who = h.next();
        assertEquals(LikedAbusedMemberActivity.class, who.getClass());
        h.settle(who);
        assertTrue(h.await(() -> rows(who.findViewById(R.id.RecyclerView_list)).toString().contains("Carla Coach")));
        who.finish(); // back to the post
        h.screens.stream().filter(c -> c.get() == a).findFirst().get().restart().resume();
        h.settle(a);
        a.findViewById(R.id.TextView_likes).performClick();
        assertTrue(h.await(() -> !storedPost().get("liked").getAsBoolean() && storedPost().get("likesCount").getAsInt() == 0));
    }

    /** Jobs 100 and 102: reporting a post asks first, then marks it; its report icon lists who reported it. */
    @Test
    public void reportPost() {
        Activity a = openPost("Rude caption");
        a.findViewById(R.id.ImageView_more_option).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        int at = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (h.app.getString(R.string.mark_abused).equals(String.valueOf(items.getAdapter().getItem(i)))) at = i;
        }
        assertTrue(at >= 0);
        items.performItemClick(items.getChildAt(at), at, at);
        h.await(() -> ShadowDialog.getLatestDialog() != options);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(() -> storedPost().has("abuse") && storedPost().get("abuse").getAsBoolean()));
        View flag = a.findViewById(R.id.ImageView_report_abuse);
        assertTrue(h.await(flag::isShown));
        flag.performClick();
        Activity who = h.next();
        assertEquals(LikedAbusedMemberActivity.class, who.getClass());
        h.settle(who);
        assertTrue(h.await(() -> rows(who.findViewById(R.id.RecyclerView_list)).toString().contains("Carla Coach")));
    }

    /** Job 98: a wall message needs text or an image; typed text is posted to the team and the screen closes with OK. */
    @Test
    public void postWallMessage() {
        Activity a = h.start(new Intent(h.app, SendWallMessageActivity.class)
            .putExtra("SendWallMessageActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId)
            .putExtra("SendWallMessageActivity#BOOELAN_EXTRA_IS_POST_IN_WALL", true));
        shadowOf(a).clickMenuItem(R.id.menu_send_message);
        assertTrue(h.await(() -> Host.texts(a).contains(h.app.getString(R.string.message_missing_text))));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.EmojiconEditText_message)).setText("Bring water bottles on Saturday.");
        shadowOf(a).clickMenuItem(R.id.menu_send_message);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.message_sent_successfully))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Job 97: "say something" on the wall opens the post screen for the user's one team; a post needs a caption, then it is on the team's wall. */
    @Test
    public void postTextToWall() {
        Activity pick = h.start(new Intent(h.app, TeamSelectionToViewMatchActivity.class)
            .putExtra("TeamSelectionToViewMatchActivity#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA", true)
            .putExtra("TeamSelectionToViewMatchActivity#MEDIA_TYPE", SocialMediaType.POST));
        Activity a = h.next();
        assertEquals(PostSocialMediaActivity.class, a.getClass());
        assertEquals(h.app.getString(R.string.add_post), Host.title(a));
        a.findViewById(R.id.Button_post_photo).performClick();
        String missing = h.app.getString(R.string.please_enter) + " " + h.app.getString(R.string.post_caption);
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(missing)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) a.findViewById(R.id.EditText_post_title)).setText("Season kicks off Saturday!");
        a.findViewById(R.id.Button_post_photo).performClick();
        assertTrue(Host.texts(a).toString(), h.await(() -> Host.texts(a).contains(h.app.getString(R.string.media_posted_successfully))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.texts(a).toString() + ShadowDialog.getLatestDialog(), h.await(a::isFinishing));
        assertEquals("Season kicks off Saturday!", storedPost().get("caption").getAsString());
    }

    /** Job 97: a photo picked from the gallery gets its caption in the preview, then is uploaded to the team's wall. */
    @Test
    public void postPhotoToWall() throws Exception {
        shadowOf(h.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // a phone with its storage mounted
        Activity a = h.start(new Intent(h.app, PostSocialMediaActivity.class) // as the team picker opens it
            .putExtra("PostSocialMediaActivity#TEAM_ID", teamId)
            .putExtra("PostSocialMediaActivity#TEAM_NAME", "Hornets")
            .putExtra("PostSocialMediaActivity#MEDIA_TYPE", SocialMediaType.PHOTO));
        org.robolectric.android.controller.ActivityController<?> post = h.screens.get(h.screens.size() - 1);
        ((android.view.ViewGroup) a.findViewById(R.id.LinearLayout_image_container)).getChildAt(0).performClick();
        Intent gallery = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        java.io.File photo = new java.io.File(h.app.getCacheDir(), "goal.jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        post.pause().resume(); // back from the gallery
        Activity preview = h.next();
        assertEquals(Host.texts(a).toString(), PreviewActivity.class, preview == null ? null : preview.getClass());
        ((EditText) preview.findViewById(R.id.EditText_preview)).setText("Winning goal");
        shadowOf(preview).clickMenuItem(R.id.menu_done);
        assertTrue(preview.isFinishing());
        shadowOf(a).receiveResult(new Intent(a, PreviewActivity.class), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        post.start().resume();
        a.findViewById(R.id.Button_post_photo).performClick();
        Activity upload = h.next();
        assertEquals(SendMultipleMessageActivity.class, upload.getClass());
        assertTrue(h.await(() -> get("/team/post", "teamId", teamId).getAsJsonArray("posts").size() == 1));
        JsonObject stored = storedPost();
        assertEquals(stored.toString(), "Winning goal", stored.get("caption").getAsString());
        assertEquals(stored.toString(), 1, stored.getAsJsonArray("resources").size());
    }
}
