/*
 * Shows a team's documents in a list that is fed through a page listener the fragment registers as
 * tab 0 of the hosting TeamDocTabActivity. Tapping a row opens its attachment (downloading it to a
 * local file first if needed), its full image or its web link. The overflow menu offers Edit,
 * which launches EditTeamDocActivity, and Remove, which asks for confirmation and deletes through
 * TeamDocActions. A successful edit or delete reloads the list through the activity's doc loader.
 * The flags tabSelected, hiddenByTab and resumed let tab switches and fragment lifecycle calls
 * share one pause/resume path, and a single dialog field holds whichever dialog is currently
 * shown.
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

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrganizersDocFragment extends BaseFragment {

	private static final String TAG = "AdminDocFragment";
	/**
	 * Request code for EditTeamDocActivity; a RESULT_OK reply sets needsRefresh so the list
	 * reloads on the next resume.
	 */
	private static final int REQUEST_FOR_REFRESH_SCREEN = 1;

	private View rootView;
	private CustomRecyclerView recyclerView;
	/**
	 * Attachment URLs whose download is in progress; a second tap on the same row is ignored while
	 * its URL is here, and onPostExecute removes it.
	 */
	private ArrayList<String> pendingUrls = new ArrayList<String>();

	private DocAdapter adapter;
	/**
	 * tabSelected marks that resume handling has run for the current selection; hiddenByTab marks
	 * that pause handling already ran, so a deselect followed by onPause pauses only once; resumed
	 * is read by FileLoaderTask before it opens a downloaded file.
	 */
	private boolean tabSelected, hiddenByTab, resumed;
	private TeamDocActions actions;
	/**
	 * The one dialog on screen; every new dialog first dismisses the previous one and then
	 * replaces this field, and handleTabPaused clears it.
	 */
	private AlertDialog dialog;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	/**
	 * canEditDocs adds the Edit menu option and keeps the overflow button visible; needsRefresh is
	 * consumed by the next handleTabResumed.
	 */
	private boolean canEditDocs,needsRefresh;
	private String teamId;

	/**
	 * Created lazily on first use, so rows never bound load no images.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Built once and shared by every row: ic_load_img is shown while loading, on failure and for
	 * an empty URI, and images are cached in memory and on disk.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			DisplayImageOptions.Builder displayImageOptions = new DisplayImageOptions.Builder();
			displayImageOptions.showImageOnLoading(R.drawable.ic_load_img);
			displayImageOptions.showImageOnFail(R.drawable.ic_load_img);
			displayImageOptions.showImageForEmptyUri(R.drawable.ic_load_img);
			displayImageOptions.cacheInMemory(true);
			displayImageOptions.cacheOnDisk(true);
			displayImageOptions.bitmapConfig(Bitmap.Config.ARGB_8888);
			displayOptions = displayImageOptions.build();
		}
		return displayOptions;
	}

	/**
	 * Created lazily; its activity reference is set on resume and cleared on pause.
	 */
	private TeamDocActions getActions(){
		if(actions == null){
			actions = new TeamDocActions();
		}
		return actions;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.logMessage(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.fragment_team_docs, container,
				false);

		recyclerView = (CustomRecyclerView) rootView
				.findViewById(R.id.recycler_view_team_docs);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(getActivity()));
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		// Stored under the same keys as the launching intent extras, so onCreate reads either
		// source with identical keys.
		outState.putBoolean("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", canEditDocs);
		outState.putString("TeamDocTabActivity#TEAM_ID", teamId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wraps the document list supplied by setDocuments on the page listener; the list is replaced
	 * as a whole, never edited in place.
	 */
	private class DocAdapter extends
			RecyclerView.Adapter<DocViewHolder> {
		ArrayList<TeamDocument> documents;

		DocAdapter(ArrayList<TeamDocument> documents) {
			this.documents = documents;
		}

		public void setDocuments(ArrayList<TeamDocument> documents) {
			this.documents = documents;
			// Every row is rebound because the whole list may have changed.
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// A null list is treated as empty, which happens when the loader delivers null.
			if(documents == null) {
				return 0;
			}
			return documents.size();
		}

		@Override
		@SuppressLint("NewApi")
		public void onBindViewHolder(final DocViewHolder holder, int position) {
			// The list may hold null entries; those rows are hidden in the else branch below.
			final TeamDocument item = documents.get(position);
			if(item != null) {
				holder.rowView.setVisibility(View.VISIBLE);
				holder.titleView.setText(item.title);
				// The thumbnail is chosen in priority order attachment, then images, then weblink;
				// for example an item with both an attachment and images shows the attachment URL.
				if (item.attachment != null) {
					loadImage(getActivity(), holder.imageView, getImageLoader(), null,
							getDisplayOptions(), item.attachment.url, false);
				} else if (item.images != null){
					holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ImageViewAware imgAware = new ImageViewAware(
							holder.imageView, false);
					getImageLoader().displayImage(item.images.thumb,
							imgAware, getDisplayOptions(), null);

				} else if (!TextUtils.isEmpty(item.weblink)) {
					holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_web));

				}

				// The menu is [Edit, Remove] when editing is allowed and [Remove] otherwise.
				final ArrayList<String> options = new ArrayList<String>(1);
				if(canEditDocs) {
					options.add(getResources().getString(R.string.edit));
				}
				options.add(getResources().getString(R.string.remove));

				holder.overflowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						// swallow the search key so it does not interfere with the dialog
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
												 int keyCode, KeyEvent event) {
								// Returning true consumes the first Search key press so it cannot
								// act on the dialog; repeated presses pass through.
								return (keyCode == KeyEvent.KEYCODE_SEARCH && event
										.getRepeatCount() == 0);
							}
						});
						final Resources resources = getResources();

						if (options != null && options.size() > 0) {
							final String items[] = options
									.toArray(new String[options.size()]);
							builder.setItems(items,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface, int which) {
											dialogInterface.dismiss();
											// The choice is matched by label text, not index, so
											// it works whether or not Edit is in the list.
											if (items[which]
													.equalsIgnoreCase(resources
															.getString(R.string.edit))) {
												((MainApplication)getActivity().getApplication()).teamDocument = item;
												// The document itself travels through the
												// application object's teamDocument field; only the
												// team id goes in the intent.
												Intent intent = new Intent(
														getActivity(),
														EditTeamDocActivity.class);
												intent.putExtra("EditTeamDocActivity#TEAM_ID", teamId);
												// Started from the fragment so this fragment's
												// onActivityResult receives the result.
												startActivityForResult(intent, REQUEST_FOR_REFRESH_SCREEN);
											} else if (items[which]
													.equalsIgnoreCase(resources
															.getString(R.string.remove))) {

												// Confirmation dialog shown before a document is
												// removed.
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

													@Override
													public boolean onKey(DialogInterface dialog,
																		 int keyCode, KeyEvent event) {
														return (keyCode == KeyEvent.KEYCODE_SEARCH && event
																.getRepeatCount() == 0);
													}
												});
												builder.setTitle(R.string.app_name);
												builder.setMessage(R.string.want_to_delete_team_doc);
												builder.setPositiveButton(R.string.yes,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// The shared dialog field holds this confirmation
																// dialog at this point, so dismissing it closes the
																// dialog that was clicked.
																OrganizersDocFragment.this.dialog.dismiss();
																getActions().deleteTeamDoc(item.id);
															}
														});
												builder.setNegativeButton(R.string.no,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																OrganizersDocFragment.this.dialog.dismiss();
															}
														});
												// The menu dialog is released before the field is
												// replaced by the confirmation.
												if(dialog !=null) {
													dialog.dismiss();
												}
												dialog = builder.create();
												// The key listener is set on the built dialog as
												// well as on the builder.
												dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

													@Override
													public boolean onKey(DialogInterface dialog,
																		 int keyCode, KeyEvent event) {
														return (keyCode == KeyEvent.KEYCODE_SEARCH && event
																.getRepeatCount() == 0);
													}
												});
												dialog.setCanceledOnTouchOutside(true);
												dialog.show();

											}
										}
									});

							// Any earlier dialog is closed so only one is on screen.
							if (dialog != null) {
								dialog.dismiss();
							}
							dialog = builder.create();
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}
					}
				});

				holder.rowView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tap action follows the same priority as the thumbnail: attachment,
						// then image, then web link.
						if(item.attachment != null) {
							((BaseActivity) getActivity()).checkPermissionAndRun(R.string.permission_for_storage
									, R.string.need_to_allow_access_to_storage,
									R.string.permission_toast_for_storage,
									Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {
										@Override
										public void onGranted() {
											// The local file location is derived from the
											// attachment URL and its extension by
											// FileSystemHelper.
											final File f = FileSystemHelper.getDocFile(getActivity(),
													item.attachment.url, FileSystemHelper.getFileExtension(item.attachment.url));

											if (f != null) {
												if (!TextUtils
														.isEmpty(item.attachment.url)) {
													// An existing non-empty file is opened directly; a
													// zero-length file counts as missing and is
													// downloaded again.
													if (f.exists() && f.length() > 0) {
														FileSystemHelper.openFile(
																f.getAbsolutePath(),
																FileSystemHelper.getFileTypeCode(f.getAbsolutePath()),
																getActivity());
													} else {
														// A download for this URL is already running, so the
														// tap is ignored.
														if (pendingUrls
																.contains(item.attachment.url)) {
															return;
														}
														pendingUrls.add(item.attachment.url);
														FileLoaderTask loaderTask = new FileLoaderTask();
														// Arguments are URL then local path, the order
														// doInBackground reads them in.
														loaderTask.execute(new String[]{item.attachment.url, f.getAbsolutePath()});
													}
												}
											}
										}

										// Denying storage permission leaves the tap with no
										// effect.
										@Override
										public void onDenied() {

										}
									});
						} else if (item.images != null){
							UiUtils.showFullImageScreen(getActivity(), item.images.big);
						} else if (!TextUtils.isEmpty(item.weblink)) {
							// Web links open in CustomWebViewActivity with the document title and
							// the interstitial-ads flag set.
							Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
							intent.putExtra("CustomWebviewFragment#web_url",item.weblink);
							intent.putExtra("CustomWebviewFragment#title", item.title);
							intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
							startActivity(intent);
						}
					}
				});
			} else {
				holder.rowView.setVisibility(View.GONE);
			}
		}

		@Override
		public DocViewHolder onCreateViewHolder(ViewGroup parent,
												int viewType) {
			// attachToRoot is false because RecyclerView attaches row views itself.
			return new DocViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_for_team_doc, parent, false));
		}
	}

	/**
	 * Caches a row's views; the overflow button is hidden at creation when editing is not allowed.
	 */
	class DocViewHolder extends RecyclerView.ViewHolder {
		View rowView;
		TextView titleView;
		ImageView imageView;
		ImageView overflowButton;

		DocViewHolder(View itemView) {
			super(itemView);
			rowView = itemView;
			titleView = (TextView) rowView
					.findViewById(R.id.TextView_document_title);
			imageView = (ImageView) rowView
					.findViewById(R.id.ImageView_team_doc_image);
			overflowButton = (ImageView) rowView
					.findViewById(R.id.ImageView_list_overflow);
			if(!canEditDocs){
				overflowButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resume handling runs only on the change from unselected to selected; clearing hiddenByTab
	 * lets the next deselect or pause run pause handling again.
	 */
	private void handleTabSelected(){
		Logger.logLine(TAG, "onDocTabSelected()");
		if(!tabSelected){
			tabSelected = true;
			handleTabResumed();
		}
	   hiddenByTab = false;
	}

	/**
	 * Dismisses any dialog and detaches the activity from TeamDocActions, so its network check
	 * returns false and no delete can start while the tab is hidden.
	 */
	private void handleTabPaused(){
	  	Logger.logLine(TAG, "onTabPause()");
		resumed = false;
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		getActions().setActivity(null);
	}
	
	/**
	 * Skipped when the activity is gone or finishing; otherwise marks the tab resumed, attaches
	 * the activity and performs any reload requested after an edit.
	 */
	private void handleTabResumed(){
		Logger.logLine(TAG, "onTabResume()");
		if(getActivity() == null || getActivity().isFinishing()){
			return;
		}
		resumed = true;
		getActions().setActivity(getActivity());
		if(needsRefresh) {
			// The flag is cleared before loading so a later resume does not reload again.
			needsRefresh = false;
			((TeamDocTabActivity) getActivity()).getDocLoader().loadTeamDocs();
		}
	}

	 @Override
	  public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		// Inside TeamDocTabActivity the pause is handled only while tab 0 is selected and not
		// already paused by a deselect; in any other host it is always handled.
		if(getActivity() instanceof TeamDocTabActivity){
			TeamDocTabActivity activity = (((TeamDocTabActivity) getActivity()));
			if(activity != null && !hiddenByTab && activity.getSelectedTabPosition() == 0) {
				hiddenByTab = true;
				handleTabPaused();
			}
		} else {
			handleTabPaused();
		}
		// Reset so the next onResume or tab selection runs resume handling.
		tabSelected = false;
	    super.onPause();
	  }
	 
	 @Override
	  public void onResume() {
		  Logger.logMessage(TAG, "onResume()");
	    super.onResume();
		  // Mirrors onPause: inside TeamDocTabActivity resume only when tab 0 is selected and
		  // resume handling has not yet run.
		  if(getActivity() instanceof TeamDocTabActivity){
			  TeamDocTabActivity activity =  ((TeamDocTabActivity) getActivity());
			  if(activity != null && !tabSelected && activity.getSelectedTabPosition() == 0) {
				  tabSelected = true;
				  handleTabResumed();
			  }
		  } else {
			  handleTabResumed();
		  }
	   hiddenByTab = false;
	  }

	@Override
	public void onDestroy() {
		// Resets the team document service held by RequestManager when the fragment is destroyed.
		RequestManager.getInstance().resetTeamDocService();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(TAG, "onActivityResult()");
		// Results arrive before onResume, so the activity is attached here for any work started in
		// response.
		getActions().setActivity(getActivity());
		switch(requestCode) {
			case REQUEST_FOR_REFRESH_SCREEN :
				if(resultCode == Activity.RESULT_OK){
					Logger.logMessage(TAG, "onActivityResult(): REQUEST_FOR_REFRESH_SCREEN");
					// The reload is deferred to handleTabResumed, which checks this flag.
					needsRefresh = true;
				}
				break;
		}
	super.onActivityResult(requestCode, resultCode, data);
	};

	/**
	 * Needs both title and message keys in the bundle or nothing is shown; type 1 adds an OK
	 * button, other types show title and message only.
	 */
	private void showDialog(int type, Bundle bundle) {
		if (bundle == null || !bundle.containsKey("AdminDocFragment#DIALOG_TITLE")
				|| !bundle.containsKey("AdminDocFragment#DIALOG_MESSAGE")) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event
						.getRepeatCount() == 0);
			}
		});
		builder.setTitle(bundle.getString("AdminDocFragment#DIALOG_TITLE"));
		builder.setMessage(bundle.getString("AdminDocFragment#DIALOG_MESSAGE"));
		switch (type) {
		case 1:
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					OrganizersDocFragment.this.dialog.dismiss();
				}
			});
			break;
		}

		// Closes the current dialog before this one takes the shared field.
		if (OrganizersDocFragment.this.dialog != null) {
			OrganizersDocFragment.this.dialog.dismiss();
		}
		OrganizersDocFragment.this.dialog = builder.create();
		OrganizersDocFragment.this.dialog.setCanceledOnTouchOutside(true);
		OrganizersDocFragment.this.dialog.show();
	}

	/**
	 * Holds the activity given by setActivity; a null activity means the tab is paused and network
	 * actions are refused.
	 */
	class TeamDocActions {
		private Activity activity;

		/**
		 * Returns false with no activity or no network; without network it also stops the loading
		 * indicator and shows a network dialog.
		 */
		private boolean isNetworkAvailable8() {
			if(activity == null){
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");

				stopLoading();

				Bundle bundle = new Bundle(2);
				bundle.putString("AdminDocFragment#DIALOG_TITLE", activity.getResources()
						.getString(R.string.network_not_available_title));
				bundle.putString("AdminDocFragment#DIALOG_MESSAGE", activity.getResources()
						.getString(R.string.network_not_available_msg));
				showDialog(1, bundle);

				return false;
			}

			return true;
		}

		/**
		 * Sends a delete request carrying a one-element id list, registers the call in the
		 * activity's networkCalls, and reloads the list on a status of 200.
		 */
		void deleteTeamDoc(final String teamdocId) {
			Logger.logMessage(TAG, "deleteTeamDoc()");
			if (!isNetworkAvailable8()) {
				return;
			}

			// The loading indicator started here is stopped by either callback.
			startLoading();

			RequestManager.TeamDocumentApi service = RequestManager.getInstance().getTeamDocService(activity);
			TeamDocDeleteIds ids = new TeamDocDeleteIds();
			ids.ids = new ArrayList<String>();
			ids.ids.add(teamdocId);
			Call<CommonResponse> call = service.deleteDocuments(ids);
			((BaseActivity)getActivity()).networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable error) {
					// A null activity means the tab was paused during the request; loading is
					// stopped and nothing more is done if the fragment is already detached.
					if(activity == null) {
						stopLoading();
						if(getActivity() == null) {
							return;
						}
						((BaseActivity)getActivity()).networkCalls.remove(call);
					}
					if(getActivity() != null && !getActivity().isFinishing()) {
						((BaseActivity) getActivity()).networkCalls.remove(call);
					}
					Logger.logMessage(TAG, "deleteTeamDoc(): ERROR Case");
					stopLoading();
					// A cancelled call shows no error dialog.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString("AdminDocFragment#DIALOG_TITLE", getResources()
								.getString(R.string.app_name));
						bundle.putString("AdminDocFragment#DIALOG_MESSAGE",
								getResources()
								.getString(
										R.string.network_error_team_doc_deletion_failed));
						showDialog(1, bundle);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call,
									   Response<CommonResponse> response) {
					if(activity == null) {
						stopLoading();
						if(getActivity() == null) {
							return;
						}
						((BaseActivity)getActivity()).networkCalls.remove(call);
					}
					stopLoading();
					if(getActivity() != null && !getActivity().isFinishing()) {
						((BaseActivity)getActivity()).networkCalls.remove(call);
					}

					Logger.logMessage(TAG, "deleteTeamDoc(): Success Case");
					CommonResponse commonResponse = null;
					// Success needs both an HTTP success and a body status of 200; any other body
					// status shows the server message when one is present.
					if (response != null && response.isSuccessful()) {
						commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == 200) {
								Logger.logMessage(TAG, "Team doc deleted");
								((TeamDocTabActivity) getActivity()).getDocLoader().loadTeamDocs();
							} else {
								Logger.logMessage(TAG,
										"deleteTeamDoc(): Success Case: error case");
								if (commonResponse.error != null) {
									Logger.logMessage(TAG, "code = "
											+ commonResponse.error.code);
									Logger.logMessage(TAG, "msg = "
											+ commonResponse.error.msg);
									((TeamDocTabActivity)getActivity()).showMessageText(commonResponse.error.msg);
								}
							}
						}
					} else {
						// For a non-success HTTP reply the error body is parsed; its message is
						// shown if present, otherwise the generic network error.
						if(response != null) {
							Logger.logMessage(
									TAG,
									"deleteTeamDoc(): Un-success Case: "
											+ response.message());
							commonResponse = ResponseParser
									.parseCommonResponse(response.errorBody());
							if (commonResponse != null
									&& commonResponse.error != null) {
								Logger.logMessage(TAG, "code = "
										+ commonResponse.error.code);
								Logger.logMessage(TAG, "msg = "
										+ commonResponse.error.msg);
								((BaseActivity)getActivity())
										.showMessageText(commonResponse.error.msg);
							} else {
								((BaseActivity)getActivity())
								.showMessageRes(R.string.network_error);
							}
						} else {
							// With no response object at all, the generic network error is shown.
							Logger.logMessage(
									TAG,
									"deleteTeamDoc(): Un-success Case");
							((BaseActivity)getActivity())
							.showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Passing null detaches the actions from the screen, as handleTabPaused does.
		 */
		void setActivity(Activity activity){
			this.activity = activity;
		}
	}

	// Downloads an attachment to a local file, then opens it
	private class FileLoaderTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set in doInBackground and read later in onPostExecute on the main thread.
		 */
		private String url;
		private String filePath;

		@Override
		protected void onPreExecute() {
			// The indicator started here is stopped in onPostExecute.
			startLoading();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			url = params[0];
			filePath = params[1];

			// An empty URL or path returns false without a request.
			if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
				try {
					// The download runs synchronously because this already runs on a background
					// thread.
					Response<ResponseBody> response = RequestManager.getInstance()
							.getFileService(getActivity()).downloadFile(
							url).execute();
					if(!response.isSuccessful()) {
						Logger.recordMessage(TAG, "FileLoaderAsyncTask : RetrofitError");
						return false;
					}

					// The task result is whether the body stream was copied to the file; a null
					// body falls through to false.
					if (response.body() != null) {
						return FileSystemHelper.copyStreamToFile(response.body().byteStream(),
								filePath);
					}
				} catch (IOException error){
					return false;
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean fileLoadedSuccessfully) {
			// Not resumed but activity alive: the pending URL and indicator are cleared but the
			// file is not opened. Not resumed with no activity: return without any change.
			if(!resumed && getActivity() != null && !getActivity().isFinishing()) {
				pendingUrls.remove(url);
				stopLoading();
				return;
			}
			if(!resumed) {
				return;
			}
			pendingUrls.remove(url);
			stopLoading();
			// On success the file is opened by the type derived from its path; on failure a toast
			// reports it.
			if (fileLoadedSuccessfully) {
				FileSystemHelper
						.openFile(filePath,
								FileSystemHelper
										.getFileTypeCode(filePath),
								getActivity());
			} else {
				ToastUtils.showToast(R.string.unable_to_load_file, getActivity(),
						false);
			}
		}
	}

	/**
	 * Registers this fragment as tab 0 of TeamDocTabActivity and runs selection handling at once
	 * if tab 0 is already selected.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null && getActivity() instanceof TeamDocTabActivity) {
			TeamDocTabActivity activity = (TeamDocTabActivity) getActivity();
			int selected = activity.getSelectedTabPosition();
			if (selected == 0) {
				Logger.logLine(TAG, "onTabSelected()");
				handleTabSelected();
			}
			activity.setTabFragment(0, new TeamDocTabActivity.DocPageListener() {
				@Override
				public void onSelected() {
					Logger.logLine(TAG, "onTabSelected()");
					handleTabSelected();
				}

				@Override
				public void onDeselected() {
					Logger.logLine(TAG, "onTabUnSelected()");
					// Pause handling runs only if onPause has not already done it.
					if (!hiddenByTab) {
						hiddenByTab = true;
						handleTabPaused();
					}
					tabSelected = false;
				}

				@Override
				public void onReselected() {
					Logger.logLine(TAG, "onTabReclicked()");
				}

				@Override
				public void setDocuments(ArrayList<TeamDocument> documents) {
					// The empty-state text is shown for a null or empty list and hidden otherwise.
					rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
					if (documents == null || documents.isEmpty()) {
						rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
					} else {
						rootView.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
					}
					// The adapter is created on the first delivery; later deliveries swap its
					// list.
					if (adapter != null) {
						adapter.setDocuments(documents);
					} else {
						adapter = new DocAdapter(documents);
						recyclerView.setAdapter(adapter);
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// First creation reads the intent extras; recreation reads the saved state. Missing extras
		// leave canEditDocs false and teamId null.
		if(savedInstanceState == null){
			Intent intent = getActivity().getIntent();
			if (intent != null && intent.getExtras() != null) {
				this.canEditDocs = intent.getBooleanExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", false);
				this.teamId = intent.getStringExtra("TeamDocTabActivity#TEAM_ID");
			}
		} else {
			this.canEditDocs = savedInstanceState.getBoolean("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", false);
			this.teamId = savedInstanceState.getString("TeamDocTabActivity#TEAM_ID");
		}
	}
}
