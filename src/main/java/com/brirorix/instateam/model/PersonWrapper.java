/*
 * Wraps one Team and answers roster queries over its coach, player, parent, other and past-member
 * lists. The constructor stores the team and then stamps a numeric type on each person through the
 * private setters, which is why it must assign mTeam first. The group getters return the team's
 * own lists when present, so changes to those lists change the team, while lookups and filters
 * build new lists. Parent and child links are resolved by matching memberId strings, ignoring
 * case, between a parent's playerIds and a player's parentIds. The static helpers filter any given
 * list and return null when given null.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonWrapper {

    /**
     * The wrapped team. Every instance method reads it and treats null as an empty roster,
     * returning null, 0, false or an empty list. Assigning it directly skips the type stamping
     * that the constructor does.
     */
    public Team mTeam;

    /**
     * Leaves mTeam null, so no person types are set and queries return empty results until mTeam
     * is assigned.
     */
    public PersonWrapper() {
        //Default constructor
    }

    /**
     * Keeps members whose id is non-empty, in input order, and leaves the input list unchanged.
     * For example, ids "p1", "" and null yield only the "p1" person, because TextUtils.isEmpty
     * treats null and "" alike. Null input gives null and an empty list gives an empty list.
     */
    public static ArrayList<Person> getAllAccountMembers(List<Person> members) {
        if (members == null) {
            return null;
        }
        ArrayList<Person> activeMembers = new ArrayList<>(1);

        for (Person person : members) {
            if (!TextUtils.isEmpty(person.id)) {
                activeMembers.add(person);
            }
        }

        return activeMembers;
    }

    /**
     * Keeps the members for which isRegistered() is true, in input order. Null input gives null.
     */
    public static ArrayList<Person> getAllRegisteredMembers(List<Person> members) {
        if (members == null) {
            return null;
        }
        ArrayList<Person> registeredMembers = new ArrayList<>(1);

        for (Person person : members) {
            if (person.isRegistered()) {
                registeredMembers.add(person);
            }
        }

        return registeredMembers;
    }

    /**
     * Starts from a copy of all members and removes each one that has neither phone nor
     * secondaryPhone, so someone with only a secondary phone stays in.
     */
    public static ArrayList<Person> getAllWithPhoneOnly(List<Person> members) {
        if (members == null) {
            return null;
        }
        ArrayList<Person> membersWithPhone = new ArrayList<>(members);

        for (Person person : members) {
            if (TextUtils.isEmpty(person.phone) && TextUtils.isEmpty(person.secondaryPhone)) {
                // Removing from the copy while iterating the original avoids a
                // ConcurrentModificationException.
                membersWithPhone.remove(person);
            }
        }

        return membersWithPhone;
    }

    /**
     * Copies the list and drops every member whose isMemberIsYou() is true. The input list is left
     * as it is.
     */
    public static ArrayList<Person> removeYou(List<Person> members) {
        if (members == null) {
            return null;
        }
        ArrayList<Person> membersWithoutYou = new ArrayList<>(members);

        for (Person member : members) {
            if (member.isMemberIsYou()) {
                membersWithoutYou.remove(member);
            }
        }

        return membersWithoutYou;
    }

    /**
     * Each private setter returns without change when no team is wrapped or its list is null or
     * empty, and it skips null entries. They are called only from the constructor.
     */
    private void setCoaches(List<Person> coaches) {
        if (mTeam == null) {
            return;
        }

        if (coaches == null || coaches.isEmpty()) {
            return;
        }

        for (Person person : mTeam.coaches) {
            if (person != null) {
                // coach
                person.mPersonType = 1;
            }
        }
    }

    private void setOtherMembers(List<Person> otherMembers) {
        if (mTeam == null) {
            return;
        }

        if (otherMembers == null || otherMembers.isEmpty()) {
            return;
        }

        for (Person person : otherMembers) {
            if (person != null) {
                // other member
                person.mPersonType = 4;
            }
        }
    }

    private void setParents(List<Person> parents) {
        if (mTeam == null) {
            return;
        }

        if (parents == null || parents.isEmpty()) {
            return;
        }

        for (Person person : parents) {
            if (person != null) {
                // parent
                person.mPersonType = 3;
            }
        }
    }

    private void setPastMembers(List<Person> pastMembers) {

        if (mTeam == null) {
            return;
        }

        if (pastMembers == null || pastMembers.isEmpty()) {
            return;
        }

        for (Person person : pastMembers) {
            if (person != null) {
                // past member
                person.mPersonType = 6;
            }
        }
    }

    private void setPlayers(List<Person> players) {
        if (mTeam == null) {
            return;
        }

        if (players == null || players.isEmpty()) {
            return;
        }

        for (Person person : players) {
            if (person != null) {
                // player
                person.mPersonType = 2;
            }
        }
    }

    /**
     * Shorthand for getAllMembers with all five groups, giving coaches, players, parents, others
     * and then past members. getMember and getMemberFor depend on this order.
     */
    public ArrayList<Person> getAllMembers() {
        return getAllMembers(true, true, true, true, true);
    }

    /**
     * Returns the first player whose memberId equals id, ignoring case. Only players are searched,
     * not parents or past members.
     */
    public Person getChild(String id) {

        if (mTeam == null) {
            return null;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return null;
        }

        for (Person player : mTeam.players) {
            if (player.memberId.equalsIgnoreCase(id)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Resolves a parent's children. It takes the playerIds of the first parent whose memberId
     * matches, falls back to inactiveMembers when that yields none, and then collects the players
     * whose memberId appears in those ids.
     */
    public ArrayList<Person> getChilds(String memberId) {

        ArrayList<Person> childs = new ArrayList<>(1);

        if (mTeam == null) {
            return childs;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return childs;
        }

        // Starts empty rather than null so that, when no parent matches, the size check below
        // sends the search on to inactiveMembers.
        List<String> childIds = new ArrayList<>(1);

        //Find the parent with memberId=id
        for (Person parent : mTeam.parents) {
            if (parent.memberId.equalsIgnoreCase(memberId)) {
                childIds = parent.playerIds;
                break;
            }
        }

        // Reached both when no parent matched and when the matching parent has no playerIds.
        if (childIds == null || childIds.size() == 0) {
            if (mTeam.inactiveMembers != null && !mTeam.inactiveMembers.isEmpty()) {
                for (Person player : mTeam.inactiveMembers) {
                    if (player.memberId.equalsIgnoreCase(memberId)) {
                        childIds = player.playerIds;
                        break;
                    }
                }
            }
            // If there are still no ids after the fallback, no children can be found.
            if (childIds == null || childIds.size() == 0) {
                return childs;
            }
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return childs;
        }

        // Cached so the early exit below can compare the result size with the number of requested
        // ids.
        int sizeOfChildIds = childIds.size();

        //Find the players whose memberId is in childIds
        for (Person player : mTeam.players) {
            for (int i = 0; i < sizeOfChildIds; i++) {
                if (player.memberId.equalsIgnoreCase(childIds.get(i))) {
                    childs.add(player);
                    // Stops as soon as as many players as ids have been found. For example, with
                    // playerIds ["a","b"] and players whose memberIds are a, c and b: a is added,
                    // c is skipped, b is added, the size reaches 2, and the rest of the list is
                    // not scanned.
                    if (childs.size() == sizeOfChildIds) {
                        return childs;
                    }
                }
            }
        }

        return childs;
    }

    /**
     * Returns the team's own coaches list, so adding to or removing from it changes the team. The
     * empty fallback is a fresh list that is not attached to the team.
     */
    public List<Person> getCoaches() {
        List<Person> coaches;
        if (mTeam != null && mTeam.coaches != null) {
            coaches = mTeam.coaches;
        } else {
            coaches = new ArrayList<>();
        }

        return coaches;
    }

    /**
     * Matches on the id field with case-sensitive equals, unlike the memberId lookups that ignore
     * case. The first match in getAllMembers order wins, so a person listed in two groups is found
     * in the earlier one.
     */
    public Person getMember(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        // Builds a fresh combined list on every call, so each lookup is a full pass over all
        // groups.
        ArrayList<Person> members = getAllMembers();

        if (members == null || members.isEmpty()) {
            return null;
        }

        for (Person person : members) {
            if (person != null && id.equals(person.id)) {
                return person;
            }
        }

        return null;
    }

    /**
     * Same search as getMember, but on memberId, and still case-sensitive.
     */
    public Person getMemberFor(String memberId) {
        if (TextUtils.isEmpty(memberId)) {
            return null;
        }

        ArrayList<Person> members = getAllMembers();

        if (members == null || members.isEmpty()) {
            return null;
        }

        for (Person person : members) {
            if (person != null && memberId.equals(person.memberId)) {
                return person;
            }
        }

        return null;
    }

    /**
     * Same live-list behaviour as getCoaches, applied to the others list.
     */
    public List<Person> getOtherMembers() {
        List<Person> others;
        if (mTeam != null && mTeam.others != null) {
            others = mTeam.others;
        } else {
            others = new ArrayList<>();
        }

        return others;
    }

    /**
     * Returns the first parent whose memberId equals the argument, ignoring case. Unlike
     * getChilds, it does not search inactive members.
     */
    public Person getParent(String memberId) {

        if (mTeam == null) {
            return null;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return null;
        }

        for (Person parent : mTeam.parents) {
            if (parent.memberId.equalsIgnoreCase(memberId)) {
                return parent;
            }
        }

        return null;
    }

    /**
     * @return the team's parents, or an empty list when the team has none set
     */
    public List<Person> getParents() {
        List<Person> parents;
        if (mTeam != null && mTeam.parents != null) {
            parents = mTeam.parents;
        } else {
            parents = new ArrayList<>();
        }

        return parents;
    }

    /**
     * Past members are the team's remPlayers list, returned live like the other group getters.
     */
    public List<Person> getPastMembers() {
        List<Person> players;
        if (mTeam != null && mTeam.remPlayers != null) {
            players = mTeam.remPlayers;
        } else {
            players = new ArrayList<>();
        }

        return players;
    }

    public List<Person> getPlayers() {
        List<Person> players;
        if (mTeam != null && mTeam.players != null) {
            players = mTeam.players;
        } else {
            players = new ArrayList<>();
        }

        return players;
    }

    /**
     * Like getChilds, but keeps only registered players, has no inactiveMembers fallback and no
     * early exit, so once ids are found every player is checked.
     */
    public ArrayList<Person> getRegisteredChilds(String memberId) {

        ArrayList<Person> childs = new ArrayList<>(1);

        if (mTeam == null) {
            return childs;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return childs;
        }

        List<String> childIds = new ArrayList<>(1);

        //Find the parent with memberId=id
        for (Person parent : mTeam.parents) {
            if (parent.memberId.equalsIgnoreCase(memberId)) {
                childIds = parent.playerIds;
                break;
            }
        }

        if (childIds == null || childIds.size() == 0) {
            return childs;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return childs;
        }

        int sizeOfChildIds = childIds.size();

        //Find the players whose memberId is in childIds
        for (Person player : mTeam.players) {
            for (int i = 0; i < sizeOfChildIds; i++) {
                if (player.isRegistered() && player.memberId.equalsIgnoreCase(childIds.get(i))) {
                    childs.add(player);
                }
            }
        }

        return childs;
    }

    /**
     * Returns the registered coaches in team order as a new list. It is empty when there is no
     * team or there are no coaches.
     */
    public ArrayList<Person> getRegisteredCoaches() {
        ArrayList<Person> coaches = new ArrayList<>(1);

        if (mTeam == null) {
            return coaches;
        }
        //If list is empty return
        if (mTeam.coaches == null || mTeam.coaches.isEmpty()) {
            return coaches;
        }

        for (Person coach : mTeam.coaches) {
            if (coach.isRegistered()) {
                coaches.add(coach);
            }
        }

        return coaches;
    }

    /**
     * Same registered filter, applied to the others list.
     */
    public ArrayList<Person> getRegisteredOtherMembers() {
        ArrayList<Person> others = new ArrayList<>(1);

        if (mTeam == null) {
            return others;
        }
        //If list is empty return
        if (mTeam.others == null || mTeam.others.isEmpty()) {
            return others;
        }

        for (Person parent : mTeam.others) {
            if (parent.isRegistered()) {
                others.add(parent);
            }
        }

        return others;
    }

    /**
     * The reverse of getRegisteredChilds. It reads parentIds from the first player whose memberId
     * matches, then keeps the registered parents whose memberId is among them, scanning all
     * parents.
     */
    public ArrayList<Person> getRegisteredParents(String memberId) {

        ArrayList<Person> parents = new ArrayList<>(1);

        if (mTeam == null) {
            return parents;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return parents;
        }

        // Empty by default, so an unmatched player id falls into the size check below and returns
        // no parents.
        List<String> parentIds = new ArrayList<>(1);

        //Find the player with memberId=id
        for (Person player : mTeam.players) {
            if (player.memberId.equalsIgnoreCase(memberId)) {
                parentIds = player.parentIds;
                break;
            }
        }

        if (parentIds == null || parentIds.size() == 0) {
            return parents;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return parents;
        }

        int sizeOfParentIds = parentIds.size();

        //Find the parents whose memberId is in parentIds
        for (Person parent : mTeam.parents) {
            for (int i = 0; i < sizeOfParentIds; i++) {

                if (parent.isRegistered() && parent.memberId.equalsIgnoreCase(parentIds.get(i))) {
                    parents.add(parent);
                }
            }
        }

        return parents;
    }

    /**
     * @param memberId the id of the person.
     * @return the number of registered parents.
     */
    public int getRegisteredParentsCount(String memberId) {
        // Counts the same matches that getRegisteredParents(memberId) would return, without
        // building the list.
        int count = 0;

        if (mTeam == null) {
            return 0;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return 0;
        }

        List<String> parentIds = new ArrayList<>(1);

        //Find the player with memberId=id
        for (Person player : mTeam.players) {
            if (player.memberId.equalsIgnoreCase(memberId)) {
                parentIds = player.parentIds;
                break;
            }
        }

        if (parentIds == null || parentIds.isEmpty()) {
            return 0;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return 0;
        }

        int sizeOfParentIds = parentIds.size();

        //Find the parents whose memberId is in parentIds
        for (Person parent : mTeam.parents) {
            for (int i = 0; i < sizeOfParentIds; i++) {
                if (parent.isRegistered() && parent.memberId.equalsIgnoreCase(parentIds.get(i))) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Mirror of getRegisteredChilds that keeps only players whose isRegistered() is false.
     */
    public ArrayList<Person> getUnRegisteredChilds(String memberId) {

        ArrayList<Person> childs = new ArrayList<>(1);

        if (mTeam == null) {
            return childs;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return childs;
        }

        List<String> childIds;
        childIds = new ArrayList<>(1);

        //Find the parent with memberId=id
        for (Person parent : mTeam.parents) {
            if (parent.memberId.equalsIgnoreCase(memberId)) {
                childIds = parent.playerIds;
                break;
            }
        }

        if (childIds == null || childIds.size() == 0) {
            return childs;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return childs;
        }

        int sizeOfChildIds = childIds.size();

        //Find the players whose memberId is in childIds
        for (Person player : mTeam.players) {
            for (int i = 0; i < sizeOfChildIds; i++) {
                if (!player.isRegistered() && player.memberId.equalsIgnoreCase(childIds.get(i))) {
                    childs.add(player);
                }
            }
        }

        return childs;
    }

    /**
     * Returns the coaches that are not registered, in team order.
     */
    public ArrayList<Person> getUnRegisteredCoaches() {
        ArrayList<Person> coaches = new ArrayList<>(1);

        if (mTeam == null) {
            return coaches;
        }
        //If list is empty return
        if (mTeam.coaches == null || mTeam.coaches.isEmpty()) {
            return coaches;
        }

        for (Person coach : mTeam.coaches) {
            if (!coach.isRegistered()) {
                coaches.add(coach);
            }
        }

        return coaches;
    }

    /**
     * Returns the others that are not registered, in team order.
     */
    public ArrayList<Person> getUnRegisteredOtherMembers() {
        ArrayList<Person> others = new ArrayList<>(1);

        if (mTeam == null) {
            return others;
        }
        //If list is empty return
        if (mTeam.others == null || mTeam.others.isEmpty()) {
            return others;
        }

        for (Person parent : mTeam.others) {
            if (!parent.isRegistered()) {
                others.add(parent);
            }
        }

        return others;
    }

    /**
     * Mirror of getRegisteredParents(memberId) that keeps only parents that are not registered.
     */
    public ArrayList<Person> getUnRegisteredParents(String memberId) {

        ArrayList<Person> parents = new ArrayList<>(1);

        if (mTeam == null) {
            return parents;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return parents;
        }

        List<String> parentIds = new ArrayList<>();

        //Find the player with memberId=id
        for (Person player : mTeam.players) {
            if (player.memberId.equalsIgnoreCase(memberId)) {
                parentIds = player.parentIds;
                break;
            }
        }

        if (parentIds == null || parentIds.size() == 0) {
            return parents;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return parents;
        }

        int sizeOfParentIds = parentIds.size();

        //Find the parents whose memberId is in parentIds
        for (Person parent : mTeam.parents) {
            for (int i = 0; i < sizeOfParentIds; i++) {
                if (!parent.isRegistered() && parent.memberId.equalsIgnoreCase(parentIds.get(i))) {
                    parents.add(parent);
                }
            }
        }

        return parents;
    }

    /**
     * Counts what getUnRegisteredParents(memberId) would return, without building the list.
     */
    public int getUnRegisteredParentsCount(String memberId) {
        int count = 0;

        if (mTeam == null) {
            return 0;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return 0;
        }

        List<String> parentIds = new ArrayList<>(1);

        //Find the player with memberId=id
        for (Person player : mTeam.players) {
            if (player.memberId.equalsIgnoreCase(memberId)) {
                parentIds = player.parentIds;
                break;
            }
        }

        if (parentIds == null || parentIds.size() == 0) {
            return 0;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return 0;
        }

        int sizeOfParentIds = parentIds.size();

        //Find the parents whose memberId is in parentIds
        for (Person parent : mTeam.parents) {
            for (int i = 0; i < sizeOfParentIds; i++) {
                if (!parent.isRegistered() && parent.memberId.equalsIgnoreCase(parentIds.get(i))) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Removes only the first parent whose memberId matches, ignoring case, and returns true. It
     * returns false when there is no team, no parents or no match. Because it removes from
     * mTeam.parents itself, the team changes.
     */
    public boolean removeParent(String memberId) {

        if (mTeam == null) {
            return false;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return false;
        }

        // The size is read once, and returning right after the removal keeps the loop from
        // indexing past the shrunken list.
        int sizeOfParent = mTeam.parents.size();

        for (int i = 0; i < sizeOfParent; i++) {
            if (mTeam.parents.get(i).memberId.equalsIgnoreCase(memberId)) {
                mTeam.parents.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Assigns mTeam before calling the setters, because each setter returns early while mTeam is
     * null. A null team leaves every query empty.
     */
    public PersonWrapper(Team team) {

        mTeam = team;
        if (team != null) {
            setCoaches(mTeam.coaches);
            setPlayers(mTeam.players);
            setParents(mTeam.parents);
            setOtherMembers(this.mTeam.others);
            setPastMembers(mTeam.remPlayers);
        }
    }

    /**
     * Concatenates the chosen groups, in a fixed order, into a new list. The team's lists are not
     * modified, but the Person objects are shared, so changes to them show in the team. Null or
     * empty groups are skipped, and a person in two selected groups appears twice.
     */
    public ArrayList<Person> getAllMembers(boolean coaches, boolean players, boolean parents,
                                           boolean others, boolean pastMembers) {

        ArrayList<Person> people = new ArrayList<>(1);

        if (mTeam == null) {
            return people;
        }

        if (coaches) {
            if (mTeam.coaches != null && !mTeam.coaches.isEmpty()) {
                for (Person person : mTeam.coaches) {
                    people.add(person);
                }
            }
        }

        if (players) {
            if (mTeam.players != null && !mTeam.players.isEmpty()) {
                for (Person person : mTeam.players) {
                    people.add(person);
                }
            }
        }

        if (parents) {
            if (mTeam.parents != null && !mTeam.parents.isEmpty()) {
                for (Person person : mTeam.parents) {
                    people.add(person);
                }
            }
        }

        if (others) {
            if (mTeam.others != null && !mTeam.others.isEmpty()) {
                for (Person person : mTeam.others) {
                    people.add(person);
                }
            }
        }

        if (pastMembers) {
            if (mTeam.remPlayers != null && !mTeam.remPlayers.isEmpty()) {
                for (Person person : mTeam.remPlayers) {
                    people.add(person);
                }
            }
        }

        return people;
    }

    /**
     * Finds the player whose memberId equals id, ignoring case, then collects the parents named in
     * that player's parentIds. It applies no registration filter, unlike
     * getRegisteredParents(memberId).
     */
    public ArrayList<Person> getParents(String id) {

        ArrayList<Person> parents = new ArrayList<>(1);

        if (mTeam == null) {
            return parents;
        }

        //If list is empty return
        if (mTeam.players == null || mTeam.players.isEmpty()) {
            return parents;
        }

        List<String> parentIds = new ArrayList<>(1);

        //Find the player with memberId=id
        for (Person player : mTeam.players) {
            if (player.memberId.equalsIgnoreCase(id)) {
                parentIds = player.parentIds;
                break;
            }
        }

        if (parentIds == null || parentIds.size() == 0) {
            return parents;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return parents;
        }

        int sizeOfParentIds = parentIds.size();

        //Find the parents whose memberId is in parentIds
        for (Person parent : mTeam.parents) {
            for (int i = 0; i < sizeOfParentIds; i++) {
                if (parent.memberId.equalsIgnoreCase(parentIds.get(i))) {
                    parents.add(parent);
                    // Early exit example: with parentIds ["m","d"] and parents m, d and x, it
                    // returns after adding d without checking x.
                    if (parents.size() == sizeOfParentIds) {
                        return parents;
                    }
                }
            }
        }

        return parents;
    }

    /**
     * Returns all registered parents, regardless of which player they belong to, unlike the
     * overload that takes a memberId.
     */
    public ArrayList<Person> getRegisteredParents() {

        ArrayList<Person> parents = new ArrayList<>(1);

        if (mTeam == null) {
            return parents;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return parents;
        }

        for (Person parent : mTeam.parents) {
            if (parent.isRegistered()) {
                parents.add(parent);
            }
        }

        return parents;
    }

    /**
     * Returns every parent on the team that is not registered, regardless of which player they
     * belong to.
     */
    public ArrayList<Person> getUnRegisteredParents() {

        ArrayList<Person> parents = new ArrayList<>(1);

        if (mTeam == null) {
            return parents;
        }

        //If list is empty return
        if (mTeam.parents == null || mTeam.parents.isEmpty()) {
            return parents;
        }

        for (Person parent : mTeam.parents) {
            if (!parent.isRegistered()) {
                parents.add(parent);
            }
        }

        return parents;
    }
}
