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

public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private boolean selectionMode;
  private HashMap<String, MessageInfo> messageCache;
  private ArrayList<String> attachmentPaths;
  private EmojiconEditText messageInput;
  private ImageView attachmentImage;

  private AvatarHelper appHelper;
  private ImageLoader imageLoader;
  private DisplayImageOptions defaultDisplayOptions;
  private DisplayImageOptions avatarDisplayOptions;
  private DisplayImageOptions avatarOptions;
  ArrayList<String> downloadingFiles;
  private TextView deleteCountText;
  private RelativeLayout bottomContainer;
  private LinearLayout deleteButtonsContainer;
  private AlertDialog dialog;
  private TextView emptyView;
  TextView titleText;
  private ArrayList<MessageConversation> conversations;
  private ConversationAdapter adapter;
  private CustomRecyclerView recyclerView;
  private ChatActions blockTask; // task for blocking individual member
  private LinearLayoutManager layoutManager;
  private String messageText;
  private PendingMessage pendingMessage;
  private ConversationHandler handler;
  private Bundle arguments;
  private boolean isLoading = false;
  private String groupId;
  private String conversationKey;
  private String subject;
  private String senderName;
  private Timer refreshTimer;
  private boolean isRefreshing;
  private boolean isRefreshActive;
  private ViewGroup rootView;

  private Intent pendingIntent;
  private String mediaTitle;
  private ImageView attachmentThumb;
  boolean firstLoad;
  private boolean fromActivity;
  private boolean isDeleting;
  private boolean finishOnEmpty;
  private boolean blocked;
  private String teamId;
  private boolean canCopy;
  private boolean senderNoImage;

  /**
   * Counts pages of ten messages, starting with one page shown.
   */
  private int loadedPageCount = 1;
  private ArrayList<MessageConversation> displayedConversations;
  private String deviceId;
  private boolean hideMedia = false;
  private long lastRemovalTime = 0;
  private long startTime;
  private long endTime;
  private String etag;
  private int conversationType = 1;

  private void showBlockConfirmDialog(final String memberId, final String memberName) {
    ((BaseActivity) getActivity()).showAlertDialog(((BaseActivity) getActivity())
        .createAlertDialogBuilder()
        .setTitle(R.string.block_messaging)
        .setMessage(R.string.block_member_messaging_text)
        .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the block request starts.
            dialog.dismiss();
            getBlockTask().blockMemberMessaging2(true, memberId, memberName);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }));
  }

  private AvatarHelper getPreferences() {
    if (appHelper == null) {
      appHelper = AvatarHelper.getInstance();
    }
    return appHelper;
  }

  private File getExistingStorageFile(String subFolder) {
    File f = null;

    String state = Environment.getExternalStorageState();

    // Returns null unless external storage is mounted, the path is non-null and it already exists.
    // Nothing is created here.
    if (state.equals(Environment.MEDIA_MOUNTED) && subFolder != null) {
      f = new File(subFolder);
      if (!f.exists()) {
        f = null;
      }
    }

    return f;
  }

  public static class MessageInfo {
    /**
     * readStatus is stored in flags and addresses in attachments.
     */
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

  final ImageLoader getImageLoader() {
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance();
    }
    return imageLoader;
  }

  final DisplayImageOptions getDisplayOptions(boolean individual, boolean isGroup) {
    // individual takes precedence over isGroup. Each option set is built once and cached in its
    // own field.
    if (individual) {
      if (avatarDisplayOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.C(R.drawable.ic_action_person);
        builder.B(R.drawable.ic_action_person);
        builder.A(R.drawable.ic_action_person);
        builder.v(true);
        builder.w(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.y(new com.nostra13.universalimageloader.core.j.b(Color.LTGRAY, 1.0F));

        avatarDisplayOptions = builder.build();
      }
      return avatarDisplayOptions;
    } else if (isGroup) {
      if (avatarOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.C(R.color.gray_medium);
        builder.B(R.color.gray_medium);
        builder.A(R.color.gray_medium);
        builder.v(true);
        builder.w(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        avatarOptions = builder.build();
      }
      return avatarOptions;
    } else {
      if (defaultDisplayOptions == null) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.C(R.color.gray_medium);
        builder.B(R.color.gray_medium);
        builder.A(R.color.gray_medium);
        builder.v(true);
        builder.w(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        defaultDisplayOptions = builder.build();
      }
      return defaultDisplayOptions;
    }
  }

  // Returns the newest pages of the conversation, ten messages per loaded page.
  private ArrayList<MessageConversation> getPagedConversations() {
    if (conversations != null) {
      // When every loaded page already covers the whole list, the backing list itself is returned
      // rather than a copy, and emptyView is hidden. When older messages remain beyond the loaded
      // pages, emptyView is shown.
      if (loadedPageCount * 10 >= conversations.size()) {
        emptyView.setVisibility(View.GONE);
        return conversations;
      }
      ArrayList<MessageConversation> list = new ArrayList<>();
      // Copies the last loadedPageCount * 10 entries, which are the newest ones. For example, with
      // 25 messages and one page, indices 15 to 24 are returned. With three pages, 30 >= 25, so
      // the whole list is returned instead.
      for (int i = conversations.size() - loadedPageCount * 10; i < conversations.size(); i++) {
        list.add(conversations.get(i));
      }
      emptyView.setVisibility(View.VISIBLE);
      return list;
    }
    // With no conversations loaded yet, this returns null, so callers must check for null before
    // handing the result to the adapter.
    emptyView.setVisibility(View.GONE);
    return null;
  }

  private ChatActions getBlockTask() {
    if (blockTask == null) {
      blockTask = new ChatActions();
    }
    return blockTask;
  }

  private File getAttachedImageFile() {
    File file =
        FileSystemHelper.createExternalFile(getActivity(), "AttachedImage", "jpg");
    // If no file could be created, a dialog is shown and null is still returned, so callers must
    // handle null.
    if (file == null) {
      Bundle bundle = new Bundle(2);
      bundle.putString("MessageConversationFragment#DIALOG_TITLE",
          getResources().getString(R.string.app_name));
      bundle.putString("MessageConversationFragment#DIALOG_MESSAGE", getResources()
          .getString(R.string.dialog_message_no_sd_card));
      showDialog3(12, bundle);
    }
    return file;
  }

  private void openCreateChatGroup() {
    ((MainApplication) getActivity().getApplication()).setOtherPeople(null);
    Intent intent = new Intent(getActivity(), CreateChatGroupActivity.class);
    intent.putExtra("CreateChatGroupActivity#GROUP_ID", groupId);
    intent.putExtra("CreateChatGroupActivity#TEAM_ID", teamId);
    // The option is stored as a byte extra, so the receiving side must read it as a byte.
    intent.putExtra("CreateChatGroupActivity#OPTION_SELECTED", (byte) 2);
    startActivityForResult(intent, 2);
  }

  private void queryConversationsFromDb() {
    Logger.logLine("MessageConversationFragment", "queryConversationFromDb()");
    // Skips loading when the fragment is detached or its activity is finishing, since the loader
    // callbacks need both.
    if (isAdded()) {
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }
      if (getLoaderManager().d(3) == null) {
        getLoaderManager().e(3, null, this);
      } else {
        getLoaderManager().g(3, null, this);
      }
    }
  }

  private void queryUndeliveredConversationsFromDb() {
    Logger.logLine("MessageConversationFragment", "queryNotDeliveredConversationFromDb()");
    if (getLoaderManager().d(6) == null) {
      getLoaderManager().e(6, null, this);
    } else {
      getLoaderManager().g(6, null, this);
    }
  }

  private void removeMessagesFromList() {
    Logger.logLine("MessageConversationFragment", "removeMessageFromList()");
    // Iterates over a copy because matching messages are removed from conversations inside the
    // loop.
    ArrayList<MessageConversation> messages = new ArrayList<>(conversations);
    for (MessageConversation message : messages) {
      if (message != null) {
        if (adapter.selectedIds.contains(message.mcId)) {
          // Each removed id is also recorded in attachmentPaths.
          attachmentPaths.add(message.mcId);
          conversations.remove(message);
        }
      }
    }
    adapter.reload(true);
    ArrayList<MessageConversation> list = getPagedConversations();
    if (list != null) {
      adapter.setConversations(list);
      adapter.notifyDataSetChanged();
    }
    // The plural label is used only when more than one id is selected.
    ToastUtils.showToast(
        String.format(getActivity().getResources().getString(R.string.x_has_been_delete_successfully),
            adapter.selectedIds.size() > 1 ? getActivity().getResources().getString(
                R.string.messages) : getActivity().getResources().getString(R.string.label_message_first_caps)),
        getActivity(), false);
    startTimer2();
  }

  private void deleteMessagesFromDb(ArrayList<String> selectedIds) {
    // A null or empty selection deletes nothing.
    if (selectedIds != null && !selectedIds.isEmpty()) {
      // Each id is quoted and escaped as an SQL literal
      ArrayList<String> quotedIds = new ArrayList<>();
      for (String id : selectedIds) {
        quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
      }
      String idList = TextUtils.join(",", quotedIds);
      ArrayList<ContentProviderOperation> operations = new ArrayList<>();
      ContentProviderOperation deleteOperation = ContentProviderOperation
          .newDelete(DataContract.InboxMessages.CONTENT_URI)
          .withSelection("INBOX_MESSAGE_MESSAGE_ID IN (" + idList + ")", null).build();
      operations.add(deleteOperation);
      // The same ids are deleted from conversations too, but rows whose sender equals the literal
      // bound below are kept.
      deleteOperation = ContentProviderOperation
          .newDelete(DataContract.Conversations.CONTENT_URI)
          .withSelection("CONVERSATION_MESSAGE_ID IN (" + idList + ")"
                  + " AND CONVERSATION_SENDER<>?",
              new String[]{"dummyabcdxyz"}).build();
      operations.add(deleteOperation);

      // Without an attached activity, nothing is deleted.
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

  private void removeMessageFromList2(String mcid) {
    Logger.logLine("MessageConversationFragment", "removeSingleMessageFromList()");
    // The id is recorded even when the adapter is null or no message matches.
    attachmentPaths.add(mcid);
    int itemPosition = -1;
    if (adapter != null) {
      // Scans from the newest entry back and removes only the last match, by index.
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
    startTimer2();
  }

  private class PendingMessage {

    PendingMessage(String messageUUID, String contentType, long timeStart) {
    }
  }

}
