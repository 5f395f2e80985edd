package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputEditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TeamRoasterActivity extends BaseActivity {
		
	private String teamCategory;	
	private int memberType;
	private int selectedTeamCount = 0;	
	private boolean isCcEmailTarget;
	private HashMap<String, RelativeLayout> teamRows = new HashMap<>();	
	AlertDialog dialog;
	private String teamLabel;	
	private TextView emptyText;
	private ArrayList<Team> teams;	
	private ImageView photoView;
	private TeamListAdapter teamListAdapter;	
	private CheckBox selectAll;
	private TextInputEditText cityField;
	private TextInputEditText emailInput;
	private TextInputEditText lastNameField;
	private RelativeLayout addressRow;
	private TeamDetailResponse teamDetail;
	private TextInputEditText emailInput2;	
	private Bitmap photo;
	private boolean hasPhoto, isNew;	
	private boolean isCityFieldTarget;
	private TextInputEditText parentEmailInput;
	
	TeamRoasterActivity activity;
	
	private class TitleViewHolder extends RecyclerView.ViewHolder {
		public TextView titleText;

		public TitleViewHolder(View itemView) {
			super(itemView);
			titleText = itemView.findViewById(R.id.text_view_title);
		}		
	}		
	
	/**
	 * Builds the recipient list for the SMS selection screen and opens it. Each group (coaches,
	 * players, parents, others) adds one group entry holding every eligible member id, followed by
	 * one entry per eligible person. A person is eligible when they are not the current user and
	 * have a primary or secondary phone. With no team detail, the list is empty but the screen
	 * still opens.
	 */
	final void launchSmsToMember(String pos) {
		activity.getResources();
		ArrayList<PersonRecord> records = new ArrayList<PersonRecord>();
		PersonRecord record = null;
		
		if(teamDetail != null && teamDetail.team != null) {
			if(teamDetail.team.coaches != null && !teamDetail.team.coaches.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.coaches) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				int size = teamDetail.team.coaches.size();
				String recordName = "";
								
				// "Sport" picks coach labels and "School" picks teacher labels. Any other or empty
				// category falls back to organizer labels.
				if(!TextUtils.isEmpty(teamCategory)) {
					if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						recordName = size > 0? (getResources().getString(R.string.coaches)): getResources().getString(R.string.coach);
					else if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						recordName = size > 0? getResources().getString(R.string.teachers): getResources().getString(R.string.teacher);
					else
						recordName = size > 0? getResources().getString(R.string.organizers): getResources().getString(R.string.organizer);
				} else
					recordName = size > 0? getResources().getString(R.string.organizers): getResources().getString(R.string.organizer);
				
				// The group entry is added only when at least one member can be texted, so no
				// group entry ever has zero ids.
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.coaches) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
			
			if(teamDetail.team.players != null && !teamDetail.team.players.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.players) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				int size = teamDetail.team.players.size();
				String recordName = "";
								
				if(!TextUtils.isEmpty(teamCategory)) {
					if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
						recordName = size > 0? (getResources().getString(R.string.players)): getResources().getString(R.string.player);
					else if(teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
						recordName = size > 0? getResources().getString(R.string.students): getResources().getString(R.string.student);
					else
						recordName = size > 0? getResources().getString(R.string.members): getResources().getString(R.string.member);
				} else
					recordName = size > 0? getResources().getString(R.string.members): getResources().getString(R.string.member);
				
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.players) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
			
			if(teamDetail.team.parents != null && !teamDetail.team.parents.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.parents) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				String recordName = teamDetail.team.parents.size() > 0 ? getResources().getString(R.string.parents): getResources().getString(R.string.parent);
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.parents) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
			
			if(teamDetail.team.others != null && !teamDetail.team.others.isEmpty()) {
				ArrayList<String> memberIds = new ArrayList<String>();
				for(Person p : teamDetail.team.others) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						memberIds.add(p.memberId);
					}
				}
				String recordName = teamDetail.team.others.size() > 0 ? getResources().getString(R.string.others): getResources().getString(R.string.other);
				if(memberIds.size() > 0) {
					record = new PersonRecord(recordName, memberIds);
					records.add(record);
				}
				for(Person p : teamDetail.team.others) {
					if(!p.isMemberIsYou() && (!TextUtils.isEmpty(p.phone) || !TextUtils.isEmpty(p.secondaryPhone))) {
						record = new PersonRecord(p);
						records.add(record);
					}
				}
			}
		}
			
		((MainApplication)activity.getApplication()).notificationItems = records;
		Intent intent = new Intent(activity, SMSMemberSelectionActivity.class);
		intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", pos);
		startActivity(intent);
	}
	
	/**
	 * Shows one message dialog whose buttons depend on id. Both a title and a message are
	 * required; without them the call only logs and returns. An id not handled below gives a
	 * dialog with no buttons.
	 */
	private void showCustomDialog54(int id, Bundle bundle) {
		if(bundle == null || !bundle.containsKey("TeamRoasterActivity#DIALOG_TITLE") || !bundle.containsKey("TeamRoasterActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("TeamRoasterActivity", "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Consumes the first press of the search key so it cannot act while the dialog is up.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(bundle.getString("TeamRoasterActivity#DIALOG_TITLE"));
		builder.setMessage(bundle.getString("TeamRoasterActivity#DIALOG_MESSAGE"));
		switch(id) {
			case 30:
				// After OK, the last name field is cleared and focused so the user can re-enter
				// it.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
						lastNameField.setText(null);
						lastNameField.requestFocus();
					}						
				});
				break;
				
			case 29:
				// After OK, the email field is cleared and focused so the user can re-enter it.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
						emailInput.setText(null);
						emailInput.requestFocus();
					}						
				});
				break;
				
			case 45:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
						// Yes sends the add request for the current member type: 1 for a player, 2
						// for a coach, 3 for another member. Any other type only closes the
						// dialog.
						if(memberType == 2)
							prepareAddCoachRequest2();
						else if(memberType == 3)
							prepareAddOtherMemberRequest2();
						else if(memberType == 1)
							prepareAddPlayerRequest2();
					}						
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();
					}						
				});
				break;
				
			case 12:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamRoasterActivity.this.dialog.dismiss();						
					}						
				});
				break;
				
			case 1:
				// When more members can be added, Yes stays on this screen and No finishes the
				// activity. Otherwise a plain OK only closes.
				if(bundle.containsKey("TeamRoasterActivity#ADD_MORE_MEMBER")) {
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeamRoasterActivity.this.dialog.dismiss();
						}						
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeamRoasterActivity.this.dialog.dismiss();
							activity.finish();
						}
					});
				} else {
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TeamRoasterActivity.this.dialog.dismiss();
						}
					});
				}
				break;
		}
		// Only one dialog is tracked in the field, so the previous one is dismissed before being
		// replaced.
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Picks one email address from the device contacts. Select-all and the filter row are hidden
	 * because a single tap ends the choice.
	 */
	private void showEmailAddressList() {
		Logger.logMessage("TeamRoasterActivity", "showEmailAddressListDlg()");
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.layout_add_email_contacts, null);
		view.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);		
		view.findViewById(R.id.RelativeLayout_filter_container).setVisibility(View.GONE);
		TextView title = (TextView)view.findViewById(R.id.custom_dialog_textView_title);
		title.setText(activity.getResources().getString(R.string.label_select_email_add));
		
		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView_email_contact_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(TeamRoasterActivity.this));
		final ArrayList<ShareUtil.EmailContact> contacts = ShareUtil.getEmailContacts(activity);
		final ShareUtil.EmailContactAdapter adapter = new ShareUtil.EmailContactAdapter(activity, contacts);
		adapter.setMultiSelect(true);
		adapter.setShowCheckBoxes(true);
		recyclerView.setAdapter(adapter);
		adapter.setContactSelectListener(new ShareUtil.ContactSelectListener() {
			@Override
			public void onContactSelected(int itemPos) {
				// Guards against a position past the end of the list, and against an empty list.
				if(!contacts.isEmpty() && contacts.size() - 1 >= itemPos) {
					// The address goes to only one field, in this priority: the second email when
					// isNew, then the parent email, then the city field. If none of the flags is
					// set, nothing is written.
					if(isNew)
						emailInput2.setText(contacts.get(itemPos).email);
					else if(isCcEmailTarget)
						parentEmailInput.setText(contacts.get(itemPos).email);
					else if(isCityFieldTarget)
						cityField.setText(contacts.get(itemPos).email);
				}
				// The field is nulled after dismissing, so later callers see no open dialog.
				if(dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}						 
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher).setView(view).setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TeamRoasterActivity.this.dialog.dismiss();
				}					
			});
		if(this.dialog != null)
			this.dialog.dismiss();
		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(true);
		this.dialog.show();
	}

	private void showPictureChooser() {
		dismissDialog();
		final AlertDialog.Builder builder = new AlertDialog.Builder(TeamRoasterActivity.this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);		
		final CharSequence[] options;
		final Resources resources = getResources();
		// The menu always offers the gallery. Camera is added only when the device has one, and
		// remove only when a picture is set.
		if(hasPhoto) {
			if(!UiUtils.hasCamera(TeamRoasterActivity.this)) {
				options = new CharSequence[] {
						resources.getString(R.string.gallery),
						resources.getString(R.string.remove_image)							
				};
			} else {
				options = new CharSequence[] {
						resources.getString(R.string.camera),
						resources.getString(R.string.gallery),
						resources.getString(R.string.remove_image)							
				};
			}
		} else {
			if(!UiUtils.hasCamera(TeamRoasterActivity.this)) {
				options = new CharSequence[] {
						resources.getString(R.string.gallery)							
				};
			} else {
				options = new CharSequence[] {
						resources.getString(R.string.camera),
						resources.getString(R.string.gallery)							
				};
			}
		}
		
		// Without a camera and with only the gallery option, open the gallery directly
		if(!UiUtils.hasCamera(TeamRoasterActivity.this) && options.length == 1) {
			if(options[0].equals(resources.getString(R.string.gallery))) {
				pickImageFromGallery();
				return;
			}
		}
		
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Options are matched by their text rather than their position, because the
				// position of each option shifts with which options are present.
				if(options[which].equals(getResources().getString(R.string.camera))) {
					requestCameraCapture();
				} else if(options[which].equals(getResources().getString(R.string.gallery))) {
					pickImageFromGallery();
				} else if(options[which].equals(getResources().getString(R.string.remove_image))) {
					// Removing the picture restores the placeholder image and clears hasPhoto, so
					// the next chooser no longer offers removal.
					photoView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
					recycleBitmap(photo);
					hasPhoto = false;										
				}
			}				
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);				
		dialog.show();
	}
	
	/**
	 * Multi-select dialog for choosing teams, with a text filter and select-all. The adapter is
	 * kept between openings and only its team list is replaced.
	 */
	private void showTeamListDialog4(final ArrayList<Team> items) {
		Logger.logLine("TeamRoasterActivity", "showTeamListDialog()");
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_add_email_contacts, null);
		selectAll = (CheckBox)view.findViewById(R.id.checkBox_select_contact_all);
		
		TextView title = (TextView)view.findViewById(R.id.custom_dialog_textView_title);
		title.setText(getResources().getString(R.string.label_select_team_names));
		
		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView_email_contact_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
		if(teamListAdapter != null)
			teamListAdapter.setTeams(items);
		else			
			teamListAdapter = new TeamListAdapter(items);
		
		recyclerView.setAdapter(teamListAdapter);		
		
		final ImageView resetFilter = (ImageView)view.findViewById(R.id.ImageView_reset_filter);
		final EditText searchField = (EditText)view.findViewById(R.id.EditText_search);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//intentionally left blank
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//intentionally left blank
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				teamListAdapter.filter(text);
				// Select-all is shown only while no filter text is entered, so it always applies
				// to the full list.
				if(TextUtils.isEmpty(text)) {
					resetFilter.setVisibility(View.GONE);
					selectAll.setVisibility(View.VISIBLE);
				} else {
					resetFilter.setVisibility(View.VISIBLE);
					selectAll.setVisibility(View.GONE);
				}
			}			
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event is treated as an enter from the soft keyboard. Search, done and
				// enter all close the keyboard and consume the action.
				if((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) ||
						(actionId== EditorInfo.IME_NULL) || 
						event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(activity, searchField);
					return true;
				}
				return false;
			}			
		});
		resetFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				teamListAdapter.filter(null);
				resetFilter.setVisibility(View.GONE);
				searchField.setText(null);
			}				
		});		
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(activity, searchField);
				// Returns false so the list still scrolls and handles taps after the keyboard is
				// hidden.
				return false;
			}				
		});
		// Removes any checked-change listener before the initial state is set, so setting it
		// starts no action. Selection is driven by the click listener below.
		selectAll.setOnCheckedChangeListener(null);
		// Starts checked only when the number of items equals the number of rows already in
		// teamRows.
		if(items != null && teamRows != null && items.size() == teamRows.size())
			selectAll.setChecked(true);
		else selectAll.setChecked(false);
		
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(teamListAdapter != null) {
					// Checking select-all reloads the selection and clears the filter, so every
					// team is shown. Unchecking clears the selection.
					if(selectAll.isChecked()) {						
						teamListAdapter.reload();
						teamListAdapter.filter(null);
						resetFilter.setVisibility(View.GONE);
						searchField.setText(null);
					} else
						teamListAdapter.clearSelection();
				}
			}			
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TeamRoasterActivity.this.dialog.dismiss();
				// The chosen teams replace the earlier list, and the count and chips are rebuilt
				// from it.
				teams = teamListAdapter.getSelectedTeams();
				selectedTeamCount = teams.size();
				prepareChipViewsForAddedTeams3(teams);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TeamRoasterActivity.this.dialog.dismiss();
			}
		});		
		this.dialog = builder.create();
		// Dismissing by any route (OK, cancel, back or outside touch) clears the adapter
		// selection.
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				teamListAdapter.clearSelection();
			}				
		});
		this.dialog.show();
	}
}
