package com.brirorix.instateam.ui;

import android.content.res.Resources;
import android.text.TextUtils;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.util.EmailUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TeamDetailFragment extends BaseFragment {

    boolean isAdmin;
    /**
     * This is a bit mask tested with Person.hasPrivilege against single-bit values such as 4096 (1
     * << 12) and 8192 (1 << 13).
     */
    int privileges;
    private boolean isMember;
    private boolean isLoading;
    private boolean isFollower;
    private boolean isMemberOnlyTeam;

    TeamDetailFragment fragment;

    /**
     * Builds the option labels for one member's action menu. The branches are tried in order and
     * only the first that matches adds anything. So an admin viewing a past member gets the
     * past-member list and never the delete or leave entries. If no branch matches, the list comes
     * back empty.
     */
    private ArrayList<String> getMemberOptions2(Person person, boolean isYou, int playerId) {

        Logger.logMessage("TeamDetailFragment", "getMemberOptions(): Person Type = " + person.mPersonType + ", name = " + person.firstName);

        // A detached fragment or a finishing activity yields an empty list instead of reading
        // resources. The log call above already dereferences person, so person must not be null.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return new ArrayList<>();
        }

        // Resources, and below that the application, are read through the fragment field rather
        // than this instance, so that field must be set before this method runs.
        Resources res = fragment.getResources();
        ArrayList<String> options = new ArrayList<>();

        if (isAdmin && person.isPastMember()) {
            // I am Admin and this user is past member
            Logger.logMessage("TeamDetailFragment", "I am Admin: Past member");
            // A past member with no id never gets messaging entries. With an id, either
            // registration or bit 4096 enables them.
            if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(privileges, 4096))) {
                // Blocked and unblocked states are exclusive. A blocked person offers only
                // unblock; otherwise both send and block are listed.
                if (person.blocked) {
                    options.add(res.getString(R.string.unblock_messaging));
                } else {
                    options.add(res.getString(R.string.send_msg));
                    options.add(res.getString(R.string.block_messaging));
                }
            }
            // SMS is nested under the phone check, so it only appears alongside call_member, and
            // only with bit 8192.
            if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                options.add(res.getString(R.string.call_member));
                if (Person.hasPrivilege(privileges, 8192)) {
                    options.add(res.getString(R.string.send_sms));
                }
            }
            if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                options.add(res.getString(R.string.call_guardian));
            }

            // Adding to contacts needs at least one phone number or email and is never offered for
            // the viewer's own entry.
            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }

        } else if (person.isInactive() && Person.hasPrivilege(privileges, 8192)) {
            // I have manage team privilege
            Logger.logMessage("TeamDetailFragment", "I have manage team privilege: Inactive member");
            // This branch is reached by any viewer holding bit 8192 (1 << 13), not only admins, as
            // long as the admin past-member case did not match first. An inactive member then
            // offers only activate and delete.
            options.add(res.getString(R.string.activate_member));
            options.add(res.getString(R.string.delete_member));

        } else if (isAdmin) {
            // I am Admin
            Logger.logMessage("TeamDetailFragment", "I am Admin");

            // The activity's application is cast to MainApplication. A null wrapper only disables
            // the child check.
            PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();

            // whether the signed-in user is a registered parent of this person
            boolean isMyChild = false;
            // isMyChild becomes true when any listed parent id resolves to a registered parent
            // whose id matches the stored member id, ignoring case. Example: parentIds ["a", "b"],
            // with getParent("b") registered as "M7" and stored id "m7", gives true. On a
            // member-only team it stays false in this branch, while the member branches compute it
            // regardless. A null wrapper or an empty parent list also leaves it false.
            if (!isMemberOnlyTeam && personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                String myMemberId = PreferenceStore.getUserMemberId();
                Person parent;
                for (String parentId : person.parentIds) {
                    parent = personWrapper.getParent(parentId);
                    // A null stored member id makes equalsIgnoreCase return false, so no parent
                    // matches.
                    if (parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(myMemberId)) {
                        isMyChild = true;
                        break;
                    }
                }
            }

            if (person.isRegistered()) {
                // Registered user
                Logger.logMessage("TeamDetailFragment", "I am Admin: User is registered");
                if (!isYou) {
                    // Its not me
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                    if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                        options.add(res.getString(R.string.call_member));
                        if (Person.hasPrivilege(privileges, 8192)) {
                            options.add(res.getString(R.string.send_sms));
                        }
                    }
                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(res.getString(R.string.call_guardian));
                    }
                } else {
                    // Its me
                    Logger.logMessage("TeamDetailFragment", "I am Admin: Its ME :)");
                    // add_child is offered only on the viewer's own entry, when that entry has no
                    // parent and the team is not member-only.
                    if (!isMemberOnlyTeam && !person.hasAnyParent()) {
                        options.add(res.getString(R.string.add_child));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Admin: User is Un registered");
                if (!TextUtils.isEmpty(person.id) && Person.hasPrivilege(privileges, 4096)) {
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                }
                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                    options.add(res.getString(R.string.call_member));
                    if (Person.hasPrivilege(privileges, 8192)) {
                        options.add(res.getString(R.string.send_sms));
                    }
                }
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(res.getString(R.string.call_guardian));
                }
            }

            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }
            // Admins always see members_details and volunteer_hours, whoever the target is.
            options.add(res.getString(R.string.members_details));

            if (person.hasAnyParent() && !isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Admin: Parent found");
                options.add(res.getString(R.string.view_parent_info));
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Admin: No Parent found");
            }
            if (!isMemberOnlyTeam && !isYou && isMyChild) {
                options.add(res.getString(R.string.add_parent));
            }

            // Dues appear only in the admin branch. The viewer must be a member and not a
            // follower. The target must be the viewer or the viewer's child, or the viewer must
            // hold bit 16777216 (1 << 24). An admin who is not also a member never sees this
            // entry.
            if (!person.isInactive() && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 16777216))) {
                options.add(res.getString(R.string.view_dues_and_payments));
            }
            // Track items needs an active player with itemsPending set. The viewer must be a
            // member who is that player or a parent, or who holds bit 8192. The same test is
            // repeated in both member branches, so any change has to be made in all three places.
            if (person.isPlayer() && !person.isInactive() && person.itemsPending && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
                options.add(res.getString(R.string.team_track_items));
            }
            options.add(res.getString(R.string.volunteer_hours));

            // An admin cannot delete their own entry from here; leave_team takes the place of the
            // delete entries.
            if (!isYou) {
                if (!person.noImage) {
                    options.add(res.getString(R.string.view_image));
                }
                options.add(res.getString(R.string.delete_member));
                options.add(res.getString(R.string.delete_multiple_member));
            } else {
                options.add(res.getString(R.string.leave_team));
            }

        } else if (isMember && isLoading) {
            // I am member with privileges
            Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges");

            PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();

            boolean isMyChild = false;
            if (personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                String myMemberId = PreferenceStore.getUserMemberId();
                Person parent;
                for (String parentId : person.parentIds) {
                    parent = personWrapper.getParent(parentId);
                    if (parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(myMemberId)) {
                        isMyChild = true;
                        break;
                    }
                }
            }

            if (person.isRegistered()) {
                // Registered user
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : User is registered");
                if (!isYou) {
                    // Its not me
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                    if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                        options.add(res.getString(R.string.call_member));
                        if (Person.hasPrivilege(privileges, 8192)) {
                            options.add(res.getString(R.string.send_sms));
                        }
                    }
                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(res.getString(R.string.call_guardian));
                    }
                } else {
                    // Its me
                    Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : Its ME :)");
                    if (!isMemberOnlyTeam && !person.hasAnyParent()) {
                        options.add(res.getString(R.string.add_child));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : User is Un registered");
                if (!TextUtils.isEmpty(person.id) && Person.hasPrivilege(privileges, 4096)) {
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                }
                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                    options.add(res.getString(R.string.call_member));
                    if (Person.hasPrivilege(privileges, 8192)) {
                        options.add(res.getString(R.string.send_sms));
                    }
                }
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(res.getString(R.string.call_guardian));
                }
            }

            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }

            // This chain adds at most one members_details entry. Targets flagged admin never
            // qualify through a privilege bit. A coach needs bit 1, a player bit 4 and an other
            // member bit 64. A registered parent viewing their own player child gets it through
            // the last arm.
            if (!person.admin && person.isCoach() && Person.hasPrivilege(privileges, 1)) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to add coach");
                options.add(res.getString(R.string.members_details));
            } else if (!person.admin && person.isPlayer() && Person.hasPrivilege(privileges, 4)) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to add player");
                options.add(res.getString(R.string.members_details));
            } else if (!person.admin && person.isOtherMember() && Person.hasPrivilege(privileges, 64)) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to add other");
                options.add(res.getString(R.string.members_details));
            } else if (!isYou && person.isPlayer() && person.hasAnyParent() && isMyChild) {
                options.add(res.getString(R.string.members_details));
            }

            if (person.hasAnyParent() && !isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : Parent found");
                options.add(res.getString(R.string.view_parent_info));
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : NO Parent found");
            }
            if (!isMemberOnlyTeam && !isYou && isMyChild) {
                options.add(res.getString(R.string.add_parent));
            }

            if (person.isPlayer() && !person.isInactive() && person.itemsPending && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
                options.add(res.getString(R.string.team_track_items));
            }
            // Outside the admin branch, volunteer hours need bit 8192, the viewer's own entry, or
            // the viewer's child.
            if (Person.hasPrivilege(privileges, 8192) || isYou || isMyChild) {
                options.add(res.getString(R.string.volunteer_hours));
            }
            if (!isYou) {
                if (!person.noImage) {
                    options.add(res.getString(R.string.view_image));
                }
                // Removal mirrors the chain above with bits 2, 8 and 128. Admin targets can never
                // be removed from this branch, and the viewer's own entry gets leave_team instead.
                if (!person.admin) {
                    if (person.isCoach() && Person.hasPrivilege(privileges, 2)) {
                        Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to remove coach");
                        options.add(res.getString(R.string.delete_member));
                        options.add(res.getString(R.string.delete_multiple_member));
                    } else if (person.isPlayer() && Person.hasPrivilege(privileges, 8)) {
                        Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to remove player");
                        options.add(res.getString(R.string.delete_member));
                        options.add(res.getString(R.string.delete_multiple_member));
                    } else if (person.isOtherMember() && Person.hasPrivilege(privileges, 128)) {
                        Logger.logMessage("TeamDetailFragment", "I am Member: I have privileges : privilege to remove other");
                        options.add(res.getString(R.string.delete_member));
                        options.add(res.getString(R.string.delete_multiple_member));
                    }
                }
            } else {
                options.add(res.getString(R.string.leave_team));
            }

        } else if (isMember) {
            // I am member without privileges
            PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();

            // This branch adds no delete entries. members_details is offered only for the viewer's
            // own child when that child is a player.
            boolean isMyChild = false;
            if (personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                String myMemberId = PreferenceStore.getUserMemberId();
                Person parent;
                for (String parentId : person.parentIds) {
                    parent = personWrapper.getParent(parentId);
                    if (parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(myMemberId)) {
                        isMyChild = true;
                        break;
                    }
                }
            }

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Member: User is registered");
                if (!isYou) {
                    // Its not me
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                    if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                        options.add(res.getString(R.string.call_member));
                        if (Person.hasPrivilege(privileges, 8192)) {
                            options.add(res.getString(R.string.send_sms));
                        }
                    }
                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(res.getString(R.string.call_guardian));
                    }
                } else {
                    // Its me
                    Logger.logMessage("TeamDetailFragment", "I am Member: Its ME :)");
                    if (!isMemberOnlyTeam && !person.hasAnyParent()) {
                        options.add(res.getString(R.string.add_child));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: User is Un registered");
                if (!TextUtils.isEmpty(person.id) && Person.hasPrivilege(privileges, 4096)) {
                    if (person.blocked) {
                        options.add(res.getString(R.string.unblock_messaging));
                    } else {
                        options.add(res.getString(R.string.send_msg));
                        options.add(res.getString(R.string.block_messaging));
                    }
                }
                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                    options.add(res.getString(R.string.call_member));
                    if (Person.hasPrivilege(privileges, 8192)) {
                        options.add(res.getString(R.string.send_sms));
                    }
                }
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(res.getString(R.string.call_guardian));
                }
            }

            if (!isYou && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone) || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {
                options.add(res.getString(R.string.add_to_contact));
            }

            if (!isYou && person.isPlayer() && person.hasAnyParent() && isMyChild) {
                options.add(res.getString(R.string.members_details));
            }

            if (person.hasAnyParent() && !isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Member: Parent found");
                options.add(res.getString(R.string.view_parent_info));
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: NO Parent found");
            }
            if (!isMemberOnlyTeam && !isYou && isMyChild) {
                options.add(res.getString(R.string.add_parent));
            }

            if (person.isPlayer() && !person.isInactive() && person.itemsPending && !isFollower && isMember && (person.isMemberIsYou() || person.isAnyParentIsYou(getActivity()) || Person.hasPrivilege(privileges, 8192))) {
                options.add(res.getString(R.string.team_track_items));
            }
            if (Person.hasPrivilege(privileges, 8192) || isYou || isMyChild) {
                options.add(res.getString(R.string.volunteer_hours));
            }
            if (!isYou && !person.noImage) {
                options.add(res.getString(R.string.view_image));
            }
            if (isYou) {
                options.add(res.getString(R.string.leave_team));
            }
        }
        return options;
    }

    private MemberRemover loader;

    /**
     * Creates one MemberRemover on first use and returns the same instance afterwards.
     */
    private MemberRemover getMenuHelper() {
        if (this.loader == null) {
            this.loader = new MemberRemover();
        }
        return this.loader;
    }
}
