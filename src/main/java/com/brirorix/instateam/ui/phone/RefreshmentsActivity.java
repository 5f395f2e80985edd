/*
 * Lets the member named by memberId enter the items they bring to one schedule and lists all
 * refreshment volunteers, with per-row actions. onCreate reads ids from the intent or saved state,
 * attaches a RefreshmentsController and calls bindViews, which wires the views and starts
 * loadEventDetails; its callback fills the edit box and VolunteerAdapter. Saves, deletes and
 * blocks run as Retrofit calls tracked in networkCalls. requestInFlight lets one delete, load or
 * save run at a time, and the controller's activity is null between onPause and onResume so late
 * callbacks skip UI work.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.RefreshmentVolunteer;
import com.brirorix.instateam.model.RefreshmentsData;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses members inherited from BaseActivity, among them showProgressIndicator,
 * hideProgressIndicator, networkCalls, removeNetworkCall, showAlertDialog,
 * createAlertDialogBuilder, showMessageText, showMessageRes and loadBannerAd.
 */
public class RefreshmentsActivity extends BaseActivity

{
    private static final String TAG = "RefreshmentsActivity";
    private String memberId;
    private String teamIds;
    private String scheduleId;
    /**
     * Package-private because VolunteerClickListener reads it to decide whether the row menu
     * offers Delete. It comes from the intent or the saved state and defaults to 0 in both.
     */
    int privilege;
    /**
     * Selects the saveRefreshments path: 1 saves at once, and any other value asks first. The
     * intent default is 3 and the saved-state default is 0.
     */
    private int attendance;
    private EditText itemsEditText;
    /**
     * Set by the text watcher on a user edit and cleared by a successful save or delete. While it
     * is true, promptUnsavedChanges asks before the screen closes.
     */
    private boolean hasUnsavedChanges;
    /**
     * One-shot flag that code sets just before it changes the edit box, so that change is not
     * taken as a user edit. The watcher clears it after every text change.
     */
    private boolean suppressDirtyFlag;
    /**
     * The one dialog that showCustomDialog, showVolunteerDetails and VolunteerClickListener keep
     * here, so onPause can dismiss whatever it holds. Package-private so VolunteerClickListener
     * can replace it.
     */
    AlertDialog dialog;
    /**
     * Keys carry the TAG prefix so they cannot collide with other extras. The first five serve as
     * both intent extra names and saved-state keys; the dialog keys only travel in the bundles
     * passed to showCustomDialog.
     */
    private static final String STRING_EXTRA_MEMBER_ID = TAG + "#STRING_EXTRA_MEMBER_ID";
    private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String STRING_EXTRA_SCHEDULE_ID = TAG + "#STRING_EXTRA_SCHEDULE_ID";
    private static final String PRIVILEGE = TAG + "#PRIVILEGE";
    private static final String BYTE_EXTRA_ATTENDANCE = TAG + "#BYTE_EXTRA_ATTENDANCE";
    private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
    private static final String DIALOG_SAVE_REFRESHMENT_CONFIRMATION = TAG + "#DIALOG_SAVE_REFRESHMENT_CONFIRMATION";
    private static final String DIALOG_SAVE_CHANGES_CONFIRM = TAG + "#DIALOG_SAVE_CHANGES_CONFIRM";
    /**
     * Shared guard for deleteRefreshment, loadEventDetails and saveMyRefreshments. Each sets it
     * before starting, and every callback path and early exit clears it; block and unblock calls
     * do not use it.
     */
    private boolean requestInFlight;
    private CustomRecyclerView recyclerView;
    /**
     * Assigned in onCreate and attached there and in onResume, then detached in onPause.
     */
    private RefreshmentsController controller;
    private RefreshmentsActivity.VolunteerAdapter volunteerAdapter;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private NpaLinearLayoutManager layoutManager;
    /**
     * Kept across loads. loadEventDetails replaces it or empties its list, then reads that list to
     * show or hide the others-bringing header.
     */
    private RefreshmentsData refreshmentsData;

    /**
     * Returns true when it has shown the save-changes prompt, which tells onKeyDown and
     * onOptionsItemSelected to keep the screen open. Yes on that prompt runs
     * saveRefreshments(true) and No finishes without saving. Example: one typed character sets
     * hasUnsavedChanges, so back shows the prompt; with no edits it returns false and the caller
     * finishes.
     */
    private boolean promptUnsavedChanges() {
        if (this.hasUnsavedChanges) {
            Bundle bundle = new Bundle(3);
            bundle.putString(DIALOG_TITLE, this.getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, this.getResources().getString(R.string.do_you_want_to_save_changes));
            bundle.putBoolean(DIALOG_SAVE_CHANGES_CONFIRM, true);
            this.showCustomDialog(1, bundle);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must run after the controller is attached, because it ends by calling loadEventDetails, and
     * that method does nothing while detached. It wires the list layout, pull-to-refresh, the
     * edit-box watcher and the save button.
     */
    private void bindViews() {
        Logger.logLine(TAG, "bindViews()");
        this.recyclerView = this.findViewById(R.id.RecyclerView);
        this.swipeRefresh = this.findViewById(R.id.SwipeRefreshLayout);
        this.layoutManager = new NpaLinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int itemCount = RefreshmentsActivity.this.volunteerAdapter != null ? RefreshmentsActivity.this.volunteerAdapter.getItemCount() : 0;
                // True means the list can still scroll up, so a downward pull scrolls it instead
                // of refreshing. With items, any first fully visible position other than 0 counts,
                // including -1 when no row is fully visible. An empty list counts only above 0,
                // and a first child whose top edge sits below the list top (getTop() > 0) also
                // counts. Example: four rows with row 0 fully visible at top 0 give false, so the
                // pull starts onRefresh.
                return (itemCount != 0 && RefreshmentsActivity.this.layoutManager.findFirstCompletelyVisibleItemPosition() != 0) || (itemCount == 0 && RefreshmentsActivity.this.layoutManager.findFirstCompletelyVisibleItemPosition() > 0) || (RefreshmentsActivity.this.layoutManager.getChildAt(0) != null && RefreshmentsActivity.this.layoutManager.getChildAt(0).getTop() > 0);
            }
        });
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("RefreshmentsActivity", "onRefresh()");
                // Passes true so a manual refresh is logged as a view. It is dropped while another
                // delete, load or save is running.
                RefreshmentsActivity.this.getController().loadEventDetails(true);
            }
        });
        this.swipeRefresh.setColorSchemeResources(R.color.accent_color);
        this.itemsEditText = this.findViewById(R.id.EditText_item_names);
        this.itemsEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Marks the text as unsaved unless code set suppressDirtyFlag just before changing it.
            // The suppression lasts one change only, so the loaded text is not counted but the
            // next keystroke is.
            public void afterTextChanged(Editable editable) {
                if (!RefreshmentsActivity.this.suppressDirtyFlag) {
                    RefreshmentsActivity.this.hasUnsavedChanges = true;
                }

                RefreshmentsActivity.this.suppressDirtyFlag = false;
            }
        });
        // Hides the keyboard on any touch of the list. Returning false leaves the event to the
        // list, so scrolling and row clicks still work.
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(RefreshmentsActivity.this, RefreshmentsActivity.this.itemsEditText);
                return false;
            }
        });
        this.findViewById(R.id.Button_save_refreshments).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.hideKeyboardAndRestore(RefreshmentsActivity.this, RefreshmentsActivity.this.itemsEditText);
                // Passes true, so a direct save closes the screen once the server accepts it.
                RefreshmentsActivity.this.saveRefreshments(true);
            }
        });
        UiUtils.hideKeyboardAndRestore(this, this.itemsEditText);
        // First load of the schedule, logged as a view.
        getController().loadEventDetails(true);
    }

    /**
     * Creates a controller on first use. A controller made here stays detached until
     * attachActivity is called; onCreate sets and attaches its own before bindViews runs.
     */
    RefreshmentsController getController() {
        if (this.controller == null) {
            this.controller = new RefreshmentsController();
        }

        return this.controller;
    }

    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Chooses between saving at once and asking first. With attendance 1 it calls
     * saveMyRefreshments and passes showConfirmation through as finishAfterSave. Any other value
     * checks the trimmed text: empty shows an enter-items notice, and non-empty shows a
     * confirmation whose Yes calls saveMyRefreshments(true). Example: attendance 3 (the intent
     * default) with text "chips" shows the confirmation before any request is sent.
     */
    private void saveRefreshments(boolean showConfirmation) {
        Logger.logMessage(TAG, "mAttendance  = " + this.attendance);
        if (this.attendance != 1) {
            if (TextUtils.isEmpty(this.itemsEditText.getText().toString().trim())) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, this.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, this.getResources().getString(R.string.enter_refreshment_items));
                this.showCustomDialog(1, bundle);
            } else {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, this.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, this.getResources().getString(R.string.add_refreshment_going_status_change_confirm_msg));
                bundle.putBoolean(DIALOG_SAVE_REFRESHMENT_CONFIRMATION, true);
                this.showCustomDialog(1, bundle);
            }
        } else {
            this.getController().saveMyRefreshments(showConfirmation);
        }

    }

    /**
     * Builds and shows the screen's custom dialog from a bundle that must hold both DIALOG_TITLE
     * and DIALOG_MESSAGE; otherwise it only logs. Buttons are added only for id 1. The boolean
     * keys choose the button set: DIALOG_SAVE_REFRESHMENT_CONFIRMATION is checked before
     * DIALOG_SAVE_CHANGES_CONFIRM, and a single dismiss button is used when neither is set.
     */
    private void showCustomDialog(int id, Bundle bundle) {
        if (bundle != null && bundle.containsKey(DIALOG_TITLE) && bundle.containsKey(DIALOG_MESSAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key while the dialog is up. Repeats pass
                    // through.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            builder.setTitle(bundle.getString(DIALOG_TITLE));
            builder.setMessage(bundle.getString(DIALOG_MESSAGE));
            if (id == 1) {
                if (bundle.getBoolean(DIALOG_SAVE_REFRESHMENT_CONFIRMATION)) {
                    // Every button handler here dismisses through the dialog field rather than its
                    // own dialog argument, so it acts on whatever the field holds at click time.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RefreshmentsActivity.this.dialog.dismiss();
                            // Reads the edit box again at this point, then closes the screen when
                            // the save succeeds.
                            RefreshmentsActivity.this.getController().saveMyRefreshments(true);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RefreshmentsActivity.this.dialog.dismiss();
                        }
                    });
                } else if (bundle.getBoolean(DIALOG_SAVE_CHANGES_CONFIRM)) {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RefreshmentsActivity.this.dialog.dismiss();
                            // Goes back through saveRefreshments. With attendance other than 1 the
                            // user is asked once more through the save-refreshment confirmation
                            // before anything is sent.
                            RefreshmentsActivity.this.saveRefreshments(true);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RefreshmentsActivity.this.dialog.dismiss();
                            // Discards the edits by closing without saving.
                            RefreshmentsActivity.this.finish();
                        }
                    });
                } else {
                    // Plain notice, such as a network error; its single button only closes the
                    // dialog.
                    builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RefreshmentsActivity.this.dialog.dismiss();
                        }
                    });
                }
            }

            // The previous dialog is dismissed before the field is overwritten, so only one custom
            // dialog is open and onPause can still reach it.
            if (this.dialog != null) {
                this.dialog.dismiss();
            }

            this.dialog = builder.create();
            this.dialog.setCanceledOnTouchOutside(true);
            // Showing is skipped while the activity is finishing, but the dialog is still stored
            // in the field.
            if (!this.isFinishing()) {
                this.dialog.show();
            }
        } else {
            Logger.logMessage("RefreshmentsActivity", "showCustomDialog(): bundle is null");
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine(TAG, "onCreate()");
        this.setContentView(R.layout.activity_refreshments);
        // Reads the intent only on a fresh start. After recreation the values come from the bundle
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            if (intent != null && intent.getExtras() != null) {
                this.memberId = intent.getStringExtra(STRING_EXTRA_MEMBER_ID);
                this.teamIds = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                this.scheduleId = intent.getStringExtra(STRING_EXTRA_SCHEDULE_ID);
                this.privilege = intent.getIntExtra(PRIVILEGE, 0);
                // A missing extra gives 3, which sends saveRefreshments down the ask-first path;
                // the restore branch below defaults to 0 instead.
                this.attendance = intent.getIntExtra(BYTE_EXTRA_ATTENDANCE, 3);
            }
        } else {
            this.memberId = savedInstanceState.getString(STRING_EXTRA_MEMBER_ID);
            this.teamIds = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            this.scheduleId = savedInstanceState.getString(STRING_EXTRA_SCHEDULE_ID);
            this.privilege = savedInstanceState.getInt(PRIVILEGE);
            this.attendance = savedInstanceState.getInt(BYTE_EXTRA_ATTENDANCE);
        }

        // With no schedule id there is nothing to load, so the screen closes. finish() does not
        // stop this method, so the setup below still runs.
        if (TextUtils.isEmpty(this.scheduleId)) {
            this.finish();
        }

        // Attached here as well as in onResume, because bindViews calls loadEventDetails before
        // onResume runs and that method does nothing while detached.
        this.controller = new RefreshmentsController();
        this.controller.attachActivity(this);
        this.bindViews();
        this.initActionBar();
        this.loadBannerAd((AdView) this.findViewById(R.id.ad_view));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        // Removes every item from the menu before delegating to the superclass.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * The first press of the search key and a long press of the menu key are consumed. On the
     * first press of back, unsaved edits open the save dialog and the key is consumed; otherwise
     * the screen finishes and the key still goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (this.promptUnsavedChanges()) {
                    return true;
                }

                this.finish();
            }

            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        // The item id is compared with a fixed number. On a match with no save prompt needed, the
        // screen finishes; the item still goes to the superclass in every case.
        if (item.getItemId() == 16908332 && !this.promptUnsavedChanges()) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the current dialog and detaches the controller. Callbacks that arrive while paused
     * then only clear the progress indicator, the in-flight flag and the call tracking, and show
     * nothing.
     */
    protected void onPause() {
        Logger.logLine(TAG, "onPause()");
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        this.getController().attachActivity(null);
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
        // Reattaches so later callbacks update the UI again. A result that arrived while paused is
        // not replayed.
        this.getController().attachActivity(this);
    }

    /**
     * Stores the same five values under the same keys that onCreate reads from the intent, so both
     * sources restore alike. The edit-box text and the dirty flag are not written here.
     */
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState()");
        outState.putString(STRING_EXTRA_MEMBER_ID, this.memberId);
        outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, this.teamIds);
        outState.putString(STRING_EXTRA_SCHEDULE_ID, this.scheduleId);
        outState.putInt(PRIVILEGE, this.privilege);
        outState.putInt(BYTE_EXTRA_ATTENDANCE, this.attendance);
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds the volunteer rows and provides the row actions that VolunteerClickListener and
     * RowActionClickListener call back into. setVolunteers replaces the whole list after each
     * load, and the image loader and display options are built lazily on first bind.
     */
    class VolunteerAdapter extends RecyclerView.Adapter<VolunteerViewHolder> {
        private ArrayList<RefreshmentVolunteer> volunteers;
        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;

        VolunteerAdapter(ArrayList<RefreshmentVolunteer> volunteers) {
            this.volunteers = volunteers;
        }

        /**
         * Asks before blocking; only the Block button calls blockMemberMessaging with block true.
         * Unblocking, in unblockVolunteer, has no such step.
         */
        final void showBlockConfirmation(final String memberId, final String memberName) {
            RefreshmentsActivity.this.showAlertDialog(RefreshmentsActivity.this.createAlertDialogBuilder().setTitle(R.string.block_messaging).setMessage(R.string.block_member_messaging_text).setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    RefreshmentsActivity.this.getController().blockMemberMessaging(true, memberId, memberName);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }));
        }

        private ImageLoader getImageLoader() {
            if (this.imageLoader == null) {
                this.imageLoader = ImageLoader.getInstance();
            }

            return this.imageLoader;
        }

        /**
         * Built once and reused for every row. The person icon is shown while loading, for an
         * empty URI and on failure; images are cached in memory and on disk; and
         * CircleBitmapDisplayer draws them round with the given border colour and a border width
         * of 1.0.
         */
        private DisplayImageOptions getDisplayOptions() {
            if (this.displayOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(-3355444, 1.0F));
                this.displayOptions = builder.build();
            }

            return this.displayOptions;
        }

        /**
         * Shows the volunteer's items read-only by reusing the edit-box dialog layout with its
         * EditText hidden and the message TextView shown. The text scrolls and its links are made
         * clickable. The dialog goes into the activity's dialog field so onPause dismisses it, and
         * OK also hides the keyboard.
         */
        final void showVolunteerDetails(RefreshmentVolunteer item) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RefreshmentsActivity.this);
            final View dialogView = LayoutInflater.from(RefreshmentsActivity.this).inflate(R.layout.dialog_edit_box, null);
            UiUtils.setDialogTitle(R.string.bringing_items, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
            builder.setView(dialogView);
            dialogView.findViewById(R.id.EditText_box).setVisibility(View.GONE);
            TextView msg = (TextView) dialogView.findViewById(R.id.TextView_message);
            msg.setText(item.items);
            msg.setVisibility(View.VISIBLE);
            msg.setMovementMethod(new ScrollingMovementMethod());
            Linkify.addLinks(msg, Linkify.ALL);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RefreshmentsActivity.this.dialog.dismiss();
                    UiUtils.hideKeyboard(RefreshmentsActivity.this, dialogView);
                }
            });
            RefreshmentsActivity.this.dialog = builder.create();
            RefreshmentsActivity.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            RefreshmentsActivity.this.dialog.setCanceledOnTouchOutside(true);
            RefreshmentsActivity.this.dialog.show();
        }

        /**
         * Prepares the recipient list for SendMessageActivity and opens it for the tapped account.
         * The list goes on the application object: first one group record with every other
         * volunteer's account id, then one PersonRecord for each such volunteer. Volunteers with
         * no account id, and the current member, are left out of both. Example: A (account a1), B
         * (no account) and you give a group [a1] plus a record for A, two entries in all.
         */
        final void sendMessage(String accountId) {
            Resources resources = RefreshmentsActivity.this.getResources();
            ArrayList<PersonRecord> items = new ArrayList<>();
            ArrayList<String> listAccountIds = new ArrayList<>(3);
            if (this.volunteers != null && !this.volunteers.isEmpty()) {
                for (RefreshmentVolunteer volunteer : this.volunteers) {
                    if (volunteer != null && !TextUtils.isEmpty(volunteer.accountId)
                            && !volunteer.isMemberIsYou(RefreshmentsActivity.this.memberId)) {
                        listAccountIds.add(volunteer.accountId);
                    }
                }

                // The group record is added only when at least one recipient qualifies, so with
                // none the list stays empty.
                if (listAccountIds.size() > 0) {
                    items.add(new PersonRecord(resources.getString(R.string.refreshment_volunteers), listAccountIds));
                }

                for (RefreshmentVolunteer volunteer : this.volunteers) {
                    if (volunteer != null && !TextUtils.isEmpty(volunteer.accountId)
                            && !volunteer.isMemberIsYou(RefreshmentsActivity.this.memberId)) {
                        // Each Person is marked registered; volunteer.name goes into firstName and
                        // the thumbnail is carried over.
                        Person person = new Person();
                        person.id = volunteer.accountId;
                        person.registered = true;
                        person.firstName = volunteer.name;
                        person.thumbnail = volunteer.thumbnail;
                        items.add(new PersonRecord(person));
                    }
                }
            }

            ((MainApplication) RefreshmentsActivity.this.getApplication()).notificationItems = items;
            // The recipient list travels through MainApplication.notificationItems and is assigned
            // before this activity starts. The intent carries only the receiver id, the
            // member-message flag and teamIds.
            Intent intentMsg = new Intent(RefreshmentsActivity.this, SendMessageActivity.class);
            intentMsg.putExtra("SendMessageActivity#RECEIVER_ID ",accountId);
            intentMsg.putExtra("SendMessageActivity#IS_MEMBER_MSG",true);
            intentMsg.putExtra("SendMessageActivity#TEAM_ID",RefreshmentsActivity.this.teamIds);
            RefreshmentsActivity.this.startActivity(intentMsg);


        }

        /**
         * Unblocks at once, with no confirmation.
         */
        final void unblockVolunteer(String accountId, String memberName) {
            RefreshmentsActivity.this.getController().blockMemberMessaging(false, accountId, memberName);
        }

        public int getItemCount() {
            return this.volunteers == null ? 0 : this.volunteers.size();
        }

        /**
         * Sets every field on each bind because holders are recycled. The current member's row has
         * its click listener removed and the menu icon hidden, because otherwise a recycled holder
         * would keep the listener from another volunteer. Other rows get a new
         * VolunteerClickListener bound to this volunteer.
         */
        public void onBindViewHolder(RefreshmentsActivity.VolunteerViewHolder holder, int position) {
            RefreshmentVolunteer volunteer = this.volunteers.get(position);
            if (volunteer != null) {
                String volunteerName = volunteer.getFullName(RefreshmentsActivity.this.getString(R.string.you), RefreshmentsActivity.this.memberId);
                holder.nameText.setText(volunteerName);
                holder.itemsText.setText(volunteer.items);
                holder.blockedBadge.setVisibility(volunteer.blocked ? View.VISIBLE : View.GONE);
                // Passing false tells ImageViewAware not to check the view's actual size.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.photo, false);
                this.getImageLoader().displayImage(volunteer.thumbnail, imageViewAware, this.getDisplayOptions(), new ImageFailListener(RefreshmentsActivity.this, imageViewAware));
                if (volunteer.isMemberIsYou(RefreshmentsActivity.this.memberId)) {
                    holder.rootView.setOnClickListener(null);
                    holder.menuButton.setVisibility(View.GONE);
                } else {
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.rootView.setOnClickListener(new VolunteerClickListener(this, RefreshmentsActivity.this, volunteer));
                }
            }

        }

        public RefreshmentsActivity.VolunteerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_refreshment_volunteer_list, parent, false);
            return new RefreshmentsActivity.VolunteerViewHolder(view);
        }

        /**
         * Swaps in the new list and redraws every row; notifyDataSetChanged runs no per-item
         * animations.
         */
        public void setVolunteers(ArrayList<RefreshmentVolunteer> volunteers) {
            this.volunteers = volunteers;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once per holder, so binding does no further lookups.
     */
    static class VolunteerViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView photo;
        TextView nameText;
        TextView itemsText;
        ImageView menuButton;
        ImageView blockedBadge;

        VolunteerViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.photo = itemView.findViewById(R.id.ImageView_person_image);
            this.nameText = itemView.findViewById(R.id.TextView_name);
            this.itemsText = itemView.findViewById(R.id.TextView_refreshment_items);
            this.menuButton = itemView.findViewById(R.id.ImageView_three_dots);
            this.blockedBadge = itemView.findViewById(R.id.ImageView_messaging_blocked);
        }
    }

    /**
     * Runs this screen's network calls. Its activity field is set by attachActivity and is null
     * while the screen is paused. Every callback checks it, and when it is null only cleans up
     * (unless the activity is finishing) before returning.
     */
    class RefreshmentsController {
        private Activity activity;

        private RefreshmentsController() {
        }

        /**
         * Returns true only when attached and a network is available. Detached, it returns false
         * silently. With no network it also clears the progress indicator, the in-flight flag and
         * the refresh spinner and shows a notice, so callers need no cleanup of their own for that
         * case.
         */
        private boolean checkNetwork() {
            if (this.activity == null) {
                return false;
            } else if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                Logger.logMessage("RefreshmentsActivity", "isNetworkAvailable(): No N/w Available");
                RefreshmentsActivity.this.hideProgressIndicator();
                RefreshmentsActivity.this.requestInFlight = false;
                if (RefreshmentsActivity.this.swipeRefresh != null) {
                    RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                }

                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, this.activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, this.activity.getResources().getString(R.string.network_not_available_msg));
                RefreshmentsActivity.this.showCustomDialog(1, bundle);
                return false;
            } else {
                return true;
            }
        }

        /**
         * Blocks or unblocks messaging from one account. It does not use requestInFlight, so it
         * can overlap a load or save. On status 200 it toasts the formatted result with memberName
         * and reloads without view tracking, so the blocked badge and row menu update.
         */
        void blockMemberMessaging(final boolean block, String accountId, final String memberName) {
            Logger.logLine("RefreshmentsActivity", "blockMemberMessaging()");
            if (this.activity != null) {
                if (this.checkNetwork()) {
                    RefreshmentsActivity.this.showProgressIndicator();
                    MessagingBlockRequest request = new MessagingBlockRequest();
                    request.accountIds = new ArrayList<>();
                    request.accountIds.add(accountId);
                    RequestManager.MessageBlockService service = RequestManager.getInstance().getMemberMessagingBlockService(this.activity);
                    final Call<CommonResponse> call;
                    if (block) {
                        call = service.blockMember(request);
                    } else {
                        call = service.unblockMember(request);
                    }

                    // Tracked in the activity's networkCalls and removed again on each callback
                    // path below.
                    RefreshmentsActivity.this.networkCalls.add(call);
                    call.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            // The cached block service is reset after every result, both success
                            // and failure.
                            RequestManager.getInstance().resetMemberMessagingBlockService();
                            // Detached but not finishing (paused): only the indicator and the
                            // tracking are tidied up. Detached and finishing: nothing is done.
                            // Attached: the full handling below runs.
                            if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                                RefreshmentsActivity.this.hideProgressIndicator();
                                RefreshmentsActivity.this.removeNetworkCall(call);
                            }

                            if (RefreshmentsController.this.activity == null) {
                                return;
                            }

                            RefreshmentsActivity.this.removeNetworkCall(call);
                            RefreshmentsActivity.this.hideProgressIndicator();
                            Logger.logMessage("RefreshmentsActivity", "blockMemberMessaging(): ERROR Case");

                            // Cancelled calls end silently; any other failure gets an error dialog
                            // specific to block or unblock.
                            if (!call.isCanceled()) {
                                RefreshmentsActivity.this.showAlertDialog(RefreshmentsActivity.this.createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }));
                            }

                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                            RequestManager.getInstance().resetMemberMessagingBlockService();
                            if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                                RefreshmentsActivity.this.hideProgressIndicator();
                                RefreshmentsActivity.this.removeNetworkCall(call);
                            }

                            if (RefreshmentsController.this.activity == null) {
                                return;
                            }

                            RefreshmentsActivity.this.removeNetworkCall(call);
                            Logger.logMessage(TAG, "blockMemberMessaging(): Success Case");
                            if (apiResponse != null && apiResponse.isSuccessful()) {
                                CommonResponse response = apiResponse.body();
                                if (response != null) {
                                    // A successful HTTP result is not enough; the body must also
                                    // report status 200. Any other status shows its error message
                                    // when one is present.
                                    if (response.status == 200) {
                                        Logger.logMessage(TAG, block ? "Member messaging blocked" : "Member messaging unblocked");
                                        ToastUtils.showToast(String.format(getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x), memberName), RefreshmentsController.this.activity, false);
                                        hideProgressIndicator();
                                        loadEventDetails(false);
                                    } else {
                                        Logger.logMessage(TAG, "blockMemberMessaging(): Success Case: error case");
                                        if (response.error != null) {
                                            Logger.logMessage(TAG, "code = " + response.error.code);
                                            Logger.logMessage(TAG, "msg = " + response.error.msg);
                                            RefreshmentsActivity.this.showAlertDialog(RefreshmentsActivity.this.createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(response.error.msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }));
                                        }

                                        RefreshmentsActivity.this.hideProgressIndicator();
                                    }
                                } else {
                                    RefreshmentsActivity.this.hideProgressIndicator();
                                }
                            } else {
                                // On an HTTP error the error body is parsed as a CommonResponse so
                                // the server's message can be shown, falling back to the generic
                                // block or unblock failure text.
                                RefreshmentsActivity.this.hideProgressIndicator();
                                if (apiResponse != null) {
                                    Logger.logMessage(TAG, "blockMemberMessaging(): Un-success Case: " + apiResponse.message());
                                    CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                    if (response != null && response.error != null) {
                                        Logger.logMessage(TAG, "code = " + response.error.code);
                                        Logger.logMessage(TAG, "msg = " + response.error.msg);
                                        RefreshmentsActivity.this.showMessageText(response.error.msg);
                                    } else {
                                        RefreshmentsActivity.this.showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "blockMemberMessaging(): Un-success Case");
                                    RefreshmentsActivity.this.showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                                }

                            }
                        }
                    });
                }
            }
        }

        /**
         * Deletes the refreshment entry for the given id on this schedule. It is guarded by
         * requestInFlight, so a call made while another delete, load or save is running is dropped
         * without notice. On success it clears the edit box, toasts, sets the MainApplication
         * flags, logs analytics and reloads.
         */
        void deleteRefreshment(final String accountId) {
            Logger.logLine(TAG, "deleteMemberRefreshment(()");
            if (!RefreshmentsActivity.this.requestInFlight) {
                RefreshmentsActivity.this.requestInFlight = true;
                // The flag is set before the attach check and cleared on every early exit, so a
                // detached controller never leaves it set.
                if (this.activity == null) {
                    RefreshmentsActivity.this.hideProgressIndicator();
                    RefreshmentsActivity.this.requestInFlight = false;
                    return;
                }

                // If checkNetwork fails, it has already cleared requestInFlight and the indicator
                // itself.
                if (this.checkNetwork()) {
                    RefreshmentsActivity.this.showProgressIndicator();
                    final Call<CommonResponse> call = RequestManager.getInstance().getViewScheduleService(this.activity).deleteRefreshment(scheduleId, accountId);
                    RefreshmentsActivity.this.networkCalls.add(call);
                    call.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            // Same detach handling as the other callbacks. The in-flight flag is
                            // also cleared here so the next action can run after resuming.
                            if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                                RefreshmentsActivity.this.hideProgressIndicator();
                                RefreshmentsActivity.this.requestInFlight = false;
                                RefreshmentsActivity.this.networkCalls.remove(call);
                            }

                            if (RefreshmentsController.this.activity == null) {
                                return;
                            }

                            RefreshmentsActivity.this.networkCalls.remove(call);
                            RefreshmentsActivity.this.requestInFlight = false;
                            RefreshmentsActivity.this.hideProgressIndicator();
                            Logger.logMessage(RefreshmentsActivity.TAG, "deleteMemberRefreshment((): ERROR Case");
                            // Cancelled calls end without a dialog; other failures show the
                            // generic network error.
                            if (!call.isCanceled()) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, RefreshmentsActivity.this.getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, RefreshmentsActivity.this.getResources().getString(R.string.network_error));
                                RefreshmentsActivity.this.showCustomDialog(1, bundle);
                            }

                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                            if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                                RefreshmentsActivity.this.hideProgressIndicator();
                                RefreshmentsActivity.this.requestInFlight = false;
                                if (RefreshmentsActivity.this.swipeRefresh != null) {
                                    RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                                }

                                RefreshmentsActivity.this.networkCalls.remove(call);
                            }

                            if (RefreshmentsController.this.activity == null) {
                                return;
                            }

                            RefreshmentsActivity.this.networkCalls.remove(call);
                            // Cleared before the result is examined, so that
                            // loadEventDetails(false) in the success branch is not dropped by its
                            // own guard.
                            RefreshmentsActivity.this.requestInFlight = false;
                            if (RefreshmentsActivity.this.swipeRefresh != null) {
                                RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                            }

                            RefreshmentsActivity.this.hideProgressIndicator();
                            Logger.logMessage(RefreshmentsActivity.TAG, "deleteMemberRefreshment((): Success Case");
                            // Only a body with status 200 counts as success. A non-200 body shows
                            // its error message when present, and a successful response with no
                            // body shows nothing.
                            if (apiResponse != null && apiResponse.isSuccessful()) {
                                CommonResponse response = apiResponse.body();
                                if (response != null) {
                                    if (response.status == 200) {
                                        Logger.logMessage(RefreshmentsActivity.TAG, "deleteMemberRefreshment(() : success 200");
                                        // Order matters: suppressDirtyFlag is set just before
                                        // setText(null), so clearing the box does not count as an
                                        // edit and hasUnsavedChanges stays false.
                                        RefreshmentsActivity.this.hasUnsavedChanges = false;
                                        RefreshmentsActivity.this.suppressDirtyFlag = true;
                                        RefreshmentsActivity.this.itemsEditText.setText((CharSequence) null);
                                        ToastUtils.showToastRes(R.string.refreshment_deleted, RefreshmentsActivity.this, false);
                                        MainApplication.flagT = true;
                                        MainApplication.flagU = true;
                                        // The analytics detail joins both ids, e.g. teamIds "7"
                                        // and scheduleId "42" give "TeamId: 7, EventId: 42".
                                        AnalyticsEvents.logItemClick(RefreshmentsController.this.activity, "refreshment", "refreshment_delete", "TeamId: " + teamIds + ", EventId: " + scheduleId);
                                        // Reloads without view tracking, which removes the deleted
                                        // row and hides the delete icon if the user is no longer
                                        // listed.
                                        loadEventDetails(false);
                                    } else {
                                        Logger.logMessage(RefreshmentsActivity.TAG, "deleteMemberRefreshment((): Success Case: error case");
                                        if (response.error != null) {
                                            Logger.logMessage(RefreshmentsActivity.TAG, "code = " + response.error.code);
                                            Logger.logMessage(RefreshmentsActivity.TAG, "msg = " + response.error.msg);
                                            RefreshmentsActivity.this.showMessageText(response.error.msg);
                                        }
                                    }
                                }
                            } else if (apiResponse != null) {
                                Logger.logMessage(RefreshmentsActivity.TAG, "deleteMemberRefreshment(): Un-success Case: " + apiResponse.message());
                                CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                if (response != null && response.error != null) {
                                    Logger.logMessage(RefreshmentsActivity.TAG, "code = " + response.error.code);
                                    Logger.logMessage(RefreshmentsActivity.TAG, "msg = " + response.error.msg);
                                    RefreshmentsActivity.this.showMessageText(response.error.msg);
                                } else {
                                    RefreshmentsActivity.this.showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage(RefreshmentsActivity.TAG, "deleteMemberRefreshment(): Un-success Case");
                                RefreshmentsActivity.this.showMessageRes(R.string.network_error);
                            }

                        }
                    });
                }
            }
        }

        /**
         * Fetches the schedule and rebuilds the screen from it: the others-bringing header, the
         * member's own items in the edit box, the adapter's list and the delete icon. trackView is
         * true for the first load and pull-to-refresh and false for reloads after a save, delete
         * or block, so only the former log a refreshment_viewed event.
         */
        void loadEventDetails(final boolean trackView) {
            Logger.logMessage(TAG, "loadEventDetails()");
            // Dropped without notice while another delete, load or save is running.
            if (!RefreshmentsActivity.this.requestInFlight) {
                RefreshmentsActivity.this.requestInFlight = true;
                if (this.activity == null) {
                    RefreshmentsActivity.this.requestInFlight = false;
                    return;
                }

                // The flag is cleared again here for any false result from checkNetwork.
                if (!this.checkNetwork()) {
                    RefreshmentsActivity.this.requestInFlight = false;
                    return;
                }

                RefreshmentsActivity.this.showProgressIndicator();
                final Call<ScheduleDetailsResponse> call = RequestManager.getInstance().getViewScheduleService(this.activity).getScheduleDetails(scheduleId);
                RefreshmentsActivity.this.networkCalls.add(call);
                call.enqueue(new Callback<ScheduleDetailsResponse>() {
                    @Override
                    public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t) {
                        if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                            RefreshmentsActivity.this.hideProgressIndicator();
                            RefreshmentsActivity.this.requestInFlight = false;
                            if (RefreshmentsActivity.this.swipeRefresh != null) {
                                RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                            }

                            RefreshmentsActivity.this.networkCalls.remove(call);
                        }

                        if (RefreshmentsController.this.activity == null) {
                            return;
                        }

                        RefreshmentsActivity.this.networkCalls.remove(call);
                        RefreshmentsActivity.this.requestInFlight = false;
                        if (RefreshmentsActivity.this.swipeRefresh != null) {
                            RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                        }

                        RefreshmentsActivity.this.hideProgressIndicator();
                        Logger.logMessage(TAG, "loadEventDetails(): ERROR Case");
                        if (!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, RefreshmentsActivity.this.getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, RefreshmentsActivity.this.getResources().getString(R.string.network_error));
                            RefreshmentsActivity.this.showCustomDialog(1, bundle);
                        }

                    }

                    @Override
                    public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> apiResponse) {
                        if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                            RefreshmentsActivity.this.hideProgressIndicator();
                            RefreshmentsActivity.this.requestInFlight = false;
                            if (RefreshmentsActivity.this.swipeRefresh != null) {
                                RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                            }

                            RefreshmentsActivity.this.networkCalls.remove(call);
                        }

                        if (RefreshmentsController.this.activity == null) {
                            return;
                        }

                        RefreshmentsActivity.this.networkCalls.remove(call);
                        // Cleared before the body is examined. The progress indicator stays up
                        // until the branch below has finished updating the views.
                        RefreshmentsActivity.this.requestInFlight = false;
                        if (RefreshmentsActivity.this.swipeRefresh != null) {
                            RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                        }

                        Logger.logMessage(TAG, "loadEventDetails(): Success Case");
                        if (apiResponse != null && apiResponse.isSuccessful()) {
                            ScheduleDetailsResponse response = apiResponse.body();
                            if (response != null) {
                                if (response.status == 200) {
                                    Logger.logMessage(TAG, "Event detail downloaded");
                                    // A schedule in the response replaces refreshmentsData
                                    // outright. Without one, the previous data object is kept
                                    // (created if there is none) with its volunteer list emptied,
                                    // so the header below hides.
                                    if (response.schedule != null) {
                                        refreshmentsData = new RefreshmentsData();
                                        refreshmentsData.refreshmentVolunteer = response.schedule.refreshmentVolunteer;
                                        refreshmentsData.refreshmentVolunteers = response.schedule.refreshmentVolunteers;
                                    } else {
                                        if (refreshmentsData == null) {
                                            refreshmentsData = new RefreshmentsData();
                                        }
                                        refreshmentsData.refreshmentVolunteers = new ArrayList<>();
                                    }

                                    if (refreshmentsData.refreshmentVolunteers != null && !refreshmentsData.refreshmentVolunteers.isEmpty()) {
                                        findViewById(R.id.TextView_others_bringing_title).setVisibility(View.VISIBLE);
                                    } else {
                                        findViewById(R.id.TextView_others_bringing_title).setVisibility(View.GONE);
                                    }

                                    // Finds the current member by memberId and copies their items
                                    // into the edit box, setting suppressDirtyFlag first so the
                                    // loaded text is not counted as an edit. Only the first match
                                    // is used. Example: entries for m1 and m2 with memberId m2 put
                                    // m2's items in the box.
                                    if (refreshmentsData.refreshmentVolunteers != null) {
                                        Iterator<RefreshmentVolunteer> iterator = refreshmentsData.refreshmentVolunteers.iterator();

                                        while (iterator.hasNext()) {
                                            RefreshmentVolunteer volunteer = iterator.next();
                                            if (volunteer.memberId.equals(RefreshmentsActivity.this.memberId)) {
                                                suppressDirtyFlag = true;
                                                itemsEditText.setText(volunteer.items);
                                                break;
                                            }
                                        }
                                    }

                                    // The delete icon is decided by a different id: the value from
                                    // PreferenceStore.getUserMemberId() is compared with each
                                    // volunteer's accountId, and an empty stored value never
                                    // matches.
                                    String memberAccountId = PreferenceStore.getUserMemberId();
                                    ArrayList<RefreshmentVolunteer> volunteers = new ArrayList<>();
                                    boolean flagYouRegisteredForRefreshment = false;
                                    Schedule schedule = response.schedule;
                                    ArrayList<RefreshmentVolunteer> scheduleVolunteers;
                                    // Copies the schedule's entries into a new list for the
                                    // adapter, so the adapter and refreshmentsData hold separate
                                    // lists. A missing schedule or list gives an empty one.
                                    if (schedule != null && (scheduleVolunteers = schedule.refreshmentVolunteers) != null) {
                                        for (RefreshmentVolunteer item : scheduleVolunteers) {
                                            volunteers.add(item);
                                            if (!TextUtils.isEmpty(memberAccountId) && memberAccountId.equals(item.accountId)) {
                                                flagYouRegisteredForRefreshment = true;
                                            }
                                        }
                                    }

                                    // The adapter is created and set only on the first successful
                                    // load; later loads swap its list.
                                    if (volunteerAdapter == null) {
                                        volunteerAdapter = new VolunteerAdapter(volunteers);
                                        recyclerView.setAdapter(volunteerAdapter);
                                    } else {
                                        volunteerAdapter.setVolunteers(volunteers);
                                    }

                                    // The icon's listener is set again on each load. Confirming
                                    // deletes the entry for the activity's memberId, not for the
                                    // stored account id that made the icon visible.
                                    if (flagYouRegisteredForRefreshment) {
                                        findViewById(R.id.ImageView_delete_refreshment).setVisibility(View.VISIBLE);
                                        findViewById(R.id.ImageView_delete_refreshment).setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                RefreshmentsActivity.this.showAlertDialog(RefreshmentsActivity.this.createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.want_to_delete_refreshment_items).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        RefreshmentsActivity.this.getController().deleteRefreshment(memberId);
                                                    }
                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }));
                                            }
                                        });
                                    } else {
                                        findViewById(R.id.ImageView_delete_refreshment).setVisibility(View.GONE);
                                    }

                                    if (trackView) {
                                        AnalyticsEvents.logItemClick(RefreshmentsController.this.activity, "refreshment", "refreshment_viewed", "TeamId: " + teamIds + ", EventId: " + scheduleId);
                                    }

                                    // Hidden only after every view has been updated.
                                    RefreshmentsActivity.this.hideProgressIndicator();
                                } else {
                                    Logger.logMessage(RefreshmentsActivity.TAG, "loadEventDetails(): Success Case: error case");
                                    if (response.error != null) {
                                        Logger.logMessage(RefreshmentsActivity.TAG, "code = " + response.error.code);
                                        Logger.logMessage(RefreshmentsActivity.TAG, "msg = " + response.error.msg);
                                        RefreshmentsActivity.this.showMessageText(response.error.msg);
                                    }

                                    RefreshmentsActivity.this.hideProgressIndicator();
                                }
                            } else {
                                RefreshmentsActivity.this.hideProgressIndicator();
                            }
                        } else {
                            // HTTP error: the parsed error-body message is shown when present,
                            // otherwise the generic network error.
                            RefreshmentsActivity.this.hideProgressIndicator();
                            if (apiResponse != null) {
                                Logger.logMessage(RefreshmentsActivity.TAG, "loadEventDetails(): Un-success Case: " + apiResponse.message());
                                CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                if (response != null && response.error != null) {
                                    Logger.logMessage(RefreshmentsActivity.TAG, "code = " + response.error.code);
                                    Logger.logMessage(RefreshmentsActivity.TAG, "msg = " + response.error.msg);
                                    RefreshmentsActivity.this.showMessageText(response.error.msg);
                                } else {
                                    RefreshmentsActivity.this.showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage(RefreshmentsActivity.TAG, "loadEventDetails(): Un-success Case");
                                RefreshmentsActivity.this.showMessageRes(R.string.network_error);
                            }

                        }
                    }
                });
            }
        }

        /**
         * Sends the trimmed edit-box text as the member's items for this schedule. Example: "
         * cups " is sent as "cups", while text that trims to "" shows the enter-items notice and
         * sends nothing. On status 200 it clears hasUnsavedChanges, toasts, sets the
         * MainApplication flags and logs analytics, then finishes when finishAfterSave is true and
         * reloads otherwise. Every call in RefreshmentsActivity passes true.
         */
        void saveMyRefreshments(final boolean finishAfterSave) {
            Logger.logLine(TAG, "saveMyRefreshments()");
            String items = RefreshmentsActivity.this.itemsEditText.getText().toString().trim();
            if (TextUtils.isEmpty(items)) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, RefreshmentsActivity.this.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, RefreshmentsActivity.this.getResources().getString(R.string.enter_refreshment_items));
                RefreshmentsActivity.this.showCustomDialog(1, bundle);
            } else {
                // The empty-text check runs before the in-flight guard, so the notice appears even
                // while another request is running.
                if (!RefreshmentsActivity.this.requestInFlight) {
                    RefreshmentsActivity.this.requestInFlight = true;
                    if (this.activity == null) {
                        RefreshmentsActivity.this.hideProgressIndicator();
                        RefreshmentsActivity.this.requestInFlight = false;
                        return;
                    }

                    if (this.checkNetwork()) {
                        RefreshmentsActivity.this.showProgressIndicator();
                        // The items are the trimmed string read when the call starts; edits made
                        // while it runs are not included.
                        final Call<CommonResponse> call = RequestManager.getInstance().getViewScheduleService(this.activity).saveRefreshment(scheduleId, RefreshmentsActivity.this.memberId, items);
                        RefreshmentsActivity.this.networkCalls.add(call);
                        call.enqueue(new Callback<CommonResponse>() {
                            @Override
                            public void onFailure(Call<CommonResponse> call, Throwable t) {
                                if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                                    RefreshmentsActivity.this.hideProgressIndicator();
                                    RefreshmentsActivity.this.requestInFlight = false;
                                    if (RefreshmentsActivity.this.swipeRefresh != null) {
                                        RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                                    }

                                    RefreshmentsActivity.this.networkCalls.remove(call);
                                }

                                if (RefreshmentsController.this.activity == null) {
                                    return;
                                }

                                RefreshmentsActivity.this.networkCalls.remove(call);
                                RefreshmentsActivity.this.requestInFlight = false;
                                if (RefreshmentsActivity.this.swipeRefresh != null) {
                                    RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                                }

                                RefreshmentsActivity.this.hideProgressIndicator();
                                Logger.logMessage(RefreshmentsActivity.TAG, "saveMyRefreshments(): ERROR Case");
                                if (!call.isCanceled()) {
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(DIALOG_TITLE, RefreshmentsActivity.this.getResources().getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE, RefreshmentsActivity.this.getResources().getString(R.string.network_error));
                                    RefreshmentsActivity.this.showCustomDialog(1, bundle);
                                }

                            }

                            @Override
                            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                                if (RefreshmentsController.this.activity == null && !RefreshmentsActivity.this.isFinishing()) {
                                    RefreshmentsActivity.this.hideProgressIndicator();
                                    RefreshmentsActivity.this.requestInFlight = false;
                                    if (RefreshmentsActivity.this.swipeRefresh != null) {
                                        RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                                    }

                                    RefreshmentsActivity.this.networkCalls.remove(call);
                                }

                                if (RefreshmentsController.this.activity == null) {
                                    return;
                                }

                                RefreshmentsActivity.this.networkCalls.remove(call);
                                // Cleared before the result is examined, so the reload taken when
                                // finishAfterSave is false is not dropped by the guard.
                                RefreshmentsActivity.this.requestInFlight = false;
                                if (RefreshmentsActivity.this.swipeRefresh != null) {
                                    RefreshmentsActivity.this.swipeRefresh.setRefreshing(false);
                                }

                                RefreshmentsActivity.this.hideProgressIndicator();
                                Logger.logMessage(RefreshmentsActivity.TAG, "saveMyRefreshments(): Success Case");
                                if (apiResponse != null && apiResponse.isSuccessful()) {
                                    CommonResponse response = apiResponse.body();
                                    if (response != null) {
                                        if (response.status == 200) {
                                            Logger.logMessage(RefreshmentsActivity.TAG, "saveMyRefreshments() : success 200");
                                            ToastUtils.showToast(RefreshmentsActivity.this.getResources().getString(R.string.bringing_items_saved), RefreshmentsActivity.this, false);
                                            // Cleared so that, when the screen stays open, a later
                                            // back press does not offer to save again.
                                            RefreshmentsActivity.this.hasUnsavedChanges = false;
                                            MainApplication.flagT = true;
                                            MainApplication.flagU = true;
                                            AnalyticsEvents.logItemClick(RefreshmentsController.this.activity, "refreshment", "refreshment_add", "TeamId: " + teamIds + ", EventId: " + scheduleId);
                                            if (!finishAfterSave) {
                                                loadEventDetails(false);
                                            } else {
                                                RefreshmentsActivity.this.finish();
                                            }
                                        } else {
                                            Logger.logMessage(RefreshmentsActivity.TAG, "saveMyRefreshments(): Success Case: error case");
                                            if (response.error != null) {
                                                Logger.logMessage(RefreshmentsActivity.TAG, "code = " + response.error.code);
                                                Logger.logMessage(RefreshmentsActivity.TAG, "msg = " + response.error.msg);
                                                RefreshmentsActivity.this.showMessageText(response.error.msg);
                                            }
                                        }
                                    }
                                } else if (apiResponse != null) {
                                    Logger.logMessage(RefreshmentsActivity.TAG, "saveMyRefreshments(): Un-success Case: " + apiResponse.message());
                                    CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                    if (response != null && response.error != null) {
                                        Logger.logMessage(RefreshmentsActivity.TAG, "code = " + response.error.code);
                                        Logger.logMessage(RefreshmentsActivity.TAG, "msg = " + response.error.msg);
                                        RefreshmentsActivity.this.showMessageText(response.error.msg);
                                    } else {
                                        RefreshmentsActivity.this.showMessageRes(R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage(RefreshmentsActivity.TAG, "saveMyRefreshments(): Un-success Case");
                                    RefreshmentsActivity.this.showMessageRes(R.string.network_error);
                                }

                            }
                        });
                    }
                }
            }
        }

        /**
         * Pass null to detach; callbacks then skip their UI work. It is called from onCreate,
         * onResume and onPause.
         */
        void attachActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
