/*
 * Shows one chat conversation, keeps it in step with the server and the content provider, and lets
 * the user send, delete, share, copy, report and block. A CursorLoader reads the stored rows. With
 * no rows or no etag, ChatActions fetches the whole list; otherwise a Timer polls for changes, and
 * ConversationHandler merges either result into the sorted conversations list. ConversationAdapter
 * shows the newest pages and runs a multi-select mode whose flags and views it shares with the
 * fragment. New rows, send outcomes and removals are buffered and written in one batch from
 * onPause, which also detaches ChatActions so late callbacks return early.
 */
package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.ui.phone.CreateChatGroupActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ToastUtils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import com.brirorix.instateam.ui.phone.GroupMessageStatusActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ShareUtil;
import java.util.TimerTask;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.Loader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.data.provider.DataContract.Conversations;
import com.brirorix.instateam.data.provider.DataContract.InboxMessages;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.MessageDetail;
import com.brirorix.instateam.model.OriginatingMessage;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.UiUtils;
import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.MediaChatTabActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import java.io.IOException;
import java.io.InputStream;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import android.text.util.Linkify;
import android.widget.FrameLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import java.util.Locale;
import android.os.Handler;
import android.os.Message;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ResponseParser;
import java.lang.ref.WeakReference;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.TeamMsgDetailListResponse;
import com.brirorix.instateam.util.MediaUtils;
import okhttp3.MultipartBody;

/**
 * Fragment for one conversation. It shows the option and confirmation dialogs for a message and
 * refreshes the list on a timer while no dialog is open. It also serves as the loader callback for
 * the conversation cursor.
 *
 * Fragment that shows the messages of one conversation.
 *
 * Shows one conversation. The full sorted history is kept in conversations, and the list actually
 * shown is built by getPagedConversations(). messageCache records, per message identifier, whether
 * sending succeeded (flags 1) or failed (flags 2).
 *
 * Fragment that shows a single message conversation.
 *
 * {@link ChatActions} runs the server requests of the conversation and shows their errors.
 * {@link ConversationAdapter} is the adapter of the chat list.
 */
public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * While this is true, closing a dialog does not restart the refresh timer, so the list stays
   * still during multi-select.
   *
   * While true, taps on images toggle selection and long presses are ignored.
   */
  boolean selectionMode;
  //HashMap to store messages
  private HashMap<String, MessageInfo> messageCache;
  /**
   * Holds mcIds, not file paths. Both remove methods append the id of each message taken off the
   * list, and addUpdateDelConversationInDB turns every entry into a delete of the matching
   * conversation row when onPause flushes. onPause then clears the list.
   */
  private ArrayList<String> attachmentPaths;
  //Input Message Text EditText
  private EmojiconEditText messageInput;
  /**
   * The emoji toggle icon next to the input. EmojIconActions drives it, and the partial-list error
   * 1009 hides it together with the input and the send button.
   */
  private ImageView attachmentImage;

  //AppHelper Object
  private AvatarHelper appHelper;
  private ImageLoader imageLoader;
  private DisplayImageOptions defaultDisplayOptions;
  //Avatar Display Options
  private DisplayImageOptions avatarDisplayOptions;
  /**
   * Cached option set for isGroup true; getDisplayOptions builds it on first use and returns the
   * same instance afterwards.
   */
  private DisplayImageOptions avatarOptions;
  /**
   * Keys of attachments whose load is running, shared by the adapter's image callbacks and
   * DownloadAttachmentTask. Binding checks it so a recycled row keeps its spinner instead of
   * offering a second download. Entries are added when a load starts and removed when it completes
   * or fails.
   */
  ArrayList<String> downloadingFiles;
  /**
   * The delete button of the selection bar. Its text shows the selected count, for example "Delete
   * (3)", and a tap opens the matching confirmation.
   */
  TextView deleteCountText;
  private RelativeLayout bottomContainer;
  /**
   * Shown instead of bottomContainer while selection mode is on; ConversationAdapter.reload hides
   * it again and restores the input bar.
   */
  private LinearLayout deleteButtonsContainer;
  /**
   * The only dialog showDialog keeps open. A new call dismisses the previous one before replacing
   * this field, and onPause dismisses it as well.
   */
  private AlertDialog dialog;
  /**
   * Acts as the load-earlier control. getPagedConversations makes it visible only while older rows
   * are hidden, and its click listener adds one more page.
   */
  private TextView emptyView;
  /**
   * Carries the server's message when a partial load fails with error 1009, and is hidden again
   * after the next successful partial load.
   */
  TextView titleText;
  //keep copy of conversation list
  private ArrayList<MessageConversation> conversations;
  /**
   * Created once in onCreateView and reused when the view is recreated. ConversationHandler builds
   * a new one if it is still missing when a list result arrives.
   */
  private ConversationAdapter adapter;
  private CustomRecyclerView recyclerView;
  /**
   * Every server request of the fragment, not only blocking, goes through this one instance via
   * getBlockTask(). onCreate assigns it, and the lifecycle methods keep its activity reference in
   * step with the fragment.
   */
  private ChatActions blockTask; // task for blocking individual member
  /**
   * Created in bindViews. The handler reads findLastCompletelyVisibleItemPosition from it to
   * decide whether the list should follow newly merged messages.
   */
  private LinearLayoutManager layoutManager;
  private String messageText;
  private PendingMessage pendingMessage;
  /**
   * Built in onCreate with the no-argument Handler constructor, so it uses the main thread's
   * looper. The list messages from ChatActions and the runnables posted by RefreshTask therefore
   * both run on the main thread.
   */
  private ConversationHandler handler;
  /**
   * The launch extras, or the saved state after recreation. onResume hands the same bundle to a
   * fresh MessageConversationActivity when it relaunches the screen.
   */
  private Bundle arguments;
  /**
   * Set when the group editor returns result 2003. The next onResume clears it and rebuilds the
   * action bar header from pendingIntent's extras.
   */
  private boolean isLoading = false;
  private String groupId;
  /**
   * Passed to the image loader as the URI of the action bar avatar in bindViews.
   */
  private String conversationKey;
  private String subject;
  //Sender Name
  private String senderName;
  //message refresh timer
  /**
   * Cancelled in loadPartialChatList when the network is lost.
   */
  private Timer refreshTimer;
  private boolean isRefreshing;
  /**
   * True while a full or partial list request is in flight. loadFullChatList and
   * loadPartialChatList both return at once while it is set, so timer ticks never stack requests.
   * checkNetworkAvailable and both callbacks clear it.
   */
  private boolean isRefreshActive;
  /**
   * The inflated layout. bindViews returns early while it is null, and all view lookups search
   * inside it.
   */
  private ViewGroup rootView;

  /**
   * The intent from the last onActivityResult. onResume reads its extras only when isLoading is
   * set.
   */
  private Intent pendingIntent;
  /**
   * Shown as the team name in the header for conversations other than type 4.
   */
  private String mediaTitle;
  private ImageView attachmentThumb;
  /**
   * True from onCreate until the first onPause. onResume only starts the refresh timer when this
   * is false, because on first start onLoadFinished or the full-list handler starts it once data
   * is there.
   */
  boolean firstLoad;
  private boolean fromActivity;
  /**
   * Set when SendMessageActivity returns RESULT_OK; onResume then relaunches the screen with the
   * same arguments.
   */
  private boolean isDeleting;
  /**
   * Armed by every successful full or partial load. updateRecentContentInMemberMessageList
   * consumes it once: if the list is empty at that moment, it deletes the conversation's stored
   * rows and finishes the activity.
   */
  private boolean finishOnEmpty;
  /**
   * The server's block flag from each list response. For conversations other than type 4 it makes
   * send and attach offer Unblock instead, and it picks the Block or Unblock label in the options
   * for received messages.
   */
  private boolean blocked;
  //Team Id
  private String teamId;
  /**
   * Written by showConversationOptions right before showDialog, which reads it to decide whether
   * Copy is offered. It is true when the message text is non-empty.
   */
  private boolean canCopy;
  //Whether the sender of the conversation has no image
  private boolean senderNoImage;

  /**
   * Counts pages of ten messages, starting with one page shown.
   *
   * Paging starts with one page loaded.
   */
  private int loadedPageCount = 1;
  //keep copy of subset of conversation list
  private ArrayList<MessageConversation> displayedConversations;
  //Device Id
  private String deviceId;
  /**
   * Set by the partial-list error 1009 and cleared by a successful partial load. While it is true,
   * onCreateOptionsMenu leaves out the media item.
   */
  private boolean hideMedia = false;
  /**
   * The media item's action view, kept so each rebuilt menu reuses the same view object.
   */
  private View mediaView;
  /**
   * The etag of the last partial response passed to the handler. It starts at 0, so the first
   * response with a non-zero etag is always merged, and a response repeating the stored value is
   * dropped.
   */
  private long lastRemovalTime = 0;
  private long startTime;
  private long endTime;
	//etag of the last fetched conversation list
	private long etag;
  /**
   * Defaults to 1 when the arguments omit it. Type 4 changes the screen: an edit-group header, a
   * Check status option, no Block option, and sending and attaching allowed while blocked.
   */
  private int conversationType = 1;
    //Message Id
    private String messageId;
    private ImageView imageView;
    private boolean statusFlag;
    private static final String CLASS_NAME = "MessageConversationFragment";
    /**
     * Bundle keys for showDialog. Most of the class spells the same keys as string literals, and
     * both forms must stay equal to reach the same bundle entries.
     */
    private static final String DIALOG_MESSAGE = CLASS_NAME + "#DIALOG_MESSAGE";
    private static final String DIALOG_MCID = CLASS_NAME + "#DIALOG_MC_ID";
    private static final String DIALOG_TITLE = CLASS_NAME + "#DIALOG_TITLE";
    /**
     * Dialog ids passed to showDialog. They must stay distinct from each other.
     */
    private static final int CLEAR_CHATS = 62;
    /**
     * The same id the option lists use for their single-delete confirmation, so the delete button
     * and the menus share one branch of showDialog.
     */
    private static final int CLEAR_CHAT = 137;


    /**
     * Loader id for all rows of this conversation. onCreateLoader and queryConversationsFromDb use
     * the literal 3, which must stay equal to this value.
     */
    private static final int QUERY_TYPE_FETCH_CONVERSATION = 3;

    /**
     * Loader id for own rows whose send failed. The literal 6 in onCreateLoader and
     * queryUndeliveredConversationsFromDb must match it.
     */
    private static final int QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION = 6;
    private String fullImageUrl;
    /**
     * The server value kept alongside etag. When a message carries no delivery status,
     * onBindViewHolder shows the blue tick for own sent messages whose received_date is at most
     * mtag.
     */
    private long mtag;
    /**
     * The outgoing message text. The send button and the resend loop store it right before
     * sendMessage, which copies it into the "message" parameter at once, so each call sends the
     * text stored just before it.
     */
    private String accountName;
    private ImageView sendButton;
    private ChatActions chatActions;

	private final static String LOG_TAG = "MessageConversationFragment";
	/**
	 * Set when the group editor returns 2006 or the media screen returns RESULT_OK; onResume then
	 * relaunches the screen with the same arguments.
	 */
	private boolean reloadRequired;
	private ImageView attachmentPreview;
	private String conversationLabel;
    private ImageView emptyImageView;

    private ImageView placeholderImage;

    private boolean refreshPending;

    //Message Constants
    private static final int UPDATE_MESSAGE_CONVERSATION_LIST = 1;
    /**
     * The what codes of ConversationHandler. ChatActions passes the literals 1 and 2 to
     * obtainMessage, so these values must not change.
     */
    private static final int ADD_ITEM_MESSAGE_CONVERSATION_LIST = 2;

    private ImageView senderAvatarView;


    private ImageView mAvatarImage;
    private boolean mIsPopupActive;

    private ChatActions mChatActions;
    private boolean stateFlag;

  /**
   * Confirms before blocking; only the positive button sends the request. Callers pass the
   * conversation's messageId as memberId, and blockMemberMessaging sends it as the single entry of
   * messageIds.
   */
  private void showBlockConfirmDialog(final String memberId, final String memberName) {
    ((BaseActivity) getActivity()).showAlertDialog(((BaseActivity) getActivity())
        .createAlertDialogBuilder()
        .setTitle(R.string.block_messaging)
        .setMessage(R.string.block_member_messaging_text)
        .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            getBlockTask().blockMemberMessaging(true, memberId, memberName);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }));
  }

  /**
   * Lazily takes the AvatarHelper singleton. The adapter uses it for attachment loading and the
   * disk cache, and the share actions receive it.
   */
  private AvatarHelper getPreferences() {
    if (appHelper == null) {
      appHelper = AvatarHelper.getInstance();
    }
    return appHelper;
  }

  /**
   * Returns a File for a full path only when external storage is mounted and the file exists; a
   * null path, unmounted storage or a missing file all give null. Callers use a non-null result to
   * prefer the local copy of an own attachment over its URL.
   */
  private File getExistingStorageFile(String subFolder) {
    File f = null;

    String state = Environment.getExternalStorageState();

    if (state.equals(Environment.MEDIA_MOUNTED) && subFolder != null) {
      f = new File(subFolder);
      if (!f.exists()) {
        f = null;
      }
    }

    return f;
  }

  /**
   * Pending per-mcId change for the database batch. A non-empty contentType also replaces the
   * row's mcId.
   *
   * A value holder stored in messageCache; onPause flushes and clears that map.
   *
   * In the shown callers, flags is 1 for a confirmed send and 2 for a failure. contentType
   * receives the server mcId. Failure entries store the identifier, parsed as a long, in
   * receivedDate.
   */
  public static class MessageInfo {
    public MessageInfo(long receivedDate, int readStatus, String contentType,
        String addresses) {
      this.receivedDate = receivedDate;
      this.flags = readStatus;
      this.contentType = contentType;
      this.attachments = addresses;
    }

    long receivedDate;
    int flags;
    String contentType;
    String attachments;
  }

  /**
   * Lazily takes the ImageLoader singleton shared by the header, the rows and the download task.
   */
  final ImageLoader getImageLoader() {
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
    }
    return imageLoader;
  }

  /**
   * Builds each of three option sets on first use and caches it in its own field. individual wins
   * over isGroup: avatars get a person icon and a circular displayer, while the other two sets use
   * a medium gray fill for loading, failure and empty URIs. Both flags false gives settings equal
   * to the isGroup set, in a separate instance. All three cache in memory and on disk.
   */
  final DisplayImageOptions getDisplayOptions(boolean individual, boolean isGroup) {
    if (individual) {
      if (avatarDisplayOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_person);
        builder.showImageOnFail(R.drawable.ic_action_person);
        builder.showImageForEmptyUri(R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        // CircleBitmapDisplayer crops the bitmap to a circle and draws a light gray stroke of
        // width 1 around it.
        builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));

        avatarDisplayOptions = builder.build();
      }
      return avatarDisplayOptions;
    } else if (isGroup) {
      if (avatarOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.color.gray_medium);
        builder.showImageOnFail(R.color.gray_medium);
        builder.showImageForEmptyUri(R.color.gray_medium);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        avatarOptions = builder.build();
      }
      return avatarOptions;
    } else {
      if (defaultDisplayOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.color.gray_medium);
        builder.showImageOnFail(R.color.gray_medium);
        builder.showImageForEmptyUri(R.color.gray_medium);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        defaultDisplayOptions = builder.build();
      }
      return defaultDisplayOptions;
    }
  }

  // Returns the newest pages of the conversation, ten messages per loaded page.
  private ArrayList<MessageConversation> getPagedConversations() {
    // Needs emptyView, which bindViews assigns. When the loaded pages cover the list, it returns
    // conversations itself, not a copy, so the adapter then holds the same list the handler keeps
    // adding to. Otherwise it copies only the newest rows.
    if (conversations != null) {
      if (loadedPageCount * 10 >= conversations.size()) {
        emptyView.setVisibility(View.GONE);
        return conversations;
      }
      ArrayList<MessageConversation> list = new ArrayList<>();
      // With 25 messages and loadedPageCount 1, 10 < 25, so i runs from 15 to 24 and the ten
      // newest rows come back in ascending order. After two taps on emptyView, 30 >= 25 and the
      // whole list is returned.
      for (int i = conversations.size() - loadedPageCount * 10; i < conversations.size(); i++) {
        list.add(conversations.get(i));
      }
      // Visible only on this branch, that is, while older rows remain hidden.
      emptyView.setVisibility(View.VISIBLE);
      return list;
    }
    emptyView.setVisibility(View.GONE);
    // conversations is created in onCreate, so null appears only before that. Every caller checks
    // for it.
    return null;
  }

  /**
   * onCreate already creates the instance, so this normally returns it; it creates one only when
   * called earlier.
   */
  private ChatActions getBlockTask() {
    if (blockTask == null) {
      blockTask = new ChatActions();
    }
    return blockTask;
  }

  /**
   * Asks FileSystemHelper for a temporary jpg named AttachedImage. On null it shows the no-SD-card
   * notice as dialog 12, and sendMessage then also shows a toast and sends nothing.
   */
  private File getAttachedImageFile() {
    File file =
        FileSystemHelper.getTempFile(getActivity(), "AttachedImage", "jpg");
    if (file == null) {
      Bundle bundle = new Bundle(2);
      bundle.putString("MessageConversationFragment#DIALOG_TITLE",
          getResources().getString(R.string.app_name));
      bundle.putString("MessageConversationFragment#DIALOG_MESSAGE", getResources()
          .getString(R.string.dialog_message_no_sd_card));
      showDialog(12, bundle);
    }
    return file;
  }

  /**
   * Clears the application's other-people selection, then opens the group editor for this group
   * and team with option byte 2 under request code 2. onActivityResult handles its result codes.
   */
  private void openCreateChatGroup() {
    ((MainApplication) getActivity().getApplication()).setOtherPeople(null);
    Intent intent = new Intent(getActivity(), CreateChatGroupActivity.class);
    intent.putExtra("CreateChatGroupActivity#GROUP_ID", groupId);
    intent.putExtra("CreateChatGroupActivity#TEAM_ID", teamId);
    intent.putExtra("CreateChatGroupActivity#OPTION_SELECTED", (byte) 2);
    startActivityForResult(intent, 2);
  }

  /**
   * Does nothing unless the fragment is added and its activity is alive.
   */
  private void queryConversationsFromDb() {
    Logger.logLine("MessageConversationFragment", "queryConversationFromDb()");
    if (isAdded()) {
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }
      // The first query creates loader 3. Later calls restart it so that it runs a new query
      // instead of redelivering the cursor it already holds.
      if (getLoaderManager().getLoader(3) == null) {
        getLoaderManager().initLoader(3, null, this);
      } else {
        getLoaderManager().restartLoader(3, null, this);
      }
    }
  }

  /**
   * The same init-or-restart logic for loader 6, without the isAdded check; onLoadFinished resends
   * what it finds.
   */
  private void queryUndeliveredConversationsFromDb() {
    Logger.logLine("MessageConversationFragment", "queryNotDeliveredConversationFromDb()");
    if (getLoaderManager().getLoader(6) == null) {
      getLoaderManager().initLoader(6, null, this);
    } else {
      getLoaderManager().restartLoader(6, null, this);
    }
  }

  private void removeMessagesFromList() {
    Logger.logLine("MessageConversationFragment", "removeMessageFromList()");
    // Iterates over a copy so that conversations can shrink inside the loop. The id of every
    // removed message goes to attachmentPaths for the database delete in onPause.
    ArrayList<MessageConversation> messages = new ArrayList<>(conversations);
    for (MessageConversation message : messages) {
      if (message != null) {
        if (adapter.selectedIds.contains(message.mcId)) {
          attachmentPaths.add(message.mcId);
          conversations.remove(message);
        }
      }
    }
    // Counted before reload, which clears selectedIds. Read afterwards, the size would be 0 and
    // the toast would always pick the singular word.
    int deletedCount = adapter.selectedIds.size();
    // Ends selection mode and, when online, restarts polling. The paged list is then rebuilt from
    // the shortened conversations.
    adapter.reload(true);
    ArrayList<MessageConversation> list = getPagedConversations();
    if (list != null) {
      adapter.setConversations(list);
      adapter.notifyDataSetChanged();
    }
    ToastUtils.showToast(
        String.format(getActivity().getResources().getString(R.string.x_has_been_delete_successfully),
            deletedCount > 1 ? getActivity().getResources().getString(
                R.string.messages) : getActivity().getResources().getString(R.string.label_message_first_caps)),
        getActivity(), false);
    // Dialog 62 stopped polling, and the selection ended above, so polling starts again here.
    startTimer();
  }

  /**
   * Deletes the given ids from the inbox and conversation tables in one batch. Null or empty input
   * does nothing.
   */
  private void deleteMessagesFromDb(ArrayList<String> selectedIds) {
    if (selectedIds != null && !selectedIds.isEmpty()) {
      // Each id is quoted and escaped as an SQL literal
      ArrayList<String> quotedIds = new ArrayList<>();
      for (String id : selectedIds) {
        // Each id becomes a quoted SQL literal with inner single quotes doubled. For example, a
        // and O'b give 'a','O''b', and the joined text fills the IN list.
        quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
      }
      String idList = TextUtils.join(",", quotedIds);
      ArrayList<ContentProviderOperation> operations = new ArrayList<>();
      ContentProviderOperation deleteOperation = ContentProviderOperation
          .newDelete(DataContract.InboxMessages.CONTENT_URI)
          .withSelection("INBOX_MESSAGE_MESSAGE_ID IN (" + idList + ")", null).build();
      operations.add(deleteOperation);
      deleteOperation = ContentProviderOperation
          .newDelete(DataContract.Conversations.CONTENT_URI)
          .withSelection("CONVERSATION_MESSAGE_ID IN (" + idList + ")"
                  + " AND CONVERSATION_SENDER<>?",
              new String[]{"dummyabcdxyz"}).build();
      operations.add(deleteOperation);

      // Without an activity nothing runs. Provider errors are only logged.
      if (getActivity() != null) {
        try {
          getActivity().getContentResolver().applyBatch("com.brirorix.instateam.DataProvider", operations);
        } catch (RemoteException e) {
          Logger.recordMessage("MessageConversationFragment", e.getMessage());
        } catch (OperationApplicationException e) {
          Logger.recordMessage("MessageConversationFragment", e.getMessage());
        }
      }
    }
  }

  /**
   * Records the id for the database delete even when no row matches, and searches from the newest
   * end. It leaves the list alone while the adapter is still missing. Polling restarts in every
   * case.
   */
  private void removeMessageFromList(String mcid) {
    Logger.logLine("MessageConversationFragment", "removeSingleMessageFromList()");
    attachmentPaths.add(mcid);
    int itemPosition = -1;
    if (adapter != null) {
      for (int i = conversations.size() - 1; i >= 0; i--) {
        MessageConversation conversationItem = conversations.get(i);
        String currentPath = conversationItem.mcId;
        if (currentPath != null && currentPath.equals(mcid)) {
          itemPosition = i;
          break;
        }
      }
      if (itemPosition != -1) {
        conversations.remove(itemPosition);
      }
      ArrayList<MessageConversation> list = getPagedConversations();
      if (list != null) {
        adapter.setConversations(list);
        adapter.notifyDataSetChanged();
      }
    }
    startTimer();
  }

  private class PendingMessage {

    PendingMessage(String messageUUID, String contentType, long timeStart) {
    }
  }

    /**
     * Runs on the Timer's own thread, so it only posts the reload to handler, and the list work
     * happens on that handler's thread.
     *
     * The timer thread only posts the refresh to handler; the work itself runs where handler
     * delivers it.
     *
     * Timer task that triggers a chat refresh on the handler's thread.
     */
    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    getBlockTask().loadPartialChatList();
                }
            });
        }
    }

    /**
     * Builds and shows one dialog by id, using the bundle for the title, the message and the
     * chosen message's data. The guard returns when the title or message is missing or the
     * activity is gone, so every caller must put both keys.
     */
    private void showDialog(final int id, final Bundle extras) {
        if (extras == null
                || !extras.containsKey("MessageConversationFragment#DIALOG_TITLE")
                || !extras.containsKey("MessageConversationFragment#DIALOG_MESSAGE") || getActivity() == null
                || getActivity().isFinishing()) {
            Logger.logMessage("MessageConversationFragment", "showDialog(): bundle is null or activity finished");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        // The option lists (71 and 82) show no title or message
        if (id != 71 && id != 82) {
            builder.setTitle(extras.getString("MessageConversationFragment#DIALOG_TITLE"));
            builder.setMessage(extras.getString("MessageConversationFragment#DIALOG_MESSAGE"));
        }
        builder.setCancelable(true);
        // Consumes the first press of the search key, so it cannot act on the dialog; every other
        // key keeps its default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        switch (id) {
            // Ids 1 and 12 are plain notices with one OK button: a failed block or unblock, and no
            // SD card.
            case 1:
            case 12:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
                break;
            // Options for the user's own posted message. The list depends on canCopy and on type
            // 4; with both, it reads Copy, Check status, Share, Delete, Delete multiple, Cancel.
            case 71: {
                // Polling stops while the list is open; the dismiss listener below can start it
                // again.
                cancelTimer();
                final Resources resources = getResources();
                String[] options = null;
                if (canCopy) {
                    if (conversationType == 4)
                        options = new String[]{resources.getString(R.string.copy_message), resources.getString(R.string.label_check_status),
                                resources.getString(R.string.label_share), resources.getString(R.string.delete_conversation),
                                resources.getString(R.string.delete_multiple_message), resources.getString(R.string.cancel)};
                    else
                        options = new String[]{resources.getString(R.string.copy_message),
                        resources.getString(R.string.label_share),
                        resources.getString(R.string.delete_conversation),
                        resources.getString(R.string.delete_multiple_message),
                        resources.getString(R.string.cancel)};
                } else {
                    if (conversationType == 4)
                        options = new String[]{resources.getString(R.string.label_check_status),
                                resources.getString(R.string.label_share),
                                resources.getString(R.string.delete_conversation),
                                resources.getString(R.string.delete_multiple_message),
                                resources.getString(R.string.cancel)};
                    else
                        options = new String[]{resources.getString(R.string.label_share),
                        resources.getString(R.string.delete_conversation),
                        resources.getString(R.string.delete_multiple_message),
                        resources.getString(R.string.cancel)};

                }
                // A final copy for the click listener, which maps the chosen index back to its
                // label.
                final String[] operations = options;
                builder.setItems(options, new DialogInterface.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choices are told apart by comparing the chosen label with each resource
                        // string, ignoring case, not by index. The action therefore follows the
                        // text while the order of options varies.
                        if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.delete_multiple_message)))
                            adapter.startSelection(extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                        else if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.delete_conversation))) {
                            // The confirm dialog gets its own title, message and conversation id
                            // so it passes the guard at the top of showDialog.
                            final Bundle bundle = new Bundle(2);
                            bundle.putString("MessageConversationFragment#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            bundle.putString(
                                    "MessageConversationFragment#DIALOG_MESSAGE",
                                    String.format(
                                            getResources()
                                                    .getString(
                                                            R.string.want_to_remove_this_conversation),
                                            getResources().getString(
                                                    R.string.message_small_caps)));
                            bundle.putString("MessageConversationFragment#DIALOG_MC_ID",
                                    extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                            showDialog(137,
                                    bundle);
                        } else if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.cancel)))
                            MessageConversationFragment.this.dialog.dismiss();
                        else if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.label_share))) {

                            // Share prefers the remote URL, then the local file, then plain text.
                            // For own messages showConversationOptions puts only one of the URL
                            // and the local path, preferring an existing local file.
                            if (!TextUtils.isEmpty(extras.getString("MessageConversationFragment#DIALOG_FILE_URL"))) {

                                ShareUtil.share(extras.getByte(
                                        "MessageConversationFragment#DIALOG_FILE_TYPE", (byte) -1), extras.getString("MessageConversationFragment#DIALOG_FILE_URL"), extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"),
                                        getPreferences(), getActivity());
                            } else if (!TextUtils.isEmpty(extras.getString("MessageConversationFragment#DIALOG_FILE_LOCAL_PATH")))

                            {

                                ShareUtil.share(extras.getByte(
                                        "MessageConversationFragment#DIALOG_FILE_TYPE", (byte) -1), extras.getString("MessageConversationFragment#DIALOG_FILE_LOCAL_PATH"), extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"),
                                        null, getActivity());
                            } else {
                                ShareUtil.share(extras.getByte(
                                        "MessageConversationFragment#DIALOG_FILE_TYPE", (byte) -1), null, extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"),
                                        null, getActivity());

                            }

                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.copy_message))) {
                            String message = extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE");
                            // Below Honeycomb the older text clipboard is used. In both branches a
                            // null message is copied as an empty string.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(TextUtils.isEmpty(message) ? "" : message);
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getString(R.string.copied_text), TextUtils.isEmpty(message) ? "" : message));
                            }
                            ToastUtils.show(R.string.msg_copied, getActivity(), false);
                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.label_check_status))) {
                            // Opens the per-message status screen with this message's mcId and the
                            // conversation's messageId.
                            Intent intent = new Intent(getActivity(), GroupMessageStatusActivity.class);
                            intent.putExtra("GroupMessageStatusActivity#MC_ID", extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                            intent.putExtra("GroupMessageStatusActivity#MESSAGE_ID", messageId);
                            startActivity(intent);
                        }
                    }
                });
            }

            break;
            // Confirms an abuse report. Yes calls markMessageAsAbuse, whose callbacks restart
            // polling through onAbuseReportDone; No only closes the dialog.
            case 72:
                cancelTimer();
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                        getBlockTask().markMessageAsAbuse(extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
                break;
            // Confirms deleting one message. The bundle's mcId comes from an option list, or from
            // the delete button when exactly one row is selected.
            case 137:
                cancelTimer();
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();

                        getBlockTask().deleteMessage(extras.getString("MessageConversationFragment#DIALOG_MC_ID"), false);

                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
                break;
            // Confirms deleting all selected rows. The ids are joined into one comma list and sent
            // as one delete request; on success removeMessagesFromList uses selectedIds to drop
            // them locally.
            case 62: {
                cancelTimer();
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                        if (adapter != null && !adapter.selectedIds.isEmpty()) {
                            String idString = "";
                            for (String id : adapter.selectedIds) {
                                // Each id is put in front of the text so far: selectedIds a, b, c
                                // give "a", then "b,a", then "c,b,a".
                                if (TextUtils.isEmpty(idString))
                                    idString = id;
                                else
                                    idString = id + "," + idString;
                            }
                            getBlockTask().deleteMessage(idString, true);
                        }

                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
            }
            break;
            // Options for a message from another member. They add Mark abused and, outside type 4,
            // a leading Block or Unblock chosen by blocked.
            case 82: {

                cancelTimer();
                final Resources resources = getResources();
                String[] options = null;
                if (canCopy) {
                    if (conversationType == 4)
                        options = new String[]{resources.getString(R.string.copy_message),
                                resources.getString(R.string.label_share), resources.getString(R.string.mark_abused), resources.getString(R.string.delete_conversation),
                                resources.getString(R.string.delete_multiple_message), resources.getString(R.string.cancel)};
                    else
                        options = new String[]{resources.getString(blocked ? R.string.unblock_messaging : R.string.block_messaging),
                                resources.getString(R.string.copy_message), resources.getString(R.string.label_share), resources.getString(R.string.mark_abused),
                                resources.getString(R.string.delete_conversation),
                                resources.getString(R.string.delete_multiple_message), resources.getString(R.string.cancel)};
                } else {
                    if (conversationType == 4)
                        options = new String[]{resources.getString(R.string.label_share),
                                resources.getString(R.string.mark_abused), resources.getString(R.string.delete_conversation),
                                resources.getString(R.string.delete_multiple_message), resources.getString(R.string.cancel)};
                    else
                        options = new String[]{resources.getString(blocked ? R.string.unblock_messaging : R.string.block_messaging),
                                resources.getString(R.string.label_share), resources.getString(R.string.mark_abused),
                                resources.getString(R.string.delete_conversation),
                                resources.getString(R.string.delete_multiple_message), resources.getString(R.string.cancel)};

                }

                final String[] operations = options;

                builder.setItems(options, new DialogInterface.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Delete opens the single-delete confirmation with this message's mcId.
                        if (operations[which]
                                .equalsIgnoreCase(resources
                                        .getString(R.string.delete_conversation))) {
                            final Bundle bundle = new Bundle(2);
                            bundle.putString("MessageConversationFragment#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            bundle.putString(
                                    "MessageConversationFragment#DIALOG_MESSAGE",
                                    String.format(
                                            getResources()
                                                    .getString(
                                                            R.string.want_to_remove_this_conversation),
                                            getResources()
                                                    .getString(R.string.message_small_caps)));
                            bundle.putString("MessageConversationFragment#DIALOG_MC_ID", extras.getString("MessageConversationFragment#DIALOG_MC_ID"));

                            showDialog(137, bundle);
                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.delete_multiple_message)))
                            adapter.startSelection(extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                        else if (operations[which].equalsIgnoreCase(resources.getString(R.string.cancel)))
                            MessageConversationFragment.this.dialog.dismiss();
                        else if (operations[which].equalsIgnoreCase(resources.getString(R.string.mark_abused))) {
                            // Mark abused opens the abuse confirmation, which carries the same
                            // mcId.
                            final Bundle bundle = new Bundle(2);
                            bundle.putString("MessageConversationFragment#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            bundle.putString("MessageConversationFragment#DIALOG_MC_ID", extras.getString("MessageConversationFragment#DIALOG_MC_ID"));

                            bundle.putString("MessageConversationFragment#DIALOG_MESSAGE", getResources().getString(R.string.dialog_abuse_msg));
                            showDialog(72, bundle);
                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.label_share)))

                            ShareUtil.share(extras.getByte(
                                    "MessageConversationFragment#DIALOG_FILE_TYPE", (byte) -1),
                                    extras.getString("MessageConversationFragment#DIALOG_FILE_URL"), extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"),
                                    getPreferences(), getActivity());
                        else if (operations[which].equalsIgnoreCase(resources.getString(R.string.copy_message))) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"));
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE")));
                            }
                            ToastUtils.show(R.string.msg_copied, getActivity(), false);
                        } else if (operations[which].equalsIgnoreCase(getResources().getString(R.string.block_messaging))) {
                            // Block and unblock act on the conversation's messageId, not on this
                            // message's mcId, and use senderName in the result toast.
                            showBlockConfirmDialog(messageId, senderName);
                        } else if (operations[which].equalsIgnoreCase(getResources().getString(R.string.unblock_messaging))) {
                            unblock(messageId, senderName);
                        }
                        // The parameter is the list dialog. When a confirmation was just opened,
                        // the dialog field already points at that new dialog.
                        dialog.dismiss();
                    }
                });

            }
            break;
        }
        // Keeps one dialog open at a time: the old one is closed before the field is replaced.
        if (dialog != null)
            dialog.dismiss();
        dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        // Restarts polling on close only when the device is connected and selection mode is off.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (NetworkUtils.isConnected(getActivity()) &&
                        !selectionMode) {
                    startTimer();
                }
            }
        });
        // Shown only after the dismiss listener is attached, so closing it always reaches that
        // listener.
        dialog.show();
    }

    /**
     * Polls the server by running RefreshTask on a new Timer. The old timer is cancelled and a
     * fresh one created each time, because a cancelled Timer cannot schedule again.
     */
    private void startTimer() {
        Logger.logLine("MessageConversationFragment", "startTimer()");
        cancelTimer();
        refreshTimer = new Timer();
        // The app property gives the interval in seconds: "5" becomes 5000 ms, and an empty or
        // unparsable value falls back to 2000 ms.
        String refreshIntervalValue = MainApplication.getAppProperty("ANDROID_MESSAGE_REFRESH_INTERVAL");
        int refreshInterval;
        if (!TextUtils.isEmpty(refreshIntervalValue)) {
            try {
                refreshInterval = Integer.parseInt(refreshIntervalValue) * 1000;
            } catch (Exception exception) {
                Logger.recordMessage("MessageConversationFragment", "startTimer(): Exception: " + exception);
                refreshInterval = 2000;
            }
        } else
            refreshInterval = 2000;
        // Delay 0 makes the first refresh run at once, so every call also triggers an immediate
        // partial load; later runs follow every refreshInterval ms.
        refreshTimer.schedule(new RefreshTask(), 0, refreshInterval);
    }

    /**
     * Stops pending reloads; calling it again on a cancelled timer has no further effect. The
     * field keeps the cancelled timer until startTimer replaces it.
     */
    private void cancelTimer() {

        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    /**
     * Ends an abuse report, whatever its outcome: the refresh that the report dialog stopped
     * starts again.
     */
    private void onAbuseReportDone() {
        startTimer();
    }

    /**
     * Sends the unblock request for the conversation. Callers pass the conversation's messageId.
     */
    private void unblock(String messageId, String memberName) {
        getBlockTask().blockMemberMessaging(false, messageId, memberName);
    }

    private void updateRecentContentInMemberMessageList() {
        Logger.logLine(CLASS_NAME, "updateRecentContentInMemberMessageList()");
        // The list is kept sorted, so its last element is taken as the latest message. An empty
        // list or a null last element gives null.
        String latestMessage = conversations.isEmpty() ? null : (conversations.get(conversations.size() - 1) == null ? null : conversations.get(conversations.size() - 1).message);
        // Runs once per armed flag. It deletes the conversation's inbox and conversation rows, the
        // marker row excepted, and finishes the activity, so the method needs an attached activity
        // here.
        if (conversations.isEmpty() && finishOnEmpty) {
            finishOnEmpty = false;
            ArrayList<String> messageIds = new ArrayList<String>();
            messageIds.add(messageId);
            deleteMessagesFromDb(messageIds);
            getActivity().finish();
            return;
        }
        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
        // Updates this conversation's inbox row with chooser 1: the latest text, and a no-content
        // flag that is true only when the list is empty.
        cpos.add(ContentProviderOperation.newUpdate(InboxMessages.CONTENT_URI)
                .withSelection("INBOX_MESSAGE_CHOOSER=? AND INBOX_MESSAGE_MESSAGE_ID=?",
                        new String[]{"1", messageId})
                .withValue("INBOX_MESSAGE_CONTENT", latestMessage)
                .withValue("INBOX_MESSAGE_IS_NO_CONTENT_ON_MEDIA", conversations.isEmpty())
                .build());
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
     * Writes the buffered changes in one batch, in this order: inserts for new rows, status
     * updates from messageCache, deletes from attachmentPaths, then the etag for the whole
     * conversation.
     */
    private void addUpdateDelConversationInDB(List<MessageConversation> conversations) {
        Logger.logLine(CLASS_NAME, "addUpdateDelConversationInDB()");
        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
        if (conversations != null) {
            // One MessageDetail carries the conversation-level values into every insert, each made
            // with chooser byte 4.
            MessageDetail dup = new MessageDetail();
            dup.subject = subject;
            dup.messageId = messageId;
            dup.teamId = teamId;
            dup.etag = etag;
            dup.mtag = mtag;
            for (MessageConversation mc : conversations) {
                Conversations.addInsertOperation(Conversations.CONTENT_URI, cpos, dup, mc,
                        (byte) 4, false);
            }
        }
        // Each key is looked up as a stored row's mcId; the send paths use the client identifier
        // as that key. The values are written as strings.
        for (String mcId : messageCache.keySet()) {
            MessageInfo messageInfo = messageCache.get(mcId);
            Logger.logLine(CLASS_NAME, "addUpdateDelConversationInDB(): update chat: mcId = " + messageInfo.contentType +", messageStatus = " + messageInfo.flags);
            // Without a server mcId only the sent status and the date change, as for a failed
            // send.
            if (TextUtils.isEmpty(messageInfo.contentType)) {
                cpos.add(ContentProviderOperation.newUpdate(Conversations.CONTENT_URI)
                        .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
                                new String[]{"4", mcId})
                        .withValue("CONVERSATION_MESSAGE_SENT_STATUS", "" + messageInfo.flags)
                        .withValue("CONVERSATION_RECEIVED_DATE", "" + messageInfo.receivedDate)
                        .build());
            } else {
                // With a server mcId the row is also renamed. An entry "12345" holding flags 1,
                // mcId "m9" and attachments "u1 u2" turns the row with mcId "12345" into mcId "m9"
                // with status "1" and those attachments.
                cpos.add(ContentProviderOperation.newUpdate(Conversations.CONTENT_URI)
                        .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
                                new String[]{"4", mcId})
                        .withValue("CONVERSATION_MESSAGE_SENT_STATUS", "" + messageInfo.flags)
                        .withValue("CONVERSATION_RECEIVED_DATE", "" + messageInfo.receivedDate)
                        .withValue("CONVERSATION_MCID", "" + messageInfo.contentType)
                        .withValue("CONVERSATION_ATTACHMENTS", messageInfo.attachments)
                        .build());
            }
        }
        // Deletes run after the renames, so a row renamed above is found under its new mcId.
        for (String mcId : attachmentPaths) {
            cpos.add(ContentProviderOperation.newDelete(Conversations.CONTENT_URI)
                    .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?",
                            new String[]{"4", mcId})
                    .build());
        }

        // The etag goes on every row of the conversation, the marker row included, and
        // onLoadFinished reads it back on the next start.
        cpos.add(ContentProviderOperation.newUpdate(Conversations.CONTENT_URI)
                .withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=?",
                        new String[]{"4", messageId})
                .withValue("CONVERSATION_ETAG", etag).build());

        // Errors are only logged; onPause clears the buffers either way.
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
     * Binds the layout and wires its listeners. It must run before the adapter is created, since
     * ConversationAdapter.reload uses the views found here.
     */
    private void bindViews() {
        Logger.logMessage(CLASS_NAME, "bindViews()");
        // Handle AppCompat ActionBar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The up arrow is enabled before the rootView check, so it is set even when no layout
        // exists.
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (rootView == null) {
            return;
        }

        // stackFromEnd stays false; callers scroll to the last item themselves after loading.
        layoutManager = new NpaLinearLayoutManager(getActivity());
        deleteButtonsContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_member_message_delete_buttons);
        bottomContainer = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_bottom_container);
        deleteCountText = (TextView) rootView.findViewById(R.id.TextView_member_message_delete);
        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_message_conversation);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and installed below as the action bar's custom view.
        View v = inflater.inflate(R.layout.actionbar_coversation_view, null);

        if (v != null) {
            ImageView senderImage = (ImageView) v.findViewById(R.id.ImageView_sender_avtar);
            ImageViewAware iva = new ImageViewAware(senderImage, false);
            // conversationKey serves as the image URI of the header avatar, shown with the
            // circular avatar options.
            getImageLoader().displayImage(conversationKey, iva, getDisplayOptions(true, false), new ImageFailListener(getActivity(), iva));

            TextView senderNameTv = (TextView) v.findViewById(R.id.TextView_sender_name);
            senderNameTv.setText(senderName);
            senderImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.showFullImageScreen(getActivity(), fullImageUrl);
                }
            });
            // Type 4 shows an edit-group label and opens the group editor on tap. Other types show
            // mediaTitle as the team name.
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
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(v);
        }

        messageInput = (EmojiconEditText) rootView.findViewById(R.id.messageTextEditText);
        sendButton = (ImageView) rootView.findViewById(R.id.ImageView_send);
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Outside type 4 a blocked conversation cannot send. The button offers Unblock
                // instead and leaves the typed text in place.
                if (conversationType != 4 && blocked) {
                    ((BaseActivity) getActivity()).showAlertDialog(((BaseActivity) getActivity()).createAlertDialogBuilder()
                            .setTitle(getResources().getString(R.string.unblock_messaging) + "?")
                            .setMessage(String.format(getResources().getString(R.string.unblock_messaging_dlg_msg_x), senderName))
                            .setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getBlockTask().blockMemberMessaging(false, messageId, senderName);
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
                    // The trimmed text is stored in accountName, which sendMessage reads. The
                    // input is cleared before the empty check, so whitespace-only input is cleared
                    // and only the toast appears.
                    accountName = messageInput.getText().toString().trim();
                    messageInput.setText("");
                    if (!TextUtils.isEmpty(accountName)) {
                        long time = System.currentTimeMillis();
                        // The identifier is the send time in milliseconds as text. The failure
                        // handling later parses it back with Long.parseLong.
                        String chatId = "" + time;
                        pendingMessage = new PendingMessage(accountName, null, time);
                        // No row is added to conversations here. The message appears once a
                        // partial load returns it and the handler merges it.
                        getBlockTask().sendMessage(chatId, null, true);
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
        // Each tap shows ten more older messages by raising loadedPageCount and rebinding the
        // paged list. setConversations also ends any selection.
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadedPageCount++;
                ArrayList<MessageConversation> pagedConversations = getPagedConversations();
                if (adapter != null && pagedConversations != null) {
                    adapter.setConversations(pagedConversations);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        attachmentImage = (ImageView) rootView.findViewById(R.id.ImageView_smiley);
        // Hands the input and the smiley icon to EmojIconActions, which switches between the
        // keyboard and the emoji panel.
        new EmojIconActions(getActivity(), rootView.findViewById(R.id.root_view_fragment_message_conversation), messageInput, attachmentImage).ShowEmojIcon();
        titleText = (TextView) rootView.findViewById(R.id.TextView_user_not_exist);
        // An empty selection only shows a toast. One selected row opens the single confirmation
        // with its mcId; two or more open the bulk confirmation, which reads selectedIds itself.
        deleteCountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.selectedIds.isEmpty()) {
                    ToastUtils.showToastRes(R.string.select_any_message_to_delete, getActivity(), false);
                    return;
                }
                String dialogMessage;
                Bundle bundle = new Bundle(2);
                int dialogId;
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                if (adapter.selectedIds.size() > 1) {
                    dialogId = CLEAR_CHATS;
                    dialogMessage = String.format(getResources().getString(R.string.want_to_remove_these_conversation), getResources().getString(R.string.messages_small_caps));
                } else {
                    dialogId = CLEAR_CHAT;
                    dialogMessage = String.format(getResources().getString(R.string.want_to_remove_this_conversation), getResources().getString(R.string.message_small_caps));
                    bundle.putString(DIALOG_MCID, adapter.selectedIds.get(0));
                }
                bundle.putString(DIALOG_MESSAGE, dialogMessage);
                showDialog(dialogId, bundle);
            }
        });
        // Cancel leaves selection mode and restores the input bar.
        rootView.findViewById(R.id.TextView_member_message_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.reload(true);
            }
        });
    }

    /**
     * Deletes every conversation row of this conversation with chooser 4, the marker row included.
     * The full-list load calls it right before the handler rebuilds the buffers that onPause
     * writes back.
     */
    public void clearAllMessages() {

        int rowsDeleted = getActivity().getContentResolver().delete(Conversations.CONTENT_URI, "CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=?", new String[]{"4", messageId});
        Logger.logLine(CLASS_NAME, "clearAllMessages(): Removed messages count " + rowsDeleted);
    }

    /**
     * Returns true when the press was used to leave selection mode, so the caller must not finish
     * the activity.
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage(CLASS_NAME, "handleBackKeyPress()");
        if (selectionMode) {
            adapter.reload(true);
            return true;
        }
        return false;
    }

    /**
     * Handles both loaders. Loader 3 fills conversations from the database or falls back to a full
     * server load, and loader 6 resends own messages whose send failed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.logLine(CLASS_NAME, "onLoadFinished()");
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
            // Reset before the moveToNext loop so that reading starts at the first row wherever
            // the cursor was left.
            cursor.moveToPosition(-1);
            // Loading is not stopped here; the full server load takes over.
            if (cursor.getCount() == 0) {
                Logger.logLine(CLASS_NAME, "Cursor count 0");
                getBlockTask().loadFullChatList();
                return;
            }
            // Cleared first so a repeated load replaces the list instead of doubling it.
            conversations.clear();
            while (cursor.moveToNext()) {
                // Rows arrive in ascending date order, so the last row with a positive etag sets
                // etag and mtag. This runs before the reserved-sender check, so the marker row's
                // etag counts too.
                long newEtag = cursor.getLong(9);
                long newMtag = cursor.getLong(24);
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
                // Stored attachments are one string separated by single spaces, the format the
                // handler and onSendResponse build. An empty value gives an empty list.
                m.attachments = TextUtils.isEmpty(attachmentsLP) ? new ArrayList<String>(1) : new ArrayList<String>(Arrays.asList(attachmentsLP.split(" ")));
                m.messageSentStatus = status;
                m.attachmentsLocalPath = localPath;
                m.type = type;
                m.senderId = senderId;
                m.senderBigImageUrl = senderLager;
                m.senderNoImage = cursor.getInt(30) == 1 ? true : false;
                m.replyCount = cursor.getInt(33);
                if (!TextUtils.isEmpty(attachmentInfo)) {
                    // JSON columns are parsed with Gson only when present; empty values leave the
                    // fields unset.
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
            // With no etag the stored rows are discarded and the whole list is fetched, so polling
            // never starts from etag 0.
            if (etag == 0 ) {
                if(conversations != null ) {
                    conversations.clear();

                }
                getBlockTask().loadFullChatList();
            } else {
                if (conversations != null){
                    // Sorted with MessageConversation's natural ordering before paging.
                    Collections.sort(conversations);
                }
                ArrayList<MessageConversation> pagedConversations = getPagedConversations();
                if (pagedConversations != null) {
                    adapter.setConversations(pagedConversations);
                    adapter.notifyDataSetChanged();
                    // Opens the list at the newest message.
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
                stopLoading();
                // Polling starts only after the stored list is shown.
                startTimer();
            }
        } else if (id == QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION) {
            // Loader 6 holds own posted rows whose sent status is 2, the value written for failed
            // sends. At most the first five are retried on each load.
            cursor.moveToPosition(-1);
            int count = cursor.getCount();
            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION: count = " + count);
            if (count > 0) {
                for (int i = 0; i < 5 && i < count; i++) {
                    cursor.moveToPosition(i);
                    String sender = cursor.getString(5);
                    // sendMessage copies accountName into its request immediately, so setting it
                    // for each row sends that row's own text.
                    accountName = cursor.getString(4);
                    String chatId = cursor.getString(14);
                    String attachments = cursor.getString(23);
                    boolean isSent = false;
                    // Rows with the reserved sender are never resent.
                    if (!sender.equals("dummyabcdxyz")) {
                        for (MessageConversation mc : conversations) {
                            // a sent chat is matched by its identifier
                            if (mc.messageSentStatus == 1 && mc.identifier != null && !mc.identifier.equals(mc.mcId) && chatId.equals(mc.identifier)) {
                                isSent = true;
                            }
                        }
                        if (!isSent) {
                            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION: Chat pending");
                            // Retried with the row's local attachment path, the column loader 3
                            // reads as attachmentsLocalPath, which sendMessage copies to the temp
                            // file before uploading.
                            getBlockTask().sendMessage(chatId, attachments, false);
                        } else {
                            Logger.logLine(CLASS_NAME, "OnLoadFinished: QUERY_TYPE_FETCH_NOT_DELIVERED_CONVERSATION: Chat already sent");
                        }
                    }
                }
            }
        }
    }

	/**
	 * Deletes cached conversation rows older than the configured age, sparing the rows with the
	 * reserved sender.
	 */
	public void removeOldMessages() {
		ContentResolver contentResolver = getActivity().getContentResolver();
		String timeInDays = MainApplication.getAppProperty("ANDROID_CACHED_MESSAGE_INTERVAL");
		if (!TextUtils.isEmpty(timeInDays)) {
			try {
				// A valid property updates the shared AppConfig.timeoutSeconds, which the
				// full-list handler also uses as its day limit. A bad value keeps the previous
				// one.
				AppConfig.timeoutSeconds = Integer.parseInt(timeInDays);
			} catch (Exception e) {
				Logger.recordMessage(LOG_TAG, "removeOldMessages(): Exception: " + e);
			}
		}
		// The limit is appended to AGE_IN_DAYS_SELECTION as a plain number to finish the
		// selection.
		String age = DataContract.Conversations.AGE_IN_DAYS_SELECTION + AppConfig.timeoutSeconds;
		int deletedRows = contentResolver.delete(DataContract.Conversations.CONTENT_URI, age + " AND CONVERSATION_SENDER<>?",
				new String[]{"dummyabcdxyz"});
		Logger.logLine(LOG_TAG, "removeOldMessages(): Removed messages count " + deletedRows);
	}

	/**
	 * When the connection returns, polling restarts and loader 6 runs so that failed sends are
	 * retried.
	 */
	@Override
	public void onNetworkConnectionUp() {
		Logger.logMessage(LOG_TAG, "networkConnectionUp()");
		if (getActivity() == null) {
			return;
		}
		if (getActivity().isFinishing()) {
			return;
		}

		Logger.logMessage(LOG_TAG, "networkConnectionUp(): Re-load member conversation");
		startTimer();
		queryUndeliveredConversationsFromDb();

	}

	/**
	 * Order matters: old rows are pruned before loader 3 queries, so the list only reads what
	 * survived. Paging also resets to one page here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logMessage(LOG_TAG, "onActivityCreated()");
		startLoading();
		getBlockTask().setActivity(getActivity());
		loadedPageCount = 1;
		removeOldMessages();
		queryConversationsFromDb();
	}

	/**
	 * Request codes: 2 is the group editor, 3 the send screen, 4 the media screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage(LOG_TAG, "onActivityResult()");
		// Stored for every result; onResume reads it only when isLoading was set.
		pendingIntent = intent;
		getBlockTask().setActivity(getActivity());
		if (getActivity() != null && !getActivity().isFinishing()) {
			stopLoading();
			// From the group editor, 2004 closes this screen, 2003 makes onResume rebuild the
			// header, and 2006 makes it relaunch the screen. Any other code changes nothing.
			if (requestCode == 2 && resultCode != 2004) {
				if (resultCode == 2003) {
					isLoading = true;
				} else if (resultCode == 2006) {
					reloadRequired = true;
				}
			} else if (requestCode == 2 && resultCode == 2004) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					getActivity().finish();
				}
				return;
			} else if (requestCode == 3
					&& resultCode == Activity.RESULT_OK) {
				// onResume relaunches the screen when it sees this flag.
				isDeleting = true;

			} else if (requestCode == 4
					&& resultCode == Activity.RESULT_OK) {
				reloadRequired = true;
			}
		}
		// The 2004 branch returns before this call.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(LOG_TAG, "onCreate()");
		firstLoad = true;
		// A saved state wins over the arguments, and all keys are read from it unconditionally.
		if (savedInstanceState != null) {
			arguments = savedInstanceState;
			messageId = arguments.getString(MessageConversationActivity.KEY_MESSAGE_ID);
			subject = arguments.getString(MessageConversationActivity.KEY_SUBJECT);
			conversationKey = arguments.getString(MessageConversationActivity.KEY_CONVERSATION_KEY);
			senderName = arguments.getString(MessageConversationActivity.KEY_SENDER_NAME);
			mediaTitle = arguments.getString(MessageConversationActivity.KEY_MEDIA_TITLE);
			messageText = arguments.getString(MessageConversationActivity.KEY_MESSAGE_TEXT);
			conversationType = arguments.getInt(MessageConversationActivity.KEY_CONVERSATION_TYPE);
			teamId = arguments.getString(MessageConversationActivity.KEY_TEAM_ID);
			senderNoImage = arguments.getBoolean(MessageConversationActivity.KEY_SENDER_NO_IMAGE);
		} else {
			// The arguments fall back to the activity's intent extras. Only keys that are present
			// overwrite the defaults, so conversationType stays 1 when it is missing.
			arguments = getArguments();
			if (arguments == null) {
				Intent intent = getActivity().getIntent();
				if (intent != null) {
					if (intent.getExtras() != null) {
						arguments = intent.getExtras();
					}
				}
			}
			if(arguments!=null) {
				if (arguments.containsKey(MessageConversationActivity.KEY_MESSAGE_ID)) {
					messageId = arguments.getString(MessageConversationActivity.KEY_MESSAGE_ID);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_SUBJECT)) {
					subject = arguments.getString(MessageConversationActivity.KEY_SUBJECT);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_CONVERSATION_KEY)) {
					conversationKey = arguments.getString(MessageConversationActivity.KEY_CONVERSATION_KEY);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_SENDER_NAME)) {
					senderName = arguments.getString(MessageConversationActivity.KEY_SENDER_NAME);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_MEDIA_TITLE)) {
					mediaTitle = arguments.getString(MessageConversationActivity.KEY_MEDIA_TITLE);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_TEAM_ID)) {
					teamId = arguments.getString(MessageConversationActivity.KEY_TEAM_ID);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_MESSAGE_TEXT)) {
					messageText = arguments.getString(MessageConversationActivity.KEY_MESSAGE_TEXT);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_CONVERSATION_TYPE)) {
					conversationType = arguments.getInt(MessageConversationActivity.KEY_CONVERSATION_TYPE);
				}

				// A missing key reads as false.
				senderNoImage = arguments.getBoolean(MessageConversationActivity.KEY_SENDER_NO_IMAGE);
			}
		}

		// Created here so that they exist before onCreateView and the loaders run; all lists start
		// empty.
		handler = new ConversationHandler(getActivity());
		blockTask = new ChatActions();
		blockTask.setActivity(getActivity());
		conversations = new ArrayList<MessageConversation>();
		displayedConversations = new ArrayList<MessageConversation>();
		attachmentPaths = new ArrayList<String>();
		messageCache = new HashMap<String, MessageInfo>();
		downloadingFiles = new ArrayList<String>();
		// Stores the open conversation id in PreferenceStore while the screen exists; onDestroy
		// clears it.
		PreferenceStore.setCurrentMessageConversationId(messageId);
		String googleAdvertisementId = PreferenceStore.getGoogleAdvertisementId();
		// The device id, plus ":" and the advertising id when one exists. The handler compares it
		// with each posted message's deviceId to tell this device's sends from others.
		deviceId = PreferenceStore.getUserDeviceId() + (googleAdvertisementId != null
				? ":" + googleAdvertisementId : "");
	}

	/**
	 * An empty messageId stops loading and yields no loader. Loader 3 returns all rows of the
	 * conversation by ascending received date; loader 6 returns only own posted rows with sent
	 * status 2, unsorted.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logger.logLine(LOG_TAG, "onCreateLoader()");
		if(TextUtils.isEmpty(messageId)){
			stopLoading();
			return null;
		}
		if (id == 3) {
			return new CursorLoader(getActivity(), DataContract.Conversations.CONTENT_URI, null,
					"CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=?",
					new String[]{"4", messageId},
					"CONVERSATION_RECEIVED_DATE ASC");
		} else if (id == 6) {
			return new CursorLoader(getActivity(), DataContract.Conversations.CONTENT_URI, null,
					"CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=? AND CONVERSATION_MESSAGE_SENT_STATUS=? AND CONVERSATION_POSTED_MESSAGE=?",
					new String[]{"4", messageId, "2", "1"},
					null);
		}
		return null;
	}

	/**
	 * Rebuilds the menu on every refreshOptionsMenu call, and menu.clear removes earlier items
	 * first. In selection mode the header hides the avatar and shows the selected count.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		menu.clear();
		View actionBarView = ((BaseActivity) getActivity()).getSupportActionBar().getCustomView();
		if (actionBarView != null) {
			if (selectionMode) {
				actionBarView.findViewById(R.id.frame_layout_person_image).setVisibility(View.GONE);
				TextView titleText = (TextView) actionBarView.findViewById(R.id.TextView_sender_name);
				titleText
						.setText(String.format(getResources().getString(R.string.number_of_messgae_selected), adapter.getSelectedCount() + ""));
			} else {
				actionBarView.findViewById(R.id.frame_layout_person_image).setVisibility(View.VISIBLE);
				TextView titleText = (TextView) actionBarView.findViewById(R.id.TextView_sender_name);
				titleText.setText(senderName);
			}
		}
		// The media item appears only outside selection mode and while hideMedia is false.
		if (!selectionMode && !hideMedia) {
			inflater.inflate(R.menu.attach_media_menu_item, menu);
			MenuItem mediaItem = menu.findItem(R.id.menu_media);
			// The rebuilt menu shows the same view, so a finger pressing it is not cut off.
			if (mediaView != null) MenuItemCompat.setActionView(mediaItem, mediaView);
			View view = mediaView = MenuItemCompat.getActionView(mediaItem);
			TextView menuTitle = (TextView) view.findViewById(R.id.TextView_menu_title);
			menuTitle.setText(getString(R.string.label_media));
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on the custom view is routed to onOptionsItemSelected as if the item
					// itself was pressed.
					menu.performIdentifierAction(R.id.menu_media, 0);
				}
			});
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * bindViews runs before the adapter is created because the adapter's constructor calls
	 * reload(), which touches the selection bar views found there.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logMessage(LOG_TAG, "onCreateView()");
		setHasOptionsMenu(true);
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_message_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bindViews();
		if (adapter == null)
			adapter = new ConversationAdapter(getActivity(), new ArrayList<MessageConversation>(), false);
		recyclerView.setAdapter(adapter);
		// Starts the list at its last row.
		layoutManager.scrollToPosition(adapter.getItemCount() - 1);

		return rootView;
	}

	/**
	 * Clears the stored conversation id and resets both list services in RequestManager.
	 */
	@Override
	public void onDestroy() {
		Logger.logMessage(LOG_TAG, "onDestroy()");
		PreferenceStore.setCurrentMessageConversationId(null);
		RequestManager.getInstance().resetMessageConversationListService();
		RequestManager.getInstance().resetTeamMsgDetailListService();

		super.onDestroy();
	}

	/**
	 * Only redraws. The adapter keeps its own list of objects, so nothing refers to the old
	 * cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.logLine(LOG_TAG, "onLoaderReset()");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Home first leaves selection mode and only then finishes. Attach and media open other screens
	 * whose results onActivityResult handles.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (!handleBackKeyPress()) {
					getActivity().finish();
				}
				break;
			case R.id.menu_attach:
				// Type 4 may always attach; other types must not be blocked, or an Unblock prompt
				// appears instead.
				if (conversationType == 4 || !blocked) {
					MessageDetail message = new MessageDetail();
					message.subject = subject;
					message.messageId = messageId;
					message.teamId = teamId;
					message.etag = etag;
					message.mtag = mtag;
					MessageConversation messageConversation = new MessageConversation();
					messageConversation.sender = senderName;
					messageConversation.senderNoImage = senderNoImage;
					((MainApplication) getActivity().getApplication()).notificationItems = null;
					Intent intent = new Intent(getActivity(), SendMessageActivity.class);
					intent.putExtra("SendMessageActivity#KEY_NAME_MESSAGE_ID", messageId);
					intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
					intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
					intent.putExtra("SendMessageActivity#BOOLEAN_IS_MEDIA_SELECTED", true);
					intent.putExtra("SendMessageActivity#HIDE_TO_FIELD", true);
					// Request code 3 marks the send screen; its RESULT_OK relaunches this screen
					// on resume.
					startActivityForResult(intent, 3);

				} else {
					((BaseActivity) getActivity())
							.showAlertDialog(((BaseActivity) getActivity()).createAlertDialogBuilder().setTitle(getResources().getString(R.string.unblock_messaging) + "?")
									.setMessage(String.format(
											getResources().getString(R.string.unblock_messaging_dlg_msg_x), senderName))
									.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											getBlockTask().blockMemberMessaging(false, messageId, senderName);
										}
									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}));
				}
				break;
			case R.id.menu_media:
				Intent intent = new Intent(getActivity(), MediaChatTabActivity.class);
				intent.putExtra(MediaChatTabActivity.messageIdKey, messageId);
				// Request code 4; its RESULT_OK also relaunches this screen on resume.
				startActivityForResult(intent, 4);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The flush order matters: ChatActions is detached and polling cancelled first, then the
	 * buffered rows are written, then the inbox row is updated from the list.
	 */
	@Override
	public void onPause() {
		Logger.logMessage(LOG_TAG, "onPause() ");
		// Callbacks still in flight see a null activity and return early.
		getBlockTask().setActivity(null);
		// isRefreshing marks the paused state; DownloadAttachmentTask.onPostExecute reads it to skip UI
		// work.
		isRefreshing = true;
		if (dialog != null) {
			dialog.dismiss();
		}

		cancelTimer();
		// Writes only when something is buffered. The buffers are cleared right after, so each
		// change is written once.
		if (!displayedConversations.isEmpty() || !attachmentPaths.isEmpty() || !messageCache.isEmpty()) {
			addUpdateDelConversationInDB(displayedConversations);
			displayedConversations.clear();
			attachmentPaths.clear();
			messageCache.clear();
		}
		// Runs on every pause and may finish the activity when the list is empty and finishOnEmpty
		// is armed.
		updateRecentContentInMemberMessageList();
		// From now on onResume restarts polling itself.
		firstLoad = false;

		super.onPause();
	}

	/**
	 * Reattaches ChatActions, rebuilds the header after a group edit, restarts polling after the
	 * first pause, and relaunches the screen when a child screen asked for it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(LOG_TAG, "onResume()");
		getBlockTask().setActivity(getActivity());
		isRefreshing = false;
		if (isLoading) {
			isLoading = false;
			if (pendingIntent != null) {
				// The group editor's result extras give the new avatar URL, the full image path
				// and the display name.
				final String imageUrl = pendingIntent.getExtras()
						.getString(MessageConversationActivity.KEY_SENDER_IMAGE_URL);
				final String imagePath = pendingIntent.getExtras()
						.getString(MessageConversationActivity.KEY_SENDER_IMAGE_PATH);
				final String displayName = pendingIntent.getExtras()
						.getString(MessageConversationActivity.KEY_SENDER_DISPLAY_NAME);

				ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
				mActionBar.setDisplayHomeAsUpEnabled(true);
				LayoutInflater inflator = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View actionBarView = inflator.inflate(R.layout.actionbar_coversation_view, null);
				if (actionBarView != null) {
					ImageView imageView = (ImageView) actionBarView.findViewById(R.id.ImageView_sender_avtar);

					ImageViewAware imageAware = new ImageViewAware(imageView, false);
					getImageLoader().displayImage(imageUrl, imageAware,
							getDisplayOptions(true, false), new ImageFailListener(getActivity(),
									imageAware));

					TextView titleText = (TextView) actionBarView.findViewById(R.id.TextView_sender_name);
					titleText.setText(displayName);
					actionBarView.findViewById(R.id.TextView_edit_group).setVisibility(View.VISIBLE);
					actionBarView.findViewById(R.id.TextView_team_name).setVisibility(View.GONE);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							UiUtils.showFullImageScreen(getActivity(), imagePath);
						}
					});
					actionBarView.findViewById(R.id.RelativeLayout_container).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openCreateChatGroup();

						}
					});
					mActionBar.setDisplayShowTitleEnabled(false);
					mActionBar.setDisplayShowCustomEnabled(true);
					mActionBar.setCustomView(actionBarView);

				}
			}
		}
		if (!firstLoad) {
			startTimer();
		}
		// Both flags start a fresh MessageConversationActivity with the same arguments and finish
		// this one, so the list is built again from scratch.
		if (isDeleting) {
			isDeleting = false;
			Intent intent = new Intent(getActivity(), MessageConversationActivity.class);
			intent.putExtras(arguments);
			startActivity(intent);
			getActivity().finish();
		} else if (reloadRequired) {
			reloadRequired = false;
			Intent intent = new Intent(getActivity(), MessageConversationActivity.class);
			intent.putExtras(arguments);
			startActivity(intent);
			getActivity().finish();

		}
	}

	/**
	 * Saves the same keys that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(LOG_TAG, "saveValuesForNextLaunch ");
		outState.putString(MessageConversationActivity.KEY_MESSAGE_ID, messageId);
		outState.putString(MessageConversationActivity.KEY_SUBJECT, subject);
		outState.putString(MessageConversationActivity.KEY_CONVERSATION_KEY, conversationKey);
		outState.putString(MessageConversationActivity.KEY_MESSAGE_TEXT, messageText);
		outState.putString(MessageConversationActivity.KEY_SENDER_NAME, senderName);
		outState.putString(MessageConversationActivity.KEY_MEDIA_TITLE, mediaTitle);
		outState.putInt(MessageConversationActivity.KEY_CONVERSATION_TYPE, conversationType);
		outState.putString(MessageConversationActivity.KEY_TEAM_ID, teamId);
		outState.putBoolean(MessageConversationActivity.KEY_SENDER_NO_IMAGE, senderNoImage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Downloads one file on a background thread, then on the main thread updates the icon or shows
	 * the image if the row still shows that file.
	 */
	class DownloadAttachmentTask extends AsyncTask<String, Void, Boolean> {
		private ProgressBar progressBar;
		private ImageView imageView;
		private boolean greenIcon;
		private String fileId;

		DownloadAttachmentTask(ImageView imageView, ProgressBar progressBar, byte source,
				boolean greenIcon) {
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.greenIcon = greenIcon;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the file id sent to the service and params[1] the local destination
			// path; either one empty returns false without a request.
			this.fileId = params[0];
			String path = params[1];

			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileId)) {
				return false;
			}
			InputStream inputStream;
			try {
				Call<ResponseBody> callable = RequestManager.getInstance()
						.getFileService(getActivity()).downloadFile(fileId);
				// execute() runs the call synchronously on this background thread.
				Response<ResponseBody> apiResponse = callable.execute();
				if (!apiResponse.isSuccessful()) {
					Logger.recordMessage(LOG_TAG, "FileLoaderAsyncTask : RetrofitError");
					return false;
				}
				ResponseBody e = apiResponse.body();
				boolean result;
				if (e != null) {
					inputStream = e.byteStream();
					// The body is streamed straight into the file, and the result is whatever the
					// copy reports.
					result = FileSystemHelper.copyStreamToFile(inputStream, path);
					return result;
				}
				return false;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// While paused, only the download icon is restored
			if (isRefreshing && isAdded()) {
				downloadingFiles.remove(fileId);
				// Views are recycled, so the tag must still equal this file id before the icon is
				// touched.
				String currentFileId = (String) imageView.getTag();
				if (currentFileId != null && currentFileId.equalsIgnoreCase(fileId)) {
					progressBar.setVisibility(View.GONE);
					imageView.setImageDrawable(getResources().getDrawable(greenIcon
							? R.drawable.ic_action_download_blue
							: R.drawable.ic_action_download_green));
				}
			}
			// While paused, nothing more happens.
			if (isRefreshing) {
				return;
			}
			downloadingFiles.remove(fileId);
			String currentFileId = (String) imageView.getTag();
			if (currentFileId != null && currentFileId.equalsIgnoreCase(fileId)) {
				progressBar.setVisibility(View.GONE);
				if (result) {
					// On success the downloaded file is shown through loadImage with the side's
					// display options.
					loadImage(getActivity(), imageView, getImageLoader(), null,
							getDisplayOptions(false, !greenIcon), fileId, !greenIcon);
				} else {
					String errorMessage = getResources().getString(R.string.unable_to_load_file);
					ToastUtils.show(errorMessage, getActivity(), false);
					// On failure the same download icon the paused branch restores comes back, so
					// the user can try again.
					imageView.setImageDrawable(getResources().getDrawable(!greenIcon
							? R.drawable.ic_action_download_green
							: R.drawable.ic_action_download_blue));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the spinner and clears the icon before the download starts.
			progressBar.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(null);
			super.onPreExecute();
		}
	}

	/**
	 * Adapter for the conversation rows. It also drives the selection mode shared with the
	 * fragment through selectionMode, deleteButtonsContainer, bottomContainer and deleteCountText.
	 * selectedIds holds mcId values, and each id appears at most once because toggling checks
	 * contains() before adding.
	 *
	 * Binds the conversation's messages. File attachments are drawn per side, sender or receiver,
	 * and their state follows the disk cache and downloadingFiles.
	 */
	class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MessageViewHolder> {
		private List<MessageConversation> conversations;
		/**
		 * Created from the activity passed to the constructor.
		 */
		LayoutInflater inflater;

		/**
		 * Ids of rows picked in selection mode. The menu title shows how many are selected.
		 *
		 * mcIds of the messages selected while in selection mode, toggled by taps on image
		 * attachments.
		 */
		ArrayList<String> selectedIds = new ArrayList<>();
		// The owning fragment, for listeners outside this class (AttachmentClickListener).
		final MessageConversationFragment fragment = MessageConversationFragment.this;

        /**
         * reload touches the selection bar views, so bindViews must have run first; sync decides
         * whether polling may start.
         */
        ConversationAdapter(Activity activity, List<MessageConversation> conversations, boolean sync) {
            this.inflater = LayoutInflater.from(activity);
            this.conversations = conversations;
            reload(sync);
        }

        /**
         * Shows an inline image through AvatarHelper, or a spinner when a load for the same key is
         * already running. The callbacks act only when the image view's tag still equals the
         * loaded URI, because the holder may have been rebound meanwhile.
         */
        @SuppressLint("NewApi")
        private void loadThumbnail(final ImageView imageView, final ImageView errorView, final ProgressBar progressBar
                , final FrameLayout container, final String storedUrl, final boolean isReceived) {
            if (storedUrl != null && downloadingFiles.contains(storedUrl)) {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                // Below Jelly Bean setBackgroundDrawable is the only setter. The color is green
                // for isReceived false and gray for true.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    container.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(!isReceived? R.color.message_icon_green_background_color :
                                    R.color.message_icon_gray_background_color));
                } else {
                    container.setBackground(getActivity().getResources()
                            .getDrawable(!isReceived? R.color.message_icon_green_background_color :
                                    R.color.message_icon_gray_background_color));
                }
            }else {
                ImageViewAware aware = new ImageViewAware(imageView, false);
                getPreferences().loadAttachmentImage(storedUrl, aware, getDisplayOptions(false, !isReceived), new ImageFailListener(getActivity(), aware){
                    @Override
                    @SuppressLint("NewApi")
                    public void onLoadingStarted(String imageUri, View view) {
                        if (view != null && view.getContext() != null) {
                            if (container != null && errorView != null && progressBar != null && downloadingFiles != null) {
                                String tag = (String) imageView.getTag();
                                if(tag != null && tag.equalsIgnoreCase(imageUri)) {
                                    // The key is recorded only when the view still shows this URI,
                                    // so other rows bound to the same file show the spinner too.
                                    downloadingFiles.add(storedUrl);
                                    progressBar.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.GONE);
                                    errorView.setVisibility(View.GONE);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
                                // Removed before the tag check so the entry is cleared even when
                                // the view was rebound to another message.
                                downloadingFiles.remove(storedUrl);
                                String tag = (String) imageView.getTag();
                                if(tag != null && tag.equalsIgnoreCase(imageUri)) {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setVisibility(View.VISIBLE);
                                    errorView.setVisibility(View.GONE);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
                        // The base listener runs first; the rest runs only while the activity is
                        // alive and the fragment attached.
                        super.onLoadingFailed(imageUri, view, failReason);
                        if(getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
                            if (view != null && view.getContext() != null) {
                                if (container != null && errorView != null && progressBar != null && downloadingFiles != null) {
                                    downloadingFiles.remove(storedUrl);
                                    String tag = (String) imageView.getTag();
                                    if(tag != null && tag.equalsIgnoreCase(imageUri)) {
                                        progressBar.setVisibility(View.GONE);
                                        imageView.setVisibility(View.GONE);
                                        // The error view is the download icon passed in, so a
                                        // failed load offers the download again.
                                        errorView.setVisibility(View.VISIBLE);
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
         * Leaves selection mode: clears the ids, swaps the delete bar for the input bar, redraws
         * and rebuilds the menu. With sync true and the device online, polling restarts.
         */
        void reload(boolean sync) {
            selectionMode = false;
            selectedIds.clear();
            deleteButtonsContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.VISIBLE);
            if(sync && NetworkUtils.isOnline(getActivity())) {
                startTimer();
            }
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        @Override
        public int getItemCount() {
            return null == conversations ? 0 : conversations.size();
        }

        int getSelectedCount(){
            return this.selectedIds.size();
        }

        /**
         * reload() must run first because it clears selectedIds and sets selectionMode to false.
         * Running it after these lines would wipe the selection just made. Because it is called
         * with true, entering selection can also start the refresh timer when online.
         */
        void startSelection(String mcId) {
            reload(true);
            selectionMode = true;
            deleteButtonsContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.GONE);
            selectedIds.add(mcId);
            deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        /**
         * Binds one of three row layouts: type 2 shows only a group-action line, own posted
         * messages use the receiver views, and all others use the sender views.
         */
        @Override public void onBindViewHolder(final MessageViewHolder holder, final int position) {
            final MessageConversation conversation = conversations.get(position);
            String content = conversation.message;
            // Relative time text, shared by both message layouts.
            String dateTime = DateHelper.getTimeAgo(getActivity(), conversation.received_date);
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
                // An existing local file wins over the remote URL and is shown directly as an
                // image.
                if(!TextUtils.isEmpty(conversation.attachmentsLocalPath) && getExistingStorageFile(conversation.attachmentsLocalPath) != null){
                    path = "file://"+conversation.attachmentsLocalPath;
                    isLocal = true;
                } else {
                    List<String> atts = conversation.attachments;
                    // Otherwise the first attachment URL is used if it is non-empty.
                    if(atts != null && !atts.isEmpty() && !TextUtils.isEmpty(conversation.attachments.get(0))) {
                        path = conversation.attachments.get(0);
                    }
                }
                if(!TextUtils.isEmpty(path)) {
                    // getFileTypeCode returns -1 for unknown types; bindMessage draws type 8
                    // inline.
                    byte fileType = FileSystemHelper.getFileTypeCode(path);
                    holder.receivedImageContainer.setVisibility(View.VISIBLE);
                    if(isLocal){
                        holder.receiverFileLayout.setVisibility(View.GONE);
                        holder.receivedImage.setVisibility(View.VISIBLE);
                        ImageViewAware aware = new ImageViewAware(holder.receivedImage, false);
                        getImageLoader().displayImage("file://"+conversation.attachmentsLocalPath, aware, new ImageFailListener(getActivity(), aware));
                        holder.receivedImageProgress.setVisibility(View.GONE);
                        holder.receivedImageDownload.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            holder.receivedImageContainer.setBackgroundDrawable(null);
                        } else {
                            holder.receivedImageContainer.setBackground(null);
                        }
                        final String finalPath = path;
                        holder.receivedImageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                // In selection mode a tap toggles the row; otherwise it opens the
                                // full-screen viewer on the file path.
                                if(selectionMode){
                                    if(selectedIds.contains(conversation.mcId))
                                        selectedIds.remove(conversation.mcId);
                                    else
                                        selectedIds.add(conversation.mcId);
                                    deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                                    notifyDataSetChanged();
                                    refreshOptionsMenu();
                                } else {
                                    UiUtils.showFullImageScreen(getActivity(), finalPath);
                                }
                            }
                        });

                        // A long press on the image opens the message options, like a long press
                        // on the row itself.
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
                    // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in
                    // the text into links.
                    Linkify.addLinks(holder.receiverMessageText, Linkify.ALL);
                } else {
                    holder.receiverMessageText.setVisibility(View.GONE);
                }
                // Sent messages use deliveryStatus when present: 1 gives the blue tick, 0 the
                // plain tick, other values the clock. Without it, received_date <= mtag gives the
                // blue tick. Unsent messages show the clock.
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
                // In type 4 each message shows the sender's name, colored by senderId, and either
                // an avatar or initials.
                if(conversationType == 4){
                    holder.senderNameText.setText(conversation.sender);
                    holder.senderNameText.setTextColor(AvatarColors.getColor(conversation.senderId));
                    holder.senderInitials.setVisibility(View.GONE);
                    if (conversation.senderNoImage) {
                        // A pending load for this recycled view is cancelled so it cannot
                        // overwrite the initials.
                        getImageLoader().cancelDisplayTask(holder.senderAvatar);
                        StringBuilder sb = new StringBuilder();
                        String name = conversation.sender;
                        if (!TextUtils.isEmpty(name)) {
                            // Initials are the first letter plus the first letter of the second
                            // word: "Ann Lee" gives "AL", "bob" gives "B", and "Ann  Lee" with two
                            // spaces gives "A", since the second split part is empty.
                            sb.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));
                            String[] splits = name.split(" ");
                            if (splits.length > 1 && !TextUtils.isEmpty(splits[1])) {
                                sb.append(splits[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                            }
                        }
                        holder.senderInitials.setVisibility(View.VISIBLE);
                        holder.senderInitials.setText(sb);
                        // The initials drawable is 40 dp square and uses the color AvatarColors
                        // picks for the name.
                        int size = UiUtils.dpToPixels(40.0F);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size,
                                AvatarColors.getFirstCharColor(conversation.sender), 0xFFCCCCCC, 1f);
                        holder.senderAvatar.setImageDrawable(initialsDrawable);
                    } else {
                        holder.senderAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                UiUtils.showFullImageScreen(getActivity(), conversation.senderBigImageUrl);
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
                // The name is empty when there are no attachments; the check below also requires a
                // known type code.
                String name = conversation.attachments != null && !conversation.attachments.isEmpty()? conversation.attachments.get(0) : "";
                boolean isImage = FileSystemHelper.getFileTypeCode(name) != -1;
                // For any known type both the image frame and the file layout are shown first;
                // bindMessage then hides the one that does not apply.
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
            // Selected rows get a tinted background, and the option buttons are hidden while
            // selecting.
            if(selectionMode) {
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
            holder.senderMoreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConversationOptions(conversation);
                }
            });
            holder.receiverMoreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConversationOptions(conversation);
                }
            });
            // The long-press listener is set on every bind, so the current conversation and
            // position replace the recycled holder's old ones.
            holder.rootView.setOnLongClickListener(createLongClickListener(conversation, position));
            // Rows are clickable only in selection mode. The listener is cleared afterwards so
            // plain taps do nothing. The inner selectionMode check covers a tap that arrives after
            // the mode ended but before the rebind.
            if(selectionMode) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (selectionMode) {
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

        /**
         * Every row uses the same layout; onBindViewHolder hides the parts a message does not
         * need.
         */
        @Override public MessageViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            return new MessageViewHolder(inflater.inflate(R.layout.row_for_message_conversation,
                    container, false));
        }

        /**
         * reload(true) ends selection mode, so any list update, including merged poll results,
         * clears a selection in progress.
         */
        void setConversations(List<MessageConversation> conversations) {
            this.conversations = conversations;
            reload(true);
        }

        /**
         * Callers guarantee that conversation.attachments has a first element. Renders that
         * attachment on the given side: type 8 inline in the image frame, anything else as a file
         * row.
         */
        @SuppressLint("NewApi")
        void bindMessage(final MessageViewHolder holder, final MessageConversation conversation, final int position, final boolean sender) {
            final String path = conversation.attachments.get(0);
            final byte fileType = FileSystemHelper.getFileTypeCode(path);
            FileInformation fileInfo = null;
            if (conversation.attachmentsInfo != null && !conversation.attachmentsInfo.isEmpty()) {
                fileInfo = conversation.attachmentsInfo.get(0);
            }
            final Resources resources = getResources();

            View fileLayout;
            FrameLayout container;
            // The sender flag picks the holder views and the background color: gray for the sender
            // side, green for the receiver side.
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

                container.setVisibility(View.VISIBLE);
                fileLayout.setVisibility(View.GONE);

                // The tag ties the image view to this path; async callbacks compare against it
                // before changing the view.
                fileImage.setTag(path);


                final ImageView imageView = fileImage;
                final ProgressBar progressBar = fileProgress;
                final FrameLayout frameLayout = container;
                try {
                    com.nostra13.universalimageloader.cache.disc.DiskCache cache = getPreferences().getDiskCache();
                    File f = null;
                    if (cache != null) {
                        // findInCache looks up the file the image loader stored for this URI.
                        f = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(path, cache);
                    }

                    // Cached images load straight away, files being downloaded show the spinner,
                    // and all others show the download icon and wait for a tap.
                    if (f != null) {
                        loadThumbnail(imageView, downloadImage, progressBar, frameLayout, path, sender);
                    } else if (path != null && downloadingFiles.contains(path)) {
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

                        // In selection mode a tap toggles this message and returns before any
                        // loading.
                        if (selectionMode) {
                            if (selectedIds.contains(conversation.mcId)) {
                                selectedIds.remove(conversation.mcId);
                            } else {
                                selectedIds.add(conversation.mcId);
                            }
                            deleteCountText.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                            notifyDataSetChanged();
                            refreshOptionsMenu();
                            return;
                        }


                        try {
                            com.nostra13.universalimageloader.cache.disc.DiskCache cache = getPreferences().getDiskCache();
                            File f = null;
                            if (cache != null) {
                                f = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(path, cache);
                            }
                            // A cached image opens full screen; otherwise the tap starts loading
                            // the thumbnail.
                            if (f != null) {
                                UiUtils.showFullImageScreen(getActivity(), path);
                            } else {
                                loadThumbnail(imageView2, downloadImage2, progressBar2, frameLayout2, path, sender);
                            }
                        } catch (Exception e) {
                            Logger.recordMessage("MessageConversationFragment", "onFileClicked(): " + e);
                            loadThumbnail(imageView2, downloadImage2, progressBar2, frameLayout2, path, sender);
                        }
                    }
                });

                container.setOnLongClickListener(createLongClickListener(conversation, position));

            } else {
                // Non-image files use the file row with its own icon, spinner, and name and size
                // text.
                final ImageView fileImage = (ImageView) fileLayout.findViewById(R.id.ImageView_file_img);
                final ProgressBar fileProgress = (ProgressBar) fileLayout.findViewById(R.id.ProgressBar_file);
                final FrameLayout fileContainer = (FrameLayout) fileLayout.findViewById(R.id.FrameLayout_file_container);
                container.setVisibility(View.GONE);
                fileLayout.setVisibility(View.VISIBLE);

                // The local copy of the document, found by path and extension; whether it exists
                // decides the icon.
                File f = FileSystemHelper.getDocFile(getActivity(), path, FileSystemHelper.getFileExtension(path));
                ((TextView) fileLayout.findViewById(R.id.TextView_file_name)).setText(fileInfo != null ? fileInfo.name : null);
                ((TextView) fileLayout.findViewById(R.id.TextView_file_size)).setText(fileInfo != null ? UiUtils.formatFileSize(fileInfo.length, 0) : null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    fileContainer.setBackgroundDrawable(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                else
                    fileContainer.setBackground(resources.getDrawable(sender ? R.color.message_icon_gray_background_color : R.color.message_icon_green_background_color));
                // Only an existing, non-empty file counts as downloaded; an empty file leaves the
                // download icon.
                if (f != null && f.exists() && f.length() > 0) {
                    loadImage(getActivity(), fileImage, getImageLoader(), fileProgress, getDisplayOptions(false, !sender), path, !sender);
                } else if (path != null && downloadingFiles.contains(path)) {
                    fileProgress.setVisibility(View.VISIBLE);
                    fileImage.setImageDrawable(null);
                } else {
                    fileProgress.setVisibility(View.GONE);
                    fileImage.setImageDrawable(resources.getDrawable(sender ? R.drawable.ic_action_download_blue : R.drawable.ic_action_download_green));
                }
                // AttachmentClickListener gets the adapter, whose fragment field gives it access
                // to the fragment's state.
                fileLayout.setOnClickListener(new AttachmentClickListener(this, conversation, path, fileImage, fileProgress, sender, fileType));

                fileLayout.setOnLongClickListener(createLongClickListener(conversation, position));
            }
        }

        /**
         * The Holder for RecyclerView
         */
        class MessageViewHolder extends RecyclerView.ViewHolder {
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
                // Looks every view up once per holder. The sender image views are searched inside
                // senderImageContainer.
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
         * The press is always consumed, so no click follows it. In selection mode nothing else
         * happens, and position is only logged.
         */
        View.OnLongClickListener createLongClickListener(final MessageConversation conversation, final int position) {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Logger.logMessage("MessageConversationFragment", "onLongClick(): position = " + position);
                    if (selectionMode) {
                        return true;
                    } else {
                        showConversationOptions(conversation);
                        return true;
                    }
                }
            };
        }

        /**
         * Collects the message's data into a bundle and opens the options for own messages (71) or
         * for others' messages (82). Type 2 rows get no menu.
         */
        void showConversationOptions(MessageConversation mc) {
            Logger.logLine("MessageConversationFragment", "showConversationOptions()");
            if (mc != null && mc.type != 2) {
                Bundle dialogData = new Bundle(6);
                dialogData.putString("MessageConversationFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                dialogData.putString("MessageConversationFragment#DIALOG_MC_ID", mc.mcId);
                dialogData.putString("MessageConversationFragment#DIALOG_MESSAGE", getResources().getString(R.string.multi_option_for_conversation));
                dialogData.putString("MessageConversationFragment#DIALOG_SHARE_MESSAGE", mc.message);
                // Set before showDialog because that method reads it to decide on the Copy option.
                canCopy = !TextUtils.isEmpty(mc.message);
                if (mc.posted_message) {
                    // For own messages an existing local file is shared instead of the URL.
                    if (!TextUtils.isEmpty(mc.attachmentsLocalPath) && getExistingStorageFile(mc.attachmentsLocalPath) != null) {
                        dialogData.putString("MessageConversationFragment#DIALOG_FILE_LOCAL_PATH", mc.attachmentsLocalPath);
                        dialogData.putByte("MessageConversationFragment#DIALOG_FILE_TYPE", FileSystemHelper.getFileTypeCode(mc.attachmentsLocalPath));
                    } else if (mc.attachments != null && !mc.attachments.isEmpty()) {
                        dialogData.putString("MessageConversationFragment#DIALOG_FILE_URL", mc.attachments.get(0));
                        dialogData.putByte("MessageConversationFragment#DIALOG_FILE_TYPE", FileSystemHelper.getFileTypeCode(mc.attachments.get(0)));
                    }
                    showDialog(71, dialogData);
                } else {
                    if (mc.attachments != null && !mc.attachments.isEmpty()) {
                        dialogData.putString("MessageConversationFragment#DIALOG_FILE_URL", mc.attachments.get(0));
                        dialogData.putByte("MessageConversationFragment#DIALOG_FILE_TYPE", FileSystemHelper.getFileTypeCode(mc.attachments.get(0)));
                    }
                    showDialog(82, dialogData);
                }
            }
        }

	}

    //////// Inner Class ////////


    private class ConversationHandler extends Handler {

        /**
         * A weak reference, so a queued message does not keep a destroyed activity reachable
         * through this field. handleMessage stops once it has been cleared.
         */
        private WeakReference<Activity> activity;

        ConversationHandler(Activity activity) {
            super();
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage()");

            if (msg == null)
                return;

            if (activity.get() == null) {
                Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            switch (msg.what) {
                //Case when we get Update Request for Message UpdateMessage List
                case UPDATE_MESSAGE_CONVERSATION_LIST:
                    Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): UPDATE_MESSAGE_CONVERSATION_LIST");
                    // Loading stops for both message kinds, even when they carry no data.
                    stopLoading();
                    if (msg.obj != null) {
                        // The full-list path sends a List of MessageConversation as obj.
                        List<MessageConversation> tmpCnv = (ArrayList<MessageConversation>) msg.obj;
                        boolean scroll = false;
                        if (tmpCnv != null && !tmpCnv.isEmpty()) {

                            //Dummy conv
                            MessageConversation dummyConv = new MessageConversation();
                            // The marker row carries the conversation id as mcId and the reserved
                            // sender. It goes only into displayedConversations, so onPause stores
                            // it while the list never shows it.
                            dummyConv.mcId = messageId;
                            dummyConv.sender = "dummyabcdxyz";
                            dummyConv.senderNoImage = senderNoImage;
                            displayedConversations.add(dummyConv);

                            //keep only messages younger than the configured number of days
                            for (MessageConversation c : tmpCnv) {
                                if (c != null)
                                {
                                    // Whole days since receipt, rounded down: a message 3.5 days
                                    // old gives 3 and is kept only when the limit is above 3.
                                    int days = (int) ((System.currentTimeMillis() -c.received_date)/ (1000 * 60 * 60 * 24));
                                    if(days < AppConfig.timeoutSeconds)
                                    {
                                        if (c.posted_message) {
                                            // Own posted messages from the server are marked sent.
                                            c.messageSentStatus = 1;
                                        }
                                        displayedConversations.add(c);
                                        conversations.add(c);
                                    }
                                }
                            }

                            if(conversations != null)Collections.sort(conversations);

                            // Scrolls only if the last row was fully visible before the update.
                            // With 10 rows and last visible index 9, 10 == 10 and the list follows
                            // new messages; a reader further up keeps the position.
                            if (adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1)
                                scroll = true;
                        }

                        //Get paged list to display
                        ArrayList<MessageConversation> inConvList = getPagedConversations();

                        // Without an adapter, one is created with sync true and attached.
                        // Otherwise the paged list is swapped in, which ends selection mode.
                        if (adapter == null) {
                            adapter = new ConversationAdapter(activity.get(), (inConvList != null ? inConvList : new ArrayList<MessageConversation>()), true);
                            if (recyclerView != null) {
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            adapter.setConversations((inConvList != null ? inConvList : new ArrayList<MessageConversation>()));
                            adapter.notifyDataSetChanged();
                        }

                        if (scroll)
                        {
                            //scroll to the last item
                            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                    // Polling starts again after every full-list result.
                    startTimer();
                    break;
                //Case when fetched messages are added to the list
                case ADD_ITEM_MESSAGE_CONVERSATION_LIST:
                    // Merges a partial result, then queries loader 6 so that failed sends are
                    // retried; that last step also runs when obj is null.
                    Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST");
                    stopLoading();
                    if (msg.obj != null) {

                        MessageDetail fetchedDetail = (MessageDetail) msg.obj;
                        boolean scroll = false;
                        if (fetchedDetail != null && fetchedDetail.conversations != null) {

                            //dedup... fetched data
                            List<MessageConversation> deDupList = new ArrayList<>();
                            HashMap<String, MessageConversation> ids = new HashMap<>();
                            // Makes identifiers unique, keeping the first one: identifiers x, x,
                            // null, null leave three items, because every null is kept.
                            for (MessageConversation c : fetchedDetail.conversations) {

                                if(c.identifier != null)
                                {
                                    if(!ids.containsKey(c.identifier))
                                    {
                                        ids.put(c.identifier, null);
                                        deDupList.add(c);
                                    }
                                }
                                else
                                {
                                    deDupList.add(c);
                                }
                            }

                            int len = deDupList.size();
                            if (len > 0) {
                                // etag advances only when the response had items.
                                etag = fetchedDetail.etag;
                            }

                            //check whether new messages has arrived in the server
                            if (conversations != null) {
                                for (int i = 0; i < len; i++) {
                                    MessageConversation c = deDupList.get(i);
                                    if(c.posted_message)
                                    {
                                        boolean checkAppNumber = (c.type != 2);
                                        // Own posted messages other than type 2 whose deviceId
                                        // equals this device's are matched against the list
                                        // instead of being added.
                                        if(checkAppNumber && (deviceId == null || deviceId.equals(c.deviceId)))
                                        {
                                            //check whether user has posted a message in conversation list
                                            boolean messageFound = false;
                                            // A copy is scanned so the match can change rows
                                            // without touching the list's structure.
                                            ArrayList<MessageConversation> tmpRefConv = new ArrayList<>(conversations);
                                            for(MessageConversation rc : tmpRefConv)
                                            {
                                                // A row matches when its mcId equals the server
                                                // identifier, or both mcIds are equal, or both
                                                // identifiers are equal.
                                                if ((rc.mcId != null && c.identifier != null && rc.mcId.equals(c.identifier)) ||
                                                        (rc.mcId.equals(c.mcId)) ||
                                                        (rc.identifier !=  null && c.identifier != null && rc.identifier.equals(c.identifier)))
                                                {
                                                    //update ref
                                                    Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST: msg found in cache, update cache: msg = " + rc.message);
                                                    // The row takes the server's first attachment, sent
                                                    // status, date, mcId and identifier.
                                                    if(c.attachments != null && c.attachments.size() > 0)
                                                    {
                                                        rc.attachments = new ArrayList<>();
                                                        rc.attachments.add(c.attachments.get(0));
                                                    }
                                                    rc.messageSentStatus = 1;
                                                    rc.received_date = c.received_date;
                                                    rc.mcId = c.mcId;
                                                    rc.identifier = c.identifier;

                                                    //Update the message cache
                                                    StringBuilder attachmentBuilder = new StringBuilder();
                                                    int alen = 0;
                                                    if(c.attachments != null)
                                                    {
                                                        alen = c.attachments.size();
                                                        for(int ai = 0; ai < alen; ai++)
                                                        {
                                                            attachmentBuilder.append(c.attachments.get(ai));
                                                            if(ai != (alen - 1))
                                                                attachmentBuilder.append(" ");
                                                        }
                                                    }
                                                    // Keyed by the identifier.
                                                    // addUpdateDelConversationInDB looks the stored row
                                                    // up by that key as its mcId and renames it to the
                                                    // server mcId, with the attachments joined by
                                                    // spaces: u1 and u2 give "u1 u2".
                                                    MessageInfo msgi = new MessageInfo(c.received_date, 1, c.mcId, attachmentBuilder.toString());
                                                    messageCache.put(c.identifier, msgi);

                                                    messageFound = true;
                                                    break;
                                                }
                                            }

                                            // Unmatched own messages are added as sent rows.
                                            if(!messageFound)
                                            {
                                                //update ref
                                                Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST: add new msg to cache : msg = " + c.message);
                                                if (c.posted_message) {
                                                    c.messageSentStatus = 1;
                                                }
                                                displayedConversations.add(c);
                                                conversations.add(c);
                                            }

                                            scroll = adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                        }
                                        else
                                        {
                                            //update ref
                                            Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST: add in db array : ACTION_MESSAGE or new device");
                                            // Messages from other devices and action messages are
                                            // added as sent.
                                            c.messageSentStatus = 1;
                                            conversations.add(c);
                                            displayedConversations.add(c);
                                            scroll = adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                        }
                                    }
                                    else
                                    {
                                        //update ref
                                        conversations.add(c);
                                        // Other members' messages are added as they are.
                                        displayedConversations.add(c);
                                        scroll = adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                    }
                                }

                                // Sorted after all additions; getPagedConversations takes the
                                // newest rows from the end.
                                Collections.sort(conversations);
                            }
                        }

                        //Get paged list to display
                        ArrayList<MessageConversation> inConvList = getPagedConversations();

                        // A null paged list also forces a new adapter, built with an empty list.
                        if (adapter == null || inConvList == null) {
                            adapter = new ConversationAdapter(activity.get(), (inConvList != null ? inConvList : new ArrayList<MessageConversation>()), true);
                            if (recyclerView != null) {
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            adapter.setConversations((inConvList != null ? inConvList : new ArrayList<MessageConversation>()));
                            adapter.notifyDataSetChanged();
                        }

                        if (scroll) {
                            //scroll to the last item
                            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }

                    //Load undelivered pending messages
                    queryUndeliveredConversationsFromDb();
                    break;

            }
        }
    }

    /**
     * Runs the conversation's network calls. A null activity means the fragment is detached, so
     * every request is skipped and every callback stops early.
     *
     * Holds its own activity reference, set through setActivity. While it is null, every method
     * returns before sending, and callbacks only stop loading and unregister the call.
     */
    private class ChatActions {

        private Activity activity;

        /**
         * Clears isRefreshActive on every call. With no activity it returns false quietly;
         * offline, it stops loading and shows a message.
         */
        private boolean checkNetworkAvailable() {

            isRefreshActive = false;

            if (activity == null)
                return false;

            //Check network connection
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(CLASS_NAME, "isNetworkAvailable(): No N/w Available");
                stopLoading();
                ToastUtils.showMessage(MessageConversationFragment.this.getResources().getString(R.string.network_not_available_msg),
                        activity,
                        false);
                return false;
            }

            return true;
        }

        private void onSendFailure(String identifier, Call<SendMessageInConversationResponse> call) {

            if (activity == null)
                return;

            Logger.logMessage(CLASS_NAME, "sendMessageFailure(): ERROR Case");
            // The failure toast depends on call.isCanceled(), but the cache entry is written either way.
            if(!call.isCanceled()) {
                ToastUtils.showMessage(MessageConversationFragment.this.getResources().getString(R.string.network_error_msg_send_failed),
                        activity,
                        false);
            }

            //Update the message cache
            MessageInfo msg = new MessageInfo(Long.parseLong(identifier), 2, null, null);
            // The failed flag becomes the row's sent status in onPause, the same status value
            // loader 6 selects for retries; an identifier "12345" gives date 12345.
            messageCache.put(identifier, msg);
        }

        private void onSendResponse(Call<SendMessageInConversationResponse> call, Response<SendMessageInConversationResponse> response,
                                    String identifier) {

            // RequestManager is told about every completion, before any other check.
            RequestManager.getInstance().onMessageSendCompleted();

            // Without an activity the call is only deregistered.
            if(activity == null)
            {
                if(getActivity() != null) {
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                }
                return;
            }

            if(getActivity() != null) {
                ((BaseActivity) getActivity()).removeNetworkCall(call);
            }

            if (response != null && response.isSuccessful()) {
                SendMessageInConversationResponse smResponse = response.body();
                if (smResponse != null) {
                    if (smResponse.status == 200) {

                        Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Success Case: 200");
                        if(adapter != null)
                        {
                            //search conversation list to search newly sent msg
                            int foundIndex = -1;
                            // The row is searched newest first, by an mcId equal to the response
                            // identifier.
                            for(int i = conversations.size() - 1; i >= 0; i--) {
                                String cid = conversations.get(i).mcId;
                                if (cid != null && cid.equals("" + smResponse.identifier)) {
                                    foundIndex = i;
                                    break;
                                }
                            }

                            if(foundIndex != -1)
                            {
                                //update ref
                                Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): msg found in cache, update cache");
                                if(smResponse.attachments != null && smResponse.attachments.size() > 0)
                                {
                                    conversations.get(foundIndex).attachments = new ArrayList<>();
                                    conversations.get(foundIndex).attachments.add(smResponse.attachments.get(0));
                                }
                                conversations.get(foundIndex).messageSentStatus = 1;
                                conversations.get(foundIndex).received_date = smResponse.received_date;

                                MessageInfo msgi;
                                // With msgIds the row gets the server mcId and the cache entry
                                // renames the stored row; without them the entry records flag 2.
                                if(smResponse.msgIds != null && !smResponse.msgIds.isEmpty()) {
                                    conversations.get(foundIndex).mcId = smResponse.msgIds.get(0).mcId;

                                    StringBuilder attachmentBuilder = new StringBuilder();
                                    int alen = 0;
                                    if(smResponse.attachments != null)
                                    {
                                        alen = smResponse.attachments.size();
                                        for(int ai = 0; ai < alen; ai++)
                                        {
                                            attachmentBuilder.append(smResponse.attachments.get(ai));
                                            if(ai != (alen - 1))
                                                attachmentBuilder.append(" ");
                                        }
                                    }

                                    msgi = new MessageInfo(smResponse.received_date,
                                            1,
                                            smResponse.msgIds.get(0).mcId, attachmentBuilder.toString());
                                } else {
                                    msgi = new MessageInfo(smResponse.received_date, 2, null, null);
                                }

                                //Update the message cache
                                messageCache.put("" + smResponse.identifier, msgi);
                            }

                            if (activity == null) {
                                //screen is paused, skip the UI update
                                Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Success Case: screen paused 2");
                                return;
                            }

                            //update ui
                            ArrayList<MessageConversation> inConvList = getPagedConversations();
                            // The visible page is rebuilt, and setConversations also ends
                            // selection mode.
                            if (inConvList != null) {
                                adapter.setConversations(inConvList);
                                adapter.notifyDataSetChanged();
                            }

                            //Log a message-sent event
                            AnalyticsEvents.logMemberMsgSent(getActivity(), teamId);
                        }
                    }
                    else {
                        Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Success Case: error case");

                        if (activity == null || getActivity() == null)
                            return;

                        //Show error
                        if (smResponse.error != null) {
                            Logger.logMessage(CLASS_NAME, "code = " + smResponse.error.code);
                            Logger.logMessage(CLASS_NAME, "msg = " + smResponse.error.msg);

                            UiUtils.hideKeyboard(MainApplication.appContext, messageInput);
                            ToastUtils.showMessage(smResponse.error.msg,
                                    activity,
                                    false);

                            //Update the message cache
                            MessageInfo msg = new MessageInfo(Long.parseLong(identifier), 2, null, null);
                            // A non-200 status with an error is recorded as failed; one without an
                            // error records nothing.
                            messageCache.put(identifier, msg);
                        }
                    }
                }
            } else {

                if(activity == null)
                    return;

                if (response != null) {
                    Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Un-success Case: " + response.message());
                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                    if (commonResponse != null && commonResponse.error != null) {
                        Logger.logMessage(CLASS_NAME, "code = " + commonResponse.error.code);
                        Logger.logMessage(CLASS_NAME, "msg = " + commonResponse.error.msg);

                        ToastUtils.showMessage(commonResponse.error.msg,
                                activity,
                                false);
                    } else {
                        ToastUtils.showMessageRes(R.string.network_error_msg_send_failed,
                                activity,
                                false);
                    }
                } else {
                    Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Un-success Case");
                    ToastUtils.showMessageRes(R.string.network_error_msg_send_failed,
                            activity,
                            false);
                }

                //Update the message cache
                MessageInfo msg = new MessageInfo(Long.parseLong(identifier), 2, null, null);
                // HTTP errors and missing responses are recorded as failed for the identifier.
                messageCache.put(identifier, msg);
            }
        }

        /**
         * Fetches the whole conversation. On status 200 it deletes the stored rows and hands the
         * list to the handler as message 1. It is skipped while another list request is active,
         * without an activity, or offline.
         */
        void loadFullChatList(){

            Logger.logLine("MessageConversationFragment","loadFullChatList()");

            if(isRefreshActive){
                Logger.logLine("MessageConversationFragment","loadFullChatList() : mIsRefreshActive true : return ");
                return;
            }

            if (activity == null) {
                // We are no longer attached to the main activity.
                // No point invoking the API and when the response
                // arrives we won't be able to do anything in response.
                return;
            }

            if (!checkNetworkAvailable()) return;

            // Marked active before the request so that timer ticks skip while it runs.
            isRefreshActive = true;
            startLoading();

            // The call is registered with the activity's networkCalls, and every callback path
            // removes it again.
            Call<TeamMsgDetailListResponse> call = RequestManager.getInstance().getTeamMsgDetailListService(activity).loadMessageDetails(messageId);
            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new retrofit2.Callback<TeamMsgDetailListResponse>() {
                @Override
                public void onFailure(Call<TeamMsgDetailListResponse> call, Throwable t) {
                    Logger.logMessage("MessageConversationFragment","loadFullChatList(): onFailure()");
                    // Cleared before any other check so the next poll is not blocked.
                    isRefreshActive = false;

                    if (activity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        // getActivity() can be null even when activity is not, so deregistering
                        // is guarded on this path.
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);

                    stopLoading();
                    if(!call.isCanceled()){
                        ToastUtils.showToast(getResources().getString(R.string.network_error), activity, false);
                    }

                    // Every failed full reload ends with startTimer(). A successful one does not
                    // call it here.
                    startTimer();
                }

                @Override
                public void onResponse(Call<TeamMsgDetailListResponse> call, Response<TeamMsgDetailListResponse> response) {
                    isRefreshActive = false;
                    if (activity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("MessageConversationFragment","loadFullChatList(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        TeamMsgDetailListResponse serverResponse = response.body();
                        if (serverResponse != null) {
                            if (serverResponse.status == 200) {
                                Logger.logMessage("MessageConversationFragment", "loadFullChatList(): Success Case: Full chat list loaded");

                                // Stored rows are deleted first. The handler rebuilds
                                // displayedConversations, which onPause writes back.
                                clearAllMessages();
                                finishOnEmpty = true;
                                subject = serverResponse.details.subject;
                                etag  = serverResponse.details.etag;
                                mtag = serverResponse.details.mtag;
                                messageId = serverResponse.details.messageId;
                                teamId = serverResponse.details.teamId;
                                // The header values and the block flag come from this response.
                                blocked = serverResponse.details.blocked;
                                // Message 1 hands the conversations to handler. stopLoading() is
                                // not called on this branch, unlike every error branch.
                                handler.sendMessage(handler.obtainMessage(1, serverResponse.details.conversations));
                            } else {

                                Logger.logMessage("MessageConversationFragment","loadFullChatList(): Success Case: error case");
                                if (serverResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + serverResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + serverResponse.error.msg);

                                    ToastUtils.showToast(serverResponse.error.msg, activity, false);
                                }

                                // Every non-success path stops loading and restarts polling.
                                stopLoading();
                                startTimer();
                            }
                        }else{
                            stopLoading();
                            startTimer();
                        }

                    } else {

                        stopLoading();
                        startTimer();

                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "loadFullChatList(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("MessageConversationFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = " + errorResponse.error.msg);

                                ToastUtils.showToast(errorResponse.error.msg, activity, false);
                            } else {
                                ToastUtils.showToastResource(R.string.network_error, activity, false);
                            }
                        } else {
                            Logger.logMessage("MessageConversationFragment","loadFullChatList(): Un-success Case");
                            ToastUtils.showToastResource(R.string.network_error, activity, false);
                        }
                    }
                }
            });

        }


        /**
         * Sends a block request (isChecked true) or an unblock request for one conversation id;
         * teamName is only used in the result toast.
         */
        void blockMemberMessaging(final boolean isChecked, String messageId, String teamName){

            Logger.logLine("MessageConversationFragment","blockMemberMessaging()");

            if (activity == null) {
                // We are no longer attached to the main activity.
                // No point invoking the API and when the response
                // arrives we won't be able to do anything in response.
                return;
            }

            if (!checkNetworkAvailable()) return;

            startLoading();

            MessagingBlockRequest req = new MessagingBlockRequest();
            req.messageIds = new ArrayList<>();
            req.messageIds.add(messageId);

            Call<CommonResponse> call;

            RequestManager.MessageBlockService blockService = RequestManager.getInstance().getMemberMessagingBlockService(activity);
            if(isChecked) call = blockService.blockMember(req);
            else call = blockService.unblockMember(req);

            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new retrofit2.Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // The service is reset after every outcome.
                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    // This is cleanup for a detached fragment that is still added. The next check
                    // then returns, because activity is still null.
                    if(isAdded() && activity == null){
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                    }
                    if (activity == null) {
                        // We are no longer attached to the main activity.
                        return;
                    }

                    if(getActivity() != null){
                        ((BaseActivity)getActivity()).removeNetworkCall(call);
                    }

                    stopLoading();
                    Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): ERROR Case");
                    if(!call.isCanceled()){
                        Bundle bundle = new Bundle(2);
                        bundle.putString("MessageConversationFragment#DIALOG_TITLE",getResources().getString(R.string.app_name));
                        bundle.putString("MessageConversationFragment#DIALOG_MESSAGE",getResources().getString(isChecked?R.string.network_error_messaging_block_failed:R.string.network_error_messaging_unblock_failed));
                        // A failure is shown as notice dialog 1, with the block or unblock text.
                        showDialog(1,bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    if(isAdded() && activity == null){
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                    }
                    if (activity == null) {
                        // We are no longer attached to the main activity.
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse serverResponse = response.body();
                        if (serverResponse != null) {
                            if (serverResponse.status == 200) {

                                Logger.logMessage("MessageConversationFragment", isChecked?"Member messaging blocked":"Member messaging unblocked");
                                String msg = String.format(getResources().getString(isChecked?R.string.member_messaging_blocked_for_x:R.string.member_messaging_unblocked_for_x),teamName);
                                ToastUtils.showToast(msg, activity, false);

                                stopLoading();
                                // After a successful change the list is refreshed with
                                // loadPartialChatList(), not a full reload.
                                loadPartialChatList();

                            } else {

                                Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): Success Case: error case");
                                if (serverResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + serverResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + serverResponse.error.msg);
                                    ToastUtils.showToast(serverResponse.error.msg, activity, false);
                                }

                                stopLoading();
                            }
                        }else{
                            stopLoading();
                        }

                    } else {

                        stopLoading();
                        int id = R.string.network_error_messaging_block_failed;
                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "blockMemberMessaging(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("MessageConversationFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = " + errorResponse.error.msg);

                                ToastUtils.showToast(errorResponse.error.msg, activity, false);
                            } else {
                                ToastUtils.showToastResource(isChecked?id:R.string.network_error_messaging_unblock_failed, activity, false);
                            }
                        } else {
                            Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): Un-success Case");
                            ToastUtils.showToastResource(isChecked?id:R.string.network_error_messaging_unblock_failed, activity, false);
                        }
                    }
                }
            });

        }

        /**
         * The messageId parameter shadows the field: it is one mcId, or the comma list built by
         * dialog 62. isDeleteAll picks how the list is updated after success.
         */
        void deleteMessage(String messageId, final boolean isDeleteAll){

            Logger.logLine("MessageConversationFragment","deleteMessage()");

            if (activity == null) {
                // We are no longer attached to the main activity.
                // No point invoking the API and when the response
                // arrives we won't be able to do anything in response.
                return;
            }

            if (!checkNetworkAvailable()) return;

            // Loading stops in every failure path. On success, neither stopLoading() nor
            // startTimer() is called here.
            startLoading();

            Call<CommonResponse> call = RequestManager.getInstance().getMarkMessageAsDeleteService(activity).deleteMessage(messageId);
            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new retrofit2.Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);

                    stopLoading();
                    Logger.logMessage("MessageConversationFragment","deleteMessage(): ERROR Case");
                    if(!call.isCanceled()){
                        ToastUtils.showToast(getResources().getString(R.string.network_error_msg_conversation_delete_failed), activity, false);
                    }
                    // Like the full reload, every failed delete ends by calling startTimer().
                    startTimer();
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (activity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("MessageConversationFragment","deleteMessage(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse serverResponse = response.body();
                        if (serverResponse != null) {
                            if (serverResponse.status == 200) {
                                Logger.logMessage("MessageConversationFragment", "Message deleted, reload Message list");
                                // On success the service is reset and the list updated; both
                                // remove methods restart polling themselves.
                                RequestManager.getInstance().resetMarkMessageAsDeleteService();
                                if(isDeleteAll)removeMessagesFromList();
                                else{
                                    ToastUtils.showToastResource(R.string.message_delete, activity, false);
                                    // Here messageId is the single mcId, so removeMessageFromList
                                    // drops that one row.
                                    removeMessageFromList(messageId);
                                }
                            } else {
                                Logger.logMessage("MessageConversationFragment","deleteMessage(): Success Case: error case");
                                if (serverResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + serverResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + serverResponse.error.msg);
                                    ToastUtils.showToast(serverResponse.error.msg, activity, false);
                                }

                                stopLoading();
                                startTimer();
                            }
                        }else{
                            stopLoading();
                            startTimer();
                        }

                    } else {

                        stopLoading();
                        startTimer();
                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "deleteMessage(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("MessageConversationFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = " + errorResponse.error.msg);
                                ToastUtils.showToast(errorResponse.error.msg, activity, false);
                            } else {
                                ToastUtils.showToastResource(R.string.network_error_msg_conversation_delete_failed, activity, false);
                            }
                        } else {
                            Logger.logMessage("MessageConversationFragment","deleteMessage(): Un-success Case");
                            ToastUtils.showToastResource(R.string.network_error_msg_conversation_delete_failed, activity, false);
                        }
                    }
                }
            });

        }

        /**
         * Set by onCreate, onActivityCreated, onActivityResult and onResume, and cleared by
         * onPause. Every request method and callback checks it.
         */
        public void setActivity(android.app.Activity activity){
            this.activity = activity;
        }

        /**
         * Loads the changed part of the conversation's chat list from the server.
         */
        void loadPartialChatList(){

            Logger.logLine("MessageConversationFragment", "loadPartialChatList()");

            if(isRefreshActive){
                Logger.logLine("MessageConversationFragment", "loadPartialChatList() : mIsRefreshActive true : return ");
                return;
            }

            if(activity == null){
                return;
            }

            // Offline, the timer is cancelled directly; onNetworkConnectionUp starts it again.
            if(!checkNetworkAvailable()){
                refreshTimer.cancel();
                return;
            }

            isRefreshActive = true;

            // The request sends the current etag and conversation id. removeNullValues drops null
            // entries, such as a missing messageId.
            HashMap<String, String> postParams = new HashMap<String, String>();
            String etag_str = etag + "";
            postParams.put("etag", etag_str);
            postParams.put("messageId", messageId);

            retrofit2.Call<TeamMsgDetailListResponse> call = RequestManager.getInstance().getMessageConversationListService(activity).getMessageDetails(UiUtils.removeNullValues(postParams));

            ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<TeamMsgDetailListResponse>() {

                // Error 1009 replaces the input controls with the server's message
                private void showError(int code, String message)
                {
                    if(code == 1009){
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(message);


                        sendButton.setVisibility(View.INVISIBLE);
                        attachmentImage.setVisibility(View.INVISIBLE);
                        messageInput.setVisibility(View.INVISIBLE);

                        // The hidden media item takes effect on the next menu rebuild, which
                        // refreshOptionsMenu triggers after the response.
                        hideMedia = true;
                    }
                }

                @Override
                public void onResponse(final retrofit2.Call<TeamMsgDetailListResponse> call, final retrofit2.Response<TeamMsgDetailListResponse> response) {

                    isRefreshActive = false;

                    // The first check cleans up for a detached screen; the second then returns.
                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Success Case");

                    if (response != null && response.isSuccessful()){
                        TeamMsgDetailListResponse teamMsgListResponse = response.body();

                        if (teamMsgListResponse != null) {
                            if (teamMsgListResponse.status == 200) {

                                Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Success Case: Partial chat list loaded");

                                finishOnEmpty = true;

                                // mtag and blocked update even when the etag is unchanged, so
                                // ticks and the block label stay current.
                                mtag = teamMsgListResponse.details.mtag;
                                blocked = teamMsgListResponse.details.blocked;

                                // With lastRemovalTime 0 and a response etag of 57, the details go
                                // to the handler and 57 is stored. A later response with 57 is
                                // dropped and only stops loading.
                                if(lastRemovalTime != teamMsgListResponse.details.etag) {
                                    handler.sendMessage(handler.obtainMessage(2, teamMsgListResponse.details));
                                    lastRemovalTime = teamMsgListResponse.details.etag;
                                }
                                else
                                {
                                    Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Success Case: same eTag , discard");
                                    stopLoading();
                                }

                                // A successful load undoes the 1009 error state and redraws the
                                // rows, so the tick colors follow the new mtag.
                                titleText.setVisibility(View.INVISIBLE);
                                sendButton.setVisibility(View.VISIBLE);
                                attachmentImage.setVisibility(View.VISIBLE);
                                messageInput.setVisibility(View.VISIBLE);

                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                hideMedia = false;


                            } else {
                                Logger.logMessage("MessageConversationFragment", "loadPartialChatList() : Success Case: error case");

                                if (teamMsgListResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + teamMsgListResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + teamMsgListResponse.error.msg);
                                    showError(teamMsgListResponse.error.code, teamMsgListResponse.error.msg);

                                }
                                stopLoading();
                            }

                            // Rebuilds the menu so the Unblock label and the media item follow
                            // blocked and hideMedia.
                            refreshOptionsMenu();
                        }
                        else{
                            stopLoading();
                        }
                    }
                    else{
                        stopLoading();
                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Un-success Case: " + response.message());

                            CommonResponse loginResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if(loginResponseObj != null && loginResponseObj.error != null){
                                Logger.logMessage("MessageConversationFragment", "code = "+ loginResponseObj.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = "+ loginResponseObj.error.msg);
                                showError(loginResponseObj.error.code, loginResponseObj.error.msg);
                            }
                        }
                        else{
                            Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Un-success Case");
                        }

                    }
                }

                @Override
                public void onFailure(final retrofit2.Call<TeamMsgDetailListResponse> call, final Throwable t) {

                    Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): onFailure()");

                    isRefreshActive = false;

                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    // A failure leaves the timer running, so the next tick retries.
                    stopLoading();

                }
            });
        }

        /**
         * Reports one message as abuse. Every callback path with an activity ends with
         * onAbuseReportDone, which restarts the polling that dialog 72 stopped.
         */
        void markMessageAsAbuse(final String messageId){
            Logger.logLine("MessageConversationFragment", "markMessageAsAbuse()");

            if(activity == null){
                return;
            }

            if(!checkNetworkAvailable()){
                return;
            }

            startLoading();

            retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getMarkMessageAsAbuseService(activity).reportAbuse(messageId);

            ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<CommonResponse>() {

                @Override
                public void onResponse(final retrofit2.Call<CommonResponse> call, final retrofit2.Response<CommonResponse> response) {

                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse markAbuseResponse = response.body();

                        if (markAbuseResponse != null) {
                            if (markAbuseResponse.status == 200) {

                                // A successful report resets the service and shows the
                                // confirmation toast.
                                RequestManager.getInstance().resetMarkMessageAsAbuseService();
                                ToastUtils.showToast(R.string.msg_marked_abused, activity, false);
                                stopLoading();
                                onAbuseReportDone();
                            }
                            else {
                                Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Success Case: error case");

                                if (markAbuseResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + markAbuseResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + markAbuseResponse.error.msg);
                                    ToastUtils.showToastText(markAbuseResponse.error.msg, activity, false) ;
                                }

                                stopLoading();
                                onAbuseReportDone();
                            }
                        }
                        else{
                            stopLoading();
                            onAbuseReportDone();
                        }
                    } else {
                        stopLoading();
                        onAbuseReportDone();

                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Un-success Case: " + response.message());

                            CommonResponse markAbuseResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if(markAbuseResponse != null && markAbuseResponse.error != null){
                                Logger.logMessage("MessageConversationFragment", "code = "+ markAbuseResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = "+ markAbuseResponse.error.msg);
                                ToastUtils.showToastText(markAbuseResponse.error.msg, activity, false) ;
                            }
                            else{
                                ToastUtils.showToast(R.string.network_error_msg_report_abuse_failed, activity, false) ;
                            }
                        }
                        else{
                            Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Un-success Case");
                            ToastUtils.showToast(R.string.network_error_msg_report_abuse_failed, activity, false) ;
                        }

                    }
                }

                @Override
                public void onFailure(final retrofit2.Call<CommonResponse> call, final Throwable t) {

                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    stopLoading();
                    Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): ERROR Case");

                    if(!call.isCanceled()){
                        ToastUtils.showToastText(getResources().getString(R.string.network_error_msg_report_abuse_failed), activity, false) ;
                    }
                    onAbuseReportDone();
                }
            });
        }


        /**
         * Sends message to the conversation partner
         * @param identifier Message identifier
         * @param file Message attachment image file path else null
         */
        void sendMessage(final String identifier, String file, final boolean isResend){

            Logger.logMessage("MessageConversationFragment", "sendMessage()");

            // Without an activity nothing is sent and no failure is recorded.
            if(activity == null){
                return;
            }

            // Offline, it only shows a toast; the row keeps whatever status it had.
            if(!NetworkUtils.isNetworkAvailable(activity)){
                ToastUtils.showToast(R.string.network_error_msg_send_failed, activity, false);
                return;
            }

            File attachedImageFile = null;
            // An attachment path is copied into the temp file, and the media scanner is told about
            // the copy.
            if (file != null) {
                attachedImageFile = getAttachedImageFile();

                if (attachedImageFile == null) {
                    ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
                    return;
                }

                FileSystemHelper.copyFile(file, attachedImageFile.getPath());
                MediaUtils.scanFile(attachedImageFile, activity);
            }

            // The text comes from accountName, so callers set it first; null values are removed
            // before sending.
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("message", accountName);
            postParams.put("subject", subject);
            postParams.put("messageId",messageId);
            postParams.put("identifier",identifier);

            RequestManager.MessagePostApi postApi = RequestManager.getInstance().sendMessage(activity);

            if (attachedImageFile != null) {

                // The file goes as the multipart part attachment1. If no part can be built,
                // nothing is sent and no callback runs.
                MultipartBody.Part filePart = FileSystemHelper.buildMultipartPart("attachment1", attachedImageFile);
                if(filePart != null) {

                retrofit2.Call<SendMessageInConversationResponse> call = postApi.postWithAttachment(UiUtils.removeNullValues(postParams), filePart, null);

                ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
                call.enqueue(new retrofit2.Callback<SendMessageInConversationResponse>() {

                    @Override
                    public void onResponse(final retrofit2.Call<SendMessageInConversationResponse> call, final retrofit2.Response<SendMessageInConversationResponse> response) {
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onResponse()");

                        onSendResponse(call, response, identifier);
                    }

                    @Override
                    public void onFailure(final retrofit2.Call<SendMessageInConversationResponse> call, final Throwable t) {
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onFailure()");

                        // Failure callbacks deregister the call here, since onSendFailure does
                        // not.
                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }

                        onSendFailure(identifier, call);
                    }
                });
                }
            }
            else {
                // Text-only messages use postMessage; both paths hand their outcome to the same
                // onSendResponse and onSendFailure.
                retrofit2.Call<SendMessageInConversationResponse> call = postApi.postMessage(UiUtils.removeNullValues(postParams));

                ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
                call.enqueue(new retrofit2.Callback<SendMessageInConversationResponse>() {

                    @Override
                    public void onResponse(final retrofit2.Call<SendMessageInConversationResponse> call, final retrofit2.Response<SendMessageInConversationResponse> response) {
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onResponse()");

                        onSendResponse(call, response, identifier);
                    }

                    @Override
                    public void onFailure(final retrofit2.Call<SendMessageInConversationResponse> call, final Throwable t) {
                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onFailure()");

                        onSendFailure(identifier, call);
                    }
                });
            }


        }
    }

}
