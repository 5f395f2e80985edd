/*
 * Handles the choice made in the delete dialog for a repeating event and passes a parameter map to
 * the loader's deleteSchedule. Items 0 and 1 target one occurrence by sending its date with
 * deleteType "1". Items 2 and 3 send deleteType "2" and no date. The second item of each pair sets
 * dontNotify to true.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;

import java.util.HashMap;

class DeleteSeriesOptionListener implements DialogInterface.OnClickListener
{
	final EventMenuActionListener listener;

	DeleteSeriesOptionListener(EventMenuActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		HashMap<String,String> data = new HashMap<String,String>();
		data.put("scheduleId", listener.longClickListener.schedule.scheduleId);
		// Positions must match the item order of R.array.delete_series. An unmatched position
		// deletes nothing and only dismisses the dialog.
		switch (which)
		{
			// Delete selected date.
			case 0:
				data.put("date", listener.longClickListener.schedule.date);
				data.put("deleteType", "1");
				data.put("dontNotify", "false");
				ScheduleListFragment.instance.getLoader().deleteSchedule(data);

				break;
			// Delete selected date with out notify.
			case 1:
				data.put("date", listener.longClickListener.schedule.date);
				data.put("deleteType", "1");
				data.put("dontNotify", "true");
				ScheduleListFragment.instance.getLoader().deleteSchedule(data);

				break;
			// Delete all.
			case 2:
				data.put("deleteType", "2");
				data.put("dontNotify", "false");
				ScheduleListFragment.instance.getLoader().deleteSchedule(data);
				break;
			// Delete all with out notify.
			case 3:
				data.put("deleteType", "2");
				data.put("dontNotify", "true");
				ScheduleListFragment.instance.getLoader().deleteSchedule(data);

				break;
		}
		dialog.dismiss();
	}
}
