/*
 * Shows a searchable list of member rows grouped under title rows, lets the user tick members one
 * by one or a whole section at once, and hands the chosen members' phone numbers to
 * ShareUtil.sendSms. The list comes from MainApplication.notificationItems; a MemberAdapter keeps
 * a filtered copy for display and a list of selected member ids that the row and section check
 * boxes edit. An optional member id from the launching intent or saved state is preselected and
 * scrolled into view. The Send menu item turns the selected ids back into Person objects and joins
 * their numbers. Error prompts reuse a single AlertDialog field.
 */
package com.brirorix.instateam.ui.phone;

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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SMSMemberSelectionActivity extends BaseActivity {

    /**
     * Member to preselect and scroll to; read in onCreate before the adapter is built, because the
     * MemberAdapter constructor reads it, and written back in onSaveInstanceState so it survives
     * re-creation.
     */
    private String memberId = null;
    private MemberAdapter adapter;
    private CustomRecyclerView memberList;
    private EditText searchEdit;
    private ImageView filterButton;
    /**
     * Kept as a field so initAdapter can scroll it to the preselected member.
     */
    private NpaLinearLayoutManager layoutManager;
    private ImageLoader imageLoader = null;
    private DisplayImageOptions displayOptions = null;
    /**
     * The one prompt currently shown; showCustomDialog dismisses it before replacing it, its OK
     * button dismisses it, and onPause dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Alias of this, used inside anonymous listeners and the inner adapter to reach the activity.
     */
    private SMSMemberSelectionActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("SMSMemberSelectionActivity", "onCreate()");

        setContentView(R.layout.activity_sms_member_selection);

        activity = this;

        // A saved state wins over the intent extra, so after re-creation the id written in
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            memberId = savedInstanceState.getString("SMSMemberSelectionActivity#MEMBER_ID");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                memberId = intent.getStringExtra("SMSMemberSelectionActivity#MEMBER_ID");
            }
        }

        // Order matters: bindViews creates memberList and layoutManager, which initAdapter uses,
        // and the adapter constructor sets the action bar title, so the action bar is set up
        // first.
        bindViews();
        initActionBar();
        initAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logLine("SMSMemberSelectionActivity", "onCreateOptionsMenu()");
        menu.clear();
        getMenuInflater().inflate(R.menu.ok_menu_item, menu);
        // The item uses a custom action view, which does not route its own clicks to
        // onOptionsItemSelected.
        View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_ok));
        TextView label = (TextView)view.findViewById(R.id.TextView_menu_title);
        label.setText(getString(R.string.send));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap as a menu_ok selection so the send logic in
                // onOptionsItemSelected runs.
                menu.performIdentifierAction(R.id.menu_ok, 0);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Search key press is consumed; repeats fall through to super.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SMSMemberSelectionActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_ok: {

                // The case ends here without a result when adapter is null, so nothing happens.
                if(adapter != null) {
                    ArrayList<Person> selectedPersons = adapter.getSelectedPersons();
                    if (selectedPersons != null && !selectedPersons.isEmpty()) {
                        // More than 20 selected members shows a limit prompt and sends nothing;
                        // exactly 20 is allowed.
                        if (selectedPersons.size() > 20) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("SMSMemberSelectionActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            bundle.putString("SMSMemberSelectionActivity#DIALOG_MESSAGE", getResources().getString(R.string.select_max_20_members));
                            showCustomDialog(1, bundle);
                        } else {
                            // The comma flag puts ";" before every number but the first. Each
                            // person gives their primary phone, else their secondary phone, else
                            // nothing; for example A with phone 111, B with only secondary 222 and
                            // C with neither give "111;222".
                            boolean comma = false;
                            StringBuilder phones = new StringBuilder();
                            for (Person person : selectedPersons) {
                                if (!TextUtils.isEmpty(person.phone)) {
                                    if (comma)
                                        phones.append(";");
                                    else
                                        comma = true;
                                    phones.append(person.phone);
                                } else if (!TextUtils.isEmpty(person.secondaryPhone)) {
                                    if (comma)
                                        phones.append(";");
                                    else
                                        comma = true;
                                    phones.append(person.secondaryPhone);
                                }
                            }
                            // If no selected person has either number, the string passed is empty.
                            ShareUtil.sendSms(activity, phones.toString(), null);
                            finish();
                        }
                    } else {
                        // Nothing selected: shows a prompt instead of sending.
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SMSMemberSelectionActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("SMSMemberSelectionActivity#DIALOG_MESSAGE", getResources().getString(R.string.select_member_to_send_sms));
                        showCustomDialog(1, bundle);
                    }
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("SMSMemberSelectionActivity", "onPause()");

        // Dismissed here so the dialog is not left attached when the activity goes into the
        // background.
        if (dialog != null)
            dialog.dismiss();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("SMSMemberSelectionActivity", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("SMSMemberSelectionActivity", "onSaveInstanceState()");

        outState.putString("SMSMemberSelectionActivity#MEMBER_ID", memberId);

        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        Logger.logMessage("SMSMemberSelectionActivity", "bindViews()");

        layoutManager = new NpaLinearLayoutManager(this);
        memberList = (CustomRecyclerView) findViewById(R.id.RecyclerView_member_list);
        searchEdit = (EditText) findViewById(R.id.EditText_member_search);
        filterButton = (ImageView) findViewById(R.id.ImageView_member_filter);

        memberList.setLayoutManager(layoutManager);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a query of only spaces counts as empty and shows every row again.
                String filter = s.toString().trim();
                if (adapter != null)
                    adapter.filter(filter);

                // The clear button is visible only while there is query text.
                if (TextUtils.isEmpty(filter)) {
                    filterButton.setVisibility(View.GONE);
                } else {
                    filterButton.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The action id tests run first; event is null-checked before getKeyCode so the
                // short-circuit keeps a null event from being dereferenced. Any of these cases
                // hides the keyboard and consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    UiUtils.hideKeyboardAndRestore(activity, searchEdit);
                } else {
                    return false;
                }
                return true;
            }
        });

        filterButton.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the list to all items; the setText below also triggers afterTextChanged
                // with an empty query, which filters again and hides the button.
                if (adapter != null)
                    adapter.filter(null);

                filterButton.setVisibility(View.GONE);
                searchEdit.setText(null);
            }
        });

        memberList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list hides the keyboard; returning false lets the list still handle
                // the touch for scrolling and row clicks.
                UiUtils.hideKeyboardAndRestore(activity, searchEdit);
                return false;
            }
        });
    }

    /**
     * Created lazily and then reused for every row bind.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once and shared by every avatar load: the person icon covers loading, empty and failed
     * URLs, images are cached in memory and on disk, and shown as circles with a light gray
     * border.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person).showImageForEmptyUri(R.drawable.ic_action_person)
                    .showImageOnFail(R.drawable.ic_action_person).cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f)).bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }

        return displayOptions;
    }

    private void initActionBar() {
        Logger.logMessage("SMSMemberSelectionActivity", "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initAdapter() {
        Logger.logLine("SMSMemberSelectionActivity", "initAdapter()");

        ArrayList<PersonRecord> items;
        // The adapter keeps this list itself as its full list and copies it for the visible list.
        items = ((MainApplication) this.activity.getApplication()).notificationItems;
        adapter = new MemberAdapter(items);

        memberList.setAdapter(adapter);

        if (items != null) {
            // pos ends as the index of the matching item when found is true; for a match at the
            // third item, pos is 2. With no member id every item is skipped, found stays false and
            // nothing scrolls.
            int pos = -1;
            boolean found = false;
            for (PersonRecord item : items) {
                pos++;
                if (TextUtils.isEmpty(memberId)) {
                    continue;
                }

                // Title rows have a null person and never match.
                if (item.person != null && !TextUtils.isEmpty(item.person.memberId) && item.person.memberId.equals(memberId)) {
                    found = true;
                    break;
                }
            }
            if (found && pos != -1)
                layoutManager.scrollToPositionWithOffset(pos, 0);
        }
    }

    private void showCustomDialog(int dialogTempleteId, Bundle bundle) {
        // Both the title and message keys are required; otherwise nothing is shown.
        if (bundle == null || !bundle.containsKey("SMSMemberSelectionActivity#DIALOG_TITLE") || !bundle.containsKey("SMSMemberSelectionActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("SMSMemberSelectionActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Swallows the first Search key press while the dialog is up; other keys keep
                // their normal handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        alertbox.setTitle(bundle.getString("SMSMemberSelectionActivity#DIALOG_TITLE"));
        alertbox.setMessage(bundle.getString("SMSMemberSelectionActivity#DIALOG_MESSAGE"));

        // Only template 1 adds a button; any other id gives a dialog with only title and message,
        // closed by touching outside or Back.
        switch (dialogTempleteId) {
            case 1:
                alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        // Only one prompt is kept on screen, and the field is then reused for the new one.
        if (dialog != null)
            dialog.dismiss();

        dialog = alertbox.create();
        // Touching outside closes it, besides the OK button.
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Rows with a non-null person are member rows; rows with a null person are section titles
     * whose values list holds the member ids in that section.
     */
    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Rows currently displayed, replaced by filter.
         */
        private ArrayList<PersonRecord> items;
        /**
         * Same list object as the one passed to the constructor, not a copy; filter and
         * getSelectedPersons always work from it.
         */
        private ArrayList<PersonRecord> allItems;
        /**
         * Member ids ticked by the user; row check boxes, section check boxes, the action bar
         * count and getSelectedPersons all read it.
         */
        private ArrayList<String> selectedIds;
        /**
         * Rebuilt in full on every getSelectedPersons call.
         */
        private ArrayList<Person> selectedPersons;

        public MemberAdapter(ArrayList<PersonRecord> items) {
            this.items = items != null ? new ArrayList<PersonRecord>(items) : new ArrayList<PersonRecord>();
            this.allItems = items != null ? items : new ArrayList<PersonRecord>();
            this.selectedPersons = new ArrayList<>();
            this.selectedIds = new ArrayList<>();

            // Preselects the member whose id equals the activity's memberId, if such a member is
            // in the list, and shows a count of 1 in the title.
            if (!TextUtils.isEmpty(SMSMemberSelectionActivity.this.activity.memberId) && items != null && !items.isEmpty()) {
                for (PersonRecord item : items) {
                    if (item.person != null && !TextUtils.isEmpty(item.person.memberId) && item.person.memberId.equals(SMSMemberSelectionActivity.this.activity.memberId)) {
                        this.selectedIds.add(item.person.memberId);
                        SMSMemberSelectionActivity.this.activity.getSupportActionBar().setTitle(SMSMemberSelectionActivity.this.activity.getResources().getString(R.string.sms) + " (1)");
                        break;
                    }
                }
            }
        }

        public void filter(String filter) {
            ArrayList<PersonRecord> filteredItems = new ArrayList<>();

            // allItems is never null after the constructor, so this branch only empties the list
            // defensively.
            if (allItems == null) {
                items = filteredItems;
                notifyDataSetChanged();
                return;
            }

            // An empty or null query restores every item, title rows included.
            if (TextUtils.isEmpty(filter)) {
                for (PersonRecord item : allItems) {
                    filteredItems.add(item);
                }
            } else {
                for (PersonRecord item : allItems) {
                    // A non-empty query drops every title row and keeps only members whose full
                    // name matches.
                    if (item != null && item.person != null) {
                        String fullName = item.person.getFullName();
                        if (!TextUtils.isEmpty(fullName)) {
                            // The name is split on single spaces; a person is kept when any string
                            // from UiUtils.buildSuffixes starts with the query, both upper-cased
                            // in the default locale, so "sm" matches a suffix "Smith".
                            ArrayList<String> words = new ArrayList<>(Arrays.asList(fullName.split(" ")));
                            ArrayList<String> suffixes = UiUtils.buildSuffixes(words);
                            for (String suffix : suffixes) {
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(filter.toUpperCase(Locale.getDefault()))) {
                                    filteredItems.add(item);
                                    // Stop after the first match so a person is added once.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            items = filteredItems;
            notifyDataSetChanged();
        }

        /**
         * Maps the selected ids back to Person objects through allItems, so selections hidden by
         * the current filter are still returned; ids with no matching member are skipped.
         */
        public ArrayList<Person> getSelectedPersons() {

            if (selectedPersons != null) {
                // The same list instance is returned on each call, cleared and refilled, so a
                // caller's earlier result changes too.
                selectedPersons.clear();
            }

            if (selectedIds != null && !selectedIds.isEmpty()) {
                for (String id : selectedIds) {
                    for (PersonRecord item : allItems) {
                        if (item.person != null && !TextUtils.isEmpty(item.person.memberId) && item.person.memberId.equals(id)) {
                            boolean exists = false;
                            for (Person person : selectedPersons) {
                                // A member whose id is already in the result, ignoring case, is
                                // not added again, so each person appears once in the order of
                                // selectedIds.
                                if (person.memberId.equalsIgnoreCase(item.person.memberId)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                selectedPersons.add(item.person);
                                Logger.logMessage("SMSMemberSelectionActivity", "getSelectedPersonList(): selectedId = " + id);
                            }
                        }
                    }
                }
            }

            return selectedPersons;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a member row and 1 a title row; onCreateViewHolder relies on this
            // mapping.
            if (items.get(position).person != null)
                return 0;
            else
                return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int positiion) {

            final PersonRecord item = items.get(positiion);

            if (holder instanceof TitleRowHolder) {
                // A title with no values shows "(0)" and no select-all box.
                int size = item.values != null ? item.values.size() : 0;
                final TitleRowHolder finalHolder = (TitleRowHolder) holder;
                finalHolder.titleView.setText(item.name + " (" + size + ")");

                if (size > 0) {
                    finalHolder.selectAllBox.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.selectAllBox.setVisibility(View.GONE);
                }

                // The box can only be fully checked when there are at least as many selected ids
                // as section ids. Each pair that matches ignoring case adds one; for section [a,
                // b] and selection [a, b, c] the count is 2, which reaches 2, so the box is
                // checked.
                if (selectedIds != null && size > 0 && selectedIds.size() > 0 && (item.values.size() <= selectedIds.size())) {
                    int iSizeSectionIds = item.values.size();
                    int iSizeSelIds = selectedIds.size();
                    int iCountIds = 0;
                    for (int j = 0; j < iSizeSectionIds; j++) {
                        for (int k = 0; k < iSizeSelIds; k++) {
                            if (item.values.get(j).equalsIgnoreCase(selectedIds.get(k))) {
                                iCountIds++;
                            }
                        }
                    }
                    if (iCountIds >= iSizeSectionIds) {
                        finalHolder.selectAllBox.setChecked(true);
                        // The tag mirrors the checked state because the click listener reads the
                        // tag, not isChecked, to decide whether to select or clear the section.
                        finalHolder.selectAllBox.setTag(true);
                    } else {
                        finalHolder.selectAllBox.setChecked(false);
                        finalHolder.selectAllBox.setTag(false);
                    }
                } else {
                    finalHolder.selectAllBox.setChecked(false);
                    finalHolder.selectAllBox.setTag(false);
                }

                finalHolder.selectAllBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item");

                        // A missing tag aborts the click without changing the selection.
                        if (view == null || view.getTag() == null) {
                            return;
                        }

                        Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item: proceed");

                        boolean isCheckAll = true;
                        // Flips the tag: a checked section becomes a clear-all, an unchecked one a
                        // select-all.
                        if ((boolean) view.getTag()) {
                            finalHolder.selectAllBox.setTag(false);
                            isCheckAll = false;
                            Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item: UnCheck all");
                        } else {
                            finalHolder.selectAllBox.setTag(true);
                            isCheckAll = true;
                            Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item: Check All");
                        }

                        if (selectedIds != null && item.values != null && item.values.size() > 0) {
                            Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item: proceed 1");

                            int iSizeSelIds = selectedIds.size();
                            int iSizeSectionIds = item.values.size();
                            Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item: sizeSelIds = " + iSizeSelIds + ", sizeSectionIds = " + iSizeSectionIds);

                            // With nothing selected yet, every section id is added, each only
                            // once.
                            if (iSizeSelIds == 0) {
                                for (int i = 0; i < iSizeSectionIds; i++) {
                                    boolean isContains = false;
                                    for (String id : selectedIds) {
                                        if (id.equalsIgnoreCase(item.values.get(i))) {
                                            isContains = true;
                                            break;
                                        }
                                    }
                                    if (!isContains) {
                                        selectedIds.add(item.values.get(i));
                                    }
                                }
                            } else {
                                // The inner loop only repeats the same step for each previously
                                // selected id: adds check for presence first, so repeats add
                                // nothing, while each remove takes out one more occurrence of the
                                // id.
                                for (int i = 0; i < iSizeSectionIds; i++) {
                                    for (int j = 0; j < iSizeSelIds; j++) {
                                        if (isCheckAll) {
                                            boolean isContains = false;
                                            for (String sectionID : selectedIds) {
                                                if (sectionID.equalsIgnoreCase(item.values.get(i))) {
                                                    isContains = true;
                                                    break;
                                                }
                                            }
                                            if (!isContains) {
                                                selectedIds.add(item.values.get(i));
                                            }
                                        } else {
                                            selectedIds.remove(item.values.get(i));
                                        }
                                    }
                                }
                            }
                        } else {
                            Logger.logMessage("SMSMemberSelectionActivity", "onClick(): mCheckBox_select_item: Else case");
                        }

                        // Rebinds every row so member check boxes and other section boxes reflect
                        // the new selection, then shows the new count in the title.
                        notifyDataSetChanged();
                        SMSMemberSelectionActivity.this.activity.getSupportActionBar().setTitle(SMSMemberSelectionActivity.this.activity.getResources().getString(R.string.sms) + " (" + selectedIds.size() + ")");
                    }
                });

            } else if (holder instanceof MemberRowHolder) {
                if (item.person != null) {
                    final MemberRowHolder finalHolder = (MemberRowHolder) holder;

                    final Person person = item.person;
                    final String fileUrl = person.thumbnail;
                    final boolean isAdmin = person.admin;
                    final String id = person.memberId;

                    // Binding happens on recycled holders, so every view is set in both branches
                    // below.
                    finalHolder.phoneView.setVisibility(View.VISIBLE);

                    // Same choice as when sending: the primary phone, else the secondary, else no
                    // number and no call icon.
                    String phone = null;
                    if (!TextUtils.isEmpty(person.phone)) {
                        phone = person.phone;
                    } else if (!TextUtils.isEmpty(person.secondaryPhone)) {
                        phone = person.secondaryPhone;
                    }

                    finalHolder.phoneView.setText(phone);

                    if (!TextUtils.isEmpty(phone)) {
                        finalHolder.phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_small, 0, 0, 0);
                        finalHolder.phoneView.setCompoundDrawablePadding(8);
                    } else {
                        finalHolder.phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        finalHolder.phoneView.setCompoundDrawablePadding(0);
                    }

                    finalHolder.nameView.setText(person.getFullName());

                    // Case-sensitive lookup of the member id in the selection.
                    if (selectedIds != null && selectedIds.contains(id)) {
                        finalHolder.checkBox.setChecked(true);
                    } else {
                        finalHolder.checkBox.setChecked(false);
                    }

                    finalHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The current check box state picks the action: unchecked adds the id
                            // if not already there, ignoring case; checked removes it.
                            if (!finalHolder.checkBox.isChecked()) {
                                boolean isContains = false;
                                for (String selectedID : selectedIds) {
                                    if (selectedID.equalsIgnoreCase(person.memberId)) {
                                        isContains = true;
                                        break;
                                    }
                                }
                                if (!isContains) {
                                    selectedIds.add(person.memberId);
                                }
                                finalHolder.checkBox.setChecked(true);
                            } else {
                                selectedIds.remove(person.memberId);
                                finalHolder.checkBox.setChecked(false);
                            }
                            // Refreshes all rows so section select-all boxes reflect the change,
                            // and updates the count in the title.
                            notifyDataSetChanged();
                            SMSMemberSelectionActivity.this.activity.getSupportActionBar().setTitle(SMSMemberSelectionActivity.this.activity.getResources().getString(R.string.sms) + " (" + selectedIds.size() + ")");
                        }
                    });

                    final ProgressBar progressBar = finalHolder.progressBar;
                    // Hidden first because a recycled holder may still show initials from another
                    // member.
                    finalHolder.initialsView.setVisibility(View.GONE);

                    if (person.noImage) {
                        // Cancels any load still pending for this reused ImageView so it cannot
                        // overwrite the initials drawable.
                        SMSMemberSelectionActivity.this.activity.getImageLoader().cancelDisplayTask(finalHolder.avatarView);
                        finalHolder.initialsView.setVisibility(View.VISIBLE);

                        String initials = person.getInitialNameLetters();
                        finalHolder.initialsView.setText(initials);

                        // The initials drawable is 48 dp square, with its color chosen from the
                        // first and last names and a light gray border.
                        int avatarDiameter = UiUtils.dpToPixels(48);
                        InitialsDrawable drawable = new InitialsDrawable(avatarDiameter,
                                avatarDiameter, AvatarColors.getColorForNames(person.firstName,
                                person.lastName), Color.LTGRAY, 1);
                        finalHolder.avatarView.setImageDrawable(drawable);

                        progressBar.setVisibility(View.GONE);
                    } else {

                        ImageViewAware orgViewAware = new ImageViewAware(finalHolder.avatarView, false);

                        SMSMemberSelectionActivity.this.activity.getImageLoader().displayImage(fileUrl, orgViewAware,
                                SMSMemberSelectionActivity.this.activity.getDisplayOptions(), new ImageFailListener(SMSMemberSelectionActivity.this.activity, orgViewAware) {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        // A view with no context is left untouched.
                                        if (view == null || view.getContext() == null) {
                                            return;
                                        }

                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri,
                                                                View view,
                                                                FailReason failReason) {
                                        // The parent listener's failure and cancel handling runs
                                        // first, then the progress bar is hidden.
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        if (view == null || view.getContext() == null) {
                                            return;
                                        }

                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                        if (view == null || view.getContext() == null) {
                                            return;
                                        }

                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }

                    if (isAdmin) {
                        finalHolder.adminView.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.adminView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Must match getItemViewType; any other type throws with the type in the message.
            if (type == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                return new TitleRowHolder(view);
            } else if (type == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_send_message_dialog, parent, false);
                return new MemberRowHolder(view);
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + type);
            }

        }

        /**
         * Holds the views of one member row; rootView takes the tap that toggles the selection,
         * and checkBox only shows the state.
         */
        private class MemberRowHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView phoneView;
            public TextView adminView;
            public ImageView avatarView;
            public ProgressBar progressBar;
            public TextView initialsView;
            public CheckBox checkBox;
            private RelativeLayout rootView;

            public MemberRowHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.TextView_team_member_name);
                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_select_team_member);
                phoneView = (TextView) view.findViewById(R.id.TextView_child_name);
                avatarView = (ImageView) view.findViewById(R.id.ImageView_sender_img);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                rootView = (RelativeLayout) view.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
                adminView = (TextView) view.findViewById(R.id.TextView_admin);
                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * Holds a section title and its select-all box, whose tag stores the checked state used on
         * click.
         */
        private class TitleRowHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public CheckBox selectAllBox;

            public TitleRowHolder(View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.text_view_title);
                selectAllBox = (CheckBox) view.findViewById(R.id.CheckBox_select_item);
            }
        }
    }
}
