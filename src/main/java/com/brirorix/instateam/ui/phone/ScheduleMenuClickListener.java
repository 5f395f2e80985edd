/*
 * Acts on the item picked from the long-press schedule menu by comparing its label with string
 * resources, since the option list differs per schedule and positions shift. Each branch reads the
 * schedule, row holder and text builders kept by the ScheduleLongClickListener and works through
 * the static FavoriteScheduleListActivity.instance: it shows dialogs, starts the editor, sends
 * requests, shares or copies text, or records selectedSchedule and focusedScheduleId on the
 * activity. Delete opens a second dialog whose clicks go to DeleteSeriesClickListener or
 * DeleteEventClickListener, which reach the schedule back through this object.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;

class ScheduleMenuClickListener implements DialogInterface.OnClickListener {

	final String[] options;
	final ScheduleLongClickListener longClickListener;

	ScheduleMenuClickListener(ScheduleLongClickListener parent, String[] options) {
		this.longClickListener = parent;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		// options is the same array given to setItems, so which indexes the shown label; e.g. a
		// past schedule with no privileges, no public URL and follower false gets event_detail,
		// label_share, i_am_bringing2, so which 1 selects sharing.
		String option = this.options[which];
		// Each label is looked up again at click time, so matching uses the same localized strings
		// the menu was built from.
		if (this.longClickListener.resources.getString(R.string.delete_event).equals(option)) {
			// Read-only schedules get a message dialog with id 1 instead of the action; edit and
			// cancel below do the same with their own message.
			if (this.longClickListener.schedule.readOnly) {
				Bundle bundle = new Bundle(2);
				bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", this.longClickListener.adapter.activity.getResources().getString(R.string.app_name));
				bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", this.longClickListener.resources.getString(R.string.cannot_deleted_imported_from_external_source));
				FavoriteScheduleListActivity.instance.showCustomDialog(1, bundle);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteScheduleListActivity.instance);
				// DeleteSeriesClickListener acts on indexes 0 to 3 and DeleteEventClickListener on
				// 0 and 1, so each string array's item order must line up with those cases.
				if (this.longClickListener.schedule.repeats) {
					builder.setItems(FavoriteScheduleListActivity.instance.getResources().getStringArray(R.array.delete_series), new DeleteSeriesClickListener(this));
				} else {
					builder.setItems(FavoriteScheduleListActivity.instance.getResources().getStringArray(R.array.delete_event), new DeleteEventClickListener(this));
				}

				// The field still holds the long-press menu; it is dismissed before being replaced
				// by the delete dialog.
				if (FavoriteScheduleListActivity.instance.dialog != null) {
					FavoriteScheduleListActivity.instance.dialog.dismiss();
				}
				FavoriteScheduleListActivity.instance.dialog = builder.create();
				// MenuKeyListener consumes the first search key press, as the menu dialog's own
				// key listener does.
				FavoriteScheduleListActivity.instance.dialog.setOnKeyListener(new MenuKeyListener(this));
				FavoriteScheduleListActivity.instance.dialog.setCanceledOnTouchOutside(true);
				FavoriteScheduleListActivity.instance.dialog.show();
			}
		} else if (this.longClickListener.resources.getString(R.string.edit_event).equals(option)) {
			if (this.longClickListener.schedule.readOnly) {
				Bundle bundle = new Bundle(2);
				bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", this.longClickListener.adapter.activity.getResources().getString(R.string.app_name));
				bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", this.longClickListener.resources.getString(R.string.cannot_edited_imported_from_external_source));
				FavoriteScheduleListActivity.instance.showCustomDialog(1, bundle);
			} else {
				// The schedule id is stored on the activity and its privilege value handed to the
				// application through setItemCount before the editor starts.
				FavoriteScheduleListActivity.instance.focusedScheduleId = this.longClickListener.schedule.scheduleId;
				MainApplication mainApplication = (MainApplication) this.longClickListener.adapter.activity.getApplication();
				mainApplication.setItemCount(this.longClickListener.schedule.privilege);
				Intent intent = new Intent(this.longClickListener.adapter.activity, CreateScheduleActivity.class);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_ID", this.longClickListener.schedule.teamId);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_NAME", this.longClickListener.schedule.teamName);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_ID", this.longClickListener.schedule.scheduleId);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_DATE", this.longClickListener.schedule.date);
				intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_EDIT_MODE", true);
				// The editor gets the same isMatchType result that decided which privilege values
				// enabled this menu entry.
				intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_MATCH_TYPE", this.longClickListener.schedule.isMatchType(this.longClickListener.adapter.activity));
				FavoriteScheduleListActivity.instance.startActivity(intent);
			}
		} else if (this.longClickListener.resources.getString(R.string.cancel_event).equals(option)) {
			if (this.longClickListener.schedule.readOnly) {
				Bundle bundle = new Bundle(2);
				bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", this.longClickListener.adapter.activity.getResources().getString(R.string.app_name));
				bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", this.longClickListener.resources.getString(R.string.cannot_canceled_imported_from_external_source));
				FavoriteScheduleListActivity.instance.showCustomDialog(1, bundle);
			} else {
				// The schedule is recorded in selectedSchedule before the confirmation dialog with
				// id 127 is shown, so the activity holds which schedule the prompt is about.
				FavoriteScheduleListActivity.instance.selectedSchedule = this.longClickListener.schedule;
				Bundle bundle = new Bundle(2);
				bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", this.longClickListener.resources.getString(R.string.app_name));
				bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", this.longClickListener.resources.getString(R.string.want_to_cancel_event));
				FavoriteScheduleListActivity.instance.showCustomDialog(127, bundle);
			}
		} else if (this.longClickListener.resources.getString(R.string.carpool).equals(option)) {
			// launchCarpoolScreen takes no arguments; the schedule is put in selectedSchedule just
			// before it is called.
			FavoriteScheduleListActivity.instance.selectedSchedule = this.longClickListener.schedule;
			FavoriteScheduleListActivity.instance.launchCarpoolScreen();
		} else if (this.longClickListener.resources.getString(R.string.add_to_calendar).equals(option)) {
			// Only a details request for this id and date is made here; nothing is written to a
			// calendar in this branch.
			FavoriteScheduleListActivity.instance.getRequests().loadScheduleDetails(this.longClickListener.schedule.scheduleId, this.longClickListener.schedule.date);
		} else if (this.longClickListener.resources.getString(R.string.event_detail).equals(option)) {
			// Reuses the row's own click handling by simulating a tap on its layout.
			this.longClickListener.row.rowLayout.performClick();
		} else if (this.longClickListener.resources.getString(R.string.send_event_reminder).equals(option)) {
			FavoriteScheduleListActivity.instance.selectedSchedule = this.longClickListener.schedule;
			Bundle bundle = new Bundle(3);
			bundle.putString("FavoriteScheduleListActivity#DIALOG_TITLE", this.longClickListener.resources.getString(R.string.app_name));
			bundle.putString("FavoriteScheduleListActivity#DIALOG_MESSAGE", this.longClickListener.resources.getString(R.string.confirm_send_event_reminder_msg));
			// Uses dialog id 1 like the plain messages; the extra boolean, hence capacity 3, marks
			// the bundle as the reminder confirmation.
			bundle.putBoolean("FavoriteScheduleListActivity#DIALOG_CONFIRM_EVENT_REMINDER", true);
			FavoriteScheduleListActivity.instance.showCustomDialog(1, bundle);
		} else if (this.longClickListener.resources.getString(R.string.label_share).equals(option)) {
			// Each line is label, colon, value and newline, added only when the value is
			// non-empty; e.g. team "Hawks" with empty title and time gives a team line, then date
			// and venue lines if present.
			StringBuilder buffer = new StringBuilder();
			if (!TextUtils.isEmpty(this.longClickListener.teamBuilder.toString())) {
				buffer.append(this.longClickListener.resources.getString(R.string.label_team_msg_with_count_part1)).append(": ").append(this.longClickListener.teamBuilder.toString()).append("\n");
			}
			if (!TextUtils.isEmpty(this.longClickListener.titleBuilder.toString())) {
				buffer.append(this.longClickListener.resources.getString(R.string.title_event)).append(": ").append(this.longClickListener.titleBuilder.toString()).append("\n");
			}
			// The date is passed with the pattern yyyy-MM-dd; an empty friendly result drops the
			// date line.
			String friendlyDate = DateHelper.formatFriendlyDate(this.longClickListener.schedule.date, "yyyy-MM-dd", this.longClickListener.adapter.activity, false);
			if (!TextUtils.isEmpty(friendlyDate)) {
				buffer.append(this.longClickListener.resources.getString(R.string.hint_date)).append(": ").append(friendlyDate).append("\n");
			}
			if (!TextUtils.isEmpty(this.longClickListener.timeBuilder.toString())) {
				buffer.append(this.longClickListener.resources.getString(R.string.time)).append(": ").append(this.longClickListener.timeBuilder.toString()).append("\n");
			}
			if (this.longClickListener.schedule.venue != null && !TextUtils.isEmpty(this.longClickListener.schedule.venue.name)) {
				buffer.append(this.longClickListener.resources.getString(R.string.venue)).append(": ").append(this.longClickListener.schedule.venue.name).append("\n");
			}
			// The public URL ends the text without a label and only for public events, while the
			// copy option needs just a non-empty URL.
			if (this.longClickListener.schedule.publicEvent && !TextUtils.isEmpty(this.longClickListener.schedule.publicUrl)) {
				buffer.append(this.longClickListener.schedule.publicUrl);
			}
			ShareUtil.shareText((byte) -1, null, buffer.toString(), null, this.longClickListener.adapter.activity);
		} else if (this.longClickListener.resources.getString(R.string.copy_public_url).equals(option)) {
			// Before Honeycomb only android.text.ClipboardManager with setText is available; later
			// versions use android.content.ClipboardManager with a plain-text ClipData labeled by
			// copied_text.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboardManager = (ClipboardManager) FavoriteScheduleListActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(this.longClickListener.schedule.publicUrl);
			} else {
				android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) FavoriteScheduleListActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText(FavoriteScheduleListActivity.instance.getString(R.string.copied_text), this.longClickListener.schedule.publicUrl);
				clipboardManager.setPrimaryClip(clipData);
			}
			// The toast follows either clipboard path.
			ToastUtils.showToast(R.string.url_copied, FavoriteScheduleListActivity.instance, false);
		} else if (this.longClickListener.resources.getString(R.string.i_am_bringing2).equals(option)) {
			// Bringing is handled by the adapter with this schedule; this listener keeps no state
			// for it.
			this.longClickListener.adapter.onBringingClicked(this.longClickListener.schedule);
		}
	}
}
