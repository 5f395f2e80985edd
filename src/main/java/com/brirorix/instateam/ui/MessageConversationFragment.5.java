package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RelativeLayout bottomContainer;
    private LinearLayout deleteButtonsContainer;
    private LinearLayoutManager layoutManager;
    private CustomRecyclerView recyclerView;
    private TextView emptyView;
    private ImageView emptyImageView;
    TextView deleteCountText;
    private ConversationWorker conversationWorker;
    ArrayList<String> downloadingFiles;
    boolean selectMode;

    private ArrayList<MessageConversation> displayedConversations;
    private ViewGroup rootView;
    private HashMap<String, MessageInfo> messageCache;
    private String teamId;
    private ConversationAdapter adapter;
    private AvatarHelper appHelper;
    private MessageConversationFragment.PendingMessage pendingMessage;
    private ConversationHandler handler;
    private Timer refreshTimer;
    private ArrayList<String> attachmentPaths;
    private com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;
    private com.nostra13.universalimageloader.core.DisplayImageOptions avatarDisplayOptions;
    private String accountName;
    private String messageId;
    private String subject;
    private long etag, mtag;
    private int loadedPageCount = 1;
    private AlertDialog dialog;
    private int conversationType = 1;

    /**
     * Adapter for the conversation rows. It also drives the selection mode shared with the
     * fragment through selectMode, deleteButtonsContainer, bottomContainer and deleteCountText.
     * selectedIds holds mcId values, and each id appears at most once because toggling checks
     * contains() before adding.
     */
    class ConversationAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        ArrayList<String> selectedIds = new ArrayList<>();
        LayoutInflater inflater;
        private List<MessageConversation> conversations;

        /**
         * The constructor calls reload(), which touches deleteButtonsContainer and
         * bottomContainer, so both views must already be inflated before the adapter is built. The
         * list is kept by reference, so later changes to it show after a notify call.
         */
        ConversationAdapter(Activity activity, List<MessageConversation> conversations, boolean sync) {
            this.inflater = LayoutInflater.from(activity);
            this.conversations = conversations;
            reload(sync);
        }

        @SuppressLint("NewApi")
        private void loadThumbnail(final ImageView imageView, final ImageView errorView, final ProgressBar progressBar
                , final FrameLayout container, final String storedUrl, final boolean isReceived) {
            // A URL already in downloadingFiles only gets the progress state here, and no second
            // load is started for it. The row picks up the finished image on a later bind, after
            // the first load removes the URL.
            if (storedUrl != null && downloadingFiles.contains(storedUrl)) {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                // setBackground exists only from API 16, so older devices take the deprecated
                // setBackgroundDrawable. Both branches must set the same drawable.
                if (Build.VERSION.SDK_INT < 16) {
                    // Green backs items that were not received and gray backs received ones. The
                    // same choice is repeated in the start and failure callbacks.
                    container.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(!isReceived? R.color.message_icon_green_background_color :
                                    R.color.message_icon_gray_background_color));
                } else {
                    container.setBackground(getActivity().getResources()
                            .getDrawable(!isReceived? R.color.message_icon_green_background_color :
                                    R.color.message_icon_gray_background_color));
                }
            }else {
                // The second argument is false, so the wrapped ImageView is not checked for its
                // actual size.
                ImageViewAware aware = new ImageViewAware(imageView, false);
                getPreferences().loadImage(storedUrl, aware, getDisplayOptions(false, !isReceived), new ImageFailListener(getActivity(), aware){
                    @Override
                    @SuppressLint("NewApi")
                    public void onLoadingStarted(String imageUri, View view) {
                        if (view != null && view.getContext() != null) {
                            if (container != null && errorView != null && progressBar != null && downloadingFiles != null) {
                                // Rows are recycled, so this callback may arrive after the
                                // ImageView has been rebound to another URL. Views change only
                                // when the view's tag still matches this load's URI, compared
                                // without case.
                                String tag = (String) imageView.getTag();
                                if(tag != null && tag.equalsIgnoreCase(imageUri)) {
                                    // The URL is recorded even when the tag no longer matches.
                                    // Only the view updates are limited to the current row.
                                    downloadingFiles.add(storedUrl);
                                    progressBar.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.GONE);
                                    errorView.setVisibility(View.GONE);
                                    if (Build.VERSION.SDK_INT < 16) {
                                        container.setBackgroundDrawable(getActivity().getResources()
                                                .getDrawable(!isReceived ? R.color.message_icon_green_background_color :
                                                        R.color.message_icon_gray_background_color));
                                    } else {
                                        container.setBackground(getActivity().getResources()
                                                .getDrawable(!isReceived ? R.color.message_icon_green_background_color :
                                                        R.color.message_icon_gray_background_color));
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    @SuppressLint("NewApi")
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (view != null && view.getContext() != null) {
                            if (container != null && errorView != null && progressBar != null && downloadingFiles != null) {
                                downloadingFiles.remove(storedUrl);
                                String tag = (String) imageView.getTag();
                                if(tag != null && tag.equalsIgnoreCase(imageUri)) {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setVisibility(View.VISIBLE);
                                    errorView.setVisibility(View.GONE);
                                    if (Build.VERSION.SDK_INT < 16) {
                                        // A null background clears the colored placeholder once
                                        // the image itself is visible.
                                        container.setBackgroundDrawable(null);
                                    } else {
                                        container.setBackground(null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    @SuppressLint("NewApi")
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The parent failure handling runs first and is not skipped when the
                        // fragment is gone. The checks below only guard the code that needs
                        // getActivity() for resources.
                        super.onLoadingFailed(imageUri, view, failReason);
                        if(getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
                            if (view != null && view.getContext() != null) {
                                if (container != null && errorView != null && progressBar != null && downloadingFiles != null) {
                                    // As on success, the URL is released whether or not the row
                                    // still shows this image, so a later bind can retry the load.
                                    downloadingFiles.remove(storedUrl);
                                    String tag = (String) imageView.getTag();
                                    if(tag != null && tag.equalsIgnoreCase(imageUri)) {
                                        progressBar.setVisibility(View.GONE);
                                        imageView.setVisibility(View.GONE);
                                        errorView.setVisibility(View.VISIBLE);
                                        if (Build.VERSION.SDK_INT < 16) {
                                            container.setBackgroundDrawable(getActivity().getResources()
                                                    .getDrawable(!isReceived ? R.color.message_icon_green_background_color :
                                                            R.color.message_icon_gray_background_color));
                                        } else {
                                            container.setBackground(getActivity().getResources()
                                                    .getDrawable(!isReceived ? R.color.message_icon_green_background_color :
                                                            R.color.message_icon_gray_background_color));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, null, getActivity());
            }
        }

        /**
         * Leaves selection mode and clears every selected id. The delete bar is hidden and the
         * normal bottom bar comes back. The refresh timer starts only when sync is true and the
         * device is online.
         */
        void reload(boolean sync) {
            selectMode = false;
            selectedIds.clear();
            deleteButtonsContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.VISIBLE);
            if(sync && NetworkUtils.isOnline(getActivity())) {
                startTimer2();
            }
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than throwing.
            return null == conversations ? 0 : conversations.size();
        }

        int getSelectedCount(){
            return this.selectedIds.size();
        }

        /**
         * reload() must run first because it clears selectedIds and sets selectMode to false.
         * Running it after these lines would wipe the selection just made. Because it is called
         * with true, entering selection can also start the refresh timer when online.
         */
        void startSelection(String mcId) {
            reload(true);
            selectMode = true;
            deleteButtonsContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.GONE);
            selectedIds.add(mcId);
            // The label shows the count, for example "Delete (1)" right after the first long
            // press.
            deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        @Override public void onBindViewHolder(final MessageViewHolder holder, final int position) {
            // Every branch below sets the visibility of the views it uses. Recycled rows keep the
            // state of the last item bound to them.
            final MessageConversation conversation = conversations.get(position);
            String content = conversation.message;
            String dateTime = DateHelper.getTimeAgo(getActivity(), conversation.received_date);
            // Type 2 items show only the group action text, and both message containers are
            // hidden.
            if(conversation.type == 2) {
                holder.receiverContainer.setVisibility(View.GONE);
                holder.senderTopContainer.setVisibility(View.GONE);
                holder.groupActionsText.setVisibility(View.VISIBLE);
                holder.groupActionsText.setText(conversation.message);
            } else if (conversation.posted_message) {
                holder.receiverContainer.setVisibility(View.VISIBLE);
                holder.senderTopContainer.setVisibility(View.GONE);
                holder.groupActionsText.setVisibility(View.GONE);
                holder.senderNameText.setVisibility(View.GONE);
                if(conversation.originatingMessage != null){
                    holder.teamReceiverContainer.setVisibility(View.VISIBLE);
                    holder.teamReceiverSenderName.setText(conversation.originatingMessage.sender);
                    holder.teamReceiverSendTime.setText(conversation.originatingMessage.getReceivedDatePrettyTime(getActivity()));
                    if(!TextUtils.isEmpty(conversation.originatingMessage.heading)){
                        holder.teamReceiverSubject.setText(conversation.originatingMessage.heading);
                        holder.teamReceiverSubject.setVisibility(View.VISIBLE);
                    } else holder.teamReceiverSubject.setVisibility(View.GONE);
                    holder.teamReceiverMessage.setText(conversation.originatingMessage.message);
                } else
                    holder.teamReceiverContainer.setVisibility(View.GONE);
                holder.receiverMessageTime.setText(dateTime);
                List<FileInformation> infos = conversation.attachmentsInfo;
                String path = null;
                boolean isLocal = false;
                // A local copy is used only when its path is set and getExistingStorageFile finds
                // it. If not, the first remote attachment is used, and a null or empty first entry
                // means no attachment.
                if(!TextUtils.isEmpty(conversation.attachmentsLocalPath) && getExistingStorageFile(conversation.attachmentsLocalPath) != null){
                    path = "file://"+conversation.attachmentsLocalPath;
                    isLocal = true;
                } else {
                    List<String> atts = conversation.attachments;
                    if(atts != null && !atts.isEmpty() && !TextUtils.isEmpty(conversation.attachments.get(0))) {
                        path = conversation.attachments.get(0);
                    }
                }
                if(!TextUtils.isEmpty(path)) {
                    byte fileType = FileSystemHelper.getFileTypeCode(path);
                    holder.receivedImageContainer.setVisibility(View.VISIBLE);
                    if(isLocal){
                        holder.receiverFileLayout.setVisibility(View.GONE);
                        holder.receivedImage.setVisibility(View.VISIBLE);
                        ImageViewAware aware = new ImageViewAware(holder.receivedImage, false);
                        // This call passes no display options, unlike the avatar load below.
                        getImageLoader().displayImage("file://"+conversation.attachmentsLocalPath, aware, new ImageFailListener(getActivity(), aware));
                        holder.receivedImageProgress.setVisibility(View.GONE);
                        holder.receivedImageDownload.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT < 16) {
                            holder.receivedImageContainer.setBackgroundDrawable(null);
                        } else {
                            holder.receivedImageContainer.setBackground(null);
                        }
                        final String finalPath = path;
                        holder.receivedImageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                // In selection mode a tap on the image toggles this message, just
                                // like a tap on the row. It opens the full-screen image only
                                // outside selection mode.
                                if(selectMode){
                                    if(selectedIds.contains(conversation.mcId))
                                        selectedIds.remove(conversation.mcId);
                                    else
                                        selectedIds.add(conversation.mcId);
                                    deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                                    // A full rebind is used so the highlight of every row matches
                                    // selectedIds.
                                    notifyDataSetChanged();
                                    refreshOptionsMenu();
                                } else {
                                    UiUtils.showFullImageScreen2(getActivity(), finalPath);
                                }
                            }
                        });

                        // A long press on the image gets the same listener as the row, so it is
                        // not consumed without effect by the image container.
                        holder.receivedImageContainer.setOnLongClickListener(createLongClickListener(conversation, position));

                    } else if(fileType != -1){
                        holder.receiverFileLayout.setVisibility(View.VISIBLE);
                        bindMessage(holder, conversation, position, false);
                    }
                    // if no content, replace with attachment caption
                    FileInformation attachment = infos != null && !infos.isEmpty()? infos.get(0) : null;
                    if (attachment != null && TextUtils.isEmpty(content) && !TextUtils.isEmpty(attachment.caption)) {
                        content = attachment.caption;
                    }
                } else {
                    holder.receiverFileLayout.setVisibility(View.GONE);
                    holder.receivedImageContainer.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(content)) {
                    holder.receiverMessageText.setText(content);
                    holder.receiverMessageText.setVisibility(View.VISIBLE);
                    // Linkify runs after setText, so the links are built from the current content.
                    Linkify.addLinks(holder.receiverMessageText, Linkify.ALL);
                } else {
                    holder.receiverMessageText.setVisibility(View.GONE);
                }
                // Only when messageSentStatus is 1 is a tick shown; any other value shows the
                // clock. With deliveryStatus 1 the tick is blue, with 0 it is plain, and any other
                // value shows the clock.
                if(conversation.messageSentStatus == 1) {
                    if (conversation.deliveryStatus != null) {
                        if(conversation.deliveryStatus == 1) {
                            holder.messageStatusIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_action_msg_tick_blue));
                        } else if(conversation.deliveryStatus == 0) {
                            holder.messageStatusIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_action_msg_tick));
                        } else {
                            holder.messageStatusIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_action_msg_time));
                        }
                    } else {
                        // With no delivery status, mtag decides. For example, with mtag 1000 a
                        // message dated 1000 gets the blue tick and one dated 1001 gets the plain
                        // tick.
                        if (conversation.received_date <= mtag) {
                            holder.messageStatusIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_action_msg_tick_blue));
                        } else {
                            holder.messageStatusIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_action_msg_tick));
                        }
                    }
                } else {
                    holder.messageStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_msg_time));
                }
            } else {
                holder.receiverContainer.setVisibility(View.GONE);
                holder.senderTopContainer.setVisibility(View.VISIBLE);
                holder.groupActionsText.setVisibility(View.GONE);
                // Sender name and avatar are shown only when conversationType is 4. Other types
                // hide the photo frame and the name.
                if(conversationType == 4){
                    holder.senderNameText.setText(conversation.sender);
                    holder.senderNameText.setTextColor(AvatarColors.getColor(conversation.senderId));
                    holder.senderInitials.setVisibility(View.GONE);
                    if (conversation.senderNoImage) {
                        StringBuilder sb = new StringBuilder();
                        String name = conversation.sender;
                        if (!TextUtils.isEmpty(name)) {
                            // Initials are the first character of the name plus the first
                            // character of the second space-separated word. "ann lee" gives "AL"
                            // and "ann" gives "A". With "ann  lee" the second piece is empty, so
                            // the result is "A".
                            sb.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));
                            String[] splits = name.split(" ");
                            if (splits.length > 1 && !TextUtils.isEmpty(splits[1])) {
                                sb.append(splits[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                            }
                        }
                        holder.senderInitials.setVisibility(View.VISIBLE);
                        holder.senderInitials.setText(sb);
                        // The drawable is 40dp square, matching the size passed as both width and
                        // height.
                        int size = UiUtils.dpToPixels(40.0F);
                        InitialsDrawable iD = new InitialsDrawable(size, size,
                                AvatarColors.getFirstCharColor(conversation.sender), 0xFFCCCCCC, 1f);
                        holder.senderAvatar.setImageDrawable(iD);
                    } else {
                        // The click listener is set only in this branch. A recycled row bound
                        // earlier with an image keeps its old listener when a no-image sender is
                        // bound.
                        holder.senderAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                UiUtils.showFullImageScreen2(getActivity(), conversation.senderBigImageUrl);
                            }
                        });
                        ImageViewAware aware = new ImageViewAware(holder.senderAvatar, false);
                        getImageLoader().displayImage(conversation.sender_image_url, aware, getDisplayOptions(true, false), new ImageFailListener(getActivity(), aware));
                    }
                    holder.senderPhotoFrame.setVisibility(View.VISIBLE);
                    holder.senderNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.senderPhotoFrame.setVisibility(View.GONE);
                    holder.senderNameText.setVisibility(View.GONE);
                }

                if(conversation.originatingMessage != null){
                    holder.teamSenderContainer.setVisibility(View.VISIBLE);
                    holder.teamSenderName.setText(conversation.originatingMessage.sender);
                    holder.teamSenderSendTime.setText(conversation.originatingMessage.getReceivedDatePrettyTime(getActivity()));
                    if(!TextUtils.isEmpty(conversation.originatingMessage.heading)){
                        holder.teamSenderSubject.setText(conversation.originatingMessage.heading);
                        holder.teamSenderSubject.setVisibility(View.VISIBLE);
                    } else holder.teamSenderSubject.setVisibility(View.GONE);
                    holder.teamSenderMessage.setText(conversation.originatingMessage.message);
                } else
                    holder.teamSenderContainer.setVisibility(View.GONE);
                holder.senderMessageTime.setText(dateTime);
                List<FileInformation> infos = conversation.attachmentsInfo;
                // With no attachments the name is "", and the check below repeats the empty tests.
                // An image frame is shown only for a non-empty first attachment whose type code is
                // not -1.
                String name = conversation.attachments != null && !conversation.attachments.isEmpty()? conversation.attachments.get(0) : "";
                boolean isImage = FileSystemHelper.getFileTypeCode(name) != -1;
                if(conversation.attachments != null && !conversation.attachments.isEmpty() && !TextUtils.isEmpty(conversation.attachments.get(0)) && isImage){
                    holder.senderImageFrame.setVisibility(View.VISIBLE);
                    holder.senderFileLayout.setVisibility(View.VISIBLE);
                    holder.senderImageContainer.setVisibility(View.VISIBLE);
                    FileInformation attachment = infos != null && !infos.isEmpty()? infos.get(0) : null;
                    if (attachment != null && TextUtils.isEmpty(content) && !TextUtils.isEmpty(attachment.caption)) {
                        content = attachment.caption;
                    }
                    bindMessage(holder, conversation, position, true);
                } else {
                    holder.senderFileLayout.setVisibility(View.GONE);
                    holder.senderImageFrame.setVisibility(View.GONE);
                    holder.senderImageContainer.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(content)) {
                    holder.senderMessageText.setText(content);
                    holder.senderMessageText.setVisibility(View.VISIBLE);
                    Linkify.addLinks(holder.senderMessageText, Linkify.ALL);
                } else {
                    holder.senderMessageText.setVisibility(View.GONE);
                }
            }
            // Backgrounds are set on every bind in both modes, so a recycled row cannot keep
            // another item's highlight.
            if(selectMode) {
                holder.senderMoreOption.setVisibility(View.GONE);
                holder.receiverMoreOption.setVisibility(View.GONE);
                if(selectedIds.contains(conversation.mcId))
                    holder.rootView.setBackgroundColor(getResources().getColor(R.color.primary_color_40_per_transparent));
                else
                    holder.rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                holder.senderMoreOption.setVisibility(View.VISIBLE);
                holder.receiverMoreOption.setVisibility(View.VISIBLE);
                holder.rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            // The listeners capture this bind's conversation and are replaced on every bind, so a
            // recycled row never acts on its previous item.
            holder.senderMoreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConversationOptions2(conversation);
                }
            });
            holder.receiverMoreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConversationOptions2(conversation);
                }
            });
            holder.rootView.setOnLongClickListener(createLongClickListener(conversation, position));
            // Rows are clickable only in selection mode. The listener is cleared afterwards so
            // plain taps do nothing. The inner selectMode check covers a tap that arrives after
            // the mode ended but before the rebind.
            if(selectMode) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (selectMode) {
                            if (selectedIds.contains(conversation.mcId))
                                selectedIds.remove(conversation.mcId);
                            else
                                selectedIds.add(conversation.mcId);
                            deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                            notifyDataSetChanged();
                            refreshOptionsMenu();
                        }
                    }
                });
            } else {
                holder.rootView.setOnClickListener(null);
            }
        }

        @Override public MessageViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            return new MessageViewHolder(inflater.inflate(R.layout.row_for_message_conversation,
                    container, false));
        }

    }

}
