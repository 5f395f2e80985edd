package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for adding members to a team roster. The add requests and their result handling live in
 * AddParentHelper.
 */
public class TeamRoasterActivity extends BaseActivity {
	
	TeamRoasterActivity activity;

	private boolean hasChanged;
	/**
	 * Guards against overlapping add requests. The helper sets it before a request starts and
	 * clears it on every early exit, response and failure, so while it is set further add calls
	 * return at once.
	 */
	private boolean requestInProgress = false;
	private CustomHandler handler;
	
	private Button submitButton;

	private TextInputEditText parentFirstNameInput;
	private TextInputEditText emailInput;
	private CheckBox parent2EmailNotification;
	/**
	 * One-shot flag for the player path. On a successful add it is cleared before the registration
	 * image is saved, so the image is saved at most once each time the flag is set.
	 */
	private boolean isSearching;
	/**
	 * Same one-shot role as isSearching, for the parent path.
	 */
	private boolean hasMore;
	private com.nostra13.universalimageloader.core.c_2 imageLoader2;
	private TextView emptyText;
	/**
	 * Keys are passed to loadTeamDetails11 as team ids. Team details are reloaded after an add
	 * only when exactly one row is present.
	 */
	private HashMap<String, RelativeLayout> teamRows = new HashMap<>();
	private String teamKey;
	String teamId;
	private ArrayList<Team> teams;
	private TeamDetailResponse teamDetail;
	private String teamIds;

	// Adds members to the team roster through the API and handles the results.
	public class AddParentHelper {
		
		/**
		 * When this is null, the result handlers below return early after only clearing the outer
		 * screen's progress state.
		 */
		private Activity activity;

		/**
		 * Handles the result of a parent add. Success needs both an HTTP success and a body status
		 * of 200. Anything else shows the server's error message if one was parsed, otherwise a
		 * generic update-failed message.
		 */
		private void handleAddParentSuccess(Response<CommonResponse> response, File registrationImageFile, String source) {
			Logger.logLine("TeamRoasterActivity", "addParentSuccess()");
			// Runs before the null return below so the outer screen's spinner and request flag are
			// still reset when this helper's activity is null.
			if(TeamRoasterActivity.this.activity != null && activity == null) {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;
			}

			if(activity == null) {
				return;
			}

			// Cleared before any branch so a later add can start whatever the outcome.
			TeamRoasterActivity.this.activity.requestInProgress = false;
			Logger.logMessage("TeamRoasterActivity", "addParent(): Success Case");
			if(response != null && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if(commonResponse != null) {
					// The HTTP status alone is not enough: the body carries its own status, and
					// only 200 counts as added.
					if(commonResponse.status == 200) {
						Logger.logMessage("TeamRoasterActivity", "addParent : success 200");
						// Clears the flag before saving, so a repeated success does not save the
						// same image again. A null file skips the save but still consumes the
						// flag.
						if(TeamRoasterActivity.this.activity.hasMore) {
							TeamRoasterActivity.this.activity.hasMore = false;
							if(registrationImageFile != null) {
								UiUtils.saveImageToGallery(registrationImageFile.getAbsolutePath(), TeamRoasterActivity.this.activity);
							}
						}
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						// Fields are reset before focus moves, so the focused input starts empty.
						resetAllFields2();
						parentFirstNameInput.requestFocus();
						UiUtils.hideKeyboardAndRestore(activity, parentFirstNameInput);
						
						// With zero or several rows there is no single team to refresh, so details
						// are left as they are. The loop just takes the only key.
						if(teamRows.size() == 1) {
							String teamId = null;
							for(String teamId1 : teamRows.keySet()) {
								teamId = teamId1;
							}
							loadTeamDetails11(teamId);
						}
						
						// log add member event
						AnalyticsEvents.logAddMember(activity, "from_team_roster", source);

						// Three entries: title, message and the add-more flag.
						Bundle args = new Bundle(3);
						args.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.getResources().getString(R.string.app_name));
						args.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.getResources().getString(R.string.member_added_to_roster));
						// Only the success dialog carries this flag. Error dialogs built with the
						// same keys leave it out.
						args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
						showCustomDialog54(1, args);
					} else {
						Logger.logMessage("TeamRoasterActivity", "addParent(): Success Case: error case");
						// A non-200 body without an error object shows no message; only the
						// spinner is hidden.
						if(commonResponse.error != null) {
							Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						}
						TeamRoasterActivity.this.activity.hideProgressIndicator();
					}
				} else {
					TeamRoasterActivity.this.activity.hideProgressIndicator();
				}
			} else {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				if(response != null) {
					Logger.logMessage("TeamRoasterActivity", "addParent(): Un-success Case: " + response.message());
					// The error body may still hold a CommonResponse with a server message. If
					// none can be read from it, the generic string resource is shown instead.
					CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
					if(commonResponse != null && commonResponse.error != null) {
						Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
						Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
						showMessageText(commonResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_parent_info_update_failed);
					}
				} else {
					Logger.logMessage("TeamRoasterActivity", "addParent(): Un-success Case");
					showMessageRes(R.string.network_error_parent_info_update_failed);
				}
			}
		}

		/**
		 * Reports a failed player add. Passing true suppresses the error dialog while still
		 * clearing the progress state.
		 */
		private void handleAddPlayerFailure(boolean dontShowAddMoreHelp) {
			Logger.logLine("TeamRoasterActivity", "addPlayerFailure()");
			if(TeamRoasterActivity.this.activity != null && activity == null) {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;
			}
			
			if(activity == null) {
				return;
			}

			TeamRoasterActivity.this.activity.requestInProgress = false;
			TeamRoasterActivity.this.activity.hideProgressIndicator();
			Logger.logMessage("TeamRoasterActivity", "addPlayer(): ERROR Case");

			if(!dontShowAddMoreHelp) {
				Bundle args1 = new Bundle(2);
				args1.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.activity.getResources().getString(R.string.app_name));
				args1.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.activity.getResources().getString(R.string.network_error_member_add_to_team_failed));
				showCustomDialog54(1, args1);
			}
		}

		/**
		 * Same flow as the parent handler, but the one-shot image save is gated on isSearching and
		 * focus returns to the email input.
		 */
		private void handleAddPlayerSuccess(Response<CommonResponse> response, File registrationImageFile, String source) {
			Logger.logLine("TeamRoasterActivity", "addPlayerSuccess()");
			if(TeamRoasterActivity.this.activity != null && activity == null) {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;
			}

			if(activity == null) {
				return;
			}

			TeamRoasterActivity.this.activity.requestInProgress = false;
			Logger.logMessage("TeamRoasterActivity", "addPlayer(): Success Case");
			if(response != null && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if(commonResponse != null) {
					if(commonResponse.status == 200) {
						Logger.logMessage("TeamRoasterActivity", "addPlayer : success 200");
						if(TeamRoasterActivity.this.activity.isSearching) {
							TeamRoasterActivity.this.activity.isSearching = false;
							if(registrationImageFile != null) {
								UiUtils.saveImageToGallery(registrationImageFile.getAbsolutePath(), TeamRoasterActivity.this.activity);
							}
						}
						resetAllFields2();
						emailInput.requestFocus();
						UiUtils.hideKeyboardAndRestore(activity, emailInput);
						
						if(teamRows.size() == 1) {
							String teamId = null;
							for(String teamId1 : teamRows.keySet()) {
								teamId = teamId1;
							}
							loadTeamDetails11(teamId);
						}

						// log add member event
						AnalyticsEvents.logAddMember(activity, "from_team_roster", source);

						Bundle args = new Bundle(3);
						args.putString("TeamRoasterActivity#DIALOG_TITLE", TeamRoasterActivity.this.activity.getResources().getString(R.string.app_name));
						args.putString("TeamRoasterActivity#DIALOG_MESSAGE", TeamRoasterActivity.this.activity.getResources().getString(R.string.member_added_to_roster));
						args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
						showCustomDialog54(1, args);
					} else {
						Logger.logMessage("TeamRoasterActivity", "addPlayer(): Success Case: error case");
						if(commonResponse.error != null) {
							Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						}
						TeamRoasterActivity.this.activity.hideProgressIndicator();
					}
				} else {
					TeamRoasterActivity.this.activity.hideProgressIndicator();
				}
			} else {
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				if(response != null) {
					Logger.logMessage("TeamRoasterActivity", "addPlayer(): Un-success Case: " + response.message());
					CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
					if(commonResponse != null && commonResponse.error != null) {
						Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
						Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
						showMessageText(commonResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_member_add_to_team_failed);
					}
				} else {
					Logger.logMessage("TeamRoasterActivity", "addPlayer(): Un-success Case");
					showMessageRes(R.string.network_error_member_add_to_team_failed);
				}
			}
		}

		/**
		 * Returns false with no side effects when the helper has no activity. When offline it
		 * hides the spinner, clears the request flag, signals the handler with message 0 and shows
		 * the network dialog. Callers still clear the flag themselves on false.
		 */
		private boolean checkNetworkAvailable() {
			if(activity == null) {
				return false;
			}
			if(!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("TeamRoasterActivity", "isNetworkAvailable(): No N/w Available");
				TeamRoasterActivity.this.activity.hideProgressIndicator();
				TeamRoasterActivity.this.activity.requestInProgress = false;

				// notify the user about network not available
				handler.sendEmptyMessage(0);
				Bundle args = new Bundle(2);
				args.putString("TeamRoasterActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				args.putString("TeamRoasterActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog54(1, args);
				return false;
			}
			return true;
		}
		
		/**
		 * Sends a coach add request. Only one add may be in flight, so a call made while
		 * requestInProgress is set returns without sending anything. On success the analytics
		 * source logged is the map's "teamId" value.
		 */
		public void addCoach2(HashMap<String, String> coachMap) {
			
			Logger.logLine("TeamRoasterActivity", "addCoach()");

			if(TeamRoasterActivity.this.activity.requestInProgress) {
				return;
			}
			// Set before the checks below so a second tap during them is rejected. Each early
			// return clears it again.
			TeamRoasterActivity.this.activity.requestInProgress = true;

			if(activity == null) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}

			if(!checkNetworkAvailable()) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}
			
			TeamRoasterActivity.this.activity.showProgressIndicator();

			// Resolved now from the outer activity so the callbacks can build dialogs without
			// going through the helper's activity.
			final Resources resource = TeamRoasterActivity.this.getResources();
			Call<CommonResponse> coachInfoCall = 
					RequestManager.getInstance().getAddCoachService2(activity).addCoach(UiUtils.removeNullValues(coachMap));
			// Tracked so the screen can cancel it. Each callback removes it again on both the
			// early-return and normal paths.
			TeamRoasterActivity.this.activity.networkCalls.add(coachInfoCall);
			coachInfoCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					// Same cleanup-before-return order as the result handlers: the outer spinner,
					// flag and call list are reset even when the helper's activity is null.
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}

					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					Logger.logMessage("TeamRoasterActivity", "addCoach(): Success Case");
					if(response != null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if(commonResponse != null) {
							if(commonResponse.status == 200) {
								Logger.logMessage("TeamRoasterActivity", "addCoach : success 200");
								resetAllFields2();
								parentFirstNameInput.requestFocus();
								UiUtils.hideKeyboardAndRestore(activity, parentFirstNameInput);
								
								if(teamRows.size() == 1) {
									String teamId = null;
									for(String teamId1 : teamRows.keySet()) {
										teamId = teamId1;
									}
									AddParentHelper.this.loadTeamDetails11(teamId);
								}
								// log add member event
								AnalyticsEvents.logAddMember(activity, "from_team_roster", coachMap.get("teamId"));

								Bundle args = new Bundle(3);
								args.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
								args.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.member_added_to_roster));
								args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
								showCustomDialog54(1, args);
							} else {
								Logger.logMessage("TeamRoasterActivity", "addCoach(): Success Case: error case");
								if(commonResponse.error != null) {
									Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
								TeamRoasterActivity.this.activity.hideProgressIndicator();
							}
						} else {
							TeamRoasterActivity.this.activity.hideProgressIndicator();
						}
					} else {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						if(response != null) {
							Logger.logMessage("TeamRoasterActivity", "addCoach(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
								Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
								showMessageText(commonResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error_member_add_to_team_failed);
							}
						} else {
							Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Un-success Case");
							showMessageRes(R.string.network_error_member_add_to_team_failed);
						}
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}
					
					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					TeamRoasterActivity.this.activity.hideProgressIndicator();
					Logger.logMessage("TeamRoasterActivity", "addCoach(): ERROR Case");

					// Retrofit also reports a cancelled call through onFailure. The dialog is
					// shown only for real failures, not when the call was cancelled.
					if(!call.isCanceled()) {
						Bundle args1 = new Bundle(2);
						args1.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
						args1.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.network_error_member_add_to_team_failed));
						showCustomDialog54(1, args1);
					}
				}
			});
		}
		
		/**
		 * Same flow as addCoach2, using the other-member service and returning focus to the email
		 * input after a successful add.
		 */
		public void addOtherMember2(HashMap<String, String> compMap) {
			
			Logger.logLine("TeamRoasterActivity", "addOtherMember()");

			if(TeamRoasterActivity.this.activity.requestInProgress) {
				return;
			}
			TeamRoasterActivity.this.activity.requestInProgress = true;

			if(activity == null) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}

			if(!checkNetworkAvailable()) {
				TeamRoasterActivity.this.activity.requestInProgress = false;
				return;
			}
			
			TeamRoasterActivity.this.activity.showProgressIndicator();

			final Resources resource = TeamRoasterActivity.this.getResources();
			Call<CommonResponse> memberInfoCall = 
					RequestManager.getInstance().getAddOtherMemberService2(activity).addOtherMember(UiUtils.removeNullValues(compMap));
			TeamRoasterActivity.this.activity.networkCalls.add(memberInfoCall);
			memberInfoCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}

					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Success Case");
					if(response != null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if(commonResponse != null) {
							if(commonResponse.status == 200) {
								Logger.logMessage("TeamRoasterActivity", "addOtherMember : success 200");
								resetAllFields2();
								emailInput.requestFocus();
								UiUtils.hideKeyboardAndRestore(activity, emailInput);
								
								if(teamRows.size() == 1) {
									String teamId = null;
									for(String teamId1 : teamRows.keySet()) {
										teamId = teamId1;
									}
									AddParentHelper.this.loadTeamDetails11(teamId);
								}

								// log add member event
								AnalyticsEvents.logAddMember(activity, "from_team_roster", compMap.get("teamId"));

								Bundle args = new Bundle(3);
								args.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
								args.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.member_added_to_roster));
								args.putBoolean("TeamRoasterActivity#ADD_MORE_MEMBER", true);
								showCustomDialog54(1, args);
							} else {
								Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Success Case: error case");
								if(commonResponse.error != null) {
									Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
								TeamRoasterActivity.this.activity.hideProgressIndicator();
							}
						} else {
							TeamRoasterActivity.this.activity.hideProgressIndicator();
						}
					} else {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						if(response != null) {
							Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("TeamRoasterActivity", "code = " + commonResponse.error.code);
								Logger.logMessage("TeamRoasterActivity", "msg = " + commonResponse.error.msg);
								showMessageText(commonResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error_member_add_to_team_failed);
							}
						} else {
							Logger.logMessage("TeamRoasterActivity", "addOtherMember(): Un-success Case");
							showMessageRes(R.string.network_error_member_add_to_team_failed);
						}
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if(TeamRoasterActivity.this.activity != null && activity == null) {
						TeamRoasterActivity.this.activity.hideProgressIndicator();
						TeamRoasterActivity.this.activity.requestInProgress = false;
						TeamRoasterActivity.this.activity.networkCalls.remove(call);
					}
					
					if(activity == null) {
						return;
					}

					TeamRoasterActivity.this.activity.networkCalls.remove(call);
					TeamRoasterActivity.this.activity.requestInProgress = false;
					TeamRoasterActivity.this.activity.hideProgressIndicator();
					Logger.logMessage("TeamRoasterActivity", "addOtherMember(): ERROR Case");

					if(!call.isCanceled()) {
						Bundle args1 = new Bundle(2);
						args1.putString("TeamRoasterActivity#DIALOG_TITLE", resource.getString(R.string.app_name));
						args1.putString("TeamRoasterActivity#DIALOG_MESSAGE", resource.getString(R.string.network_error_member_add_to_team_failed));
						showCustomDialog54(1, args1);
					}
				}
			});
		}
	}
}
