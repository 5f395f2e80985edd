package com.brirorix.instateam.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows a team's details and members. Team data arrives through UiHandler message 0, which also
 * stores privileges, the payment gateway and groups on MainApplication. It may also open a member
 * screen for a pending notification or request.
 */
public class TeamDetailFragment extends BaseFragment {

    /**
     * Holds a member row's name, avatar and initials views so they are looked up once per row.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        TextView nameView;
        ImageView avatarView;
        TextView initialsView;

        MemberViewHolder(View item) {
            super(item);
            itemView = item;
            nameView = (TextView) item.findViewById(R.id.TextView_name);
            avatarView = (ImageView) item.findViewById(R.id.ImageView_small);
            initialsView = (TextView) item.findViewById(R.id.TextView_member_name_initials);
        }
    }

    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    int privileges;
    private boolean isLoading;
    String teamCategory;
    boolean isAdmin;
    boolean canEdit;
    String selectedTeamId;
    private boolean isEmptyState;
    private boolean isFirstLoad;
    private Person currentPerson;
    private boolean isFilterActive;
    private String searchQuery;

    private CheckBox selectAllCheckBox;
    private boolean headerUpdatesPaused;

    private class MemberRemover {
        private Activity activity;

        // Returns false when there is no activity or no network; when offline, stops the refresh and shows a dialog.
        private boolean checkNetwork() {
            // Without an activity there are no resources for the dialog, so false is returned
            // without any further action.
            if (activity == null) {
                return false;
            }
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(activity);
            if (!isNetworkAvailable) {
                Logger.logMessage("TeamDetailFragment", "isNetworkAvailable(): No N/w Available");
                // Clearing isLoadingTeam and isDetailsLoading leaves no load marked as in progress
                // after the network check fails.
                fragment.stopLoading();
                handler.sendEmptyMessage(1);
                fragment.isLoadingTeam = false;
                fragment.isDetailsLoading = false;
                Bundle args = new Bundle(2);
                args.putString("TeamDetailFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog3(1, args);
                return false;
            }
            return true;
        }

    }

    TeamDetailFragment fragment;
    private UiHandler handler;
    private ImageView downArrow;
    private RelativeLayout dateHeaderLayout;
    private boolean isTeamArchived;

    private ImageView headerImage;
    private boolean isDetailsLoading;
    private PersonWrapper personWrapper;

    private boolean isLoadingTeam = false;


    private class UiHandler extends Handler {

        /**
         * The activity is held weakly so that queued messages do not keep it reachable.
         */
        private WeakReference<Activity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine("TeamDetailFragment", "CustomHandler: handleMessage()");
            Resources r;
            if (msg != null) {
                // Messages that arrive after the fragment is detached, or after the activity is
                // gone, are logged and dropped. The cases below touch views, resources and the
                // activity.
                if ((activityRef != null) && (fragment != null) && fragment.isAdded() && (activityRef.get() != null)) {
                    switch (msg.what) {
                        case 0: {
                            Logger.logLine("TeamDetailFragment", "CustomHandler: handleMessage(): UPDATE_TEAM_DETAIL_LIST");
                            // Message 0 expects a non-null TeamDetailResponse in obj.
                            final TeamDetailResponse teamDetails = (TeamDetailResponse) msg.obj;
                            final Activity activity = activityRef.get();
                            r = activity.getResources();
                            if (teamDetails.team == null) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.no_team_info_found));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog3(1, args);
                                // An empty Team stands in for the missing one so the rest of this
                                // case can read teamDetails.team without null checks. The dialog
                                // carries CLOSE_SCREEN.
                                teamDetails.team = new Team();
                                isTeamArchived = false;
                            } else if (isTeamArchived && teamDetails.team.joined) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.you_already_team_member_msg));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog3(49, args);
                                isTeamArchived = false;
                            } else if (isTeamArchived && teamDetails.team.pending) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.team_join_request_pending_msg));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog3(50, args);
                                isTeamArchived = false;
                            } else if (isTeamArchived && teamDetails.team.follower) {
                                Bundle args = new Bundle(3);
                                args.putString("TeamDetailFragment#DIALOG_TITLE", r.getString(R.string.app_name));
                                args.putString("TeamDetailFragment#DIALOG_MESSAGE", r.getString(R.string.team_follow_request_for_following_team_msg));
                                args.putBoolean("TeamDetailFragment#CLOSE_SCREEN", true);
                                showCustomDialog3(50, args);
                                isTeamArchived = false;
                            }

                            privileges = teamDetails.team.privilege;
                            // canEdit is true when hasPrivilege reports any of 1, 4, 16 or 64. The
                            // || short-circuits, so the remaining checks are skipped once one of
                            // them succeeds.
                            canEdit = Person.hasPrivilege(privileges, 1);
                            canEdit = canEdit || Person.hasPrivilege(privileges, 4);
                            canEdit = canEdit || Person.hasPrivilege(privileges, 16);
                            canEdit = canEdit || Person.hasPrivilege(privileges, 64);

                            // isLoading is true whenever canEdit is, and also when only 2, 8, 32
                            // or 128 is reported. For example, if hasPrivilege reports flag 8
                            // alone, canEdit stays false while isLoading becomes true. If it
                            // reports none of the eight flags, both are false.
                            isLoading = canEdit
                                    || Person.hasPrivilege(privileges, 2)
                                    || Person.hasPrivilege(privileges, 8)
                                    || Person.hasPrivilege(privileges, 32)
                                    || Person.hasPrivilege(privileges, 128);

                            personWrapper = new PersonWrapper(teamDetails.team);

                            {
                                // This cast requires the application object to be a
                                // MainApplication.
                                MainApplication mainApp = (MainApplication) fragment.getActivity().getApplication();
                                mainApp.setPersonWrapper(personWrapper);
                                mainApp.setPrivileges(privileges);
                                // paymentGateway falls back to -1 when either paymentInfo or its
                                // payeeInfo is missing.
                                mainApp.paymentGateway = teamDetails.team.paymentInfo == null
                                        ? -1 : (teamDetails.team.paymentInfo.payeeInfo == null
                                        ? -1 : teamDetails.team.paymentInfo.payeeInfo.paymentGateway);
                                // Groups are reset first so a previous team's groups never remain.
                                // A null or empty group list leaves them null, not as an empty
                                // list.
                                mainApp.setGroups(null);
                                if (teamDetails.team.groups != null && !teamDetails.team.groups.isEmpty()) {
                                    // The application gets a list separate from the response's
                                    // collection, although it holds the same Group objects.
                                    ArrayList<Group> groups = new ArrayList<>();
                                    for (Group grp : teamDetails.team.groups) {
                                        groups.add(grp);
                                    }
                                    mainApp.setGroups(groups);
                                }
                            }

                            // The second argument is true only while a search query is entered.
                            if (fragment.headerUpdatesPaused) {
                                renderTeamMembersGrid2(personWrapper.mTeam,
                                        !TextUtils.isEmpty(searchQuery));
                            } else {
                                renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
                            }

                            // Once the members are rendered, loading stops, the menu is refreshed
                            // for the new privileges, the keyboard is hidden from the member
                            // search field, and the date header is hidden.
                            fragment.stopLoading();
                            refreshOptionsMenu();
                            EditText search = (EditText) rootView.findViewById(R.id.EditText_search_member);
                            UiUtils.hideKeyboardAndRestore(getActivity(), search);
                            fragment.dateHeaderLayout.setVisibility(TextView.GONE);

                            // A pending push notification opens the screen of the member it names
                            String notifType = PreferenceStore.getNotificationType();
                            if (teamDetails.team != null) {
                                if (!TextUtils.isEmpty(notifType)
                                        && notifType.equals("12")) {
                                    String notifMemId = PreferenceStore.getNotificationMemberId();
                                    // The type and member id are cleared before the search. A
                                    // notification is therefore acted on only once, even when the
                                    // id is empty or no member matches it.
                                    PreferenceStore.setNotificationType(null);
                                    PreferenceStore.setNotificationMemberId(null);
                                    if (!TextUtils.isEmpty(notifMemId)) {
                                        boolean found = false;
                                        Person person;
                                        if (teamDetails.team.players != null) {
                                            for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                                person = it.next();
                                                // Members are matched on memberId. The lists are
                                                // searched in the order players, coaches, parents,
                                                // others, and the first match wins, so at most one
                                                // screen opens.
                                                if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                    found = true;
                                                    Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                    showTrackItems(person);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.coaches != null) {
                                                for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                        showTrackItems(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.parents != null) {
                                                for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                        showTrackItems(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.others != null) {
                                                for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member track item list: memberId = " + notifMemId);
                                                        showTrackItems(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (!TextUtils.isEmpty(notifType)
                                        && notifType.equals("13")) {
                                    String notifMemId = PreferenceStore.getNotificationMemberId();
                                    PreferenceStore.setNotificationType(null);
                                    PreferenceStore.setNotificationMemberId(null);
                                    if (!TextUtils.isEmpty(notifMemId)) {
                                        boolean found = false;
                                        Person person;
                                        if (teamDetails.team.players != null) {
                                            for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                                person = it.next();
                                                if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                    found = true;
                                                    Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                    showDuesAndPayments(person);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.coaches != null) {
                                                for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                        showDuesAndPayments(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.parents != null) {
                                                for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                        showDuesAndPayments(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            if (teamDetails.team.others != null) {
                                                for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                                    person = it.next();
                                                    if (!TextUtils.isEmpty(person.memberId) && person.memberId.equals(notifMemId)) {
                                                        found = true;
                                                        Logger.logMessage("TeamDetailFragment", "Push: Open member payment dues list: memberId = " + notifMemId);
                                                        showDuesAndPayments(person);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // A pending request opens the matching screen for the signed-in user's own entry
                            if ((isEmptyState || isFirstLoad || isFilterActive)) {
                                boolean found = false;
                                String userId = PreferenceStore.getUserMemberId();
                                Person person;
                                if (teamDetails.team.coaches != null) {
                                    for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        // The user is matched by accountId against the stored user
                                        // member id. The order here is coaches, players, parents,
                                        // others, which differs from the notification lookup
                                        // above.
                                        if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                            found = true;
                                            // When several flags are set, isEmptyState takes
                                            // precedence over isFirstLoad, which takes precedence
                                            // over isFilterActive. Only one screen opens.
                                            if (isEmptyState) {
                                                showTrackItems(person);
                                            } else if (isFirstLoad) {
                                                openPurchasedItems(person);
                                            } else if (isFilterActive) {
                                                openSubscriptionListing(person);
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    if (teamDetails.team.players != null) {
                                        for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                            person = it.next();
                                            if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                                found = true;
                                                if (isEmptyState) {
                                                    showTrackItems(person);
                                                } else if (isFirstLoad) {
                                                    openPurchasedItems(person);
                                                } else if (isFilterActive) {
                                                    openSubscriptionListing(person);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    if (teamDetails.team.parents != null) {
                                        for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                            person = it.next();
                                            if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                                found = true;
                                                if (isEmptyState) {
                                                    showTrackItems(person);
                                                } else if (isFirstLoad) {
                                                    openPurchasedItems(person);
                                                } else if (isFilterActive) {
                                                    openSubscriptionListing(person);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    if (teamDetails.team.others != null) {
                                        for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                            person = it.next();
                                            if (!TextUtils.isEmpty(person.accountId) && person.accountId.equals(userId)) {
                                                if (isEmptyState) {
                                                    showTrackItems(person);
                                                } else if (isFirstLoad) {
                                                    openPurchasedItems(person);
                                                } else if (isFilterActive) {
                                                    openSubscriptionListing(person);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // All three request flags are cleared whether or not the user's
                                // entry was found. Each request is therefore tried on this load
                                // only.
                                isEmptyState = false;
                                isFirstLoad = false;
                                isFilterActive = false;
                            }

                            // currentPerson is recomputed on every update. It stays null when no
                            // list holds an entry whose isMemberIsYou is true. The lists are
                            // searched in the order players, parents, others, coaches.
                            currentPerson = null;
                            Person person;
                            if (teamDetails.team.players != null) {
                                for (Iterator<Person> it = teamDetails.team.players.iterator(); it.hasNext(); ) {
                                    person = it.next();
                                    if (person.isMemberIsYou()) {
                                        // A new Person built from the entry is stored, not the
                                        // list entry itself.
                                        currentPerson = new Person(person);
                                        break;
                                    }
                                }
                            }
                            if (currentPerson == null) {
                                if (teamDetails.team.parents != null) {
                                    for (Iterator<Person> it = teamDetails.team.parents.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        if (person.isMemberIsYou()) {
                                            currentPerson = new Person(person);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (currentPerson == null) {
                                if (teamDetails.team.others != null) {
                                    for (Iterator<Person> it = teamDetails.team.others.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        if (person.isMemberIsYou()) {
                                            currentPerson = new Person(person);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (currentPerson == null) {
                                if (teamDetails.team.coaches != null) {
                                    for (Iterator<Person> it = teamDetails.team.coaches.iterator(); it.hasNext(); ) {
                                        person = it.next();
                                        if (person.isMemberIsYou()) {
                                            currentPerson = new Person(person);
                                            break;
                                        }
                                    }
                                }
                            }

                            break;
                        }
                        case 1: {
                            // Message 1 only ends the pull-to-refresh spinner. checkNetwork sends
                            // it when the network is unavailable.
                            if (fragment.swipeRefreshLayout != null)
                                fragment.swipeRefreshLayout.setRefreshing(false);
                            break;
                        }
                    }
                } else {
                    Logger.logLine("TeamDetailFragment", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                }
            }
        }
    }
}
