/*
 * Shows one payment transaction in full. A PaymentHistory and its DateInfo arrive as Gson JSON
 * strings, read from the launching Intent on first creation or from the saved-state bundle after
 * recreation. onCreate finishes the activity when no transaction can be read. Otherwise bindViews
 * fills the layout once: the avatar, amount, name, team, statement with its in/out icon, status
 * text and colour, transaction id, formatted date and an optional card section.
 * onSaveInstanceState writes both objects back as JSON under the same keys, so the restore branch
 * finds them.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.DateInfo;
import com.brirorix.instateam.model.PaymentHistory;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.UiUtils;

public class TransactionDetailActivity extends BaseActivity {

    /**
     * Used as the Intent extra name and as the saved-state key, so both creation paths look up the
     * transaction JSON the same way.
     */
    public static final String TRANSACTION_KEY = "TransactionDetailActivity#TRANSACTION_ID";
    /**
     * bindViews reads dateInfo.mFullDate with no null check, so a caller that supplies a
     * transaction is expected to supply this JSON as well.
     */
    public static final String TRANSACTION_DATE_KEY = "TransactionDetailActivity#TRANSACTION_DATE";

    /**
     * Stays null only if neither source held non-empty JSON; in that case onCreate finishes before
     * any view is bound.
     */
    private PaymentHistory transaction;
    private DateInfo dateInfo;

    /**
     * Filled lazily by getImageLoader and used only for the thumbnail branch of bindViews.
     */
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("TransactionDetailActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_detail);
        initActionbarItems();
        // A null bundle means first creation, so the Intent is the source. After recreation the
        // values come from the bundle written by onSaveInstanceState instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String transactionString = intent.getStringExtra(TRANSACTION_KEY);
                // A missing or empty extra leaves transaction null, which makes the check after
                // this block end the activity.
                if (!TextUtils.isEmpty(transactionString)) {
                    transaction = new Gson().fromJson(transactionString, PaymentHistory.class);
                }

                transactionString = intent.getStringExtra(TRANSACTION_DATE_KEY);
                if (!TextUtils.isEmpty(transactionString)) {
                    dateInfo = new Gson().fromJson(transactionString, DateInfo.class);
                }
            }

        } else {
            String transactionString = savedInstanceState.getString(TRANSACTION_KEY);
            if (!TextUtils.isEmpty(transactionString)) {
                transaction = new Gson().fromJson(transactionString, PaymentHistory.class);
            }

            transactionString = savedInstanceState.getString(TRANSACTION_DATE_KEY);
            if (!TextUtils.isEmpty(transactionString)) {
                dateInfo = new Gson().fromJson(transactionString, DateInfo.class);
            }
        }

        // The early return is needed because bindViews dereferences transaction throughout and
        // would throw on null.
        if (transaction == null) {
            finish();
            return;
        }

        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes every item already in the menu before the superclass handles it.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    private void initActionbarItems() {
        Logger.logMessage("TransactionDetailActivity", "initActionbarItems()");
        // The up arrow is reported as android.R.id.home, which onOptionsItemSelected turns into
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void bindViews() {
        Logger.logMessage("TransactionDetailActivity", "bindViews()");
        ImageView imageView = (ImageView) findViewById(R.id.ImageView_person_image);
        TextView initialTextView = (TextView) findViewById(R.id.TextView_member_name_initials);

        Resources resources = getResources();
        // Person name
        String fullName = Person.getFullName(transaction.firstName, transaction.lastName, null, false, true);

        // With noImage set, the avatar is a 48dp square InitialsDrawable coloured from the first
        // and last name, with the initials text shown over it. Otherwise the thumbnail URL goes to
        // the image loader, and the initials view keeps the visibility the layout gives it.
        if (transaction.noImage) {
            initialTextView.setVisibility(View.VISIBLE);
            initialTextView.setText(Person.getInitialNameLetters(fullName));
            final int pixelDim = UiUtils.dpToPixels(48.0F);
            imageView.setImageDrawable(new InitialsDrawable(pixelDim, pixelDim, AvatarColors.getColorForNames(transaction.firstName, transaction.lastName), Color.LTGRAY, 1.0F));

        } else {
            // The wrapper and the same instance passed to ImageFailListener let that listener act
            // on this exact image target.
            ImageViewAware imageViewAware = new ImageViewAware(imageView, false);
            getImageLoader().displayImage(transaction.thumbnail, imageViewAware, createDisplayOptions(), new ImageFailListener(this, imageViewAware));
        }

        ((TextView) findViewById(R.id.TextView_amount)).setText(transaction.currencySymbol + UiUtils.formatMoney(transaction.amount));
        ((TextView) findViewById(R.id.TextView_person_name)).setText(fullName);

        ((TextView) findViewById(R.id.TextView_team_name)).setText(transaction.teamName + "\n" + resources.getString(R.string.team_code) + ": " + transaction.teamCode);
        ((TextView) findViewById(R.id.TextView_statement)).setText(resources.getString(transaction.getTransectionTypeResId()) + " " + resources.getString(transaction.getEntityResId()) + " : " + transaction.entityName);

        // The choice rests on isTransactionTypeIn: true puts the incoming icon on the right of the
        // statement text, false puts the outgoing one.
        if (transaction.isTransactionTypeIn()) {
            ((TextView) findViewById(R.id.TextView_statement)).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_payment_in), null);
        } else {
            ((TextView) findViewById(R.id.TextView_statement)).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_payment_out), null);
        }

        ((TextView) findViewById(R.id.TextView_transection_status)).setText(resources.getString(transaction.getTransectionStatusResId()));
        ((TextView) findViewById(R.id.TextView_transection_status)).setTextColor(resources.getColor(transaction.getTransectionStatusColorId()));

        ((TextView) findViewById(R.id.TextView_transaction_id)).setText(transaction.transactionId);
        ((TextView) findViewById(R.id.TextView_transaction_on)).setText(DateHelper.formatDate(dateInfo.mFullDate, "yyyy-MM-dd", "MMM dd, yyyy (EEE) hh:mm a"));


        // The card section appears only when the last four digits are present. A null value hides
        // it with GONE, so it takes no space.
        if (transaction.cardLast4 != null) {
            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);
            ImageView cardTypeImageView = (ImageView) findViewById(R.id.ImageView_card_type);

            // The last four digits fill the placeholder in the short-number string resource
            // through String.format.
            String cardNumberString = String.format(cardTypeImageView.getContext().getResources()
                    .getString(R.string.credit_card_short_number_x), transaction.cardLast4);
            ((TextView) findViewById(R.id.TextView_card_number)).setText(cardNumberString);

            // Brand names are compared exactly and case-sensitively. An empty brand or any value
            // not listed below gets the gray generic card icon.
            if (!TextUtils.isEmpty(transaction.brand)) {
                if (transaction.brand.equals("Visa")) {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_visa));

                } else if (transaction.brand.equals("American Express")) {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_american_express));

                } else if (transaction.brand.equals("Diners Club")) {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_diners_club));

                } else if (transaction.brand.equals("Discover")) {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_discover));

                } else if (transaction.brand.equals("JCB")) {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_jcb));

                } else if (transaction.brand.equals("MasterCard")) {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_mastercard));

                } else {
                    cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_gray));
                }

            } else {
                cardTypeImageView.setImageDrawable(cardTypeImageView.getContext().getResources().getDrawable(R.drawable.ic_card_gray));
            }

            ((TextView) findViewById(R.id.TextView_amount_paid_via_card)).setText(transaction.currencySymbol + UiUtils.formatMoney(transaction.amount));

        } else {
            findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
        }
    }

    /**
     * On first call this caches ImageLoader's process-wide instance; later calls reuse the field.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * A new options object is built on each call. The same person icon covers loading, an empty
     * URI and failure, so the avatar slot always shows something. Loaded bitmaps are cached in
     * memory and on disk and drawn as circles with a light gray 1px border, to match the style of
     * the initials avatar.
     */
    private DisplayImageOptions createDisplayOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_person);
        builder.showImageForEmptyUri(R.drawable.ic_action_person);
        builder.showImageOnFail(R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
        return builder.build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("TransactionDetailActivity", "onOptionsItemSelected()");
        // Home finishes the screen, and the event still reaches the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("TransactionDetailActivity", "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("TransactionDetailActivity", "onResume()");
    }

    /**
     * This persistable variant only delegates. The transaction and date are stored by the
     * single-argument override below.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both objects are saved as JSON strings under the same keys the Intent uses, so the
        // restore branch of onCreate can parse them the same way. If either object is null, Gson
        // writes the text "null", and that text parses back to null.
        outState.putString(TRANSACTION_KEY, new Gson().toJson(transaction, PaymentHistory.class));
        outState.putString(TRANSACTION_DATE_KEY, new Gson().toJson(dateInfo, DateInfo.class));
    }
}
