/*
 * Lets a user pick team payment items that are not yet on a member's account and assign them with
 * a quantity, discount and notes. onCreate reads the team, member, currency and payment item ids,
 * then showItemList asks ItemRequester to load the unassigned items. The reply fills allTeamItems
 * and a working copy, unaddedItems, and calls showItemList again, which now opens a picker dialog.
 * Picking an item moves it from unaddedItems into an editable row in the items container, and
 * removing a row moves it back. saveItems reads every row and sends either a single-item request
 * or one multi-item request, while ItemRequester's shared refreshActive flag keeps to one request
 * at a time and its activity reference lives only between resume and pause.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AddMultiTeamItemModel;
import com.brirorix.instateam.model.AddMultiTeamItemsRequest;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.TeamItem;
import com.brirorix.instateam.model.TeamItemListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddItemsInMemberAccount extends BaseActivity  {

    /**
     * allTeamItems is the last list loaded from the server and decides whether showItemList loads
     * or shows the picker. unaddedItems is a separate copy that shrinks as items are picked and
     * grows as rows are removed, and the picker adapter reads this same list object.
     */
    private ArrayList<TeamItem> allTeamItems, unaddedItems;
    /**
     * Set from the launching intent or from restored state in onCreate, and saved again in
     * onSaveInstanceState. currencySymbol is also overwritten by each successful item load and is
     * put in front of every price shown.
     */
    private String teamId, currencySymbol, memberId, paymentItemId;
    /**
     * Card parsed in onActivityResult and applied to a row in onResume, then cleared so it is
     * applied only once.
     */
    private PaymentCard selectedCard;
    /**
     * Payment item id of the row that should receive selectedCard; onResume compares it with each
     * row item's paymentItemId.
     */
    private String linkingPaymentItemId;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * canManageStripeAndCard is read in onCreate and saved with the other settings. refreshActive
     * is true while an ItemRequester call is running, and each request method returns early while
     * it is set. The callbacks reset it unless the activity is detached and finishing.
     */
    private boolean canManageStripeAndCard, refreshActive;
    /**
     * The one dialog on screen at a time, either a message dialog or the item picker.
     * showMessageDialog and showItemList dismiss the old one before replacing it, and a picker row
     * click dismisses it.
     */
    private AlertDialog dialog;
    /**
     * True while the items container holds at least one row; onCreateOptionsMenu reads it to show
     * the assign menu item and the save button.
     */
    private boolean assignMode;
    /**
     * Kept across picker openings so later openings only hand it the current unaddedItems list.
     */
    private UnpurchasedItemsAdapter unpurchasedAdapter;
    /**
     * Network helper whose activity reference is set on create, resume and activity result, and
     * cleared on pause.
     */
    private ItemRequester requester;

    /**
     * Hides the save button until the first row turns assign mode on, and lets any touch on the
     * root view close the keyboard. The touch listener returns false so the touch still reaches
     * the views underneath.
     */
    private void bindViews() {
        Logger.logLine("AddItemsInMemberAccount", "bindViews()");

        findViewById(R.id.Button_save_team_item).setVisibility(View.GONE);
        findViewById(R.id.Button_save_team_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItems();
            }
        });

        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboard(AddItemsInMemberAccount.this, findViewById(R.id.root_view));
                return false;
            }
        });

    }

    /**
     * Fetches the image loader singleton once so every row and adapter bind reuses it.
     */
    private ImageLoader getImageLoader() {
        if(imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }
    /**
     * Built once and reused. The same placeholder shows while loading, for an empty URL and on
     * failure, and loaded bitmaps are cached in memory and on disk.
     */
    private DisplayImageOptions getImageOptions() {
        if(imageOptions == null) {
            DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
            displayOptionsBuilder.showImageOnLoading(R.drawable.ic_load_img);
            displayOptionsBuilder.showImageForEmptyUri(R.drawable.ic_load_img);
            displayOptionsBuilder.showImageOnFail(R.drawable.ic_load_img);
            displayOptionsBuilder.cacheInMemory(true);
            displayOptionsBuilder.cacheOnDisk(true);
            displayOptionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
            imageOptions = displayOptionsBuilder.build();
        }
        return imageOptions;
    }
    /**
     * Returns the requester made in onCreate, creating one if it is still null.
     */
    private ItemRequester getItemRequester() {
        if(requester == null) {
            requester = new ItemRequester();
        }
        return requester;
    }

    /**
     * Runs for both the back key and the up button. With at least one row it asks whether to save:
     * Save calls saveItems and Discard finishes. With no rows the screen closes at once.
     */
    private void confirmExit() {
        LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.LinearLayout_items_container);

        if(itemsContainer.getChildCount() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", getResources().getString(R.string.do_you_want_to_save_changes));
            bundle.putBoolean("AddItemsInMemberAccount#ASK_TO_SAVE_CHANGES", true);

            showMessageDialog(1, bundle);
        } else {
            finish();
        }
    }

    /**
     * Shows the up arrow; its clicks arrive in onOptionsItemSelected as android.R.id.home and go
     * through confirmExit.
     */
    private void setupActionBar() {
        Logger.logMessage("AddItemsInMemberAccount", "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // ***************** UI Related Actions *****************
    private void showMessageDialog(int dialogType, Bundle bundle) {
        // A bundle missing the title or the message key shows nothing. Every caller in this class
        // puts both.
        if(bundle == null || !bundle.containsKey("AddItemsInMemberAccount#DIALOG_TITLE")
                || !bundle.containsKey("AddItemsInMemberAccount#DIALOG_MESSAGE")) {
            Logger.logMessage("AddItemsInMemberAccount", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AddItemsInMemberAccount.this);
        // Consumes the first press of the search key so the dialog does not act on it; every other
        // key falls through to the default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                }

                return false;
            }
        });

        builder.setTitle(bundle.getString("AddItemsInMemberAccount#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("AddItemsInMemberAccount#DIALOG_MESSAGE"));

        // Only type 1 adds buttons, so any other type would show a title and message with no
        // buttons. With ASK_TO_SAVE_CHANGES it offers Save or Discard. Otherwise it shows a single
        // OK that finishes the screen only when CLOSE_SCREEN is true, as after a successful add or
        // an empty item list.
        switch (dialogType) {
            case 1: {
                if(bundle.getBoolean("AddItemsInMemberAccount#ASK_TO_SAVE_CHANGES")) {
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AddItemsInMemberAccount.this.dialog.dismiss();
                            saveItems();
                        }
                    });
                    builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AddItemsInMemberAccount.this.dialog.dismiss();
                            finish();
                        }
                    });
                } else {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AddItemsInMemberAccount.this.dialog.dismiss();

                            // A missing CLOSE_SCREEN key reads as false, so plain messages such as
                            // errors leave the screen open.
                            if (bundle.getBoolean("AddItemsInMemberAccount#CLOSE_SCREEN")) {
                                finish();
                            }
                        }
                    });
                }
                break;
            }
        }

        // Dismissing the earlier dialog first keeps at most one open, so the field always points
        // at the visible one.
        if (AddItemsInMemberAccount.this.dialog != null) {
            AddItemsInMemberAccount.this.dialog.dismiss();
        }

        AddItemsInMemberAccount.this.dialog = builder.create();
        AddItemsInMemberAccount.this.dialog.setCanceledOnTouchOutside(true);
        AddItemsInMemberAccount.this.dialog.show();
    }

    /**
     * Inflates an editable row for a picked item and appends it to the items container. The row
     * starts at quantity 1, shows the member price for one unit and hides its card controls. A
     * shared text watcher keeps the shown member price in step with edits to quantity and
     * discount.
     */
    private void addItemRow(TeamItem item) {
        Logger.logMessage("AddItemsInMemberAccount", "showItemAssignField()");

        LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.LinearLayout_items_container);
        final View row = getLayoutInflater().inflate(R.layout.row_for_add_team_item, null, false);

        // saveItems, onResume and the remove button read the item back from this tag.
        row.setTag(item);

        row.findViewById(R.id.ImageView_remove_item_locally).setVisibility(View.VISIBLE);
        row.findViewById(R.id.ImageView_remove_item_locally).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The removed item goes back to the end of unaddedItems so the picker can offer it
                // again.
                unaddedItems.add((TeamItem) row.getTag());
                itemsContainer.removeView(row);

                // Removing the last row leaves assign mode, which hides the save button and the
                // assign menu item.
                if(itemsContainer.getChildCount() == 0) {
                    assignMode = false;
                    refreshOptionsMenu();
                }
            }
        });

        // Checked before addView, so a count of zero means this is the first row and assign mode
        // starts.
        if(itemsContainer.getChildCount() == 0) {
            assignMode = true;
            refreshOptionsMenu();
        }

        ((TextView) row.findViewById(R.id.TextView_item_name)).setText(item.name);
        ((TextView) row.findViewById(R.id.TextView_item_price)).setText(getResources().getString(R.string.price_with_colon)
                + " " + currencySymbol + UiUtils.formatMoney(item.price));

        // An empty or null due date hides the line; otherwise it shows the date in the default
        // display format.
        if(TextUtils.isEmpty(item.dueDate)) {
            row.findViewById(R.id.TextView_payment_due_date).setVisibility(View.GONE);
        } else {
            row.findViewById(R.id.TextView_payment_due_date).setVisibility(View.VISIBLE);
            ((TextView) row.findViewById(R.id.TextView_payment_due_date))
                    .setText(getString(R.string.payment_due_date_with_colon) + " " + DateHelper.getDisplayDateDefault(item.dueDate));
        }

        ((EditText) row.findViewById(R.id.EditText_team_item_qty)).setText("1");
        ((EditText) row.findViewById(R.id.EditText_item_notes)).setText(item.memberNotes);

        // Card views start hidden for a new row. onResume shows the card container again when a
        // card is linked to this row's item.
        row.findViewById(R.id.TextView_card_activity_logs).setVisibility(View.GONE);

        row.findViewById(R.id.TextView_credit_card).setVisibility(View.GONE);
        row.findViewById(R.id.TextView_link_credit_card).setVisibility(View.GONE);
        row.findViewById(R.id.TextView_unlink_credit_card).setVisibility(View.GONE);
        row.findViewById(R.id.RelativeLayout_credit_card_container).setVisibility(View.GONE);

        final ImageView thumbnailView = (ImageView) row.findViewById(R.id.ImageView_thumbnail);
        // A row thumbnail loads only when the item has a non-empty URL; otherwise the layout's own
        // image stays.
        if(item.thumbnail != null && !TextUtils.isEmpty(item.thumbnail.url)) {
            ImageViewAware imageViewAware = new ImageViewAware(thumbnailView, false);

            getImageLoader().displayImage(
                    item.thumbnail.url,
                    imageViewAware,
                    getImageOptions(),
                    new ImageFailListener(AddItemsInMemberAccount.this, imageViewAware) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The bitmap is set only when the view still has a context and a
                            // bitmap actually arrived.
                            if(view != null && view.getContext() != null && loadedImage != null) {
                                thumbnailView.setImageBitmap(loadedImage);
                            }
                        }
                    });
        }

        // Starts at the net amount for quantity 1 with no discount, matching the quantity field
        // preset to 1 above.
        final TextView memberPriceView = ((TextView) row.findViewById(R.id.TextView_member_price_value));
        memberPriceView.setText(currencySymbol + " " + UiUtils.formatNetAmount(item.price, 1, 0));

        final EditText AutoCompleteTextView_discount = (EditText) row.findViewById(R.id.EditText_discount);
        final RadioGroup RadioGroup_discount_option_container = (RadioGroup) row.findViewById(R.id.RadioGroup_discount_option_container);

        // A freshly inflated row has no tag, so the discount type is preselected from the item.
        // Amount is chosen when it has a fixed discount, else percent when it has a percentage,
        // else neither. The tag marks the preselection as done.
        if(RadioGroup_discount_option_container.getTag() == null) {
            if (item.discount > 0) {
                ((RadioButton) RadioGroup_discount_option_container.findViewById(R.id.RadioButton_amount)).setChecked(true);
            } else if (item.discountPercentage > 0) {
                ((RadioButton) RadioGroup_discount_option_container.findViewById(R.id.RadioButton_percent)).setChecked(true);
            }
            RadioGroup_discount_option_container.setTag("once");
        }

        // With no button checked, getCheckedRadioButtonId returns -1. That case falls into the
        // percent branch here and in every price calculation below.
        if(RadioGroup_discount_option_container.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
            ((TextView) row.findViewById(R.id.TextView_discount_symbol)).setText("( "+ currencySymbol +" )");
        } else {
            ((TextView) row.findViewById(R.id.TextView_discount_symbol)).setText("( % )");
        }

        // Attached after the preselection so that setting the initial choice does not clear
        // anything. Switching type clears the discount, which fires the text watcher and resets
        // the member price to the undiscounted amount. It then updates the unit label and closes
        // the keyboard.
        RadioGroup_discount_option_container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AutoCompleteTextView_discount.setText(null);

                if(checkedId == R.id.RadioButton_amount) {
                    ((TextView) row.findViewById(R.id.TextView_discount_symbol)).setText("( "+ currencySymbol +" )");
                } else {
                    ((TextView) row.findViewById(R.id.TextView_discount_symbol)).setText("( % )");
                }

                UiUtils.hideKeyboard(AddItemsInMemberAccount.this, row);
            }
        });

        // keep cursor at last
        AutoCompleteTextView_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting runs after the click has placed the cursor, so the selection then moves
                // to the end of the trimmed text.
                AutoCompleteTextView_discount.post(new Runnable() {
                    @Override
                    public void run() {
                        AutoCompleteTextView_discount.setSelection(
                                AutoCompleteTextView_discount.getText().toString().trim().length());
                    }
                });
            }
        });

        // keep cursor at last
        AutoCompleteTextView_discount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posted for the same reason as the click handler, so the cursor placed by
                    // gaining focus is moved afterwards.
                    AutoCompleteTextView_discount.post(new Runnable() {
                        @Override
                        public void run() {
                            AutoCompleteTextView_discount.setSelection(
                                    AutoCompleteTextView_discount.getText().toString().trim().length());
                        }
                    });
                }
            }
        });

        // Shared by the quantity and discount fields, so an edit to either one recomputes the
        // member price from both values.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable != null) {

                    // Amount mode uses the typed value as the whole discount. Percent mode turns
                    // it into money for the full quantity: 10 percent of price 20 at quantity 3
                    // gives 10 * 20 * 0.01 * 3 = 6.
                    double discountValue = 0;
                    int qty = 0;

                    String qtyString = ((EditText)row.findViewById(R.id.EditText_team_item_qty)).getText().toString().trim();
                    if(!TextUtils.isEmpty(qtyString)) {
                        qty = UiUtils.parseIntSafe(qtyString);
                    }

                    if(RadioGroup_discount_option_container.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                        String discountString = AutoCompleteTextView_discount.getText().toString().trim();

                        if (!TextUtils.isEmpty(discountString)) {
                            discountValue = UiUtils.parseDoubleSafe(discountString);
                        }
                    } else {
                        String discountString = AutoCompleteTextView_discount.getText().toString();

                        if (!TextUtils.isEmpty(discountString)) {
                            discountValue = ((UiUtils.parseDoubleSafe(discountString) * item.price * 0.01)) * qty;
                        }
                    }


                    // A quantity of zero, including an empty field, only shows a warning and
                    // leaves the price text as it was.
                    if(qty == 0) {
                        ToastUtils.showToast(R.string.please_enter_qty, AddItemsInMemberAccount.this, false);
                    } else if(discountValue > 0 && UiUtils.parseDoubleSafe(UiUtils.formatNetAmount(item.price, qty, discountValue)) <= 0) {
                        // Reached when the discount leaves a net amount of zero or less. The
                        // warning depends on the discount type, the price falls back to no
                        // discount, and the field is cleared, which runs this watcher again with
                        // an empty discount.
                        if(RadioGroup_discount_option_container.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                            ToastUtils.showToast(R.string.enter_valid_discount, AddItemsInMemberAccount.this, false);
                        } else {
                            ToastUtils.showToast(R.string.set_less_than_100, AddItemsInMemberAccount.this, false);
                        }

                        memberPriceView.setText(currencySymbol +" "+ UiUtils.formatNetAmount(item.price, qty, 0));
                        AutoCompleteTextView_discount.setText(null);
                    } else {
                        memberPriceView.setText(currencySymbol +" "+ UiUtils.formatNetAmount(item.price, qty, discountValue));
                    }
                }
            }
        };

        ((EditText) row.findViewById(R.id.EditText_team_item_qty)).addTextChangedListener(textWatcher);
        AutoCompleteTextView_discount.addTextChangedListener(textWatcher);

        // Touches on the row close the keyboard but return false, so the row's own views still
        // receive them.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboard(AddItemsInMemberAccount.this, row);
                return false;
            }
        });

        itemsContainer.addView(row);
    }

    /**
     * With no items loaded it asks ItemRequester to load them, and a successful load calls back
     * here, now with items, to open the picker. With items loaded but none left unpicked, it shows
     * a message that keeps the screen open.
     */
    private void showItemList() {
        Logger.logLine("AddItemsInMemberAccount", "showItemList");

        UiUtils.hideKeyboard(AddItemsInMemberAccount.this, findViewById(R.id.root_view));

        // Any open dialog is closed first so the picker or the message replaces it.
        if(AddItemsInMemberAccount.this.dialog != null) {
            AddItemsInMemberAccount.this.dialog.dismiss();
        }

        // Also true after the activity is recreated, because onCreate starts with empty lists and
        // nothing else is restored.
        if(allTeamItems == null || allTeamItems.isEmpty()) {
            getItemRequester().loadNotAddedItems();
        } else {
            if(unaddedItems.isEmpty()) {
                Bundle bundle = new Bundle(3);

                bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", getResources()
                        .getString(R.string.no_more_team_items_to_add));

                showMessageDialog(1, bundle);
                return;
            }

            Resources resources = getResources();
            LayoutInflater layoutInflater = LayoutInflater.from(AddItemsInMemberAccount.this);

            View view = layoutInflater.inflate(R.layout.layout_list_dialog, null);
            view.findViewById(R.id.LinearLayout_buttons_container_ref).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.custom_dialog_textView_title))
                    .setText(resources.getString(R.string.title_select_item));

            RecyclerView RecyclerView_items = (RecyclerView) view.findViewById(R.id.RecyclerView_items);
            RecyclerView_items.setLayoutManager(new NpaLinearLayoutManager(this));

            // The adapter holds a reference to the list it was given, and loadNotAddedItems
            // replaces unaddedItems with a new list. So each opening hands it the current one.
            if(unpurchasedAdapter != null) {
                unpurchasedAdapter.setItems(unaddedItems);
            } else {
                unpurchasedAdapter = new UnpurchasedItemsAdapter(unaddedItems);
            }

            RecyclerView_items.setAdapter(unpurchasedAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The picker has no buttons. setCancelable lets back close it, and picking an item
            // also dismisses it through the adapter.
            AlertDialog alertDialog = builder.create();
            alertDialog.setView(view);
            alertDialog.setCancelable(true);

            AddItemsInMemberAccount.this.dialog = alertDialog;
            AddItemsInMemberAccount.this.dialog.show();
        }
    }

    // Save button clicked
    public void saveItems() {
        // Reached from the save button, the assign menu item and the Save choice in the exit
        // dialog, each of which appears only while rows are present. Each row's quantity, discount
        // and card are read. A single row goes through addMemberPaymentItem with its notes, and
        // several rows are gathered into one AddMultiTeamItemsRequest.
        Logger.logLine("AddItemsInMemberAccount", "onSaveButtonClicked()");

        UiUtils.hideKeyboard(AddItemsInMemberAccount.this, findViewById(R.id.root_view));

        LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.LinearLayout_items_container);
        int childCount = itemsContainer.getChildCount();
        boolean qtyErrorOccured = false;

        // Built up front; the single-row branch sets it to null so the send at the end is skipped.
        AddMultiTeamItemsRequest addMultiTeamItemsRequest = new AddMultiTeamItemsRequest();
        addMultiTeamItemsRequest.teamId = teamId;
        addMultiTeamItemsRequest.memberId = memberId;

        ArrayList<AddMultiTeamItemModel> items = new ArrayList<>();

        for (int index = 0; index < childCount; index++) {
            View currentRow = itemsContainer.getChildAt(index);
            EditText editText = (EditText) currentRow.findViewById(R.id.EditText_team_item_qty);

            int qty = UiUtils.parseIntSafe(editText.getText().toString().trim());

            // A row with an empty, too large or non-positive quantity stops the loop. Rows after it
            // are not checked, and the return below drops everything collected so far, so no
            // request is sent.
            if (qty <= 0) {
                qtyErrorOccured = true;
                break;
            } else {

                // This first pass only checks the discount, using the same formula as the row's
                // text watcher.
                double currentAmount = 0;
                EditText AutoCompleteTextView_discount = (EditText) currentRow.findViewById(R.id.EditText_discount);
                RadioGroup radioGroup = ((RadioGroup) currentRow.findViewById(R.id.RadioGroup_discount_option_container));

                if(radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                    String amount = AutoCompleteTextView_discount.getText().toString().trim();
                    if (!TextUtils.isEmpty(amount)) {
                        currentAmount = UiUtils.parseDoubleSafe(amount);
                    }
                } else {
                    String discountString = AutoCompleteTextView_discount.getText().toString();
                    if (!TextUtils.isEmpty(discountString)) {
                        currentAmount = ((UiUtils.parseDoubleSafe(discountString) * ((TeamItem)(currentRow.getTag())).price * 0.01)) * qty;
                    }
                }

                // An over-large discount is warned about and cleared here, before the values below
                // are read, so that row is sent with no discount instead of the typed one.
                if (currentAmount > 0 && UiUtils.parseDoubleSafe(UiUtils.formatNetAmount(((TeamItem) (currentRow.getTag())).price, qty, currentAmount)) <= 0) {
                    if(radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                        ToastUtils.showToast(R.string.enter_valid_discount, AddItemsInMemberAccount.this, false);
                    } else {
                        ToastUtils.showToast(R.string.set_less_than_100, AddItemsInMemberAccount.this, false);
                    }

                    AutoCompleteTextView_discount.setText(null);
                }

                // The request carries the raw typed value, unlike the money value computed above.
                // A fixed amount goes in discount and a percentage in discountPercentage, and the
                // other stays 0.
                double discount = 0;
                double discountPercentage = 0;

                if(radioGroup.getCheckedRadioButtonId() == R.id.RadioButton_amount) {
                    String amount = ((EditText) currentRow.findViewById(R.id.EditText_discount)).getText().toString().trim();
                    if (!TextUtils.isEmpty(amount)) {
                        discount = UiUtils.parseDoubleSafe(amount);
                    }
                } else {
                    String discountPercentString = ((EditText) currentRow.findViewById(R.id.EditText_discount)).getText().toString().trim();

                    if (!TextUtils.isEmpty(discountPercentString)) {
                        discountPercentage = UiUtils.parseDoubleSafe(discountPercentString);
                    }
                }


                // cardId stays null when the row's item has no linked card.
                String cardId = null;

                if(((TeamItem) (currentRow.getTag())).card != null)
                    cardId = ((TeamItem) (currentRow.getTag())).card.id;

                // childCount, not the number of collected rows, chooses the path: a container with
                // one row sends a single-item call straight away.
                if(childCount == 1) {
                    addMultiTeamItemsRequest = null;

                    getItemRequester().addMemberPaymentItem(
                            qty,
                            discount,
                            discountPercentage,
                            ((TeamItem) (currentRow.getTag())).paymentItemId,
                                ((EditText) currentRow.findViewById(R.id.EditText_item_notes)).getText().toString().trim(),
                            cardId);

                } else {
                    AddMultiTeamItemModel addMultiTeamItemModel = new AddMultiTeamItemModel();
                    addMultiTeamItemModel.paymentItemId = ((TeamItem) (currentRow.getTag())).paymentItemId;
                    addMultiTeamItemModel.quantity = Integer.parseInt(editText.getText().toString().trim());

                    addMultiTeamItemModel.discount = discount;
                    addMultiTeamItemModel.discountPercentage = discountPercentage;

                    addMultiTeamItemModel.cardId = cardId;

                    items.add(addMultiTeamItemModel);
                }
            }
        }

        Bundle bundle = new Bundle();
        Resources resources = getResources();

        if (qtyErrorOccured) {
            bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources.getString(R.string.app_name));
            bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources.getString(R.string.please_enter_qty));
            showMessageDialog(1, bundle);

            return;
        }

        if (addMultiTeamItemsRequest != null) {
            addMultiTeamItemsRequest.items = items;
            getItemRequester().addMultipleItems(addMultiTeamItemsRequest);
        }
    }
    // ***************** UI Related Actions End *****************

    // ==================================================== ActivityResult Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Can run before onResume when returning from another screen. It therefore reattaches the
        // requester itself and hides any progress left from before the launch.
        Logger.logMessage("AddItemsInMemberAccount", "onActivityResult()");

        // A finishing activity skips all handling and only passes the result on.
        if(isFinishing()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        getItemRequester().setActivity(this);
        hideProgressIndicator();

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 returns a chosen card as JSON, which is parsed into selectedCard
                // and applied to the matching row in onResume. An empty extra clears the row being
                // linked instead.
                case 1: {
                    Logger.logMessage("AddItemsInMemberAccount", "onActivityResult(): REQUEST_CODE_LINK_CARD");
                    if(data != null) {
                        String creditcardModel = data.getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL");

                        if (!TextUtils.isEmpty(creditcardModel)) {
                            Gson gson = new Gson();

                            selectedCard = gson.fromJson(creditcardModel, PaymentCard.class);
                        } else {
                            linkingPaymentItemId = null;
                        }
                    }
                    break;
                }

                // Any other successful result clears the pending link; results other than
                // RESULT_OK leave it unchanged.
                default: {
                    linkingPaymentItemId = null;
                    break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    // ==================================================== ActivityResult Callbacks Done.

    // ==================================================== Life Cycle Callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On a fresh start the settings come from the intent, and after recreation from the state
        // saved by onSaveInstanceState under the same keys. Rows, loaded items and any open dialog
        // are not restored, so the lists start empty and showItemList reloads them.
        super.onCreate(savedInstanceState);
        Logger.logLine("AddItemsInMemberAccount", "onCreate()");

        requester = new ItemRequester();
        setContentView(R.layout.activity_add_item_in_member_account);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Without extras the ids stay null and are passed as they are to the load request.
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getStringExtra("AddItemsInMemberAccount#STRING_EXTRA_TEAM_ID_WITH_COMMA");
                currencySymbol = intent.getStringExtra("AddItemsInMemberAccount#STRING_EXTRA_CURRENCY_SYMBOL");
                memberId = intent.getStringExtra("AddItemsInMemberAccount#STRING_EXTRA_MEMBER_ID");
                paymentItemId = intent.getStringExtra("AddItemsInMemberAccount#STRING_EXTRA_PAYMENT_ITEM_ID");
                canManageStripeAndCard = intent.getBooleanExtra("AddItemsInMemberAccount#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", false);
            }
        } else {
            teamId = savedInstanceState.getString("AddItemsInMemberAccount#STRING_EXTRA_TEAM_ID_WITH_COMMA");
            currencySymbol = savedInstanceState.getString("AddItemsInMemberAccount#STRING_EXTRA_CURRENCY_SYMBOL");
            memberId = savedInstanceState.getString("AddItemsInMemberAccount#STRING_EXTRA_MEMBER_ID");
            paymentItemId = savedInstanceState.getString("AddItemsInMemberAccount#STRING_EXTRA_PAYMENT_ITEM_ID");
            canManageStripeAndCard = savedInstanceState.getBoolean("AddItemsInMemberAccount#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD");
        }

        allTeamItems = new ArrayList<>();
        unaddedItems = new ArrayList<>();

        bindViews();
        setupActionBar();

        // The requester needs the activity before showItemList, because with empty lists it starts
        // a load that returns early while no activity is set.
        getItemRequester().setActivity(this);
        showItemList();
    }

    /**
     * Rebuilds the menu on each call. The add-item entry is always present. In assign mode a
     * second menu with the save entry is added, and the on-screen button is shown with the Assign
     * label.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("AddItemsInMemberAccount", "onCreateOptionsMenu()");
        // Clearing first keeps the items from being added twice when the menu is rebuilt.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_new_item_menu, menu);

        if(assignMode) {
            getMenuInflater().inflate(R.menu.add_item_in_member_account_menu, menu);
            findViewById(R.id.Button_save_team_item).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.Button_save_team_item)).setText(R.string.assign);

            MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
            View customView = MenuItemCompat.getActionView(saveMenuItem);
            ((TextView) customView.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.assign));

            // A custom action view does not dispatch item clicks by itself. Its click is therefore
            // forwarded to the menu item, which ends in onOptionsItemSelected and saveItems.
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_save, 0);
                }
            });
        } else {
            findViewById(R.id.Button_save_team_item).setVisibility(View.GONE);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled, and it is consumed so that confirmExit decides
        // whether the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("AddItemsInMemberAccount", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case android.R.id.home: {
                confirmExit();
                break;
            }

            // Opens the picker, or starts a load if no items have been loaded yet.
            case R.id.menu_add_item: {
                showItemList();
                break;
            }

            case R.id.menu_save: {
                saveItems();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Closes any open dialog and detaches the requester, so callbacks that arrive while paused
        // skip their dialogs and messages.
        Logger.logLine("AddItemsInMemberAccount", "onPause()");

        if(dialog != null) {
            dialog.dismiss();
        }

        getItemRequester().setActivity(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Reattaches the requester, then applies a card picked in onActivityResult to the row
        // whose item matches linkingPaymentItemId.
        super.onResume();
        Logger.logLine("AddItemsInMemberAccount", "onResume()");

        getItemRequester().setActivity(this);

        if (selectedCard != null) {
            LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.LinearLayout_items_container);
            int childCount = itemsContainer.getChildCount();

            for(int index = 0; index < childCount; index++) {
                View row = itemsContainer.getChildAt(index);

                // Rows with a null tag are skipped, and only the first matching row is updated
                // because the loop breaks after it.
                if(row.getTag() != null && ((TeamItem) (row.getTag())).paymentItemId.equals(linkingPaymentItemId)) {
                    TeamItem item = (TeamItem) (row.getTag());
                    // The TeamItem in the tag is changed in place, so saveItems later sends this
                    // card's id as the row's cardId.
                    item.card = selectedCard;

                    row.setTag(item);

                    ((TextView) row.findViewById(R.id.TextView_link_credit_card)).setText(R.string.unlink_card);

                    row.findViewById(R.id.RelativeLayout_credit_card_container).setVisibility(View.VISIBLE);

                    // Known brand names pick a matching icon; an unknown or empty brand gets the
                    // generic card icon.
                    if (!TextUtils.isEmpty(item.card.brand)) {
                        if (item.card.brand.equals("Visa")) {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_visa));
                        } else if (item.card.brand.equals("American Express")) {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_american_express));
                        } else if (item.card.brand.equals("Diners Club")) {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_diners_club));
                        } else if (item.card.brand.equals("Discover")) {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_discover));
                        } else if (item.card.brand.equals("JCB")) {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_jcb));
                        } else if (item.card.brand.equals("MasterCard")) {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_mastercard));
                        } else {
                            ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_white));
                        }
                    } else {
                        ((ImageView) row.findViewById(R.id.ImageView_card_brand)).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_white));
                    }

                    ((TextView) row.findViewById(R.id.TextView_card_number)).setText(
                            String.format(getResources().getString(R.string.credit_card_short_number_x), item.card.number));

                    break;
                }
            }

            // Cleared whether or not a row matched, so a picked card is applied at most once.
            selectedCard = null;
            linkingPaymentItemId = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("AddItemsInMemberAccount", "onSaveInstanceState()");

        // Saves only the launch settings, which onCreate reads back under the same keys.
        outState.putString("AddItemsInMemberAccount#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        outState.putString("AddItemsInMemberAccount#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
        outState.putString("AddItemsInMemberAccount#STRING_EXTRA_MEMBER_ID", memberId);
        outState.putString("AddItemsInMemberAccount#STRING_EXTRA_PAYMENT_ITEM_ID", paymentItemId);
        outState.putBoolean("AddItemsInMemberAccount#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);

        super.onSaveInstanceState(outState);
    }
    // ==================================================== Life Cycle Callbacks Done.

    // ==================================================== Inner Adaptor Class
    public class UnpurchasedItemsAdapter extends RecyclerView.Adapter<UnpurchasedItemsAdapter.ItemViewHolder> {
        /**
         * The same list object as unaddedItems, so removing by position in the click handler
         * changes both.
         */
        private ArrayList<TeamItem> items;

        public UnpurchasedItemsAdapter(ArrayList<TeamItem> items) {
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_unpurchased_items,parent,false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            final TeamItem item = items.get(position);
            if (item != null) {
                holder.nameView.setText(item.name);
                // The picker shows the raw price value after the symbol, while rows format it
                // through UiUtils.
                holder.priceView.setText(currencySymbol +  item.price);

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker closes before the row is added, and the item is then dropped
                        // from unaddedItems by its bound position. The next opening binds the
                        // shortened list again.
                        dialog.dismiss();
                        addItemRow(item);

                        unaddedItems.remove(position);
                    }
                });

                // A null URL is still passed on, so the loader shows its empty-URL placeholder
                // instead of leaving a recycled holder with an earlier item's image.
                String imageUrl = null;

                if (item.thumbnail != null && !TextUtils.isEmpty(item.thumbnail.url)) {
                    imageUrl = item.thumbnail.url;
                }

                final ImageViewAware imageViewAware = new ImageViewAware(holder.thumbnailView, false);

                getImageLoader().displayImage(
                        imageUrl,
                        imageViewAware,
                        getImageOptions(),
                        new ImageFailListener(AddItemsInMemberAccount.this, imageViewAware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null && loadedImage != null) {
                                    holder.thumbnailView.setImageBitmap(loadedImage);
                                }
                            }
                        });
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        /**
         * Replaces the list and redraws every row; showItemList calls it with the current
         * unaddedItems.
         */
        void setItems(ArrayList<TeamItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, priceView;
            public RelativeLayout rootView;
            public ImageView thumbnailView;

            public ItemViewHolder(View itemView) {
                super(itemView);

                this.nameView = (TextView) itemView.findViewById(R.id.TextView_unpurchased_item_name);
                this.priceView = (TextView) itemView.findViewById(R.id.TextView_item_price);
                this.rootView = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_root_view_unpurchased_item_row);
                thumbnailView = (ImageView) itemView.findViewById(R.id.ImageView_item_thumbnail);
            }
        }
    }
    // ==================================================== Inner Adaptor Class Done.

    // ==================================================== Inner Request Class
    public class ItemRequester {
        /**
         * Holds the activity while it is created or resumed and null after pause. Every request
         * and callback checks it before doing UI work.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without any message when no activity is attached. When offline it also
         * clears the progress indicator and the busy flag set by the caller, then shows a network
         * message, so callers can simply return.
         */
        private boolean isNetworkAvailable() {
            if(activity == null) return false;

            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("AddItemsInMemberAccount", "isNetworkAvailable(): No N/w Available");

                hideProgressIndicator();
                refreshActive = false;

                Bundle bundle = new Bundle(2);
                bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.network_not_available_title));
                bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.network_not_available_msg));
                showMessageDialog(1, bundle);

                return false;
            }

            return true;
        }

        /**
         * Sends one item for the member as a parameter map. refreshActive is set before the
         * activity and network checks, so each of those early exits has to reset it. On a 200
         * status it sets RESULT_OK and shows a success dialog whose OK button closes the screen.
         */
        public void addMemberPaymentItem(final int quantity, final Double discount, final Double discountPercentage, final String paymentItemId,
                             final String memberNotes, final String cardId) {
            Logger.logLine("AddItemsInMemberAccount", "addItem() mIsRefreshActive = "+ refreshActive);
            if (refreshActive) {
                return;
            }

            refreshActive = true;

            if(activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if(!isNetworkAvailable()) return;

            showProgressIndicator();

            final Resources resources = getResources();

            RequestManager.TeamItemApi payService = RequestManager.getInstance().getTeamItemService(activity);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("paymentItemId", paymentItemId);
            parameters.put("memberId", memberId);
            // Numbers go in as text: quantity 2 becomes "2" and a discount of 5 becomes "5.0".
            // cardId is null when the row has no card.
            parameters.put("quantity", quantity + "");
            parameters.put("discount", discount + "");
            parameters.put("discountPercentage", discountPercentage + "");
            parameters.put("memberNotes", memberNotes);
            parameters.put("cardId", cardId);

            Call<CommonResponse> call =
                    payService.addMemberPaymentItem(UiUtils.removeNullValues(parameters));

            // Registered in networkCalls and removed again when a response arrives.
            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();

                    // If the activity is paused but not finishing, the progress indicator and busy
                    // flag are still cleared so later requests can start. The result itself is
                    // dropped by the return below.
                    if(activity == null && !isFinishing()) {
                        networkCalls.remove(call);

                        hideProgressIndicator();
                        refreshActive = false;
                    }

                    if(activity == null) return;

                    networkCalls.remove(call);

                    refreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage("AddItemsInMemberAccount", "addItem(): Success Case");

                    CommonResponse commonResponse = response.body();
                    if (response != null && response.isSuccessful()) {
                        if (commonResponse != null) {
                            // An HTTP success can still carry an error status in the body. In that
                            // case only the server's message is shown, and nothing is shown when
                            // the body has no error.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("AddItemsInMemberAccount", "addItems : success 200");

                                AnalyticsEvents.logTeamItemDetails(activity, "team_item_add_to_member",
                                        teamId, paymentItemId, null);

                                // RESULT_OK tells the launching screen that items were added, and
                                // the OK button on the following dialog finishes with it.
                                setResult(RESULT_OK);

                                Bundle bundle = new Bundle(2);
                                bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources
                                        .getString(R.string.app_name));
                                bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources
                                        .getString(R.string.item_added_successfully));
                                bundle.putBoolean("AddItemsInMemberAccount#CLOSE_SCREEN", true);
                                showMessageDialog(1, bundle);

                            } else {
                                Logger.logMessage("AddItemsInMemberAccount",
                                        "addItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("AddItemsInMemberAccount", "code = " + commonResponse.error.code);
                                    Logger.logMessage("AddItemsInMemberAccount", "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("AddItemsInMemberAccount",
                                "addItem(): Un-success Case: " + response.message());

                        // Error replies are parsed as CommonResponse; when no error can be parsed,
                        // the generic add-failed text is shown.
                        CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
                        if (error != null && error.error != null) {
                            Logger.logMessage("AddItemsInMemberAccount", "code = " + error.error.code);
                            Logger.logMessage("AddItemsInMemberAccount", "msg = " + error.error.msg);
                            showMessageText(error.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_item_add_failed);
                        }
                    } else {
                        Logger.logMessage("AddItemsInMemberAccount",
                                "addItem(): Un-success Case");
                        showMessageRes(R.string.network_error_item_add_failed);
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if(activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                    }

                    if(activity == null) return;

                    refreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage("AddItemsInMemberAccount", "addItem(): ERROR Case ");

                    // A canceled call shows no error dialog.
                    if(!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources.getString(R.string.app_name));
                        bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources.getString(R.string.network_error_item_add_failed));
                        showMessageDialog(1, bundle);
                    }
                }
            });

        }

        /**
         * Sends all collected rows in one request. It follows the same guard and callback rules as
         * addMemberPaymentItem.
         */
        public void addMultipleItems(AddMultiTeamItemsRequest addMultiTeamItemsRequest) {
            Logger.logLine("AddItemsInMemberAccount", "addMultipleItems() mIsRefreshActive = "+ refreshActive);

            if (refreshActive) return;

            refreshActive = true;

            if(activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if(!isNetworkAvailable()) return;

            showProgressIndicator();

            final Resources resources = getResources();

            RequestManager.TeamItemApi payService = RequestManager.getInstance().getTeamItemService(activity);
            // The request object built in saveItems is passed as a whole, carrying teamId,
            // memberId and one model per row.
            Call<CommonResponse> call =
                    payService.addMultiPaymentItems(addMultiTeamItemsRequest);

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // The same cleanup as in addMemberPaymentItem when the activity is paused but
                    // not finishing.
                    if(activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        refreshActive = false;
                    }

                    if(activity == null) return;

                    refreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage("AddItemsInMemberAccount", "addMultipleItems(): ERROR Case");

                    if(!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources.getString(R.string.app_name));
                        bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources.getString(R.string.network_error_item_add_failed));
                        showMessageDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();

                    if(activity == null && !isFinishing()) {
                        networkCalls.remove(call);

                        hideProgressIndicator();
                        refreshActive = false;
                    }

                    if(activity == null) return;

                    networkCalls.remove(call);

                    refreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage("AddItemsInMemberAccount", "addMultipleItems(): Success Case");

                    CommonResponse commonResponse = response.body();
                    if (response != null && response.isSuccessful()) {
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage("AddItemsInMemberAccount", "addMultipleItems : success 200");

                                // Analytics records the literal "Multiple" in place of a single
                                // payment item id.
                                AnalyticsEvents.logTeamItemDetails(activity, "team_item_add_to_member",
                                        teamId, "Multiple", null);

                                setResult(RESULT_OK);

                                Bundle bundle = new Bundle(2);
                                bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources
                                        .getString(R.string.app_name));
                                bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources
                                        .getString(R.string.items_are_added_successfully));
                                bundle.putBoolean("AddItemsInMemberAccount#CLOSE_SCREEN", true);
                                showMessageDialog(1, bundle);

                            } else {
                                Logger.logMessage("AddItemsInMemberAccount",
                                        "addMultipleItems(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("AddItemsInMemberAccount", "code = " + commonResponse.error.code);
                                    Logger.logMessage("AddItemsInMemberAccount", "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("AddItemsInMemberAccount",
                                "addMultipleItems(): Un-success Case: " + response.message());

                        CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
                        if (error != null && error.error != null) {
                            Logger.logMessage("AddItemsInMemberAccount", "code = " + error.error.code);
                            Logger.logMessage("AddItemsInMemberAccount", "msg = " + error.error.msg);
                                showMessageText(error.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_item_add_failed);
                        }
                    } else {
                        Logger.logMessage("AddItemsInMemberAccount",
                                "addMultipleItems(): Un-success Case");
                        showMessageRes(R.string.network_error_item_add_failed);
                    }
                }
            });
        }

        /**
         * Fetches the items that can still be added for teamId, memberId and paymentItemId. On
         * success it replaces both item lists and the currency symbol, then calls showItemList
         * again. An empty result instead shows a message whose OK closes the screen, since nothing
         * can be added.
         */
        public void loadNotAddedItems() {
            Logger.logLine("AddItemsInMemberAccount", "loadNotAddedItemsForMember() mIsRefreshActive = "+ refreshActive);

            if (refreshActive) return;

            refreshActive = true;

            if(activity == null) {
                hideProgressIndicator();
                refreshActive = false;
                return;
            }

            if(!isNetworkAvailable()) return;

            showProgressIndicator();

            final Resources resources = getResources();

            RequestManager.TeamItemApi payService = RequestManager.getInstance().getTeamItemService(activity);
            Call<TeamItemListResponse> call =
                    payService.getUnpaidPaymentItems(teamId, memberId, paymentItemId);

            networkCalls.add(call);

            call.enqueue(new Callback<TeamItemListResponse>() {
                @Override
                public void onFailure(Call<TeamItemListResponse> call, Throwable t) {
                    if(activity == null && !isFinishing()) {
                        networkCalls.remove(call);

                        hideProgressIndicator();
                        refreshActive = false;
                    }

                    if(activity == null) return;

                    networkCalls.remove(call);

                    refreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage("AddItemsInMemberAccount", "loadNotAddedItemsForMember(): ERROR Case");

                    if(!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources.getString(R.string.app_name));
                        // Load failures use the general network error text rather than the
                        // add-failed one.
                        bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources.getString(R.string.network_error));
                        showMessageDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TeamItemListResponse> call, Response<TeamItemListResponse> response) {
                    RequestManager.getInstance().resetTeamItemService();

                    if(activity == null && !isFinishing()) {
                        networkCalls.remove(call);

                        hideProgressIndicator();
                        refreshActive = false;
                    }

                    if(activity == null) return;

                    networkCalls.remove(call);

                    refreshActive = false;

                    hideProgressIndicator();

                    Logger.logMessage("AddItemsInMemberAccount", "loadNotAddedItemsForMember(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        TeamItemListResponse teamItemListResponse = response.body();
                        if (teamItemListResponse != null) {
                            if (teamItemListResponse.status == 200) {
                                Logger.logMessage("AddItemsInMemberAccount",
                                        "loadNotAddedItemsForMember : success 200");

                                // A null item list is stored as an empty one, so allTeamItems is
                                // not null after a successful load.
                                allTeamItems = teamItemListResponse.items == null ?
                                        new ArrayList<TeamItem>() :
                                        teamItemListResponse.items;

                                // A copy, so picking and removing rows change unaddedItems while
                                // allTeamItems keeps the full loaded set.
                                unaddedItems = new ArrayList<>(allTeamItems);

                                currencySymbol = teamItemListResponse.currencySymbol;


                                // showItemList is called only when items arrived, because with an
                                // empty allTeamItems it would request another load.
                                if (teamItemListResponse.items != null && !teamItemListResponse.items.isEmpty()) {
                                    showItemList();
                                } else {
                                    Bundle bundle = new Bundle(3);
                                    bundle.putString("AddItemsInMemberAccount#DIALOG_TITLE", resources
                                            .getString(R.string.app_name));
                                    bundle.putString("AddItemsInMemberAccount#DIALOG_MESSAGE", resources
                                            .getString(R.string.no_items_to_add));
                                    bundle.putBoolean("AddItemsInMemberAccount#CLOSE_SCREEN", true);
                                    showMessageDialog(1, bundle);
                                }
                            } else {
                                Logger.logMessage("AddItemsInMemberAccount",
                                        "loadNotAddedItemsForMember(): Success Case: error case");
                                if (teamItemListResponse.error != null) {
                                    Logger.logMessage("AddItemsInMemberAccount", "code = " + teamItemListResponse.error.code);
                                    Logger.logMessage("AddItemsInMemberAccount", "msg = " + teamItemListResponse.error.msg);
                                    showMessageText(teamItemListResponse.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("AddItemsInMemberAccount",
                                "loadNotAddedItemsForMember(): Un-success Case: " + response.message());

                        CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
                        if (error != null && error.error != null) {
                            Logger.logMessage("AddItemsInMemberAccount", "code = " + error.error.code);
                            Logger.logMessage("AddItemsInMemberAccount", "msg = " + error.error.msg);
                            showMessageText(error.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage("AddItemsInMemberAccount",
                                "loadNotAddedItemsForMember(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }
    }
    // ==================================================== Inner Request Class Done.
}
