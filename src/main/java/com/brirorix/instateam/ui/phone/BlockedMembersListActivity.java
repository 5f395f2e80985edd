/*
 * Shows the members blocked from messaging and lets the user unblock them one at a time. onCreate
 * attaches a BlockedMembersController and creates a UiHandler, then bindViews wires the list and
 * swipe-to-refresh and starts the first load. The controller sends Retrofit requests, tracks them
 * in the inherited networkCalls list, and posts results to UiHandler. Message 1 stops the refresh
 * spinner and message 2 renders the list. The controller's activity field gates every callback:
 * onResume and onCreate set it and onPause clears it. The shared loading flag keeps list requests
 * from overlapping, and a successful unblock triggers a fresh list load.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.BlockedMember;
import com.brirorix.instateam.model.BlockedMembersResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockedMembersListActivity extends BaseActivity {
	
	/**
	 * Created in onCreate; getController only builds a new one, unattached, if this is still null.
	 */
	private BlockedMembersController controller;
	private CustomRecyclerView recyclerView;
	private BlockedMembersAdapter adapter;
	/**
	 * Receives the what 1 and what 2 messages posted by the controller's callbacks; onDestroy
	 * clears its queue.
	 */
	private Handler uiHandler;
	private GeneralSwipeRefreshLayout swipeRefresh;
	/**
	 * True while a list request is in flight. loadMembers sets it, the offline path and each list
	 * callback clear it, and onRefresh and loadMembers both skip work while it is set.
	 */
	private boolean loading = false;
	
	/**
	 * Ends by starting the first load, so onCreate must attach the controller and create uiHandler
	 * before calling this, or loadMembers returns at once because the controller's activity is
	 * null.
	 */
	private void bindViews() {
		Logger.logMessage("BlockedMembersListActivity", "bindViews()");
		
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_list);
		
		final NpaLinearLayoutManager llm = new NpaLinearLayoutManager(this);
		
		recyclerView.setLayoutManager(llm);
		
		swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout_list);
		
		swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				
				// Decides whether a downward pull scrolls the list or starts a refresh; true means
				// the list still scrolls. With 5 rows and row 2 the first fully visible one, the
				// first clause is true and no refresh starts. With 0 rows the position is -1, so
				// only a child whose top is below 0 could block the refresh.
				final int count = adapter != null ? adapter.getItemCount() : 0;
				
				return (count != 0 && llm.findFirstCompletelyVisibleItemPosition() != 0)
						|| (count == 0 && llm.findFirstCompletelyVisibleItemPosition() > 0)
						|| (llm.getChildAt(0) != null && llm.getChildAt(0).getTop() > 0);
					
			}
		});
		
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage("BlockedMembersListActivity", "onRefresh()");
				// Stops the spinner the gesture started right away. loadMembers turns it back on
				// only once the loading and network checks pass, so an ignored pull leaves no
				// spinner running.
				swipeRefresh.setRefreshing(false);
				if(loading)
					return;
				
				// Hides the empty-list text during the reload; handler case 2 sets it again from
				// the new result.
				if(findViewById(R.id.TextView_no_members_found).isShown())
					findViewById(R.id.TextView_no_members_found).setVisibility(View.GONE);
				
				getController().loadMembers();
			}
		});
		
		swipeRefresh.setColorSchemeResources(R.color.accent_color);
		
		getController().loadMembers();
	}
	
	/**
	 * Lazily creates a controller without attaching it, so a controller made here does nothing
	 * until attach is called.
	 */
	private BlockedMembersController getController() {
		if(controller == null)
			controller = new BlockedMembersController();
		
		return controller;
	}
	
	private void initActionBarItems() {
		Logger.logMessage("BlockedMembersListActivity", "initActionbarItems()");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.logMessage("BlockedMembersListActivity", "onCreate()");
		
		setContentView(R.layout.activity_blocked_members);
		
		// The order matters: attach first, then the handler, then bindViews, because the initial
		// loadMembers needs both the attached activity and uiHandler.
		controller = new BlockedMembersController();
		controller.attach(this);
		uiHandler = new UiHandler(this);
		
		bindViews();
		initActionBarItems();
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Empties the menu before the base class handles it, so this screen starts from no items.
		menu.clear();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		Logger.logMessage("BlockedMembersListActivity", "onDestroy()");
		
		// Resets the block service held by RequestManager; the unblock callbacks also reset it
		// after each result.
		RequestManager.getInstance().resetMemberMessagingBlockService();
		
		// Drops pending list and spinner messages so none reach the views after destruction.
		if(uiHandler != null)
			uiHandler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Consumes a first search-key press and a long menu press, so neither reaches the base
		// class.
		if(keyCode==KeyEvent.KEYCODE_SEARCH&&event.getRepeatCount()==0)
			return true;
		
		if(keyCode==KeyEvent.KEYCODE_MENU&&event.isLongPress())
			return true;
		
		// Back finishes the activity and still passes the event on to super.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("BlockedMembersListActivity", "onOptionsItemSelected()");
		
		if(item.getItemId()==android.R.id.home)
			finish();
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	public void onPause() {
		Logger.logMessage("BlockedMembersListActivity", "onPause()");
		
		// Detaching makes callbacks that arrive while paused skip rendering; their results are not
		// shown after resume unless the list is loaded again.
		getController().attach(null);
		
		if(alertDialog != null)
			alertDialog.dismiss();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Logger.logMessage("BlockedMembersListActivity", "onResume()");
		
		getController().attach(this);
	}
	
	/**
	 * Runs the list and unblock requests. Its activity field is the only attach state, and every
	 * callback checks it before touching the UI.
	 */
	private class BlockedMembersController {
		
		private Activity activity;
		
		/**
		 * Returns false when detached or offline. When offline it also hides progress, clears
		 * loading, posts what 1 to stop the spinner and shows a dialog, so callers only need to
		 * return.
		 */
		private boolean checkNetwork() {
			
			if(activity == null)
				return false;
			
			if(!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("BlockedMembersListActivity", "isNetworkAvailable(): No N/w Available");
				
				hideProgressIndicator();
				
				loading = false;
				
				uiHandler.sendEmptyMessage(1);
				
				showAlertDialog(createAlertDialogBuilder()
						.setTitle(R.string.network_not_available_title)
						.setMessage(R.string.network_not_available_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
				}));
				
				return false;
			}
			else {
				return true;
			}
		}
		
		void loadMembers() {
			
			Logger.logLine("BlockedMembersListActivity", "loadBlockedMemberList()");
			
			// Sets loading before the checks and clears it on each early return, so a failed check
			// never leaves the screen stuck as loading.
			if(loading)
				return;
			
			loading = true;
			
			if(activity == null) {
				loading = false;
				return;
			}
			
			if(!checkNetwork()) {
				loading = false;
				return;
			}
			
			showProgressIndicator();
			
			// The spinner stays on until a what 1 message arrives from a callback.
			swipeRefresh.setRefreshing(true);
			
			Call<BlockedMembersResponse> networkCall = RequestManager.getInstance().getMemberMessagingBlockService(activity).getBlockedMembers();
			
			// Each callback removes this call from the list again, except one that arrives
			// detached while the activity is finishing.
			networkCalls.add(networkCall);
			
			networkCall.enqueue(new Callback<BlockedMembersResponse>() {

				@Override
				public void onFailure(Call<BlockedMembersResponse> call, Throwable t) {
					
					// Detached but not finishing (e.g. paused): resets the loading state and
					// spinner so a later refresh can run, then returns at the next check without
					// rendering. When finishing, nothing is reset.
					if(activity == null && !isFinishing()) {
						
						hideProgressIndicator();
						loading = false;
						uiHandler.sendEmptyMessage(1);
						
						networkCalls.remove(call);
					}
					
					if(activity == null)
						return;
					
					networkCalls.remove(call);
					
					loading = false;
					
					uiHandler.sendEmptyMessage(1);
					
					hideProgressIndicator();
					
					Logger.logMessage("BlockedMembersListActivity", "loadBlockedMemberList(): ERROR Case");
					
					// A call cancelled with cancel() fails silently; other failures get an error
					// dialog.
					if(!call.isCanceled()) {
						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(R.string.network_error)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
								            public void onClick(DialogInterface dialog, int id) {
								                dialog.dismiss();
								            }
								        }));
					}
				}

				@Override
				public void onResponse(Call<BlockedMembersResponse> call, Response<BlockedMembersResponse> response) {
					
					if(activity == null && !isFinishing()) {
						
						hideProgressIndicator();
						loading = false;
						uiHandler.sendEmptyMessage(1);
						
						networkCalls.remove(call);
					}
					
					if(activity == null)
						return;
					
					networkCalls.remove(call);
					
					loading = false;
					// Message 1 is queued before message 2, so the handler stops the spinner first
					// and then renders the list.
					uiHandler.sendEmptyMessage(1);
					
					Logger.logMessage("BlockedMembersListActivity", "loadBlockedMemberList()(): Success Case");
					
					if(response != null && response.isSuccessful()) {
						
						BlockedMembersResponse blockedMemberListResponse = response.body();
						
						if(blockedMemberListResponse != null) {
							
							// The body carries its own status field, so an HTTP success whose
							// status is not 200 is handled as an error.
							if(blockedMemberListResponse.status == 200) {
								Logger.logMessage("BlockedMembersListActivity", "Blocked members list loaded");
								
								// The accounts travel in msg.obj; handler case 2 casts them to
								// ArrayList<BlockedMember>.
								uiHandler.sendMessage(uiHandler.obtainMessage(2, blockedMemberListResponse.accounts));
							}
							else {
								Logger.logMessage("BlockedMembersListActivity", "loadBlockedMemberList(): Success Case: error case");
								
								uiHandler.sendEmptyMessage(1);
								
								if(blockedMemberListResponse.error != null) {
									Logger.logMessage("BlockedMembersListActivity", "code = " + blockedMemberListResponse.error.code);
									Logger.logMessage("BlockedMembersListActivity", "msg = " + blockedMemberListResponse.error.msg);
									
									showMessageText(blockedMemberListResponse.error.msg);
								}
								
								hideProgressIndicator();
							}
						}
						else {
							hideProgressIndicator();
						}
					}
					else {
						
						hideProgressIndicator();
						
						if(response != null) {
							Logger.logMessage("BlockedMembersListActivity", "loadBlockedMemberList(): Un-success Case: "+response.message());
							
							// Parses the error body for a server message and falls back to the
							// generic network error string when it has none.
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("BlockedMembersListActivity", "code = " + commonResponse.error.code);
								Logger.logMessage("BlockedMembersListActivity", "msg = " + commonResponse.error.msg);
								
								showMessageText(commonResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error);
						}
						else {
							Logger.logMessage("BlockedMembersListActivity", "loadBlockedMemberList(): Un-success Case");
							
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
		
		void attach(Activity activity) {
			this.activity = activity;
		}
		
		/**
		 * Sends a one-id unblock request. It neither checks nor sets loading, so it can run beside
		 * a list load; name is used only for the success toast.
		 */
		void unblockMember(String id, final String name) {
			
			Logger.logLine("BlockedMembersListActivity", "unBlockMemberMessaging()");
			
			if(!checkNetwork())
				return;
			
			showProgressIndicator();
			
			MessagingBlockRequest messagingBlockRequest = new MessagingBlockRequest();
			messagingBlockRequest.accountIds = new ArrayList<String>();
			messagingBlockRequest.accountIds.add(id);
			
			Call<CommonResponse> networkCall = RequestManager.getInstance().getMemberMessagingBlockService(activity).unblockMember(messagingBlockRequest);
			
			networkCalls.add(networkCall);
			
			networkCall.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					
					// Resets the block service before the detach check, so it happens even when
					// the result arrives after onPause.
					RequestManager.getInstance().resetMemberMessagingBlockService();
					
					// Same detached-but-not-finishing cleanup as the list callbacks, minus the
					// loading flag, which unblock never sets.
					if(activity == null && !isFinishing()) {
						
						hideProgressIndicator();
						removeNetworkCall(call);
					}
					
					if(activity == null)
						return;
					
					removeNetworkCall(call);
					
					hideProgressIndicator();
					
					Logger.logMessage("BlockedMembersListActivity", "unBlockMemberMessaging(): ERROR Case");
					
					if(!call.isCanceled()) {
						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(R.string.network_error_messaging_unblock_failed)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
								            public void onClick(DialogInterface dialog, int id) {
								                dialog.dismiss();
								            }
								        }));
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					
					RequestManager.getInstance().resetMemberMessagingBlockService();
					
					if(activity == null && !isFinishing()) {
						
						hideProgressIndicator();
						removeNetworkCall(call);
					}
					
					if(activity == null)
						return;
					
					removeNetworkCall(call);
					
					Logger.logMessage("BlockedMembersListActivity", "unBlockMemberMessaging(): Success Case");
					
					if(response != null && response.isSuccessful()) {
						
						CommonResponse unblockResponse = response.body();
						
						if(unblockResponse != null) {
							
							if(unblockResponse.status == 200) {
								Logger.logMessage("BlockedMembersListActivity", "Member messaging unblocked");
								
								// Fills the member's name into the string resource's format
								// placeholder.
								ToastUtils.showToast(String.format(getResources().getString(R.string.member_messaging_unblocked_for_x), name), activity, false);
								
								// The progress indicator stays shown here; loadMembers shows it
								// again and handler case 2 hides it. If a list load is already
								// running, the loading guard skips this reload.
								loadMembers();
							}
							else {
								Logger.logMessage("BlockedMembersListActivity", "unBlockMemberMessaging(): Success Case: error case");
								
								if(unblockResponse.error != null) {
									Logger.logMessage("BlockedMembersListActivity", "code = " + unblockResponse.error.code);
									Logger.logMessage("BlockedMembersListActivity", "msg = " + unblockResponse.error.msg);
									
									showMessageText(unblockResponse.error.msg);
								}
								
								hideProgressIndicator();
							}
						}
						else {
							hideProgressIndicator();
						}
					}
					else {
						
						hideProgressIndicator();
						
						if(response != null) {
							Logger.logMessage("BlockedMembersListActivity", "unBlockMemberMessaging(): Un-success Case: "+response.message());
							
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("BlockedMembersListActivity", "code = " + commonResponse.error.code);
								Logger.logMessage("BlockedMembersListActivity", "msg = " + commonResponse.error.msg);
								
								showMessageText(commonResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error_messaging_unblock_failed);
						}
						else {
							Logger.logMessage("BlockedMembersListActivity", "unBlockMemberMessaging(): Un-success Case");
							
							showMessageRes(R.string.network_error_messaging_unblock_failed);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Handles two codes: 1 turns off the pull-to-refresh spinner, and 2 renders the list carried
	 * in msg.obj. The activity is held through a WeakReference.
	 */
	private class UiHandler extends Handler{
		
		private WeakReference<Activity> activityRef;
		
		public UiHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		
		@Override
	    public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            
            Logger.logLine("BlockedMembersListActivity", "CustomHandler: handleMessage()");
            
            if(msg != null) {
            	
            	// Ignores every message once the referenced activity is gone or finishing, so no
            	// view is touched after teardown.
            	if(activityRef.get() == null || isFinishing()) {
            		Logger.logLine("BlockedMembersListActivity", "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
            		return;
            	}
            	
            	switch (msg.what) {
            	
					case 1:
						Logger.logLine("BlockedMembersListActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
							
							if(swipeRefresh != null)
			        			swipeRefresh.setRefreshing(false);
						
						break;
					case 2:
						Logger.logLine("BlockedMembersListActivity", "CustomHandler: handleMessage(): RENDER_LIST");
						
						final ArrayList<BlockedMember> users;
						
						// A null payload becomes an empty list. For example, obj null gives
						// members = [], the "no members" text shows and getItemCount returns 0.
						if(msg.obj != null)
							users = (ArrayList<BlockedMember>) msg.obj;
						else
							users = null;
						
						final ArrayList<BlockedMember> members;
						
						if(users == null)
							members = new ArrayList<BlockedMember>();
						else
							members = users;
						
						if(users == null || users.isEmpty()){
							findViewById(R.id.TextView_no_members_found).setVisibility(View.VISIBLE);
						}
						else {
							findViewById(R.id.TextView_no_members_found).setVisibility(View.GONE);
						}
						
						// The first render creates and sets the adapter; later renders swap the
						// list into the existing adapter.
						if(adapter != null) {
							adapter.updateMembers(members);
						} else {
							adapter = new BlockedMembersAdapter(members);
							
							recyclerView.setAdapter(adapter);
						}
						
						hideProgressIndicator();
						
						break;
					default:
						break;
            	}
            }
        }
	};
	
	
	/**
	 * Keeps the exact list reference it is given; updateMembers replaces it and redraws every row.
	 */
	private class BlockedMembersAdapter extends RecyclerView.Adapter<MemberViewHolder> {
		private List<BlockedMember> members;
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;
		
		BlockedMembersAdapter(List<BlockedMember> members) {
			this.members = members;
		}
		
		private ImageLoader getImageLoader() {
			if(imageLoader == null)
				imageLoader = ImageLoader.getInstance();
			
			return imageLoader;
		}
		
		/**
		 * Built once and reused for every row: person icon while loading, for an empty URI and on
		 * failure, cached in memory and on disk, drawn as a circle with a light gray 1.0 border.
		 */
		private DisplayImageOptions getDisplayOptions() {
			
			if(displayOptions == null) {
				displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_action_person)
				.showImageForEmptyUri(R.drawable.ic_action_person)
				.showImageOnFail(R.drawable.ic_action_person)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f))
				.build();
			}
			
			return displayOptions;
		}
		
		@Override
		public void onBindViewHolder(MemberViewHolder holder, int position) {
			
			final BlockedMember blockedMember = members.get(position);
			
			holder.nameView.setText(blockedMember.getFullName());
			holder.teamView.setText(blockedMember.teamName);
			holder.dateView.setText(
					String.format(
							getResources().getString(R.string.blocked_date_x),
							(DateHelper.getDisplayDateDefault(blockedMember.date))
					)
			);
			
			// Rows are recycled, so the initials view is hidden first and shown again only in the
			// no-image branch.
			holder.initialsView.setVisibility(View.GONE);
			if(blockedMember.noImage || blockedMember.thumbnail == null) {
				// set the pic with initials
				getImageLoader().cancelDisplayTask(holder.avatarView);
				holder.initialsView.setVisibility(View.VISIBLE);
				
				holder.initialsView.setText(blockedMember.getInitialNameLetters());
				
				// Draws a 48dp circle whose color comes from the first and last name, so one name
				// always gets the same color.
				final int iconSize = UiUtils.dpToPixels(48.0f);
				
				holder.avatarView.setImageDrawable(new InitialsDrawable(iconSize, iconSize,
						AvatarColors.getColorForNames(blockedMember.firstName, blockedMember.lastName), Color.LTGRAY, 1.0f));
			}
			else {
				// set the pic with server thumbnail url
				final ImageViewAware avatarAware = new ImageViewAware(holder.avatarView, false);
				
				// ImageFailListener receives the activity and the same view wrapper that
				// displayImage uses.
				getImageLoader().displayImage(blockedMember.thumbnail, avatarAware, getDisplayOptions(), new ImageFailListener(BlockedMembersListActivity.this, avatarAware));
			}
			
			// The listener is rebound on each bind and captures this position's member, so a
			// recycled row unblocks the member it currently shows.
			holder.unblockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getController().unblockMember(blockedMember.id, blockedMember.getFullName());
				}
			});
		}
		
		@Override
		public int getItemCount() {
			// A null list counts as 0 rows; the handler itself always passes a non-null list.
			if(members == null)
				return 0;
			
			return members.size();
		}
		
		@Override
		public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			Context context = viewGroup.getContext();
			
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View root = inflater.inflate(R.layout.row_for_blocked_members, viewGroup, false);
			
			MemberViewHolder membersViewHolder = new MemberViewHolder(root);
			
			return membersViewHolder;
		}
		
		/**
		 * Replaces the list and redraws all rows with notifyDataSetChanged, with no per-item
		 * change events.
		 */
		void updateMembers(List<BlockedMember> members) {
			this.members = members;
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Looks up the row's views once per inflated row so onBindViewHolder can reuse them.
	 */
	private static class MemberViewHolder extends RecyclerView.ViewHolder{
		
		ImageView avatarView;
		TextView initialsView;
		TextView nameView;
		TextView teamView;
		TextView dateView;
		TextView unblockButton;
		
		MemberViewHolder(View root) {
			super(root);
			
			avatarView = (ImageView) root.findViewById(R.id.ImageView_member_image);
			initialsView = (TextView) root.findViewById(R.id.TextView_member_name_initials);
			nameView = (TextView) root.findViewById(R.id.TextView_member_name);
			teamView = (TextView) root.findViewById(R.id.TextView_team_name);
			dateView = (TextView) root.findViewById(R.id.TextView_blocked_date);
			unblockButton = (TextView) root.findViewById(R.id.TextView_action_unblock);
		}
	}
}
