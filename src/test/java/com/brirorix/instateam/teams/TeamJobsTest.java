/*
 * Drives team flows through real activities under Robolectric. Each test first seeds accounts,
 * teams, players and parents by posting to the server through h. It then taps through Home, a
 * team's roster and dialogs using the TeamsBase helpers. Last, it checks the team as the server
 * returns it through team(), read as the signed-in coach (me), or the intent a screen started.
 * AddressBook is a content provider registered under the contacts authority, so the contact picker
 * reads rows from an in-memory SQLite database; its static database exists only after a test has
 * created the provider.
 */
package com.brirorix.instateam.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.AddSanMarcosTeamsActivity;
import com.brirorix.instateam.ui.phone.ContactListActivity;
import com.brirorix.instateam.ui.phone.ParentInformationActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.UnLinkedPlayerListActivity;
import com.brirorix.instateam.util.AppFlavor;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 30, 37, 41, 45, 46: the school's teams, leaving a team, contacts, a parent's actions, linking a child. */
public class TeamJobsTest extends TeamsBase {

    /**
     * Posts the same team as makeTeam except that memberOnly is "false", which the parent tests
     * here create their team with; the create response's teamId and teamCode come back as {teamId,
     * teamCode}.
     */
    String[] teamWithParents(String[] s, String name) {
        JsonObject o = h.post("/team/create", s, "name", name, "sport", "Soccer", "userType", "3",
            "privete", "false", "autoAccept", "true", "memberOnly", "false", "lat", "1.5", "lon", "2.5");
        return new String[] {o.get("teamId").getAsString(), o.get("teamCode").getAsString()};
    }

    /**
     * Taps the positive button of the dialog showing now; if none shows, dialog() answers null and
     * the tap inside press fails.
     */
    void yes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    // ---- 30: the school's build lists its teams from the Teams tab's add button ----

    @Test
    public void sanMarcosAddButtonListsTheSchoolsTeamsAndOpensOneNotJoined() {
        // The second account owns one team, which the signed-in coach has not joined; the coach
        // owns the other, so the list has one joined and one unjoined row.
        String[] owner = h.account("owner@example.com", "pass1234", "Olga", "Owner");
        String[] varsity = makeTeam(owner, "Mustangs Varsity");
        makeTeam(me, "Mustangs JV");
        // AppFlavor.flavor is static, so the old value is kept here and put back in the finally
        // block; otherwise later tests in the same JVM would run with the changed flavor.
        String flavor = AppFlavor.flavor;
        AppFlavor.flavor = AppFlavor.SAN_MARCOS; // the build's flavor (system property instateam.flavor)
        try {
            // With the flavor switched, Home's add button opens the school's team list rather than
            // the create-or-search screen that TeamsTest reaches from the same button.
            Host.tap(home().findViewById(R.id.fab_add));
            Activity a = h.next();
            assertTrue(String.valueOf(a), a instanceof AddSanMarcosTeamsActivity);
            RecyclerView list = a.findViewById(R.id.grid_view_search_team);
            // Polls until the adapter holds exactly the two teams seeded above; settle then lets
            // the rows lay out before they are searched.
            assertTrue(h.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
            h.settle(a);
            View jv = scrollTo(a, list, "Mustangs JV");
            // The row of the team the coach made carries the "joined" label.
            assertTrue(texts(jv).contains(a.getString(R.string.joined)));
            // Tapping a joined team shows the already-member message and does not open the team.
            Host.tap(jv.findViewById(R.id.root_view_row_search_team));
            assertEquals(a.getString(R.string.you_already_team_member_msg), message(dialog()));
            press(DialogInterface.BUTTON_POSITIVE);
            // The unjoined team's row opens TeamDetailActivity, and the id it passes must be the
            // owner's team's id from the create response.
            Host.tap(scrollTo(a, list, "Mustangs Varsity").findViewById(R.id.root_view_row_search_team));
            Activity detail = h.next();
            assertTrue(String.valueOf(detail), detail instanceof TeamDetailActivity);
            assertEquals(varsity[0], detail.getIntent().getStringExtra(TeamDetailActivity.EXTRA_TEAM_ID));
        } finally {
            AppFlavor.flavor = flavor;
        }
    }

    // ---- 37: leave a team from one's own roster row ----

    @Test
    public void ownRosterRowLeavesTheTeamAfterYes() {
        String[] t = makeTeam(me, "Otters");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        // The second account joins by the team's code over the API; storeLogin then makes it the
        // phone's signed-in user, so Home and the roster open as that member, while team() still
        // reads as the coach.
        h.post("/team/join", bob, "code", t[1], "type", "1", "check", "true");
        Host.storeLogin(bob, "bob@example.com");
        Activity a = openTeam("Otters");
        // The member's own roster row offers leaving in its overflow menu.
        Host.tap(scrollTo(a, "Bob").findViewById(R.id.ImageView_list_overflow));
        choose(a, R.string.leave_team);
        assertEquals(a.getString(R.string.leave_team_msg), message(dialog()));
        yes();
        // Polls the server until the players array is empty, since the leave request completes
        // asynchronously after the confirmation.
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 0));
        assertEquals(1, team(t[0]).getAsJsonArray("coaches").size()); // the team stays, with its coach
        // After leaving, the team screen finishes itself.
        assertTrue(h.await(a::isFinishing));
    }

    // ---- 41: add members from the phone's contacts ----

    /** The phone's address book: Robolectric has no contacts provider; this one keeps its rows in SQLite. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so that add(), called from the test, writes to the same database the provider
         * created; it is null until onCreate runs, so add must come after buildContentProvider.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database; each provider the tests build starts with
            // empty tables.
            db = SQLiteDatabase.create(null);
            // Column names follow the platform's contact columns; in a data row, data1 holds the
            // email address or the phone number.
            db.execSQL("CREATE TABLE emails (_id TEXT, display_name TEXT, photo_uri TEXT, data1 TEXT, data4 TEXT)");
            db.execSQL("CREATE TABLE contacts (_id TEXT, display_name TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id TEXT, data1 TEXT)");
            return true;
        }

        static void add(String id, String name, String email, String phone) {
            // The photo column stays NULL, and the display name is written both as display_name
            // and into data4.
            db.execSQL("INSERT INTO emails VALUES (?, ?, NULL, ?, ?)", new Object[] {id, name, email, name}); // data4: the address's name
            db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[] {id, name});
            db.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[] {id, phone});
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
            String path = uri.getPath(); // data/emails, data/phones, contacts
            // Picks the table by the path's ending; any other URI, such as a lookup in the
            // contacts table, is answered from contacts.
            String table = path.endsWith("emails") ? "emails" : path.endsWith("phones") ? "phones" : "contacts";
            // Projection, selection, arguments and order go to SQLite as given, so every column
            // the app asks for must exist in these tables or SQLite throws.
            return db.query(table, cols, where, args, null, null, order);
        }

        /**
         * The provider answers queries only: no MIME type, no inserted URI, and zero rows changed
         * by delete or update.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookContactIsAddedAsAPlayer() {
        // Registers the provider under the contacts authority and runs onCreate, which creates db;
        // the add calls below depend on that order.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        AddressBook.add("7", "Ann Lee", "ann@example.com", "555-0107");
        AddressBook.add("8", "Ben Ray", "ben@example.com", "555-0108");
        AddressBook.add("9", "cy@example.com", "cy@example.com", "555-0109"); // named by the address only
        // Granting READ_CONTACTS up front lets the contact list load without a permission prompt.
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        String[] t = makeTeam(me, "Otters");
        com.brirorix.instateam.log.PreferenceStore.setAddMembersHintShown(true);
        Activity team = openTeam("Otters");
        Host.tapBar(team, R.id.menu_add_team_member);
        choose(team, R.string.add_member_from_address_book);
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof ContactListActivity);
        RecyclerView rows = a.findViewById(R.id.RecyclerView_contact_list);
        View ann = scrollTo(a, rows, "Ann Lee");
        // Three contacts are stored, yet the list holds two rows.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(texts(ann).contains("ann@example.com"));
        Host.tap(ann);
        Host.tapBar(a, R.id.menu_done);
        assertEquals(a.getString(R.string.add_member_from_contact_msg), message(dialog()));
        yes();
        // The contact with id 7 is saved as a player: its display name "Ann Lee" becomes first
        // name "Ann" and last name "Lee", and its phone "555-0107" comes from the phones row with
        // the same contact_id.
        assertTrue(h.await(() -> team(t[0]).getAsJsonArray("players").size() == 1));
        JsonObject p = team(t[0]).getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Ann", p.get("firstName").getAsString());
        assertEquals("Lee", p.get("lastName").getAsString());
        assertEquals("ann@example.com", p.get("email").getAsString());
        assertEquals("555-0107", p.get("phone").getAsString());
        assertTrue(h.await(a::isFinishing));
    }

    // ---- 45: a parent's information: call, save as contact, message ----

    /** From Home: the team's screen, a long press on the player's row, "view parent info". */
    Activity parentInfo(String player) {
        // The long press opens the row's options, and "view parent info" starts
        // ParentInformationActivity for that player.
        Activity a = openTeam("Otters");
        Host.longPress(scrollTo(a, player));
        choose(a, R.string.view_parent_info);
        Activity p = h.next();
        assertTrue(String.valueOf(p), p instanceof ParentInformationActivity);
        return p;
    }

    @Test
    public void parentInfoCallsSavesAndMessagesTheParent() {
        String[] t = teamWithParents(me, "Otters");
        String id = addPlayer(t[0], "Pia");
        h.post("/team/parent/add", me, "teamId", t[0], "playerId", id, "parentFirstName", "Paula",
            "parentLastName", "Parent", "parentEmail", "paula@example.com", "parentPhone", "555-0101");
        // The call permission and the telephony feature let "call" start ACTION_CALL directly, so
        // the started intent can be read back.
        shadowOf(h.app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity p = parentInfo("Pia");
        RecyclerView list = p.findViewById(R.id.RecyclerView_parent_list);

        Host.tap(scrollTo(p, list, "Paula").findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.call_member);
        // getNextStartedActivity takes the next recorded intent off the queue, so the call, the
        // contact insert and the message are checked in the order they were started.
        Intent call = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());

        // rowWith is enough here because the list is already scrolled to the parent's row.
        Host.tap(rowWith(list, "Paula").findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.add_to_contact);
        Intent save = shadowOf(h.app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("555-0101", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The parent's email is handed to the contacts app as its secondary email.
        assertEquals("paula@example.com", save.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL));

        Host.tap(rowWith(list, "Paula").findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.send_msg);
        Activity msg = h.next();
        assertTrue(String.valueOf(msg), msg instanceof SendMessageActivity);
        // The message screen is given the parent's "id" from the team's parents array; the child
        // link checked further down uses the parent's memberId instead.
        String parentId = team(t[0]).getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(parentId, msg.getIntent().getStringExtra("SendMessageActivity#RECEIVER_ID "));
        assertEquals(t[0], msg.getIntent().getStringExtra("SendMessageActivity#TEAM_ID"));
    }

    // ---- 45, 46: a parent adds another of the team's players as their child ----

    @Test
    public void parentAddsAnUnlinkedPlayerAsTheirChild() {
        String[] t = teamWithParents(me, "Otters");
        String max = addPlayer(t[0], "Max");
        String[] bob = h.account("bob@example.com", "pass1234", "Bob", "Brown");
        // The second account joins with a child of its own, so that child already has a parent and
        // only Max remains unlinked.
        h.post("/team/join", bob, "code", t[1], "type", "2", "check", "true", "playerFirstName", "Kim",
            "playerLastName", "Brown");
        // Signing in as the joined parent lets that parent open their own parent info and use "add
        // child".
        Host.storeLogin(bob, "bob@example.com");
        Activity p = parentInfo("Kim");
        RecyclerView parents = p.findViewById(R.id.RecyclerView_parent_list);
        Host.tap(scrollTo(p, parents, "Bob").findViewById(R.id.ImageView_list_overflow));
        choose(p, R.string.add_child);
        Activity a = h.next();
        assertTrue(String.valueOf(a), a instanceof UnLinkedPlayerListActivity);
        RecyclerView players = a.findViewById(R.id.RecyclerView_player_list);
        assertTrue(h.await(() -> rowWith(players, "Max") != null));
        h.settle(a);
        assertEquals(1, players.getAdapter().getItemCount()); // Kim has a parent already
        Host.tap(rowWith(players, "Max"));
        assertTrue(message(dialog()), message(dialog()).contains("Max"));
        yes();
        // Polls until Max's record carries a parentIds field, which appears only once the link is
        // saved.
        assertTrue(h.await(() -> player(t[0], max).has("parentIds")));
        String bobMember = team(t[0]).getAsJsonArray("parents").get(0).getAsJsonObject().get("memberId").getAsString();
        // The link stores the parent's memberId as the first entry of the child's parentIds.
        assertEquals(bobMember, player(t[0], max).getAsJsonArray("parentIds").get(0).getAsString());
    }

    /**
     * Returns the memberId of the last entry in the team's players array, which relies on the
     * server listing the newest player last.
     */
    String addPlayer(String teamId, String first) {
        h.post("/team/player/add", me, "teamId", teamId, "firstName", first, "lastName", "Player");
        com.google.gson.JsonArray players = team(teamId).getAsJsonArray("players");
        return players.get(players.size() - 1).getAsJsonObject().get("memberId").getAsString();
    }

    /**
     * Linear search by memberId; a missing player throws AssertionError rather than returning
     * null.
     */
    JsonObject player(String teamId, String id) {
        for (com.google.gson.JsonElement e : team(teamId).getAsJsonArray("players")) {
            if (e.getAsJsonObject().get("memberId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("no player " + id);
    }
}
