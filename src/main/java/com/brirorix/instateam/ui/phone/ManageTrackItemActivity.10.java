package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.ResponseParser;
import java.util.ArrayList;

import retrofit2.p;

public class ManageTrackItemActivity extends BaseActivity {

	/**
	 * The keys carry the class name as a prefix so they do not clash with other dialog arguments
	 * in the same bundle.
	 */
	private static final String DIALOG_TITLE = "ManageTrackItemActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "ManageTrackItemActivity#DIALOG_MESSAGE";

	private com.nostra13.universalimageloader.core.c_2 imageLoader;

	private TeamTrackItem trackItem;
	/**
	 * This static reference is how TeamMembersLoader reaches the activity's fields and views.
	 */
	static ManageTrackItemActivity instance;
	AlertDialog dialog;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private boolean refreshActive;
	ArrayList<TeamTrackItemMember> members = new ArrayList<TeamTrackItemMember>();
	private TextView emptyMessageView;
	private ChipAdapter adapter;
	private boolean editMode;
	private boolean isAssignDialogShowing;
	private boolean stateChanged;

	boolean dirty;

	@SuppressWarnings("unused")
	public static class TeamMembersLoader {

		private Activity activity;

		public void loadTeamMembers2(String teamId) {

			Logger.logLine("ManageTrackItemActivity", "loadTeamMembers() " +
					"mIsRefreshActive = " + instance.refreshActive);

			// Only one team load runs at a time. The flag is set before the activity and network
			// checks, so each early return below decides whether it must be cleared again.
			if (instance.refreshActive) {
				return;
			}


			instance.refreshActive = true;

			// Without an activity no request is made. The flag, progress indicator and swipe
			// spinner are reset so that a later call is not blocked by the guard above.
			if (activity == null) {

				instance.hideProgressIndicator();

				instance.refreshActive = false;
				if (instance.swipeRefreshLayout != null) {
					instance.swipeRefreshLayout.setRefreshing(false);
				}
				return;
			}

			if (!isNetworkAvailable()) {
				return;
			}

			instance.showProgressIndicator();

			final Resources res = instance.getResources();

			retrofit2.b<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService2(activity)
					.getTeamDetail(teamId, null);

			// The call is tracked in networkCalls for as long as it is pending. Both callbacks
			// remove it again.
			instance.networkCalls.add(call);

			call.k(new retrofit2.d_2<TeamDetailResponse>() {

				@Override
				public void a(retrofit2.b<TeamDetailResponse> call,
							  Throwable t) {


					if (instance != null) {
						if (activity == null) {
							instance.hideProgressIndicator();
							instance.refreshActive = false;
							if (instance.swipeRefreshLayout != null) {
								instance.swipeRefreshLayout.setRefreshing(false);
							}
							instance.networkCalls.remove(call);
						}
					}

					if (activity == null) {
						return;
					}

					instance.networkCalls.remove(call);
					instance.refreshActive = false;
					if (instance.swipeRefreshLayout != null) {
						instance.swipeRefreshLayout.setRefreshing(false);
					}
					instance.hideProgressIndicator();
					Logger.logMessage("ManageTrackItemActivity",
							"loadTeamMembers(): ERROR Case");


					if (!call.d()) {

						// The capacity of 2 matches the two entries that follow, the title and the
						// message.
						Bundle dialogArgsBundle = new Bundle(2);

						dialogArgsBundle.putString(DIALOG_TITLE, res.getString(R.string.app_name));

						dialogArgsBundle.putString(DIALOG_MESSAGE, res.getString(R.string.network_error));

						instance.showCustomDialog(1, dialogArgsBundle);
					}

				}

				@Override
				public void b(retrofit2.b<TeamDetailResponse> call,
							  p<TeamDetailResponse> response) {


					if (instance != null) {
						if (activity == null) {
							instance.hideProgressIndicator();
							instance.refreshActive = false;
							if (instance.swipeRefreshLayout != null) {
								instance.swipeRefreshLayout.setRefreshing(false);
							}
							instance.networkCalls.remove(call);
						}
					}

					if (activity == null || instance == null) {
						return;
					}

					instance.networkCalls.remove(call);
					instance.refreshActive = false;
					Logger.logMessage("ManageTrackItemActivity",
							"loadTeamMembers(): Success Case");

					if (response != null && response.e()) {

						TeamDetailResponse teamDetailResponse = response.a();
						if (teamDetailResponse != null) {
							// This status comes from the response body, separate from the
							// transport result checked above. Any other value shows the server's
							// message, but only when an error object is present.
							if (teamDetailResponse.status == 200) {
								Logger.logMessage("ManageTrackItemActivity",
										"loadTeamMembers : success 200");
								if (teamDetailResponse.team != null) {

									((MainApplication) instance.getApplication()).setPersonWrapper(new PersonWrapper(teamDetailResponse.team));
								}

								// The member list is rebuilt only while the assign dialog is open
								// and the adapter exists. Otherwise a successful response only
								// refreshes the stored PersonWrapper.
								if(instance.isAssignDialogShowing && instance.dialog != null && instance.dialog.isShowing() && instance.adapter != null) {

									// For each group: a title entry with the ids of its not yet assigned members, then those members
									ArrayList<MemberItem2> items = new ArrayList<MemberItem2>();

									// Groups are added in a fixed order: coaches, players,
									// parents, others. Each group leaves out people with an empty
									// memberId and people already on the track item. It adds a
									// header only when someone is left.
									if (teamDetailResponse.team != null && teamDetailResponse.team.coaches != null && !teamDetailResponse.team.coaches.isEmpty()) {

										ArrayList<TeamTrackItemMember> coachesToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.coaches) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												coachesToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										// The header uses the singular title for exactly one
										// remaining person and the plural title for more. For
										// example, 3 coaches with 1 already assigned leave 2 ids,
										// so the list gets a plural header followed by 2 coach
										// entries.
										if (tempIds.size() == 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(Person.getCoachTitle(teamDetailResponse.team.teamCategory, true)), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(Person.getCoachTitle(teamDetailResponse.team.teamCategory, false)), tempIds));
										}

										for (TeamTrackItemMember member : coachesToAdd) {
											items.add(instance.new MemberItem2(member));
										}
									}

									if (teamDetailResponse.team != null && teamDetailResponse.team.players != null && !teamDetailResponse.team.players.isEmpty()) {

										ArrayList<TeamTrackItemMember> playersToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.players) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												playersToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										if (tempIds.size() == 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(Person.getPlayerTitle(teamDetailResponse.team.teamCategory, true)), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(Person.getPlayerTitle(teamDetailResponse.team.teamCategory, false)), tempIds));
										}

										for (TeamTrackItemMember member : playersToAdd) {
											items.add(instance.new MemberItem2(member));
										}
									}

									// Parents are offered only in edit mode. The other groups are
									// offered in both modes.
									if(instance.editMode && teamDetailResponse.team != null && teamDetailResponse.team.parents != null && !teamDetailResponse.team.parents.isEmpty()) {

										ArrayList<TeamTrackItemMember> parentsToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.parents) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												parentsToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										if (tempIds.size() == 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(R.string.parent), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(R.string.parents), tempIds));
										}

										for(TeamTrackItemMember member : parentsToAdd) {
											items.add(instance.new MemberItem2(member));
										}
									}

									if (teamDetailResponse.team != null && teamDetailResponse.team.others != null && !teamDetailResponse.team.others.isEmpty()) {

										ArrayList<TeamTrackItemMember> othersToAdd = new ArrayList<>();

										ArrayList<String> existingMembersIds = new ArrayList<>();

										if (instance.trackItem != null && instance.trackItem.members != null && !instance.trackItem.members.isEmpty()) {
											for (TeamTrackItemMember member : instance.trackItem.members) {
												existingMembersIds.add(member.memberId);
											}
										}

										ArrayList<String> tempIds = new ArrayList<>();
										for (Person person : teamDetailResponse.team.others) {
											if (!TextUtils.isEmpty(person.memberId) && !existingMembersIds.contains(person.memberId)) {
												othersToAdd.add(TeamTrackItemMember.getTeamTrackItemMember(person));
												tempIds.add(person.memberId);
											}
										}

										if (tempIds.size() == 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(R.string.other), tempIds));
										} else if (tempIds.size() > 1) {
											items.add(instance.new MemberItem2(instance.getResources().getString(R.string.others), tempIds));
										}

										for (TeamTrackItemMember member : othersToAdd) {
											items.add(instance.new MemberItem2(member));
										}
									}

									// With nothing left to assign, the empty message replaces the
									// list. The adapter still receives the empty list.
									if (items.size() > 0) {
										instance.emptyMessageView.setVisibility(View.GONE);
									} else {
										instance.emptyMessageView.setVisibility(View.VISIBLE);
										instance.emptyMessageView.setText(R.string.no_more_members_to_assign_item);
									}

									instance.adapter.setItems(items);
									instance.adapter.notifyDataSetChanged();
								}

							} else {

								Logger.logMessage("ManageTrackItemActivity",
										"loadTeamMembers(): Success Case: error case");

								if (teamDetailResponse.error != null) {
									Logger.logMessage("ManageTrackItemActivity",
											"code = " + teamDetailResponse.error.code);

									Logger.logMessage("ManageTrackItemActivity",
											"msg = " + teamDetailResponse.error.msg);
									instance.showMessageText(teamDetailResponse.error.msg);
								}
							}
						}

					}
					else if (response != null) {

						Logger.logMessage("ManageTrackItemActivity",
								"loadTeamMembers(): Un-success Case: " + response.f());

						// For an unsuccessful response, the error body is parsed for a server
						// message. The generic network error is shown when the body has none.
						CommonResponse commonResponse = ResponseParser
								.parseCommonResponse(response.d());
						if (commonResponse != null && commonResponse.error != null) {

							Logger.logMessage("ManageTrackItemActivity",
									"code = " + commonResponse.error.code);

							Logger.logMessage("ManageTrackItemActivity",
									"msg = " + commonResponse.error.msg);

							instance.showMessageText(commonResponse.error.msg);

						} else {
							instance.showMessageRes(R.string.network_error);
						}
					}
					else {
						Logger.logMessage("ManageTrackItemActivity",
								"loadTeamMembers(): Un-success Case");

						instance.showMessageRes(R.string.network_error);

					}

					// Every path that reaches here, success or failure, hides the progress
					// indicator and stops the swipe spinner.
					instance.hideProgressIndicator();
					if (instance.swipeRefreshLayout != null) {
						instance.swipeRefreshLayout.setRefreshing(false);
					}

				}
			});

		}
	}

	/**
	 * A list entry is one of two kinds. It is either a single member, with title and memberIds
	 * left null, or a group header carrying the ids of the members listed after it, with member
	 * left null.
	 */
	private class MemberItem2 {

		public TeamTrackItemMember member;

		public String title;

		public ArrayList<String> memberIds;

		MemberItem2(TeamTrackItemMember member){
			// The entry holds its own TeamTrackItemMember built from the given one, not the
			// instance passed in.
			this.member = new TeamTrackItemMember(member);
		}
		MemberItem2(String title,ArrayList<String> memberIds){
			this.title = title;
			this.memberIds = memberIds;
		}
	}



}
