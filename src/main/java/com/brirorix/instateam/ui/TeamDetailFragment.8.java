package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.ui.phone.MemberSubscriptionListingActivity;
import com.brirorix.instateam.ui.phone.MemberTrackItemsActivity;
import com.brirorix.instateam.ui.phone.MemberVolunteerHoursActivity;
import com.brirorix.instateam.ui.phone.NonRegParentDetailsActivity;
import com.brirorix.instateam.ui.phone.ViewPurchasedItemActivity;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment showing a team's details. It opens per-member and per-parent option dialogs and
 * launches the dues, payment, track-item and volunteer-hour screens. It holds at most one of its
 * dialogs in the dialog field at a time.
 */
public class TeamDetailFragment extends BaseFragment {

    private View rootView;
    private TextView filterLabel;
    private PersonWrapper personWrapper;
    String teamId, teamName, teamCode, currencySymbol, teamLabel, teamCategory;
    private String notificationSetting;
    int privileges;
    boolean isAdmin, isPaymentSupported;
    TeamDetailFragment fragment;
    AlertDialog dialog;

    /**
     * Opens the purchased-items screen for a member. This happens only when the feature is
     * licensed for the team and the caller is that member, is a parent of that member, or holds
     * the payment privilege. Otherwise it returns without any feedback.
     */
    private void openPurchasedItems(Person memberAt) {
        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamPaymentItems", teamId))
            return;
        boolean mIsInnedOfMember = false;
        // True when any of the member's parents, looked up in personWrapper, is the current user.
        // If personWrapper is null or there are no parentIds, this stays false.
        if (null != memberAt.parentIds && memberAt.parentIds.size() > 0) {
            if (null != personWrapper) {
                outer:
                for (String parentId : memberAt.parentIds) {
                    Person parentPerson = personWrapper.getParent(parentId);
                    if (null != parentPerson && parentPerson.isMemberIsYou()) {
                        mIsInnedOfMember = true;
                        break outer;
                    }
                }
            }
        }

        // The same privilege constant is used in openSubscriptionListing, so both screens must
        // stay in step.
        boolean canManagePayment = Person.hasPrivilege(privileges, 16777216);

        if (memberAt.isMemberIsYou() || mIsInnedOfMember || canManagePayment) {
            ((MainApplication) getActivity().getApplication()).setPrimaryPerson(new Person(memberAt));
            Intent intent = new Intent(fragment.getActivity(), ViewPurchasedItemActivity.class);
            intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
            intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME", teamName);
            intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
            intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", memberAt.memberId);
            intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_NAME", memberAt.getFullNameWithYouIndicator(fragment.getResources().getString(R.string.you)));
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
            boolean isGetSelfCard = Person.hasPrivilege(privileges, 67108864);
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", isGetSelfCard);
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", memberAt.isMemberIsYou() || memberAt.isAnyParentIsYou(fragment.getActivity()));
            intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", memberAt.isMemberIsYou() || memberAt.isAnyParentIsYou(fragment.getActivity()));

            List<String> playerIds = memberAt.playerIds;
            // This is true only when playerIds is non-null and has at least one entry.
            intent.putExtra("ViewPurchasedItemActivity#IS_PARENT", null != playerIds && !playerIds.isEmpty());
            intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", memberAt.isMemberIsYou());
            startActivity(intent);
        }
    }

    /**
     * Opens a member's track items under the same kind of gate: the feature must be licensed, and
     * the caller must be the member, one of the member's parents, or hold privilege 8192.
     * Otherwise nothing happens.
     */
    final void showTrackItems(Person memberAt) {
        Logger.logLine("TeamDetailFragment", "showItemDueForMember()");
        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamTrackItems", teamId))
            return;
        boolean canEdit = Person.hasPrivilege(privileges, 8192);
        if (memberAt.isMemberIsYou() || memberAt.isAnyParentIsYou(getActivity()) || canEdit) {
            Intent intent = new Intent(fragment.getActivity(), MemberTrackItemsActivity.class);
            intent.putExtra("MemberTrackItemsActivity#TEAM_ID", teamId);
            intent.putExtra("MemberTrackItemsActivity#TEAM_NAME", teamName);
            intent.putExtra("MemberTrackItemsActivity#TEAM_CATEGORY", teamCategory);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_ID", memberAt.memberId);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_NAME", memberAt.getFullNameWithYouIndicator(fragment.getResources().getString(R.string.you)));
            intent.putExtra("MemberTrackItemsActivity#MEMBER_IMAGE_URL", memberAt.thumbnail);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_FIRST_NAME", memberAt.firstName);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_LAST_NAME", memberAt.lastName);
            intent.putExtra("MemberTrackItemsActivity#MEMBER_HAS_NO_IMAGE", memberAt.noImage);
            intent.putExtra("MemberTrackItemsActivity#HAS_PRIVILEGE_TO_EDIT", Person.hasPrivilege(privileges, 8192));
            startActivity(intent);
        }
    }

    private void showMemberOptions2(ArrayList<String> options, final Person memberAt, final int position) {
        Logger.logLine("TeamDetailFragment", "showMemberOptions()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // This consumes the first press of the search key while the dialog is open.
                // Repeated key events and all other keys fall through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        final Resources resources = fragment.getResources();
        // With an empty option list, no dialog is built, and any dialog already showing is left as
        // it is.
        if (options.size() > 0) {
            final String[] labels = options.toArray(new String[options.size()]);
            builder.setItems(labels, new MemberOptionsListener(this, labels, resources, memberAt, position));
            // Only one dialog reference is kept, so the one already on screen is dismissed before
            // the field is overwritten. Otherwise it would stay shown with no handle left to close
            // it.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    final void showDuesAndPayments(final Person memberAt) {
        boolean subscriptionDue = memberAt.subscriptionDue;
        boolean paymentDue;
        if (memberAt.isParent()) {
            // Parent will have due payments under its own information and/or their children's information.
            double sum;
            // Any nonzero amount, positive or negative, counts as a payment due. The children's
            // sum is fetched only when the parent's own amount is not above zero. Java's
            // short-circuit order guarantees sum is assigned before it is read. Example: dueAmount
            // 0 with a children's sum of -5.0 gives paymentDue true.
            paymentDue = memberAt.dueAmount > 0 || (sum = memberAt.anyChildHasPaymentDues(getActivity())) > 0 || sum < 0 || memberAt.dueAmount < 0;
            if (!subscriptionDue) {
                subscriptionDue = memberAt.anyChildHasSubscriptionDues(getActivity());
            }
        } else {
            // A nonzero dueAmount in either direction counts as due. Zero, or NaN, gives false.
            paymentDue = memberAt.dueAmount > 0 || memberAt.dueAmount < 0;
        }

        // Both due shows a chooser. Only a subscription due opens the subscription listing. Every
        // other case opens purchased items, including when nothing is due at all.
        if (subscriptionDue && paymentDue) {
            // Let user select for which dues he wants to pay.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setTitle(R.string.both_subscription_and_payment_item_due);
            final Resources res = fragment.getResources();
            final ArrayList<String> options = new ArrayList<>(2);

            options.add(res.getString(R.string.goto_subscription_due));
            options.add(res.getString(R.string.goto_payment_item_due));

            final String[] labels = options.toArray(new String[options.size()]);

            builder.setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    dialog.dismiss();
                    // The choice is matched by label rather than by index, so the order of the two
                    // options can change without changing where each leads.
                    if (labels[position].equals(res.getString(R.string.goto_subscription_due))) {
                        openSubscriptionListing(memberAt);
                    } else if (labels[position].equals(res.getString(R.string.goto_payment_item_due))) {
                        openPurchasedItems(memberAt);
                    }
                }
            });

            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (subscriptionDue) {
            openSubscriptionListing(memberAt);
        } else {
            openPurchasedItems(memberAt);
        }
    }

    /**
     * Builds the option dialog for a parent. Each label dispatches to its own action.
     */
    private void showParentOptions2(ArrayList<String> options, final Person parent, final int parentPosition) {
        Logger.logLine("TeamDetailFragment", "showParentOptions()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        final Resources resources = fragment.getResources();

        if (options.size() > 0) {
            final String[] labels = options.toArray(new String[options.size()]);
            // Each choice is matched by its label text, case-insensitively, against the same
            // resource strings used to build the options. Reordering the options is therefore
            // harmless. If two of these strings are equal ignoring case, the earlier branch always
            // wins.
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    dialog.dismiss();
                    if (labels[position].equalsIgnoreCase(resources.getString(R.string.delete_parent))) {
                        requestParentDeleteDialog(parent, parentPosition);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.delete_multiple_member))) {
                        Logger.logMessage("TeamDetailFragment", "Delete parent clicked");
                        showMemberListForDeletion2(parent.memberId);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.block_messaging))) {
                        showBlockMemberDialog(parent.accountId, parent.getFullName());
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {
                        refreshTeamData(parent.accountId, parent.getFullName());
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
                        sendMemberMessage2(parent);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.call_member))) {
                        // The primary phone is preferred over the secondary one. If both are
                        // empty, no call is requested.
                        if (!TextUtils.isEmpty(parent.phone)) {
                            CallHelper.requestCall(parent.phone, getActivity());
                        } else if (!TextUtils.isEmpty(parent.secondaryPhone)) {
                            CallHelper.requestCall(parent.secondaryPhone, getActivity());
                        }
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
                        // The primary emergency number is preferred. If both emergency numbers are
                        // empty, no call is requested.
                        if (!TextUtils.isEmpty(parent.primaryEmgncyNmbr)) {
                            CallHelper.requestCall(parent.primaryEmgncyNmbr, getActivity());
                        } else if (!TextUtils.isEmpty(parent.emergencyNumber)) {
                            CallHelper.requestCall(parent.emergencyNumber, getActivity());
                        }

                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.parent_details))) {

                        // Unregistered parents get their own details screen, fed through
                        // application state. All other parents go to the regular member details.
                        if (parent.isParent() && !parent.isRegistered()) {
                            MainApplication application = ((MainApplication) fragment.getActivity().getApplication());
                            application.setCurrentPerson(new Person(parent));
                            PersonWrapper pWrapper = application.getPersonWrapper();
                            // This assumes playerIds is non-null. The first child becomes the
                            // linked person. Without a wrapper or children, the link is cleared so
                            // a person from an earlier screen does not carry over.
                            if (null != pWrapper && parent.playerIds.size() > 0) {
                                application.setLinkedPerson(pWrapper.getChild(parent.playerIds.get(0)));
                            } else {
                                application.setLinkedPerson(null);
                            }
                            application.person = parent;
                            Intent intent = new Intent(fragment.getActivity(), NonRegParentDetailsActivity.class);
                            // Extra keys must match those read by the receiving activity. Two of
                            // them carry the PersonActivity prefix.
                            intent.putExtra("PersonActivity#TEAM_ID", teamId);
                            intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", teamName);
                            intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", teamCode);
                            intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
                            intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", false);
                            intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
                            intent.putExtra("NonRegParentDetailsActivity#TEAM_CATEGORY", teamCategory);
                            intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);

                            startActivity(intent);
                        } else {
                            fragment.openMemberDetails(parent, parentPosition);
                        }
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.add_to_contact))) {
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", parent.phone);
                        bundle.putString("secondaryPhone", parent.secondaryPhone);
                        bundle.putString("primaryEmail", parent.primaryEmail);
                        bundle.putString("secondaryEmail", parent.secondaryEmail);
                        UiUtils.insertContact(bundle, getActivity());
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.invite_member))) {
                        Logger.logMessage("TeamDetailFragment", "invite parent icon clicked");
                        // The primary email is preferred. If it is empty, the secondary email is
                        // used as it is, even when that is empty too.
                        String eMail = !TextUtils.isEmpty(parent.primaryEmail) ? parent.primaryEmail : parent.secondaryEmail;
                        // Inside this listener, dialog names the callback parameter, so the
                        // fragment's field must be reached through TeamDetailFragment.this.
                        if (TeamDetailFragment.this.dialog != null) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                        TeamDetailFragment.this.dialog = ShareUtil.createInviteDialog(getActivity(), teamName, teamCode, teamId, teamLabel, eMail);
                        // When createInviteDialog returns null, nothing is shown and the field
                        // stays null.
                        if (null != TeamDetailFragment.this.dialog) {
                            TeamDetailFragment.this.dialog.setCanceledOnTouchOutside(true);
                            TeamDetailFragment.this.dialog.show();
                        }
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.view_image))) {
                        UiUtils.showFullImageScreen2(getActivity(), parent.bigImage);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.add_child))) {
                        openUnLinkedPlayerList(parent);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.view_dues_and_payments))) {
                        showDuesAndPayments(parent);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.leave_team))) {
                        leaveTeam();
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
                        // The return only ends this click's handling, because the dialog has
                        // already been dismissed.
                        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamSendSms", fragment.teamId))
                            return;
                        sendMemberSMS2(parent.memberId);
                    } else if (labels[position].equalsIgnoreCase(resources.getString(R.string.volunteer_hours))) {
                        Logger.logMessage("TeamDetailFragment", "volunteer hours clicked");
                        Intent intent = new Intent(getActivity(), MemberVolunteerHoursActivity.class);
                        intent.putExtra("MemberVolunteerHoursActivity#TEAM_ID", teamId);
                        intent.putExtra("MemberVolunteerHoursActivity#MEMBER_ID", parent.memberId);
                        intent.putExtra("MemberVolunteerHoursActivity#CAN_EDIT", Person.hasPrivilege(privileges, 8192));
                        startActivity(intent);
                    }
                }
            });

            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Opens the subscription listing under the same member, parent or payment-privilege gate as
     * openPurchasedItems. Unlike that method, it has no licence check and does not set a primary
     * person.
     */
    private void openSubscriptionListing(Person memberAt) {

        boolean mIsInnedOfMember = false;
        if (null != memberAt.parentIds && memberAt.parentIds.size() > 0) {
            if (null != personWrapper) {
                outer:
                for (String parentId : memberAt.parentIds) {
                    Person parentPerson = personWrapper.getParent(parentId);
                    if (null != parentPerson && parentPerson.isMemberIsYou()) {
                        mIsInnedOfMember = true;
                        break outer;
                    }
                }
            }
        }
        boolean memberIsYou = memberAt.isMemberIsYou();
        boolean canManagePayment = Person.hasPrivilege(privileges, 16777216);
        if (memberIsYou || mIsInnedOfMember || canManagePayment) {
            Intent intent = new Intent(getActivity(), MemberSubscriptionListingActivity.class);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", memberAt.memberId);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME", memberAt.getFullNameWithYouIndicator(fragment.getResources().getString(R.string.you)));
            intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", teamName);
            intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE", teamCode);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
            boolean isGetSelfCard = Person.hasPrivilege(privileges, 67108864);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", isGetSelfCard);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", memberIsYou || memberAt.isAnyParentIsYou(fragment.getActivity()));
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", memberIsYou || memberAt.isAnyParentIsYou(fragment.getActivity()));

            List<String> playerIds = memberAt.playerIds;
            intent.putExtra("MemberSubscriptionListingActivity#IS_PARENT", null != playerIds && !playerIds.isEmpty());
            // The flag is true only when the application's selectedIndex equals 2.
            boolean isPaymentGatewayIsPaypal = ((MainApplication) getActivity().getApplication()).selectedIndex == 2;
            intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL", isPaymentGatewayIsPaypal);
            intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", memberIsYou);

            startActivity(intent);
        }
    }
}
