package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import c.k.a.a;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that shows the messages of one conversation.
 */
public class MessageConversationFragment extends BaseFragment implements a.a_2<Cursor> {

    private String subject;
    private String messageId;
    private String accountName;

    private AlertDialog dialog;

    private ConversationAdapter adapter;
    private ViewGroup rootView;
    TextView deleteCountText;

    private ImageView placeholderImage;

    private boolean canCopy;
    /**
     * While true, taps on images toggle selection and long presses are ignored.
     */
    boolean selectionMode;

    /**
     * Paths of attachments with a download in progress. A bound attachment whose path is listed
     * shows the progress bar instead of the download icon.
     */
    ArrayList<String> downloadingFiles;

    private ConversationHandler handler;
    private Timer refreshTimer;
    private AvatarHelper appHelper;

    private boolean refreshPending;

    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions avatarDisplayOptions;

    private ChatActions blockTask;

    /**
     * Binds the conversation's messages. File attachments are drawn per side, sender or receiver,
     * and their state follows the disk cache and downloadingFiles.
     */
    class ConversationAdapter extends RecyclerView.g_2<ConversationAdapter.MessageViewHolder> {

        private List<MessageConversation> conversations;
        LayoutInflater inflater;
        /**
         * mcIds of the messages selected while in selection mode, toggled by taps on image
         * attachments.
         */
        ArrayList<String> selectedIds = new ArrayList<>();

        /**
         * Stores the given list as is, without copying, then reloads.
         */
        void setConversations(List<MessageConversation> conversations) {
            this.conversations = conversations;
            reload(true);
        }

        @SuppressLint("NewApi")
        void bindMessage(final MessageViewHolder holder, final MessageConversation conversation, final int position, final boolean sender) {
            // Only the first attachment is shown. The list must not be empty here, or get(0)
            // throws. A null or empty attachmentsInfo leaves fileInfo null, so the name and size
            // fields get no text.
            final String path = conversation.attachments.get(0);
            final byte fileType = FileSystemHelper.getFileTypeCode(path);
            FileInformation fileInfo = null;
            if (conversation.attachmentsInfo != null && !conversation.attachmentsInfo.isEmpty()) {
                fileInfo = conversation.attachmentsInfo.get(0);
            }
            final Resources resources = getResources();

            View fileLayout;
            FrameLayout container;
            // The sender flag picks which side's views are bound. The other side's views are left
            // untouched.
            if (sender) {
                fileLayout = holder.senderFileLayout;
                container = holder.senderImageFrame;
            } else {
                fileLayout = holder.receiverFileLayout;
                container = holder.receivedImageContainer;
            }

            // type 8 attachments are shown inline as images
            if (fileType == 8) {
                final ImageView fileImage;
                final ImageView downloadImage;
                final ProgressBar fileProgress;

                if (sender) {
                    fileImage = holder.senderImage;
                    downloadImage = holder.senderImageDownload;
                    fileProgress = holder.senderImageProgress;
                } else {
                    fileImage = holder.receivedImage;
                    downloadImage = holder.receivedImageDownload;
                    fileProgress = holder.receivedImageProgress;
                }

                // Both visibilities are set on every bind. A recycled holder may still show the
                // file layout from an earlier non-image row.
                container.setVisibility(View.VISIBLE);
                fileLayout.setVisibility(View.GONE);

                fileImage.setTag(path);


                final ImageView imageView = fileImage;
                final ProgressBar progressBar = fileProgress;
                final FrameLayout frameLayout = container;
                // There are three states. A file found in the disk cache shows the thumbnail. A
                // path still downloading shows the progress bar. Anything else shows the download
                // icon. A null disk cache counts as not cached.
                try {
                    e.e.a.a.a.a cache = getPreferences().getDiskCache();
                    File f = null;
                    if (cache != null) {
                        f = e.e.a.b.a.a(path, cache);
                    }

                    if (f != null) {
                        loadThumbnail(imageView, downloadImage, progressBar, frameLayout, path, sender);
                    } else if (path != null && downloadingFiles.contains(path)) {
                        progressBar.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.GONE);
                        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                        // setBackgroundDrawable. This guard is why the method carries
                        // @SuppressLint("NewApi"). Sender rows use gray and received rows use
                        // green.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            frameLayout.setBackgroundDrawable(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                        else
                            frameLayout.setBackground(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                    } else {
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            frameLayout.setBackgroundDrawable(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                        else
                            frameLayout.setBackground(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));

                    }
                } catch (Exception e) {
                    Logger.recordMessage("MessageConversationFragment", "renderViewForFile(): " + e);
                    if (path != null && downloadingFiles.contains(path)) {
                        progressBar.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            frameLayout.setBackgroundDrawable(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                        else
                            frameLayout.setBackground(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));

                    } else {
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            frameLayout.setBackgroundDrawable(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                        else
                            frameLayout.setBackground(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                    }
                }

                final ImageView imageView2 = fileImage;
                final ImageView downloadImage2 = downloadImage;
                final ProgressBar progressBar2 = fileProgress;
                final FrameLayout frameLayout2 = container;

                frameLayout2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // In selection mode a tap toggles the message's mcId in the selection
                        // instead of opening it. It then refreshes the count label, the list and
                        // the options menu. It returns before any open or download.
                        if (selectionMode) {
                            if (selectedIds.contains(conversation.mcId)) {
                                selectedIds.remove(conversation.mcId);
                            } else {
                                selectedIds.add(conversation.mcId);
                            }
                            // Shows the delete label followed by the count in parentheses. For
                            // example, with three selected the count part reads " (3)".
                            deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                            notifyDataSetChanged();
                            refreshOptionsMenu();
                            return;
                        }


                        // The cache is checked again at click time, because the file may have
                        // arrived after this row was bound. A cached file opens full screen.
                        // Otherwise the thumbnail load is started, which also happens if the
                        // lookup throws.
                        try {
                            e.e.a.a.a.a cache = getPreferences().getDiskCache();
                            File f = null;
                            if (cache != null) {
                                f = e.e.a.b.a.a(path, cache);
                            }
                            if (f != null) {
                                UiUtils.showFullImageScreen2(getActivity(), path);
                            } else {
                                loadThumbnail(imageView2, downloadImage2, progressBar2, frameLayout2, path, sender);
                            }
                        } catch (Exception e) {
                            Logger.recordMessage("MessageConversationFragment", "onFileClicked(): " + e);
                            loadThumbnail(imageView2, downloadImage2, progressBar2, frameLayout2, path, sender);
                        }
                    }
                });

                // A long press on the image opens the same options as a long press on a file row.
                container.setOnLongClickListener(createLongClickListener(conversation, position));

            } else {
                // These views are looked up inside the chosen side's file layout. The same ids
                // therefore serve both sender and receiver rows.
                final ImageView fileImage = (ImageView) fileLayout.findViewById(R.id.ImageView_file_img);
                final ProgressBar fileProgress = (ProgressBar) fileLayout.findViewById(R.id.ProgressBar_file);
                final FrameLayout fileLayout2 = (FrameLayout) fileLayout.findViewById(R.id.FrameLayout_file_container);
                // The mirror of the image branch: the image container is hidden and the file
                // layout is shown, so a recycled holder does not keep the other one visible.
                container.setVisibility(View.GONE);
                fileLayout.setVisibility(View.VISIBLE);

                File f = FileSystemHelper.getDocFile2(getActivity(), path, FileSystemHelper.getFileExtension(path));
                ((TextView) fileLayout.findViewById(R.id.TextView_file_name)).setText(fileInfo != null ? fileInfo.name : null);
                ((TextView) fileLayout.findViewById(R.id.TextView_file_size)).setText(fileInfo != null ? UiUtils.formatFileSize(fileInfo.length, 0) : null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    fileLayout2.setBackgroundDrawable(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                else
                    fileLayout2.setBackground(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                // A missing or zero-length local file counts as not downloaded, so it shows the
                // progress bar or the download icon instead.
                if (f != null && f.exists() && f.length() > 0) {
                    loadImage(getActivity(), fileImage, getImageLoader(), fileProgress, getDisplayOptions(false, !sender), path, !sender);
                } else if (path != null && downloadingFiles.contains(path)) {
                    fileProgress.setVisibility(View.VISIBLE);
                    // While a download is in progress, the previous image is cleared. A recycled
                    // row therefore does not show another attachment's icon.
                    fileImage.setImageDrawable(null);
                } else {
                    fileProgress.setVisibility(View.GONE);
                    fileImage.setImageDrawable(resources.getDrawable(sender ? R.drawable.ic_action_download_blue : R.drawable.ic_action_download_green));
                }
                // The click listener receives the file type, so it can treat the attachment by
                // kind.
                fileLayout.setOnClickListener(new AttachmentClickListener(conversation, path, fileImage, fileProgress, sender, fileType));

                fileLayout.setOnLongClickListener(createLongClickListener(conversation, position));
            }
        }

        /**
         * The Holder for RecyclerView
         */
        class MessageViewHolder extends RecyclerView.b0 {
            View rootView;

            View senderImageContainer;
            LinearLayout senderTopContainer;
            FrameLayout receiverContainer;

            TextView senderMessageText;
            TextView receiverMessageText;

            TextView senderMessageTime;
            TextView receiverMessageTime;

            ImageView receivedImage;
            ImageView senderImage;

            ImageView receivedImageDownload;
            ImageView senderImageDownload;

            ProgressBar receivedImageProgress;
            ProgressBar senderImageProgress;

            FrameLayout receivedImageContainer;
            FrameLayout senderImageFrame;

            ImageView messageStatusIcon;
            ImageView senderAvatar;
            TextView senderNameText;

            FrameLayout senderPhotoFrame;

            TextView groupActionsText;

            View senderFileLayout;
            View receiverFileLayout;

            ImageView receiverMoreOption;
            ImageView senderMoreOption;

            TextView senderInitials;

            LinearLayout teamReceiverContainer;
            TextView teamReceiverSenderName;
            TextView teamReceiverSendTime;
            TextView teamReceiverSubject;
            TextView teamReceiverMessage;

            LinearLayout teamSenderContainer;
            TextView teamSenderName;
            TextView teamSenderSendTime;
            TextView teamSenderSubject;
            TextView teamSenderMessage;


            /**
             * Holder for view in recycler view
             *
             * @param itemView the list item
             */
            MessageViewHolder(View itemView) {
                // The sender image, download icon, progress bar and frame are looked up inside
                // senderImageContainer, not itemView. The item layout must therefore contain that
                // container.
                super(itemView);
                this.rootView = itemView;

                this.senderImageContainer = itemView.findViewById(R.id.RelativeLayout_sender_img_container);
                this.senderTopContainer = itemView.findViewById(R.id.LinearLayout_sender_top_container);
                this.receiverContainer = itemView.findViewById(R.id.FrameLayout_receiver_container);

                this.senderMessageText = itemView.findViewById(R.id.TextView_sender_msg);
                this.receiverMessageText = itemView.findViewById(R.id.TextView_receiver_msg);

                this.senderMessageTime = itemView.findViewById(R.id.TextView_sender_msg_time);
                this.receiverMessageTime = itemView.findViewById(R.id.TextView_receiver_msg_time);

                this.receivedImage = itemView.findViewById(R.id.ImageView_received_img);
                this.senderImage = senderImageContainer.findViewById(R.id.ImageView_sender_img);

                this.receivedImageDownload = itemView.findViewById(R.id.ImageView_received_img_download);
                this.senderImageDownload = senderImageContainer.findViewById(R.id.ImageView_sender_img_download);

                this.receivedImageProgress = itemView.findViewById(R.id.ProgressBar_received_image_load);
                this.senderImageProgress = senderImageContainer.findViewById(R.id.ProgressBar_sent_image_load);

                this.receivedImageContainer = itemView.findViewById(R.id.FrameLayout_received_img_container);
                this.senderImageFrame = senderImageContainer.findViewById(R.id.FrameLayout_sender_img_container);

                this.messageStatusIcon = itemView.findViewById(R.id.ImageView_message_sent_status);

                this.senderAvatar = itemView.findViewById(R.id.ImageView_sender_avtar);
                this.senderNameText = itemView.findViewById(R.id.TextView_sender_name);

                this.senderPhotoFrame = itemView.findViewById(R.id.frame_layout_sender_image);

                this.groupActionsText = itemView.findViewById(R.id.TextView_group_actions);

                this.senderFileLayout = itemView.findViewById(R.id.file_layout_sender);
                this.receiverFileLayout = itemView.findViewById(R.id.file_layout_receiver);

                this.receiverMoreOption = itemView.findViewById(R.id.ImageView_receiver_more_option);
                this.senderMoreOption = itemView.findViewById(R.id.ImageView_sender_more_option);

                this.senderInitials = itemView.findViewById(R.id.TextView_sender_name_initials);

                this.teamReceiverContainer = itemView.findViewById(R.id.LinearLayout_team_msg_container_receiver);
                this.teamReceiverSenderName = itemView.findViewById(R.id.TextView_team_msg_sender_name_receiver);
                this.teamReceiverSendTime = itemView.findViewById(R.id.TextView_team_msg_send_time_receiver);
                this.teamReceiverSubject = itemView.findViewById(R.id.TextView_team_msg_subject_receiver);
                this.teamReceiverMessage = itemView.findViewById(R.id.TextView_team_msg_receiver);

                this.teamSenderContainer = itemView.findViewById(R.id.LinearLayout_team_msg_container_sender);
                this.teamSenderName = itemView.findViewById(R.id.TextView_team_msg_sender_name_sender);
                this.teamSenderSendTime = itemView.findViewById(R.id.TextView_team_msg_send_time_sender);
                this.teamSenderSubject = itemView.findViewById(R.id.TextView_team_msg_subject_sender);
                this.teamSenderMessage = itemView.findViewById(R.id.TextView_team_msg_sender);

            }
        }

        /**
         * The long press is always consumed by returning true, even in selection mode where it
         * does nothing. Position is used only for logging.
         */
        View.OnLongClickListener createLongClickListener(final MessageConversation conversation, final int position) {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Logger.logMessage("MessageConversationFragment", "onLongClick(): position = " + position);
                    if (selectionMode) {
                        return true;
                    } else {
                        showConversationOptions2(conversation);
                        return true;
                    }
                }
            };
        }

        /**
         * Does nothing for a null message or one of type 2. The Bundle capacity of 6 matches the
         * most keys ever put: four always, plus a path or URL and its file type.
         */
        void showConversationOptions2(MessageConversation mc) {
            Logger.logLine("MessageConversationFragment", "showConversationOptions()");
            if (mc != null && mc.type != 2) {
                Bundle dialogData = new Bundle(6);
                dialogData.putString("MessageConversationFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                dialogData.putString("MessageConversationFragment#DIALOG_MC_ID", mc.mcId);
                dialogData.putString("MessageConversationFragment#DIALOG_MESSAGE", getResources().getString(R.string.multi_option_for_conversation));
                dialogData.putString("MessageConversationFragment#DIALOG_SHARE_MESSAGE", mc.message);
                // Side effect on the fragment field, overwritten on every call. It is true only
                // when the message text is non-empty.
                canCopy = !TextUtils.isEmpty(mc.message);
                // Posted messages prefer the local attachment path, but only when that file still
                // exists in storage. Otherwise they fall back to the first remote URL. The file
                // type is always taken from whichever path is put in the bundle. The two kinds of
                // message open different dialog ids.
                if (mc.posted_message) {
                    if (!TextUtils.isEmpty(mc.attachmentsLocalPath) && getExistingStorageFile(mc.attachmentsLocalPath) != null) {
                        dialogData.putString("MessageConversationFragment#DIALOG_FILE_LOCAL_PATH", mc.attachmentsLocalPath);
                        dialogData.putByte("MessageConversationFragment#DIALOG_FILE_TYPE", FileSystemHelper.getFileTypeCode(mc.attachmentsLocalPath));
                    } else if (mc.attachments != null && !mc.attachments.isEmpty()) {
                        dialogData.putString("MessageConversationFragment#DIALOG_FILE_URL", mc.attachments.get(0));
                        dialogData.putByte("MessageConversationFragment#DIALOG_FILE_TYPE", FileSystemHelper.getFileTypeCode(mc.attachments.get(0)));
                    }
                    showDialog3(71, dialogData);
                } else {
                    if (mc.attachments != null && !mc.attachments.isEmpty()) {
                        dialogData.putString("MessageConversationFragment#DIALOG_FILE_URL", mc.attachments.get(0));
                        dialogData.putByte("MessageConversationFragment#DIALOG_FILE_TYPE", FileSystemHelper.getFileTypeCode(mc.attachments.get(0)));
                    }
                    showDialog3(82, dialogData);
                }
            }
        }
    }

    /**
     * Timer task that triggers a chat refresh on the handler's thread.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs this on its own background thread. Posting hands the work to the
            // handler's thread. getBlockTask() is called at each run, not captured when the task
            // is created.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getBlockTask().loadPartialChatList2();
                }
            });
        }
    }

}
