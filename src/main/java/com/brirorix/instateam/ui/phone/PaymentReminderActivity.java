/*
 * Collects the recipients, timing and text of a payment reminder and posts them to the server
 * through RequestManager's payment service. onCreate reads the team, member, item and mode flags
 * from the intent or saved state, and bindViews then wires the recipient chips, the date and time
 * pickers, the message field and the send buttons. Recipients are held as chip views in
 * selectedMemberViews, keyed by member id. The picker dialog's MemberAdapter seeds its selection
 * from those keys and, on OK, rebuilds the chips from its own selection. sendReminder validates
 * the form and hands off to ReminderSender, which onResume and onPause attach to and detach from
 * the activity.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentReminderResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.BoundedDatePickerDialog;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for composing one payment reminder. It runs in one of three recipient modes, chosen by
 * intent extras: a single fixed member, all members with no editing, or a freely edited set of
 * member chips.
 */
public class PaymentReminderActivity extends BaseActivity {

    private static final String TAG = "PaymentReminderActivity";
    /**
     * Keys for the intent extras and the saved instance state. Each key is TAG plus a suffix, so
     * onCreate reads launch extras and restored state with the same constants that
     * onSaveInstanceState writes.
     */
    public static final String TEAM_ID = TAG + "#TEAM_ID";
    public static final String TEAM_NAME = TAG + "#TEAM_NAME";
    public static final String DEFAULT_MESSAGE = TAG + "#DEFAULT_MESSAGE";
    public static final String MEMBER_ID = TAG + "#MEMBER_ID";
    public static final String MEMBER_NAME = TAG + "#MEMBER_NAME";
    public static final String PAYMENT_ITEM_ID = TAG + "#PAYMENT_ITEM_ID";
    public static final String HIDE_TO_FIELD_EDIT = TAG + "#HIDE_TO_FIELD_EDIT";
    public static final String DISABLE_TO_FIELD_EDIT = TAG + "#DISABLE_TO_FIELD_EDIT";

    /**
     * Reference to this activity that is set in onCreate and again in onActivityResult. The inner
     * ReminderSender and the adapter reach the form views, flags and dialogs through it.
     */
    private PaymentReminderActivity selfActivity;
    /**
     * Guards against duplicate sends. sendPaymentReminders sets it before building the request,
     * and every early return and every response or failure callback clears it, so a second tap
     * while a request is in flight does nothing.
     */
    private boolean isSending = false;


    private String teamId;
    private String teamName;
    private String defaultMessage;
    private String memberId;
    private String memberName;
    /**
     * Optional payment item id. It goes into the request as "itemId" only when it is non-empty.
     */
    private String paymentItemId;

    /**
     * Chip views of the selected members, keyed by member id.
     */
    private HashMap<String, RelativeLayout> selectedMemberViews;
    /**
     * Created on the first opening of the member dialog and reused afterwards. Later openings call
     * setMembers, so the adapter's filter and selection are reset from the current chips each
     * time.
     */
    private MemberAdapter memberAdapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * At most one dialog is tracked at a time. showCustomDialog and showTeamMembers dismiss the
     * previous dialog before replacing it, and onPause dismisses whatever is showing.
     */
    private AlertDialog activeDialog;

    private RadioGroup reminderOptionsGroup;
    /**
     * The tag holds the picked date as "year-month-day", with a 1-based month and no zero padding.
     * The tag is an empty string until the user picks a date, and sendReminder and ReminderSender
     * read the tag rather than the displayed text.
     */
    private TextView dateTextView;
    /**
     * The tag holds the picked time as minutes of the day, or "" before a pick. ReminderSender
     * builds the reminder time from the displayed text, not from this tag; the tag only serves the
     * emptiness check in sendReminder.
     */
    private TextView timeTextView;
    private EmojiconEditText messageEditText;

    /**
     * If hideToFieldEdit is true, the view which is used to add members is hidden.
     */
    private boolean hideToFieldEdit;

    /**
     * If disableToFieldEdit is true, the members can not be changed and the reminder
     * goes to all members. The '+' view which is used to add more members is hidden.
     */
    private boolean disableToFieldEdit;

    /**
     * Scrollable view to display added members chip
     */
    private HorizontalScrollView memberChipScroll;

    /**
     * Text view which opens the dialog to add members
     */
    private TextView addMemberTextView;

    /**
     * Container for text view which is used to add members
     */
    private RelativeLayout addMemberContainer;

    /**
     * Select all check box on select members dialog
     */
    private CheckBox selectAllCheckBox;

    /**
     * Sender of the payment reminder request.
     */
    private ReminderSender reminderSender;

    /**
     * Default constructor
     */
    public PaymentReminderActivity() {
        super();
    }

    /**
     * is called when a {@link PaymentReminderActivity} view is loaded and several view items are updated.
     *
     */
    private void bindViews() {
        // Branches on hideToFieldEdit, disableToFieldEdit, memberId and memberName, so it must run
        // after onCreate has read them. It also needs selfActivity to be set, because it reads the
        // member list from the application.
        Logger.logMessage(TAG, "bindViews()");

        memberChipScroll = (HorizontalScrollView) findViewById(R.id.HorizontalFlowLayout_add_member);
        // Created here, before any chip method runs, so that both chip builders and the close
        // buttons can clear and fill the map.
        selectedMemberViews = new HashMap<>();

        addMemberTextView = (TextView) findViewById(R.id.TextView_add_member_text);
        addMemberContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_add_member_text_container);
        addMemberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeamMembers();
            }
        });
        findViewById(R.id.Button_send_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReminder();
            }
        });

        // Three mutually exclusive layouts. Hide removes the whole recipient row. Disable keeps
        // the row but hides the plus icon. Otherwise the plus icon forwards its click to the
        // add-member text, which opens the picker.
        if (hideToFieldEdit) {
            findViewById(R.id.RelativeLayout_add_member_container).setVisibility(View.GONE);
        } else if (disableToFieldEdit) {
            findViewById(R.id.ImageView_add_member_plus).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ImageView_add_member_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMemberTextView.performClick();
                }
            });
        }

        // Single-member mode takes precedence over both flags. It shows one fixed chip, leaves
        // selectedMemberViews empty, and hides the message label.
        if (!TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(memberName)) {
            prepareSingleChipViewNonClickable(memberName);

            findViewById(R.id.TextView_label_msg).setVisibility(View.GONE);
        } else if (disableToFieldEdit) {
            // In disabled mode the field only shows the "all members" text. No chips are built, so
            // no member ids are collected for the request.
            addMemberTextView.setText(R.string.all_members);
        } else if (!hideToFieldEdit) {
            // In editable mode the chips are pre-filled with every person in the application's
            // notificationItems. Null records and records without a person, such as section
            // titles, are skipped, so the reminder starts addressed to everyone in that list.
            ArrayList<PersonRecord> allMemberList = ((MainApplication) selfActivity
                    .getApplication()).notificationItems;
            if (allMemberList != null && !allMemberList.isEmpty()) {
                final ArrayList<Person> allMembers = new ArrayList<>();
                for (PersonRecord record : allMemberList) {
                    if (record != null && record.person != null) {
                        allMembers.add(record.person);
                    }
                }

                prepareChipViewsForAddedMembers(allMembers);
            }
        }

        timeTextView = (TextView) findViewById(R.id.TextView_select_time);
        // An empty-string tag, rather than null, lets sendReminder detect "not picked yet" with
        // TextUtils.isEmpty and keeps the tag a String.
        timeTextView.setTag("");
        timeTextView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                //Default values.
                String time = timeTextView.getText().toString();
                // The picker opens at 18:00 unless the current text parses. DateHelper.parseTime
                // returns hour and minute in slots 0 and 1. Any exception or null result leaves
                // the defaults, so unreadable text reopens the picker at 18:00.
                int defaultHour = 18;
                int defaultMin = 00;
                if(!TextUtils.isEmpty(time)){
                    int[] ftTime = null;
                    try {
                        ftTime = DateHelper.parseTime(time);
                        if(ftTime != null){
                            defaultHour = ftTime[0];
                            defaultMin = ftTime[1];
                        }
                    }catch (Exception e){}
                }

                showTimePickerDialog(defaultHour, defaultMin, timeTextView);
            }
        });

        dateTextView = (TextView) findViewById(R.id.TextView_select_date);
        // The date picker casts this tag to String and parses it. The empty initial tag fails to
        // parse, so the first opening starts at today.
        dateTextView.setTag("");
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRangeDatePickerDialog();
            }
        });

        messageEditText = (EmojiconEditText) findViewById(R.id.EditText_reminder_message);
        // A non-empty DEFAULT_MESSAGE extra wins. Otherwise the resource template is filled with
        // teamName; if teamName is null, String.format inserts the text "null".
        if (!TextUtils.isEmpty(defaultMessage)) {
            messageEditText.setText(defaultMessage);
        } else {
            messageEditText.setText(String.format(getResources().getString(R.string.payment_reminder_default_msg), teamName));
        }

        reminderOptionsGroup = (RadioGroup) findViewById(R.id.RadioGroup_reminder_options);
        // Only the "send on date/time" option shows the date and time fields. Hiding them does not
        // clear their tags, so an earlier pick is still there if the user switches back.
        reminderOptionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UiUtils.hideKeyboardAndRestore(selfActivity, messageEditText);
                switch (checkedId) {
                    case R.id.RadioButton_send_now:
                        dateTextView.setVisibility(View.GONE);
                        timeTextView.setVisibility(View.GONE);
                        break;
                    case R.id.RadioButton_send_on_date_time:
                        dateTextView.setVisibility(View.VISIBLE);
                        timeTextView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        //Smiley controller.
        ImageView smileyButton = (ImageView) findViewById(R.id.ImageView_smiley);
        // Binds the emoji keyboard to the message field, using the root view as the popup anchor
        // and the smiley image as its toggle.
        EmojIconActions smileyController = new EmojIconActions(this, findViewById(R.id.root_view), messageEditText, smileyButton);
        smileyController.ShowEmojIcon();

        //To handle hide keyboard token when root view touch occurs.
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after the keyboard is hidden.
                UiUtils.hideKeyboardAndRestore(PaymentReminderActivity.this, messageEditText);
                return false;
            }
        });

        // Runs last so that the soft keyboard is hidden once the message text has been set.
        UiUtils.hideKeyboardAndRestore(this, messageEditText);
    }

    /**
     * This method is used to dismiss any active dialog
     */
    private void dismissActiveDialog() {
        // Only dismisses. The field keeps pointing at the dismissed dialog until a later dialog
        // replaces it.
        Logger.logLine(TAG, "dismissActiveDialog()");
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
    }

    /**
     * Gets the {@link ImageLoader} instance.
     *
     * @return the {@link ImageLoader} instance.
     */
    private ImageLoader getImageLoader() {
        // Lazily takes the shared ImageLoader singleton on first use by the adapter's avatar rows.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Gets the {@link DisplayImageOptions} instance.
     *
     * @return the {@link DisplayImageOptions} instance.
     */
    private DisplayImageOptions getDisplayOptions() {
        // Built once and reused for every avatar row. The person icon is shown while loading, for
        // an empty URI and on failure, results are cached in memory and on disk, and the image is
        // drawn as a circle with a light-gray border of width 1.
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_action_person)
                    .showImageForEmptyUri(R.drawable.ic_action_person)
                    .showImageOnFail(R.drawable.ic_action_person)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f)).build();
        }
        return displayOptions;
    }

    /**
     * Gets the {@link ReminderSender} instance.
     *
     * @return the {@link ReminderSender} instance.
     */
    private ReminderSender getReminderSender() {
        // onCreate already creates the sender before bindViews. This lazy path returns the same
        // instance to the lifecycle callbacks that use it.
        if (reminderSender == null) {
            reminderSender = new ReminderSender();
        }
        return reminderSender;
    }

    /**
     * Initialize the actionBar items
     */
    private void initActionbarItems() {
        Logger.logMessage(TAG, "initActionbarItems()");
        // Shows the up arrow. onOptionsItemSelected handles android.R.id.home by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Prepares chip views for added members and scroll them to view.
     *
     * @param personList added members to display.
     */
    private void prepareChipViewsForAddedMembers(ArrayList<Person> personList) {
        // Rebuilds the chips from scratch. The row and the map are cleared first, so any member
        // missing from personList loses its chip and will not appear in the request's memberIds.
        Logger.logLine(TAG, "prepareChipViewsForAddedMembers()");
        memberChipScroll.removeAllViews();
        selectedMemberViews.clear();

        final LinearLayout chipRow = new LinearLayout(PaymentReminderActivity.this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);

        for (Person person : personList) {
            final String memberId = person.memberId;
            // Inflated without attaching, then added to chipRow with wrap-content size and 5-pixel
            // side margins. Only the name is shown, because the thumbnail is hidden.
            final RelativeLayout singleGroupRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, memberChipScroll, false);
            final TextView childNameTextView = (TextView) singleGroupRow.findViewById(R.id.TextView_refreshment_member_name);
            childNameTextView.setText(person.getFullName());

            singleGroupRow.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
            // The map key is the member id. ReminderSender later joins these keys into the
            // request, and the adapter seeds its selection from them.
            selectedMemberViews.put(memberId, singleGroupRow);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            chipRow.addView(singleGroupRow, layoutParams);

            final ImageView mImageViewClose = (ImageView) singleGroupRow.findViewById(R.id.imageView_refreshment_member_remove);
            // The close icon carries its member id as its tag, so the shared click handler can
            // find and remove the matching chip and map entry.
            mImageViewClose.setTag(memberId);
            mImageViewClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String selectedMemberId = (String) v.getTag();
                    chipRow.removeView(selectedMemberViews.get(selectedMemberId));

                    selectedMemberViews.remove(selectedMemberId);

                    // When the last chip is removed, the chip row is hidden and the add-member
                    // prompt, its clickable container and the plus icon come back. This lets the
                    // user reopen the picker or hit the empty-recipients check in sendReminder.
                    if (selectedMemberViews.isEmpty()) {
                        chipRow.setVisibility(View.GONE);
                        addMemberTextView.setVisibility(View.VISIBLE);
                        addMemberContainer.setClickable(true);

                        //To display '+ sign' image view.
                        findViewById(R.id.ImageView_add_member_plus).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // An empty list, for example after OK with nothing selected, hides the chip scroller and
        // shows the clickable prompt. A non-empty list attaches the row and hides the prompt.
        if (selectedMemberViews.isEmpty()) {
            memberChipScroll.setVisibility(View.GONE);
            addMemberTextView.setVisibility(View.VISIBLE);
            addMemberContainer.setClickable(true);
        } else {
            memberChipScroll.addView(chipRow);
            memberChipScroll.setVisibility(View.VISIBLE);
            addMemberTextView.setVisibility(View.GONE);
            addMemberContainer.setClickable(false);
        }
    }

    /**
     * Prepares a single chip view with the member name that can not be removed.
     *
     * @param name name of the member
     */
    private void prepareSingleChipViewNonClickable(String name) {
        // Used only in single-member mode. The chip has no remove icon and is not put into
        // selectedMemberViews; sendReminder and ReminderSender rely on memberId and memberName for
        // this mode.
        Logger.logLine(TAG, "prepareSingleChipViewNonClickable()");
        memberChipScroll.removeAllViews();
        selectedMemberViews.clear();

        LinearLayout chipRow = new LinearLayout(PaymentReminderActivity.this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);

        final RelativeLayout singleGroupRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, memberChipScroll, false);
        final TextView childNameTextView = (TextView) singleGroupRow.findViewById(R.id.TextView_refreshment_member_name);
        childNameTextView.setText(name);

        //Hide memberChipThumbnailImageView
        singleGroupRow.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
        //Hide remove icon.
        singleGroupRow.findViewById(R.id.imageView_refreshment_member_remove).setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 0, 5, 0);
        chipRow.addView(singleGroupRow, layoutParams);
        memberChipScroll.addView(chipRow);

        memberChipScroll.setVisibility(View.VISIBLE);
        addMemberTextView.setVisibility(View.GONE);
        addMemberContainer.setClickable(false);
    }

    /**
     * Validates proper data set then sends payment reminder to the server which will send later to team members.
     */
    private void sendReminder() {
        // Validation runs in a fixed order: send option, then date and time if scheduled, then
        // message, then recipients. The first failure shows a one-button dialog and returns, so at
        // most one error is shown per tap.
        Logger.logMessage(TAG, "sendReminder()");

        UiUtils.hideKeyboardAndRestore(selfActivity, selfActivity.messageEditText);

        // getCheckedRadioButtonId returns -1 when no button is checked, which is the case this
        // branch catches.
        if (reminderOptionsGroup.getCheckedRadioButtonId() != R.id.RadioButton_send_now
                && reminderOptionsGroup.getCheckedRadioButtonId() != R.id.RadioButton_send_on_date_time) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.select_reminder_option));
            showCustomDialog(1, bundle);
            return;
        }

        if (reminderOptionsGroup.getCheckedRadioButtonId() == R.id.RadioButton_send_on_date_time) {
            // The tags are set only by the pickers, so "" here means the user never picked a date
            // or a time.
            Object dateObject = dateTextView.getTag();
            if (dateObject == null || TextUtils.isEmpty(dateObject.toString())) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_reminder_date));
                showCustomDialog(1, bundle);
                return;
            }
            Object timeObject = timeTextView.getTag();
            if (dateObject == null || TextUtils.isEmpty(timeObject.toString())) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_reminder_time));
                showCustomDialog(1, bundle);
                return;
            }
        }

        // Trimming means a message of only spaces counts as empty. The untrimmed text is what
        // ReminderSender sends.
        if (TextUtils.isEmpty(messageEditText.getText().toString().trim())) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_reminder_message));
            showCustomDialog(1, bundle);
            return;
        }

        // In single-member mode, or when disableToFieldEdit is set, an empty chip map is accepted.
        if (!disableToFieldEdit && (TextUtils.isEmpty(memberId) || TextUtils.isEmpty(memberName))
                && selfActivity.selectedMemberViews.keySet().isEmpty()) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.please_select_members));
            showCustomDialog(1, bundle);
            return;
        }

        // From here the send is asynchronous. ReminderSender shows progress and finishes the
        // activity only on a status-200 response.
        getReminderSender().sendPaymentReminders();
    }

    /**
     * Bundle keys shared by every caller of showCustomDialog. The dialog is shown only if both
     * keys are present.
     */
    private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";

    /**
     * Shows a simple dialog to the user.
     *
     * @param which  the dialog type; 1 adds an OK button.
     * @param bundle the bundle contains title & message value
     */
    private void showCustomDialog(int which, Bundle bundle) {
        // A missing title or message key makes this a logged no-op, so the caller gets no visible
        // error.
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Consumes the first press of the search key so that it does not act while the dialog is
        // showing. Repeats and other keys fall through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        builder.setTitle(bundle.getString(DIALOG_TITLE));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE));
        // Every caller in this class passes 1, which adds an OK button. Any other value gives a
        // dialog that can only be closed by back or by a touch outside it.
        if (which == 1) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses through the activeDialog field, which points to this dialog
                    // because it is assigned just below, before show.
                    activeDialog.dismiss();
                }
            });
        }

        // Replaces whatever dialog is open, such as the member picker, so that only one dialog is
        // on screen and activeDialog stays accurate.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * This method is used to show calender date range picker dialog.
     */
    private void showRangeDatePickerDialog() {
        Logger.logLine(TAG, "showRangeDatePickerDialog()");
        // The pattern uses MM and dd, but SimpleDateFormat accepts single-digit numbers when
        // parsing, so the unpadded tag written by onDateSet still parses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final Calendar mMinCalendar = Calendar.getInstance();
        Calendar defaultCalendar = Calendar.getInstance();
        try {
            defaultCalendar.setTime(dateFormat.parse((String) dateTextView.getTag()));
        } catch (ParseException e) {
            // An empty or unreadable tag makes the picker start at today, which is the same
            // calendar used as the minimum date.
            defaultCalendar = mMinCalendar;
        }

        BoundedDatePickerDialog dialog = new BoundedDatePickerDialog(PaymentReminderActivity.this, defaultCalendar, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based, so 1 is added. Example: picking the third month
                // passes monthOfYear 2, and both the tag and the text parsed by DateHelper use
                // month "3". The display text uses the "MMM dd, yyyy, EEE" pattern.
                dateTextView.setText(DateHelper.parseDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, "yyyy-MM-dd", "MMM dd, yyyy, EEE", PaymentReminderActivity.this));
                dateTextView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        });

        // Sets the dialog title to the starting date, with no upper bound and today as the lower
        // bound.
        dialog.updateTitle(defaultCalendar);
        dialog.setMaxDate(null);
        dialog.setMinDate(mMinCalendar);
        // Same search-key handling as in showCustomDialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Shows view to add more members.
     */
    private void showTeamMembers() {
        Logger.logLine(TAG, "showTeamMembers()");

        // In hidden or disabled mode the add text still has its click listener, so this guard is
        // what keeps the picker closed.
        if (hideToFieldEdit || disableToFieldEdit) {
            return;
        }
        ArrayList<PersonRecord> allMemberList = ((MainApplication) selfActivity
                .getApplication()).notificationItems;
        // With no member list in the application, the user gets a "no players found" dialog
        // instead of an empty picker.
        if (allMemberList != null && !allMemberList.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent because the view becomes the content of an AlertDialog.
            View v = inflater.inflate(R.layout.layout_add_email_contacts, null);

            selectAllCheckBox = (CheckBox) v.findViewById(R.id.checkBox_select_contact_all);
            TextView textViewTopTitle = (TextView) v.findViewById(R.id.custom_dialog_textView_title);
            textViewTopTitle.setText(getResources().getString(R.string.label_select_person_names));

            RecyclerView recyclerViewContactList = (RecyclerView) v.findViewById(R.id.RecyclerView_email_contact_list);
            NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(PaymentReminderActivity.this);
            recyclerViewContactList.setLayoutManager(linearLayoutManager);
            // Both paths re-seed the adapter's selection from the current chip keys, so the dialog
            // opens with exactly the chipped members checked.
            if (memberAdapter != null) {
                memberAdapter.setMembers(allMemberList);
            } else {
                memberAdapter = new MemberAdapter(allMemberList);
            }
            recyclerViewContactList.setAdapter(memberAdapter);

            final ImageView resetFilter = (ImageView) v.findViewById(R.id.ImageView_reset_filter);
            final EditText searchEdit = (EditText) v.findViewById(R.id.EditText_search);
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filters on trimmed text. While a filter is active, select-all is hidden and
                    // the reset icon is shown; clearing the text reverses this.
                    String txt = s.toString().trim();
                    memberAdapter.filter(txt);

                    if (TextUtils.isEmpty(txt)) {
                        resetFilter.setVisibility(View.GONE);
                        selectAllCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        resetFilter.setVisibility(View.VISIBLE);
                        selectAllCheckBox.setVisibility(View.GONE);
                    }
                }
            });
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId,
                                              KeyEvent event) {
                    // Done, search, the null action, a null event or the Enter key all hide the
                    // keyboard and consume the action, so the search box never moves focus or
                    // submits.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL ||
                            event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        UiUtils.hideKeyboardAndRestore(selfActivity, searchEdit);
                        return true;
                    }
                    return false;
                }
            });
            resetFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Setting the text to null fires afterTextChanged with an empty string, which
                    // filters again with no text and shows select-all again.
                    memberAdapter.filter(null);
                    resetFilter.setVisibility(View.GONE);
                    searchEdit.setText(null);
                }
            });

            // Select-all reacts only to user clicks. setChecked calls made here and by row clicks
            // therefore never trigger selectAll or clearSelection.
            selectAllCheckBox.setOnCheckedChangeListener(null);
            // The initial state comes from the adapter's section check, so it reflects the
            // selection that was just seeded from the chips.
            if (memberAdapter != null && memberAdapter.isAllMemberSelected()) {
                selectAllCheckBox.setChecked(true);
            } else {
                selectAllCheckBox.setChecked(false);
            }
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (memberAdapter != null) {
                        // Checking select-all selects every member and clears the search so that
                        // all rows show. Unchecking clears the whole selection, including members
                        // hidden by a filter.
                        if (selectAllCheckBox.isChecked()) {
                            memberAdapter.selectAll();
                            memberAdapter.filter(null);
                            resetFilter.setVisibility(View.GONE);
                            searchEdit.setText(null);
                        } else {
                            memberAdapter.clearSelection();
                        }
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentReminderActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setView(v);
            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter's selection replaces the whole chip set. Members checked in the
                    // dialog become chips, and unchecked ones lose theirs.
                    activeDialog.dismiss();

                    prepareChipViewsForAddedMembers(memberAdapter.getSelectedPersonList());
                }
            });
            // Cancel leaves the chips untouched. The selection made in the dialog is discarded by
            // the dismiss listener.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activeDialog.dismiss();
                }
            });

            if (activeDialog != null) {
                activeDialog.dismiss();
            }

            activeDialog = builder.create();
            // Runs on every way the picker closes: OK, cancel, back or a touch outside. The
            // adapter's working selection is wiped, so the chips alone carry the choice between
            // openings.
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    memberAdapter.clearSelection();
                }
            });
            activeDialog.setCanceledOnTouchOutside(true);
            activeDialog.show();
        } else {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, selfActivity.getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, selfActivity.getResources().getString(R.string.no_players_found));
            selfActivity.showCustomDialog(1, bundle);
        }
    }

    /**
     * Shows PersonRecord rows of two kinds. A record with a person is a member row with a
     * checkbox; a record without a person is a section title whose values hold its member ids.
     * selectedIds is the working selection shared by both kinds of row.
     */
    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list passed in, assigned rather than copied. filter and selectAll read from it.
         */
        private ArrayList<PersonRecord> allMembers;
        /**
         * What the RecyclerView shows. It is a fresh copy of allMembers after setMembers or a
         * filter with no text, and a subset after a search.
         */
        private ArrayList<PersonRecord> displayedMembers;
        /**
         * Filled only by selectAll and getSelectedPersonList. Row clicks change selectedIds alone.
         */
        private ArrayList<Person> selectedPersons;

        /**
         * Store all selected list ids
         */
        private ArrayList<String> selectedIds;

        /**
         * Creates the adapter with the given member records.
         *
         * @param members member records to display
         */
        public MemberAdapter(ArrayList<PersonRecord> members) {
            // Builds the same initial state as setMembers, without notifying because no view is
            // attached yet.
            selectedPersons = new ArrayList<>();
            selectedIds = new ArrayList<>();

            displayedMembers = new ArrayList<>(members);
            allMembers = members;

            /**
             * Go through the selected member view collections and
             * store your selected ids to selectedIds collections
             */
            selectedPersons.clear();
            // Seeds selectedIds with each chip key that exactly equals some record's member id,
            // with case-insensitive de-duplication. Example: chip keys A and B with only A present
            // in the list give a selection of [A]; B is dropped.
            selectedIds.clear();
            if (selfActivity.selectedMemberViews.keySet() != null) {
                if (members != null && !members.isEmpty()) {
                    for (String non_member_id : selfActivity.selectedMemberViews.keySet()) {
                        for (PersonRecord record : members) {
                            if (record.person != null && !TextUtils.isEmpty(record.person.memberId)) {
                                if (record.person.memberId.equals(non_member_id)) {
                                    boolean isFound_selectedIds = false;
                                    for (String id_selectedIds : selectedIds) {
                                        if (id_selectedIds.equalsIgnoreCase(record.person.memberId)) {
                                            isFound_selectedIds = true;
                                            break;
                                        }
                                    }
                                    if (!isFound_selectedIds) {
                                        selectedIds.add(record.person.memberId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Selects all members
         */
        public void selectAll() {
            // Rebuilds the selection from every record that has a person. Title rows and null
            // records are skipped. filter(null) then shows the full list again.
            selectedPersons.clear();
            selectedIds.clear();
            if (allMembers != null) {
                for (PersonRecord record : allMembers) {
                    if (record != null && record.person != null) {
                        selectedPersons.add(record.person);
                        selectedIds.add(record.person.memberId);
                    }
                }
            }
            filter(null);
            notifyDataSetChanged();
        }

        /**
         * Clears the all selected items
         */
        public void clearSelection() {
            // Empties both selection lists and rebinds, so every checkbox shows unchecked on the
            // next draw.
            selectedPersons.clear();
            selectedIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows rather than failing.
            if (displayedMembers == null) {
                return 0;
            }
            return displayedMembers.size();
        }


        //To get view type
        @Override
        public int getItemViewType(int position) {
            // 0 selects a member row and 1 a title row. onCreateViewHolder uses the same numbers.
            return displayedMembers.get(position).person != null ? 0 : 1;
        }

        /**
         * Filters the collection data
         *
         * @param text filter text
         */
        public void filter(String text) {
            // With no source list, the display becomes an empty list and the adapter notifies.
            ArrayList<PersonRecord> records = new ArrayList<>();
            if (allMembers == null) {
                displayedMembers = records;
                notifyDataSetChanged();
                return;
            }
            // Empty text restores every record, including title rows and nulls, in source order.
            if (TextUtils.isEmpty(text)) {
                for (PersonRecord record : allMembers) {
                    records.add(record);
                }
            } else {
                // A search keeps only member rows, so section titles drop out while it is active.
                // A row matches when any string from UiUtils.buildSuffixes of its space-split full
                // name starts with the text, compared in upper case using the default locale.
                for (PersonRecord record : allMembers) {
                    if (record != null && record.person != null) {
                        String name = record.person.getFullName();
                        if (!TextUtils.isEmpty(name)) {
                            ArrayList<String> strlist = new ArrayList<>(Arrays.asList(name.split(" ")));
                            ArrayList<String> list = UiUtils.buildSuffixes(strlist);
                            for (String s : list) {
                                if (s.toUpperCase(Locale.getDefault()).startsWith(text.
                                        toUpperCase(Locale.getDefault()))) {
                                    records.add(record);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            displayedMembers = records;
            notifyDataSetChanged();
        }

        /**
         * Gets the selected persons
         *
         * @return the selected person list
         */
        public ArrayList<Person> getSelectedPersonList() {

            // Rebuilds selectedPersons from selectedIds, in selection order. Ids are matched
            // exactly against allMembers and de-duplicated case-insensitively, and ids not found
            // in the list are dropped.
            if (selectedPersons != null) {
                selectedPersons.clear();
            }

            //Get selected person from selected id's
            if (selectedIds != null && !selectedIds.isEmpty()) {
                for (String selectedId : selectedIds) {
                    for (PersonRecord record : allMembers) {
                        if (record.person != null && !TextUtils.isEmpty(record.person.memberId)) {
                            if (record.person.memberId.equals(selectedId)) {

                                //Check duplicate.
                                boolean isFound = false;
                                for(Person person: selectedPersons){
                                    if(person.memberId.equalsIgnoreCase(record.person.memberId)){
                                        isFound = true;
                                        break;
                                    }
                                }

                                if(!isFound) {
                                    selectedPersons.add(record.person);
                                    Logger.logMessage(TAG, "getSelectedPersonList(): selectedId = " + selectedId);
                                }
                            }
                        }
                    }
                }
            }

            // Returns the adapter's own list object. clearSelection, run when the dialog is
            // dismissed, empties it, so callers must use the result at once, as the OK handler
            // does when it builds the chips.
            return selectedPersons;
        }

        /**
         * Check the all member selected.
         *
         * @return true, if all member selected
         * false, otherwise
         */
        public boolean isAllMemberSelected() {
            // Judges "all selected" by the displayed title rows only. Every section with values
            // must have each of its ids in selectedIds. With no selection, no displayed rows or no
            // title rows among them, the result is false.
            Logger.logLine(TAG, "isAllMemberSelected()");
            boolean isAllSelected = false;
            if (displayedMembers != null && !displayedMembers.isEmpty() && selectedIds != null && !selectedIds.isEmpty()) {

                for (PersonRecord record : displayedMembers) {
                    if (record.values != null && record.values.size() > 0) {

                        // A section with more ids than the whole selection cannot be fully
                        // covered, so the check stops early.
                        if(record.values.size() > selectedIds.size()){
                            isAllSelected = false;
                            break;
                        }

                        int sizeSectionIds = record.values.size();
                        int sizeSelIds = selectedIds.size();
                        int totalFound = 0;
                        for (int f = 0; f < sizeSectionIds; f++) {
                            for (int s = 0; s < sizeSelIds; s++) {
                                if (record.values.get(f).equalsIgnoreCase(selectedIds.get(s))) {
                                    totalFound++;
                                }
                            }
                        }
                        // Matches are counted case-insensitively across both lists, so the test is
                        // ">=" rather than "==". Example: section [A, B] with selection [A, B, C]
                        // finds 2 of 2, so it passes; selection [A, C] finds 1, so the answer is
                        // false.
                        if (totalFound >= sizeSectionIds) {
                            isAllSelected = true;
                        } else {
                            isAllSelected = false;
                            break;
                        }
                    }
                }
            } else {
                isAllSelected = false;
            }

            return isAllSelected;
        }

        /**
         * set the new members
         *
         * @param members new member list
         */
        public void setMembers(ArrayList<PersonRecord> members) {

            // Replaces the source list and resets the filter to show everything. The selection is
            // then re-seeded from the chip keys in the same way as in the constructor, and the
            // rows rebind.
            displayedMembers = new ArrayList<>(members);
            allMembers = members;

            /**
             * Go through the selected member view collections and
             * store your selected ids to selectedIds collections
             */
            selectedPersons.clear();
            selectedIds.clear();
            if (selfActivity.selectedMemberViews.keySet() != null) {
                if (members != null && !members.isEmpty()) {
                    for (String non_member_id : selfActivity.selectedMemberViews.keySet()) {
                        for (PersonRecord record : members) {
                            if (record.person != null && !TextUtils.isEmpty(record.person.memberId)) {
                                if (record.person.memberId.equals(non_member_id)) {
                                    boolean isFound_selectedIds = false;
                                    for (String id_selectedIds : selectedIds) {
                                        if (id_selectedIds.equalsIgnoreCase(record.person.memberId)) {
                                            isFound_selectedIds = true;
                                            break;
                                        }
                                    }
                                    if (!isFound_selectedIds) {
                                        selectedIds.add(record.person.memberId);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            // Binds by holder type, not by record, so title and member rows depend on
            // getItemViewType and onCreateViewHolder agreeing on 0 and 1.
            final PersonRecord record = displayedMembers.get(position);
            if (viewHolder instanceof TitleViewHolder) {
                final TitleViewHolder holder = (TitleViewHolder) viewHolder;
                holder.titleText.setText(record.name);
                // A section without member ids shows no checkbox.
                if (record.values != null && record.values.size() > 0) {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.selectCheckBox.setVisibility(View.GONE);
                }

                //If it already selected, mark as checked.
                if (selectedIds != null && record.values != null && record.values.size() > 0 && selectedIds.size() > 0 && record.values.size() <= selectedIds.size()) {
                    int sizeSectionIds = record.values.size();
                    int sizeSelIds = selectedIds.size();
                    int totalFound = 0;
                    for (int f = 0; f < sizeSectionIds; f++) {
                        for (int s = 0; s < sizeSelIds; s++) {
                            if (record.values.get(f).equalsIgnoreCase(selectedIds.get(s))) {
                                totalFound++;
                            }
                        }
                    }
                    if (totalFound >= sizeSectionIds) {
                        holder.selectCheckBox.setChecked(true);
                        // The tag mirrors the checked state computed here. The click handler flips
                        // the tag rather than reading isChecked, and the tag's null check also
                        // skips boxes never bound.
                        holder.selectCheckBox.setTag(true);
                    } else {
                        holder.selectCheckBox.setChecked(false);
                        holder.selectCheckBox.setTag(false);
                    }
                } else {
                    holder.selectCheckBox.setChecked(false);
                    holder.selectCheckBox.setTag(false);
                }

                holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.logMessage(TAG, "onClick(): mCheckBox_select_item");
                        if (v != null && v.getTag() != null) {
                            boolean isChecked = false;

                            Logger.logMessage(TAG, "onClick(): mCheckBox_select_item: proceed");

                            // The tag is a Boolean that is unboxed and inverted. False becomes
                            // true and means "select every id in this section"; true becomes false
                            // and means "remove them".
                            if ((boolean) (v.getTag())) {
                                holder.selectCheckBox.setTag(false);
                                isChecked = false;
                                Logger.logMessage(TAG, "onClick(): mCheckBox_select_item: UnCheck all");
                            } else {
                                holder.selectCheckBox.setTag(true);
                                isChecked = true;
                                Logger.logMessage(TAG, "onClick(): mCheckBox_select_item: Check All");
                            }

                            if (selectedIds != null && record.values != null && record.values.size() > 0) {
                                Logger.logMessage(TAG, "onClick(): mCheckBox_select_item: proceed 1");
                                int sizeSelIds = selectedIds.size();
                                int sizeSectionIds = record.values.size();
                                Logger.logMessage(TAG, "onClick(): mCheckBox_select_item: sizeSelIds = " + sizeSelIds
                                        + ", sizeSectionIds = " + sizeSectionIds);
                                // With an empty selection the tag was false, so this is always a
                                // check. Each section id is added once.
                                if (sizeSelIds == 0) {
                                    for (int secIndex = 0; secIndex < sizeSectionIds; secIndex++) {
                                        boolean isFound = false;
                                        for (String id : selectedIds) {
                                            if (id.equalsIgnoreCase(record.values.get(secIndex))) {
                                                isFound = true;
                                                break;
                                            }
                                        }
                                        if (!isFound) {
                                            selectedIds.add(record.values.get(secIndex));
                                        }
                                    }
                                } else {
                                    // The inner loop only repeats the outer step once per earlier
                                    // selection entry. Adding is guarded against duplicates, while
                                    // each remove call drops one exact-match occurrence of the
                                    // section id.
                                    for (int secIndex = 0; secIndex < sizeSectionIds; secIndex++) {
                                        for (int selIndex = 0; selIndex < sizeSelIds; selIndex++) {
                                            if (isChecked) {
                                                boolean isFound = false;
                                                for (String id : selectedIds) {
                                                    if (id.equalsIgnoreCase(record.values.get(secIndex))) {
                                                        isFound = true;
                                                        break;
                                                    }
                                                }
                                                if (!isFound) {
                                                    selectedIds.add(record.values.get(secIndex));
                                                }
                                            } else {
                                                selectedIds.remove(record.values.get(secIndex));
                                            }
                                        }
                                    }
                                }
                            } else {
                                Logger.logMessage(TAG, "onClick(): mCheckBox_select_item: Else case");
                            }

                            // Keeps the dialog's select-all box in line with the new section
                            // state. The full rebind then updates the member rows under this
                            // section.
                            if (isAllMemberSelected()) {
                                selectAllCheckBox.setChecked(true);
                            } else {
                                selectAllCheckBox.setChecked(false);
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
            } else if (viewHolder instanceof MemberViewHolder) {
                final Person person = record.person;
                if (person != null) {
                    final MemberViewHolder holder = (MemberViewHolder) viewHolder;
                    final String imageUrl = person.thumbnail;
                    final boolean isAdmin = person.admin;
                    final String memberId = person.memberId;

                    // Parents show their children's names, players show their parents' names, and
                    // everyone else shows no extra line. Names come from the application's
                    // PersonWrapper, and the line stays hidden when the lookup returns nothing.
                    if (person.isParent()) {//For Parents.
                        holder.childNameText.setVisibility(View.GONE);
                        MainApplication app = (MainApplication) selfActivity.getApplication();
                        if (app != null) {
                            PersonWrapper wrapper = app.getPersonWrapper();
                            if (wrapper != null) {
                                ArrayList<Person> personList = wrapper.getChilds(person.memberId);
                                if (personList != null && !personList.isEmpty()) {
                                    int listSize = personList.size();
                                    // The capacity is only an initial size. The builder grows as
                                    // names are appended.
                                    StringBuilder responseStringBuilder = new StringBuilder(listSize);

                                    if (listSize > 0) {
                                        responseStringBuilder.append("(");
                                    }
                                    // Joins the names in parentheses with ", ". Example: children
                                    // X and Y give "(X, Y)" with the plural label, and one child X
                                    // gives "(X)" with the singular label.
                                    for (int i = 0; i < listSize; i++) { //listSize
                                        responseStringBuilder.append(personList.get(i).getFullName());
                                        if (i == listSize - 1) {
                                            responseStringBuilder.append(")");
                                        } else {
                                            responseStringBuilder.append(", ");
                                        }
                                    }
                                    if (!TextUtils.isEmpty(responseStringBuilder.toString())) {
                                        if (listSize > 1) {
                                            holder.childNameText.setText(String.format(getResources().getString(R.string.childs_name_label),
                                                    responseStringBuilder.toString()));
                                        } else {
                                            holder.childNameText.setText(String.format(getResources().getString(R.string.child_name_label),
                                                    responseStringBuilder.toString()));
                                        }
                                        holder.childNameText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    } else if (person.isPlayer()) {//For Player.
                        holder.childNameText.setVisibility(View.GONE);

                        // Unlike the parent branch, this one does not check the application for
                        // null before asking it for the PersonWrapper.
                        MainApplication app = (MainApplication) selfActivity.getApplication();
                        PersonWrapper wrapper = app.getPersonWrapper();
                        if (wrapper != null) {
                            ArrayList<Person> personList = wrapper.getParents(person.memberId);
                            if (personList != null && !personList.isEmpty()) {
                                int listSize = personList.size();
                                StringBuilder responseStringBuilder = new StringBuilder(listSize);

                                if (listSize > 0) {
                                    responseStringBuilder.append("(");
                                }
                                for (int i = 0; i < listSize; i++) { //listSize
                                    responseStringBuilder.append(personList.get(i).getFullName());
                                    if (i == listSize - 1) {
                                        responseStringBuilder.append(")");
                                    } else {
                                        responseStringBuilder.append(", ");
                                    }
                                }
                                if (!TextUtils.isEmpty(responseStringBuilder.toString())) {
                                    holder.childNameText.setVisibility(View.VISIBLE);
                                    if (listSize > 1) {
                                        holder.childNameText.setText(String.format(getResources().getString(R.string.parents_name_label),
                                                responseStringBuilder.toString()));
                                    } else {
                                        holder.childNameText.setText(String.format(getResources().getString(R.string.parent_name_label),
                                                responseStringBuilder.toString()));
                                    }
                                    // Only player rows set this color explicitly. A recycled row
                                    // keeps whatever color it had before.
                                    holder.childNameText.setTextColor(selfActivity.getResources().getColor(R.color.secondary_text));
                                    holder.childNameText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {//Other members.
                        holder.childNameText.setVisibility(View.GONE);
                    }
                    //Set Full Name
                    holder.nameText.setText(person.getFullName());

                    // The checkbox state comes from an exact match of the member id in the
                    // selection, so it reflects select-all, section clicks and seeding alike.
                    if (selectedIds != null && selectedIds.contains(memberId)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    // The whole row acts as the toggle. The checkbox's current state decides
                    // whether to add the id, with case-insensitive de-duplication, or to remove
                    // its exact match. Select-all and the section boxes are then refreshed by a
                    // full rebind.
                    holder.rootLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!holder.checkBox.isChecked()) {
                                boolean isFound = false;
                                for (String id : selectedIds) {
                                    if (id.equalsIgnoreCase(person.memberId)) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    selectedIds.add(person.memberId);
                                }
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedIds.remove(person.memberId);
                                holder.checkBox.setChecked(false);
                            }
                            if (isAllMemberSelected()) {
                                selectAllCheckBox.setChecked(true);
                            } else {
                                selectAllCheckBox.setChecked(false);
                            }
                            notifyDataSetChanged();
                        }
                    });
                    final ProgressBar progress = holder.progressBar;

                    // Rows are recycled, so the initials view is hidden first and shown again only
                    // for members without an image.
                    holder.initialsText.setVisibility(View.GONE);
                    if (person.noImage) {
                        // Cancels any pending load for this recycled image view so that a late
                        // download cannot overwrite the initials drawable.
                        selfActivity.getImageLoader().cancelDisplayTask(holder.avatarImage);
                        holder.initialsText.setVisibility(View.VISIBLE);
                        holder.initialsText.setText(person.getInitialNameLetters());
                        // Draws initials on a 48dp square whose color AvatarColors derives from
                        // the first and last name, with the same light-gray border used for loaded
                        // avatars.
                        int sizeInPx = UiUtils.dpToPixels(48.0f);
                        InitialsDrawable drawable = new InitialsDrawable(
                                sizeInPx, sizeInPx, AvatarColors.getColorForNames(person.firstName, person.lastName),
                                Color.LTGRAY, 1.0f);
                        holder.avatarImage.setImageDrawable(drawable);
                        progress.setVisibility(View.GONE);
                    } else {
                        // Loads through the shared options. Each of the complete, failed and
                        // cancelled callbacks hides the row's progress bar, but only while the
                        // view still has a context.
                        ImageViewAware imageAware = new ImageViewAware(holder.avatarImage, false);
                        selfActivity.getImageLoader().displayImage(
                                imageUrl,
                                imageAware,
                                selfActivity.getDisplayOptions(),
                                new ImageFailListener(selfActivity, imageAware) {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) progress.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) progress.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                        if (view != null && view.getContext() != null) {
                                            if (progress != null) progress.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }

                    // The admin label is set on every bind so that a recycled row never keeps a
                    // previous member's label.
                    if (isAdmin) {
                        holder.adminText.setVisibility(View.VISIBLE);
                    } else {
                        holder.adminText.setVisibility(View.GONE);
                    }
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Type 1 inflates the section title layout and type 0 the member row. Any other type
            // throws, since getItemViewType returns only these two.
            if (i == 1) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_title, viewGroup, false);
                return new TitleViewHolder(v);
            } else if (i == 0) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.row_for_send_message_dialog, viewGroup, false);
                return new MemberViewHolder(v);
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + i);
            }
        }

        /**
         * Holds the views of a member row, looked up once per inflated row.
         */
        private class MemberViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            CheckBox checkBox;
            TextView childNameText;
            ImageView avatarImage;
            ProgressBar progressBar;
            TextView adminText;
            private TextView initialsText;

            private RelativeLayout rootLayout;

            public MemberViewHolder(View v) {
                super(v);
                nameText = (TextView) v.findViewById(R.id.TextView_team_member_name);
                checkBox = (CheckBox) v.findViewById(R.id.CheckBox_select_team_member);
                childNameText = (TextView) v.findViewById(R.id.TextView_child_name);
                avatarImage = (ImageView) v.findViewById(R.id.ImageView_sender_img);
                progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar_image_load);
                rootLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
                adminText = (TextView) v.findViewById(R.id.TextView_admin);
                initialsText = (TextView) v.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * Holds the title text and the select-section checkbox of a title row.
         */
        private class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            CheckBox selectCheckBox;

            public TitleViewHolder(View v) {
                super(v);
                titleText = (TextView) v.findViewById(R.id.text_view_title);
                selectCheckBox = (CheckBox) v.findViewById(R.id.CheckBox_select_item);
            }
        }
    }

    private void showTimePickerDialog(int hour, int minute, final TextView textView) {
        Logger.logLine(TAG, "showTimePickerDialog()");
        // The picker runs in 12-hour mode. The text set here is what ReminderSender parses with
        // the "h:mm a" pattern in Locale.US, so the format produced by UiUtils.formatTime12Hour
        // must fit that pattern.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minutes) {
                String formattedTime = UiUtils.formatTime12Hour(hour, minutes, true);
                textView.setText(formattedTime);
                // The tag keeps the selected time as minutes of the day.
                textView.setTag("" + (hour * 60 + minutes));
            }
        }, hour, minute, false);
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

    /**
     * Re-attaches this activity to the reminder sender.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Points selfActivity and the sender back at this instance before the base class handles
        // the result.
        Logger.logMessage(TAG, "onActivityResult()");
        selfActivity = this;
        getReminderSender().setActivity(selfActivity);

        //If activity is null then perform common task
        if (selfActivity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_payment_reminder);
        // A fresh launch reads the extras, and absent extras leave the strings null and the flags
        // false. A recreation restores the same fields from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getExtras().getString(TEAM_ID);
                teamName = intent.getExtras().getString(TEAM_NAME);
                defaultMessage = intent.getExtras().getString(DEFAULT_MESSAGE);
                memberId = intent.getStringExtra(MEMBER_ID);
                memberName = intent.getStringExtra(MEMBER_NAME);
                paymentItemId = intent.getStringExtra(PAYMENT_ITEM_ID);
                hideToFieldEdit = intent.getBooleanExtra(HIDE_TO_FIELD_EDIT, false);
                disableToFieldEdit = intent.getBooleanExtra(DISABLE_TO_FIELD_EDIT, false);
            }
        } else {//It is recreation from saved instance
            teamId = savedInstanceState.getString(TEAM_ID);
            teamName = savedInstanceState.getString(TEAM_NAME);
            defaultMessage = savedInstanceState.getString(DEFAULT_MESSAGE);
            memberId = savedInstanceState.getString(MEMBER_ID);
            memberName = savedInstanceState.getString(MEMBER_NAME);
            paymentItemId = savedInstanceState.getString(PAYMENT_ITEM_ID);
            hideToFieldEdit = savedInstanceState.getBoolean(HIDE_TO_FIELD_EDIT);
            disableToFieldEdit = savedInstanceState.getBoolean(DISABLE_TO_FIELD_EDIT);
        }
        // Must be set before bindViews, which reads the member list through
        // selfActivity.getApplication().
        selfActivity = this;
        // The sender starts with no activity. onResume attaches it, so a send is possible only
        // once the screen is resumed.
        reminderSender = new ReminderSender();
        bindViews();
        initActionbarItems();
        AdView mAdView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(mAdView);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        // The done item's action view is given the "send" label, and its click is routed through
        // performIdentifierAction to onOptionsItemSelected. The text view and the standard item
        // therefore both reach sendReminder.
        menu.clear();
        getMenuInflater().inflate(R.menu.done_menu_item, menu);
        final MenuItem menuItem = menu.findItem(R.id.menu_done);
        View mView = MenuItemCompat.getActionView(menuItem);
        if (mView != null) {
            TextView mTextView_menu_title = (TextView) mView.findViewById(R.id.TextView_menu_title);
            mTextView_menu_title.setText(R.string.send);
            mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_done, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");

        // Calls resetPaymentService on RequestManager before the base class tears down.
        RequestManager.getInstance().resetPaymentService();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable search
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            // Be sure to return true if you're handling the key.
            return true;
        }
        // disable menu long press
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            // Be sure to return true if you're handling the key.
            return true;
        }
        // Otherwise handle normally
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        // Home finishes without sending, and done runs the same validation as the send button.
        // Both still fall through to the base implementation.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_done:
                sendReminder();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // Detaching makes response callbacks that arrive while paused only clear the progress, the
        // sending flag and the tracked call, and return. Dismissing here also keeps no dialog tied
        // to the paused window.
        getReminderSender().setActivity(null);
        dismissActiveDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        // Re-attaches after a pause. Responses that arrived during the pause were consumed
        // silently and are not replayed.
        getReminderSender().setActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the launch parameters and mode flags. On recreation bindViews builds the
        // chips again from these values, so chip edits made before the recreation are not carried
        // through this bundle.
        outState.putString(TEAM_ID, teamId);
        outState.putString(TEAM_NAME, teamName);
        outState.putString(DEFAULT_MESSAGE, defaultMessage);
        outState.putString(MEMBER_ID, memberId);
        outState.putString(MEMBER_NAME, memberName);
        outState.putString(PAYMENT_ITEM_ID, paymentItemId);
        outState.putBoolean(HIDE_TO_FIELD_EDIT, hideToFieldEdit);
        outState.putBoolean(DISABLE_TO_FIELD_EDIT, disableToFieldEdit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sender of the payment reminder request.
     */
    public class ReminderSender {
        /**
         * Null while the screen is paused. Every step that touches the UI checks it first.
         */
        private Activity activity;

        /**
         * Sets the Activity
         *
         * @param activity the activity
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Checks for network availability and
         * alerts if its not available
         *
         * @return true if network is available, otherwise false
         */
        private boolean isNetworkAvailable() {
            // Reports no network when detached, without showing anything.
            if (activity == null) {
                return false;
            }
            // When offline, it resets the progress and the sending flag itself before showing the
            // network dialog, so the caller only has to return.
            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                selfActivity.hideProgressIndicator();
                selfActivity.isSending = false;
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                selfActivity.showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Sends the reminders to the server which will send later to team members.
         */
        public void sendPaymentReminders() {
            Logger.logLine(TAG, "sendPaymentReminders()");

            // Check and set happen together here; the flag stays set until a callback or an early
            // return below clears it.
            if (!selfActivity.isSending) {
                selfActivity.isSending = true;
            } else {
                return;
            }

            // A send attempted while detached clears the flag and gives no feedback.
            if (activity == null) {
                selfActivity.isSending = false;
                return;
            }
            if (!isNetworkAvailable()) {//Network is not available
                selfActivity.isSending = false;
                return;
            }

            // Each path through the callbacks below hides this indicator again.
            selfActivity.showProgressIndicator();

            // request parameters
            HashMap<String, String> parms = new HashMap<>();
            parms.put("teamId", teamId);

            // Single-member mode sends its one id. Otherwise the chip keys are joined with commas,
            // for example chips A and B give "A,B" in the HashMap's iteration order. In disabled
            // mode the map is empty, so no "memberIds" key is sent.
            if (!TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(memberName)) {
                parms.put("memberIds", memberId);
            } else {//Get the selected member ids
                Set<String> memberIds = selfActivity.selectedMemberViews.keySet();

                if (!memberIds.isEmpty()) {
                    //Join the member ids by comma.
                    parms.put("memberIds", TextUtils.join(",", memberIds.toArray(new String[memberIds.size()])));
                }
            }

            if (!TextUtils.isEmpty(paymentItemId)) {
                parms.put("itemId", selfActivity.paymentItemId);
            }

            // The message is sent as typed, without trimming.
            parms.put("message", messageEditText.getText().toString());

            // "2" is sent when "send now" is checked and "1" otherwise. Only the "1" case adds
            // "remindTime".
            if (reminderOptionsGroup.getCheckedRadioButtonId() == R.id.RadioButton_send_now) {
                parms.put("remindAt", "2");
            } else {
                parms.put("remindAt", "1");

                // The date comes from the tag and the time from the displayed text. Both are
                // joined with a space and parsed as "yyyy-MM-dd h:mm a". Locale.US means the AM/PM
                // marker is read in English.
                String selectedDate = (String) dateTextView.getTag();
                String selectedTime = timeTextView.getText().toString();
                selectedTime = selectedTime.trim();

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US);
                String selectedDateTime = selectedDate + " " + selectedTime;
                // If parsing fails, only the stack trace is printed, and the calendar keeps the
                // current time, which is then sent as the reminder time.
                try {
                    calendar.setTime(formatter.parse(selectedDateTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Epoch milliseconds in the device's default time zone, sent as a decimal string.
                parms.put("remindTime", calendar.getTimeInMillis() + "");
            }

            parms = UiUtils.removeNullValues(parms);

            Call<PaymentReminderResponse> call = RequestManager.getInstance().getPaymentService(activity).sendPaymentReminder(parms);
            // The call is tracked on the activity and removed again in each callback branch that
            // runs.
            selfActivity.networkCalls.add(call);
            call.enqueue(new Callback<PaymentReminderResponse>() {


                @Override
                public void onResponse(Call<PaymentReminderResponse> call, Response<PaymentReminderResponse> api) {
                    // While paused, the response is dropped after clearing progress, the flag and
                    // the tracked call. The user sees no result, and the screen stays open.
                    if (selfActivity != null && activity == null) {
                        selfActivity.hideProgressIndicator();
                        selfActivity.isSending = false;
                        selfActivity.networkCalls.remove(call);
                    }
                    //If activity is null then no information available
                    if (activity == null) {
                        return;
                    }
                    selfActivity.networkCalls.remove(call);
                    selfActivity.isSending = false;

                    Logger.logMessage(TAG, "sendPaymentReminders()(): Success Case");
                    if (api != null && api.isSuccessful()) {
                        PaymentReminderResponse response = api.body();
                        if (response != null) {
                            // Only status 200 in the body counts as success. It logs an analytics
                            // event, shows a sent or scheduled toast, sets RESULT_OK and finishes.
                            // A scheduled reminder also returns an empty result Intent.
                            if (response.status == 200) {
                                Logger.logMessage(TAG, "Sent payment reminders.");
                                selfActivity.hideProgressIndicator();

                                //Logs an analytics event.
                                AnalyticsEvents.logItemClick(activity,
                                        "sent_payment_reminder",
                                        "payment_reminder_send",
                                        selfActivity.teamName);

                                if (reminderOptionsGroup.getCheckedRadioButtonId() == R.id.RadioButton_send_on_date_time) {
                                    ToastUtils.showToast(R.string.reminder_scheduled_successfully, activity, false);
                                    selfActivity.setResult(Activity.RESULT_OK, new Intent());
                                } else {
                                    ToastUtils.showToast(R.string.reminder_sent_successfully, activity, false);
                                    selfActivity.setResult(Activity.RESULT_OK);
                                }

                                selfActivity.finish();
                            } else {//There is error from server
                                Logger.logMessage(TAG, "sendPaymentReminders(): Success Case: error case");
                                // Any other status shows the server's message when one is present.
                                // Without one, only the progress indicator is hidden.
                                if (response.error != null) {
                                    Logger.logMessage(TAG, "code = " + response.error.code);
                                    Logger.logMessage(TAG, "msg = " + response.error.msg);
                                    PaymentReminderActivity.this.showMessageText(response.error.msg);
                                }
                                selfActivity.hideProgressIndicator();
                            }
                        } else {
                            selfActivity.hideProgressIndicator();
                        }
                    } else if (api != null) {//Un-success Case.
                        Logger.logMessage(TAG, "sendPaymentReminders(): Un-success Case: " + api.message());
                        selfActivity.hideProgressIndicator();
                        CommonResponse response = ResponseParser.parseCommonResponse(api.errorBody());
                        if (response != null && response.error != null) {
                            Logger.logMessage(TAG, "code = " + response.error.code);
                            Logger.logMessage(TAG, "msg = " + response.error.msg);
                            PaymentReminderActivity.this.showMessageText(response.error.msg);
                        } else {
                            PaymentReminderActivity.this.showMessageRes(R.string.network_error_payment_reminder_request_failed);
                        }
                    } else {
                        Logger.logMessage(TAG, "sendPaymentReminders(): Un-success Case");
                        selfActivity.hideProgressIndicator();
                        PaymentReminderActivity.this.showMessageRes(R.string.network_error_payment_reminder_request_failed);
                    }

                }

                @Override
                public void onFailure(Call<PaymentReminderResponse> call, Throwable t) {
                    if (selfActivity != null && activity == null) {
                        selfActivity.hideProgressIndicator();
                        selfActivity.isSending = false;
                        selfActivity.networkCalls.remove(call);
                    }
                    //If activity is null then no information available
                    if (activity == null) {
                        return;
                    }
                    selfActivity.networkCalls.remove(call);
                    selfActivity.isSending = false;
                    selfActivity.hideProgressIndicator();
                    Logger.logMessage(TAG, "sendPaymentReminders(): ERROR Case");

                    // A call cancelled elsewhere fails without a dialog. Other failures show the
                    // request-failed dialog, and the form stays as it was for a retry.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, selfActivity.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, selfActivity.getResources().getString(R.string.network_error_payment_reminder_request_failed));
                        selfActivity.showCustomDialog(1, bundle);
                    }
                }
            });
        }
    }
}
