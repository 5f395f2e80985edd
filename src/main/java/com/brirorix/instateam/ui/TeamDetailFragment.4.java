package com.brirorix.instateam.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.ui.phone.CoachDetailActivity;
import com.brirorix.instateam.ui.phone.MemberDetailsActivity;
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.OtherMemberDetailsActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.widget.NpaGridLayoutManager;
import com.brirorix.instateam.util.EmailUtils;
import java.util.ArrayList;
import java.util.List;

public class TeamDetailFragment extends BaseFragment{

    private com.nostra13.universalimageloader.core.c_2 avatarImageOptions;
    private com.nostra13.universalimageloader.core.c_2 teamImageOptions;

    private com.nostra13.universalimageloader.core.d_2 imageLoader;

    private PersonWrapper personWrapper;

    /**
     * Holds the last requestCode passed to an open method. The activity request code itself is
     * always 4.
     */
    private int deleteRequestCode;
    private boolean headerUpdatesPaused;
    private MemberGridAdapter sectionAdapter;
    private SectionAdapter memberAdapter;
    private RelativeLayout dateHeaderLayout;
    private TextView dateHeaderText;
    private ImageView downArrow;
    private ImageView previousHeaderButton;
    private NpaGridLayoutManager gridLayoutManager;

    private UiHandler handler;

    /**
     * Several methods use this in place of this, so it must be assigned before they are called.
     */
    TeamDetailFragment fragment;

    String teamId;
    String teamName;
    String teamCode;

    String teamCategory;
    String currencySymbol;

    boolean isPaymentSupported;
    boolean isAdmin;

    int privileges;
    private boolean isFollower;
    private boolean isMember;
    private boolean isLoading;
    private boolean isMemberOnlyTeam;
    private String paymentRecipient;

    /**
     * firstPosition is this section's own adapter position. previousPosition and nextPosition stay
     * -1 until they are linked to neighbouring sections.
     */
    private class SectionHeader{
        CharSequence title;

        int previousPosition;
        int nextPosition;
        int firstPosition;

        int adjustedPosition = 0;

        SectionHeader(int firstPosition, CharSequence title){

            this.firstPosition = firstPosition;
            this.title = title;

            this.previousPosition = -1;
            this.nextPosition = -1;
        }

    }

    /**
     * Builds the action labels for a parent row, in display order, based on the viewer's role:
     * admin, member with isLoading set, or plain member. A viewer who is none of these gets an
     * empty list. The "position" argument does not affect the result.
     */
    private ArrayList<String> getParentOptions2(Person person, boolean isUserSelf, int position) {

        Logger.logMessage("TeamDetailFragment", "getParentOptions()");

        // Resources come from the "fragment" field, not from this, so that field must be set
        // before this method runs.
        Resources resources = fragment.getResources();

        ArrayList<String> options = new ArrayList<String>();

        if (isAdmin) {
            Logger.logMessage("TeamDetailFragment", "I am Admin");

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Admin: Parent is registered");

                if (!isUserSelf) {

                    // Unblock and the send/block pair never appear together: a blocked person is
                    // only offered unblock.
                    if (person.blocked) {

                        options.add(resources
                                .getString(R.string.unblock_messaging));

                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources
                                .getString(R.string.block_messaging));
                    }

                    // The call option needs at least one phone number. SMS sits inside that check,
                    // so it is never offered without call.
                    if (!TextUtils.isEmpty(person.phone)
                            || !TextUtils.isEmpty(person.secondaryPhone)) {

                        options.add(resources.getString(R.string.call_member));

                        /* Is SMS Supported */
                        if (Person.hasPrivilege(privileges, 8192)) {

                            options.add(resources.getString(R.string.send_sms));
                        }
                    }

                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                            || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(resources
                                .getString(R.string.call_guardian));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Admin: Parent is Un registered");

                // An unregistered parent can be messaged only when they have an id and the
                // viewer's privileges include flag 4096.
                if (!TextUtils.isEmpty(person.id)
                        && Person.hasPrivilege(privileges, 4096)) {

                    if (person.blocked) {
                        options.add(resources.getString(R.string.unblock_messaging));
                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources.getString(R.string.block_messaging));
                    }
                }

                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {

                    options.add(resources.getString(R.string.call_member));

                    /* Is SMS Supported */
                    if (Person.hasPrivilege(privileges, 8192)) {

                        options.add(resources.getString(R.string.send_sms));
                    }
                }

                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                        || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(resources.getString(R.string.call_guardian));
                }
            }

            if (!isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Admin: I can add child to parent");
                options.add(resources.getString(R.string.add_child));
            }

            // Add to contact needs at least one phone or email and is never offered on the
            // viewer's own row.
            if (!isUserSelf
                    && (!TextUtils.isEmpty(person.phone)
                    || !TextUtils.isEmpty(person.secondaryPhone)
                    || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {

                options.add(resources.getString(R.string.add_to_contact));
            }

            // Dues need an active person, a viewer who is a member but not a follower, and either
            // the viewer's own row or flag 16777216 (1 << 24).
            if (!person.isInactive() && !isFollower && isMember && (person.isMemberIsYou() || Person.hasPrivilege(privileges, 16777216))) {
                options.add(resources.getString(R.string.view_dues_and_payments));
            }

            // Inside the admin branch this holds, so admins always get the volunteer-hours entry.
            if (isAdmin) {
                options.add(resources.getString(R.string.volunteer_hours));
            }

            if (!isUserSelf && !person.noImage) {
                options.add(resources.getString(R.string.view_image));
            }

            options.add(resources.getString(R.string.parent_details));

            // Delete entries appear only for other people, and leave team only for the viewer's
            // own row, so the two never appear together.
            if(!isUserSelf) {

                options.add(resources.getString(R.string.delete_parent));
                options.add(resources.getString(R.string.delete_multiple_member));
            }

            if (isUserSelf) {
                options.add(resources.getString(R.string.leave_team));
            }
        } else if (isMember && isLoading) {

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Privileged Member: Parent is registered");

                if (!isUserSelf) {

                    if (person.blocked) {

                        options.add(resources
                                .getString(R.string.unblock_messaging));

                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources
                                .getString(R.string.block_messaging));
                    }

                    if (!TextUtils.isEmpty(person.phone)
                            || !TextUtils.isEmpty(person.secondaryPhone)) {

                        options.add(resources.getString(R.string.call_member));

                        /* Is SMS Supported */
                        if (Person.hasPrivilege(privileges, 8192)) {

                            options.add(resources.getString(R.string.send_sms));
                        }
                    }

                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                            || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(resources
                                .getString(R.string.call_guardian));
                    }
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Privileged Member: Parent is Un registered");

                if (!TextUtils.isEmpty(person.id)
                        && Person.hasPrivilege(privileges, 4096)) {

                    if (person.blocked) {
                        options.add(resources.getString(R.string.unblock_messaging));
                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources.getString(R.string.block_messaging));
                    }
                }

                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {

                    options.add(resources.getString(R.string.call_member));

                    /* Is SMS Supported */
                    if (Person.hasPrivilege(privileges, 8192)) {

                        options.add(resources.getString(R.string.send_sms));
                    }
                }

                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                        || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(resources.getString(R.string.call_guardian));
                }
            }

            if (!isMemberOnlyTeam) {
                Logger.logMessage("TeamDetailFragment", "I am Privileged Member: I can add child to parent");
                options.add(resources.getString(R.string.add_child));
            }

            if (Person.hasPrivilege(privileges, 8192)
                    || isUserSelf) {
                options.add(resources.getString(R.string.volunteer_hours));
            }

            if (!isUserSelf
                    && (!TextUtils.isEmpty(person.phone)
                    || !TextUtils.isEmpty(person.secondaryPhone)
                    || !EmailUtils.isEmpty(person.primaryEmail) || !EmailUtils.isEmpty(person.secondaryEmail))) {

                options.add(resources.getString(R.string.add_to_contact));
            }

            if (!person.admin
                    && Person.hasPrivilege(privileges, 16)) {
                options.add(resources.getString(R.string.parent_details));
            }

            if (!isUserSelf && !person.noImage) {
                options.add(resources.getString(R.string.view_image));
            }

            if (!isUserSelf
                    && !person.admin
                    && Person.hasPrivilege(privileges, 32)) {
                options.add(resources.getString(R.string.delete_parent));
                options.add(resources.getString(R.string.delete_multiple_member));
            }

            if (isUserSelf) {
                options.add(resources.getString(R.string.leave_team));
            }
        } else if (isMember) {

            if (person.isRegistered()) {
                Logger.logMessage("TeamDetailFragment", "I am Member: Parent is registered");

                if (!isUserSelf) {

                    if (person.blocked) {

                        options.add(resources
                                .getString(R.string.unblock_messaging));

                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources
                                .getString(R.string.block_messaging));
                    }

                    if (!TextUtils.isEmpty(person.phone)
                            || !TextUtils.isEmpty(person.secondaryPhone)) {

                        options.add(resources.getString(R.string.call_member));

                        /* Is SMS Supported */
                        if (Person.hasPrivilege(privileges, 8192)) {

                            options.add(resources.getString(R.string.send_sms));
                        }
                    }

                    if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                            || !TextUtils.isEmpty(person.emergencyNumber)) {
                        options.add(resources
                                .getString(R.string.call_guardian));
                    }
                } else if (!isMemberOnlyTeam) {
                    Logger.logMessage("TeamDetailFragment", "I am Member: Its ME :)");
                    options.add(resources.getString(R.string.add_child));
                }
            } else {
                Logger.logMessage("TeamDetailFragment", "I am Member: Parent is Un registered");

                if (!TextUtils.isEmpty(person.id)
                        && Person.hasPrivilege(privileges, 4096)) {

                    if (person.blocked) {
                        options.add(resources.getString(R.string.unblock_messaging));
                    } else {
                        options.add(resources.getString(R.string.send_msg));
                        options.add(resources.getString(R.string.block_messaging));
                    }
                }

                if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {

                    options.add(resources.getString(R.string.call_member));

                    /* Is SMS Supported */
                    if (Person.hasPrivilege(privileges, 8192)) {

                        options.add(resources.getString(R.string.send_sms));
                    }
                }

                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)
                        || !TextUtils.isEmpty(person.emergencyNumber)) {
                    options.add(resources.getString(R.string.call_guardian));
                }
            }

            if (Person.hasPrivilege(privileges, 8192)
                    || isUserSelf) {
                options.add(resources.getString(R.string.volunteer_hours));
            }

            if (!isUserSelf
                    && (!TextUtils.isEmpty(person.phone)
                        || !TextUtils.isEmpty(person.secondaryPhone)
                        || !EmailUtils.isEmpty(person.primaryEmail)
                        || !EmailUtils.isEmpty(person.secondaryEmail))) {

                options.add(resources.getString(R.string.add_to_contact));
            }

            if (!isUserSelf && !person.noImage) {
                options.add(resources.getString(R.string.view_image));
            }

            if (isUserSelf) {
                options.add(resources.getString(R.string.leave_team));
            }
        }
        return options;
    }

    /**
     * Does nothing unless headerUpdatesPaused is true and both the layout manager and
     * memberAdapter exist.
     */
    private void updateStickyHeader() {

        if(headerUpdatesPaused && gridLayoutManager != null && memberAdapter != null) {

            int firstVisibleItemPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // the header is then left unchanged.
            if(firstVisibleItemPosition >= 0) {

                // On a section row, shows its title and wires the arrow buttons. On an item row,
                // the adapter position is mapped through toInnerPosition before sectionAdapter is
                // asked for the title.
                if (memberAdapter.isSection(firstVisibleItemPosition)) {

                    // First Visible Item is a Header
                    dateHeaderText.setText(memberAdapter.getSectionTitle(firstVisibleItemPosition));

                    // Previous header exists?
                    if(memberAdapter.sections.get(firstVisibleItemPosition).previousPosition != -1){

                        fragment.previousHeaderButton.setVisibility(View.VISIBLE);
                        fragment.previousHeaderButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The listener reads the section at the position captured when it
                                // was bound. The header is recomputed 300 ms later from the new
                                // first visible row.
                                gridLayoutManager.scrollToPositionWithOffset(memberAdapter.sections.get(firstVisibleItemPosition).previousPosition, 0);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStickyHeader();
                                    }
                                }, 300);
                            }
                        });
                    }
                    else{
                        // INVISIBLE keeps the button's space in the layout. Clearing the listener
                        // stops an old jump target from firing.
                        fragment.previousHeaderButton.setVisibility(View.INVISIBLE);
                        fragment.previousHeaderButton.setOnClickListener(null);
                    }

                    // Next header exists?
                    if(memberAdapter.sections.get(firstVisibleItemPosition).nextPosition != -1){

                        fragment.downArrow.setVisibility(View.VISIBLE);
                        fragment.downArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                gridLayoutManager.scrollToPositionWithOffset(memberAdapter.sections.get(firstVisibleItemPosition).nextPosition, 0);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStickyHeader();
                                    }
                                }, 300);
                            }
                        });
                    }
                    else{
                        fragment.downArrow.setVisibility(View.INVISIBLE);
                        fragment.downArrow.setOnClickListener(null);
                    }
                }
                else{
                    dateHeaderText.setText(sectionAdapter.getItemTitle(memberAdapter.toInnerPosition(firstVisibleItemPosition)));
                }

                // The header layout is shown only when its text is non-empty. This method never
                // hides it again.
                if (!TextUtils.isEmpty(dateHeaderText.getText().toString())) {
                    dateHeaderLayout.setVisibility(View.VISIBLE);
                    // bringToFront keeps the header drawn above the list.
                    dateHeaderLayout.bringToFront();
                }
            }
        }
    }

    private void initActionBarItems() {

        Logger.logMessage("TeamDetailFragment", "initActionbarItems()");

        // The action bar call is made only when the host is an AppCompatActivity; for other hosts
        // it is skipped.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).n().u(true);
        }
    }

    /**
     * Returns true for a null child. For a registered parent, returns true when the list holds a
     * registered entry with the same id, ignoring case. A null or empty list, or any other child,
     * gives false. A registered entry with a null id throws.
     */
    private boolean containsRegisteredParent(Person child, List<Person> list) {

        if (child == null) {
            return true;
        }

        if (child.isParent() && child.isRegistered()) {

            if (list != null && !list.isEmpty()) {

                for (Person person : list) {

                    if (person.isRegistered() && person.id.equalsIgnoreCase(child.id)) {
                        return true;
                    }
                }

            } else {
                return false;
            }

        }

        return false;
    }

    /**
     * The owner person and application.person are set to the same instance that was passed in. The
     * member screens pass new Person objects instead.
     */
    final void openCoachDetail(Person person, int requestCode) {

        this.deleteRequestCode = requestCode;

        // Requires the fragment to be attached; getActivity() is null otherwise.
        final MainApplication application = (MainApplication) fragment.getActivity().getApplication();

        application.setOwnerPerson( person );
        application.person = person;

        final Intent intent = new Intent(fragment.getActivity(), CoachDetailActivity.class);

        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("CoachDetailActivity#TEAM_NAME", teamName);
        intent.putExtra("CoachDetailActivity#TEAM_CODE", teamCode);
        intent.putExtra("CoachDetailActivity#PAYMENT_RECIPIENT", paymentRecipient);
        intent.putExtra("CoachDetailActivity#CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("CoachDetailActivity#TEAM_CATEGORY", teamCategory);
        intent.putExtra("CoachDetailActivity#IS_ADMIN", isAdmin);
        intent.putExtra("CoachDetailActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

        // The team JSON extra is added only when the wrapper and its team exist, so the receiver
        // must cope with it being absent.
        if(personWrapper != null && personWrapper.mTeam != null) {

            final Gson gson = new Gson();
            intent.putExtra("CoachDetailActivity#TEAM_INFO_JSON", gson.toJson(personWrapper.mTeam));
        }

        // All three detail screens use request code 4, whatever requestCode was passed in.
        startActivityForResult(intent, 4);
    }

    /**
     * Does nothing when the application has no wrapper or team. Only the current team is offered
     * as a message target.
     */
    private void sendMessageToMembers(){

        final ArrayList<TeamToSendMsg> teams = new ArrayList<>();

        final MainApplication application = (MainApplication) fragment.getActivity().getApplication();

        final PersonWrapper wrapper = application.getPersonWrapper();

        if (wrapper != null && wrapper.mTeam != null) {

            final Team currentTeam = wrapper.mTeam;
            teams.add(new TeamToSendMsg(currentTeam));

            application.setTeamsToSendAlt(teams);

            ArrayList<Person> remoevdYou = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(wrapper.getAllMembers()));

            // A null result from removeYou is treated as an empty list, so the size check below
            // cannot throw.
            if (remoevdYou == null) {
                remoevdYou = new ArrayList<>(1);
            }

            final List<Group> groups = wrapper.mTeam.groups;

            if (groups != null && !groups.isEmpty()) {

                // Groups are copied into a new list before being handed to the application.
                final ArrayList<Group> someGroups = new ArrayList<>();

                for (Group someGroup : wrapper.mTeam.groups) {
                    someGroups.add(someGroup);
                }

                application.setGroups(someGroups);
            }

            // && binds tighter than ||, so the member list opens when there are people or at least
            // one group. Otherwise an explanatory dialog is shown.
            if (remoevdYou.size() > 0 || application.getGroups() != null && application.getGroups().size() > 0) {

                SendMessageActivity.clearSavedPreferences();

                application.setPeople(remoevdYou);

                final Intent intent = new Intent( fragment.getActivity(), MemberListToSendMsgActivity.class);

                intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", teamId);
                intent.putExtra("MemberListToSendMsgActivity#PRIVILEGE", privileges);
                // The cast stores a byte extra, so the receiver must read it as a byte; an int
                // read would return its default.
                intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 0);

                startActivity(intent);

            } else {

                // The capacity matches the two strings put below.
                final Bundle bundle = new Bundle(2);
                bundle.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(
                        R.string.app_name));
                bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(
                        R.string.no_registered_user_to_send_msg));

                showCustomDialog3(1, bundle);
            }
        }
    }

    /**
     * The primary person and application.person each receive their own new Person built from the
     * row, not the row object itself.
     */
    final void openMemberDetails(Person person, int requestCode) {

        this.deleteRequestCode = requestCode;

        MainApplication application = (MainApplication) getActivity().getApplication();

        application.setPrimaryPerson( new Person(person) );
        application.person = new Person(person);

        Intent intent = new Intent(getActivity(), MemberDetailsActivity.class);

        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("MemberDetailsActivity#TEAM_NAME", teamName);
        intent.putExtra("MemberDetailsActivity#TEAM_CODE", teamCode);
        intent.putExtra("MemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
        intent.putExtra("MemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("MemberDetailsActivity#BOOLEAN_EXTRA_IS_PARENT", person.isParent());

        intent.putExtra("MemberDetailsActivity#IS_ADMIN", isAdmin);
        intent.putExtra("MemberDetailsActivity#TEAM_CATEGORY", teamCategory);

        intent.putExtra("MemberDetailsActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

        // The parent check runs only when the viewer lacks flag 4, the row is not the viewer, and
        // the row is a player with a parent.
        if (!Person.hasPrivilege(privileges, 4) && !person.isMemberIsYou() && person.isPlayer() && person.hasAnyParent() ) {

            boolean isParentOfThisMember = false;

            PersonWrapper wrapper = application.getPersonWrapper();

            if( wrapper != null && person.parentIds != null && !person.parentIds.isEmpty()) {

                String userMemberId = PreferenceStore.getUserMemberId();

                Person parent;

                for (String parentId : person.parentIds) {

                    parent = wrapper.getParent(parentId);

                    // Parent ids are matched against the stored user member id, ignoring case.
                    // Unregistered or unknown parents never match.
                    if( parent != null && parent.isRegistered() && parent.id.equalsIgnoreCase(userMemberId)){

                        isParentOfThisMember = true;
                        break;
                    }
                }
            }

            // The extra is put only when true, so its absence must mean false to the receiver.
            if( isParentOfThisMember ) {
                intent.putExtra("MemberDetailsActivity#IS_PARENT_OF_THIS_MEMBER", true);
            }
        }

        startActivityForResult(intent, 4);
    }

    /**
     * Same setup as openMemberDetails, but without the parent check. The team category key comes
     * from the activity's constant rather than a literal.
     */
    final void openOtherMemberDetails(Person person, int requestCode) {

        this.deleteRequestCode = requestCode;

        MainApplication application = (MainApplication) getActivity()
                .getApplication();

        application.setPrimaryPerson( new Person(person) );
        application.person = new Person(person);

        Intent intent = new Intent(getActivity(), OtherMemberDetailsActivity.class);

        intent.putExtra("PersonActivity#TEAM_ID", teamId);
        intent.putExtra("OtherMemberDetailsActivity#TEAM_NAME", teamName);
        intent.putExtra("OtherMemberDetailsActivity#TEAM_CODE", teamCode);
        intent.putExtra("OtherMemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
        intent.putExtra("OtherMemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);

        intent.putExtra("OtherMemberDetailsActivity#IS_ADMIN", isAdmin);
        intent.putExtra(OtherMemberDetailsActivity.TEAM_CATEGORY, teamCategory);

        intent.putExtra("OtherMemberDetailsActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

        startActivityForResult(intent, 4);
    }

}
