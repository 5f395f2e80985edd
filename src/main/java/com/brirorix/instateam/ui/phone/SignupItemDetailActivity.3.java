package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Detail screen for one signup item. It keeps at most one dialog open at a time, in the dialog
 * field, and persists local signup item changes as JSON through PreferenceStore.
 */
public class SignupItemDetailActivity extends BaseActivity {
    private String attachmentPath;
    /**
     * Every show method dismisses the current dialog before storing a new one here. Button
     * handlers close dialogs through this field, not their callback argument, so it must always
     * point at the dialog on screen.
     */
    AlertDialog dialog;
    private SignupItem signupItem;
    private ArrayList<String> attachmentNames = new ArrayList<String>();
    private EditText countInput;
    private int signupItemIndex;
    private boolean destroyed;

    /**
     * Comma-separated volunteer ids awaiting the remove confirmation, e.g. "a,b" splits to ["a",
     * "b"]. It is cleared to null once the removal runs.
     */
    String removedMemberIds;
    ArrayList<String> selectedMembers = new ArrayList<String>();
    LinearLayout memberDeleteButtons;
    boolean deleteMode;

    private Intent pendingIntent;
    private boolean awaitingFilePick;
    /**
     * Set whenever members are removed or schedules are chosen in the dialogs below.
     */
    private boolean dirty;
    private String scheduleId;
    private CheckBox checkBox;
    private boolean fileSelected;
    private ArrayList<String> pendingScheduleIds = new ArrayList<String>();

    /** Used when adding new signup item and list of members is updated */
    private List<Person> newVolunteers = new ArrayList<>();

    /**
     * One row for the schedule selection list, holding a schedule with its index and group.
     */
    private class ScheduleRow {
        int index;
        Schedule schedule;
        ScheduleGroup group;

        ScheduleRow(int index, Schedule schedule, ScheduleGroup group) {
            this.index = index;
            this.schedule = schedule;
            this.group = group;
        }
    }

    /**
     * Builds the recipient list for the SMS screen. An eligible volunteer is non-null, is not the
     * current user, and has a primary or secondary phone. The list holds one combined entry with
     * all eligible member ids, then one entry per eligible volunteer. With no item or no
     * volunteers an empty list is still handed over, replacing any earlier one.
     */
    final void openSmsToMember(String memberId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();
        if (this.signupItem != null) {
            if (signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {
                String volunteers = resources.getString(R.string.volunteers);
                ArrayList<String> volunteerIds = new ArrayList<>(3);

                for (Person volunteer : signupItem.volunteers) {
                    if (volunteer != null && !volunteer.isMemberIsYou() &&
                            (!TextUtils.isEmpty(volunteer.phone) ||
                                    !TextUtils.isEmpty(volunteer.secondaryPhone))) {
                        volunteerIds.add(volunteer.memberId);
                    }
                }

                // The combined entry is added only when at least one volunteer qualifies, so the
                // list never starts with an empty group.
                if (volunteerIds.size() > 0) {
                    notificationItems.add(new PersonRecord(volunteers, volunteerIds));
                }

                Person to = null;
                // Uses the same filter as the loop above, so the individual entries match the ids
                // in the combined entry.
                for (Person volunteer : signupItem.volunteers) {
                    if (volunteer != null && !volunteer.isMemberIsYou() &&
                            (!TextUtils.isEmpty(volunteer.phone) ||
                                    !TextUtils.isEmpty(volunteer.secondaryPhone))) {
                        to = new Person();
                        // The copy's id comes from the volunteer's accountId, not its id.
                        to.id = volunteer.accountId;
                        to.memberId = volunteer.memberId;
                        to.firstName = volunteer.firstName;
                        to.lastName = volunteer.lastName;
                        to.thumbnail = volunteer.thumbnail;
                        to.bigImage = volunteer.bigImage;
                        to.admin = volunteer.admin;
                        to.registered = volunteer.registered;
                        to.phone = volunteer.phone;
                        to.secondaryPhone = volunteer.secondaryPhone;
                        notificationItems.add(new PersonRecord(to));
                    }
                }

            }
        }

        ((MainApplication) getApplication()).notificationItems = notificationItems;
        // The recipient list goes through the application object, not intent extras, so it has to
        // be assigned before this activity starts.
        Intent i = new Intent(this, SMSMemberSelectionActivity.class);
        i.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
        startActivity(i);
    }

    /**
     * Camera is offered only when the device has one, and Remove only when an attachment path is
     * set. The order is camera, gallery, file, remove.
     */
    private void showAttachmentOptions() {
        if (dialog != null){
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);

        CharSequence[] items = null;
        Resources resources = getResources();

        if (!TextUtils.isEmpty(attachmentPath)) {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery),
                        resources.getString(R.string.file),
                        resources.getString(R.string.remove_attachment)};
            } else {
                items = new String[]{resources.getString(R.string.camera),
                        resources.getString(R.string.gallery),
                        resources.getString(R.string.file),
                        resources.getString(R.string.remove_attachment)};
            }
        }else {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery),
                        resources.getString(R.string.file)};
            } else {
                items = new String[]{resources.getString(R.string.camera),
                        resources.getString(R.string.gallery),
                        resources.getString(R.string.file)};
            }
        }

        if (!UiUtils.hasCamera(this) && items.length == 1 &&
                items[0].equals(resources.getString(R.string.gallery))) {
            pickImage();
            return;
        }

        final CharSequence[] choices = items;

        // Choices are matched by label, not position, because positions shift depending on whether
        // Camera is present.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                if (choices[index].equals(getResources().getString(R.string.camera))){
                    takePhoto();
                } else if (choices[index].equals(getResources().getString(R.string.gallery))){
                    pickImage();
                } else if (choices[index].equals(getResources().getString(
                        R.string.remove_attachment))){
                    // Clears the selection flag and sets destroyed before the attachment is
                    // deleted.
                    fileSelected = false;
                    destroyed = true;
                    deleteAttachment(true);
                } else if (choices[index].equals(getResources().getString(
                        R.string.file))){
                    pickAttachmentFile();
                }
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows a dialog with the title and message from the bundle; the buttons and
     * their actions depend on the dialog type.
     */
    final void showCustomDialog(int dialogType, final Bundle bundle) {
        // Both the title and message keys are required. Without them the call only logs and shows
        // nothing.
        if (bundle == null || !bundle.containsKey("SignupItemDetailActivity#DIALOG_TITLE") ||
                !bundle.containsKey("SignupItemDetailActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("SignupItemDetailActivity", "showCustomDialog(): bundle is null");
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Consume the first search key press
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(bundle.getString("SignupItemDetailActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("SignupItemDetailActivity#DIALOG_MESSAGE"));

        //Set the dialog buttons
        switch (dialogType) {
            // Information only. OK just closes the dialog.
            case 12:
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                            }
                        });
                break;

            case 1:
                // With SAVE_CONFIRM, Save saves the item and Discard finishes the screen without
                // saving. Without it, only OK is shown.
                if (bundle.getBoolean("SignupItemDetailActivity#SAVE_CONFIRM")) {
                    builder.setPositiveButton(R.string.save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SignupItemDetailActivity.this.dialog.dismiss();
                                    saveSignupItem(true);
                                }
                            });
                    builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignupItemDetailActivity.this.dialog.dismiss();
                            finish();
                        }
                    });
                } else {
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SignupItemDetailActivity.this.dialog.dismiss();
                                }
                            });
                }
                break;

            // Delete confirmation. An item with a scheduleId goes on to dialog 139, which asks
            // whether to notify members. Otherwise the item is removed only from the local list.
            case 108:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();

                        if (!TextUtils.isEmpty(scheduleId)) {
                            Bundle b = new Bundle(2);
                            b.putString("SignupItemDetailActivity#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            b.putString("SignupItemDetailActivity#DIALOG_MESSAGE",
                                    getResources().getString(R.string.notify_signup_item_update_to_members));
                            showCustomDialog(139, b);
                        } else {
                            ArrayList<SignupItem> items = ((MainApplication) getApplication()).getSignupItems();
                            if (items != null && !items.isEmpty()) {
                                // remove(int) removes by position, so signupItemIndex must be a
                                // valid index into the application list.
                                items.remove(signupItemIndex);
                                // An emptied list is stored as null rather than as an empty JSON
                                // array.
                                if (!items.isEmpty()) {
                                    PreferenceStore.setSignupItemList(new Gson().toJson(items));
                                } else {
                                    PreferenceStore.setSignupItemList(null);
                                }
                                ToastUtils.show(R.string.signup_item_deleted_msg,
                                        SignupItemDetailActivity.this, false);
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                            }
                        });
                break;

            // Remove selected members. Volunteers with an empty id are dropped along with those
            // listed in removedMemberIds.
            case 136:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();

                        if (!TextUtils.isEmpty(removedMemberIds)) {
                            Logger.logMessage("SignupItemDetailActivity", "Remove members locally");

                            dirty = true;

                            ArrayList<SignupItem> list = ((MainApplication) getApplication()).getSignupItems();

                            ArrayList<String> ids = new ArrayList<String>(Arrays.asList(
                                    removedMemberIds.split(",")));
                            ArrayList<Person> volunteers = new ArrayList<Person>();
                            ArrayList<String> memberIds = new ArrayList<String>();

                            // Adding a new item: only the in-memory newVolunteers list is filtered
                            // and nothing is persisted.
                            if (signupItemIndex == -1 || signupItem == null) {
                                Logger.logMessage("SignupItemDetailActivity", "ADD new case");
                                for (Person volunteer : newVolunteers) {
                                    if (!TextUtils.isEmpty(volunteer.id) &&
                                            !ids.contains(volunteer.id)) {
                                        volunteers.add(volunteer);
                                        memberIds.add(volunteer.id);
                                    }
                                }

                                newVolunteers = volunteers;

                            } else if (signupItem != null && signupItem.volunteers != null) {
                                Logger.logMessage("SignupItemDetailActivity", "New but edit case");
                                for (Person volunteer : signupItem.volunteers) {
                                    if (!TextUtils.isEmpty(volunteer.id) &&
                                            !ids.contains(volunteer.id)) {
                                        volunteers.add(volunteer);
                                        memberIds.add(volunteer.id);
                                    }
                                }

                                // Editing: the screen's item and the list entry are both updated.
                                // memberIds and volunteers are rebuilt together so they stay in
                                // step, and then the whole list is saved.
                                signupItem.volunteers = volunteers;
                                list.get(signupItemIndex).memberIds = memberIds;
                                list.get(signupItemIndex).volunteers = volunteers;

                                //Save changes
                                PreferenceStore.setSignupItemList(new Gson().toJson(list));
                            }

                            // Leaves delete mode and restores the header views hidden during it.
                            // renderVolunteers then draws the filtered list.
                            deleteMode = false;
                            selectedMembers.clear();
                            removedMemberIds = null;
                            memberDeleteButtons.setVisibility(View.GONE);
                            findViewById(R.id.TextView_volunteers_list_title).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.RelativeLayout_top_container).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);

                            renderVolunteers();
                            refreshOptionsMenu();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                            }
                        });
                break;

            // Both buttons delete the item on the server and differ only in the notify flag,
            // "true" or "false". Touching outside closes the dialog without any delete request.
            case 139:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();

                        if (!TextUtils.isEmpty(scheduleId)) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("scheduleId", scheduleId);
                            params.put("signupItemId", signupItem.signupItemId);
                            params.put("notify", "true");

                            getMessageBlocker().deleteSignupItem(params);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();

                                if (!TextUtils.isEmpty(scheduleId)) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("scheduleId", scheduleId);
                                    params.put("signupItemId", signupItem.signupItemId);
                                    params.put("notify", "false");

                                    getMessageBlocker().deleteSignupItem(params);
                                }
                            }
                        });
                break;

            // Yes calls confirm() on the message blocker. No saves the item with false.
            case 145:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();
                        getMessageBlocker().confirm();
                    }
                });

                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                                saveSignupItem(false);
                            }
                        });
                break;

            // Passes the answer and the original bundle on to onConfirmationResult.
            case 109:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignupItemDetailActivity.this.dialog.dismiss();
                        onConfirmationResult(true, bundle);
                    }
                });

                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignupItemDetailActivity.this.dialog.dismiss();
                                onConfirmationResult(false, bundle);
                            }
                        });
                break;

        }

        // Any other dialogType gets no buttons but still shows its title and message, and touching
        // outside closes it.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lets the user pick schedules to add. A null or empty list shows a toast and opens no dialog.
     */
    private void showScheduleSelectionDialog(final ArrayList<ScheduleRow> reminders) {
        Logger.logLine("SignupItemDetailActivity", "showEventListToAddInSignupList()");

        if (reminders == null || reminders.isEmpty()) {
            ToastUtils.show(R.string.no_events_found, this, true);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.layout_list_view, null);

        checkBox = ((CheckBox) view.findViewById(R.id.CheckBox_select_all));
        TextView title = ((TextView) view.findViewById(R.id.custom_dialog_textView_title));

        title.setText(getResources().getString(R.string.select_events));

        StickyListHeadersListView stickyList = (StickyListHeadersListView) view.findViewById(
                R.id.StickyListHeadersListView_schedule_list);

        final ScheduleAdapter adapter = new ScheduleAdapter(this, reminders);
        stickyList.setAdapter(adapter);

        // Select all is driven by clicks only. A setChecked call from code will not select or
        // deselect rows.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    adapter.selectAll();
                } else {
                    adapter.deselectAll();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SignupItemDetailActivity.this.dialog.dismiss();

                dirty = true;
                // Clearing first keeps earlier selections from piling up. attachmentNames ends up
                // as an exact copy of pendingScheduleIds before the save.
                attachmentNames.clear();
                attachmentNames.addAll(pendingScheduleIds);

                saveSignupItem(false);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SignupItemDetailActivity.this.dialog.dismiss();
            }
        });
        // The field is nulled before being replaced, so it never points at a dismissed dialog
        // while the new one is built.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
