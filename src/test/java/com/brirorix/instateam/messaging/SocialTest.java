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
import com.brirorix.instateam.ui.phone.PostDetailActivity;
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
}
