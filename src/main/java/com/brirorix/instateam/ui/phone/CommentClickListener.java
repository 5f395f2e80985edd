/*
 * Handles a tap on a person's comments control in the schedule list. It first decides whether the
 * viewer may edit that person's attendance notes. An editor may instead get a prompt dialog and
 * stop there. Otherwise it builds a box from dialog_edit_box. Viewers who cannot edit get a
 * read-only box with OK wired to CommentDismissListener. Editors get a linkified box with OK wired
 * to CommentSaveListener and Cancel wired to CommentCancelListener. All three listeners close
 * whatever is in adapter.activity.dialog, so the built dialog must be stored there before it is
 * shown.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.ClickableLinkMovement;
import com.brirorix.instateam.util.UiUtils;

class CommentClickListener implements View.OnClickListener {
	
	CommentClickListener(ViewScheduleActivity.ScheduleAdapter adapter, Person person) {
		this.adapter = adapter;
		this.person = person;
	}
	
	final ViewScheduleActivity.ScheduleAdapter adapter;
	final Person person;

	@Override
	public void onClick(View v) {
		// Editing is allowed if any one of three checks passes: the person is the viewer, the
		// person has a parent who is the viewer, or the schedule privilege carries flag 8192.
		boolean canEditComments = this.person.isMemberIsYou()
				|| this.person.isAnyParentIsYou(ViewScheduleActivity.instance)
				|| Person.hasPrivilege(adapter.activity.schedule.privilege, 8192);
		
		if (canEditComments) {
			// For editors only, a prompt dialog with id 1 replaces the comment box when a past
			// event has attendanceStatus 0, or when an upcoming event has attendance 3; both
			// branches return before any comment dialog is built.
			if (adapter.activity.schedule.past) {
				if (this.person.attendanceStatus == 0) {
					Bundle params = new Bundle(2);
					params.putString("ViewScheduleActivity#DIALOG_TITLE", adapter.activity.getResources().getString(R.string.app_name));
					params.putString("ViewScheduleActivity#DIALOG_MESSAGE", adapter.activity.getResources().getString(R.string.please_add_comments_for_past_event));
					adapter.activity.showCustomDialog(1, params);
					return;
				}
			}
			else if (this.person.attendance == 3) {
				Bundle params = new Bundle(2);
				params.putString("ViewScheduleActivity#DIALOG_TITLE", adapter.activity.getResources().getString(R.string.app_name));
				params.putString("ViewScheduleActivity#DIALOG_MESSAGE", adapter.activity.getResources().getString(R.string.please_add_comments));
				adapter.activity.showCustomDialog(1, params);
				return;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ViewScheduleActivity.instance);
		View addComments = LayoutInflater.from(ViewScheduleActivity.instance).inflate(R.layout.dialog_edit_box, null);
		UiUtils.setDialogTitle(R.string.add_comments, addComments.findViewById(R.id.RelativeLayout_title_container_ref));
		builder.setView(addComments);
		((MainApplication) adapter.activity.getApplication()).setPersonWrapper(adapter.activity.personWrapper);
		
		// The read-only box shows the stored notes but is disabled, and its single OK button only
		// closes the dialog, so nothing is saved.
		if (!canEditComments) {
			// read-only view of the notes
			EditText edit = ((EditText) addComments.findViewById(R.id.EditText_box));
			edit.setText(this.person.attendanceNotes);
			edit.setEnabled(false);
			builder.setPositiveButton(android.R.string.ok, new CommentDismissListener(this, addComments));
		}
		else {
			EditText edit = ((EditText) addComments.findViewById(R.id.EditText_box));
			edit.setLinksClickable(true);
			edit.setAutoLinkMask(Linkify.ALL);
			edit.setMovementMethod(ClickableLinkMovement.getInstance());
			Linkify.addLinks(edit, Linkify.ALL);
			// The watcher is attached before setText below, so the stored notes get links on load
			// and again after every edit.
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					Linkify.addLinks(s, Linkify.ALL);
				}
			});
			
			edit.setText(this.person.attendanceNotes);
			// The save listener gets the EditText itself so it can read the edited text when OK is
			// pressed.
			builder.setPositiveButton(android.R.string.ok, new CommentSaveListener(this, addComments, edit));
			builder.setNegativeButton(android.R.string.cancel, new CommentCancelListener(this, addComments));
		}

		// The button listeners dismiss through this field, so opening another dialog before they
		// fire would make them close that one instead.
		adapter.activity.dialog = builder.create();
		
		// consume Search key presses
		adapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first Search key event, with repeat count 0, is consumed; repeated
				// events return false and get default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && 0 == event.getRepeatCount()) {
					return true;
				}
				return false;
			}
		});
		// A tap outside cancels the dialog without running any button listener, so no notes are
		// sent.
		adapter.activity.dialog.setCanceledOnTouchOutside(true);
		adapter.activity.dialog.show();
	}
}
