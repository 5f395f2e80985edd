/*
 * Shows a team's tracking items in a pull-to-refresh list and lets the user add, edit and delete
 * them and open their images or attachments. TrackItemListLoader sends the list and delete
 * requests through RequestManager, guarded by the shared loading flag, and posts results to
 * ListHandler. There, message 2 renders the list into TrackItemListAdapter and message 1 stops the
 * refresh spinner. Add and edit open ManageTrackItemActivity with request code 1, and a RESULT_OK
 * reply sets reloadOnResume so onResume reloads the list. The loader's activity is set in
 * onCreate, onResume and onActivityResult and cleared in onPause, which makes late network
 * callbacks return early.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamTrackingItemListActivity extends BaseActivity {

	/**
	 * Shared by the loader's list and delete requests: while true, loadItems, deleteItem and swipe
	 * refresh all do nothing. It is cleared in the callbacks and whenever checkNetwork fails.
	 */
	private boolean loading = false;
	/**
	 * isPaused is true between onPause and onResume. FileLoaderTask checks it so it does not open
	 * the file while paused.
	 */
	private boolean reloadOnResume = false, isPaused;
	private String teamId, teamName, teamCategory;
	/**
	 * Stays 0 when the launching intent lacks the extra; it is only forwarded to
	 * ManageTrackItemActivity when adding an item.
	 */
	private int teamPrivilege;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private GeneralSwipeRefreshLayout refreshLayout;
	private CustomRecyclerView recyclerView;
	private TrackItemListLoader trackItemLoader;
	/**
	 * Holds the one dialog on screen. Each new dialog dismisses the previous one before replacing
	 * it, onPause dismisses it, and the button handlers in showAlertDialog dismiss through this
	 * field.
	 */
	private AlertDialog dialog;
	private TrackItemListAdapter adapter; 
	private ListHandler listHandler;

	/**
	 * Runs the list and delete requests. Its activity field acts as an attached flag: while it is
	 * null (from onPause until onResume), new requests are refused and callbacks skip all UI work.
	 */
	private class TrackItemListLoader {
		
		private Activity activity;
		void setActivity(Activity activity) {
			this.activity = activity;	
		}

		/**
		 * Returns false when the loader is detached or offline. In both cases it clears loading so
		 * a later call can start. When offline, it also hides the spinner, stops the refresh
		 * animation through message 1 and shows the no-network dialog. Callers set loading before
		 * calling it.
		 */
		private boolean checkNetwork() {
			if (activity == null) { 
				loading = false;
				return false;
			}
			if(!NetworkUtils.isNetworkAvailable(activity)){
				Logger.logMessage("TeamTrackingItemListActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				loading = false;
				listHandler.sendEmptyMessage(1);
				Bundle bundle = new Bundle(2);
				bundle.putString("TeamTrackingItemListActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString("TeamTrackingItemListActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				showAlertDialog(1, bundle);
				return false;
			}
			return true;
		}
		
		void loadItems() {
			Logger.logLine("TeamTrackingItemListActivity", "loadTeamTrackingItemList()");
			if(activity == null) return;
			if (!loading) {
				loading = true;
				// No extra cleanup is needed on this return, because checkNetwork has already
				// reset loading and the spinner.
				if (!checkNetwork()) return;
				showProgressIndicator();

                Call<TeamTrackItemListResponse> loadItems = RequestManager.getInstance()
                    .getTeamTrackItemsService(activity).getTrackItems(teamId);
                // The call is kept in the inherited networkCalls list until a callback removes it.
                networkCalls.add(loadItems);
                loadItems.enqueue(new Callback<TeamTrackItemListResponse>() {
                    @Override
                    public void onFailure(Call<TeamTrackItemListResponse> call, Throwable t) {
                        // When the loader is detached but the activity is not finishing, only the
                        // flag, spinner, refresh state and tracked call are reset, and the next
                        // check returns before any dialog is shown. If the activity is finishing
                        // and the loader is detached, nothing is reset.
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            loading = false;
                            listHandler.sendEmptyMessage(1);
                            networkCalls.remove(call);
                        }

                        if(activity == null) return;
                        networkCalls.remove(call);
                        loading = false;
                        listHandler.sendEmptyMessage(1);
                        hideProgressIndicator();
                        Logger.logMessage("TeamTrackingItemListActivity", "loadTeamTrackingItemList(): ERROR Case");
                        // A cancelled call also arrives in onFailure, so the error dialog is shown
                        // only for failures that were not cancellations.
                        if(!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("TeamTrackingItemListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            bundle.putString("TeamTrackingItemListActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                            showAlertDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<TeamTrackItemListResponse> call
                        , Response<TeamTrackItemListResponse> rawResponse) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            loading = false;
                            listHandler.sendEmptyMessage(1);
                            networkCalls.remove(call);
                        }

                        if(activity == null) return;
                        networkCalls.remove(call);
                        loading = false;
                        // The refresh animation is stopped before the body is examined, so every
                        // branch below leaves it reset.
                        listHandler.sendEmptyMessage(1);
                        Logger.logMessage("TeamTrackingItemListActivity",
                            "loadTeamTrackingItemList(): Success Case");
                        if (rawResponse != null && rawResponse.isSuccessful()) {
                            TeamTrackItemListResponse response = rawResponse.body();
                            if (response != null) {
                                // Besides HTTP success, the body's own status field must be 200.
                                // The items then go to the handler as message 2, where a null list
                                // renders as empty.
                                if (response.status == 200) {
                                    Logger.logMessage("TeamTrackingItemListActivity"
                                        , "loadTeamTrackingItemList() status : 200");
                                    Message message = listHandler
                                        .obtainMessage(2, response.items);
                                    listHandler.sendMessage(message);
                                } else { // error case
                                    Logger.logMessage("TeamTrackingItemListActivity", "loadTeamTrackingItemList(): Success Case: error case");
                                    listHandler.sendEmptyMessage(1);
                                    if(response.error != null) {
                                        Logger.logMessage("TeamTrackingItemListActivity", "code = " + response.error.code);
                                        Logger.logMessage("TeamTrackingItemListActivity", "msg = " + response.error.msg);
                                        showMessageText(response.error.msg);
                                    }
                                    hideProgressIndicator();
                                }
                            } else { // Empty body error
                                // A successful reply with no body only hides the spinner and
                                // leaves the current list unchanged.
                                hideProgressIndicator();
                            }
                        } else { // not successful response
                            hideProgressIndicator();
                            if(rawResponse != null) {
                                Logger.logMessage("TeamTrackingItemListActivity"
                                    , "loadTeamTrackingItemList(): Un-success Case: "
                                    + rawResponse.message());
                                // For a non-2xx reply, the error body is parsed as a
                                // CommonResponse to show the server's message. If it has no error
                                // part, the generic network error string is shown instead.
                                CommonResponse errorBody = ResponseParser.parseCommonResponse(rawResponse.errorBody());
                                if(errorBody != null && errorBody.error != null) { // Server logical error
                                    Logger.logMessage("TeamTrackingItemListActivity", "code = " + errorBody.error.code);
                                    Logger.logMessage("TeamTrackingItemListActivity", "msg = " + errorBody.error.msg);
                                    showMessageText(errorBody.error.msg);
                                } else { // Parsing error for server error response
                                    showMessageRes(R.string.network_error);
                                }
                            } else { // Null response
                                Logger.logMessage("TeamTrackingItemListActivity", "loadTeamTrackingItemList(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }
                    }
                });
			}
		}

		/**
		 * Deletes one item on the server. On status 200 it shows a toast, reloads the whole list
		 * and logs an analytics event. It shares the loading flag with loadItems, so a delete
		 * requested while a load is running is ignored.
		 */
		void deleteItem(String itemId) {
			Logger.logLine("TeamTrackingItemListActivity", "deleteTeamTrackingItemList()");
			if(activity == null) return;
			if (!loading) {
				loading = true;
				if (!checkNetwork()) return;
				showProgressIndicator();
				Call<CommonResponse> deleteTrackItem = RequestManager.getInstance().getTeamTrackItemsService(activity)
						.deleteTrackingItem(itemId);
				networkCalls.add(deleteTrackItem);
				deleteTrackItem.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							listHandler.sendEmptyMessage(1);
							networkCalls.remove(call);
						}

						if(activity == null) return;
						networkCalls.remove(call);
						loading = false;
						listHandler.sendEmptyMessage(1);
						hideProgressIndicator();
						Logger.logMessage("TeamTrackingItemListActivity", "deleteTeamTrackingItemList(): ERROR Case");
						if(!call.isCanceled()) {
							Bundle bundle = new Bundle(2);
							bundle.putString("TeamTrackingItemListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
							bundle.putString("TeamTrackingItemListActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
							showAlertDialog(1, bundle);
						}
					}

					@Override
					public void onResponse(Call<CommonResponse> call, Response<CommonResponse> rawResponse) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							listHandler.sendEmptyMessage(1);
							networkCalls.remove(call);
						}

						if(activity == null) return;
						networkCalls.remove(call);
						loading = false;
						listHandler.sendEmptyMessage(1);
						Logger.logMessage("TeamTrackingItemListActivity",
								"deleteTeamTrackingItemList(): Success Case");
						if (rawResponse != null && rawResponse.isSuccessful()) {
							CommonResponse response = rawResponse.body();
							if (response != null) {
								if (response.status == 200) {
									Logger.logMessage("TeamTrackingItemListActivity"
											, "deleteTeamTrackingItemList() status : 200");
									hideProgressIndicator();
									ToastUtils.showToast(R.string.track_item_deleted, TeamTrackingItemListActivity.this, false);
									// loading was cleared a few lines above, so this reload is not
									// refused by the loading check.
									getTrackItemLoader().loadItems();
									AnalyticsEvents.logItemClick(activity, "track_item",
											"track_item_deleted", "TeamId: " + teamId
													+ ", ItemId: " + itemId);
								} else { // error case
									Logger.logMessage("TeamTrackingItemListActivity"
											, "deleteTeamTrackingItemList(): Success Case: error case");
									// Unlike loadItems, a server-side error in a successful reply
									// is shown here as an alert dialog, not as a message text.
									if (response.error != null) {
										Logger.logMessage("TeamTrackingItemListActivity", "code = " + response.error.code);
										Logger.logMessage("TeamTrackingItemListActivity", "msg = " + response.error.msg);
										Bundle bundle = new Bundle(2);
										bundle.putString("TeamTrackingItemListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
										bundle.putString("TeamTrackingItemListActivity#DIALOG_MESSAGE", response.error.msg);
										showAlertDialog(1, bundle);
									}
									hideProgressIndicator();
								}
							} else { // Empty body error
								hideProgressIndicator();
							}
						} else { // not successful response
							hideProgressIndicator();
							if(rawResponse != null) {
								Logger.logMessage("TeamTrackingItemListActivity"
										, "deleteTeamTrackingItemList(): Un-success Case: "
										+ rawResponse.message());
								CommonResponse errorBody = ResponseParser.parseCommonResponse(rawResponse.errorBody());
								if(errorBody != null && errorBody.error != null) { // Server logical error
									Logger.logMessage("TeamTrackingItemListActivity", "code = " + errorBody.error.code);
									Logger.logMessage("TeamTrackingItemListActivity", "msg = " + errorBody.error.msg);
									showMessageText(errorBody.error.msg);
								} else { // Parsing error for server error response
									showMessageRes(R.string.network_error);
								}
							} else { // Null response
								Logger.logMessage("TeamTrackingItemListActivity", "deleteTeamTrackingItemList(): Un-success Case");
								showMessageRes(R.string.network_error);
							}
						}
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("TeamTrackingItemListActivity", "onCreate()");
		setContentView(R.layout.activity_team_track_items);

		// Saved state takes precedence over the launching intent; onSaveInstanceState writes the
		// same four keys.
		if(savedInstanceState != null) {
			teamId = savedInstanceState.getString("TeamTrackingItemListActivity#TEAM_ID");
			teamName = savedInstanceState.getString("TeamTrackingItemListActivity#TEAM_NAME");
            teamCategory = savedInstanceState.getString("TeamTrackingItemListActivity#TEAM_CATEGORY");
            teamPrivilege = savedInstanceState.getInt("TeamTrackingItemListActivity#TEAM_PRIVILEGE");
		}
		else {
			Intent intent = getIntent();
			if(intent != null && intent.getExtras() != null) {
				teamId = intent.getStringExtra("TeamTrackingItemListActivity#TEAM_ID");
				teamName = intent.getStringExtra("TeamTrackingItemListActivity#TEAM_NAME");
                teamCategory = intent.getStringExtra("TeamTrackingItemListActivity#TEAM_CATEGORY");
                teamPrivilege = intent.getIntExtra("TeamTrackingItemListActivity#TEAM_PRIVILEGE", 0);
			}
		}
		// This order matters: the views and listHandler must exist before loadItems runs, because
		// checkNetwork and the callbacks post to listHandler and drive the refresh layout.
		bindViews();
		initActionBarItems();
		listHandler = new ListHandler(this);
		trackItemLoader = new TrackItemListLoader(); 
		getTrackItemLoader().setActivity(this);
		getTrackItemLoader().loadItems();
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	private void bindViews() {
		Logger.logLine("TeamTrackingItemListActivity", "bindViews()");
		refreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
		Button sendReminderButton = (Button) findViewById(R.id.Button_send_reminder);
		sendReminderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainApplication) getApplication()).notificationItems = null;
				Intent intent = new Intent(TeamTrackingItemListActivity.this, TrackItemReminderActivity.class);
				intent.putExtra("TrackItemReminderActivity#TEAM_ID", teamId);
				intent.putExtra("TrackItemReminderActivity#TEAM_NAME", teamName);
				intent.putExtra("TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", true);
				startActivity(intent);
			}
		});

		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		refreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int count = adapter != null ? adapter.getItemCount() : 0;
				return ((count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
						|| (count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0));
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage("TeamTrackingItemListActivity", "onRefresh()");
				refreshTrackItemList();
			}
		});
		refreshLayout.setColorSchemeResources(R.color.accent_color);
	}

	private ImageLoader getImageLoader() {
		// Fetched lazily from the library singleton and reused for every row.
		if(imageLoader == null)
			imageLoader = ImageLoader.getInstance();
		return imageLoader;
	}

	private DisplayImageOptions getDisplayOptions() {
		// Built once on first use. One placeholder covers loading, failure and an empty or null
		// URI, and images are cached both in memory and on disk.
		if(displayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_load_img);
			builder.showImageOnFail(R.drawable.ic_load_img);
			builder.showImageForEmptyUri(R.drawable.ic_load_img);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			displayOptions = builder.build();
		}
		return displayOptions;
	}

	private TrackItemListLoader getTrackItemLoader() {
		if(trackItemLoader == null)
			trackItemLoader = new TrackItemListLoader();
		return trackItemLoader;
	}

	private void refreshTrackItemList() {
		Logger.logMessage("TeamTrackingItemListActivity", "refreshOpponentTeamNames()");
		// While a request is in flight the swipe is dropped; that request's callback later stops
		// the spinner through message 1.
		if (loading) return;
		getTrackItemLoader().loadItems();
	}

	/**
	 * Created in onCreate, so it runs on the main thread, and network callbacks change the list
	 * only through it. what 2 renders msg.obj as the item list; what 1 only stops the refresh
	 * animation.
	 */
	private class ListHandler extends Handler {
		private WeakReference<Activity> activityRef;
		public ListHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		} 

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("TeamTrackingItemListActivity","CustomHandler: handleMessage()");
			if (msg != null) {
				// Messages that arrive after the activity is collected or finishing are dropped,
				// so no views are touched.
				if(activityRef.get() == null || isFinishing()) {
					Logger.logLine("TeamTrackingItemListActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
					return;
				}
				switch (msg.what) {
					case 2: // render list
						Logger.logLine("TeamTrackingItemListActivity",
								"CustomHandler: handleMessage(): RENDER_LIST");
						// A null obj renders as an empty list. The items are copied into a new
						// ArrayList, so the adapter never holds the list object that was sent.
						List<TeamTrackItem> tempItems = (List<TeamTrackItem>) (msg.obj != null ? msg.obj : new ArrayList<TeamTrackItem>());
						ArrayList<TeamTrackItem> items = new ArrayList<TeamTrackItem>();
						if(!tempItems.isEmpty()) {
							for(TeamTrackItem item : tempItems) {
								items.add(item);
							}
						}

						// The adapter is created on the first render; later renders swap its list
						// and redraw every row.
						if(adapter != null) {
							adapter.setItems(items);
							adapter.notifyDataSetChanged();
						} else {
							adapter = new TrackItemListAdapter(items);
							recyclerView.setAdapter(adapter);
						}
						// An empty list shows the no-record text and hides the reminder button;
						// otherwise the list scrolls back to the first row.
						if(items.isEmpty()) {
							findViewById(R.id.TextView_no_record_found).setVisibility(View.VISIBLE);
							findViewById(R.id.Button_send_reminder).setVisibility(View.GONE);
						} else {
							findViewById(R.id.TextView_no_record_found).setVisibility(View.GONE);
							findViewById(R.id.Button_send_reminder).setVisibility(View.VISIBLE);
							recyclerView.scrollToPosition(0);
						}
						AnalyticsEvents.logItemClick(TeamTrackingItemListActivity.this, "track_item", 
								"track_item_list_viewed", "TeamId: "+teamId);
						hideProgressIndicator();
						break;
					case 1: // reset pull-down refresh
						Logger.logLine("TeamTrackingItemListActivity",
								"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
						if (refreshLayout != null)
							refreshLayout.setRefreshing(false);
						break;

				}		
			}
		}
	}

	private void initActionBarItems() {
		Logger.logMessage("TeamTrackingItemListActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	class TrackItemListAdapter extends RecyclerView.Adapter<TrackItemViewHolder> {

		private List<TeamTrackItem> items;

		TrackItemListAdapter(List<TeamTrackItem> items) {
			this.items = items;
		}

		public void setItems(List<TeamTrackItem> items) {
			this.items = items;
		}

		@Override
		public TrackItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.row_for_team_track_item_list, parent, false);
			return new TrackItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final TrackItemViewHolder holder, int position) {
			// Returns without binding when the list is empty, and a null entry leaves the row
			// unbound.
			if(items == null || items.size() == 0) return;
			final TeamTrackItem item = items.get(position);
			if(item == null) return;

			// File attachment.
			if(item.attachment != null && !TextUtils.isEmpty(item.attachment.url)) {
				holder.attachmentIcon.setVisibility(View.VISIBLE);
				// A new listener is made on each bind, holding this adapter and item;
				// AttachmentDownloadCallback later reads both through it.
				holder.attachmentIcon.setOnClickListener(new AttachmentClickListener(this, item));
			} else {
				holder.attachmentIcon.setVisibility(View.GONE);
			}
			holder.nameText.setText(item.name);
			holder.categoryText.setText(item.category);
			int teamCount = 0;
			if(item.memberIds != null) {
				// teamCount is the number of comma-separated ids, so "a,b,c" gives 3. An empty
				// string still splits into one element and counts as 1; only a null memberIds
				// gives 0.
				ArrayList<String> memberIds = new ArrayList<String>(Arrays.asList(item.memberIds.split(",")));
                teamCount = memberIds.size();
			}

			//now show complete status of this item for this team
            holder.completedLabel.setVisibility(View.VISIBLE);
            holder.completeCountText.setVisibility(View.VISIBLE);
            // Both views are hidden only for 0 yeses with 0 members; every other row shows them,
            // because they were made visible just above.
            if(item.yeses == 0 && teamCount == 0) {
                holder.completedLabel.setVisibility(View.GONE);
                holder.completeCountText.setVisibility(View.GONE);
            }
			// Red when yeses is 0, green when it equals teamCount, light blue otherwise. For
			// example, 2 of 5 is blue and 5 of 5 is green. A hidden 0/0 row still gets red.
			if(item.yeses == 0) { //0 Complete case
                holder.completedLabel.setTextColor(getResources().getColor(R.color.red));
                holder.completeCountText.setTextColor(getResources().getColor(R.color.red));
			} else if(item.yeses == teamCount) { //Complete case
                holder.completedLabel.setTextColor(getResources().getColor(R.color.green));
                holder.completeCountText.setTextColor(getResources().getColor(R.color.green));
			} else { //Some Complete case
                holder.completedLabel.setTextColor(getResources().getColor(R.color.light_blue));
                holder.completeCountText.setTextColor(getResources().getColor(R.color.light_blue));
			}
			// Renders, for example, " (2/5)" after the completed label.
			holder.completeCountText.setText(" (" + item.yeses + "/" + teamCount + ")");


            if(item.dueDate != null) {
                // The date string goes to DateHelper with the yyyy-MM-dd pattern; a null date
                // hides its row. The reminder start date below is handled the same way.
                holder.dueDateText.setText(getResources().getString(R.string.due_date) + ": " 
                    + DateHelper.formatFriendlyDate(item.dueDate, "yyyy-MM-dd"
                    , TeamTrackingItemListActivity.this, false));
                holder.dueDateText.setVisibility(View.VISIBLE);
            } else {
                holder.dueDateText.setVisibility(View.GONE);
            }
            if(item.reminderStartDate != null) {
                holder.reminderStartText.setText(getResources().getString(R.string.reminder_start_date) + ": " 
                    + DateHelper.formatFriendlyDate(item.reminderStartDate, "yyyy-MM-dd"
                    , TeamTrackingItemListActivity.this, false));
                holder.reminderStartText.setVisibility(View.VISIBLE);
            } else {
                holder.reminderStartText.setVisibility(View.GONE);
            }

			final ImageViewAware imageAware = new ImageViewAware(holder.thumbnail, false);
			// A missing small image passes a null URI, which the display options show as the
			// placeholder.
			getImageLoader().displayImage(item.smallImage != null ? item.smallImage.url : null, imageAware, getDisplayOptions(), new ImageFailListener(TeamTrackingItemListActivity.this, imageAware) {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The bitmap is set only while the view still has a context and the activity
					// is not finishing.
					if(view != null && view.getContext() != null && !isFinishing() && loadedImage != null)
						holder.thumbnail.setImageBitmap(loadedImage);
				}
			});

			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the thumbnail does nothing when the item has no big image.
					if(item.bigImage != null)
						UiUtils.showFullImageScreen(TeamTrackingItemListActivity.this, item.bigImage.url);
				}
			});

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The same extras are sent by the Edit action in showTrackItemActions, so
					// keep both in sync. Request code 1 makes onActivityResult schedule a reload.
					Intent intent = new Intent(TeamTrackingItemListActivity.this, ManageTrackItemActivity.class);
					intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
					intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_ITEM_ID", item.id);
					intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_NAME", teamName);
                    intent.putExtra("ManageTrackItemActivity#TeamCategory", teamCategory);
					// The whole item is passed to the edit screen as Gson JSON, alongside its id.
					intent.putExtra("ManageTrackItemActivity#TRACK_ITEM_JSON", new Gson().toJson(item));
					startActivityForResult(intent, 1);
				}
			});
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTrackItemActions(item);
				}
			});	
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		/**
		 * Gives AttachmentClickListener and AttachmentDownloadCallback a path to the activity
		 * through the adapter.
		 */
		final TeamTrackingItemListActivity activity = TeamTrackingItemListActivity.this;
	}

	/**
	 * Downloads an attachment to a local path off the main thread and passes the result to
	 * FileSystemHelper.openDownloadedFile. params are the URL and then the target path, in the
	 * order AttachmentDownloadCallback passes them.
	 */
	class FileLoaderTask extends AsyncTask<String, Void, Boolean> {
		private Byte fileType = (byte) -1;
		private String filePath;
		/**
		 * This field belongs to the task and hides the activity's loading field inside it; a new
		 * task always starts with false.
		 */
		private boolean loading;

		FileLoaderTask(byte fileType) {
			this.fileType = fileType;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// When the activity is finishing, it returns before filePath is set, so onPostExecute
			// receives false with a null path.
			if(TeamTrackingItemListActivity.this.isFinishing()) {
				Logger.logLine("TeamTrackingItemListActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
				return false;
			}

			String url = params[0];
			filePath = params[1];
			if(!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
				InputStream responseIS = null;
				try {
					Call<ResponseBody> download = RequestManager.getInstance()
						.getFileService(TeamTrackingItemListActivity.this).downloadFile(url);
					// execute() blocks until the reply arrives, which is acceptable here because
					// doInBackground runs off the main thread. A non-2xx reply returns false.
					Response<ResponseBody> execute = download.execute();
					if (!execute.isSuccessful()) {
						Logger.recordMessage("TeamTrackingItemListActivity"
								, "FileLoaderAsyncTask : RetrofitError");
						return false;
					}
					if (execute.body() != null) {
						responseIS = execute.body().byteStream();

						// The result is whatever copyStreamToFile reports for writing the body to
						// filePath.
						return FileSystemHelper.copyStreamToFile(responseIS, filePath);
					} else {
						return false;
					}
				} catch (IOException e) {
					return false;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loading = false;
			// While paused, the task does not open the file.
			hideProgressIndicator();
			// The spinner is hidden even while paused. The file stays at filePath and is non-empty
			// after a good copy, so the next tap on the attachment opens it directly instead of
			// downloading it again.
			if(isPaused) return;
			FileSystemHelper.openDownloadedFile(result, filePath, fileType, TeamTrackingItemListActivity.this);
		}

		@Override
		protected void onPreExecute() {
			// A fresh task's own loading is false, so in effect only isFinishing is checked here.
			// Returning early skips the spinner but does not stop doInBackground from running.
			if(TeamTrackingItemListActivity.this.isFinishing() || loading) {
				Logger.logLine("TeamTrackingItemListActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
				return;
			}
			loading = true;
			showProgressIndicator();
			super.onPreExecute();
		}
	}

	/**
	 * Looks up every row view once per inflated row, so onBindViewHolder only fills them in.
	 */
	class TrackItemViewHolder extends RecyclerView.ViewHolder {
		private TextView completedLabel;
		private TextView nameText;
		private TextView dueDateText;
		private TextView reminderStartText;
		private TextView categoryText;
		private TextView completeCountText;
		private View itemView;
		private ImageView menuButton, thumbnail;
        private ImageView attachmentIcon;

		TrackItemViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			menuButton = (ImageView) itemView.findViewById(R.id.ImageView_three_dots);
			thumbnail = (ImageView) itemView.findViewById(R.id.ImageView_item_thumnail);
            attachmentIcon = (ImageView) itemView.findViewById(R.id.ImageView_track_item_attachment);
			nameText = (TextView) itemView.findViewById(R.id.TextView_team_item_name);
			categoryText = (TextView) itemView.findViewById(R.id.TextView_item_category);
			completeCountText = (TextView) itemView.findViewById(R.id.TextView_complete_count);
			dueDateText = (TextView) itemView.findViewById(R.id.TextView_due_date);
            completedLabel = (TextView) itemView.findViewById(R.id.TextView_completed_label);
            reminderStartText = (TextView) itemView.findViewById(R.id.TextView_reminder_start_date);
		}
	}
	
	/**
	 * Shows an Edit and Delete chooser for one item. The tapped label is matched against the
	 * string resources, ignoring case. Edit opens ManageTrackItemActivity the same way a row tap
	 * does. Delete asks for confirmation through showAlertDialog with the delete flag and the item
	 * id.
	 */
	private void showTrackItemActions(final TeamTrackItem item) { // called from list item
		Logger.logMessage("TeamTrackingItemListActivity", "showTrackItemActions()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() { // block search key
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		final Resources resources = getResources();
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(resources.getString(R.string.edit));
		actions.add(resources.getString(R.string.delete));
		if(actions.size() > 0) {
			final String[] items = actions.toArray(new String[actions.size()]);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(items[which].equalsIgnoreCase(resources.getString(R.string.edit))) { //Edit clicked from list
						Intent intent = new Intent(TeamTrackingItemListActivity.this, ManageTrackItemActivity.class);
						intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
						intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_ITEM_ID", item.id);
						intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_NAME", teamName);
                        intent.putExtra("ManageTrackItemActivity#TeamCategory", teamCategory);
						intent.putExtra("ManageTrackItemActivity#TRACK_ITEM_JSON", new Gson().toJson(item));
						startActivityForResult(intent, 1);
					} else if(items[which].equalsIgnoreCase(resources.getString(R.string.delete))) { // Delete clicked from list
						// The delete flag and item id make showAlertDialog add Yes/No buttons
						// whose Yes calls deleteItem with this id.
						Bundle bundle = new Bundle(4);
						bundle.putString("TeamTrackingItemListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						bundle.putString("TeamTrackingItemListActivity#DIALOG_MESSAGE", getResources().getString(R.string.delete_item_remove_from_all_member_profile));
						bundle.putBoolean("TeamTrackingItemListActivity#DIALOG_DELETE_ITEM", true);
						bundle.putString("TeamTrackingItemListActivity#DIALOG_DELETE_ITEM_ID", item.id);
						showAlertDialog(1, bundle);
					}
				}
			});
			// Any dialog already on screen is dismissed before the field is replaced.
			if(dialog != null) dialog.dismiss();
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage("TeamTrackingItemListActivity", "onCreateOptionsMenu()");
		menu.clear();
		getMenuInflater().inflate(R.menu.ok_menu_item, menu);
		// The menu item uses a custom action view, so its clicks are forwarded through
		// performIdentifierAction to reach onOptionsItemSelected with menu_ok.
		View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_ok));
		TextView textViewMenuTitle = (TextView) view.findViewById(R.id.TextView_menu_title);
		textViewMenuTitle.setText(R.string.add);
		view.findViewById(R.id.View_line).setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(R.id.menu_ok, 0);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("TeamTrackingItemListActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_ok:
			// Add mode: no item id or JSON is sent, but the team privilege is. Request code 1
			// makes a RESULT_OK reply schedule a reload.
			Intent intent = new Intent(TeamTrackingItemListActivity.this, ManageTrackItemActivity.class);
			intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
			intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_NAME", teamName);
            intent.putExtra("ManageTrackItemActivity#STRING_EXTRA_TEAM_PRIVILEGE", teamPrivilege);
			startActivityForResult(intent, 1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putString("TeamTrackingItemListActivity#TEAM_ID", teamId);
		bundle.putString("TeamTrackingItemListActivity#TEAM_NAME", teamName);
        bundle.putString("TeamTrackingItemListActivity#TEAM_CATEGORY", teamCategory);
        bundle.putInt("TeamTrackingItemListActivity#TEAM_PRIVILEGE", teamPrivilege);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onResume() {
		// Reattaches the loader, clears isPaused and runs any reload that onActivityResult
		// scheduled. On first start reloadOnResume is false, because onCreate has already loaded.
		super.onResume();
		Logger.logLine("TeamTrackingItemListActivity", "onResume()");
		getTrackItemLoader().setActivity(this);
		isPaused = false;
		if(reloadOnResume) { // After returning from ManageTrackItemActivity
			reloadOnResume = false; 
			getTrackItemLoader().loadItems();
		}
	}

	@Override
	protected void onPause() {
		Logger.logLine("TeamTrackingItemListActivity", "onPause()");
		if(dialog != null) 
			dialog.dismiss();
		isPaused = true;
		// While detached, new loads are refused and pending callbacks skip their UI work until
		// onResume reattaches the loader.
		getTrackItemLoader().setActivity(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.logLine("TeamTrackingItemListActivity", "onDestroy()");
		RequestManager.getInstance().resetTeamTrackItemsService();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("TeamTrackingItemListActivity", "onActivityResult()");
		// Android calls onActivityResult before onResume, so the loader is reattached here and the
		// reload is only flagged for onResume to run.
		getTrackItemLoader().setActivity(this);
		if(isFinishing()) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}    
		// Any spinner still showing from before ManageTrackItemActivity was opened is cleared on
		// return.
		hideProgressIndicator();
		switch(requestCode) {
		case 1: // After ManageTrackItemActivity
			if (resultCode == RESULT_OK) {
				Logger.logMessage("TeamTrackingItemListActivity", "onActivityResult(): REQUEST_CODE_ADD_ITEM");
				reloadOnResume = true;
			}
			break;   
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("TeamTrackingItemListActivity", "onKeyDown()");
        // Consumes the first press of the search key and a long press of the menu key; every other
        // key goes to BaseActivity.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.isLongPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Builds a dialog from the bundle's title and message and shows nothing if either key is
	 * missing. Only dialogNumber 1 gets buttons: Yes and No when DIALOG_DELETE_ITEM is true,
	 * otherwise a single OK. Any other number shows a dialog with no buttons.
	 */
	private void showAlertDialog(int dialogNumber, final Bundle bundle) {
		if (bundle == null || !bundle.containsKey("TeamTrackingItemListActivity#DIALOG_TITLE") || !bundle.containsKey("TeamTrackingItemListActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("TeamTrackingItemListActivity", "showDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() { // block search key
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0)
					return true;
				else
					return false;
			}
		});
		builder.setTitle(bundle.getString("TeamTrackingItemListActivity#DIALOG_TITLE"));
		builder.setMessage(bundle.getString("TeamTrackingItemListActivity#DIALOG_MESSAGE"));

		if (dialogNumber == 1) {
			if (bundle.getBoolean("TeamTrackingItemListActivity#DIALOG_DELETE_ITEM")) {
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The field refers to this dialog, since it is assigned below
								// before show().
								TeamTrackingItemListActivity.this.dialog.dismiss();
								// Confirmation hands the stored id to deleteItem, which is still
								// refused if a load is in flight or the loader is detached.
								getTrackItemLoader().deleteItem(bundle.getString("TeamTrackingItemListActivity#DIALOG_DELETE_ITEM_ID"));
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TeamTrackingItemListActivity.this.dialog.dismiss();
							}
						});	
			} else {
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TeamTrackingItemListActivity.this.dialog.dismiss();
							}
						});	
			}
		}
		// The new dialog replaces any earlier one, so at most one stays open, and taps outside it
		// dismiss it.
		if(dialog != null) dialog.dismiss();
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();	
	}
}
