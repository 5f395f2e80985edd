/*
 * Handles a tap on an attachment in a message conversation list. In the fragment's selection mode
 * the tap toggles the message's id in the adapter's selection and refreshes the delete count, the
 * list and the options menu. Otherwise it asks the hosting BaseActivity for storage write
 * permission and passes a StoragePermissionCallback, which reads this listener's fields to open or
 * download the attachment.
 */
package com.brirorix.instateam.ui;

import android.Manifest;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.MessageConversation;

class AttachmentClickListener implements View.OnClickListener {
    final ProgressBar progressBar;
    final MessageConversationFragment.ConversationAdapter adapter;
    final MessageConversation conversation;
    final String attachmentName;
    final ImageView thumbnail;
    /**
     * When false, the callback asks for a reduced rather than full-size image when it shows the
     * attachment or downloads it.
     */
    final boolean fullSize;
    final byte fileType;

    AttachmentClickListener(MessageConversationFragment.ConversationAdapter adapter, MessageConversation conversation, String attachmentName, ImageView thumbnail, ProgressBar progressBar, boolean fullSize, byte fileType) {
        this.adapter = adapter;
        this.conversation = conversation;
        this.attachmentName = attachmentName;
        this.thumbnail = thumbnail;
        this.progressBar = progressBar;
        this.fullSize = fullSize;
        this.fileType = fileType;
    }

    @Override
    public void onClick(View v) {
        if (adapter.fragment.selectionMode) {
            // A second tap on the same message deselects it, so the id is in selectedIds only
            // after an odd number of taps.
            if (adapter.selectedIds.contains(conversation.mcId)) {
                adapter.selectedIds.remove(conversation.mcId);
            } else {
                adapter.selectedIds.add(conversation.mcId);
            }
            // The label shows the current count after the toggle, e.g. the localized delete string
            // followed by " (3)" once three messages are selected.
            adapter.fragment.deleteCountText.setText(adapter.fragment.getString(R.string.delete) + " (" + adapter.getSelectedCount() + ")");
            adapter.notifyDataSetChanged();
            adapter.fragment.refreshOptionsMenu();
            // Returning here keeps a tap in selection mode from also opening the attachment.
            return;
        }
        ((BaseActivity) adapter.fragment.getActivity()).checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new StoragePermissionCallback(this));
    }
}
