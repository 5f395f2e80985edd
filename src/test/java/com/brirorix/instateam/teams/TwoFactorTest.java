/*
 * Walks a coach through setting a two-factor PIN on the settings screen, then either turning it
 * back off or using it to protect a team from the edit team screen. Both tests start from
 * pinSet(), which signs in, opens the setting from the More tab and enters a matching PIN and
 * confirmation. In each test a wrong PIN brings the incorrect-PIN message and changes nothing,
 * while the right one is accepted. back() carries a finished screen's result to the screen beneath
 * it and resumes that screen, which the protect test needs to see the checkbox change and to
 * reopen the team from Home.
 */
package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.EditTeamDetailsActivity;
import com.brirorix.instateam.ui.phone.TwoFactorAuthActivity;
import com.brirorix.instateam.ui.phone.TwoFactorAuthSettingActivity;
import com.google.android.material.tabs.TabLayout;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A coach sets a two-factor PIN, then turns it off or protects the team with it: a wrong PIN is refused, the right one taken. */
@Config(qualifiers = "w480dp-h3000dp")
public class TwoFactorTest extends Phone {
    /**
     * A new instance is made for each test and stopped after it.
     */
    private final Host h = new Host();

    @After
    public void stop() {
        h.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * ShadowAlertDialog keeps only the most recently shown AlertDialog, so callers must act on a
     * dialog right after it appears, before another replaces it.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen from finished: the one below it gets its result and comes back. */
    private void back(Activity from, Activity to) {
        // Waits for the departing screen to finish, then removes the top entry of h.screens and
        // takes it through pause, stop and destroy; the screen left on top is the one resumed, so
        // callers must pass as to the screen directly below from.
        assertTrue(h.await(from::isFinishing));
        h.screens.remove(h.screens.size() - 1).pause().stop().destroy();
        // Consumes the for-result launch recorded on the lower screen; when there is one, the
        // finished screen's result code and intent are delivered before the restart and resume,
        // matching the platform's order, while a plain startActivity leaves it null and no result
        // is sent.
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        if (started != null) shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        h.screens.get(h.screens.size() - 1).restart().resume();
        // Idling the main looper runs any work posted during the result and resume before the
        // screen is settled and checked.
        shadowOf(Looper.getMainLooper()).idle();
        h.settle(to);
    }

    /** Teams tab: the team row's options, then "Edit team details". */
    private Activity editTeam(Activity home) {
        // Tab 0 is the team list; only rows already laid out are children, which the tall screen
        // in the class's Config helps keep true. If no child shows the team name, row stays null;
        // if several do, the last match wins.
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).view);
        h.settle(home);
        RecyclerView list = home.findViewById(R.id.RecyclerView_team_list);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains("Otters")) row = list.getChildAt(i).findViewById(R.id.root_view_row_search_team);
        }
        Host.longPress(row);
        // The entry is found by comparing each item to the resource string, so it only matches
        // when the list items are plain strings equal to that text.
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (home.getString(R.string.edit_team_details).equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        }
        Activity edit = h.next();
        assertEquals(EditTeamDetailsActivity.class, edit.getClass());
        h.settle(edit);
        return edit;
    }

    /** Home, signed in as a coach of one team; More tab, two-factor setting: the PIN 2468 set. */
    private Activity[] pinSet() {
        // The account and team are made through the server and the login stored before launch, so
        // Home opens signed in with the team already present.
        String[] me = h.account("cora@example.com", "pass1234", "Cora", "Coach");
        h.post("/team/create", me, "name", "Otters", "sport", "Soccer", "userType", "3");
        Host.storeLogin(me, "cora@example.com");
        h.launch();
        Activity home = h.next();
        h.settle(home);
        // Tab 4 holds the two-factor setting entry.
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).view);
        h.settle(home);
        Host.tap(home.findViewById(R.id.TextView_action_two_factor_auth_setting));
        Activity setting = h.next();
        assertEquals(TwoFactorAuthSettingActivity.class, setting.getClass());
        // PIN and confirmation are typed identically; the await then waits for the on text. Both
        // screens are returned: the setting for turning the PIN off, Home for reaching the team.
        type(setting, R.id.EditText_pin, "2468");
        type(setting, R.id.EditText_confirm_pin, "2468");
        Host.tap(setting.findViewById(R.id.Button_submit));
        String on = setting.getString(R.string.two_factor_is_on);
        assertTrue(h.await(() -> Host.texts(setting).contains(on)));
        return new Activity[] {home, setting};
    }

    @Test
    public void turningThePinOffTakesTheRightPin() {
        Activity setting = pinSet()[1];
        // With the PIN on, the same field and submit button turn it off; a wrong PIN must bring
        // the incorrect message and leave the on text after the dialog closes.
        type(setting, R.id.EditText_pin, "1357");
        Host.tap(setting.findViewById(R.id.Button_submit));
        assertTrue(h.await(() -> Host.texts(setting).contains("The two-factor PIN is incorrect.")));
        Host.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.texts(setting).contains(setting.getString(R.string.two_factor_is_on)));
        type(setting, R.id.EditText_pin, "2468");
        Host.tap(setting.findViewById(R.id.Button_submit));
        String off = setting.getString(R.string.two_factor_is_off);
        assertTrue(h.await(() -> Host.texts(setting).contains(off)));
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneProtectsTheTeam() {
        Activity[] at = pinSet();
        Activity home = at[0], setting = at[1];
        // The action bar's home button finishes the setting screen; back() then resumes Home so
        // its team list can be used.
        Host.tapBar(setting, android.R.id.home);
        back(setting, home);

        Activity edit = editTeam(home);
        CheckBox protect = edit.findViewById(R.id.CheckBox_two_factor_authentication);
        assertFalse(protect.isChecked());
        // Ticking the box first asks for confirmation, and only the positive answer opens the PIN
        // screen.
        Host.tap(protect);
        Host.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Activity pin = h.next();
        assertEquals(TwoFactorAuthActivity.class, pin.getClass());
        type(pin, R.id.EditText_pin, "1357");
        Host.tap(pin.findViewById(R.id.Button_submit));
        assertTrue(h.await(() -> Host.texts(pin).contains("The two-factor PIN is incorrect.")));
        Host.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // A refused PIN keeps the PIN screen open for another attempt.
        assertFalse(pin.isFinishing());

        type(pin, R.id.EditText_pin, "2468");
        Host.tap(pin.findViewById(R.id.Button_submit));
        // The right PIN finishes the PIN screen; once back() delivers its result to the edit
        // screen, the box reads checked.
        back(pin, edit);
        assertTrue(protect.isChecked());

        Host.tapBar(edit, android.R.id.home); // the team, opened again, reads protected from the server
        back(edit, home);
        assertTrue(((CheckBox) editTeam(home).findViewById(R.id.CheckBox_two_factor_authentication)).isChecked());
    }
}
