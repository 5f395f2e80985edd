/*
 * Shows one team member's media in a grid, either photos or, when mediaType is 3, files, and lets
 * the user preview, open, add or delete them. onCreate reads the member id, team id and media type
 * from saved state or arguments and takes the starting list from a MainApplication field.
 * onCreateView builds the RecyclerView, and renderMediaInGrid binds it through MediaGridAdapter.
 * Tab events and onResume/onPause meet in onTabResume/onTabPause, which attach or detach the
 * Activity held by MemberMediaController; its loadMedia and deleteMedia make Retrofit calls only
 * while attached and share the requestInFlight flag. Files are downloaded by FileLoaderAsyncTask
 * before they are opened.
 */
package com.brirorix.instateam.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberDetailResponse;
import com.brirorix.instateam.model.MemberMediaPreview;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.AddMediaForMemberActivity;
import com.brirorix.instateam.ui.phone.MemberMediaPreviewActivity;
import com.brirorix.instateam.ui.phone.MemberMediaTabActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberMediaGridFragment extends BaseFragment {
    /**
     * Filled on first use by getImageLoader, so it should be read through that method rather than
     * directly.
     */
    private ImageLoader imageLoader;
    /**
     * Built on first use by getDisplayOptions(false): picture placeholder, cached in memory and on
     * disk.
     */
    private DisplayImageOptions defaultDisplayOptions;
    /**
     * Built on first use by getDisplayOptions(true): group placeholder, circle-cropped with a
     * light gray border.
     */
    private DisplayImageOptions adminDisplayOptions;
    private RecyclerView recyclerView;
    private MediaGridAdapter adapter;
    private View rootView;
    /**
     * Holds the same list reference as the matching MainApplication field, since onCreate,
     * onTabResume and loadMedia all assign both together.
     */
    private ArrayList<MemberMediaPreview> mediaList;
    /**
     * Starts true, so showCustomDialog refuses to show anything until onTabResume has run once;
     * FileLoaderAsyncTask also reads it to decide whether to open a finished download.
     */
    private boolean paused = true;
    /**
     * Guard so that onTabResume runs once per selection, although both the tab listener and
     * onResume can ask for it.
     */
    private boolean photoTabSelected;
    /**
     * Matching guard for onTabPause, so unselecting a tab and then pausing the fragment does not
     * pause twice.
     */
    private boolean tabPaused;
    private AlertDialog dialog;
    private String memberId;
    private String teamId;
    /**
     * A value of 3 selects the files tab (tab index 1, attachments); any other value, including
     * the default 0, selects photos on tab 0.
     */
    private byte mediaType;
    /**
     * Set when the preview screen returns RESULT_OK; the next onTabResume then re-reads the list
     * from the application object instead of the network.
     */
    private boolean needsMediaReload;
    /**
     * Set when the add screen returns RESULT_OK or a delete succeeds while detached; the next
     * onTabResume then calls loadMedia.
     */
    private boolean needsDeleteReload;
    private int tabIndex;
    /**
     * URLs with a download running; a second tap on the same file while its task is running
     * returns early. Entries are removed in onPostExecute.
     */
    private ArrayList<String> pendingDownloads = new ArrayList<>();
    /**
     * Shared by loadMedia and deleteMedia, so at most one of the two requests is outstanding; each
     * callback and each early exit clears it again.
     */
    private boolean requestInFlight;
    private LinearLayout deleteButtonsLayout;
    private TextView deleteButton;
    /**
     * Set by renderDeletionMediaInGrid and cleared only by clearSelection; the adapter reads it on
     * every bind and every tap.
     */
    private boolean deleteMode;
    private MemberMediaController mediaController;

    /**
     * Caches the library's process-wide ImageLoader instance the first time it is asked for.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Builds each of the two option sets only once and returns the cached one after that; true
     * chooses the circle-cropped set, false the plain picture set.
     */
    private DisplayImageOptions getDisplayOptions(boolean setbackGround) {
        if (setbackGround) {
            if (adminDisplayOptions == null) {
                DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_action_group)
                        .showImageOnFail(R.drawable.ic_action_group)
                        .showImageForEmptyUri(R.drawable.ic_action_group)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
                adminDisplayOptions = b.build();
            }
            return adminDisplayOptions;
        }
        if (defaultDisplayOptions == null) {
            DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_action_picture)
                    .showImageOnFail(R.drawable.ic_action_picture)
                    .showImageForEmptyUri(R.drawable.ic_action_picture)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888);
            defaultDisplayOptions = b.build();
        }
        return defaultDisplayOptions;
    }

    /**
     * setHasOptionsMenu makes the framework call onCreateOptionsMenu, and the up arrow it enables
     * reaches onOptionsItemSelected as android.R.id.home. The host is assumed to be a
     * BaseActivity.
     */
    private void initActionbarItems() {
        Logger.logMessage("MemberMediaGridFragment", "initActionbarItems()");
        setHasOptionsMenu(true);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Calls onTabResume only if the tab was not already marked selected, then clears tabPaused so
     * the next unselect or pause runs onTabPause again.
     */
    private void onPhotoTabSelected() {
        Logger.logLine("MemberMediaGridFragment", "onPhotoTabSelected()");

        if (!photoTabSelected) {
            photoTabSelected = true;
            onTabResume();
        }
        tabPaused = false;
    }

    /**
     * The first call creates the adapter, whose constructor clears the selection; later calls hand
     * over the new list through updateItems, which also leaves delete mode. It reads recyclerView
     * and rootView, so it must not run before onCreateView.
     */
    private void renderMediaInGrid() {
        Logger.logLine("MemberMediaGridFragment", "renderMediaInGrid()");

        refreshOptionsMenu();
        if (adapter != null) {
            adapter.updateItems(mediaList);
        } else {
            adapter = new MediaGridAdapter(getActivity(), mediaList);
            recyclerView.setAdapter(adapter);
        }

        // A null list gives an item count of 0 in the adapter, and here it shows the empty message
        // just like an empty list.
        if (mediaList == null || mediaList.isEmpty()) {
            rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
        }
    }

    /**
     * Needs both the title and the message keys and does nothing while paused, so errors that
     * arrive after the tab is left are dropped. Id 1 gives a single OK button; id 89 gives yes/no,
     * where yes deletes the current selection; any other id gives no buttons.
     */
    private void showCustomDialog(int dialogId, Bundle bundle) {

        if (bundle == null || !bundle.containsKey("MemberMediaGridFragment#DIALOG_TITLE") || !bundle.containsKey("MemberMediaGridFragment#DIALOG_MESSAGE") || paused) {
            Logger.logMessage("MemberMediaGridFragment", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // swallow the search key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returns true only for the first press of the search key, which consumes it;
                // repeats and other keys are not handled here.
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });

        builder.setTitle(bundle.getString("MemberMediaGridFragment#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("MemberMediaGridFragment#DIALOG_MESSAGE"));

        switch (dialogId) {
            case 1: // error dialog
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The field refers to this dialog, because it is assigned before
                                // show() and replaced only by a later call.
                                MemberMediaGridFragment.this.dialog.dismiss();
                            }
                        });
                break;
            case 89: // delete confirmation
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MemberMediaGridFragment.this.dialog.dismiss();
                                // Selected ids are comma-joined, for example ids "12" and "15"
                                // become "12,15"; deleteMedia ignores an empty string.
                                getMediaController().deleteMedia(TextUtils.join(",", adapter.selectedIds));
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MemberMediaGridFragment.this.dialog.dismiss();
                            }
                        });
                break;
        }
        // A dialog still showing is dismissed before the field is replaced, so only one dialog is
        // up at a time and none is left unreferenced.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    /**
     * Created on first use; as an inner class it reads and writes this fragment's fields directly.
     */
    public MemberMediaController getMediaController() {
        if (mediaController == null) {
            mediaController = new MemberMediaController();
        }
        return mediaController;
    }

    /**
     * In delete mode, back cancels the selection and returns true to mark the event consumed;
     * otherwise it returns false so the caller handles back itself.
     */
    public boolean handleBackPress() {
        if (deleteMode && adapter != null) {
            adapter.clearSelection();
            return true;
        }
        return false;
    }

    /**
     * Detaching the controller's Activity makes pending callbacks take their detached branches,
     * which clear state without touching the UI; setting paused also blocks new dialogs.
     */
    public void onTabPause() {
        Logger.logMessage("MemberMediaGridFragment", "onTabPause()");
        paused = true;
        getMediaController().setActivity(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Reattaches the controller first, because loadMedia returns at once while it has no Activity.
     * If both reload flags are set, only needsMediaReload is handled and needsDeleteReload waits
     * for the next resume.
     */
    public void onTabResume() {
        Logger.logMessage("MemberMediaGridFragment", "onTabResume()");
        paused = false;
        getMediaController().setActivity(getActivity());
        if (needsMediaReload) {
            needsMediaReload = false;
            // The list is taken again from the application object, so a list stored there while
            // this tab was away is the one shown.
            mediaList = mediaType == 3 ? ((MainApplication) getActivity().getApplication()).pendingMediaPreviews : ((MainApplication) getActivity().getApplication()).memberMediaPreviews;
            renderMediaInGrid();
        } else if (needsDeleteReload) {
            needsDeleteReload = false;
            getMediaController().loadMedia();
        }
    }

    /**
     * Enters delete mode with nothing selected, shows the delete/cancel bar and rebinds every cell
     * so tick icons appear. With a null list it only shows the empty message and leaves delete
     * mode off.
     */
    void renderDeletionMediaInGrid() {
        Logger.logLine("MemberMediaGridFragment", "renderDeletionMediaInGrid()");

        if (mediaList != null) {
            deleteMode = true;
            adapter.notifyDataSetChanged();
            deleteButtonsLayout.setVisibility(View.VISIBLE);
            // The label carries the selection count, for example "Delete (0)" here; each tap in
            // the grid rewrites it with the new count.
            deleteButton.setText(getString(R.string.delete) + " (0)");
            refreshOptionsMenu();
        } else {
            rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works only inside MemberMediaTabActivity. If this fragment's tab is already current, it is
     * selected here, since no tab event will arrive for it; then a listener is registered under
     * tabIndex.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof MemberMediaTabActivity) {
            final MemberMediaTabActivity activity = (MemberMediaTabActivity) getActivity();
            if (activity.getCurrentTabIndex() == tabIndex) {
                Logger.logLine("MemberMediaGridFragment", "onTabSelected()");
                onPhotoTabSelected();
            }
            activity.setOnTabSelectedListener(tabIndex, new MemberMediaTabActivity.OnTabSelectedListener() {
                @Override
                public void onTabUnselected() {
                    Logger.logLine("MemberMediaGridFragment", "onTabUnSelected()");
                    // Pauses only if not already paused, then clears photoTabSelected so the next
                    // selection resumes again.
                    if (!tabPaused) {
                        tabPaused = true;
                        onTabPause();
                    }
                    photoTabSelected = false;
                }

                @Override
                public void onTabReselected() {
                    Logger.logLine("MemberMediaGridFragment", "onTabReclicked()");
                }

                @Override
                public void onTabSelected() {
                    Logger.logLine("MemberMediaGridFragment", "onTabSelected()");
                    onPhotoTabSelected();
                }
            });
        }
    }

    /**
     * Request 1 (preview) and request 2 (add media) with RESULT_OK each set a reload flag and pass
     * RESULT_OK up to the host. The framework delivers this before onResume, so the flags are
     * acted on when onResume reaches onTabResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("MemberMediaGridFragment", "onActivityResult()");

        if ((requestCode == 1 /* preview */) && (resultCode == Activity.RESULT_OK)) {
            needsMediaReload = true;
            getActivity().setResult(Activity.RESULT_OK);
        } else if ((requestCode == 2 /* Add media*/) && (resultCode == Activity.RESULT_OK)) {
            needsDeleteReload = true;
            getActivity().setResult(Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saved state takes priority over the arguments. If both are null, the ids stay null and
     * mediaType stays 0, which means the photos tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            memberId = savedInstanceState.getString("MemberMediaTabActivity#MEMBER_ID", null);
            teamId = savedInstanceState.getString("MemberMediaTabActivity#TEAM_ID", null);
            mediaType = savedInstanceState.getByte("MemberMediaGridFragment#MEDIA_TYPE");
        }

        // For example, mediaType 3 gives tabIndex 1 and the pendingMediaPreviews list; mediaType 1
        // gives tabIndex 0 and memberMediaPreviews.
        tabIndex = mediaType == 3 ? 1 : 0;
        mediaList = mediaType == 3 ? ((MainApplication) getActivity().getApplication()).pendingMediaPreviews : ((MainApplication) getActivity().getApplication()).memberMediaPreviews;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items added by the host are not shown twice next to the add
        // and delete items.
        menu.clear();
        inflater.inflate(R.menu.add_menu, menu);
        inflater.inflate(R.menu.delete_menu_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage("MemberMediaGridFragment", "onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_media_grid, container, false);
        initActionbarItems();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        deleteButtonsLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_member_message_delete_buttons);
        deleteButton = (TextView) rootView.findViewById(R.id.TextView_member_message_delete);
        recyclerView.setHasFixedSize(true);
        // Pull-to-refresh is turned off; the list is only reloaded through loadMedia.
        rootView.findViewById(R.id.swipe_refresh_layout_media).setEnabled(false);

        // With a selection, a yes/no dialog (id 89) asks for confirmation; with none, a toast asks
        // the user to select something; before the adapter exists, a tap does nothing.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    if (!adapter.selectedIds.isEmpty()) {
                        final Bundle bundle = new Bundle(2);
                        bundle.putString("MemberMediaGridFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        // Wording follows the count and the tab, for example 1 selected on the
                        // files tab uses the singular string with the file word, while 3 selected
                        // photos use the plural string with the photos word.
                        bundle.putString("MemberMediaGridFragment#DIALOG_MESSAGE", adapter.selectedIds.size() > 1 ? String.format(getResources().getString(R.string.want_to_remove_these_conversation), getResources().getString(mediaType == 3 ? R.string.files_small_caps : R.string.photos_small_caps)) : String.format(getResources().getString(R.string.want_to_remove_this_conversation), getResources().getString(mediaType == 3 ? R.string.file_small_caps : R.string.photo_small_caps)));
                        showCustomDialog(89, bundle);
                    } else {
                        ToastUtils.showToast(R.string.select_any_photo_to_delete, getActivity(), false);
                    }
                }
            }
        });

        // Cancel leaves delete mode through clearSelection, which hides this bar again.
        rootView.findViewById(R.id.TextView_member_message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.clearSelection();
                }
            }
        });

        // Renders straight away with whatever list onCreate took from the application object; a
        // null list only shows the empty message.
        renderMediaInGrid();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Resets the two RequestManager services that the controller gets its delete and
        // member-detail calls from.
        RequestManager.getInstance().resetDeleteMemberAttachmentService();
        RequestManager.getInstance().resetMemberDetailService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("MemberMediaGridFragment", "onOptionsItemSelected()");
        // Home in delete mode only cancels the selection; otherwise it finishes the host. Add
        // starts the add screen with request code 2, which onActivityResult checks. Delete enters
        // delete mode, and further taps while already in it are consumed without change.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (deleteMode && adapter != null) {
                    adapter.clearSelection();
                    return true;
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.menu_add:
                Intent intent = new Intent(getActivity(), AddMediaForMemberActivity.class);
                intent.putExtra("AddMediaForMemberActivity#TEAM_ID", teamId);
                intent.putExtra("AddMediaForMemberActivity#MEMBER_ID", memberId);
                startActivityForResult(intent, 2);
                break;
            case R.id.menu_delete:
                if (deleteMode) {
                    return true;
                }
                renderDeletionMediaInGrid();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inside the tab host, only the current tab pauses here, because a hidden tab was already
     * paused when it was unselected; outside the tab host, the fragment always pauses.
     * photoTabSelected is cleared so onResume can resume it again.
     */
    @Override
    public void onPause() {
        Logger.logMessage("MemberMediaGridFragment", "onPause()");
        if (getActivity() instanceof MemberMediaTabActivity) {
            final MemberMediaTabActivity activity = (MemberMediaTabActivity) getActivity();
            if (activity != null && !tabPaused && activity.getCurrentTabIndex() == tabIndex) {
                tabPaused = true;
                onTabPause();
            }
        } else {
            onTabPause();
        }
        photoTabSelected = false;
        super.onPause();
    }

    /**
     * Mirrors onPause: in the tab host, only the current tab resumes, and the others wait for
     * onTabSelected; tabPaused is cleared so the next pause is not skipped.
     */
    @Override
    public void onResume() {
        Logger.logMessage("MemberMediaGridFragment", "onResume()");
        super.onResume();
        if (getActivity() instanceof MemberMediaTabActivity) {
            final MemberMediaTabActivity activity = (MemberMediaTabActivity) getActivity();
            if (activity != null && !photoTabSelected && activity.getCurrentTabIndex() == tabIndex) {
                photoTabSelected = true;
                onTabResume();
            }
        } else {
            onTabResume();
        }
        tabPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("MemberMediaGridFragment", "onSaveInstanceState ");
        // Uses the same keys that onCreate reads, so a recreated fragment gets back its ids and
        // tab.
        outState.putString("MemberMediaTabActivity#MEMBER_ID", memberId);
        outState.putString("MemberMediaTabActivity#TEAM_ID", teamId);
        outState.putByte("MemberMediaGridFragment#MEDIA_TYPE", mediaType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the network requests for the grid. A null activity means the tab is detached, and every
     * callback checks it before touching the UI, so results that arrive after onTabPause only
     * reset state.
     */
    public class MemberMediaController {
        private Activity activity;

        public void setActivity(Activity a) {
            activity = a;
        }

        /**
         * Returns false quietly when detached. With no network, it also stops the loading display,
         * clears requestInFlight and shows an error dialog, because callers return right after a
         * false result.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("MemberMediaGridFragment", "isNetworkAvailable(): No N/w Available");
                stopLoading();
                // loadMedia has already set the flag before calling this, so without clearing it
                // here later loads and deletes would return at once.
                requestInFlight = false;

                Bundle bundle = new Bundle(2);
                bundle.putString("MemberMediaGridFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("MemberMediaGridFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Takes a comma-joined id list and returns early when detached, when the list is empty, or
         * while another request is running. The call is added to the host's networkCalls and
         * removed again in each callback.
         */
        public void deleteMedia(String mediaIds) {

            Logger.logLine("MemberMediaGridFragment", "deleteMedia()");
            if (activity == null || TextUtils.isEmpty(mediaIds)) {
                return;
            }

            if (requestInFlight) {
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            // The flag is set only after the network check passes, because this method tests it
            // before that check.
            requestInFlight = true;
            startLoading();

            final Call<CommonResponse> result = RequestManager.getInstance().getDeleteMemberAttachmentService(activity).deleteMemberAttachment(teamId, memberId, mediaIds);
            ((BaseActivity) getActivity()).networkCalls.add(result);
            result.enqueue(new Callback<CommonResponse>() {

                // When detached, it only clears the loading state, the flag and the call entry.
                // When attached, it does the same, and then a cancelled call ends there without a
                // dialog.
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null) {
                        stopLoading();
                        requestInFlight = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).networkCalls.remove(call);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) getActivity()).networkCalls.remove(call);
                    requestInFlight = false;
                    stopLoading();
                    Logger.logMessage("MemberMediaGridFragment", "deleteMedia(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("MemberMediaGridFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("MemberMediaGridFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error_media_remove_failed));
                    showCustomDialog(1, bundle);
                }

                // A delete that succeeds while detached still sets needsDeleteReload and
                // RESULT_OK, so the next onTabResume fetches the list again.
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (activity == null) {
                        stopLoading();
                        requestInFlight = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).networkCalls.remove(call);
                            if (response != null && response.isSuccessful() && response.body() != null && response.body().status == 200) {
                                needsDeleteReload = true;
                                getActivity().setResult(Activity.RESULT_OK);
                            }
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) getActivity()).networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("MemberMediaGridFragment", "deleteMedia(): Success Case");
                    // Status 200 shows the success toast, reloads and reports RESULT_OK to the
                    // host; any other status shows the server's error message if one is present. A
                    // non-2xx reply has its error body parsed, with a generic failure string used
                    // when no message is found.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse result = response.body();
                        if (result != null) {
                            MemberMediaGridFragment.this.getResources();
                            if (result.status == 200) {
                                Logger.logMessage("MemberMediaGridFragment", "deleteMedia(): Success Case : 200");
                                // showDeleteSuccessMessage must run before the reload, because it
                                // reads selectedIds.size() to choose singular or plural, and the
                                // reload clears the selection when it renders. requestInFlight was
                                // cleared above, otherwise loadMedia would return without loading.
                                if (adapter != null) {
                                    adapter.showDeleteSuccessMessage();
                                    MemberMediaController.this.loadMedia();
                                }
                                getActivity().setResult(Activity.RESULT_OK);
                            } else {
                                Logger.logMessage("MemberMediaGridFragment", "deleteMedia(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.logMessage("MemberMediaGridFragment", "code = " + result.error.code);
                                    Logger.logMessage("MemberMediaGridFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) getActivity()).showMessageText(result.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("MemberMediaGridFragment", "deleteMedia(): Un-success Case: " + response.message());
                        CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
                        if (result != null && result.error != null) {
                            Logger.logMessage("MemberMediaGridFragment", "code = " + result.error.code);
                            Logger.logMessage("MemberMediaGridFragment", "msg = " + result.error.msg);
                            ((BaseActivity) getActivity()).showMessageText(result.error.msg);
                        } else {
                            ((BaseActivity) getActivity()).showMessageRes(R.string.network_error_media_remove_failed);
                        }
                    } else {
                        Logger.logMessage("MemberMediaGridFragment", "deleteMedia(): Un-success Case");
                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error_media_remove_failed);
                    }
                    // Runs for every attached outcome, so the loading display ends whichever
                    // branch was taken.
                    stopLoading();
                }
            });
        }

        /**
         * Sets requestInFlight before anything else, so a second call returns at once, and clears
         * it on each early exit. On success it keeps attachments for mediaType 3 and
         * attachmentImages otherwise.
         */
        public void loadMedia() {
            Logger.logLine("MemberMediaGridFragment", "loadMedia()");
            if (requestInFlight) {
                return;
            } else {
                requestInFlight = true;
            }

            if (activity == null) {
                requestInFlight = false;
                return;
            }

            if (!checkNetwork()) {
                requestInFlight = false;
                return;
            }

            startLoading();

            final Call<MemberDetailResponse> result = RequestManager.getInstance().getMemberDetailService(activity).getMemberView(teamId, memberId);
            ((BaseActivity) getActivity()).networkCalls.add(result);
            result.enqueue(new Callback<MemberDetailResponse>() {

                @Override
                public void onFailure(Call<MemberDetailResponse> call, Throwable t) {
                    // Same pattern as the delete failure: reset when detached, and when attached
                    // show a network-error dialog unless the call was cancelled.
                    if (activity == null) {
                        stopLoading();
                        requestInFlight = false;
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    requestInFlight = false;
                    stopLoading();
                    Logger.logMessage("MemberMediaGridFragment", "loadMedia(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString("MemberMediaGridFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("MemberMediaGridFragment#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                    showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<MemberDetailResponse> call, Response<MemberDetailResponse> response) {
                    // The detached reset runs only while the fragment still has an Activity, since
                    // it needs one to remove the call.
                    if (activity == null) {
                        if (getActivity() != null) {
                            requestInFlight = false;
                            stopLoading();
                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).removeNetworkCall(call);
                            }
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) getActivity()).removeNetworkCall(call);
                    requestInFlight = false;
                    Logger.logMessage("MemberMediaGridFragment", "loadMedia(): Success Case");
                    stopLoading();
                    // The empty message is hidden first; renderMediaInGrid shows it again for an
                    // empty list, as does the branch where details or member is missing.
                    rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
                    if (response != null && response.isSuccessful()) {
                        MemberDetailResponse result = response.body();
                        if (result != null) {
                            if (result.status == 200) {
                                Logger.logMessage("MemberMediaGridFragment", "Event media list by team loaded");
                                // The chained assignment stores the new list in the application
                                // field and in mediaList together, and then renderMediaInGrid
                                // gives it to the adapter and clears any selection.
                                if (result.details != null && result.details.member != null) {
                                    if (mediaType == 3) {
                                        ((MainApplication) getActivity().getApplication()).pendingMediaPreviews = mediaList = result.details.member.attachments;
                                    } else {
                                        ((MainApplication) getActivity().getApplication()).memberMediaPreviews = mediaList = result.details.member.attachmentImages;
                                    }
                                    renderMediaInGrid();
                                } else {
                                    rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                                }
                            } else {
                                Logger.logMessage("MemberMediaGridFragment", "loadMedia(): Success Case: error case");
                                if (result.error != null) {
                                    Logger.logMessage("MemberMediaGridFragment", "code = " + result.error.code);
                                    Logger.logMessage("MemberMediaGridFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) getActivity()).showMessageText(result.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("MemberMediaGridFragment", "loadMedia(): Un-success Case: " + response.message());
                        CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
                        if (result != null && result.error != null) {
                            Logger.logMessage("MemberMediaGridFragment", "code = " + result.error.code);
                            Logger.logMessage("MemberMediaGridFragment", "msg = " + result.error.msg);
                            ((BaseActivity) getActivity()).showMessageText(result.error.msg);
                        } else {
                            ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage("MemberMediaGridFragment", "loadMedia(): Un-success Case");
                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                    }
                }
            });
        }
    }

    /**
     * Binds mediaList into grid cells and keeps the ids chosen in delete mode. It reads the
     * fragment's deleteMode, mediaType, teamId and memberId directly.
     */
    private class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class MediaViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView tickIcon;
            ImageView semiTransparentOverlay;
            ProgressBar progressBar;

            public MediaViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.ImageView_thumnail);
                progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                tickIcon = (ImageView) itemView.findViewById(R.id.ImageView_tick);
                semiTransparentOverlay = (ImageView) itemView.findViewById(R.id.ImageView_semi_transparent);
            }
        }

        private LayoutInflater inflater;
        private ArrayList<MemberMediaPreview> items;
        /**
         * Ids of selected items. Each tap checks contains before adding, so an id is in the list
         * at most once.
         */
        private ArrayList<String> selectedIds = new ArrayList<>();

        /**
         * The constructor clears the selection, which touches deleteButtonsLayout and the options
         * menu, so the fragment's views must already exist.
         */
        public MediaGridAdapter(Context context, ArrayList<MemberMediaPreview> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            clearSelection();
        }

        /**
         * Leaves delete mode, empties the selection, hides the delete bar and rebinds all cells so
         * tick icons and overlays disappear.
         */
        public void clearSelection() {
            deleteMode = false;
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
            return items == null ? 0 : items.size();
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            MediaViewHolder holder = new MediaViewHolder(inflater.inflate(R.layout.photo_grid_item, parent, false));
            return holder;
        }

        /**
         * Replacing the list always clears the selection as well, because the selected ids may not
         * exist in the new list.
         */
        public void updateItems(ArrayList<MemberMediaPreview> items) {
            this.items = items;
            clearSelection();
        }

        /**
         * Chooses singular or plural from the selection size, for example 2 selected files give
         * the plural files word; it shows nothing when items is null.
         */
        public void showDeleteSuccessMessage() {
            Logger.logLine("MemberMediaGridFragment", "showPhotoDeleteSuccessMessage()");

            if (items != null) {
                ToastUtils.showSuccessToast(String.format(getResources().getString(R.string.x_has_been_delete_successfully), selectedIds.size() > 1 ? getResources().getString(mediaType == 3 ? R.string.files : R.string.photos) : getResources().getString(mediaType == 3 ? R.string.file : R.string.photo)), getActivity(), false);
            }
        }

        /**
         * A null list or null item leaves the recycled cell unchanged. In delete mode every cell
         * shows a tick icon, checked and overlaid when its id is selected.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (items == null) {
                return;
            }

            final MemberMediaPreview item = items.get(position);
            if (item == null) {
                return;
            }

            MediaViewHolder viewholder = (MediaViewHolder) holder;
            if (deleteMode) {
                viewholder.tickIcon.setVisibility(View.VISIBLE);
                if (selectedIds.contains(item.id)) {
                    viewholder.tickIcon.setImageDrawable(viewholder.tickIcon.getContext().getResources().getDrawable(R.drawable.ic_radio_checked));
                    viewholder.semiTransparentOverlay.setVisibility(View.VISIBLE);
                } else {
                    viewholder.tickIcon.setImageDrawable(viewholder.tickIcon.getContext().getResources().getDrawable(R.drawable.ic_action_uncheck));
                    viewholder.semiTransparentOverlay.setVisibility(View.GONE);
                }
            } else {
                viewholder.tickIcon.setVisibility(View.GONE);
                viewholder.semiTransparentOverlay.setVisibility(View.GONE);
            }

            // Files show a thumbnail from item.url. A tap in delete mode toggles the selection;
            // otherwise it asks for storage permission and then opens the local copy or downloads
            // it.
            if (mediaType == 3) {
                loadImage(getActivity(), viewholder.thumbnail, getImageLoader(), viewholder.progressBar, getDisplayOptions(false), item.url, false);
                viewholder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles this id, for example from 2 selected to 1 when an already
                        // selected item is tapped, updates the label to "Delete (1)" and rebinds
                        // all cells so tick states match.
                        if (deleteMode) {
                            if (selectedIds.contains(item.id)) {
                                selectedIds.remove(item.id);
                            } else {
                                selectedIds.add(item.id);
                            }
                            deleteButton.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                            notifyDataSetChanged();
                            refreshOptionsMenu();
                        } else {
                            ((BaseActivity) getActivity()).checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    // The local file path is derived from the URL and its
                                    // extension; the handler stops when no file comes back or the
                                    // URL is empty.
                                    File f = FileSystemHelper.getDocFile(getActivity(), item.url, FileSystemHelper.getFileExtension(item.url));
                                    if (f == null || TextUtils.isEmpty(item.url)) {
                                        return;
                                    }

                                    // An existing file of zero length counts as missing and is
                                    // downloaded again.
                                    if (f.exists() && f.length() > 0) {
                                        FileSystemHelper.openFile(f.getAbsolutePath(), FileSystemHelper.getFileTypeCode(f.getAbsolutePath()), getActivity());
                                    } else {
                                        // A URL already being downloaded is not started a second
                                        // time; the entry is removed in onPostExecute.
                                        if (pendingDownloads.contains(item.url)) {
                                            return;
                                        } else {
                                            pendingDownloads.add(item.url);
                                        }
                                        // Arguments go in the order doInBackground reads them: URL
                                        // first, local path second.
                                        new FileLoaderAsyncTask().execute(item.url, f.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onDenied() {
                                    //do nothing
                                }
                            });
                        }
                    }
                });
            } else {
                // Photos: a tap in delete mode toggles the selection as for files; otherwise it
                // opens the preview with request code 1, which onActivityResult checks.
                viewholder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteMode) {
                            if (selectedIds.contains(item.id)) {
                                selectedIds.remove(item.id);
                            } else {
                                selectedIds.add(item.id);
                            }
                            deleteButton.setText(getString(R.string.delete) + " (" + getSelectedCount() + ")");
                            notifyDataSetChanged();
                            refreshOptionsMenu();
                        } else {
                            Intent intent = new Intent(getActivity(), MemberMediaPreviewActivity.class);
                            // The position captured when this cell was bound is passed on as the
                            // page to open in the preview.
                            intent.putExtra("MemberMediaPreviewActivity#STRING_EXTRA_PAGE_POSITION", position);
                            intent.putExtra("MemberMediaPreviewActivity#MEDIA_TYPE", mediaType);
                            intent.putExtra("MemberMediaPreviewActivity#TEAM_ID", teamId);
                            intent.putExtra("MemberMediaPreviewActivity#MEMBER_ID", memberId);
                            startActivityForResult(intent, 1);
                        }
                    }
                });

                final ProgressBar progressBar = viewholder.progressBar;
                // Shown on every bind and hidden by whichever listener callback ends the load:
                // complete, failed or cancelled.
                progressBar.setVisibility(View.VISIBLE);
                ImageViewAware imageAware = new ImageViewAware(viewholder.thumbnail, false);
                getImageLoader().displayImage(item.thumb, imageAware, getDisplayOptions(false), new ImageFailListener(getActivity(), imageAware) {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // Skips the UI update when the view or its context is gone.
                        if (view == null || view.getContext() == null) {
                            return;
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // The super call runs ImageFailListener's own failure handling before the
                        // progress bar is hidden.
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (view == null || view.getContext() == null) {
                            return;
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        if (view == null || view.getContext() == null) {
                            return;
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Takes the URL and local path as its two parameters, downloads the file with a blocking
     * Retrofit call on the background thread and copies the body to disk. The result is true only
     * when the copy reports success.
     */
    private class FileLoaderAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String url;
        private String localPath;

        @Override
        protected Boolean doInBackground(String... params) {

            url = params[0];
            localPath = params[1];
            // Either string being empty ends the task with false, and onPostExecute then shows the
            // unable-to-load toast.
            if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(url)) {
                return false;
            }

            try {
                final Response<ResponseBody> result = RequestManager.getInstance().getFileService(getActivity()).downloadFile(url).execute();
                if (!result.isSuccessful()) {
                    Logger.recordMessage("MemberMediaGridFragment", "FileLoaderAsyncTask : RetrofitError");
                    return false;
                } else if (result.body() != null) {
                    // A failed copy falls through to the final return false.
                    if (FileSystemHelper.copyStreamToFile(result.body().byteStream(), localPath)) {
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // While paused with a live, non-finishing Activity, it only clears the pending entry
            // and the loading display and does not open the file. While paused otherwise, it
            // returns without clearing either.
            if (paused && getActivity() != null && !getActivity().isFinishing()) {
                pendingDownloads.remove(url);
                stopLoading();
                return;
            }

            if (paused) {
                return;
            }
            pendingDownloads.remove(url);
            stopLoading();
            // Opens the downloaded file on success, or shows a toast on failure; both happen only
            // after the pending entry and the loading display are cleared.
            if (result) {
                FileSystemHelper.openFile(localPath, FileSystemHelper.getFileTypeCode(localPath), getActivity());
            } else {
                ToastUtils.showToast(R.string.unable_to_load_file, getActivity(), false);
            }
        }

        /**
         * Starts the loading display on the UI thread before the download, and onPostExecute stops
         * it again.
         */
        @Override
        protected void onPreExecute() {
            startLoading();
            super.onPreExecute();
        }
    }
}
