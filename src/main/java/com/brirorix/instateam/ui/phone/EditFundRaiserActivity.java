/*
 * Screen for creating a new team fundraiser or editing an existing one; which mode applies depends
 * only on whether a fundraiser id came in with the launch intent. In edit mode the inner
 * FundraiserRequests helper downloads the fundraiser and fills the form, and the downloaded object
 * becomes the baseline that isFundraiserEdited and isAttachmentsEdited compare the form against.
 * Saving validates the form, builds a new Fundraiser, asks whether members should be notified,
 * then creates or updates it over Retrofit. For an existing fundraiser, attachment differences
 * become upload, delete and weblink jobs handed to SendMultipleMessageActivity through a shared
 * list on MainApplication. Child screens report through onActivityResult, which for most request
 * codes only sets a marker, and onResume then applies one marked result per resume.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.Fundraiser;
import com.brirorix.instateam.model.FundraiserCreateResponse;
import com.brirorix.instateam.model.FundraiserDocsRequest;
import com.brirorix.instateam.model.FundraiserGetResponse;
import com.brirorix.instateam.model.FundraiserImagesRequest;
import com.brirorix.instateam.model.FundraiserOrganizerContact;
import com.brirorix.instateam.model.FundraiserPayeeInfo;
import com.brirorix.instateam.model.FundraiserPaymentInfo;
import com.brirorix.instateam.model.FundraiserWebLinksRequest;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.BoundedDatePickerDialog;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.DecimalInputFilter;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MatisseImageLoader;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.SignatureUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import retrofit2.Response;

public class EditFundRaiserActivity extends BaseActivity {
    /**
     * Network helper created in onCreate and attached to this activity. onPause attaches null,
     * which makes every callback skip its UI work, and onResume attaches the activity again.
     */
    private FundraiserRequests requests;

    /**
     * Server copy of the fundraiser, set only by a successful getEventDetail. It stays null in
     * create mode and until the first download succeeds, and while it is null isFundraiserEdited
     * returns false and uploadAttachments returns without doing anything.
     */
    private Fundraiser fundraiser;

    /**
     * Image attachments as currently edited on this screen. They are matched by filePath against
     * the server image URLs. uploadAttachments replaces this field with only the entries that
     * still need uploading.
     */
    private ArrayList<AttachmentInfo> imageAttachments;
    /**
     * Document attachments as currently edited, matched and narrowed the same way as
     * imageAttachments.
     */
    private ArrayList<AttachmentInfo> documentAttachments;
    /**
     * Web link attachments, rebuilt from the JSON payload that FundraiserWebLinkActivity returns.
     * Each entry's webLink.url is what gets compared and sent.
     */
    private ArrayList<AttachmentInfo> weblinkAttachments;

    /**
     * Counter labels that also act as the entry buttons for each kind of attachment.
     * updateAttachmentCounts sets their text; in create mode the image label is also set directly
     * when a cover picture is added or removed.
     */
    private TextView imageCountView;
    private TextView fileCountView;
    private TextView weblinkCountView;

    /**
     * Lazily obtained through getImageLoader and used to load the payee thumbnail.
     */
    private ImageLoader imageLoader;
    /**
     * Built once by getDisplayOptions.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Intent from the latest onActivityResult call for any request code. Only the gallery branch
     * of onResume reads it, so it must still hold the picker's result when that branch runs.
     */
    private Intent activityResultData;

    /**
     * Marker for a finished crop (request 4). onResume consumes it by decoding the temp image
     * file.
     */
    private boolean cropResultPending;
    /**
     * Marker for a finished gallery pick (request 3). onResume consumes it by copying the picked
     * image into the temp file and starting the cropper.
     */
    private boolean galleryPhotoPending;
    /**
     * paymentAccountSelected is a one-shot marker that lets onResume show a newly picked payee.
     * paymentAccountChanged stays true until an update succeeds, and while it is true an edit
     * under two-factor needs a PIN before saving.
     */
    private boolean paymentAccountSelected;
    private boolean paymentAccountChanged;
    /**
     * Guards createEvent, getEventDetail and updateEvent against starting a second call while one
     * is running. Every way out of those calls resets it, because while it stays true the next
     * request is silently ignored.
     */
    private boolean requestInFlight = false;
    /**
     * Launch option consumed by openDetailAndFinish. It is set back to false once the detail
     * screen has been opened.
     */
    private boolean openDetailAfterCreation;
    /**
     * Empty or null means create mode. This id chooses the titles, the menu label, which sections
     * are visible, the attachment handling and whether saveEvent creates or updates.
     */
    private String fundraiserId;
    /**
     * Id returned by the create call. It is kept because the follow-up after the two-factor prompt
     * runs later, in onActivityResult.
     */
    private String createdFundraiserId;
    private String eventCreateDate;
    private String currencySymbol;
    private String teamId;
    private String teamName;
    /**
     * JSON returned by the weblink editor. Non-null means onResume still has to rebuild
     * weblinkAttachments, and an empty string means the user removed every link.
     */
    private String weblinksPayload;
    /**
     * Payee details from PaymentAccountSelectionActivity, shown by onResume. payeeAccountId is
     * also the only payee value saveEvent requires and sends. Unlinking clears every one of these
     * fields.
     */
    private String payeeErrorMessage;
    private String payeeAccountId;
    private String payeeFirstName;
    private String payeeLastName;
    private String payeeEmail;
    private String payeeThumbnail;
    private boolean payeeNoImage;
    /**
     * Gateway code from the selection result, turned into a label by
     * PayeeAccount.getPaymentGatewayName. Unlinking sets it to 0.
     */
    private int paymentGateway;
    /**
     * True once a cropped image has decoded in create mode. saveEvent then attaches the temp image
     * file to the create request. Choosing remove image sets it back to false.
     */
    private boolean hasImage;
    /**
     * One-shot markers for results from the document preview, the image preview and the photo
     * grid. Each is cleared in onResume before its result is applied.
     */
    private boolean documentsReturned;
    private boolean imagesReturned;
    private boolean photoGridReturned;
    /**
     * True when the payee shown came from the downloaded fundraiser. A fresh selection sets it to
     * false, so isFundraiserEdited reports the newly linked account as a change.
     */
    private boolean payeeLinked;
    /**
     * Whether two-factor protection is on. It is loaded from the server in edit mode and can be
     * changed by the two-factor flow. When it is true, updateEvent signs the request with tfaPin.
     */
    private boolean tfaEnabled;
    /**
     * One-shot marker telling onResume to set the checkbox to tfaEnabled after the enable or
     * disable flow reports back.
     */
    private boolean tfaChanged;
    /**
     * PIN obtained from TwoFactorAuthActivity or passed along with the payment selection.
     * updateEvent uses it to sign the request, and any response to that update clears it.
     */
    private String tfaPin;

    /**
     * Keeps the form hidden until it can be shown: in create mode bindViews reveals it straight
     * away, while edit mode waits for getEventDetail. Launch extras are read only on a fresh
     * start; after recreation the same keys are read back from the state that onSaveInstanceState
     * wrote.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("EditFundRaiserActivity", "onCreate()");
        setContentView(R.layout.activity_edit_fund_raiser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.ScrollView_root_view).setVisibility(View.GONE);
        // The helper is created and attached before bindViews runs, because bindViews starts
        // getEventDetail in edit mode and the helper returns early when no activity is attached.
        requests = new FundraiserRequests();
        requests.attachActivity(this);
        // Without extras every launch field stays null, which puts the screen in create mode.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                fundraiserId = intent.getStringExtra("EditFundRaiserActivity#FUNDRAISER_ID");
                eventCreateDate = intent.getStringExtra("EditFundRaiserActivity#EVENT_CREATE_DATE");
                currencySymbol = intent.getStringExtra("EditFundRaiserActivity#CURRENCY_SYMBOL");
                teamId = intent.getStringExtra("EditFundRaiserActivity#TEAM_ID");
                teamName = intent.getStringExtra("EditFundRaiserActivity#TEAM_NAME");
                openDetailAfterCreation = intent.getBooleanExtra("EditFundRaiserActivity#OPEN_FUNDRAISER_DETAIL_AFTER_CREATION", false);
            }
        } else {
            fundraiserId = savedInstanceState.getString("EditFundRaiserActivity#FUNDRAISER_ID");
            eventCreateDate = savedInstanceState.getString("EditFundRaiserActivity#EVENT_CREATE_DATE");
            currencySymbol = savedInstanceState.getString("EditFundRaiserActivity#CURRENCY_SYMBOL");
            teamId = savedInstanceState.getString("EditFundRaiserActivity#TEAM_ID");
            teamName = savedInstanceState.getString("EditFundRaiserActivity#TEAM_NAME");
            openDetailAfterCreation = savedInstanceState.getBoolean("EditFundRaiserActivity#OPEN_FUNDRAISER_DETAIL_AFTER_CREATION");
        }
        // Both setup methods branch on fundraiserId, so they have to run after it has been read.
        bindViews();
        setupAttachmentViews();
    }

    /**
     * Writes only the launch parameters. Attachment lists, payee fields and two-factor state live
     * in fields this method does not store; in edit mode a recreated screen downloads the
     * fundraiser again through bindViews.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("EditFundRaiserActivity#FUNDRAISER_ID", fundraiserId);
        outState.putString("EditFundRaiserActivity#EVENT_CREATE_DATE", eventCreateDate);
        outState.putString("EditFundRaiserActivity#CURRENCY_SYMBOL", currencySymbol);
        outState.putString("EditFundRaiserActivity#TEAM_ID", teamId);
        outState.putString("EditFundRaiserActivity#TEAM_NAME", teamName);
        outState.putBoolean("EditFundRaiserActivity#OPEN_FUNDRAISER_DETAIL_AFTER_CREATION", openDetailAfterCreation);
        super.onSaveInstanceState(outState);
    }

    /**
     * The label reads Save in edit mode and Create otherwise. The item uses a custom action view,
     * which handles its own clicks instead of sending them to onOptionsItemSelected, so its click
     * listener forwards the click through performIdentifierAction for menu_save.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("EditFundRaiserActivity", "onCreateOptionsMenu()");
        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_save, menu);
        View v = menu.findItem(R.id.menu_save).getActionView();
        if (v != null) {
            TextView menuTitleTextView = (TextView) v.findViewById(R.id.TextView_menu_title);
            menuTitleTextView.setText(!TextUtils.isEmpty(fundraiserId) ? R.string.save : R.string.create);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_save, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In create mode Save always validates and sends. In edit mode an unchanged form skips the
     * fundraiser update and goes straight to attachment sync. Home asks whether to save when
     * either the form or the attachments differ from the downloaded copy, and otherwise just
     * finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("EditFundRaiserActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_save:
                if (TextUtils.isEmpty(fundraiserId)) {
                    saveEvent();
                } else {
                    // isFundraiserEdited returns false until the fundraiser has loaded. In that
                    // case this branch calls uploadAttachments, which then returns straight away.
                    if (isFundraiserEdited()) {
                        saveEvent();
                    } else {
                        uploadAttachments();
                    }
                }
                break;
            case android.R.id.home: {
                // With no downloaded fundraiser, such as in create mode, only attachments added on
                // this screen can make this check true.
                if (isFundraiserEdited() || isAttachmentsEdited()) {
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.do_you_want_to_save_changes)
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Checked again when the button is clicked. If only
                                    // attachments changed, the fundraiser update is skipped and
                                    // the attachment sync runs on its own.
                                    if (isFundraiserEdited()) {
                                        saveEvent();
                                    } else {
                                        uploadAttachments();
                                    }
                                }
                            }).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }));
                    // Returning true consumes the event, so the screen stays open behind the
                    // dialog.
                    return true;
                } else finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The search key (first press only) and a long press on Menu are swallowed. Back follows the
     * same rules as the Home button: prompt when anything differs, finish otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFundraiserEdited() || isAttachmentsEdited()) {
                // Same save or discard prompt as for Home. Save sends the fundraiser when the form
                // changed and otherwise only the attachments; Discard finishes without sending
                // anything.
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.do_you_want_to_save_changes)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isFundraiserEdited()) {
                                    saveEvent();
                                } else {
                                    uploadAttachments();
                                }
                            }
                        }).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }));
                // Consumed so the dialog stays up and the default back handling does not also run.
                return true;
            } else {
                finish();
            }
        }
        // Keys not handled above, and the no-changes back path, fall through to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires every control on the form. Edit mode hides the payment block and wires the two-factor
     * checkbox; getEventDetail later reveals the scroll view, the payment block and the checkbox.
     * Create mode shows the form at once with an empty payment block whose add link opens the
     * account picker. In edit mode the method ends by starting getEventDetail.
     */
    private void bindViews() {
        Logger.logMessage("EditFundRaiserActivity", "bindViews()");
        getSupportActionBar().setTitle(!TextUtils.isEmpty(fundraiserId) ? R.string.edit_fundraiser : R.string.create_fundraiser);
        final CheckBox twoFactorCheckBox = (CheckBox) findViewById(R.id.CheckBox_two_factor_authentication);
        // Hidden in both modes. getEventDetail shows it only after a successful load, and only in
        // edit mode.
        findViewById(R.id.CheckBox_two_factor_authentication).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(fundraiserId)) {
            findViewById(R.id.RelativeLayout_payment_account).setVisibility(View.GONE);
            // The checkbox is not a direct switch: each click asks for confirmation and then runs
            // the two-factor flow.
            twoFactorCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When onClick runs the checkbox has already toggled, so checked is the state
                    // the user asked for. The box is flipped back at once and changes only when
                    // onResume applies the result from TwoFactorAuthActivity.
                    final boolean checked = twoFactorCheckBox.isChecked();
                    twoFactorCheckBox.setChecked(!checked);
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(checked ? getString(R.string.enable_2fa_for_fundraiser) : getString(R.string.disable_2fa_for_fundraiser))
                            .setPositiveButton(checked ? R.string.enable : R.string.disable, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Uses request code 10. In edit mode a successful result
                                    // updates tfaEnabled and then calls saveEvent, so the toggle
                                    // is followed by the normal save flow.
                                    openTwoFactorAuth(checked, fundraiserId);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
                }
            });
        } else {
            // Create mode has nothing to download, so the form is shown straight away with the
            // team name passed in at launch.
            findViewById(R.id.ScrollView_root_view).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_team_name)).setText(teamName);
            findViewById(R.id.RelativeLayout_payment_account).setVisibility(View.VISIBLE);
            // All payee detail views start hidden; only the add link shows until an account is
            // picked.
            findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
            findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
            findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
            findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
            findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
            findViewById(R.id.TextView_activity_logs).setVisibility(View.GONE);
            findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
            findViewById(R.id.TextView_add_payment_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPaymentAccountSelection();
                }
            });
        }
        // Starts hidden in both modes; it appears once a payee is loaded or picked.
        findViewById(R.id.ImageView_unlink_payment_account).setVisibility(View.GONE);
        // Unlinking clears every payee field and restores the empty payment block. Because
        // payeeAccountId becomes null, saveEvent refuses to save until a new account is picked.
        findViewById(R.id.ImageView_unlink_payment_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
                findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
                findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
                findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView_unlink_payment_account).setVisibility(View.GONE);
                findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
                findViewById(R.id.TextView_activity_logs).setVisibility(View.GONE);
                findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);

                payeeAccountId = null;
                payeeFirstName = null;
                payeeLastName = null;
                payeeEmail = null;
                payeeNoImage = false;
                payeeThumbnail = null;
                payeeErrorMessage = null;
                paymentGateway = 0;
            }
        });
        ((TextView) findViewById(R.id.TextView_currency_symbol)).setText(currencySymbol);
        ((TextView) findViewById(R.id.TextView_end_date_hint)).setText(UiUtils.boldBracedText(getResources().getString(R.string.fundraiser_end_date_hint)));
        ((CheckBox) findViewById(R.id.CheckBox_public_event)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((TextView) findViewById(R.id.TextView_public_event_hint)).setText(isChecked ? R.string.public_event_msg_fundraiser : R.string.private_event_msg_fundraiser);
            }
        });
        ((TextView) findViewById(R.id.TextView_public_event_hint)).setText(((CheckBox) findViewById(R.id.CheckBox_public_event)).isChecked() ? R.string.public_event_msg_fundraiser : R.string.private_event_msg_fundraiser);
        // The tag holds the raw date string and the text holds the friendly form. An empty tag
        // means no end date, and saveEvent sends the tag unchanged.
        final TextView endDateView = (TextView) findViewById(R.id.TextView_end_date);
        endDateView.setTag("");
        endDateView.setText(null);
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endDateView);
            }
        });
        // Clearing resets both the tag and the text, then hides this clear link; it shows again
        // when a date is picked or loaded.
        findViewById(R.id.TextView_clear_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDateView.setTag("");
                endDateView.setText(null);
                v.setVisibility(View.GONE);
            }
        });
        ((TextView) findViewById(R.id.TextView_public_url)).setTag("");
        ((TextView) findViewById(R.id.TextView_public_url)).setOnClickListener(new View.OnClickListener() {
            // Opens a bottom sheet for choosing the keyword of the public link. The sheet's Create
            // button stays disabled until a server availability check on the current text
            // succeeds, and any later edit disables it again.
            @Override
            public void onClick(final View v) {
                final BottomSheetDialog dialog = new BottomSheetDialog(EditFundRaiserActivity.this);
                final View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_create_public_url, null);
                final EditText urlNameEditText = (EditText) sheetView.findViewById(R.id.EditText_public_url);
                final TextView urlPreviewTextView = (TextView) sheetView.findViewById(R.id.TextView_final_url);
                // The form shows a fixed prefix plus the keyword, so the keyword is whatever
                // follows the last slash. For text ending in /team-run the sheet opens with
                // team-run.
                String preText = ((TextView) findViewById(R.id.TextView_public_url)).getText().toString().trim();
                if (!TextUtils.isEmpty(preText)) {
                    preText = preText.substring(preText.lastIndexOf("/") + 1, preText.length());
                }
                // The preview tag always holds the bare keyword, or an empty string when there is
                // none. The Create handler copies this tag to the form.
                if (TextUtils.isEmpty(preText)) {
                    urlPreviewTextView.setText(R.string.fundraiser_url_part_hint);
                    urlPreviewTextView.setTag("");
                } else {
                    urlPreviewTextView.setText(getResources().getString(R.string.fundraiser_url_part) + preText);
                    urlPreviewTextView.setTag(preText);
                }
                urlNameEditText.setText(preText);
                urlNameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // Every keystroke invalidates an earlier availability result: it hides the
                    // label, disables and greys Create, and refreshes the preview text and its
                    // tag.
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        sheetView.findViewById(R.id.TextView_link_availability).setVisibility(View.GONE);
                        sheetView.findViewById(R.id.TextView_create).setClickable(false);
                        sheetView.findViewById(R.id.TextView_create).setBackgroundColor(getResources().getColor(R.color.icon_gray_light));
                        String text = s.toString().trim();

                        if (TextUtils.isEmpty(text)) {
                            urlPreviewTextView.setText(R.string.fundraiser_url_part_hint);
                            urlPreviewTextView.setTag("");
                        } else {
                            urlPreviewTextView.setText(getResources().getString(R.string.fundraiser_url_part) + text);
                            urlPreviewTextView.setTag(text);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Both the availability label and the sheet's progress bar start hidden; the
                // availability request shows and hides them.
                sheetView.findViewById(R.id.TextView_link_availability).setVisibility(View.GONE);
                sheetView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Checks run in this order: the keyword must be non-empty, must contain no spaces,
                // and the prefix plus keyword must match Patterns.WEB_URL. Only a keyword that
                // passes all three is sent to the server.
                sheetView.findViewById(R.id.TextView_check_availability).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden first so the dialogs and the result label are not
                        // covered.
                        UiUtils.hideKeyboardAndRestore(EditFundRaiserActivity.this, urlNameEditText);
                        String publicUrl = urlNameEditText.getText().toString().trim();
                        if (TextUtils.isEmpty(publicUrl)) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.please_enter_link_name)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }));
                        } else {
                            if (publicUrl.contains(" ")) {
                                showAlertDialog(createAlertDialogBuilder()
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.no_space_in_link_name)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }));
                            } else {
                                String urlToMatch = getResources().getString(R.string.fundraiser_url_part) + publicUrl;
                                // The check is on the whole link, so a keyword with characters the
                                // URL pattern does not accept stops here without a request.
                                if (!Patterns.WEB_URL.matcher(urlToMatch).matches()) {
                                    showAlertDialog(createAlertDialogBuilder()
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.invalid_link_name)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }));
                                } else {
                                    // The sheet view is passed along because the response updates
                                    // the label, the progress bar and the Create button inside
                                    // this sheet.
                                    getRequests().checkLinkNameAvailability(urlNameEditText.getText().toString().trim(), sheetView);
                                }
                            }
                        }
                    }
                });
                // Starts grey, matching its disabled state.
                sheetView.findViewById(R.id.TextView_create).setBackgroundColor(getResources().getColor(R.color.icon_gray_light));
                // When enabled, Create copies the preview text and the keyword tag to the form. A
                // preview that still ends with the hint text means there is no keyword, so the
                // form's URL is cleared instead.
                sheetView.findViewById(R.id.TextView_create).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the availability check sets this button clickable, and any edit
                        // resets it, so this test keeps an unchecked keyword out of the form.
                        if (sheetView.findViewById(R.id.TextView_create).isClickable()) {
                            dialog.dismiss();
                            String toRemove = urlPreviewTextView.getText().toString().trim();
                            if (TextUtils.isEmpty(toRemove)) {
                                ((TextView) findViewById(R.id.TextView_public_url)).setText(null);
                                ((TextView) findViewById(R.id.TextView_public_url)).setTag("");
                            } else if (toRemove.endsWith(getResources().getString(R.string.fundraiser_url_part_hint))) {
                                ((TextView) findViewById(R.id.TextView_public_url)).setText(null);
                                ((TextView) findViewById(R.id.TextView_public_url)).setTag("");
                            } else {
                                ((TextView) findViewById(R.id.TextView_public_url)).setText(urlPreviewTextView.getText().toString().trim());
                                ((TextView) findViewById(R.id.TextView_public_url)).setTag(urlPreviewTextView.getTag());
                            }
                        }
                    }
                });
                // Must come after setOnClickListener, because setting a click listener also makes
                // the view clickable.
                sheetView.findViewById(R.id.TextView_create).setClickable(false);
                // Touching the sheet outside the field hides the keyboard. Returning false lets
                // the touch go on to its normal handling.
                sheetView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(EditFundRaiserActivity.this, urlNameEditText);
                        return false;
                    }
                });
                dialog.setContentView(sheetView);
                dialog.show();
            }
        });
        // The activity log link is hidden in create mode until a payee is picked; in edit mode
        // getEventDetail shows it.
        findViewById(R.id.TextView_activity_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityLogs();
            }
        });
        // DecimalInputFilter limits what can be typed into the amount; that class decides what its
        // arguments 5 and 2 mean.
        final EditText amountInputEditText = (EditText) findViewById(R.id.EditText_fund_raiser_amount);
        amountInputEditText.setFilters(new InputFilter[]{new DecimalInputFilter(5, 2)});
        // Touching the scroll area hides the keyboard without consuming the touch, so scrolling
        // still works.
        findViewById(R.id.ScrollView_root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(EditFundRaiserActivity.this, amountInputEditText);
                return false;
            }
        });
        // The amount field takes focus and hideKeyboardAndRestore is then applied to it, so the
        // form opens focused on the amount without the keyboard popping up.
        amountInputEditText.requestFocus();
        UiUtils.hideKeyboardAndRestore(this, amountInputEditText);
        // Edit mode only: the download fills the form and reveals the views hidden above.
        if (!TextUtils.isEmpty(fundraiserId)) {
            getRequests().getEventDetail();
        }
    }

    /**
     * Opens the fundraiser's activity log page in the in-app web view. The extras give the page
     * address built from fundraiserId, the title, and a flag for interstitial ads.
     */
    private void openActivityLogs() {
        Intent intent = new Intent(EditFundRaiserActivity.this, CustomWebViewActivity.class);
        intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.fundraiserActivityLogUrl(fundraiserId));
        intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.activity_logs));
        intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
        startActivity(intent);
    }

    /**
     * Asks for camera permission and then for storage permission; the camera opens only when both
     * are granted, and a denial at either step does nothing. The photo is written to the temp file
     * from createImageFile, and the result for request 2 hands that same file to the cropper.
     */
    private void takePhoto() {
        checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
            @Override
            public void onGranted() {
                checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File imageFile = createImageFile();
                        if (imageFile != null) {
                            // From Android 7 (API 24) a file URI shared with another app causes an
                            // exception, so a FileProvider content URI is used there, while older
                            // versions get a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri uri = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", imageFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            } else {
                                Uri uri = Uri.fromFile(imageFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            }
                            // When no temp file can be created, createImageFile has already shown
                            // the storage dialog and the camera is not launched.
                            startActivityForResult(intent, 2);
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

    /**
     * Closes the dialog held in the alertDialog field, which showAddPictureDialog assigns; a null
     * field is ignored. onPause calls this so no dialog stays open while the screen is paused.
     */
    private void dismissActiveDialog() {
        Logger.recordMessage("EditFundRaiserActivity", "dismissActiveDialog()");
        if (alertDialog != null) alertDialog.dismiss();
    }

    /**
     * Created on first use, since the image loader is needed only when a payee thumbnail is shown.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Creates the helper again if the field is null. A helper created here has no activity until
     * onResume attaches one, and until then its requests return early.
     */
    private FundraiserRequests getRequests() {
        if (requests == null) {
            requests = new FundraiserRequests();
        }
        return requests;
    }

    /**
     * Built once and reused: a person icon while loading, for an empty URI and on failure, caching
     * in memory and on disk, full-colour bitmaps, and a circular crop with a light grey border of
     * width 1.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * Runs the fundraiser network calls and applies their results to this screen. activity is
     * where the screen is attached: it is null while paused, and every callback checks it before
     * touching views. Each call is added to networkCalls when enqueued and removed again in its
     * callback.
     */
    private class FundraiserRequests {
        private Activity activity;

        /**
         * Called with this activity in onCreate and onResume, and with null in onPause.
         */
        public void attachActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without a dialog when detached or finishing. When the device is offline it
         * hides the progress indicator, shows the network dialog and returns false, so callers
         * only need to reset their own state.
         */
        private boolean checkNetwork() {
            if (activity == null || isFinishing()) return false;
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("EditFundRaiserActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
                return false;
            }
            return true;
        }

        /**
         * Asks the server whether the keyword is free and updates the sheet. Status 200 shows the
         * available label and enables Create. Any other status shows not available, keeps Create
         * disabled and shows the server's message when there is one. The sheet's own progress bar
         * is used alongside the screen's indicator.
         */
        void checkLinkNameAvailability(final String linkName, final View sheetView) {
            Logger.recordMessage("EditFundRaiserActivity", "checkLinkNameAvailability()");
            // Detached: the in-flight flag and both progress indicators are cleared and nothing is
            // sent.
            if (activity == null) {
                requestInFlight = false;
                ProgressBar progressBar = (ProgressBar) sheetView.findViewById(R.id.progressBar);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                hideProgressIndicator();
                return;
            } else if (!checkNetwork()) {
                ProgressBar progressBar = (ProgressBar) sheetView.findViewById(R.id.progressBar);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                return;
            }
            ProgressBar progressBar = (ProgressBar) sheetView.findViewById(R.id.progressBar);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            showProgressIndicator();
            retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getFundraiserService(activity).checkCustomUrl(linkName);
            networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<CommonResponse>() {
                @Override
                public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
                    // The shared fundraiser service is reset on both outcomes of this call, as it
                    // is in onResponse.
                    RequestManager.getInstance().resetFundraiserService();
                    ProgressBar progressBar = (ProgressBar) sheetView.findViewById(R.id.progressBar);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    // When the screen is detached but not finishing, the indicator, the in-flight
                    // flag and the tracked call are cleaned up here; any detached callback then
                    // stops at the next check.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    hideProgressIndicator();
                    Logger.logMessage("EditFundRaiserActivity", "checkLinkNameAvailability(): ERROR Case");
                    // Retrofit also reports a cancelled call through onFailure; that case gets no
                    // error dialog.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                    RequestManager.getInstance().resetFundraiserService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        ProgressBar progressBar = (ProgressBar) sheetView.findViewById(R.id.progressBar);
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    ProgressBar progressBar = (ProgressBar) sheetView.findViewById(R.id.progressBar);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    hideProgressIndicator();
                    Logger.logMessage("EditFundRaiserActivity", "checkLinkNameAvailability(): Success Case");
                    // Three outcomes are handled: an HTTP success whose body carries its own
                    // status, an HTTP error whose error body is parsed for a message, and no
                    // response object at all.
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        CommonResponse response = apiResponse.body();
                        if (response != null) {
                            final TextView textView = (TextView) sheetView.findViewById(R.id.TextView_link_availability);
                            // Only the body status 200 counts as available; an HTTP success with
                            // another status is treated as not available.
                            if (response.status == 200) {
                                Logger.logMessage("EditFundRaiserActivity", "Status 200");
                                textView.setText(R.string.available);
                                textView.setTextColor(getResources().getColor(R.color.green));
                                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick_blue, 0, 0, 0);
                                textView.setVisibility(View.VISIBLE);
                                sheetView.findViewById(R.id.TextView_create).setBackgroundColor(getResources().getColor(R.color.icon_green));
                                // The only place that makes Create clickable.
                                sheetView.findViewById(R.id.TextView_create).setClickable(true);
                            } else {
                                Logger.logMessage("EditFundRaiserActivity", "checkLinkNameAvailability(): Success Case: error case");
                                textView.setText(R.string.not_available);
                                textView.setTextColor(getResources().getColor(R.color.red_cross_color));
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                textView.setVisibility(View.VISIBLE);
                                sheetView.findViewById(R.id.TextView_create).setClickable(false);
                                sheetView.findViewById(R.id.TextView_create).setBackgroundColor(getResources().getColor(R.color.icon_gray_light));
                                if (response.error != null) {
                                    Logger.logMessage("EditFundRaiserActivity", "code = " + response.error.code);
                                    Logger.logMessage("EditFundRaiserActivity", "msg = " + response.error.msg);
                                    showMessageText(response.error.msg);
                                }
                            }
                        }
                    } else {
                        if (apiResponse != null) {
                            Logger.logMessage("EditFundRaiserActivity", "checkLinkNameAvailability(): Un-success Case: " + apiResponse.message());
                            // Falls back to the generic network error text when the error body
                            // yields no message.
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if (response != null && response.error != null) {
                                Logger.logMessage("EditFundRaiserActivity", "code = " + response.error.code);
                                Logger.logMessage("EditFundRaiserActivity", "msg = " + response.error.msg);
                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "checkLinkNameAvailability(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Creates the fundraiser. With an image, the Fundraiser is serialised to JSON under the
         * form key json and sent as a multipart request together with the image part; without one
         * the object itself is the request body. Both paths handle the result the same way: status
         * 200 calls onEventCreated, and anything else shows the server's message or a create
         * failure text.
         */
        void createEvent(final Fundraiser event, File image) {
            Logger.logMessage("EditFundRaiserActivity", "createEvent()");
            // The flag is set before the checks, so each early return below resets it.
            if (requestInFlight) return;
            requestInFlight = true;
            if (activity == null || isFinishing()) {
                requestInFlight = false;
                return;
            } else if (!checkNetwork()) {
                requestInFlight = false;
                return;
            }
            showProgressIndicator();
            // dontNotify is a string on the model. Only a non-empty value that
            // Boolean.parseBoolean reads as true counts, case-insensitively; saveEvent always sets
            // it to true or false.
            final boolean dontNotify = !TextUtils.isEmpty(event.dontNotify) && Boolean.parseBoolean(event.dontNotify);
            RequestManager.FundraiserApi requestFundService = RequestManager.getInstance().getFundraiserService(activity);
            if (image != null) {
                HashMap<String, String> params = new HashMap<String, String>();
                // The anonymous TypeToken gives Gson the declared type Fundraiser for serialising.
                params.put("json", new Gson().toJson(event, new TypeToken<Fundraiser>() {
                }.getType()));

                // The multipart part is built only when a MIME type is known for the file's type
                // code; otherwise null is passed as the image part.
                String type = FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(image.getAbsolutePath()));
                MultipartBody.Part part = null;
                if (type != null) {
                    part = FileSystemHelper.buildMultipartPart("image", image);
                }
                retrofit2.Call<FundraiserCreateResponse> call = requestFundService.createFundraiserWithImage(params, part);
                networkCalls.add(call);
                call.enqueue(new retrofit2.Callback<FundraiserCreateResponse>() {
                    @Override
                    public void onFailure(retrofit2.Call<FundraiserCreateResponse> call, Throwable t) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            requestInFlight = false;
                            networkCalls.remove(call);
                        }
                        if (activity == null) return;
                        networkCalls.remove(call);
                        Logger.logMessage("EditFundRaiserActivity", "createEvent(): ERROR Case");
                        hideProgressIndicator();
                        requestInFlight = false;
                        // A cancelled call ends here without a dialog.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }));
                        }
                    }

                    @Override
                    public void onResponse(final retrofit2.Call<FundraiserCreateResponse> call, Response<FundraiserCreateResponse> apiResponse) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            requestInFlight = false;
                            networkCalls.remove(call);
                        }
                        if (activity == null) return;
                        networkCalls.remove(call);
                        requestInFlight = false;
                        Logger.logMessage("EditFundRaiserActivity", "createEvent(): Success Case");
                        if (apiResponse != null && apiResponse.isSuccessful()) {
                            FundraiserCreateResponse createResponse = apiResponse.body();
                            if (createResponse != null) {
                                // Only status 200 in the body counts as created; an HTTP success
                                // with another status shows the server's error text when one is
                                // present.
                                if (createResponse.status == 200) {
                                    hideProgressIndicator();
                                    onEventCreated(createResponse, dontNotify);
                                } else {
                                    Logger.logMessage("EditFundRaiserActivity", "createEvent(): Success Case: error case");
                                    if (createResponse.error != null) {
                                        Logger.logMessage("EditFundRaiserActivity", "code = " + createResponse.error.code);
                                        Logger.logMessage("EditFundRaiserActivity", "msg = " + createResponse.error.msg);
                                        showMessageText(createResponse.error.msg);
                                    }
                                    hideProgressIndicator();
                                }
                            } else {
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                            if (apiResponse != null) {
                                Logger.logMessage("EditFundRaiserActivity", "createEvent(): Un-success Case: " + apiResponse.message());
                                CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                if (response != null && response.error != null) {
                                    Logger.logMessage("EditFundRaiserActivity", "code = " + response.error.code);
                                    Logger.logMessage("EditFundRaiserActivity", "msg = " + response.error.msg);
                                    showMessageText(response.error.msg);
                                } else {
                                    // When the error body gives no message, this image path shows
                                    // the create event failure text, while the path without an
                                    // image uses the create fundraiser failure text.
                                    showMessageRes(R.string.network_error_create_event_failed);
                                }
                            } else {
                                Logger.logMessage("EditFundRaiserActivity", "createEvent(): Un-success Case");
                                showMessageRes(R.string.network_error_create_event_failed);
                            }
                        }
                    }
                });
            } else {
                // Without an image the Fundraiser object is passed to the service as the request
                // body.
                retrofit2.Call<FundraiserCreateResponse> call = requestFundService.createFundraiser(event);

                networkCalls.add(call);
                call.enqueue(new retrofit2.Callback<FundraiserCreateResponse>() {
                    @Override
                    public void onFailure(retrofit2.Call<FundraiserCreateResponse> call, Throwable t) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            requestInFlight = false;
                            networkCalls.remove(call);
                        }
                        if (activity == null) return;
                        networkCalls.remove(call);
                        Logger.logMessage("EditFundRaiserActivity", "createEvent(): ERROR Case");
                        hideProgressIndicator();
                        requestInFlight = false;
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }));
                        }
                    }

                    @Override
                    public void onResponse(final retrofit2.Call<FundraiserCreateResponse> call, Response<FundraiserCreateResponse> apiResponse) {
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            requestInFlight = false;
                            networkCalls.remove(call);
                        }
                        if (activity == null) return;
                        networkCalls.remove(call);
                        requestInFlight = false;
                        Logger.logMessage("EditFundRaiserActivity", "createEvent(): Success Case");
                        if (apiResponse != null && apiResponse.isSuccessful()) {
                            FundraiserCreateResponse createResponse = apiResponse.body();
                            if (createResponse != null) {
                                if (createResponse.status == 200) {
                                    hideProgressIndicator();
                                    onEventCreated(createResponse, dontNotify);
                                } else {
                                    Logger.logMessage("EditFundRaiserActivity", "createEvent(): Success Case: error case");
                                    if (createResponse.error != null) {
                                        Logger.logMessage("EditFundRaiserActivity", "code = " + createResponse.error.code);
                                        Logger.logMessage("EditFundRaiserActivity", "msg = " + createResponse.error.msg);
                                        showMessageText(createResponse.error.msg);
                                    }
                                    hideProgressIndicator();
                                }
                            } else {
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                            if (apiResponse != null) {
                                Logger.logMessage("EditFundRaiserActivity", "createEvent(): Un-success Case: " + apiResponse.message());
                                CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                if (response != null && response.error != null) {
                                    Logger.logMessage("EditFundRaiserActivity", "code = " + response.error.code);
                                    Logger.logMessage("EditFundRaiserActivity", "msg = " + response.error.msg);
                                    showMessageText(response.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error_create_fundraiser_failed);
                                }
                            } else {
                                Logger.logMessage("EditFundRaiserActivity", "createEvent(): Un-success Case");
                                showMessageRes(R.string.network_error_create_fundraiser_failed);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Returns RESULT_OK with the new id to the caller, logs the analytics event and offers to
         * turn on two-factor protection. Enable goes through TwoFactorAuthActivity with request
         * 10, whose result in create mode ends in openDetailAndFinish; No goes to
         * openDetailAndFinish straight away. The first line of the message depends on whether
         * members were notified.
         */
        void onEventCreated(FundraiserCreateResponse response, boolean dontNotify) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("fundraiserId", response.fundraiserId);
            setResult(Activity.RESULT_OK, returnIntent);
            AnalyticsEvents.logScheduleEvent(activity, "fundraiser_created", null, response.fundraiserId, null);
            String string = getResources().getString(dontNotify ? R.string.fundraiser_created_successfully : R.string.fundraiser_created_and_sent_successfully);
            // Stored in a field because the step after TwoFactorAuthActivity runs in
            // onActivityResult, outside this method.
            createdFundraiserId = response.fundraiserId;
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(string + "\n\n" + getString(R.string.enable_2fa_for_fundraiser))
                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // In create mode fundraiserId is still empty, so the two-factor result
                            // goes to openDetailAndFinish rather than saveEvent.
                            openTwoFactorAuth(true, createdFundraiserId);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openDetailAndFinish(createdFundraiserId);
                }
            }));
        }

        /**
         * Downloads the fundraiser and fills the whole form from it: amount, texts, end date,
         * public link, contact, beneficiary, attachments and payee. The result is stored in
         * fundraiser and becomes the baseline for change detection. Returns early in create mode,
         * while another request runs, when detached, or when offline.
         */
        void getEventDetail() {
            if (TextUtils.isEmpty(fundraiserId)) return;
            Logger.logMessage("EditFundRaiserActivity", "getEventDetail()");
            if (requestInFlight) return;
            requestInFlight = true;
            if (activity == null) {
                requestInFlight = false;
                return;
            } else if (!checkNetwork()) {
                requestInFlight = false;
                return;
            }
            showProgressIndicator();
            // Called from bindViews in edit mode and again from onResume after the photo grid
            // screen returns.
            retrofit2.Call<FundraiserGetResponse> call = RequestManager.getInstance().getFundraiserService(activity).getFundraiser(fundraiserId);
            networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<FundraiserGetResponse>() {
                @Override
                public void onFailure(retrofit2.Call<FundraiserGetResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("EditFundRaiserActivity", "getEventDetail(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(retrofit2.Call<FundraiserGetResponse> call, Response<FundraiserGetResponse> apiResponse) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("EditFundRaiserActivity", "getEventDetail(): Success Case");
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        FundraiserGetResponse createResponse = apiResponse.body();
                        if (createResponse != null) {
                            if (createResponse.status == 200) {
                                Logger.logMessage("EditFundRaiserActivity", "Event detail downloaded");
                                // Replaces the baseline. On a reload after the photo grid returns,
                                // the form fields and any non-empty attachment lists are reset to
                                // the server state.
                                fundraiser = createResponse.fundraiser;
                                if (!TextUtils.isEmpty(fundraiserId)) {
                                    // The server's team id replaces the launch value. The previews
                                    // and the payment picker receive it later.
                                    teamId = fundraiser.teamId;
                                    findViewById(R.id.CheckBox_two_factor_authentication).setVisibility(View.VISIBLE);
                                    // Sets both the field that controls request signing and the
                                    // checkbox shown to the user.
                                    tfaEnabled = fundraiser.tfaEnabled;
                                    ((CheckBox) findViewById(R.id.CheckBox_two_factor_authentication)).setChecked(fundraiser.tfaEnabled);
                                }
                                // The amount is shown as formatMoney output with grouping commas
                                // removed, the same text isFundraiserEdited builds for its
                                // comparison. Without payment info the field shows 0.00.
                                findViewById(R.id.ScrollView_root_view).setVisibility(View.VISIBLE);
                                ((EditText) findViewById(R.id.EditText_fund_raiser_amount)).setText(fundraiser.paymentInfo != null ? UiUtils.formatMoney(fundraiser.paymentInfo.amount).replaceAll(",", "") : "0.00");
                                ((TextView) findViewById(R.id.TextView_team_name)).setText(fundraiser.teamName);
                                ((TextInputEditText) findViewById(R.id.TextInputEditText_event_name)).setText(fundraiser.title);
                                ((TextInputEditText) findViewById(R.id.TextInputEditText_description)).setText(fundraiser.description);
                                ((TextView) findViewById(R.id.TextView_end_date)).setText(DateHelper.formatFriendlyDate(fundraiser.endDate, "yyyy-MM-dd", EditFundRaiserActivity.this, false));
                                // The tag keeps the raw yyyy-MM-dd value that saveEvent sends and
                                // isFundraiserEdited compares; the text is only the friendly form.
                                findViewById(R.id.TextView_end_date).setTag(fundraiser.endDate);
                                // Shown on every successful load, whatever end date was returned.
                                findViewById(R.id.TextView_clear_end_date).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.TextView_public_url)).setText(getResources().getString(R.string.fundraiser_url_part) + fundraiser.publicUrlKeyword);
                                // The tag holds the bare keyword, mirroring what the availability
                                // sheet writes back.
                                findViewById(R.id.TextView_public_url).setTag(fundraiser.publicUrlKeyword);
                                ((CheckBox) findViewById(R.id.CheckBox_public_event)).setChecked(fundraiser.publicEvent);
                                ((TextInputEditText) findViewById(R.id.TextInputEditText_organizer_name)).setText(fundraiser.contactInfo != null ? fundraiser.contactInfo.name : null);
                                ((TextInputEditText) findViewById(R.id.TextInputEditText_organizer_email)).setText(fundraiser.contactInfo != null ? fundraiser.contactInfo.email : null);
                                ((TextInputEditText) findViewById(R.id.TextInputEditText_organizer_contact)).setText(fundraiser.contactInfo != null ? fundraiser.contactInfo.phone : null);
                                ((TextInputEditText) findViewById(R.id.TextInputEditText_beneficiary_name)).setText(fundraiser.paymentInfo != null ? fundraiser.paymentInfo.beneficiaryName : null);
                                // A list is rebuilt only when the server returns entries for it,
                                // so an empty server list leaves the current local list as it was.
                                if (fundraiser.images != null && fundraiser.images.size() > 0) {
                                    imageAttachments = new ArrayList<>();
                                    for (FileInformation fileInformation : fundraiser.images) {
                                        // The type byte is 1 for images, 3 for documents and 4 for
                                        // weblinks everywhere in this class; the previews and the
                                        // photo grid receive the same 1 and 3.
                                        imageAttachments.add(new AttachmentInfo(fileInformation.id, fileInformation.url, fileInformation.name, false, (byte) 1));
                                    }
                                }
                                if (fundraiser.documents != null && fundraiser.documents.size() > 0) {
                                    documentAttachments = new ArrayList<>();
                                    for (FileInformation fileInformation : fundraiser.documents) {
                                        documentAttachments.add(new AttachmentInfo(fileInformation.id, fileInformation.url, fileInformation.name, false, (byte) 3));
                                    }
                                }
                                if (fundraiser.weblinks != null && fundraiser.weblinks.size() > 0) {
                                    weblinkAttachments = new ArrayList<>();
                                    for (String url : fundraiser.weblinks) {
                                        // Each server URL is wrapped as a weblink attachment with
                                        // a null second WebLinkInfo argument.
                                        weblinkAttachments.add(new AttachmentInfo(new WebLinkInfo(url, null), (byte) 4));
                                    }
                                }
                                // Refreshes the counter labels from the lists just built.
                                updateAttachmentCounts();
                                findViewById(R.id.TextView_activity_logs).setVisibility(View.VISIBLE);
                                findViewById(R.id.RelativeLayout_payment_account).setVisibility(View.VISIBLE);
                                // A payee is linked: the account details are shown and payeeLinked
                                // marks the account as the server's, so it does not count as a
                                // change.
                                if (fundraiser.paymentInfo != null && fundraiser.paymentInfo.payeeInfo != null) {
                                    payeeAccountId = fundraiser.paymentInfo.payeeInfo.payeeAccountId;
                                    payeeLinked = true;
                                    findViewById(R.id.TextView_member_name).setVisibility(View.VISIBLE);
                                    findViewById(R.id.TextView_account_id).setVisibility(View.VISIBLE);
                                    findViewById(R.id.TextView_account_type).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.TextView_account_type)).setText(fundraiser.paymentInfo.payeeInfo.getPaymentGatewayName());
                                    findViewById(R.id.ImageView_unlink_payment_account).setVisibility(View.VISIBLE);
                                    findViewById(R.id.TextView_add_payment_account).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.TextView_add_payment_account)).setText(R.string.select_payment_account);
                                    findViewById(R.id.FrameLayout_person_image).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.TextView_member_name)).setText(fundraiser.paymentInfo.payeeInfo.displayName);
                                    ((TextView) findViewById(R.id.TextView_account_id)).setText(fundraiser.paymentInfo.payeeInfo.email);
                                    // Without a picture an initials avatar is drawn. Initials are
                                    // the first letter of the name plus the first letter of its
                                    // second space-separated word, upper-cased in the default
                                    // locale; a display name of river stone gives RS, and a single
                                    // word gives one letter.
                                    if (fundraiser.paymentInfo.payeeInfo.noImage) {
                                        StringBuilder initials = new StringBuilder();
                                        String fullName = fundraiser.paymentInfo.payeeInfo.displayName;
                                        if (!TextUtils.isEmpty(fullName)) {
                                            initials.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                            String[] array = fullName.split(" ");
                                            if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
                                                initials.append(array[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                            }
                                        }
                                        findViewById(R.id.TextView_member_name_initials).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.TextView_member_name_initials)).setText(initials);
                                        // 48 dp converted to pixels sets the avatar's width and
                                        // height. Its colour comes from the first character of the
                                        // display name.
                                        int pixels = UiUtils.dpToPixels(48.0f);
                                        InitialsDrawable drawable = new InitialsDrawable(pixels, pixels, AvatarColors.getFirstCharColor(fundraiser.paymentInfo.payeeInfo.displayName), Color.LTGRAY, 1.0f);
                                        ((ImageView) findViewById(R.id.image_view_person_image)).setImageDrawable(drawable);
                                    } else {
                                        // With a picture the thumbnail is loaded into the same
                                        // image view using the circular display options.
                                        com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) findViewById(R.id.image_view_person_image), false);
                                        getImageLoader().displayImage(fundraiser.paymentInfo.payeeInfo.thumbnail, imageViewAware, getDisplayOptions());
                                    }
                                    // A payee message from the server shows the error icon, which
                                    // opens that message in a dialog.
                                    if (!TextUtils.isEmpty(fundraiser.paymentInfo.payeeInfo.msg)) {
                                        findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.VISIBLE);
                                        findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showAlertDialog(createAlertDialogBuilder()
                                                        .setTitle(R.string.app_name)
                                                        .setMessage(fundraiser.paymentInfo.payeeInfo.msg)
                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }));
                                            }
                                        });
                                    } else {
                                        findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
                                    }
                                } else {
                                    findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
                                    findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
                                    findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
                                    findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.TextView_add_payment_account)).setText(R.string.team_account_not_added);
                                    findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
                                    findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
                                    findViewById(R.id.ImageView_unlink_payment_account).setVisibility(View.GONE);
                                    payeeAccountId = null;
                                    payeeLinked = false;
                                }
                                // Set in both cases, so the payment block can always open the
                                // account picker.
                                findViewById(R.id.TextView_add_payment_account).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openPaymentAccountSelection();
                                    }
                                });
                                hideProgressIndicator();
                            } else {
                                Logger.logMessage("EditFundRaiserActivity", "getEventDetail(): Success Case: error case");
                                if (createResponse.error != null) {
                                    Logger.logMessage("EditFundRaiserActivity", "code = " + createResponse.error.code);
                                    Logger.logMessage("EditFundRaiserActivity", "msg = " + createResponse.error.msg);
                                    showMessageText(createResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (apiResponse != null) {
                            Logger.logMessage("EditFundRaiserActivity", "getEventDetail(): Un-success Case: " + apiResponse.message());
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if (response != null && response.error != null) {
                                Logger.logMessage("EditFundRaiserActivity", "code = " + response.error.code);
                                Logger.logMessage("EditFundRaiserActivity", "msg = " + response.error.msg);
                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "getEventDetail(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Sends the edited fundraiser. With two-factor on, the request carries the current time in
         * milliseconds and a signature built from the relative path, PUT, that time and tfaPin;
         * with it off, timestamp 0 and a null signature are sent. Success returns RESULT_OK, shows
         * a toast and continues into uploadAttachments.
         */
        void updateEvent(final Fundraiser event) {
            Logger.logMessage("EditFundRaiserActivity", "updateEvent()");
            if (requestInFlight) return;
            requestInFlight = true;
            if (activity == null || isFinishing()) {
                requestInFlight = false;
                return;
            } else if (!checkNetwork()) {
                requestInFlight = false;
                return;
            }
            showProgressIndicator();
            final boolean dontNotify = !TextUtils.isEmpty(event.dontNotify) && Boolean.parseBoolean(event.dontNotify);
            // Relative path fed into the signature together with the method name PUT.
            String requestUrl = "team/fundraiser/" + fundraiserId;
            long timeStamp = 0;
            String signature = null;
            if (tfaEnabled) {
                timeStamp = System.currentTimeMillis();
                signature = SignatureUtil.buildSignature(requestUrl, "PUT", timeStamp, tfaPin);
            }
            retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getFundraiserService(activity).updateFundraiser(fundraiserId, timeStamp, signature, event);
            networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<CommonResponse>() {
                @Override
                public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    Logger.logMessage("EditFundRaiserActivity", "updateEvent(): ERROR Case");
                    hideProgressIndicator();
                    requestInFlight = false;
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                    // The PIN is cleared on any response, before the detached check, so it serves
                    // at most one update.
                    tfaPin = null;
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    networkCalls.remove(call);
                    requestInFlight = false;
                    Logger.logMessage("EditFundRaiserActivity", "updateEvent(): Success Case");
                    if (apiResponse != null && apiResponse.isSuccessful()) {
                        CommonResponse createResponse = apiResponse.body();
                        if (createResponse != null) {
                            if (createResponse.status == 200) {
                                // Clearing this flag stops saveEvent from asking for a PIN again
                                // during the attachment step or a later save.
                                paymentAccountChanged = false;
                                hideProgressIndicator();
                                setResult(Activity.RESULT_OK);
                                ToastUtils.showToast(dontNotify ? R.string.fundraiser_updated_successfully : R.string.fundraiser_updated_and_sent_successfully, EditFundRaiserActivity.this, false);
                                // Attachment sync runs only after the fundraiser itself has saved.
                                // It either finishes the screen directly or passes the jobs to
                                // SendMultipleMessageActivity.
                                uploadAttachments();
                            } else {
                                Logger.logMessage("EditFundRaiserActivity", "updateEvent(): Success Case: error case");
                                if (createResponse.error != null) {
                                    Logger.logMessage("EditFundRaiserActivity", "code = " + createResponse.error.code);
                                    Logger.logMessage("EditFundRaiserActivity", "msg = " + createResponse.error.msg);
                                    showMessageText(createResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (apiResponse != null) {
                            Logger.logMessage("EditFundRaiserActivity", "updateEvent(): Un-success Case: " + apiResponse.message());
                            CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if (response != null && response.error != null) {
                                Logger.logMessage("EditFundRaiserActivity", "code = " + response.error.code);
                                Logger.logMessage("EditFundRaiserActivity", "msg = " + response.error.msg);
                                showMessageText(response.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_edit_event_failed);
                            }
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "updateEvent(): Un-success Case");
                            showMessageRes(R.string.network_error_edit_event_failed);
                        }
                    }
                }
            });
        }
    }

    /**
     * Validates the form from top to bottom and stops at the first problem with a dialog, focusing
     * the field: amount present and above zero, title, description, public link, organiser name,
     * email or phone, valid email, beneficiary, payee account. For an edit that changed the payee
     * under two-factor it first obtains a PIN. It then builds a new Fundraiser and lets the user
     * choose to save with or without notifying members.
     */
    private void saveEvent() {
        Logger.logMessage("EditFundRaiserActivity", "updateEventChanges()");
        EditText amountInputEditText = (EditText) findViewById(R.id.EditText_fund_raiser_amount);
        UiUtils.hideKeyboardAndRestore(this, amountInputEditText);
        String amt = amountInputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(amt)) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.enter_fundraising_price)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            amountInputEditText.requestFocus();
            return;
        }

        // Text that does not parse becomes 0 and is rejected by the next check, just like a zero
        // or negative amount.
        double amount = 0.0;
        if (!TextUtils.isEmpty(amt)) {
            try {
                amount = Double.parseDouble(amt);
            } catch (Exception e) {
                amount = 0.0;
            }
        }

        if (amount <= 0) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.enter_valid_fundraising_price)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            amountInputEditText.requestFocus();
            return;
        }

        TextInputEditText titleEditView = (TextInputEditText) findViewById(R.id.TextInputEditText_event_name);
        if (TextUtils.isEmpty(titleEditView.getText().toString().trim())) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.enter_event_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            titleEditView.requestFocus();
            return;
        }

        TextInputEditText descriptionEditText = (TextInputEditText) findViewById(R.id.TextInputEditText_description);
        if (TextUtils.isEmpty(descriptionEditText.getText().toString().trim())) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.please_add_fundraiser_description)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            descriptionEditText.requestFocus();
            return;
        }

        // The end date has no check: an empty tag is sent as an empty string, meaning no end date.
        TextView endDateView = (TextView) findViewById(R.id.TextView_end_date);

        TextView urlView = (TextView) findViewById(R.id.TextView_public_url);
        // Checks the text shown on the form, while the request sends the keyword kept in the tag.
        if (TextUtils.isEmpty(urlView.getText().toString().trim())) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.please_set_public_url_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            urlView.requestFocus();
            return;
        }

        TextInputEditText organizerNameView = (TextInputEditText) findViewById(R.id.TextInputEditText_organizer_name);
        if (TextUtils.isEmpty(organizerNameView.getText().toString().trim())) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.please_enter_organiser_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            organizerNameView.requestFocus();
            return;
        }

        TextInputEditText organizerEmailView = (TextInputEditText) findViewById(R.id.TextInputEditText_organizer_email);
        String organizerEmail = organizerEmailView.getText().toString().trim();
        TextInputEditText organizerPhoneView = (TextInputEditText) findViewById(R.id.TextInputEditText_organizer_contact);
        String organizerPhone = organizerPhoneView.getText().toString().trim();
        // Either contact channel is enough; the email is checked for format only when one is
        // given.
        if (TextUtils.isEmpty(organizerEmail) && TextUtils.isEmpty(organizerPhone)) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.please_enter_organizer_email_or_phone)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            organizerEmailView.requestFocus();
            return;
        }

        if (!TextUtils.isEmpty(organizerEmail)) {
            if (!EmailUtils.isValidEmail(organizerEmail, true)) {
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.enter_valid_organizer_email)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
                organizerEmailView.requestFocus();
                return;
            }
        }

        TextInputEditText beneficiaryNameEditText = (TextInputEditText) findViewById(R.id.TextInputEditText_beneficiary_name);
        if (TextUtils.isEmpty(beneficiaryNameEditText.getText().toString().trim())) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.please_enter_beneficiary_name)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            beneficiaryNameEditText.requestFocus();
            return;
        }

        // There is no field to focus; the user has to pick an account in the payment block.
        if (TextUtils.isEmpty(payeeAccountId)) {
            showAlertDialog(createAlertDialogBuilder()
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.please_enter_payment_account_details)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }));
            return;
        }

        // An edit with a newly chosen payee under two-factor needs a PIN. Without one,
        // TwoFactorAuthActivity opens in PIN mode (request 10) and this method returns;
        // onActivityResult stores the PIN and calls saveEvent again, which then gets past this
        // check.
        if (!TextUtils.isEmpty(fundraiserId) && paymentAccountChanged && tfaEnabled) {
            if (TextUtils.isEmpty(tfaPin)) {
                Intent intent = new Intent(EditFundRaiserActivity.this, TwoFactorAuthActivity.class);
                intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_REQUEST_PIN", true);
                startActivityForResult(intent, 10);
                return;
            }
        }

        // A fresh Fundraiser is built from the form instead of modifying the downloaded copy,
        // which stays the baseline.
        final Fundraiser event = new Fundraiser();
        event.teamId = teamId;
        event.title = titleEditView.getText().toString().trim();
        event.description = descriptionEditText.getText().toString().trim();
        event.endDate = (String) endDateView.getTag();
        event.publicUrlKeyword = (String) urlView.getTag();
        event.publicEvent = ((CheckBox) findViewById(R.id.CheckBox_public_event)).isChecked();
        FundraiserOrganizerContact organizerContact = new FundraiserOrganizerContact(organizerNameView.getText().toString().trim(), organizerEmail, organizerPhone);
        event.contactInfo = organizerContact;
        event.tfaEnabled = tfaEnabled;
        FundraiserPaymentInfo paymentInfo = new FundraiserPaymentInfo();
        paymentInfo.amount = amount;
        paymentInfo.beneficiaryName = beneficiaryNameEditText.getText().toString().trim();
        // Only the account id is sent for the payee; names, email and picture are for display
        // only.
        FundraiserPayeeInfo payeeInfo = new FundraiserPayeeInfo();
        payeeInfo.payeeAccountId = payeeAccountId;
        paymentInfo.payeeInfo = payeeInfo;
        event.paymentInfo = paymentInfo;

        // Weblinks are also sent inside the main request; entries without a webLink are skipped,
        // and the field is left unset when there are none.
        if (weblinkAttachments != null && weblinkAttachments.size() > 0) {
            ArrayList<String> weblinks = new ArrayList<>(weblinkAttachments.size());
            for (AttachmentInfo info : weblinkAttachments) {
                if (info.webLink != null) {
                    weblinks.add(info.webLink.url);
                }
            }
            event.weblinks = weblinks;
        }

        File imageToUpload = null;

        // Only create mode sets hasImage. The image is the file createImageFile returns, asked for
        // with the same getTempFile arguments as the camera, gallery and crop steps; if it cannot
        // be created the save stops after the storage dialog.
        if (hasImage) {
            imageToUpload = createImageFile();
            if (imageToUpload == null) return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_fundraiser_save, null);

        // The two choices carry update labels in edit mode and create labels in create mode.
        if (!TextUtils.isEmpty(fundraiserId)) {
            ((TextView) dialogView.findViewById(R.id.TextView_create_event_without_notification)).setText(R.string.update_event_without_notification);
            ((TextView) dialogView.findViewById(R.id.TextView_create_event_with_notification)).setText(R.string.update_event_with_notification);
        } else {
            ((TextView) dialogView.findViewById(R.id.TextView_create_event_without_notification)).setText(R.string.create_event_without_notification);
            ((TextView) dialogView.findViewById(R.id.TextView_create_event_with_notification)).setText(R.string.create_event_with_notification);
        }

        // Effectively final copy so the click listeners can capture it.
        final File fileToUpload = imageToUpload;
        dialogView.findViewById(R.id.TextView_create_event_without_notification)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The choice is recorded as a string on the event; createEvent and
                        // updateEvent read it back to pick the success text.
                        event.dontNotify = "true";
                        if (!TextUtils.isEmpty(fundraiserId)) {
                            // Edit mode updates and never sends the image; create mode sends the
                            // image file when there is one.
                            getRequests().updateEvent(event);
                        } else {
                            getRequests().createEvent(event, fileToUpload);
                        }
                    }
                });

        dialogView.findViewById(R.id.TextView_create_event_with_notification)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Notify choice: the same request with dontNotify set to false.
                        event.dontNotify = "false";
                        if (!TextUtils.isEmpty(fundraiserId)) {
                            getRequests().updateEvent(event);
                        } else {
                            getRequests().createEvent(event, fileToUpload);
                        }
                    }
                });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * After storage permission is granted, opens the Matisse picker for a single image with
     * request code 3. onResume then copies the chosen image into the temp file and starts the
     * cropper.
     */
    private void pickFromGallery() {
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void onGranted() {
                SelectionCreator builder = com.zhihu.matisse.Matisse.from(EditFundRaiserActivity.this).choose(MimeType.ofImage());
                builder.theme(R.style.Matisse_Dracula);
                builder.countable(false);
                builder.maxSelectable(1);
                builder.imageEngine(new MatisseImageLoader());
                builder.forResult(3);
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Every image step calls this to get the fundraiser jpg temp file. A null result means no
     * storage is available; the user is told here, so callers only need to stop.
     */
    private File createImageFile() {
        File imageFile = FileSystemHelper.getTempFile(this, "fundraiser", "jpg");
        if (imageFile != null) return imageFile;

        showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_message_no_sd_card)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
        return null;
    }

    /**
     * Edit mode hides the hint and shows the attachment container and the document counter; create
     * mode does the opposite. In create mode the image counter handles a single cover picture
     * through showAddPictureDialog, and in edit mode it previews or adds to the image list.
     */
    private void setupAttachmentViews() {
        imageCountView = (TextView) findViewById(R.id.TextView_image_count);
        fileCountView = (TextView) findViewById(R.id.TextView_file_count);
        weblinkCountView = (TextView) findViewById(R.id.TextView_weblink_count);
        if (!TextUtils.isEmpty(fundraiserId)) {
            findViewById(R.id.TextView_hint).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_file_attachment_container).setVisibility(View.VISIBLE);
            fileCountView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.TextView_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayout_file_attachment_container).setVisibility(View.GONE);
            fileCountView.setVisibility(View.GONE);
        }
        imageCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(fundraiserId)) {
                    showAddPictureDialog();
                } else {
                    // With no images yet the choice dialog is skipped and the preview opens
                    // straight away so images can be added.
                    if (imageAttachments == null || imageAttachments.isEmpty()) {
                        openImagePreview();
                        return;
                    }
                    final Resources resources = getResources();
                    final CharSequence[] items = new String[]{resources.getString(R.string.view_images), resources.getString(R.string.add_more_images)};
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The choice is matched by its label text, not by its position
                                    // in the list.
                                    if (items[which].equals(getResources().getString(R.string.view_images))) {
                                        Intent intent = new Intent(EditFundRaiserActivity.this, FundraiserPhotoGridActivity.class);
                                        intent.putExtra("FundraiserPhotoGridActivity#FUNDRAISER_ID", fundraiserId);
                                        intent.putExtra("FundraiserPhotoGridActivity#MEDIA_TYPE", (byte) 1);
                                        // Request code 9. When it returns OK, onResume downloads
                                        // the fundraiser again.
                                        startActivityForResult(intent, 9);
                                    } else if (items[which].equals(getResources().getString(R.string.add_more_images))) {
                                        openImagePreview();
                                    }
                                }
                            }));
                }
            }
        });
        fileCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = getResources();
                // Same pattern as images: an empty list opens the document preview directly,
                // otherwise the user chooses between viewing and adding.
                if (documentAttachments == null || documentAttachments.isEmpty()) {
                    openDocumentPreview();
                    return;
                }
                final CharSequence[] items = new String[]{resources.getString(R.string.view_documents), resources.getString(R.string.add_more_documents)};
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (items[which].equals(getResources().getString(R.string.view_documents))) {
                                    Intent intent = new Intent(EditFundRaiserActivity.this, FundraiserPhotoGridActivity.class);
                                    intent.putExtra("FundraiserPhotoGridActivity#FUNDRAISER_ID", fundraiserId);
                                    intent.putExtra("FundraiserPhotoGridActivity#MEDIA_TYPE", (byte) 3);
                                    // Uses the same photo grid screen with type 3 and the same
                                    // request code 9, so a returning grid always triggers a
                                    // reload.
                                    startActivityForResult(intent, 9);
                                } else if (items[which].equals(getResources().getString(R.string.add_more_documents))) {
                                    openDocumentPreview();
                                }
                            }
                        }));
            }
        });
        // Web links always open the weblink editor, in both modes.
        weblinkCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeblinks();
            }
        });
    }

    /**
     * Hands the current images, without null entries or add-button placeholders, to
     * PreviewActivity through MainApplication.attachments. That shared list gets a new list
     * object, so the preview's edits reach imageAttachments only when onResume reads the list back
     * after request 7 returns OK.
     */
    private void openImagePreview() {
        ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();
        if (imageAttachments != null) {
            for (AttachmentInfo info : imageAttachments) {
                if (info != null && !info.isAddButton) {
                    attachmentInfos.add(info);
                }
            }
        }
        MainApplication application = (MainApplication) getApplication();
        application.attachments = new ArrayList<>(attachmentInfos);
        Intent intent = new Intent(EditFundRaiserActivity.this, PreviewActivity.class);
        intent.putExtra("PreviewActivity#TYPE", (byte) 1);
        intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        intent.putExtra("PreviewActivity#HIDE_CAPTION", true);
        startActivityForResult(intent, 7);
    }

    /**
     * Same hand-over as openImagePreview but for documents, with type 3 and request 6.
     */
    private void openDocumentPreview() {
        ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();
        if (documentAttachments != null) {
            for (AttachmentInfo info : documentAttachments) {
                if (info != null && !info.isAddButton) {
                    attachmentInfos.add(info);
                }
            }
        }
        MainApplication application = (MainApplication) getApplication();
        application.attachments = new ArrayList<>(attachmentInfos);
        Intent intent = new Intent(EditFundRaiserActivity.this, PreviewActivity.class);
        intent.putExtra("PreviewActivity#TYPE", (byte) 3);
        intent.putExtra("PreviewActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        intent.putExtra("PreviewActivity#HIDE_CAPTION", true);
        startActivityForResult(intent, 6);
    }

    /**
     * Reports whether images, documents or weblinks differ from the downloaded fundraiser, without
     * changing any state. For images and documents, each server entry needs a local entry whose
     * filePath equals the server URL; an unmatched server entry means a deletion, and local
     * entries left over after matching mean additions. Weblinks count as unchanged only when the
     * counts match and every server URL is present locally.
     */
    private boolean isAttachmentsEdited() {
        Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited()");
        if (fundraiser != null && fundraiser.images != null && !fundraiser.images.isEmpty()) {
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): original images are there = " + fundraiser.images.size());
            if (imageAttachments != null && !imageAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): updated images are there = " + imageAttachments.size());
                // Working copy: each pass removes every local entry matching one server URL, so
                // duplicate local entries are used up together.
                ArrayList<AttachmentInfo> updatedFinalImages = new ArrayList<>(imageAttachments);
                for (FileInformation fileInformation : fundraiser.images) {
                    Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): original url to check = " + fileInformation.url);
                    ArrayList<AttachmentInfo> updatedLocalList = new ArrayList<>();
                    boolean existing = false;
                    for (AttachmentInfo info : updatedFinalImages) {
                        if (!info.filePath.equals(fileInformation.url)) {
                            updatedLocalList.add(info);
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): found = " + info.filePath);
                            existing = true;
                        }
                    }
                    updatedFinalImages = updatedLocalList;
                    // Example: server images u1 and u2 with local entries u1 and one new file. u1
                    // is found, u2 is not, so the method returns true for a deletion.
                    if (!existing) {
                        Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Image for deletion = " + fileInformation.url);
                        return true;
                    }
                }
                // Example: server image u1 with local entries u1 and one new file. u1 is matched,
                // one entry is left over, so the method returns true for an addition.
                if (updatedFinalImages.size() > 0) {
                    Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Final images to add = " + updatedFinalImages.size());
                    return true;
                }
            } else {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): updated images are empty");
                // Server images exist but the local list is empty, so every one of them counts as
                // deleted.
                if (fundraiser.images.size() > 0) {
                    Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Images to delete = " + fundraiser.images.size());
                    return true;
                }
            }
        } else {
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): original images list empty");
            // With no server images, any local image counts as an addition.
            if (imageAttachments != null && !imageAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Images to add = " + imageAttachments.size());
                return true;
            }
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): updated images list empty");
        }
        Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): ==============================");
        if (fundraiser != null && fundraiser.documents != null && !fundraiser.documents.isEmpty()) {
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Original documents are there = " + fundraiser.documents.size());
            if (documentAttachments != null && !documentAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): updated documents are there = " + documentAttachments.size());
                // Same matching rule as for images, applied to documents.
                ArrayList<AttachmentInfo> updatedFinalDocs = new ArrayList<>(documentAttachments);
                for (FileInformation fileInformation : fundraiser.documents) {
                    Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): original url to check = " + fileInformation.url);
                    ArrayList<AttachmentInfo> updatedLocalList = new ArrayList<>();
                    boolean existing = false;
                    for (AttachmentInfo info : updatedFinalDocs) {
                        if (!info.filePath.equals(fileInformation.url)) {
                            updatedLocalList.add(info);
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): found = " + info.filePath);
                            existing = true;
                        }
                    }
                    updatedFinalDocs = updatedLocalList;
                    if (!existing) {
                        Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): doc for deletion = " + fileInformation.url);
                        return true;
                    }
                }
                if (updatedFinalDocs.size() > 0) {
                    Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Final docs to add = " + updatedFinalDocs.size());
                    return true;
                }
            } else {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): updated documents are empty");
                if (fundraiser.documents.size() > 0) {
                    Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Documents to delete = " + fundraiser.documents.size());
                    return true;
                }
            }
        } else {
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): original documents list empty");
            if (documentAttachments != null && !documentAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Documents to add = " + documentAttachments.size());
                return true;
            }
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): updated documents list empty");
        }
        Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): ==============================");
        if (fundraiser != null && fundraiser.weblinks != null && !fundraiser.weblinks.isEmpty()) {
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Original weblinks are there = " + fundraiser.weblinks.size());
            // shouldSave starts true and is cleared only when the counts match and all server URLs
            // appear among the local ones; an empty local list keeps it true. For example, server
            // [a, b] against local [b, a] is unchanged, while local [a, c] keeps only a in common
            // and counts as edited.
            boolean shouldSave = true;
            ArrayList<String> weblinks = new ArrayList<>();
            if (weblinkAttachments != null && !weblinkAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Updated weblinks are there = " + weblinkAttachments.size());
                for (AttachmentInfo info : weblinkAttachments) {
                    if (info != null && info.webLink != null && !info.isAddButton) {
                        weblinks.add(info.webLink.url);
                        Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): web link = " + info.webLink.url);
                    }
                }
                // The count compared is the size of weblinkAttachments itself, including any
                // entries skipped by the filter above.
                if (fundraiser.weblinks.size() == weblinkAttachments.size()) {
                    ArrayList<String> common = new ArrayList<>(fundraiser.weblinks);
                    common.retainAll(weblinks);
                    shouldSave = common.size() != fundraiser.weblinks.size();
                }
            } else {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Updated weblinks are empty, send blank");
            }
            if (shouldSave) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Weblink update request prepared");
                return true;
            } else {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Weblinks not edited");
            }
        } else {
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Original weblinks are empty");
            if (weblinkAttachments != null && !weblinkAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Updated weblinks are there = " + weblinkAttachments.size());
                return true;
            }
            Logger.logMessage("EditFundRaiserActivity", "isAttachmentsEdited(): Weblink not added yet.");
        }
        return false;
    }

    /**
     * Compares the form with the downloaded fundraiser field by field and returns at the first
     * difference. Amount, title, description, contact and beneficiary are compared only when the
     * form value is non-empty, and contact and beneficiary also need a non-empty stored value, so
     * clearing those fields is not detected here. Returns false while no fundraiser has loaded,
     * which includes create mode.
     */
    private boolean isFundraiserEdited() {
        Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited()");
        if (fundraiser == null) {
            Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): mFundraiser is null");
            return false;
        }

        if (fundraiser.paymentInfo != null) {
            String amtString = ((EditText) findViewById(R.id.EditText_fund_raiser_amount)).getText().toString().trim();
            if (!TextUtils.isEmpty(amtString)) {
                // The comparison is textual: the stored amount rendered by formatMoney with commas
                // removed, against the typed text. The same value written differently, such as 25
                // where 25.00 was loaded, counts as a change.
                String actual = UiUtils.formatMoney(fundraiser.paymentInfo.amount).replaceAll(",", "");
                if (!actual.equals(amtString)) {
                    Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): amount updated");
                    return true;
                }
            }
        }
        String titleString = ((TextInputEditText) findViewById(R.id.TextInputEditText_event_name)).getText().toString().trim();
        if (!TextUtils.isEmpty(titleString)) {
            if (!fundraiser.title.equals(titleString)) {
                Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): event title updated");
                return true;
            }
        }
        String descriptionString = ((TextInputEditText) findViewById(R.id.TextInputEditText_description)).getText().toString().trim();
        if (!TextUtils.isEmpty(descriptionString)) {
            if (!fundraiser.description.equals(descriptionString)) {
                Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): event description updated");
                return true;
            }
        }
        // Compared with the raw tag rather than the shown text. Clearing the date sets the tag to
        // an empty string, which differs from a stored date.
        if (!fundraiser.endDate.equals(findViewById(R.id.TextView_end_date).getTag())) {
            Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): end date updated");
            return true;
        }
        // Compares the stored keyword with the tag that the availability sheet or getEventDetail
        // wrote.
        if (!fundraiser.publicUrlKeyword.equals(findViewById(R.id.TextView_public_url).getTag())) {
            Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): public url updated");
            return true;
        }
        if (fundraiser.contactInfo != null) {
            String organizerName = ((TextInputEditText) findViewById(R.id.TextInputEditText_organizer_name)).getText().toString().trim();
            if (!TextUtils.isEmpty(organizerName)
                    && !TextUtils.isEmpty(fundraiser.contactInfo.name)) {
                if (!fundraiser.contactInfo.name.equals(organizerName)) {
                    Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): organizer name updated");
                    return true;
                }
            }
            String organizerEmail = ((TextInputEditText) findViewById(R.id.TextInputEditText_organizer_email)).getText().toString().trim();
            if (!TextUtils.isEmpty(organizerEmail)
                    && !TextUtils.isEmpty(fundraiser.contactInfo.email)) {
                if (!fundraiser.contactInfo.email.equals(organizerEmail)) {
                    Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): organizer email updated");
                    return true;
                }
            }
            String organizerPhone = ((TextInputEditText) findViewById(R.id.TextInputEditText_organizer_contact)).getText().toString().trim();
            if (!TextUtils.isEmpty(organizerPhone)
                    && !TextUtils.isEmpty(fundraiser.contactInfo.phone)) {
                if (!fundraiser.contactInfo.phone.equals(organizerPhone)) {
                    Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): organizer contact updated");
                    return true;
                }
            }
        }
        String beneficiaryNameString = ((TextInputEditText) findViewById(R.id.TextInputEditText_beneficiary_name)).getText().toString().trim();
        if (fundraiser.paymentInfo != null) {
            if (!TextUtils.isEmpty(beneficiaryNameString)) {
                if (!TextUtils.isEmpty(fundraiser.paymentInfo.beneficiaryName)) {
                    if (!fundraiser.paymentInfo.beneficiaryName.equals(beneficiaryNameString)) {
                        Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): beneficiary name updated");
                        return true;
                    }
                }
            }
        }
        // A different account id from the one on the server counts as a change.
        if (fundraiser.paymentInfo != null && fundraiser.paymentInfo.payeeInfo != null && !TextUtils.isEmpty(payeeAccountId)) {
            if (!fundraiser.paymentInfo.payeeInfo.payeeAccountId.equals(payeeAccountId)) {
                Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): payee account id updated");
                return true;
            }
        }
        // A freshly picked account has payeeLinked false, which makes this check true even when
        // the id matches the old one.
        if (!TextUtils.isEmpty(payeeAccountId) && !payeeLinked) {
            Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): new payee account id linked");
            return true;
        }
        // A visible add link means no payee is shown, because it was unlinked or the server had
        // none. That also counts as an edit, so the user is sent through saveEvent, whose payee
        // check then blocks the save.
        if (findViewById(R.id.TextView_add_payment_account).getVisibility() == View.VISIBLE) {
            Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): payee account not added");
            return true;
        }
        if (fundraiser.publicEvent != ((CheckBox) findViewById(R.id.CheckBox_public_event)).isChecked()) {
            Logger.logMessage("EditFundRaiserActivity", "isFundraiserEdited(): public event status updated");
            return true;
        }
        return false;
    }

    /**
     * Turns attachment differences against the downloaded fundraiser into a list of jobs: one
     * upload per new image or document, one delete per removed image or document carrying its
     * single id, and at most one weblink job carrying the whole URL list. The jobs go to
     * SendMultipleMessageActivity through MainApplication.attachments with request 8, and an OK
     * result finishes this screen. With no jobs it shows a toast and finishes at once; in create
     * mode, or before the fundraiser loads, it does nothing.
     */
    private void uploadAttachments() {
        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments()");
        if (TextUtils.isEmpty(fundraiserId) || fundraiser == null) return;

        ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();

        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): ==============================");
        if (fundraiser.images != null && !fundraiser.images.isEmpty()) {
            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): original images are there = " + fundraiser.images.size());
            if (imageAttachments != null && !imageAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): updated images are there = " + imageAttachments.size());
                ArrayList<AttachmentInfo> updatedDeleteImages = new ArrayList<>();
                for (FileInformation fileInformation : fundraiser.images) {
                    Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): original url to check = " + fileInformation.url);
                    ArrayList<AttachmentInfo> updatedLocalList = new ArrayList<>();
                    boolean existing = false;
                    for (AttachmentInfo info : imageAttachments) {
                        if (!info.filePath.equals(fileInformation.url)) {
                            updatedLocalList.add(info);
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): found = " + info.filePath);
                            existing = true;
                        }
                    }
                    // Unlike isAttachmentsEdited this narrows the field itself: after the loop
                    // imageAttachments holds only entries with no server counterpart, and those
                    // become the uploads.
                    imageAttachments = updatedLocalList;
                    if (!existing) {
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): added for deletion = " + fileInformation.url);
                        // A delete job carries only the server id; its path and name are null.
                        updatedDeleteImages.add(new AttachmentInfo(fileInformation.id, null, null, false, (byte) 1));
                    }
                }
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Final images to add = " + imageAttachments.size());
                for (AttachmentInfo info : imageAttachments) {
                    if (info != null && !info.isAddButton) {
                        // Each job gets an empty requestMaps and the image endpoint for this
                        // fundraiser; uploads also name image as the multipart field.
                        info.requestMaps = new HashMap<>();
                        info.fileKeyName = "image";
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/image";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Image add request url = " + info.filePath);
                    }
                }
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Final images to delete = " + updatedDeleteImages.size());
                for (AttachmentInfo info : updatedDeleteImages) {
                    if (info != null && !info.isAddButton) {
                        // A delete job carries its id in a FundraiserImagesRequest and sets no
                        // file key, which tells it apart from an upload to the same endpoint.
                        info.fundraiserImagesRequest = new FundraiserImagesRequest();
                        ArrayList<String> imageIds = new ArrayList<>();
                        imageIds.add(info.id);
                        info.fundraiserImagesRequest.imageIds = imageIds;
                        info.requestMaps = new HashMap<>();
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/image";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Image delete request url = " + info.filePath);
                    }
                }
            } else {
                // The local list is empty, so every server image becomes a delete job.
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): updated images are empty");
                for (FileInformation fileInformation : fundraiser.images) {
                    if (fileInformation != null) {
                        AttachmentInfo info = new AttachmentInfo(fileInformation.id, null, null, false, (byte) 1);
                        info.fundraiserImagesRequest = new FundraiserImagesRequest();
                        ArrayList<String> imageIds = new ArrayList<>();
                        imageIds.add(fileInformation.id);
                        info.fundraiserImagesRequest.imageIds = imageIds;
                        info.requestMaps = new HashMap<>();
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/image";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Image delete request url = " + fileInformation.url);
                    }
                }
            }
        } else {
            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): original images list empty");
            // With no server images, every local image that is not a placeholder becomes an
            // upload.
            if (imageAttachments != null && !imageAttachments.isEmpty()) {
                for (AttachmentInfo info : imageAttachments) {
                    if (info != null && !info.isAddButton) {
                        info.requestMaps = new HashMap<>();
                        info.fileKeyName = "image";
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/image";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Image add url = " + info.filePath);
                    }
                }
            }
        }
        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): ==============================");
        if (fundraiser.documents != null && !fundraiser.documents.isEmpty()) {
            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Original documents are there = " + fundraiser.documents.size());
            if (documentAttachments != null && !documentAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): updated documents are there = " + documentAttachments.size());
                ArrayList<AttachmentInfo> updatedDeleteDocs = new ArrayList<>();
                for (FileInformation fileInformation : fundraiser.documents) {
                    Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): original url to check = " + fileInformation.url);
                    ArrayList<AttachmentInfo> updatedLocalList = new ArrayList<>();
                    boolean existing = false;
                    for (AttachmentInfo info : documentAttachments) {
                        if (!info.filePath.equals(fileInformation.url)) {
                            updatedLocalList.add(info);
                        } else {
                            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): found = " + info.filePath);
                            existing = true;
                        }
                    }
                    // Narrows documentAttachments the same way, leaving only documents with no
                    // server counterpart.
                    documentAttachments = updatedLocalList;
                    if (!existing) {
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): added for deletion = " + fileInformation.url);
                        updatedDeleteDocs.add(new AttachmentInfo(fileInformation.id, null, null, false, (byte) 3));
                    }
                }
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Final documents to add = " + documentAttachments.size());
                for (AttachmentInfo info : documentAttachments) {
                    if (info != null && !info.isAddButton) {
                        info.requestMaps = new HashMap<>();
                        // Document uploads name document as the multipart field and go to the
                        // document endpoint.
                        info.fileKeyName = "document";
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/document";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Document add request url = " + info.filePath);
                    }
                }
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Final documents to delete = " + updatedDeleteDocs.size());
                for (AttachmentInfo info : updatedDeleteDocs) {
                    if (info != null && !info.isAddButton) {
                        // Document deletes carry their id in a FundraiserDocsRequest.
                        info.fundraiserDocsRequest = new FundraiserDocsRequest();
                        ArrayList<String> docIds = new ArrayList<>();
                        docIds.add(info.id);
                        info.fundraiserDocsRequest.documentIds = docIds;
                        info.requestMaps = new HashMap<>();
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/document";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Document delete request url = " + info.filePath);
                    }
                }
            } else {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): updated documents are empty");
                for (FileInformation fileInformation : fundraiser.documents) {
                    if (fileInformation != null) {
                        AttachmentInfo info = new AttachmentInfo(fileInformation.id, null, null, false, (byte) 3);
                        info.fundraiserDocsRequest = new FundraiserDocsRequest();
                        ArrayList<String> docIds = new ArrayList<>();
                        docIds.add(fileInformation.id);
                        info.fundraiserDocsRequest.documentIds = docIds;
                        info.requestMaps = new HashMap<>();
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/document";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Document delete request url = " + fileInformation.url);
                    }
                }
            }
        } else {
            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): original documents list empty");
            if (documentAttachments != null && !documentAttachments.isEmpty()) {
                for (AttachmentInfo info : documentAttachments) {
                    if (info != null && !info.isAddButton) {
                        info.requestMaps = new HashMap<>();
                        info.fileKeyName = "document";
                        info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/document";
                        attachmentInfos.add(info);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Document add url = " + info.filePath);
                    }
                }
            }
        }
        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): ==============================");
        // Uses the same weblink rule as isAttachmentsEdited. An empty local list sends an empty
        // URL list, which replaces the server's links with none.
        if (fundraiser.weblinks != null && !fundraiser.weblinks.isEmpty()) {
            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Original weblinks are there = " + fundraiser.weblinks.size());
            boolean shouldSave = true;
            ArrayList<String> weblinks = new ArrayList<>();
            if (weblinkAttachments != null && !weblinkAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Updated weblinks are there = " + weblinkAttachments.size());
                for (AttachmentInfo info : weblinkAttachments) {
                    if (info != null && info.webLink != null && !info.isAddButton) {
                        weblinks.add(info.webLink.url);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): web link = " + info.webLink.url);
                    }
                }
                if (fundraiser.weblinks.size() == weblinkAttachments.size()) {
                    ArrayList<String> common = new ArrayList<>(fundraiser.weblinks);
                    common.retainAll(weblinks);
                    shouldSave = common.size() != fundraiser.weblinks.size();
                }
            } else {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Updated weblinks are empty, send blank");
            }
            if (shouldSave) {
                // A single job carries the full list of links rather than one job per link.
                AttachmentInfo info = new AttachmentInfo();
                FundraiserWebLinksRequest request = new FundraiserWebLinksRequest();
                request.weblinks = weblinks;
                info.fundraiserWebLinksRequest = request;
                info.requestMaps = new HashMap<>();
                info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/weblink";
                attachmentInfos.add(info);
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Weblink update request prepared");
            } else {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Weblinks not edited");
            }
        } else {
            Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Original weblinks are empty");
            // With no server links, any local entries produce one replacement job, even if the
            // filter above leaves its URL list empty.
            if (weblinkAttachments != null && !weblinkAttachments.isEmpty()) {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Updated weblinks are there");
                ArrayList<String> weblinks = new ArrayList<>();
                for (AttachmentInfo info : weblinkAttachments) {
                    if (info != null && info.webLink != null && !info.isAddButton) {
                        weblinks.add(info.webLink.url);
                        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): web link = " + info.webLink.url);
                    }
                }
                AttachmentInfo info = new AttachmentInfo();
                FundraiserWebLinksRequest request = new FundraiserWebLinksRequest();
                request.weblinks = weblinks;
                info.fundraiserWebLinksRequest = request;
                info.requestMaps = new HashMap<>();
                info.requestUrl = "https://api.fundraiser.example/team/fundraiser/" + fundraiserId + "/weblink";
                attachmentInfos.add(info);
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Weblink update request prepared");
            } else {
                Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): Weblink not added yet.");
            }
        }

        Logger.logMessage("EditFundRaiserActivity", "uploadAttachments(): ==============================");

        // The sender reads the jobs from the shared application list; this screen finishes when it
        // returns OK with request 8.
        if (!attachmentInfos.isEmpty()) {
            ((MainApplication) getApplication()).attachments = attachmentInfos;
            Intent intent = new Intent(this, SendMultipleMessageActivity.class);
            intent.putExtra("SendMultipleMessageActivity#SUCCESS_MESSAGE", getResources().getString(R.string.attachment_uploaded_successfully));
            intent.putExtra("SendMultipleMessageActivity#ERROR_MESSAGE", getResources().getString(R.string.team_docs_upload_failure));
            startActivityForResult(intent, 8);
        } else {
            ToastUtils.showToast(R.string.fundraiser_updated_successfully, this, false);
            finish();
        }
    }

    /**
     * Offers Camera only when the device has one, always Gallery, and Remove image once a picture
     * is set. When Gallery would be the only choice it skips the dialog and opens the picker
     * directly. Remove resets only the label and hasImage, so saveEvent stops sending the image.
     */
    private void showAddPictureDialog() {
        // Any earlier dialog is closed first because alertDialog is about to be replaced.
        dismissActiveDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);
        final CharSequence[] items;
        final Resources resources = getResources();
        if (hasImage) {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery), resources.getString(R.string.remove_image)};
            } else {
                items = new String[]{resources.getString(R.string.camera), resources.getString(R.string.gallery), resources.getString(R.string.remove_image)};
            }
        } else {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery)};
            } else {
                items = new String[]{resources.getString(R.string.camera), resources.getString(R.string.gallery)};
            }
        }
        // True only on a device without a camera before any picture is set, since that is when the
        // list holds Gallery alone.
        if (!UiUtils.hasCamera(this) && items.length == 1 && items[0].equals(resources.getString(R.string.gallery))) {
            pickFromGallery();
            return;
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The choice is matched by its label, because the list positions change with the
                // camera and picture state.
                if (items[item].equals(getResources().getString(R.string.camera))) {
                    takePhoto();
                } else if (items[item].equals(getResources().getString(R.string.gallery))) {
                    pickFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.remove_image))) {
                    imageCountView.setText(R.string.add_image);
                    hasImage = false;
                }
            }
        });
        // Stored in alertDialog so that dismissActiveDialog, and through it onPause, can close it.
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Passes the current links as JSON to FundraiserWebLinkActivity with request 5; with no links
     * the extra is left out. The edited list comes back as a JSON payload that onResume applies.
     */
    private void openWeblinks() {
        Intent intent = new Intent(this, FundraiserWebLinkActivity.class);
        if (weblinkAttachments != null && !weblinkAttachments.isEmpty()) {
            intent.putExtra(FundraiserWebLinkActivity.STRING_EXTRA_ATTACHMENT_LIST, new Gson().toJson(weblinkAttachments, new TypeToken<ArrayList<AttachmentInfo>>() {
            }.getType()));
        }
        startActivityForResult(intent, 5);
    }

    /**
     * Mostly records what came back and leaves the view work to onResume. Request codes: 1 payment
     * account, 2 camera, 3 gallery, 4 crop, 5 weblinks, 6 document preview, 7 image preview, 8
     * attachment sender, 9 photo grid, 10 two-factor. Only code 10 also reacts to a result that is
     * not OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logMessage("EditFundRaiserActivity", "onActivityResult()");
        // Stored for every result. The gallery branch in onResume reads it, so another result
        // arriving in between would replace it.
        activityResultData = data;
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The camera wrote to the temp file. After a media scan that same path goes to the
            // cropper with scaling on and a 3 by 2 aspect ratio, and the crop reports back as
            // request 4.
            File dstFile = createImageFile();
            if (dstFile != null && dstFile.getPath() != null) {
                MediaUtils.scanMedia(dstFile, this);
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", dstFile.getPath());
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 3);
                intent.putExtra("aspectY", 2);
                startActivityForResult(intent, 4);
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            galleryPhotoPending = true;
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            cropResultPending = true;
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Logger.logMessage("EditFundRaiserActivity", "onActivityResult(): REQUEST_CODE_SELECT_PAYMENT_ACCOUNT");
            // Everything about the chosen account arrives in the extras; a missing intent leaves
            // the current payee unchanged.
            if (data != null) {
                payeeAccountId = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_ID");
                payeeFirstName = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_FNAME");
                payeeLastName = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_LNAME");
                payeeEmail = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_EMAIL");
                payeeNoImage = data.getBooleanExtra("CommonConstants#PAYEE_ACCOUNT_NO_IMAGE", false);
                payeeThumbnail = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_THUMNAIL");
                payeeErrorMessage = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_ERROR_MSG");
                paymentGateway = data.getIntExtra("CommonConstants#PAYEE_ACCOUNT_PAYMENT_GATEWAY", 0);
                // The selection can also return a PIN, in which case saveEvent does not need to
                // ask for one.
                tfaPin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
                // paymentAccountSelected makes onResume show the account. payeeLinked set to false
                // makes isFundraiserEdited report it. paymentAccountChanged makes saveEvent
                // require a PIN under two-factor.
                paymentAccountSelected = true;
                payeeLinked = false;
                paymentAccountChanged = true;
            }
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A missing extra leaves the payload null, which means nothing changed; an empty
                // string means all links were removed, which onResume handles.
                weblinksPayload = data.getStringExtra("PAY_LOAD");
            }
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            documentsReturned = true;
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            imagesReturned = true;
        } else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            // The sender has finished the uploads, so this screen closes as well.
            finish();
        } else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            photoGridReturned = true;
        } else if (requestCode == 10) {
            Logger.logMessage("EditFundRaiserActivity", "onActivityResult(): REQUEST_CODE_TWO_FACTOR_AUTH");
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String pin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
                    if (!TextUtils.isEmpty(pin)) {
                        tfaPin = pin;
                    } else {
                        // No PIN means this was the enable or disable flow; onResume then updates
                        // the checkbox from tfaEnabled.
                        tfaChanged = true;
                        tfaEnabled = data.getBooleanExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG", false);
                    }
                }
                if (TextUtils.isEmpty(fundraiserId)) {
                    openDetailAndFinish(createdFundraiserId);
                } else {
                    // In the PIN flow this second call gets past the PIN check; after a toggle it
                    // validates the form and offers the save choices.
                    saveEvent();
                }
            } else {
                if (TextUtils.isEmpty(fundraiserId)) {
                    openDetailAndFinish(createdFundraiserId);
                }
            }
        }
    }

    /**
     * Attaches the request helper again, then applies at most one pending child result in a fixed
     * order: payee selection, cropped image, weblink payload, documents, images, photo grid,
     * gallery pick, two-factor toggle. Each branch clears its own marker, so a marker for a later
     * branch waits for a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("EditFundRaiserActivity", "onResume()");
        getRequests().attachActivity(this);
        if (paymentAccountSelected) {
            paymentAccountSelected = false;
            findViewById(R.id.TextView_member_name).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_account_id).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_account_type).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_add_payment_account).setVisibility(View.GONE);
            findViewById(R.id.ImageView_unlink_payment_account).setVisibility(View.VISIBLE);
            findViewById(R.id.FrameLayout_person_image).setVisibility(View.VISIBLE);
            // The activity log link is shown once a payee is picked, in create mode as well.
            findViewById(R.id.TextView_activity_logs).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_member_name)).setText(Person.getFullName(payeeFirstName, payeeLastName, null, false, true));
            ((TextView) findViewById(R.id.TextView_account_id)).setText(payeeEmail);
            ((TextView) findViewById(R.id.TextView_account_type)).setText(PayeeAccount.getPaymentGatewayName(paymentGateway));
            // A message from the selection shows the error icon, which opens that message in a
            // dialog; without one the icon is hidden.
            if (!TextUtils.isEmpty(payeeErrorMessage)) {
                findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(payeeErrorMessage)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
                    }
                });
            } else {
                findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
            }
            if (payeeNoImage) {
                StringBuilder initials = new StringBuilder();
                // Same initials rule as in getEventDetail, applied to the full name built from the
                // first and last names. The colour here comes from both name parts.
                String fullName = Person.getFullName(payeeFirstName, payeeLastName, null, false, true);
                if (!TextUtils.isEmpty(fullName)) {
                    initials.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                    String[] array = fullName.split(" ");
                    if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
                        initials.append(array[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                    }
                }
                findViewById(R.id.TextView_member_name_initials).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TextView_member_name_initials)).setText(initials);
                int pixels = UiUtils.dpToPixels(48.0f);
                InitialsDrawable drawable = new InitialsDrawable(pixels, pixels, AvatarColors.getColorForNames(payeeFirstName, payeeLastName), Color.LTGRAY, 1.0f);
                ((ImageView) findViewById(R.id.image_view_person_image)).setImageDrawable(drawable);
            } else {
                // With a picture the thumbnail is loaded into the round person image.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) findViewById(R.id.image_view_person_image), false);
                getImageLoader().displayImage(payeeThumbnail, imageViewAware, getDisplayOptions());
            }
        } else if (cropResultPending) {
            cropResultPending = false;
            // The cropper wrote over the temp file, so decoding it shows whether an image is
            // there. On success the label shows a count of 1 and focus moves to a hidden field.
            Bitmap bitmap = FileSystemHelper.decodeFile(createImageFile(), EditFundRaiserActivity.this);
            if (bitmap != null) {
                hasImage = true;
                imageCountView.setText(UiUtils.boldBracedText(String.format(getResources().getString(R.string.x_image), 1)));
                findViewById(R.id.EditText_hidden_dummy).requestFocus();
            }
        } else if (weblinksPayload != null) {
            // Rebuilds the list from the editor's JSON; an empty payload becomes an empty list,
            // which updateAttachmentCounts shows as the add prompt.
            if (!TextUtils.isEmpty(weblinksPayload)) {
                weblinkAttachments = new Gson().fromJson(weblinksPayload, new TypeToken<ArrayList<AttachmentInfo>>() {
                }.getType());
            } else {
                weblinkAttachments = new ArrayList<>();
            }
            // Reset to null so later resumes do not apply the same payload again.
            weblinksPayload = null;
            updateAttachmentCounts();
        } else if (documentsReturned) {
            documentsReturned = false;
            // Reads back the shared list that the preview screen edited, dropping null entries and
            // placeholders. A null shared list leaves an empty document list.
            ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();
            if (((MainApplication) getApplication()).attachments != null) {
                for (AttachmentInfo info : ((MainApplication) getApplication()).attachments) {
                    if (info != null && !info.isAddButton) {
                        attachmentInfos.add(info);
                    }
                }
            }
            documentAttachments = attachmentInfos;
            updateAttachmentCounts();
        } else if (imagesReturned) {
            imagesReturned = false;
            // Same read-back for images after the image preview returns OK.
            ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();
            if (((MainApplication) getApplication()).attachments != null) {
                for (AttachmentInfo info : ((MainApplication) getApplication()).attachments) {
                    if (info != null && !info.isAddButton) {
                        attachmentInfos.add(info);
                    }
                }
            }
            imageAttachments = attachmentInfos;
            updateAttachmentCounts();
        } else if (photoGridReturned) {
            photoGridReturned = false;
            // The grid screen is not shown to return its changes, so the fundraiser is downloaded
            // again and the form rebuilt.
            if (!TextUtils.isEmpty(fundraiserId)) {
                getRequests().getEventDetail();
            }
        } else if (galleryPhotoPending) {
            galleryPhotoPending = false;
            boolean error = true;
            if (activityResultData != null) {
                // Matisse reads the picked URIs out of the stored result intent.
                List<Uri> photos = com.zhihu.matisse.Matisse.obtainResult(activityResultData);
                if (photos != null) {
                    Logger.recordMessage("EditFundRaiserActivity", "GET_PHOTO_FROM_GALLERY: length: " + photos.size());
                    // The picker allows one selection, so only the first URI is used.
                    Uri selectedImage = photos.get(0);
                    if (selectedImage != null) {
                        try {
                            File orgImage = createImageFile();
                            if (orgImage != null) {
                                // The picked content is copied into the temp file because the
                                // cropper is given a file path; it is then cropped exactly like a
                                // camera photo, reporting back as request 4.
                                InputStream is = getContentResolver().openInputStream(selectedImage);
                                FileSystemHelper.copyStreamToFile(is, orgImage.getPath());
                                MediaUtils.scanMedia(orgImage, EditFundRaiserActivity.this);
                                Intent intent = new Intent(this, CropImage.class);
                                intent.putExtra("image-path", orgImage.getPath());
                                intent.putExtra("scale", true);
                                intent.putExtra("aspectX", 3);
                                intent.putExtra("aspectY", 2);
                                startActivityForResult(intent, 4);
                                error = false;
                            }
                        } catch (FileNotFoundException e) {
                            Logger.logError("EditFundRaiserActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                        } catch (Exception e) {
                            Logger.logError("EditFundRaiserActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                        }
                    }
                }
            }
            // Any failure along the way, such as no result intent, no URI, no temp file or a
            // stream error, ends in this dialog.
            if (error) {
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.unable_to_take_picture)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
            }
        } else if (tfaChanged) {
            // Sets the checkbox to the flag that TwoFactorAuthActivity returned.
            tfaChanged = false;
            ((CheckBox) findViewById(R.id.CheckBox_two_factor_authentication)).setChecked(tfaEnabled);
        }
    }

    /**
     * Gives each counter its count with singular or plural text, or the add prompt when the list
     * is null or empty. One image shows the x_image text with 1 and three show x_images with 3;
     * the size counts every list entry.
     */
    private void updateAttachmentCounts() {
        if (imageAttachments != null && imageAttachments.size() > 0) {
            imageCountView.setText(UiUtils.boldBracedText(String.format(getResources().getString(imageAttachments.size() > 1 ? R.string.x_images : R.string.x_image), imageAttachments.size())));
        } else {
            imageCountView.setText(R.string.add_image);
        }
        if (documentAttachments != null && documentAttachments.size() > 0) {
            fileCountView.setText(UiUtils.boldBracedText(String.format(getResources().getString(documentAttachments.size() > 1 ? R.string.x_documents : R.string.x_document), documentAttachments.size())));
        } else {
            fileCountView.setText(R.string.add_document);
        }
        if (weblinkAttachments != null && weblinkAttachments.size() > 0) {
            weblinkCountView.setText(UiUtils.boldBracedText(String.format(getResources().getString(weblinkAttachments.size() > 1 ? R.string.x_links : R.string.x_link), weblinkAttachments.size())));
        } else {
            weblinkCountView.setText(R.string.add_link);
        }
    }

    /**
     * Passes the team id and the current two-factor state to the account picker. The chosen
     * account, and possibly a PIN, come back as request 1.
     */
    private void openPaymentAccountSelection() {
        Intent intent = new Intent(EditFundRaiserActivity.this, PaymentAccountSelectionActivity.class);
        intent.putExtra("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        intent.putExtra("PaymentAccountSelectionActivity#RESULT_PAYLOAD_NEEDED", true);
        intent.putExtra("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", tfaEnabled);
        startActivityForResult(intent, 1);
    }

    /**
     * Detaching makes callbacks that arrive while paused skip their view work. Any open dialog is
     * also dismissed.
     */
    @Override
    public void onPause() {
        Logger.logMessage("EditFundRaiserActivity", "onPause()");
        getRequests().attachActivity(null);
        dismissActiveDialog();
        super.onPause();
    }

    /**
     * Resets RequestManager's paid event service when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage("EditFundRaiserActivity", "onDestroy()");
        RequestManager.getInstance().resetPaidEventService();
        super.onDestroy();
    }

    /**
     * Opens at the stored end date, or at today when the tag is empty or cannot be parsed. Today
     * is the earliest selectable day and null is passed as the maximum. The choice is written back
     * as friendly text plus a raw tag.
     */
    private void showDatePicker(final TextView dateView) {
        Logger.recordMessage("EditFundRaiserActivity", "showDatePickerDialog()");
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar date = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        try {
            // An empty tag makes parse throw ParseException, which selects today.
            endDate.setTime(formatter.parse((String) dateView.getTag()));
        } catch (ParseException e) {
            endDate = date;
        }
        BoundedDatePickerDialog datePickerDialog = new BoundedDatePickerDialog(this, endDate, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Picker months are zero-based, hence the plus one. The tag is built without zero
                // padding, so month index 2 and day 5 give a value ending in -3-5; the text uses
                // the MMM dd, yyyy (EEE) pattern.
                dateView.setText(DateHelper.parseDate(year + "-" + (month + 1) + "-" + dayOfMonth, "yyyy-MM-dd", "MMM dd, yyyy (EEE)", EditFundRaiserActivity.this));
                dateView.setTag(year + "-" + (month + 1) + "-" + dayOfMonth);
                // Picking a date brings back the clear link.
                findViewById(R.id.TextView_clear_end_date).setVisibility(View.VISIBLE);
            }
        });
        datePickerDialog.updateTitle(endDate);
        datePickerDialog.setMaxDate(null);
        datePickerDialog.setMinDate(date);
        datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key while the picker is open
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        datePickerDialog.show();

    }

    /**
     * Starts TwoFactorAuthActivity for this one fundraiser with the enable or disable path, the
     * PUT method and the requested state. The result returns as request 10.
     */
    private void openTwoFactorAuth(boolean enable, String fundraiserId) {
        ArrayList<String> entityIds = new ArrayList<>();
        entityIds.add(fundraiserId);
        Intent intent = new Intent(EditFundRaiserActivity.this, TwoFactorAuthActivity.class);
        intent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_NAME", "fundraiser");
        intent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_IDS", entityIds);
        intent.putExtra("TwoFactorAuthActivity#REQUEST_URI", enable ? "tfa/fundraiser/enable" : "tfa/fundraiser/disable");
        intent.putExtra("TwoFactorAuthActivity#REQUEST_METHOD", "PUT");
        intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_2FA_REQUEST_FLAG", enable);
        startActivityForResult(intent, 10);
    }

    /**
     * Opens the detail screen only if the caller asked for it, then finishes in every case.
     * Resetting the flag stops a second call from opening the detail screen again.
     */
    private void openDetailAndFinish(String fundraiserId) {
        if (openDetailAfterCreation) {
            openDetailAfterCreation = false;
            Intent intent = new Intent(EditFundRaiserActivity.this, FundraiserDetailActivity.class);
            intent.putExtra("FundraiserDetailActivity#FUNDRAISER_ID", fundraiserId);
            startActivity(intent);
        }
        finish();
    }
}
