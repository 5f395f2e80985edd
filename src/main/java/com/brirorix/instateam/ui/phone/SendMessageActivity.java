/*
 * Compose screen for member, team and group messages: launch extras, or the saved instance state,
 * set mode flags that decide which recipient chips, checkboxes and attachment strips are shown.
 * Images, files and web links are kept in three lists that each end in an add-button entry.
 * Camera, gallery, file-picker and web-link results only set pending flags in onActivityResult and
 * are handled in the next onResume; PreviewActivity edits come back through the application's
 * shared attachments list. On send, onOptionsItemSelected validates the input and may first create
 * a chat group through CreateGroupHelper; sendMessage then builds one request per text part, image
 * and file and hands them to SendMultipleMessageActivity through the application object. Draft
 * text and attachments are cached in PreferenceStore on pause and restored in onCreate, and the
 * static activeInstance lets nested helpers and adapters reach the current screen.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamMessageModel;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MatisseImageLoader;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.TargetItem;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.zhihu.matisse.MimeType;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The static activeInstance is set in onCreate and again in onActivityResult. Inner helpers,
 * listeners and adapters reach this screen's fields and dialogs through it, so they act on
 * whichever instance set it last.
 */
public class SendMessageActivity extends BaseActivity {
	/******************* Constants: START **********************************/
	private static final String LOG_TAG = "SendMessageActivity";

	/**
	 * Bundle keys read by showCustomDialog; a bundle missing either key is only logged and no
	 * dialog appears.
	 */
	private static final String DIALOG_TITLE = "SendMessageActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "SendMessageActivity#DIALOG_MESSAGE";

	/**
	 * Stored as requestUrl on every part that sendMessage builds, so text, image and file parts
	 * all post to the same endpoint.
	 */
	private static final String MESSAGE_POST_URL = "https://messaging.example/message/post";

	/**
	 * Request parameter names. Depending on the mode, MESSAGE_ID carries a new chat group id, a
	 * forwarded message id or the comma-joined group chip ids, and USER_IDS carries comma-joined
	 * member ids.
	 */
	private static final String MESSAGE_ID = "messageId";
	private static final String USER_IDS = "receiverId";
	private static final String TEAM_ID = "teamId";
	private static final String TEAM_ID_THROUGH = "throughTeamId";

	// request codes
	private static final int REQUEST_CAPTURE_IMAGE = 1;
	/**
	 * A RESULT_OK from these requests only sets a pending flag in onActivityResult, and the
	 * matching work runs in the next onResume. REQUEST_SEND_MESSAGES is the exception: it finishes
	 * the screen whatever the result code.
	 */
	private static final int REQUEST_PICK_GALLERY_IMAGES = 2;
	private static final int REQUEST_PICK_FILE = 3;
	private static final int REQUEST_PREVIEW_IMAGES = 4;
	private static final int REQUEST_PREVIEW_FILES = 5;
	private static final int REQUEST_SEND_MESSAGES = 6;
	private static final int REQUEST_WEB_LINK = 7;

	// dialog ids
	private static final int DIALOG_ID_VALIDATION = 1;
	/**
	 * Dialog ids switched on in showCustomDialog. VALIDATION and NO_SD_CARD only get an OK button;
	 * the OK of CLOSE_SCREEN and the Yes of CANCEL_MESSAGE set RESULT_OK and finish the screen.
	 */
	private static final int DIALOG_ID_NO_SD_CARD = 12;
	private static final int DIALOG_ID_CLOSE_SCREEN = 59;
	private static final int DIALOG_ID_CANCEL_MESSAGE = 80;

	// parameter keys which set how this screen will be configured

	// MCID
	private static final String EXTRA_MCID = "SendMessageActivity#MCID";
	// tells that screen is opened in member message or not
	private static final String EXTRA_IS_MEMBER_MSG = "SendMessageActivity#IS_MEMBER_MSG";
	// tells that screen is opened in team message or not
	private static final String EXTRA_IS_TEAM_MSG = "SendMessageActivity#IS_TEAM_MSG";
	// tells that screen is opened in team message to resend in or not
	private static final String EXTRA_IS_RE_SENDING_TEAM_MSG = "SendMessageActivity#IS_TO_RE_SENDING_TEAM_MSG";
	// MESSAGE_TO_SEND
	private static final String EXTRA_MESSAGE_TO_SEND = "SendMessageActivity#MESSAGE_TO_SEND";
	// this will be passed when message is sent to single recipient
	private static final String EXTRA_SINGLE_CHIP_NAME = "SendMessageActivity#SINGLE_CHIP_NAME";
	// this is used to show weather screen opens from Team Msg detail screen
	// or not
	private static final String EXTRA_IS_FROM_TEAM_MSG_DETAIL_SCREEN = "SendMessageActivity#IS_FROM_TEAM_MSG_DETAIL_SCREEN";
	// this is used to show weather screen opens from Team List screen
	// or not
	private static final String EXTRA_IS_FROM_TEAM_LIST_TO_SEND_MSG_SCREEN = "SendMessageActivity#IS_FROM_TEAM_LIST_TO_SEND_MSG_SCREEN";
	// team ids the message is sent to when the screen is opened from Team List screen
	private static final String KEY_NAME_TEAM_IDS_TO_SEND = "SendMessageActivity#KEY_NAME_TEAM_IDS_TO_SEND";
	// this is used to show weather screen opens from Member list screen
	// or not
	private static final String EXTRA_IS_FROM_MEMBER_LIST_TO_SEND_MSG_SCREEN = "SendMessageActivity#IS_FROM_MEMBER_LIST_TO_SEND_MSG_SCREEN";
	// this is used to show weather screen opens from Inbox screen or not.
	private static final String KEY_NAME_IS_FROM_INBOX_TO_SEND_MSG_SCREEN = "SendMessageActivity#IS_FROM_INBOX_TO_SEND_MSG_SCREEN";
	// this is used to show weather screen is for sending message to group
	// or not
	private static final String KEY_NAME_SEND_MSG_TO_GROUP = "SendMessageActivity#KEY_NAME_SEND_MSG_TO_GROUP";
	// this is used to show weather 'to'  field is visible or not
	private static final String KEY_NAME_HIDE_TO_FIELD = "SendMessageActivity#HIDE_TO_FIELD";
	// this is used to open the image picker right away
	private static final String KEY_NAME_IS_MEDIA_SELECTED = "SendMessageActivity#BOOLEAN_IS_MEDIA_SELECTED";
	// this is used to store the message id sent along with member messages
	private static final String EXTRA_KEY_NAME_MESSAGE_ID = "SendMessageActivity#KEY_NAME_MESSAGE_ID";
	// this is used to store weather sendSms is optional or not
	private static final String EXTRA_BOOLEAN_SEND_SMS = "SendMessageActivity#BOOLEAN_IS_SEND_SMS_OPTION_ENABLED";
	// this is used to store actual receiver ids
	private static final String EXTRA_RECEIVER_ID = "SendMessageActivity#RECEIVER_ID ";
	// this is used to store team id through which this message is sending 
	private static final String EXTRA_TEAM_ID_ALT = "SendMessageActivity#TEAM_ID";
	// this is used to store screen title
	private static final String EXTRA_SCREEN_TITLE = "SendMessageActivity#SCREEN_TITLE";
	// originating team message attached to the outgoing messages
	private static final String EXTRA_ORIGINATING_TEAM_MESSAGE = "SendMessageActivity#ORIGINATING_TEAM_MESSAGE";

	/******************* Constants: END ************************************/

	private static SendMessageActivity activeInstance;

	/******************* UI variables: START *******************************/
	private Resources resources;
	/**
	 * Data intent of the last onActivityResult. It is kept because gallery, file and web-link
	 * results are read only later, in onResume.
	 */
	private Intent resultIntent;
	/**
	 * The one dialog this screen tracks. showCustomDialog, showImageUploadOptions and the
	 * recipient pickers replace it, and onPause dismisses it.
	 */
	private AlertDialog dialog;
	private EmojiconEditText messageText;
	private RadioGroup scheduleTypeGroup;
	/**
	 * Reassigned each time a recipient picker dialog is built. The adapters check or uncheck it
	 * when row clicks make the selection complete or incomplete.
	 */
	private CheckBox selectAllCheckBox;
	private CheckBox sendSmsCheckBox;
	private ImageView smsInfoIcon;
	/**
	 * Holds the date and time pickers; shown only while the schedule radio button is in effect.
	 */
	private RelativeLayout dateTimeContainer;
	private TextView addMemberText;
	private RelativeLayout addMemberContainer;
	private LinearLayout imageContainer;
	private LinearLayout fileContainer;
	private LinearLayout webLinkContainer;
	private HorizontalScrollView chipScrollView;
	/**
	 * Its tag holds the picked date as year-month-day with a one-based month, which
	 * showDatePickerDialog parses to seed the picker.
	 */
	private TextView dateText;
	private TextView timeText;

	/******************* UI variables: END *********************************/

	/******************* Adapter: START ************************************/
	private TeamListAdapter teamAdapter;
	/**
	 * Kept across openings of the member picker; later openings call updateMembers instead of
	 * building a new adapter.
	 */
	private MemberListAdapter memberAdapter;

	/******************* Adapter: END **************************************/

	/******************* Flag to show screen state: START ******************/
	private boolean isTeamMsg = false;
	private boolean isMemberMsg = false;
	private boolean isFromTeamMsgDetail = false;
	private boolean isResendingTeamMsg = false;
	/**
	 * True while scheduling is chosen. It is set by the radio listener, restored from
	 * PreferenceStore for team-list launches and written back in onDestroy.
	 */
	private boolean isScheduled = false;
	/**
	 * When true the plus icon is hidden and, in member and team modes, the whole recipient row
	 * too, so recipients come only from the launch extras.
	 */
	private boolean hideToField;
	/**
	 * Consumed by getImagePreviewView: the first add-button tile built while it is true clicks
	 * itself once, which opens the image source chooser at launch.
	 */
	private boolean mediaSelected;
	/**
	 * Only read by prepareSingleChipView, to decide whether the SMS checkbox is offered.
	 */
	private boolean smsOptionEnabled;
	/**
	 * Computed in onCreate from the member, member-list and group modes. Gallery and camera copies
	 * then go to app image storage instead of a temp file, and PreviewActivity receives the same
	 * flag.
	 */
	private boolean addToPermanentStorage;
	/**
	 * Pending flags are set by onActivityResult and cleared in onResume, which handles at most one
	 * of them per call, in the order they are tested there.
	 */
	private boolean cameraResultPending;
	private boolean galleryResultPending;
	private boolean imageListResultPending;
	private boolean fileResultPending;
	private boolean fileListResultPending;
	private boolean webLinkResultPending;
	/******************* Flag to show screen state: END ********************/

	/******************* Temp variables: START *****************************/
	private String teamId;
	/**
	 * Added as mcId to every request and to the message model when not empty.
	 */
	private String mcId;
	private String screenTitle;
	private boolean sendToGroup = false;
	private boolean isFromInbox = false;
	private boolean isFromTeamList = false;
	private boolean isFromMemberList = false;
	/**
	 * Comma-separated member ids from the launch. sendMessage uses them only when no member chips
	 * exist, and they are emptied when the last chip is removed or the member picker is confirmed.
	 */
	private String receiverIds; // actual receiver ids
	/**
	 * Schedule parts as the pickers deliver them: a 24-hour hour and a zero-based month, as in
	 * Calendar. All-zero time parts or all-zero date parts count as not set, so a pick of 00:00
	 * fails isTimeSet.
	 */
	private int scheduleHour = 0;
	private int scheduleMinute = 0;
	private int scheduleYear = 0;
	private int scheduleMonth = 0;
	private int scheduleDay = 0;
	private String messageToSend;
	private String singleChipName;
	/**
	 * Recipient chips keyed by recipient id (member, team or group, depending on mode). The key
	 * set is what sendMessage and createNewGroup send, so removing a chip removes that recipient.
	 */
	private HashMap<String, RelativeLayout> chipViews;
	/**
	 * Attachment lists. Each ends with an add-button entry while below its limit (10 images, 5
	 * files, 10 web links), so a size of 1 means nothing has been attached.
	 */
	private ArrayList<AttachmentInfo> imageAttachments;
	private ArrayList<AttachmentInfo> fileAttachments;
	private ArrayList<AttachmentInfo> webLinkAttachments;
	/**
	 * Comma-separated team ids, used as teamId only in the team-list branch of sendMessage.
	 */
	private String teamIdsToSend;
	/**
	 * Sent as the message id for member messages that have no new group id.
	 */
	private String messageIdToForward;
	/**
	 * Copied onto each outgoing part when not empty.
	 */
	private String originatingTeamMessage;
	/******************* Temp variables: END *******************************/

	/******************* Temp variables to store camera: START *************/
	private File cameraFile;

	/******************* Temp variables to store camera: END ***************/

	/******************* Temp variables for image loading: START ***********/
	private ImageLoader imageLoader;
	/**
	 * Built lazily by getDisplayImageOptions, one set per avatar kind.
	 */
	private DisplayImageOptions placeholderImageOptions;
	private DisplayImageOptions personImageOptions;
	private DisplayImageOptions groupImageOptions;

	/******************* Temp variables for image loading: END *************/

	/******************* Group creation: START *****************************/
	private CreateGroupHelper createGroupHelper;

	/**
	 * Creates a chat group from the current chips and then sends the message into it. activity is
	 * set in onResume and cleared in onPause, and callbacks that arrive while it is null only hide
	 * the progress indicator, so no dialog is shown on a paused screen.
	 */
	class CreateGroupHelper {
		private Activity activity;

		void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false when detached. When offline it also hides the progress indicator and shows
		 * the network dialog, so callers only need to return.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkConnected(activity)) {
				Logger.logMessage(LOG_TAG, "isNetworkAvailable(): No N/w Available");
				activeInstance.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				activeInstance.showCustomDialog(DIALOG_ID_VALIDATION, bundle);

				return false;
			}

			return true;
		}

		/**
		 * Order: network check, progress indicator, member ids from the chips, then the async
		 * create call. Only a body status of 200 continues to sendMessage.
		 */
		void createNewGroup() {
			Logger.logLine(LOG_TAG, "createNewGroup()");
			if (activity == null) {
				return;
			}
			if (!isNetworkAvailable()) {
				return;
			}

			activeInstance.showProgressIndicator();

			String usersId = null;
			// Member ids come only from the chip keys, joined with commas; receiverIds are not
			// used here.
			Set<String> ids = activeInstance.chipViews.keySet();
			if (ids != null && !ids.isEmpty()) {
				usersId = TextUtils.join(",", ids.toArray(new String[ids.size()]));
			}

			// No chips means there are no members to put in the group, so a validation dialog is
			// shown and no request is made.
			if (TextUtils.isEmpty(usersId)) {

				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.msg_person_missing));
				showCustomDialog(DIALOG_ID_VALIDATION, bundle);

				return;
			}

			// The group name is the trimmed create-group field. The map passes through
			// UiUtils.removeNullValues before it goes to the service.
			HashMap<String, String> params = new HashMap<>();
			params.put("name",
					((EditText) findViewById(R.id.EditText_create_group)).getText().toString().trim());
			params.put("teamId", teamId);
			params.put("members", usersId);
			
			Call<CreateChatGroupResponse> call = RequestManager.getInstance().getCreateNewChatGroupService(activity).createGroup(UiUtils.removeNullValues(params));
			// Tracked in networkCalls while in flight. Both callbacks remove it and reset the
			// service held by RequestManager.
			activeInstance.networkCalls.add(call);
			call.enqueue(new Callback<CreateChatGroupResponse>() {
				@Override
				public void onFailure(Call<CreateChatGroupResponse> call, Throwable t) {
					SendMessageActivity.this.networkCalls.remove(call);
					RequestManager.getInstance().resetCreateNewChatGroupService();

					// A null activity means the screen was paused after the call started, so only
					// the progress indicator is hidden and nothing else runs.
					if (activeInstance != null && activity == null) {
						activeInstance.hideProgressIndicator();
					}
					if (activity == null) {
						return;
					}
					activeInstance.hideProgressIndicator();
					Logger.logMessage(LOG_TAG, "createNewChatGroupFailure(): ERROR Case");
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_msg_group_create_failed));
					showCustomDialog(DIALOG_ID_VALIDATION, bundle);
				}

				@Override
				public void onResponse(Call<CreateChatGroupResponse> call, Response<CreateChatGroupResponse> response) {
					SendMessageActivity.this.networkCalls.remove(call);
					RequestManager.getInstance().resetCreateNewChatGroupService();

					if (activeInstance != null && activity == null) {
						activeInstance.hideProgressIndicator();
					}
					if (activity == null) {
						return;
					}
					activeInstance.hideProgressIndicator();
					Logger.logMessage(LOG_TAG, "createNewChatGroupSuccess(): Success Case");

					if (response != null && response.isSuccessful()) {
						CreateChatGroupResponse createChatGroupResponse = response.body();
						if (createChatGroupResponse != null) {
							// The HTTP call can succeed while the body reports an error. Only
							// status 200 sends the message, passing the new groupId so that
							// sendMessage targets the group instead of the individual members.
							if (createChatGroupResponse.status == 200) {
								Logger.logMessage(LOG_TAG, "createNewChatGroupSuccess(): Success Case : 200");
								sendMessage(createChatGroupResponse.groupId);

								AnalyticsEvents.logChatGroupCreate(activity, teamId);
							}
							else {
								Logger.logMessage(LOG_TAG, "createNewChatGroupSuccess(): Success Case: error case");
								if (createChatGroupResponse.error != null) {
									Logger.logMessage(LOG_TAG, "code = " + createChatGroupResponse.error.code);
									Logger.logMessage(LOG_TAG, "msg = " + createChatGroupResponse.error.msg);
									showMessageText(createChatGroupResponse.error.msg);
								}
							}
						}
					}
					else if (response != null) {
						Logger.logMessage(LOG_TAG, "createNewChatGroupFailure(): Un-success Case: " + response.message());
						CommonResponse parsedResponse = ResponseParser.parseCommonResponse(response.errorBody());

						if (parsedResponse != null && parsedResponse.error != null) {
							Logger.logMessage(LOG_TAG, "code = " + parsedResponse.error.code);
							Logger.logMessage(LOG_TAG, "msg = " + parsedResponse.error.msg);
							showMessageText(parsedResponse.error.msg);
						}
						else {
							showMessageRes(R.string.network_error_msg_group_create_failed);
						}
					}
					else {
						Logger.logMessage(LOG_TAG, "createNewChatGroupFailure(): Un-success Case");
						showMessageRes(R.string.network_error_msg_group_create_failed);
					}
				}
			});
		}
	}

	/**
	 * Lazily created and reused, so onPause and onResume attach and detach the same helper that
	 * the send path uses.
	 */
	private CreateGroupHelper getCreateGroupHelper() {
		if (createGroupHelper == null) {
			createGroupHelper = new CreateGroupHelper();
		}
		return createGroupHelper;
	}

	/******************* Group creation: END *******************************/

	// resets the stored message text and schedule
	public static void clearSavedPreferences() {
		// Resets the values that onDestroy writes, so the next team-list launch starts with no
		// stored text and no schedule.
		PreferenceStore.setMessageToStore("");
		PreferenceStore.setMessageSending(false);
		PreferenceStore.setScheduledHour(0);
		PreferenceStore.setScheduledMinute(0);
		PreferenceStore.setScheduledDay(0);
		PreferenceStore.setScheduledMonth(0);
		PreferenceStore.setScheduledYear(0);
	}

	/******************* Inherited methods of super: START *****************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate reads the mode flags first, then finds views, wires listeners, sets visibility
		// per mode, builds the recipient chips, restores drafts and finally builds the three
		// attachment strips.
		super.onCreate(savedInstanceState);
		Logger.logMessage(LOG_TAG, "onCreate()");

		setContentView(R.layout.activity_send_message);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A recreated activity takes its values from the saved state that onSaveInstanceState
		// writes under the same keys; otherwise the launch extras are used. Keys absent from both
		// leave the fields null or false.
		if (savedInstanceState != null) {
			teamId = savedInstanceState.getString(EXTRA_TEAM_ID_ALT);
			receiverIds = savedInstanceState.getString(EXTRA_RECEIVER_ID);
			mcId = savedInstanceState.getString(EXTRA_MCID);
			isMemberMsg = savedInstanceState.getBoolean(EXTRA_IS_MEMBER_MSG);
			isTeamMsg = savedInstanceState.getBoolean(EXTRA_IS_TEAM_MSG);
			isFromTeamMsgDetail = savedInstanceState.getBoolean(EXTRA_IS_FROM_TEAM_MSG_DETAIL_SCREEN);
			isResendingTeamMsg = savedInstanceState.getBoolean(EXTRA_IS_RE_SENDING_TEAM_MSG);
			messageToSend = savedInstanceState.getString(EXTRA_MESSAGE_TO_SEND);
			isFromTeamList = savedInstanceState.getBoolean(EXTRA_IS_FROM_TEAM_LIST_TO_SEND_MSG_SCREEN);
			teamIdsToSend = savedInstanceState.getString(KEY_NAME_TEAM_IDS_TO_SEND);
			singleChipName = savedInstanceState.getString(EXTRA_SINGLE_CHIP_NAME);
			messageIdToForward = savedInstanceState.getString(EXTRA_KEY_NAME_MESSAGE_ID);
			isFromMemberList = savedInstanceState.getBoolean(EXTRA_IS_FROM_MEMBER_LIST_TO_SEND_MSG_SCREEN);
			sendToGroup = savedInstanceState.getBoolean(KEY_NAME_SEND_MSG_TO_GROUP);
			isFromInbox = savedInstanceState.getBoolean(KEY_NAME_IS_FROM_INBOX_TO_SEND_MSG_SCREEN);
			hideToField = savedInstanceState.getBoolean(KEY_NAME_HIDE_TO_FIELD);
			mediaSelected = savedInstanceState.getBoolean(KEY_NAME_IS_MEDIA_SELECTED);
			smsOptionEnabled = savedInstanceState.getBoolean(EXTRA_BOOLEAN_SEND_SMS);
			screenTitle = savedInstanceState.getString(EXTRA_SCREEN_TITLE);
			originatingTeamMessage = savedInstanceState.getString(EXTRA_ORIGINATING_TEAM_MESSAGE);
		}
		else {
			Intent recIntent = getIntent();
			if (recIntent != null && recIntent.getExtras() != null) {
				Bundle extras = recIntent.getExtras();
				receiverIds = extras.getString(EXTRA_RECEIVER_ID);
				mcId = extras.getString(EXTRA_MCID);
				teamId = extras.getString(EXTRA_TEAM_ID_ALT);
				isMemberMsg = extras.getBoolean(EXTRA_IS_MEMBER_MSG);
				isTeamMsg = extras.getBoolean(EXTRA_IS_TEAM_MSG);
				isFromTeamMsgDetail = extras.getBoolean(EXTRA_IS_FROM_TEAM_MSG_DETAIL_SCREEN);
				isResendingTeamMsg = extras.getBoolean(EXTRA_IS_RE_SENDING_TEAM_MSG);
				messageToSend = extras.getString(EXTRA_MESSAGE_TO_SEND);
				isFromTeamList = extras.getBoolean(EXTRA_IS_FROM_TEAM_LIST_TO_SEND_MSG_SCREEN);
				teamIdsToSend = extras.getString(KEY_NAME_TEAM_IDS_TO_SEND);
				singleChipName = extras.getString(EXTRA_SINGLE_CHIP_NAME);
				messageIdToForward = extras.getString(EXTRA_KEY_NAME_MESSAGE_ID);
				isFromMemberList = extras.getBoolean(EXTRA_IS_FROM_MEMBER_LIST_TO_SEND_MSG_SCREEN);
				sendToGroup = extras.getBoolean(KEY_NAME_SEND_MSG_TO_GROUP);
				isFromInbox = extras.getBoolean(KEY_NAME_IS_FROM_INBOX_TO_SEND_MSG_SCREEN);
				hideToField = extras.getBoolean(KEY_NAME_HIDE_TO_FIELD);
				mediaSelected = extras.getBoolean(KEY_NAME_IS_MEDIA_SELECTED);
				smsOptionEnabled = extras.getBoolean(EXTRA_BOOLEAN_SEND_SMS);
				screenTitle = extras.getString(EXTRA_SCREEN_TITLE);
				originatingTeamMessage = recIntent.getStringExtra(EXTRA_ORIGINATING_TEAM_MESSAGE);
			}
		}

		// add to permanent storage
		addToPermanentStorage = (isMemberMsg || isFromMemberList || sendToGroup);

		if (!TextUtils.isEmpty(screenTitle)) {
			getSupportActionBar().setTitle(screenTitle);
		}

		// Set before any listener or nested helper runs, since they reach this screen through the
		// static field.
		activeInstance = this;

		resources = getResources();

		messageText = (EmojiconEditText) findViewById(R.id.messageTextEditText);

		scheduleTypeGroup = (RadioGroup) findViewById(R.id.radioMsgScheduleType);
		sendSmsCheckBox = (CheckBox) findViewById(R.id.CheckBox_send_sms);
		smsInfoIcon = (ImageView) findViewById(R.id.ImageView_sms_info);
		dateTimeContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_time_date_container);
		imageContainer = (LinearLayout) findViewById(R.id.LinearLayout_image_container);
		fileContainer = (LinearLayout) findViewById(R.id.LinearLayout_file_container);
		webLinkContainer = (LinearLayout) findViewById(R.id.LinearLayout_weblink_container);
		chipScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalFlowLayout_add_member);
		// The lists start empty. Add-button entries are appended by the draft restore below or by
		// the prepare methods at the end of onCreate.
		chipViews = new HashMap<>();
		imageAttachments = new ArrayList<>();
		fileAttachments = new ArrayList<>();
		webLinkAttachments = new ArrayList<>();
		addMemberText = (TextView) findViewById(R.id.TextView_add_member_text);
		addMemberContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_add_member_text_container);

		// Send now hides the date and time row. Choosing schedule is first checked against the
		// licence of every team among the chips.
		scheduleTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.sendNowRadioButton) {
					Logger.logLine(LOG_TAG, "send now selected");
					isScheduled = false;
					dateTimeContainer.setVisibility(View.GONE);
				}
				else if (checkedId == R.id.scheduleMsgTimeRadioButton) {
					Logger.logLine(LOG_TAG, "schedule msg selected");

					ArrayList<String> teamsNotWithFeature = new ArrayList<>();

					ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
					if (teamsToSend != null && teamsToSend.size() > 0) {

						// Chip keys are team ids here. Each chip whose team lacks the
						// teamMessageScheduling feature adds its name once, because the inner loop
						// stops at the first match.
						for (String chipId : chipViews.keySet()) {
							for (TeamToSendMsg msg : teamsToSend) {
								if (msg.teamId.equals(chipId) && !LicenceManager.isFeatureEnabled("teamMessageScheduling", msg.teamId)) {
									teamsNotWithFeature.add(msg.name);
									break;
								}
							}
						}
					}

					// Any unlicensed team reverts the choice: check() fires this listener again
					// with send now, which clears isScheduled and hides the row, and the dialog
					// lists one team name per line.
					if (!teamsNotWithFeature.isEmpty()) {
						scheduleTypeGroup.check(R.id.sendNowRadioButton);
						final String teamsNames = TextUtils.join("\n", teamsNotWithFeature.toArray(new String[teamsNotWithFeature.size()]));
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, activeInstance.getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, String.format(activeInstance.getResources().getString(R.string.feature_not_available_for_teams_x), teamsNames));
						activeInstance.showCustomDialog(DIALOG_ID_VALIDATION, bundle);
					}
					else {
						// All teams are allowed, so scheduling is switched on and the keyboard is
						// hidden before the picker row slides into view.
						isScheduled = true;
						UiUtils.hideKeyboard(activeInstance, messageText);
						UiUtils.toggleSlideTop(activeInstance, dateTimeContainer, true);
					}
				}
			}
		});
		// Checking SMS for the current teamId when its entry has no smsDetails shows a dialog
		// whose OK button unchecks the box again.
		sendSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
					if (teamsToSend != null && teamsToSend.size() > 0) {
						for (TeamToSendMsg msg : teamsToSend) {
							if (msg != null && !TextUtils.isEmpty(msg.teamId) && msg.teamId.equalsIgnoreCase(teamId)) {
								if (msg.smsDetails == null) {
									final AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.app_name)
											.setMessage(R.string.enable_sms_msg)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													dialogInterface.dismiss();
													sendSmsCheckBox.setChecked(false);
												}
											});
									showAlertDialog(builder);
								}
							}
						}
					}
				}
			}
		});
		findViewById(R.id.RelativeLayout_date_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		findViewById(R.id.RelativeLayout_time_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePickerDialog();
			}
		});

		findViewById(R.id.ImageView_sms_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemainingSmsCount();
			}
		});

		// An empty tag makes the parse in showDatePickerDialog fail until a date is picked, so the
		// first picker opens on today.
		dateText = (TextView) findViewById(R.id.TextView_date_text);
		dateText.setTag(new String());
		timeText = (TextView) findViewById(R.id.TextView_from_time_text);

		// When the To field is hidden, the plus icon is removed rather than given a listener.
		if (hideToField) {
			findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.ImageView_add_member_plus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddButtonClicked();
				}
			});

			// opened from the inbox: show the team list right away
			if (isTeamMsg && isFromInbox) {
				// When opened from the inbox in team mode, the team picker is shown right away;
				// the team branch below then skips preselecting the teamId chip.
				onAddButtonClicked();
			}
		}

		// The image, file and web-link strips start hidden; the attachment label listener below
		// reveals them.
		findViewById(R.id.TextView_image_title).setVisibility(View.GONE);
		findViewById(R.id.HorizontalScrollView_image).setVisibility(View.GONE);
		findViewById(R.id.TextView_file_title).setVisibility(View.GONE);
		findViewById(R.id.HorizontalScrollView_file).setVisibility(View.GONE);
		findViewById(R.id.TextView_weblink_title).setVisibility(View.GONE);
		findViewById(R.id.HorizontalScrollView_weblink).setVisibility(View.GONE);
		// Team modes show the schedule choice, the subject and the include checkboxes. The
		// create-group row is hidden because groups are only built from members.
		if (isTeamMsg || isFromTeamMsgDetail || isResendingTeamMsg) {
			scheduleTypeGroup.setVisibility(View.VISIBLE);

			findViewById(R.id.TextView_include_label).setVisibility(View.VISIBLE);
			findViewById(R.id.EditText_msg_title).setVisibility(View.VISIBLE);
			findViewById(R.id.lblSubject).setVisibility(View.VISIBLE);
			findViewById(R.id.CheckBox_include_followers).setVisibility(View.VISIBLE);
			findViewById(R.id.CheckBox_include_members).setVisibility(View.VISIBLE);
			findViewById(R.id.RelativeLayout_create_group).setVisibility(View.GONE);

			updateIncludeParentsVisibility();
		}
		else {
			scheduleTypeGroup.setVisibility(View.GONE);

			findViewById(R.id.EditText_msg_title).setVisibility(View.GONE);
			findViewById(R.id.lblSubject).setVisibility(View.GONE);
			findViewById(R.id.TextView_include_label).setVisibility(View.GONE);
			findViewById(R.id.CheckBox_include_followers).setVisibility(View.GONE);
			findViewById(R.id.CheckBox_include_parents).setVisibility(View.GONE);
			findViewById(R.id.CheckBox_include_members).setVisibility(View.GONE);

			// Non-team modes offer group creation only when the To field is visible and no
			// receiver ids were preset.
			if (!hideToField && TextUtils.isEmpty(receiverIds)) {
				findViewById(R.id.RelativeLayout_create_group).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.RelativeLayout_create_group).setVisibility(View.GONE);
			}
		}
		// Member mode uses one of three setups: a hidden To field, one fixed named chip, or chips
		// matched from the application's notificationItems.
		if (isMemberMsg) {
			if (hideToField) {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.GONE);
			}
			else if (!TextUtils.isEmpty(singleChipName)) {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.VISIBLE);
				findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
				prepareSingleChipView(singleChipName);
			}
			else {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.VISIBLE);
				final ArrayList<PersonRecord> notificationItems = ((MainApplication) activeInstance.getApplication()).notificationItems;
				// Exactly two records make the chips fixed: no remove icons, no create-group row
				// and no plus icon.
				boolean hasFewMembers = (notificationItems != null && notificationItems.size() == 2);

				if (notificationItems != null && !TextUtils.isEmpty(receiverIds)) {
					// Each matching id is removed from receivers once used, so a person listed
					// twice in notificationItems gets one chip; ids with no record get no chip.
					ArrayList<String> receivers = new ArrayList<>(Arrays.asList(receiverIds.split(",")));
					ArrayList<Person> persons = new ArrayList<>(1);
					for (PersonRecord msg : notificationItems) {
						if (msg.person != null && !TextUtils.isEmpty(msg.person.id)) {
							if (receivers.contains(msg.person.id)) {
								persons.add(new Person(msg.person));
								receivers.remove(msg.person.id);
							}
						}
					}

					if (persons.size() > 0) {
						prepareChipViewsForMembers(persons, hasFewMembers);
					}
					if (hasFewMembers) {
						findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
					}
				}
			}
		}
		else if (isTeamMsg) {
			// Team mode: the recipient row shows the add-teams text and, unless opened from the
			// inbox, a chip for the team whose id equals teamId.
			if (hideToField) {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.VISIBLE);
				addMemberText.setText(resources.getString(R.string.add_teams));
				ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
				if (teamsToSend != null && teamsToSend.size() > 0 && !isFromInbox) {
					// With exactly one team available the chip is fixed and the plus icon hidden,
					// since there is nothing else to pick.
					boolean hasFewTeams = (teamsToSend.size() == 1);
					for (TeamToSendMsg msg : teamsToSend) {
						if (msg != null && !TextUtils.isEmpty(msg.teamId) && msg.teamId.equalsIgnoreCase(teamId)) {
							ArrayList<TeamToSendMsg> teamsForChip = new ArrayList<>();
							teamsForChip.add(msg);
							prepareChipViewsForTeams(teamsForChip, hasFewTeams);
						}
					}
					if (teamsToSend.size() == 1) {
						findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
					}
				}
			}
		}
		else if (sendToGroup || isFromMemberList) {
			// Group and member-list modes: chips come from offerItemsAlt and are fixed when
			// offerItems holds exactly two entries; a null offerItems leaves no chips.
			findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.VISIBLE);
			final ArrayList<TargetItem> offerItems = ((MainApplication) activeInstance.getApplication()).offerItems;
			if (offerItems != null) {
				boolean hasFewGroups = (offerItems.size() == 2);

				prepareChipViewsForGroupsAndMembers((((MainApplication) activeInstance.getApplication()).offerItemsAlt), hasFewGroups);
			}
		}
		else {
			// Other modes show either one fixed named chip or no recipient row at all.
			if (!TextUtils.isEmpty(singleChipName)) {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.VISIBLE);
				findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
				prepareSingleChipView(singleChipName);
			}
			else {
				findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.GONE);
			}
		}

		addMemberText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddButtonClicked();
			}
		});

		final ImageView addAttachmentIcon = (ImageView) findViewById(R.id.ImageView_add_attachment);
		final TextView attachmentOptional = (TextView) findViewById(R.id.TextView_attachment_optional);
		// Reveals images in every mode and files and web links only in team modes. The label and
		// the icon then hide, so this runs once per reveal.
		attachmentOptional.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.TextView_image_title).setVisibility(View.VISIBLE);
				findViewById(R.id.HorizontalScrollView_image).setVisibility(View.VISIBLE);
				if (isTeamMsg || isFromTeamMsgDetail || isResendingTeamMsg) {
					findViewById(R.id.TextView_file_title).setVisibility(View.VISIBLE);
					findViewById(R.id.HorizontalScrollView_file).setVisibility(View.VISIBLE);
					findViewById(R.id.TextView_weblink_title).setVisibility(View.VISIBLE);
					findViewById(R.id.HorizontalScrollView_weblink).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.TextView_file_title).setVisibility(View.GONE);
					findViewById(R.id.HorizontalScrollView_file).setVisibility(View.GONE);
					findViewById(R.id.TextView_weblink_title).setVisibility(View.GONE);
					findViewById(R.id.HorizontalScrollView_weblink).setVisibility(View.GONE);
				}
				addAttachmentIcon.setVisibility(View.GONE);
				attachmentOptional.setVisibility(View.GONE);
			}
		});
		addAttachmentIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon just forwards to the label, so both share one reveal path.
				attachmentOptional.performClick();
			}
		});

		// A resend pre-fills the text; a cached draft restored below can still replace it.
		if (isResendingTeamMsg && !TextUtils.isEmpty(messageToSend)) {
			messageText.setText(messageToSend);
		}

		// A team-list launch restores the text and schedule saved by onDestroy. Checking the
		// schedule button here runs the radio listener, with its licence check, whenever it
		// changes the selection.
		if (isFromTeamList) {
			scheduleTypeGroup.setVisibility(View.VISIBLE);

			String msgToStore = PreferenceStore.getMessageToStore();
			if (!TextUtils.isEmpty(msgToStore)) {
				messageText.setText(msgToStore);
			}

			isScheduled = PreferenceStore.isMessageSending();

			if (isScheduled) {
				scheduleTypeGroup.check(R.id.scheduleMsgTimeRadioButton);
				scheduleHour = PreferenceStore.getScheduledHour();
				scheduleMinute = PreferenceStore.getScheduledMinute();
				scheduleDay = PreferenceStore.getScheduledDay();
				scheduleMonth = PreferenceStore.getScheduledMonth();
				scheduleYear = PreferenceStore.getScheduledYear();
				// Zero time parts or zero date parts are treated as unset and leave the labels
				// empty.
				if ((scheduleHour != 0 || scheduleMinute != 0)) {
					timeText.setText(UiUtils.formatTime12Hour(scheduleHour, scheduleMinute, true));
				}
				if ((scheduleDay != 0 || scheduleMonth != 0 || scheduleYear != 0)) {
					dateText.setText(DateHelper.formatDateFromParts(scheduleYear, scheduleMonth, scheduleDay, SendMessageActivity.this, false));
				}
			}
			else {
				scheduleTypeGroup.check(R.id.sendNowRadioButton);
			}
		}

		// A member-list launch restores only the stored text; scheduling is not offered there.
		if (isFromMemberList) {
			scheduleTypeGroup.setVisibility(View.GONE);

			String msgToStore = PreferenceStore.getMessageToStore();
			if (!TextUtils.isEmpty(msgToStore)) {
				messageText.setText(msgToStore);
			}
		}

		// Wires the smiley icon to toggle the emoji keyboard for the message field.
		new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(this,
				findViewById(R.id.activity_send_message_scroll_view),
				messageText,
				(ImageView) findViewById(R.id.ImageView_smiley)).ShowEmojIcon();

		// Cancel asks for confirmation; its Yes sets RESULT_OK and finishes (see
		// showCustomDialog).
		Button cancelButton = (Button) findViewById(R.id.Button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.cancel_send_msg));
				showCustomDialog(DIALOG_ID_CANCEL_MESSAGE, bundle);
			}
		});

		// The cancel button is made visible only for team-list, member-list and group launches.
		if (isFromTeamList || isFromMemberList || sendToGroup) {
			cancelButton.setVisibility(View.VISIBLE);
		}

		// Any touch on the scroll view hides the keyboard; returning false leaves the touch to the
		// scroll view.
		findViewById(R.id.activity_send_message_scroll_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardOnly(activeInstance, messageText);
				return false;
			}
		});

		// Drafts are cached separately for member and team messages. This runs after the earlier
		// setText calls, so a cached draft that is not empty replaces messageToSend and the stored
		// message.
		String msgTypedInCache = null;
		String mediaInCache = null;
		// The same mode test as onPause picks which cache pair to read, so team and member drafts
		// never mix.
		if (!isTeamMsg && !isFromTeamMsgDetail && !isResendingTeamMsg) {
			// for member msg
			msgTypedInCache = PreferenceStore.getMemberMsgTypedCache();
			mediaInCache = PreferenceStore.getMemberMsgAttachmentCache();
		}
		else {
			// for team msg
			msgTypedInCache = PreferenceStore.getTeamMsgTypedCache();
			mediaInCache = PreferenceStore.getTeamMsgAttachmentCache();
		}
		if (!TextUtils.isEmpty(msgTypedInCache)) {
			messageText.setText(msgTypedInCache);
		}

		if (!TextUtils.isEmpty(mediaInCache)) {
			// Cached entries are split by type: 1 image, 3 file, 4 web link. Images and files are
			// kept only if the file still exists, and new AttachmentInfo objects are built from
			// the saved fields.
			ArrayList<AttachmentInfo> attachments = new Gson().fromJson(mediaInCache, new TypeToken<ArrayList<AttachmentInfo>>() {
			}.getType());
			if (attachments != null) {
				for (AttachmentInfo attachmentInfo : attachments) {
					if (attachmentInfo != null) {
						if (attachmentInfo.type == 1) {
							if (attachmentInfo.filePath != null && new File(attachmentInfo.filePath).exists()) {
								imageAttachments.add(new AttachmentInfo(attachmentInfo.filePath, attachmentInfo.fileName, attachmentInfo.caption, attachmentInfo.type));
							}
						}
						else if (attachmentInfo.type == 3) {
							if (attachmentInfo.filePath != null && new File(attachmentInfo.filePath).exists()) {
								fileAttachments.add(new AttachmentInfo(attachmentInfo.filePath, attachmentInfo.fileName, attachmentInfo.caption, attachmentInfo.type));
							}
						}
						else if (attachmentInfo.type == 4) {
							if (attachmentInfo.webLink != null) {
								webLinkAttachments.add(new AttachmentInfo(attachmentInfo.webLink, attachmentInfo.type));
							}
						}
					}
				}
				// Any cached entry, even one dropped because its file is gone, reveals the
				// attachment strips.
				if (!attachments.isEmpty()) {
					TextView optionalImageTextView = (TextView) findViewById(R.id.TextView_attachment_optional);
					optionalImageTextView.performClick();
				}
			}

			// Add-button entries are appended only below each limit. Example: 10 cached images
			// leave no image add tile, while 4 get one, giving a list of 5.
			if (imageAttachments.size() < 10) {
				imageAttachments.add(new AttachmentInfo(null, null, true, (byte) 0));
			}
			if (fileAttachments.size() < 5) {
				fileAttachments.add(new AttachmentInfo(null, null, true, (byte) 0));
			}
			if (webLinkAttachments.size() < 10) {
				webLinkAttachments.add(new AttachmentInfo(null, (byte) 0));
			}
		}

		// The urgent flag is offered only for team messages.
		findViewById(R.id.CheckBox_urgent).setVisibility(isTeamMsg || isFromTeamMsgDetail || isResendingTeamMsg ? View.VISIBLE : View.GONE);

		// Each prepare call adds an add-button entry when its list is empty, then builds one tile
		// per entry.
		prepareImageAttachment();
		prepareFileAttachment();
		prepareWebLinkAttachment();
		initInterstitialAds();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search and a long menu press are swallowed. Back with no repeat is consumed only when
		// showAdmobInterstitialAdsIfLoaded returns true; otherwise normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (showAdmobInterstitialAdsIfLoaded()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		Logger.logMessage(LOG_TAG, "onPause()");

		// Detaching the helper makes group calls still in flight stop before touching the UI.
		getCreateGroupHelper().setActivity(null);

		// Text and attachments are cached under the team or member keys, which onCreate reads back
		// on the next launch.
		if (isTeamMsg || isFromTeamMsgDetail || isResendingTeamMsg) {
			PreferenceStore.setTeamMsgTypedCache(messageText.getText().toString());
		}
		else {
			PreferenceStore.setMemberMsgTypedCache(messageText.getText().toString());
		}
		cacheAttachments(isTeamMsg || isFromTeamMsgDetail || isResendingTeamMsg);

		// The tracked dialog is dismissed so it does not stay attached across the pause.
		dismissDialog();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reattaches the group helper so group callbacks arriving from now on update the screen.
		getCreateGroupHelper().setActivity(this);

		Logger.logMessage(LOG_TAG, "onResume()");

		// Camera: the photo is registered with the gallery and media scanner, inserted before the
		// add button in a copy of the list, and PreviewActivity opens on it.
		if (cameraResultPending) {
			cameraResultPending = false;

			if (cameraFile != null) {
				MediaUtils.registerWithGallery(cameraFile, activeInstance);
				MediaScannerConnection.scanFile(SendMessageActivity.this, new String[]{cameraFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);

				AttachmentInfo attachmentInfo = new AttachmentInfo(cameraFile.getAbsolutePath(), cameraFile.getName(), false,
						(byte) 1);

				// Index of the add-button entry; inserting there keeps the add button last.
				// Example: [img, img, add] gives index 2 and [img, img, new, add], with the
				// preview opened on the new photo. imageAttachments itself changes only when the
				// preview returns OK.
				final int itemIndex = imageAttachments.size() - 1;
				((MainApplication) getApplication()).attachments = new ArrayList<>(imageAttachments);

				((MainApplication) getApplication()).attachments.add(itemIndex, attachmentInfo);

				Intent intentCaptureImage = new Intent(activeInstance, PreviewActivity.class);
				intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", itemIndex);
				intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
				intentCaptureImage.putExtra("PreviewActivity#TYPE", (byte) 1);
				intentCaptureImage.putExtra("PreviewActivity#ADD_GALLERY_IMAGE_IN_PERMANENT_STORAGE", addToPermanentStorage);
				startActivityForResult(intentCaptureImage, REQUEST_PREVIEW_IMAGES);
			}
			else {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.unable_to_take_picture));
				showCustomDialog(DIALOG_ID_VALIDATION, bundle);
			}
		}
		else if (galleryResultPending) {
			galleryResultPending = false;

			boolean failure = false;
			File file;
			InputStream inputStream;

			if (resultIntent != null) {

				// Gallery: each chosen URI is copied into a new file and inserted before the add
				// button in a working copy of the list.
				final List<Uri> uris = com.zhihu.matisse.Matisse.obtainResult(resultIntent);
				if (uris != null) {
					final ArrayList<AttachmentInfo> sourceDataSet = new ArrayList<>(imageAttachments);
					int itemIndex = 0;
					for (Uri uri : uris) {
						if (uri != null) {
							try {
								// Copies go to app image storage for member, member-list and group
								// messages and to a temp file otherwise; when no temp file can be
								// made, createImageFile has already shown the no-SD dialog.
								if (addToPermanentStorage) {
									file = FileSystemHelper.getImageFile(activeInstance, getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(), "jpg");
								}
								else {
									file = createImageFile();
								}

								if (file != null) {
									inputStream = getContentResolver().openInputStream(uri);

									FileSystemHelper.copyStreamToFile(inputStream, file.getPath());

									MediaUtils.registerWithGallery(file, activeInstance);
									// The displayed name is the last path segment of the URI
									// string, taken through File.getName.
									File originFile = new File("" + uri);
									AttachmentInfo attachmentInfo = new AttachmentInfo(file.getAbsolutePath(), originFile.getName(), false,
											(byte) 1);
									itemIndex = sourceDataSet.size() - 1;
									sourceDataSet.add(itemIndex, attachmentInfo);

									// Eleven entries means ten images plus the add button, so the
									// add button is dropped and the remaining URIs are ignored.
									// Example: 9 images plus add is 10 entries; one more makes 11
									// and index 10 is removed.
									if (sourceDataSet.size() == 11) {
										// remove last item
										sourceDataSet.remove(10);
										break;
									}
								}
								else {
									failure = true;
								}
							} catch (FileNotFoundException exception) {
								Log.e(LOG_TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + exception.getMessage());
								failure = true;
							} catch (Exception exception) {
								Log.e(LOG_TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + exception.getMessage());
								failure = true;
							}
						}
						else {
							// when uri is null
							failure = true;
						}
					}

					// Any failed URI discards the whole batch and shows the error dialog instead
					// of the preview. On success the preview opens at the last inserted image.
					if (!failure) {
						// success means we got all files
						((MainApplication) getApplication()).attachments = sourceDataSet;

						Intent intentCaptureImage = new Intent(activeInstance, PreviewActivity.class);
						intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", itemIndex);
						intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
						intentCaptureImage.putExtra("PreviewActivity#TYPE", (byte) 1);
						intentCaptureImage.putExtra("PreviewActivity#ADD_GALLERY_IMAGE_IN_PERMANENT_STORAGE", addToPermanentStorage);

						startActivityForResult(intentCaptureImage, REQUEST_PREVIEW_IMAGES);
					}
				}
				else {
					failure = true;
				}
			}
			else {
				failure = true;
			}

			if (failure) {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.unable_to_take_picture));
				showCustomDialog(DIALOG_ID_VALIDATION, bundle);
			}
		}
		else if (fileResultPending) {
			fileResultPending = false;

			if (resultIntent != null) {
				// File picker: the name is the text after the last separator, and the file is
				// inserted before the add button of a copy, as for the camera.
				final String filePath = resultIntent.getStringExtra("FilePickerActivity#FILE_PATH");
				if (!TextUtils.isEmpty(filePath)) {
					String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
					AttachmentInfo attachmentInfo = new AttachmentInfo(filePath, fileName, false, (byte) 3);
					final int itemIndex = fileAttachments.size() - 1;
					((MainApplication) getApplication()).attachments = new ArrayList<>(fileAttachments);

					((MainApplication) getApplication()).attachments.add(itemIndex, attachmentInfo);

					Intent intentCaptureImage = new Intent(activeInstance, PreviewActivity.class);
					intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", itemIndex);
					intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
					intentCaptureImage.putExtra("PreviewActivity#TYPE", (byte) 3);
					startActivityForResult(intentCaptureImage, REQUEST_PREVIEW_FILES);
				}
				else {
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.unable_to_take_file));
					showCustomDialog(DIALOG_ID_VALIDATION, bundle);
				}
			}
		}
		else if (imageListResultPending) {
			imageListResultPending = false;

			// PreviewActivity returned OK: the list it left in the application's attachments field
			// becomes the live list, shared by reference, then the strip is rebuilt and revealed.
			imageAttachments = ((MainApplication) getApplication()).attachments;
			prepareImageAttachment();

			final TextView optionalImageTextView = (TextView) findViewById(R.id.TextView_attachment_optional);
			optionalImageTextView.performClick();
		}
		else if (fileListResultPending) {
			fileListResultPending = false;

			fileAttachments = ((MainApplication) getApplication()).attachments;
			prepareFileAttachment();

			final TextView optionalImageTextView = (TextView) findViewById(R.id.TextView_attachment_optional);
			optionalImageTextView.performClick();
		}
		else if (webLinkResultPending) {
			webLinkResultPending = false;

			if (resultIntent != null && resultIntent.getExtras() != null) {
				final String weblink = resultIntent.getStringExtra("CommonConstants#KEY_WEB_LINK");
				final String title = resultIntent.getStringExtra("CommonConstants#KEY_WEB_LINK_TITLE");
				// An edit position of -1 means a new link, inserted before the add button and
				// trimmed at eleven entries like the gallery; otherwise the link at that index is
				// edited in place. Example: 9 links plus add, one new link makes 11 and the add
				// entry goes.
				final int editPosition = resultIntent.getIntExtra("CommonConstants#KEY_WEB_LINK_EDIT_POSITION", -1);
				if(editPosition == -1) {
					webLinkAttachments.add(webLinkAttachments.size()-1, new AttachmentInfo(new WebLinkInfo(weblink, title), (byte) 4));
					if(webLinkAttachments.size() == 11){
						webLinkAttachments.remove(10);
					}
				} else {
					AttachmentInfo attachmentInfo = webLinkAttachments.get(editPosition);
					if (attachmentInfo != null && attachmentInfo.webLink != null) {
						attachmentInfo.webLink.url = weblink;
						attachmentInfo.webLink.title = title;
					}
				}
				prepareWebLinkAttachment();

				final TextView optionalImageTextView = (TextView) findViewById(R.id.TextView_attachment_optional);
				optionalImageTextView.performClick();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(LOG_TAG, "saveValuesForNextLaunch ");
		// Saves the launch configuration under the keys onCreate reads. Chips, schedule and
		// attachments are not part of this bundle.
		outState.putString(EXTRA_TEAM_ID_ALT, teamId);
		outState.putString(EXTRA_RECEIVER_ID, receiverIds);
		outState.putString(EXTRA_MCID, mcId);
		outState.putBoolean(EXTRA_IS_MEMBER_MSG, isMemberMsg);
		outState.putBoolean(EXTRA_IS_TEAM_MSG, isTeamMsg);
		outState.putBoolean(EXTRA_IS_FROM_TEAM_MSG_DETAIL_SCREEN, isFromTeamMsgDetail);
		outState.putBoolean(EXTRA_IS_RE_SENDING_TEAM_MSG, isResendingTeamMsg);
		outState.putString(EXTRA_MESSAGE_TO_SEND, messageToSend);
		outState.putString(EXTRA_SINGLE_CHIP_NAME, singleChipName);
		outState.putBoolean(EXTRA_IS_FROM_TEAM_LIST_TO_SEND_MSG_SCREEN, isFromTeamList);
		outState.putString(KEY_NAME_TEAM_IDS_TO_SEND, teamIdsToSend);
		outState.putString(EXTRA_KEY_NAME_MESSAGE_ID, messageIdToForward);
		outState.putBoolean(EXTRA_IS_FROM_MEMBER_LIST_TO_SEND_MSG_SCREEN, isFromMemberList);
		outState.putBoolean(KEY_NAME_IS_FROM_INBOX_TO_SEND_MSG_SCREEN, isFromInbox);
		outState.putBoolean(KEY_NAME_SEND_MSG_TO_GROUP, sendToGroup);
		outState.putBoolean(KEY_NAME_HIDE_TO_FIELD, hideToField);
		outState.putBoolean(KEY_NAME_IS_MEDIA_SELECTED, mediaSelected);
		outState.putBoolean(EXTRA_BOOLEAN_SEND_SMS, smsOptionEnabled);
		outState.putString(EXTRA_SCREEN_TITLE, screenTitle);
		outState.putString(EXTRA_ORIGINATING_TEAM_MESSAGE, originatingTeamMessage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(LOG_TAG, "onActivityResult()");
		// The intent is kept for onResume, and activeInstance is set again because another
		// instance may have taken the static field.
		resultIntent = data;

		activeInstance = this;

		hideProgressIndicator();

		if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
			cameraResultPending = true;
		}
		else if (requestCode == REQUEST_PICK_GALLERY_IMAGES && resultCode == RESULT_OK) {
			galleryResultPending = true;
		}
		else if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK) {
			fileResultPending = true;
		}
		else if (requestCode == REQUEST_PREVIEW_IMAGES && resultCode == RESULT_OK) {
			imageListResultPending = true;
		}
		else if (requestCode == REQUEST_PREVIEW_FILES && resultCode == RESULT_OK) {
			fileListResultPending = true;
		}
		else if (requestCode == REQUEST_SEND_MESSAGES) {
			// A finished send pass closes this screen. RESULT_OK from the sender is passed on to
			// the caller; any other result finishes without setting one.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}

			finish();
		}
		else if (requestCode == REQUEST_WEB_LINK && resultCode == RESULT_OK) {
			webLinkResultPending = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(LOG_TAG, "onDestroy()");

		if (messageText != null) {
			// Text and schedule are stored for the next launch from the team list, which reads
			// them in onCreate. clearSavedPreferences resets them.
			PreferenceStore.setMessageToStore(messageText.getText().toString());
		}
		// The schedule is written even when not scheduled, so the stored state always matches the
		// screen as it was last left.
		PreferenceStore.setMessageSending(isScheduled);
		PreferenceStore.setScheduledHour(scheduleHour);
		PreferenceStore.setScheduledMinute(scheduleMinute);
		PreferenceStore.setScheduledDay(scheduleDay);
		PreferenceStore.setScheduledMonth(scheduleMonth);
		PreferenceStore.setScheduledYear(scheduleYear);

		// need to remove views manually...
		UiUtils.unbindViews(findViewById(R.id.activity_send_message_root_view));

		// Shared recipient data on the application is reset, so a later screen does not see this
		// screen's people, offer items or notification records.
		final MainApplication mainApplication = (MainApplication) getApplication();
		if (mainApplication != null) {
			mainApplication.setPeople(null);
			mainApplication.offerItems = null;
			if (mainApplication.notificationItems != null) {
				mainApplication.notificationItems.clear();
			}
			mainApplication.notificationItems = new ArrayList<>();
		}

		if (chipViews != null) {
			chipViews.clear();
		}

		super.onDestroy();
	}

	/******************* Inherited methods of super: END *******************/

	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	private DisplayImageOptions getDisplayImageOptions(boolean isPerson, boolean isGroup) {
		// Three cached option sets: person avatars and group avatars, both circular with a light
		// gray border, and a plain placeholder colour. isPerson wins when both flags are true.
		if (isPerson) {
			if (personImageOptions == null) {
				final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

				builder.showImageOnLoading(R.drawable.ic_action_person);
				builder.showImageForEmptyUri(R.drawable.ic_action_person);
				builder.showImageOnFail(R.drawable.ic_action_person);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
				personImageOptions = builder.build();
			}

			return personImageOptions;
		}
		else if (isGroup) {
			if (groupImageOptions == null) {
				final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

				builder.showImageOnLoading(R.drawable.ic_action_group);
				builder.showImageForEmptyUri(R.drawable.ic_action_group);
				builder.showImageOnFail(R.drawable.ic_action_group);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
				groupImageOptions = builder.build();
			}

			return groupImageOptions;
		}
		else {
			if (placeholderImageOptions == null) {
				final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

				builder.showImageOnLoading(R.color.ghost_white);
				builder.showImageForEmptyUri(R.color.ghost_white);
				builder.showImageOnFail(R.color.ghost_white);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				placeholderImageOptions = builder.build();
			}

			return placeholderImageOptions;
		}

	}

	/**
	 * Builds one list from the three strips, skipping nulls and add buttons, and stores it as JSON
	 * under the team or member key; the type field lets onCreate split it back.
	 */
	private void cacheAttachments(boolean isTeamMessage) {
		Logger.logLine(LOG_TAG, "doAttachmentCaching : isTeamMessage " + isTeamMessage);
		final ArrayList<AttachmentInfo> savedAttachments = new ArrayList<>();
		AttachmentInfo finalAttachmentInfo;
		if (imageAttachments != null) {
			for (AttachmentInfo attachmentInfo : imageAttachments) {
				if (attachmentInfo != null && !attachmentInfo.isAddButton) {
					finalAttachmentInfo = new AttachmentInfo(attachmentInfo.filePath, attachmentInfo.fileName, attachmentInfo.caption,
							attachmentInfo.type);
					savedAttachments.add(finalAttachmentInfo);
				}
			}
		}
		if (fileAttachments != null) {
			for (AttachmentInfo attachmentInfo : fileAttachments) {
				if (attachmentInfo != null && !attachmentInfo.isAddButton) {
					finalAttachmentInfo = new AttachmentInfo(attachmentInfo.filePath, attachmentInfo.fileName, attachmentInfo.caption,
							attachmentInfo.type);
					savedAttachments.add(finalAttachmentInfo);
				}
			}
		}
		if (webLinkAttachments != null) {
			for (AttachmentInfo attachmentInfo : webLinkAttachments) {
				if (attachmentInfo != null && !attachmentInfo.isAddButton) {
					finalAttachmentInfo = new AttachmentInfo(attachmentInfo.webLink, attachmentInfo.type);
					savedAttachments.add(finalAttachmentInfo);
				}
			}
		}
		if (isTeamMessage) {
			PreferenceStore.setTeamMsgAttachmentCache(new Gson().toJson(savedAttachments, new TypeToken<ArrayList<AttachmentInfo>>() {
			}.getType()));
		}
		else {
			PreferenceStore.setMemberMsgAttachmentCache(new Gson().toJson(savedAttachments, new TypeToken<ArrayList<AttachmentInfo>>() {
			}.getType()));
		}
	}

	private void showDatePickerDialog() {
		Logger.logLine(LOG_TAG, "showDatePickerDialog()");
		// The tag written by onDateSet is parsed; an empty or unreadable tag leaves cal at now, so
		// the picker starts on today.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		Calendar calendarForDatePicker = Calendar.getInstance();
		try {
			calendarForDatePicker.setTime(sdf.parse((String) dateText.getTag()));
			cal = calendarForDatePicker;
		} catch (ParseException ignored) {
		}

		SendDateDialog datePickerDialog = new SendDateDialog(this,
				cal,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The month arrives zero-based and is stored that way for Calendar; the
						// tag gets month + 1, so month 2 is written as 3.
						scheduleYear = year;
						scheduleMonth = month;
						scheduleDay = day;

						dateText.setText(DateHelper.formatDateFromParts(year, month, day, SendMessageActivity.this, false));
						dateText.setTag(year + "-" + (month + 1) + "-" + day);
					}
				});
		// The custom dialog formats its own title and keeps it in step with the selection (see
		// SendDateDialog).
		datePickerDialog.setTitleForDate(cal);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Search key presses are swallowed so they do not act on the dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		datePickerDialog.show();
	}

	private void showTimePickerDialog() {
		Logger.logLine(LOG_TAG, "showTimePickerDialog() : range not fixed");
		int hour = 0;
		int minute = 0;

		// The current label is parsed back with DateHelper.parseTime; an empty label or a parse
		// failure starts the picker at the current time.
		String alreadySelectedTime = timeText.getText().toString();
		if (!TextUtils.isEmpty(alreadySelectedTime)) {
			try {
				int[] time = DateHelper.parseTime(alreadySelectedTime);
				if (alreadySelectedTime != null) {
					hour = time[0];
					minute = time[1];
				}
				else {
					hour = 18;
				}
			} catch (NumberFormatException ignored) {
				hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				minute = Calendar.getInstance().get(Calendar.MINUTE);
			}
		}
		else {
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			minute = Calendar.getInstance().get(Calendar.MINUTE);
		}

		// The final false shows a 12-hour picker. The listener stores the 24-hour values and shows
		// them formatted in 12-hour form.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						final String timeString = UiUtils.formatTime12Hour(hourOfDay, minute, true);
						timeText.setText(timeString);
						scheduleHour = hourOfDay;
						scheduleMinute = minute;
					}
				},
				hour,
				minute,
				false);
		timePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		timePickerDialog.show();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Builds one tile. PreviewActivity opens on the tile's current index in imageAttachments.
	 */
	private View getImagePreviewView(final AttachmentInfo attachmentInfo, final int position) {
		Logger.logLine(LOG_TAG, "getPreviewViewForImage()");
		if (attachmentInfo == null) {
			return null;
		}
		final RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_for_preview, imageContainer, false);

		ImageView deleteImageView = (ImageView) view.findViewById(R.id.ImageView_preview_delete);
		ImageView previewImageView = (ImageView) view.findViewById(R.id.ImageView_preview_thumbnail);

		if (attachmentInfo.isAddButton) {
			deleteImageView.setVisibility(View.GONE);
		}
		else {
			deleteImageView.setVisibility(View.VISIBLE);
			deleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting removes the entry and its tile. If the list has no add button left
					// (it was full), one is appended so more can be added. Example: 10 images and
					// no add tile; deleting one leaves 9 plus a new add tile.
					imageAttachments.remove(attachmentInfo);
					imageContainer.removeView(view);
					boolean isAddButtonFound = false;
					for (AttachmentInfo tempAttachmentInfo : imageAttachments) {
						if (tempAttachmentInfo != null && tempAttachmentInfo.isAddButton) {
							isAddButtonFound = true;
							break;
						}
					}
					if (!isAddButtonFound) {
						AttachmentInfo addButtonInfo = new AttachmentInfo(null, null, true, (byte) 0);
						imageAttachments.add(addButtonInfo);
						final View previewView = getImagePreviewView(addButtonInfo, imageAttachments.size() - 1);
						imageContainer.addView(previewView);
					}
				}
			});
		}

		if (attachmentInfo.isAddButton) {
			previewImageView.setScaleType(ImageView.ScaleType.CENTER);
			previewImageView.setImageResource(R.drawable.ic_action_new_dark);
		}
		else {
			com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(previewImageView, false);
			previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Images load from their local path as a file URI.
			getImageLoader().displayImage("file://" + attachmentInfo.filePath, imageViewAware, new ImageFailListener(activeInstance, imageViewAware));
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add tile opens the camera or gallery choice; other tiles open
				// PreviewActivity on a copy of the list at this entry's current index.
				if (attachmentInfo.isAddButton) {
					showImageUploadOptions();
				}
				else {
					((MainApplication) getApplication()).attachments = new ArrayList<>(imageAttachments);
					Intent intentCaptureImage = new Intent(activeInstance, PreviewActivity.class);
					intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", imageAttachments.indexOf(attachmentInfo));
					intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
					intentCaptureImage.putExtra("PreviewActivity#TYPE", (byte) 1);
					intentCaptureImage.putExtra("PreviewActivity#ADD_GALLERY_IMAGE_IN_PERMANENT_STORAGE", addToPermanentStorage);
					startActivityForResult(intentCaptureImage, REQUEST_PREVIEW_IMAGES);
				}
			}
		});

		// mediaSelected is cleared before the click, so later rebuilds of the strip do not reopen
		// the chooser.
		if (attachmentInfo.isAddButton && mediaSelected) {
			mediaSelected = false;
			view.performClick();
		}

		return view;
	}

	private View getFilePreviewView(final AttachmentInfo attachmentInfo, final int position) {
		Logger.logLine(LOG_TAG, "getPreviewViewForFile()");
		if (attachmentInfo == null) {
			return null;
		}
		final View view = getLayoutInflater().inflate(R.layout.row_for_preview, fileContainer, false);

		ImageView deleteImageView = (ImageView) view.findViewById(R.id.ImageView_preview_delete);
		ImageView previewImageView = (ImageView) view.findViewById(R.id.ImageView_preview_thumbnail);
		FileSystemHelper.getFileTypeCode(attachmentInfo.filePath);

		if (attachmentInfo.isAddButton) {
			deleteImageView.setVisibility(View.GONE);
		}
		else {
			deleteImageView.setVisibility(View.VISIBLE);
			deleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same delete rule as images: the file entry and its tile go, and an add tile
					// returns if none is left.
					fileAttachments.remove(attachmentInfo);
					fileContainer.removeView(view);
					boolean isAddButtonFound = false;
					for (AttachmentInfo tempAttachmentInfo : fileAttachments) {
						if (tempAttachmentInfo != null && tempAttachmentInfo.isAddButton) {
							isAddButtonFound = true;
							break;
						}
					}
					if (!isAddButtonFound) {
						AttachmentInfo addButtonInfo = new AttachmentInfo(null, null, true, (byte) 0);
						fileAttachments.add(addButtonInfo);
						final View previewView = getFilePreviewView(addButtonInfo, fileAttachments.size() - 1);
						fileContainer.addView(previewView);
					}
				}
			});
		}

		if (attachmentInfo.isAddButton) {
			previewImageView.setScaleType(ImageView.ScaleType.CENTER);
			previewImageView.setImageResource(R.drawable.ic_action_new_dark);
		}
		else {
			// File thumbnails go through the inherited loadImage with the plain placeholder
			// options.
			loadImage(this, previewImageView, getImageLoader(), null, getDisplayImageOptions(false, false), attachmentInfo.filePath, false);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (attachmentInfo.isAddButton) {
					// The add tile starts the file picker; other tiles preview the file list at
					// this entry's index.
					pickFile();
				}
				else {
					((MainApplication) getApplication()).attachments = new ArrayList<>(fileAttachments);
					Intent intentCaptureImage = new Intent(activeInstance, PreviewActivity.class);
					intentCaptureImage.putExtra("PreviewActivity#TYPE", (byte) 3);
					intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_PAGE_POSITION", fileAttachments.indexOf(attachmentInfo));
					intentCaptureImage.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
					startActivityForResult(intentCaptureImage, REQUEST_PREVIEW_FILES);
				}
			}
		});
		return view;
	}

	private View getWebLinkPreviewView(final AttachmentInfo attachmentInfo, final int position) {
		Logger.logLine(LOG_TAG, "getPreviewViewForWebLink()");
		if (attachmentInfo == null) {
			return null;
		}
		final View view = getLayoutInflater().inflate(R.layout.row_for_preview, webLinkContainer, false);

		ImageView deleteImageView = (ImageView) view.findViewById(R.id.ImageView_preview_delete);
		ImageView previewImageView = (ImageView) view.findViewById(R.id.ImageView_preview_thumbnail);
		TextView descTextView = (TextView) view.findViewById(R.id.TextView_caption);

		// The caption shows the link title; the add tile has no web link and hides it.
		if (attachmentInfo.webLink != null) {
			descTextView.setText(attachmentInfo.webLink.title);
			descTextView.setVisibility(View.VISIBLE);
		}
		else {
			descTextView.setText(null);
			descTextView.setVisibility(View.GONE);
		}

		if (attachmentInfo.isAddButton) {
			deleteImageView.setVisibility(View.GONE);
		}
		else {
			deleteImageView.setVisibility(View.VISIBLE);
			deleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webLinkAttachments.remove(attachmentInfo);
					webLinkContainer.removeView(view);
					boolean isAddButtonFound = false;
					for (AttachmentInfo tempAttachmentInfo : webLinkAttachments) {
						if (tempAttachmentInfo != null && tempAttachmentInfo.isAddButton) {
							isAddButtonFound = true;
							break;
						}
					}
					if (!isAddButtonFound) {
						AttachmentInfo addButtonInfo = new AttachmentInfo(null, (byte) 0);
						webLinkAttachments.add(addButtonInfo);
						final View previewView = getWebLinkPreviewView(addButtonInfo, fileAttachments.size() - 1);
						webLinkContainer.addView(previewView);
					}
				}
			});
		}

		if (attachmentInfo.isAddButton) {
			previewImageView.setScaleType(ImageView.ScaleType.CENTER);
			previewImageView.setImageResource(R.drawable.ic_action_new_dark);
		}
		else {
			previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			previewImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_weblink));
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both tiles open WebLinkActivity. Existing links pass title, URL and index so the
				// result can edit that entry; the add tile passes none.
				Intent intent = new Intent(SendMessageActivity.this, WebLinkActivity.class);
				if (!attachmentInfo.isAddButton) {
					if (attachmentInfo.webLink != null) {
						intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK_TITLE, attachmentInfo.webLink.title);
						intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK, attachmentInfo.webLink.url);
						intent.putExtra(WebLinkActivity.EXTRA_WEB_LINK_POSITION, webLinkAttachments.indexOf(attachmentInfo));
					}
				}
				startActivityForResult(intent, REQUEST_WEB_LINK);
			}
		});
		return view;
	}

	private void prepareImageAttachment() {
		Logger.logLine(LOG_TAG, "prepareImageAttachment()");
		int index = 0;
		// A missing or empty list gets one add-button entry, so the strip always shows at least
		// the add tile; views are rebuilt from scratch in list order.
		if (imageAttachments == null || imageAttachments.isEmpty()) {
			imageAttachments = new ArrayList<>();
			imageAttachments.add(new AttachmentInfo(null, null, true, (byte) 0));
		}
		imageContainer.removeAllViews();
		for (AttachmentInfo attachmentInfo : imageAttachments) {
			View previewView = getImagePreviewView(attachmentInfo, index);
			if (previewView != null) {
				imageContainer.addView(previewView, index);
			}
			index++;
		}
	}

	private void prepareFileAttachment() {
		Logger.logLine(LOG_TAG, "prepareFileAttachment()");
		int index = 0;
		if (fileAttachments == null || fileAttachments.isEmpty()) {
			fileAttachments = new ArrayList<>();
			fileAttachments.add(new AttachmentInfo(null, null, true, (byte) 0));
		}
		fileContainer.removeAllViews();
		for (AttachmentInfo attachmentInfo : fileAttachments) {
			View previewView = getFilePreviewView(attachmentInfo, index);
			if (previewView != null) {
				fileContainer.addView(previewView, index);
			}
			index++;
		}
	}

	private void prepareWebLinkAttachment() {
		Logger.logLine(LOG_TAG, "prepareWebLinkAttachment()");
		int index = 0;
		if (webLinkAttachments == null || webLinkAttachments.isEmpty()) {
			webLinkAttachments = new ArrayList<>();
			webLinkAttachments.add(new AttachmentInfo(null, (byte) 0));
		}
		webLinkContainer.removeAllViews();
		for (AttachmentInfo attachmentInfo : webLinkAttachments) {
			View previewView = getWebLinkPreviewView(attachmentInfo, index);
			if (previewView != null) {
				webLinkContainer.addView(previewView, index);
			}
			index++;
		}
	}

	private void onAddButtonClicked() {
		// Member mode opens the member picker and team mode the team picker, or a toast when no
		// teams are loaded; group and member-list launches finish to go back to the caller's list.
		Logger.logLine(LOG_TAG, "onAddButtonClicked()");
		if (isMemberMsg) {
			showTeamMembers();
		}
		else if (isTeamMsg) {
			final ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
			if (teamsToSend != null && teamsToSend.size() > 0) {
				showTeamListDialog(teamsToSend);
			}
			else {
				ToastUtils.showToast(R.string.toast_msg_no_team_selected, activeInstance, true);
			}
		}
		else if (sendToGroup || isFromMemberList) {
			finish();
		}
	}

	// single chip without a remove icon
	private void prepareSingleChipView(String name) {
		// Single chip for a named recipient. Nothing goes into chipViews, so it adds no recipient
		// id. The SMS checkbox follows smsOptionEnabled, and its info icon appears only when the
		// current team has smsDetails.
		Logger.logLine(LOG_TAG, "prepareSingleChipViewNonClickable()");
		chipScrollView.removeAllViews();
		chipViews.clear();
		LinearLayout chipRow = new LinearLayout(this);
		chipRow.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout chipView = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, chipScrollView, false);
		TextView textView = (TextView) chipView.findViewById(R.id.TextView_refreshment_member_name);
		textView.setText(name);

		chipView.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
		chipView.findViewById(R.id.imageView_refreshment_member_remove).setVisibility(View.GONE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 0, 5, 0);

		chipRow.addView(chipView, params);

		chipScrollView.addView(chipRow);

		chipScrollView.setVisibility(View.VISIBLE);
		addMemberText.setVisibility(View.GONE);
		addMemberContainer.setClickable(false);

		if (smsOptionEnabled) {
			sendSmsCheckBox.setVisibility(View.VISIBLE);
			ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
			if (teamsToSend != null && teamsToSend.size() > 0) {
				for (TeamToSendMsg msg : teamsToSend) {
					if (msg != null && !TextUtils.isEmpty(msg.teamId) && msg.teamId.equalsIgnoreCase(teamId)) {
						if (msg.smsDetails != null) {
							smsInfoIcon.setVisibility(View.VISIBLE);
						}
						else {
							smsInfoIcon.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else {
			sendSmsCheckBox.setVisibility(View.GONE);
			sendSmsCheckBox.setChecked(false);
		}
	}

	private void prepareChipViewsForGroupsAndMembers(final ArrayList<TargetItem> graftedMembers, boolean isFixed) {
		// Each item becomes a chip keyed by its group id or, without a group, by its person id.
		// Any group sets found, which hides the create-group row, as do fixed chips or fewer than
		// two chips.
		Logger.logLine(LOG_TAG, "prepareChipViewsForAddedGroupsAndMembers()");
		chipScrollView.removeAllViews();
		chipViews.clear();
		LinearLayout chipRow = new LinearLayout(this);
		chipRow.setOrientation(LinearLayout.HORIZONTAL);
		boolean found = false;
		String recipientId;
		String recipientName;
		for (final TargetItem targetItem : graftedMembers) {
			recipientId = null;
			recipientName = null;
			if (targetItem != null && (targetItem.group != null)) {
				recipientId = targetItem.group.groupId;
				recipientName = targetItem.group.name;
				found = true;
			}
			else if (targetItem != null && targetItem.person != null) {
				recipientId = targetItem.person.id;
				recipientName = targetItem.person.getFullName();
			}
			final RelativeLayout chipView = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, chipScrollView, false);
			TextView textView = (TextView) chipView.findViewById(R.id.TextView_refreshment_member_name);
			textView.setText(recipientName);

			chipView.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
			chipViews.put(recipientId, chipView);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);

			chipRow.addView(chipView, params);
			ImageView removeIcon = (ImageView) chipView.findViewById(R.id.imageView_refreshment_member_remove);
			if (isFixed) {
				removeIcon.setVisibility(View.GONE);
			}
			else {
				removeIcon.setTag(recipientId);
				removeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing a chip also removes its TargetItem from offerItemsAlt. The last
						// removal clears receiverIds and restores the add text and the plus icon.
						String id = (String) v.getTag();
						chipRow.removeView(chipViews.get(id));
						chipViews.remove(id);
						if (chipViews.isEmpty()) {
							receiverIds = "";
							chipRow.setVisibility(View.GONE);
							addMemberText.setVisibility(View.VISIBLE);
							addMemberContainer.setClickable(true);
							findViewById(R.id.ImageView_add_member_plus).setVisibility(View.VISIBLE);
						}
						((MainApplication) activeInstance.getApplication()).offerItemsAlt.remove(targetItem);
						if (chipViews.size() <= 1) {
							findViewById(R.id.RelativeLayout_create_group).setVisibility(View.GONE);
						}
					}
				});
			}
		}

		if (chipViews.isEmpty()) {
			chipScrollView.setVisibility(View.GONE);
			addMemberText.setVisibility(View.VISIBLE);
			addMemberContainer.setClickable(true);
		}
		else {
			chipScrollView.addView(chipRow);
			chipScrollView.setVisibility(View.VISIBLE);
			addMemberText.setVisibility(View.GONE);
			addMemberContainer.setClickable(false);
		}

		if (isFixed) {
			findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
		}
		findViewById(R.id.RelativeLayout_create_group).setVisibility(found || isFixed || chipViews.size() <= 1 ? View.GONE : View.VISIBLE);
	}

	private void showImageUploadOptions() {
		Logger.logLine(LOG_TAG, "showImageUploadOptions()");
		if (dialog != null) {
			dialog.dismiss();
		}
		// Without a camera the gallery opens directly; otherwise the chosen label is compared with
		// the two strings to pick the action.
		if (!UiUtils.hasCamera(this)) {
			pickGalleryImage();
		}
		else {
			final Resources r = getResources();
			final CharSequence[] options = {r.getString(R.string.camera),
					r.getString(R.string.gallery)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.add_picture_via);

			builder.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (options[which].equals(getResources().getString(R.string.camera))) {
						launchCameraCapture();
					}
					else if (options[which].equals(getResources().getString(R.string.gallery))) {
						pickGalleryImage();
					}
				}
			});

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	private void showTeamMembers() {
		Logger.logLine(LOG_TAG, "showTeamMembers()");

		// Builds the member picker over notificationItems with search, reset and select-all; OK
		// turns the adapter's selection into chips.
		final ArrayList<PersonRecord> members = ((MainApplication) activeInstance.getApplication()).notificationItems;

		View editContactView = LayoutInflater.from(activeInstance).inflate(R.layout.layout_add_email_contacts, null);
		selectAllCheckBox = (CheckBox) editContactView.findViewById(R.id.checkBox_select_contact_all);
		((TextView) editContactView.findViewById(R.id.custom_dialog_textView_title)).setText(activeInstance.getResources().getString(R.string.label_select_person_names));
		RecyclerView contactsView = (RecyclerView) editContactView.findViewById(R.id.RecyclerView_email_contact_list);
		contactsView.setLayoutManager(new NpaLinearLayoutManager(activeInstance));
		if (memberAdapter != null) {
			memberAdapter.updateMembers(members);
		}
		else {
			memberAdapter = new MemberListAdapter(activeInstance, members);
		}
		contactsView.setAdapter(memberAdapter);
		final ImageView resetButton = (ImageView) editContactView.findViewById(R.id.ImageView_reset_filter);
		final EditText searchEditBox = (EditText) editContactView.findViewById(R.id.EditText_search);

		searchEditBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searching hides select-all, since it would act on all members rather than on the
				// filtered rows.
				final String searchWord = s.toString().trim();
				memberAdapter.filterMembers(searchWord);
				if (TextUtils.isEmpty(searchWord)) {
					resetButton.setVisibility(View.GONE);
					selectAllCheckBox.setVisibility(View.VISIBLE);
				}
				else {
					resetButton.setVisibility(View.VISIBLE);
					selectAllCheckBox.setVisibility(View.GONE);
				}
			}
		});

		searchEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false only for other actions that come with a key event other than
				// Enter; search, done, unspecified or Enter hide the keyboard and consume the
				// action.
				if (actionId != EditorInfo.IME_ACTION_SEARCH
						&& actionId != EditorInfo.IME_ACTION_DONE
						&& actionId != EditorInfo.IME_ACTION_UNSPECIFIED
						&& event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
					return false;
				}
				UiUtils.hideKeyboard(activeInstance, searchEditBox);
				return true;
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				memberAdapter.filterMembers(null);
				resetButton.setVisibility(View.GONE);
				searchEditBox.setText(null);
			}
		});

		// Any earlier checked-change listener is removed, so the initial setChecked only shows the
		// state; select-all reacts to clicks.
		selectAllCheckBox.setOnCheckedChangeListener(null);
		if (memberAdapter != null && memberAdapter.isAllSelected()) {
			selectAllCheckBox.setChecked(true);
		}
		else {
			selectAllCheckBox.setChecked(false);
		}

		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking selects every member and clears the search so all rows show; unchecking
				// clears the selection.
				if (memberAdapter != null) {
					if (selectAllCheckBox.isChecked()) {
						memberAdapter.selectAll();
						memberAdapter.filterMembers(null);
						resetButton.setVisibility(View.GONE);
						searchEditBox.setText(null);
					}
					else {
						memberAdapter.clearSelection();
					}
				}
			}
		});

		final AlertDialog.Builder anAlertDialog = new AlertDialog.Builder(this);
		anAlertDialog.setIcon(R.drawable.ic_launcher);
		anAlertDialog.setView(editContactView);
		anAlertDialog.setCancelable(true);
		anAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				dialog.dismiss();
				// receiverIds is cleared because chips built from the selection become the
				// recipients; exactly two member records make those chips fixed.
				receiverIds = "";
				final ArrayList<Person> selectedPersons = memberAdapter.getSelectedPersons();
				prepareChipViewsForMembers(selectedPersons, (members != null && (members.size() == 2)));
			}
		});
		anAlertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				dialog.dismiss();
			}
		});
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = anAlertDialog.create();
		// Any dismissal clears the adapter selection; the next opening seeds it again from
		// chipViews.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				memberAdapter.clearSelection();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void showTeamListDialog(final ArrayList<TeamToSendMsg> teamsToSend) {
		// Team picker built the same way as the member picker, over the application's teams; OK
		// turns the selected teams into chips.
		Logger.logLine(LOG_TAG, "showTeamListDialog()");

		View editContactView = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
		selectAllCheckBox = (CheckBox) editContactView.findViewById(R.id.checkBox_select_contact_all);
		((TextView) editContactView.findViewById(R.id.custom_dialog_textView_title)).setText(getResources().getString(R.string.label_select_team_names));
		RecyclerView contactsView = (RecyclerView) editContactView.findViewById(R.id.RecyclerView_email_contact_list);
		contactsView.setLayoutManager(new NpaLinearLayoutManager(this));
		if (teamAdapter != null) {
			teamAdapter.setTeams(teamsToSend);
		}
		else {
			teamAdapter = new TeamListAdapter(this, teamsToSend);
		}
		contactsView.setAdapter(teamAdapter);
		final ImageView resetButton = (ImageView) editContactView.findViewById(R.id.ImageView_reset_filter);
		final EditText searchEditBox = (EditText) editContactView.findViewById(R.id.EditText_search);

		searchEditBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				final String searchWord = s.toString().trim();
				teamAdapter.filterTeams(searchWord);
				if (TextUtils.isEmpty(searchWord)) {
					resetButton.setVisibility(View.GONE);
					selectAllCheckBox.setVisibility(View.VISIBLE);
				}
				else {
					resetButton.setVisibility(View.VISIBLE);
					selectAllCheckBox.setVisibility(View.GONE);
				}
			}
		});

		searchEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_SEARCH
						&& actionId != EditorInfo.IME_ACTION_DONE
						&& actionId != EditorInfo.IME_ACTION_UNSPECIFIED
						&& event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
					return false;
				}
				UiUtils.hideKeyboard(activeInstance, searchEditBox);
				return true;
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				teamAdapter.filterTeams(null);
				resetButton.setVisibility(View.GONE);
				searchEditBox.setText(null);
			}
		});

		contactsView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboard(activeInstance, searchEditBox);
				return false;
			}
		});

		selectAllCheckBox.setOnCheckedChangeListener(null);
		// Select-all starts checked when the number of chips equals the number of available teams.
		if (teamsToSend != null && chipViews != null && teamsToSend.size() == chipViews.size()) {
			selectAllCheckBox.setChecked(true);
		}
		else {
			selectAllCheckBox.setChecked(false);
		}

		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (teamAdapter != null) {
					if (selectAllCheckBox.isChecked()) {
						teamAdapter.selectAll();
						teamAdapter.filterTeams(null);
						resetButton.setVisibility(View.GONE);
						searchEditBox.setText(null);
					}
					else {
						teamAdapter.clearSelection();
					}
				}
			}
		});

		final AlertDialog.Builder anAlertDialog = new AlertDialog.Builder(this);
		anAlertDialog.setIcon(R.drawable.ic_launcher);
		anAlertDialog.setView(editContactView);
		anAlertDialog.setCancelable(true);
		anAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				dialog.dismiss();
				// Selected teams replace the chips; with only one available team they are fixed.
				prepareChipViewsForTeams(teamAdapter.getSelectedTeams(), (teamsToSend != null && teamsToSend.size() == 1));
			}
		});
		anAlertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				dialog.dismiss();
			}
		});
		dialog = anAlertDialog.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				teamAdapter.clearSelection();
			}
		});
		dialog.show();
	}

	private void updateIncludeParentsVisibility() {
		boolean showIncludeParents = false;
		// When opened from a message detail with a named single recipient, include-parents depends
		// only on the current team; otherwise any team with parents shows it.
		boolean isParentMsg = isFromTeamMsgDetail && !TextUtils.isEmpty(singleChipName);
		if (isParentMsg) {
			ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
			if (teamsToSend != null && teamsToSend.size() > 0) {
				for (TeamToSendMsg msg : teamsToSend) {
					if (msg != null) {
						if (msg.hasParents && msg.teamId.equalsIgnoreCase(teamId)) {
							showIncludeParents = true;
							break;
						}
					}
				}
			}
			findViewById(R.id.CheckBox_include_parents).setVisibility(showIncludeParents ? View.VISIBLE : View.GONE);
			return;
		}

		ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
		if (teamsToSend != null && teamsToSend.size() > 0) {
			for (TeamToSendMsg msg : teamsToSend) {
				if (msg != null) {
					if (msg.hasParents) {
						showIncludeParents = true;
						break;
					}
				}
			}
		}
		findViewById(R.id.CheckBox_include_parents).setVisibility(showIncludeParents ? View.VISIBLE : View.GONE);
	}

	private void prepareChipViewsForMembers(final ArrayList<Person> graftedMembers, boolean isFixed) {
		// Rebuilds member chips from the given persons, keyed by person id. The create-group row
		// shows only in member mode, with removable chips and at least two of them.
		Logger.logLine(LOG_TAG, "prepareChipViewsForAddedMembers()");
		chipScrollView.removeAllViews();
		chipViews.clear();

		LinearLayout chipRow = new LinearLayout(this);
		chipRow.setOrientation(LinearLayout.HORIZONTAL);

		for (final Person member : graftedMembers) {
			final String memberId = member.id;
			final RelativeLayout chipView = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, chipScrollView, false);
			TextView textView = (TextView) chipView.findViewById(R.id.TextView_refreshment_member_name);
			textView.setText(member.getFullName());

			chipView.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
			chipViews.put(memberId, chipView);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);

			chipRow.addView(chipView, params);
			ImageView removeIcon = (ImageView) chipView.findViewById(R.id.imageView_refreshment_member_remove);
			if (isFixed) {
				removeIcon.setVisibility(View.GONE);
			}
			else {
				removeIcon.setTag(memberId);
				removeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = (String) v.getTag();
						chipRow.removeView(chipViews.get(id));
						chipViews.remove(id);
						if (chipViews.isEmpty()) {
							receiverIds = "";
							chipRow.setVisibility(View.GONE);
							addMemberText.setVisibility(View.VISIBLE);
							addMemberContainer.setClickable(true);
							findViewById(R.id.ImageView_add_member_plus).setVisibility(View.VISIBLE);
						}
						// Fewer than two members left cannot form a group, so the create-group row
						// hides.
						if (chipViews.size() <= 1) {
							findViewById(R.id.RelativeLayout_create_group).setVisibility(View.GONE);
						}
					}
				});
			}
		}

		if (chipViews.isEmpty()) {
			chipScrollView.setVisibility(View.GONE);
			addMemberText.setVisibility(View.VISIBLE);
			addMemberContainer.setClickable(true);
		}
		else {
			chipScrollView.addView(chipRow);
			chipScrollView.setVisibility(View.VISIBLE);
			addMemberText.setVisibility(View.GONE);
			addMemberContainer.setClickable(false);
		}

		findViewById(R.id.RelativeLayout_create_group).setVisibility(isMemberMsg && !isFixed && chipViews.size() > 1 ? View.VISIBLE : View.GONE);
	}

	private void prepareChipViewsForTeams(final ArrayList<TeamToSendMsg> graftedMembers, boolean isFixed) {
		Logger.logLine(LOG_TAG, "prepareChipViewsForAddedTeams()");
		chipScrollView.removeAllViews();
		chipViews.clear();
		LinearLayout chipRow = new LinearLayout(this);
		chipRow.setOrientation(LinearLayout.HORIZONTAL);

		// A single team becomes teamId and enables the SMS checkbox, with the info icon when it
		// has smsDetails; otherwise SMS is hidden and unchecked.
		if (graftedMembers.size() == 1) {
			teamId = graftedMembers.get(0).teamId;
			sendSmsCheckBox.setVisibility(View.VISIBLE);
			smsInfoIcon.setVisibility(graftedMembers.get(0).smsDetails != null ? View.VISIBLE : View.GONE);
		}
		else {
			sendSmsCheckBox.setVisibility(View.GONE);
			smsInfoIcon.setVisibility(View.GONE);
			sendSmsCheckBox.setChecked(false);
		}

		for (final TeamToSendMsg teamToSendMsg : graftedMembers) {
			final RelativeLayout chipView = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, chipScrollView, false);
			TextView textView = (TextView) chipView.findViewById(R.id.TextView_refreshment_member_name);
			textView.setText(teamToSendMsg.name);

			chipView.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
			chipViews.put(teamToSendMsg.teamId, chipView);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);

			chipRow.addView(chipView, params);

			ImageView removeIcon = (ImageView) chipView.findViewById(R.id.imageView_refreshment_member_remove);
			removeIcon.setTag(teamToSendMsg.teamId);
			if (isFixed) {
				removeIcon.setVisibility(View.GONE);
			}
			else {
				removeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = (String) v.getTag();
						chipRow.removeView(chipViews.get(id));
						chipViews.remove(id);
						// After a removal, SMS stays only if exactly one chip remains; that team
						// becomes teamId and its SMS state is shown again. Include-parents is then
						// shown when any remaining chip's team has parents, and always when no
						// chip is left.
						if (chipViews.size() != 1) {
							sendSmsCheckBox.setVisibility(View.GONE);
							smsInfoIcon.setVisibility(View.GONE);
							sendSmsCheckBox.setChecked(false);
						}
						boolean hasParent = false;
						if (chipViews.isEmpty()) {
							chipRow.setVisibility(View.GONE);
							addMemberText.setVisibility(View.VISIBLE);
							addMemberContainer.setClickable(true);
							findViewById(R.id.ImageView_add_member_plus).setVisibility(View.VISIBLE);
							findViewById(R.id.CheckBox_include_parents).setVisibility(View.VISIBLE);
						}
						else {
							ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
							if (teamsToSend != null && teamsToSend.size() > 0) {
								for (String chipId : chipViews.keySet()) {
									for (TeamToSendMsg msg : teamsToSend) {
										if (chipViews.size() == 1 && msg.teamId.equals(chipId)) {
											teamId = msg.teamId;
											sendSmsCheckBox.setVisibility(View.VISIBLE);
											smsInfoIcon.setVisibility(msg.smsDetails != null ? View.VISIBLE : View.GONE);
										}
										if (msg.teamId.equals(chipId)) {
											if (msg.hasParents) {
												hasParent = true;
												break;
											}
										}
									}
									if (hasParent) {
										break;
									}
								}
							}
							findViewById(R.id.CheckBox_include_parents).setVisibility(hasParent ? View.VISIBLE : View.GONE);
						}
					}
				});
			}
		}

		if (chipViews.isEmpty()) {
			chipScrollView.setVisibility(View.GONE);
			addMemberText.setVisibility(View.VISIBLE);
			addMemberContainer.setClickable(true);
			findViewById(R.id.CheckBox_include_parents).setVisibility(View.VISIBLE);
		}
		else {
			chipScrollView.addView(chipRow);
			chipScrollView.setVisibility(View.VISIBLE);
			addMemberText.setVisibility(View.GONE);
			addMemberContainer.setClickable(false);

			boolean hasParent = false;
			// Include-parents is visible when at least one chip's team has hasParents set.
			ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
			if (teamsToSend != null && teamsToSend.size() > 0) {
				for (String chipId : chipViews.keySet()) {
					for (TeamToSendMsg msg : teamsToSend) {
						if (msg.teamId.equals(chipId)) {
							if (msg.hasParents) {
								hasParent = true;
								break;
							}
						}
					}
					if (hasParent) {
						break;
					}
				}
			}
			findViewById(R.id.CheckBox_include_parents).setVisibility(hasParent ? View.VISIBLE : View.GONE);
		}
	}

	private void showRemainingSmsCount() {
		// Shows the remaining SMS and member counts for the team matching teamId; nothing happens
		// when that team has no smsDetails.
		Logger.logLine(LOG_TAG, "showRemainingSmsCount()");
		ArrayList<TeamToSendMsg> teamsToSend = ((MainApplication) getApplication()).getTeamsToSend();
		if (teamsToSend != null && teamsToSend.size() > 0) {
			for (TeamToSendMsg msg : teamsToSend) {
				if (msg != null && !TextUtils.isEmpty(msg.teamId) && msg.teamId.equalsIgnoreCase(teamId)) {
					if (msg.smsDetails != null) {
						String smsDetailAsString = String.format(getString(R.string.x_sms_remaining_member_count), msg.smsDetails.remaining, msg.smsDetails.memberCount);
						final AlertDialog.Builder builder = createAlertDialogBuilder().setTitle(R.string.sms_bundle_detail)
								.setMessage(smsDetailAsString)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								});
						showAlertDialog(builder);
					}
				}
			}
		}
	}

	private boolean hasRecipientSelected() {
		// isShown needs the box and all its ancestors visible. With no include box shown any
		// recipient set is accepted; otherwise at least one shown box must be checked.
		boolean isCompleted = false;
		if (!findViewById(R.id.CheckBox_include_members).isShown() && !findViewById(R.id.CheckBox_include_parents).isShown()
				&& !findViewById(R.id.CheckBox_include_followers).isShown()) {
			isCompleted = true;
		}
		else {
			if (findViewById(R.id.CheckBox_include_members).isShown()) {
				if (((CheckBox) findViewById(R.id.CheckBox_include_members)).isChecked()) {
					isCompleted = true;
					return isCompleted;
				}
			}
			if (findViewById(R.id.CheckBox_include_parents).isShown()) {
				if (((CheckBox) findViewById(R.id.CheckBox_include_parents)).isChecked()) {
					isCompleted = true;
					return isCompleted;
				}
			}
			if (findViewById(R.id.CheckBox_include_followers).isShown()) {
				if (((CheckBox) findViewById(R.id.CheckBox_include_followers)).isChecked()) {
					isCompleted = true;
					return isCompleted;
				}
			}
		}
		return isCompleted;
	}

	// actual methods of this screen
	public void sendMessage(String groupId) {
		// Builds the outgoing parts and hands them to SendMultipleMessageActivity. groupId is the
		// chat group just created by CreateGroupHelper, or null to use the mode's own recipients.
		Logger.logMessage(LOG_TAG, "sendMessage()");

		TeamMessageModel messageModel = new TeamMessageModel();

		boolean isTeamMessage = activeInstance.isTeamMsg || activeInstance.isFromTeamMsgDetail || activeInstance.isResendingTeamMsg;
		HashMap<String, String> requestParams = new HashMap<>();
		if (!TextUtils.isEmpty(mcId)) {
			requestParams.put("mcId", mcId);
			messageModel.mcId = mcId;
		}

		// Member mode: a new group id replaces the recipients; otherwise chip ids are used, else
		// the preset receiverIds, plus the through-team and the forwarded message id.
		if (activeInstance.isMemberMsg) {
			if (!TextUtils.isEmpty(groupId)) {
				requestParams.put(MESSAGE_ID, groupId);
				messageModel.messageId = groupId;
			}
			else {
				Set<String> ids = activeInstance.chipViews.keySet();
				if (ids != null && !ids.isEmpty()) {
					String usersId = TextUtils.join(",", ids.toArray(new String[ids.size()]));
					requestParams.put(USER_IDS, usersId);
					messageModel.receiverId = usersId;
				}
				else if (!TextUtils.isEmpty(activeInstance.receiverIds)) {
					requestParams.put(USER_IDS, activeInstance.receiverIds);
					messageModel.receiverId = activeInstance.receiverIds;
				}
				requestParams.put(TEAM_ID_THROUGH, teamId);
				requestParams.put(MESSAGE_ID, messageIdToForward);
				messageModel.throughTeamId = teamId;
				messageModel.messageId = messageIdToForward;
			}
		}
		else if (activeInstance.isFromTeamMsgDetail || activeInstance.isResendingTeamMsg) {
			requestParams.put(TEAM_ID, activeInstance.teamId);
			messageModel.teamId = teamId;
		}
		else if (activeInstance.isTeamMsg) {
			// Team mode: chip keys are team ids, joined with commas.
			Set<String> ids = activeInstance.chipViews.keySet();
			String teamIds = null;
			if (ids != null) {
				teamIds = TextUtils.join(",", ids.toArray(new String[ids.size()]));
			}
			requestParams.put(TEAM_ID, teamIds);
			messageModel.teamId = teamIds;
		}
		else if (activeInstance.isFromTeamList) {
			requestParams.put(TEAM_ID, activeInstance.teamIdsToSend);
			messageModel.teamId = teamIdsToSend;
		}
		else if (activeInstance.isFromMemberList) {
			// Member-list mode: member chips are the receivers, plus either the new group id or
			// the through-team.
			Set<String> ids = activeInstance.chipViews.keySet();
			if (ids != null && !ids.isEmpty()) {
				String usersId = TextUtils.join(",", ids.toArray(new String[ids.size()]));
				requestParams.put(USER_IDS, usersId);
				messageModel.receiverId = usersId;
			}
			if (!TextUtils.isEmpty(groupId)) {
				requestParams.put(MESSAGE_ID, groupId);
				messageModel.messageId = groupId;
			}
			else {
				requestParams.put(TEAM_ID_THROUGH, activeInstance.teamId);
				messageModel.throughTeamId = teamId;
			}
		}
		else if (activeInstance.sendToGroup) {
			// Group mode: chip keys are group ids; a newly created group id overwrites them.
			Set<String> ids = activeInstance.chipViews.keySet();
			if (ids != null && !ids.isEmpty()) {
				String messageIds = TextUtils.join(",", ids.toArray(new String[ids.size()]));
				requestParams.put(MESSAGE_ID, messageIds);
				messageModel.messageId = messageIds;
			}
			if (!TextUtils.isEmpty(groupId)) {
				requestParams.put(MESSAGE_ID, groupId);
				messageModel.messageId = groupId;
			}
			else {
				requestParams.put(TEAM_ID_THROUGH, activeInstance.teamId);
				messageModel.throughTeamId = teamId;
			}
		}

		EditText msgTitle = (EditText) activeInstance.findViewById(R.id.EditText_msg_title);
		// Each include, SMS and urgent flag is true only when its box is visible and checked, and
		// is sent as the string true or false.
		if (isTeamMessage) {
			// team msg, need to add some extra params
			CheckBox includeFollowers = (CheckBox) activeInstance.findViewById(R.id.CheckBox_include_followers);
			CheckBox includeMembers = (CheckBox) activeInstance.findViewById(R.id.CheckBox_include_members);
			CheckBox includeParents = (CheckBox) activeInstance.findViewById(R.id.CheckBox_include_parents);
			CheckBox sendSms = (CheckBox) activeInstance.findViewById(R.id.CheckBox_send_sms);
			CheckBox urgent = (CheckBox) activeInstance.findViewById(R.id.CheckBox_urgent);
			requestParams.put("includeFollowers", ((includeFollowers.getVisibility() == View.VISIBLE) && includeFollowers.isChecked()) + "");
			requestParams.put("includeMembers", ((includeMembers.getVisibility() == View.VISIBLE) && includeMembers.isChecked()) + "");
			requestParams.put("includeParents", ((includeParents.getVisibility() == View.VISIBLE) && includeParents.isChecked()) + "");
			requestParams.put("sendSms", ((sendSms.getVisibility() == View.VISIBLE) && sendSms.isChecked()) + "");
			requestParams.put("urgent", ((urgent.getVisibility() == View.VISIBLE) && urgent.isChecked()) + "");

			messageModel.includeFollowers = (includeFollowers.getVisibility() == View.VISIBLE) && includeFollowers.isChecked();
			messageModel.includeMembers = (includeMembers.getVisibility() == View.VISIBLE) && includeMembers.isChecked();
			messageModel.includeParents = (includeParents.getVisibility() == View.VISIBLE) && includeParents.isChecked();
			messageModel.sendSms = (sendSms.getVisibility() == View.VISIBLE) && sendSms.isChecked();
			messageModel.urgent = (urgent.getVisibility() == View.VISIBLE) && urgent.isChecked();

			// The subject is sent as heading only when visible and not blank after trimming.
			if (msgTitle.isShown() && !TextUtils.isEmpty(msgTitle.getText().toString().trim())) {
				requestParams.put("heading", msgTitle.getText().toString().trim());
				messageModel.heading = msgTitle.getText().toString().trim();
			}
		}
		if (activeInstance.isScheduled) {
			// The schedule is sent as epoch milliseconds from getScheduleTimeMillis.
			requestParams.put("scheduleAt", activeInstance.getScheduleTimeMillis() + "");
			messageModel.scheduleAt = getScheduleTimeMillis() + "";
		}

		final ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();
		AttachmentInfo attachmentInfo;
		// Each list holding only its add button means no attachments, so one text part is sent;
		// the request text is trimmed while the model keeps the untrimmed text.
		if (imageAttachments.size() == 1 && fileAttachments.size() == 1 && webLinkAttachments.size() == 1) {
			// send plain text
			requestParams.put("message", messageText.getText().toString().trim());
			messageModel.message = messageText.getText().toString();
			Logger.logMessage(LOG_TAG, "Only Plain text: mMessageText.getText() = " + messageText.getText().toString().trim());
			attachmentInfo = new AttachmentInfo();
			attachmentInfo.requestMaps = requestParams;
			attachmentInfo.teamMessageModel = messageModel;
			attachmentInfo.requestUrl = MESSAGE_POST_URL;
			if (!TextUtils.isEmpty(originatingTeamMessage)) {
				attachmentInfo.originatingTeamMessage = originatingTeamMessage;
			}
			attachmentInfos.add(attachmentInfo);
		}
		else {
			boolean isGroupNeeded;
			// A random id plus the current time groups the parts of one team message.
			String msgGroup = UUID.randomUUID().toString() + System.currentTimeMillis();
			ArrayList<WebLinkInfo> webLinkInfos = new ArrayList<>();
			for (AttachmentInfo webLinkAttachment : webLinkAttachments) {
				if (webLinkAttachment.webLink != null) {
					webLinkInfos.add(webLinkAttachment.webLink);
				}
			}

			if (isTeamMessage) {
				// A separate text part is needed when there is text or, for team messages, a
				// subject.
				isGroupNeeded = !TextUtils.isEmpty(msgTitle.getText().toString().trim()) || !TextUtils.isEmpty(messageText.getText().toString());
			}
			else {
				isGroupNeeded = !TextUtils.isEmpty(messageText.getText().toString());
			}

			// total counts the text part (team messages only) plus each image and file; web links
			// do not count. Example: a team message with text, 2 images and 1 file gives 4, and
			// its parts get sequence 1 to 4.
			int totalCount = (isGroupNeeded && isTeamMessage) ? 1 : 0;
			for (AttachmentInfo imageAttachment : imageAttachments) {
				if (imageAttachment != null && !imageAttachment.isAddButton) {
					totalCount++;
				}
			}
			for (AttachmentInfo fileAttachment : fileAttachments) {
				if (fileAttachment != null && !fileAttachment.isAddButton) {
					totalCount++;
				}
			}

			int sequence = 1;
			if (isGroupNeeded) {

				HashMap<String, String> requestParamsForPlainMsg = new HashMap<>();
				// Each part starts from its own copy of the shared parameters, so per-part keys do
				// not leak between parts.
				requestParamsForPlainMsg.putAll(requestParams);

				requestParamsForPlainMsg.put("message", messageText.getText().toString().trim());
				messageModel.message = messageText.getText().toString().trim();
				Logger.logMessage(LOG_TAG, "Plain Msg: mMessageText.getText() = " + messageText.getText().toString().trim());
				if (isTeamMessage) {
					requestParamsForPlainMsg.put("groupId", msgGroup);
					requestParamsForPlainMsg.put("sequence", sequence + "");
					requestParamsForPlainMsg.put("total", totalCount + "");

					messageModel.groupId = msgGroup;
					messageModel.sequence = sequence;
					messageModel.total = totalCount;
				}
				// Web links travel only on the text part's model; image and file parts set
				// weblinks to null.
				if (webLinkInfos.size() > 0) {
					messageModel.weblinks = webLinkInfos;
				}

				attachmentInfo = new AttachmentInfo();
				attachmentInfo.requestUrl = MESSAGE_POST_URL;
				attachmentInfo.requestMaps = requestParamsForPlainMsg;
				// Each part stores a new TeamMessageModel built from messageModel, which the
				// following parts keep changing.
				attachmentInfo.teamMessageModel = new TeamMessageModel(messageModel);
				if (!TextUtils.isEmpty(originatingTeamMessage)) {
					attachmentInfo.originatingTeamMessage = originatingTeamMessage;
				}
				attachmentInfos.add(attachmentInfo);
				sequence++;
			}

			for (final AttachmentInfo imageAttachment : imageAttachments) {
				if (imageAttachment != null && !imageAttachment.isAddButton) {
					HashMap<String, String> requestParamsForPhotos = new HashMap<>();
					requestParamsForPhotos.putAll(requestParams);
					messageModel.message = null;
					// For member messages the caption is also the message text of that part.
					if (isMemberMsg) {
						requestParamsForPhotos.put("message", imageAttachment.caption);
						messageModel.message = imageAttachment.caption;
					}
					requestParamsForPhotos.put("caption", imageAttachment.caption);
					messageModel.caption = imageAttachment.caption;
					Logger.logMessage(LOG_TAG, "ForPhotos: attachmentInfo.caption = " + imageAttachment.caption);
					if (isTeamMessage) {
						requestParamsForPhotos.put("groupId", msgGroup);
						requestParamsForPhotos.put("sequence", sequence + "");
						requestParamsForPhotos.put("total", totalCount + "");

						messageModel.groupId = msgGroup;
						messageModel.sequence = sequence;
						messageModel.total = totalCount;
					}

					// The attachment entry itself becomes the part, carrying its file, the upload
					// key attachment1, the request map and the URL.
					imageAttachment.requestMaps = requestParamsForPhotos;
					imageAttachment.fileKeyName = "attachment1";
					messageModel.weblinks = null;
					imageAttachment.teamMessageModel = new TeamMessageModel(messageModel);
					imageAttachment.requestUrl = MESSAGE_POST_URL;
					attachmentInfos.add(imageAttachment);
					sequence++;
				}
			}

			for (final AttachmentInfo fileAttachment : fileAttachments) {
				if (fileAttachment != null && !fileAttachment.isAddButton) {
					HashMap<String, String> requestParamsForFiles = new HashMap<>();
					requestParamsForFiles.putAll(requestParams);
					messageModel.message = null;
					if (isMemberMsg) {
						requestParamsForFiles.put("message", fileAttachment.caption);
						messageModel.message = fileAttachment.caption;
					}
					requestParamsForFiles.put("caption", fileAttachment.caption);
					messageModel.caption = fileAttachment.caption;
					Logger.logMessage(LOG_TAG, "ForFiles: attachmentInfo.caption = " + fileAttachment.caption);
					if (isTeamMessage) {
						requestParamsForFiles.put("groupId", msgGroup);
						requestParamsForFiles.put("sequence", sequence + "");
						requestParamsForFiles.put("total", totalCount + "");

						messageModel.groupId = msgGroup;
						messageModel.sequence = sequence;
						messageModel.total = totalCount;
					}

					fileAttachment.requestMaps = requestParamsForFiles;
					messageModel.weblinks = null;
					fileAttachment.teamMessageModel = new TeamMessageModel(messageModel);
					fileAttachment.fileKeyName = "attachment1";
					fileAttachment.requestUrl = MESSAGE_POST_URL;
					attachmentInfos.add(fileAttachment);
					sequence++;
				}
			}
		}

		((MainApplication) getApplication()).attachments = attachmentInfos;

		// The parts reach the sender through the application's attachments field, set just before
		// this intent.
		Intent intentSendMessage = new Intent(this, SendMultipleMessageActivity.class);
		intentSendMessage.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_MEMBER_OR_TEAM_MSG", true);
		// Same condition as addToPermanentStorage, telling the sender to store member messages.
		intentSendMessage.putExtra("SendMultipleMessageActivity#BOOLEAN_EXTRA_IS_ADD_MSG_IN_MEMBER_DB", this.isMemberMsg || this.isFromMemberList || this.sendToGroup);

		// Team modes get a success text that mentions the schedule, and member, member-list and
		// group modes a plain one; other modes pass neither extra.
		if (activeInstance.isTeamMsg || activeInstance.isResendingTeamMsg || activeInstance.isFromTeamMsgDetail) {
			intentSendMessage.putExtra("SendMultipleMessageActivity#SUCCESS_MESSAGE", getSentSuccessMessage());
			intentSendMessage.putExtra("SendMultipleMessageActivity#ERROR_MESSAGE", activeInstance.getResources().getString(R.string.team_message_sending_is_partially_done));
		}
		else if (activeInstance.sendToGroup || activeInstance.isMemberMsg || activeInstance.isFromMemberList) {
			intentSendMessage.putExtra("SendMultipleMessageActivity#SUCCESS_MESSAGE", activeInstance.getResources().getString(R.string.message_sent_successfully));
			intentSendMessage.putExtra("SendMultipleMessageActivity#ERROR_MESSAGE", activeInstance.getResources().getString(R.string.message_sending_is_partially_done));
		}

		// The result comes back to onActivityResult, which finishes this screen.
		startActivityForResult(intentSendMessage, REQUEST_SEND_MESSAGES);
		UiUtils.hideKeyboard(activeInstance, messageText);
	}

	private void pickFile() {
		// After storage permission is granted, opens the file picker limited to the listed
		// document extensions, starting at the external storage root when it is mounted and
		// permitted; a denial does nothing.
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
			@Override
			public void onGranted() {
				final Intent captureFileIntent = new Intent(activeInstance, FilePickerActivity.class);

				ArrayList<String> fileAcceptedExtensions = new ArrayList<String>();
				fileAcceptedExtensions.add("pdf");
				fileAcceptedExtensions.add("doc");
				fileAcceptedExtensions.add("docx");
				fileAcceptedExtensions.add("txt");
				fileAcceptedExtensions.add("csv");
				fileAcceptedExtensions.add("zip");
				fileAcceptedExtensions.add("xls");
				fileAcceptedExtensions.add("xlsx");

				captureFileIntent.putExtra("FilePickerActivity#ACCEPTED_FILE_EXTENSIONS", fileAcceptedExtensions);
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && FileSystemHelper.hasStoragePermission()) {
					File root = new File(Environment.getExternalStorageDirectory(), "");

					captureFileIntent.putExtra("FilePickerActivity#FILE_PATH", root.getPath());
				}

				startActivityForResult(captureFileIntent, REQUEST_PICK_FILE);
			}

			@Override
			public void onDenied() {

			}
		});
	}

	private File createImageFile() {
		// Create an image file name
		String timeStamp = "" + System.currentTimeMillis();
		// Temp file named by the current time; on failure the no-SD dialog is shown and null is
		// returned.
		File image = FileSystemHelper.getTempFile(this, timeStamp, "jpg");
		if (image != null) {
			return image;
		}

		Bundle bundle = new Bundle(2);
		bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
		bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
		showCustomDialog(DIALOG_ID_NO_SD_CARD, bundle);

		return null;
	}

	private void pickGalleryImage() {
		// The attachments licence is checked per team first. With storage permission the gallery
		// then allows up to ten images minus those attached. Example: 3 images plus the add button
		// give 10 - 3 = 7.
		if (!LicenceManager.checkFeatureAvailable(activeInstance, "attachments", teamId)) {
			return;
		}

		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
			@Override
			public void onGranted() {
				com.zhihu.matisse.SelectionCreator matisse = com.zhihu.matisse.Matisse.from(activeInstance)
						.choose(MimeType.ofImage());
				matisse.theme(R.style.Matisse_Dracula);
				matisse.countable(true);
				matisse.maxSelectable(10 - (imageAttachments.size() - 1));
				matisse.imageEngine(new MatisseImageLoader());
				matisse.forResult(REQUEST_PICK_GALLERY_IMAGES);
			}

			@Override
			public void onDenied() {

			}
		});
	}

	private void launchCameraCapture() {
		// Needs the attachments feature, then camera and then storage permission; the photo is
		// written to a file created beforehand and read in onResume.
		if (!LicenceManager.checkFeatureAvailable(activeInstance, "attachments", teamId)) {
			return;
		}

		checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
			@Override
			public void onGranted() {
				checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {

						final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						cameraFile = FileSystemHelper.getImageFile(activeInstance, getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis(), "jpg");

						if (cameraFile != null) {
							// From Android N a file URI passed to another app is rejected, so a
							// FileProvider content URI is passed instead.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", cameraFile));
							}
							else {
								final Uri take_photo_image_uri = Uri.fromFile(cameraFile);
								takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, take_photo_image_uri);
							}
							startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
						}
					}

					@Override
					public void onDenied() {

					}
				});
			}

			@Override
			public void onDenied() {

			}
		});
	}

	private long getScheduleTimeMillis() {
		// Starts from now and overwrites hour, minute, day, month and year; seconds and
		// milliseconds keep the current values.
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.set(Calendar.HOUR_OF_DAY, scheduleHour);
		scheduleTime.set(Calendar.MINUTE, scheduleMinute);
		scheduleTime.set(Calendar.DATE, scheduleDay);
		scheduleTime.set(Calendar.MONTH, scheduleMonth);
		scheduleTime.set(Calendar.YEAR, scheduleYear);
		return scheduleTime.getTimeInMillis();
	}

	private boolean isDateSet() {
		return scheduleYear != 0 || scheduleMonth != 0 || scheduleDay != 0;
	}

	private boolean isTimeSet() {
		return scheduleHour != 0 || scheduleMinute != 0;
	}

	private boolean isScheduleInFuture() {
		// True only when the schedule is later than this instant.
		Calendar scheduledDate = Calendar.getInstance();
		scheduledDate.setTimeInMillis(getScheduleTimeMillis());
		return Calendar.getInstance().before(scheduledDate);
	}

	/**
	 * Hour, minute, second and millisecond are cleared on both calendars before the scheduled
	 * date is compared with today.
	 */
	private boolean isScheduledToday() {
		Calendar todayDate = Calendar.getInstance();
		todayDate.set(Calendar.HOUR_OF_DAY, 0);
		todayDate.set(Calendar.MINUTE, 0);
		todayDate.set(Calendar.SECOND, 0);
		todayDate.set(Calendar.MILLISECOND, 0);
		Calendar scheduledDate = Calendar.getInstance();
		scheduledDate.set(Calendar.HOUR_OF_DAY, 0);
		scheduledDate.set(Calendar.MINUTE, 0);
		scheduledDate.set(Calendar.SECOND, 0);
		scheduledDate.set(Calendar.MILLISECOND, 0);
		scheduledDate.set(Calendar.DATE, scheduleDay);
		scheduledDate.set(Calendar.MONTH, scheduleMonth);
		scheduledDate.set(Calendar.YEAR, scheduleYear);
		// equals also compares calendar settings, which match here since both calendars come from
		// getInstance.
		return todayDate.equals(scheduledDate);
	}

	private String getSentSuccessMessage() {
		// The time uses the US locale, so 18:05 gives 6:05 PM, and the date uses the device
		// locale. A schedule for today shows only the time; other days show date and time.
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

		long scheduleTime = getScheduleTimeMillis();
		if (activeInstance.isScheduled) {
			if (isScheduledToday()) {
				return getResources().getString(R.string.team_msg_schedule_sent_success)
						+ " " + getResources().getString(R.string.today_at)
						+ " " + timeFormat.format(scheduleTime);
			}
			else {
				return getResources().getString(R.string.team_msg_schedule_sent_success)
						+ " " + getResources().getString(R.string.on)
						+ " " + dateFormat.format(scheduleTime)
						+ " at " + timeFormat.format(scheduleTime);
			}
		}
		else {
			return getResources().getString(R.string.team_msg_sent_success);
		}
	}

	private void showCustomDialog(int dialogId, Bundle bundle) {
		// A dialog is built only when both title and message are present; the previous tracked
		// dialog is dismissed first so only one shows.
		if (bundle != null && bundle.containsKey(DIALOG_TITLE) && bundle.containsKey(DIALOG_MESSAGE)) {
			AlertDialog.Builder builder;
			dismissDialog();
			builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			builder.setCancelable(true);
			builder.setTitle(bundle.getString(DIALOG_TITLE));
			builder.setMessage(bundle.getString(DIALOG_MESSAGE));

			// An id not listed here gets a dialog with no buttons, closed by back or by touching
			// outside.
			switch (dialogId) {
				case DIALOG_ID_VALIDATION:
				case DIALOG_ID_NO_SD_CARD:
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendMessageActivity.this.dialog.dismiss();
						}
					});
					break;

				case DIALOG_ID_CLOSE_SCREEN:
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendMessageActivity.this.dialog.dismiss();
							setResult(RESULT_OK);
							activeInstance.finish();
						}
					});
					break;

				case DIALOG_ID_CANCEL_MESSAGE:
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendMessageActivity.this.dialog.dismiss();
							setResult(RESULT_OK);
							SendMessageActivity.this.finish();
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendMessageActivity.this.dialog.dismiss();
						}
					});
					break;
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		else {
			Logger.logMessage(LOG_TAG, "showCustomDialog(): bundle is null");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logLine(LOG_TAG, "onCreateOptionsMenu()");
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_for_send_message, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logLine(LOG_TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
			// Home hides the keyboard and finishes unless showAdmobInterstitialAdsIfLoaded returns
			// true.
			case android.R.id.home:
				UiUtils.hideKeyboard(this, messageText);
				if (!showAdmobInterstitialAdsIfLoaded()) {
					finish();
				}
				break;

			case R.id.menu_send_message:
				Logger.logLine(LOG_TAG, "Inside send message");
				// Validation order: content, member recipients, group name and switch, team chips,
				// then schedule and include boxes. Each failure shows one dialog and stops.
				if (isTeamMsg || isFromTeamMsgDetail || isResendingTeamMsg) {
					EditText msgTitle = (EditText) findViewById(R.id.EditText_msg_title);
					if (TextUtils.isEmpty(msgTitle.getText().toString()) && TextUtils.isEmpty(messageText.getText().toString())) {
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.message_missing_title));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.message_or_title_missing_text));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);
						return super.onOptionsItemSelected(item);
					}
				}
				else if (imageAttachments.size() == 1 && fileAttachments.size() == 1 && webLinkAttachments.size() == 1) {
					// Outside team modes with nothing attached, text is required; with attachments
					// it may be empty.
					if (TextUtils.isEmpty(messageText.getText().toString())) {
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.message_missing_title));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.message_missing_text));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);
						return super.onOptionsItemSelected(item);
					}
				}
				// A member message needs chips, preset receiver ids or a forwarded message id.
				if (isMemberMsg && activeInstance.chipViews.isEmpty() && TextUtils.isEmpty(receiverIds) && TextUtils.isEmpty(messageIdToForward)) {

					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.msg_person_missing));
					showCustomDialog(DIALOG_ID_VALIDATION, bundle);

					return super.onOptionsItemSelected(item);
				}

				else if ((findViewById(R.id.RelativeLayout_create_group).getVisibility() == View.VISIBLE)
						&& ((CheckBox) findViewById(R.id.CheckBox_create_group)).isChecked()
						&& ((EditText) findViewById(R.id.EditText_create_group)).getText() != null
						&& ((EditText) findViewById(R.id.EditText_create_group)).getText().toString().trim().isEmpty()) {


					// Group creation is switched on but no name was given.
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.please_enter_grp_name));
					showCustomDialog(DIALOG_ID_VALIDATION, bundle);

					return super.onOptionsItemSelected(item);
				}
				else if ((findViewById(R.id.RelativeLayout_create_group).getVisibility() == View.VISIBLE)
						&& ((EditText) findViewById(R.id.EditText_create_group)).getText() != null
						&& !(((EditText) findViewById(R.id.EditText_create_group)).getText().toString().trim().isEmpty())
						&& !(((CheckBox) findViewById(R.id.CheckBox_create_group)).isChecked())) {


					// A group name was typed but group creation is switched off.
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.please_turn_on_grp_message));
					showCustomDialog(DIALOG_ID_VALIDATION, bundle);

					return super.onOptionsItemSelected(item);
				}
				else if (isTeamMsg && activeInstance.chipViews.isEmpty()) {


					// Team mode with no team chips.
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.msg_team_missing));
					showCustomDialog(DIALOG_ID_VALIDATION, bundle);

					return super.onOptionsItemSelected(item);
				}
				// Scheduled sends check the time, then the date, then that the moment is in the
				// future, then the recipients; they always send directly, without group creation.
				if (isScheduled) {
					if (!isTimeSet()) {

						Logger.logLine(LOG_TAG, "Inside send message: time not selected");

						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.enter_time));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);
					}
					else if (!isDateSet()) {

						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.enter_date));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);

					}
					else if (!isScheduleInFuture()) {


						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.invalidate_time));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);

					}
					else if (!hasRecipientSelected()) {


						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.select_any_recipient));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);
					}
					else {

						sendMessage(null);
						UiUtils.hideKeyboard(activeInstance, messageText);
					}
				}
				else {

					// Group and member-list launches need at least one chip.
					if ((sendToGroup || isFromMemberList) && activeInstance.chipViews.isEmpty()) {

						ToastUtils.showToast(R.string.please_select_member_or_group, activeInstance, true);
					}

					else if (!hasRecipientSelected()) {


						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.select_any_recipient));
						showCustomDialog(DIALOG_ID_VALIDATION, bundle);
					}
					else {


						// With group creation on, the group is created first and its callback
						// calls sendMessage; otherwise the message is sent right away.
						if (((findViewById(R.id.RelativeLayout_create_group).getVisibility() == View.VISIBLE)
								&& ((CheckBox) findViewById(R.id.CheckBox_create_group)).isChecked())) {

							getCreateGroupHelper().createNewGroup();
						}
						else {

							sendMessage(null);
						}
						UiUtils.hideKeyboard(activeInstance, messageText);
					}
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows are PersonRecords: one with a person is a member row, one without is a section header
	 * whose values hold its members' ids. selectedIds is the selection state, and selectedPersons
	 * is rebuilt from it on demand.
	 */
	private class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private static final int ITEM_VIEW_TYPE_MEMBER = 0;
		private static final int ITEM_VIEW_TYPE_DIVIDER = 1;

		private ArrayList<PersonRecord> members;
		private ArrayList<Person> selectedPersons = new ArrayList<>();
		private ArrayList<String> selectedIds = new ArrayList<>();
		private ArrayList<PersonRecord> filteredMembers;

		MemberListAdapter(Activity activity, final ArrayList<PersonRecord> members) {
			// filteredMembers is a separate list, so filtering never changes members. Chip ids
			// found among the members are preselected once each, compared without regard to case.
			filteredMembers = (members != null) ? new ArrayList<>(members) : new ArrayList<PersonRecord>();
			this.members = members;
			selectedPersons.clear();
			selectedIds.clear();

			if (activeInstance.chipViews.keySet() != null && members != null && !members.isEmpty()) {
				for (String personId : activeInstance.chipViews.keySet()) {
					for (PersonRecord record : members) {
						if (record.person != null && !TextUtils.isEmpty(record.person.id)) {
							if (record.person.id.equals(personId)) {
								boolean found = false;
								for (String id : selectedIds) {
									if (id.equalsIgnoreCase(record.person.id)) {
										found = true;
										break;
									}
								}

								if (!found) {
									selectedIds.add(record.person.id);
								}
							}
						}
					}
				}
			}
		}

		void selectAll() {
			// Selects every member record and shows the full list again.
			selectedPersons.clear();
			selectedIds.clear();
			if (members != null) {
				for (PersonRecord record : members) {
					if (record != null && record.person != null) {
						selectedPersons.add(record.person);
						selectedIds.add(record.person.id);
					}
				}
			}
			filterMembers(null);
			notifyDataSetChanged();
		}

		void clearSelection() {
			selectedPersons.clear();
			selectedIds.clear();
			notifyDataSetChanged();
		}

		boolean isAllSelected() {
			// True only when every record with a non-empty values list has all of those ids
			// selected. Example: ids [a, b] with selectedIds [a, b, c] match 2 of 2. Any record
			// short of its count returns false, and with no such record the result is false.
			Logger.logLine(LOG_TAG, "isAllMemberSelected()");
			if (filteredMembers != null && !filteredMembers.isEmpty() && selectedIds != null && !selectedIds.isEmpty()) {
				boolean isAllSelected = false;
				for (PersonRecord memberRecord : filteredMembers) {
					if (memberRecord.values != null && memberRecord.values.size() > 0) {
						if (memberRecord.values.size() > selectedIds.size()) {
							return false;
						}
						int sizeFilteredMember = memberRecord.values.size();
						int sizeSelIds = selectedIds.size();
						int matchCount = 0;
						for (int i = 0; i < sizeFilteredMember; i++) {
							for (int j = 0; j < sizeSelIds; j++) {
								if (memberRecord.values.get(i).equalsIgnoreCase(selectedIds.get(j))) {
									matchCount++;
								}
							}
						}
						if (matchCount >= sizeFilteredMember) {
							isAllSelected = true;
						}
						else {
							return false;
						}
					}
				}
				return isAllSelected;
			}
			return false;
		}

		void updateMembers(final ArrayList<PersonRecord> members) {
			// Same seeding as the constructor, for a reused adapter, followed by a full rebind.
			filteredMembers = (members != null) ? new ArrayList<>(members) : new ArrayList<PersonRecord>();
			this.members = members;
			selectedPersons.clear();
			selectedIds.clear();

			if (activeInstance.chipViews.keySet() != null && members != null && !members.isEmpty()) {
				for (String personId : activeInstance.chipViews.keySet()) {
					for (PersonRecord record : members) {
						if (record.person != null && !TextUtils.isEmpty(record.person.id)) {
							if (record.person.id.equals(personId)) {
								boolean found = false;
								for (String id : selectedIds) {
									if (id.equalsIgnoreCase(record.person.id)) {
										found = true;
										break;
									}
								}

								if (!found) {
									selectedIds.add(record.person.id);
								}
							}
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		public void filterMembers(String keyword) {
			// An empty keyword shows every record, headers included. Otherwise only member rows
			// can match: a row stays when a suffix from UiUtils.buildSuffixes over its space-split
			// name starts with the keyword, ignoring case.
			ArrayList<PersonRecord> filtered = new ArrayList<>();
			if (members == null) {
				filteredMembers = filtered;
				notifyDataSetChanged();
				return;
			}
			if (TextUtils.isEmpty(keyword)) {
				for (PersonRecord msg : members) {
					filtered.add(msg);
				}
			}
			else {
				for (PersonRecord msg : members) {
					if (msg != null && msg.person != null) {
						final String fullName = msg.person.getFullName();
						if (!TextUtils.isEmpty(fullName)) {
							ArrayList<String> memberNameLetters = new ArrayList<>(Arrays.asList(fullName.split(" ")));
							ArrayList<String> nameSuffixes = UiUtils.buildSuffixes(memberNameLetters);

							for (String nameSuffix : nameSuffixes) {
								if (nameSuffix.toUpperCase(Locale.getDefault()).startsWith(keyword.toUpperCase(Locale.getDefault()))) {
									filtered.add(msg);
									break;
								}
							}
						}
					}
				}
			}

			filteredMembers = filtered;
			notifyDataSetChanged();
		}

		ArrayList<Person> getSelectedPersons() {
			// Rebuilds the list in selectedIds order from members, adding each person once.
			if (selectedPersons != null) {
				selectedPersons.clear();
			}
			if (selectedIds != null && !selectedIds.isEmpty()) {
				for (String id : selectedIds) {
					for (PersonRecord record : members) {
						if (record.person != null && !TextUtils.isEmpty(record.person.id)) {
							if (record.person.id.equals(id)) {
								boolean found = false;
								for (Person person : selectedPersons) {
									if (person.id.equalsIgnoreCase(record.person.id)) {
										found = true;
										break;
									}
								}
								if (!found) {
									selectedPersons.add(record.person);
									Logger.logMessage(LOG_TAG, "getSelectedPersonList(): selectedId = " + id);
								}
							}
						}
					}
				}
			}
			return selectedPersons;
		}

		@Override
		public int getItemViewType(int position) {
			final PersonRecord personRecord = filteredMembers.get(position);
			if (personRecord.person != null) {
				return ITEM_VIEW_TYPE_MEMBER;
			}

			return ITEM_VIEW_TYPE_DIVIDER;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			if (viewType == ITEM_VIEW_TYPE_DIVIDER) {
				View view = inflater.inflate(R.layout.list_title, parent, false);
				return new TitleViewHolder(view);
			}
			else if (viewType == ITEM_VIEW_TYPE_MEMBER) {
				View view = inflater.inflate(R.layout.row_for_send_message_dialog, parent, false);
				return new MemberViewHolder(view);
			}
			else {
				// Only the two known view types are created; any other value throws.
				throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holderBase, int position) {
			// Header rows: the checkbox shows only when the section has ids and is checked when
			// all of them are selected; its tag mirrors that state for the click handler.
			final PersonRecord personRecord = filteredMembers.get(position);
			if (holderBase instanceof TitleViewHolder) {
				final TitleViewHolder holder = (TitleViewHolder) holderBase;
				holder.titleView.setText(personRecord.name);

				if (personRecord.values != null && personRecord.values.size() > 0) {
					holder.checkBox.setVisibility(View.VISIBLE);
				}
				else {
					holder.checkBox.setVisibility(View.GONE);
				}
				boolean isAllSelected = false;
				if (selectedIds != null) {
					if (personRecord.values != null && personRecord.values.size() > 0 && selectedIds.size() > 0 && personRecord.values.size() <= selectedIds.size()) {
						int sizeFilteredMember = personRecord.values.size();
						int sizeSelIds = selectedIds.size();
						int matchCount = 0;
						for (int i = 0; i < sizeFilteredMember; i++) {
							for (int j = 0; j < sizeSelIds; j++) {
								if (personRecord.values.get(i).equalsIgnoreCase(selectedIds.get(j))) {
									matchCount++;
								}
							}
						}
						isAllSelected = matchCount >= sizeFilteredMember;
					}
				}

				if (isAllSelected) {
					holder.checkBox.setChecked(true);
					holder.checkBox.setTag(true);
				}
				else {
					holder.checkBox.setChecked(false);
					holder.checkBox.setTag(false);
				}

				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item");
						if (v == null || v.getTag() == null) {
							return;
						}

						Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: proceed");

						// The tag flips. An empty selection simply gets all section ids; otherwise
						// checking adds the missing ids and unchecking removes the section's ids.
						// Select-all is then synced and all rows rebound.
						boolean forCheck = true;
						if ((Boolean) v.getTag()) {
							holder.checkBox.setTag(false);
							forCheck = false;
							Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: UnCheck all");
						}
						else {
							holder.checkBox.setTag(true);
							Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: Check All");
						}

						if (selectedIds != null) {
							if (personRecord.values != null && personRecord.values.size() > 0) {
								Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: proceed 1");
								int sizeSelIds = selectedIds.size();
								int sizeSectionIds = personRecord.values.size();
								Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: sizeSelIds = " + sizeSelIds + ", sizeSectionIds = " + sizeSectionIds);
								if (sizeSelIds == 0) {
									for (int j = 0; j < sizeSectionIds; j++) {
										boolean isFoundSelIDs = false;
										for (String id : (selectedIds)) {
											if (id.equalsIgnoreCase(personRecord.values.get(j))) {
												isFoundSelIDs = true;
												break;
											}
										}
										if (!isFoundSelIDs) {
											selectedIds.add(personRecord.values.get(j));
										}
									}
								}
								else {
									for (int i = 0; i < sizeSectionIds; i++) {
										for (int j = 0; j < sizeSelIds; j++) {
											if (forCheck) {
												boolean isFoundSelIDs = false;
												for (String id : (selectedIds)) {
													if (id.equalsIgnoreCase(personRecord.values.get(i))) {
														isFoundSelIDs = true;
														break;
													}
												}
												if (!isFoundSelIDs) {
													selectedIds.add(personRecord.values.get(i));
												}
											}
											else {
												selectedIds.remove(personRecord.values.get(i));
											}
										}
									}
								}
							}
							else {
								Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: Else case");
							}
						}
						else {
							Logger.logMessage(LOG_TAG, "onClick(): mCheckBox_select_item: Else case");
						}

						if (isAllSelected()) {
							selectAllCheckBox.setChecked(true);
						}
						else {
							selectAllCheckBox.setChecked(false);
						}
						notifyDataSetChanged();
					}
				});

			}
			else if (holderBase instanceof MemberViewHolder) {
				final Person person = personRecord.person;
				if (person != null) {
					final MemberViewHolder holder = (MemberViewHolder) holderBase;

					String thumbnailPath = person.thumbnail;
					boolean isAdmin = person.admin;
					final String personId = person.id;

					// Parents show their children's names and players their parents' names, as a
					// bracketed comma list. Example: two children give (A, B) with the plural
					// label, one child gives (A) with the singular label.
					if (person.isParent()) {
						holder.childNameView.setVisibility(View.GONE);
						MainApplication mainApplication = (MainApplication) activeInstance.getApplication();
						if (mainApplication != null) {
							PersonWrapper personWrapper = mainApplication.getPersonWrapper();
							if (personWrapper != null) {
								ArrayList<Person> players = personWrapper.getChilds(person.memberId);
								if (players != null && !players.isEmpty()) {
									int playerSize = players.size();
									StringBuilder sb = new StringBuilder(playerSize);
									if (playerSize > 0) {
										sb.append("(");
									}
									for (int i = 0; i < playerSize; i++) {
										sb.append(players.get(i).getFullName());
										if (i == playerSize - 1) {
											sb.append(")");
										}
										else {
											sb.append(", ");
										}
									}

									if (!TextUtils.isEmpty(sb.toString())) {
										if (playerSize > 1) {
											holder.childNameView.setText(String.format(getResources().getString(R.string.childs_name_label), sb.toString()));
										}
										else {
											holder.childNameView.setText(String.format(getResources().getString(R.string.child_name_label), sb.toString()));
										}
										holder.childNameView.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
					else if (person.isPlayer()) {

						holder.childNameView.setVisibility(View.GONE);
						MainApplication mainApplication = (MainApplication) activeInstance.getApplication();
						PersonWrapper personWrapper = mainApplication.getPersonWrapper();
						if (personWrapper != null) {
							ArrayList<Person> players = personWrapper.getParents(person.memberId);
							if (players != null && !players.isEmpty()) {
								int playerSize = players.size();
								StringBuilder sb = new StringBuilder(playerSize);
								if (playerSize > 0) {
									sb.append("(");
								}
								for (int i = 0; i < playerSize; i++) {
									sb.append(players.get(i).getFullName());
									if (i == playerSize - 1) {
										sb.append(")");
									}
									else {
										sb.append(", ");
									}
								}

								if (!TextUtils.isEmpty(sb.toString())) {
									holder.childNameView.setVisibility(View.VISIBLE);
									if (playerSize > 1) {
										holder.childNameView.setText(String.format(getResources().getString(R.string.parents_name_label), sb.toString()));
									}
									else {
										holder.childNameView.setText(String.format(getResources().getString(R.string.parent_name_label), sb.toString()));
									}

									int primaryColor = activeInstance.getResources().getColor(R.color.secondary_text);
									holder.childNameView.setTextColor(primaryColor);
									holder.childNameView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					else {
						holder.childNameView.setVisibility(View.GONE);
					}

					holder.nameView.setText(person.getFullName());

					// The row checkbox mirrors selectedIds. A row click toggles the id, resyncs
					// select-all and rebinds every row so header boxes update too.
					if (selectedIds != null && selectedIds.contains(personId)) {
						holder.checkBox.setChecked(true);
					}
					else {
						holder.checkBox.setChecked(false);
					}
					holder.rootView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!holder.checkBox.isChecked()) {
								boolean isFoundId = false;
								for (String personID : (selectedIds)) {
									if (personID.equalsIgnoreCase(person.id)) {
										isFoundId = true;
										break;
									}
								}
								if (!isFoundId) {
									selectedIds.add(person.id);
								}
								holder.checkBox.setChecked(true);
							}
							else {
								selectedIds.remove(person.id);
								holder.checkBox.setChecked(false);
							}

							if (isAllSelected()) {
								selectAllCheckBox.setChecked(true);
							}
							else {
								selectAllCheckBox.setChecked(false);
							}

							notifyDataSetChanged();
						}
					});

					final ProgressBar progressBar = holder.progressBar;
					holder.initialsView.setVisibility(View.GONE);
					// Without an image, any pending load is cancelled and a 48 dp initials
					// drawable coloured from first and last name is shown. Otherwise the thumbnail
					// loads, and the spinner hides on completion, failure or cancel.
					if (person.noImage) {
						activeInstance.getImageLoader().cancelDisplayTask(holder.avatarView);
						holder.initialsView.setVisibility(View.VISIBLE);
						holder.initialsView.setText(person.getInitialNameLetters());
						final int defaultAvatarSize = UiUtils.dpToPixels(48.0F);
						InitialsDrawable initialsDrawable = new InitialsDrawable(defaultAvatarSize, defaultAvatarSize,
								AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0F);
						holder.avatarView.setImageDrawable(initialsDrawable);
						progressBar.setVisibility(View.GONE);
					}
					else {
						com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.avatarView, false);
						activeInstance.getImageLoader().displayImage(thumbnailPath, imageViewAware, activeInstance.getDisplayImageOptions(true, false), new ImageFailListener(activeInstance, imageViewAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

								if (view != null && view.getContext() != null) {
									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);

								if (view != null && view.getContext() != null) {

									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								super.onLoadingCancelled(imageUri, view);

								if (view != null && view.getContext() != null) {

									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}
							}
						});
					}

					// The admin badge follows the person's admin flag.
					if (isAdmin) {
						holder.adminView.setVisibility(View.VISIBLE);
					}
					else {
						holder.adminView.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			return filteredMembers == null ? 0 : filteredMembers.size();
		}

		private class TitleViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView;
			public CheckBox checkBox;

			public TitleViewHolder(View itemView) {
				super(itemView);

				titleView = (TextView) itemView.findViewById(R.id.text_view_title);
				checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_item);
			}
		}

		private class MemberViewHolder extends RecyclerView.ViewHolder {
			public TextView nameView;
			public CheckBox checkBox;
			public TextView childNameView;
			public ImageView avatarView;
			public ProgressBar progressBar;
			private RelativeLayout rootView;
			public TextView adminView;
			public TextView initialsView;

			public MemberViewHolder(View itemView) {
				super(itemView);

				nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
				checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
				childNameView = (TextView) itemView.findViewById(R.id.TextView_child_name);
				avatarView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
				progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
				rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
				adminView = (TextView) itemView.findViewById(R.id.TextView_admin);
				initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
			}
		}
	}

	/**
	 * Team picker adapter. selectedIds starts from the chip keys; a preselected team enters
	 * selectedTeams only when its row is bound, and row clicks keep both lists in step.
	 */
	private class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.TeamViewHolder> {

		private ArrayList<TeamToSendMsg> teams;
		private ArrayList<TeamToSendMsg> filteredTeams;
		private ArrayList<TeamToSendMsg> selectedTeams = new ArrayList<>();

		public ArrayList<String> selectedIds;

		public TeamListAdapter(Activity activity, final ArrayList<TeamToSendMsg> teams) {
			this.teams = teams;
			filteredTeams = new ArrayList<>();
			selectedIds = new ArrayList<>();
			selectedIds.addAll(activeInstance.chipViews.keySet());
			filterTeams(null);
		}

		/**
		 * Chip ids are added to the current selectedIds without clearing first; the dismiss
		 * listener's clearSelection empties them between openings.
		 */
		public void setTeams(ArrayList<TeamToSendMsg> teams) {
			this.teams = teams;
			filteredTeams = new ArrayList<>();
			selectedIds.addAll(activeInstance.chipViews.keySet());
			filterTeams(null);
			notifyDataSetChanged();
		}

		void selectAll() {
			selectedTeams.clear();
			selectedIds.clear();
			if (teams != null) {
				selectedTeams.addAll(teams);
				for (TeamToSendMsg msg : teams) {
					if (msg != null) {
						selectedIds.add(msg.teamId);
					}
				}
			}
			filterTeams(null);
			notifyDataSetChanged();
		}

		void clearSelection() {
			selectedTeams.clear();
			selectedIds.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return filteredTeams == null ? 0 : filteredTeams.size();
		}

		@Override
		public TeamListAdapter.TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TeamViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_send_message_dialog, parent, false));
		}

		/**
		 * Same suffix search as for members, applied to team names.
		 */
		public void filterTeams(String keyWord) {
			ArrayList<TeamToSendMsg> filtered = new ArrayList<>();
			if (teams == null) {
				filteredTeams = filtered;
				notifyDataSetChanged();
				return;
			}
			if (TextUtils.isEmpty(keyWord)) {
				for (TeamToSendMsg msg : teams) {
					filtered.add(msg);
				}
			}
			else {
				for (TeamToSendMsg msg : teams) {
					if (msg != null && !TextUtils.isEmpty(msg.name)) {
						ArrayList<String> memberNameLetters = new ArrayList<>(Arrays.asList(msg.name.split(" ")));
						ArrayList<String> nameSuffixes = UiUtils.buildSuffixes(memberNameLetters);
						for (String nameSuffix : nameSuffixes) {
							if (nameSuffix.toUpperCase(Locale.getDefault()).startsWith(keyWord.toUpperCase(Locale.getDefault()))) {
								filtered.add(msg);
								break;
							}
						}
					}
				}
			}
			filteredTeams = filtered;
			notifyDataSetChanged();
		}

		ArrayList<TeamToSendMsg> getSelectedTeams() {
			return selectedTeams;
		}

		boolean isAllSelected() {
			// All selected when the counts of selected and available teams match.
			return (teams != null && selectedTeams != null) && (teams.size() == selectedTeams.size());
		}

		@Override
		public void onBindViewHolder(final TeamViewHolder holder, int position) {
			final TeamToSendMsg team = filteredTeams.get(position);
			holder.titleView.setText(team.name);

			// Binding a preselected row also records its team as selected.
			if (selectedIds != null && selectedIds.contains(team.teamId)) {
				holder.checkBox.setChecked(true);
				if (!selectedTeams.contains(team)) {
					selectedTeams.add(team);
				}
			}
			else {
				holder.checkBox.setChecked(false);
			}
			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.checkBox.isChecked()) {
						selectedTeams.remove(team);
						selectedIds.remove(team.teamId);
						holder.checkBox.setChecked(false);
					}
					else {
						if (!selectedTeams.contains(team.teamId)) {
							selectedTeams.add(team);
							selectedIds.add(team.teamId);
						}
						holder.checkBox.setChecked(true);
					}
					if (selectAllCheckBox != null) {
						if (isAllSelected()) {
							selectAllCheckBox.setChecked(true);
						}
						else {
							selectAllCheckBox.setChecked(false);
						}
					}
				}
			});

			final ProgressBar progressBar = holder.progressBar;

			com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.avatarView, false);
			// Team avatars use the circular group options.
			activeInstance.getImageLoader().displayImage(team.thumbnail, imageViewAware, activeInstance.getDisplayImageOptions(false, true), new ImageFailListener(activeInstance, imageViewAware) {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (view != null && view.getContext() != null) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					if (view != null && view.getContext() != null) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					super.onLoadingCancelled(imageUri, view);
					if (view != null && view.getContext() != null) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		class TeamViewHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			CheckBox checkBox;
			ImageView avatarView;
			ProgressBar progressBar;
			private RelativeLayout rootView;

			TeamViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
				checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
				rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
				avatarView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
				progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
			}
		}
	}

	/**
	 * Date dialog that keeps its own calendar of the picked date. Its setTitle override formats
	 * from that calendar, so text title updates show the picked date.
	 */
	private class SendDateDialog extends DatePickerDialog {
		private boolean flagChanging;
		private Calendar calendar = Calendar.getInstance();

		SendDateDialog(Context context, Calendar calendarForDatePicker, OnDateSetListener onDateSetListener) {
			super(context, onDateSetListener, calendarForDatePicker.get(Calendar.YEAR), calendarForDatePicker.get(Calendar.MONTH), calendarForDatePicker.get(Calendar.DAY_OF_MONTH));
			// The calendar starts on the date the picker opens with.
			calendar.set(calendarForDatePicker.get(Calendar.YEAR), calendarForDatePicker.get(Calendar.MONTH), calendarForDatePicker.get(Calendar.DAY_OF_MONTH));
		}

		public void setTitleForDate(Calendar calendarForDatePicker) {
			if (calendarForDatePicker == null) {
				return;
			}
			// super.setTitle bypasses the override and formats the given calendar directly.
			super.setTitle(DateHelper.formatDateFromParts(calendarForDatePicker.get(Calendar.YEAR), calendarForDatePicker.get(Calendar.MONTH), calendarForDatePicker.get(Calendar.DAY_OF_MONTH), SendMessageActivity.this, true));
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			super.onDateChanged(view, year, month, day);
			if (calendar == null) {
				return;
			}
			// The flag blocks re-entrant updates while the calendar is being set and is reset
			// after each change.
			if (!flagChanging) {
				flagChanging = true;
				calendar.set(year, month, day);
			}
			flagChanging = false;
		}

		@Override
		public void setTitle(CharSequence title) {
			super.setTitle(calendar != null ? DateHelper.formatDateFromParts(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), SendMessageActivity.this, true) : title);
		}
	}
}
