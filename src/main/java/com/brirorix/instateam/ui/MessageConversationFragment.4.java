package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.model.MessageDetail;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.MediaChatTabActivity;
import com.brirorix.instateam.ui.phone.MessageConversationActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.AppUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final static String LOG_TAG = "MessageConversationFragment";
	private ImageView attachmentImage;
	private int conversationType = 1;
	private String messageText;
	private String teamId;
	private boolean senderNoImage;
	private Bundle arguments;

	private TextView titleText;
	private CustomRecyclerView recyclerView;
	private ConversationAdapter adapter;
	private LinearLayoutManager layoutManager;
	private ArrayList<MessageConversation> conversations;
	private ArrayList<MessageConversation> displayedConversations;
	private String messageId;
	private String subject;
	private String conversationKey;
	private String senderName;
	boolean selectionMode;
	private ChatActions blockTask;

	private ViewGroup rootView;
	private ConversationHandler handler;
	private String mediaTitle;
	private boolean isRefreshing;
	private Timer refreshTimer;
	private long etag;
	private long mtag;
	private ArrayList<String> attachmentPaths;
	private HashMap<String, MessageInfo> messageCache;
	ArrayList<String> downloadingFiles;
	private boolean isLoading;
	private DisplayImageOptions avatarOptions;
	private PendingMessage pendingMessage;
	private Intent pendingIntent;
	private boolean isDeleting;
	private String deviceId;
	private boolean blocked;
	private boolean reloadRequired;
	private int loadedPageCount = 1;
	private ImageView attachmentPreview;
	private boolean firstLoad;
	private AlertDialog dialog;
	private boolean hideMedia;
	private AppUtils appUtils;
	private String conversationLabel;

	public void removeOldMessages2() {
		ContentResolver contentResolver = getActivity().getContentResolver();
		String timeInDays = MainApplication.getAppProperty("ANDROID_CACHED_MESSAGE_INTERVAL");
		if (!TextUtils.isEmpty(timeInDays)) {
			try {
				// The parsed value is stored in the shared AppConfig field, so a missing or
				// non-numeric property leaves the last good value in use.
				AppConfig.timeoutSeconds = Integer.parseInt(timeInDays);
			} catch (Exception e) {
				Logger.recordMessage(LOG_TAG, "removeOldMessages(): Exception: " + e);
			}
		}
		// The day count is appended straight onto the selection; a value of 7 makes the clause end
		// in "7".
		String age = DataContract.Conversations.AGE_IN_DAYS_SELECTION + AppConfig.timeoutSeconds;
		// Rows whose sender equals that literal are never deleted by this pass.
		int rows2 = contentResolver.delete(DataContract.Conversations.CONTENT_URI2, age + " AND CONVERSATION_SENDER<>?",
				new String[]{"dummyabcdxyz"});
		Logger.logLine(LOG_TAG, "removeOldMessages(): Removed messages count " + rows2);
	}

	@Override
	public void onNetworkConnectionUp() {
		Logger.logMessage(LOG_TAG, "networkConnectionUp()");
		if (getActivity() == null) {
			return;
		}
		if (getActivity().isFinishing()) {
			return;
		}

		Logger.logMessage(LOG_TAG, "networkConnectionUp(): Re-load member conversation");
		startTimer2();
		queryUndeliveredConversationsFromDb();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logMessage(LOG_TAG, "onActivityCreated()");
		startLoading();
		getBlockTask().setActivity(getActivity());
		loadedPageCount = 1;
		// Old rows are pruned before the first query so they never reach the list.
		removeOldMessages2();
		queryConversationsFromDb();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage(LOG_TAG, "onActivityResult()");
		// The intent is kept even when the activity is finishing. onResume reads its extras only
		// after a 2003 result.
		pendingIntent = intent;
		getBlockTask().setActivity(getActivity());
		if (getActivity() != null && !getActivity().isFinishing()) {
			stopLoading();
			// Request 2 with result 2003 makes onResume rebuild the action bar header from the
			// returned extras. Result 2006 makes onResume restart this screen.
			if (requestCode == 2) {
				if (resultCode == 2003) {
					isLoading = true;
				} else if (resultCode == 2006) {
					reloadRequired = true;
				}
			} else if (requestCode == 2 && resultCode == 2004) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					getActivity().finish();
				}
				return;
			} else if (requestCode == 3
					&& resultCode == Activity.RESULT_OK) {
				// Request 3 is the attach screen started from menu_attach. On RESULT_OK, onResume
				// relaunches the conversation with the same arguments.
				isDeleting = true;

			} else if (requestCode == 4
					&& resultCode == Activity.RESULT_OK) {
				// Request 4 is the media screen started from menu_media.
				reloadRequired = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Saved state takes precedence. Otherwise fragment arguments are used, then the activity's
	 * intent extras. In the restore path a missing key gives null, 0 or false. In the fresh path
	 * only keys that are present overwrite the fields, so conversationType keeps its default of 1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(LOG_TAG, "onCreate()");
		firstLoad = true;
		if (savedInstanceState != null) {
			arguments = savedInstanceState;
			messageId = arguments.getString(MessageConversationActivity.KEY_MESSAGE_ID);
			subject = arguments.getString(MessageConversationActivity.KEY_SUBJECT);
			conversationKey = arguments.getString(MessageConversationActivity.KEY_CONVERSATION_KEY);
			senderName = arguments.getString(MessageConversationActivity.KEY_SENDER_NAME);
			mediaTitle = arguments.getString(MessageConversationActivity.KEY_MEDIA_TITLE);
			messageText = arguments.getString(MessageConversationActivity.KEY_MESSAGE_TEXT);
			conversationType = arguments.getInt(MessageConversationActivity.KEY_CONVERSATION_TYPE);
			teamId = arguments.getString(MessageConversationActivity.KEY_TEAM_ID);
			senderNoImage = arguments.getBoolean(MessageConversationActivity.KEY_SENDER_NO_IMAGE);
		} else {
			arguments = getArguments();
			if (arguments == null) {
				Intent intent = getActivity().getIntent();
				if (intent != null) {
					if (intent.getExtras() != null) {
						arguments = intent.getExtras();
					}
				}
			}
			if(arguments!=null) {
				if (arguments.containsKey(MessageConversationActivity.KEY_MESSAGE_ID)) {
					messageId = arguments.getString(MessageConversationActivity.KEY_MESSAGE_ID);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_SUBJECT)) {
					subject = arguments.getString(MessageConversationActivity.KEY_SUBJECT);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_CONVERSATION_KEY)) {
					conversationKey = arguments.getString(MessageConversationActivity.KEY_CONVERSATION_KEY);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_SENDER_NAME)) {
					senderName = arguments.getString(MessageConversationActivity.KEY_SENDER_NAME);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_MEDIA_TITLE)) {
					mediaTitle = arguments.getString(MessageConversationActivity.KEY_MEDIA_TITLE);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_TEAM_ID)) {
					teamId = arguments.getString(MessageConversationActivity.KEY_TEAM_ID);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_MESSAGE_TEXT)) {
					messageText = arguments.getString(MessageConversationActivity.KEY_MESSAGE_TEXT);
				}
				if (arguments.containsKey(MessageConversationActivity.KEY_CONVERSATION_TYPE)) {
					conversationType = arguments.getInt(MessageConversationActivity.KEY_CONVERSATION_TYPE);
				}

				senderNoImage = arguments.getBoolean(MessageConversationActivity.KEY_SENDER_NO_IMAGE);
			}
		}

		// These collections are created here and only cleared later; onPause relies on them being
		// non-null.
		handler = new ConversationHandler(getActivity());
		blockTask = new ChatActions();
		blockTask.setActivity(getActivity());
		conversations = new ArrayList<MessageConversation>();
		displayedConversations = new ArrayList<MessageConversation>();
		attachmentPaths = new ArrayList<String>();
		messageCache = new HashMap<String, MessageInfo>();
		downloadingFiles = new ArrayList<String>();
		// This publishes the open conversation id; onDestroy clears it again.
		PreferenceStore.setCurrentMessageConversationId(messageId);
		String googleAdvertisementId = PreferenceStore.getGoogleAdvertisementId();
		// Example: device id "d1" with ad id "g2" gives "d1:g2". With no ad id, no colon is added.
		deviceId = PreferenceStore.getUserDeviceId() + (googleAdvertisementId != null
				? ":" + googleAdvertisementId : "");
	}

	/**
	 * An empty messageId yields no loader and hides the progress indicator. Loader 3 returns every
	 * row of this message with chooser "4", oldest first. Loader 6 returns only rows with sent
	 * status "2" and posted flag "1", in no fixed order. Any other id yields null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Logger.logLine(LOG_TAG, "onCreateLoader()");
		if(TextUtils.isEmpty(messageId)){
			stopLoading();
			return null;
		}
		if (id == 3) {
			return new CursorLoader(getActivity(), DataContract.Conversations.CONTENT_URI2, null,
					"CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=?",
					new String[]{"4", messageId},
					"CONVERSATION_RECEIVED_DATE ASC");
		} else if (id == 6) {
			return new CursorLoader(getActivity(), DataContract.Conversations.CONTENT_URI2, null,
					"CONVERSATION_CHOOSER=? AND CONVERSATION_MESSAGE_ID=? AND CONVERSATION_MESSAGE_SENT_STATUS=? AND CONVERSATION_POSTED_MESSAGE=?",
					new String[]{"4", messageId, "2", "1"},
					null);
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu2, MenuInflater inflater) {
		// Items already in the menu are removed so this fragment's set replaces them.
		menu2.clear();
		View view2 = ((BaseActivity) getActivity()).n().i();
		if (view2 != null) {
			// The selection header reads the count from the adapter, which onCreateView creates.
			if (selectionMode) {
				view2.findViewById(R.id.frame_layout_person_image).setVisibility(View.GONE);
				TextView titleText2 = (TextView) view2.findViewById(R.id.TextView_sender_name);
				titleText2
						.setText(String.format(getResources().getString(R.string.number_of_messgae_selected), adapter.getSelectedCount() + ""));
			} else {
				view2.findViewById(R.id.frame_layout_person_image).setVisibility(View.VISIBLE);
				TextView titleText2 = (TextView) view2.findViewById(R.id.TextView_sender_name);
				titleText2.setText(senderName);
			}
		}
		if (!selectionMode && !hideMedia) {
			inflater.inflate(R.menu.attach_media_menu_item, menu2);
			MenuItem item2 = menu2.findItem(R.id.menu_media);
			View view = MenuItemCompat.getActionView(item2);
			TextView menuTitle = (TextView) view.findViewById(R.id.TextView_menu_title);
			menuTitle.setText(getString(R.string.label_media));
			// An action view consumes its own clicks. Forwarding the click to
			// performIdentifierAction routes it back through onOptionsItemSelected as menu_media.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					menu2.performIdentifierAction(R.id.menu_media, 0);
				}
			});
		}

		super.onCreateOptionsMenu(menu2, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logMessage(LOG_TAG, "onCreateView()");
		setHasOptionsMenu(true);
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_message_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bindViews3();
		// The adapter outlives view recreation, so existing items survive a new view.
		if (adapter == null)
			adapter = new ConversationAdapter(getActivity(), new ArrayList<MessageConversation>(), false);
		recyclerView.setAdapter(adapter);
		// The list opens at its last, newest item.
		layoutManager.scrollToPosition(adapter.getItemCount() - 1);

		return rootView;
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(LOG_TAG, "onDestroy()");
		PreferenceStore.setCurrentMessageConversationId(null);
		RequestManager.getInstance().resetMessageConversationListService();
		RequestManager.getInstance().resetTeamMsgDetailListService2();

		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.logLine(LOG_TAG, "onLoaderReset()");
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home finishes the activity only when the back handler did not consume the press.
				if (!handleBackKeyPress2()) {
					getActivity().finish();
				}
				break;
			case R.id.menu_attach:
				// Composing is allowed for conversation type 4 or when messaging is not blocked.
				// Otherwise the user is offered an unblock dialog.
				if (conversationType == 4 || !blocked) {
					MessageDetail message = new MessageDetail();
					message.subject = subject;
					message.messageId = messageId;
					message.teamId = teamId;
					message.etag = etag;
					message.mtag = mtag;
					MessageConversation messageConversation = new MessageConversation();
					messageConversation.sender = senderName;
					messageConversation.senderNoImage = senderNoImage;
					((MainApplication) getActivity().getApplication()).notificationItems = null;
					Intent intent = new Intent(getActivity(), SendMessageActivity.class);
					intent.putExtra("SendMessageActivity#KEY_NAME_MESSAGE_ID", messageId);
					intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
					intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
					intent.putExtra("SendMessageActivity#BOOLEAN_IS_MEDIA_SELECTED", true);
					intent.putExtra("SendMessageActivity#HIDE_TO_FIELD", true);
					// Request code 3 must match the branch in onActivityResult.
					startActivityForResult(intent, 3);

				} else {
					((BaseActivity) getActivity())
							.showAlertDialog(((BaseActivity) getActivity()).createAlertDialogBuilder().setTitle(getResources().getString(R.string.unblock_messaging) + "?")
									.setMessage(String.format(
											getResources().getString(R.string.unblock_messaging_dlg_msg_x), senderName))
									.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											getBlockTask().blockMemberMessaging2(false, messageId, senderName);
										}
									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}));
				}
				break;
			case R.id.menu_media:
				Intent intent = new Intent(getActivity(), MediaChatTabActivity.class);
				intent.putExtra(MediaChatTabActivity.messageIdKey, messageId);
				// Request code 4 must match the branch in onActivityResult.
				startActivityForResult(intent, 4);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logMessage(LOG_TAG, "onPause() ");
		// The activity is detached from the block task so its callbacks do not use a paused
		// activity. onResume attaches it again.
		getBlockTask().setActivity(null);
		// isRefreshing marks the paused state; FileLoaderTask.onPostExecute reads it to skip UI
		// work.
		isRefreshing = true;
		if (dialog != null) {
			dialog.dismiss();
		}

		// The timer is cancelled before the flush so no scheduled refresh runs while paused.
		cancelTimer();
		// In-memory changes are written to the database before the three collections are cleared.
		// Clearing first would drop them.
		if (!displayedConversations.isEmpty() || !attachmentPaths.isEmpty() || !messageCache.isEmpty()) {
			addUpdateDelConversationInDB2(displayedConversations);
			displayedConversations.clear();
			attachmentPaths.clear();
			messageCache.clear();
		}
		updateRecentContentInMemberMessageList2();
		// With firstLoad false, the next onResume restarts the refresh timer.
		firstLoad = false;

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(LOG_TAG, "onResume()");
		getBlockTask().setActivity(getActivity());
		isRefreshing = false;
		if (isLoading) {
			isLoading = false;
			if (pendingIntent != null) {
				final String imageUrl = pendingIntent.getExtras()
						.getString(MessageConversationActivity.KEY_SENDER_IMAGE_URL);
				final String imagePath = pendingIntent.getExtras()
						.getString(MessageConversationActivity.KEY_SENDER_IMAGE_PATH);
				final String displayName = pendingIntent.getExtras()
						.getString(MessageConversationActivity.KEY_SENDER_DISPLAY_NAME);

				ActionBar mActionBar = ((AppCompatActivity) getActivity()).n();
				mActionBar.u(true);
				LayoutInflater inflator = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view2 = inflator.inflate(R.layout.actionbar_coversation_view, null);
				if (view2 != null) {
					ImageView imageView = (ImageView) view2.findViewById(R.id.ImageView_sender_avtar);

					ImageViewAware imageAware = new ImageViewAware(imageView, false);
					getImageLoader().displayImage(imageUrl, imageAware,
							getDisplayOptions(true, false), new ImageFailListener(getActivity(),
									imageAware));

					TextView titleText = (TextView) view2.findViewById(R.id.TextView_sender_name);
					titleText.setText(displayName);
					view2.findViewById(R.id.TextView_edit_group).setVisibility(View.VISIBLE);
					view2.findViewById(R.id.TextView_team_name).setVisibility(View.GONE);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							UiUtils.showFullImageScreen2(getActivity(), imagePath);
						}
					});
					view2.findViewById(R.id.RelativeLayout_container).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openCreateChatGroup();

						}
					});
					mActionBar.x(false);
					mActionBar.w(true);
					mActionBar.s(view2);

				}
			}
		}
		// The first resume after onCreate starts no timer. Polling begins only on a resume that
		// follows a pause, or when the network comes back.
		if (!firstLoad) {
			startTimer2();
		}
		// Both flags restart the screen with the same arguments and finish the current activity;
		// each flag is cleared first so this happens once.
		if (isDeleting) {
			isDeleting = false;
			Intent intent = new Intent(getActivity(), MessageConversationActivity.class);
			intent.putExtras(arguments);
			startActivity(intent);
			getActivity().finish();
		} else if (reloadRequired) {
			reloadRequired = false;
			Intent intent = new Intent(getActivity(), MessageConversationActivity.class);
			intent.putExtras(arguments);
			startActivity(intent);
			getActivity().finish();

		}
	}

	/**
	 * The keys written here must match those read in onCreate's restore branch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(LOG_TAG, "saveValuesForNextLaunch ");
		outState.putString(MessageConversationActivity.KEY_MESSAGE_ID, messageId);
		outState.putString(MessageConversationActivity.KEY_SUBJECT, subject);
		outState.putString(MessageConversationActivity.KEY_CONVERSATION_KEY, conversationKey);
		outState.putString(MessageConversationActivity.KEY_MESSAGE_TEXT, messageText);
		outState.putString(MessageConversationActivity.KEY_SENDER_NAME, senderName);
		outState.putString(MessageConversationActivity.KEY_MEDIA_TITLE, mediaTitle);
		outState.putInt(MessageConversationActivity.KEY_CONVERSATION_TYPE, conversationType);
		outState.putString(MessageConversationActivity.KEY_TEAM_ID, teamId);
		outState.putBoolean(MessageConversationActivity.KEY_SENDER_NO_IMAGE, senderNoImage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The timer thread only posts the refresh to handler; the work itself runs where handler
	 * delivers it.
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

	private class PendingMessage {
		PendingMessage(String senderId, String senderImageId, long date) {
		}
	}

	/**
	 * A value holder stored in messageCache; onPause flushes and clears that map.
	 */
	public static class MessageInfo {
		public MessageInfo(long receivedDate, int flags, String contentType, String attachments) {
			this.receivedDate = receivedDate;
			this.flags = flags;
			this.contentType = contentType;
			this.attachments = attachments;
		}
		long receivedDate;
		int flags;
		String contentType;
		String attachments;
	}

	/**
	 * params[0] is the file id and params[1] is the destination path. Either one empty returns
	 * false without a request. A non-success response, a missing body or an IOException also
	 * returns false.
	 */
	class FileLoaderTask extends AsyncTask<String, Void, Boolean> {
		private ProgressBar progressBar;
		private ImageView imageView;
		private boolean greenIcon;
		private String fileId;

		FileLoaderTask(ImageView imageView, ProgressBar progressBar, byte source,
				boolean greenIcon) {
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.greenIcon = greenIcon;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			this.fileId = params[0];
			String path = params[1];

			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileId)) {
				return false;
			}
			InputStream inputStream;
			try {
				Call<ResponseBody> callable = RequestManager.getInstance()
						.getFileService2(getActivity()).download(fileId);
				// The call runs synchronously, which is allowed here because doInBackground runs
				// off the main thread.
				Response<ResponseBody> apiResponse = callable.execute();
				if (!apiResponse.isSuccessful()) {
					Logger.recordMessage(LOG_TAG, "FileLoaderAsyncTask : RetrofitError");
					return false;
				}
				ResponseBody e = apiResponse.body();
				boolean result;
				if (e != null) {
					inputStream = e.byteStream();
					result = FileSystemHelper.copyStreamToFile2(inputStream, path);
					return result;
				}
				return false;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// While paused, only the download icon is restored
			if (isRefreshing && isAdded()) {
				// The id is removed from downloadingFiles whether the download succeeded or not.
				downloadingFiles.remove(fileId);
				String currentFileId = (String) imageView.getTag();
				if (currentFileId != null && currentFileId.equalsIgnoreCase(fileId)) {
					progressBar.setVisibility(View.GONE);
					imageView.setImageDrawable(getResources().getDrawable(greenIcon
							? R.drawable.ic_action_download_blue
							: R.drawable.ic_action_download_green));
				}
			}
			// While paused (isRefreshing is set in onPause) the task stops here, so no toast and
			// no image load happen off screen.
			if (isRefreshing) {
				return;
			}
			downloadingFiles.remove(fileId);
			String currentFileId = (String) imageView.getTag();
			if (currentFileId != null && currentFileId.equalsIgnoreCase(fileId)) {
				progressBar.setVisibility(View.GONE);
				if (result) {
					loadImage(getActivity(), imageView, getImageLoader(), null,
							getDisplayOptions(false, !greenIcon), fileId, !greenIcon);
				} else {
					String errorMessage = getResources().getString(R.string.unable_to_load_file);
					ToastUtils.show(errorMessage, getActivity(), false);
					imageView.setImageDrawable(getResources().getDrawable(!greenIcon
							? R.drawable.ic_action_download_green
							: R.drawable.ic_action_download_blue));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(null);
			super.onPreExecute();
		}
	}

	class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MessageViewHolder> {
		private List<MessageConversation> conversations;
		LayoutInflater inflater;

		/**
		 * Ids of rows picked in selection mode. The menu title shows how many are selected.
		 */
		ArrayList<String> selectedIds = new ArrayList<>();

	}
}
