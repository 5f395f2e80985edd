/*
 * Handles a tap on one entry of the long-press action list built by EventLongClickListener. It
 * picks the action by the tapped label, not its position. Depending on the label it shows a
 * message or confirmation dialog through the activity's showCustomDialog, opens a delete-choice
 * dialog wired to RepeatDeleteClickListener or SingleDeleteClickListener, starts
 * CreateScheduleActivity in edit mode, or calls into the activity, its schedule actions or the
 * adapter. All event data comes from the held EventLongClickListener. The activity is reached
 * through the static ScheduleSortByDateActivity.activeInstance, which is used without a null check
 * and so must refer to a live activity.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;

class ActionItemClickListener implements DialogInterface.OnClickListener {
    /**
     * Supplies the schedule, resources, adapter, row holder and the prepared team, title and time
     * text used by the branches below.
     */
    final EventLongClickListener eventListener;
    /**
     * The exact labels shown in the list, in display order; onClick indexes it with which, so it
     * must be the same array that was passed to setItems.
     */
    final String[] items;

    ActionItemClickListener(EventLongClickListener eventListener, String[] items) {
        this.eventListener = eventListener;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Matching by label is needed because the option list varies per event. For a normal event
        // with privilege 512 but not 256 the list is detail, delete, so delete sits at index 1;
        // with 256 it moves to 2 or 3.
        String selected = items[which];
        if (eventListener.resources.getString(R.string.delete_event).equals(selected)) {
            // A read-only schedule is not offered deletion; a message dialog titled with the app
            // name explains why instead.
            if (eventListener.schedule.readOnly) {
                Bundle resultBundle = new Bundle(2);
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_TITLE", eventListener.resources.getString(R.string.app_name));
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", eventListener.resources.getString(R.string.cannot_deleted_imported_from_external_source));
                ScheduleSortByDateActivity.activeInstance.showCustomDialog(1, resultBundle);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleSortByDateActivity.activeInstance);
                // Repeating events get the series choices, handled by position in
                // RepeatDeleteClickListener (four cases); others get the single-event choices (two
                // cases). The resource array order must match those case numbers.
                if (eventListener.schedule.repeats)
                    builder.setItems(ScheduleSortByDateActivity.activeInstance.getResources().getStringArray(R.array.delete_series), new RepeatDeleteClickListener(this));
                else
                    builder.setItems(ScheduleSortByDateActivity.activeInstance.getResources().getStringArray(R.array.delete_event), new SingleDeleteClickListener(this));
                // The activity tracks a single dialog, so any earlier one is dismissed before the
                // field is overwritten and can no longer be reached.
                if (ScheduleSortByDateActivity.activeInstance.dialog != null) {
                    ScheduleSortByDateActivity.activeInstance.dialog.dismiss();
                }
                ScheduleSortByDateActivity.activeInstance.dialog = builder.create();
                // Consumes the first Search key press while this dialog is open.
                ScheduleSortByDateActivity.activeInstance.dialog.setOnKeyListener(new SearchKeyListener(this));
                ScheduleSortByDateActivity.activeInstance.dialog.setCanceledOnTouchOutside(true);
                ScheduleSortByDateActivity.activeInstance.dialog.show();
            }
        } else if (eventListener.resources.getString(R.string.edit_event).equals(selected)) {
            if (eventListener.schedule.readOnly) {
                Bundle resultBundle = new Bundle(2);
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_TITLE", eventListener.adapter.activity.getResources().getString(R.string.app_name));
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", eventListener.resources.getString(R.string.cannot_edited_imported_from_external_source));
                ScheduleSortByDateActivity.activeInstance.showCustomDialog(1, resultBundle);
            } else {
                ((MainApplication) eventListener.adapter.activity.getApplication()).setItemCount(eventListener.schedule.privilege);
                // The boolean extra flags edit mode; id, team, date and match type are passed as
                // extras under the CreateScheduleActivity# keys.
                Intent intent = new Intent(eventListener.adapter.activity, CreateScheduleActivity.class);
                intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_ID", eventListener.schedule.scheduleId);
                intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_ID", eventListener.schedule.teamId);
                intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_NAME", eventListener.schedule.teamName);
                intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_DATE", eventListener.schedule.date);
                intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_EDIT_MODE", true);
                intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_MATCH_TYPE", eventListener.schedule.isMatchType(ScheduleSortByDateActivity.activeInstance));
                ScheduleSortByDateActivity.activeInstance.startActivity(intent);
            }
        } else if (eventListener.resources.getString(R.string.cancel_event).equals(selected)) {
            if (eventListener.schedule.readOnly) {
                Bundle resultBundle = new Bundle(2);
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_TITLE", eventListener.adapter.activity.getResources().getString(R.string.app_name));
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", eventListener.resources.getString(R.string.cannot_canceled_imported_from_external_source));
                ScheduleSortByDateActivity.activeInstance.showCustomDialog(1, resultBundle);
            } else {
                // The target is stored on the activity before asking, because the confirmation
                // bundle carries only title and message text, not the schedule.
                ScheduleSortByDateActivity.activeInstance.selectedSchedule = eventListener.schedule;
                Bundle resultBundle = new Bundle(2);
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_TITLE", eventListener.resources.getString(R.string.app_name));
                resultBundle.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", eventListener.resources.getString(R.string.want_to_cancel_event));
                ScheduleSortByDateActivity.activeInstance.showCustomDialog(127, resultBundle);
            }
        } else if (eventListener.resources.getString(R.string.carpool).equals(selected)) {
            // launchCarpoolScreen takes no argument, so the schedule is handed over through
            // selectedSchedule first.
            ScheduleSortByDateActivity.activeInstance.selectedSchedule = eventListener.schedule;
            ScheduleSortByDateActivity.activeInstance.launchCarpoolScreen();
        } else if (eventListener.resources.getString(R.string.add_to_calendar).equals(selected)) {
            // Adding to the calendar starts by loading the schedule details for this id and date
            // rather than using the row's own fields.
            ScheduleSortByDateActivity.activeInstance.getScheduleActions().loadScheduleDetails(eventListener.schedule.scheduleId, eventListener.schedule.date);
        } else if (eventListener.resources.getString(R.string.event_detail).equals(selected)) {
            // Reuses the row's normal click handling by simulating a tap on its layout.
            eventListener.holder.rowLayout.performClick();
        } else if (eventListener.resources.getString(R.string.send_event_reminder).equals(selected)) {
            // Same hand-off as cancel: the reminder bundle adds a flag but no schedule, so
            // selectedSchedule carries it.
            ScheduleSortByDateActivity.activeInstance.selectedSchedule = eventListener.schedule;
            Bundle resultBundle = new Bundle(3);
            resultBundle.putString("ScheduleSortByDateActivity#DIALOG_TITLE", eventListener.resources.getString(R.string.app_name));
            resultBundle.putString("ScheduleSortByDateActivity#DIALOG_MESSAGE", eventListener.resources.getString(R.string.confirm_send_event_reminder_msg));
            resultBundle.putBoolean("ScheduleSortByDateActivity#DIALOG_CONFIRM_EVENT_REMINDER", true);
            ScheduleSortByDateActivity.activeInstance.showCustomDialog(1, resultBundle);
        } else if (eventListener.resources.getString(R.string.label_share).equals(selected)) {
            // Builds one labelled line per non-empty field. For example, team text Lions, title
            // Practice, empty time and no venue give the team line, the title line and the date
            // line, each ending in a newline.
            StringBuilder instructionsBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(eventListener.teamBuilder.toString())) {
                instructionsBuilder.append(eventListener.resources.getString(R.string.label_team_msg_with_count_part1) + ": " + eventListener.teamBuilder.toString() + "\n");
            }
            if (!TextUtils.isEmpty(eventListener.titleBuilder.toString())) {
                instructionsBuilder.append(eventListener.resources.getString(R.string.title_event) + ": " + eventListener.titleBuilder.toString() + "\n");
            }
            // The stored date is read as yyyy-MM-dd; if formatting gives an empty string, the date
            // line is left out.
            String date = DateHelper.formatFriendlyDate(eventListener.schedule.date, "yyyy-MM-dd",
                    eventListener.adapter.activity, false);
            if (!TextUtils.isEmpty(date)) {
                instructionsBuilder.append(eventListener.resources.getString(R.string.hint_date) + ": " + date + "\n");
            }
            if (!TextUtils.isEmpty(eventListener.timeBuilder.toString())) {
                instructionsBuilder.append(eventListener.resources.getString(R.string.time) + ": " + eventListener.timeBuilder.toString() + "\n");
            }
            Venue venue = eventListener.schedule.venue;
            // The venue may be null, so it is checked before its name is read.
            if (venue != null &&
                    !TextUtils.isEmpty(venue.name)) {
                instructionsBuilder.append(eventListener.resources.getString(R.string.venue) + ": " + eventListener.schedule.venue.name + "\n");
            }
            Schedule schedule = eventListener.schedule;
            // The public URL is appended last with no label or newline, and only for public
            // events.
            if (schedule.publicEvent && !TextUtils.isEmpty(schedule.publicUrl)) {
                instructionsBuilder.append(eventListener.schedule.publicUrl);
            }
            ShareUtil.shareText((byte) -1, null, instructionsBuilder.toString(), null, eventListener.adapter.activity);
        } else if (eventListener.resources.getString(R.string.copy_public_url).equals(selected)) {
            // Before Honeycomb only the android.text clipboard exists and takes plain text; later
            // releases use ClipData labelled with the copied_text string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        ScheduleSortByDateActivity.activeInstance.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(eventListener.schedule.publicUrl);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        ScheduleSortByDateActivity.activeInstance.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(ScheduleSortByDateActivity.activeInstance.getString(R.string.copied_text), eventListener.schedule.publicUrl);
                clipboard.setPrimaryClip(clip);
            }
            ToastUtils.showToast(R.string.url_copied, ScheduleSortByDateActivity.activeInstance, false);
        } else if (eventListener.resources.getString(R.string.i_am_bringing2).equals(selected)) {
            // Delegates to the adapter, passing the schedule directly.
            eventListener.adapter.onImBringingClicked(eventListener.schedule);
        }
    }
}
