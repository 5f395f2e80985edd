package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SignupItemDetailActivity extends BaseActivity {
	AlertDialog dialog;
	// Set when the existing attachment is to be removed on save
	private boolean destroyed;

	private String scheduleId;
	private int signupItemIndex;
	private boolean FileDownloadTask;

	private Intent resultIntent;
	private boolean fileSelected;
	private String attachmentPath;
	private byte attachmentKind = -1;

	private ArrayList<String> selectedIds;
	private PersonSelectAdapter memberAdapter;

	private SignupItem signupItem;
	private boolean awaitingFilePick;
	
	private List<Person> newVolunteers = new ArrayList<Person>();
	private boolean dirty;
	private boolean isSubmitting;
	
	private class AdapterItem {
		public int titleResId;
		public int groupType;
		public Person person;
		
		AdapterItem(Person person) {
			this.person = person;
		}
		
		AdapterItem(int titleResId, int groupType) {
			this.titleResId = titleResId;
			this.groupType = groupType;
		}
	}

	/**
	 * Builds a grouped, searchable list of members who can still be assigned and shows it in a
	 * dialog. On assign, the picked persons are appended to newVolunteers when adding a new item
	 * (index -1), or to signupItem.volunteers when editing one. A null or empty member list only
	 * shows a toast.
	 */
	private void showAddMemberDialog(NonSignupPersonResponse itemsResult) {
		Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList()");
		if (itemsResult.members != null && !itemsResult.members.isEmpty()) {
			int coach = 0;
			int players = 0;
			int favouriteContacts = 0;
			int volunteers = 0;
			// Holds Person.id values of persons already assigned, so they are not offered twice.
			// Note that selectedIds below is matched on memberId instead.
			ArrayList<String> excludeList = new ArrayList<String>(); 
			if (signupItemIndex == -1) {
				Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): get preselected ids to exclude: Add item case");
				// Adding new item: exclude the members already picked locally
				Iterator<Person> it = newVolunteers.iterator();
				while (it.hasNext()) {
					Person person = it.next();
					excludeList.add(person.id);
				}
			} else {
				if (signupItem != null && signupItem.volunteers != null) {
					Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): get preselected ids to exclude: Edit item case");
					// Editing existing item: get preselected ids from the volunteer list of the signup item
					Iterator<Person> it = signupItem.volunteers.iterator();
					while (it.hasNext()) {
						Person person = it.next();
						excludeList.add(person.id);
					}
				}
			}
			List<Person> coaches = new ArrayList<Person>();
			List<Person> theplayers = new ArrayList<Person>();
			List<Person> theparents = new ArrayList<Person>();
			List<Person> favouriteContactsTmp = new ArrayList<Person>();
			// An empty selectedIds means no restriction. Otherwise only persons whose memberId is
			// in selectedIds are shown. selectedIds must be non-null here.
			boolean acceptAll = selectedIds.isEmpty();
			for (Person person : itemsResult.members) {
				if (!excludeList.contains(person.id)) {
					if (!acceptAll && !selectedIds.contains(person.memberId)) {
						Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): Hide : "+person.getFullName());
						continue;
					}
					Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): Show : "+person.getFullName());

					// Only types 1 to 4 are placed in a group. A person with any other type is
					// left out of the list without a log line.
					if (person.type == 1) {
						coaches.add(person);
					} else if (person.type == 2) {
						theplayers.add(person);
					} else if (person.type == 3) {
						theparents.add(person);
					} else if (person.type == 4) {
						favouriteContactsTmp.add(person);
					}
				} else {
					Logger.logLine("SignupItemDetailActivity", "showMemberListToAddInSignupList(): Exclude : "+person.getFullName());
				}
			}
			
			
			// The list is flat: each group header (a title string and group type) is followed by
			// its person rows. Groups come in the order 1, 2, 3, 4, and a group with no persons
			// gets no header.
			List<AdapterItem> data = new ArrayList<AdapterItem>();
			if (!coaches.isEmpty()) {
				// teamCategory only changes the header wording. "Sport" and "School" get their own
				// labels, and any other or empty value falls back to the organizer/member labels.
				// The singular label is used when the group holds exactly one person.
				if (!TextUtils.isEmpty(itemsResult.teamCategory)) {
					if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"Sport".toLowerCase(Locale.getDefault()))) {
						if (coaches.size() == 1) {
							data.add(new AdapterItem(R.string.coach, 1));
						} else {
							data.add(new AdapterItem(R.string.coaches, 1));
						}
					} else if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"School".toLowerCase(Locale.getDefault()))) {
						if (coaches.size() == 1) {
							data.add(new AdapterItem(R.string.teacher, 1));
						} else {
							data.add(new AdapterItem(R.string.teachers, 1));
						}
					} else {
						if (coaches.size() == 1) {
							data.add(new AdapterItem(R.string.organizer, 1));
						} else {
							data.add(new AdapterItem(R.string.organizers, 1));
						}
					}
				} else {
					if (coaches.size() == 1) {
						data.add(new AdapterItem(R.string.organizer, 1));
					} else {
						data.add(new AdapterItem(R.string.organizers, 1));
					}
				}
				for (Person p1 : coaches) {
					data.add(new AdapterItem(p1));
					coach++;
				}
			}
			if (!theplayers.isEmpty()) {
				if (!TextUtils.isEmpty(itemsResult.teamCategory)) {
					if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"Sport".toLowerCase(Locale.getDefault()))) {
						if (theplayers.size() == 1) {
							data.add(new AdapterItem(R.string.player, 2));
						} else {
							data.add(new AdapterItem(R.string.players, 2));
						}
					} else if (itemsResult.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
							"School".toLowerCase(Locale.getDefault()))) {
						if (theplayers.size() == 1) {
							data.add(new AdapterItem(R.string.student, 2));
						} else {
							data.add(new AdapterItem(R.string.students, 2));
						}
					} else {
						if (theplayers.size() == 1) {
							data.add(new AdapterItem(R.string.member, 2));
						} else {
							data.add(new AdapterItem(R.string.members, 2));
						}
					}
				} else {
					if (theplayers.size() == 1) {
						data.add(new AdapterItem(R.string.member, 2));
					} else {
						data.add(new AdapterItem(R.string.members, 2));
					}
				}
				for (Person p1 : theplayers) {
					data.add(new AdapterItem(p1));
					players++;
				}
			}
			if (!theparents.isEmpty()) {
				if (theparents.size() == 1) {
					data.add(new AdapterItem(R.string.parent, 3));
				} else {
					data.add(new AdapterItem(R.string.parents, 3));
				}
				for (Person p1 : theparents) {
					data.add(new AdapterItem(p1));
					volunteers++;
				}
			}
			if (!favouriteContactsTmp.isEmpty()) {
				if (favouriteContactsTmp.size() == 1) {
					data.add(new AdapterItem(R.string.other, 4));
				} else {
					data.add(new AdapterItem(R.string.others, 4));
				}
				for (Person p1 : favouriteContactsTmp) {
					data.add(new AdapterItem(p1));
					favouriteContacts++;
				}
			}
			
			View layout = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
			layout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
			TextView title = (TextView) layout.findViewById(R.id.custom_dialog_textView_title);
			title.setText(getResources().getString(R.string.select_members_to_assign));

			RecyclerView listview = (RecyclerView)layout.findViewById(R.id.RecyclerView_email_contact_list);
			listview.setLayoutManager( new NpaLinearLayoutManager(this));
			
			// The adapter is kept across dialog openings, and setItems replaces its content with
			// this list.
			if (memberAdapter == null) {
				memberAdapter = new PersonSelectAdapter(data, players, coach, favouriteContacts, volunteers);
			} else {
				memberAdapter.setItems(data, players, coach, favouriteContacts, volunteers);
			}
			// The listeners below are anonymous classes and need a final reference.
			final PersonSelectAdapter adapter = memberAdapter;
			
			listview.setAdapter(adapter);
			
			final ImageView resetFilterView = (ImageView) layout.findViewById(R.id.ImageView_reset_filter);
			final EditText search = (EditText)layout.findViewById(R.id.EditText_search);
			
			
			search.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The text is trimmed, so whitespace-only input counts as empty, clears the
					// filter wording and hides the reset icon.
					String r = s.toString().trim();
					adapter.filterByName(r);
					if (TextUtils.isEmpty(r)) {
						resetFilterView.setVisibility(View.GONE);
					} else {
						resetFilterView.setVisibility(View.VISIBLE);
					}
				}
			});
			
			
			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
					    (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							UiUtils.hideKeyboardAndRestore(SignupItemDetailActivity.this, search);
							return true;
						}
					return false;
				}
			});
			
			
			resetFilterView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					adapter.filterByName(null);
					resetFilterView.setVisibility(View.GONE);
					// setText fires afterTextChanged again with empty text, which filters by ""
					// and hides the icon a second time.
					search.setText(null);
				}
			});
			
			// Returns false so the list still scrolls and takes taps after the keyboard is hidden.
			listview.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					UiUtils.hideKeyboardAndRestore(SignupItemDetailActivity.this, search);
					return false;
				}
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setView(layout);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.assign, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dlgInterface, int which) {

					// dialog points to this dialog because it is assigned before show() below.
					dialog.dismiss();
					// Marked dirty even when nothing was selected.
					dirty = true;
					if (adapter != null) {
						ArrayList<Person> newList = adapter.getSelectedPersons();
						if (signupItemIndex == -1) {
							Logger.logMessage("SignupItemDetailActivity", "assign: NEW: Add members in local cache");
							Iterator<Person> it = newList.iterator();
							while (it.hasNext()) {
								Person person = it.next();
								// Plain append. Duplicates are only avoided because excludeList
								// kept assigned persons out of the list.
								newVolunteers.add(person);
							}
						} else {
							Logger.logMessage("SignupItemDetailActivity", "assign: Existing: Update item");
							if (signupItem != null) {
								Logger.logMessage("SignupItemDetailActivity", "assign: Add members");
								if(signupItem.volunteers == null) {
									signupItem.volunteers = new ArrayList<Person>();
								}
								Iterator<Person> it = newList.iterator();
								while (it.hasNext()) {
									Person person = it.next();
									signupItem.volunteers.add(person);
								}
							}
						}
						renderVolunteers3();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SignupItemDetailActivity.this.dialog.dismiss();
				}
			});
			// Any earlier picker is dismissed so only one is open and the field refers to the one
			// shown now.
			if (this.dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
			}
			this.dialog =builder.create();
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.show();
		} else {
			ToastUtils.showToast(R.string.no_more_member_for_signup, this, true);
		}
	
	}
	
	/**
	 * Opens a 12-hour picker (the last argument false). On set, the text shows the formatted time
	 * and the tag gets minutes since midnight, e.g. 14:30 gives "870".
	 */
	private void showTimePickerDialog9(int hour, int min, final TextView textView, final ImageView clearView) {
		Logger.logLine("SignupItemDetailActivity", "showTimePickerDialog() : range not fixed");
		TimePickerDialog datePickerDialog =
				new TimePickerDialog(SignupItemDetailActivity.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								String date = UiUtils.formatTime12Hour(hourOfDay, minute, true);
								textView.setText(date);
								clearView.setVisibility(View.VISIBLE);
								// Tag holds the picked time as minutes since midnight
								textView.setTag(""+ ((hourOfDay*60) + minute));
							}
						}, hour, min, false);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes only the first Search key press so it does not act while the picker is
				// open. Repeats and all other keys pass through.
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
			}
		});
		datePickerDialog.show();
	}
	

	final void notifyUpdate(String title, String msg) {
		getMessageBlocker().blockMemberMessaging5(false, title, msg);
	}
	
	
	/**
	 * Reads the item fields from the bundle, builds a local SignupItem plus the request map, then
	 * creates the item (index -1) or updates it. The bundle must be non-null. Absent keys give
	 * null values that still go into the map.
	 */
	private void saveSignupItem4(boolean notifyUpdate, Bundle savedInstanceState) {
		Logger.logMessage("SignupItemDetailActivity", "updateSignupItem()");
		
		
		String signupItemName = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_NAME");
		String signupItemCount = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_COUNT");
		String signupItemTime = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_TIME");
		String signupItemEndTime = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_END_TIME");
		String signupItemNotes = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_NOTES");
		String signupEmailContactIds = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_MEMBER_IDS");
		String signupItemEventIds = savedInstanceState.getString("SignupItemDetailActivity#SIGNUP_ITEM_EVENT_IDS");

	
		final SignupItem signupItem1 = new SignupItem();
		signupItem1.name = signupItemName;
		signupItem1.count = signupItemCount;
		signupItem1.notes = signupItemNotes;
		signupItem1.time = signupItemTime;
		signupItem1.endTime = signupItemEndTime;
		signupItem1.memberIds = new ArrayList<String>();
		
		// memberIds holds Person.id values. For an edit, volunteers is the same list object as
		// signupItem.volunteers, not a copy.
		if (signupItemIndex == -1) {
			Iterator<Person> it = newVolunteers.iterator();
			while (it.hasNext()) {
				Person p = it.next();
				signupItem1.memberIds.add(p.id);
			}
		} else {
			if (signupItem != null && signupItem.volunteers != null) {
				Iterator<Person> it = signupItem.volunteers.iterator();
				while (it.hasNext()) {
					Person p = it.next();
					signupItem1.memberIds.add(p.id);
				}
				signupItem1.volunteers = signupItem.volunteers;
			}
		}
		
		HashMap<String, String> foreignKeyValuesmap = new HashMap<String, String>();
		// A non-empty event ids value replaces scheduleId in the request.
		foreignKeyValuesmap.put("scheduleId", TextUtils.isEmpty(signupItemEventIds) ? scheduleId : signupItemEventIds);
		foreignKeyValuesmap.put("name", signupItemName);
		foreignKeyValuesmap.put("count", signupItemCount);
		foreignKeyValuesmap.put("notes", signupItemNotes);
		foreignKeyValuesmap.put("time", signupItemTime);
		foreignKeyValuesmap.put("endTime", signupItemEndTime);
		// The request's memberIds comes from the bundle string, separate from the list built from
		// volunteers above.
		foreignKeyValuesmap.put("memberIds", signupEmailContactIds);
		foreignKeyValuesmap.put("notify", notifyUpdate ? "true" : "false");
		
		File newFile = null;
        // Removal takes precedence over a newly selected file. newFile stays null, so nothing is
        // uploaded.
        if (destroyed) {
        	foreignKeyValuesmap.put("removeAttachment", "true");
        } else if (fileSelected){
    		// Kind 8 takes the file from createImageFile() instead of attachmentPath.
    		if (attachmentKind != 8) {
    			newFile = new File(attachmentPath);
    		} else {
    			newFile = createImageFile();
    		}
    		// A missing file aborts the save with dialog 1 and the no-SD-card message, and no
    		// request is sent. The same bundle carries the dialog title and text.
    		if (newFile == null || !newFile.exists()) {
    			savedInstanceState.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
    			savedInstanceState.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources().getString(R.string.dialog_message_no_sd_card));
    			showCustomDialog47(1, savedInstanceState);
    			return;
    		}
    	}
        
		// Any index other than -1 means editing, and signupItem must be non-null on this path.
		if (signupItemIndex != -1) {
			Logger.logMessage("SignupItemDetailActivity", "updateSignupItem(): Update item on server");
			signupItem1.signupItemId = signupItem.signupItemId;
			foreignKeyValuesmap.put("signupItemId", signupItem.signupItemId);
			getMessageBlocker().updateSignupItemOfEvent3(foreignKeyValuesmap, newFile, signupItem1);
		} else {
			Logger.logMessage("SignupItemDetailActivity", "updateSignupItem(): create item on server");

			getMessageBlocker().addSignupItemToEvent3(foreignKeyValuesmap, newFile, signupItem1);
		}
	}
	
	private class ScheduleRow{
		int index;
		Schedule schedule;
		DateLabels dateLabels;
		
		ScheduleRow(int index, Schedule schedule, DateLabels dateLabels) {
			this.index = index;
			this.schedule = schedule;
			this.dateLabels = dateLabels;
		}
	}

	private class DateLabels {
		String day;
		String month;
		String date;
		String dayName;
		boolean allDay;
		boolean accented;
		
		DateLabels(String day, String month, String date, String dayName, boolean isDue, boolean allDay, boolean accented) {
			this.day = day;
			this.month = month;
			this.date = date;
			this.dayName = dayName;
			this.allDay = allDay;
			this.accented = accented;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("SignupItemDetailActivity", "onActivityResult()");
		// Re-attached first so callbacks from the blocker reach this instance.
		getMessageBlocker().setActivity(SignupItemDetailActivity.this);
		// Stored before the finishing check, so it is kept even when the result is ignored.
		resultIntent = data;
		if (isFinishing()) {
			super.onActivityResult(requestCode, resultCode, data);
            return;
        }
		// Camera (1) and gallery (2) both end with the image at the createImageFile() path and
		// then start a square (1:1) crop with request 3.
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			Logger.logMessage("SignupItemDetailActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			isSubmitting = true;
            File imageFile = createImageFile();
		   // Without a usable file the crop is not started and the result is dropped.
		   if (imageFile != null && imageFile.getPath() != null ) {
			   
			   MediaUtils.scanFile(imageFile, SignupItemDetailActivity.this);
			   Intent intent = new Intent(this, CropImage.class);
			   intent.putExtra("image-path", imageFile.getPath());
		       // Set scale to true as default
		       intent.putExtra("scale", true);
		       intent.putExtra("aspectX", 1);
		       intent.putExtra("aspectY", 1);
			   startActivityForResult(intent, 3);
		   }
		}
		else if (requestCode == 2
				&& resultCode == RESULT_OK) {
			Logger.logMessage("SignupItemDetailActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");
			isSubmitting = false;
			// data is assumed non-null whenever the result is RESULT_OK.
			Uri uri = data.getData();
			if ( uri != null ) {
				try {
		            File imageFile = createImageFile();
				   if (imageFile != null && imageFile.getPath() != null ) {
					   
					   // The gallery content is copied to the same path the camera uses, so crop
					   // and save read one location.
					   FileSystemHelper.copyStreamToFile2(getContentResolver().openInputStream(uri), imageFile.getPath());
					   MediaUtils.scanFile(imageFile, SignupItemDetailActivity.this);
					   Intent intent = new Intent(this, CropImage.class);
					   intent.putExtra("image-path", imageFile.getPath());
				       // Set scale to true as default
				       intent.putExtra("scale", true);
				       intent.putExtra("aspectX", 1);
				       intent.putExtra("aspectY", 1);
					   startActivityForResult(intent, 3);
				   }
				} catch (FileNotFoundException fnfe) {
					Log.e("SignupItemDetail", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + fnfe.getMessage());
				} catch (Exception e) {
					Log.e("SignupItemDetail", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
					
				}
			}
		}
		
		else if (requestCode == 3
				&& resultCode == RESULT_OK) {
			Logger.logMessage("SignupItemDetailActivity", "onActivityResult(): PICTURE_CROP");
			// Set only when the crop returns RESULT_OK.
			FileDownloadTask = true;
		}

		else if (requestCode == 4
				&& resultCode == RESULT_OK) {
			isSubmitting = false;
			awaitingFilePick = true;
		} 
		// Reached by every path except the early return above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	
}
