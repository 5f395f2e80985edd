/*
 * Decides what a tap on a roster row does for one person. If the person is inactive and the viewer
 * has privilege 8192, it shows a two-item activate and delete menu handled by
 * MemberActionClickListener. Otherwise admins go straight to the detail screen that fits the
 * person's kind, and other viewers reach those screens only when the matching privilege checks
 * pass. For a non-registered parent it first stores the person and the first linked child on
 * MainApplication, then starts NonRegParentDetailsActivity with team data as extras. The
 * fragment's shared dialog field is swapped for the new menu, so the menu it replaces is closed
 * first.
 */
package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the adapter, person and row position captured for one row. The position is passed
 * unchanged to the detail screens.
 */
class MemberClickListener implements View.OnClickListener {
    final TeamDetailFragment.RosterAdapter adapter;
    final Person person;
    final int position;

    MemberClickListener(TeamDetailFragment.RosterAdapter adapter, Person person, int position) {
        this.adapter = adapter;
        this.person = person;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The inactive branch wins whenever both tests hold, even for admins. An inactive member
        // whose viewer lacks privilege 8192 falls through to the admin and non-admin branches
        // below.
        if (person.isInactive() && Person.hasPrivilege(adapter.detailFragment.privileges, 8192)) {
            AlertDialog.Builder itemsMenuDialogBuilder = new AlertDialog.Builder(adapter.detailFragment.fragment.getActivity());
            itemsMenuDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Returns true only for the first press of the search key, so the dialog swallows
                // it. Every other key, including repeats of search, returns false and gets default
                // handling.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consume the search key
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            Resources res = adapter.detailFragment.fragment.getResources();
            List<String> list = new ArrayList<>();

            // Activate is added before delete, so the menu shows both labels in that order.
            // MemberActionClickListener matches by label, not by index, so the order does not
            // affect which action runs.
            list.add(res.getString(R.string.activate_member));
            list.add(res.getString(R.string.delete_member));

            if (list.size() > 0) {
                // The same array goes to setItems and to the listener, so a clicked index resolves
                // to the label that was shown.
                String[] items = list.toArray(new String[list.size()]);
                itemsMenuDialogBuilder.setItems(items, new MemberActionClickListener(this, items, res));

                // An earlier dialog held by the fragment is dismissed before the field is
                // overwritten, so it is not left on screen without a reference.
                if (adapter.detailFragment.dialog != null) {
                    adapter.detailFragment.dialog.dismiss();
                }
                adapter.detailFragment.dialog = itemsMenuDialogBuilder.create();
                adapter.detailFragment.dialog.setCanceledOnTouchOutside(true);
                adapter.detailFragment.dialog.show();
            }
        } else if (adapter.detailFragment.isAdmin) {
            // Admins get no privilege checks here. The person's kind alone picks the screen,
            // tested in this order: non-registered parent, coach, other member, then anyone else.
            if (person.isParent() && !person.isRegistered()) {
                //Non registered parent
                MainApplication application = ((MainApplication) adapter.detailFragment.fragment.getActivity().getApplication());
                // The current person is set to a new Person built from this one, while
                // application.person keeps the row's own object.
                application.setCurrentPerson(new Person(person));
                PersonWrapper personWrapper = application.getPersonWrapper();
                Person modifiedChild = null;
                // Only the first entry of playerIds is looked up. With no wrapper or an empty
                // list, the linked person is set to null.
                if (personWrapper != null && person.playerIds.size() > 0) {
                    modifiedChild = personWrapper.getChild(person.playerIds.get(0));
                }
                application.setLinkedPerson(modifiedChild);
                application.person = person;

                Intent intent = new Intent(adapter.detailFragment.fragment.getActivity(), NonRegParentDetailsActivity.class);
                // The team id and payment flag use the PersonActivity key prefix, while the other
                // extras use the NonRegParentDetailsActivity prefix. IS_ADD_PARENT is false on
                // this path.
                intent.putExtra("PersonActivity#TEAM_ID", adapter.detailFragment.teamId);
                intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", adapter.detailFragment.teamName);
                intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", adapter.detailFragment.teamCode);
                intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", adapter.detailFragment.currencySymbol);
                intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", false);
                intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", adapter.detailFragment.isAdmin);
                intent.putExtra("NonRegParentDetailsActivity#TEAM_CATEGORY", adapter.detailFragment.teamCategory);
                intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", adapter.detailFragment.isPaymentSupported);
                adapter.detailFragment.startActivity(intent);
            } else if (person.isCoach()) {
                Logger.logMessage("TeamDetailFragment", "onClick(): Coach");
                // Coach details go through the detail fragment itself, while other members and
                // everyone else go through its fragment field.
                adapter.detailFragment.openCoachDetail(person, position);
            } else if (person.isOtherMember()) {
                Logger.logMessage("TeamDetailFragment", "onClick(): Other member");
                adapter.detailFragment.fragment.openOtherMemberDetails(person, position);
            } else {
                adapter.detailFragment.fragment.openMemberDetails(person, position);
            }
        } else {
            // Viewers who cannot edit, and any tap on an admin member, take a narrower path. A
            // player can be opened only if the player is not the viewer, has at least one parent,
            // and the viewer is one of that player's registered parents. Every other case returns
            // with no action.
            if ((!adapter.detailFragment.canEdit || person.admin)) {
                if (!person.isMemberIsYou() && person.isPlayer() && person.hasAnyParent()) {
                    boolean openMemberDetails = false;
                    MainApplication application = ((MainApplication) adapter.detailFragment.fragment.getActivity().getApplication());
                    PersonWrapper personWrapper = application.getPersonWrapper();
                    if (personWrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {
                        // The viewer's member id is compared with each parent's id, ignoring case.
                        // Parents missing from the wrapper are skipped, and the loop stops at the
                        // first match. Example: parentIds [p1, p2], where p1 is not found and p2
                        // is registered with the viewer's id, opens the details.
                        String currentPersonId = PreferenceStore.getUserMemberId();
                        for (final String parentId : person.parentIds) {
                            final Person parent = personWrapper.getParent(parentId);
                            if (parent != null) {
                                if (parent.isRegistered() && parent.id.equalsIgnoreCase(currentPersonId)) {
                                    openMemberDetails = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (openMemberDetails) {
                        adapter.detailFragment.fragment.openMemberDetails(person, position);
                    }
                }
                // Returning here leaves the privilege-gated branches below only for editors
                // viewing non-admin members.
                return;
            }
            // Branches are tried in order, each with its own privilege: 16 for a non-registered
            // parent, 1 for a coach, 64 for other members, and 16 or 4 for the last branch. So a
            // non-registered parent without privilege 16 can still fall through and open member
            // details through privilege 4. If no branch matches, the tap does nothing.
            if (person.isParent() && !person.isRegistered() && Person.hasPrivilege(adapter.detailFragment.privileges, 16)) {
                //Non registered parent
                MainApplication application = ((MainApplication) adapter.detailFragment.fragment.getActivity().getApplication());
                // Same MainApplication setup and extras as the admin path, so both launches of
                // NonRegParentDetailsActivity must be kept in step.
                application.setCurrentPerson(new Person(person));
                PersonWrapper personWrapper = application.getPersonWrapper();
                Person modifiedChild = null;
                if (personWrapper != null && person.playerIds.size() > 0) {
                    modifiedChild = personWrapper.getChild(person.playerIds.get(0));
                }
                application.setLinkedPerson(modifiedChild);
                application.person = person;

                Intent intent = new Intent(adapter.detailFragment.fragment.getActivity(), NonRegParentDetailsActivity.class);
                intent.putExtra("PersonActivity#TEAM_ID", adapter.detailFragment.teamId);
                intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", adapter.detailFragment.teamName);
                intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", adapter.detailFragment.teamCode);
                intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", adapter.detailFragment.currencySymbol);
                intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", false);
                intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", adapter.detailFragment.isAdmin);
                intent.putExtra("NonRegParentDetailsActivity#TEAM_CATEGORY", adapter.detailFragment.teamCategory);
                intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", adapter.detailFragment.isPaymentSupported);
                adapter.detailFragment.startActivity(intent);
            } else if (person.isCoach() && Person.hasPrivilege(adapter.detailFragment.privileges, 1)) {
                Logger.logMessage("TeamDetailFragment", "onClick(): Coach");
                adapter.detailFragment.openCoachDetail(person, position);
            } else if (person.isOtherMember() && Person.hasPrivilege(adapter.detailFragment.privileges, 64)) {
                Logger.logMessage("TeamDetailFragment", "onClick(): Other member");
                adapter.detailFragment.fragment.openOtherMemberDetails(person, position);
            } else if (Person.hasPrivilege(adapter.detailFragment.privileges, 16) || Person.hasPrivilege(adapter.detailFragment.privileges, 4)) {
                adapter.detailFragment.fragment.openMemberDetails(person, position);
            }
        }
    }
}
