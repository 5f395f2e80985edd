/*
 * Opens a per-person action menu as an AlertDialog for three screens, chosen by which constructor
 * built the listener. onClick checks scheduleAdapter first, then adapter, and otherwise takes the
 * sign-up path. Each path turns its label list into a String array, hands it to a screen-specific
 * click listener, replaces the owner's single stored dialog with the new one and shows it. The
 * picked label is later matched by text, so the labels must come from the same string resources
 * the click listeners compare against. A null or empty label list shows nothing and leaves any
 * open dialog in place.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

/**
 * Shows a volunteer's action menu from a label list built elsewhere.
 * Also opens the overflow menu of actions for one row's person on the past event attendance list
 * (adapter set) and on the schedule screen (scheduleAdapter set).
 */
class MemberMenuClickListener implements View.OnClickListener {

    /**
     * Sign-up path state, set only by the first constructor together with items and row; the other
     * constructors leave these null.
     */
    TeamSignupItemListActivity.SignupAdapter signupAdapter;
    ArrayList items;
    TeamSignupItemListActivity.SignupRow row;
    /**
     * Label list for the attendance and schedule paths, with person as the subject; not read on
     * the sign-up path.
     */
    ArrayList actions;
    Person person;
    /**
     * onClick's dispatch relies on at most one of adapter and scheduleAdapter being non-null,
     * which holds because each constructor sets only its own.
     */
    PastEventAttendanceFragment.AttendanceAdapter adapter;
    ViewScheduleActivity.ScheduleAdapter scheduleAdapter;

    MemberMenuClickListener(TeamSignupItemListActivity.SignupAdapter adapter, ArrayList items, TeamSignupItemListActivity.SignupRow row) {
        this.signupAdapter = adapter;
        this.items = items;
        this.row = row;
    }

    MemberMenuClickListener(PastEventAttendanceFragment.AttendanceAdapter adapter, ArrayList actions, Person person) {
        this.adapter = adapter;
        this.actions = actions;
        this.person = person;
    }

    MemberMenuClickListener(ViewScheduleActivity.ScheduleAdapter adapter, ArrayList actions, Person person) {
        this.scheduleAdapter = adapter;
        this.actions = actions;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        // Schedule is checked before attendance; the sign-up dialog below is reached only when
        // both adapters are null.
        if (scheduleAdapter != null) {
            onScheduleMemberClick(view);
            return;
        }
        if (adapter != null) {
            onAttendanceMemberClick(view);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(TeamSignupItemListActivity.currentActivity);
        // Returning true consumes the first search-key press so it does not act on the menu;
        // repeats and all other keys fall through to default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0;
            }
        });

        Resources resources = TeamSignupItemListActivity.currentActivity.getResources();

        if (items != null && items.size() > 0) {
            // toArray into a String array requires every element to be a String; any other element
            // type throws ArrayStoreException.
            String[] arr = (String[]) items.toArray(new String[items.size()]);
            // The action listener gets this object, for the row and person, and the same array, so
            // the tapped index maps back to its label.
            builder.setItems(arr, new MemberActionClickListener(MemberMenuClickListener.this, arr, resources));

            // The activity keeps one dialog at a time: the previous one is dismissed before the
            // new menu takes its place.
            if (TeamSignupItemListActivity.currentActivity.dialog != null) {
                TeamSignupItemListActivity.currentActivity.dialog.dismiss();
            }
            TeamSignupItemListActivity.currentActivity.dialog = builder.create();
            // Tapping outside cancels the menu without calling the item listener.
            TeamSignupItemListActivity.currentActivity.dialog.setCanceledOnTouchOutside(true);
            TeamSignupItemListActivity.currentActivity.dialog.show();
        }
    }

    private void onAttendanceMemberClick(View v) {
        // Attendance path: the dialog belongs to the fragment reached through
        // adapter.fragment.fragment, and picks go to MemberMenuItemClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.fragment.getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed on its first press while the menu is open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        Resources resources = this.adapter.fragment.fragment.getResources();
        if (this.actions != null && this.actions.size() > 0) {
            String[] items = (String[]) this.actions.toArray(new String[this.actions.size()]);
            builder.setItems(items, new MemberMenuItemClickListener(this, items, resources));
            if (this.adapter.fragment.fragment.dialog != null) {
                this.adapter.fragment.fragment.dialog.dismiss();
            }
            this.adapter.fragment.fragment.dialog = builder.create();
            this.adapter.fragment.fragment.dialog.setCanceledOnTouchOutside(true);
            this.adapter.fragment.fragment.dialog.show();
        }
    }

    /**
     * Schedule screen: the same menu, with the choice run by ScheduleMemberActionListener.
     */
    private void onScheduleMemberClick(View v) {
        // The builder, resources and stored dialog all come from the schedule adapter's activity.
        ViewScheduleActivity activity = scheduleAdapter.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        if (this.actions != null && this.actions.size() > 0) {
            String[] labels = (String[]) this.actions.toArray(new String[this.actions.size()]);
            builder.setItems(labels, new ScheduleMemberActionListener(this, labels, activity.getResources()));
            if (activity.dialog != null) {
                activity.dialog.dismiss();
            }
            activity.dialog = builder.create();
            activity.dialog.setCanceledOnTouchOutside(true);
            activity.dialog.show();
        }
    }

    /**
     * Runs the action picked from a member's menu on the schedule screen. Choices are matched by
     * label text against the strings of ViewScheduleActivity.getMemberActions.
     */
    static class ScheduleMemberActionListener implements DialogInterface.OnClickListener {
        /**
         * The menu that opened this dialog; its scheduleAdapter and person are read at click time.
         */
        final MemberMenuClickListener menu;
        final String[] items;
        final Resources resources;

        ScheduleMemberActionListener(MemberMenuClickListener menu, String[] items, Resources resources) {
            this.menu = menu;
            this.items = items;
            this.resources = resources;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The menu closes before any branch runs, so an unmatched label only closes it.
            dialog.dismiss();
            ViewScheduleActivity activity = menu.scheduleAdapter.activity;
            Person person = menu.person;
            String item = items[which];
            if (item.equalsIgnoreCase(resources.getString(R.string.send_msg))) {
                // Messaging, blocking and unblocking address the person by id, while SMS uses
                // memberId.
                activity.sendMessageToMembers(person.id);
            } else if (item.equalsIgnoreCase(resources.getString(R.string.block_messaging))) {
                // Blocking goes through a dialog on the activity, but unblocking calls the
                // presenter at once with false.
                activity.showBlockDialog(person.id, person.getFullName());
            } else if (item.equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {
                activity.getPresenter().blockMemberMessaging(false, person.id, person.getFullName());
            } else if (item.equalsIgnoreCase(resources.getString(R.string.view_image))) {
                UiUtils.showFullImageScreen(activity, person.bigImage);
            } else if (item.equalsIgnoreCase(resources.getString(R.string.call_member))) {
                // The own phone is tried first, then the secondary phone; with neither set nothing
                // happens.
                if (!TextUtils.isEmpty(person.phone)) {
                    CallHelper.requestCall(person.phone, activity);
                } else if (!TextUtils.isEmpty(person.secondaryPhone)) {
                    CallHelper.requestCall(person.secondaryPhone, activity);
                }
            } else if (item.equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
                // Guardian numbers follow the same order: primaryEmgncyNmbr, then emergencyNumber.
                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
                    CallHelper.requestCall(person.primaryEmgncyNmbr, activity);
                } else if (!TextUtils.isEmpty(person.emergencyNumber)) {
                    CallHelper.requestCall(person.emergencyNumber, activity);
                }
            } else if (item.equalsIgnoreCase(resources.getString(R.string.send_sms))) {
                // SMS opens only when the "teamSendSms" feature is available for the schedule's
                // team; otherwise the pick does nothing.
                if (LicenceManager.checkFeatureAvailable(activity, "teamSendSms", activity.schedule.teamId)) {
                    activity.sendSmsToMembers(person.memberId);
                }
            } else if (item.equalsIgnoreCase(resources.getString(R.string.add_guest))) {
                // The shared dialog 1 asks first; its "for members" branch reads activity.person.
                activity.person = person;
                // Title, message and the members flag are passed to dialog 1 under these keys.
                Bundle bundle = new Bundle(2);
                bundle.putString("ViewScheduleActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", resources.getString(R.string.add_guest_going_status_change_confirm_msg));
                bundle.putBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION_FOR_MEMBERS", true);
                activity.showCustomDialog(1, bundle);
            }
        }
    }
}
