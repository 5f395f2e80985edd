package com.brirorix.instateam.messaging;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import android.app.Activity;
import com.brirorix.instateam.events.Nav;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.HomeActivity;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;

/** The area's tests start signed in as a coach who made one team; get reads the server back. */
public abstract class Signed extends Phone {
    Host h;
    String[] me;
    String teamId;

    @Before
    public void signIn() {
        h = new Host();
        me = h.account("coach@example.com", "pass1234", "Carla", "Coach");
        Host.storeLogin(me, "coach@example.com");
        teamId = h.post("/team/create", me, "name", "Hornets", "sport", "Soccer", "userType", "3")
            .get("teamId").getAsString();
    }

    @After
    public void stop() {
        h.stop();
    }

    /** An event of the team on 2030-05-01, made on the stand-in server; answers its id. */
    String createEvent(String name) {
        return h.post("/team/schedule/create", me, "teamId", teamId, "scheduleName", name, "type", "Practice", "date", "2030-05-01")
            .get("scheduleId").getAsString();
    }

    /** An account that joined the team. */
    String[] member(String email, String first, String last) {
        String[] m = h.account(email, "pass1234", first, last);
        h.post("/team/join", m, "teamId", teamId, "type", "1");
        return m;
    }

    /** Home, as the launcher opens it for the signed-in user. */
    HomeActivity home() {
        return Nav.home(h);
    }

    /** A team option of the team's row on Home's Teams tab (a long press on its name), and the screen it opens. */
    Activity teamOption(String team, int option) {
        HomeActivity home = home();
        Nav.tab(h, home, 0);
        Host.longPress(Nav.see(h, home, team));
        Nav.choose(h.app.getString(option));
        return h.next();
    }

    /** A row of a section (its tab's label) of Home's Inbox tab, tapped, and the screen it opens. */
    Activity inbox(int section, String row) {
        HomeActivity home = home();
        Nav.tab(h, home, 2);
        Nav.tap(h, home, h.app.getString(section));
        Nav.tap(h, home, row);
        return h.next();
    }

    /** A photo in the phone's gallery. */
    Uri photo(String name) throws IOException {
        File f = new File(h.app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    /** A GET to the stand-in server as the signed-in user. */
    JsonObject get(String path, String... kv) {
        return h.get(path, me, kv);
    }

    /** The texts of every row of a list, each row bound as the list binds it when scrolled to. */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; ad != null && i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = ad.createViewHolder(list, ad.getItemViewType(i));
            ad.bindViewHolder(vh, i);
            words(vh.itemView, out);
        }
        return out;
    }

    private static void words(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) words(((ViewGroup) v).getChildAt(i), out);
    }

    /** A message's options in a conversation (a long press on it), and the option picked. */
    void messageOption(Activity chat, String message, int option) {
        String item = h.app.getString(option);
        for (int i = 0; i < 3 && !Host.texts(chat).contains(item); i++) { // the 2 s reload can cancel a press under the finger: press again
            Host.longPress(Nav.see(h, chat, message));
        }
        Nav.choose(item);
    }
}
