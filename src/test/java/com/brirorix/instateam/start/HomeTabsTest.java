/*
 * Gives a new account a team, a schedule item, a message and a media item on the server. It stores
 * that login on the device so the launch opens Home, then taps each of the five tabs. For every
 * tab it checks the bar's title, the expected texts on its page and that no progress bar shows.
 * The screen qualifier fixes a phone-sized window for the layout.
 */
package com.brirorix.instateam.start;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.HomeActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Each Home tab, tapped, opens with what the server holds for the signed-in user. */
@Config(qualifiers = "w411dp-h891dp")
public class HomeTabsTest extends Phone {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    /** A tap on tab i; the bar shows its title and its page the wanted texts. */
    private void see(HomeActivity home, int i, String... want) {
        // Taps the tab's own view, so the touch goes through the TabLayout as a finger's would.
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(i).view);
        host.settle(home);
        // Titles come from the resource array by position; startsWith allows extra text after the
        // title.
        String tab = home.getResources().getStringArray(R.array.tab_titles)[i];
        assertTrue(Host.title(home) + " on tab " + i, Host.title(home).startsWith(tab));
        // Texts of the tab's fragment view, scrolled-off rows included, so long lists still match.
        List<String> shown = Host.texts(home.getFragment(i).getView());
        for (String w : want) assertTrue(w + " in tab " + i + ": " + shown, shown.stream().anyMatch(t -> t.contains(w)));
        // Any progress bar still shown means the tab has not finished loading.
        assertTrue("spinner on tab " + i, Host.find(home.getFragment(i).getView(), ProgressBar.class).stream().noneMatch(View::isShown));
    }

    @Test
    public void tabsShowTheServersData() {
        String[] me = host.account("dee@example.com", "pw123456", "Dee", "Ray");
        JsonObject team = host.post("/team/create", me, "name", "Harbor Hawks", "userType", "3", "sport", "Soccer");
        String teamId = team.get("teamId").getAsString();
        host.post("/team/schedule/create", me, "teamId", teamId, "type", "1", "date", "2030-05-04",
            "startTime", "600");
        host.post("/message/post", me, "teamId", teamId, "message", "Bring water bottles", "heading", "Kit list");
        host.post("/team/media/add", me, "teamId", teamId, "caption", "Cup final photo");
        // Stores the login as sign-in would, so the launch skips the intro and login screens.
        Host.storeLogin(me, "dee@example.com");
        host.launch();
        HomeActivity home = (HomeActivity) host.next();
        host.settle(home);
        see(home, 0, "Harbor Hawks", "(Soccer)");
        see(home, 1, "Harbor Hawks", "May 04, 2030", "10:00 AM");
        see(home, 2, "Kit list", "Dee Ray");
        // "(You)" marks the signed-in user as the poster.
        see(home, 3, "Cup final photo", "Dee Ray (You)");
        see(home, 4, "Dee Ray");
    }
}
