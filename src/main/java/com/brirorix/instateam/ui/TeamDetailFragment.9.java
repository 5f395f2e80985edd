package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.MyGroupListActivity;
import com.brirorix.instateam.ui.phone.TeamDocTabActivity;
import com.brirorix.instateam.ui.phone.TeamItemListActivity;
import com.brirorix.instateam.ui.phone.TeamPaymentAccountActivity;
import com.brirorix.instateam.ui.phone.TeamSignupItemListActivity;
import com.brirorix.instateam.ui.phone.TeamTrackingItemListActivity;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import java.util.ArrayList;

public class TeamDetailFragment extends BaseFragment {
	private ImageView imageView;
	String teamId;
	String teamCode;
	String teamName;
	String sportName;
	String teamCategory;
	private String teamInfoUrl;
	private String notificationSetting;
	int privileges;
	TeamDetailFragment fragment;
	boolean isAdmin;
	private boolean isMember;
	private boolean hideDetails;
	private boolean isFollower;
	boolean isPaymentSupported;
	private boolean adsFreeSubscription;
	private boolean isPersonLinked;
	private boolean hasParents;
	AlertDialog dialog;
	private View rootView;



	private void showTeamActions2() {
		Logger.logMessage("TeamDetailFragment",
				"showTeamActions()");

		((MainApplication) getActivity().getApplication())
		.setItemCount(privileges);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getActivity());

		// Swallow the search key so it does not act on the dialog
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {

				// Only the first press of the search key is consumed; repeats and all other keys
				// fall through to the dialog.
				return arg1 == KeyEvent.KEYCODE_SEARCH
						&& arg2.getRepeatCount() == 0;
			}
		});

		// The fragment field must be set before this runs, or this line throws.
		final Resources res =  fragment.getResources();
		ArrayList<String> variables = new ArrayList<String>();

		// Admins get every entry with no privilege checks. The order added here is the order
		// shown.
		if(this.isAdmin) {
			variables.add(res.getString(R.string.add_members));
			variables.add(res.getString(R.string.invite_members));
			variables.add(res.getString(R.string.new_team_msg));
			variables.add(res.getString(R.string.create_group_msg));
			variables.add(res.getString(R.string.my_groups));
			variables.add(res.getString(R.string.set_notifications));
			variables.add(res.getString(R.string.signup_items));
			variables.add(res.getString(R.string.dues_and_payment_items));
			variables.add(res.getString(R.string.payment_accounts));
			variables.add(res.getString(R.string.team_track_items));
			variables.add(res.getString(R.string.team_documents));
			variables.add(res.getString(R.string.edit_team_details));
			variables.add(res.getString(R.string.view_team_info_url));
			variables.add(res.getString(R.string.leave_team));
			variables.add(res.getString(R.string.blocked_members));

		} else if (isMember) {
			variables.add(res.getString(R.string.invite_members));
			// Non-members see privilege-gated entries only when the bit is set. Privilege 8192
			// gates both tracking items and editing team details.
			if(Person.hasPrivilege(privileges, 4096)){
				variables.add(res.getString(R.string.new_team_msg));
			}

			variables.add(res.getString(R.string.create_group_msg));
			variables.add(res.getString(R.string.my_groups));
			// Both labels lead to the same handler (see the set_notifications branch below). Only
			// the wording depends on whether a setting exists.
			if(TextUtils.isEmpty(this.notificationSetting)) {
				variables.add(res.getString(R.string.set_notifications));
			} else {
				variables.add(res.getString(R.string.privacy_and_notifications));
			}

			variables.add(res.getString(R.string.signup_items));
			if(Person.hasPrivilege(privileges, 16777216)){
				variables.add(res.getString(R.string.dues_and_payment_items));
				variables.add(res.getString(R.string.payment_accounts));
			}

			if(Person.hasPrivilege(privileges, 8192)) {
				variables.add(res.getString(R.string.team_track_items));
			}
			variables.add(res.getString(R.string.team_documents));
			if( Person.hasPrivilege(privileges, 8192)) {
				variables.add(res.getString(R.string.edit_team_details));
			}
			variables.add(res.getString(R.string.view_team_info_url));
			variables.add(res.getString(R.string.leave_team));
			variables.add(res.getString(R.string.blocked_members));

		} else if (isFollower) {
			variables.add(res.getString(R.string.invite_members));
			variables.add(res.getString(R.string.set_notifications));
			variables.add(res.getString(R.string.view_team_info_url));
			variables.add(res.getString(R.string.unfollow_team));
		}
		else if(hideDetails)
		{
			variables.add(res.getString(R.string.leave_team));
		}

// If the user fits no role, no items are added and no new menu is built or shown.
if(variables.size() > 0 ) {
		final String[] itemLabels = variables
				.toArray(new String[variables.size()]);
		builder.setItems(itemLabels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();

				// Items are matched by label text, not by position, because the list differs by
				// role. Two entries sharing a label would run the same branch. Most branches
				// ignore case, but those using equals need an exact match.
				if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.new_team_msg))) {
					openSendMessage();
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.create_group_msg))) {
					sendMessageToMembers();
				}else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.set_notifications))
						|| itemLabels[which].equalsIgnoreCase(res.getString(R.string.privacy_and_notifications))){
					openNotificationPreferences();
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.edit_team_details))) {
					editTeamDetails();
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.signup_items))) {
					// If the feature is unavailable, the screen is not opened. The menu has
					// already been dismissed.
					if (!LicenceManager.checkFeatureAvailable(
							getActivity(), "teamEventSignupItems",teamId)) {
						return;
					}
					
					Intent i = new Intent(getActivity(),TeamSignupItemListActivity.class);
					i.putExtra("TeamSignupItemListActivity#TEAM_ID",teamId);
					i.putExtra("TeamSignupItemListActivity#INT_EXTRA_PRIVILEGE", privileges);
					startActivity(i);
					
				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.dues_and_payment_items))) {
					
					if (!LicenceManager.checkFeatureAvailable(
							getActivity(), "teamPaymentItems",teamId)) {
						return;
					}
					
					Intent i = new Intent(getActivity(),TeamItemListActivity.class);
					i.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",teamId);
					i.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_NAME",teamName);
					i.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_CATEGORY", teamCategory);
					i.putExtra("TeamItemListActivity#IS_PAYMENT_SUPPORTED",isPaymentSupported);
					// Both capability flags are read from the privilege bits at the time of the
					// tap.
					i.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT",Person.hasPrivilege(privileges, 16777216));
					i.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",Person.hasPrivilege(privileges, 67108864));
					i.putExtra("TeamItemListActivity#IS_ADS_FREE_SUBSCRIPTION_ON", adsFreeSubscription);
					i.putExtra("TeamItemListActivity#IS_MEMBER_ONLY_TEAM", isPersonLinked);
					i.putExtra("TeamItemListActivity#IS_PARENT_SUPPORTED_TEAM", hasParents);
					startActivity(i);

				} else if (itemLabels[which].equals(res
						.getString(R.string.team_documents))) {
					
					Intent i = new Intent(getActivity(),TeamDocTabActivity.class);
					i.putExtra("TeamDocTabActivity#TEAM_ID", teamId);
					i.putExtra("TeamDocTabActivity#TEAM_CATEGORY", teamCategory);
					// True for admins or holders of privilege 8192. For example, a non-admin
					// without 8192 gets false here, so the screen is opened with IS_MEMBER_ONLY
					// true and no create/edit/delete rights.
					boolean canManageDocuments = !(!isAdmin && !Person.hasPrivilege(privileges, 8192));
					
					i.putExtra("TeamDocTabActivity#IS_MEMBER_ONLY",!canManageDocuments);
					i.putExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", canManageDocuments);
					startActivity(i);

				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.view_team_info_url))) {
					if (!TextUtils.isEmpty(teamInfoUrl)) {
						// Adds the tracking parameter with the right separator. For example,
						// "x.com/t" becomes "x.com/t?utm_source=instaTeam" and "x.com/t?a=1"
						// becomes "x.com/t?a=1&utm_source=instaTeam". The field itself is updated.
						if (teamInfoUrl.contains("?")) {
							teamInfoUrl += "&utm_source=instaTeam";
						} else {
							teamInfoUrl += "?utm_source=instaTeam";
						}
						Intent i = new Intent(getActivity(),
								CustomWebViewActivity.class);
						i.putExtra("CustomWebviewFragment#web_url",
								teamInfoUrl);
						i.putExtra("CustomWebviewFragment#title",getResources().getString(
						R.string.team_info));
						i.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS",true);
						startActivity(i);

						
					} else {
						Bundle b = new Bundle(2);
						b.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(
								R.string.app_name));
						b.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources()
								.getString(R.string.team_info_url_missing));
						showCustomDialog3(1, b);
					}
					
				} else if (itemLabels[which]
						.equalsIgnoreCase(res.getString(R.string.invite_members))) {
					// The click arrives after the menu was shown, so the fragment may have been
					// detached in between. Without this check, the invite dialog could be built on
					// a dead activity.
					if (!isAdded() || getActivity() == null
							|| getActivity().isFinishing()) {
						return;
					}

					if (dialog != null) {
						dialog.dismiss();
					}

					dialog = ShareUtil.createInviteDialog(getActivity(),
							teamName, teamCode, teamId, sportName,null);
					// A null result from createInviteDialog shows nothing.
					if (dialog != null){
						dialog.show();
					}

				} else if (itemLabels[which].equalsIgnoreCase(res
						.getString(R.string.leave_team))
						|| itemLabels[which].equalsIgnoreCase(res
								.getString(R.string.unfollow_team))) {
					leaveTeam();

				} else if (itemLabels[which].equals(res.getString(R.string.my_groups))) {
					Intent i = new Intent(getActivity(),MyGroupListActivity.class);
					i.putExtra("MyGroupListActivity#TEAM_ID", teamId);
					startActivity(i);

				}else if (itemLabels[which].equalsIgnoreCase(res.getString(R.string.blocked_members))) {
					startActivity(new Intent(getActivity(), BlockedMembersListActivity.class));

				}else if (itemLabels[which].equalsIgnoreCase(res.getString(R.string.add_members))) {
					showAddMemberDialog();
				}
				else if (itemLabels[which].equals(res.getString(R.string.team_track_items))) {
					
					if (!LicenceManager.checkFeatureAvailable(
							getActivity(), "teamTrackItems",teamId)) {
						return;
					}
					
					Intent i = new Intent(getActivity(),TeamTrackingItemListActivity.class);
					i.putExtra("TeamTrackingItemListActivity#TEAM_ID",teamId);
					i.putExtra("TeamTrackingItemListActivity#TEAM_NAME",teamName);
					i.putExtra("TeamTrackingItemListActivity#TEAM_CATEGORY", teamCategory);
					i.putExtra("TeamTrackingItemListActivity#TEAM_PRIVILEGE", privileges);
					startActivity(i);
				}
				else if (itemLabels[which].equals(res.getString(R.string.payment_accounts))) {
					Intent i = new Intent(getActivity(),TeamPaymentAccountActivity.class);
					i.putExtra("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID", teamId);
					startActivity(i);
				}
			}
		});

		// The same dialog field holds both this menu and the invite dialog. Dismiss the old one
		// before replacing the reference so it is not left on screen with nothing pointing to it.
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		// This check comes after create(), so if the activity is gone or finishing, the dialog is
		// built but never shown.
		if(getActivity() == null || getActivity().isFinishing()){
			return;
		}
		dialog.show();
	}
	}

	final void refreshTeamData(String teamId, String teamName) {
		getMenuHelper().refresh(false, teamId, teamName);

	}

	/**
	 * Returns true only when userId matches a registered person's id (ignoring case) and that
	 * person is an admin. Flags are written through the fragment field, not this. An empty userId
	 * returns false and changes nothing.
	 */
	private boolean applyCurrentUserRole(Person person, String userId) {
		if (!TextUtils.isEmpty(userId) && person.isRegistered()
				&& userId.equalsIgnoreCase(person.id)) {
			Logger.logMessage("TeamDetailFragment","Current user is admin, set some flags.");
			fragment.isAdmin = person.admin;
			if (fragment.isAdmin) {
				fragment.hideDetails = false;
				fragment.isMember = true;
				return true;
			} else {
				handleNonAdminUser();
			}
		}

		return false;
	}
}
