/*
 * Builds and shows the action menu for a long-pressed schedule row, unless the schedule is a paid
 * event. The labels offered depend on the schedule's privilege value, match type, past and
 * cancelled state, follower flag and public URL. The label array goes to a
 * ScheduleMenuClickListener, which reads this listener's fields to act on the choice. The new
 * dialog replaces any other held in the activity's shared dialog field.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.phone.FavoriteScheduleListActivity.ScheduleListAdapter;
import com.brirorix.instateam.ui.phone.FavoriteScheduleListActivity.ScheduleListAdapter.ScheduleRowHolder;

import java.util.ArrayList;

class ScheduleLongClickListener implements OnLongClickListener {

	/**
	 * The row holder and the team, title and time builders are only kept here for
	 * ScheduleMenuClickListener, which uses them for the details and share options.
	 */
	final Resources resources;
	final ScheduleRowHolder row;
	final StringBuilder teamBuilder;
	final StringBuilder titleBuilder;
	final StringBuilder timeBuilder;
	final Schedule schedule;
	final ScheduleListAdapter adapter;

	ScheduleLongClickListener(ScheduleListAdapter parent, Schedule schedule, Resources resources, ScheduleRowHolder row, StringBuilder teamBuilder, StringBuilder titleBuilder, StringBuilder timeBuilder) {
		this.adapter = parent;
		this.schedule = schedule;
		this.resources = resources;
		this.row = row;
		this.teamBuilder = teamBuilder;
		this.titleBuilder = titleBuilder;
		this.timeBuilder = timeBuilder;
	}

	@Override
	public boolean onLongClick(View view) {
		if (!this.schedule.isPaidEvent()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);

			// A null or empty startType leaves cancelled false; otherwise it is compared, trimmed
			// and ignoring case, with the localized cancelled string.
			boolean cancelled = false;
			if (!TextUtils.isEmpty(this.schedule.startType)) {
				cancelled = this.schedule.startType.trim().equalsIgnoreCase(this.resources.getString(R.string.cancelled));
			}
			ArrayList<String> options = new ArrayList<String>();
			options.add(this.resources.getString(R.string.event_detail));
			// Match-type schedules test privileges 32768 and 65536 for edit and delete, others 256
			// and 512; either way cancel is only offered together with edit, for a schedule that
			// is neither past nor cancelled.
			if (this.schedule.isMatchType(FavoriteScheduleListActivity.instance)) {
				if (Person.hasPrivilege(this.schedule.privilege, 32768)) {
					options.add(this.resources.getString(R.string.edit_event));
					if (!this.schedule.past && !cancelled) {
						options.add(this.resources.getString(R.string.cancel_event));
					}
				}

				if (Person.hasPrivilege(this.schedule.privilege, 65536)) {
					options.add(this.resources.getString(R.string.delete_event));
				}
			} else {
				if (Person.hasPrivilege(this.schedule.privilege, 256)) {
					options.add(this.resources.getString(R.string.edit_event));
					if (!this.schedule.past && !cancelled) {
						options.add(this.resources.getString(R.string.cancel_event));
					}
				}

				if (Person.hasPrivilege(this.schedule.privilege, 512)) {
					options.add(this.resources.getString(R.string.delete_event));
				}
			}

			if (!this.schedule.past) {
				if (Person.hasPrivilege(this.schedule.privilege, 131072)) {
					options.add(this.resources.getString(R.string.send_event_reminder));
				}

				options.add(this.resources.getString(R.string.add_to_calendar));
                if (!this.schedule.follower) {
                    options.add(this.resources.getString(R.string.carpool));
                }
			}

			options.add(this.resources.getString(R.string.label_share));
			if (!TextUtils.isEmpty(this.schedule.publicUrl)) {
				options.add(this.resources.getString(R.string.copy_public_url));
			}
            if (!this.schedule.follower) {
                options.add(this.resources.getString(R.string.i_am_bringing2));
            }

			// The menu listener matches the chosen label text rather than its position, so this
			// order only sets what the user sees; a new label here needs its own branch there.
			String[] scheduleOptions = options.toArray(new String[options.size()]);
			builder.setItems(scheduleOptions, new ScheduleMenuClickListener(this, scheduleOptions));

			// The activity holds one dialog at a time; a previous one is dismissed before the
			// field is overwritten.
			if (FavoriteScheduleListActivity.instance.dialog != null) {
				FavoriteScheduleListActivity.instance.dialog.dismiss();
			}

			FavoriteScheduleListActivity.instance.dialog = builder.create();
			// Consumes only the first search key press; repeats and all other keys go on to the
			// dialog's default handling.
			FavoriteScheduleListActivity.instance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
					return (keyCode == KeyEvent.KEYCODE_SEARCH && (event.getRepeatCount() == 0));
				}
			});
			FavoriteScheduleListActivity.instance.dialog.setCanceledOnTouchOutside(true);
			FavoriteScheduleListActivity.instance.dialog.show();
		}
		// Returns true even for paid events, so the long press is consumed although no menu
		// appears.
		return true;
	}

}
