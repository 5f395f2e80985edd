/*
 * Shows the document attachments of one conversation's messages as a grid, and lets the user
 * select messages and delete them on the server and then locally. onCreate resolves conversationId
 * from saved state, fragment arguments or the host intent, and finishes the activity when none is
 * found. A delayed query starts a CursorLoader whose rows onLoadFinished turns into DocumentItem
 * entries for DocumentAdapter. The adapter and fragment share selectionMode and the adapter's
 * selectedIds. Confirming a delete sends those ids through MediaDeleter, and on a 200 status the
 * matching provider rows and adapter items are removed. MediaDeleter holds an activity only
 * between onResume and onPause.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.MediaChatTabActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the loader callbacks itself, so queryMedia passes this fragment to the LoaderManager
 * and receives onCreateLoader, onLoadFinished and onLoaderReset for loader id 8.
 */
@SuppressWarnings({ "ResultOfMethodCallIgnored", "ObsoleteSdkInt" })
public class ChatDocumentFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // Stays null or empty until onCreate fills it. It is the selection argument of the loader
    // query, and it is written to the saved state so it survives recreation.
    private String conversationId = null;
    // Created on the first onLoadFinished and reused after that. Until then it is null, which is
    // why the click and menu handlers check it first.
    private DocumentAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    // Created on demand by getDeleter. onResume and onPause attach and detach its activity.
    private MediaDeleter mediaDeleter;
    // Written by DocumentAdapter when selection starts or is cleared. It is read here to decide
    // whether back, home and the options menu leave selection mode.
    private boolean selectionMode;
    private LinearLayout deleteButtonsLayout;
    private TextView deleteTextView;
    // Blocks a second delete request while one is in flight. It is set in deleteMessages and reset
    // in both network callbacks and at the start of isNetworkAvailable.
    private boolean deleting;
    // Only the most recent dialog is kept here. The dialog buttons dismiss through this field,
    // showDialog dismisses the previous dialog before replacing it, and onPause dismisses and
    // clears it.
    private AlertDialog dialog;

    // Depends on rootView, so it must run after inflation in onCreateView. It wires the delete and
    // cancel buttons of the selection bar.
    private void bindViews() {
        Logger.debug("ChatDocumentFragment", "bindViews()");

        // Needed for onCreateOptionsMenu to be called; that method puts the selected count into
        // the action bar.
        setHasOptionsMenu(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        deleteButtonsLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_member_message_delete_buttons);
        deleteTextView = (TextView) rootView.findViewById(R.id.TextView_member_message_delete);
        recyclerView.setHasFixedSize(true);
        // Pull-to-refresh is turned off; the list is refreshed only through the loader.
        rootView.findViewById(R.id.swipe_refresh_layout_media).setEnabled(false);

        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing before the first load has created the adapter.
                if (adapter != null) {
                    if (!adapter.selectedIds.isEmpty()) {
                        Bundle extras = new Bundle(2);
                        extras.putString("ChatDocumentFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        // Chooses the plural wording when more than one id is selected and the
                        // singular wording for exactly one. Each sentence is filled with the
                        // matching noun.
                        extras.putString("ChatDocumentFragment#DIALOG_MESSAGE", adapter.selectedIds.size() > 1 ?
                                String.format(getResources().getString(R.string.want_to_remove_these_conversation), getResources().getString(R.string.documents_small_caps)) :
                                String.format(getResources().getString(R.string.want_to_remove_this_conversation), getResources().getString(R.string.document_small_caps)));
                        // Id 89 selects the yes/no branch in showDialog, whose yes button starts
                        // the server delete.
                        showDialog(89, extras);
                    } else {
                        ToastUtils.showToastRes(R.string.select_any_document_to_delete, getActivity(), false);
                    }
                }
            }
        });
        // Cancel leaves selection mode; clearSelection also hides this button bar and empties
        // selectedIds.
        rootView.findViewById(R.id.TextView_member_message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    adapter.clearSelection();
                }
            }
        });
    }

    // Builds one delete operation per selected message id, matching chooser "4" and
    // CONVERSATION_MCID, and applies them in one batch. It reads adapter.selectedIds, so it must
    // run before anything clears the selection. Failures are only logged and the rows stay in
    // place.
    private void deleteConversationInDb() {
        Logger.info("ChatDocumentFragment", "delConversationInDB()");
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // For example, selected ids ["a","b"] produce two delete operations, one for each id.
        for (String selectedId : adapter.selectedIds) {
            operations.add(ContentProviderOperation.newDelete(DataContract.Conversations.CONTENT_URI).withSelection("CONVERSATION_CHOOSER=? AND CONVERSATION_MCID=?", new String[]{"4", selectedId}).build());
        }
        try {
            // The authority string passed here must be the one the provider is registered under,
            // or the batch cannot be applied.
            getActivity().getContentResolver().applyBatch("com.brirorix.instateam.DataProvider", operations);
        } catch (RemoteException e) {
            Logger.error("ChatDocumentFragment", e.getMessage());
        } catch (OperationApplicationException e) {
            Logger.error("ChatDocumentFragment", e.getMessage());
        }
    }

    // Caches the library's shared ImageLoader instance in a field on first use.
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    // Built once and reused for every thumbnail. The same placeholder is shown while loading, on
    // failure and for an empty URI, and results are cached in memory and on disk.
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_picture);
            builder.showImageOnFail(R.drawable.ic_action_picture);
            builder.showImageForEmptyUri(R.drawable.ic_action_picture);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    private MediaDeleter getDeleter() {
        if (mediaDeleter == null) {
            mediaDeleter = new MediaDeleter();
        }
        return mediaDeleter;
    }

    // Shows the up arrow. Presses on it arrive in onOptionsItemSelected as android.R.id.home.
    private void initActionBar() {
        Logger.debug("ChatDocumentFragment", "initActionbarItems()");
        // Hosts that are not AppCompatActivity are skipped, because only they offer
        // getSupportActionBar.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // Returns true when the press was used to leave selection mode. It returns false, doing
    // nothing, when no selection is active or no adapter exists yet.
    public boolean handleBackPress() {
        Logger.debug("ChatDocumentFragment", "handleBackKeyPress()");
        if (selectionMode && adapter != null) {
            adapter.clearSelection();
            return true;
        }
        return false;
    }

    // Runs only with a non-empty conversationId and an attached activity. The first call creates
    // loader 8, and later calls restart it so the query runs again. The id 8 must match the checks
    // in onCreateLoader and onLoadFinished.
    private void queryMedia() {
        Logger.info("ChatDocumentFragment", "queryMediaFromDb()");
        if (!TextUtils.isEmpty(conversationId) && getActivity() != null) {
            Loader loader = getActivity().getSupportLoaderManager().getLoader(8);
            if (loader == null) {
                getActivity().getSupportLoaderManager().initLoader(8, null, this);
            }else {
                getActivity().getSupportLoaderManager().restartLoader(8, null, this);
            }
        }
    }

    // Sends delete requests to the server and handles their results. Its activity field is
    // non-null only while the fragment is resumed; when it is null, deleteMessages does nothing
    // and the callbacks return early.
    public class MediaDeleter {
        private Activity activity;

        /**
         * Clears the deleting flag first, so a false result never leaves it set. It returns false
         * when detached, or when offline, in which case it also stops the loading indicator and
         * shows a toast.
         */
        private boolean isNetworkAvailable() {
            deleting = false;
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isConnected(activity)) {
                Logger.debug("ChatDocumentFragment", "isNetworkAvailable(): No N/w Available");
                stopLoading();
                ToastUtils.showToastText(getResources().getString(R.string.network_not_available_msg), activity, false);
                return false;
            }
            return true;
        }

        /**
         * messageIds is the comma-joined id list from showDialog, for example "a,b". The checks
         * run in order: attached, not already deleting, network up. Only then is the flag set,
         * loading shown and the call enqueued.
         */
        public void deleteMessages(String messageIds) {
            Logger.info("ChatDocumentFragment", "deleteMessage()");
            if(activity==null) {
                return;
            }
            if(deleting) {
                return;
            }
            if (!isNetworkAvailable())
                return;
            deleting = true;
            startLoading();
            Call<CommonResponse> networkCall = RequestManager.getInstance().getMarkMessageAsDeleteService(activity).deleteMessage(messageIds);
            ((BaseActivity) getActivity()).networkCalls.add(networkCall);
            networkCall.enqueue(new Callback<CommonResponse>() {

                // On failure with the deleter detached, it resets the flag and loading state and
                // drops the call from the host list if an activity still exists. Otherwise it
                // cleans up and reports the error.
                @Override public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if(activity==null) {
                        stopLoading();
                        deleting = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).networkCalls.remove(call);
                        }
                    }

                    // Without an attached activity no dialog or resources are used past this
                    // point.
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) getActivity()).networkCalls.remove(call);
                    deleting = false;
                    stopLoading();
                    Logger.debug("ChatDocumentFragment", "deleteMedia(): ERROR Case");
                    // A cancelled call needs no error dialog
                    if (!call.isCanceled()) {
                        Bundle extras = new Bundle(2);
                        extras.putString("ChatDocumentFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        extras.putString("ChatDocumentFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_media_remove_failed));
                        showDialog(1, extras);
                    }
                }

                // Handles three outcomes: an HTTP success whose body status decides the result, an
                // HTTP error whose error body may carry a message, and a null response.
                @Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if(activity==null) {
                        stopLoading();
                        deleting = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).networkCalls.remove(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) getActivity()).networkCalls.remove(call);
                    deleting = false;
                    Logger.debug("ChatDocumentFragment", "deleteMedia(): Success Case");
                    // Only a successful HTTP response with a body and status 200 deletes anything.
                    // Any other body status shows the server's error message, if one is present.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse result = response.body();
                        if (result != null) {
                            getResources();
                            if (result.status == 200) {
                                Logger.debug("ChatDocumentFragment", "deleteMedia(): Success Case : 200");
                                // Provider rows go before the adapter items, because
                                // removeSelectedDocuments calls clearSelection, which empties the
                                // ids this step needs.
                                deleteConversationInDb();
                                if (adapter != null) {
                                    adapter.removeSelectedDocuments();
                                }
                                // Marks the activity's result as OK, which a caller that started
                                // it for a result receives when it finishes.
                                getActivity().setResult(Activity.RESULT_OK);
                            }else {
                                Logger.debug("ChatDocumentFragment", "deleteMedia(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.debug("ChatDocumentFragment", "code = " + result.error.code);
                                    Logger.debug("ChatDocumentFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) getActivity()).showMessageText(result.error.msg);
                                }
                            }
                        }
                    }else if(response!=null) {
                        // Parses the error body as a CommonResponse. It shows that message when
                        // present and the generic removal-failed text otherwise.
                        Logger.debug("ChatDocumentFragment", "deleteMedia(): Un-success Case: " + response.message());
                        CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
                        if (result != null && result.error != null) {
                            Logger.debug("ChatDocumentFragment", "code = " + result.error.code);
                            Logger.debug("ChatDocumentFragment", "msg = " + result.error.msg);
                            ((BaseActivity) getActivity()).showMessageText(result.error.msg);
                        }else {
                            ((BaseActivity) getActivity()).showMessageRes(R.string.network_error_media_remove_failed);
                        }
                    }else {
                        // A null response gets the same generic failure message.
                        Logger.debug("ChatDocumentFragment", "deleteMedia(): Un-success Case");
                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error_media_remove_failed);
                    }
                    // Every branch that passes the attached check ends here, so the loading
                    // indicator is always stopped.
                    stopLoading();
                }
            });
        }

        /**
         * Called with the activity from onResume and with null from onPause.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    // Hides the empty-list text, then rebuilds the whole item list for loader 8 from the cursor.
    // The text is shown again when no item results, and the list is given to the existing adapter
    // or a new one.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.info("ChatDocumentFragment", "onLoadFinished()");
        rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
        if (cursor != null) {
            Logger.info("ChatDocumentFragment", "OnLoadFinished:");
            if (loader.getId() == 8) {
                // Rewinds before reading, because a cursor can be delivered again after it has
                // been read and moveToNext must start at the first row.
                cursor.moveToPosition(-1);
                ArrayList<DocumentItem> items = new ArrayList<>();
                if (cursor.getCount() == 0) {
                    Logger.info("ChatDocumentFragment", "Cursor count 0");
                }else {
                    while (cursor.moveToNext()) {
                        // The query uses a null projection, so columns are read by position.
                        // Column 14 gives the item's message id, column 15 the space-separated
                        // attachment list and column 23 the local path.
                        String mid = cursor.getString(14);
                        String atta = cursor.getString(15);
                        String localPath = cursor.getString(23);
                        ArrayList<String> medias;
                        // When a local path exists, it becomes the row's only candidate and the
                        // attachment list is skipped by the continue. A path of type 8 or -1
                        // leaves the row with no item.
                        if(!TextUtils.isEmpty(localPath)) {
                            byte fileTypeCode = FileSystemHelper.getFileTypeCode(localPath);
                            if (fileTypeCode != 8 && fileTypeCode != -1) {
                                if(!localPath.contains("http://")
                                        && !localPath.contains("https://")
                                        && !localPath.startsWith("file://"))
                                    localPath = "file://" + localPath;
                                items.add(new DocumentItem(localPath, mid));
                            }
                            continue;
                        }
                        // An empty attachment value gives an empty list, so the row adds no item.
                        if(TextUtils.isEmpty(atta)) {
                            medias = new ArrayList<>(1);
                        }else {
                            // "a.pdf b.doc" yields two items with the same message id. Because
                            // selection is keyed by message id, both items are then selected and
                            // removed together.
                            medias = new ArrayList<>(Arrays.asList(atta.split(" ")));
                        }
                        for (String media : medias) {
                            byte fileTypeCode = FileSystemHelper.getFileTypeCode(media);
                            // Type 8 and unknown types are not listed as documents
                            if (fileTypeCode != 8 && fileTypeCode != -1) {
                                if(!media.contains("http://")
                                        && !media.contains("https://")
                                        && !media.startsWith("file://"))
                                    media = "file://" + media;
                                items.add(new DocumentItem(media, mid));
                            }
                        }
                    }
                }
                // The empty text is shown again only when no row produced a listable document.
                if (items.isEmpty()) {
                    rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                }
                // Reusing the adapter goes through setItems, which clears the selection, so every
                // reload ends selection mode.
                if (adapter != null) {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }else {
                    adapter = new DocumentAdapter(items);
                    recyclerView.setAdapter(adapter);
                }
            }

        }
    }

    // Shows nothing and only logs unless extras holds both the title and the message keys. Id 1
    // gets a single OK button, id 89 gets yes/no, and any other id shows the text with no buttons.
    private void showDialog(int whichDialog, Bundle extras) {
        if (extras != null && extras.containsKey("ChatDocumentFragment#DIALOG_TITLE") && extras
                .containsKey("ChatDocumentFragment#DIALOG_MESSAGE")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Consumes only the first press of the search key. Every other key returns false and
            // keeps its default handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    boolean handle = i == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0;
                    return handle;
                }
            });
            builder.setTitle(extras.getString("ChatDocumentFragment#DIALOG_TITLE"));
            builder.setMessage(extras.getString("ChatDocumentFragment#DIALOG_MESSAGE"));
            switch (whichDialog) {
                case 1:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case 89:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                            // The ids are joined with commas, for example ["a","b"] becomes "a,b".
                            // The selection stays in place until a successful response removes the
                            // items.
                            getDeleter().deleteMessages(TextUtils.join(",",adapter.selectedIds));
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
            // The buttons dismiss through the field, so it must point to the dialog now being
            // shown. The earlier dialog is closed first.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }else {
            Logger.debug("ChatDocumentFragment", "showCustomDialog(): bundle is null");
        }
    }

    // The first query is posted on rootView to run 1000 ms later on the main thread, after
    // onCreate has set conversationId.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryMedia();
            }
        }, 1000);
    }

    // Saved state takes priority. On a fresh start, fragment arguments are tried first and then
    // the host intent's extras. An id that is still empty ends the activity.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {

            Bundle intentExtras = getArguments();
            if (intentExtras == null) {
                Intent startingIntent = getActivity().getIntent();
                if (startingIntent != null && startingIntent.getExtras() != null) {
                    intentExtras = startingIntent.getExtras();
                }
            }

            if (intentExtras != null) {
                conversationId = intentExtras.getString(MediaChatTabActivity.messageIdKey);
            }
        }else {
            conversationId = savedInstanceState.getString(MediaChatTabActivity.messageIdKey);
        }
        if(TextUtils.isEmpty(conversationId)) {
            getActivity().finish();
        }
    }

    // Builds a query only for id 8 and returns null for any other id. It selects chooser "4" rows
    // of this conversation, oldest first by received date, with all columns, which onLoadFinished
    // reads by index.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Logger.info("ChatDocumentFragment", "onCreateLoader()");
        if (id != 8)
            return null;
        return new CursorLoader(getActivity(), DataContract.Conversations.CONTENT_URI,
                null,
                "CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=? AND CONVERSATION_ATTACHMENTS IS NOT NULL  AND 23 IS NOT NULL",
                new String[]{"4", conversationId}, "CONVERSATION_RECEIVED_DATE ASC");
    }

    // Removes all menu items. In selection mode with a custom action bar view, it hides the person
    // image and shows the selected count in the name text, for example a count of 2 from two
    // selected ids.
    @Override
    @SuppressLint({ "NewApi" })
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        View customView = ((BaseActivity) getActivity()).getSupportActionBar().getCustomView();
        if (customView != null && selectionMode && adapter != null) {
            customView.findViewById(R.id.frame_layout_person_image).setVisibility(View.GONE);
            ((TextView) customView.findViewById(R.id.TextView_sender_name)).setText(String.format(getResources().getString(R.string.number_of_items_selected), "" + adapter.getSelectedCount()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // rootView must be assigned before bindViews and initActionBar, since both look up views or
    // the action bar through it.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("ChatDocumentFragment", "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_media_grid, container, false);
        bindViews();
        initActionBar();
        return rootView;
    }

    // Only asks the adapter to redraw; the items it already holds are kept.
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.info("ChatDocumentFragment", "onLoaderReset()");
        adapter.notifyDataSetChanged();
    }


    // In selection mode the home press only clears the selection. Otherwise the activity is
    // finished, so a second press leaves the screen.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.info("ChatDocumentFragment", "onOptionsItemSelected()");
        if (item.getItemId() == android.R.id.home) {
            if (selectionMode && adapter != null) {
                adapter.clearSelection();
                return true;
            }
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    // Detaching the deleter makes any callback arriving after pause return early. The dialog is
    // dismissed and dropped so no dialog outlives the pause.
    @Override
    public void onPause() {
        getDeleter().setActivity(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    // Reattaches the deleter so deletes and their callbacks can use the activity again.
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("ChatDocumentFragment", "onResume()");
        getDeleter().setActivity(getActivity());
    }

    // Stores the id under the same key that onCreate reads back when savedInstanceState is not
    // null.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("ChatDocumentFragment", "onSaveInstanceState ");
        outState.putString(MediaChatTabActivity.messageIdKey, conversationId);
        super.onSaveInstanceState(outState);
    }

    // Keeps the displayed items and the selected message ids. Selection is by message id, not by
    // position, so it follows the data, and every change also updates the fragment's selection bar
    // and menu.
    private class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<String> selectedIds = new ArrayList<String>();
        private ArrayList<DocumentItem> items;

        /**
         * Clearing the selection at construction hides the delete bar and resets selectionMode for
         * the new list.
         */
        DocumentAdapter(ArrayList<DocumentItem> items) {
            this.items = items;
            clearSelection();
        }

        /**
         * Resets the shared selectionMode, hides the delete bar, redraws every row without
         * highlight and refreshes the options menu.
         */
        public void clearSelection() {
            selectionMode = false;
            selectedIds.clear();
            deleteButtonsLayout.setVisibility(View.GONE);
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        public int getSelectedCount() {
            return selectedIds.size();
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        /**
         * Starts from an empty selection, then selects one id. The delete label becomes the delete
         * text followed by the count, for example " (1)".
         */
        public void startSelection(String messageId) {
            clearSelection();
            selectionMode = true;
            deleteButtonsLayout.setVisibility(View.VISIBLE);
            selectedIds.add(messageId);
            deleteTextView.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_grid_item, parent, false);
            return new ThumbnailHolder(v);
        }

        /**
         * Removes every item whose message id is selected, iterating over a copy so items can be
         * changed during the loop. A message with three attachments therefore loses all three
         * items.
         */
        public void removeSelectedDocuments() {
            Logger.info("ChatDocumentFragment", "removeDocument()");
            if (items != null) {
                ArrayList<DocumentItem> toRemove = new ArrayList<>(items);
                for (DocumentItem item : toRemove) {
                    if (item!=null && selectedIds.contains(item.messageId)) {
                        items.remove(item);
                    }
                }
                // clearSelection() empties selectedIds, so the count is taken first
                int removedCount = selectedIds.size();
                clearSelection();
                notifyDataSetChanged();
                ToastUtils.showToastText(String.format(getResources().getString(R.string.x_has_been_delete_successfully), removedCount > 1 ?
                        getResources().getString(R.string.documents) : getResources().getString(R.string.document)), getActivity(), false);
            }
        }

        /**
         * Replaces the list and clears any selection, because the old ids may no longer match the
         * new items.
         */
        void setItems(ArrayList<DocumentItem> items) {
            this.items = items;
            clearSelection();
        }

        /**
         * For each row it sets the highlight, wires click and long-click and loads the thumbnail.
         * The file type code is worked out from the path at each bind and passed to openFile when
         * the item is tapped.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (items != null) {
                final DocumentItem item = items.get(position);
                if (item != null) {
                    final byte fileTypeCode = FileSystemHelper.getFileTypeCode(item.path);

                    // Highlighted only when selection mode is on and the item's message id is
                    // selected; otherwise the background is reset to transparent, since recycled
                    // views may still carry the highlight.
                    if (selectionMode) {
                        if (selectedIds.contains(item.messageId)) {
                            ((ThumbnailHolder) holder).rootView.setBackgroundColor(getResources().getColor(R.color.primary_color_40_per_transparent));
                        }else {
                            ((ThumbnailHolder) holder).rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    }else {
                        ((ThumbnailHolder) holder).rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    ((ThumbnailHolder) holder).thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap in selection mode toggles the id. For example, ["a"] plus a
                            // tap on an item of "b" gives ["a","b"] and a count of 2. Removing the
                            // last id keeps selection mode on with a count of 0, and the delete
                            // button then shows a toast.
                            if (selectionMode) {
                                if (selectedIds.contains(item.messageId)) {
                                    selectedIds.remove(item.messageId);
                                }else {
                                    selectedIds.add(item.messageId);
                                }
                                deleteTextView.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                                ChatDocumentFragment.DocumentAdapter.this.notifyDataSetChanged();
                                refreshOptionsMenu();
                            }else {
                                FileSystemHelper.openFile(item.path, fileTypeCode, getActivity());
                            }
                        }
                    });

                    ((ThumbnailHolder) holder).thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Returning true in both cases consumes the long press, so the plain
                            // click handler does not also run.
                            if (selectionMode) {
                                return true;
                            }else {
                                startSelection(item.messageId);
                                return true;
                            }
                        }
                    });
                    // Every thumbnail uses the shared ImageLoader and the cached display options,
                    // keyed by the item's normalized path.
                    loadImage(getActivity(),
                            ((ThumbnailHolder) holder).thumbnail,
                            getImageLoader(),
                            null,
                            getDisplayOptions(),
                            item.path, false);
                }
            }
        }

        /**
         * Looks up the thumbnail and root views once per holder and hides the progress bar view
         * for every created holder.
         */
        private class ThumbnailHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RelativeLayout rootView;

            ThumbnailHolder(View v) {
                super(v);
                thumbnail = (ImageView) v.findViewById(R.id.ImageView_thumnail);
                rootView = (RelativeLayout) v.findViewById(R.id.root_view);
                v.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
            }
        }
    }

    // One listed attachment. path is the normalized URI used for the thumbnail and for opening the
    // file, and messageId ties it to selection and deletion.
    private class DocumentItem {
        public String path, messageId;

        public DocumentItem(String path, String messageId) {
            this.path = path;
            this.messageId = messageId;
        }
    }
}
