package com.brirorix.instateam.ui;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract.Conversations;
import com.brirorix.instateam.data.provider.DataContract.InboxMessages;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.model.MessageDetail;
import com.brirorix.instateam.model.OriginatingMessage;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import emoji.library.helper.actions.SmileyController;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String CLASS_NAME = "MessageConversationFragment";
    /**
     * Bundle keys carry the class name as a prefix so they do not collide with other keys in the
     * same bundle.
     */
    private static final String DIALOG_MESSAGE = CLASS_NAME + "#DIALOG_MESSAGE";
    private static final String DIALOG_MCID = CLASS_NAME + "#DIALOG_MC_ID";
    private static final String DIALOG_TITLE = CLASS_NAME + "#DIALOG_TITLE";
    /**
     * Dialog ids passed to showDialog3. They must stay distinct from each other.
     */
    private static final int CLEAR_CHATS = 62;
    private static final int CLEAR_CHAT = 137;


    /**
     * Loader ids that onLoadFinished switches on.
     */
    private static final int QUERY_TYPE_FETCH_CONVERSATION = 3;

    private static final int QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION = 6;


    private HashMap<String, MessageInfo> messageCache;
    private ArrayList<String> attachmentPaths;
    private String messageId;
    private String teamId;
    private String senderName;
    // 4 marks a group conversation
    private int conversationType = 1;
    private String mediaTitle;
    private String subject;
    boolean selectionMode;
    private String conversationKey;
    private String fullImageUrl;
    private String deviceId;
    private long etag, mtag;
    /**
     * Paging starts with one page loaded.
     */
    private int loadedPageCount = 1;
    private LinearLayoutManager layoutManager;
    private ConversationAdapter adapter;
    private String accountName;
    private AvatarHelper appHelper;
    private ViewGroup rootView;
    private PendingMessage pendingMessage;
    private CustomRecyclerView recyclerView;
    private ArrayList<MessageConversation> conversations;
    private ArrayList<MessageConversation> displayedConversations;
    private EmojiconEditText messageInput;
    private ImageView attachmentImage;
    private ImageView sendButton;
    private RelativeLayout bottomContainer;
    private Timer refreshTimer;
    TextView deleteCountText;
    private ConversationHandler handler;
    private ChatActions chatActions;
    private boolean blocked, senderNoImage;
    private LinearLayout deleteButtonsContainer;
    private boolean finishOnEmpty;
    private TextView titleText;
    private TextView emptyView;

    private void updateRecentContentInMemberMessageList2() {
        Logger.logLine(CLASS_NAME, "updateRecentContentInMemberMessageList()");
        // Text of the last element in list order. It is null when the list is empty or that
        // element is null.
        String latestMessage = conversations.isEmpty() ? null : (conversations.get(conversations.size() - 1) == null ? null : conversations.get(conversations.size() - 1).message);
        // The flag is cleared before finishing so this runs once. The inbox row for this message
        // is deleted instead of updated.
        if (conversations.isEmpty() && finishOnEmpty) {
            finishOnEmpty = false;
            ArrayList<String> messageIds = new ArrayList<String>();
            messageIds.add(messageId);
            deleteMessagesFromDb(messageIds);
            getActivity().finish();
            return;
        }
        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
        // Writes the inbox row for this message: content becomes the last text, and the no-content
        // flag is set when the list is empty.
        cpos.add(ContentProviderOperation.newUpdate(InboxMessages.CONTENT_URI3)
                .withSelection("INBOX_MESSAGE_CHOOSER=? AND INBOX_MESSAGE_MESSAGE_ID=?",
                        new String[]{"1", messageId})
                .withValue("INBOX_MESSAGE_CONTENT", latestMessage)
                .withValue("INBOX_MESSAGE_IS_NO_CONTENT_ON_MEDIA", conversations.isEmpty())
                .build());
        // The batch runs only while attached to an activity. Failures are logged and otherwise
        // ignored.
        if (getActivity() != null) {
            try {
                getActivity().getContentResolver().applyBatch("com.brirorix.instateam.DataProvider", cpos);
            } catch (RemoteException e) {
                Logger.recordMessage(CLASS_NAME,e.getMessage());
            } catch (OperationApplicationException e) {
                Logger.recordMessage(CLASS_NAME,e.getMessage());
            }
        }
    }
    /**
     * Builds one batch in this order: inserts for the given list, updates from messageCache,
     * deletes for attachmentPaths, then the etag stamp. A null list skips only the inserts.
     */
    private void addUpdateDelConversationInDB2(List<MessageConversation> conversations) {
        Logger.logLine(CLASS_NAME, "addUpdateDelConversationInDB()");
        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
        if (conversations != null) {
            // One template carrying this conversation's subject, ids and tags is reused for every
            // insert.
            MessageDetail dup = new MessageDetail();
            dup.subject = subject;
            dup.messageId = messageId;
            dup.teamId = teamId;
            dup.etag = etag;
            dup.mtag = mtag;
            for (MessageConversation mc : conversations) {
                Conversations.addInsertOperation(Conversations.CONTENT_URI2, cpos, dup, mc,
                        (byte) 4, false);
            }
        }
        for (String mcId : messageCache.keySet()) {
            MessageInfo mi = messageCache.get(mcId);
            Logger.logLine(CLASS_NAME, "addUpdateDelConversationInDB(): update chat: mcId = " + mi.contentType +", messageStatus = " + mi.flags);
            // With an empty contentType only the status and received date change. Otherwise the
            // row's CONVERSATION_MCID is also replaced by contentType and its attachments are
            // overwritten, so later lookups by the old mcId no longer match.
            if (TextUtils.isEmpty(mi.contentType)) {
                cpos.add(ContentProviderOperation.newUpdate(Conversations.CONTENT_URI2)
                        .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
                                new String[]{"4", mcId})
                        .withValue("CONVERSATION_MESSAGE_SENT_STATUS", "" + mi.flags)
                        .withValue("CONVERSATION_RECEIVED_DATE", "" + mi.receivedDate)
                        .build());
            } else {
                cpos.add(ContentProviderOperation.newUpdate(Conversations.CONTENT_URI2)
                        .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
                                new String[]{"4", mcId})
                        .withValue("CONVERSATION_MESSAGE_SENT_STATUS", "" + mi.flags)
                        .withValue("CONVERSATION_RECEIVED_DATE", "" + mi.receivedDate)
                        .withValue("CONVERSATION_MCID", "" + mi.contentType)
                        .withValue("CONVERSATION_ATTACHMENTS", mi.attachments)
                        .build());
            }
        }
        // Each entry here is treated as the mcId of a chooser "4" row to delete.
        for (String mcId : attachmentPaths) {
            cpos.add(ContentProviderOperation.newDelete(Conversations.CONTENT_URI2)
                    .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
                            new String[]{"4", mcId})
                    .build());
        }

        // Added last so that rows inserted earlier in this same batch also get the current etag.
        // It covers every chooser "4" row of this message.
        cpos.add(ContentProviderOperation.newUpdate(Conversations.CONTENT_URI2)
                .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=?",
                        new String[]{"4", messageId})
                .withValue("CONVERSATION_ETAG", etag).build());

        if (getActivity() != null) {
            try {
                getActivity().getContentResolver().applyBatch("com.brirorix.instateam.DataProvider", cpos);
            } catch (RemoteException e) {
                Logger.recordMessage(CLASS_NAME,e.getMessage());
            } catch (OperationApplicationException e) {
                Logger.recordMessage(CLASS_NAME,e.getMessage());
            }
        }
    }

    private void bindViews3() {
        Logger.logMessage(CLASS_NAME, "bindViews()");
        // Handle AppCompat ActionBar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.u(true);

        // Without a root view nothing is bound, though the action bar call above has already run.
        if (rootView == null) {
            return;
        }

        layoutManager = new NpaLinearLayoutManager(getActivity());
        deleteButtonsContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_member_message_delete_buttons);
        bottomContainer = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_bottom_container);
        deleteCountText = (TextView) rootView.findViewById(R.id.TextView_member_message_delete);
        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_message_conversation);
        // Items fill from the top. Jumping to the newest message is done after loading by
        // scrolling to the last position.
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.actionbar_coversation_view, null);

        if (v != null) {
            ImageView senderImage = (ImageView) v.findViewById(R.id.ImageView_sender_avtar);
            ImageViewAware iva = new ImageViewAware(senderImage, false);
            // The avatar loads from conversationKey, while a tap opens fullImageUrl.
            getImageLoader().displayImage(conversationKey, iva, getDisplayOptions(true, false), new ImageFailListener(getActivity(), iva));

            TextView senderNameTv = (TextView) v.findViewById(R.id.TextView_sender_name);
            senderNameTv.setText(senderName);
            senderImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.showFullImageScreen2(getActivity(), fullImageUrl);
                }
            });
            // Type 4 shows group editing and makes the header open it. Any other type shows the
            // team name instead.
            if (conversationType == 4) {
                v.findViewById(R.id.TextView_edit_group).setVisibility(View.VISIBLE);
                v.findViewById(R.id.TextView_team_name).setVisibility(View.GONE);
                v.findViewById(R.id.RelativeLayout_container).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCreateChatGroup();
                    }
                });
            } else {
                v.findViewById(R.id.TextView_edit_group).setVisibility(View.GONE);
                v.findViewById(R.id.TextView_team_name).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.TextView_team_name)).setText(mediaTitle);
            }
            actionBar.x(false);
            actionBar.w(true);
            actionBar.setCustomView(v);
        }

        messageInput = (EmojiconEditText) rootView.findViewById(R.id.messageTextEditText);
        sendButton = (ImageView) rootView.findViewById(R.id.ImageView_send);
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Blocking applies only outside group conversations. Tapping send there offers to
                // unblock instead of sending.
                if (conversationType != 4 && blocked) {
                    ((BaseActivity) getActivity()).showAlertDialog(((BaseActivity) getActivity()).createAlertDialogBuilder()
                            .setTitle(getResources().getString(R.string.unblock_messaging) + "?")
                            .setMessage(String.format(getResources().getString(R.string.unblock_messaging_dlg_msg_x), senderName))
                            .setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getBlockTask().blockMemberMessaging2(false, messageId, senderName);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    );
                } else if (NetworkUtils.isNetworkAvailable(MainApplication.appContext)) {
                    // Text is trimmed and the input cleared before the empty check, so
                    // whitespace-only input is wiped and rejected with a toast.
                    accountName = messageInput.getText().toString().trim();
                    messageInput.setText("");
                    if (!TextUtils.isEmpty(accountName)) {
                        // The chat id is the send time in milliseconds as a decimal string. A time
                        // of 1234 gives "1234", so two sends in the same millisecond share an id.
                        long time = System.currentTimeMillis();
                        String chatId = "" + time;
                        pendingMessage = new PendingMessage(accountName, null, time);
                        getBlockTask().sendMessage3(chatId, null, true);
                    } else {
                        ToastUtils.showToast(getResources().getString(R.string.message_missing_text_or_image), MainApplication.appContext, true);
                    }
                } else {
                    UiUtils.hideKeyboardOnly(getActivity(), messageInput);
                    ToastUtils.showToast(getResources().getString(R.string.network_error_msg_send_failed), MainApplication.appContext, true);
                }
            }
        });


        emptyView = (TextView) rootView.findViewById(R.id.loadMsgTextView);
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page count is raised before paging so the next page is included. The adapter
                // is refreshed only when a paged list comes back.
                loadedPageCount++;
                ArrayList<MessageConversation> pagedConversations = getPagedConversations();
                if (adapter != null && pagedConversations != null) {
                    adapter.setConversations(pagedConversations);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        attachmentImage = (ImageView) rootView.findViewById(R.id.ImageView_smiley);
        new SmileyController(getActivity(), rootView.findViewById(R.id.root_view_fragment_message_conversation), messageInput, attachmentImage).init();
        titleText = (TextView) rootView.findViewById(R.id.TextView_user_not_exist);
        deleteCountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs at least one selected message.
                if (adapter.selectedIds.isEmpty()) {
                    ToastUtils.showToastRes(R.string.select_any_message_to_delete, getActivity(), false);
                    return;
                }
                String dialogMessage;
                Bundle bundle = new Bundle(2);
                int dialogId;
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                // More than one selection uses CLEAR_CHATS with no id in the bundle. Exactly one
                // uses CLEAR_CHAT and passes that id under DIALOG_MCID.
                if (adapter.selectedIds.size() > 1) {
                    dialogId = CLEAR_CHATS;
                    dialogMessage = String.format(getResources().getString(R.string.want_to_remove_these_conversation), getResources().getString(R.string.messages_small_caps));
                } else {
                    dialogId = CLEAR_CHAT;
                    dialogMessage = String.format(getResources().getString(R.string.want_to_remove_this_conversation), getResources().getString(R.string.message_small_caps));
                    bundle.putString(DIALOG_MCID, adapter.selectedIds.get(0));
                }
                bundle.putString(DIALOG_MESSAGE, dialogMessage);
                showDialog3(dialogId, bundle);
            }
        });
        rootView.findViewById(R.id.TextView_member_message_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same reload the back key uses to leave selection mode.
                adapter.reload(true);
            }
        });
    }

    public void clearAllMessages2() {

        // Removes every chooser "4" row of this message. The inbox row is not touched.
        int rowsDeleted = getActivity().getContentResolver().delete(Conversations.CONTENT_URI2, "CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=?", new String[]{"4", messageId});
        Logger.logLine(CLASS_NAME, "clearAllMessages(): Removed messages count " + rowsDeleted);
    }

    /**
     * Returns true to consume the back key while selecting.
     */
    public boolean handleBackKeyPress2() {
        Logger.logMessage(CLASS_NAME, "handleBackKeyPress()");
        if (selectionMode) {
            adapter.reload(true);
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.logLine(CLASS_NAME, "onLoadFinished()");
        // With no cursor, or once detached, loading is stopped and nothing else happens.
        if (cursor == null) {
            stopLoading();
            return;
        }

        Logger.logLine(CLASS_NAME, "OnLoadFinished: cursor != null");

        if (getActivity() == null) {
            stopLoading();
            return;
        }
        int id = loader.getId();
        if (id == QUERY_TYPE_FETCH_CONVERSATION) {
            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_CONVERSATION");
            // Rewinds before the loop, because the loader can hand back the same cursor again and
            // moveToNext must start at row 0.
            cursor.moveToPosition(-1);
            // An empty result asks for the full chat list and returns early. The current list is
            // left as it is and loading is not stopped.
            if (cursor.getCount() == 0) {
                Logger.logLine(CLASS_NAME, "Cursor count 0");
                getBlockTask().loadFullChatList2();
                return;
            }
            conversations.clear();
            while (cursor.moveToNext()) {
                long newEtag = cursor.getLong(9);
                long newMtag = cursor.getLong(24);
                // Etag and mtag move together and only on a positive etag, so they end up holding
                // the values of the last row whose etag was above zero.
                if (newEtag > 0) {
                    etag = newEtag;
                    mtag = newMtag;
                }

                String message = cursor.getString(4);
                String sender = cursor.getString(5);
                String senderImageUrl = cursor.getString(6);
                int post = cursor.getInt(7);
                long receivedDate = cursor.getLong(8);
                int yeses = cursor.getInt(10);
                int noes = cursor.getInt(11);
                int doubtfuls = cursor.getInt(12);
                String userFlag = cursor.getString(13);
                String attachmentsLP = cursor.getString(15);
                String conversationMcId = cursor.getString(14);
                int status = cursor.getInt(22);
                String localPath = cursor.getString(23);

                int type = cursor.getInt(25);
                String senderId = cursor.getString(26);
                String senderLager = cursor.getString(20);
                String attachmentInfo = cursor.getString(27);
                String originMessage = cursor.getString(34);

                MessageConversation m = new MessageConversation();
                m.message = message;
                m.sender = sender;
                m.sender_image_url = senderImageUrl;
                m.posted_message = post != 0;
                m.received_date = receivedDate;
                m.yeses = yeses;
                m.noes = noes;
                m.doubtfuls = doubtfuls;
                m.userFlag = userFlag;
                m.mcId = conversationMcId;
                // Attachments are split on single spaces. "a b" gives ["a", "b"], "a  b" gives
                // ["a", "", "b"], and empty or null gives an empty list.
                m.attachments = TextUtils.isEmpty(attachmentsLP) ? new ArrayList<String>(1) : new ArrayList<String>(Arrays.asList(attachmentsLP.split(" ")));
                m.messageSentStatus = status;
                m.attachmentsLocalPath = localPath;
                m.type = type;
                m.senderId = senderId;
                m.senderBigImageUrl = senderLager;
                // Only a stored 1 means true. Any other value gives false.
                m.senderNoImage = cursor.getInt(30) == 1 ? true : false;
                m.replyCount = cursor.getInt(33);
                if (!TextUtils.isEmpty(attachmentInfo)) {
                    m.attachmentsInfo = new Gson().fromJson(attachmentInfo, new TypeToken<List<FileInformation>>() {
                    }.getType());
                }
                if (!TextUtils.isEmpty(originMessage)) {
                    m.originatingMessage = new Gson().fromJson(originMessage, new TypeToken<OriginatingMessage>() {
                    }.getType());
                }
                // rows from the placeholder sender are skipped
                if (sender != null && sender.equals("dummyabcdxyz")) {
                } else {
                    conversations.add(m);
                }
            }
            // When no loaded row carried a positive etag and none was kept from an earlier load,
            // the rows just read are dropped and the full chat list is fetched again. This path
            // neither stops loading nor starts the timer.
            if (etag == 0 ) {
                if(conversations != null ) {
                    conversations.clear();

                }
                getBlockTask().loadFullChatList2();
            } else {
                if (conversations != null){
                    Collections.sort(conversations);
                }
                ArrayList<MessageConversation> pagedConversations = getPagedConversations();
                if (pagedConversations != null) {
                    adapter.setConversations(pagedConversations);
                    adapter.notifyDataSetChanged();
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
                stopLoading();
                startTimer2();
            }
        } else if (id == QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION) {
            cursor.moveToPosition(-1);
            int count = cursor.getCount();
            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION: count = " + count);
            if (count > 0) {
                // Handles at most the first five undelivered rows per load, so a cursor of 12 rows
                // sends again only rows 0 to 4.
                for (int i = 0; i < 5 && i < count; i++) {
                    cursor.moveToPosition(i);
                    String sender = cursor.getString(5);
                    accountName = cursor.getString(4);
                    String chatId = cursor.getString(14);
                    String attachments = cursor.getString(23);
                    boolean isSent = false;
                    if (!sender.equals("dummyabcdxyz")) {
                        for (MessageConversation mc : conversations) {
                            // a sent chat is matched by its identifier
                            if (mc.messageSentStatus == 1 && mc.identifier != null && !mc.identifier.equals(mc.mcId) && chatId.equals(mc.identifier)) {
                                isSent = true;
                            }
                        }
                        if (!isSent) {
                            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION: Chat pending");
                            getBlockTask().sendMessage3(chatId, attachments, false);
                        } else {
                            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION: Chat already sent");
                        }
                    }
                }
            }
        }
    }


    private class PendingMessage {

        PendingMessage(String text, String attachments, long time) {
        }
    }

    /**
     * Pending per-mcId change for the database batch. A non-empty contentType also replaces the
     * row's mcId.
     */
    public static class MessageInfo {
        public MessageInfo(long receivedDate, int flags, String contentType, String attachments) {
            super();
            this.receivedDate = receivedDate;
            this.flags = flags;
            this.contentType = contentType;
            this.attachments = attachments;
        }
        long receivedDate;
        int flags;
        String contentType, attachments;
    }
}
