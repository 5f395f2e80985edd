/*
 * Opens the comments editor for one person row, on the screen that matches the constructor used.
 * On the member attendance screen, comments are first refused until an attendance status exists.
 * The notes are then shown read-only with an OK button, or editable with clickable links and saved
 * or discarded by SaveCommentsListener or CancelCommentsListener. The past-event fragment path
 * always opens the editable form, with CommentsSaveListener and CommentsCancelListener. Each
 * variant stores the dialog on its host's dialog field so the button listeners can close it, and
 * consumes the first search-key press.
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
import com.brirorix.instateam.ui.widget.ClickableLinkMovement;
import com.brirorix.instateam.util.UiUtils;

/**
 * Adapter class's inner click listener for comments click.
 * Also opens the notes editor for one person of the past event attendance list (attendanceAdapter
 * set), with links in the text made clickable.
 */
class CommentsClickListener implements View.OnClickListener {
    /**
     * Set only by the first constructor and null otherwise. SaveCommentsListener,
     * CancelCommentsListener and DismissCommentsListener reach the activity and its dialog through
     * it.
     */
    final SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter;
    /**
     * Non-null only from the second constructor; onClick tests it first to pick the fragment path.
     */
    final PastEventAttendanceFragment.AttendanceAdapter attendanceAdapter;
    final Person person;

    CommentsClickListener(SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter, Person person) {
        this.adapter = adapter;
        this.attendanceAdapter = null;
        this.person = person;
    }

    CommentsClickListener(PastEventAttendanceFragment.AttendanceAdapter adapter, Person person) {
        this.adapter = null;
        this.attendanceAdapter = adapter;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        // The fragment path never touches adapter, which is null whenever attendanceAdapter is
        // set.
        if (attendanceAdapter != null) {
            onAttendanceCommentsClick(view);
            return;
        }
        // Status 0 is the value for which the row styles neither present nor absent as selected.
        // Until a status is picked, a type 1 message dialog with an OK button is shown instead of
        // the editor.
        if (person.attendanceStatus == 0) {
            Bundle bundle = new Bundle(2);
            bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_TITLE", adapter.activity.getResources().getString(R.string.app_name));
            bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_MESSAGE", adapter.activity.getResources().getString(R.string.please_add_comments_for_past_event));
            adapter.activity.showMessageDialog(1, bundle);
            return;
        }

        // The layout is inflated with no parent because the AlertDialog supplies the container
        // through setView.
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        LayoutInflater layoutInflater = LayoutInflater.from(adapter.activity);
        View commentsView = layoutInflater.inflate(R.layout.dialog_edit_box, null);
        UiUtils.setDialogTitle(R.string.add_comments, commentsView.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(commentsView);
        // Without privilege 8192 on the schedule, the saved notes are shown disabled and only a
        // dismissing OK button is offered, so nothing can be saved.
        if (! Person.hasPrivilege(adapter.activity.schedule.privilege, 8192)) {
            EditText editText = (EditText) commentsView.findViewById(R.id.EditText_box);
            editText.setText(person.attendanceNotes);
            editText.setEnabled(false);
            builder.setPositiveButton(android.R.string.ok, new DismissCommentsListener(this, commentsView));
        } else {
            EditText editText = (EditText) commentsView.findViewById(R.id.EditText_box);
            editText.setLinksClickable(true);
            // Auto-linking, together with ClickableLinkMovement, lets taps on detected links be
            // followed while the text stays editable.
            editText.setAutoLinkMask(Linkify.ALL);
            editText.setMovementMethod(ClickableLinkMovement.getInstance());
            Linkify.addLinks(editText, Linkify.ALL);
            // Links are detected again after every edit, so addresses typed in the dialog become
            // clickable as well.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    Linkify.addLinks(s, Linkify.ALL);
                }
            });
            // Text is set after the watcher is attached, so afterTextChanged also linkifies the
            // existing notes.
            editText.setText(person.attendanceNotes);
            builder.setPositiveButton(android.R.string.ok, new SaveCommentsListener(this, commentsView, editText));
            builder.setNegativeButton(android.R.string.cancel, new CancelCommentsListener(this, commentsView));
        }

        // Kept on the activity so the button listeners and the activity's onPause close this same
        // dialog.
        adapter.activity.dialog = builder.create();
        adapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first search-key press is consumed; repeats and all other keys get
                // default dialog handling.
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        adapter.activity.dialog.setCanceledOnTouchOutside(true);
        adapter.activity.dialog.show();
    }

    /**
     * Editable form for the past-event fragment, with no status or privilege check, using the
     * fragment's hosting activity as context.
     */
    private void onAttendanceCommentsClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.attendanceAdapter.fragment.fragment.getActivity());
        View dialogView = LayoutInflater.from(this.attendanceAdapter.fragment.fragment.getActivity()).inflate(R.layout.dialog_edit_box, null);
        UiUtils.setDialogTitle(R.string.add_comments, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(dialogView);
        EditText commentsText = dialogView.findViewById(R.id.EditText_box);
        commentsText.setLinksClickable(true);
        commentsText.setAutoLinkMask(Linkify.ALL);
        commentsText.setMovementMethod(ClickableLinkMovement.getInstance());
        // Link mask 15 is applied here and again after each edit, as Linkify.ALL is in the other
        // path.
        Linkify.addLinks(commentsText, 15);
        commentsText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                Linkify.addLinks(editable, 15);
            }
        });
        commentsText.setText(person.attendanceNotes);
        builder.setPositiveButton(android.R.string.ok, new CommentsSaveListener(this, dialogView, commentsText));
        builder.setNegativeButton(android.R.string.cancel, new CommentsCancelListener(this, dialogView));
        // Stored on the fragment's own dialog field rather than on an activity.
        attendanceAdapter.fragment.fragment.dialog = builder.create();
        attendanceAdapter.fragment.fragment.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed on its first press while the editor is open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        attendanceAdapter.fragment.fragment.dialog.setCanceledOnTouchOutside(true);
        attendanceAdapter.fragment.fragment.dialog.show();
    }
}
