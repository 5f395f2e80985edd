package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c.g.j.h_2;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SignupItemDetailActivity extends BaseActivity {

	private static final String TAG = "SignupItemDetailActivity";

	private static final String SCHEDULE_ID = "SignupItemDetailActivity#SCHEDULE_ID";
	private static final String TEAM_ID = "SignupItemDetailActivity#TEAM_ID";
	private static final String START_TIME = "SignupItemDetailActivity#START_TIME";
	private static final String END_TIME = "SignupItemDetailActivity#END_TIME";
	private static final String STRING_EXTRA_SELECTED_IDS = "SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS";
	private static final String SIGNUP_ITEM_INDEX = "SignupItemDetailActivity#SIGNUP_ITEM_INDEX";
	private static final String INT_EXTRA_PRIVILEGE = "SignupItemDetailActivity#INT_EXTRA_PRIVILEGE";
	private static final String IS_FOR_MULTIPLE_TEAM = "SignupItemDetailActivity#IS_FOR_MULTIPLE_TEAM";

	private static final String DIALOG_TITLE = "SignupItemDetailActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "SignupItemDetailActivity#DIALOG_MESSAGE";
	private static final String SAVE_CONFIRM = "SignupItemDetailActivity#SAVE_CONFIRM";
	private static final String SIGNUP_ITEM_COUNT = "SignupItemDetailActivity#SIGNUP_ITEM_COUNT";

	/**
	 * These ids are passed to showCustomDialog to select the dialog to show.
	 */
	private static final int DIALOG_YES_NO_CANCEL = 1;
	private static final int DIALOG_DELETE_POST_CONFIRM = 108;

	private ScheduleListHandler handler;
	private RequestHandler attachTask;
	String teamId;
	private SignupItem signupItem;
	private Intent pickerIntent;
	AlertDialog alertDialog;
	private EditText editText;
	LinearLayout memberDeleteButtons;
	private CheckBox checkBox;
	private String scheduleId;
	private String startTime;
	private String endTime;
	private String attachmentPath;
	private ArrayList<String> selectedIds;
	private int signupItemIndex;
	private int privilege;
	boolean deleteMode;
	private boolean fileSelected;
	private boolean destroyed;
	private boolean isCancelled;
	private boolean isForMultipleTeam;
	private boolean isUpdating;
	private boolean awaitingCameraCapture;
	private boolean awaitingFilePick;
	private boolean dirty;
	/**
	 * These are the schedule ids currently checked in the adapter. The click handler adds an id
	 * only if it is absent, so no id appears twice.
	 */
	private ArrayList<String> pendingScheduleIds = new ArrayList<String>();
	ArrayList<String> selectedMembers = new ArrayList<String>();
	private int signupItemCount;
	/**
	 * This stays -1 until onResume attaches a camera image or a picked file.
	 */
	private byte attachmentKind = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");
		setContentView(R.layout.activity_signup_item_detail);
		handler = new ScheduleListHandler(this);
		attachTask = new RequestHandler();
		attachTask.setActivity(this);
		if (savedInstanceState != null) {
			scheduleId = savedInstanceState.getString(SCHEDULE_ID);
			teamId = savedInstanceState.getString(TEAM_ID);
			startTime = savedInstanceState.getString(START_TIME);
			endTime = savedInstanceState.getString(END_TIME);
            selectedIds = savedInstanceState.getStringArrayList(STRING_EXTRA_SELECTED_IDS);
			signupItemIndex = savedInstanceState.getInt(SIGNUP_ITEM_INDEX);
			privilege = savedInstanceState.getInt(INT_EXTRA_PRIVILEGE);
			isForMultipleTeam = savedInstanceState.getBoolean(IS_FOR_MULTIPLE_TEAM);
			// The count defaults to 0 when the saved state has no entry for it.
			signupItemCount = savedInstanceState.getInt(SIGNUP_ITEM_COUNT, 0);
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				scheduleId = intent.getExtras().getString(SCHEDULE_ID);
				teamId = intent.getExtras().getString(TEAM_ID);

				startTime = intent.getExtras().getString(START_TIME);
				endTime = intent.getExtras().getString(END_TIME);

                selectedIds = intent.getStringArrayListExtra(STRING_EXTRA_SELECTED_IDS);
				// -1 marks a signup item that has no index yet. onCreateOptionsMenu relies on this
				// to keep Delete hidden.
				signupItemIndex = intent.getExtras().getInt(SIGNUP_ITEM_INDEX, -1);
				privilege = intent.getExtras().getInt(INT_EXTRA_PRIVILEGE, 0);
				isForMultipleTeam = intent.getExtras().getBoolean(IS_FOR_MULTIPLE_TEAM);
				signupItemCount = intent.getIntExtra(SIGNUP_ITEM_COUNT, 0);
			}
		}
		// After this, selectedIds is never null, so onSaveInstanceState always writes a list.
		if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
		initActionbarItems();
		bindViews();
		loadBannerAd((AdView)findViewById(R.id.ad_view));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		// The menu is rebuilt from scratch on every call, including after delete mode changes, so
		// items are never inflated twice.
		menu.clear();
		if (deleteMode) {
			// In delete mode, only the title changes, to show how many members are selected. No
			// menu items are added.
			getToolbarHelper().setTitleText(String.format(getResources().getString(R.string.number_of_members_selected), selectedMembers.size() + ""));
		} else {
			getToolbarHelper().setTitleRes(R.string.signup_item);
			getMenuInflater().inflate(R.menu.delete_menu_item, menu);
			menu.findItem(R.id.menu_delete).setVisible(false);
			menu.findItem(R.id.menu_delete).setTitle(R.string.delete_item);
			getMenuInflater().inflate(R.menu.ok_menu_item, menu);
			View view = h_2.b(menu.findItem(R.id.menu_ok));
			view.findViewById(R.id.View_line).setVisibility(View.GONE);
			// Taps on the custom action view are forwarded as a menu_ok selection, which goes
			// through onOptionsItemSelected to saveSignupItem(true).
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menu.performIdentifierAction(R.id.menu_ok, 0);
				}
			});
			((TextView)view.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));
			// Delete appears only for an existing item, meaning the index is not -1 and signupItem
			// is loaded, and only when privilege passes the 2048 check.
			if (signupItemIndex != -1 && signupItem != null) {
				if (Person.hasPrivilege(privilege, 2048)) {
					menu.findItem(R.id.menu_delete).setVisible(true);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		// The signup item service is reset whenever this activity is destroyed.
		RequestManager.getInstance().resetSignupItemService();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press of the search key and a long press of the menu key are consumed and do
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// In delete mode, back leaves delete mode instead of closing the screen. It clears the
			// selection and restores the views that delete mode hid.
			if (deleteMode) {
				deleteMode = false;
				selectedMembers.clear();
				findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.VISIBLE);
				findViewById(R.id.RelativeLayout_top_container).setVisibility(View.VISIBLE);
				findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);
				memberDeleteButtons.setVisibility(View.GONE);
				renderVolunteers();
				refreshOptionsMenu();
			} else {
				if (dirty) {
					Bundle data = new Bundle(3);
					data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					data.putString(DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
					data.putBoolean(SAVE_CONFIRM, true);
					showCustomDialog(DIALOG_YES_NO_CANCEL, data);
					// dirty is cleared as soon as the prompt is shown, so a second back press
					// finishes without asking again.
					dirty = false;
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				// This mirrors the back-key handling in onKeyDown. Keep the two in step.
				if (deleteMode) {
					deleteMode = false;
					selectedMembers.clear();
					memberDeleteButtons.setVisibility(View.GONE);
					findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.VISIBLE);
					findViewById(R.id.RelativeLayout_top_container).setVisibility(View.VISIBLE);
					findViewById(R.id.ImageView_assign_members).setVisibility(View.VISIBLE);
					renderVolunteers();
					refreshOptionsMenu();
				} else {
					if (dirty) {
						Bundle data = new Bundle(3);
						data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						data.putString(DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
						data.putBoolean(SAVE_CONFIRM, true);
						showCustomDialog(DIALOG_YES_NO_CANCEL, data);
						dirty = false;
					} else {
						finish();
					}
				}
			}
				break;

			case R.id.menu_ok:
				saveSignupItem(true);
				break;
			case R.id.menu_delete:
			{
				if (signupItem != null) {
					Bundle b = new Bundle(2);
					b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					// The warning differs depending on whether a scheduleId was supplied: either a
					// plain delete, or removal from all member profiles.
					b.putString(DIALOG_MESSAGE, (TextUtils.isEmpty(scheduleId)) ? getResources().getString(R.string.want_to_delete_signup_item) : getResources().getString(R.string.delete_item_remove_from_all_member_profile));
					showCustomDialog(DIALOG_DELETE_POST_CONFIRM, b);
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class ScheduleRow {

		int index;
		Schedule schedule;
		DateLabels dateLabels;

		ScheduleRow(int index, Schedule schedule, DateLabels dateLabels) {
			this.index = index;
			this.schedule = schedule;
			this.dateLabels = dateLabels;
		}
	}

	private class ScheduleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private ArrayList<ScheduleRow> items;

		ScheduleAdapter(Activity activity, ArrayList<ScheduleRow> items) {
			this.activity = activity;
            inflater = LayoutInflater.from(activity);
			this.items = items;
		}

		private boolean allSchedulesSelected() {
			boolean value = false;
			if (items != null) {
				int count = 0;
				for (ScheduleRow item: items) {
					if (item != null && item.schedule != null) {
						count++;
					}
				}
				// This compares counts, not ids. It holds only while pendingScheduleIds has no
				// duplicates and contains only ids from these rows, which is why the click handler
				// checks contains before adding.
				if (pendingScheduleIds.size() == count) {
					value = true;
				}
			}
			return value;
		}

		void rebuildSelectedIds() {
			if (items != null) {
				pendingScheduleIds.clear();
				for (ScheduleRow row: items) {
					// Rows with a null schedule or an empty scheduleId are never added, so those
					// rows never show as checked.
					if (row != null && row.schedule != null && !TextUtils.isEmpty(row.schedule.scheduleId)) {
						pendingScheduleIds.add(row.schedule.scheduleId);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getHeaderView(int i, View contentView, ViewGroup viewgroup) {
			HeaderHolder holder;
			// A recycled header view is reused only if its tag is a HeaderHolder. Any other view
			// is replaced with a fresh inflate.
			if (contentView != null && contentView.getTag() instanceof HeaderHolder) {
				holder = (HeaderHolder)contentView.getTag();
			} else {
				contentView = inflater.inflate(R.layout.list_section_header, viewgroup, false);
				holder = new HeaderHolder(contentView);
				contentView.setTag(holder);
			}
			DateLabels dateLabels = items.get(i).dateLabels;
			if (dateLabels != null) {
				holder.titleView.setText(dateLabels.dayName);
				holder.dateView.setText(dateLabels.day);
				holder.monthView.setText(dateLabels.month);
				holder.yearView.setText(dateLabels.date);
			}
			holder.plusIcon.setVisibility(View.GONE);
			Resources resources = activity.getResources();
			if (dateLabels != null && dateLabels.allDay) {
				holder.root.setBackgroundColor(resources.getColor(R.color.theme_color));
				holder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_ink));
			} else if (dateLabels != null && dateLabels.accented) {
				holder.root.setBackgroundColor(resources.getColor(R.color.green));
				holder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
			} else {
				holder.root.setBackgroundColor(resources.getColor(R.color.gray_dark));
				holder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
			}
			return contentView;
		}

		@Override
		public long getHeaderId(int i) {
			if (items == null) {
				return 0;
			}
			// Rows that share the same index are grouped under one sticky header. getHeaderView
			// takes its labels from the dateLabels of the row at i.
			return items.get(i).index;
		}

		void clearSelection() {
			pendingScheduleIds.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Resources resources = activity.getResources();
			final RowHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_for_selecting_multi_event, parent, false);
				holder = new RowHolder(convertView);
				convertView.setTag(holder);
			} else {
                // Recycled row views are assumed to carry the RowHolder set when they were
                // inflated.
                holder = (RowHolder) convertView.getTag();
            }
			final Schedule schedule = items.get(position).schedule;
			if (schedule != null) {
				StringBuilder sb = new StringBuilder();
				if (!TextUtils.isEmpty(schedule.scheduleName)) {
					sb.append(schedule.scheduleName);
					// When scheduleName is non-empty, type must be non-null, because
					// equalsIgnoreCase is called on it.
					if (schedule.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
						sb.append(" (A)");
					} else if (schedule.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
						sb.append(" (H)");
					}
				} else {
					sb.append(schedule.type);
				}
				holder.typeText.setText(sb);
				sb = new StringBuilder();
				if (schedule.customStart) {
					sb.append(schedule.startType);
					// For a custom start, the startType text is shown as is. It turns red only
					// when it matches the cancelled string, ignoring case and surrounding
					// whitespace.
					if (!TextUtils.isEmpty(sb.toString()) && sb.toString().trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) {
						holder.timeText.setTextColor(resources.getColor(R.color.red_cross_color));
					} else {
						holder.timeText.setTextColor(resources.getColor(R.color.primary_text));
					}
				} else {
					holder.timeText.setTextColor(resources.getColor(R.color.primary_text));
					if (!TextUtils.isEmpty(schedule.startTime)) {
						// startTime holds minutes since midnight and must be numeric, or
						// Integer.parseInt throws NumberFormatException. For example, "570" gives
						// 570 / 60 = 9 and 570 % 60 = 30, which displays as 9:30.
						int start = Integer.parseInt(schedule.startTime);
						String startTimeString = UiUtils.formatTime12Hour((start)/60 , (start)%60, true);
						// The end time is shown only when endTime is non-empty and duration is
						// positive. Otherwise the row shows the start time alone.
						if (!TextUtils.isEmpty(schedule.endTime) && schedule.duration > 0) {
							int end = Integer.parseInt(schedule.endTime);
							String endTimeString = UiUtils.formatTime12Hour((end)/60 , (end)%60, true);
							sb.append(startTimeString + " - " + endTimeString);
						} else {
							sb.append(startTimeString);
						}
					}
				}
				holder.timeText.setText(sb);
				if(pendingScheduleIds.contains(schedule.scheduleId)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				holder.rowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The toggle reads the checkbox as last bound. notifyDataSetChanged then
						// rebinds every checkbox from pendingScheduleIds, so that list is the
						// single source of truth.
						if (holder.checkBox.isChecked()) {
							pendingScheduleIds.remove(schedule.scheduleId);
						} else if (!pendingScheduleIds.contains(schedule.scheduleId)) {
							pendingScheduleIds.add(schedule.scheduleId);
						}
						notifyDataSetChanged();
					}
				});
				// This recomputes the activity-level checkBox on every row bind, so it stays
				// checked only while every row that has a schedule is pending.
				checkBox.setChecked(allSchedulesSelected());
			}
			return convertView;
		}


		private class HeaderHolder {

			View root;
			TextView titleView;
			ImageView plusIcon;
			TextView dateView;
			TextView monthView;
			TextView yearView;
			RelativeLayout dateContainer;

			public HeaderHolder(View root) {
				this.root = root;
				titleView = (TextView)root.findViewById(R.id.TextView_title);
				plusIcon = (ImageView)root.findViewById(R.id.ImageView_plus);
				dateView = (TextView)root.findViewById(R.id.TextView_date_part);
				monthView = (TextView)root.findViewById(R.id.TextView_month_part);
				yearView = (TextView)root.findViewById(R.id.TextView_year_part);
				dateContainer = (RelativeLayout)root.findViewById(R.id.RelativeLayout_date_container);
			}
		}

		private class RowHolder {

			RelativeLayout rowLayout;
			TextView typeText;
			TextView timeText;
			CheckBox checkBox;

			RowHolder(View view) {
				typeText = (TextView)view.findViewById(R.id.text_view_schedule_list_sport_name_type);
				rowLayout = (RelativeLayout)view.findViewById(R.id.RelativeLayout_row);
				timeText = (TextView)view.findViewById(R.id.TextView_schedule_list_time);
				checkBox = (CheckBox)view.findViewById(R.id.CheckBox_event);
			}
		}
	}

	private class DateLabels {

		String day;
		String month;
		String date;
		boolean allDay;
		boolean accented;
		String dayName;

		DateLabels(String day, String month, String date, String dayName, boolean IHasTopics, boolean allDay, boolean accented) {
			this.day = day;
			this.month = month;
			this.date = date;
			this.dayName = dayName;
			this.allDay = allDay;
			this.accented = accented;
		}
	}
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		getMessageBlocker().setActivity(null);
		// This is paired with onResume: the message blocker is detached and isCancelled is set
		// while the screen is paused.
		isCancelled = true;
		dismissActiveDialog();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		getMessageBlocker().setActivity(this);
		isCancelled = false;
		// These flags are consumed only once here. Each branch clears its flag first so that a
		// later resume does not attach the file again.
		if (awaitingCameraCapture) {
			// back from the camera: attach the captured image
			awaitingCameraCapture = false;
			fileSelected = true;
			destroyed = false;
			dirty = true;
			// The previous attachment is dropped before attachmentPath is overwritten, so the old
			// path is still available to deleteAttachment.
			deleteAttachment(false);
			attachmentPath = createImageFile().getPath();
			// Camera captures always use kind 8. Picked files take their kind from
			// FileSystemHelper.getFileTypeCode.
			attachmentKind = 8;
			renderAttachment();
		} else {
			if (awaitingFilePick) {
				// back from the file picker: attach the chosen file
				awaitingFilePick = false;
				fileSelected = true;
				destroyed = false;
				dirty = true;
				deleteAttachment(false);
				// pickerIntent must already hold the picker result whenever awaitingFilePick is
				// true, or this line throws a NullPointerException.
				attachmentPath = pickerIntent.getStringExtra("FilePickerActivity#FILE_PATH");
				attachmentKind = FileSystemHelper.getFileTypeCode(attachmentPath);
				renderAttachment();
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SCHEDULE_ID, scheduleId);
		outState.putString(TEAM_ID, teamId);
		outState.putString(START_TIME, startTime);
		outState.putString(END_TIME, endTime);
        outState.putStringArrayList(STRING_EXTRA_SELECTED_IDS, selectedIds);
		outState.putInt(SIGNUP_ITEM_INDEX, signupItemIndex);
		outState.putInt(INT_EXTRA_PRIVILEGE, privilege);
		outState.putBoolean(IS_FOR_MULTIPLE_TEAM, isForMultipleTeam);
		outState.putInt(SIGNUP_ITEM_COUNT, signupItemCount);
		super.onSaveInstanceState(outState);
	}

}
