package com.brirorix.instateam.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TeamDetailFragment extends BaseFragment {
    private CustomRecyclerView recyclerView;
    private Button actionButton;
    private RelativeLayout dateHeaderLayout;
    String teamId;
    String teamCode;
    String teamName;
    String sport;
    String currencySymbol;
    String teamCategory;
    private String searchQuery;
    private int adminCount;
    private int activeMembers;
    private int inactiveMembers;
    private int followerCount;
    private int noOfAdmins;
    int privileges;
    TeamDetailFragment fragment;
    boolean isAdmin;
    private MemberRemover memberRemover;
    private boolean isMember;
    private com.nostra13.universalimageloader.core.d_2 imageLoader;
    private boolean hideDetails;
    boolean canEdit;
    private UiHandler handler;
    private RosterAdapter adapter;
    private boolean headerUpdatesPaused;
    private boolean isDetailsLoading;
    private PersonWrapper personWrapper;
    private boolean isFollower;
    private MemberAdapter memberAdapter;
    private boolean isMemberOnlyTeam;
    private MemberGridAdapter sectionAdapter;
    private NpaLinearLayoutManager layoutManager;
    boolean isPaymentSupported;
    private boolean adsFreeSubscription;
    private boolean isPersonLinked;
    private boolean hasParents;
    private ArrayList<Integer> selectedFilters;
    private boolean isNetworkAvailable;

    private class LabeledPerson extends Person {
        String label;

        LabeledPerson(Person person, String personLabel) {
            super(person);
            label = personLabel;
        }
    }

    private class SectionHeader {
        int sectionIndex;
        int firstPosition;
        CharSequence title;
        int previousPosition;
        int nextPosition;

        /**
         * Neighbour positions start at -1, meaning no previous or next section, until
         * renderTeamMembers links the headers.
         */
        SectionHeader(int position, CharSequence sectionTitle) {
            firstPosition = position;
            title = sectionTitle;
            previousPosition = -1;
            nextPosition = -1;
        }
    }

    private class MemberViewHolder
            extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView avatarView;
        TextView initialsView;
        View itemView;

        MemberViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.TextView_name);
            avatarView = (ImageView) view.findViewById(R.id.ImageView_small);
            initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
        }
    }

    /**
     * A row of the member list. It is either the team row, a section header carrying its title,
     * hasRoster flag and section code, or a person tagged with the title of its section.
     */
    class DetailItem {
        String displayName;
        Team team;
        Person person;
        String header;
        boolean hasRoster;
        int count;

        DetailItem(Team tm) {
            team = tm;
        }

        DetailItem(String personType, boolean roster, int i2) {
            header = personType;
            hasRoster = roster;
            count = i2;
            displayName = personType;
        }

        DetailItem(Person p, String personType) {
            displayName = personType;
            person = p;
        }

        /**
         * These are set by renderTeamMembers. groupIndex holds the previous section's header
         * position and childIndex the next one's, with -1 when there is none.
         */
        int groupIndex = -1;
        int childIndex = -1;
    }

    /**
     * Rebuilds the whole row list from the team. Row order is the team row, then coaches, players,
     * parents (skipped for member-only teams), others, and inactive members. adminCount,
     * activeMembers and inactiveMembers are reset here and count only the people that survive
     * search and filters.
     */
    private void renderTeamMembers(Team team, boolean isSearching) {
        Logger.d("TeamDetailFragment", "renderTeamMembersList()");
        String currentUserMemberId = PreferenceStore.getUserMemberId();
        List<SectionHeader> sectionHeaders = new ArrayList<>();
        ArrayList<DetailItem> detailItems = new ArrayList<>();

        // The team row is left out only while a non-empty search query is active, so section
        // positions start at 0 instead of 1 in that case.
        if (!isSearching || TextUtils.isEmpty(searchQuery)) {
            detailItems.add(new DetailItem(team)); // Team details row at the top
        }

        boolean filterAdmin = false, filterRegistered = false, filterUnregistered = false, filterParent = false, filterDuesPending = false;
        adminCount = 0;
        activeMembers = 0;
        inactiveMembers = 0;
        followerCount = team.noOfFollowers;
        // Filter codes are 0 admin, 1 registered, 2 unregistered, 3 parent and 4 dues pending.
        // Duplicate codes only set the same flag again.
        if (selectedFilters != null && selectedFilters.size() > 0) {
            for (int i = 0; i < selectedFilters.size(); i++) {
                if (selectedFilters.get(i) == 0) filterAdmin = true;
                if (selectedFilters.get(i) == 1) filterRegistered = true;
                else if (selectedFilters.get(i) == 2) filterUnregistered = true;
                else if (selectedFilters.get(i) == 3) filterParent = true;
                else if (selectedFilters.get(i) == 4) filterDuesPending = true;
            }
        }
        List<Person> coaches = new ArrayList<>();
        if (isSearching && !TextUtils.isEmpty(searchQuery)) {
            if (team.coaches != null && !team.coaches.isEmpty()) {
                for (Person p : team.coaches) {
                    if (p == null) continue;
                    String name = p.getFullName();
                    if (TextUtils.isEmpty(name)) continue;
                    ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                    for (String item : UiUtils.buildSuffixes(items)) {
                        // A person matches when any string UiUtils.buildSuffixes returns for the
                        // space-split name starts with the query. The comparison ignores case,
                        // using the default locale.
                        if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                            coaches.add(p);
                            break;
                        }
                    }
                }
            }
        } else coaches = team.coaches;
        // Filters are OR'ed: a person is kept if any selected filter matches, and the else-if
        // chain adds each person at most once. The parent filter is not checked for coaches,
        // parents or others, so a parent-only filter empties those sections.
        if (coaches != null && !coaches.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
            List<Person> temp = new ArrayList<>();
            for (Person p : coaches) {
                if (filterAdmin && p.admin) temp.add(p);
                else if (filterRegistered && p.isRegistered()) temp.add(p);
                else if (filterUnregistered && !p.isRegistered()) temp.add(p);
                else if (filterDuesPending && !p.nodues) temp.add(p);
            }
            coaches = temp;
        }
        if (coaches != null && !coaches.isEmpty()) {
            int title = R.string.organizers;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                // This is a case-insensitive match on "Sport" or "School". Any other or empty
                // category falls back to the generic organizer titles.
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    title = coaches.size() == 1 ? R.string.coach : R.string.coaches;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    title = coaches.size() == 1 ? R.string.teacher : R.string.teachers;
                } else {
                    title = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                }
            } else {
                title = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
            }
            // firstPosition is taken before the header row is added, so it is the header's own
            // index. With the team row present, the first header sits at 1.
            sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + coaches.size() + ")"));
            // The trailing int identifies the section kind: 2 coaches, 1 players, 4 parents, 3
            // others. Inactive members also use 1, and their hasRoster flag is always false.
            detailItems.add(new DetailItem(getResources().getString(title) + " (" + coaches.size() + ")", (canEdit && isMember) ? true : false, 2));
            for (Person p : coaches) {
                // mPersonType is written onto the Person objects held by the team, not onto copies
                // made here. The values are 1 coach, 2 player, 3 parent, 4 other and 7 inactive.
                p.mPersonType = 1;
                if (p.admin) ++adminCount;
                if (p.isRegistered()) ++activeMembers;
                else ++inactiveMembers;
                detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + coaches.size() + ")")); // For coaches
                applyCurrentUserRole(p, currentUserMemberId);
            }
        }

        List<Person> players = new ArrayList<>();
        if (isSearching && !TextUtils.isEmpty(searchQuery)) {
            if (team.players != null && !team.players.isEmpty()) {
                for (Person p : team.players) {
                    String name = p.getFullName();
                    if (TextUtils.isEmpty(name)) continue;
                    ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                    for (String item : UiUtils.buildSuffixes(items)) {
                        if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                            players.add(p);
                            break;
                        }
                    }
                }
            }
        } else players = team.players;
        if (players != null && !players.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
            List<Person> temp = new ArrayList<>();
            for (Person p : players) {
                if (filterAdmin && p.admin) temp.add(p);
                else if (filterRegistered && p.isRegistered()) temp.add(p);
                else if (filterUnregistered && !p.isRegistered()) temp.add(p);
                else if (filterParent && !p.isRegistered() && p.parentIds != null && p.parentIds.size() > 0)
                    temp.add(p);
                else if (filterDuesPending && !p.nodues) temp.add(p);
            }
            players = temp;
        }
        if (players != null && !players.isEmpty()) {
            int title = R.string.members;
            if (!TextUtils.isEmpty(team.teamCategory)) {
                if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    title = players.size() == 1 ? R.string.player : R.string.players;
                } else if (team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    title = players.size() == 1 ? R.string.student : R.string.students;
                } else {
                    title = players.size() == 1 ? R.string.member : R.string.members;
                }
            } else {
                title = players.size() == 1 ? R.string.member : R.string.members;
            }
            sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + players.size() + ")"));
            detailItems.add(new DetailItem(getResources().getString(title) + " (" + players.size() + ")", (canEdit && isMember) ? true : false, 1));
            for (Person p : players) {
                p.mPersonType = 2;
                detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + players.size() + ")")); // For players
                // For players, applyCurrentUserRole runs before counting. Its result makes the
                // current user count as active even when not registered.
                boolean isCurrentUser = applyCurrentUserRole(p, currentUserMemberId);
                if (p.admin) ++adminCount;
                if (p.isRegistered() || isCurrentUser) ++activeMembers;
                else ++inactiveMembers;
            }
        }

        if (!isMemberOnlyTeam) {
            List<Person> parents = new ArrayList<>();
            if (isSearching && !TextUtils.isEmpty(searchQuery)) {
                if (team.parents != null && !team.parents.isEmpty()) {
                    for (Person p : team.parents) {
                        if (p == null) continue;
                        String name = p.getFullName();
                        if (TextUtils.isEmpty(name)) continue;
                        ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                        for (String item : UiUtils.buildSuffixes(items)) {
                            if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                parents.add(p);
                                break;
                            }
                        }
                    }
                }
            } else parents = team.parents;
            if (parents != null && !parents.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
                List<Person> temp = new ArrayList<>();
                for (Person p : parents) {
                    if (filterAdmin && p.admin) temp.add(p);
                    else if (filterRegistered && p.isRegistered()) temp.add(p);
                    else if (filterUnregistered && !p.isRegistered()) temp.add(p);
                    else if (filterDuesPending && !p.nodues) temp.add(p);
                }
                parents = temp;
            }
            if (parents != null && !parents.isEmpty()) {
                int title = parents.size() == 1 ? R.string.parent : R.string.parents;
                sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + parents.size() + ")"));
                detailItems.add(new DetailItem(getResources().getString(title) + " (" + parents.size() + ")", (canEdit && isMember) ? true : false, 4));
                for (Person p : parents) {
                    p.mPersonType = 3;
                    detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + parents.size() + ")")); // For parents
                    applyCurrentUserRole(p, currentUserMemberId);

                    // The parent still gets a row but is left out of the counts when
                    // containsRegisteredParent reports it against team.coaches. That is the full
                    // coach list, not the searched or filtered one.
                    if (containsRegisteredParent(p, team.coaches)) continue;
                    if (p.admin) ++adminCount;
                    if (p.isRegistered()) ++activeMembers;
                    else ++inactiveMembers;
                }
            }
        }

        List<Person> others = new ArrayList<>();
        if (isSearching && !TextUtils.isEmpty(searchQuery)) {
            if (team.others != null && !team.others.isEmpty()) {
                for (Person p : team.others) {
                    String name = p.getFullName();
                    if (TextUtils.isEmpty(name)) continue;
                    ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                    for (String item : UiUtils.buildSuffixes(items)) {
                        if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                            others.add(p);
                            break;
                        }
                    }
                }
            }
        } else others = team.others;
        if (others != null && !others.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
            List<Person> temp = new ArrayList<>();
            for (Person p : others) {
                if (filterAdmin && p.admin) temp.add(p);
                else if (filterRegistered && p.isRegistered()) temp.add(p);
                else if (filterUnregistered && !p.isRegistered()) temp.add(p);
                else if (filterDuesPending && !p.nodues) temp.add(p);
            }
            others = temp;
        }
        if (others != null && !others.isEmpty()) {
            int title = others.size() == 1 ? R.string.other : R.string.others;
            sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + others.size() + ")"));
            detailItems.add(new DetailItem(getResources().getString(title) + " (" + others.size() + ")", (canEdit && isMember) ? true : false, 3));
            for (Person p : others) {
                p.mPersonType = 4;
                detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + others.size() + ")")); // For member
                applyCurrentUserRole(p, currentUserMemberId);
                if (p.admin) ++adminCount;
                if (p.isRegistered()) ++activeMembers;
                else ++inactiveMembers;
            }
        }

        // Inactive members are listed only with this privilege
        if (Person.hasPrivilege(privileges, 8192)) {
            List<Person> iInactiveMembers = new ArrayList<>();
            if (isSearching && !TextUtils.isEmpty(searchQuery)) {
                if (team.inactiveMembers != null && !team.inactiveMembers.isEmpty()) {
                    for (Person p : team.inactiveMembers) {
                        String name = p.getFullName();
                        if (TextUtils.isEmpty(name)) continue;
                        ArrayList<String> items = new ArrayList<>(Arrays.asList(name.split(" ")));
                        for (String item : UiUtils.buildSuffixes(items)) {
                            if (item.toUpperCase(Locale.getDefault()).startsWith(searchQuery.toUpperCase(Locale.getDefault()))) {
                                iInactiveMembers.add(p);
                                break;
                            }
                        }
                    }
                }
            } else iInactiveMembers = team.inactiveMembers;
            if (iInactiveMembers != null && !iInactiveMembers.isEmpty() && selectedFilters != null && selectedFilters.size() > 0) {
                List<Person> temp = new ArrayList<>();
                for (Person p : iInactiveMembers) {
                    if (filterAdmin && p.admin) temp.add(p);
                    else if (filterRegistered && p.isRegistered()) temp.add(p);
                    else if (filterUnregistered && !p.isRegistered()) temp.add(p);
                    else if (filterParent && !p.isRegistered() && p.parentIds != null && p.parentIds.size() > 0)
                        temp.add(p);
                    else if (filterDuesPending && !p.nodues) temp.add(p);
                }
                iInactiveMembers = temp;
            }
            if (iInactiveMembers != null && !iInactiveMembers.isEmpty()) {
                int title = iInactiveMembers.size() == 1 ? R.string.inactive_member : R.string.inactive_members;
                sectionHeaders.add(fragment.new SectionHeader(detailItems.size(), getResources().getString(title) + " (" + iInactiveMembers.size() + ")"));
                detailItems.add(new DetailItem(getResources().getString(title) + " (" + iInactiveMembers.size() + ")", false, 1));
                // Inactive members get rows but are never added to adminCount, activeMembers or
                // inactiveMembers.
                for (Person p : iInactiveMembers) {
                    p.mPersonType = 7;
                    detailItems.add(new DetailItem(p, getResources().getString(title) + " (" + iInactiveMembers.size() + ")")); // For member
                    applyCurrentUserRole(p, currentUserMemberId);
                }
            }
        }

        // Each header is linked to the first positions of its neighbouring headers, with -1 at
        // either end. Example: headers at 1, 5 and 9 give (prev -1, next 5), (prev 1, next 9) and
        // (prev 5, next -1).
        SectionHeader[] array = sectionHeaders.toArray(new SectionHeader[sectionHeaders.size()]);
        int length = array.length;
        if (length > 0) {
            SparseArray<SectionHeader> sections = new SparseArray<>();
            int i = 0;
            for (SectionHeader section : array) {
                if (length == 1) {
                    array[i].previousPosition = -1;
                    array[i].nextPosition = -1;
                } else if (length > 1 && (length - 1) != i) {
                    if (i == 0) {
                        array[i].previousPosition = -1;
                        array[i].nextPosition = array[i + 1].firstPosition;
                    } else {
                        array[i].previousPosition = array[i - 1].firstPosition;
                        array[i].nextPosition = array[i + 1].firstPosition;
                    }
                } else if ((length - 1) == i) {
                    array[i].previousPosition = array[i - 1].firstPosition;
                    array[i].nextPosition = -1;
                }
                sections.append(section.firstPosition, section);
                ++i;
                Logger.d("TeamDetailFragment", "RenderList(): firstPosition = " + section.firstPosition + ", nextPosition = " + section.nextPosition + ", previousPosition = " + section.previousPosition);
            }
            // Give every row the neighbouring section positions of the section it belongs to
            int j = 0;
            int k = detailItems.size();
            // Rows take childIndex from the next header and groupIndex from the previous header of
            // the section they fall in. At a section boundary, j advances and i1 is decremented so
            // the same row is checked again. Rows before the first header, such as the team row,
            // take the first section's values. With headers 1, 5, 9 and 12 rows, rows 0–4 get
            // (group -1, child 5), rows 5–8 get (1, 9) and rows 9–11 get (5, -1). The loop stops
            // because the last header always has nextPosition -1.
            for (int i1 = 0; i1 < k; ++i1) {
                if (array[j].nextPosition == -1) {
                    detailItems.get(i1).childIndex = -1;
                    detailItems.get(i1).groupIndex = array[j].previousPosition;
                } else if (i1 < array[j].nextPosition) {
                    detailItems.get(i1).childIndex = array[j].nextPosition;
                    detailItems.get(i1).groupIndex = array[j].previousPosition;
                } else {
                    ++j;
                    --i1;
                }
            }
        } else if (filterAdmin || filterDuesPending || filterParent || filterRegistered || filterUnregistered) {
            Bundle args = new Bundle(2);
            args.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
            args.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(R.string.no_member_for_applied_filter));
            fragment.showCustomDialog(124, args);
        }

        // These fields are refreshed only after the sections are built. The checks above on
        // isMember and isMemberOnlyTeam therefore read the values from the previous render.
        teamId = team.teamId;
        teamName = team.name;
        currencySymbol = team.currencySymbol;
        isAdmin = team.admin;
        isMember = team.joined;
        teamCategory = team.teamCategory;
        teamCode = team.code;
        noOfAdmins = team.noOfAdmins;
        sport = team.sport;
        isFollower = team.follower;
        isMemberOnlyTeam = team.memberOnly;
        hideDetails = team.pending;
        isNetworkAvailable = team.paid;
        int maxSlots = team.totalSlots;
        int openedSlots = team.openSlots;
        double registrationAmount = team.registrationAmount;
        isPaymentSupported = team.paymentSupported;
        adsFreeSubscription = team.hasActiveSubscriptions;
        isPersonLinked = team.memberOnly;
        hasParents = team.hasParents;

        // The list can be empty only during a search with a query, because otherwise the team row
        // is always added.
        if (detailItems.isEmpty()) {
            dateHeaderLayout.setVisibility(View.GONE);
        }

        // The join button is offered only to a user who is not a member, admin or follower, on a
        // team with an id whose details are not pending. The restricted and limited flavors leave
        // its visibility unchanged.
        if (!isMember && !isAdmin && !TextUtils.isEmpty(teamId) && !hideDetails && !isFollower) {
            if (!AppFlavor.isRestrictedFlavor() && !AppFlavor.isLimitedFlavor()) {
                actionButton.setVisibility(View.VISIBLE);
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
        fragment.refreshOptionsMenu();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateStickyHeader2();
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // A fresh adapter is created on the first render or while details are loading. Otherwise
        // the existing adapter only swaps its items, which keeps the scroll position.
        if(adapter == null || fragment.isDetailsLoading) {
            adapter = new RosterAdapter(detailItems);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(detailItems);
        }
        // The loading flag is cleared after the list is attached, so the next render reuses the
        // adapter. The grid and member adapters are dropped because this list replaces them.
        fragment.isDetailsLoading = false;
        fragment.sectionAdapter = null;
        fragment.memberAdapter = null;
    }

    /**
     * The query is stored before the early returns, so a later render still applies it. An empty
     * query renders the full list, including the team row.
     */
    private void searchTeamMembers(String query) {
        Logger.d("TeamDetailFragment", "searchTeamMember(): searchTerm = " + query);
        searchQuery = query;
        if (handler == null) return;
        if (personWrapper == null) return;
        if (!TextUtils.isEmpty(query)) dateHeaderLayout.setVisibility(View.GONE);
        // While header updates are paused, the grid renderer is used instead of this list.
        if (fragment.headerUpdatesPaused)
            renderTeamMembersGrid2(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
        else
            renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
    }
}
