package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.ManageTrackItemActivity;
import com.brirorix.instateam.ui.phone.TeamTrackingItemListActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 145-146: a coach adds a track item to the team; the team's track item list shows it. */
public class TrackItemTest extends CoachWithTeam {
    @Test
    public void addTrackItemThenListIt() {
        Intent i = new Intent(host.app, ManageTrackItemActivity.class);
        i.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        i.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_NAME", "Hawks");
        i.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_PRIVILEGE", String.valueOf(0x7fffffff)); // a String, as the list sends it
        Activity add = host.start(i);
        host.settle(add);
        add.findViewById(R.id.TextView_category).performClick();
        Activity cat = host.next(); // the category list
        ((EditText) cat.findViewById(R.id.EditText_category_name)).setText("Forms");
        cat.findViewById(R.id.Button_create_new_category).performClick();
        assertTrue(cat.isFinishing());
        DuesTest.back(host, cat, add);
        shadowOf(add).clickMenuItem(R.id.menu_ok); // no name yet
        String need = add.getString(R.string.please_enter) + " " + add.getString(R.string.item_name);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(need)));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) add.findViewById(R.id.EditText_item_name)).setText("Medical form");
        shadowOf(add).clickMenuItem(R.id.menu_ok);
        String more = add.getString(R.string.track_item_added_want_to_add_more);
        assertTrue(Host.texts(add).toString(), host.await(() -> Host.texts(add).contains(more)));
        DuesTest.tap(add.getString(R.string.no)); // no other item
        assertTrue(add.isFinishing());

        Intent l = new Intent(host.app, TeamTrackingItemListActivity.class);
        l.putExtra("TeamTrackingItemListActivity#TEAM_ID", teamId);
        l.putExtra("TeamTrackingItemListActivity#TEAM_NAME", "Hawks");
        l.putExtra("TeamTrackingItemListActivity#TEAM_PRIVILEGE", String.valueOf(0x7fffffff));
        Activity list = host.start(l);
        host.settle(list);
        assertTrue(Host.texts(list).toString(), DuesTest.shows(host, list, "Medical form"));
    }
}
