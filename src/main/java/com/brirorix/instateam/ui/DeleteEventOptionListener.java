/*
 * Handles the choice made in the delete dialog for a non-repeating event. Both items delete only
 * the selected date (deleteType "1") through the fragment's loader and differ only in the
 * dontNotify flag; the dialog is then dismissed.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;

import java.util.HashMap;

class DeleteEventOptionListener implements DialogInterface.OnClickListener
{
	private final EventMenuActionListener listener;

	DeleteEventOptionListener(EventMenuActionListener menuActionListener)
	{
		listener = menuActionListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("scheduleId", listener.longClickListener.schedule.scheduleId);
		// Item positions follow the order of R.array.delete_event. Any other position sends
		// nothing but still dismisses the dialog.
		switch (which)
		{
			case 0:
				// Delete with notify.
				data.put("date", listener.longClickListener.schedule.date);
				data.put("deleteType", "1");
				data.put("dontNotify", "false");
				ScheduleListFragment.instance.getLoader().deleteSchedule(data);

				break;
			// Delete without notify.
			case 1:
				data.put("date", listener.longClickListener.schedule.date);
				data.put("deleteType", "1");
				data.put("dontNotify", "true");

				ScheduleListFragment.instance.getLoader().deleteSchedule(data);

				break;
		}
		dialog.dismiss();
	}
}
