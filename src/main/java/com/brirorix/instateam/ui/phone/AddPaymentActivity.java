/*
 * Shows one existing member payment, taken from MainApplication, and lets the user change its
 * amount and date, delete it, or start a card payment for it. onCreate reads ids and display
 * strings from the launch intent or saved state, then bindViews fills the screen and switches
 * between editable and read-only fields by payment method code. Save and delete actions check the
 * input and then go through the inner PaymentController, which runs one network request at a time,
 * guarded by the shared isRefreshActive flag. The controller holds the activity only between
 * onResume and onPause, and every callback checks that reference before touching the UI. Success
 * dialogs set RESULT_OK and close the screen when dismissed; a completed card payment closes it
 * through onActivityResult.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberPayment;
import com.brirorix.instateam.model.PayNowEntity;
import com.brirorix.instateam.model.PayNowMember;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * MainApplication must hold a MemberPayment before this screen starts, or onCreate finishes at
 * once; the launch intent supplies the ids and display strings under the KEY_ extras below.
 */
public class AddPaymentActivity extends BaseActivity {

    private static final String TAG = "AddPaymentActivity";

    /**
     * The same key strings are used both to read launch intent extras and to save and restore
     * instance state, so the two paths stay in step.
     */
    private static final String KEY_TEAM_ID = "AddPaymentActivity#STRING_EXTRA_TEAM_ID";
    private static final String KEY_PAYMENT_ID = "AddPaymentActivity#STRING_EXTRA_PAYMENT_ID";
    private static final String KEY_MEMBER_ID = "AddPaymentActivity#STRING_EXTRA_MEMBER_ID";
    private static final String KEY_ITEM_NAME = "AddPaymentActivity#STRING_EXTRA_TEAM_ITEM_NAME";
    private static final String KEY_ITEM_ID = "AddPaymentActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID";
    private static final String KEY_CURRENCY_SYMBOL = "AddPaymentActivity#STRING_EXTRA_CURRENCY_SYMBOL";
    private static final String KEY_TOTAL_AMOUNT_DUE = "AddPaymentActivity#TOTAL_AMOUNT_DUE";
    private static final String KEY_IMAGE_URL_THUMB = "AddPaymentActivity#IMAGE_URL_THUMB";
    private static final String KEY_IMAGE_URL_BIG = "AddPaymentActivity#IMAGE_URL_BIG";

    /**
     * Keys of the Bundle passed to showCustomDialog; a Bundle missing either key makes
     * showCustomDialog return without showing anything.
     */
    private static final String KEY_DIALOG_TITLE = "AddPaymentActivity#DIALOG_TITLE";
    private static final String KEY_DIALOG_MESSAGE = "AddPaymentActivity#DIALOG_MESSAGE";

    /**
     * Dialog ids choose which buttons showCustomDialog adds; they are a separate space from
     * REQUEST_MAKE_PAYMENT, so sharing the value 1 with it causes no clash.
     */
    private static final int ALERT_DIALOG_ID_ERROR = 1;
    private static final int ALERT_DIALOG_ID_DELETE_PAYMENT = 120;
    private static final int ALERT_DIALOG_ID_SUCCESS_PAYMENT_UPDATE = 118;
    private static final int ALERT_DIALOG_ID_SUCCESS_PAYMENT_DELETE = 119;
    private static final int ALERT_DIALOG_ID_SUCCESS = 117;

    /**
     * Request code for both card screens started from loadPaymentCards; onActivityResult closes
     * this screen only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_MAKE_PAYMENT = 1;

    private AlertDialog customDialog;
    private ImageView thumbnailImageView;

    private TextView dateTextView;

    private EditText amountEditText;

    private String memberId;
    private String paymentId;
    private String teamId;
    private String memberPaymentItemId;
    private String bigImageUrl;
    private String thumbnailUrl;
    private String currencySymbol;
    private String teamItemName;
    private String totalAmountDue;

    /**
     * Shared by the three controller requests as a single in-flight guard: set before a request
     * starts and cleared in its callbacks or on early exits, so a second tap while a call is
     * pending does nothing.
     */
    private boolean isRefreshActive;

    private TextView methodTextView;

    /**
     * Read from MainApplication in onCreate rather than from the intent; its amount is made
     * non-negative there before bindViews formats it.
     */
    private MemberPayment memberPayment;

    private PaymentController paymentController;

    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;

    /**
     * Lazily creates the controller so lifecycle methods can reach it even if onCreate has not
     * assigned one yet.
     */
    private PaymentController getPaymentController() {
        if (paymentController == null) {
            paymentController = new PaymentController();
        }
        return paymentController;
    }



    private void initActionbarItems() {
        Logger.logMessage("AddPaymentActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_payment);
    }


    private void bindViews() {
        Logger.logLine("AddPaymentActivity", "bindViews()");

        getResources();

        // A negative total due is shown as a credit: for "-12.5" the formatted absolute value 12.5
        // is shown followed by the credit label in brackets, while zero or positive values are
        // formatted as they are.
        Double totalAmountDueValue = UiUtils.parseDoubleSafe(totalAmountDue);
        String stringValueAmountDue = "";
        if(totalAmountDueValue < 0) {
            stringValueAmountDue += UiUtils.formatMoney(Math.abs(totalAmountDueValue));
            stringValueAmountDue += " (" + getString(R.string.credit) + ")";
        } else {
            stringValueAmountDue = UiUtils.formatMoney(totalAmountDueValue);
        }

        ((TextView) findViewById(R.id.TextView_item_due_price)).setText(getResources().getString(R.string.amount_due_with_colon) + " " + currencySymbol + stringValueAmountDue);
        thumbnailImageView = (ImageView) findViewById(R.id.ImageView_item_thumnail);
        amountEditText = (EditText) findViewById(R.id.EditText_payment_amount);
        TextView currencySymbolTextView = (TextView) findViewById(R.id.TextView_payment_amount_currency_symbol);
        dateTextView = (TextView) findViewById(R.id.TextView_payment_date);
        // The date tag holds the raw date string sent to the server; it starts empty so that, with
        // no valid stored date, onSaveButtonClicked asks the user for a date.
        dateTextView.setTag("");
        methodTextView = (TextView) findViewById(R.id.TextView_payment_method_non_editable);
        // The tag carries the numeric payment method code; the save handlers cast it back to byte
        // to pick between processPayNow and onSaveButtonClicked.
        methodTextView.setTag(memberPayment.paymentMethod);

        // Code 0 has no string resource, so the free-text method name stored on the payment is
        // shown; other codes map to a resource, falling back to the free text when the lookup
        // returns 0.
        if(memberPayment.paymentMethod == 0) {
            methodTextView.setText(memberPayment.method);
        } else {
            int methodResId = PaymentMethod.getPaymentMethodStringResId(memberPayment.paymentMethod);
            if(methodResId == 0) { // fallback
                methodTextView.setText(memberPayment.method);
            } else {
                methodTextView.setText(methodResId);
            }
        }

        // memberPayment.amount was made non-negative in onCreate, so a refund shows its absolute
        // value here.
        amountEditText.setText(UiUtils.formatMoney(memberPayment.amount));

        // Tapping the currency symbol moves focus to the amount field and opens the keyboard, so
        // the symbol acts as part of the input.
        currencySymbolTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setting focus on amount
                amountEditText.requestFocus();

                UiUtils.showKeyboard(AddPaymentActivity.this, amountEditText);
            }
        });

        // When DateHelper.getDayRelation returns anything but -1 for the stored yyyy-MM-dd date,
        // the date is shown in display form and its raw string goes into the tag; otherwise the
        // field and tag stay empty.
        if (DateHelper.getDayRelation(memberPayment.date, "yyyy-MM-dd", this) != -1) {
            dateTextView.setText(DateHelper.getDisplayDateDefault(memberPayment.date));
            dateTextView.setTag(memberPayment.date);
        }

        // Method code 1 makes the whole form read-only: the save button is hidden, and the amount
        // and date are copied into non-editable text views while the editable ones stay in the
        // layout as INVISIBLE.
        if(memberPayment.paymentMethod == 1)
        {
            findViewById(R.id.Button_save_payment).setVisibility(View.GONE);

            currencySymbolTextView.setVisibility(View.INVISIBLE);
            amountEditText.setVisibility(View.INVISIBLE);
            TextView amountTextViewNonEditable = (TextView)findViewById(R.id.TextView_payment_amount_non_editable);
            amountTextViewNonEditable.setVisibility(View.VISIBLE);
            // The read-only amount text includes the currency symbol, while its tag keeps only the
            // formatted number.
            amountTextViewNonEditable.setText(currencySymbol + UiUtils.formatMoney(memberPayment.amount));
            amountTextViewNonEditable.setTag(UiUtils.formatMoney(memberPayment.amount));
            dateTextView.setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.TextView_payment_date_non_editable)).setText(dateTextView.getText());
            findViewById(R.id.TextView_payment_date_non_editable).setVisibility(View.VISIBLE);
        }else {

            ((Button) findViewById(R.id.Button_save_payment)).setText(R.string.save);
            findViewById(R.id.Button_save_payment).setVisibility(View.VISIBLE);

            // Any other method shows the editable amount and date fields and hides their read-only
            // twins, so both layouts can share the same screen.
            currencySymbolTextView.setVisibility(View.VISIBLE);
            amountEditText.setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_payment_amount_non_editable).setVisibility(View.GONE);
            dateTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_payment_date_non_editable).setVisibility(View.GONE);
        }

        // Delete only asks for confirmation here; the request is sent from the dialog's positive
        // button.
        findViewById(R.id.Button_delete_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteButtonClicked();

            }
        });

        currencySymbolTextView.setText(currencySymbol);

        ((TextView) findViewById(R.id.TextView_purchased_item_name)).setText(teamItemName);


        // Both this button and the save menu item use the same dispatch on the method tag, so the
        // two entry points behave alike.
        findViewById(R.id.Button_save_payment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(((byte)methodTextView.getTag()) == 1)
                    processPayNow();
                else
                    onSaveButtonClicked();
            }
        });

        dateTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // No thumbnail request is made for an empty URL, so the view keeps whatever image the
        // layout gives it.
        if (!TextUtils.isEmpty(thumbnailUrl)) {

            ImageViewAware imageViewAware = new ImageViewAware(thumbnailImageView, false);

            // The display options show the loading drawable while loading, for an empty URI and on
            // failure; ImageFailListener receives the same view wrapper.
            getImageLoader().displayImage(thumbnailUrl, imageViewAware, getImageDisplayOptions(), new ImageFailListener(this, imageViewAware) {

                @Override
                public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                    // The bitmap is set only when the view still has a context and a bitmap
                    // arrived, so a late callback after teardown or a null result leaves the view
                    // as it is.
                    if (imageView != null && imageView.getContext() != null && loadedImage != null) {
                        thumbnailImageView.setImageBitmap(loadedImage);
                    }
                }
            });
        }

        // Any touch on the root view hides the keyboard; returning false lets the touch continue
        // to child views, so taps on fields and buttons still work.
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardOnly(AddPaymentActivity.this, amountEditText);
                return false;
            }
        });

    }

    /**
     * Holds the shared ImageLoader instance once fetched, so repeated calls reuse one reference.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once and reused; memory and disk caching mean a thumbnail seen before can be shown
     * without another download.
     */
    private DisplayImageOptions getImageDisplayOptions() {
        if (imageDisplayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_load_img);
            builder.showImageForEmptyUri(R.drawable.ic_load_img);
            builder.showImageOnFail(R.drawable.ic_load_img);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            imageDisplayOptions = builder.build();
        }
        return imageDisplayOptions;
    }

    /**
     * Builds the confirmation text and opens the delete dialog; the button and the delete menu
     * item both come here.
     */
    private void onDeleteButtonClicked() {
        Logger.logLine("AddPaymentActivity", "onDeleteButtonClicked");

        Resources r = getResources();

        Bundle bundle = new Bundle(2);
        bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
        bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.do_you_want_delete_payment));

        showCustomDialog(ALERT_DIALOG_ID_DELETE_PAYMENT, bundle);
    }

    /**
     * Validates the edited form and sends an update; checks run in the order method, date, amount,
     * and only the first failing one is reported.
     */
    void onSaveButtonClicked() {
        Logger.logLine("AddPaymentActivity", "onSaveButtonClicked");

        UiUtils.hideKeyboardOnly(AddPaymentActivity.this, amountEditText);
        // The tag is either empty or a date string set from the stored payment or the date picker.
        String date = (String) dateTextView.getTag();
        byte paymentMethod = (Byte)methodTextView.getTag();

        double amountVal = 0;
        try {
            String amount = amountEditText.getText().toString().trim();
            // BigDecimal rounds to two places with HALF_UP, so "10.005" becomes 10.01; an empty or
            // non-numeric entry throws NumberFormatException and leaves amountVal at 0, which the
            // amount check below rejects.
            BigDecimal amountDecimal = new BigDecimal(amount);
            amountDecimal = amountDecimal.setScale(2, RoundingMode.HALF_UP);
            amountVal = amountDecimal.doubleValue();
        } catch (NumberFormatException e) {
            //ignore
        }

        Bundle bundle = new Bundle(2);

        Resources r = getResources();

        // A method code of 0 is treated as no method selected and is rejected before any request.
        if (paymentMethod == 0) {
            bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
            bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.please_select_any_payment_method));
            showCustomDialog(ALERT_DIALOG_ID_ERROR, bundle);
        } else if (TextUtils.isEmpty(date)) {

            bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
            bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.please_enter_payment_date));
            showCustomDialog(ALERT_DIALOG_ID_ERROR, bundle);
        } else if (amountVal <= 0) {

            bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
            bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.please_enter_payment_amt));
            showCustomDialog(ALERT_DIALOG_ID_ERROR, bundle);
        } else {
            // The request carries the rounded amount, the raw date tag, the method name as shown
            // on screen, and both ids that identify the payment.
            HashMap<String, String> params = new HashMap<String, String>();
            // The double is turned into text by string concatenation, so 10.01 is sent as "10.01".
            params.put("amount", "" + amountVal);
            params.put("date", date);
            params.put("method", methodTextView.getText().toString().trim());
            params.put("memberPaymentItemId", memberPaymentItemId);
            params.put("paymentId", paymentId);

            // The controller ignores the call while another request is pending or the activity is
            // detached, so a double tap sends one update.
            getPaymentController().updatePayment(params);
        }
    }

    /**
     * Both title and message keys are required; without them nothing is shown. Any dialog already
     * open is dismissed first, so customDialog always refers to the one on screen.
     */
    private void showCustomDialog(int dialogId, Bundle args) {
        // Check for nulls
        if (args == null || !args.containsKey(KEY_DIALOG_TITLE) || !args.containsKey(KEY_DIALOG_MESSAGE)) {
            Logger.logMessage("AddPaymentActivity", "showCustomDialog(): bundle is null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(AddPaymentActivity.this);
        // The search key is consumed on its first press so it cannot act while the dialog is open;
        // repeats and all other keys pass through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        builder.setTitle(args.getString(KEY_DIALOG_TITLE));
        builder.setMessage(args.getString(KEY_DIALOG_MESSAGE));

        // The dialog id picks the buttons: a yes and no pair for delete, a single OK for errors,
        // and an OK that also closes the screen for success dialogs; unknown ids get no buttons.
        switch (dialogId) {
            case ALERT_DIALOG_ID_DELETE_PAYMENT:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation dialog is closed before the request starts, so the
                        // progress indicator and any later result dialog are not stacked under it.
                        customDialog.dismiss();

                        getPaymentController().deletePayment();
                    }

                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        customDialog.dismiss();
                    }
                });
                break;

            case ALERT_DIALOG_ID_ERROR:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        customDialog.dismiss();
                    }
                });
                break;

            case ALERT_DIALOG_ID_SUCCESS_PAYMENT_DELETE:
            case ALERT_DIALOG_ID_SUCCESS_PAYMENT_UPDATE:
            // After a successful update or delete, OK closes the screen; the RESULT_OK set before
            // showing the dialog tells the caller that the data changed.
            case ALERT_DIALOG_ID_SUCCESS:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        customDialog.dismiss();
                        finish();
                    }
                });
                break;

            default:
                break;
        }

        if (customDialog != null) {
            customDialog.dismiss();
        }

        customDialog = builder.create();
        // Tapping outside closes the dialog without running any button action, so for success
        // dialogs the screen then stays open.
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    /**
     * Runs when the user confirms a date in the picker: it sets the shown text and the raw tag
     * that onSaveButtonClicked sends.
     */
    DatePickerDialog.OnDateSetListener pickedDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateTextView.setText(DateHelper.formatDateFromParts(year, monthOfYear, dayOfMonth, AddPaymentActivity.this, false));
            StringBuilder builder = new StringBuilder();
            builder.append(year);
            builder.append("-");
            // DatePicker months start at 0, hence the +1; parts are not zero-padded, so month
            // index 2 and day 5 end the tag with "-3-5".
            builder.append(monthOfYear + 1);
            builder.append("-");
            builder.append(dayOfMonth);
            dateTextView.setTag(builder.toString());
        }
    };

    /**
     * Opens a date picker at the currently tagged date, or at the current date when the tag cannot
     * be parsed.
     */
    private void showDatePickerDialog() {
        Logger.logLine("AddPaymentActivity", "showDatePickerDialog()");

        Calendar c = Calendar.getInstance();


        try {
            // An empty tag makes parse throw ParseException, which is ignored, leaving the
            // calendar at the current time.
            String dateStr = (String) dateTextView.getTag();
            SimpleDateFormat mFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.getDefault());
            c.setTime(mFormatter.parse(dateStr));
        } catch (ParseException e) {
            //ignore
        }

        // The title is formatted from the same calendar fields the picker starts with, so it names
        // the preselected date.
        String dialogTitle = DateHelper.formatDateFromParts(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), AddPaymentActivity.this, true);

        // Works around date picker titles whose format arguments do not match the localized string
        ContextWrapper pickerContext = new ContextWrapper(AddPaymentActivity.this) {
            // The picker is given a context whose Resources catch IllegalFormatConversionException
            // when formatting strings, so a localized title whose format arguments do not match
            // does not crash the dialog.
            private Resources mResources;

            @Override
            public Resources getResources() {
                Resources parentRes = super.getResources();
                // The wrapping Resources is created on first use from the parent's assets, display
                // metrics and configuration, then reused on later calls.
                if (mResources == null) {

                    mResources = new Resources(parentRes.getAssets(), parentRes.getDisplayMetrics(), parentRes.getConfiguration()) {
                        @Override
                        public String getString(int resId, Object... formatArgs) throws NotFoundException {
                            try {
                                return super.getString(resId, formatArgs);
                            } catch (IllegalFormatConversionException ifce) {
                                Logger.recordThrowable("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", ifce);
                                // Every occurrence of the rejected conversion is replaced with %s
                                // and the string is formatted again; for a 'd' that failed, each
                                // "%d" becomes "%s", which accepts any argument.
                                String fixedString = super.getString(resId).replaceAll("%" + ifce.getConversion(), "%s");
                                // The retry formats in the configuration's first locale, which is
                                // only available through getLocales from API 24; older versions
                                // use the single locale field.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    return String.format(getConfiguration().getLocales().get(0), fixedString, formatArgs);
                                } else {
                                    //noinspection deprecation
                                    return String.format(getConfiguration().locale, fixedString, formatArgs);
                                }
                            }
                        }
                    };

                }
                return mResources;
            }
        };

        // The picker is built from the wrapped context so the format fix above applies to its
        // strings.
        DatePickerDialog datePickerDialog = new DatePickerDialog(pickerContext, pickedDateListener, c.get(Calendar.YEAR), c
                .get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setTitle(dialogTitle);

        // As in showCustomDialog, the first search key press is swallowed while the picker is
        // open.
        datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });

        datePickerDialog.show();
    }

    /**
     * Handles the return from the card screens started by loadPaymentCards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult(): requestCode = " + requestCode);

        // Only a completed payment for this request code closes the screen; any other result keeps
        // it open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_MAKE_PAYMENT) {
            Logger.logMessage(TAG, "onActivityResult(): close screen, payment done.");
            finish();
        } else {
            // The controller is attached again and the progress indicator hidden, so the screen
            // can start new requests after returning.
            getPaymentController().setActivity(this);
            hideProgressIndicator();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores or reads the screen's state, loads the payment from MainApplication and binds the
     * views; the refund label and amount steps must run before bindViews, which formats the
     * amount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine("AddPaymentActivity", "onCreate()");

        paymentController = new PaymentController();

        setContentView(R.layout.activity_add_payment);

        // A fresh launch reads the extras; a recreated activity reads the same keys from the saved
        // state written by onSaveInstanceState.
        if(savedInstanceState == null) {

            Intent intent = getIntent();

            // With no extras all fields stay null; the screen still binds, using null for the ids
            // and display strings.
            if(intent != null && intent.getExtras() != null) {
                memberId = intent.getStringExtra(KEY_MEMBER_ID);
                memberPaymentItemId = intent.getStringExtra(KEY_ITEM_ID);
                currencySymbol = intent.getStringExtra(KEY_CURRENCY_SYMBOL);
                paymentId = intent.getStringExtra(KEY_PAYMENT_ID);
                teamItemName  = intent.getStringExtra(KEY_ITEM_NAME);
                thumbnailUrl  = intent.getStringExtra(KEY_IMAGE_URL_THUMB);
                bigImageUrl  = intent.getStringExtra(KEY_IMAGE_URL_BIG);
                totalAmountDue = intent.getStringExtra(KEY_TOTAL_AMOUNT_DUE);
                teamId = intent.getStringExtra(KEY_TEAM_ID);
            }

        } else {

            memberId = savedInstanceState.getString(KEY_MEMBER_ID);
            memberPaymentItemId = savedInstanceState.getString(KEY_ITEM_ID);
            currencySymbol = savedInstanceState.getString(KEY_CURRENCY_SYMBOL);
            paymentId = savedInstanceState.getString(KEY_PAYMENT_ID);
            teamItemName = savedInstanceState.getString(KEY_ITEM_NAME);
            thumbnailUrl = savedInstanceState.getString(KEY_IMAGE_URL_THUMB);
            bigImageUrl = savedInstanceState.getString(KEY_IMAGE_URL_BIG);
            totalAmountDue = savedInstanceState.getString(KEY_TOTAL_AMOUNT_DUE);
            teamId = savedInstanceState.getString(KEY_TEAM_ID);
        }

        // The payment object lives on the application rather than in the intent or saved state, so
        // both a fresh launch and a restore read it from here.
        MainApplication mainApp = (MainApplication) getApplication();
        memberPayment = mainApp.getMemberPayment();
        if (memberPayment == null) {
            finish();
            return;
        }

        // A negative amount marks a refund: the amount, method and date labels switch to their
        // refund wording.
        if(memberPayment.amount < 0)
        {
            ((TextView)findViewById(R.id.TextView_payment_amount_label)).setText(R.string.refund_amount);
            ((TextView)findViewById(R.id.TextView_payment_method_label)).setText(R.string.refund_method);
            ((TextView)findViewById(R.id.TextView_payment_date_label)).setText(R.string.refund_date);
        }

        // From here on the amount is non-negative, so refunds and payments are displayed and
        // validated the same way.
        memberPayment.amount = Math.abs(memberPayment.amount);

        bindViews();
        initActionbarItems();

    }

    /**
     * The options menu mirrors the on-screen buttons: a save item only while the save button is
     * visible, and a delete item in every case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");

        // Clearing first keeps items from being added twice if the menu is rebuilt.
        menu.clear();

        // The save button is hidden for method code 1, so read-only payments get no save item.
        if(findViewById(R.id.Button_save_payment).getVisibility() == View.VISIBLE) {
            getMenuInflater().inflate(R.menu.menu_save, menu);

            View menuSave = MenuItemCompat.getActionView(menu.findItem(R.id.menu_save));
            ((TextView) menuSave.findViewById(R.id.TextView_menu_title)).setText(
                    getString(R.string.save));
            // The save item uses a custom action view, which would swallow the tap, so the click
            // is sent on to the menu item to reach onOptionsItemSelected.
            menuSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_save, 0);
                }
            });
        }

        // add delete option menu.
        getMenuInflater().inflate(R.menu.delete_menu_item, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen; delete and save run the same code as their on-screen buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.menu_delete:
                onDeleteButtonClicked();
                break;

            case R.id.menu_save:
                // Same dispatch as the save button: method code 1 goes to processPayNow, anything
                // else to onSaveButtonClicked.
                if(((byte)methodTextView.getTag()) == 1)
                    processPayNow();
                else
                    onSaveButtonClicked();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The open dialog is dismissed so it does not outlive the window, and the controller is
     * detached so pending callbacks skip UI work.
     */
    @Override
    protected void onPause() {
        Logger.logLine(TAG , "onPause()");
        if (customDialog != null) {
            customDialog.dismiss();
        }

        // With activity null, every controller entry point returns early and callbacks only clean
        // up their state.
        getPaymentController().setActivity(null);

        super.onPause();
    }

    /**
     * Reattaches the controller so requests can start again and callbacks may update the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(TAG , "onResume()");
        getPaymentController().setActivity(this);
    }

    /**
     * Only the ids and display strings are saved; the payment object itself is fetched again from
     * MainApplication in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG , "onSaveInstanceState()");

        outState.putString(KEY_ITEM_ID, memberPaymentItemId);
        outState.putString(KEY_CURRENCY_SYMBOL, currencySymbol);
        outState.putString(KEY_PAYMENT_ID, paymentId);
        outState.putString(KEY_ITEM_NAME, teamItemName);
        outState.putString(KEY_IMAGE_URL_BIG, bigImageUrl);
        outState.putString(KEY_IMAGE_URL_THUMB, thumbnailUrl);
        outState.putString(KEY_TOTAL_AMOUNT_DUE, totalAmountDue);
        outState.putString(KEY_MEMBER_ID, memberId);
        outState.putString(KEY_TEAM_ID, teamId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the amount from whichever amount view is shown and asks the controller to fetch the
     * member's cards before paying.
     */
    private void processPayNow() {

        Logger.logLine(TAG, "processPayNow()");

        String amountStr;

        // The read-only amount text is prefixed with the currency symbol, while the editable field
        // holds only the number.
        if(amountEditText.getVisibility() == View.VISIBLE)
            amountStr = amountEditText.getText().toString().trim();
        else
            amountStr = ((TextView)findViewById(R.id.TextView_payment_amount_non_editable)).getText().toString().trim();

        double amountVal = 0;

        // An empty amount skips parsing and leaves 0 as the value passed on.
        if (!TextUtils.isEmpty(amountStr)) {

            try {
                amountVal = UiUtils.parseDoubleSafe(amountStr);
            } catch (NumberFormatException nfe) {
                // it will be 0
            }
        }

        // The controller's in-flight and attachment checks apply here too, so repeated taps start
        // at most one card request.
        getPaymentController().loadPaymentCards(amountVal);
    }

    /**
     * Runs the card lookup, update and delete requests for the enclosing activity, sharing its
     * fields and isRefreshActive flag and using its dialog and progress helpers.
     */
    public class PaymentController {

        /**
         * Set in onResume and onActivityResult and cleared in onPause; null means the screen is
         * not in front, and requests neither start nor update the UI.
         */
        private Activity activity;

        /**
         * Returns false when detached or offline; when offline it also clears isRefreshActive,
         * hides progress and shows the network error dialog, so callers only need to return.
         */
        private boolean isNetworkAvailable() {

            if(activity == null) return false;

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");

                hideProgressIndicator();
                isRefreshActive = false;

                Bundle bundle = new Bundle(2);
                bundle.putString(KEY_DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(KEY_DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));

                showCustomDialog(ALERT_DIALOG_ID_ERROR, bundle);

                return false;
            }
            return true;
        }


        /**
         * Fetches the member's saved cards, then opens card selection when any exist or the
         * add-card screen when none do, passing along a one-entry pay-now model built for this
         * payment.
         */
        public void loadPaymentCards(final Double amount) {

            Logger.logMessage(TAG, "loadPaymentCards()");

            // The flag is set before the attachment and network checks, so each early exit below
            // must clear it again or later requests would be blocked.
            if (isRefreshActive) {
                return; // do nothing
            }
            isRefreshActive = true;

            if (activity == null) {
                isRefreshActive = false;
                return; // do nothing
            }

            if (!isNetworkAvailable()) {
                isRefreshActive = false;
                return;
            }

            showProgressIndicator();

            Call<PaymentCardsResponse> call = RequestManager.getInstance().
                    getPaymentService(activity).getPaymentCards(memberId, teamId, false);
            // Pending calls are kept in networkCalls until their callback removes them.
            networkCalls.add(call);
            call.enqueue(new Callback<PaymentCardsResponse>() {

                @Override
                public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {

                    // The payment service is reset in both outcomes before any check on the
                    // activity.
                    RequestManager.getInstance().resetPaymentService();

                    // When detached but not finishing, the call is cleaned up and the flag
                    // cleared; the next check then returns before any UI work, so nothing is shown
                    // while paused.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isRefreshActive = false;
                        networkCalls.remove(call);
                    }

                    // A finishing activity returns without cleanup or messages, since the screen
                    // is going away.
                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);

                    isRefreshActive = false;

                    Logger.logMessage(TAG, "loadPaymentCards(): ERROR Case");

                    // A cancelled call ends quietly; only real failures show the network error
                    // toast.
                    if (!call.isCanceled()) {
                        ToastUtils
                                .showToast(R.string.network_error, activity, false);
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {
                    RequestManager.getInstance().resetPaymentService();

                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isRefreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null || isFinishing()) {
                        return;
                    }

                    networkCalls.remove(call);

                    isRefreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage(TAG, "loadPaymentCards(): Success Case");

                    // Success needs both a successful HTTP response and a body status of HTTP_OK;
                    // a body with another status shows its error message if one is present.
                    if (response != null && response.isSuccessful()) {
                        PaymentCardsResponse paymentCardsResponse = response.body();
                        if (paymentCardsResponse != null) {
                            if (paymentCardsResponse.status == HttpsURLConnection.HTTP_OK) {

                                Logger.logMessage(TAG, "User Cards downloaded");

                                // The model describes a payment for one member with one entity,
                                // built from this payment's id, for the amount read in
                                // processPayNow.
                                PayNowModel model = new PayNowModel();

                                model.teamId = teamId;
                                model.amount = amount;
                                model.currencySymbol = currencySymbol;
                                model.memberId = memberId;

                                ArrayList<PayNowMember> members = new ArrayList<>();
                                PayNowMember member = new PayNowMember();
                                member.id = memberId;

                                ArrayList<PayNowEntity> entities = new ArrayList<>();
                                entities.add(new PayNowEntity(paymentId, null));

                                member.entities = entities;
                                members.add(member);
                                model.members = members;

                                List<PaymentCard> cards = paymentCardsResponse.cards;

                                // A null or empty card list goes to the add-card screen; otherwise
                                // the user picks a saved card, with adding a new one still
                                // allowed.
                                if(cards != null && !cards.isEmpty()) {
                                    Intent intent = new Intent(AddPaymentActivity.this, PaymentMethodActivity.class);
                                    intent.putExtra("PaymentMethodActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(model));
                                    intent.putExtra("PaymentMethodActivity#SELECT_CARD", true);
                                    intent.putExtra("PaymentMethodActivity#ADD_CARD_AND_GO_TO_PAY", true);
                                    intent.putExtra("PaymentMethodActivity#SHOW_SAVE_CARD_OPTION", true);
                                    intent.putExtra("PaymentMethodActivity#PAYMENT_ENTITY_TYPE", "paymentitem");
                                    // Both screens use REQUEST_MAKE_PAYMENT, so onActivityResult
                                    // treats their results the same.
                                    startActivityForResult(intent, REQUEST_MAKE_PAYMENT);
                                } else {
                                    Intent intent = new Intent(AddPaymentActivity.this, AddCreditCardActivity.class);
                                    intent.putExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(model));
                                    intent.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", true);
                                    intent.putExtra("AddCreditCardActivity#AUTO_SAVE_CARD", false);
                                    intent.putExtra("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", true);
                                    intent.putExtra("AddCreditCardActivity#PAYMENT_ENTITY", "paymentitem");
                                    startActivityForResult(intent, REQUEST_MAKE_PAYMENT);
                                }
                            } else {
                                Logger.logMessage(TAG, "loadPaymentCards(): Success Case: error case");
                                if (paymentCardsResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + paymentCardsResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + paymentCardsResponse.error.msg);
                                    showMessageText(paymentCardsResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        // For a failed HTTP response the error body is parsed; its message is
                        // shown when present, otherwise the generic network error.
                        Logger.logMessage(TAG, "loadPaymentCards(): Un-success Case: " + response.message());
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (commonResponse != null && commonResponse.error != null) {
                            Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                            showMessageText(commonResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        // A null response gets the same generic network error.
                        Logger.logMessage(TAG, "loadPaymentCards(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }

                }
            });
        }

        /**
         * Called from the lifecycle methods and onActivityResult; passing null detaches the
         * controller.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Deletes this payment by its item id and payment id once the user confirms; success sets
         * RESULT_OK and shows a dialog that closes the screen.
         */
        public void deletePayment() {
            Logger.logLine(TAG, "deletePayment() mIsRefreshActive = " + isRefreshActive);

            // Shares the in-flight guard with the other requests, so a delete is ignored while an
            // update or card lookup is pending.
            if (isRefreshActive) {
                return; // do nothing
            }
            isRefreshActive = true;

            if (activity == null) {
                hideProgressIndicator();
                isRefreshActive = false;
                return; // do nothing
            }

            // isNetworkAvailable clears the flag and shows its own dialog when offline, so nothing
            // more is needed here.
            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            // Resources are captured now so the callbacks can build dialog text without calling
            // back into the activity.
            final Resources r = getResources();

            Call<CommonResponse> call = RequestManager.
                    getInstance().getPaymentService(activity).deletePayment(memberPaymentItemId, paymentId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    // Same detach handling as in loadPaymentCards, except that a finishing but
                    // still attached activity goes on to the messages below.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isRefreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    isRefreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage(TAG, "deletePayment(): ERROR Case");

                    // A cancelled delete is not reported; other failures show the delete-failed
                    // dialog.
                    if (!call.isCanceled()) {

                        Bundle bundle = new Bundle(2);
                        bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
                        bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.network_error_payment_delete_failed));

                        showCustomDialog(ALERT_DIALOG_ID_ERROR, bundle);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Only the response path resets the payment service here.
                    RequestManager.getInstance().resetPaymentService();

                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isRefreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    isRefreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage(TAG, "deletePayment(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        CommonResponse commonResponse = response.body();

                        if (commonResponse != null) {
                            // The body status must be HTTP_OK; any other status shows the server's
                            // error message when it has one and keeps the screen open.
                            if (commonResponse.status == HttpsURLConnection.HTTP_OK) {

                                Logger.logMessage(TAG, "deletePayment : success " + HttpsURLConnection.HTTP_OK);

                                // The analytics event is logged before the result and dialog,
                                // carrying both ids of the deleted payment.
                                AnalyticsEvents.logPayment(activity, "payment_deleted", memberPaymentItemId, paymentId);

                                // RESULT_OK is set before the dialog so the caller sees the change
                                // however the screen is later closed.
                                setResult(RESULT_OK);

                                Bundle bundle = new Bundle(2);
                                bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
                                bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.payment_deleted_successfully));

                                showCustomDialog(ALERT_DIALOG_ID_SUCCESS_PAYMENT_DELETE, bundle);

                            } else {

                                Logger.logMessage(TAG, "deletePayment(): Success Case: error case");

                                if (commonResponse.error != null) {

                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    showMessageText(commonResponse.error.msg);

                                }
                            }
                        }
                    } else if (response != null) {

                        Logger.logMessage(TAG, "deletePayment(): Un-success Case: " + response.message());

                        // A failed HTTP response shows the parsed server message, or the
                        // delete-failed text when the error body gives none.
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                        if (commonResponse != null && commonResponse.error != null) {

                            Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                            showMessageText(commonResponse.error.msg);

                        } else {

                            showMessageRes(R.string.network_error_payment_delete_failed);

                        }
                    } else {

                        Logger.logMessage(TAG, "deletePayment(): Un-success Case");

                        showMessageRes(R.string.network_error_payment_delete_failed);

                    }

                }
            });
        }

        /**
         * Sends the edited amount, date and method built by onSaveButtonClicked; success sets
         * RESULT_OK and shows a dialog that closes the screen.
         */
        public void updatePayment(HashMap<String, String> params) {
            Logger.logLine(TAG, "updatePayment() mIsRefreshActive = " + isRefreshActive);

            if (isRefreshActive) {
                return; // do nothing
            }
            isRefreshActive = true;

            if (activity == null) {
                hideProgressIndicator();
                isRefreshActive = false;
                return; // do nothing
            }

            // As in deletePayment, the offline path has already cleared the flag and shown its
            // dialog.
            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            final Resources r = getResources();

            // The map is passed through UiUtils.removeNullValues, and only the resulting map is
            // sent.
            HashMap<String, String> postParams = UiUtils.removeNullValues(params);

            Call<CommonResponse> call = RequestManager.getInstance().getPaymentService(activity).
                    updatePayment(postParams);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    // Same detach handling as deletePayment: clean up when detached, then return
                    // before touching the UI.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isRefreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    isRefreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage(TAG, "updatePayment(): ERROR Case");

                    // A cancelled update is not reported; other failures show the update-failed
                    // dialog.
                    if (!call.isCanceled()) {

                        Bundle bundle = new Bundle(2);
                        bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
                        bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.network_error_payment_update_failed));

                        showCustomDialog(ALERT_DIALOG_ID_ERROR, bundle);

                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The payment service is reset on the response path before the activity
                    // checks.
                    RequestManager.getInstance().resetPaymentService();

                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isRefreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    isRefreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage(TAG, "updatePayment(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        CommonResponse commonResponse = response.body();

                        if (commonResponse != null) {
                            // Only a body status of HTTP_OK counts as saved; other statuses show
                            // the server's error message when present.
                            if (commonResponse.status == HttpsURLConnection.HTTP_OK) {

                                Logger.logMessage(TAG, "updatePayment : success " + HttpsURLConnection.HTTP_OK);

                                AnalyticsEvents.logPayment(activity, "payment_updated", memberPaymentItemId, paymentId);

                                // RESULT_OK before the dialog lets the caller refresh even if the
                                // user closes the dialog by tapping outside and leaves another
                                // way.
                                setResult(RESULT_OK);

                                Bundle bundle = new Bundle(2);
                                bundle.putString(KEY_DIALOG_TITLE, r.getString(R.string.app_name));
                                bundle.putString(KEY_DIALOG_MESSAGE, r.getString(R.string.payment_updated_successfully));

                                showCustomDialog(ALERT_DIALOG_ID_SUCCESS_PAYMENT_UPDATE, bundle);

                            } else {

                                Logger.logMessage(TAG, "updatePayment(): Success Case: error case");

                                if (commonResponse.error != null) {

                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    showMessageText(commonResponse.error.msg);

                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage(TAG, "updatePayment(): Un-success Case: " + response.message());
                        // A failed HTTP response shows the parsed server message, or the
                        // update-failed text when there is none.
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (commonResponse != null && commonResponse.error != null) {
                            Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                            showMessageText(commonResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_payment_update_failed);
                        }
                    } else {
                        Logger.logMessage(TAG, "updatePayment(): Un-success Case");
                        showMessageRes(R.string.network_error_payment_update_failed);
                    }
                }
            });
        }

    }

}
