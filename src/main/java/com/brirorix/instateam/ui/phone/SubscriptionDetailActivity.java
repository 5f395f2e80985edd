/*
 * Shows one subscription's details and its assigned members, and lets the user edit member prices,
 * subscribe or unsubscribe members with a payment card, remove members and delete the
 * subscription. Every server request goes through SubscriptionActions. It is attached to the
 * activity between onResume and onPause and sends one request at a time, gated by the shared
 * refreshActive flag. A successful detail load is posted to DetailHandler as message 1, which
 * fills the views and builds one row per member. Each successful member change starts a fresh
 * detail load. Card and payment-account pickers come back through onActivityResult, which sets
 * pending flags that onResume then acts on.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SubscriptionDetailResponse;
import com.brirorix.instateam.model.SubscriptionMember;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds two kinds of state. subscriptionId, teamCategory and the four permission and team-type
 * flags come from the launching intent or from saved state. Team, currency, gateway, category and
 * past-subscription values are copied from the most recently rendered detail response. The second
 * group is null or false until the first render, and any click handler that reads it depends on
 * that render having happened.
 */
public class SubscriptionDetailActivity extends BaseActivity {

    /**
     * Team id copied from the last rendered response. It is forwarded to the reminder, manage and
     * payment-account screens, sent with payment-card lookups and logged with analytics events, so
     * it stays null in all of these until a detail response has been handled.
     */
    private String teamId;
    private String teamName;
    /**
     * Server id of the subscription shown, read from the intent extra or from saved state. Every
     * load, delete and analytics call uses it, and onSaveInstanceState writes it back under the
     * same key so it survives recreation.
     */
    private String subscriptionId;
    /**
     * Currency symbol from the last response. It is used as the prefix of every amount shown on
     * the screen, in the member price dialog and in the member rows.
     */
    private String currencySymbol;
    private String currencyCode;
    /**
     * Lazily created by getActions and also created in onCreate. Its activity reference is what
     * lets network callbacks tell whether the screen is in the foreground.
     */
    private SubscriptionActions subscriptionActions;
    /**
     * Receives the downloaded detail response as message 1 and renders it; created in onCreate
     * with a weak reference to this activity.
     */
    private DetailHandler activityHandler;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    /**
     * Member-subscription item id of the row whose subscribe button was pressed last.
     * subscribeMember later sends it as the item to subscribe, after the card picker returns.
     */
    private String selectedMemberSubscriptionItemId;
    /**
     * Member id captured at the same click. It is sent as memberId in the subscribe body, and it
     * is passed to the card lookup when a payment manager is acting for another member.
     */
    private String selectedMemberId;
    /**
     * Card chosen in the card picker, decoded from JSON in onActivityResult. subscribeMember reads
     * its id, so onResume only subscribes when this is non-null.
     */
    private PaymentCard selectedCard;
    /**
     * Set in onActivityResult when a card comes back and cleared in onResume, which then
     * subscribes instead of reloading the detail.
     */
    private boolean subscribePending;
    /**
     * Single-flight gate shared by all SubscriptionActions requests. Each request sets it before
     * starting, and its callbacks or checkNetwork clear it. While it is true, any further request
     * returns at once and onCreateOptionsMenu leaves the menu empty.
     */
    private boolean refreshActive;
    /**
     * Set when the payment-account picker returns RESULT_OK; onResume clears it and reloads the
     * detail.
     */
    private boolean accountSelectPending;
    /**
     * Copied from the response on each render. When true, member rows hide the status text and the
     * subscribe button, and the remove-member prompt uses its alternate wording.
     */
    private boolean isPayPalGateway;
    private String category;
    /**
     * Copied from the response during rendering. It blocks editing, deleting, subscribing and
     * assigning, and it changes which menu items are inflated.
     */
    private boolean isPastSubscription;
    private String teamCategory;
    /**
     * Launch permission that enables the edit menu icon and the unsubscribe action, and lets card
     * lookups target another member.
     */
    private boolean canManagePayment;
    private boolean canManageStripeAndCard;
    private boolean isMemberOnlyTeam;
    private boolean isParentSupportedTeam;

    /**
     * Opens the manage screen for this subscription, forwarding the ids, currency and all four
     * launch flags. Pass true to ask that screen to start with member assignment; the edit menu
     * passes false and the assign-members icon passes true.
     */
    private void launchManageSubscription(boolean initiateAssignMember) {
        Intent intent = new Intent(this, ManageSubscriptionActivity.class);
        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ITEM_ID", subscriptionId);
        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", currencyCode);
        intent.putExtra("ManageSubscriptionActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
        intent.putExtra("ManageSubscriptionActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
        intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        intent.putExtra("ManageSubscriptionActivity#IS_PARENT_SUPPORTED_TEAM", isParentSupportedTeam);
        intent.putExtra("ManageSubscriptionActivity#INITIATE_ASSIGN_MEMBER", initiateAssignMember);
        startActivity(intent);
    }

    /**
     * Builds the image options on first use and reuses them afterwards. Member and payee
     * thumbnails show the person placeholder while loading, when the URI is empty and on failure,
     * are cached in memory and on disk, and are drawn as circles with a light-gray border of width
     * 1.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_action_person)
                    .showImageForEmptyUri(R.drawable.ic_action_person)
                    .showImageOnFail(R.drawable.ic_action_person)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F))
                    .build();
        }
        return displayImageOptions;
    }

    /**
     * Caches the ImageLoader singleton in a field on first use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Returns the shared actions object, creating it if onCreate has not yet done so.
     */
    private SubscriptionActions getActions() {
        if (subscriptionActions == null) {
            subscriptionActions = new SubscriptionActions();
        }
        return subscriptionActions;
    }

    /**
     * Shows a dialog to set a discount and notes for one member. amount is the member's base
     * price, and at most one of discount (currency) or discountPercentage is expected to be in
     * use. The live net price is recalculated on each edit. On OK the entered values are validated
     * and passed to callback.onPriceSet as a currency discount or a percentage, the unused one
     * being 0, together with the trimmed notes.
     */
    private void showSetMemberPriceDialog(final double amount, double discount, double discountPercentage, String memberName, final String extraInfo, final PriceCallback callback) {
        Logger.logLine("SubscriptionDetailActivity", "showDialogForSettingMemberPrice()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(SubscriptionDetailActivity.this);

        // Inflated without a parent because the dialog builder supplies the window that hosts this
        // view.
        final View view = inflater.inflate(R.layout.dialog_set_member_price, null);

        UiUtils.setDialogTitle(memberName, view.findViewById(R.id.RelativeLayout_title_container_ref));

        builder.setView(view);

        final EditText notesEditText = (EditText) view.findViewById(R.id.EditText_member_notes);
        EditText etDiscount = (EditText) view.findViewById(R.id.EditText_discount);
        final TextView tvPriceValue = (TextView) view.findViewById(R.id.TextView_member_price_value);

        // The shared layout also has a quantity field; it is hidden because member prices here
        // always use a quantity of 1.
        view.findViewById(R.id.EditText_team_item_qty).setVisibility(View.GONE);
        view.findViewById(R.id.TextView_team_item_qty_label).setVisibility(View.GONE);

        // Tapping anywhere in the dialog body hides the keyboard. Returning false leaves the touch
        // unconsumed, so child views still receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardOnly(SubscriptionDetailActivity.this, notesEditText);
                return false;
            }
        });

        TextView textViewItemPrice = (TextView) view.findViewById(R.id.TextView_item_price);

        // Shows the unchanged base price, for example "Price: $ 50.00" if formatMoney renders 50
        // with two decimals.
        String itemPrice = getResources().getString(R.string.price_with_colon) + " " + currencySymbol + " " + UiUtils.formatMoney(amount);
        textViewItemPrice.setText(itemPrice);

        // Turns the stored discount into a currency value for the initial net price. A currency
        // discount is used as is; otherwise the percentage is applied. For example, amount 50 with
        // discount 0 and percentage 10 gives 10 * 50 * 0.01 = 5, and amount 50 with discount 8
        // gives 8.
        double discountVal = 0;
        if (discount == 0) {
            discountVal = discountPercentage * amount * 0.01;
        } else {
            discountVal = discount;
        }

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.RadioGroup_discount_option_container);

        // Presets the radio choice and the field from the stored discount, but only while the
        // group has no tag. The tag is then set to "once" so this block does not run again for the
        // same group. With both stored values at 0, neither button is checked here.
        if (radioGroup.getTag() == null) {
            if (discount > 0) {
                RadioButton rbAmount = (RadioButton) radioGroup.findViewById(R.id.RadioButton_amount);
                rbAmount.setChecked(true);
                // Text and check state are set before the TextWatcher and the check listener below
                // are attached. This preset therefore neither clears the field nor triggers the
                // validation toasts.
                etDiscount.setText(discount + "");
            } else if (discountPercentage > 0) {
                RadioButton rbPercentage = (RadioButton) radioGroup.findViewById(R.id.RadioButton_percent);
                rbPercentage.setChecked(true);
                etDiscount.setText(discountPercentage + "");
            }

            radioGroup.setTag("once");
        }

        // Labels the field with the currency symbol when the amount option is checked, and with %
        // otherwise, including when no option is checked.
        if (radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
            ((TextView) view.findViewById(R.id.TextView_discount_symbol)).setText(
                    "( " + currencySymbol + " )");
        } else {
            ((TextView) view.findViewById(R.id.TextView_discount_symbol)).setText("( % )");
        }

        // Switching between amount and percent clears the field, because the old number would mean
        // something else under the new option, and updates the unit label.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The TextWatcher is attached by the time a user can switch options, so clearing
                // the text here also recalculates the net price with no discount.
                etDiscount.setText(null);

                if (i == R.id.RadioButton_amount) {
                    ((TextView) view.findViewById(R.id.TextView_discount_symbol)).setText(
                            "( " + currencySymbol + " )");
                } else {
                    ((TextView) view.findViewById(R.id.TextView_discount_symbol)).setText("( % )");
                }
            }
        });

        // Initial net price, built from amount, a quantity of 1 and the currency discount computed
        // above.
        tvPriceValue.setText(currencySymbol + " " + UiUtils.formatNetAmount(amount, 1, discountVal));
        // The cursor move is posted so that it runs after the click has been handled, leaving the
        // cursor at the end of the trimmed text.
        etDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDiscount.post(new Runnable() {
                    @Override
                    public void run() {
                        etDiscount.setSelection(etDiscount.getText().toString().trim().length());
                    }
                });
            }
        });
        // The same end-of-text cursor placement is applied whenever the field gains focus, for
        // example by keyboard navigation.
        etDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etDiscount.post(new Runnable() {
                        @Override
                        public void run() {
                            etDiscount.setSelection(etDiscount.getText().toString().trim().length());
                        }
                    });
                }
            }
        });

        // Recalculates the net price on every edit. It rejects a discount when the base price is 0
        // or when the discounted price would be 0 or below; in both cases it clears the field and
        // shows a toast.
        etDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    double discountValue = 0;
                    int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                    // In amount mode the trimmed text is the currency discount; an empty field
                    // leaves discountValue at 0.
                    if (checkedRadioButtonId == R.id.RadioButton_amount) {
                        String trimmedEditTextValue = etDiscount.getText().toString().trim();
                        if (!TextUtils.isEmpty(trimmedEditTextValue)) {
                            discountValue = UiUtils.parseDoubleSafe(trimmedEditTextValue);
                        }
                    } else {
                        String trimmedEditTextValue = etDiscount.getText().toString();
                        if (!TextUtils.isEmpty(trimmedEditTextValue)) {
                            // In percent mode the text is a percentage and is converted to
                            // currency. For example, 20 on an amount of 50 gives 20 * 50 * 0.01 =
                            // 10.
                            discountValue = UiUtils.parseDoubleSafe(trimmedEditTextValue) * amount * 0.01;
                        }
                    }

                    // With no base price there is nothing to discount, so any entry is cleared and
                    // the user is told to set the price first.
                    if (amount == 0) {
                        // The watcher removes itself around setText(null). Otherwise clearing the
                        // text would call afterTextChanged again from inside this call.
                        etDiscount.removeTextChangedListener(this);
                        etDiscount.setText(null);
                        etDiscount.addTextChangedListener(this);
                        ToastUtils.showToast(getString(R.string.enter_price_to_set_discount),
                                SubscriptionDetailActivity.this, false);

                        discountValue = 0;
                    } else if (UiUtils.parseDoubleSafe(UiUtils.formatNetAmount(amount, 1, discountValue)) <= 0) {
                        etDiscount.removeTextChangedListener(this);
                        etDiscount.setText(null);
                        etDiscount.addTextChangedListener(this);

                        // The toast matches the active option: the amount option asks for a valid
                        // discount, and the percent option asks for a value below 100.
                        if (radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                            ToastUtils.showToastRes(R.string.enter_valid_discount, SubscriptionDetailActivity.this, false);
                        } else {
                            ToastUtils.showToastRes(R.string.set_less_than_100, SubscriptionDetailActivity.this, false);
                        }

                        discountValue = 0;
                    }

                    // Shows the net price for the accepted value, or the full amount after a
                    // rejection, because discountValue was reset to 0.
                    tvPriceValue.setText(currencySymbol + " " + UiUtils.formatNetAmount(amount, 1, discountValue));
                }

            }
        });

        // Prefills the notes with the member's existing notes.
        notesEditText.setText(extraInfo);

        // OK repeats the validation from the watcher, then reports either a currency discount or a
        // percentage. Only the field for the checked option is read; the other value stays 0.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (amount == 0) {
                    ToastUtils.showToast(getString(R.string.enter_subscription_amount_before_update_member_price_info),
                            SubscriptionDetailActivity.this, false);
                } else {
                    // discount and discountPercentage are what the callback receives.
                    // discountAmount converts either one to currency for the net-price check, for
                    // example 10 percent of 50 gives 5.
                    double discount = 0;
                    double discountPercentage = 0;
                    // Discount in currency, used only to validate the resulting price
                    double discountAmount = 0;
                    if (radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                        String trimmedEditTextValue = etDiscount.getText().toString().trim();
                        if (!TextUtils.isEmpty(trimmedEditTextValue)) {
                            discount = UiUtils.parseDoubleSafe(trimmedEditTextValue);
                            discountAmount = discount;
                        }
                    } else {
                        String trimmedEditTextValue = etDiscount.getText().toString();
                        if (!TextUtils.isEmpty(trimmedEditTextValue)) {
                            discountPercentage = UiUtils.parseDoubleSafe(trimmedEditTextValue);
                            discountAmount = amount * discountPercentage * 0.01;
                        }
                    }

                    // Same rule as the watcher: a discount that leaves a net price of 0 or less is
                    // refused with the toast for the active option, and the callback is not
                    // called.
                    if (UiUtils.parseDoubleSafe(UiUtils.formatNetAmount(amount, 1, discountAmount)) <= 0) {
                        if (radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                            ToastUtils.showToastRes(R.string.enter_valid_discount, SubscriptionDetailActivity.this, false);
                        } else {
                            ToastUtils.showToastRes(R.string.set_less_than_100, SubscriptionDetailActivity.this, false);
                        }
                    } else {
                        // Passes both values, only one of which can be non-zero here. The caller
                        // sends only positive values to the server.
                        if (callback != null) {
                            callback.onPriceSet(discount, discountPercentage, notesEditText.getText().toString().trim());
                        }

                        // On success the dialog is closed and the keyboard is hidden using the
                        // dialog's root view.
                        alertDialog.dismiss();
                        UiUtils.hideKeyboard(SubscriptionDetailActivity.this, view);
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
                UiUtils.hideKeyboard(SubscriptionDetailActivity.this, view);
            }
        });
        // The built dialog is stored in alertDialog, which the OK and Cancel handlers above
        // dismiss when they run later.
        alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key while the dialog is showing and lets
                // every other key through.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // A tap outside the dialog cancels it without calling the callback.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Handles the two pickers started by this screen. Request 1 is the card picker or add-card
     * screen opened by loadPaymentCards, and request 2 is the payment-account picker. It only
     * records what came back in fields; onResume, which Android runs after this method, starts the
     * follow-up request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("SubscriptionDetailActivity", "onActivityResult()");
        // Reattaches the actions object at once, because onPause detached it while the picker was
        // in front.
        getActions().setActivity(this);

        // Hides the progress indicator, which may still be showing from the request that opened
        // the picker.
        if (!isFinishing()) {
            hideProgressIndicator();
            switch (requestCode) {
                // The card picker returns the chosen card as JSON. A non-empty value is decoded
                // with Gson and marks a subscribe as pending; a cancelled picker or an empty value
                // leaves selectedCard unchanged.
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            String selectedCardModel = data.getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL");
                            Logger.logMessage("SubscriptionDetailActivity", "onActivityResult(): REQUEST_CODE_LINK_CARD : " + selectedCardModel);

                            if (!TextUtils.isEmpty(selectedCardModel)) {
                                // Stores the decoded card for subscribeMember, which sends its id
                                // as cardId.
                                selectedCard = new Gson().fromJson(selectedCardModel, PaymentCard.class);
                                subscribePending = true;
                            }
                        }
                    }
                    break;

                // A payment account was chosen on the selection screen; the detail is reloaded in
                // onResume to show it.
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.logMessage("SubscriptionDetailActivity", "onActivityResult(): REQUEST_CODE_SELECT_ACCOUNT");
                        accountSelectPending = true;
                    }
                    break;
            }
        }
        // The superclass is called last, after the result has been recorded here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the layout with its content hidden and restores the launch values from the intent on a
     * fresh start, or from the saved bundle after recreation. It also creates the handler and
     * actions object and wires the send-reminder button. The detail itself is loaded from
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SubscriptionDetailActivity", "onCreate()");
        setContentView(R.layout.activity_subscription_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Content stays hidden until a response has been rendered, so no empty or stale fields are
        // shown.
        findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.GONE);
        // On first launch the values are read from the intent extras; missing booleans default to
        // false and missing strings stay null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    subscriptionId = intent.getStringExtra("SubscriptionDetailActivity#SUBSCRIPTION_ID");
                    teamCategory = intent.getStringExtra("SubscriptionDetailActivity#TEAM_CATEGORY");
                    canManagePayment = intent.getBooleanExtra("SubscriptionDetailActivity#CAN_MANAGE_PAYMENT", false);
                    canManageStripeAndCard = intent.getBooleanExtra("SubscriptionDetailActivity#CAN_MANAGE_STRIPE_AND_CARD", false);
                    isMemberOnlyTeam = intent.getBooleanExtra("SubscriptionDetailActivity#IS_MEMBER_ONLY_TEAM", false);
                    isParentSupportedTeam = intent.getBooleanExtra("SubscriptionDetailActivity#IS_PARENT_SUPPORTED_TEAM", false);

                }
            }
        } else {
            // After recreation the same keys are read from the saved bundle written by
            // onSaveInstanceState.
            subscriptionId = savedInstanceState.getString("SubscriptionDetailActivity#SUBSCRIPTION_ID");
            teamCategory = savedInstanceState.getString("SubscriptionDetailActivity#TEAM_CATEGORY");
            canManagePayment = savedInstanceState.getBoolean("SubscriptionDetailActivity#CAN_MANAGE_PAYMENT");
            canManageStripeAndCard = savedInstanceState.getBoolean("SubscriptionDetailActivity#CAN_MANAGE_STRIPE_AND_CARD");
            isMemberOnlyTeam = savedInstanceState.getBoolean("SubscriptionDetailActivity#IS_MEMBER_ONLY_TEAM");
            isParentSupportedTeam = savedInstanceState.getBoolean("SubscriptionDetailActivity#IS_PARENT_SUPPORTED_TEAM");

        }

        // The handler is created here, on the main thread, so rendered messages are handled on the
        // thread that owns the views.
        activityHandler = new DetailHandler(this);
        subscriptionActions = new SubscriptionActions();

        // Opens the reminder screen for this subscription. teamName and teamId are read when the
        // button is pressed, and the button only becomes visible after a render that found
        // members.
        findViewById(R.id.Button_send_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentReminder = new Intent(SubscriptionDetailActivity.this, SubscriptionReminderActivity.class);
                intentReminder.putExtra("SubscriptionReminderActivity#TEAM_NAME", teamName);
                intentReminder.putExtra("SubscriptionReminderActivity#TEAM_ID", teamId);
                intentReminder.putExtra("SubscriptionReminderActivity#SUBSCRIPTION_ITEM_ID", subscriptionId);
                intentReminder.putExtra("SubscriptionReminderActivity#REMINDER_TYPE", 4);
                startActivity(intentReminder);
            }
        });
    }

    /**
     * Rebuilds the menu from scratch on each call. Nothing is added while a request is running.
     * Otherwise the edit icon needs a non-empty title (set only by a render), manage permission
     * and a current subscription. Delete needs a current subscription, and refresh is always
     * added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (!refreshActive) {
            TextView textViewTitle = (TextView) findViewById(R.id.TextView_subscription_title);
            if (textViewTitle != null) {
                String title = textViewTitle.getText().toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    // An empty title means no detail has been rendered yet, so the edit icon is
                    // not offered.
                    if (canManagePayment && !isPastSubscription) {
                        getMenuInflater().inflate(R.menu.icon_menu, menu);
                        menu.findItem(R.id.menu_icon).setIcon(R.drawable.ic_action_edit);
                    }
                }
            }

            if (!isPastSubscription) {
                getMenuInflater().inflate(R.menu.delete_menu_item, menu);
            }
            getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logMessage("SubscriptionDetailActivity", "onDestroy()");
    }

    /**
     * Routes the menu actions. Home closes the screen. The edit icon opens the manage screen
     * without starting assignment. Delete asks for confirmation before calling deleteSubscription.
     * Refresh reattaches the actions object and reloads the detail.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_icon:
                launchManageSubscription(false);
                break;

            // A past subscription cannot be deleted. The check repeats the menu rule in case the
            // item is still shown from an earlier menu state.
            case R.id.menu_delete:
                if (isPastSubscription) {
                    showMessageRes(R.string.past_subscription_edit_not_allowed);
                } else {
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.delete_subscription_confirm_msg)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActions().deleteSubscription();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                }
                break;

            // setActivity is called first so the load is not skipped if the actions object was
            // detached.
            case R.id.menu_refresh:
                getActions().setActivity(this);
                getActions().loadSubscriptionDetail();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the actions object. Callbacks that arrive while paused then only reset the progress
     * indicator and the refreshActive gate, and do not show dialogs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage("SubscriptionDetailActivity", "onPause()");
        getActions().setActivity(null);
    }

    /**
     * Reattaches the actions object, then chooses one request. A pending subscribe takes priority
     * and does not reload, because a successful subscribe reloads the detail itself; if
     * selectedCard is null, nothing is requested on this resume. A pending account selection
     * reloads the detail, and every other resume also reloads, so the screen refreshes each time
     * it returns to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("SubscriptionDetailActivity", "onResume()");
        getActions().setActivity(this);

        if (subscribePending) {
            Logger.logLine("SubscriptionDetailActivity", "onResume(): Subscribe");
            subscribePending = false;
            if (selectedCard != null) {
                getActions().subscribeMember();
            }
        } else if (accountSelectPending) {
            accountSelectPending = false;
            getActions().loadSubscriptionDetail();
        } else {
            getActions().loadSubscriptionDetail();
        }
    }

    /**
     * Saves only the launch values. Everything copied from the response is fetched again by the
     * reload in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("SubscriptionDetailActivity#SUBSCRIPTION_ID", subscriptionId);
        outState.putString("SubscriptionDetailActivity#TEAM_CATEGORY", teamCategory);
        outState.putBoolean("SubscriptionDetailActivity#CAN_MANAGE_PAYMENT", canManagePayment);
        outState.putBoolean("SubscriptionDetailActivity#CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
        outState.putBoolean("SubscriptionDetailActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
        outState.putBoolean("SubscriptionDetailActivity#IS_PARENT_SUPPORTED_TEAM", isParentSupportedTeam);

    }

    /**
     * Receives the values accepted by the member price dialog. Exactly one of discount or
     * discountPercentage is positive, or both are 0 when no discount is set.
     */
    private abstract class PriceCallback {
        public abstract void onPriceSet(double discount, double discountPercentage, String notes);
    }

    /**
     * Renders the detail response on the main thread. It keeps only a weak reference to the
     * activity, and handleMessage checks that reference and isFinishing before touching any view.
     */
    private class DetailHandler extends Handler {
        private WeakReference<Activity> activityRef;

        DetailHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        /**
         * Builds one member row. It shows the name (marked when the member is the current user),
         * the status unless the gateway is PayPal, the discounted total, an avatar and the
         * subscribe or unsubscribe button. It attaches handlers for price editing, subscription
         * changes, removal and opening the member's own detail screen. Rows are inflated without a
         * parent and added by the caller.
         */
        private View createMemberRow(final SubscriptionMember member) {
            View rowView = LayoutInflater.from(SubscriptionDetailActivity.this).inflate(R.layout.row_for_subscripton_member_list, null);
            rowView.findViewById(R.id.CheckBox_select_person).setVisibility(View.GONE);
            rowView.findViewById(R.id.ImageView_list_overflow).setVisibility(View.GONE);
            ((TextView) rowView.findViewById(R.id.TextView_person_name)).setText(member.getFullNameWithYouIndicator(getResources().getString(R.string.you)));

            if (isPayPalGateway) {
                rowView.findViewById(R.id.TextView_dues_status).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.TextView_dues_status).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.TextView_dues_status)).setText(member.getSubscriptionStatus(getResources()));
                ((TextView) rowView.findViewById(R.id.TextView_dues_status)).setTextColor(member.getSubscriptionStatusColorCode(getResources()));
            }

            // Tapping the total opens the price dialog for this member, unless the subscription is
            // past. Null discount fields are passed as 0, so the dialog starts with no option
            // checked.
            rowView.findViewById(R.id.TextView_person_total_dues).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPastSubscription) {
                        showMessageRes(R.string.past_subscription_edit_not_allowed);
                    } else {
                        showSetMemberPriceDialog(member.amount,
                                member.discount != null ? member.discount : 0,
                                member.discountPercentage != null ? member.discountPercentage : 0,
                                member.getFullNameWithYouIndicator(getResources().getString(R.string.you)),
                                member.memberNotes,
                                new PriceCallback() {
                                    @Override
                                    public void onPriceSet(double discount, double discountPercentage, String notes) {
                                        // Builds the update body as {"member": {...}}. id and
                                        // memberNotes are always present, and discount or
                                        // discountPercentage only when positive. For example, a 5
                                        // currency discount with notes "paid" gives id, discount
                                        // "5.0" and memberNotes "paid", because a double
                                        // concatenated with "" keeps its decimal.
                                        HashMap<String, String> memberDetails = new HashMap<String, String>();
                                        memberDetails.put("id", member.memberId);
                                        if (discount > 0) {
                                            memberDetails.put("discount", discount + "");
                                        }

                                        if (discountPercentage > 0) {
                                            memberDetails.put("discountPercentage", discountPercentage + "");
                                        }

                                        memberDetails.put("memberNotes", notes);

                                        HashMap<String, HashMap<String, String>> updatedMemberDetails = new HashMap<String, HashMap<String, String>>(1);

                                        updatedMemberDetails.put("member", memberDetails);

                                        // The request targets the member's subscription item, not
                                        // the member id, and it is skipped while another request
                                        // holds refreshActive.
                                        getActions().updateMemberSubscription(member.memberSubscriptionItemId, updatedMemberDetails);
                                    }
                                });
                    }
                }
            });


            ((TextView) rowView.findViewById(R.id.TextView_person_total_dues)).setText(
                    currencySymbol + " " + UiUtils.formatMoney(member.discountedAmount));


            // A total above 0 is shown in red, and a total of 0 or less in green.
            if (member.discountedAmount > 0) {
                ((TextView) rowView.findViewById(R.id.TextView_person_total_dues)).setTextColor(getResources().getColor(R.color.red_cross_color));
            } else {
                ((TextView) rowView.findViewById(R.id.TextView_person_total_dues)).setTextColor(getResources().getColor(R.color.green));
            }

            // The initials label is hidden first and only shown for members without a picture.
            // Because the row is freshly inflated, only this row's own data decides what is
            // visible.
            rowView.findViewById(R.id.TextView_member_name_initials).setVisibility(View.GONE);
            if (member.noImage) {
                rowView.findViewById(R.id.TextView_member_name_initials).setVisibility(View.VISIBLE);

                ((TextView) rowView.findViewById(R.id.TextView_member_name_initials)).setText(member.getInitialNameLetters());
                // The initials avatar is a 48 dp square drawable, colored from the first and last
                // name, with a light-gray border of width 1.
                int size = UiUtils.dpToPixels(48);
                InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(member.firstName, member.lastName), Color.LTGRAY, 1);
                ((ImageView) rowView.findViewById(R.id.ImageView_person_image)).setImageDrawable(initialsDrawable);
            } else {
                // Members with a picture load their thumbnail through the shared ImageLoader and
                // the circular display options.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) rowView.findViewById(R.id.ImageView_person_image), false);
                getImageLoader().displayImage(member.thumbnail, imageViewAware, getDisplayImageOptions());
            }

            // The family line is shown only for inactive members that have related names. Parent
            // names are preferred over player names, and the line is hidden when both are empty
            // and for every active member.
            rowView.findViewById(R.id.TextView_family_person_name).setVisibility(View.VISIBLE);
            if (member.inactive) {
                if (!TextUtils.isEmpty(member.parentNames)) {
                    rowView.findViewById(R.id.TextView_family_person_name).setVisibility(View.VISIBLE);
                    ((TextView) rowView.findViewById(R.id.TextView_family_person_name)).setText("(" + String.format(getResources().getString(R.string.parents_name_label), member.parentNames) + ")");
                } else if (!TextUtils.isEmpty(member.playerNames)) {
                    rowView.findViewById(R.id.TextView_family_person_name).setVisibility(View.VISIBLE);
                    ((TextView) rowView.findViewById(R.id.TextView_family_person_name)).setText("(" + String.format(getResources().getString(R.string.childs_name_label), member.playerNames) + ")");
                } else {
                    rowView.findViewById(R.id.TextView_family_person_name).setVisibility(View.GONE);
                }
            } else {
                rowView.findViewById(R.id.TextView_family_person_name).setVisibility(View.GONE);
            }

            // The subscribe button is hidden for past subscriptions and for PayPal gateways. Its
            // text and color still follow the member's current state.
            rowView.findViewById(R.id.TextView_subscribe).setVisibility((isPastSubscription || isPayPalGateway) ? View.GONE : View.VISIBLE);

            // An active member gets a red Unsubscribe button, and any other member gets a green
            // Subscribe button.
            if (member.isSubscriptionActive()) {
                ((TextView) rowView.findViewById(R.id.TextView_subscribe)).setText(R.string.unsubscribe);
                rowView.findViewById(R.id.TextView_subscribe).setBackground(getResources().getDrawable(R.color.red));
            } else {
                ((TextView) rowView.findViewById(R.id.TextView_subscribe)).setText(R.string.subscribe);
                rowView.findViewById(R.id.TextView_subscribe).setBackground(getResources().getDrawable(R.color.green));
            }

            // Records the pressed member in the activity fields before acting. loadPaymentCards
            // and, after the card picker returns, subscribeMember read these fields rather than
            // this row.
            rowView.findViewById(R.id.TextView_subscribe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMemberSubscriptionItemId = member.memberSubscriptionItemId;
                    selectedMemberId = member.memberId;

                    // Unsubscribing needs manage permission and a confirmation. Members without
                    // the permission only see an explanatory message.
                    if (member.isSubscriptionActive()) {
                        if (canManagePayment) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.want_to_unsubscribe_member_from_subscription)
                                    .setPositiveButton(R.string.unsubscribe, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getActions().unsubscribeMember(member.memberSubscriptionItemId);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }));
                        } else {
                            showMessageRes(R.string.member_msg_for_unsubscribe_action);
                        }
                    } else {
                        if (isPastSubscription) {
                            showMessageRes(R.string.subscribe_not_allowed_for_past_subscription);
                        } else {
                            // Subscribing first fetches cards. The flag tells the lookup whether
                            // the row is the current user's own, in which case no member or team
                            // id is sent.
                            getActions().loadPaymentCards(member.isMemberIsYou());
                        }
                    }
                }
            });

            // The remove icon is shown on every row, including rows of past subscriptions.
            rowView.findViewById(R.id.ImageView_delete_member).setVisibility(View.VISIBLE);

            rowView.findViewById(R.id.ImageView_delete_member).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation text uses the alternate wording when the gateway is PayPal
                    // or the member's subscription is not active.
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage((isPayPalGateway || !member.isSubscriptionActive()) ? R.string.want_to_remove_member_from_subscription_paypal_case : R.string.want_to_remove_member_from_subscription)
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActions().removeMember(member.memberSubscriptionItemId);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                }
            });

            // Tapping the row body opens the member's subscription detail, passing the item id,
            // both permission flags and whether the member is the current user.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SubscriptionDetailActivity.this, MemberSubscriptionDetailActivity.class);
                    intent.putExtra("MemberSubscriptionDetailActivity#MEMBER_SUBSCRIPTION_ID", member.memberSubscriptionItemId);
                    intent.putExtra("MemberSubscriptionDetailActivity#CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                    intent.putExtra("MemberSubscriptionDetailActivity#CAN_MANAGE_MANAGE_PAYMENTS", canManagePayment);
                    intent.putExtra("MemberSubscriptionDetailActivity#IS_GET_SELF_CARD", member.isMemberIsYou());
                    startActivity(intent);
                }
            });

            return rowView;
        }

        /**
         * Only message 1 is handled. It copies the team, currency, gateway and category values
         * from the response into fields, fills the header, dates, description, payee and fee
         * sections, and rebuilds the member list. It then hides the progress indicator and calls
         * refreshOptionsMenu. A null response or subscription item hides the whole content area
         * instead.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            Logger.logLine("SubscriptionDetailActivity", "CustomHandler: handleMessage()");
            if (inputMessage != null) {
                // Skips rendering if the weak reference has been cleared or the activity is
                // finishing, so no views of a closing screen are touched.
                if ((activityRef != null) && (activityRef.get() != null) && !isFinishing()) {
                    switch (inputMessage.what) {
                        // Render the downloaded subscription detail
                        case 1:
                            Logger.logLine("SubscriptionDetailActivity", "CustomHandler: handleMessage(): RENDER_SUBSCRIPTION_DETAIL");
                            SubscriptionDetailResponse response = null;
                            if (inputMessage.obj != null) {
                                response = (SubscriptionDetailResponse) inputMessage.obj;
                            }

                            // Fields are copied before any view is filled, because later click
                            // handlers and createMemberRow read these fields.
                            if (response != null && response.subscriptionItem != null) {
                                category = response.subscriptionItem.getCategory();
                                currencySymbol = response.currencySymbol;
                                currencyCode = response.currencyCode;
                                teamId = response.subscriptionItem.teamId;
                                teamName = response.subscriptionItem.teamName;
                                isPayPalGateway = response.subscriptionItem.isPaymentGatewayIsPayPal();

                                // Captured in a final local so the copy handler below can send the
                                // payment info that was current at this render.
                                final PaymentInfo paymentInfo = response.subscriptionItem.paymentInfo;
                                findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.VISIBLE);

                                // The top button bar, the past label and the copy action are shown
                                // together, only for past subscriptions.
                                findViewById(R.id.RelativeLayout_top_btn_container).setVisibility(response.subscriptionItem.isPastSubscription() ? View.VISIBLE : View.GONE);
                                findViewById(R.id.TextView_past_subscription).setVisibility(response.subscriptionItem.isPastSubscription() ? View.VISIBLE : View.GONE);
                                findViewById(R.id.TextView_copy_subscription).setVisibility(response.subscriptionItem.isPastSubscription() ? View.VISIBLE : View.GONE);
                                // Copying opens the manage screen in copy mode. It passes a
                                // one-team list built from the current team values and the payment
                                // info, both as Gson JSON, along with the ids, currency and launch
                                // flags.
                                findViewById(R.id.TextView_copy_subscription).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Team selectedTeam = new Team();
                                        selectedTeam.name = teamName;
                                        selectedTeam.teamId = teamId;
                                        selectedTeam.teamCategory = teamCategory;
                                        selectedTeam.paymentInfo = paymentInfo;

                                        ArrayList<Team> selectedTeams = new ArrayList<Team>();
                                        selectedTeams.add(selectedTeam);

                                        Intent intent = new Intent(SubscriptionDetailActivity.this, ManageSubscriptionActivity.class);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ITEM_ID", subscriptionId);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_CURRENCY_CODE", currencyCode);
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_SELECTED_TEAMS_JSON", new Gson().toJson(selectedTeams, new TypeToken<ArrayList<Team>>() {
                                        }.getType()));
                                        intent.putExtra("ManageSubscriptionActivity#STRING_EXTRA_PAYMENT_INFO_JSON", new Gson().toJson(paymentInfo, new TypeToken<PaymentInfo>() {
                                        }.getType()));
                                        intent.putExtra("ManageSubscriptionActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
                                        intent.putExtra("ManageSubscriptionActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
                                        intent.putExtra("ManageSubscriptionActivity#IS_MEMBER_ONLY_TEAM", isMemberOnlyTeam);
                                        intent.putExtra("ManageSubscriptionActivity#IS_PARENT_SUPPORTED_TEAM", isParentSupportedTeam);
                                        intent.putExtra("ManageSubscriptionActivity#COPY_SUBSCRIPTION", true);
                                        startActivity(intent);
                                    }
                                });

                                // End remarks are shown only for a past subscription with a
                                // non-empty remark.
                                if (response.subscriptionItem.isPastSubscription() && !TextUtils.isEmpty(response.subscriptionItem.endRemarks)) {
                                    findViewById(R.id.TextView_past_subscription_remarks).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.TextView_past_subscription_remarks)).setText(response.subscriptionItem.endRemarks);
                                } else {
                                    findViewById(R.id.TextView_past_subscription_remarks).setVisibility(View.GONE);
                                }

                                ((TextView) findViewById(R.id.TextView_subscription_title)).setText(response.subscriptionItem.name);
                                ((TextView) findViewById(R.id.TextView_subscription_amount)).setText(currencySymbol + " " + UiUtils.formatMoney(response.subscriptionItem.amount));
                                ((TextView) findViewById(R.id.TextView_category)).setText(category);
                                ((TextView) findViewById(R.id.TextView_frequency)).setText(response.subscriptionItem.getFrequencyName());

                                ((TextView) findViewById(R.id.TextView_start_date)).setText(
                                        DateHelper.formatFriendlyDate(response.subscriptionItem.startDate, "yyyy-MM-dd", SubscriptionDetailActivity.this, false));

                                ((TextView) findViewById(R.id.TextView_end_date)).setText(
                                        DateHelper.formatFriendlyDate(response.subscriptionItem.endDate, "yyyy-MM-dd", SubscriptionDetailActivity.this, false));

                                // Without an inactive period, both of its dates show the not-set
                                // text. Dates are parsed with the pattern yyyy-MM-dd.
                                if (response.subscriptionItem.inactivePeriod != null) {
                                    ((TextView) findViewById(R.id.TextView_inactive_start_date)).setText(
                                            DateHelper.formatFriendlyDate(response.subscriptionItem.inactivePeriod.startDate, "yyyy-MM-dd", SubscriptionDetailActivity.this, false));

                                    ((TextView) findViewById(R.id.TextView_inactive_end_date)).setText(
                                            DateHelper.formatFriendlyDate(response.subscriptionItem.inactivePeriod.endDate, "yyyy-MM-dd", SubscriptionDetailActivity.this, false));
                                } else {
                                    ((TextView) findViewById(R.id.TextView_inactive_start_date)).setText(R.string.not_set);
                                    ((TextView) findViewById(R.id.TextView_inactive_end_date)).setText(R.string.not_set);
                                }

                                // The description collapses and expands with an overshoot
                                // animation. The toggle text switches between more and less to
                                // match the expanded state.
                                final ExpandableTextView eTVDescription = (ExpandableTextView) findViewById(R.id.ExpandableTextView_subscription_description);
                                eTVDescription.setInterpolator(new OvershootInterpolator());
                                // An empty description hides the toggle and shows the not-set text
                                // in its place.
                                if (!TextUtils.isEmpty(response.subscriptionItem.description)) {
                                    eTVDescription.setText(response.subscriptionItem.description);
                                    final TextView toggle = (TextView) findViewById(R.id.TextView_toggle_subscription_description);
                                    toggle.setVisibility(View.VISIBLE);
                                    toggle.setText(R.string.more);

                                    toggle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (eTVDescription.isExpanded()) {
                                                eTVDescription.collapse();
                                                toggle.setText(R.string.more);
                                            } else {
                                                eTVDescription.expand();
                                                toggle.setText(R.string.less);
                                            }
                                        }
                                    });
                                } else {
                                    findViewById(R.id.TextView_toggle_subscription_description).setVisibility(View.GONE);
                                    eTVDescription.setText(R.string.not_set);
                                }

                                // Must be set before the member rows are built below, because
                                // createMemberRow reads it when deciding visibility. Click
                                // handlers registered above read it when they run.
                                isPastSubscription = response.subscriptionItem.isPastSubscription();

                                // With a payee, its card is shown and the add-account link is
                                // hidden. Without one, the link to the account picker is shown
                                // instead.
                                if (paymentInfo != null && paymentInfo.payeeInfo != null) {
                                    findViewById(R.id.TextView_add_payment_account).setVisibility(View.GONE);

                                    findViewById(R.id.RelativeLayout_payment_account_container).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.TextView_member_name)).setText(
                                            Person.getFullName(response.subscriptionItem.paymentInfo.payeeInfo.displayName,
                                                    null, false, true));
                                    ((TextView) findViewById(R.id.TextView_account_id)).setText(response.subscriptionItem.paymentInfo.payeeInfo.email);
                                    ((TextView) findViewById(R.id.TextView_account_type)).setText(response.subscriptionItem.paymentInfo.payeeInfo.getPaymentGatewayName());

                                    // The payee initials label is shown only when the payee has no
                                    // picture.
                                    findViewById(R.id.TextView_member_name_initials).setVisibility(View.GONE);
                                    if (response.subscriptionItem.paymentInfo.payeeInfo.noImage) {
                                        // Initials are the first letter of the display name plus
                                        // the first letter of its second space-separated word,
                                        // both upper-cased in the default locale. For example,
                                        // "ana lee" gives "AL" and "ana" gives "A". "ana  lee"
                                        // with two spaces also gives "A", because the second split
                                        // part is empty.
                                        StringBuilder initials = new StringBuilder();
                                        String memberName = response.subscriptionItem.paymentInfo.payeeInfo.displayName;
                                        if (!TextUtils.isEmpty(memberName)) {
                                            initials.append(memberName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                            String[] splits = memberName.split(" ");
                                            if (splits.length > 1 && !TextUtils.isEmpty(splits[1])) {
                                                initials.append(splits[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                            }
                                        }

                                        findViewById(R.id.TextView_member_name_initials).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.TextView_member_name_initials)).setText(initials);
                                        int size = UiUtils.dpToPixels(48);
                                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getFirstCharColor(response.subscriptionItem.paymentInfo.payeeInfo.displayName), Color.LTGRAY, 1);
                                        ((ImageView) findViewById(R.id.image_view_person_image)).setImageDrawable(initialsDrawable);
                                    } else {
                                        com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) findViewById(R.id.image_view_person_image), false);
                                        getImageLoader().displayImage(response.subscriptionItem.paymentInfo.payeeInfo.thumbnail, imageViewAware, getDisplayImageOptions());
                                    }

                                    // A payee message turns on an info icon that shows the message
                                    // in a dialog. Without a message, the icon is hidden and its
                                    // listener is cleared, so no handler from an earlier render
                                    // remains.
                                    if (!TextUtils.isEmpty(response.subscriptionItem.paymentInfo.payeeInfo.msg)) {
                                        final String msg = response.subscriptionItem.paymentInfo.payeeInfo.msg;
                                        findViewById(R.id.ImageView_payment_account_error_message).setVisibility(View.VISIBLE);
                                        findViewById(R.id.ImageView_payment_account_error_message).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showAlertDialog(createAlertDialogBuilder()
                                                        .setTitle(R.string.app_name)
                                                        .setMessage(msg)
                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }));
                                            }
                                        });
                                    } else {
                                        findViewById(R.id.ImageView_payment_account_error_message).setVisibility(View.GONE);
                                        findViewById(R.id.ImageView_payment_account_error_message).setOnClickListener(null);
                                    }

                                    if (response.subscriptionItem.paymentInfo != null && response.subscriptionItem.paymentInfo.payeeInfo != null) {
                                        // The fee is cut, not rounded, to exactly two decimals
                                        // with no grouping separators. For example, 1.239 shows as
                                        // 1.23 and 1234.5 as 1234.50. The decimal separator
                                        // follows the default locale.
                                        NumberFormat formatter = DecimalFormat.getInstance();
                                        formatter.setMinimumFractionDigits(2);
                                        formatter.setMaximumFractionDigits(2);
                                        formatter.setRoundingMode(RoundingMode.DOWN);
                                        formatter.setGroupingUsed(false);

                                        findViewById(R.id.TextView_processing_fee).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.TextView_processing_fee)).setText(
                                                getResources().getString(R.string.processing_fees) + ": " +
                                                        currencySymbol + " " + formatter.format(response.subscriptionItem.paymentInfo.convenienceFee) +
                                                        "   (" + getResources().getString(R.string.member_pays) + ": " +
                                                        getResources().getString(response.subscriptionItem.paymentInfo.getProcessingFeePayByMemberStatusResId()) + ")");
                                    } else {
                                        findViewById(R.id.TextView_processing_fee).setVisibility(View.GONE);
                                    }

                                } else {
                                    // Without a payee, the account card and the fee line are
                                    // hidden and the link to pick an account is shown.
                                    findViewById(R.id.RelativeLayout_payment_account_container).setVisibility(View.GONE);
                                    findViewById(R.id.TextView_processing_fee).setVisibility(View.GONE);

                                    findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
                                    // The account picker is opened with request code 2.
                                    // onActivityResult then sets accountSelectPending, and
                                    // onResume reloads the detail.
                                    findViewById(R.id.TextView_add_payment_account).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (isPastSubscription) {
                                                showMessageRes(R.string.past_subscription_edit_not_allowed);
                                            } else {
                                                Intent intent = new Intent(SubscriptionDetailActivity.this, PaymentAccountSelectionActivity.class);
                                                intent.putExtra("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                                                startActivityForResult(intent, 2);
                                            }
                                        }
                                    });
                                }

                                // The fee terms link is shown whether or not a payee exists, and
                                // opens the card terms page in the in-app web view.
                                findViewById(R.id.TextView_processing_fee_terms).setVisibility(View.VISIBLE);
                                findViewById(R.id.TextView_processing_fee_terms).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(SubscriptionDetailActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.app_name));
                                        intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.cardTermsUrl());
                                        startActivity(intent);
                                    }
                                });
                                // Existing rows are removed first, so repeated renders replace the
                                // list instead of adding to it.
                                LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_member_container);
                                layout.removeAllViews();

                                List<SubscriptionMember> members = response.subscriptionItem.members;
                                // A null or empty member list hides the list and the reminder
                                // button and shows the no-members message.
                                if (members != null && !members.isEmpty()) {
                                    findViewById(R.id.Button_send_reminder).setVisibility(View.VISIBLE);
                                    layout.setVisibility(View.VISIBLE);
                                    findViewById(R.id.TextView_no_members_assigned_msg).setVisibility(View.GONE);

                                    ArrayList<SubscriptionMember> activeList = new ArrayList<SubscriptionMember>();
                                    ArrayList<SubscriptionMember> inactiveList = new ArrayList<SubscriptionMember>();

                                    // Splits members by their inactive flag, keeping server order
                                    // within each group. Active members are listed first.
                                    for (Person member : response.subscriptionItem.members) {
                                        if (member.inactive) {
                                            inactiveList.add((SubscriptionMember) member);
                                        } else {
                                            activeList.add((SubscriptionMember) member);
                                        }
                                    }

                                    // When every member is inactive, the no-members message
                                    // appears above the inactive section.
                                    if (activeList.isEmpty()) {
                                        findViewById(R.id.TextView_no_members_assigned_msg).setVisibility(View.VISIBLE);
                                    } else {
                                        for (SubscriptionMember member : activeList) {
                                            layout.addView(createMemberRow(member));
                                        }
                                    }

                                    // Inactive members follow a section header that shows their
                                    // count, for example "Inactive members (3)".
                                    if (!inactiveList.isEmpty()) {
                                        View inactiveRow = LayoutInflater.from(SubscriptionDetailActivity.this).inflate(R.layout.list_title_theme_color, null);
                                        ((TextView) inactiveRow.findViewById(R.id.TextView_title)).setText(
                                                getResources().getString(R.string.inactive_members) +
                                                        " (" + inactiveList.size() + ")");
                                        layout.addView(inactiveRow);

                                        for (SubscriptionMember member : inactiveList) {
                                            layout.addView(createMemberRow(member));
                                        }
                                    }
                                } else {
                                    layout.setVisibility(View.GONE);
                                    findViewById(R.id.TextView_no_members_assigned_msg).setVisibility(View.VISIBLE);
                                    findViewById(R.id.Button_send_reminder).setVisibility(View.GONE);
                                }

                                ((TextView) findViewById(R.id.TextView_no_members_assigned_msg)).setText(
                                        isPastSubscription ? R.string.no_members_assigned : R.string.please_select_any_member_to_assign_subscription);

                                // The assign-members icon is hidden for past subscriptions. It
                                // opens the manage screen ready to assign members.
                                findViewById(R.id.ImageView_assign_members).setVisibility(isPastSubscription ? View.GONE : View.VISIBLE);
                                findViewById(R.id.ImageView_assign_members).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        launchManageSubscription(true);
                                    }
                                });
                            } else {
                                findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.GONE);
                            }

                            // Progress is hidden here, not in the load callback, because a
                            // successful load hands over to this message.
                            hideProgressIndicator();
                            refreshOptionsMenu();
                            break;
                    }
                } else {
                    Logger.logLine("SubscriptionDetailActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                }
            }
        }
    }

    /**
     * Runs every server request for this screen. refreshActive admits one request at a time. The
     * activity field is set only while the screen is resumed; a callback that finds it null only
     * resets progress, the gate and the tracked call, and shows nothing. Each call is added to
     * networkCalls before it is enqueued and removed in its callback.
     */
    private class SubscriptionActions {
        /**
         * Set by setActivity from onResume and cleared in onPause. It serves as the request
         * context and as the foreground check in callbacks.
         */
        private Activity activity;

        /**
         * Deletes the whole subscription. On success a dialog is shown whose OK closes this
         * screen, and a subscription_delete analytics event is logged with the team id,
         * subscription id and category. Server error messages are shown as sent; other failures
         * show the delete-failed message.
         */
        void deleteSubscription() {
            Logger.logLine("SubscriptionDetailActivity", "deleteSubscription()");
            // The gate is taken before the checks. Every early exit clears it again: the detached
            // case here, the no-network case inside checkNetwork and here again.
            if (!refreshActive) {
                refreshActive = true;
                if (activity == null) {
                    refreshActive = false;
                } else if (!checkNetwork()) {
                    refreshActive = false;
                } else {
                    showProgressIndicator();
                    Call<CommonResponse> requestObj = RequestManager.getInstance().
                            getSubscriptionService(activity).
                            deleteSubscription(subscriptionId);
                    networkCalls.add(requestObj);
                    requestObj.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            // Detached while the screen is still alive (paused): the progress
                            // indicator and gate are reset so that a later request is not blocked.
                            if (activity == null && !isFinishing()) {
                                hideProgressIndicator();
                                refreshActive = false;
                                networkCalls.remove(call);
                            }

                            // Only an attached, non-finishing screen shows a result.
                            if (activity == null || activity.isFinishing()) {
                                // do nothing
                            } else {
                                networkCalls.remove(call);
                                refreshActive = false;
                                hideProgressIndicator();
                                Logger.logMessage("SubscriptionDetailActivity", "deleteSubscription(): ERROR Case");

                                // A cancelled call is not reported as a delete failure.
                                if (!call.isCanceled()) {
                                    showMessageRes(R.string.network_error_item_delete_failed);
                                }
                            }
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            if (activity == null && !isFinishing()) {
                                hideProgressIndicator();
                                refreshActive = false;
                                networkCalls.remove(call);
                            }

                            if (activity == null || activity.isFinishing()) {
                                // do nothing
                            } else {
                                networkCalls.remove(call);
                                refreshActive = false;
                                Logger.logMessage("SubscriptionDetailActivity", "deleteSubscription(): Success Case");
                                // Only HTTP success with status 200 in the body counts as a
                                // delete. A 200 body with another status shows the server's error
                                // message, if there is one.
                                if ((response != null) && response.isSuccessful()) {
                                    CommonResponse loginResponse = response.body();
                                    if (loginResponse != null) {
                                        if (loginResponse.status == 200) {
                                            Logger.logMessage("SubscriptionDetailActivity", "deleteSubscription : success " + 200);

                                            showAlertDialog(createAlertDialogBuilder()
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.item_deleted_successfully)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            finish();
                                                        }
                                                    }));

                                            AnalyticsEvents.logEventDetails(activity, "subscription_delete",
                                                    teamId,
                                                    subscriptionId, category);

                                            hideProgressIndicator();
                                        } else {
                                            Logger.logMessage("SubscriptionDetailActivity", "deleteSubscription(): Success Case: error case");
                                            hideProgressIndicator();
                                            if (loginResponse.error != null) {
                                                Logger.logMessage("SubscriptionDetailActivity", "code = " + loginResponse.error.code);
                                                Logger.logMessage("SubscriptionDetailActivity", "msg = " + loginResponse.error.msg);
                                                showMessageText(loginResponse.error.msg);
                                            }
                                        }
                                    } else {
                                        hideProgressIndicator();
                                    }
                                } else {
                                    hideProgressIndicator();

                                    // For a non-2xx response, the error body is parsed into the
                                    // common response type so the server's own message can be
                                    // shown.
                                    if (response != null) {
                                        Logger.logMessage("SubscriptionDetailActivity", "deleteSubscription(): Un-success Case: " + response.message());
                                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                        if ((errorResponse != null) && (errorResponse.error != null)) {
                                            Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                            Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                            showMessageText(errorResponse.error.msg);
                                        } else {
                                            showMessageRes(R.string.network_error_item_delete_failed);
                                        }
                                    } else {
                                        Logger.logMessage("SubscriptionDetailActivity", "deleteSubscription(): Un-success Case");
                                        showMessageRes(R.string.network_error_item_delete_failed);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Fetches the subscription detail. On success the response is posted to the handler as
         * message 1, which renders it and hides the progress indicator. Every error path hides
         * progress here and shows the server message or the generic network error. Member-change
         * requests call this after their gate has been cleared.
         */
        void loadSubscriptionDetail() {
            Logger.logMessage("SubscriptionDetailActivity", "getSubscriptionDetail()");
            if (!refreshActive) {
                refreshActive = true;
                if (activity == null) {
                    refreshActive = false;
                } else if (!checkNetwork()) {
                    refreshActive = false;
                } else {
                    showProgressIndicator();
                    Call<SubscriptionDetailResponse> requestObj = RequestManager.getInstance().getSubscriptionService(activity).getSubscriptionDetail(subscriptionId);
                    networkCalls.add(requestObj);
                    requestObj.enqueue(new Callback<SubscriptionDetailResponse>() {
                        @Override
                        public void onFailure(Call<SubscriptionDetailResponse> call, Throwable t) {
                            if (activity == null && !isFinishing()) {
                                hideProgressIndicator();
                                refreshActive = false;
                                networkCalls.remove(call);
                            }

                            // Unlike the delete flow, this only checks for detachment, so a
                            // finishing but attached screen still clears its state here.
                            if (activity == null) {
                                // do nothing
                            } else {
                                networkCalls.remove(call);
                                refreshActive = false;
                                Logger.logMessage("SubscriptionDetailActivity", "getSubscriptionDetail(): ERROR Case");

                                if (!call.isCanceled()) {
                                    showMessageRes(R.string.network_error);
                                }

                                hideProgressIndicator();
                            }
                        }

                        @Override
                        public void onResponse(Call<SubscriptionDetailResponse> call, Response<SubscriptionDetailResponse> response) {
                            if (activity == null && !isFinishing()) {
                                hideProgressIndicator();
                                refreshActive = false;
                                networkCalls.remove(call);
                            }

                            if (activity == null) {
                                // do nothing
                            } else {
                                networkCalls.remove(call);
                                refreshActive = false;
                                Logger.logMessage("SubscriptionDetailActivity", "getSubscriptionDetail(): Success Case");
                                if ((response != null) && response.isSuccessful()) {
                                    SubscriptionDetailResponse subscriptionItemListResponse = response.body();
                                    if (subscriptionItemListResponse != null) {
                                        if (subscriptionItemListResponse.status == 200) {
                                            Logger.logMessage("SubscriptionDetailActivity", "Subscription detail downloaded");
                                            // The response object is passed as the message
                                            // payload. Rendering is done by the handler rather
                                            // than inside this callback.
                                            Message message = activityHandler.obtainMessage(1, subscriptionItemListResponse);
                                            activityHandler.sendMessage(message);
                                        } else {
                                            Logger.logMessage("SubscriptionDetailActivity", "getSubscriptionDetail(): Success Case: error case");
                                            if (subscriptionItemListResponse.error != null) {
                                                Logger.logMessage("SubscriptionDetailActivity", "code = " + subscriptionItemListResponse.error.code);
                                                Logger.logMessage("SubscriptionDetailActivity", "msg = " + subscriptionItemListResponse.error.msg);

                                                showMessageText(subscriptionItemListResponse.error.msg);
                                            }

                                            hideProgressIndicator();
                                        }
                                    } else {
                                        hideProgressIndicator();
                                    }
                                } else {
                                    hideProgressIndicator();
                                    if (response != null) {
                                        Logger.logMessage("SubscriptionDetailActivity", "getSubscriptionDetail(): Un-success Case: " + response.message());
                                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                        if ((errorResponse != null) && (errorResponse.error != null)) {
                                            Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                            Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                            showMessageText(errorResponse.error.msg);

                                        } else {
                                            showMessageRes(R.string.network_error);
                                        }
                                    } else {
                                        Logger.logMessage("SubscriptionDetailActivity", "getSubscriptionDetail(): Un-success Case");
                                        showMessageRes(R.string.network_error);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Returns whether a request may start. When the screen is detached it returns false and
         * does nothing else. When there is no network it also hides progress, releases the
         * refreshActive gate and shows a no-network alert. Callers rely on that reset and return
         * without clearing the gate themselves.
         */
        boolean checkNetwork() {
            if (activity == null) {
                return false;
            } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("SubscriptionDetailActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                refreshActive = false;

                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }));

                return false;
            }
            return true;
        }

        /**
         * Looks up payment cards before subscribing a member. If cards exist, the card picker
         * opens in select-only mode; otherwise the add-card screen opens with the save option
         * hidden and auto-save on. Both use request code 1, so the chosen card comes back through
         * onActivityResult. Failures show the no-network title and message.
         */
        void loadPaymentCards(final boolean isGetSelfMembersCard) {
            Logger.logMessage("SubscriptionDetailActivity", "loadPaymentCards()");
            if (!refreshActive) {
                refreshActive = true;

                if (activity == null) {
                    refreshActive = false;
                    return;
                }

                if (!checkNetwork()) {
                    refreshActive = false;
                    return;
                }

                showProgressIndicator();

                String memberId = null;
                String teamId = null;
                // Member and team ids are sent only when a payment manager acts on another
                // member's row. For the user's own row, or without the permission, both stay null.
                if (canManagePayment && !isGetSelfMembersCard) {
                    memberId = SubscriptionDetailActivity.this.selectedMemberId;
                    teamId = SubscriptionDetailActivity.this.teamId;
                }
                Call<PaymentCardsResponse> requestObj = RequestManager.getInstance().getPaymentService(activity).getPaymentCards(memberId, teamId, false);
                networkCalls.add(requestObj);
                requestObj.enqueue(new Callback<PaymentCardsResponse>() {
                    @Override
                    public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {
                        // Both callbacks notify RequestManager that a payment call has finished
                        // before any other check, even when the screen is detached.
                        RequestManager.getInstance().onPaymentCallFinished();
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            refreshActive = false;
                            networkCalls.remove(call);
                        }

                        if (activity == null || isFinishing()) {
                            // do nothing
                        } else {
                            networkCalls.remove(call);
                            refreshActive = false;
                            Logger.logMessage("SubscriptionDetailActivity", "loadPaymentCards(): ERROR Case");

                            if (!call.isCanceled()) {
                                showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
                            }

                            hideProgressIndicator();
                        }
                    }

                    @Override
                    public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {
                        RequestManager.getInstance().onPaymentCallFinished();
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            refreshActive = false;
                            networkCalls.remove(call);
                        }

                        if (activity == null || isFinishing()) {
                            // do nothing
                        } else {
                            networkCalls.remove(call);
                            refreshActive = false;

                            Logger.logMessage("SubscriptionDetailActivity", "loadPaymentCards(): Success Case");
                            if ((response != null) && response.isSuccessful()) {

                                PaymentCardsResponse cardsResponse = response.body();

                                if (cardsResponse != null) {
                                    if (cardsResponse.status == 200) {
                                        Logger.logMessage("SubscriptionDetailActivity", "User Cards downloaded");

                                        hideProgressIndicator();

                                        // A non-empty card list goes to the picker. A null or
                                        // empty list goes straight to adding a card, with the same
                                        // member and team targeting.
                                        if (cardsResponse.cards != null && !cardsResponse.cards.isEmpty()) {
                                            Intent intent = new Intent(SubscriptionDetailActivity.this, PaymentMethodActivity.class);
                                            if (canManagePayment && !isGetSelfMembersCard) {
                                                intent.putExtra("PaymentMethodActivity#TEAM_ID", SubscriptionDetailActivity.this.teamId);
                                                intent.putExtra("PaymentMethodActivity#MEMBER_ID", selectedMemberId);
                                            }
                                            intent.putExtra("PaymentMethodActivity#SELECT_CARD", true);
                                            intent.putExtra("PaymentMethodActivity#ONLY_CAN_SELECT_CARD", true);
                                            SubscriptionDetailActivity.this.startActivityForResult(intent, 1);
                                        } else {
                                            Intent intent = new Intent(SubscriptionDetailActivity.this, AddCreditCardActivity.class);

                                            if (canManagePayment && !isGetSelfMembersCard) {
                                                intent.putExtra("AddCreditCardActivity#TEAM_ID", SubscriptionDetailActivity.this.teamId);
                                                intent.putExtra("AddCreditCardActivity#MEMBER_ID", selectedMemberId);
                                            }
                                            intent.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", false);
                                            intent.putExtra("AddCreditCardActivity#AUTO_SAVE_CARD", true);
                                            SubscriptionDetailActivity.this.startActivityForResult(intent, 1);
                                        }
                                    } else {
                                        Logger.logMessage("SubscriptionDetailActivity", "loadPaymentCards(): Success Case: error case");
                                        if (cardsResponse.error != null) {
                                            Logger.logMessage("SubscriptionDetailActivity", "code = " + cardsResponse.error.code);
                                            Logger.logMessage("SubscriptionDetailActivity", "msg = " + cardsResponse.error.msg);
                                            showMessageText(cardsResponse.error.msg);

                                        }
                                        hideProgressIndicator();
                                    }
                                } else {
                                    hideProgressIndicator();
                                }
                            } else {
                                hideProgressIndicator();

                                if (response != null) {
                                    Logger.logMessage("SubscriptionDetailActivity", "loadPaymentCards(): Un-success Case: " + response.message());
                                    CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                    if ((errorResponse != null) && (errorResponse.error != null)) {
                                        Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                        Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                        showMessageText(errorResponse.error.msg);

                                    } else {
                                        showMessageRes(R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage("SubscriptionDetailActivity", "loadPaymentCards(): Un-success Case");
                                    showMessageRes(R.string.network_error);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Removes one member from the subscription by their subscription item id. On success it
         * logs an analytics event, shows a toast and reloads the detail. The detached early exit
         * also hides progress.
         */
        void removeMember(String memberSubscriptionItemId) {
            Logger.logLine("SubscriptionDetailActivity", "removeMember() mIsRefreshActive = " + refreshActive);
            if (refreshActive) {
                return;
            }

            refreshActive = true;

            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            // No reset is needed here, because checkNetwork already clears the gate and hides
            // progress when it fails.
            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> requestCall = RequestManager.getInstance().getSubscriptionService(activity).removeMember(memberSubscriptionItemId);
            networkCalls.add(requestCall);
            requestCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        hideProgressIndicator();
                        Logger.logMessage("SubscriptionDetailActivity", "removeMember(): ERROR Case");

                        if (call.isCanceled() == false) {
                            showMessageRes(R.string.network_error_item_delete_failed);
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Only the response path notifies RequestManager that a subscription call has
                    // finished; the failure path does not.
                    RequestManager.getInstance().onSubscriptionCallFinished();

                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        // The gate is cleared before the success branch calls
                        // loadSubscriptionDetail, which would otherwise see refreshActive still
                        // set and return without loading.
                        refreshActive = false;
                        Logger.logMessage("SubscriptionDetailActivity", "removeMember(): Success Case");
                        if ((response != null) && response.isSuccessful()) {
                            CommonResponse loginResponse = response.body();
                            if (loginResponse != null) {
                                if (loginResponse.status == 200) {
                                    Logger.logMessage("SubscriptionDetailActivity", "removeMember : success " + 200);
                                    AnalyticsEvents.logEventDetails(activity, "subscription_removed_from_member",
                                            teamId,
                                            subscriptionId, memberSubscriptionItemId);
                                    ToastUtils.showToastRes(R.string.member_unassigned, SubscriptionDetailActivity.this, false);
                                    SubscriptionActions.this.loadSubscriptionDetail();
                                } else {
                                    Logger.logMessage("SubscriptionDetailActivity", "removeMember(): Success Case: error case");
                                    if (loginResponse.error != null) {
                                        Logger.logMessage("SubscriptionDetailActivity", "code = " + loginResponse.error.code);
                                        Logger.logMessage("SubscriptionDetailActivity", "msg = " + loginResponse.error.msg);

                                        showMessageText(loginResponse.error.msg);
                                    }
                                }
                            }
                        } else {
                            if (response != null) {
                                Logger.logMessage("SubscriptionDetailActivity", "removeMember(): Un-success Case: " + response.message());
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                if ((errorResponse != null) && (errorResponse.error != null)) {
                                    Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                    Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                    showMessageText(errorResponse.error.msg);

                                } else {
                                    showMessageRes(R.string.network_error_item_delete_failed);
                                }
                            } else {
                                Logger.logMessage("SubscriptionDetailActivity", "removeMember(): Un-success Case");
                                showMessageRes(R.string.network_error_item_delete_failed);
                            }
                        }

                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * The only way the activity link is changed. onResume and onActivityResult pass the
         * screen, and onPause passes null.
         */
        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Subscribes the member recorded by the last subscribe-button press, using selectedCard.
         * The precondition is that selectedCard is non-null, which onResume checks before calling.
         * On success it logs an analytics event, shows a toast and reloads the detail.
         */
        void subscribeMember() {
            Logger.logLine("SubscriptionDetailActivity", "subscribeForMember() mIsRefreshActive = " + refreshActive);
            if (refreshActive) {
                return;
            }

            refreshActive = true;
            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // The body carries memberId and cardId, both read from activity fields at call time,
            // not from the row that was pressed.
            HashMap<String, String> cardDetails = new HashMap<String, String>(2);
            cardDetails.put("memberId", selectedMemberId);
            cardDetails.put("cardId", selectedCard.id);

            Call<CommonResponse> requestCall = RequestManager.getInstance().getSubscriptionService(activity).subscribeMember(selectedMemberSubscriptionItemId, cardDetails);
            networkCalls.add(requestCall);
            requestCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        hideProgressIndicator();
                        Logger.logMessage("SubscriptionDetailActivity", "subscribeForMember(): ERROR Case");

                        if (call.isCanceled() == false) {
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().onSubscriptionCallFinished();

                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        Logger.logMessage("SubscriptionDetailActivity", "subscribeForMember(): Success Case");
                        if ((response != null) && response.isSuccessful()) {
                            CommonResponse loginResponse = response.body();
                            if (loginResponse != null) {
                                if (loginResponse.status == 200) {
                                    Logger.logMessage("SubscriptionDetailActivity", "subscribeForMember : success " + 200);
                                    AnalyticsEvents.logEventDetails(activity, "subscription_assign_to_member",
                                            teamId,
                                            subscriptionId, selectedMemberSubscriptionItemId);
                                    ToastUtils.showToastRes(R.string.member_subscribed_successfully,
                                            SubscriptionDetailActivity.this, false);
                                    SubscriptionActions.this.loadSubscriptionDetail();
                                } else {
                                    Logger.logMessage("SubscriptionDetailActivity", "subscribeForMember(): Success Case: error case");
                                    if (loginResponse.error != null) {
                                        Logger.logMessage("SubscriptionDetailActivity", "code = " + loginResponse.error.code);
                                        Logger.logMessage("SubscriptionDetailActivity", "msg = " + loginResponse.error.msg);

                                        showMessageText(loginResponse.error.msg);
                                    }
                                }
                            }
                        } else {
                            if (response != null) {
                                Logger.logMessage("SubscriptionDetailActivity", "subscribeForMember(): Un-success Case: " + response.message());
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                if ((errorResponse != null) && (errorResponse.error != null)) {
                                    Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                    Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                    showMessageText(errorResponse.error.msg);

                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("SubscriptionDetailActivity", "subscribeForMember(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }

                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Ends an active member subscription after the confirmation in the row. On success it logs
         * the same event name that removeMember uses, shows a toast and reloads the detail. Errors
         * show the server message or the generic network error.
         */
        void unsubscribeMember(String memberSubscriptionItemId) {
            Logger.logLine("SubscriptionDetailActivity", "unsubscribeMember() mIsRefreshActive = " + refreshActive);
            if (refreshActive) {
                return;
            }

            refreshActive = true;

            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> requestCall = RequestManager.getInstance().getSubscriptionService(activity).unsubscribeMember(memberSubscriptionItemId);
            networkCalls.add(requestCall);
            requestCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        hideProgressIndicator();
                        Logger.logMessage("SubscriptionDetailActivity", "unsubscribeMember(): ERROR Case");

                        if (call.isCanceled() == false) {
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().onSubscriptionCallFinished();

                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        Logger.logMessage("SubscriptionDetailActivity", "unsubscribeMember(): Success Case");
                        if ((response != null) && response.isSuccessful()) {
                            CommonResponse loginResponse = response.body();
                            if (loginResponse != null) {
                                if (loginResponse.status == 200) {
                                    Logger.logMessage("SubscriptionDetailActivity", "unsubscribeMember : success " + 200);
                                    AnalyticsEvents.logEventDetails(activity, "subscription_removed_from_member",
                                            teamId,
                                            subscriptionId, memberSubscriptionItemId);
                                    ToastUtils.showToastRes(R.string.unsubscribed_successfully,
                                            SubscriptionDetailActivity.this, false);
                                    SubscriptionActions.this.loadSubscriptionDetail();
                                } else {
                                    Logger.logMessage("SubscriptionDetailActivity", "unsubscribeMember(): Success Case: error case");
                                    if (loginResponse.error != null) {
                                        Logger.logMessage("SubscriptionDetailActivity", "code = " + loginResponse.error.code);
                                        Logger.logMessage("SubscriptionDetailActivity", "msg = " + loginResponse.error.msg);

                                        showMessageText(loginResponse.error.msg);
                                    }
                                }
                            }
                        } else {
                            if (response != null) {
                                Logger.logMessage("SubscriptionDetailActivity", "unsubscribeMember(): Un-success Case: " + response.message());
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                if ((errorResponse != null) && (errorResponse.error != null)) {
                                    Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                    Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                    showMessageText(errorResponse.error.msg);

                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("SubscriptionDetailActivity", "unsubscribeMember(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }

                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Sends the price-dialog payload, the nested member map with optional discount fields, for
         * one member's subscription item. On success it logs an analytics event, shows a toast and
         * reloads the detail so the new discounted total is shown.
         */
        void updateMemberSubscription(String memberSubscriptionItemId, HashMap<String, HashMap<String, String>> updatedMemberDetails) {
            Logger.logLine("SubscriptionDetailActivity", "updateMemberSubscriptionInfo() mIsRefreshActive = " + refreshActive);
            if (refreshActive) {
                return;
            }

            refreshActive = true;
            if (activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> requestCall = RequestManager.getInstance().getSubscriptionService(activity).updateMemberSubscription(memberSubscriptionItemId, updatedMemberDetails);
            networkCalls.add(requestCall);
            requestCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        hideProgressIndicator();
                        Logger.logMessage("SubscriptionDetailActivity", "updateMemberSubscriptionInfo(): ERROR Case");

                        if (call.isCanceled() == false) {
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().onSubscriptionCallFinished();

                    if (isFinishing() == false && activity == null) {
                        hideProgressIndicator();
                        refreshActive = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        // do nothing
                    } else {
                        networkCalls.remove(call);
                        refreshActive = false;
                        Logger.logMessage("SubscriptionDetailActivity", "updateMemberSubscriptionInfo(): Success Case");
                        if ((response != null) && response.isSuccessful()) {
                            CommonResponse loginResponse = response.body();
                            if (loginResponse != null) {
                                if (loginResponse.status == 200) {
                                    Logger.logMessage("SubscriptionDetailActivity", "updateMemberSubscriptionInfo : success " + 200);
                                    AnalyticsEvents.logEventDetails(activity, "subscription_updated_for_member",
                                            teamId,
                                            subscriptionId, memberSubscriptionItemId);
                                    ToastUtils.showToastRes(R.string.member_details_updated,
                                            SubscriptionDetailActivity.this, false);
                                    SubscriptionActions.this.loadSubscriptionDetail();
                                } else {
                                    Logger.logMessage("SubscriptionDetailActivity", "updateMemberSubscriptionInfo(): Success Case: error case");
                                    if (loginResponse.error != null) {
                                        Logger.logMessage("SubscriptionDetailActivity", "code = " + loginResponse.error.code);
                                        Logger.logMessage("SubscriptionDetailActivity", "msg = " + loginResponse.error.msg);

                                        showMessageText(loginResponse.error.msg);
                                    }
                                }
                            }
                        } else {
                            if (response != null) {
                                Logger.logMessage("SubscriptionDetailActivity", "updateMemberSubscriptionInfo(): Un-success Case: " + response.message());
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                                if ((errorResponse != null) && (errorResponse.error != null)) {
                                    Logger.logMessage("SubscriptionDetailActivity", "code = " + errorResponse.error.code);
                                    Logger.logMessage("SubscriptionDetailActivity", "msg = " + errorResponse.error.msg);

                                    showMessageText(errorResponse.error.msg);

                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("SubscriptionDetailActivity", "updateMemberSubscriptionInfo(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        }

                        hideProgressIndicator();
                    }
                }
            });
        }
    }
}
