package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.UiUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

public class ManageTrackItemActivity extends BaseActivity {
	
	static final String TAG = "ManageTrackItemActivity";
		
	private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
	private static final String DIALOG_DELETE_ITEM = TAG + "#DIALOG_DELETE_ITEM";
	private static final String DIALOG_DELETE_ITEM_ID = TAG + "#DIALOG_DELETE_ITEM_ID";
	private static final String DIALOG_CLOSE_SCREEN = TAG + "#DIALOG_CLOSE_SCREEN";
	
	private static final String DIALOG_SAVE_HINT = TAG + "#DIALOG_SAVE_HINT";
	
	static ManageTrackItemActivity instance;
	
	private EditText nameInput;
	private TextView dueDateText;
	private TextView reminderDateView;
	private EditText notesInput;
	private TeamTrackItem trackItem;
	private boolean editing;
	private String attachmentUrl;
	private boolean hasLocalImage;
	private boolean filePickerOpen;
	private boolean attachmentLoaded;
	private boolean attachmentRemoved;
	private String headerText;
	AlertDialog dialog;
	private NpaLinearLayoutManager layoutManager;
	private EditText searchEditText;
	private boolean hasAssignedMembers;
	private MemberListAdapter memberAdapter;
	ArrayList<TeamTrackItemMember> removedMembers = new ArrayList<>();
	

	/**
	 * One row in the member list. checked marks the row as selected, and member may be null for
	 * rows built without one.
	 */
	class MemberItem {
		public boolean checked;
		public TeamTrackItemMember member;
		public String label;
		MemberItem(){
		}
		MemberItem(TeamTrackItemMember member){
			this.member = member;
		}
		MemberItem(boolean checked){
			this.checked = checked;
		}
	}
	
	/**
	 * Shows a modal dialog whose buttons depend on dialogId. Title and message come from the
	 * bundle, and any dialog already open is replaced.
	 */
	final void showCustomDialog(final int dialogId, final Bundle bundle) {
		// Both title and message are required. Otherwise nothing is shown and only a log line is
		// written.
		if(bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage("ManageTrackItemActivity", "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Consume the search key
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	// Only the first press is consumed. Repeated key events are passed on.
	        	if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
	        		return true;
	        	} else
	        		return false;
	        }
	    });
		
		builder.setTitle(bundle.getString(DIALOG_TITLE)); 
		builder.setMessage(bundle.getString(DIALOG_MESSAGE));
		// Known ids are 1, 12, 114, 126 and 136. Any other id shows a dialog with title and
		// message but no buttons.
		switch(dialogId){
		case 1:
			// For id 1 the flags are checked in order: delete, then save hint, then a plain OK. A
			// bundle with both flags set gets the delete buttons.
			if(bundle.getBoolean(DIALOG_DELETE_ITEM)){
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// By the time a button is pressed, the field refers to the dialog
							// created below, so this dismisses the dialog that was clicked.
							ManageTrackItemActivity.this.dialog.dismiss();
							getUploader().deleteTeamTrackingItem(bundle.getString(DIALOG_DELETE_ITEM_ID));
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ManageTrackItemActivity.this.dialog.dismiss();
						}
					});
			} else if(bundle.getBoolean(DIALOG_SAVE_HINT)) {
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManageTrackItemActivity.this.dialog.dismiss();
						saveTrackItem();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManageTrackItemActivity.this.dialog.dismiss();
						finish();
					}
				});
			}else {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManageTrackItemActivity.this.dialog.dismiss();
						if(bundle.getBoolean(DIALOG_CLOSE_SCREEN)){
							instance.finish();
						}
					}
				});
			}
			break;
		case 12:
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
				}
			});
			break;
		case 114:
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					// "Yes" resets the screen so another item can be entered, and "No" closes it.
					// The adapter may be null, but layoutManager must already be set.
					editing = false;
					hasLocalImage = false;
					filePickerOpen = false;
					attachmentLoaded = false;
					attachmentRemoved = false;
					clearImage(true);
					clearAttachment(true);
					headerText = null;
					
					if(memberAdapter != null)
						memberAdapter.clearPending();
					layoutManager.scrollToPositionWithOffset(0, 0);
					nameInput.setText(null);
					notesInput.setText(null);
					nameInput.requestFocus();
					UiUtils.hideKeyboardAndRestore(instance, searchEditText);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					clearImage(false);
					finish();
				}
			});
			break;
		case 126:
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					attachmentLoaded = false;
					attachmentRemoved = true;
					clearAttachment(true);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
				}
			});
			break;
		case 136:
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
					// Does nothing when no member was marked or the adapter is absent. Null rows
					// and rows without a member are dropped. Each kept member is copied before it
					// replaces trackItem.members.
					if(!removedMembers.isEmpty()) {
						Logger.logMessage("ManageTrackItemActivity", "Remove members locally");
						if(memberAdapter != null) {
							ArrayList<TeamTrackItemMember> keepedMembers = new ArrayList<>();
							for(MemberItem item : memberAdapter.items) {
								if(item != null && item.member != null && !removedMembers.contains(item.member)) {
									keepedMembers.add(new TeamTrackItemMember(item.member));
								}
							}
							trackItem.members = keepedMembers;
							bindTrackItem();
							hasAssignedMembers = true;
						}
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ManageTrackItemActivity.this.dialog.dismiss();
				}
			});
			break;
		}
		// Only one dialog is kept open at a time. The previous dialog is closed before the field
		// is overwritten.
		if(dialog != null) dialog.dismiss();
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Set after show(), so it fires on every dismissal of dialog 136: yes, no or touch
		// outside. Each of these leaves member delete mode through its cancel view.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(dialogId == 136) {
					findViewById(R.id.TextView_member_delete_cancel).performClick();
				}
			}
		});
	}
	/**
	 * With an existing attachment, offers update or remove. Without one, opens the file picker
	 * directly.
	 */
	private void showFileUploadOptions(){
		Logger.logLine(TAG, "showFileUploadOptions()");
		if(dialog != null) dialog.dismiss();
		Resources res = getResources();
		if(!TextUtils.isEmpty(instance.attachmentUrl)){
			final String[] items = new String[] {res.getString(R.string.update_file),res.getString(R.string.remove_file)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					// Choices are matched by their label text rather than by index, so the two
					// labels must differ.
					if(items[item].equals(getResources().getString(R.string.update_file))) {
							pickFile();
					} else if(items[item].equals(getResources().getString(R.string.remove_file))){
						Bundle dialogBundle0 = new Bundle(2);
						dialogBundle0.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						dialogBundle0.putString(DIALOG_MESSAGE, getResources().getString(R.string.remove_file_msg));
						instance.showCustomDialog(126, dialogBundle0);
					}
				}
			});
			
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {
			pickFile();
		}
	}
	
	private void showAddPictureOptions(){
		if(dialog != null) dialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);
		final String items[];
		Resources res = getResources();
		// "Remove image" is offered only when editing or when a local image is set.
		if(!editing && !hasLocalImage) {
			if(!UiUtils.hasCamera(this))
				items = new String[]{res.getString(R.string.gallery)};
			else
				items = new String[]{res.getString(R.string.camera),res.getString(R.string.gallery)};
		} else {
			if(!UiUtils.hasCamera(this))
				items = new String[]{res.getString(R.string.gallery),res.getString(R.string.remove_image)};
			else 
				items = new String[]{res.getString(R.string.camera),res.getString(R.string.gallery),res.getString(R.string.remove_image)};
		}
		// Without a camera, on a new item with no local image, the only choice is the gallery. It
		// is opened at once without a menu.
		if(!UiUtils.hasCamera(this) && (items.length == 1) && items[0].equals(res.getString(R.string.gallery))) {
			pickImageFromGallery();
		} else {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					if(items[item].equals(ManageTrackItemActivity.this.getResources().getString(R.string.camera))) {
						takePhotoWithPermission();
					} else if(items[item].equals(ManageTrackItemActivity.this.getResources().getString(R.string.gallery))) {
						pickImageFromGallery();
					} else if(items[item].equals(ManageTrackItemActivity.this.getResources().getString(R.string.remove_image))){
						editing = false;
						hasLocalImage = false;
						filePickerOpen = true;
						clearImage(true);
					}
				}
			});
			
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	

	/**
	 * Opens a date picker for the due date, starting from the stored due date. The picked value
	 * goes to dueDateText's tag and text only; trackItem is not changed.
	 */
	private void showDatePickerDialog() {
		Logger.logLine(TAG, "showDatePickerDialog()");
		Calendar currentDate = Calendar.getInstance();
		try {
			// An empty or unparseable due date leaves the picker on the current date, because
			// ParseException is swallowed.
			if(trackItem != null && !TextUtils.isEmpty(trackItem.dueDate)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				currentDate.setTime(fmt.parse(trackItem.dueDate));
			}
		} catch (ParseException ignored) {
		}
		String title = DateHelper.formatDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), this, true);
		// Resources that fall back to %s when a format string does not match its arguments
		ContextWrapper contextWrapper = new ContextWrapper(this) {
			private Resources cachedResources;

			@Override
			public Resources getResources() {
				Resources res = super.getResources();
				// Built once per wrapper and then reused, so each date dialog creates at most one
				// extra Resources instance.
				if (cachedResources == null) {
					// Wraps the activity's resources so that an IllegalFormatConversionException
					// from getString(id, args) does not escape. The string is reformatted with the
					// failing conversion replaced by %s. For example, with conversion 'd', "%d"
					// becomes "%s" and the argument is formatted with its toString().
					cachedResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
						@Override
						public String getString(int id, Object... formatArgs) throws NotFoundException {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException e) {
								Logger.recordThrowable("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
								// Only literal "%" plus the failing conversion letter is
								// rewritten. Other specifiers in the template are left as they
								// are.
								String template = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
								// Configuration.getLocales() exists only from API 24 (N). Older
								// releases use the deprecated locale field.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									return String.format(getConfiguration().getLocales().get(0), template, formatArgs);
								} else {
									return String.format(getConfiguration().locale, template, formatArgs);
								}
							}
						}
					};
				}
				return cachedResources;
			}
		};
		DatePickerDialog datePickerDialog = new DatePickerDialog(contextWrapper, new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	            if(dueDateText != null){
	            	// DatePicker months are 0-based, hence the +1. Parts are not zero-padded, so
	            	// month index 2 and day 5 are stored as "-3-5".
	            	dueDateText.setTag(year + "-" + (monthOfYear+1) + "-" + dayOfMonth);
	            	dueDateText.setText(DateHelper.formatDate(year, monthOfYear, dayOfMonth, instance, false));
	            }
	        }
	    }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setTitle(title);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    	@Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
	        		return true;
	        	} else
	        		return false;
	        }
	    });
		datePickerDialog.show();
	}
	
	/**
	 * Same as the due date picker, but reads reminderStartDate and writes to reminderDateView.
	 */
	private void showReminderStartDatePickerDialog() {
		Logger.logLine(TAG, "showDatePickerDialogForReminderStartDate()");
		Calendar currentDate = Calendar.getInstance();
		try {
			// An empty or unparseable reminder start date falls back to the current date, as for
			// the due date.
			if (trackItem != null && !TextUtils.isEmpty(trackItem.reminderStartDate)) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				currentDate.setTime(fmt.parse(trackItem.reminderStartDate));
			}
		} catch (ParseException ignored) {
		}
		String title = DateHelper.formatDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), this, true);
		// Resources that fall back to %s when a format string does not match its arguments
		ContextWrapper contextWrapper = new ContextWrapper(this) {
			private Resources cachedResources;

			@Override
			public Resources getResources() {
				Resources res = super.getResources();
				if (cachedResources == null) {
					// Same fallback as the due date dialog: the failing conversion is replaced by
					// %s and the string is formatted again.
					cachedResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
						@Override
						public String getString(int id, Object... formatArgs) throws NotFoundException {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException e) {
								Logger.recordThrowable("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
								String template = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									return String.format(getConfiguration().getLocales().get(0), template, formatArgs);
								} else {
									return String.format(getConfiguration().locale, template, formatArgs);
								}
							}
						}
					};
				}
				return cachedResources;
			}
		};
		DatePickerDialog datePickerDialog = new DatePickerDialog(contextWrapper, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (reminderDateView != null) {
					// The tag holds the 1-based month without zero padding. The text holds the
					// localized form.
					reminderDateView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					reminderDateView.setText(DateHelper.formatDate(year, monthOfYear, dayOfMonth, instance, false));
				}
			}
		}, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setTitle(title);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				} else
					return false;
			}
		});
		datePickerDialog.show();
	}
}
