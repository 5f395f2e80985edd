/*
 * Runs the action chosen in the event long-press menu. The menu is built to fit each event, so
 * positions vary; the selected label is therefore compared with each action's string resource in
 * turn. Delete, edit and cancel first refuse read-only events with an information dialog. Delete
 * then opens a second dialog whose listener depends on whether the event repeats. Several branches
 * store the chosen schedule on the shared fragment instance before calling into it, and all other
 * state comes from the EventLongClickListener that built the menu.
 */
package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.phone.CreateScheduleActivity;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;

class EventMenuActionListener implements DialogInterface.OnClickListener
{
	final EventLongClickListener longClickListener;
	final String[] menuItems;

	EventMenuActionListener(EventLongClickListener listener, String[] menuItems)
	{
		this.longClickListener = listener;
		this.menuItems = menuItems;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// which indexes menuItems, the same array that was passed to setItems, so it maps to the
		// label the user tapped.
		String menuItem = menuItems[which];
		if (longClickListener.resources.getString(R.string.delete_event).equals(menuItem))
		{
			// A read-only event only gets a message dialog, and nothing is sent to the loader.
			if (longClickListener.schedule.readOnly)
			{
				Bundle arguments = new Bundle(2);
				arguments.putString("ScheduleListFragment#DIALOG_TITLE", longClickListener.adapter.activity.getResources().getString(R.string.app_name));
				arguments.putString("ScheduleListFragment#DIALOG_MESSAGE", longClickListener.resources.getString(R.string.cannot_deleted_imported_from_external_source));
				ScheduleListFragment.instance.showCustomDialog(1, arguments);
			}
			else
			{
				AlertDialog.Builder deleteEventDialog = new AlertDialog.Builder(ScheduleListFragment.instance.getActivity());
				// A repeating event gets the four-choice series dialog and a single event gets the
				// two-choice dialog. Both listeners reach the schedule through this object.
				if (longClickListener.schedule.repeats)
				{
					deleteEventDialog.setItems(ScheduleListFragment.instance.getResources().getStringArray(R.array.delete_series), new DeleteSeriesOptionListener(this));
				}
				else
				{
					deleteEventDialog.setItems(ScheduleListFragment.instance.getResources().getStringArray(R.array.delete_event), new DeleteEventOptionListener(this));
				}

				if (ScheduleListFragment.instance.dialog != null)
				{
					ScheduleListFragment.instance.dialog.dismiss();
				}
				ScheduleListFragment.instance.dialog = deleteEventDialog.create();
				// The key listener consumes a first search key press, as the menu dialog's
				// listener does.
				ScheduleListFragment.instance.dialog.setOnKeyListener(new MenuKeyListener(this));
				ScheduleListFragment.instance.dialog.setCanceledOnTouchOutside(true);
				ScheduleListFragment.instance.dialog.show();
			}
		}
		else if (longClickListener.resources.getString(R.string.edit_event).equals(menuItem))
		{
			if (longClickListener.schedule.readOnly)
			{
				Bundle arguments = new Bundle(2);
				arguments.putString("ScheduleListFragment#DIALOG_TITLE", longClickListener.adapter.activity.getResources().getString(R.string.app_name));
				arguments.putString("ScheduleListFragment#DIALOG_MESSAGE", longClickListener.resources.getString(R.string.cannot_edited_imported_from_external_source));
				ScheduleListFragment.instance.showCustomDialog(1, arguments);
			}
			else
			{
				// Records the edited schedule id on the fragment and passes the event's privilege
				// value to the application via setItemCount before the editor starts.
				ScheduleListFragment.instance.selectedScheduleId = longClickListener.schedule.scheduleId;
				((MainApplication)longClickListener.adapter.activity.getApplication()).setItemCount(longClickListener.schedule.privilege);
				// Opens CreateScheduleActivity in edit mode for this schedule id and date, with
				// its team and whether it is a match type.
				Intent intent = new Intent(longClickListener.adapter.activity, CreateScheduleActivity.class);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_ID", longClickListener.schedule.teamId);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_NAME", longClickListener.schedule.teamName);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_ID", longClickListener.schedule.scheduleId);
				intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_DATE", longClickListener.schedule.date);
				intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_EDIT_MODE", true);
				intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_MATCH_TYPE", longClickListener.schedule.isMatchType(longClickListener.adapter.activity));
				ScheduleListFragment.instance.startActivity(intent);
			}
		}
		else if (longClickListener.resources.getString(R.string.cancel_event).equals(menuItem))
		{
			if (longClickListener.schedule.readOnly)
			{
				Bundle arguments = new Bundle(2);
				arguments.putString("ScheduleListFragment#DIALOG_TITLE", longClickListener.adapter.activity.getResources().getString(R.string.app_name));
				arguments.putString("ScheduleListFragment#DIALOG_MESSAGE", longClickListener.resources.getString(R.string.cannot_canceled_imported_from_external_source));
				ScheduleListFragment.instance.showCustomDialog(1, arguments);
			}
			else
			{
				// The schedule is stored on the fragment before the confirmation dialog is shown;
				// no cancel request is sent from here.
				ScheduleListFragment.instance.schedule = longClickListener.schedule;
				Bundle arguments = new Bundle(2);
				arguments.putString("ScheduleListFragment#DIALOG_TITLE", longClickListener.resources.getString(R.string.app_name));
				arguments.putString("ScheduleListFragment#DIALOG_MESSAGE", longClickListener.resources.getString(R.string.want_to_cancel_event));
				ScheduleListFragment.instance.showCustomDialog(127, arguments);
			}
		}
		else if (longClickListener.resources.getString(R.string.carpool).equals(menuItem))
		{
			ScheduleListFragment.instance.schedule = longClickListener.schedule;
			ScheduleListFragment.instance.launchCarpoolScreen();
		}
		else if (longClickListener.resources.getString(R.string.add_to_calendar).equals(menuItem))
		{
			ScheduleListFragment.instance.getLoader().addToCalendar(longClickListener.schedule.scheduleId);
		}
		else if (longClickListener.resources.getString(R.string.event_detail).equals(menuItem))
		{
			// Triggers the row's own click handling, so picking this item acts like a tap on the
			// row.
			longClickListener.viewHolder.rowLayout.performClick();
		}
		else if (longClickListener.resources.getString(R.string.send_event_reminder).equals(menuItem))
		{
			ScheduleListFragment.instance.schedule = longClickListener.schedule;
			// The Bundle holds three entries here, hence capacity 3 instead of the 2 used by the
			// other dialogs.
			Bundle arguments = new Bundle(3);
			arguments.putString("ScheduleListFragment#DIALOG_TITLE", longClickListener.resources.getString(R.string.app_name));
			arguments.putString("ScheduleListFragment#DIALOG_MESSAGE", longClickListener.resources.getString(R.string.confirm_send_event_reminder_msg));
			arguments.putBoolean("ScheduleListFragment#DIALOG_CONFIRM_EVENT_REMINDER", true);
			ScheduleListFragment.instance.showCustomDialog(1, arguments);
		}
		else if (longClickListener.resources.getString(R.string.label_share).equals(menuItem))
		{
			// Builds the share text one labelled line at a time, each ending in a newline, and
			// skips any part that is empty. For team Tigers and title Practice the text starts
			// with the team label, then ": Tigers" and a newline, then the title label and ":
			// Practice".
			StringBuilder uri = new StringBuilder();
			if (!TextUtils.isEmpty(longClickListener.teamText.toString()))
				uri.append(longClickListener.resources.getString(R.string.label_team_msg_with_count_part1) + ": " + longClickListener.teamText.toString() + "\n");
			if (!TextUtils.isEmpty(longClickListener.titleText.toString()))
				uri.append(longClickListener.resources.getString(R.string.title_event) + ": " + longClickListener.titleText.toString() + "\n");

			// The stored date is parsed as yyyy-MM-dd. If the friendly form comes back empty, the
			// date line is left out.
			String date = DateHelper.formatFriendlyDate(longClickListener.schedule.date, "yyyy-MM-dd", longClickListener.adapter.activity, false);
			if (!TextUtils.isEmpty(date))
				uri.append(longClickListener.resources.getString(R.string.hint_date) + ": " + date + "\n");
			if (!TextUtils.isEmpty(longClickListener.timeText.toString()))
				uri.append(longClickListener.resources.getString(R.string.time) + ": " + longClickListener.timeText.toString() + "\n");
			if (longClickListener.schedule.venue != null && !TextUtils.isEmpty(longClickListener.schedule.venue.name))
				uri.append(longClickListener.resources.getString(R.string.venue) + ": " + longClickListener.schedule.venue.name + "\n");
			// The public URL goes last and without a newline, and only for public events that have
			// one.
			if (longClickListener.schedule.publicEvent && !TextUtils.isEmpty(longClickListener.schedule.publicUrl))
				uri.append(longClickListener.schedule.publicUrl);
			// Only the text and the activity carry data; the other arguments are -1 and null.
			ShareUtil.share((byte)-1, null, uri.toString(), null, longClickListener.adapter.activity);
		}
		else if (longClickListener.resources.getString(R.string.copy_public_url).equals(menuItem))
		{
			// Before Honeycomb only the older text clipboard exists, so the URL is set as plain
			// text there. Newer versions wrap it in a ClipData labelled with the copied_text
			// string.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ScheduleListFragment.instance.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(longClickListener.schedule.publicUrl);
			}
			else
			{
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ScheduleListFragment.instance.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(ScheduleListFragment.instance.getString(R.string.copied_text), longClickListener.schedule.publicUrl);
				clipboard.setPrimaryClip(clip);
			}
			ToastUtils.showToast(R.string.url_copied, ScheduleListFragment.instance.getActivity(), false);
		}
		else if (longClickListener.resources.getString(R.string.i_am_bringing2).equals(menuItem))
		{
			// Delegates to the adapter's bringing handler with this schedule.
			longClickListener.adapter.onBringingClicked(longClickListener.schedule);
		}
	}
}
