/*
 * Shows the photo attachments of one conversation in a RecyclerView grid and lets the user select
 * and delete them. The conversation id comes from fragment arguments, the activity intent or saved
 * state. A CursorLoader on the activity's loader manager queries the matching rows, onLoadFinished
 * turns each row's attachment strings into MediaItem entries, and MediaAdapter binds them through
 * the Universal Image Loader. A long press starts selection mode, whose state is split between the
 * fragment flag, the adapter's selectedIds and the delete bar; confirming the delete hands the
 * comma-joined ids to DeleteHandler. DeleteHandler sends one network request and, only on a reply
 * with status 200, deletes the matching provider rows and removes the items from the grid, while
 * its activity field, set in onResume and cleared in onPause, tells the callbacks whether the
 * screen is still in front.
 */
package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.ui.phone.MediaChatTabActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own LoaderCallbacks, so the loader with id LOADER_DB_LOAD calls back into
 * onCreateLoader, onLoadFinished and onLoaderReset here.
 */
public class MediaGridFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final String TAG = "ChatPhotoFragment";
    /**
     * Id of the only loader; onLoadFinished also compares FileSystemHelper type codes against this
     * same value to decide which attachments become grid items.
     */
    private final int LOADER_DB_LOAD = 8;
    private View rootView;
    private DeleteHandler deleteHandler;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * At most one dialog is kept: showCustomDialog dismisses the previous one before replacing it,
     * and onPause dismisses and clears it.
     */
    private AlertDialog dialog;
    /**
     * Set in onCreate and written out in onSaveInstanceState; it is the CONVERSATION_MESSAGE_ID
     * value the loader filters on, and an empty value finishes the activity.
     */
    private String conversationId;
    private RecyclerView recyclerView;
    private MediaAdapter adapter;
    private LinearLayout selectionBar;
    private TextView deleteButton;
    /**
     * True while the user is picking photos; set by MediaAdapter.startSelection, cleared by
     * exitSelectionMode, and read by binding, click handling, the options menu, the up button and
     * the back key.
     */
    private boolean selectionMode;
    /**
     * Keeps DeleteHandler from starting a second request while one is pending; set just before the
     * call is enqueued and cleared in every callback path and at the start of isNetworkAvailable.
     */
    private boolean deleting;

    public MediaGridFragment() {
    }

    /**
     * Builds one provider delete per id in the adapter's selectedIds, each matching chooser value
     * 4 and that CONVERSATION_MCID, so callers must fill selectedIds first, as removeLocally does.
     * Both exception types are only logged, so the caller carries on and the grid is still updated
     * even if the batch failed.
     */
    private void deleteConversationsInDb() {
        Logger.logLine(this.TAG, "delConversationInDB()");
        ArrayList<ContentProviderOperation> deletes = new ArrayList<ContentProviderOperation>();
        for (String messsageId : adapter.selectedIds) {
            deletes.add((ContentProviderOperation.newDelete(DataContract.Conversations.CONTENT_URI)).withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?", new String[]{"4", messsageId}).build());
        }
        try {
            // All deletes go to the provider authority in a single applyBatch call.
            this.getActivity().getContentResolver().applyBatch("com.brirorix.instateam.DataProvider", deletes);
        } catch (RemoteException e) {
            Logger.recordMessage(this.TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            Logger.recordMessage(this.TAG, e.getMessage());
        }
    }

    /**
     * Lazily takes the library's shared ImageLoader instance and keeps it for later binds.
     */
    private ImageLoader getImageLoader() {
        if (this.imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
        }
        return this.imageLoader;
    }

    /**
     * Builds the options once: the same picture icon stands in while loading, on failure and for
     * an empty uri, and loaded bitmaps are cached in memory and on disk as ARGB_8888.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (this.displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_picture);
            builder.showImageOnFail(R.drawable.ic_action_picture);
            builder.showImageForEmptyUri(R.drawable.ic_action_picture);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            this.displayOptions = builder.build();
        }
        return this.displayOptions;
    }

    /**
     * Created on first use so onResume, onPause and the confirm dialog all reach the same instance
     * and its activity field.
     */
    private MediaGridFragment.DeleteHandler getDeleteHandler() {
        if (this.deleteHandler == null) {
            this.deleteHandler = new DeleteHandler();
        }
        return this.deleteHandler;
    }

    private void initActionBar() {
        Logger.logMessage(this.TAG, "initActionbarItems()");
        // The up arrow is enabled only when the host is an AppCompatActivity.
        if (this.getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void queryMediaFromDb() {
        // No query runs without a conversation id; onCreate finishes the activity in that case.
        if (TextUtils.isEmpty(this.conversationId)) {
            return;
        }
        Logger.logLine(this.TAG, "queryMediaFromDb()");
        // The loader lives in the activity's loader manager and may outlast this view; the first
        // call creates it, and later calls restart it so the rows are queried again for the new
        // view.
        if (this.getActivity().getSupportLoaderManager().getLoader(LOADER_DB_LOAD) == null) {
            this.getActivity().getSupportLoaderManager().initLoader(LOADER_DB_LOAD, null, this);
        } else {
            this.getActivity().getSupportLoaderManager().restartLoader(LOADER_DB_LOAD, null, this);
        }
    }

    /**
     * from selects the buttons: 1 gives a single OK that just closes the dialog, 89 gives Yes,
     * which closes it and starts deleting the current selection, plus No; any other value gets no
     * buttons. Both the title and message keys must be present or nothing is shown.
     */
    private void showCustomDialog(int from, Bundle bundle) {
        if (bundle == null || !bundle.containsKey("ChatPhotoFragment#DIALOG_TITLE") || !bundle.containsKey("ChatPhotoFragment#DIALOG_MESSAGE")) {
            Logger.logMessage("ChatPhotoFragment", "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the first press of the search key
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(bundle.getString("ChatPhotoFragment#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("ChatPhotoFragment#DIALOG_MESSAGE"));
        switch (from) {
            case 1: {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaGridFragment.this.dialog.dismiss();
                    }
                });
                break;
            }
            case 89: {
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaGridFragment.this.dialog.dismiss();
                        // The selected ids are joined with commas, so [m1, m2] becomes "m1,m2";
                        // deleteMessage splits them back into a list.
                        getDeleteHandler().deleteMessage(TextUtils.join(",", adapter.selectedIds));
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaGridFragment.this.dialog.dismiss();
                    }
                });
            }
        }
        // Any dialog already showing is closed first, so only one is on screen and the field
        // always refers to the latest.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        // Touching outside cancels the dialog without any button, so no delete starts.
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    /**
     * Runs from onCreateView before any adapter exists; the adapter later writes to selectionBar
     * and deleteButton, so these must be bound first.
     */
    private void bindViews() {
        Logger.logMessage(this.TAG, "bindViews()");
        this.setHasOptionsMenu(true);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        selectionBar = rootView.findViewById(R.id.LinearLayout_member_message_delete_buttons);
        deleteButton = rootView.findViewById(R.id.TextView_member_message_delete);
        recyclerView.setHasFixedSize(true);
        // Pull-to-refresh is turned off; the grid reloads only through the loader.
        rootView.findViewById(R.id.swipe_refresh_layout_media).setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // With nothing selected, a toast is shown and no dialog opens.
                    if (adapter.selectedIds.isEmpty()) {
                        ToastUtils.showToastRes(R.string.select_any_photo_to_delete, getActivity(), false);
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("ChatPhotoFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    // The message uses the plural strings when more than one id is selected and
                    // the singular ones for exactly one.
                    bundle.putString("ChatPhotoFragment#DIALOG_MESSAGE", adapter.selectedIds.size() > 1 ? String.format(getResources().getString(R.string.want_to_remove_these_conversation), getResources().getString(R.string.photos_small_caps)) : String.format(getResources().getString(R.string.want_to_remove_this_conversation), getResources().getString(R.string.photo_small_caps)));
                    showCustomDialog(89, bundle);
                }
            }
        });
        rootView.findViewById(R.id.TextView_member_message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // Cancel leaves selection mode and clears the selected ids without deleting
                    // anything.
                    adapter.exitSelectionMode();
                }
            }
        });
    }

    /**
     * Returns true when the back press was used to leave selection mode, so the caller should not
     * handle it further; otherwise returns false.
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage(this.TAG, "handleBackKeyPress()");
        if (selectionMode && adapter != null) {
            adapter.exitSelectionMode();
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.logLine(this.TAG, "onLoadFinished()");
        // The empty message is hidden first and shown again below only if no items were found.
        rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
        if (cursor != null) {
            Logger.logLine(this.TAG, "OnLoadFinished:");
            if (loader.getId() == LOADER_DB_LOAD) {

                // Rewinds before the loop, because the same cursor may be delivered again after
                // earlier reads moved it.
                cursor.moveToPosition(-1);
                ArrayList<MediaGridFragment.MediaItem> testList = new ArrayList<MediaItem>();
                if (cursor.getCount() == 0) {
                    Logger.logLine(this.TAG, "Cursor count 0");
                } else {
                    while (cursor.moveToNext()) {
                        // Columns are read by position; the loader's null projection returns every
                        // column of the table.
                        String messageId = cursor.getString(14);
                        String attachmentStr = cursor.getString(15);
                        String thumbnailAttachmentStr = cursor.getString(23);
                        // A non-empty value in column 23 is used instead of the attachment list
                        if (!TextUtils.isEmpty(thumbnailAttachmentStr)) {
                            // Only a value whose type code equals LOADER_DB_LOAD becomes an item;
                            // otherwise the row adds nothing, because the continue below skips its
                            // attachment list either way.
                            if (FileSystemHelper.getFileTypeCode(thumbnailAttachmentStr) == LOADER_DB_LOAD) {
                                if (!thumbnailAttachmentStr.contains("http://") && !thumbnailAttachmentStr.contains("https://") && !thumbnailAttachmentStr.startsWith("file://")) {
                                    thumbnailAttachmentStr = "file://" + thumbnailAttachmentStr;
                                }
                                testList.add(new MediaGridFragment.MediaItem(thumbnailAttachmentStr, messageId));
                            }
                            continue;
                        }
                        // The attachment column holds space-separated entries, so "a.jpg b.mp4"
                        // gives two candidates, each filtered by type code below; one row can add
                        // several items that share its message id.
                        ArrayList<String> attachments = TextUtils.isEmpty(attachmentStr) ? new ArrayList<String>(1) : new ArrayList<String>(Arrays.asList(attachmentStr.split(" ")));
                        for (String attachment : attachments) {
                            if (FileSystemHelper.getFileTypeCode(attachment) == LOADER_DB_LOAD) {
                                if (!attachment.contains("http://") && !attachment.contains("https://") && !attachment.startsWith("file://")) {
                                    attachment = "file://" + attachment;
                                }
                                testList.add(new MediaGridFragment.MediaItem(attachment, messageId));
                            }
                        }
                    }
                }

                // Reached both for an empty cursor and for rows with no matching attachments.
                if (testList.isEmpty()) {
                    rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                }
                // The first load creates the adapter; later loads swap the list in through
                // setItems, which also leaves selection mode and clears the selected ids.
                if (adapter != null) {
                    adapter.setItems(testList);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new MediaAdapter(testList);
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(this.TAG, "onCreate()");
        // A fresh start reads the id from fragment arguments, falling back to the activity intent
        // extras; a recreation reads the value stored by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle bundle = this.getArguments();
            if (bundle == null) {
                Intent intent = this.getActivity().getIntent();
                if (intent != null && intent.getExtras() != null) {
                    bundle = intent.getExtras();
                }
            }

            if (bundle != null) {
                this.conversationId = bundle.getString(MediaChatTabActivity.messageIdKey);
            }
        } else {
            this.conversationId = savedInstanceState.getString(MediaChatTabActivity.messageIdKey);
        }

        // Without a conversation id there is nothing to show, so the host activity is finished.
        if (TextUtils.isEmpty(this.conversationId)) {
            this.getActivity().finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Logger.logLine(this.TAG, "onCreateLoader()");
        // Filters on chooser value 4 and this conversation's message id with attachments present,
        // oldest first by received date, and the grid keeps that order.
        if (id == LOADER_DB_LOAD) {
            return new CursorLoader(this.getActivity(), DataContract.Conversations.CONTENT_URI, null, "CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=? AND CONVERSATION_ATTACHMENTS IS NOT NULL  AND " + 23 + " IS NOT NULL", new String[]{"4", this.conversationId}, "CONVERSATION_RECEIVED_DATE ASC");
        }
        // Any other id yields no loader.
        return null;
    }

    @Override
    @SuppressLint(value = {"NewApi"})
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared so this fragment adds no items. In selection mode the custom action
        // bar view hides the person image and shows the count of selected message ids, which can
        // be lower than the number of highlighted thumbnails.
        menu.clear();
        View view = ((BaseActivity) this.getActivity()).getSupportActionBar().getCustomView();
        if (view != null && selectionMode && adapter != null) {
            view.findViewById(R.id.frame_layout_person_image).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.TextView_sender_name)).setText(String.format(getResources().getString(R.string.number_of_items_selected), "" + adapter.getSelectedCount()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage(this.TAG, "onCreateView()");
        // Views are bound before the action bar and the loader, so onLoadFinished can reach
        // recyclerView and the empty-message view.
        rootView = inflater.inflate(R.layout.fragment_media_grid, container, false);
        bindViews();
        initActionBar();
        queryMediaFromDb();
        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.logLine(this.TAG, "onLoaderReset()");
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logLine(this.TAG, "onOptionsItemSelected()");
        // Up leaves selection mode first if it is active; otherwise it finishes the activity, and
        // the item is still passed on to the base class.
        if (item.getItemId() == android.R.id.home) {
            if (selectionMode && adapter != null) {
                adapter.exitSelectionMode();
                return true;
            }
            this.getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage(this.TAG, "onPause()");
        // Clearing the handler's activity marks the screen as paused; pending callbacks then take
        // their reduced paths and show no error dialogs or messages.
        this.getDeleteHandler().setActivity(null);
        // The dialog is dropped so it does not outlive the paused window; a new one is built on
        // the next request.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(this.TAG, "onResume()");
        // Restoring the activity lets deletes start and lets callbacks report results again.
        this.getDeleteHandler().setActivity(this.getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(this.TAG, "onSaveInstanceState ");
        // Keeps the id under the same key that onCreate reads on recreation.
        outState.putString(MediaChatTabActivity.messageIdKey, this.conversationId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the grid items and the selection. selectedIds contains message ids, not items, so all
     * thumbnails from one message are selected, highlighted and deleted together.
     */
    private class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<String> selectedIds = new ArrayList();
        private ArrayList<MediaItem> items;

        /**
         * Calls exitSelectionMode, which touches the fragment's selectionBar, so it may only be
         * created after bindViews; onLoadFinished runs after onCreateView, so this holds.
         */
        public MediaAdapter(ArrayList<MediaItem> items) {
            this.items = items;
            exitSelectionMode();
        }

        /**
         * Resets the fragment flag, the ids and the delete bar together, then redraws every cell
         * and refreshes the menu so the action bar drops the selected count.
         */
        public void exitSelectionMode() {
            MediaGridFragment.this.selectionMode = false;
            this.selectedIds.clear();
            MediaGridFragment.this.selectionBar.setVisibility(View.GONE);
            this.notifyDataSetChanged();
            MediaGridFragment.this.refreshOptionsMenu();
        }

        public int getSelectedCount() {
            return this.selectedIds.size();
        }

        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.size();
        }

        /**
         * Always starts from a clean selection holding just this message id, so a new long press
         * never adds to an old selection; the delete label shows the count, for example "Delete
         * (1)".
         */
        public void startSelection(String messsageId) {
            this.exitSelectionMode();
            MediaGridFragment.this.selectionMode = true;
            MediaGridFragment.this.selectionBar.setVisibility(View.VISIBLE);
            this.selectedIds.add(messsageId);
            MediaGridFragment.this.deleteButton.setText(MediaGridFragment.this.getString(R.string.delete) + " (" + this.getSelectedCount() + ")");
            this.notifyDataSetChanged();
            MediaGridFragment.this.refreshOptionsMenu();
        }

        @Override
        public MediaGridFragment.MediaAdapter.MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_grid_item, parent, false);
            return new MediaGridFragment.MediaAdapter.MediaViewHolder(view);
        }

        /**
         * Removes every item whose message id is selected, iterating over a copy so the live list
         * can change during the loop. removedCount is taken before exitSelectionMode clears the
         * ids, and it picks the plural toast when more than one message was removed.
         */
        public void removePhotos() {
            Logger.logLine("ChatPhotoFragment", "removePhoto()");
            if (this.items != null) {
                int removedCount = selectedIds.size();
                ArrayList<MediaItem> deleteConvList = new ArrayList<MediaItem>(this.items);
                for (MediaItem conv : deleteConvList) {
                    if (conv == null || !selectedIds.contains(conv.messageId)) continue;
                    this.items.remove(conv);
                }
                this.exitSelectionMode();
                this.notifyDataSetChanged();
                ToastUtils.showToast(String.format(getResources().getString(R.string.x_has_been_delete_successfully), removedCount > 1 ? getResources().getString(R.string.photos) : getResources().getString(R.string.photo)), getActivity(), false);
            }
        }

        /**
         * Replaces the list reference and leaves selection mode, which also redraws.
         */
        void setItems(ArrayList<MediaItem> newItems) {
            this.items = newItems;
            exitSelectionMode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int i) {
            if (items != null) {
                final MediaGridFragment.MediaItem item = items.get(i);
                if (item != null) {
                    MediaGridFragment.MediaAdapter.MediaViewHolder holder = (MediaGridFragment.MediaAdapter.MediaViewHolder) mHolder;
                    // Selected cells get the tinted background; all others, and every cell outside
                    // selection mode, are set transparent, which also resets recycled views.
                    if (MediaGridFragment.this.selectionMode) {
                        if (this.selectedIds.contains(item.messageId)) {
                            holder.rootView.setBackgroundColor(getResources().getColor(R.color.primary_color_40_per_transparent));
                        } else {
                            holder.rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    } else {
                        holder.rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    // Listeners are set on each bind so they capture the item now at this
                    // position. In selection mode a tap toggles the message id, so the list never
                    // holds it twice; otherwise the tap opens the full-size image.
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MediaGridFragment.this.selectionMode) {
                                if (selectedIds.contains(item.messageId)) {
                                    selectedIds.remove(item.messageId);
                                } else {
                                    selectedIds.add(item.messageId);
                                }
                                MediaAdapter.this.notifyDataSetChanged();
                                deleteButton.setText(getString(R.string.delete) + " (" + MediaAdapter.this.getSelectedCount() + ")");
                                refreshOptionsMenu();
                            } else {
                                UiUtils.showFullImageScreen(getActivity(),item.url );
                            }
                        }
                    });
                    holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press during selection mode is consumed without change;
                            // otherwise it starts a new selection with this item's message id.
                            if (MediaGridFragment.this.selectionMode) {
                                return true;
                            }
                            MediaAdapter.this.startSelection(item.messageId);
                            return true;
                        }
                    });

                    final ProgressBar progressBar = holder.progressBar;
                    // The image loads through an ImageViewAware wrapper with the shared options.
                    // The listener hides the progress bar when loading completes, fails or is
                    // cancelled; for the last two, the base listener's handling runs first.
                    ImageViewAware imageAware = new ImageViewAware(holder.imageView, false);
                    MediaGridFragment.this.getImageLoader().displayImage(item.url, imageAware, MediaGridFragment.this.getDisplayOptions(), new ImageFailListener(MediaGridFragment.this.getActivity(), imageAware) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view != null && view.getContext() != null && progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null && progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view != null && view.getContext() != null && progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Holds one cell's views; the semi-transparent overlay in the item layout is hidden once,
         * at creation.
         */
        private class MediaViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public ProgressBar progressBar;
            public RelativeLayout rootView;

            public MediaViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.ImageView_thumnail);
                progressBar = view.findViewById(R.id.ProgressBar_image_load);
                this.rootView = view.findViewById(R.id.root_view);
                view.findViewById(R.id.ImageView_semi_transparent).setVisibility(View.GONE);
            }
        }
    }

    private class MediaItem {
        public String url;
        public String messageId;

        public MediaItem(String url, String messsageId) {
            this.url = url;
            this.messageId = messsageId;
        }
    }

    /**
     * Runs the server delete for the selected message ids. Its activity field is non-null only
     * between onResume and onPause, and the callbacks use it to choose between a quiet cleanup and
     * full reporting.
     */
    public class DeleteHandler {
        private Activity activity;

        /**
         * Clears the pending flag first, then returns false when there is no activity, or after
         * calling stopLoading and showing a toast when offline; deleteMessage proceeds only on
         * true.
         */
        private boolean isNetworkAvailable() {
            deleting = false;
            if (this.activity == null) {
                return false;
            }
            if (!NetworkUtils.isConnected(this.activity)) {
                Logger.logMessage("ChatPhotoFragment", "isNetworkAvailable(): No N/w Available");
                MediaGridFragment.this.stopLoading();
                ToastUtils.showToast(MediaGridFragment.this.getResources().getString(R.string.network_not_available_msg), this.activity, false);
                return false;
            }
            return true;
        }

        /**
         * Does nothing when paused, when a request is already pending or when offline. mcId is the
         * comma-joined selection, for example "m1,m2", kept as requestedIds so later steps act on
         * what was sent. The call is added to the activity's networkCalls list and removed again
         * in each callback.
         */
        public void deleteMessage(String mcId) {
            Logger.logLine(MediaGridFragment.this.TAG, "deleteMessage()");
            if (this.activity == null) {
                return;
            }
            if (deleting) {
                return;
            }
            if (!this.isNetworkAvailable()) {
                return;
            }
            deleting = true;
            final ArrayList<String> requestedIds = new ArrayList<String>(Arrays.asList(mcId.split(",")));
            MediaGridFragment.this.startLoading();
            Call<CommonResponse> call = RequestManager.getInstance().getMarkMessageAsDeleteService(this.activity).deleteMessage(mcId);
            ((BaseActivity) MediaGridFragment.this.getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // While paused, only the loading state, the pending flag and the call list are
                    // cleaned up, and no dialog is shown.
                    if (activity == null) {
                        stopLoading();
                        deleting = false;
                        if (MediaGridFragment.this.getActivity() != null) {
                            ((BaseActivity) MediaGridFragment.this.getActivity()).networkCalls.remove(call);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) MediaGridFragment.this.getActivity()).networkCalls.remove(call);
                    deleting = false;
                    stopLoading();
                    Logger.logMessage("ChatPhotoFragment", "deleteMedia(): ERROR Case");
                    // A cancelled call ends quietly; any other failure shows the OK-only dialog
                    // with the removal error text.
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("ChatPhotoFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("ChatPhotoFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_media_remove_failed));
                    showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> resp) {
                    // Same paused guard as in onFailure. A successful reply received while paused
                    // still deletes local rows and updates the grid, but shows no error messages.
                    if (activity == null) {
                        stopLoading();
                        deleting = false;
                        if (MediaGridFragment.this.getActivity() != null) {
                            ((BaseActivity) MediaGridFragment.this.getActivity()).networkCalls.remove(call);
                            if (resp != null && resp.isSuccessful() && resp.body() != null && resp.body().status == 200) {
                                removeLocally();
                            }
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) MediaGridFragment.this.getActivity()).networkCalls.remove(call);
                    deleting = false;
                    Logger.logMessage("ChatPhotoFragment", "deleteMedia(): Success Case");
                    // On a 2xx reply, body status 200 removes the photos locally; any other status
                    // shows the server's error text when one is present.
                    if (resp != null && resp.isSuccessful()) {
                        CommonResponse body = resp.body();
                        if (body != null) {
                            if (body.status == 200) {
                                Logger.logMessage("ChatPhotoFragment", "deleteMedia(): Success Case : 200");
                                removeLocally();
                            } else {
                                Logger.logMessage("ChatPhotoFragment", "deleteMedia(): Success Case: error case");
                                if (body.error != null) {
                                    Logger.logMessage("ChatPhotoFragment", "code = " + body.error.code);
                                    Logger.logMessage("ChatPhotoFragment", "msg = " + body.error.msg);
                                    ((BaseActivity) MediaGridFragment.this.getActivity()).showMessageText(body.error.msg);
                                }
                            }
                        }
                    } else if (resp != null) {
                        // A non-2xx reply has its error body parsed; its message is shown when
                        // available, otherwise the generic removal error.
                        Logger.logMessage("ChatPhotoFragment", "deleteMedia(): Un-success Case: " + resp.message());
                        CommonResponse res = ResponseParser.parseCommonResponse(resp.errorBody());
                        if (res != null && res.error != null) {
                            Logger.logMessage("ChatPhotoFragment", "code = " + res.error.code);
                            Logger.logMessage("ChatPhotoFragment", "msg = " + res.error.msg);
                            ((BaseActivity) MediaGridFragment.this.getActivity()).showMessageText(res.error.msg);
                        } else {
                            ((BaseActivity) getActivity()).showMessageRes(R.string.network_error_media_remove_failed);
                        }
                    } else {
                        Logger.logMessage("ChatPhotoFragment", "deleteMedia(): Un-success Case");
                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error_media_remove_failed);
                    }
                    // The loading state ends on every resumed path of this callback, including the
                    // error ones.
                    stopLoading();
                }

                // Works on the ids that were sent, not on the live selection, which may have
                // changed while the request was pending.
                private void removeLocally() {
                    // selectedIds is reset to the sent ids because both deleteConversationsInDb
                    // and removePhotos read it; they must run in this order, since removePhotos
                    // ends by clearing the selection.
                    if (adapter != null) {
                        adapter.selectedIds.clear();
                        adapter.selectedIds.addAll(requestedIds);
                    }
                    deleteConversationsInDb();
                    if (adapter != null) {
                        adapter.removePhotos();
                    }
                    // Marks the host activity's result as OK for whatever started it, once photos
                    // have been removed.
                    getActivity().setResult(Activity.RESULT_OK);
                }

            });
        }

        /**
         * Called with the activity in onResume and with null in onPause.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
