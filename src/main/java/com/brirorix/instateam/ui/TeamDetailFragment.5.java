package com.brirorix.instateam.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;
import com.brirorix.instateam.ui.phone.NotificationPreferencesActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaGridLayoutManager;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows a team's members as a sectioned grid, with a sticky header that names the section
 * currently at the top of the list.
 */
public class TeamDetailFragment extends BaseFragment {

    String teamId;
    private ImageView previousHeaderButton;
    private RelativeLayout dateHeaderLayout;
    private TextView dateHeaderText;
    private ImageView downArrow;
    private boolean headerUpdatesPaused;
    private boolean isDetailsLoading;
    private boolean isMemberOnlyTeam;
    private MemberAdapter memberAdapter;
    private MemberGridAdapter sectionAdapter;
    private CustomRecyclerView recyclerView;

    private class MemberViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameView;
        ImageView avatarView;
        TextView initialsView;

        MemberViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.TextView_name);
            avatarView = itemView.findViewById(R.id.ImageView_small);
            initialsView = itemView.findViewById(R.id.TextView_member_name_initials);
        }
    }

    /**
     * A copy of a person that carries the title of the section it was listed under, such as the
     * players title followed by " (5)".
     */
    private class LabeledPerson extends Person {
        String label;

        LabeledPerson(Person person, String s) {
            super(person);
            label = s;
        }
    }

    /**
     * A section of the member grid. firstPosition is the index of its first person in the flat
     * list. previousPosition and nextPosition stay -1 until a neighbouring section is known.
     */
    private class SectionHeader {
        int adjustedPosition;
        int firstPosition;
        CharSequence title;
        int previousPosition;
        int nextPosition;

        SectionHeader(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
            previousPosition = -1;
            nextPosition = -1;
        }
    }

    /**
     * One roster row. The first constructor makes a person row, the second a header row
     * (displayName repeats the header), the third a team row. A groupIndex or childIndex of -1
     * means there is nothing to jump to in that direction.
     */
    class DetailItem {

        int groupIndex = -1;
        int childIndex = -1;

        boolean hasRoster;
        int count;

        String displayName;
        String header;
        Person person;
        Team team;

        DetailItem(Person person, String displayName) {
            this.displayName = displayName;
            this.person = person;
        }

        DetailItem(String header, boolean hasChildren, int count) {
            this.header = header;
            this.hasRoster = hasChildren;
            this.count = count;
            this.displayName = header;
        }

        DetailItem(Team team) {
            this.team = team;
        }
    }

    private void openNotificationPreferences() {
        Intent intent = new Intent(getActivity(), NotificationPreferencesActivity.class);
        intent.putExtra("NotificationPreferencesActivity#TEAM_ID", teamId);
        // The admin flag is derived from privilege bit 8192. The same bit decides whether inactive
        // members are listed in the grid.
        intent.putExtra("NotificationPreferencesActivity#IS_ADMIN", Person.hasPrivilege(privileges, 8192));
        intent.putExtra("NotificationPreferencesActivity#IS_FOLLOWER", isFollower);
        getActivity().startActivity(intent);
    }

    private void openSendMessage() {
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        intent.putExtra("SendMessageActivity#IS_TEAM_MSG", true);
        intent.putExtra("SendMessageActivity#SCREEN_TITLE", getString(R.string.send_team_msg));
        getActivity().startActivity(intent);
    }

    private void updateStickyHeader2() {
        // A null adapter turns this off entirely; renderTeamMembersGrid2 clears the adapter after
        // building the grid.
        if (!headerUpdatesPaused && layoutManager != null && adapter != null) {
            // This is the first visible item, which may be only partly shown. It is -1 when the
            // list is empty, in which case nothing changes.
            int firstFullyVisibleItem = layoutManager.findFirstVisibleItemPosition();

            DetailItem detailItem = null;

            if (firstFullyVisibleItem >= 0) {
                detailItem = adapter.getItem(firstFullyVisibleItem);
            }
            // Position 0 never sets a header title, so the header is only filled once the list has
            // scrolled past the first row.
            if (firstFullyVisibleItem >= 1) {
                final int index = firstFullyVisibleItem;
                dateHeaderText.setText(adapter.getTitle(index));

                // An item with an empty title leaves the header in whatever visibility it already
                // had.
                if (!TextUtils.isEmpty(dateHeaderText.getText().toString())) {
                    dateHeaderLayout.setVisibility(View.VISIBLE);
                    dateHeaderLayout.bringToFront();
                }

                if (detailItem.groupIndex != -1) {
                    final DetailItem detail = detailItem;
                    fragment.previousHeaderButton.setVisibility( View.VISIBLE );
                    fragment.previousHeaderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The negative offset, 22 scaled by density, lets the target row start
                            // slightly above the top of the list.
                            layoutManager.scrollToPositionWithOffset(detail.groupIndex, -UiUtils.scaleByDensity(22) );
                            // Runs again after 300 ms so the header and arrows reflect the row
                            // that the jump lands on.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateStickyHeader2();
                                }
                            }, 300);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the header's layout steady. The listener is
                    // cleared so a stale index can't be used.
                    fragment.previousHeaderButton.setVisibility( View.INVISIBLE );
                    fragment.previousHeaderButton.setOnClickListener( null );
                }

                if (detailItem.childIndex != -1) {
                    final DetailItem detail = detailItem;
                    fragment.downArrow.setVisibility( View.VISIBLE );
                    fragment.downArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layoutManager.scrollToPositionWithOffset(detail.childIndex, -UiUtils.scaleByDensity(22) );
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateStickyHeader2();
                                }
                            }, 300);
                        }
                    });
                } else {
                    fragment.downArrow.setVisibility( View.INVISIBLE );
                    fragment.downArrow.setOnClickListener( null );
                }

            } else {
                // At the top of the list, the header is hidden only when the first row is the team
                // row.
                if ((detailItem != null) && (detailItem.team != null)) {
                    dateHeaderLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isFollower;
    private com.nostra13.universalimageloader.core.c avatarOptions;
    int privileges;

    final void openNonRegParentDetails(Person parent) {

        MainApplication app = (MainApplication) fragment.getActivity().getApplication();

        PersonWrapper data = app.getPersonWrapper();
        // The current and linked persons change only when the wrapper exists and the person has at
        // least one parent id. Otherwise the screen opens with whatever was already set.
        if ((data != null) && (parent.parentIds != null) && !parent.parentIds.isEmpty()) {
            String userMemberId = PreferenceStore.getUserMemberId();
            // Takes the first parent that is registered and whose id matches the signed-in member,
            // ignoring case. Later matches are never used.
            for (String parentId : parent.parentIds) {
                Person targetParent = data.getParent(parentId);
                if ((targetParent != null) && targetParent.isRegistered() && targetParent.id.equalsIgnoreCase(userMemberId)) {
                    app.setCurrentPerson(new Person(targetParent));
                    app.person = new Person(targetParent);
                    break;
                }
            }

            app.setLinkedPerson(new Person(parent));
        }

        Intent intent = new Intent(getActivity(), NonRegParentDetailsActivity.class);
        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", teamName);
        intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", teamCode);
        intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", true);
        // A person with no parent list reports 0 parents.
        intent.putExtra("NonRegParentDetailsActivity#PARENT_COUNT", parent.parentIds != null ? parent.parentIds.size() : 0);
        intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
        startActivity(intent);
    }

    private NpaLinearLayoutManager layoutManager;
    private NpaGridLayoutManager gridLayoutManager;
    private RosterAdapter adapter;

    private void openEventListScreen2() {
        Logger.logLine("TeamDetailFragment", "openEventListScreen()");

        ArrayList<String> teamIds = new ArrayList<>();
        teamIds.add(teamId);
        // The schedule filter is saved before launch so the home screen's schedule tab shows only
        // this team.
        PreferenceStore.setScheduleFilterJson(new EventFilter(teamIds, null, null, null, null, (byte) 0).toJson());

        MainApplication.flagT = true;
        MainApplication.flagU = true;

        Intent intent = new Intent(fragment.getActivity(), HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 1);
        // SINGLE_TOP reuses a HomeActivity already on top instead of stacking a new one. The host
        // activity is then finished, so Back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        fragment.getActivity().finish();
    }

    TeamDetailFragment fragment;

    private boolean isLoadingTeam = false;

    private void refreshTeamDetail2() {
        Logger.logMessage("TeamDetailFragment", "refreshTeamDetail()");

        // While a load is in flight, further refreshes are ignored. This method never resets the
        // flag.
        if (!fragment.isLoadingTeam) {

            fragment.isLoadingTeam = true;

            // Makes the next grid render build fresh adapters instead of reusing the old ones.
            isDetailsLoading = true;

            if (selectedFilters != null) {
                selectedFilters.clear();
            }
            getMenuHelper().loadTeamDetails2(teamId, teamCode);
        }
    }

    boolean isAdmin;
    String teamName;
    String teamCode;
    String currencySymbol;
    private com.nostra13.universalimageloader.core.d imageLoader;
    private com.nostra13.universalimageloader.core.c avatarImageOptions;
    String teamSport;
    private String searchQuery;
    private ArrayList<Integer> selectedFilters;
    private UiHandler handler;
    private MenuHelper menuHelper;

    /**
     * Builds the flat person list and its section headers in a fixed order: coaches, players,
     * parents, others, inactive members. With filtering on and a non-empty query, each section
     * keeps only the people whose name matches the query. Header counts are those filtered sizes.
     */
    private void renderTeamMembersGrid2(Team team, boolean filtering) {
        Logger.logMessage("TeamDetailFragment", "renderTeamMembersGrid()");

        Resources resources = fragment.getResources();
        // Counts the people added so far, so each header's firstPosition is where its section
        // begins. For example, 2 coaches and 3 players put the parents header at 5.
        int titleInsert = 0;
        List<SectionHeader> headers = new ArrayList<>();
        List people = new ArrayList<>();

        // Each list is filtered by matching the search query against the suffixes of the name parts
        List<Person> coaches = new ArrayList<>();
        if (filtering && !TextUtils.isEmpty(searchQuery)) {
            if ((team.coaches != null) && !team.coaches.isEmpty()) {
                for (Person p : team.coaches) {
                    if (p != null) {
                        String name = p.getFullName();
                        if (!TextUtils.isEmpty(name)) {
                            ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                            for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                    // The break adds each person at most once, however many parts
                                    // of the name match.
                                    coaches.add(p);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without filtering, the team's own list is used, so the type set below is written
            // onto the team's Person objects.
            coaches = team.coaches;
        }
        if ((coaches != null) && !coaches.isEmpty()) {
            int titleId;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                // The category is compared ignoring case. "Sport" and "School" get their own
                // titles; any other category, or none, falls back to organizer and member titles.
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    // The singular title is used only when exactly one person is in the section.
                    titleId = (coaches.size() == 1) ? R.string.coach : R.string.coaches;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    titleId = (coaches.size() == 1) ? R.string.teacher : R.string.teachers;
                } else {
                    titleId = (coaches.size() == 1) ? R.string.organizer : R.string.organizers;
                }
            } else {
                titleId = (coaches.size() == 1) ? R.string.organizer : R.string.organizers;
            }

            final int seq = coaches.size();
            headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

            for (Person coach : coaches) {
                // The type is set on the original Person before the labelled copy is made.
                coach.mPersonType = 1;
                people.add(new LabeledPerson(coach, resources.getString(titleId) + " (" + seq + ")"));
                titleInsert++;
            }
        }

        List<Person> players = new ArrayList<>();
        if (filtering && !TextUtils.isEmpty(searchQuery)) {
            if ((team.players != null) && !team.players.isEmpty()) {
                nextPlayer:
                for (Person p : team.players) {
                    String name = p.getFullName();
                    if (!TextUtils.isEmpty(name)) {
                        ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                        for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                            if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                players.add(p);
                                // Moves straight on to the next player after the first match, so a
                                // player is added at most once.
                                continue nextPlayer;
                            }
                        }
                    }
                }
            }
        } else {
            players = team.players;
        }
        if ((players != null) && !players.isEmpty()) {
            int titleId;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    titleId = (players.size() == 1) ? R.string.player : R.string.players;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    titleId = (players.size() == 1) ? R.string.student : R.string.students;
                } else {
                    titleId = (players.size() == 1) ? R.string.member : R.string.members;
                }
            } else {
                titleId = (players.size() == 1) ? R.string.member : R.string.members;
            }

            final int seq = players.size();
            headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

            for (Person player : players) {
                player.mPersonType = 2;
                people.add(new LabeledPerson(player, resources.getString(titleId) + " (" + seq + ")"));
                titleInsert++;
            }
        }

        // Member-only teams never show a parents section, even when parents exist.
        if (!isMemberOnlyTeam) {
            List<Person> parents = new ArrayList<>();
            if (filtering && !TextUtils.isEmpty(searchQuery)) {
                if ((team.parents != null) && !team.parents.isEmpty()) {
                    for (Person p : team.parents) {
                        if (p != null) {
                            String name = p.getFullName();
                            if (!TextUtils.isEmpty(name)) {
                                ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                                for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                                    if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                        parents.add(p);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                parents = team.parents;
            }
            if ((parents != null) && !parents.isEmpty()) {
                int titleId = (parents.size() == 1) ? R.string.parent : R.string.parents;

                final int seq = parents.size();
                headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

                for (Person parent : parents) {
                    parent.mPersonType = 3;
                    people.add(new LabeledPerson(parent, resources.getString(titleId) + " (" + seq + ")"));
                    titleInsert++;
                }
            }
        }

        List<Person> others = new ArrayList<>();
        if (filtering && !TextUtils.isEmpty(searchQuery)) {
            if ((team.others != null) && !team.others.isEmpty()) {
                for (Person p : team.others) {
                    String name = p.getFullName();
                    if (!TextUtils.isEmpty(name)) {
                        ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                        for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                            if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                others.add(p);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            others = team.others;
        }
        if ((others != null) && !others.isEmpty()) {
            int titleId = (others.size() == 1) ? R.string.other : R.string.others;
            final int seq = others.size();
            headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

            for (Person other : others) {
                other.mPersonType = 4;
                people.add(new LabeledPerson(other, resources.getString(titleId) + " (" + seq + ")"));
                titleInsert++;
            }
        }

        // Inactive members are listed only for users holding privilege bit 8192.
        if (Person.hasPrivilege(privileges, 8192)) {
            List<Person> inactiveMembers = new ArrayList<>();
            if (filtering && !TextUtils.isEmpty(searchQuery)) {
                if ((team.inactiveMembers != null) && !team.inactiveMembers.isEmpty()) {
                    for (Person p : team.inactiveMembers) {
                        String name = p.getFullName();
                        if (!TextUtils.isEmpty(name)) {
                            ArrayList<String> nameParts = new ArrayList<String>(Arrays.asList(name.split(" ")));

                            for (String suffix : UiUtils.buildSuffixes(nameParts)) {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                    inactiveMembers.add(p);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                inactiveMembers = team.inactiveMembers;
            }
            if ((inactiveMembers != null) && !inactiveMembers.isEmpty()) {
                int titleId = (inactiveMembers.size() == 1) ? R.string.inactive_member : R.string.inactive_members;

                final int seq = inactiveMembers.size();
                headers.add(fragment.new SectionHeader(titleInsert, resources.getString(titleId) + " (" + seq + ")"));

                for (Person inactive : inactiveMembers) {
                    inactive.mPersonType = 7;
                    people.add(new LabeledPerson(inactive, resources.getString(titleId) + " (" + seq + ")"));
                }
            }
        }

        // With nobody to show, the sticky header is hidden.
        if (people.isEmpty()) {
            dateHeaderLayout.setVisibility(View.GONE);
        }

        // The grid layout manager is created once, with its column count taken from resources, and
        // reused on later renders.
        if (gridLayoutManager == null) {
            gridLayoutManager = new NpaGridLayoutManager(fragment.getActivity(), getResources().getInteger(R.integer.grid_column_count));
        }
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateStickyHeader();
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Adapters are reused only when they exist and no details load has just finished. After a
        // refresh, new ones are built.
        if ((fragment.sectionAdapter != null) && !fragment.isDetailsLoading) {
            fragment.sectionAdapter.setPeople(people);
        } else {
            fragment.sectionAdapter = fragment.new MemberGridAdapter(fragment.getActivity(), people);
        }
        if ((fragment.memberAdapter != null) && !fragment.isDetailsLoading) {
            fragment.memberAdapter.setSections(headers.toArray(new SectionHeader[headers.size()]));
            // The reused outer adapter already sits on the RecyclerView, so it only needs the new
            // sections and inner adapter.
            fragment.memberAdapter.bindInnerAdapter(fragment.sectionAdapter);
        } else {
            fragment.memberAdapter = Objects.requireNonNull(fragment).new MemberAdapter( fragment.getActivity(), R.layout.list_title, R.id.text_view_title, fragment.sectionAdapter);
            fragment.memberAdapter.setSections(headers.toArray(new SectionHeader[headers.size()]));
            // Only a newly built outer adapter has to be attached to the RecyclerView.
            fragment.recyclerView.setAdapter(fragment.memberAdapter);
        }
        // Clearing the roster adapter stops updateStickyHeader2 from working against this grid.
        adapter = null;

        fragment.isDetailsLoading = false;
    }
}
