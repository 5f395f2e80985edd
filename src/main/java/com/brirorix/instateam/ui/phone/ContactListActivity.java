/*
 * Lets the user pick device contacts that have an email address and send them to a server as
 * members of a team. A background task reads the email rows from the contacts provider into the
 * shared contacts list. The adapter shows a copy of that list that the search box can filter.
 * Tapping a row toggles its id in selectedIds, which drives the checkboxes, the chip strip and the
 * 'Add' menu item. Confirming the dialog turns the selections into ContactMember objects, looking
 * up a phone number by display name, and MemberAdder posts them through a Retrofit call. A static
 * instance field gives the static adapter and MemberAdder access to the live activity, and
 * MemberAdder's activity is attached in onCreate and onResume and detached in onPause.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ContactMember;
import com.brirorix.instateam.model.ContactMembers;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactListActivity extends BaseActivity {

	/**
	 * Current activity, set in onCreate and cleared in onDestroy only if it still points to this
	 * object; the static adapter and MemberAdder read all shared state through it and dereference
	 * it without a null check in most places.
	 */
	private static ContactListActivity instance;
	
	/**
	 * On API 11 and later this is PHOTO_URI, otherwise PHOTO_ID; LoadContactTask reads both
	 * entry.photoId and entry.photoUri from this one column.
	 */
	@SuppressLint("InlinedApi")
	private final String photoColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.PHOTO_URI : Contacts.PHOTO_ID;
	
	/**
	 * The one dialog on screen: showCustomDialog dismisses the previous one before replacing it,
	 * and onPause dismisses it.
	 */
	private AlertDialog dialog;
	
	private CustomRecyclerView recyclerView;
	private ContactAdapter adapter;
	private HorizontalScrollView chipsContainer;
	private RelativeLayout searchPanel;
	private TextView emptyMsgView;
	
	/**
	 * Created and attached in onCreate; getMemberAdder only creates a new one if this is null.
	 */
	private MemberAdder memberAdder;
	
	// Members
	private boolean isAdding = false;
	
	/**
	 * Full result of the last load, cleared and refilled on the background thread; the adapter
	 * only gets copies, so filtering never shrinks it, and refreshChips and the Yes handler look
	 * selected ids up here.
	 */
	private ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
	/**
	 * Holds the _id values of selected rows; toggling checks contains first, so an id is never
	 * added twice by the shown code.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>();
	/**
	 * Read from the launching intent on a fresh start or from saved state on recreation; it is
	 * sent with each member and logged with the analytics event.
	 */
	private String teamId;
	
	/**
	 * Maps a contact id to its chip view; rebuilt from scratch by refreshChips and trimmed by each
	 * chip's remove button.
	 */
	private HashMap<String, RelativeLayout> chipViews = new HashMap<String, RelativeLayout>();
	
	/**
	 * Its contacts field is the visible, possibly filtered list, separate from the activity's full
	 * list; being static, it reaches the activity only through instance.
	 */
	private static class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder>{

		private ContentResolver resolver;
		public ArrayList<ContactEntry> contacts;
	
		public ContactAdapter(ArrayList<ContactEntry> contacts, ContentResolver resolver){
			super();
			this.contacts = contacts;
			this.resolver = resolver;
		}
		
		/**
		 * Filter contacts based on the name in contact
		 */
		public void filter(String key) {
			// A fresh list, so the full instance.contacts list is left untouched by filtering.
			ArrayList<ContactEntry> filteredContacts = new ArrayList<ContactEntry>();
			
			// If the key is empty, that means we need to show all contacts
			if(TextUtils.isEmpty(key)){				
				for(ContactEntry c : instance.contacts){
					filteredContacts.add(c);
				}
			} else{
				ContactEntry contact;
				String strTerms[] = null;
				ArrayList<String> strTermsList = null, suffixedList = null;
				
				for(ContactEntry c : instance.contacts){
					contact = c;
					
					// Entries with no display name can't match, so any non-empty key hides them.
					if(contact == null || TextUtils.isEmpty(contact.displayName)){
						continue;
					}
					
					strTerms = contact.displayName.split(" ");
					strTermsList = new ArrayList<String>(Arrays.asList(strTerms));
					suffixedList = UiUtils.buildSuffixes(strTermsList);
					
					for(String suffix : suffixedList){
						if(suffix.toUpperCase(Locale.getDefault()).startsWith(key.toUpperCase(Locale.getDefault()))){
							filteredContacts.add(c);
							// Stop at the first matching suffix so a contact is added only once.
							break;
						}
					}
					
				} // end of for-loop
				
			}// end of if-else
			
			this.contacts = filteredContacts;
			
			// The same empty-message view is used for "no contacts at all" and "no match for this
			// search".
			if(filteredContacts.isEmpty()){
				instance.emptyMsgView.setVisibility(View.VISIBLE);
			} else {
				instance.emptyMsgView.setVisibility(View.GONE);
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public void onBindViewHolder(ContactAdapter.ViewHolder holder, int pos) {
			// Fills the row, sets the photo, syncs the checkbox with selectedIds and installs a
			// listener that toggles the selection of the entry bound here.
			final ContactEntry entry = contacts.get(pos);
			
			if(entry != null){
				holder.nameView.setText(entry.displayName);
				holder.phoneView.setText(entry.phone);
				holder.emailView.setText(entry.email);
				
				// On API 11 and later the photo URI read at load time is used as is; below that,
				// the photo bytes are read from the Data row whose id is photoId.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					holder.imageView.setImageURI(entry.photoUri);
				} else {
					// For photoId 42 this builds the Data.CONTENT_URI with 42 appended, a single
					// data row.
					Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, entry.photoId);
					Cursor cursor = resolver.query(uri, new String[]{
						Photo.PHOTO
					}, null, null, null);
					
					Bitmap b = null;
					
					try {
						// No row or a null blob leaves b null, which falls through to the default
						// person drawable.
						if (cursor.moveToFirst()) {
							byte[] data = cursor.getBlob(0);
							
							if (data != null) {
								b = BitmapFactory.decodeByteArray(data, 0, data.length);
							}
						}
					} catch(Exception e){
						e.printStackTrace();
					} finally {
						// Closes the cursor even when decoding throws.
						cursor.close();
					}
					
					if(b != null){
						holder.imageView.setImageBitmap(b);
					} else {
						b = BitmapFactory.decodeResource(instance.getResources(), R.drawable.ic_action_person);
						holder.imageView.setImageBitmap(b);
					}
				
				}
				
				// Set in both directions because holders are recycled and would otherwise keep the
				// checkbox state of the row they showed before.
				if(instance.selectedIds.contains(entry.id)){
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
				
				// Set click listener to the row
				holder.rowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Toggles the id, then refreshes the menu so 'Add' appears or disappears
						// and rebuilds the chips to match.
						if(instance.selectedIds.contains(entry.id)){
							instance.selectedIds.remove(entry.id);
							holder.checkBox.setChecked(false);
						}else{
							instance.selectedIds.add(entry.id);
							holder.checkBox.setChecked(true);
						}
						
						instance.refreshOptionsMenu();
						
						instance.refreshChips();
					}
				});
			}
			
		}

		@Override
		public ContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false so RecyclerView can add the row itself; the parent supplies
			// layout params.
			View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_contact_list, parent, false);
			return new ContactAdapter.ViewHolder(rowView);
		}
	
		/**
		 * Looks each row view up once, when the holder is created, so binding doesn't search the
		 * view tree again.
		 */
		public static class ViewHolder extends RecyclerView.ViewHolder{
			public View rowView;
			public TextView nameView;
			public TextView phoneView;
			public TextView emailView;
			public ImageView imageView;
			public CheckBox checkBox;
			
			public ViewHolder(View v) {
				super(v);
				rowView = v;
				nameView = (TextView) v.findViewById(R.id.TextView_name);
				phoneView = (TextView) v.findViewById(R.id.TextView_phone);
				emailView = (TextView) v.findViewById(R.id.TextView_email);
				imageView = (ImageView) v.findViewById(R.id.ImageView_person_image);
				checkBox = (CheckBox) v.findViewById(R.id.CheckBox_select);
			}
		}
		
				@Override
				public int getItemCount() {
					// A null list counts as empty.
					if(contacts == null){
						return 0;
					}
					
					return contacts.size();
				}
		
				/**
				 * Replaces the visible list with the given one; text already typed in the search
				 * box is not reapplied until it changes again.
				 */
				void setContacts(ArrayList<ContactEntry> contacts) {
					this.contacts = contacts;
					notifyDataSetChanged();
				}
	}
	
	/**
	 * One row of the email query, so a person with several email addresses becomes several entries
	 * with different ids.
	 */
	private class ContactEntry{
		public String id;
		public String displayName;
		public String firstName;
		public String lastName;
		public String email;
		public String phone;
		public Uri photoUri;
		public long photoId;
	}

	/**
	 * Loads contacts off the main thread into the activity's contacts list, then hands a copy to
	 * the adapter on the main thread; the progress indicator is shown before and hidden after, but
	 * only while the activity is still alive.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, Void>{

		private Activity activity;

		public LoadContactTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			instance.showProgressIndicator();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Cleared first so a repeated load replaces the list instead of appending to it.
			contacts.clear();
			
			// Preparing URI and selections
			Uri contactsuri = Email.CONTENT_URI;
			// Keeps rows with a non-empty address whose display name differs from that address,
			// which drops contacts whose only name is their email.
			String selectioncol = Email.DATA1 + " <> '' AND " + Email.DISPLAY_NAME + " <> " + Email.DATA1;
			// Names without '@' get key 1 and sort before names containing '@' (key 2); ties are
			// ordered by display name, then by address ignoring case.
			String sortcol = "CASE WHEN "+Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + Contacts.DISPLAY_NAME + ", " + Email.DATA + " COLLATE NOCASE";
			
			ContentResolver resolver = activity.getContentResolver();
			
			// Query contact
			String cId;
			String cName;
			String cFirstName;
			String cLastName;
			String cEmail;
			ContactEntry entry;
			
			Cursor cursor = resolver.query(contactsuri, new String[]{
				Contacts._ID, Contacts.DISPLAY_NAME, photoColumn,
				Email.DATA1
			}, selectioncol, null, sortcol);
			
			while(cursor.moveToNext()){
				cId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				cName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				
				// Splits at the first space: "Mary Ann Smith" gives first name "Mary" and last
				// name "Ann Smith"; a name with no space gives the whole name as first name and
				// "(NA)" as last name.
				String[] tempParts = cName.split(" ");
				
				// Parts
				if(cName.indexOf(" ") != -1){
					cFirstName = cName.substring(0, cName.indexOf(" "));
					cLastName = cName.substring(cName.indexOf(" ") + 1, cName.length());
				}else {
					if(tempParts.length > 0){
						cFirstName = tempParts[0];
					}else{
						cFirstName = cName;
					}
					
					cLastName = "(NA)";
				}
				
				// Get email address
				cEmail = cursor.getString(cursor.getColumnIndex(Email.DATA1));
				
				entry = new ContactEntry();
				entry.id = cId;
				entry.displayName = cName;
				entry.firstName = cFirstName;
				entry.lastName = cLastName;
				entry.email = cEmail;
				
				// photoId and photoUri come from the same column; the adapter uses photoUri on API
				// 11 and later and photoId below.
				entry.photoId = cursor.getLong(cursor.getColumnIndex(photoColumn));
				
				
				// A null value or a parse failure falls back to an app drawable resource URI.
				try{
					String photoString = cursor.getString(cursor.getColumnIndex(photoColumn));
					
					if(photoString != null){
						entry.photoUri = Uri.parse(photoString);
					} else {
						entry.photoUri = Uri.parse("android.resource://com.brirorix.instateam/drawable/ic_child");
					}
				} catch (Exception e){
					e.printStackTrace();
					
					entry.photoUri = Uri.parse("android.resource://com.brirorix.instateam/drawable/ic_child");
				}
				
				contacts.add(entry);
			}
			
			cursor.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Logger.logLine("LoadContactTask", "onPostExecute()");
			
			// Skips all view work if the activity has been destroyed or is finishing.
			if(instance != null && activity != null && activity.isFinishing() == false){				
				instance.findViewById(R.id.TextView_loading_msg).setVisibility(View.GONE);
				
				if(contacts.size() > 0){
					// Copy so the adapter's list never aliases contacts, which the next load
					// clears on a background thread.
					ArrayList<ContactEntry> contactList = new ArrayList<ContactEntry>();
					
					for(ContactEntry c : contacts){
						contactList.add(c);
					}
					
					instance.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
					
					recyclerView.setVisibility(View.VISIBLE);
					searchPanel.setVisibility(View.VISIBLE);
					
					// The adapter is reused on later loads and created on the first.
					if(adapter != null){
						adapter.setContacts(contactList);
						adapter.notifyDataSetChanged();
					} else {
						adapter = new ContactAdapter(contactList, instance.getContentResolver());
						recyclerView.setAdapter(adapter);
					}
				} else{
					
					// No contacts: hide the search panel and list and show the empty message.
					searchPanel.setVisibility(View.INVISIBLE);
					recyclerView.setVisibility(View.GONE);
					instance.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
				}
				
				// Chips are rebuilt against the fresh list, so only selected ids still present in
				// it get a chip.
				instance.refreshChips();
				
				instance.hideProgressIndicator();
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void bindViews() {
		Logger.logMessage("ContactListActivity", "bindViews()");
		
		initActionBar();
		
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_contact_list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
		
		chipsContainer = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView_chips_container);
		searchPanel = (RelativeLayout) findViewById(R.id.RelativeLayout_search_panel);
		emptyMsgView = (TextView) findViewById(R.id.TextView_empty_msg);
		
		// Search bar
		final ImageView resetButton = (ImageView) findViewById(R.id.ImageView_reset_filter);
		final EditText searchEditText = (EditText) findViewById(R.id.EditText_search_name);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so text of only spaces shows every contact and hides the reset button.
				String searchText = s.toString().trim();
				
				if(TextUtils.isEmpty(searchText)){
					resetButton.setVisibility(View.GONE);
				} else {
					resetButton.setVisibility(View.VISIBLE);
				}
				
				// The adapter is null until the first load finishes, so text typed earlier filters
				// nothing.
				if(adapter != null){
					adapter.filter(searchText);
				}
			}
		});
		// Set listener for edit text to handle on-done callback on soft keyboard
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// IME_NULL or a null event covers the hardware Enter key; returning true consumes
				// the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_NULL || event == null ||
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(ContactListActivity.this, searchEditText);
					
					return true;
				}
				
				return false;
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboardAndRestore(ContactListActivity.this, searchEditText);
				// Emptying the box fires afterTextChanged, which hides the reset button and
				// filters with "" to show all contacts.
				searchEditText.setText(null);
			}
		});
		
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(ContactListActivity.this, searchEditText);
				// Returns false so the touch still reaches the list for scrolling and row clicks.
				return false;
			}
		});
		
		UiUtils.hideKeyboardAndRestore(this, searchEditText);
	}
	
	 // Lazily creates the member adder
	  private MemberAdder getMemberAdder() {
		 // onCreate already creates one; an adder made here starts detached until attach is
		 // called.
		 if(memberAdder == null){
			 memberAdder = new MemberAdder();
		 }
		return memberAdder;
	}
	 
	private void initActionBar() {
		Logger.logMessage("ContactListActivity", "initActionbarItems()");

		// Setup the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Rebuilds the chip strip from scratch: each selected id is matched, ignoring case, to the
	 * first entry in contacts with that id, and one chip per match is added in selection order to
	 * a new horizontal layout.
	 */
	private void refreshChips(){
		Logger.logLine("ContactListActivity", "prepareChipViewsForMembers()");
		
		chipsContainer.removeAllViews();
		chipViews.clear();
		
		ArrayList<ContactEntry> selectedContacts = new ArrayList<ContactEntry>();
		
		RelativeLayout chipView = null;
		TextView nameView = null;
		ImageView imageView = null;
		ImageView removeButton = null;
		
		for(final String selectedMemberId : selectedIds){
			for(ContactEntry c : contacts){
				if(c.id.equalsIgnoreCase(selectedMemberId)){
					selectedContacts.add(c);
					break;
				}
			}
		}
		
		final LinearLayout chipsLayout = new LinearLayout(this);
		
		for(ContactEntry selectedContact : selectedContacts){
			final String contactId = selectedContact.id;
			chipView = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, chipsContainer, false);
			
			nameView = (TextView) chipView.findViewById(R.id.TextView_refreshment_member_name);
			nameView.setText(selectedContact.displayName);
			imageView = (ImageView) chipView.findViewById(R.id.imageView_refreshment_member_thumnail);
			imageView.setVisibility(View.GONE);
			
			removeButton = (ImageView) chipView.findViewById(R.id.imageView_refreshment_member_remove);
			// The tag carries the id so the shared click handler knows which chip was pressed.
			removeButton.setTag(contactId);
			
			chipViews.put(contactId, chipView);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels.
			lp.setMargins(5, 0, 5, 0);
			chipsLayout.addView(chipView, lp);
			
			// Handle remove button click
			removeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Edits the strip in place instead of rebuilding it: removes the chip, hides
					// the strip when the last one goes, drops the id from selectedIds, then
					// refreshes the menu and rebinds rows so the checkbox clears.
					String memberId = (String) v.getTag();
					
					chipsLayout.removeView(chipViews.get(memberId));
					chipViews.remove(memberId);
					
					if(chipViews.isEmpty()){
						chipsLayout.setVisibility(View.GONE);
						chipsContainer.setVisibility(View.GONE);
					}
					
					// Add remove the member id to/from 'selectedIds' array-list as the analogy of the item in menu bar 'Done'
					if(instance.selectedIds.contains(memberId)){
						instance.selectedIds.remove(memberId);
					}else{
						instance.selectedIds.add(memberId);
					}
					
					instance.refreshOptionsMenu();
					
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
		
		// With no chips the container is hidden; otherwise the new layout replaces the views
		// removed above.
		if(chipViews.isEmpty()){
			chipsContainer.setVisibility(View.GONE);
		}else{
			chipsLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			chipsContainer.setVisibility(View.VISIBLE);
			chipsContainer.addView(chipsLayout);
		}
		
	}
	
	/**
	 * Needs a title and message in the bundle or it logs and returns. For id 1 it adds Yes/No when
	 * ADD_CONTACT is present and a single OK otherwise; other ids get no buttons.
	 */
	private void showCustomDialog(int id, Bundle bundle) {
		
		if(bundle == null || !bundle.containsKey("ContactListActivity#DIALOG_TITLE") || !bundle.containsKey("ContactListActivity#DIALOG_MESSAGE")){
			Logger.logMessage("ContactListActivity", "showCustomDialog(): bundle is null");
			return;
		}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						// Swallows the first press of the search key while the dialog is shown.
						if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
							// Consume the search key event
							return true;
						}
						
						return false;
					}
				});
				// Set title
				builder.setTitle(bundle.getString("ContactListActivity#DIALOG_TITLE"));
				builder.setMessage(bundle.getString("ContactListActivity#DIALOG_MESSAGE"));
			
			
			
			if(id == 1){
				if(bundle.containsKey("ContactListActivity#ADD_CONTACT")){

					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContactListActivity.this.dialog.dismiss();
							
							// Add members to the team
							ContactMembers contactMembers = new ContactMembers();
							ArrayList<ContactMember> contactMemberList = new ArrayList<ContactMember>();
							ContentResolver resolver = instance.getContentResolver();
							ContactMember contactMember = null;
							
							Cursor emailCursor;
							Cursor phoneCursor;
							String contactName = null;
							String contactNumber = null;
							
							for(String selectedId : selectedIds){
								for(ContactEntry c : contacts){
									if(c.id.equalsIgnoreCase(selectedId)){
										contactMember = new ContactMember();
										contactMember.teamId = teamId;
										contactMember.email = c.email;
										contactMember.firstName = c.firstName;
										// An empty last name is sent as "(NA)", matching the
										// placeholder used at load time.
										contactMember.lastName = TextUtils.isEmpty(c.lastName) ? "(NA)" : c.lastName;
									
										contactName = c.displayName;
										// Single quotes are doubled for the SQL literal, so
										// "O'Neil" becomes "O''Neil".
										contactName = contactName.replace("'", "''");
									
										// Fetch contact by name
										emailCursor = resolver.query(Contacts.CONTENT_URI, null,
												Contacts.DISPLAY_NAME + " = '" + contactName + "'", null, null);
										
										contactNumber = null;
										
										// Uses only the first contact whose display name matches
										// exactly, then reads that contact's phone numbers.
										if(emailCursor.moveToFirst()){
											String contactId = emailCursor.getString(emailCursor.getColumnIndex(Contacts._ID));
											
											// Get phone number
											// Fetch phone nbr
											phoneCursor = resolver.query(
													Phone.CONTENT_URI,
													new String[]{
														Phone.NUMBER
												}, Phone.CONTACT_ID + " = ?",
												new String[]{contactId}, null);
											
											while(phoneCursor.moveToNext()){
												String number = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
												// Takes the first number longer than four
												// characters, so "1234" is skipped and "12345" is
												// used.
												if(number != null && number.length() > 4){
													contactNumber = number;
													
													break;
												}
											}
											
											phoneCursor.close();
										}
										
										emailCursor.close();
										
										
										// Set phone
										if(!TextUtils.isEmpty(contactNumber)){
											// With no usable number the phone is sent as an empty
											// string.
											contactMember.phone = contactNumber;
										}else{
											contactMember.phone = "";
										}
										// Add to the member list
										contactMemberList.add(contactMember);
										
										break;
									}
								}// end of inner for-loop
								
							}// end of-outer for-loop
							
							// addMembersToTeam returns at once if a request is already in
							// progress.
							contactMembers.players = contactMemberList;
							
							// Send to server to add members
							getMemberAdder().addMembersToTeam(contactMembers);
						}
					});
					
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContactListActivity.this.dialog.dismiss();
						}
					});

				}else{
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContactListActivity.this.dialog.dismiss();
						}
					});
				}
			
			}
			
			
			
			// Dismissed first so only one dialog is shown at a time.
			if(dialog != null){
				dialog.dismiss();
			}
			
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	
	/**
	 * Reads teamId, then sets instance before bindViews and before onPostCreate starts the load
	 * task, which both depend on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("ContactListActivity", "onCreate()");
		
		// Set view
		setContentView(R.layout.activity_contact_list);
		
		if(savedInstanceState == null){
			Intent parentIntent = getIntent();
			
			if(parentIntent != null && parentIntent.getExtras() != null){
				// get team id for adding members
				teamId = parentIntent.getStringExtra("ContactListActivity#TEAM_ID");
			}
		}else{
			teamId = savedInstanceState.getString("ContactListActivity#TEAM_ID");
		}
		
		instance = this;
		
		// onResume attaches again, and onPause detaches.
		memberAdder = new MemberAdder();
		memberAdder.attach(this);
		
		bindViews();
	}
	
	/**
	 * Shows the Add item only while something is selected; tapping its custom action view forwards
	 * to performIdentifierAction, so the click goes through onOptionsItemSelected as menu_done.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		
		if(!selectedIds.isEmpty()){
			/* Inflate the common 'Done' menu */
			final int itemId = R.id.menu_done;
			getMenuInflater().inflate(R.menu.done_menu_item, menu);
			final View view = MenuItemCompat.getActionView(menu.findItem(itemId));
			
			if(view != null){
		        final TextView textView = (TextView) view.findViewById(R.id.TextView_menu_title);
		        textView.setText(R.string.add);
		        
		        view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 menu.performIdentifierAction(itemId, 0);
					}
				});
		        
		        // Disable divider views
		        view.findViewById(R.id.View_line).setVisibility(View.GONE);
		        view.findViewById(R.id.View_line_right).setVisibility(View.GONE);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Clears and nulls the shared collections, resets the add-members service and clears instance
	 * only if it still refers to this activity.
	 */
	@Override
	public void onDestroy() {
		Logger.logMessage("ContactListActivity", "onDestroy()");
		if(contacts != null){
			contacts.clear();
		}
		chipViews.clear();
		chipViews = null;
		selectedIds.clear();
		selectedIds = null;
		
		RequestManager.getInstance().resetAddMembersService();
		
		if(instance == this){
			instance = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		
		// Consumes the first press of the search key and a long press of the menu key.
		if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
			// Consume the search key event
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()){
			// Consume the long press of the menu key
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("ContactListActivity", "onOptionsItemSelected()");
		
		int id = item.getItemId();
		
		if(id == android.R.id.home){
			finish();
		} else if(id == R.id.menu_done){
			
			// Do not handle frequent clicks while saving
			if(instance.isAdding){
				return super.onOptionsItemSelected(item);
			}
			
			if(adapter != null){
				if(!selectedIds.isEmpty()){
					/* Show alert */
					Bundle bundle = new Bundle(3);
					bundle.putString("ContactListActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
					bundle.putString("ContactListActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.add_member_from_contact_msg));
					bundle.putBoolean("ContactListActivity#ADD_CONTACT", true);
					instance.showCustomDialog(1, bundle);
				}
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		Logger.logMessage("ContactListActivity", "onPause()");
		// Detached while paused, so a response that arrives now only resets progress and isAdding
		// instead of showing messages or finishing.
		getMemberAdder().attach(null);
		
		if(dialog != null){
			dialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Logger.logMessage("ContactListActivity", "onPostCreate()");
		
		// Load contacts
		new LoadContactTask(instance)
			.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("ContactListActivity", "onResume()");
		getMemberAdder().attach(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the team id is saved; the contact list is reloaded by onPostCreate.
		outState.putString("ContactListActivity#TEAM_ID", teamId);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * The server request class
	 *  
	 */
	 public static class MemberAdder {
		/**
		 * Null while the activity is paused; each callback checks it before touching the UI.
		 */
		private Activity activity;
		
		/* Network related */
		private boolean checkNetworkOrWarn() {

			// Returns false without a warning when instance or activity is null. With no network
			// it clears progress and isAdding, then shows an id 1 dialog without ADD_CONTACT,
			// which gets a single OK button.
			if(instance == null || activity == null){
				return false;
			}

			if (!NetworkUtils.isNetworkAvailable(activity)) {
				
				Logger.logMessage("ContactListActivity", "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				
				instance.isAdding = false;
				
				/* show the alert dialog to notify the lack of network */
				Bundle bundle = new Bundle(2);
				bundle.putString("ContactListActivity#DIALOG_TITLE",
						activity.getResources()
								.getString(R.string.network_not_available_title));
				bundle.putString("ContactListActivity#DIALOG_MESSAGE",
						activity.getResources().getString(
								R.string.network_not_available_msg));
				instance.showCustomDialog(1, bundle);

				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Sets isAdding before any other check so a second call returns at once; every early
		 * return after that clears it again before leaving.
		 */
		public void addMembersToTeam(final ContactMembers contactMembers) {
			Logger.logLine("ContactListActivity", "addMembersToTeam()");

			if (!instance.isAdding) {
				instance.isAdding = true;
			} else {
				return;
			}

			/* Network related things */
			if (activity == null) {
				instance.isAdding = false;
				return;
			}

			/* check for availability of network */
			if (!checkNetworkOrWarn()) {
				instance.isAdding = false;
				return;
			}

			/* All set, go ahead with the update request */
			instance.showProgressIndicator();
			
			// Configures the shared RequestManager for a JSON body before the service and call are
			// created.
			RequestManager.getInstance().setJsonRequest(true);
			RequestManager.getInstance().setContentType("application/json");
			
			final Call<CommonResponse> call = RequestManager
					.getInstance().getAddMembersService(activity)
					.addMembers(contactMembers);
			// Tracked in instance.networkCalls and removed again in whichever callback runs.
			instance.networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(Call<CommonResponse> call,
						Response<CommonResponse> response) {
					
					// If detached while the request was in flight, only clears progress, isAdding
					// and the tracked call, then returns without any message.
					if(instance != null && activity == null){
						instance.hideProgressIndicator();
						
						instance.isAdding = false;
						
						instance.networkCalls.remove(call);
					}
					
					if(activity == null){
						return;
					}
					
					instance.networkCalls.remove(call);
					
					Logger.logMessage("ContactListActivity", 
							"addMembersToTeam(): Success Case");
					instance.isAdding = false;
					
					if (response != null && response.isSuccessful()) {
						
						CommonResponse commonResponse = response.body();
						
						if(commonResponse != null){
							
							// A status of 200 in the body means success: toast, log the analytics
							// event with the team id and close the screen. Any other status shows
							// the server's error message if one came back.
							if(commonResponse.status == 200){
								Logger.logMessage(
										"ContactListActivity",
										"Members added to team");
								
								ToastUtils.showToast(
										R.string.members_added_successfully,
										instance, false);
								
								instance.hideProgressIndicator();
								
								AnalyticsEvents.logAddMember(activity,
										"from_address_book", instance.teamId);
								
								instance.finish();
							}else{
								Logger.logMessage(
										"ContactListActivity",
										"addMembersToTeam(): Success Case: error case");
								
								if(commonResponse.error != null){
									Logger.logMessage(
											"ContactListActivity",
											"code = " + commonResponse.error.code);
									Logger.logMessage(
											"ContactListActivity",
											"msg = " + commonResponse.error.msg);
									
									instance.showMessageText(commonResponse.error.msg);
								}

								instance.hideProgressIndicator();
							}
							
						}else{
							instance.hideProgressIndicator();
						}
					} else {
						
						// On a failed HTTP response it tries to read an error message from the
						// error body and falls back to the generic network error text.
						instance.hideProgressIndicator();
						
						if (response != null) {
							Logger.logMessage(
									"ContactListActivity",
									"addMembersToTeam(): Un-success Case: "
											+ response.message());
							
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							
							if(commonResponse != null && commonResponse.error != null){
								Logger.logMessage(
										"ContactListActivity",
										"code = " + commonResponse.error.code);
								Logger.logMessage(
										"ContactListActivity",
										"msg = " + commonResponse.error.msg);
								
								instance.showMessageText(commonResponse.error.msg);
							} else{
								instance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("ContactListActivity",
									"addMembersToTeam(): Un-success Case");
							
							instance.showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					
					// Same detach handling as onResponse.
					if(instance != null && activity == null){
						instance.hideProgressIndicator();
						
						instance.isAdding = false;
						
						instance.networkCalls.remove(call);
					}
					
					if(activity == null){
						return;
					}
					
					instance.networkCalls.remove(call);
					
					instance.hideProgressIndicator();
					
					instance.isAdding = false;
					Logger.logMessage("ContactListActivity",
							"addMembersToTeam(): ERROR Case");

					// A cancelled call closes quietly; any other failure shows a network error
					// dialog with a single OK button.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString(
								"ContactListActivity#DIALOG_TITLE",
								instance.getResources().getString(
										R.string.app_name));
						bundle.putString(
								"ContactListActivity#DIALOG_MESSAGE",
								instance.getResources().getString(
										R.string.network_error));
						instance.showCustomDialog(1, bundle);
					}
				}
			});
		}
		
		/*
		 * Attaches or detaches the activity used for the requests
		 */
		public void attach(Activity activity) {
			// Pass null to detach; the callbacks treat a null activity as "not on screen".
			this.activity = activity;
		}

	}

}
