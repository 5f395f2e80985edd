package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.phone.GroupMessageStatusActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ShareUtil;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for one conversation. It shows the option and confirmation dialogs for a message and
 * refreshes the list on a timer while no dialog is open. It also serves as the loader callback for
 * the conversation cursor.
 */
public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * While this is true, closing a dialog does not restart the refresh timer, so the list stays
     * still during multi-select.
     */
    boolean selectionMode;

    /**
     * The value 4 changes the option menus: 71 gains "check status", and 82 loses the
     * block/unblock entry.
     */
    private int conversationType = 1;
    private AlertDialog dialog;
    private Timer refreshTimer;
    private ConversationAdapter adapter;

    private String senderName;

    private boolean blocked;
    private String messageId;
    private ImageView imageView;
    private boolean canCopy, statusFlag;

    /**
     * Runs on the Timer's own thread, so it only posts the reload to handler, and the list work
     * happens on that handler's thread.
     */
    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    getBlockTask().loadPartialChatList2();
                }
            });
        }
    }

    /**
     * Builds and shows the dialog for id, replacing any dialog already open. extras must hold both
     * the title and message keys, even for the menus 71 and 82 that do not display them.
     * Otherwise, or when the activity is gone or finishing, nothing is shown. Closing the dialog
     * restarts the refresh.
     */
    private void showDialog3(final int id, final Bundle extras) {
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
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                // Consumes only the first Search key press. Repeats and every other key fall
                // through to the dialog's default handling.
                if (arg1 == KeyEvent.KEYCODE_SEARCH && arg2.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        switch (id) {
            case 1:
            case 12:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
                break;
            case 71: {
                // Refresh stays stopped while the menu is open; the dismiss listener restarts it.
                cancelTimer();
                final Resources resources = getResources();
                String[] options = null;
                // The click handler matches the chosen label text, ignoring case, not its
                // position. So the four lists may differ in order and length, but no two labels
                // may be equal ignoring case.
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
                final String[] operations = options;
                builder.setItems(options, new DialogInterface.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.delete_multiple_message)))
                            adapter.startSelection(extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                        else if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.delete_conversation))) {
                            // The confirm dialog gets its own title, message and conversation id
                            // so it passes the guard at the top of showDialog3.
                            final Bundle bundle = new Bundle(2);
                            bundle.putString("MessageConversationFragment#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            // Fills the placeholder in want_to_remove_this_conversation with the
                            // message_small_caps text.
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
                            showDialog3(137,
                                    bundle);
                        } else if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.cancel)))
                            MessageConversationFragment.this.dialog.dismiss();
                        else if (operations[which].equalsIgnoreCase(resources
                                .getString(R.string.label_share))) {

                            // Shares the remote URL with preferences if present, otherwise the
                            // local path without preferences, otherwise the text alone.
                            if (!TextUtils.isEmpty(extras.getString("MessageConversationFragment#DIALOG_FILE_URL"))) {

                                // A missing file type is passed on as -1.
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
                            // Below API 11 only the older text clipboard exists. A null or empty
                            // message is copied as "".
                            if (Build.VERSION.SDK_INT < 11) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(TextUtils.isEmpty(message) ? "" : message);
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getString(R.string.copied_text), TextUtils.isEmpty(message) ? "" : message));
                            }
                            ToastUtils.show(R.string.msg_copied, getActivity(), false);
                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.label_check_status))) {
                            Intent intent = new Intent(getActivity(), GroupMessageStatusActivity.class);
                            intent.putExtra("GroupMessageStatusActivity#MC_ID", extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                            // Uses the messageId field, not an id from extras.
                            intent.putExtra("GroupMessageStatusActivity#MESSAGE_ID", messageId);
                            startActivity(intent);
                        }
                    }
                });
            }

            break;
            case 72:
                cancelTimer();
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                        // Reports abuse only after Yes, for the id carried in extras.
                        getBlockTask().markMessageAsAbuse2(extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
                break;
            case 137:
                cancelTimer();
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();

                        // false marks a single-message delete; the multi-select path at 253 passes
                        // true with a comma list.
                        getBlockTask().deleteMessage2(extras.getString("MessageConversationFragment#DIALOG_MC_ID"), false);

                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                    }
                });
                break;
            case 62: {
                cancelTimer();
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConversationFragment.this.dialog.dismiss();
                        // Nothing is sent when the adapter is missing or no item is selected.
                        if (adapter != null && !adapter.selectedIds.isEmpty()) {
                            String idString = "";
                            // Each new id is put in front, so the list comes out in reverse
                            // iteration order. Example: a, b, c gives "c,b,a".
                            for (String id : adapter.selectedIds) {
                                if (TextUtils.isEmpty(idString))
                                    idString = id;
                                else
                                    idString = id + "," + idString;
                            }
                            getBlockTask().deleteMessage2(idString, true);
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
            case 82: {

                cancelTimer();
                final Resources resources = getResources();
                String[] options = null;
                if (canCopy) {
                    // Block/unblock appears only outside type 4, labelled by the current blocked
                    // flag. The handler below compares against both labels.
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

                            showDialog3(137, bundle);
                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.delete_multiple_message)))
                            adapter.startSelection(extras.getString("MessageConversationFragment#DIALOG_MC_ID"));
                        else if (operations[which].equalsIgnoreCase(resources.getString(R.string.cancel)))
                            MessageConversationFragment.this.dialog.dismiss();
                        else if (operations[which].equalsIgnoreCase(resources.getString(R.string.mark_abused))) {
                            final Bundle bundle = new Bundle(2);
                            bundle.putString("MessageConversationFragment#DIALOG_TITLE",
                                    getResources().getString(R.string.app_name));
                            bundle.putString("MessageConversationFragment#DIALOG_MC_ID", extras.getString("MessageConversationFragment#DIALOG_MC_ID"));

                            bundle.putString("MessageConversationFragment#DIALOG_MESSAGE", getResources().getString(R.string.dialog_abuse_msg));
                            showDialog3(72, bundle);
                        } else if (operations[which].equalsIgnoreCase(resources.getString(R.string.label_share)))

                            ShareUtil.share(extras.getByte(
                                    "MessageConversationFragment#DIALOG_FILE_TYPE", (byte) -1),
                                    extras.getString("MessageConversationFragment#DIALOG_FILE_URL"), extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"),
                                    getPreferences(), getActivity());
                        else if (operations[which].equalsIgnoreCase(resources.getString(R.string.copy_message))) {
                            if (Build.VERSION.SDK_INT < 11) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE"));
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", extras.getString("MessageConversationFragment#DIALOG_SHARE_MESSAGE")));
                            }
                            ToastUtils.show(R.string.msg_copied, getActivity(), false);
                        } else if (operations[which].equalsIgnoreCase(getResources().getString(R.string.block_messaging))) {
                            // Block asks for confirmation first; unblock at 351 acts at once.
                            showBlockConfirmDialog(messageId, senderName);
                        } else if (operations[which].equalsIgnoreCase(getResources().getString(R.string.unblock_messaging))) {
                            unblock(messageId, senderName);
                        }
                        // This menu closes itself after handling the choice; menu 71 closes itself
                        // first.
                        dialog.dismiss();
                    }
                });

            }
            break;
        }
        // Only one dialog is kept. The previous one is closed before the field is replaced. The
        // button handlers close whatever this.dialog holds when they are clicked.
        if (dialog != null)
            dialog.dismiss();
        dialog = builder.create();

        // Touching outside cancels the dialog, which also fires the dismiss listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Refresh resumes only when online and not in selection mode.
                if (NetworkUtils.isConnected(getActivity()) &&
                        !selectionMode) {
                    startTimer2();
                }
            }
        });
        dialog.show();
    }

    /**
     * Restarts the periodic reload with exactly one timer running. The property is in seconds: "5"
     * gives 5000 ms. An empty or unparseable value falls back to 2000 ms. The property must be a
     * positive whole number, because Timer.schedule rejects a period of zero or less with
     * IllegalArgumentException. The first reload runs immediately (delay 0).
     */
    private void startTimer2() {
        Logger.logLine("MessageConversationFragment", "startTimer()");
        cancelTimer();
        // A cancelled Timer cannot be scheduled again, so a new one is made each time.
        refreshTimer = new Timer();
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
        refreshTimer.schedule(new RefreshTask(), 0, refreshInterval);
    }

    /**
     * Stops pending reloads; calling it again on a cancelled timer has no further effect. The
     * field keeps the cancelled timer until startTimer2 replaces it.
     */
    private void cancelTimer() {

        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    /**
     * Unblocks right away with no confirmation, by calling the block routine with false as its
     * first argument.
     */
    private void unblock(String messageId, String memberName) {
        getBlockTask().blockMemberMessaging2(false, messageId, memberName);
    }
}
