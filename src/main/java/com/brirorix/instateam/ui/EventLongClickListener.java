/*
 * Shows the long-press menu for one schedule row, except for paid events, where the press is
 * consumed and no menu appears. Which items appear depends on privilege values, on match type, on
 * whether the event is past, cancelled or followed, and on whether it has a public URL. The labels
 * go to EventMenuActionListener, which reads the schedule, adapter, view holder and row texts from
 * this listener's fields. The new menu replaces whatever dialog the fragment holds in its shared
 * dialog field.
 */
package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.ScheduleListFragment.ScheduleAdapter;
import com.brirorix.instateam.ui.ScheduleListFragment.ScheduleAdapter.ScheduleViewHolder;

import java.util.ArrayList;
import java.util.List;

class EventLongClickListener implements View.OnLongClickListener
{
	final ScheduleAdapter adapter;
	final Schedule schedule;
	final android.content.res.Resources resources;
	final ScheduleViewHolder viewHolder;
	/**
	 * Builders holding the row's text. The share action reads their contents through toString only
	 * when that item is picked.
	 */
	final StringBuilder teamText, titleText, timeText;

	EventLongClickListener(ScheduleAdapter adapter, Schedule schedule, android.content.res.Resources resources, ScheduleViewHolder viewHolder, StringBuilder teamText, StringBuilder titleText, StringBuilder timeText)
	{
		this.adapter = adapter;
		this.schedule = schedule;
		this.resources = resources;
		this.viewHolder = viewHolder;
		this.teamText = teamText;
		this.titleText = titleText;
		this.timeText = timeText;
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (!schedule.isPaidEvent())
		{
			AlertDialog.Builder menuBuilder = new AlertDialog.Builder(adapter.activity);
			List<String> menuItemsList = new ArrayList<String>();
			boolean cancelled = false;
			// An event counts as cancelled when its trimmed start type equals the cancelled label,
			// ignoring case. A null or empty start type is never cancelled.
			if (!TextUtils.isEmpty(schedule.startType) && schedule.startType.trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) cancelled = true;
			menuItemsList.add(resources.getString(R.string.event_detail));
			// Match-type events check privilege values 32768 and 65536 for edit and delete; other
			// events check 256 and 512. Cancel is offered only with edit rights, and only for a
			// future event that is not already cancelled.
			if (schedule.isMatchType(ScheduleListFragment.instance.getActivity()))
			{
				if (Person.hasPrivilege(schedule.privilege, 32768))
				{
					menuItemsList.add(resources.getString(R.string.edit_event));
					if (!schedule.past && !cancelled) menuItemsList.add(resources.getString(R.string.cancel_event));
				}
				if (Person.hasPrivilege(schedule.privilege, 65536))
					menuItemsList.add(resources.getString(R.string.delete_event));
			}
			else
			{
				if (Person.hasPrivilege(schedule.privilege, 256))
				{
					menuItemsList.add(resources.getString(R.string.edit_event));
					if (!schedule.past && !cancelled) menuItemsList.add(resources.getString(R.string.cancel_event));
				}
				if (Person.hasPrivilege(schedule.privilege, 512))
					menuItemsList.add(resources.getString(R.string.delete_event));
			}
			if (!schedule.past)
			{
				if (Person.hasPrivilege(schedule.privilege, 131072))
					menuItemsList.add(resources.getString(R.string.send_event_reminder));
				menuItemsList.add(resources.getString(R.string.add_to_calendar));
				if (!schedule.follower) menuItemsList.add(resources.getString(R.string.carpool));
			}
			menuItemsList.add(resources.getString(R.string.label_share));
			if(!TextUtils.isEmpty(schedule.publicUrl))
				menuItemsList.add(resources.getString(R.string.copy_public_url));
			if(!schedule.follower)
				menuItemsList.add(resources.getString(R.string.i_am_bringing2));
			// The array order is the on-screen order, so the action handler receives the same
			// labels and finds the chosen item by its text.
			String[] menuItems = menuItemsList.toArray(new String[menuItemsList.size()]);
			menuBuilder.setItems(menuItems, new EventMenuActionListener(this, menuItems));

			if (ScheduleListFragment.instance.dialog != null)
			{
				ScheduleListFragment.instance.dialog.dismiss();
			}
			ScheduleListFragment.instance.dialog = menuBuilder.create();
			ScheduleListFragment.instance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Returning true for the first search key press consumes it, so the dialog
					// does not handle it further; repeated presses fall through.
					return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
				}
			});
			ScheduleListFragment.instance.dialog.setCanceledOnTouchOutside(true);
			ScheduleListFragment.instance.dialog.show();
		}

		// The long press is reported as handled in every case, including paid events where no menu
		// is shown.
		return true;
	}
}
