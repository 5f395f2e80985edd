package com.brirorix.instateam.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.network.ApiClient;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.HashMap;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamDetailFragment extends BaseFragment {
    String teamId;
    String teamName;
    private int adminCount;
    TeamDetailFragment fragment;
    // Guards against starting a second remove request while one is running.
    private boolean isLoadingTeam = false;
    private boolean isTeamLoaded;
    private boolean isEditMode;
    private MemberAdapter memberAdapter;
    private DisplayImageOptions teamImageOptions;
    private DisplayImageOptions avatarImageOptions;
    private DisplayImageOptions memberImageOptions;
    private CheckBox selectAllCheckBox;

    // Sends the remove requests for members and parents of the team.
    private class MemberRemover {
        /**
         * Every request method and callback checks this field. When it is null, nothing is sent,
         * and a pending callback only clears the loading state and returns.
         */
        private Activity activity;

        /**
         * Removes the given members from the team in one request. memberIds may hold one id or a
         * comma-separated list, which also picks the singular or plural wording of the messages.
         * Does nothing while another remove is running, when the activity is null or when the
         * network check fails.
         */
        void removeMembers(final String teamId, String memberIds) {
            Logger.logLine("TeamDetailFragment", "removeMembers()");
            // The busy flag is set before the activity and network checks, and each early exit
            // below clears it again. Without that, one failed check would leave it true and
            // silently block every later removal.
            if (fragment.isLoadingTeam)
                return;
            fragment.isLoadingTeam = true;
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }

            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            // The call is registered with the hosting activity so it can track it. The callbacks
            // remove it again through removeNetworkCall.
            Call<CommonResponse> call = ApiClient.RequestManager.getInstance().getRemoveMemberService(activity).removeMembers(teamId, memberIds);
            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                 @Override
                 public void onFailure(Call<CommonResponse> call, Throwable e) {
                     // The service is reset on every outcome, before the activity checks, so the
                     // reset still runs when the callback returns early.
                     ApiClient.RequestManager.getInstance().resetRemoveMemberService();
                     if(getActivity()!=null) {
                         // With no activity the callback only stops loading and clears the busy
                         // flag, then returns at the next check. Skipping that reset would keep
                         // further remove requests blocked.
                         if (activity == null) {
                             fragment.stopLoading();
                             fragment.isLoadingTeam = false;
                         }
                     }
                     if(activity==null){
                         return;
                     }
                     fragment.isLoadingTeam = false;
                     fragment.stopLoading();

                     Logger.logMessage("TeamDetailFragment", "removeMembers(): ERROR Case");
                     // A cancelled call gets no error dialog. Only real failures reach the user.
                     if (!call.isCanceled()) {
                         Bundle bundle = new Bundle(2);
                         bundle.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                         bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                 memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)));
                         fragment.showCustomDialog(1, bundle);
                     }
                 }

                 @Override
                 public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                     ApiClient.RequestManager.getInstance().resetRemoveMemberService();
                     // This handles the activity being gone by the time the reply arrives. The
                     // call is unregistered through the fragment's activity only if one is still
                     // attached.
                     if (fragment != null && activity == null) {
                         fragment.stopLoading();
                         fragment.isLoadingTeam = false;
                         if(fragment.getActivity()!=null)
                             ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                     }
                     if(activity==null){
                         return;
                     }
                     ((BaseActivity)getActivity()).removeNetworkCall(call);
                     // The busy flag is cleared before the body is inspected, so a server-side
                     // rejection still allows a new request.
                     fragment.isLoadingTeam = false;
                     Logger.logMessage("TeamDetailFragment", "removeMembers(): Success Case");
                     if (response != null && response.isSuccessful()) {
                         CommonResponse commonResponse = response.body();
                         if (commonResponse != null) {
                             // This is the status inside the body, checked separately from the
                             // HTTP result, so a 2xx reply with another status is treated as a
                             // failure.
                             if (commonResponse.status == 200) {
                                 Logger.logMessage("TeamDetailFragment", "Members removed from team");
                                 ToastUtils.showToast(String.format(getResources().getString(R.string.members_removed_from_team),
                                         memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)),
                                         activity, false);
                                 // This reloads using the fragment's own teamId field, not the
                                 // teamId argument. The success branch does not call stopLoading,
                                 // while every other branch below does.
                                 loadTeamDetails(TeamDetailFragment.this.teamId, null);
                             } else {
                                 Logger.logMessage("TeamDetailFragment", "removeMembers(): Success Case: error case");
                                 // When the body has no error object, nothing is shown; the
                                 // loading indicator is only stopped.
                                 if (commonResponse.error != null) {
                                     Logger.logMessage("TeamDetailFragment", "code = " + commonResponse.error.code);
                                     Logger.logMessage("TeamDetailFragment", "msg = " + commonResponse.error.msg);
                                     ((BaseActivity)fragment.getActivity()).showMessageText(commonResponse.error.msg);
                                 }
                                 fragment.stopLoading();
                             }
                         } else {
                             fragment.stopLoading();
                         }
                     } else {
                         fragment.stopLoading();
                         if (response != null) {
                             Logger.logMessage("TeamDetailFragment", "removeMembers(): Un-success Case: " + response.message());
                             // The error body is parsed to surface the server's message. If that
                             // fails, the generic delete-failed text is used instead.
                             CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                             if (errorResponse != null && errorResponse.error != null) {
                                 Logger.logMessage("TeamDetailFragment", "code = " + errorResponse.error.code);
                                 Logger.logMessage("TeamDetailFragment", "msg = " + errorResponse.error.msg);
                                 ((BaseActivity)fragment.getActivity()).showMessageText(errorResponse.error.msg);
                             } else {
                                 ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                         memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)));
                             }
                         } else {
                             Logger.logMessage("TeamDetailFragment", "removeMembers(): Un-success Case");
                             ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                     memberIds.contains(",") ? getResources().getString(R.string.members) : getResources().getString(R.string.member)));
                         }
                     }
                 }
             }
            );
        }

        /**
         * Removes a single other member, given by otherId, from the team. Messages always use the
         * singular "member". Uses the same busy guard and early exits as removeMembers.
         */
        void removeOtherMember(final String otherId, String teamId) {
            Logger.logLine("TeamDetailFragment", "removeOtherMember()");
            if (fragment.isLoadingTeam)
                return;
            fragment.isLoadingTeam = true;
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }

            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            // The service takes otherId first and teamId second.
            Call<CommonResponse> call = ApiClient.RequestManager.getInstance().getRemoveOtherMemberService(activity).removeOtherMember(otherId, teamId);
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable e) {
                    // The service is reset first so it happens on every path, including the early
                    // return when the activity is null.
                    ApiClient.RequestManager.getInstance().resetRemoveOtherMemberService();
                    if(getActivity()!=null) {
                        // When the activity is gone, this clears the loading state and unregisters
                        // the call, then returns at the next check.
                        if (activity == null) {
                            fragment.stopLoading();
                            fragment.isLoadingTeam = false;
                            if(fragment.getActivity()!=null)
                                ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    fragment.isLoadingTeam = false;
                    fragment.stopLoading();

                    Logger.logMessage("TeamDetailFragment", "removeOtherMember(): ERROR Case");
                    // A cancelled call shows no dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                getResources().getString(R.string.member)));
                        fragment.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    ApiClient.RequestManager.getInstance().resetRemoveOtherMemberService();
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isLoadingTeam = false;
                        if(fragment.getActivity()!=null)
                            ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                    }
                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // The busy flag is cleared before the reply is examined, whatever its outcome.
                    fragment.isLoadingTeam = false;
                    Logger.logMessage("TeamDetailFragment", "removeOtherMember()(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // The body status must be 200. Any other value goes to the error
                            // branch even though the HTTP call succeeded.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Player removed from team");
                                ToastUtils.showToast(String.format(getResources().getString(R.string.members_removed_from_team),
                                        getResources().getString(R.string.member)),
                                        activity, false);
                                // This reloads the team from the fragment's teamId field.
                                // stopLoading is not called on this path, unlike the branches
                                // below.
                                loadTeamDetails(TeamDetailFragment.this.teamId, null);
                            } else {
                                Logger.logMessage("TeamDetailFragment", "removeOtherMember(): Success Case: error case");
                                // Without an error object no message is shown; the loading
                                // indicator is just stopped.
                                if (commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + commonResponse.error.msg);
                                    ((BaseActivity)fragment.getActivity()).showMessageText(commonResponse.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "removeOtherMember(): Un-success Case: " + response.message());
                            // The server message from the error body is preferred. The singular
                            // delete-failed text is the fallback.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + errorResponse.error.msg);
                                ((BaseActivity)fragment.getActivity()).showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                        getResources().getString(R.string.member)));
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "removeOtherMember(): Un-success Case");
                            ((BaseActivity)fragment.getActivity()).showMessageText(String.format(getResources().getString(R.string.network_error_members_delete_request_failed),
                                    getResources().getString(R.string.member)));
                        }
                    }
                }
            }
            );
        }

        /**
         * Removes a parent described by the given map. Uses the same busy guard and early exits as
         * the other removals, with parent-specific messages.
         */
        void removeParent(HashMap<String,String> parentInfo, final int position) {
            Logger.logLine("TeamDetailFragment", "removeParent()");
            if (fragment.isLoadingTeam)
                return;
            fragment.isLoadingTeam = true;
            if (activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }

            if (!checkNetwork()) {
                fragment.isLoadingTeam = false;
                return;
            }

            // Null values are removed from the map before it is sent.
            Call<CommonResponse> call = ApiClient.RequestManager.getInstance().getRemoveParentService(activity).removeParent(UiUtils.removeNullValues(parentInfo));
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable e) {
                    // When the activity is null, this stops loading, clears the busy flag and
                    // unregisters the call before returning.
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isLoadingTeam = false;
                        if(fragment.getActivity()!=null)
                            ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                    }
                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    fragment.isLoadingTeam = false;
                    fragment.stopLoading();
                    Logger.logMessage("TeamDetailFragment", "removeParent(): ERROR Case");
                    // Cancelled calls end without a dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_parent_delete_request_failed));
                        fragment.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The parent service is reset on every response, before the activity checks.
                    ApiClient.RequestManager.getInstance().resetRemoveParentService();
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isLoadingTeam = false;
                        if(fragment.getActivity()!=null)
                            ((BaseActivity)fragment.getActivity()).removeNetworkCall(call);
                    }
                    if(activity==null){
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // The busy flag is cleared before the reply is examined.
                    fragment.isLoadingTeam = false;
                    Logger.logMessage("TeamDetailFragment", "removeParent(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // Only a body status of 200 counts as removed. Then the team is
                            // reloaded from the fragment's teamId field.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Parent removed from team");
                                ToastUtils.showToastRes(R.string.parent_removed_from_team, activity, false);
                                loadTeamDetails(TeamDetailFragment.this.teamId, null);
                            } else {
                                Logger.logMessage("TeamDetailFragment", "removeParent(): Success Case: error case");
                                // Without an error object only the loading indicator is stopped.
                                if (commonResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + commonResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + commonResponse.error.msg);
                                    ((BaseActivity)fragment.getActivity()).showMessageText(commonResponse.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "removeParent(): Un-success Case: " + response.message());
                            // The server's error message is shown when it can be parsed. Otherwise
                            // the fixed parent delete-failed text is shown.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + errorResponse.error.msg);
                                ((BaseActivity)fragment.getActivity()).showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity)fragment.getActivity()).showMessageRes(R.string.network_error_parent_delete_request_failed);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "removeParent(): Un-success Case");
                            ((BaseActivity)fragment.getActivity()).showMessageRes(R.string.network_error_parent_delete_request_failed);
                        }
                    }
                }
            }
            );
        }
    }
}
