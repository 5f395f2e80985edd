/*
 * Shows a team's documents as a list on tab 1 of TeamDocTabActivity; the host pushes each new list
 * through the DocPageListener registered in onActivityCreated. Tapping a row downloads and opens
 * an attachment, shows a full image, or opens a web link. The overflow menu starts
 * EditTeamDocActivity or, after a confirmation, sends a delete through TeamDocDeleter. Tab
 * selection events and fragment onResume/onPause both lead into onTabResume/onTabPause, and the
 * tabSelected/tabUnselected flags let each transition run once. A confirmed edit sets
 * refreshPending so the next tab resume reloads, while a confirmed delete asks the host's doc
 * loader to reload at once; every dialog goes through the single dialog field.
 */
package com.brirorix.instateam.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamDocDeleteIds;
import com.brirorix.instateam.model.TeamDocument;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.EditTeamDocActivity;
import com.brirorix.instateam.ui.phone.TeamDocTabActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberDocFragment extends BaseFragment {

    /**
     * Bundle keys read by showCustomDialog; a bundle missing either key shows nothing.
     */
    protected static final String DIALOG_TITLE="MemberDocFragment#DIALOG_TITLE";
    protected static final String DIALOG_MESSAGE="MemberDocFragment#DIALOG_MESSAGE";
    private static final String TAG = "MemberDocFragment";
    /**
     * Request code for EditTeamDocActivity; only RESULT_OK with this code sets refreshPending.
     */
    private static final int REQUEST_FOR_REFRESH_SCREEN = 1;
    /**
     * The one dialog on screen; each new dialog dismisses this first, and onTabPause dismisses and
     * nulls it.
     */
    private AlertDialog dialog;
    private View rootView;
    private CustomRecyclerView recyclerView;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private DocAdapter adapter ;
    /**
     * Created lazily by getDeleter; its activity is set by onTabResume and onActivityResult and
     * cleared by onTabPause, which changes how its callbacks behave.
     */
    private TeamDocDeleter deleter;
    /**
     * tabSelected and tabUnselected make sure resume and pause each run once per transition, even
     * though both tab callbacks and lifecycle callbacks can trigger them.
     */
    private boolean tabSelected;
    private boolean tabUnselected;
    /**
     * True from onTabResume until onTabPause; FileLoaderAsyncTask checks it before opening a
     * downloaded file.
     */
    private boolean fragmentResumed;
    /**
     * Loaded in onCreate from the intent or saved state; when false, rows hide the overflow button
     * and the menu gets no Edit entry.
     */
    private boolean canEditDelete;
    private String teamId;
    /**
     * Set when an edit returns RESULT_OK and consumed by the next onTabResume.
     */
    private boolean refreshPending;
    /**
     * Attachment URLs whose download is running; a repeated tap on the same row is ignored until
     * onPostExecute removes the URL.
     */
    private ArrayList<String> pendingDownloads=new ArrayList<String>();

    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused: the same placeholder covers loading, failure and an empty URI, and
     * images are cached in memory and on disk.
     */
    private DisplayImageOptions getImageOptions() {
        if (options == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_load_img);
            builder.showImageOnFail(R.drawable.ic_load_img);
            builder.showImageForEmptyUri(R.drawable.ic_load_img);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            options = builder.build();
        }
        return options;
    }

    private TeamDocDeleter getDeleter() {
        if (deleter == null) {
            deleter = new TeamDocDeleter();
        }
        return deleter;
    }

    /**
     * Resumes only if not already selected, so when onResume and the tab callback both fire, the
     * work runs once. Clearing tabUnselected lets the next deselection pause again.
     */
    private void onDocTabSelected() {
        Logger.logLine(TAG, "onDocTabSelected()");
        if (!tabSelected) {
            tabSelected = true;
            onTabResume();
        }
        tabUnselected = false;
    }

    /**
     * Detaching the deleter's activity makes its network check fail and sends its callbacks down
     * the activity-null branch.
     */
    private void onTabPause() {
        Logger.logLine(TAG, "onTabPause()");
        fragmentResumed = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        getDeleter().setActivity(null);
    }

    private void onTabResume() {
        Logger.logLine(TAG, "onTabResume()");
        // With no activity, or one that is finishing, fragmentResumed stays false and any pending
        // refresh waits.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        this.fragmentResumed = true;
        getDeleter().setActivity(getActivity());
        // The flag is cleared before the reload so the deferred refresh runs only once.
        if (refreshPending) {
            refreshPending = false;
            ((TeamDocTabActivity) getActivity()).getDocLoader().loadTeamDocs();
        }
    }

    /**
     * Both bundle keys are required; otherwise this only logs. dialogType == 1 adds an OK button. Any
     * other value gives a dialog with no buttons, closed by outside touch or back. Only one dialog
     * is tracked, so a new one replaces the old.
     */
    private void showCustomDialog(int dialogType, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Consumes the first press of the search key (repeat count 0) so it does not act while the
        // dialog is up; other keys keep their default handling. The same listener appears on each
        // dialog below.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(bundle.getString(DIALOG_TITLE));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE));
        if (dialogType == 1) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses through the tracked field, which at this point holds this dialog.
                    MemberDocFragment.this.dialog.dismiss();
                }
            });
        }
        // Replaces any dialog still showing, keeping only one tracked.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Row view cache; the overflow button is hidden when the holder is created, based on
     * canEditDelete at that time.
     */
    class DocViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView titleView;
        ImageView thumbView;
        ImageView overflowButton;

        DocViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            this.titleView = (TextView) itemView.findViewById(R.id.TextView_document_title);
            this.thumbView = (ImageView) itemView.findViewById(R.id.ImageView_team_doc_image);
            this.overflowButton = (ImageView) itemView.findViewById(R.id.ImageView_list_overflow);
            if (!canEditDelete) {
                overflowButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Holds the list reference passed in by the constructor or setDocuments, without making a
     * copy.
     */
    private class DocAdapter extends RecyclerView.Adapter<DocViewHolder> {
        private ArrayList<TeamDocument> documents;

        DocAdapter(ArrayList<TeamDocument> docs) {
            documents = docs;
        }

        @SuppressLint({"NewApi"})
        @Override
        public void onBindViewHolder(DocViewHolder holder, final int position) {
            // A null entry still takes a position; its row is hidden at the end of this method
            // instead of being bound.
            final TeamDocument teamDoc = documents.get(position);
            if (teamDoc != null) {
                holder.rowView.setVisibility(View.VISIBLE);
                holder.titleView.setText(teamDoc.title);
                // Thumbnail precedence is attachment, then images, then web link, then none; the
                // row click below uses the same order. For example, a document with both images
                // and a web link shows images.thumb.
                if (teamDoc.attachment != null) {
                    loadImage(MemberDocFragment.this.getActivity(), holder.thumbView, MemberDocFragment.this.getImageLoader(), null, MemberDocFragment.this.getImageOptions(), teamDoc.attachment.url, false);
                } else if (teamDoc.images != null) {
                    // Crops the image thumbnail to fill the view before UIL loads it into the
                    // recycled holder.
                    holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageViewAware imageAware = new ImageViewAware(holder.thumbView, false);
                    getImageLoader().displayImage(teamDoc.images.thumb, imageAware, MemberDocFragment.this.getImageOptions(), null);
                } else if (!TextUtils.isEmpty(teamDoc.weblink)) {
                    // Cancels any load still running for this recycled view so an image from an
                    // earlier document cannot land on this row.
                    getImageLoader().cancelDisplayTask(holder.thumbView);
                    holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.thumbView.setImageDrawable(MemberDocFragment.this.getResources().getDrawable(R.drawable.ic_web));
                } else {
                    // Documents with nothing to show get an empty thumbnail, with any earlier load
                    // cancelled first.
                    getImageLoader().cancelDisplayTask(holder.thumbView);
                    holder.thumbView.setImageDrawable(null);
                }
                // Rebuilt on every bind: Remove is always present and Edit comes first only when
                // canEditDelete is true.
                final ArrayList<String> options = new ArrayList<String>(1);
                if (canEditDelete) {
                    options.add(getResources().getString(R.string.edit));
                }
                options.add(getResources().getString(R.string.remove));


                holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        final Resources resources = getResources();

                        if (options != null && options.size() > 0) {
                            // The selected item is matched by comparing its label with the string
                            // resources, ignoring case, not by position, so the list order does
                            // not matter.
                            final String[] optionLabels = options.toArray(new String[options.size()]);
                            builder.setItems(optionLabels, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The menu is closed first; the Edit and Remove branches then
                                    // open an activity or a new dialog.
                                    dialog.dismiss();
                                    if (optionLabels[which].equalsIgnoreCase(resources.getString(R.string.edit))) {
                                        ((MainApplication) getActivity().getApplication()).teamDocument = teamDoc;
                                        Intent intent = new Intent(getActivity(), EditTeamDocActivity.class);
                                        intent.putExtra("EditTeamDocActivity#TEAM_ID", teamId);
                                        // The result comes back to onActivityResult, which may set
                                        // refreshPending.
                                        startActivityForResult(intent, REQUEST_FOR_REFRESH_SCREEN);
                                    } else if (optionLabels[which].equalsIgnoreCase(resources.getString(R.string.remove))) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                                                    return true;
                                                }
                                                return false;
                                            }
                                        });
                                        // Confirmation dialog; only Yes sends the delete.
                                        builder.setTitle(R.string.app_name);
                                        builder.setMessage(R.string.want_to_delete_team_doc);
                                        builder.setPositiveButton(R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        MemberDocFragment.this.dialog.dismiss();
                                                        // The delete runs through the deleter, which uses
                                                        // the activity it was last given and does nothing if
                                                        // that is null.
                                                        MemberDocFragment.this.getDeleter().deleteTeamDoc(teamDoc.id);
                                                    }
                                                });
                                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MemberDocFragment.this.dialog.dismiss();
                                            }
                                        });
                                        // The menu dialog was already dismissed above; this line
                                        // swaps the tracked reference to the confirmation dialog.
                                        if (MemberDocFragment.this.dialog != null) {
                                            MemberDocFragment.this.dialog.dismiss();
                                        }
                                        MemberDocFragment.this.dialog = builder.create();
                                        MemberDocFragment.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                                                    return true;
                                                }
                                                return false;
                                            }
                                        });
                                        MemberDocFragment.this.dialog.setCanceledOnTouchOutside(true);
                                        MemberDocFragment.this.dialog.show();
                                    }
                                }
                            });

                            // Replaces any tracked dialog with the options menu.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    }
                });
                // Row tap follows the same precedence as the thumbnail: attachment, image, web
                // link; a document with none of them does nothing.
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storage permission is required before the attachment is downloaded or
                        // opened; a denial does nothing.
                        if (teamDoc.attachment != null) {
                            ((BaseActivity) getActivity()).checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {

                                @Override
                                public void onDenied() {
                                }

                                @Override
                                public void onGranted() {
                                    // The local file is derived from the attachment URL and its
                                    // extension, so a later tap on the same URL finds the earlier
                                    // download.
                                    File file = FileSystemHelper.getDocFile(getActivity(), teamDoc.attachment.url, FileSystemHelper.getFileExtension(teamDoc.attachment.url));
                                    if (file != null && !TextUtils.isEmpty(teamDoc.attachment.url)) {
                                        // A missing or zero-length file means the file is
                                        // downloaded; otherwise it opens directly.
                                        if (!file.exists() || file.length() <= 0) {
                                            if (pendingDownloads.contains(teamDoc.attachment.url)) {
                                                return;
                                            }
                                            pendingDownloads.add(teamDoc.attachment.url);
                                            // Argument order is URL, then local path, matching how
                                            // doInBackground reads them.
                                            new FileLoaderAsyncTask().execute(new String[]{teamDoc.attachment.url, file.getAbsolutePath()});
                                        } else {
                                            FileSystemHelper.openFile(file.getAbsolutePath(), FileSystemHelper.getFileTypeCode(file.getAbsolutePath()), getActivity());
                                        }
                                    }
                                }
                            });
                        } else if (teamDoc.images != null) {
                            // The full-screen view uses images.big, not the thumb shown in the
                            // row.
                            UiUtils.showFullImageScreen(getActivity(), teamDoc.images.big);
                        } else if (!TextUtils.isEmpty(teamDoc.weblink)) {
                            // Web links open in CustomWebViewActivity with the document title and
                            // the flag for interstitial ads.
                            Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                            intent.putExtra("CustomWebviewFragment#web_url", teamDoc.weblink);
                            intent.putExtra("CustomWebviewFragment#title", teamDoc.title);
                            intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                            startActivity(intent);
                        }
                    }
                });
                // Returns here so the hiding step below applies only to null entries.
                return;
            }
            holder.rowView.setVisibility(View.GONE);
        }

        @Override
        public DocViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DocViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_team_doc, parent, false));
        }

        /**
         * Swaps in the new list and redraws every row.
         */
        public void setDocuments(ArrayList<TeamDocument> teamDocs) {
            this.documents = teamDocs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows.
            return documents == null ? 0 : documents.size();
        }
    }

    /**
     * Sends single-document deletes; its activity field is the gate that tab pause clears.
     */
    class TeamDocDeleter {
        private Activity activity;

        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without any message when detached; when there is no network it stops
         * loading and shows an OK dialog.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                return true;
            }
            Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
            stopLoading();
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE,
                    activity.getResources().getString(R.string.network_not_available_title));
            bundle.putString(DIALOG_MESSAGE,
                    activity.getResources().getString(R.string.network_not_available_msg));
            showCustomDialog(1, bundle);
            return false;
        }

        /**
         * Checks the network, shows loading, wraps the one id in a TeamDocDeleteIds list and
         * enqueues the call, registering it with the host's networkCalls first.
         */
        void deleteTeamDoc(String id) {
            Logger.logMessage(TAG, "deleteTeamDoc()");
            if (!checkNetwork()) {
                return;
            }

            startLoading();

            RequestManager.TeamDocumentApi mService = RequestManager
                    .getInstance()
                    .getTeamDocService(activity);
            TeamDocDeleteIds params = new TeamDocDeleteIds();
            params.ids = new ArrayList<>();
            params.ids.add(id);
            Call<CommonResponse> call = mService.deleteDocuments(params);
            ((BaseActivity) getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {

                    // A null activity here means the tab was paused while the request was in
                    // flight.
                    if (activity == null) {
                        stopLoading();
                        if (getActivity() == null) {
                            return;
                        }
                        ((BaseActivity) getActivity()).networkCalls.remove(call);
                    }
                    // The call is unregistered only when the host is alive and not finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((BaseActivity) getActivity()).networkCalls.remove(call);
                    }
                    Logger.logMessage(TAG, "deleteTeamDoc(): ERROR Case");
                    stopLoading();

                    // A cancelled call fails quietly; other failures show an OK dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE,
                                getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE,
                                getResources()
                                        .getString(R.string.network_error_team_doc_deletion_failed));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Same detach handling as onFailure: stop loading and unregister the call if a
                    // host is still there.
                    if (activity == null) {
                        stopLoading();
                        if (getActivity() == null) {
                            return;
                        }
                        ((BaseActivity) getActivity()).networkCalls.remove(call);
                    }
                    stopLoading();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((BaseActivity) getActivity()).networkCalls.remove(call);
                    }
                    Logger.logMessage(TAG, "deleteTeamDoc(): Success Case");
                    // HTTP success with body status 200 triggers a reload. Success with another
                    // status shows the server's message if there is one. A non-2xx response parses
                    // the error body, and a null response shows a generic error.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse responseParserModel = response.body();
                        if (responseParserModel != null) {
                            // The status field in the body is checked on its own: HTTP 200 with
                            // body status 404 and an error message ends in showMessageText with
                            // that message and no reload.
                            if (responseParserModel.status == HttpsURLConnection.HTTP_OK) {
                                Logger.logMessage(TAG, "Team doc deleted");
                                ((TeamDocTabActivity) getActivity()).getDocLoader().loadTeamDocs();
                            } else {
                                Logger.logMessage(TAG, "deleteTeamDoc(): Success Case: error case");
                                if (responseParserModel.error != null) {
                                    Logger.logMessage(TAG, "code = " + responseParserModel.error.code);
                                    Logger.logMessage(TAG, "msg = " + responseParserModel.error.msg);
                                    ((BaseActivity) getActivity()).showMessageText(responseParserModel.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage(TAG, "deleteTeamDoc(): Un-success Case: " + response.message());
                        // Falls back to the generic network_error text when the error body can't
                        // be parsed or has no error object.
                        CommonResponse responseParserModel = ResponseParser.parseCommonResponse(response.errorBody());
                        if (responseParserModel == null || responseParserModel.error == null) {

                            ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                        } else {
                            Logger.logMessage(TAG, "code = " + responseParserModel.error.code);
                            Logger.logMessage(TAG, "msg = " + responseParserModel.error.msg);
                            ((BaseActivity) getActivity()).showMessageText(responseParserModel.error.msg);
                        }
                    } else {
                        Logger.logMessage(TAG, "deleteTeamDoc(): Un-success Case");

                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                    }
                }
            });
        }
    }


    /**
     * Downloads one attachment on a background thread. Loading is shown before it starts, and on
     * completion the URL is cleared from pendingDownloads and the file is opened only while the
     * tab is resumed.
     */
    private class FileLoaderAsyncTask extends AsyncTask<String, Void, Boolean> {


        private String localPath;

        private String url;

        FileLoaderAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The fields keep the URL and path for onPostExecute, which needs them to clear
            // pendingDownloads and open the file.
            url = params[0];
            localPath = params[1];
            // An empty URL or path fails without making a request.
            if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(url)) {
                return Boolean.FALSE;
            }
            try {
                // execute() runs the request synchronously, which is allowed here because this
                // runs off the main thread.
                Response<ResponseBody> response = RequestManager
                        .getInstance()
                        .getFileService(getActivity())
                        .downloadFile(url)
                        .execute();
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // TRUE only when the whole body was copied to the local path; a missing
                        // body or a failed copy gives FALSE.
                        if (FileSystemHelper.copyStreamToFile(response.body().byteStream(), localPath)) {
                            return Boolean.TRUE;
                        }
                        return Boolean.FALSE;
                    }
                    return Boolean.FALSE;
                }
                Logger
                        .recordMessage(TAG, "FileLoaderAsyncTask : RetrofitError");
                return Boolean.FALSE;
            } catch (IOException exception) {
                // I/O errors count as a failed download, which leads to the toast if the tab is
                // still resumed.
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Tab paused but activity still alive: clears the pending URL and loading state
            // without opening anything.
            if (!fragmentResumed && getActivity() != null && !getActivity().isFinishing()) {
                pendingDownloads.remove(url);
                stopLoading();
            } else if (fragmentResumed) {
                pendingDownloads.remove(url);
                stopLoading();
                // While resumed, success opens the file and failure shows a toast.
                if (success) {
                    FileSystemHelper.openFile(localPath, FileSystemHelper.getFileTypeCode(localPath), getActivity());
                } else {
                    ToastUtils.showToast(R.string.unable_to_load_file, getActivity(), false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Loading starts on the main thread before the background work begins.
            startLoading();
            super.onPreExecute();
        }
    }


    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Hooks in only when hosted by TeamDocTabActivity, where this fragment is tab 1.
        if (getActivity() != null && (getActivity() instanceof TeamDocTabActivity)) {
            TeamDocTabActivity activity = (TeamDocTabActivity) getActivity();
            // If tab 1 is already selected when the activity is created, no onSelected event will
            // come, so selection runs here.
            if (activity.getSelectedTabPosition() == 1) {
                Logger.logLine(TAG, "onTabSelected()");
                onDocTabSelected();
            }
            // Registers the listener that the host uses for tab events and for pushing document
            // lists into this fragment.
            activity.setTabFragment(1, new TeamDocTabActivity.DocPageListener() {

                @Override
                public void onDeselected() {
                    Logger.logLine(TAG, "onTabUnSelected()");
                    // Pauses once per deselection; onDocTabSelected clears the guard again.
                    if (!tabUnselected) {
                        tabUnselected = true;
                        onTabPause();
                    }
                    tabSelected = false;
                }

                @Override
                public void onReselected() {
                    Logger.logLine(TAG, "onTabReclicked()");
                }

                @Override
                public void onSelected() {
                    Logger.logLine(TAG, "onTabSelected()");
                    onDocTabSelected();
                }

                @Override
                public void setDocuments(ArrayList<TeamDocument> docs) {
                    // The empty message is hidden first and then shown again for a null or empty
                    // list, so it tracks the latest list.
                    rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);

                    if (docs == null || docs.isEmpty()) {
                        rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                    }
                    // The adapter is created with the first list, and later lists are swapped into
                    // it.
                    if (adapter != null) {
                        adapter.setDocuments(docs);
                    }else{
                        adapter = new DocAdapter(docs);
                        recyclerView.setAdapter(adapter);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        // Reattaches the deleter, because onTabPause may have detached it while the edit screen
        // was in front.
        getDeleter().setActivity(getActivity());
        // The reload is deferred through refreshPending so it runs in onTabResume once the tab is
        // active again.
        if (requestCode == REQUEST_FOR_REFRESH_SCREEN && resultCode == Activity.RESULT_OK) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_FOR_REFRESH_SCREEN");
            refreshPending = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the flag and team id from the host's intent; after recreation both
        // come from the state saved in onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                canEditDelete = intent.getBooleanExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", false);
                teamId = intent.getStringExtra("TeamDocTabActivity#TEAM_ID");
                return;
            }
            return;
        }
        canEditDelete = savedInstanceState.getBoolean("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", false);
        teamId = savedInstanceState.getString("TeamDocTabActivity#TEAM_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_team_docs, container, false);

        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.recycler_view_team_docs);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getActivity()));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Resets the team document service held by RequestManager when the fragment is destroyed.
        RequestManager.getInstance().resetTeamDocService();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // Inside the tab activity, pauses only if tab 1 is current and not already paused; under
        // any other host it always pauses.
        if (getActivity() instanceof TeamDocTabActivity) {
            TeamDocTabActivity activity = (TeamDocTabActivity) getActivity();
            if (activity != null && !tabUnselected && activity.getSelectedTabPosition() == 1) {
                tabUnselected = true;
                onTabPause();
            }
        } else {
            onTabPause();
        }
        // Cleared so the next onResume or tab selection can resume again.
        tabSelected = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logMessage(TAG, "onResume()");
        super.onResume();
        // Mirrors onPause: resumes here only if tab 1 is current and has not already resumed.
        if (getActivity() instanceof TeamDocTabActivity) {
            TeamDocTabActivity activity = (TeamDocTabActivity) getActivity();
            if (activity != null && !tabSelected && activity.getSelectedTabPosition() == 1) {
                tabSelected = true;
                onTabResume();
            }
        } else {
            onTabResume();
        }
        tabUnselected = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState ");
        // Stores the same keys that onCreate reads back after recreation.
        outState.putBoolean("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", canEditDelete);
        outState.putString("TeamDocTabActivity#TEAM_ID", teamId);
        super.onSaveInstanceState(outState);
    }
}
