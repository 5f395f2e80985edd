/*
 * Shows one team's groups as a list. onCreate reads the team id from saved state or the launching
 * intent. TeamLoader then fetches the team details with Retrofit, stores a PersonWrapper and the
 * groups on MainApplication, and posts the groups to GroupHandler, which fills or replaces
 * GroupAdapter. Tapping a row records its position and opens CreateChatGroupActivity for a result.
 * onActivityResult only sets flags and keeps the returned intent, and onResume acts on them by
 * editing the row, removing it or reloading the team. TeamLoader's activity field is set in
 * onCreate, onResume and onActivityResult and cleared in onPause, so callbacks that arrive while
 * paused return before showing any dialog or list.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyGroupListActivity extends BaseActivity {

	/**
	 * Used both as the launch intent extra read in onCreate and as the saved-state key written in
	 * onSaveInstanceState.
	 */
	public static final String EXTRA_TEAM_ID = "MyGroupListActivity#TEAM_ID";
	/**
	 * Saved-state key for mUpdatedGroupPosition, so the tapped row index survives re-creation
	 * while the child activity is open.
	 */
	private static final String EXTRA_UPDATE_GROUP_POSITION = "MyGroupListActivity#POSITION";
	private static final String EXTRA_DIALOG_TITLE = "MyGroupListActivity#DIALOG_TITLE";
	private static final String EXTRA_DIALOG_MESSAGE = "MyGroupListActivity#DIALOG_MESSAGE";
	/**
	 * The only dialog id that showCustomDialog treats specially: with it, the dialog gets an OK
	 * button.
	 */
	private static final int DIALOG_ID_NEUTRAL_BUTTON = 1;
	private static final int MSG_WHAT_RENDER_GROUP_LIST = 1;

	private CustomRecyclerView mRecyclerView;
	private GroupAdapter mGroupAdapter;
	private GroupHandler mGroupHandler;
	private TextView mEmptyMessageView;

	/**
	 * Groups from the latest load that carried a non-empty list; it stays null until then and
	 * keeps its previous value when a response has no groups. onResume indexes it with
	 * mUpdatedGroupPosition and edits it in step with the adapter's own copy.
	 */
	private ArrayList<Group> mGroups;
	private String mTeamId;
	/**
	 * Index of the last tapped row, set by the row click listener and read in onResume after the
	 * child activity returns.
	 */
	private int mUpdatedGroupPosition;
	/**
	 * Set by onActivityResult and consumed and reset by onResume, which runs after it.
	 */
	private boolean mNeedUpdateGroup;
	private boolean mNeedExitFromGroup;
	/**
	 * Intent from the last activity result; onResume reads the updated group name and image URLs
	 * from its extras.
	 */
	private Intent returnedIntent;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;
	/**
	 * Set for result 2005 and makes onResume reload the whole team.
	 */
	private boolean mNeedCreateNewGroup=false;

	/**
	 * Must run after setContentView, because findViewById searches the inflated activity_grouplist
	 * layout.
	 */
	private void bindViews() {
		Logger.logLine("MyGroupListActivity", "bindViews()");

		mRecyclerView =  findViewById(R.id.RecyclerView_group_list);

		NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		mEmptyMessageView=findViewById(R.id.TextView_empty_group_msg);

	}

	/**
	 * Lazily takes the shared ImageLoader singleton on first use.
	 */
	private ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = ImageLoader.getInstance();
		}
		return mImageLoader;
	}

	/**
	 * Built once and reused for every row. The group icon is shown while loading, for an empty URI
	 * and on failure. Images are cached in memory and on disk and drawn as a circle with a light
	 * gray 1.0 stroke.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (mDisplayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_group);
			builder.showImageForEmptyUri(R.drawable.ic_action_group);
			builder.showImageOnFail(R.drawable.ic_action_group);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));

			mDisplayOptions = builder.build();
		}
		return mDisplayOptions;
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there. It holds the activity
	 * through a WeakReference and stops once that reference is cleared.
	 */
	private class GroupHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public GroupHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("MyGroupListActivity", "CustomHandler: handleMessage()");
			if (msg == null) {
				return;
			}

			final Activity activity = activityRef.get();
			// Checks both the weak reference and the outer activity's isFinishing, so nothing is
			// rendered after finish().
			if (activity == null || isFinishing()) {
				Logger.logLine("MyGroupListActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}

			if (msg.what == MSG_WHAT_RENDER_GROUP_LIST) {
				Logger.logLine("MyGroupListActivity", "CustomHandler: handleMessage(): RENDER_GROUP_LIST");
				ArrayList<Group> groups = null;
				if (msg.obj != null) {
					groups = (ArrayList<Group>) msg.obj;
				}

				// A null or empty payload still yields an empty list, so the adapter is created
				// and attached and the empty message is shown.
				ArrayList<Group> group_list = new ArrayList<Group>();

				if (groups != null && groups.isEmpty() == false) {
					for (Group g : groups) {
						group_list.add(g);
					}
				}


				// The first render creates and attaches the adapter. Later renders swap its
				// contents through replaceItems, which copies the list.
				if (mGroupAdapter != null) {
					mGroupAdapter.replaceItems(group_list);
					mGroupAdapter.notifyDataSetChanged();
				} else {
					mGroupAdapter = new GroupAdapter(group_list);
					mRecyclerView.setAdapter(mGroupAdapter);
				}

				if (groups == null || groups.size() <= 0) {
					mEmptyMessageView.setVisibility(View.VISIBLE);
				}
				else{
					mEmptyMessageView.setVisibility(View.GONE);
				}

				hideProgressIndicator();
			}
		}

	}

	/**
	 * Fetches team details. Its activity field acts as a gate: when it is null, loadTeamDetails
	 * does nothing and the callbacks return before touching the list or showing dialogs.
	 */
	public class TeamLoader {

		private Activity activity;

		/**
		 * Returns false without a dialog when detached. When offline, it hides the progress
		 * indicator and shows the neutral network-not-available dialog before returning false.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}

			if (NetworkUtils.isConnected(activity) == false) {
				Logger.logMessage("MyGroupListActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();

				Bundle bundle = new Bundle(2);
				bundle.putString(EXTRA_DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(EXTRA_DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(DIALOG_ID_NEUTRAL_BUTTON, bundle);
				return false;
			}
			return true;
		}

		/**
		 * Every caller in this class passes null for eTag. The call is added to the inherited
		 * networkCalls before enqueue and removed again in each callback. Resources are captured
		 * up front so the callbacks can read strings.
		 */
		public void loadTeamDetails(String teamId, String eTag) {
			Logger.logLine("MyGroupListActivity", "loadTeamDetails()");

			if (activity == null) {
				return;
			}

			if (isNetworkAvailable() == false) {
				return;
			}

			final Resources resources = getResources();

			showProgressIndicator();

			Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(activity).getTeamDetails(teamId, eTag);
			networkCalls.add(call);
			call.enqueue(new Callback<TeamDetailResponse>() {

				@Override
				public void onFailure(Call<TeamDetailResponse> call, Throwable t) {
					// Resets the service before the activity check, so the reset happens even when
					// a callback arrives while paused.
					RequestManager.getInstance().resetTeamDetailService();

					// While paused but not finishing, the spinner is still hidden and the call
					// forgotten, even though no dialog follows.
					if (activity == null && isFinishing() == false) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}
					networkCalls.remove(call);

					hideProgressIndicator();
					Logger.logMessage("MyGroupListActivity", "loadTeamDetails(): ERROR Case");
					// A cancelled call is not reported to the user.
					if(!call.isCanceled()){
						Bundle bundle = new Bundle(2);
						bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.network_error));
						showCustomDialog(DIALOG_ID_NEUTRAL_BUTTON, bundle);
					}

				}

				@Override
				public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response_) {
					RequestManager.getInstance().resetTeamDetailService();

					if (activity == null && isFinishing() == false) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}
					networkCalls.remove(call);

					Logger.logMessage("MyGroupListActivity", "loadTeamDetails(): Success Case");
					// An HTTP success with a body is judged again by the body's own status field.
					// For example, status 200 leads to rendering, while any other status shows
					// error.msg if one is present.
					if (response_ != null && response_.isSuccessful()) {
						TeamDetailResponse teamResponse = response_.body();
						if (teamResponse != null) {
							if (teamResponse.status == 200) {
								Logger.logMessage("MyGroupListActivity", "loadTeamDetails : success 200");
								hideProgressIndicator();
								// A 200 without team data shows the no-team dialog and stops,
								// leaving the list and the stored wrapper unchanged.
								if (teamResponse == null || teamResponse.team == null) {
									Bundle bundle = new Bundle(2);
									bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
									bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.no_team_info_found));
									showCustomDialog(DIALOG_ID_NEUTRAL_BUTTON, bundle);
									return;
								}

								// A pending team shows the join-pending dialog and returns before
								// anything is stored or rendered.
								if (teamResponse.team.pending) {
									Bundle bundle = new Bundle(2);
									bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
									bundle.putString(EXTRA_DIALOG_MESSAGE, resources
											.getString(R.string.team_join_request_pending_msg));
									showCustomDialog(DIALOG_ID_NEUTRAL_BUTTON, bundle);
									return;
								}

								// onOptionsItemSelected reads this wrapper back to build the
								// member list for a new message.
								PersonWrapper personWrapper = new PersonWrapper(teamResponse.team);
								MainApplication application = (MainApplication) getApplication();
								application.setPersonWrapper(personWrapper);

								// Only a non-empty group list replaces mGroups and the
								// application's groups. Otherwise the value posted below is
								// whatever mGroups already held, which is null on a first load.
								if (teamResponse.team.groups != null && teamResponse.team.groups.isEmpty() == false) {

									mGroups = new ArrayList<Group>(teamResponse.team.groups.size());
									for (Group g : teamResponse.team.groups) {
										mGroups.add(g);
									}
									application.setGroups(mGroups);
								}

								// The handler copies the list, and so does the adapter. Later
								// edits to mGroups therefore reach the screen only when onResume
								// changes the adapter as well.
								Message msg = mGroupHandler.obtainMessage(MSG_WHAT_RENDER_GROUP_LIST, mGroups);
								mGroupHandler.sendMessage(msg);


							} else {
								Logger.logMessage("MyGroupListActivity", "loadTeamDetails(): Success Case: error case");

								if (teamResponse.error != null) {
									Logger.logMessage("MyGroupListActivity", "code = " + teamResponse.error.code);
									Logger.logMessage("MyGroupListActivity", "msg = " + teamResponse.error.msg);

									showMessageText(teamResponse.error.msg);
								}
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (response_ != null) {
							Logger.logMessage("MyGroupListActivity", "loadTeamDetails(): Un-success Case: " + response_.message());
							CommonResponse response = ResponseParser.parseCommonResponse(response_.errorBody());
							if (response != null && response.error != null) {
								Logger.logMessage("MyGroupListActivity", "code = " + response.error.code);
								Logger.logMessage("MyGroupListActivity", "msg = " + response.error.msg);

								showMessageText(response.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("MyGroupListActivity", "loadTeamDetails(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Passing null disables further loads and makes any pending callback return early.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

	private TeamLoader teamLoader;

	/**
	 * One loader is created lazily and shared by all lifecycle methods, so setActivity calls
	 * affect the same instance.
	 */
	private TeamLoader getTeamLoader() {
		if (teamLoader == null) {
			teamLoader = new TeamLoader();
		}
		return teamLoader;
	}

	/**
	 * At most one custom dialog at a time: showCustomDialog dismisses the previous one, and
	 * onPause dismisses the current one.
	 */
	private AlertDialog dialog;

	private void initActionBar() {
		Logger.logMessage("MyGroupListActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * The add-item menu also starts its activity with the literal request code 1, so its result
	 * goes through the same branch of onActivityResult.
	 */
	private static final int REQUEST_CODE_CREATE_CHAT_GROUP = 1;

	/**
	 * Clears the application's otherPeople and then passes the group id, the team id and option
	 * byte 2 to CreateChatGroupActivity.
	 */
	private void openCreateChatGroup(String groupId) {

		((MainApplication)getApplication()).setOtherPeople(null);

		Intent intent = new Intent(this, CreateChatGroupActivity.class);
		intent.putExtra("CreateChatGroupActivity#GROUP_ID", groupId);
		intent.putExtra("CreateChatGroupActivity#TEAM_ID", mTeamId);
		intent.putExtra("CreateChatGroupActivity#OPTION_SELECTED", (byte) 2);
		startActivityForResult(intent, REQUEST_CODE_CREATE_CHAT_GROUP);
	}

	/**
	 * Returns silently unless the bundle has both a title and a message. Dialog ids other than
	 * DIALOG_ID_NEUTRAL_BUTTON get no button and are closed by back or an outside touch.
	 */
	private void showCustomDialog(int dialogId, Bundle bundle) {

		if (bundle == null || !bundle.containsKey(EXTRA_DIALOG_TITLE) || !bundle.containsKey(EXTRA_DIALOG_MESSAGE)) {
			Logger.logMessage("MyGroupListActivity", "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MyGroupListActivity.this);
		builder.setTitle(bundle.getString(EXTRA_DIALOG_TITLE));
		builder.setMessage(bundle.getString(EXTRA_DIALOG_MESSAGE));

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key so it cannot act while the dialog is
				// shown.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				return false;
			}
		});

		if (dialogId == DIALOG_ID_NEUTRAL_BUTTON) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog_, int which) {
					// Dismisses through the field rather than dialog_. At click time the field
					// still holds this dialog, because creating a newer one dismisses the older
					// first.
					dialog.dismiss();
				}
			});
		}

		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("MyGroupListActivity", "onActivityResult(): requestCode = " + requestCode + ", resultCode = " + resultCode);
		// While finishing, the result is only passed to super and no flags are set.
		if (isFinishing()) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		returnedIntent = data;
		// Re-attaches the loader here because onPause detached it and a reload may be triggered in
		// the onResume that follows.
		getTeamLoader().setActivity(this);
		if (requestCode == REQUEST_CODE_CREATE_CHAT_GROUP) {
			// Update and exit results count only when groups are loaded. For example, if row 3 was
			// tapped and 2004 comes back, the exit flag is set and onResume removes row 3.
			if(mGroups != null && mGroups.size() > 0) {
				Logger.logMessage("MyGroupListActivity", "onActivityResult(): REQUEST_CODE_CREATE_CHAT_GROUP");
				if (resultCode == 2003) {
					Logger.logMessage("MyGroupListActivity", "onActivityResult(): ResultCode_updategroup");
					mNeedUpdateGroup = true;
				} else if (resultCode == 2004) {
					Logger.logMessage("MyGroupListActivity", "onActivityResult(): ResultCode_exitgroup");
					mNeedExitFromGroup = true;
				}

			}
			// Checked apart from the groups test, so a group can be created from an empty list and
			// then loaded.
			if (resultCode == 2005) {
				Logger.logMessage("MyGroupListActivity", "onActivityResult(): ResultCode_creategroup");
				mNeedCreateNewGroup = true;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("MyGroupListActivity", "onCreate()");
		setContentView(R.layout.activity_grouplist);

		// Saved state wins over the intent. mGroups is not saved and is rebuilt by the load below.
		// Without the extra, mTeamId stays null and is still passed to the loader.
		if (savedInstanceState != null) {
			mTeamId = savedInstanceState.getString(EXTRA_TEAM_ID);
			mUpdatedGroupPosition = savedInstanceState.getInt(EXTRA_UPDATE_GROUP_POSITION);
		} else {
			Intent intent = getIntent();
			final Bundle intentExtras;
			if (intent == null || intent.getExtras() == null) {
				intentExtras = null;
			} else {
				intentExtras = intent.getExtras();
			}
			if (intentExtras != null) {
				if (intentExtras.containsKey(EXTRA_TEAM_ID)) {
					mTeamId = intentExtras.getString(EXTRA_TEAM_ID);
				}
			}
		}

		// Must exist before loadTeamDetails, because a successful response posts to it.
		mGroupHandler = new GroupHandler(this);

		initActionBar();
		bindViews();
		getTeamLoader().setActivity(this);
		getTeamLoader().loadTeamDetails(mTeamId, null);
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logLine("MyGroupListActivity", "onCreateOptionsMenu()");
		// Cleared before inflating so repeated calls do not add duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy(){

		Logger.logLine("MyGroupListActivity", "onDestroy()");

        super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Swallows the first search press and a long menu press. All other keys go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logLine("MyGroupListActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		// Home closes the screen. The add item needs a stored PersonWrapper with a team, which
		// exists only after a successful load; before that, the tap does nothing.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_add_item:
			MainApplication application = (MainApplication)getApplication();

			PersonWrapper pWrapper=application.getPersonWrapper();

			if(pWrapper!=null && pWrapper.mTeam!=null) {
				// Registered members with removeYou applied, or an empty list if that yields null,
				// are handed to MemberListToSendMsgActivity through the application.
				ArrayList<Person> people=PersonWrapper.getAllRegisteredMembers(pWrapper.getAllMembers());
				people= PersonWrapper.removeYou(people);

				if (people == null) {
					people = new ArrayList<Person>(1);
				}

				List<Group> groups = pWrapper.mTeam.groups;
				if (groups != null && (groups.isEmpty() == false)) {
					ArrayList<Group> groupsArr = new ArrayList<Group>();
					for (Group g : pWrapper.mTeam.groups) {
						groupsArr.add(g);
					}
					application.setGroups(groupsArr);
				}
				SendMessageActivity.clearSavedPreferences();
				application.setPeople(people);
				Intent intent = new Intent(this, MemberListToSendMsgActivity.class);
				intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", pWrapper.mTeam.teamId);
				intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 1);
				startActivityForResult(intent, 1);

			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logLine("MyGroupListActivity", "onPause()");

		// Detaching the loader keeps late responses from drawing UI while the activity is not in
		// the foreground.
		getTeamLoader().setActivity(null);
		
		if(dialog!=null){
			dialog.dismiss();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("MyGroupListActivity", "onResume()");

		getTeamLoader().setActivity(this);

		// The update and exit paths are exclusive. The create-group reload below is checked on its
		// own.
		if (mNeedUpdateGroup) {
			mNeedUpdateGroup = false;

			// Returning here also skips the create-group reload check further down.
			if(returnedIntent==null){
				return;
			}

			String thumbnailUrl = returnedIntent.getExtras().getString(MessageConversationActivity.EXTRA_GROUP_THUMBNAIL);
			String bigImageUrl = returnedIntent.getExtras().getString(MessageConversationActivity.EXTRA_GROUP_BIG_IMAGE);
			String groupName = returnedIntent.getExtras().getString(MessageConversationActivity.EXTRA_GROUP_NAME);

			Group group = null;
			if(mGroups!=null){
				// Relies on mGroups and the adapter list having the same order, since both are
				// built from the same response list.
				group = mGroups.get(mUpdatedGroupPosition);
			}

			if (group != null) {
				group.name = groupName;
				group.bigImage = bigImageUrl;
				group.thumbnail = thumbnailUrl;
			}
			if (mGroupAdapter != null) {
				mGroupAdapter.notifyDataSetChanged();
			}
		} else if (mNeedExitFromGroup) {
			mNeedExitFromGroup = false;

			Group group = null;
			if(mGroups!=null){
				group = mGroups.get(mUpdatedGroupPosition);
			}

			if (group != null && mGroupAdapter != null) {
				// Removes the same index from the adapter's copy and from mGroups so the two stay
				// aligned. The empty message returns after the last removal.
				mGroupAdapter.removeItem(mUpdatedGroupPosition);
				mGroups.remove(mUpdatedGroupPosition);
				if(mGroupAdapter.getItemCount()==0) {
					mEmptyMessageView.setVisibility(View.VISIBLE);
				}
			}
		}

		if (mNeedCreateNewGroup) {
			mNeedCreateNewGroup = false;

			// A full reload, so the newly created group appears with its server data.
			getTeamLoader().loadTeamDetails(mTeamId, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("MyGroupListActivity", "onSaveInstanceState() ");
		// Only the team id and the tapped position are saved; the group list is fetched again in
		// onCreate.
		outState.putString(EXTRA_TEAM_ID, mTeamId);
		outState.putInt(EXTRA_UPDATE_GROUP_POSITION, mUpdatedGroupPosition);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds its own copy of the groups. The constructor and replaceItems both copy, so changes to
	 * mGroups need a matching adapter call.
	 */
	private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {

		private ArrayList<Group> groupList;

		GroupAdapter(ArrayList<Group> groups) {
			groupList = new ArrayList<Group>(groups);
		}

		@Override
		public void onBindViewHolder(GroupViewHolder holder, final int position) {
			final Group group = groupList.get(position);
			holder.mTextView.setText(group.name);
			if(group.groupAdmin){
				holder.mAdminTextView.setVisibility(View.VISIBLE);
			} else {
				holder.mAdminTextView.setVisibility(View.GONE);
			}

			// Captures the bind-time position, which becomes mUpdatedGroupPosition when the row is
			// tapped.
			holder.mRootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mUpdatedGroupPosition = position;

					openCreateChatGroup(group.groupId);
				}
			});

			final ProgressBar progressBar = holder.mProgressBar;
			// The false flag makes the loader skip checking the view's actual size. The row's
			// progress bar is hidden once loading completes, fails or is cancelled.
			ImageViewAware imageAware = new ImageViewAware(holder.mSenderImageView, false);
			getImageLoader().displayImage(group.thumbnail, imageAware, getDisplayOptions(), new ImageFailListener(MyGroupListActivity.this, imageAware) {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Skips the UI update when the view is gone or detached from a context.
					if (view == null || view.getContext() == null)
						return;

					if (progressBar != null)
						progressBar.setVisibility(View.GONE);

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);

					if (view == null || view.getContext() == null)
						return;

					if (progressBar != null)
						progressBar.setVisibility(View.GONE);

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					super.onLoadingCancelled(imageUri, view);

					if (view == null || view.getContext() == null)
						return;

					if (progressBar != null)
						progressBar.setVisibility(View.GONE);

				}
			});

		}

		@Override
		public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			GroupViewHolder holder = new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_my_group,
					parent, false));
			return holder;
		}

		/**
		 * Negative positions are ignored. Otherwise the item is removed and the whole list is
		 * redrawn.
		 */
		public void removeItem(int position) {
			if (position >= 0) {
				groupList.remove(position);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount() {
			return (groupList == null) ? 0 : groupList.size();
		}

		void replaceItems(ArrayList<Group> groups) {
			groupList = new ArrayList<Group>(groups);
			notifyDataSetChanged();
		}

	}

	/**
	 * Looks up each row's views once when the row is inflated, so onBindViewHolder only assigns
	 * data.
	 */
	class GroupViewHolder extends RecyclerView.ViewHolder {
		TextView mTextView;
		TextView mAdminTextView;
		RelativeLayout mRootView;

		ImageView mSenderImageView;

		ProgressBar mProgressBar;

		GroupViewHolder(View row) {
			super(row);
			mTextView = (TextView) row.findViewById(R.id.TextView_group_name);
			mRootView = (RelativeLayout) row.findViewById(R.id.relativeLayout_root_view_my_group_list);
			mSenderImageView = (ImageView) row.findViewById(R.id.ImageView_sender_img);
			mProgressBar = (ProgressBar) row.findViewById(R.id.ProgressBar_image_load);
			mAdminTextView=(TextView)row.findViewById(R.id.TextView_admin);
		}
	}

}
