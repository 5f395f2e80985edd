package com.brirorix.instateam.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteMemberFromTeamResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows a team's details and lets members be removed from it. Loading state is kept
 * in flags that each request path sets and clears.
 */
public class TeamDetailFragment extends BaseFragment {

    private static final String TAG = "TeamDetailFragment";

    /**
     * Message codes for UiHandler. MSG_STOP_LOADING carries the loaded TeamDetailResponse as obj.
     */
    private static final int MSG_STOP_LOADING = 0;
    private static final int MSG_LOAD_FAILED = 1;

    /**
     * Dialog id shared by every network-failure dialog raised from MemberRemover.
     */
    private static final int DIALOG_ID_LOADING_FAILED = 1;

    /**
     * Keys are prefixed with TAG so they stay distinct from other keys placed in the same Bundle.
     */
    private static final String KEY_DIALOG_TITLE = TAG + "#DIALOG_TITLE";
    private static final String KEY_DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";

    String teamName;
    String teamId;
    String teamInfo;
    private boolean isMember, isFollower;
    private boolean isDetailsLoading;
    private UiHandler handler;
    private ImageLoader imageLoader;
    private DisplayImageOptions teamImageOptions, avatarOptions;
    private TeamDetailResponse teamDetail;
    TeamDetailFragment fragment;

    private MemberAdapter memberAdapter;
    private PersonListAdapter adapter;

    private Button actionButton;
    private boolean isLoading;
    /**
     * isLoadingTeam is the single in-flight guard for loadTeamListOfMember2 and removeCoach2,
     * which return without sending anything while it is set. Every exit path must clear it, early
     * returns included, or every later removal request is silently ignored.
     */
    private boolean isLoadingTeam =false;

    private MemberRemover loader;
    private int adminCount2;

    // Loads team details and removes members, handling the network callbacks.
    private class MemberRemover {

        /**
         * Passed to the RequestManager service getters. Every request method and callback stops
         * early while this is null.
         */
        private Activity activity;

        /**
         * Loads team details for the given ids. On status 200 it stores the result in teamDetail
         * and posts MSG_STOP_LOADING with it. Any failure stops loading and shows a dialog or
         * message, except for cancelled calls.
         */
        public void loadTeamDetails2(String userId, String playerId) {
            Logger.logLine(TAG, "loadTeamDetails()");

            // This exit clears both loading flags without sending a request.
            if (getActivity() != null && activity == null) {
                fragment.isLoadingTeam = false;
                fragment.isDetailsLoading = false;
                return;
            }
            // Without a network connection nothing is sent and no flag is changed.
            if (!checkNetwork()) {
                return;
            }

            fragment.startLoading();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            // The call is tracked by the hosting activity, and every callback path removes it
            // again through removeNetworkCall.
            final Call<TeamDetailResponse> request = RequestManager.getInstance().getTeamDetailService2(activity)
                    .getTeamDetails(userId, playerId);
            ((BaseActivity)getActivity()).networkCalls.add(request);
            request .enqueue(new Callback<TeamDetailResponse>() {

                        @Override
                        public void onFailure(Call<TeamDetailResponse> call,
                                Throwable e) {
                            // The reset runs first, so it happens even when the callback returns
                            // early below.
                            RequestManager.getInstance().resetTeamDetailService2();

                            // When no activity is set, only the loading state and call tracking
                            // are cleaned up, and the return below skips dialogs and UI updates.
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity)getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            fragment.stopLoading();
                            handler.sendEmptyMessage(MSG_LOAD_FAILED);
                            Logger.logMessage(TAG, "loadTeamDetails(): ERROR Case");
                            // Don't show any warning if the request was cancelled.
                            if(!call.isCanceled())
                            {
                                // Capacity 2 holds exactly the title and message keys read by
                                // showCustomDialog3.
                                Bundle msg = new Bundle(2);
                                msg.putString(KEY_DIALOG_TITLE,
                                        fragment.getResources().getString(R.string.app_name));
                                msg.putString(
                                        KEY_DIALOG_MESSAGE,
                                        fragment.getResources().getString(R.string.network_error));
                                showCustomDialog3(DIALOG_ID_LOADING_FAILED, msg);
                            }
                        }

                        @Override
                        public void onResponse(Call<TeamDetailResponse> call,
                                Response<TeamDetailResponse> response) {
                            RequestManager.getInstance().resetTeamDetailService2();

                            // Same cleanup as in onFailure: stop loading, clear both flags and
                            // untrack the call, then return below when no activity is set.
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                fragment.isDetailsLoading = false;
                                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity)getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            handler.sendEmptyMessage(MSG_LOAD_FAILED);
                            Logger.logMessage(TAG, "loadTeamDetails(): Success Case");

                            // A null or non-2xx response goes to the else branch, which stops
                            // loading and reports the error.
                            if (response != null && response.isSuccessful()) {
                                // success case
                                final TeamDetailResponse res = response
                                        .body();
                                if (res != null) {

                                    // A 2xx HTTP response can still carry an error. Only a body
                                    // status of 200 counts as success.
                                    if (res.status == 200) {
                                        // Success
                                        Logger.logMessage(TAG, "loadTeamDetails : success 200");
                                        Message message = handler.obtainMessage(MSG_STOP_LOADING, res);
                                        // The result is stored in teamDetail before the message is
                                        // sent, and the message also carries it as obj.
                                        teamDetail = res;
                                        handler.sendMessage(message);
                                    } else {
                                        Logger.logMessage(TAG, "loadTeamDetails(): Success Case: error case");

                                        if (res.error != null) {
                                            Logger.logMessage(TAG, "code = " + res.error.code);
                                            Logger.logMessage(TAG, "msg = " + res.error.msg);
                                            // The code is copied into a local so the click
                                            // listener below can read it after this callback
                                            // returns.
                                            int errorCode = res.error.code;

                                            // In case of error, show error dialog and stop loading
                                            ((BaseActivity) fragment.getActivity()).showAlertDialog(((BaseActivity) fragment.getActivity()).createAlertDialogBuilder().setTitle(R.string.app_name)
                                                    .setMessage(res.error.msg)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // Only error code 3001 closes the hosting activity
                                                            // after the dialog. Every other code just dismisses
                                                            // it.
                                                            if (errorCode == 3001)
                                                                fragment.getActivity().finish();
                                                        }
                                                    }));

                                        }

                                        // Any non-200 status hides the action button, whether or
                                        // not an error object came with it.
                                        actionButton.setVisibility(View.GONE);
                                        fragment.stopLoading();
                                    }
                                } else {
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case: " + response.message());


                                    // The error body is parsed separately from body(). A null
                                    // result or a missing error falls back to the generic network
                                    // error message.
                                    CommonResponse res = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (res != null && res.error != null) {
                                        Logger.logMessage(TAG, "code = " + res.error.code);
                                        Logger.logMessage(TAG, "msg = " + res.error.msg);
                                        int errorCode = res.error.code;
                                        // Show the error dialog
                                        ((BaseActivity) fragment.getActivity()).showAlertDialog(((BaseActivity) fragment.getActivity()).createAlertDialogBuilder().setTitle(R.string.app_name)
                                                .setMessage(res.error.msg)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The same 3001 rule as the body-error case applies
                                                        // to errors parsed from the error body.
                                                        if (errorCode == 3001)
                                                            fragment.getActivity().finish();
                                                    }
                                                }));


                                    } else {
                                        // Unknown error
                                        ((BaseActivity) fragment.getActivity()).showMessageRes(
                                                R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case");
                                    // Unknown error
                                    ((BaseActivity) fragment.getActivity()).showMessageRes(
                                            R.string.network_error);
                                }

                            }
                        }
                    });
        }

        /**
         * Fetches the teams the selected person belongs to, then either offers a team list to
         * choose from or deletes directly based on the person type.
         */
        void loadTeamListOfMember2(String userId, Person selectedPerson) {
            Logger.logLine(TAG, "loadTeamListOfMember()");

            // Only one team-list or removal request may be in flight, so this returns and leaves
            // the flag as it is.
            if (fragment.isLoadingTeam) {
                return;
            }
            fragment.isLoadingTeam = true;

            // Every early return after the flag is set must clear it again.
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }
            // The flag is cleared here too, or a missing connection would block all later
            // requests.
            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }

            fragment.startLoading();
            // The call is only tracked while an activity is attached, and the callbacks untrack it
            // under the same check.
            final Call<DeleteMemberFromTeamResponse> request = RequestManager.getInstance().getTeamListService2(activity)
                    .getTeamsOfMember(userId, selectedPerson.memberId);
            if (fragment.getActivity() != null)
                ((BaseActivity) getActivity()).networkCalls.add(request);
            request .enqueue(new Callback<DeleteMemberFromTeamResponse>() {

                        @Override
                        public void onFailure(Call<DeleteMemberFromTeamResponse> call,
                                Throwable e) {
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            if (fragment.getActivity() != null)
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            fragment.stopLoading();
                            Logger.logMessage(TAG, "loadTeamListOfMember(): onFailure()");

                            // Don't show any warning if the request was cancelled.
                            if(!call.isCanceled()) {
                                // Capacity 2 holds exactly the title and message keys.
                                Bundle msg = new Bundle(2);
                                msg.putString(KEY_DIALOG_TITLE,
                                        fragment.getResources().getString(R.string.app_name));
                                msg.putString(
                                        KEY_DIALOG_MESSAGE,
                                        fragment.getResources().getString(R.string.network_error));
                                fragment.showCustomDialog3(DIALOG_ID_LOADING_FAILED, msg);
                            }
                        }

                        @Override
                        public void onResponse(Call<DeleteMemberFromTeamResponse> call,
                                Response<DeleteMemberFromTeamResponse> response) {
                            // The reset runs before the activity checks, so it happens even when
                            // the callback returns early.
                            RequestManager.getInstance().resetTeamListService2();

                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            // Also returns when fragment is null, because the code after this
                            // dereferences fragment without checking.
                            if (activity == null || fragment==null) {
                                return;
                            }
                            if (fragment.getActivity() != null)
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);

                            // Cleared before the success branch starts any follow-up removal,
                            // because removeCoach2 turns a call away while this flag is still set.
                            fragment.isLoadingTeam = false;
                            Logger.logMessage(TAG, "loadTeamListOfMember()(): Success Case");

                            // A null or non-2xx response goes to the else branch, which stops
                            // loading and shows an error message.
                            if (response != null && response.isSuccessful()) {
                                // success case
                                final DeleteMemberFromTeamResponse res = response
                                        .body();
                                if (res != null) {

                                    if (res.status == 200) {
                                        // Success
                                        Logger.logMessage(TAG, "Team list loaded for given member");
                                        // Two or more teams means the user has to pick which team
                                        // to remove the member from. Zero or one team goes
                                        // straight to a delete call.
                                        if (res.teams != null && res.teams.size() >= 2){
                                            Logger.logMessage(TAG, "show team list to remove member from, teams = "+ res.teams.size());
                                            showTeamListToRemoveMembers2(res.teams);
                                        }
                                        else{
                                            Logger.logMessage(TAG, "No or 1 team only, go for normal delete apis based on person type");
                                            // Default target is this fragment's team. It is
                                            // replaced only when the member belongs to exactly one
                                            // team, for example teams = [A] gives A's teamId. A
                                            // null or empty list keeps the default.
                                            String teamID = teamId;
                                            if (res.teams != null && res.teams.size()==1){
                                                teamID = res.teams.get(0).teamId;
                                            }

                                            // The delete call depends on the person type: coaches
                                            // and other members use their own calls. Inactive and
                                            // regular players both go through removePlayer2 with
                                            // the same teamId and playerId map.
                                            if (selectedPerson.isCoach()) {
                                                Logger.logMessage(TAG, "delete the coach.");
                                                getMenuHelper().removeCoach2(teamID, selectedPerson.memberId);
                                            } else if (selectedPerson.isOtherMember()) {
                                                Logger.logMessage(TAG, "delete other member.");
                                                getMenuHelper().removeOtherMember2(teamID, selectedPerson.memberId);
                                            } else if (selectedPerson.isInactive()) {
                                                Logger.logMessage(TAG, "delete inactive member clicked.");
                                                HashMap<String, String> delMap1 = new HashMap<String, String>();
                                                delMap1.put("teamId", teamID);
                                                delMap1.put("playerId", selectedPerson.memberId);
                                                getMenuHelper().removePlayer2(delMap1);
                                            } else {
                                                Logger.logMessage(TAG, "delete member.");
                                                HashMap<String, String> delMap1 = new HashMap<String, String>();
                                                delMap1.put("teamId", teamID);
                                                delMap1.put("playerId", selectedPerson.memberId);
                                                getMenuHelper().removePlayer2(delMap1);

                                            }
                                        }


                                    } else {
                                        Logger.logMessage(TAG, "loadTeamListOfMember(): Success Case: error case");

                                        // Without an error object no message is shown, but loading
                                        // still stops.
                                        if (res.error != null) {
                                            Logger.logMessage(TAG, "code = " + res.error.code);
                                            Logger.logMessage(TAG, "msg = " + res.error.msg);
                                            ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                        }

                                        fragment.stopLoading();
                                    }
                                } else {
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG, "loadTeamListOfMember(): Un-success Case: " + response.message());

                                    // Falls back to the generic network error when the error body
                                    // can't be parsed or has no error object.
                                    CommonResponse res = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (res != null && res.error != null) {
                                        Logger.logMessage(TAG, "code = " + res.error.code);
                                        Logger.logMessage(TAG, "msg = " + res.error.msg);
                                        ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                    } else {
                                        // Unknown error
                                        ((BaseActivity) fragment.getActivity()).showMessageRes(
                                                R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "loadTeamListOfMember(): Un-success Case");
                                    // Unknown error
                                    ((BaseActivity) fragment.getActivity()).showMessageRes(
                                            R.string.network_error);
                                }

                            }
                        }
                    });
        }

        /**
         * Removes a coach from a team. On success it shows a toast and reloads this fragment's
         * team. On failure it shows a delete-failed message built from the member string.
         */
        void removeCoach2(String teamId, final String coachId) {

            Logger.logLine(TAG, "removeCoach()");
            // Returns while another team-list or removal request holds the flag.
            if (fragment.isLoadingTeam) {
                return;
            }
            fragment.isLoadingTeam = true;

            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }
            // The flag is cleared on every early return so later removals are not blocked.
            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            final Call<CommonResponse> request = RequestManager.getInstance().getRemoveCoachService2(activity).removeCoach(teamId, coachId);
            ((BaseActivity)getActivity()).networkCalls.add(request);
            request.enqueue(new Callback<CommonResponse>() {

                        @Override
                        public void onFailure(Call<CommonResponse> call,
                                Throwable e) {
                            // The reset runs before any early return, so every failure releases
                            // the service.
                            RequestManager.getInstance().resetRemoveCoachService2();

                            if (getActivity() != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);

                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity)getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            fragment.stopLoading();
                            Logger.logMessage(TAG, "removeCoach(): ERROR Case");

                            // Don't show any warning if the request was cancelled.
                            if(!call.isCanceled())
                            {
                                // Capacity 2 holds exactly the title and message keys.
                                Bundle msg = new Bundle(2);
                                msg.putString(KEY_DIALOG_TITLE,
                                        getResources().getString(R.string.app_name));
                                // The delete-failed format string gets the localized "member"
                                // string as its single argument.
                                msg.putString(
                                        KEY_DIALOG_MESSAGE,
                                        String.format(
                                                getResources()
                                                        .getString(
                                                                R.string.network_error_members_delete_request_failed),
                                                getResources().getString(R.string.member)));
                                fragment.showCustomDialog3(DIALOG_ID_LOADING_FAILED, msg);
                            }
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call,
                                Response<CommonResponse> response) {
                            RequestManager.getInstance().resetRemoveCoachService2();
                            if (fragment != null && activity == null) {
                                fragment.stopLoading();
                                fragment.isLoadingTeam = false;
                                if (fragment.getActivity() != null)
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                            if (activity == null) {
                                return;
                            }
                            ((BaseActivity) getActivity()).removeNetworkCall(call);

                            fragment.isLoadingTeam = false;
                            Logger.logMessage(TAG, "removeCoach(): Success Case");

                            // A null or non-2xx response goes to the else branch, which stops
                            // loading and shows an error message.
                            if (response != null && response.isSuccessful()) {
                                // success case
                                CommonResponse res = response.body();
                                if (res != null) {

                                    // Only a body status of 200 counts as removed. Any other
                                    // status shows the server's message if one is present.
                                    if (res.status == 200) {
                                        // Success
                                        Logger.logMessage(TAG, "Coach removed from team");
                                        // The reload below qualifies teamId with
                                        // TeamDetailFragment.this because this method's teamId
                                        // parameter shadows the field.
                                        ToastUtils
                                                .showToast(String
                                                                .format(getResources()
                                                                                .getString(
                                                                                        R.string.members_removed_from_team),
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.member)),
                                                activity, false);

                                        // Reload the team
                                        loadTeamDetails2(TeamDetailFragment.this.teamId, null);

                                    } else {
                                        Logger.logMessage(TAG, "removeCoach(): Success Case: error case");

                                        if (res.error != null) {
                                            Logger.logMessage(TAG, "code = " + res.error.code);
                                            Logger.logMessage(TAG, "msg = " + res.error.msg);
                                            ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                        }
                                        fragment.stopLoading();
                                    }
                                } else {
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG,
                                            "removeCoach(): Un-success Case: "
                                                    + response.message());

                                    // Falls back to the formatted delete-failed message when the
                                    // error body has no usable error object.
                                    CommonResponse res = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (res != null && res.error != null) {
                                        Logger.logMessage(TAG, "code = " + res.error.code);
                                        Logger.logMessage(TAG, "msg = " + res.error.msg);
                                        ((BaseActivity) fragment.getActivity()).showMessageText(res.error.msg);
                                    } else {
                                        // Unknown error
                                        ((BaseActivity) fragment.getActivity()).showMessageText(
                                                String.format(
                                                        getResources()
                                                                .getString(
                                                                        R.string.network_error_members_delete_request_failed),
                                                        getResources().getString(
                                                                R.string.member)));
                                    }
                                } else {
                                    Logger.logMessage(TAG, "removeCoach(): Un-success Case");
                                    // Unknown error
                                    ((BaseActivity) fragment.getActivity()).showMessageText(
                                            String.format(
                                                    getResources()
                                                            .getString(
                                                                    R.string.network_error_members_delete_request_failed),
                                                    getResources().getString(
                                                            R.string.member)));
                                }

                            }
                        }
                    });
        }


    }


}
