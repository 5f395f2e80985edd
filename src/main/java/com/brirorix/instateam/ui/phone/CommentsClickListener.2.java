package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
 * Opens the notes editor for one person, with links in the text made clickable.
 */
class CommentsClickListener implements View.OnClickListener {
    final PastEventAttendanceFragment.AttendanceAdapter adapter;
    final Person person;

    CommentsClickListener(PastEventAttendanceFragment.AttendanceAdapter adapter, Person person) {
        this.adapter = adapter;
        this.person = person;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.fragment.getActivity());
        View dialogView = LayoutInflater.from(this.adapter.fragment.fragment.getActivity()).inflate(R.layout.dialog_edit_box, null);
        UiUtils.setDialogTitle(R.string.add_comments, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(dialogView);
        EditText commentsText = dialogView.findViewById(R.id.EditText_box);
        commentsText.setLinksClickable(true);
        commentsText.setAutoLinkMask(Linkify.ALL);
        commentsText.setMovementMethod(ClickableLinkMovement.getInstance());
        Linkify.addLinks(commentsText, 15);
        // Links are detected again after every edit, so addresses typed in become clickable right
        // away.
        commentsText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                Linkify.addLinks(editable, 15);
            }
        });
        // Set after the watcher is attached, so existing notes are linkified as they load.
        commentsText.setText(person.attendanceNotes);
        builder.setPositiveButton(android.R.string.ok, new CommentsSaveListener(this, dialogView, commentsText));
        builder.setNegativeButton(android.R.string.cancel, new CommentsCancelListener(this, dialogView));
        // The save and cancel listeners dismiss through this field, so it must hold this dialog.
        adapter.fragment.fragment.dialog = builder.create();
        adapter.fragment.fragment.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key code 84 is consumed on its first press while the editor is open.
                if (keyCode == 84 && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        adapter.fragment.fragment.dialog.setCanceledOnTouchOutside(true);
        adapter.fragment.fragment.dialog.show();
    }
}
