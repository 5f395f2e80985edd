/*
 * Shows a fundraiser's photos or documents as a grid, lets a user with the right privilege select
 * and delete items, and opens a full-screen preview on tap. onCreate reads the fundraiser id and a
 * media type byte (1 for photos, 3 for documents) from the intent or from saved state, then
 * initViews wires the controls and asks the inner MediaService to load the fundraiser. Each server
 * response feeds renderMediaInGrid, which stores the list in mediaList, rebinds MediaAdapter and
 * updates the title and menu. The activity, the adapter and the service all share the same state:
 * isLoading, isDeleteMode, canDelete and the adapter's selectedIds. onPause clears the service's
 * activity reference and onResume sets it again, so callbacks that arrive while paused skip their
 * UI work.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.FundraiserDocsRequest;
import com.brirorix.instateam.model.FundraiserGetResponse;
import com.brirorix.instateam.model.FundraiserImagesRequest;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.TeamDocPreview;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fundraiser media grid screen
 *
 *
 */
public class FundraiserPhotoGridActivity extends BaseActivity {

    /**
     * Serves both as the log tag and as the prefix of the two extra keys below.
     */
    private static final String CLS_NAME = "FundraiserPhotoGridActivity";

    /**
     * Resolves to "FundraiserPhotoGridActivity#FUNDRAISER_ID"; the same key is used for the launch
     * intent and for the saved-state bundle, so onCreate reads either source the same way.
     */
    private static final String STRING_EXTRA_FUNDRAISER_ID = CLS_NAME + "#FUNDRAISER_ID";

    /**
     * Holds a byte; isPhotoMode tests for 1 and isDocumentMode for 3, and 1 is the default when
     * the extra or saved value is absent.
     */
    private static final String BYTE_EXTRA_MEDIA_TYPE = CLS_NAME + "#MEDIA_TYPE";

    /**
     * Sent as the path argument of the load request and of both delete requests.
     */
    private String fundraiserId;

    /**
     * Also copied into every TeamDocPreview built on a tap, so the preview screen receives the
     * same type value.
     */
    private byte mediaType;

    /**
     * Last list handed to renderMediaInGrid; it stays null until the first successful load, and
     * the delete callbacks, the cancel button and the options menu all read it.
     */
    private ArrayList<FileInformation> mediaList;

    private RecyclerView recyclerView;

    /**
     * Created on the first render; later renders only swap its items, which also clears the
     * selection.
     */
    private MediaAdapter mediaAdapter;

    /**
     * Filled lazily by getImageLoader with the library's shared ImageLoader instance.
     */
    private ImageLoader imageLoader;

    /**
     * One in-flight flag shared by loadMedia, deleteImages and deleteDocuments; while a load or a
     * delete is running, another load or delete request does nothing.
     */
    private boolean isLoading;

    /**
     * Built once by getDisplayOptions and reused for every photo thumbnail.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Created lazily by getMediaService so that the same instance keeps its activity reference
     * across calls.
     */
    private MediaService mediaService;

    /**
     * Bar holding the delete and cancel buttons; it is visible only while in delete mode.
     */
    private LinearLayout deleteButtons;

    /**
     * True between renderDeletionMediaInGrid and the next clearSelection; it decides how cells
     * draw, what a tap does and which menu items appear.
     */
    private boolean isDeleteMode;
    /**
     * Its label carries the selection count, for example "Delete (2)" after two cells are ticked.
     */
    private TextView deleteButton;

    /**
     * Pull-to-refresh container; its own spinner is hidden at once and the progress indicator is
     * used instead.
     */
    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Starts false and is set only after a successful load; it gates both the delete menu item and
     * tick toggling.
     */
    private boolean canDelete;

    /**
     * Raw privilege value from the last loaded fundraiser; canDelete is computed from it.
     */
    private int privilege;

    /**
     * Initialize views
     */
    private void initViews() {
        // Views must be looked up before any adapter exists, because the adapter constructor calls
        // clearSelection, which hides deleteButtons.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        deleteButtons = (LinearLayout) findViewById(R.id.LinearLayout_delete_buttons);
        deleteButton = (TextView) findViewById(R.id.TextView_delete);

        // Tells the RecyclerView that item content does not change its size, so it can skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_media);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Hides the pull spinner right away; loadMedia shows the progress
                        // indicator itself and ignores the pull if a request is already running.
                        swipeRefreshLayout.setRefreshing(false);
                        getMediaService().loadMedia();
                    }
                });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        // The delete button asks for confirmation and then sends the ids that are currently
        // selected.
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mediaAdapter != null) {
                            // With nothing selected, a toast asks the user to pick an item, and no
                            // dialog or request follows.
                            if(!mediaAdapter.selectedIds.isEmpty()) {
                                String confirmMessage = null;
                                // The plural string is used for two or more items; for example,
                                // three selected photos fill the template with the photos string,
                                // and one selected photo uses the singular template with the photo
                                // string.
                                if(mediaAdapter.selectedIds.size() > 1) {
                                    confirmMessage = String.format(getResources().getString(R.string.want_to_remove_these_conversation), getResources().getString(isPhotoMode() ? R.string.photos_small_caps : R.string.documents_small_caps));
                                } else {
                                    confirmMessage = String.format(getResources().getString(R.string.want_to_remove_this_conversation), getResources().getString(isPhotoMode() ? R.string.photo_small_caps : R.string.document_small_caps));
                                }
                                showAlertDialog(createAlertDialogBuilder().
                                        setTitle(R.string.app_name).
                                        setMessage(confirmMessage).
                                        setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dialog closes first; the request then starts
                                                // and shows its own progress indicator.
                                                dialog.dismiss();
                                                // The media type picks the endpoint; a type that is
                                                // neither photo nor document sends nothing.
                                                if(isPhotoMode()) {
                                                    // Passes the adapter's own selectedIds list; the
                                                    // success callback reads that same list again to
                                                    // filter out the deleted items.
                                                    getMediaService().deleteImages(mediaAdapter.selectedIds);
                                                } else if (isDocumentMode()) {
                                                    getMediaService().deleteDocuments(mediaAdapter.selectedIds);
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                                ));
                            } else {
                                // The third argument is passed as false here, as in every toast
                                // call in this screen.
                                ToastUtils.showToastRes(isPhotoMode() ? R.string.select_any_photo_to_delete : R.string.select_any_document_to_delete,
                                        FundraiserPhotoGridActivity.this, false);
                            }
                        }
                    }
                }
        );

        // Cancel leaves delete mode and redraws the last loaded list without ticks.
        findViewById(R.id.TextView_delete_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mediaAdapter != null) {
                            mediaAdapter.clearSelection();
                        }
                        // renderMediaInGrid calls setItems, which clears the selection again, and
                        // then rebuilds the options menu that delete mode had emptied.
                        renderMediaInGrid(mediaList);
                    }
                }
        );

        // The activity must be set before loadMedia, because loadMedia returns at once while the
        // service holds no activity; onResume sets it again later.
        getMediaService().setActivity(this);
        getMediaService().loadMedia();
    }

    /**
     * Render thumbnails of photos/documents in grid items
     * @param allMedia array list of all photos/documents items
     */
    private void renderMediaInGrid(ArrayList<FileInformation> allMedia) {
        // All list changes (first load, reload, deletion, cancel) end up here, so the title, the
        // empty message and the menu stay in step with the adapter.
        Logger.logLine(CLS_NAME, "renderMediaInGrid()");

        // Stored before the menu is refreshed, because onOptionsItemSelected ignores most items
        // while mediaList is null.
        this.mediaList = allMedia;

        refreshOptionsMenu();

        // Both branches leave delete mode, because setItems and the constructor both call
        // clearSelection.
        if(mediaAdapter != null) {
            mediaAdapter.setItems(allMedia);
        } else {
            mediaAdapter = new MediaAdapter(FundraiserPhotoGridActivity.this, allMedia);
            recyclerView.setAdapter(mediaAdapter);
        }

        // Used only when isDocumentMode holds; any other type shows the images title.
        int resId = R.string.documents;

        // A null or empty list shows the empty message and a title without a count, which also
        // keeps the delete item out of the menu.
        if(allMedia == null || allMedia.isEmpty()) {
            findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(isDocumentMode() ? resId : R.string.images);
        } else {
            findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
            // With three photos the title reads as the images string followed by " (3)"; with no
            // photos the branch above shows just the bare images string.
            getSupportActionBar().setTitle(getResources().getString(isDocumentMode() ? resId : R.string.images) + " (" +allMedia.size()+")");
        }

        // The menu is refreshed again after the empty message's visibility has been set, because
        // onCreateOptionsMenu reads that visibility to decide whether to offer delete.
        refreshOptionsMenu();
    }

    /**
     * Binds FileInformation items to grid cells, keeps the ids of ticked cells, and reads and
     * writes the activity's isDeleteMode, canDelete and delete button.
     */
    private class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * May be null; getItemCount then reports 0 and binding skips its work.
         */
        private ArrayList<FileInformation> items;

        private LayoutInflater inflater;

        /**
         * Holds FileInformation.id values rather than positions, so the selection is kept when
         * cells are rebound; each id appears at most once because a tap toggles it.
         */
        private ArrayList<String> selectedIds;

        /**
         * Calling clearSelection here resets delete mode and hides the delete bar each time the
         * adapter is created.
         */
        MediaAdapter(Context context, ArrayList<FileInformation> items) {
            selectedIds = new ArrayList<>();
            inflater = LayoutInflater.from(context);
            this.items = items;
            clearSelection();
        }

        /**
         * Resets the activity to normal mode: the ticks go, the delete bar hides, every cell is
         * redrawn and the menu is rebuilt.
         */
        void clearSelection() {
            isDeleteMode = false;
            selectedIds.clear();
            deleteButtons.setVisibility(View.GONE);
            notifyDataSetChanged();
            refreshOptionsMenu();
        }

        @Override
        public int getItemCount() {
            // A null list counts as 0, so the grid stays empty rather than failing.
            return items == null ? 0 : items.size();
        }

        int getSelectedCount() {
            return selectedIds.size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell uses the same layout; viewType is not used.
            return new PhotoViewHolder(inflater.inflate(R.layout.photo_grid_item, parent, false));
        }

        void setItems(ArrayList<FileInformation> items) {
            // Swapping the list always drops any selection, because old ids may not match the new
            // items.
            this.items = items;
            clearSelection();
        }

        void showDocumentDeleteSuccess() {
            // Must run before the selection is cleared, because the plural form depends on
            // selectedIds.size() at that moment.
            Logger.logLine(CLS_NAME, "showDocumentDeleteSuccessMessage()");
            if (items != null) {
                // Two or more selected ids choose the plural documents string, and one chooses the
                // singular.
                String deleteSuccess = String.format(getResources().getString(R.string.x_has_been_delete_successfully),selectedIds.size() > 1 ?
                        getResources().getString(R.string.documents) : getResources().getString(R.string.document));

                ToastUtils.showToastText(deleteSuccess, FundraiserPhotoGridActivity.this, false);
            }
        }

        void showPhotoDeleteSuccess() {
            // Same ordering need as the document variant: the message counts selectedIds before
            // renderMediaInGrid clears them.
            Logger.logLine(CLS_NAME, "showPhotoDeleteSuccessMessage()");
            if (items != null) {
                String deleteSuccess = String.format(getResources().getString(R.string.x_has_been_delete_successfully),selectedIds.size() > 1 ?
                        getResources().getString(R.string.photos) :  getResources().getString(R.string.photo));
                ToastUtils.showToastText(deleteSuccess, FundraiserPhotoGridActivity.this, false);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // Cell state comes from three flags: delete mode, whether the item's id is selected,
            // and canDelete.
            if (items != null) {
                final FileInformation item = items.get(position);
                if (item != null) {
                    PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

                    // Delete mode has three looks: selected cells get a checked tick and an
                    // overlay, unselected cells get an empty tick when deletion is allowed, and
                    // otherwise no tick.
                    if(isDeleteMode) {
                        if(selectedIds.contains(item.id)) {
                            holder.tick.setVisibility(View.VISIBLE);
                            holder.semiTransparent.setVisibility(View.VISIBLE);
                            holder.tick.setImageDrawable(holder.tick.getContext().getResources().getDrawable(R.drawable.ic_radio_checked));
                        } else {
                            if(canDelete) {
                                holder.tick.setImageDrawable(holder.tick.getContext().getResources().getDrawable(R.drawable.ic_action_uncheck));
                                holder.tick.setVisibility(View.VISIBLE);
                                holder.semiTransparent.setVisibility(View.GONE);
                            } else {
                                holder.tick.setVisibility(View.GONE);
                                holder.semiTransparent.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.tick.setVisibility(View.GONE);
                        holder.semiTransparent.setVisibility(View.GONE);
                    }

                    // A new listener is attached on every bind, so the item and position it uses
                    // always belong to the current binding.
                    holder.thumbnail.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isDeleteMode) {
                                        // need to send select photo
                                        if(canDelete) {
                                            // A tap toggles the id; for example, tapping the same
                                            // cell twice adds and then removes it, bringing the
                                            // count back to where it started.
                                            if(selectedIds.contains(item.id)) {
                                                selectedIds.remove(item.id);
                                            } else {
                                                selectedIds.add(item.id);
                                            }
                                            // The label, the cell drawing and the menu are all
                                            // refreshed together after each toggle, so the shown
                                            // count always matches selectedIds.
                                            deleteButton.setText(getString(R.string.delete)+ " ("+getSelectedCount()+")");
                                            notifyDataSetChanged();
                                            refreshOptionsMenu();
                                        }
                                    } else {
                                        // need to show full screen pager
                                        final ArrayList<TeamDocPreview> docPreviews = new ArrayList<>();
                                        // Builds a preview for every item in the list, not only
                                        // the tapped one, so the preview screen can page through
                                        // all of them.
                                        for(FileInformation fileInfo: items){
                                            TeamDocPreview preview = new TeamDocPreview();
                                            preview.type = mediaType;
                                            preview.url = fileInfo.getFileUrl();
                                            docPreviews.add(preview);
                                        }

                                        // The preview list goes through a field on the application
                                        // object and is not put in the intent; only the start
                                        // position travels as an extra.
                                        final MainApplication application = (MainApplication) FundraiserPhotoGridActivity.this.getApplication();
                                        application.teamDocPreviews = docPreviews;
                                        final Intent intent = new Intent(FundraiserPhotoGridActivity.this, TeamDocumentPreviewActivity.class);
                                        // The position is the one captured at bind time; tapping
                                        // the third cell opens the preview at index 2 of the list
                                        // built above.
                                        intent.putExtra("TeamDocumentPreviewActivity#STRING_EXTRA_PAGE_POSITION", position);

                                        startActivity(intent);
                                    }
                                }
                            }
                    );

                    // Documents go through the base class's loadImage with the file URL, while
                    // photos use the image loader directly with item.url.
                    if(isDocumentMode()) {
                        loadImage(FundraiserPhotoGridActivity.this, holder.thumbnail, getImageLoader(), null,
                                null, item.getFileUrl(), false);
                    } else {
                        // The ImageViewAware wraps the thumbnail, and the same wrapper is handed
                        // to ImageFailListener so a failed load can be handled on that view.
                        ImageViewAware imageAware = new ImageViewAware(holder.thumbnail, false);
                        getImageLoader().displayImage(item.url, imageAware, getDisplayOptions(), new ImageFailListener(FundraiserPhotoGridActivity.this, imageAware));
                    }
                }
            }
        }

        /**
         * Holds the three image views of a grid cell; the thumbnail receives the tap listener.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder  {

            ImageView thumbnail;

            ImageView tick;

            ImageView semiTransparent;

            PhotoViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.ImageView_thumnail);
                // The cell's progress bar is hidden once, when the view is created, and never
                // shown by this adapter.
                itemView.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
                tick = (ImageView) itemView.findViewById(R.id.ImageView_tick);
                semiTransparent = (ImageView) itemView.findViewById(R.id.ImageView_semi_transparent);
            }
        }
    }


    /**
     * Check if mode is photo
     * @return true if mode is photo
     */
    private boolean isPhotoMode() {
       // Value 1 is also the default type that onCreate uses when none is supplied.
       return mediaType == 1;
    }

    /**
     * Runs the fundraiser load and the two delete requests, and routes their results back into the
     * activity's views and shared flags.
     */
    public class MediaService {

        /**
         * Null while the activity is paused; each request method and callback checks it before
         * touching the UI.
         */
        private Activity activity;

        /**
         * Returns false in two cases: with no activity it returns quietly, and with no network it
         * hides progress, clears isLoading and shows an alert.
         */
        private boolean checkNetworkAvailable() {
            if(activity == null) {
                return false;
            } else if(!NetworkUtils.isNetworkAvailable(activity)){
                Logger.logMessage(CLS_NAME, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                isLoading = false;
                showAlertDialog(
                        createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_not_available_msg)
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }
                                )
                );
                return false;
            }
            return true;
        }

        /**
         * Load photos/documents of the fundraiser
         */
        void loadMedia() {
            // The isLoading guard means a second refresh while a load or a delete is running is
            // ignored.
            Logger.logLine(CLS_NAME, "loadMedia()");
            if(!isLoading) {
                isLoading = true;
                // isLoading is set first and then put back on each early return, so a skipped
                // attempt never leaves the flag stuck at true.
                if(activity == null) {
                    isLoading = false;
                    return;
                }
                if(!checkNetworkAvailable()) {
                    isLoading = false;
                    return;
                }
                showProgressIndicator();

                // The pull spinner is hidden again here because this method is also reached from
                // the menu and from initViews.
                swipeRefreshLayout.setRefreshing(false);

                final Call<FundraiserGetResponse> call = RequestManager.getInstance().getFundraiserService(activity).
                        getFundraiser(fundraiserId);
                // The call is tracked in networkCalls, and each callback path that clears
                // isLoading also removes it.
                networkCalls.add(call);
                call.enqueue(new Callback<FundraiserGetResponse>() {

                    @Override
                    public void onResponse(Call<FundraiserGetResponse> call, Response<FundraiserGetResponse> response) {
                        // When the response arrives while paused, only the loading state, the
                        // spinner and the call bookkeeping are reset; no message is shown and
                        // nothing is rendered.
                        if (activity == null && !isFinishing()) {
                            isLoading = false;
                            hideProgressIndicator();
                            swipeRefreshLayout.setRefreshing(false);
                            removeNetworkCall(call);
                        }
                        if (activity != null && !isFinishing()) {
                            removeNetworkCall(call);
                            isLoading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            Logger.logMessage(CLS_NAME, "loadMedia(): Success Case");
                            hideProgressIndicator();
                            // Hidden before rendering, because renderMediaInGrid shows the message
                            // again if the resulting list is empty.
                            findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);

                            if (response != null && response.isSuccessful()) {
                                FundraiserGetResponse fundraiserResponse = response.body();

                                if (fundraiserResponse != null) {
                                    // Success needs both an HTTP 2xx and a body status of 200;
                                    // other body statuses show the server's error message if one
                                    // is present.
                                    if (fundraiserResponse.status == 200) {
                                        Logger.logMessage(CLS_NAME, "Fundraiser media loaded");
                                        if(fundraiserResponse.fundraiser != null) {
                                            // Privilege and canDelete are updated before the
                                            // render, so the menu rebuilt during rendering already
                                            // offers or hides delete correctly.
                                            privilege = fundraiserResponse.fundraiser.privilege;
                                            canDelete = Person.hasPrivilege(privilege, 8192);
                                        }
                                        // A type that is neither photo (1) nor document (3)
                                        // renders nothing. An empty or missing list is rendered
                                        // as an empty list, which shows the empty message.
                                        if (isPhotoMode()) {
                                            if (fundraiserResponse.fundraiser != null && fundraiserResponse.fundraiser.images != null && !fundraiserResponse.fundraiser.images.isEmpty()) {
                                                renderMediaInGrid(fundraiserResponse.fundraiser.images);
                                            } else {
                                                renderMediaInGrid(new ArrayList<FileInformation>());
                                            }
                                        } else if (isDocumentMode()) {
                                            if (fundraiserResponse.fundraiser != null && fundraiserResponse.fundraiser.documents != null && !fundraiserResponse.fundraiser.documents.isEmpty()) {
                                                renderMediaInGrid(fundraiserResponse.fundraiser.documents);
                                            } else {
                                                renderMediaInGrid(new ArrayList<FileInformation>());
                                            }
                                        }

                                        // A further menu rebuild after rendering; it runs even
                                        // when the media type matched neither branch above and
                                        // nothing was rendered.
                                        refreshOptionsMenu();
                                    } else {
                                        // If the body has no error object, this path shows nothing
                                        // to the user and only logs.
                                        Logger.logMessage(CLS_NAME, "loadMedia(): Success Case: error case");
                                        if(fundraiserResponse.error != null) {
                                            Logger.logMessage(CLS_NAME, "code = "+fundraiserResponse.error.code);
                                            Logger.logMessage(CLS_NAME, "msg = "+fundraiserResponse.error.msg);
                                            showMessageText(fundraiserResponse.error.msg);
                                        }
                                    }
                                }
                            } else if (response != null) {
                                // For a non-2xx reply, the error body is parsed into a
                                // CommonResponse; its message is shown if present, and the generic
                                // network error otherwise.
                                Logger.logMessage(CLS_NAME, "loadMedia(): Un-success Case: "+response.message());

                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage(CLS_NAME, "code = "+errorResponse.error.code);
                                    Logger.logMessage(CLS_NAME, "msg = "+errorResponse.error.msg);
                                    showMessageText(errorResponse.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                // A null response falls back to the generic network error message.
                                Logger.logMessage(CLS_NAME, "loadMedia(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }
                    }

                    @Override
                    public void onFailure(final Call<FundraiserGetResponse> call, Throwable t) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            isLoading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            // network call removed
                            removeNetworkCall(call);
                        }
                        if (activity != null && !isFinishing()) {
                            removeNetworkCall(call);
                            isLoading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            hideProgressIndicator();
                            Logger.logMessage(CLS_NAME, "loadMedia(): ERROR Case");
                            // A canceled call ends without a dialog, so only real failures show an
                            // alert.
                            if(!call.isCanceled()) {
                                showAlertDialog(
                                        createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.network_error)
                                                .setPositiveButton(
                                                        R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                )
                                );
                            }
                        }
                    }
                });
            }
        }

        /**
         * Delete photos items
         * @param selectedImageIds array list of selected photo items
         */
        void deleteImages(final ArrayList<String> selectedImageIds) {
            // Does nothing when paused, when the list is null or empty, when another request is
            // running, or when there is no network.
            Logger.logLine(CLS_NAME, "deleteImages()");
            if(activity == null) {
                return;
            } else if(selectedImageIds != null && !selectedImageIds.isEmpty()) {
                if(isLoading) {
                    return;
                }
                if(!checkNetworkAvailable()) {
                    return;
                }
                // isLoading is set only after all the guards pass, so a rejected attempt leaves
                // the flag as it was.
                isLoading = true;
                showProgressIndicator();

                RequestManager.FundraiserApi apiService = RequestManager.getInstance().getFundraiserService(activity);

                FundraiserImagesRequest request = new FundraiserImagesRequest();
                // The request body carries the selected ids as they are, for example ["a", "b"]
                // for two ticked photos.
                request.imageIds = selectedImageIds;

                final Call<CommonResponse> call = apiService.deleteFundraiserImage(fundraiserId, request);
                networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            isLoading = false;
                            // network call removed
                            removeNetworkCall(call);
                        }
                        if (activity != null && !isFinishing()) {
                            removeNetworkCall(call);
                            isLoading = false;
                            Logger.logMessage(CLS_NAME, "deleteImages(): Success Case");

                            if (response != null && response.isSuccessful()) {
                                CommonResponse commonResponse = response.body();

                                if (commonResponse != null) {
                                    if (commonResponse.status == 200) {
                                        Logger.logMessage(CLS_NAME, "deleteImages(): Success Case : 200");
                                        if(mediaAdapter != null) {
                                            mediaAdapter.showPhotoDeleteSuccess();
                                            // Filters out the deleted ids before the render clears
                                            // the selection; for example, with items a, b and c
                                            // and selection [b], mediaList becomes [a, c] and the
                                            // title count drops to 2.
                                            if(mediaList != null && !mediaList.isEmpty()) {
                                                ArrayList<FileInformation> tmpList = new ArrayList<>();
                                                for(FileInformation fileInfo : mediaList) {
                                                    if(!mediaAdapter.selectedIds.contains(fileInfo.id)) {
                                                        tmpList.add(fileInfo);
                                                    }
                                                }
                                                mediaList = tmpList;
                                            }
                                            // Rendering also calls setItems, which clears
                                            // selectedIds and leaves delete mode after a
                                            // successful delete.
                                            renderMediaInGrid(mediaList);
                                        }

                                        // Marks the result as OK, so an activity that started this
                                        // screen for a result can tell that media changed.
                                        setResult(Activity.RESULT_OK);

                                    } else {
                                        Logger.logMessage(CLS_NAME, "deleteImages(): Success Case: error case");
                                        if(commonResponse.error != null) {
                                            Logger.logMessage(CLS_NAME, "code = "+commonResponse.error.code);
                                            Logger.logMessage(CLS_NAME, "msg = "+commonResponse.error.msg);
                                            showMessageText(commonResponse.error.msg);
                                        }
                                    }
                                }
                            } else if (response != null) {
                                Logger.logMessage(CLS_NAME, "deleteImages(): Un-success Case: "+response.message());

                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage(CLS_NAME, "code = "+errorResponse.error.code);
                                    Logger.logMessage(CLS_NAME, "msg = "+errorResponse.error.msg);
                                    showMessageText(errorResponse.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error_media_remove_failed);
                                }

                            } else {
                                Logger.logMessage(CLS_NAME, "deleteImages(): Un-success Case");
                                showMessageRes(R.string.network_error_media_remove_failed);
                            }

                            // Hidden only after the response has been handled, so the indicator
                            // stays up while the list is re-rendered.
                            hideProgressIndicator();
                        }
                    }

                    @Override
                    public void onFailure(final Call<CommonResponse> call, Throwable t) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            isLoading = false;
                            // network call removed
                            removeNetworkCall(call);
                        }
                        if (activity != null && !isFinishing()) {
                            removeNetworkCall(call);
                            isLoading = false;
                            hideProgressIndicator();
                            Logger.logMessage(CLS_NAME, "deleteImages(): ERROR Case");
                            if(!call.isCanceled()) {
                                showAlertDialog(
                                        createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.network_error_media_remove_failed)
                                                .setPositiveButton(
                                                        R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                )
                                );
                            }
                        }
                    }
                });
            }
        }

        /**
         * Delete documents items
         * @param selectedDocumentIds array list of selected documents items
         */
        void deleteDocuments(final ArrayList<String> selectedDocumentIds) {
            // Same guards and flow as deleteImages, but it sends document ids to the document
            // endpoint and uses document wording in the messages.
            Logger.logLine(CLS_NAME, "deleteDocuments()");
            if(activity == null) {
                return;
            } else if(selectedDocumentIds != null && !selectedDocumentIds.isEmpty()) {
                if(isLoading) {
                    return;
                }
                if(!checkNetworkAvailable()) {
                    return;
                }
                isLoading = true;
                showProgressIndicator();

                RequestManager.FundraiserApi apiService = RequestManager.getInstance().getFundraiserService(activity);

                FundraiserDocsRequest request = new FundraiserDocsRequest();
                // Document ids travel in their own request type, in the documentIds field.
                request.documentIds = selectedDocumentIds;

                final Call<CommonResponse> call = apiService.deleteFundraiserDocument(fundraiserId, request);
                networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            isLoading = false;
                            // network call removed
                            removeNetworkCall(call);
                        }
                        if (activity != null && !isFinishing()) {
                            removeNetworkCall(call);
                            isLoading = false;
                            Logger.logMessage(CLS_NAME, "deleteDocuments(): Success Case");

                            if (response != null && response.isSuccessful()) {
                                CommonResponse commonResponse = response.body();

                                if (commonResponse != null) {
                                    if (commonResponse.status == 200) {
                                        Logger.logMessage(CLS_NAME, "deleteDocuments(): Success Case : 200");
                                        if(mediaAdapter != null) {
                                            mediaAdapter.showDocumentDeleteSuccess();
                                            if(mediaList != null && !mediaList.isEmpty()) {
                                                ArrayList<FileInformation> tmpList = new ArrayList<>();
                                                for(FileInformation fileInfo : mediaList) {
                                                    // The same filter as for photos, based on the ids
                                                    // still held in the adapter's selection at this
                                                    // point.
                                                    if(!mediaAdapter.selectedIds.contains(fileInfo.id)) {
                                                        tmpList.add(fileInfo);
                                                    }
                                                }
                                                mediaList = tmpList;
                                            }
                                            renderMediaInGrid(mediaList);
                                        }

                                        // Set only on a body status of 200; any failure path
                                        // leaves the result untouched.
                                        setResult(Activity.RESULT_OK);
                                    } else {
                                        Logger.logMessage(CLS_NAME, "deleteDocuments(): Success Case: error case");
                                        if(commonResponse.error != null) {
                                            Logger.logMessage(CLS_NAME, "code = "+commonResponse.error.code);
                                            Logger.logMessage(CLS_NAME, "msg = "+commonResponse.error.msg);
                                            showMessageText(commonResponse.error.msg);
                                        }
                                    }
                                }
                            } else if (response != null) {
                                Logger.logMessage(CLS_NAME, "deleteDocuments(): Un-success Case: "+response.message());

                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage(CLS_NAME, "code = "+errorResponse.error.code);
                                    Logger.logMessage(CLS_NAME, "msg = "+errorResponse.error.msg);
                                    showMessageText(errorResponse.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error_media_remove_failed);
                                }

                            } else {
                                Logger.logMessage(CLS_NAME, "deleteDocuments(): Un-success Case");
                                showMessageRes(R.string.network_error_media_remove_failed);
                            }

                            hideProgressIndicator();
                        }
                    }

                    @Override
                    public void onFailure(final Call<CommonResponse> call, Throwable t) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            isLoading = false;
                            // network call removed
                            removeNetworkCall(call);
                        }
                        if (activity != null && !isFinishing()) {
                            removeNetworkCall(call);
                            isLoading = false;
                            hideProgressIndicator();
                            Logger.logMessage(CLS_NAME, "deleteDocuments(): ERROR Case");
                            if(!call.isCanceled()) {
                                showAlertDialog(
                                        createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.network_error_media_remove_failed)
                                                .setPositiveButton(
                                                        R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                )
                                );
                            }
                        }
                    }
                });
            }
        }

        public void setActivity(Activity activity) {
            // Called with the activity in initViews and onResume, and with null in onPause;
            // callbacks read it to decide whether to update the UI.
            this.activity = activity;
        }
    }

    /**
     * Get media load and remove service instance
     * @return the media service
     */
    public MediaService getMediaService() {
        // Lazily creates a single MediaService so that the activity reference set on it is shared
        // by every later call.
        if(this.mediaService == null) {
            this.mediaService = new MediaService();
        }
        return this.mediaService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout comes first, then the ids, then the action bar, then the
        // views, because initViews starts the load, which needs fundraiserId.
        Logger.logLine(CLS_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fundraiser_photo_grid);

        // A fresh launch reads the intent extras; a recreation reads the bundle written in
        // onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if(intent != null && intent.getExtras() != null) {
                this.fundraiserId = intent.getStringExtra(STRING_EXTRA_FUNDRAISER_ID);
                // If the intent has extras but no type, the screen falls back to photo mode; with
                // no extras at all, both fields keep their defaults (null and 0).
                this.mediaType = intent.getByteExtra(BYTE_EXTRA_MEDIA_TYPE, (byte) 1);
            }
        } else {
            this.fundraiserId = savedInstanceState.getString(STRING_EXTRA_FUNDRAISER_ID, null);
            this.mediaType = savedInstanceState.getByte(BYTE_EXTRA_MEDIA_TYPE, (byte) 1);
        }

        // The title set here shows until the first render replaces it with a counted title.
        initActionBar();

        initViews();

        this.loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt from scratch on each refreshOptionsMenu call; in delete mode the menu is left
        // empty.
        menu.clear();
        if(!isDeleteMode) {
            getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
            // Delete is offered only to users with the privilege and only when the empty message
            // is hidden, that is, when some item is listed.
            if(canDelete && findViewById(R.id.TextView_empty_msg).getVisibility() != View.VISIBLE){
                getMenuInflater().inflate(R.menu.delete_menu_item, menu);
                menu.findItem(R.id.menu_delete).setTitle(R.string.delete);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

   /**
     * Init actionbar
     */
    private void initActionBar() {
        // Photo mode and any type other than 3 show the images title.
        Logger.logMessage(CLS_NAME, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isDocumentMode() ? R.string.documents : R.string.images);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is handled in every state, while delete and home depend on isDeleteMode.
        Logger.logMessage(CLS_NAME, "onOptionsItemSelected()");
        // Until a list has been rendered, mediaList is null and every item except refresh is
        // passed on to the base class unhandled.
        if(this.mediaList == null && item.getItemId() != R.id.menu_refresh) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while another request is running, because of the isLoading guard in
                // loadMedia.
                getMediaService().loadMedia();
                break;
            case R.id.menu_delete:
                // A second tap on delete while already in delete mode is consumed without
                // redrawing the grid.
                if(isDeleteMode) {
                    return true;
                }
                refreshOptionsMenu();
                // Switches the grid into selection mode using the list that is already loaded,
                // without a new request.
                renderDeletionMediaInGrid();
                break;
            case android.R.id.home:
                // Up in delete mode only leaves delete mode; outside it, Up closes the screen.
                if(isDeleteMode && mediaAdapter != null) {
                    mediaAdapter.clearSelection();
                    renderMediaInGrid(this.mediaList);
                    return true;
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        // No cleanup happens here beyond the base class; pending callbacks check isFinishing
        // before touching the UI.
        super.onDestroy();
        Logger.logMessage(CLS_NAME, "onDestroy()");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the base class never sees it.
        Logger.logLine(CLS_NAME, "onKeyDown()");
        // The first press of the search key is swallowed, and repeats pass through to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true; // pretend we handled it
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            // pretend we handle long press as well.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // Back first leaves delete mode, if active; a second press then reaches the base
            // class.
            if(exitDeletionMode()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean exitDeletionMode() {
        // Returns true only when it actually left delete mode, so callers know the key or action
        // was consumed.
        if(isDeleteMode && mediaAdapter != null) {
            mediaAdapter.clearSelection();
            renderMediaInGrid(this.mediaList);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // With the reference cleared, any callback that arrives while paused skips messages and
        // rendering.
        Logger.logMessage(CLS_NAME, "onPause()");
        super.onPause();
        getMediaService().setActivity(null);
    }

    @Override
    public void onResume() {
        // Restores the service's activity so later responses can update the UI again.
        super.onResume();
        Logger.logMessage(CLS_NAME, "onResume()");
        getMediaService().setActivity(FundraiserPhotoGridActivity.this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id and the type are saved; the list itself is loaded again after recreation.
        Logger.logMessage(CLS_NAME, "onSaveInstanceState ");
        outState.putString(STRING_EXTRA_FUNDRAISER_ID, this.fundraiserId);
        outState.putByte(BYTE_EXTRA_MEDIA_TYPE, this.mediaType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Check if mode is document
     * @return true if mode is document
     */
    private boolean isDocumentMode() {
        // Value 3 selects document wording, the document endpoint and the loadImage thumbnail
        // path.
        return mediaType == 3;
    }

    /**
     * Show buttons on top to delete any items
     */
    void renderDeletionMediaInGrid() {

        // With no loaded list, this shows the empty message and stays out of delete mode.
        Logger.logLine(CLS_NAME, "renderDeletionMediaInGrid()");
        if(this.mediaList != null) {
            if(mediaAdapter != null) {
                // setItems clears the selection and sets isDeleteMode to false, so delete mode
                // must be turned on after this call, as the lines below do.
                mediaAdapter.setItems(this.mediaList);
            } else {
                mediaAdapter = new MediaAdapter(FundraiserPhotoGridActivity.this, this.mediaList);
                recyclerView.setAdapter(mediaAdapter);
            }

            if(this.mediaList == null || this.mediaList.isEmpty()) {
                findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
            }
            // Set before the redraw, so every cell binds with delete-mode ticks.
            isDeleteMode = true;
            mediaAdapter.notifyDataSetChanged();
            deleteButtons.setVisibility(View.VISIBLE);
            // Starts the counter at zero; each tap on a cell then rewrites it with the current
            // count.
            deleteButton.setText(getString(R.string.delete)+" (0)");

            refreshOptionsMenu();
        } else {
            findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get image loader
     * @return ImageLoader.getInstance() object
     */
    private ImageLoader getImageLoader() {
        // Caches the library's shared loader, so that this and later lookups return the same
        // instance.
        if(this.imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
        }
        return this.imageLoader;
    }

    /**
     * Get display image options
     * @return display options
     */
    private DisplayImageOptions getDisplayOptions() {
        // Uses the same placeholder icon for loading, empty URIs and failures, so a cell never
        // shows blank while its photo is missing.
        if(this.displayOptions == null) {
            final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_picture);
            builder.showImageForEmptyUri(R.drawable.ic_action_picture);
            builder.showImageOnFail(R.drawable.ic_action_picture);
            // Photos are cached in memory and on disk, and decoded as ARGB_8888 bitmaps, which use
            // four bytes per pixel.
            builder.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888);
            this.displayOptions = builder.build();
        }
        return displayOptions;
    }
}
