/*
 * Lets the user write a message and send a reminder about a tracked item to chosen team members,
 * then reports the server's answer in a dialog. The ids and two mode flags come from saved state
 * or intent extras and decide whether the recipient row is hidden, read-only or editable. Chosen
 * recipients are chip views kept in chipViews, keyed by member id. The key set is filled either
 * from the application's notificationItems or through a picker dialog backed by TeamMemberAdapter.
 * ReminderSender builds the request from those keys, the message and the ids, and guards against
 * repeat sends with the sending flag. Its activity reference is cleared in onPause and set again
 * in onResume, so replies that arrive while the screen is paused only reset state and show no
 * dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Screen state is kept in plain fields. The single dialog field and the sending flag are shared by
 * the activity, ReminderSender and the adapter's click handlers.
 */
public class TrackItemReminderActivity extends BaseActivity {

	/**
	 * Points to this instance and is set in onCreate and onActivityResult. ReminderSender and the
	 * adapter reach the screen's fields and helpers through it.
	 */
	private TrackItemReminderActivity activity;

	/**
	 * Created in onCreate. getReminderSender creates a new one if it is ever null.
	 */
	private ReminderSender reminderSender;

	private EmojiconEditText messageEditText;

	/**
	 * trackItemId is sent as itemId only when non-empty. teamId is always put in the request map.
	 * When memberId and memberName are both non-empty, the screen targets that one member instead
	 * of the chips.
	 */
	private String trackItemId;
	private String teamId;
	private String teamName;
	private String memberId;
	private String memberName;

	private HorizontalScrollView chipScrollView;
	/**
	 * Maps member id to its chip view. The key set is the recipient list sent to the server and
	 * also seeds the picker's selection. Because HashMap iteration order is unspecified, the
	 * joined ids do not follow the on-screen chip order.
	 */
	private HashMap<String, RelativeLayout> chipViews;
	private TextView addMemberText;
	private RelativeLayout addMemberContainer;

	/**
	 * One slot shared by the message dialogs and the member picker. Each method that shows a new
	 * dialog first dismisses the one held here.
	 */
	private AlertDialog dialog;

	/**
	 * Reassigned from the new view each time the picker opens. Row and header click handlers in
	 * the adapter keep its checked state in sync.
	 */
	private CheckBox selectAllCheckBox;

	/**
	 * Kept across picker openings. A later opening calls setMembers, which reloads the list and
	 * reseeds the selection from the current chips.
	 */
	private TeamMemberAdapter contactAdapter;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	/**
	 * True while a reminder request is pending, so further send taps are ignored. It is cleared by
	 * the no-network path and by both callbacks.
	 */
	private boolean sending;

	/**
	 * When both flags are true, hideToFieldEdit wins. Hidden removes the whole recipient row.
	 * Disabled keeps the row but removes the plus icon, and showTeamMembersDialog refuses to open.
	 */
	private boolean disableToFieldEdit;
	private boolean hideToFieldEdit;

	/**
	 * Rebinds the sender to this instance and hides any progress indicator when a launched
	 * activity returns, then passes the result to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("TrackItemReminderActivity", "onActivityResult()");
		activity = this;
		getReminderSender().setActivity(activity);
		if (activity != null) {
			activity.hideProgressIndicator();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("TrackItemReminderActivity", "onCreate()");
		setContentView(R.layout.activity_track_item_reminder);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Saved state takes priority over intent extras, so a recreated screen keeps its own
		// values. The keys match those written in onSaveInstanceState, and missing booleans
		// default to false.
		if (savedInstanceState != null) {
			trackItemId = savedInstanceState
					.getString("TrackItemReminderActivity#TRACK_ITEM_ID");
			teamId = savedInstanceState.getString("TrackItemReminderActivity#TEAM_ID");
			teamName = savedInstanceState.getString("TrackItemReminderActivity#TEAM_NAME");
			memberId = savedInstanceState.getString("TrackItemReminderActivity#MEMBER_ID");
			memberName = savedInstanceState
					.getString("TrackItemReminderActivity#MEMBER_NAME");
			hideToFieldEdit = savedInstanceState.getBoolean(
					"TrackItemReminderActivity#HIDE_TO_FIELD_EDIT", false);
			disableToFieldEdit = savedInstanceState.getBoolean(
					"TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", false);
		} else {
			Intent intent = getIntent();
			// With no intent or no extras, every id stays null and both flags stay false. The
			// screen then opens in editable mode with no preset recipients.
			if (intent != null) {
				if (intent.getExtras() != null) {
					Bundle bundle = intent.getExtras();
					trackItemId = bundle
							.getString("TrackItemReminderActivity#TRACK_ITEM_ID");
					teamId = bundle.getString("TrackItemReminderActivity#TEAM_ID");
					teamName = bundle.getString("TrackItemReminderActivity#TEAM_NAME");
					memberId = bundle.getString("TrackItemReminderActivity#MEMBER_ID");
					memberName = bundle.getString("TrackItemReminderActivity#MEMBER_NAME");
					hideToFieldEdit = bundle.getBoolean(
							"TrackItemReminderActivity#HIDE_TO_FIELD_EDIT", false);
					disableToFieldEdit = bundle.getBoolean(
							"TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", false);
				}
			}
		}
		// The sender is created only after the fields are read, because sendReminder reads them
		// through the activity reference.
		activity = this;
		(reminderSender = new ReminderSender()).setActivity(activity);

		messageEditText = (EmojiconEditText) findViewById(R.id.messageTextEditText);
		chipScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalFlowLayout_add_member);
		chipViews = new HashMap<String, RelativeLayout>();
		addMemberText = (TextView) findViewById(R.id.TextView_add_member_text);
		addMemberContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_add_member_text_container);

		// The picker itself returns early in hidden or disabled mode, so this listener is harmless
		// in those modes.
		addMemberText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTeamMembersDialog();
			}
		});

		findViewById(R.id.Button_send_reminder).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getReminderSender().sendReminder();
					}
				});

		// Picks one of three recipient modes. Hidden removes the recipient container. Disabled
		// removes only the plus icon. Otherwise the plus icon forwards its clicks to the
		// add-member text.
		if (hideToFieldEdit) {
			findViewById(R.id.RelativeLayout_add_member_container)
					.setVisibility(View.GONE);
		} else if (disableToFieldEdit) {
			findViewById(R.id.ImageView_add_member_plus).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.ImageView_add_member_plus).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							addMemberText.performClick();
						}
					});
		}

		// A fixed member wins and gets a single chip that cannot be removed. Otherwise disabled
		// mode shows the all-members label. Otherwise editable mode pre-fills chips from the
		// application's notificationItems, skipping null records and header records that have no
		// person.
		if (!TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(memberName)) {
			addSingleChipView(memberName);
		} else if (disableToFieldEdit) {
			addMemberText.setText(R.string.all_members);
		} else if (!hideToFieldEdit) {
			ArrayList<PersonRecord> items = ((MainApplication) activity
					.getApplication()).notificationItems;
			if (items != null && !items.isEmpty()) {
				ArrayList<Person> persons = new ArrayList<Person>();
				for (PersonRecord item : items) {
					if (item != null && item.person != null) {
						persons.add(item.person);
					}
				}
				addChipViews(persons);
			}
		}

		// The emoji helper ties the smiley icon to the message field inside the root view.
		ImageView smiley = (ImageView) findViewById(R.id.ImageView_smiley);
		final View rootView = findViewById(R.id.root_view);

		EmojIconActions handler = new EmojIconActions(TrackItemReminderActivity.this,
				rootView, messageEditText, smiley);
		handler.ShowEmojIcon();
		// Any touch on the root view hides the soft keyboard. Returning false lets the touch still
		// reach the touched view.
		findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardOnly(activity, messageEditText);
				return false;
			}
		});
		// Keyboard handling runs before the banner ad is loaded.
		UiUtils.hideKeyboardAndRestore(activity, activity.messageEditText);
		AdView bannerAdView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(bannerAdView);
	}

	/**
	 * Rebuilds the chip row from scratch: the scroll view and chipViews are both cleared, and a
	 * new horizontal container gets one removable chip per person. An empty list hides the row and
	 * shows the clickable add-member text again. A repeated memberId keeps only the last chip in
	 * the map, but both chip views are added to the container.
	 */
	private void addChipViews(ArrayList<Person> persons) {
		Logger.logLine("TrackItemReminderActivity", "prepareChipViewsForAddedMembers()");
		chipScrollView.removeAllViews();
		chipViews.clear();
		final LinearLayout chipContainer = new LinearLayout(this);
		chipContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams;
		for (Person contact : persons) {
			final String memberId = contact.memberId;
			final RelativeLayout chipLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.chip_layout, chipScrollView, false);
			((TextView) chipLayout
					.findViewById(R.id.TextView_refreshment_member_name))
					.setText(contact.getFullName());
			chipLayout.findViewById(R.id.imageView_refreshment_member_thumnail)
					.setVisibility(View.GONE);
			// This map entry is what sendReminder later joins into memberIds, so a chip on screen
			// only counts as a recipient while its entry exists.
			chipViews.put(memberId, chipLayout);

			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 0, 5, 0);
			chipContainer.addView(chipLayout, layoutParams);
			ImageView removeImg = (ImageView) chipLayout
					.findViewById(R.id.imageView_refreshment_member_remove);
			// The member id rides on the remove icon's tag, so the click handler can find the
			// matching chip and map entry.
			removeImg.setTag(memberId);
			removeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the chip from both the container and the map. When the last chip
					// goes, the container is hidden and the add-member text, its clickable
					// container and the plus icon return. Example: with chips a1 and b2, removing
					// a1 leaves the row visible, and removing b2 afterwards restores the
					// placeholder.
					String id = (String) v.getTag();
					chipContainer.removeView(chipViews.get(id));
					chipViews.remove(id);
					if (chipViews.isEmpty()) {
						chipContainer.setVisibility(View.GONE);
						addMemberText.setVisibility(View.VISIBLE);
						addMemberContainer.setClickable(true);
						findViewById(R.id.ImageView_add_member_plus)
								.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		// Toggles between the chip row and the placeholder text. The container becomes
		// non-clickable while chips are shown.
		if (chipViews.isEmpty()) {
			chipScrollView.setVisibility(View.GONE);
			addMemberText.setVisibility(View.VISIBLE);
			addMemberContainer.setClickable(true);
		} else {
			chipScrollView.addView(chipContainer);
			chipScrollView.setVisibility(View.VISIBLE);
			addMemberText.setVisibility(View.GONE);
			addMemberContainer.setClickable(false);
		}
	}

	/**
	 * Shows one chip with the given name, with no avatar and no remove icon. chipViews stays empty
	 * here. sendReminder does not need it, because the same memberId and memberName test sends the
	 * memberId field directly.
	 */
	private void addSingleChipView(String memberName) {
		Logger.logLine("TrackItemReminderActivity", "prepareSingleChipViewNonClickable()");
		chipScrollView.removeAllViews();
		chipViews.clear();
		final LinearLayout chipContainer = new LinearLayout(this);
		chipContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams;
		final RelativeLayout chipLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.chip_layout, chipScrollView, false);
		((TextView) chipLayout
				.findViewById(R.id.TextView_refreshment_member_name))
				.setText(memberName);
		chipLayout.findViewById(R.id.imageView_refreshment_member_thumnail)
				.setVisibility(View.GONE);
		chipLayout.findViewById(R.id.imageView_refreshment_member_remove)
				.setVisibility(View.GONE);

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 0, 5, 0);
		chipContainer.addView(chipLayout, layoutParams);
		chipScrollView.addView(chipContainer);
		chipScrollView.setVisibility(View.VISIBLE);
		addMemberText.setVisibility(View.GONE);
		addMemberContainer.setClickable(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logLine("TrackItemReminderActivity", "onCreateOptionsMenu()");
		// The menu is cleared before inflating, so repeated calls do not add duplicate send items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_for_send_message, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("TrackItemReminderActivity", "onDestroy()");
		// Empties and drops the chip map when the screen is destroyed.
		if (chipViews != null) {
			chipViews.clear();
			chipViews = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first press of the search key and a long press of the menu key, so neither
		// reaches the default handling. All other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH)
				&& (event.getRepeatCount() == 0)) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logLine("TrackItemReminderActivity", "onOptionsItemSelected()");
		// Up navigation hides the keyboard and closes the screen. The send menu item uses the same
		// path as the send button. The superclass is called for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			UiUtils.hideKeyboardAndRestore(activity, messageEditText);
			finish();
			break;
		case R.id.menu_send_message:
			getReminderSender().sendReminder();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logMessage("TrackItemReminderActivity", "onPause()");
		// Detaching the sender means replies that arrive while paused skip their dialogs. Any open
		// dialog is dismissed so none stays attached to a paused screen.
		getReminderSender().setActivity(null);
		dismissDialog();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("TrackItemReminderActivity", "onResume()");
		// Reattaches the sender so later replies show their dialogs again.
		getReminderSender().setActivity(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("TrackItemReminderActivity", "onSaveInstanceState ");
		// The keys match those read back in onCreate, so a recreated screen keeps its ids and
		// recipient mode. Chip selections are not stored here.
		outState.putString("TrackItemReminderActivity#TRACK_ITEM_ID", trackItemId);
		outState.putString("TrackItemReminderActivity#TEAM_ID", teamId);
		outState.putString("TrackItemReminderActivity#TEAM_NAME", teamName);
		outState.putString("TrackItemReminderActivity#MEMBER_ID", memberId);
		outState.putString("TrackItemReminderActivity#MEMBER_NAME", memberName);
		outState.putBoolean("TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", disableToFieldEdit);
		outState.putBoolean("TrackItemReminderActivity#HIDE_TO_FIELD_EDIT", hideToFieldEdit);
		super.onSaveInstanceState(outState);
	}

	private void dismissDialog() {
		// Only dismisses a dialog that is currently showing, so calling it with none open does
		// nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private ImageLoader getImageLoader() {
		// Fetches the Universal Image Loader singleton on first use.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	private DisplayImageOptions getDisplayImageOptions() {
		// Built once and reused for every avatar row. The person icon is shown while loading, for
		// an empty URI and on failure. Images are cached in memory and on disk and drawn as
		// circles with a light gray border of width 1.0.
		if (displayImageOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_person);
			builder.showImageForEmptyUri(R.drawable.ic_action_person);
			builder.showImageOnFail(R.drawable.ic_action_person);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
			displayImageOptions = builder.build();
		}
		return displayImageOptions;
	}

	private ReminderSender getReminderSender() {
		// Recreates the sender if the field is null, so lifecycle methods and click handlers
		// always get an instance.
		if (reminderSender == null) {
			reminderSender = new ReminderSender();
		}
		return reminderSender;
	}

	/**
	 * Carries the request logic plus its own Activity reference. That reference is null while the
	 * screen is paused, and the callbacks compare it with the outer activity field to decide how
	 * much UI to touch.
	 */
	public class ReminderSender {
		private Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false without any dialog when the sender is detached. When the network is down,
		 * it clears the progress indicator and the sending flag so the user can retry, shows
		 * dialog id 1 with the network title and message, and returns false.
		 */
		private boolean checkNetwork() {
			if (activity == null) {
				return false;
			}
			if (NetworkUtils.isNetworkAvailable(activity) == false) {
				Logger.logMessage("TrackItemReminderActivity",
						"isNetworkAvailable(): No N/w Available");
				TrackItemReminderActivity.this.activity.hideProgressIndicator();
				TrackItemReminderActivity.this.activity.sending = false;
				Bundle args = new Bundle(2);
				args.putString(
						"TrackItemReminderActivity#DIALOG_TITLE",
						activity.getResources().getString(
								R.string.network_not_available_title));
				args.putString(
						"TrackItemReminderActivity#DIALOG_MESSAGE",
						activity.getResources().getString(
								R.string.network_not_available_msg));
				TrackItemReminderActivity.this.activity.showMessageDialog(
						1, args);
				return false;
			}
			return true;
		}

		/**
		 * Hides the keyboard, then starts at most one request at a time. It builds the parameter
		 * map from the fixed member or the chips, the team id, the message and the item id,
		 * registers the call and enqueues it.
		 */
		public void sendReminder() {
			Logger.logMessage("TrackItemReminderActivity",
					"sendTrackItemReminder()");
			// The keyboard is hidden even when a send is already running and the tap is ignored.
			UiUtils.hideKeyboardAndRestore(
					TrackItemReminderActivity.this.activity,
					TrackItemReminderActivity.this.activity.messageEditText);
			// The flag is set before the network check. checkNetwork clears it itself when the
			// network is down, and the callbacks clear it when the reply arrives.
			if (TrackItemReminderActivity.this.activity.sending == false) {
				TrackItemReminderActivity.this.activity.sending = true;
				if (checkNetwork() == false) {
					return;
				}
				TrackItemReminderActivity.this.activity.showProgressIndicator();
				HashMap<String, String> map = new HashMap<String, String>();
				// A fixed member overrides the chips. Otherwise the chip ids are comma-joined.
				// Example: chips a1 and b2 give "a1,b2" or "b2,a1" depending on hash order. With
				// no chips, memberIds is left out of the map.
				if (TextUtils.isEmpty(memberId) == false
						&& TextUtils.isEmpty(memberName) == false) {
					map.put("memberIds", memberId);
				} else {
					Set<String> set = TrackItemReminderActivity.this.activity.chipViews
							.keySet();
					if (set.isEmpty() == false) {
						map.put("memberIds",
								TextUtils.join(",",
										set.toArray(new String[set.size()])));
					}
				}
				map.put("teamId", TrackItemReminderActivity.this.activity.teamId);
				// Emptiness is tested on the raw text but the trimmed text is sent. Example: a
				// message of two spaces passes the test and is sent as an empty string.
				if (TextUtils
						.isEmpty(TrackItemReminderActivity.this.activity.messageEditText
								.getText().toString()) == false) {
					map.put("message",
							TrackItemReminderActivity.this.activity.messageEditText
									.getText().toString().trim());
				}
				if (TextUtils.isEmpty(trackItemId) == false) {
					map.put("itemId", TrackItemReminderActivity.this.activity.trackItemId);
				}

				// The map goes through UiUtils.removeNullValues before the call. The call is added
				// to networkCalls, and each callback removes it again.
				Call<CommonResponse> call = RequestManager.getInstance()
						.getTeamTrackItemsService(activity)
						.sendTrackItemReminder(UiUtils.removeNullValues(map));
				TrackItemReminderActivity.this.activity.networkCalls.add(call);

				call.enqueue(new
				Callback<CommonResponse>() {

					@Override
					public void onFailure(Call<CommonResponse> call, Throwable throwable) {
						RequestManager.getInstance().resetTeamTrackItemsService();
						// The paused case: the sender's reference was nulled in onPause while the
						// outer field still points to the screen.
						if (TrackItemReminderActivity.this.activity != null && activity == null) {
							TrackItemReminderActivity.this.activity
									.hideProgressIndicator();
							TrackItemReminderActivity.this.activity.sending = false;
							TrackItemReminderActivity.this.activity
									.networkCalls.remove(call);
						}
						if (activity == null
								|| TrackItemReminderActivity.this.activity == null) {
							return;
						}
						TrackItemReminderActivity.this.activity.networkCalls
								.remove(call);
						TrackItemReminderActivity.this.activity.sending = false;
						Logger.logMessage("TrackItemReminderActivity",
								"sendTrackItemReminder(): ERROR Case");
						TrackItemReminderActivity.this.activity
								.hideProgressIndicator();
						// A cancelled call gets no failure dialog.
						if (!call.isCanceled()) {
							Bundle args = new Bundle(2);
							args.putString(
									"TrackItemReminderActivity#DIALOG_TITLE",
									TrackItemReminderActivity.this.activity
											.getResources().getString(
													R.string.app_name));
							args.putString(
									"TrackItemReminderActivity#DIALOG_MESSAGE",
									TrackItemReminderActivity.this.activity
											.getResources()
											.getString(
													R.string.network_error_msg_send_failed));
							TrackItemReminderActivity.this.activity
									.showMessageDialog(
											1, args);
						}
					}

					@Override
					public void onResponse(
							Call<CommonResponse> call,
							Response<CommonResponse> response) {
						RequestManager.getInstance()
								.resetTeamTrackItemsService();
						if (TrackItemReminderActivity.this.activity != null && activity == null) {
							TrackItemReminderActivity.this.activity.hideProgressIndicator();
							TrackItemReminderActivity.this.activity.sending = false;
							TrackItemReminderActivity.this.activity.networkCalls.remove(call);
						}
						if (activity == null || TrackItemReminderActivity.this.activity == null) {
							return;
						}
						TrackItemReminderActivity.this.activity.networkCalls
								.remove(call);
						TrackItemReminderActivity.this.activity.sending = false;
						Logger.logMessage("TrackItemReminderActivity",
								"sendTrackItemReminder(): Success Case");
						if (response != null && response.isSuccessful()) {
							CommonResponse commonResponse = response.body();
							if (commonResponse != null) {
								// The status inside the body is checked separately from the HTTP
								// result, so an HTTP success whose body reports another status is
								// treated as an error.
								if (commonResponse.status == 200) {
									Bundle args = new Bundle(2);
									args.putString(
											"TrackItemReminderActivity#DIALOG_TITLE",
											TrackItemReminderActivity.this.activity
													.getResources()
													.getString(
															R.string.app_name));
									args.putString(
											"TrackItemReminderActivity#DIALOG_MESSAGE",
											TrackItemReminderActivity.this.activity
													.getResources()
													.getString(
															R.string.track_item_reminder_sent));
									TrackItemReminderActivity.this.activity
											.showMessageDialog(
													59,
													args);
									// The event carries the team id. The user-id argument is null
									// when no member id is stored.
									AnalyticsEvents.logItemClick(
											ReminderSender.this.activity,
											"sent_track_item_reminder",
											"Team Id : " + TrackItemReminderActivity.this.activity.teamId,
											(PreferenceStore.getUserMemberId() != null) ? ("User id : " + PreferenceStore
													.getUserMemberId()) : null);
									TrackItemReminderActivity.this.activity
											.hideProgressIndicator();
								} else {
									Logger.logMessage("TrackItemReminderActivity",
											"sendTrackItemReminder(): Success Case: error case");
									TrackItemReminderActivity.this.activity.hideProgressIndicator();
									// When the body holds no error object, only the progress
									// indicator is hidden and no message is shown.
									if (commonResponse.error != null) {
										Logger.logMessage("TrackItemReminderActivity", "code = "
												+ commonResponse.error.code);
										Logger.logMessage("TrackItemReminderActivity", "msg = "
												+ commonResponse.error.msg);
										TrackItemReminderActivity.this
												.showMessageText(commonResponse.error.msg);
									}
								}
							} else {
								TrackItemReminderActivity.this.activity
										.hideProgressIndicator();
							}
						} else {
							TrackItemReminderActivity.this.activity.hideProgressIndicator();
							if (response != null) {
								Logger.logMessage("TrackItemReminderActivity",
										"sendTrackItemReminder(): Un-success Case: "
												+ response.message());
								// For an HTTP failure, the error body is parsed for a server
								// message. The generic send-failed text is used when there is
								// none.
								CommonResponse commonResponse = ResponseParser
										.parseCommonResponse(response
												.errorBody());
								if (commonResponse != null
										&& commonResponse.error != null) {
									Logger.logMessage("TrackItemReminderActivity",
											"code = " + commonResponse.error.code);
									Logger.logMessage("TrackItemReminderActivity",
											"msg = " + commonResponse.error.msg);
									TrackItemReminderActivity.this
											.showMessageText(commonResponse.error.msg);
								} else {
									TrackItemReminderActivity.this.showMessageRes(
											R.string.network_error_msg_send_failed);
								}
							} else {
								Logger.logMessage("TrackItemReminderActivity",
										"sendTrackItemReminder(): Un-success Case");
								TrackItemReminderActivity.this.showMessageRes(
										R.string.network_error_msg_send_failed);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Needs a bundle with both the title and message keys. Otherwise it logs and shows nothing. It
	 * replaces any open dialog. Id 1 gets an OK button that only closes it, and id 59 gets one
	 * that also finishes with RESULT_OK. Any other id gets no button.
	 */
	private void showMessageDialog(int dialogId, Bundle args) {
		if (args == null || args.containsKey("TrackItemReminderActivity#DIALOG_TITLE") == false
				|| args.containsKey("TrackItemReminderActivity#DIALOG_MESSAGE") == false) {
			Logger.logMessage("TrackItemReminderActivity", "showDialog(): bundle is null");
			return;
		}
		dismissDialog();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Swallows the first press of the search key while the dialog is open. Other keys keep
		// their default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0)) {
					return true;
				}

				return false;
			}
		});
		builder.setCancelable(true);
		builder.setTitle(args
				.getString("TrackItemReminderActivity#DIALOG_TITLE"));
		builder.setMessage(args
				.getString("TrackItemReminderActivity#DIALOG_MESSAGE"));
		switch (dialogId) {
		case 1:
			builder.setPositiveButton(android.R.string.ok, new
					DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							// Uses the dialog field, which already holds this dialog because it is
							// assigned before show().
							dialog.dismiss();
						}
					});
			break;
		case 59:
			builder.setPositiveButton(android.R.string.ok, new
					DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							dialog.dismiss();
							// The result is set before finish so the caller receives RESULT_OK.
							setResult(RESULT_OK);
							activity.finish();
						}
					});
			break;
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Opens the member picker only in editable mode and only when the application's
	 * notificationItems has entries. An empty or null list shows dialog 1 instead. The picker
	 * wires search, reset and select-all to the adapter. OK turns the adapter's selection into
	 * chips.
	 */
	private void showTeamMembersDialog() {
		Logger.logLine("TrackItemReminderActivity", "showTeamMembers()");
		if (hideToFieldEdit || disableToFieldEdit) {
			return;
		}
		final ArrayList<PersonRecord> notificationItems = ((MainApplication) activity
				.getApplication()).notificationItems;
		if (notificationItems == null || notificationItems.isEmpty()) {
			Bundle args = new Bundle(2);
			args.putString("TrackItemReminderActivity#DIALOG_TITLE", activity.getResources()
					.getString(R.string.app_name));
			args.putString("TrackItemReminderActivity#DIALOG_MESSAGE", activity.getResources()
					.getString(R.string.no_players_found));
			activity.showMessageDialog(1, args);
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(TrackItemReminderActivity.this);
		final View view = inflater.inflate(
				R.layout.layout_add_email_contacts, null);

		selectAllCheckBox = (CheckBox) view
				.findViewById(R.id.checkBox_select_contact_all);

		TextView title = (TextView) view
				.findViewById(R.id.custom_dialog_textView_title);
		title.setText(getResources().getString(R.string.label_select_person_names));
		RecyclerView contactList = (RecyclerView) view
				.findViewById(R.id.RecyclerView_email_contact_list);
		contactList.setLayoutManager(new NpaLinearLayoutManager(this));

		// The adapter is reused across openings. setMembers reloads the list and reseeds the
		// selection from the current chips, just as the constructor does.
		if (contactAdapter != null) {
			contactAdapter.setMembers(notificationItems);
		} else {
			contactAdapter = new TeamMemberAdapter(notificationItems);
		}
		contactList.setAdapter(contactAdapter);

		final ImageView resetButton = (ImageView) view
				.findViewById(R.id.ImageView_reset_filter);
		final EditText searchEditText = (EditText) view
				.findViewById(R.id.EditText_search);

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing here
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing here
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on the trimmed text. While a filter is active, select-all is hidden and
				// the reset button is shown. Clearing the text reverses both.
				String text = s.toString().trim();
				contactAdapter.filter(text);
				if (TextUtils.isEmpty(text)) {
					resetButton.setVisibility(View.GONE);
					selectAllCheckBox.setVisibility(View.VISIBLE);
				} else {
					resetButton.setVisibility(View.VISIBLE);
					selectAllCheckBox.setVisibility(View.GONE);
				}
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, done, a null action, a missing event or the enter key all just hide the
				// keyboard and consume the action, because the watcher has already filtered.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_NULL)
						|| (event == null)
						|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					UiUtils.hideKeyboardAndRestore(activity, searchEditText);
					return true;
				}
				return false;
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also fires the watcher, which filters again with empty text
				// and shows select-all.
				contactAdapter.filter(null);
				resetButton.setVisibility(View.GONE);
				searchEditText.setText(null);
			}
		});

		// Any earlier checked-change listener is removed before the initial state is set
		// programmatically. The state comes from isAllSelected over the rows currently shown.
		selectAllCheckBox.setOnCheckedChangeListener(null);
		if ((contactAdapter != null) && contactAdapter.isAllSelected()) {
			selectAllCheckBox.setChecked(true);
		} else {
			selectAllCheckBox.setChecked(false);
		}
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking selects every person in the full list and clears the search. Unchecking
				// clears every selection, including rows hidden by the current filter.
				if (contactAdapter != null) {
					if (selectAllCheckBox.isChecked()) {
						contactAdapter.selectAll();
						contactAdapter.filter(null);
						resetButton.setVisibility(View.GONE);
						searchEditText.setText(null);
					} else {
						contactAdapter.deselectAll();
					}
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(TrackItemReminderActivity.this);

		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(view);

		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Dismisses the picker and rebuilds the chip row from the persons matching
						// the selected ids.
						TrackItemReminderActivity.this.dialog
								.dismiss();
						addChipViews(
								contactAdapter
										.getSelectedPersons());
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						TrackItemReminderActivity.this.dialog
								.dismiss();
					}
				});
		// Replaces whatever dialog the field held before storing the picker in it.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every close of the picker clears the adapter's selection, so the next opening
				// starts again from the chips.
				contactAdapter.deselectAll();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Shows PersonRecord rows of two kinds. Header rows have no person, and their values list
	 * holds member ids. Member rows carry a person. Selection is kept as selectedMemberIds.
	 * selectedPersons is rebuilt from those ids when asked for. allItems refers to the caller's
	 * list, while displayedItems is a copy that filtering replaces.
	 */
	private class TeamMemberAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<PersonRecord> displayedItems;
		private ArrayList<PersonRecord> allItems;
		/**
		 * Matching against these ids is case-insensitive when adding, but remove and contains use
		 * exact string equality.
		 */
		private ArrayList<String> selectedMemberIds = new ArrayList<String>();
		private ArrayList<Person> selectedPersons = new ArrayList<Person>();

		/**
		 * Copies the list for display and seeds the selection with chip ids that match a person in
		 * the list. Each id is added once. Example: chips a1 and z9 with only a1 in the list give
		 * a selection of a1.
		 */
		public TeamMemberAdapter(ArrayList<PersonRecord> items) {
			displayedItems = new ArrayList<PersonRecord>(items);
			allItems = items;

			selectedPersons.clear();
			selectedMemberIds.clear();

			if ((chipViews.keySet() != null) && (items != null) && (items.isEmpty() == false)) {
				for (String id : chipViews.keySet()) {
					for (PersonRecord contact : items) {
						if ((contact.person != null)
								&& TextUtils.isEmpty(contact.person.memberId) == false) {
							if (contact.person.memberId.equals(id)) {
								boolean contains = false;
								for (String selectedId : selectedMemberIds) {
									if (selectedId
											.equalsIgnoreCase(contact.person.memberId)) {
										contains = true;
										break;
									}
								}
								if (!contains) {
									selectedMemberIds
											.add(contact.person.memberId);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Selects every person row in the full list, without deduplicating ids. It then clears the
		 * filter, and filter already notifies the list before the extra notify.
		 */
		public void selectAll() {
			selectedPersons.clear();
			selectedMemberIds.clear();
			if (allItems != null) {
				for (PersonRecord item : allItems) {
					if (item != null && item.person != null) {
						selectedPersons.add(item.person);
						selectedMemberIds.add(item.person.memberId);
					}
				}
			}
			filter(null);
			notifyDataSetChanged();
		}

		/**
		 * Clears both selection lists and redraws, so every checkbox unchecks on the next bind.
		 */
		public void deselectAll() {
			selectedPersons.clear();
			selectedMemberIds.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return (displayedItems == null) ? 0 : displayedItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			// 0 is a member row and 1 is a header row. onCreateViewHolder relies on these values.
			if (displayedItems.get(position).person != null) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * Empty or null text shows every row, headers included. Otherwise only person rows can
		 * match: the full name is split on spaces, the words go through UiUtils.buildSuffixes, and
		 * a row matches when any returned string starts with the text, ignoring case in the
		 * default locale. Example: text "an" matches a returned string "Ann B".
		 */
		public void filter(String text) {
			ArrayList<PersonRecord> tempList = new ArrayList<PersonRecord>();
			if (allItems == null) {
				displayedItems = tempList;
				notifyDataSetChanged();
				return;
			}
			if (TextUtils.isEmpty(text)) {
				for (PersonRecord contact : allItems) {
					tempList.add(contact);
				}
			} else {
				for (PersonRecord contact : allItems) {
					if (contact != null && contact.person != null) {
						String name = contact.person.getFullName();
						if (TextUtils.isEmpty(name) == false) {
							ArrayList<String> list = new ArrayList<String>(
									Arrays.asList(name.split(" ")));
							List<String> suffix = UiUtils.buildSuffixes(list);
							for (String string : suffix) {
								if (string.toUpperCase(Locale.getDefault()).startsWith(
										text.toUpperCase(Locale.getDefault()))) {
									tempList.add(contact);
									break;
								}
							}
						}
					}
				}
			}
			displayedItems = tempList;
			notifyDataSetChanged();
		}

		/**
		 * Rebuilds selectedPersons in selection order by scanning the full list for each id. Ids
		 * with no matching person are skipped, and a member listed in several rows is added once.
		 * The returned list is this adapter's own field, so a later deselectAll or another call
		 * empties it.
		 */
		public ArrayList<Person> getSelectedPersons() {
			if (selectedPersons != null) {
				selectedPersons.clear();
			}
			if ((selectedMemberIds != null) && (selectedMemberIds.isEmpty() == false)) {
				for (String selId : selectedMemberIds) {
					for (PersonRecord contact : allItems) {
						if ((contact.person != null)
								&& TextUtils.isEmpty(contact.person.memberId) == false) {
							if (contact.person.memberId.equals(selId)) {
								boolean contains = false;
								for (Person person : selectedPersons) {
									if (person.memberId
											.equalsIgnoreCase(contact.person.memberId)) {
										contains = true;
										break;
									}
								}
								if (!contains) {
									selectedPersons.add(contact.person);
									Logger.logMessage("TrackItemReminderActivity",
											"getSelectedPersonList(): selectedId = " + selId);
								}
							}
						}
					}
				}
			}
			return selectedPersons;
		}

		/**
		 * Looks only at header rows that carry member ids. It returns true when each such header's
		 * ids all find a match among the selected ids, ignoring case. Example: header ids a and b
		 * with selection A, b, c counts 2 matches for 2 ids, which gives true. With no such header
		 * in the shown rows, the result stays false.
		 */
		public boolean isAllSelected() {
			Logger.logLine("TrackItemReminderActivity", "isAllMemberSelected()");
			if (displayedItems == null || displayedItems.isEmpty()) {
				return false;
			}
			if (selectedMemberIds == null || selectedMemberIds.isEmpty()) {
				return false;
			}
			boolean isAllSelected = false;
			for (PersonRecord contact : displayedItems) {
				if (contact.values != null && contact.values.size() > 0) {
					// A header with more ids than there are selected ids cannot be fully selected,
					// so the check stops early.
					if (contact.values.size() > selectedMemberIds.size()) {
						isAllSelected = false;
						break;
					}

					int sizeSectionIds = contact.values.size();
					int sizeSelIds = selectedMemberIds.size();

					int n = 0;
					for (int i = 0; i < sizeSectionIds; i++) {
						for (int j = 0; j < sizeSelIds; j++) {
							if (contact.values.get(i).equalsIgnoreCase(selectedMemberIds.get(j))) {
								n++;
							}
						}
					}
					if (n >= sizeSectionIds) {
						isAllSelected = true;
					} else {
						isAllSelected = false;
						break;
					}
				}
			}
			return isAllSelected;
		}

		/**
		 * Reloads the rows and reseeds the selection from chipViews exactly as the constructor
		 * does, then redraws.
		 */
		public void setMembers(ArrayList<PersonRecord> items) {
			displayedItems = new ArrayList<PersonRecord>(items);
			allItems = items;

			selectedPersons.clear();
			selectedMemberIds.clear();

			if ((chipViews.keySet() != null) && (items != null) && (items.isEmpty() == false)) {
				for (String id : chipViews.keySet()) {
					for (PersonRecord contact : items) {
						if ((contact.person != null)
								&& TextUtils.isEmpty(contact.person.memberId) == false) {
							if (contact.person.memberId.equals(id)) {
								boolean contains = false;
								for (String selectedId : selectedMemberIds) {
									if (selectedId
											.equalsIgnoreCase(contact.person.memberId)) {
										contains = true;
										break;
									}
								}
								if (!contains) {
									selectedMemberIds
											.add(contact.person.memberId);
								}
							}
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		// Create new views (invoked by the layout manager)
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			// View type 1 inflates the header layout and 0 the member row. Any other type throws
			// with the missing-view-type text.
			if (viewType == 1) {
				// Inflate the custom layout
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_title, parent, false);
				// Return a new holder instance
				return new TitleViewHolder(v);
			} else if (viewType == 0) {
				// Inflate the custom layout
				View v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.row_for_send_message_dialog, parent, false);
				// Return a new holder instance
				return new MemberViewHolder(v);
			} else {
				throw new RuntimeException(getResources()
						.getString(R.string.exception_no_view_type) + " : " + viewType);
			}
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolderBase,
					int position) {
			// Binds header rows to a section checkbox and member rows to name, relatives,
			// selection, avatar and admin badge. Both row kinds register click handlers that
			// change selectedMemberIds, resync the select-all box and redraw the whole list.
			final PersonRecord record = displayedItems.get(position);

			if (viewHolderBase instanceof TitleViewHolder) {
				final TitleViewHolder holder = (TitleViewHolder) viewHolderBase;
				holder.titleView.setText(record.name);

				// Only headers that list member ids get a checkbox.
				if (record.values != null && record.values.size() > 0) {
					holder.titleCheckBox.setVisibility(View.VISIBLE);
				} else {
					holder.titleCheckBox.setVisibility(View.GONE);
				}
				// Checks the header when every one of its ids matches a selected id. The tag
				// mirrors the checked state because the click handler toggles from the tag, not
				// from isChecked.
				if (selectedMemberIds != null) {
					if ((record.values != null && record.values.size() > 0)
							&& selectedMemberIds.size() > 0
							&& (record.values.size() <= selectedMemberIds.size())) {
						int sizeSectionIds = record.values.size();
						int sizeSelIds = selectedMemberIds.size();

						int n = 0;
						for (int i = 0; i < sizeSectionIds; i++) {
							for (int j = 0; j < sizeSelIds; j++) {
								if (record.values.get(i).equalsIgnoreCase(selectedMemberIds.get(j))) {
									n++;
								}
							}
						}
						if (n >= sizeSectionIds) {
							holder.titleCheckBox.setChecked(true);
							holder.titleCheckBox.setTag(true);
						} else {
							holder.titleCheckBox.setChecked(false);
							holder.titleCheckBox.setTag(false);
						}
					} else {
						holder.titleCheckBox.setChecked(false);
						holder.titleCheckBox.setTag(false);
					}
				} else {
					holder.titleCheckBox.setChecked(false);
					holder.titleCheckBox.setTag(false);
				}

				holder.titleCheckBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.logMessage("TrackItemReminderActivity",
								"onClick(): mCheckBox_select_item");
						if (v == null || v.getTag() == null) {
							return;
						}
						boolean checkAll;
						Logger.logMessage("TrackItemReminderActivity",
								"onClick(): mCheckBox_select_item: proceed");
						if ((Boolean) v.getTag()) {
							holder.titleCheckBox.setTag(false);
							checkAll = false;
							Logger.logMessage("TrackItemReminderActivity",
									"onClick(): mCheckBox_select_item: UnCheck all");
						} else {
							holder.titleCheckBox.setTag(true);
							checkAll = true;
							Logger.logMessage("TrackItemReminderActivity",
									"onClick(): mCheckBox_select_item: Check All");
						}
						if (selectedMemberIds != null) {
							if (record.values != null && record.values.size() > 0) {
								Logger.logMessage("TrackItemReminderActivity",
										"onClick(): mCheckBox_select_item: proceed 1");
								int sizeSelIds = selectedMemberIds.size();
								int sizeSectionIds = record.values.size();
								Logger.logMessage("TrackItemReminderActivity",
										"onClick(): mCheckBox_select_item: sizeSelIds = "
												+ sizeSelIds + ", sizeSectionIds = "
												+ sizeSectionIds);
								// With nothing selected yet, every header id is added directly.
								if (sizeSelIds == 0) {
									for (int i = 0; i < sizeSectionIds; i++) {
										boolean contains = false;
										for (String selId : selectedMemberIds) {
											if (selId
													.equalsIgnoreCase(record.values.get(i))) {
												contains = true;
												break;
											}
										}
										if (!contains) {
											selectedMemberIds.add(
													record.values.get(i));
										}
									}
								} else {
									// The outer loop walks the header's ids. The inner loop
									// repeats that step once per id that was selected before the
									// click.
									for (int i = 0; i < sizeSectionIds; i++) {
										for (int j = 0; j < sizeSelIds; j++) {
											if (checkAll) {
												boolean contains = false;
												for (String selId : selectedMemberIds) {
													if (selId.equalsIgnoreCase(
															record.values.get(i))) {
														contains = true;
														break;
													}
												}
												if (!contains) {
													selectedMemberIds
															.add(record.values.get(i));
												}
											} else {
												selectedMemberIds
														.remove(record.values.get(i));
											}
										}
									}
								}
							} else {
								Logger.logMessage("TrackItemReminderActivity",
										"onClick(): mCheckBox_select_item: Else case");
							}
						} else {
							Logger.logMessage("TrackItemReminderActivity",
									"onClick(): mCheckBox_select_item: Else case");
						}
						// Header changes can complete or break a full selection, so the select-all
						// box is recomputed.
						if (isAllSelected()) {
							selectAllCheckBox.setChecked(true);
						} else {
							selectAllCheckBox.setChecked(false);
						}
						notifyDataSetChanged();
					}
				});
			} else if (viewHolderBase instanceof MemberViewHolder) {
				final Person person = record.person;
				if (person != null) {
					final MemberViewHolder holder = (MemberViewHolder) viewHolderBase;
					final String thumbnail = person.thumbnail;
					boolean isAdmin = person.admin;
					final String memberId = person.memberId;

					// Parent rows list their children and player rows list their parents, through
					// the application's PersonWrapper. Example: two children named A and B give
					// "(A, B)" with the plural label, and a single child A gives "(A)" with the
					// singular label.
					if (person.isParent()) {
						// Hidden first so a recycled row does not keep another person's relative
						// text when this person has none.
						holder.childNameView.setVisibility(View.GONE);
						MainApplication app = (MainApplication) activity.getApplication();
						if (app != null) {
							PersonWrapper wrapper = app.getPersonWrapper();
							if (wrapper != null) {
								ArrayList<Person> list = wrapper.getChilds(person.memberId);
								if (list != null && !list.isEmpty()) {
									int size = list.size();
									StringBuilder builder = new StringBuilder(list.size());
									if (size > 0) {
										builder.append("(");
									}
									for (int i = 0; i < size; i++) {
										builder.append(list.get(i).getFullName());
										if (i == size - 1) {
											builder.append(")");
										} else {
											builder.append(", ");
										}
									}
									if (!TextUtils.isEmpty(builder.toString())) {
										if (size > 1) {
											holder.childNameView.setText(String.format(
												getResources().getString(
														R.string.childs_name_label), builder
														.toString()));
										} else {
											holder.childNameView.setText(String.format(
													getResources().getString(
													R.string.child_name_label), builder
													.toString()));
										}
										holder.childNameView.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					} else if (person.isPlayer()) {
						holder.childNameView.setVisibility(View.GONE);
						MainApplication app = (MainApplication) activity.getApplication();
						PersonWrapper wrapper = app.getPersonWrapper();
						if (wrapper != null) {
							ArrayList<Person> list = wrapper.getParents(person.memberId);
							if (list != null && !list.isEmpty()) {
								int size = list.size();
								StringBuilder builder = new StringBuilder(list.size());
								if (size > 0) {
									builder.append("(");
								}
								for (int i = 0; i < size; i++) {
									builder.append(list.get(i).getFullName());
									if (i == size - 1) {
										builder.append(")");
									} else {
										builder.append(", ");
									}
								}
								if (!TextUtils.isEmpty(builder.toString())) {
									holder.childNameView.setVisibility(View.VISIBLE);
									if (size > 1) {
										holder.childNameView.setText(String.format(
												getResources().getString(
												R.string.parents_name_label), builder
												.toString()));
									} else {
										holder.childNameView.setText(String.format(
												getResources().getString(
												R.string.parent_name_label), builder
												.toString()));
									}
									// Only the parents line is recolored to the secondary text
									// color.
									holder.childNameView.setTextColor(
											activity.getResources().getColor(
											R.color.secondary_text));
									holder.childNameView.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						holder.childNameView.setVisibility(View.GONE);
					}
					holder.nameView.setText(person.getFullName());

					// The row checkbox uses an exact-match lookup of the member id.
					if (selectedMemberIds != null && selectedMemberIds.contains(memberId)) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
					holder.rowLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Toggles from the checkbox's current state. Adding skips an id
							// already present, ignoring case, while removing needs an exact match.
							// The select-all box is then recomputed and the list redrawn.
							if (!holder.checkBox.isChecked()) {
								boolean contains = false;
								for (String selId : selectedMemberIds) {
									if (selId.equalsIgnoreCase(person.memberId)) {
										contains = true;
										break;
									}
								}
								if (!contains) {
									selectedMemberIds.add(person.memberId);
								}
								holder.checkBox.setChecked(true);
							} else {
								selectedMemberIds.remove(person.memberId);
								holder.checkBox.setChecked(false);
							}
							if (isAllSelected()) {
								selectAllCheckBox.setChecked(true);
							} else {
								selectAllCheckBox.setChecked(false);
							}
							notifyDataSetChanged();
						}
					});
					final ProgressBar progressBar = holder.progressBar;
					// Initials are hidden by default so recycled rows start clean. Persons without
					// an image get any pending load cancelled, their initials shown, and a 48dp
					// circle colored from their names.
					holder.initialsView.setVisibility(View.GONE);
					if (person.noImage) {
						activity.getImageLoader().cancelDisplayTask(holder.avatarView);
						holder.initialsView.setVisibility(View.VISIBLE);
						holder.initialsView.setText(person.getInitialNameLetters());
						int avatarSize = UiUtils.dpToPixels(48.0F);
						InitialsDrawable drawable = new InitialsDrawable(
								avatarSize, avatarSize,
								AvatarColors.getColorForNames(
										person.firstName, person.lastName),
								Color.LTGRAY, 1.0F);
						holder.avatarView.setImageDrawable(drawable);
						progressBar.setVisibility(View.GONE);
					} else {
						// The thumbnail is loaded with the shared options. The progress bar is
						// hidden when loading completes, fails or is cancelled.
						ImageViewAware imageAware = new ImageViewAware(holder.avatarView, false);
						activity.getImageLoader()
								.displayImage(thumbnail, imageAware, activity.getDisplayImageOptions(),
										new ImageFailListener(activity, imageAware) {
											@Override
											public void onLoadingComplete(String imageUri,
													View view, Bitmap loadedImage) {
												if (view != null && view.getContext() != null) {
													if (progressBar != null) {
														progressBar.setVisibility(View.GONE);
													}
												}
											}

											@Override
											public void onLoadingFailed(String imageUri,
													View view, FailReason failReason) {
												super.onLoadingFailed(imageUri, view, failReason);
												if (view != null && view.getContext() != null) {
													if (progressBar != null) {
														progressBar.setVisibility(View.GONE);
													}
												}
											}

											@Override
											public void onLoadingCancelled(String imageUri,
													View view) {
												super.onLoadingCancelled(imageUri, view);
												if (view != null && view.getContext() != null) {
													if (progressBar != null) {
														progressBar.setVisibility(View.GONE);
													}
												}
											}
										});
					}
					// The admin badge follows the person's admin flag on every bind, so recycled
					// rows do not keep an old badge.
					if (isAdmin) {
						holder.adminView.setVisibility(View.VISIBLE);
					} else {
						holder.adminView.setVisibility(View.GONE);
					}
				}
			}
		}

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		private class MemberViewHolder
				extends RecyclerView.ViewHolder {
			public TextView nameView;
			public CheckBox checkBox;
			public ImageView avatarView;
			public TextView adminView;
			public TextView childNameView;
			public TextView initialsView;
			public ProgressBar progressBar;

			private RelativeLayout rowLayout;

			/**
			 * Looks up every child view once per holder, so binding does not search the row again.
			 */
			public MemberViewHolder(View v) {
				super(v);
				nameView = (TextView) v.findViewById(R.id.TextView_team_member_name);
				checkBox = (CheckBox) v.findViewById(R.id.CheckBox_select_team_member);
				childNameView = (TextView) v.findViewById(R.id.TextView_child_name);
				avatarView = (ImageView) v.findViewById(R.id.ImageView_sender_img);
				progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar_image_load);
				rowLayout = (RelativeLayout) v
						.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
				adminView = (TextView) v.findViewById(R.id.TextView_admin);
				initialsView = (TextView) v
						.findViewById(R.id.TextView_member_name_initials);
			}
		}

		/**
		 * Holds a header row's title and its section checkbox, whose tag stores the checked state
		 * used by the click handler.
		 */
		private class TitleViewHolder
				extends RecyclerView.ViewHolder {
			public TextView titleView;
			public CheckBox titleCheckBox;

			public TitleViewHolder(View v) {
				super(v);
				titleView = (TextView) v
						.findViewById(R.id.text_view_title);
				titleCheckBox = (CheckBox) v
						.findViewById(R.id.CheckBox_select_item);
			}
		}
	}
}
