package com.brirorix.instateam.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This is the team detail screen. MemberRemover sends its delete, messaging block and player
 * activation requests.
 */
public class TeamDetailFragment extends BaseFragment {

    private TextView textView;
    String teamId;
    String teamCode;
    String teamName;
    String infoText;
    String labelText;
    private String stateText;
    private int selectedIndex;
    /**
     * The callbacks use this fragment to stop the spinner and to show messages and dialogs.
     */
    TeamDetailFragment fragment;
    private com.nostra13.universalimageloader.core.c_2 imageOptions;
    private boolean isLoaded;
    private boolean isFollower;
    private MembersAdapter membersAdapter;
    private boolean isUpdated;
    private Person selectedPerson;
    /**
     * This is set while an activation request is running, so that a second one is not sent.
     */
    private boolean isLoadingTeam = false;

    // Holds either a member or a pair of plain values for a list row
    private class ListItem {
        /**
         * viewType and extra are set only by the two-int constructor; person is set only by the
         * other one.
         */
        int viewType;
        int extra;
        Person person;

        ListItem(Person person) {
            this.person = person;
        }

        ListItem(int viewType, int extra) {
            this.viewType = viewType;
            this.extra = extra;
        }
    }

    // Runs the team and member requests; a cleared activity means the screen is gone
    private class MemberRemover {
        /**
         * When this is null, every request method returns at once, and every callback returns
         * after clearing the spinner and the tracked call.
         */
        private Activity activity;

        /**
         * Deletes the team, sending confirmDelete with the request. deleteForMe only picks the
         * toast text. With no activity, an empty teamId or no network, it returns before any
         * spinner starts.
         */
        void deleteTeam2(boolean confirmDelete, boolean deleteForMe) {

            Logger.logLine("TeamDetailFragment", "deleteTeam()");
            if (activity == null || TextUtils.isEmpty(teamId))
                return;

            if(!onNetworkConnectionUp()) {
                return;
            }

            // Loading starts only after all guards have passed, so an early return never leaves a
            // spinner running.
            fragment.startLoading();
            // The call is registered with the host activity before it is enqueued. Every callback
            // that gets past the activity check takes it out again.
            final Call<CommonResponse> call = RequestManager.getInstance().getDeleteTeamService2(activity).deleteTeam(teamId, confirmDelete);
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The service is reset before any other check, so it is reset on every
                    // outcome, even after the screen is gone.
                    RequestManager.getInstance().resetDeleteTeamService2();
                    // Once the activity is cleared, the spinner is still stopped and the call is
                    // still taken out through whatever activity the fragment holds. The early
                    // return below then skips all messages.
                    if(fragment != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("TeamDetailFragment", "deleteTeam()(): Success Case");
                    // Only a body with status 200 counts as done. Any other status shows the
                    // server message if there is one. A null body just stops the spinner.
                    if (response != null && response.e()) {
                        CommonResponse result = response.a();
                        if (result != null) {
                            if (result.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Team deleted, goto team list");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                // Remove the deleted team from the saved schedule filter
                                Gson gson = new Gson();
                                // Gson gives null when no filter JSON is stored, so the cleanup
                                // below is skipped in that case.
                                EventFilter scheduleFilter = gson.fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
                                if (scheduleFilter != null) {
                                    // The filter is written back only when it actually held this
                                    // team, so an unrelated filter is never rewritten.
                                    if (scheduleFilter.teams != null && !scheduleFilter.teams.isEmpty()
                                            && scheduleFilter.teams.contains(teamId)) {
                                        scheduleFilter.teams.remove(teamId);
                                        PreferenceStore.setScheduleFilterJson(scheduleFilter.toJson());
                                    }
                                }
                                // A follower leaving takes precedence over deleteForMe and gets no
                                // toast, only the analytics event.
                                if (isFollower) {
                                    AnalyticsEvents.logItemClick(activity, "follow_team", "team_un_followed", "TeamId: " + teamId + ", TeamName: " + teamName);
                                } else if (deleteForMe) {
                                    ToastUtils.showRes(R.string.removed_from_team_msg, activity, false);
                                    AnalyticsEvents.logTeamDelete(activity, teamName, teamCode);
                                } else {
                                    ToastUtils.showRes(R.string.team_delete, activity, false);
                                    AnalyticsEvents.logTeamDelete(activity, teamName, teamCode);
                                }
                                // This finishes the activity held by MemberRemover, so the filter
                                // cleanup and flags must happen before it.
                                MemberRemover.this.activity.finish();
                            } else {
                                Logger.logMessage("TeamDetailFragment", "deleteTeam(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + result.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) (fragment.getActivity())).showMessageText(result.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "deleteTeam(): Un-success Case: " + response.f());
                            // On a failed response, the error body is parsed so the server's own
                            // message can be shown. If there is no usable error, the fixed
                            // delete-failed text is used.
                            CommonResponse parseResponse = ResponseParser.parseCommonResponse(response.d());
                            if (parseResponse != null && parseResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + parseResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + parseResponse.error.msg);
                                ((BaseActivity) (fragment.getActivity())).showMessageText(parseResponse.error.msg);
                            } else {
                                ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_team_delete_failed);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "deleteTeam(): Un-success Case");
                            ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_team_delete_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetDeleteTeamService2();
                    if (fragment != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    fragment.stopLoading();
                    Logger.logMessage("TeamDetailFragment", "deleteTeam(): ERROR Case");
                    if (!call.d()) {
                        // The bundle is sized for the two dialog keys that are set below.
                        Bundle args = new Bundle(2);
                        args.putString("TeamDetailFragment#DIALOG_TITLE",fragment.getResources().getString(R.string.app_name));
                        args.putString("TeamDetailFragment#DIALOG_MESSAGE",fragment.getResources().getString(R.string.network_error_team_delete_failed));
                        fragment.showCustomDialog3(1, args);
                    }
                }
            });
        }

        /**
         * Blocks or unblocks messaging for one member. personName is only used in the result
         * toast. An empty teamId makes the call do nothing, with no spinner and no message.
         */
        void blockMemberMessaging3(boolean block, String userAccountId, final String personName) {

            Logger.logLine("TeamDetailFragment", "blockMemberMessaging()");

            if(activity == null) {
                return;
            }

            if (!TextUtils.isEmpty(teamId)) {

                if(!onNetworkConnectionUp()) {
                    return;
                }

                fragment.startLoading();

                MessagingBlockRequest request = new MessagingBlockRequest();
                // The request always carries exactly one account id.
                request.accountIds = new ArrayList<>();
                request.accountIds.add(userAccountId);

                RequestManager.MessagingBlockService service = RequestManager.getInstance().getMemberMessagingBlockService2(activity);
                final Call<CommonResponse> call;
                // The block and unblock calls both send the same request body; only the service
                // method differs.
                if (block) {
                    call = service.blockMessaging(request);
                } else {
                    call = service.unblockMessaging(request);
                }

                ((BaseActivity)getActivity()).networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetMemberMessagingBlockService2();
                        if (fragment != null) {
                            if (activity == null) {
                                fragment.stopLoading();
                                if(fragment.getActivity() != null) {
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                                }
                            }
                        }
                        if(activity == null) {
                            return;
                        }
                        ((BaseActivity)getActivity()).removeNetworkCall(call);
                        Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Success Case");
                        if (response != null && response.e()) {
                            CommonResponse result = response.a();
                            if (result != null) {
                                if (result.status == 200) {
                                    Logger.logMessage("TeamDetailFragment", block ? "Member messaging blocked" : "Member messaging unblocked");
                                    // personName is formatted into the localized string that
                                    // matches the direction of the change.
                                    ToastUtils.showText(String.format(getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x), personName), activity, false);
                                    // The spinner is stopped before the team details are reloaded
                                    // after a successful change.
                                    fragment.stopLoading();
                                    loadTeamDetails(getOwner().teamId, null);
                                } else {
                                    Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Success Case: error case");
                                    if (result.error != null) {
                                        Logger.logMessage("TeamDetailFragment", "code = " + result.error.code);
                                        Logger.logMessage("TeamDetailFragment", "msg = " + result.error.msg);
                                        ((BaseActivity) (fragment.getActivity())).showMessageText(result.error.msg);
                                    }
                                    fragment.stopLoading();
                                }
                            } else {
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                            if (response != null) {
                                Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Un-success Case: " + response.f());
                                CommonResponse parseResponse = ResponseParser.parseCommonResponse(response.d());
                                if (parseResponse != null && parseResponse.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + parseResponse.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + parseResponse.error.msg);
                                    ((BaseActivity) (fragment.getActivity())).showMessageText(parseResponse.error.msg);
                                } else {
                                    ((BaseActivity) (fragment.getActivity())).showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                                }
                            } else {
                                Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): Un-success Case");
                                ((BaseActivity) (fragment.getActivity())).showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        RequestManager.getInstance().resetMemberMessagingBlockService2();
                        if (fragment != null) {
                            if (activity == null) {
                                fragment.stopLoading();
                                if(fragment.getActivity() != null) {
                                    ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                                }
                            }
                        }
                        if(activity == null) {
                            return;
                        }
                        ((BaseActivity)getActivity()).removeNetworkCall(call);
                        fragment.stopLoading();
                        Logger.logMessage("TeamDetailFragment", "blockMemberMessaging(): ERROR Case");
                        if (!call.d()) {
                            Bundle args = new Bundle(2);
                            args.putString("TeamDetailFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
                            args.putString("TeamDetailFragment#DIALOG_MESSAGE", fragment.getResources().getString(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed));
                            fragment.showCustomDialog3(1, args);
                        }
                    }
                });
            }
        }

        /**
         * Activates an inactive player on this team. It is ignored while an earlier activation is
         * still running.
         */
        void activateInactivePlayer2(String userAccountId) {
            Logger.logLine("TeamDetailFragment", "activateInactivePlayer()");
            // This flag stops repeated requests while one is in flight. It is read through
            // fragment before any null check, so fragment must already be set.
            if(fragment.isLoadingTeam) {
                return;
            }
            // The flag is raised before the remaining guards, so every early return below has to
            // lower it again. Otherwise later activations would be ignored.
            fragment.isLoadingTeam = true;
            if(activity == null) {
                fragment.isLoadingTeam = false;
                return;
            }
            if(!onNetworkConnectionUp()) {
                fragment.isLoadingTeam = false;
                return;
            }
            fragment.startLoading();
            final Call<CommonResponse> call = RequestManager.getInstance().getUpdatePlayerDetailService2(activity).activatePlayer(userAccountId, teamId);
            ((BaseActivity)getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetRemovePlayerService2();
                    if (fragment != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            fragment.isLoadingTeam = false;
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // The flag is lowered on every path that gets past the activity check, whether
                    // or not the request succeeded.
                    fragment.isLoadingTeam = false;
                    Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Success Case");
                    if (response != null && response.e()) {
                        CommonResponse result = response.a();
                        if (result != null) {
                            if (result.status == 200) {
                                Logger.logMessage("TeamDetailFragment", "Inactive Player activated");
                                ToastUtils.showRes(R.string.member_activation_success_msg, activity, false);
                                // A successful activation reloads the team details for the owner's
                                // team.
                                loadTeamDetails(getOwner().teamId, null);
                            } else {
                                Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.logMessage("TeamDetailFragment", "code = " + result.error.code);
                                    Logger.logMessage("TeamDetailFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) (fragment.getActivity())).showMessageText(result.error.msg);
                                }
                                fragment.stopLoading();
                            }
                        } else {
                            fragment.stopLoading();
                        }
                    } else {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Un-success Case: " + response.f());
                            CommonResponse parseResponse = ResponseParser.parseCommonResponse(response.d());
                            if (parseResponse != null && parseResponse.error != null) {
                                Logger.logMessage("TeamDetailFragment", "code = " + parseResponse.error.code);
                                Logger.logMessage("TeamDetailFragment", "msg = " + parseResponse.error.msg);
                                ((BaseActivity) (fragment.getActivity())).showMessageText(parseResponse.error.msg);
                            } else {
                                ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_member_activate_request_failed);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): Un-success Case");
                            ((BaseActivity) (fragment.getActivity())).showMessageRes(R.string.network_error_member_activate_request_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetRemovePlayerService2();
                    if (getActivity() != null) {
                        if (activity == null) {
                            fragment.stopLoading();
                            fragment.isLoadingTeam = false;
                            if(fragment.getActivity() != null) {
                                ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if(activity == null) {
                        return;
                    }
                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    // On a transport failure, the flag and the spinner are both cleared before the
                    // dialog is shown.
                    fragment.isLoadingTeam = false;
                    fragment.stopLoading();
                    Logger.logMessage("TeamDetailFragment", "activateInactivePlayer(): ERROR Case");
                    if (!call.d()) {
                        Bundle args = new Bundle(2);
                        args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_member_activate_request_failed));
                        fragment.showCustomDialog3(1, args);
                    }
                }
            });
        }
    }
}
