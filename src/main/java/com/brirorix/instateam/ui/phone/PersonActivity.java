/*
 * Shows one team member's attachments and linked payment card. From it the user can add media, see
 * all media, link or unlink a card, open card activity logs, or resend an invite. initViews takes
 * the member from MainApplication, attaches a MemberActions helper, binds the two sections and
 * starts two Retrofit requests. Their callbacks render an attachment strip of at most five
 * previews and the first returned card. onPause detaches the helper and sets paused. onResume
 * reattaches it and, after a flagged activity result, reloads the details or renders the card
 * passed back as JSON.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberDetailResponse;
import com.brirorix.instateam.model.MemberMediaPreview;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Detail screen for one team member. It shows attachment previews and, when payments are enabled,
 * the member's linked card. onCreate only calls super; the fields are set up in initViews.
 */
public class PersonActivity extends BaseActivity {

    /**
     * getMemberActions() creates this lazily, but initViews replaces it with a fresh instance.
     * Its activity is null from onPause until onResume, and while it is null new loads return at
     * once and callbacks skip their rendering.
     */
    private MemberActions memberActions;

    /** Flag indicating whether we have called pause() */
    private boolean paused;

    /**
     * Taken from MainApplication.person in initViews. If that is null the activity finishes
     * before any view is bound.
     */
    protected Person member;
    /**
     * Team id sent with every request and every child activity. It comes from the intent extras
     * or, after recreation, from saved state, and onSaveInstanceState writes it back.
     */
    protected String teamId;

    /**
     * Data intent from the last onActivityResult. onResume reads the returned card JSON from it
     * after a card-link result and then clears it.
     */
    protected Intent resultIntent;

    /** to hit server only on activity result not on onResume */
    private boolean returnedFromCamera;
    /**
     * Set for any result of request 207, whatever the result code. onResume therefore re-renders
     * the card only when the returned intent actually carries card JSON.
     */
    private boolean returnedFromCardLink;
    /**
     * Computed once in initViews from the Person.hasPrivilege check, paymentSupported and
     * !paymentBlocked. It gates the card section and the card list request.
     */
    private boolean paymentEnabled;
    /**
     * Read only once, in initViews. A value set after that does not change paymentEnabled.
     */
    protected boolean paymentBlocked;
    /**
     * Saved and restored under the same key as teamId, so paymentEnabled is computed the same way
     * after the activity is recreated.
     */
    protected boolean paymentSupported;

    /**
     * Root of the attachment section. The detail callbacks show and hide its
     * ImageView_loading_wait and ProgressBar_please_wait spinners, media label, strip and See All
     * link inside it.
     */
    protected View attachmentView;
    /**
     * Root of the card section. It holds its own copies of the spinner ids, which loadPaymentCards
     * and deleteCard toggle separately from those under attachmentView.
     */
    protected View cardView;
    /**
     * Horizontal strip that renderHorizontalView empties and refills with one row per preview,
     * including hidden rows for null entries.
     */
    private LinearLayout attachmentContainer;

    /**
     * Holds the dialog created by showCustomDialog. A new one dismisses the previous one before
     * replacing it, and onPause dismisses it if showing. The button listeners of that dialog
     * dismiss through this field rather than the dialog argument they receive.
     */
    protected AlertDialog dialog;

    /**
     * Finds both sections through overridable ids, so a subclass can point them at other layouts.
     * Without payments the card section and each of its rows start hidden; renderMemberCard makes
     * them visible.
     */
    private void bindViews() {
        Logger.logMessage("PersonActivity", "bindViews()");
        attachmentView = findViewById(getAttachmentLayoutId());
        // The add button here, and the spinners, media label, strip and See All in the loaders,
        // are all looked up inside attachmentView. A layout returned by an overridden
        // getAttachmentLayoutId must provide all those ids.
        attachmentContainer = (LinearLayout) attachmentView.findViewById(R.id.LinearLayout_attachment_container);
        attachmentView.findViewById(R.id.TextView_add_attachment).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Opens AddMediaForMemberActivity with request code 206. A RESULT_OK for that code
                // makes onResume reload the member details. member.memberId is read at tap time
                // from the person set in initViews.
                Intent intent = new Intent(PersonActivity.this, AddMediaForMemberActivity.class);
                intent.putExtra("AddMediaForMemberActivity#TEAM_ID", teamId);
                intent.putExtra("AddMediaForMemberActivity#MEMBER_ID", member.memberId);
                startActivityForResult(intent, 206);

            }
        });


        cardView = findViewById(getCardLayoutId());
        if (!paymentEnabled) {
            cardView.setVisibility(View.GONE);
        }
        if (!paymentEnabled) {
            cardView.findViewById(R.id.TextView_card_activity_logs).setVisibility(View.GONE);
            cardView.findViewById(R.id.RelativeLayout_credit_card_container).setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_credit_card).setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_link_credit_card).setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_unlink_credit_card).setVisibility(View.GONE);
        }
    }

    /**
     * Cached handle to the Universal Image Loader singleton, fetched on first use by
     * getImageLoader.
     */
    private ImageLoader imageLoader;
    private ImageLoader getImageLoader() {
        if(imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        return imageLoader;
    }


    /**
     * Built once and shared by every thumbnail load. The same placeholder drawable is used while
     * loading, for an empty URI and on failure. Images are cached in memory and on disk as
     * ARGB_8888 bitmaps.
     */
    private DisplayImageOptions displayOptions;
    private DisplayImageOptions getDisplayOptions() {
        if(displayOptions == null) {
            DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_load_img)
                    .showImageForEmptyUri(R.drawable.ic_load_img)
                    .showImageOnFail(R.drawable.ic_load_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
            ;
            displayOptions = b.build();
        }
        return displayOptions;
    }

    /**
     * A helper created here has no activity yet and ignores every load until setActivity is
     * called, which onActivityResult and onResume both do.
     */
    private MemberActions getMemberActions() {
        if(memberActions == null)
            memberActions = new MemberActions();
        return memberActions;
    }

    /**
     * URLs whose file downloads are in flight. MediaPreviewCallback checks it before starting a
     * FileLoaderTask and adds the URL. onPostExecute removes it again except when the activity is
     * paused and finishing.
     */
    ArrayList<String> pendingDownloads = new ArrayList<>();

    /**
     * Downloads one file on a background thread and opens it on the main thread when done. URL and
     * path are kept in fields so that onPostExecute can clear the pending entry and open the
     * written path.
     */
    class FileLoaderTask extends AsyncTask<String, Void, Boolean> {

        private String url;
        private String filePath;

        @Override
        protected void onPreExecute() {
            // Shows the shared progress indicator before the download. Each onPostExecute path
            // except paused-and-finishing hides it again.
            showProgressIndicator();
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            url = params[0];
            filePath = params[1];
            boolean returnVal = false;

            // An empty URL or path skips the request and reports false, which onPostExecute turns
            // into the unable_to_load_file error toast.
            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {

                try {
                    Call<ResponseBody> call = RequestManager.getInstance().getFileService(PersonActivity.this).downloadFile(url);
                    // execute runs the request synchronously, which is allowed here because
                    // doInBackground is off the main thread.
                    Response<ResponseBody> result = call.execute();

                    if (!result.isSuccessful()) {
                        Logger.recordMessage("PersonActivity", "FileLoaderAsyncTask : RetrofitError");
                        returnVal = false;
                    }
                    else {
                        // A successful response with a null body leaves returnVal false. Otherwise
                        // the result is what copyStreamToFile reports for writing the byte stream
                        // to filePath.
                        if(result.body() != null) {
                            returnVal = FileSystemHelper.copyStreamToFile(result.body().byteStream(), filePath);
                        }
                    }
                } catch (IOException e) {
                    // An IOException from either the request or the copy also reports failure.
                    return false;
                }

            }
            return returnVal;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // While paused but not finishing, the URL is still cleared and the indicator hidden,
            // but the file is neither opened nor reported. For example, if the user leaves
            // mid-download and returns, a later tap finds the written file and opens it, or starts
            // a new download if the copy failed.
            if(paused && !isFinishing()) {
                pendingDownloads.remove(url);
                hideProgressIndicator();
                return ;
            }
            else if(paused) {
                return;
            }
            // On the normal path the URL is removed before the file is opened, so a later tap
            // reaches the file on disk through MediaPreviewCallback instead of being ignored as
            // pending.
            pendingDownloads.remove(url);
            hideProgressIndicator();
            // result is never null here because every doInBackground path returns true or false.
            if(result) {
                FileSystemHelper.openFile(filePath, FileSystemHelper.getFileTypeCode(filePath), PersonActivity.this);
            } else {
                ToastUtils.showErrorToast(R.string.unable_to_load_file, PersonActivity.this, false);
            }
        }
    }

    private void initActionBar() {
        Logger.logMessage("PersonActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rebuilds the strip from a list that loadMemberDetails caps at five. Each row hides its
     * delete button and gets a MediaPreviewClickListener when its entry is non-null. Type 1 rows
     * load preview.thumb and track progress with the row's spinner. Type 3 rows pass preview.url
     * to the inherited loadImage without a spinner.
     */
    private void renderHorizontalView(ArrayList<MemberMediaPreview> previewArrayList) {
        Logger.logLine("PersonActivity", "renderHorizontalView()");
        attachmentContainer.removeAllViews();

        // Clearing before this check means a null or empty list leaves an empty strip rather than
        // the old previews.
        if(previewArrayList == null || previewArrayList.isEmpty()) return;

        for(final MemberMediaPreview preview : previewArrayList) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View row = inflater.inflate(R.layout.row_for_preview, attachmentContainer, false);
            final ImageView thumbnail = (ImageView) row.findViewById(R.id.ImageView_preview_thumbnail);
            final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.ProgressBar_load);
            // These rows are read-only previews, so the delete control in the shared row layout is
            // hidden.
            row.findViewById(R.id.ImageView_preview_delete).setVisibility(View.GONE);

            if(preview != null) {
                row.setVisibility(View.VISIBLE);

                // setBackground exists from JELLY_BEAN on, so older versions clear the background
                // through the deprecated setBackgroundDrawable.
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
                    thumbnail.setBackgroundDrawable(null);
                else
                    thumbnail.setBackground(null);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageViewAware viewAware = new ImageViewAware(thumbnail, false);
                if (preview.type == 1) {

                    // The tag records which URL this ImageView expects. Each listener callback
                    // below acts only while the tag still equals preview.thumb, ignoring case, so
                    // a callback for a URL the view no longer shows changes nothing.
                    thumbnail.setTag(preview.thumb);
                    getImageLoader().displayImage(preview.thumb, viewAware, getDisplayOptions(), new ImageFailListener(this, viewAware) {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            if (view != null && view.getContext() != null) {

                                if (thumbnail != null && progressBar != null) {

                                    String tag = (String) thumbnail.getTag();
                                    if (tag != null && tag.equalsIgnoreCase(preview.thumb)) {
                                        // The thumbnail becomes INVISIBLE rather than GONE, so the
                                        // row keeps its space while the spinner shows.
                                        progressBar.setVisibility(View.VISIBLE);
                                        thumbnail.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (view != null && view.getContext() != null) {
                                if (thumbnail != null && progressBar != null) {

                                    String tag = (String) thumbnail.getTag();
                                    if (tag != null && tag.equalsIgnoreCase(preview.thumb)) {
                                        // On success the spinner goes away and the loaded
                                        // thumbnail becomes visible again.
                                        progressBar.setVisibility(View.GONE);
                                        thumbnail.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            // The superclass failure handling runs first. Afterwards the spinner
                            // is hidden and the thumbnail stays invisible, so a failed image
                            // leaves an empty slot.
                            super.onLoadingFailed(s, view, failReason);
                            if (view != null && view.getContext() != null) {
                                if (thumbnail != null && progressBar != null) {

                                    String tag = (String) thumbnail.getTag();
                                    if (tag != null && tag.equalsIgnoreCase(preview.thumb)) {
                                        progressBar.setVisibility(View.GONE);
                                        thumbnail.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    });

                } else if (preview.type == 3) {
                    loadImage(this, thumbnail, getImageLoader(), null, getDisplayOptions(), preview.url, false);
                }

                // The listener keeps this activity and preview, and the preview's type decides
                // between showing the full image and opening or downloading the file.
                row.setOnClickListener(new MediaPreviewClickListener(this, preview));

            } else {
                // A null entry still adds a hidden row, so the container's child count matches the
                // list size.
                row.setVisibility(View.GONE);
            }

            attachmentContainer.addView(row);

        }

    }

    /**
     * Fills the card section from the given card, or shows the link-card state when usercard is
     * null. With payments disabled it hides the section and every row and sets no listeners. In
     * both payment-enabled branches the activity logs link gets its click listener.
     */
    private void renderMemberCard(final PaymentCard usercard) {
        Logger.logLine("PersonActivity", "renderMemberCard()");
        if (paymentEnabled) {
            // The logs link, the card title and, at first, the link action are made visible. The
            // branches below then pick between the link and unlink actions.
            cardView.findViewById(R.id.TextView_card_activity_logs).setVisibility(View.VISIBLE);
            cardView.findViewById(R.id.TextView_credit_card).setVisibility(View.VISIBLE);
            cardView.findViewById(R.id.TextView_link_credit_card).setVisibility(View.VISIBLE);
            ImageView cardIcon = (ImageView) cardView.findViewById(R.id.ImageView_card_brand);
            cardView.findViewById(R.id.TextView_credit_card).setVisibility(View.VISIBLE);
            if (usercard != null) {

                cardView.findViewById(R.id.TextView_link_credit_card).setVisibility(View.GONE);
                cardView.findViewById(R.id.TextView_unlink_credit_card).setVisibility(View.VISIBLE);
                cardView.findViewById(R.id.RelativeLayout_credit_card_container).setVisibility(View.VISIBLE);


                if (!TextUtils.isEmpty(usercard.brand)) {
                    // Brand names are compared with equals, so a differently cased or spelled name
                    // such as "visa" falls to the plain card icon, as does an empty brand.
                    if (usercard.brand.equals("Visa")) {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_visa));
                    } else if (usercard.brand.equals("American Express")) {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_american_express));
                    } else if (usercard.brand.equals("Diners Club")) {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_diners_club));
                    } else if (usercard.brand.equals("Discover")) {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_discover));
                    } else if (usercard.brand.equals("JCB")) {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_jcb));
                    } else if (usercard.brand.equals("MasterCard")) {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_mastercard));
                    } else {
                        cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_white));
                    }
                }else {
                    cardIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_white));
                }
                ((TextView) cardView.findViewById(R.id.TextView_card_number)).setText(String.format(getResources().getString(R.string.credit_card_short_number_x), usercard.number));
                // usercard is final, so this listener captures this card's id. The confirmation
                // dialog offers the unlink button only when that id is non-empty.
                cardView.findViewById(R.id.TextView_unlink_credit_card).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view) {
                        Bundle dialogBundle = new Bundle(3);
                        dialogBundle.putString("PersonActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        dialogBundle.putString("PersonActivity#DIALOG_MESSAGE", getResources().getString(R.string.confirm_unlink_card));
                        dialogBundle.putString("PersonActivity#UNLINK_CARD_ID", usercard.id);
                        showCustomDialog(1, dialogBundle);
                    }
                });
            } else {
                // No card: the container and unlink action are hidden, and the link action opens
                // AddCreditCardActivity with the save-card option turned off.
                cardView.findViewById(R.id.RelativeLayout_credit_card_container).setVisibility(View.GONE);
                cardView.findViewById(R.id.TextView_unlink_credit_card).setVisibility(View.GONE);
                cardView.findViewById(R.id.TextView_link_credit_card).setVisibility(View.VISIBLE);
                cardView.findViewById(R.id.TextView_link_credit_card).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PersonActivity.this, AddCreditCardActivity.class);
                        intent.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", false);
                        intent.putExtra("AddCreditCardActivity#MEMBER_ID", member.memberId);
                        intent.putExtra("AddCreditCardActivity#TEAM_ID", teamId);
                        // Request code 207 makes onActivityResult set returnedFromCardLink.
                        // onResume then renders the card returned under
                        // CommonConstants#SELECTED_CREDIT_CARD_MODEL.
                        startActivityForResult(intent, 207);

                    }
                });
            }

            cardView.findViewById(R.id.TextView_card_activity_logs).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(PersonActivity.this, CustomWebViewActivity.class);

                    // The team and member are appended with & when the base already contains
                    // app_id=, otherwise with ?. For example, base?app_id=x becomes
                    // base?app_id=x&teamId=T&memberId=M, while base becomes
                    // base?teamId=T&memberId=M.
                    String linkToUrl = AppConfig.Urls.creditCardReportUrl();
                    if(linkToUrl.contains("app_id=")) {
                        linkToUrl += "&teamId=" + teamId + "&memberId=" + member.memberId;
                    } else {
                        linkToUrl += "?teamId=" + teamId + "&memberId=" + member.memberId;
                    }

                    i.putExtra("CustomWebviewFragment#web_url", linkToUrl);
                    i.putExtra("CustomWebviewFragment#title", getString(R.string.activity_logs));
                    i.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                    startActivity(i);
                }
            });

        } else {
            cardView.setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_card_activity_logs).setVisibility(View.GONE);
            cardView.findViewById(R.id.RelativeLayout_credit_card_container).setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_credit_card).setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_link_credit_card).setVisibility(View.GONE);
            cardView.findViewById(R.id.TextView_unlink_credit_card).setVisibility(View.GONE);
        }
    }

    /**
     * Needs a bundle holding both the title and message keys; otherwise it only logs and returns.
     * Type 1 gets Unlink and Cancel buttons when the bundle carries a non-empty card id, or a
     * single OK button otherwise, which is what the network error dialogs use. Other types get no
     * buttons.
     */
    private void showCustomDialog(int dialogType, Bundle bundle) {
        final String title;
        final String message;

        if (bundle == null || ! bundle.containsKey("PersonActivity#DIALOG_TITLE") || ! bundle.containsKey("PersonActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("PersonActivity", "showCustomDialog(): bundle is null or activity is in pause state");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Repeated search key events and all other keys return false and get the default
                // handling.
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key
                    return true;
                }
                return false;
            }

        });

        title = bundle.getString("PersonActivity#DIALOG_TITLE");
        message = bundle.getString("PersonActivity#DIALOG_MESSAGE");

        builder.setTitle(title);
        builder.setMessage(message);

        if (dialogType == 1) {
            final String cardId = bundle.getString("PersonActivity#UNLINK_CARD_ID");
            if (!TextUtils.isEmpty(cardId)) {
                builder.setPositiveButton(R.string.unlink_card, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PersonActivity.this.dialog.dismiss();
                        // deleteCard does nothing if the activity has been detached since the
                        // dialog opened.
                        getMemberActions().deleteCard(cardId);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PersonActivity.this.dialog.dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PersonActivity.this.dialog.dismiss();
                    }
                });
            }
        }

        // The previous dialog is dismissed before the field is overwritten, so at most one of
        // these dialogs stays on screen.
        if(dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();

        dialog.show();
    }

    protected void hideAttachment() {
        Logger.logLine("PersonActivity","hideAttachment()");
        // The null check lets this run before bindViews has set attachmentView.
        if(attachmentView != null) {
            attachmentView.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes at once when MainApplication has no person. Missing extras leave teamId null and
     * paymentSupported false. setActivity must come before the loads, because they return
     * immediately without an activity. bindViews must also come first, because the loads touch
     * attachmentView and cardView.
     */
    protected void initViews(Bundle savedInstanceState) {

        Logger.logMessage("PersonActivity", "initViews()");

        if(((MainApplication)getApplication()).person == null) {
            finish();
            return;
        }
        member = ((MainApplication)getApplication()).person;
        // Saved state takes precedence over the intent, so values restored after recreation
        // replace the extras the activity was started with.
        if(savedInstanceState != null) {
            teamId = savedInstanceState.getString("PersonActivity#TEAM_ID");
            paymentSupported = (savedInstanceState.getBoolean("PersonActivity#IS_PAYMENT_SUPPORTED"));
        } else {
            Intent intent = getIntent();
            if(intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                teamId = extras.getString("PersonActivity#TEAM_ID");
                paymentSupported = (extras.getBoolean("PersonActivity#IS_PAYMENT_SUPPORTED"));
            }
        }
        // All three conditions must hold. For example, with paymentSupported true but
        // paymentBlocked true, the card section stays hidden and no card list is requested.
        paymentEnabled = Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192) && paymentSupported && ! paymentBlocked;
        memberActions = new MemberActions();
        getMemberActions().setActivity(this);

        initActionBar();
        bindViews();
        // The two loads run side by side. Each one shows the shared indicator and hides it from
        // its own callback.
        getMemberActions().loadMemberDetails();
        getMemberActions().loadPaymentCards();
    }

    /**
     * Reattaches the helper first because onPause detached it while the child activity was in
     * front. Only flags are set here, and onResume, which follows, does the reload or render.
     * Request 206 counts only with RESULT_OK, while 207 counts for any result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage("PersonActivity", "onActivityResult()");
        getMemberActions().setActivity(this);
        resultIntent = data;
        if (requestCode == 206 && resultCode == Activity.RESULT_OK) {
            Logger.logMessage("PersonActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
            returnedFromCamera = true;
        } else if (requestCode == 207) {
            Logger.logMessage("PersonActivity", "onActivityResult(): REQUEST_CODE_LINK_CARD");
            returnedFromCardLink = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.logMessage("PersonActivity", "onCreate()");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first means repeated calls leave a single refresh item.
        menu.clear();
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Resets the member detail service in the RequestManager singleton. The payment service is
        // reset in each payment callback instead.
        RequestManager.getInstance().resetMemberDetailService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("PersonActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case R.id.menu_refresh: {

                // Reloads both sections. loadPaymentCards does nothing while payments are
                // disabled.
                getMemberActions().loadMemberDetails();
                getMemberActions().loadPaymentCards();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        Logger.logMessage("PersonActivity", "onPause()");
        getMemberActions().setActivity(null);
        // The open dialog is dismissed on pause. paused stops FileLoaderTask from opening files or
        // showing toasts until onResume clears it.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        paused = true;

        super.onPause();
    }

    /**
     * A media return reloads the member details. A card-link return renders the card parsed from
     * the returned JSON with Gson, while a missing or empty extra leaves the card as it was. Each
     * flag is cleared before use so a later resume does not repeat the work, and the media flag
     * wins if both are set.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("PersonActivity", "onResume()");

        getMemberActions().setActivity(this);
        paused = false;
        final String jsonString;
        if (returnedFromCamera) {
            returnedFromCamera = false;
            getMemberActions().loadMemberDetails();
        } else if (returnedFromCardLink) {
            returnedFromCardLink = false;
            // resultIntent is the data from onActivityResult, so it is null when the child
            // finished without data.
            jsonString = resultIntent != null ? resultIntent.getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL") : null;
            if (!TextUtils.isEmpty(jsonString)) {
                Gson gson = new Gson();
                renderMemberCard(gson.fromJson(jsonString, PaymentCard.class));
            }
            resultIntent = null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("PersonActivity", "onSaveInstanceState ");
        // These keys must match the ones initViews reads on recreation.
        outState.putString("PersonActivity#TEAM_ID", teamId);
        outState.putBoolean("PersonActivity#IS_PAYMENT_SUPPORTED", paymentSupported);
        super.onSaveInstanceState(outState);
    }

    /**
     * Package-visible entry point that resends the invite through the current helper. It does
     * nothing while the activity is detached.
     */
    void inviteMember(String memailid) {
        getMemberActions().sendEmailInvite(memailid);
    }

    protected int getAttachmentLayoutId() {
        return R.id.include_member_attachment;
    }

    protected int getCardLayoutId() {
        return R.id.include_member_card;
    }

    /**
     * Issues this screen's network requests and renders their results into the enclosing activity.
     * Each request method returns at once if detached and then checks connectivity. Every request
     * is added to networkCalls before enqueue, and each path of both callbacks removes it.
     */
    protected class MemberActions {

        /**
         * Any Activity is accepted, but only its context and resources are used here. Rendering
         * always goes to the enclosing PersonActivity's views.
         */
        private Activity activity;

        public void setActivity(Activity activity)  {
            this.activity = activity;
        }

        /**
         * Returns false without side effects when detached. With no connection it hides the global
         * indicator and shows the network dialog as type 1 without a card id, which gives it a
         * single OK button, then returns false.
         */
        private boolean isNetworkAvailable() {
            if (this.activity == null) {
                return false;
            }

            // Check for a network connection
            if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                Logger.logMessage("PersonActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                Bundle dialogBundle = new Bundle(2);
                dialogBundle.putString("PersonActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                dialogBundle.putString("PersonActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, dialogBundle);
                return false;
            }

            return true;
        }

        /**
         * Unlinks the card with the given id. A body status of HTTP_OK re-renders the empty card
         * state and shows a success toast. Another body status shows the server's error text. An
         * unsuccessful HTTP reply shows the message parsed from the error body, or the generic
         * network error.
         */
        public void deleteCard(final String cardId) {
            Logger.logMessage("PersonActivity", "deleteCard()");

            if(activity == null)
                return;

            if(!isNetworkAvailable()) {
                // When offline the card spinners are hidden, and isNetworkAvailable has already
                // hidden the indicator and shown the dialog.
                cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                return;
            }

            cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
            cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
            showProgressIndicator();
            RequestManager.PaymentApi paymentApi = RequestManager.getInstance().getPaymentService(activity);
            // Arguments go card id, team id, member id.
            Call<CommonResponse> request = paymentApi.deletePaymentCard(cardId, teamId, member.memberId);
            networkCalls.add(request);

            request.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // The payment service is reset on every reply or failure, whether or not the
                    // activity is still attached.
                    RequestManager.getInstance().resetPaymentService();
                    // activity is read when the callback runs, not when the request started. A
                    // null here means a pause came in between, so only the spinners, the indicator
                    // and the networkCalls entry are cleaned up.
                    if (null == activity) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                        cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                        return;
                    }
                    cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                    cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                    removeNetworkCall(call);
                    hideProgressIndicator();
                    Logger.logMessage("PersonActivity", "deleteCard(): ERROR Case");


                    // A canceled call shows no dialog. Any other failure shows the
                    // network-unavailable dialog.
                    if (!call.isCanceled()) {
                        Bundle dialogBundle = new Bundle(2);
                        dialogBundle.putString("PersonActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                        dialogBundle.putString("PersonActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                        showCustomDialog(1, dialogBundle);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetPaymentService();
                    if (null == activity) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                        cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                        return;
                    }
                    cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                    cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                    removeNetworkCall(call);
                    hideProgressIndicator();
                    Logger.logMessage("PersonActivity", "deleteCard(): Success Case");
                    // First we check if the webservice request was successful
                    if (response != null && response.isSuccessful()) {

                        CommonResponse userCardResponse = response.body();

                        if (userCardResponse != null) {

                            // An HTTP 200 can still carry an error status in its body, and only a
                            // body status of HTTP_OK counts as unlinked.
                            if (userCardResponse.status == HttpURLConnection.HTTP_OK) {
                                Logger.logMessage("PersonActivity", "User Card unlinked");
                                // Passing null switches the card section to its link state.
                                renderMemberCard(null);
                                ToastUtils.showSuccessToast(getString(R.string.card_unlinked_success_msg), PersonActivity.this, false);
                                hideProgressIndicator();

                            }
                            else {
                                Logger.logMessage("PersonActivity", "deleteCard(): Success Case: error case");
                                if (userCardResponse.error != null) {
                                    Logger.logMessage("PersonActivity", "code = " + userCardResponse.error.code);
                                    Logger.logMessage("PersonActivity", "msg = " + userCardResponse.error.msg);
                                    showMessageText(userCardResponse.error.msg);
                                }

                            }
                        }

                    }
                    // we failed in getting a response
                    else if (response != null) {
                        Logger.logMessage("PersonActivity", "deleteCard(): Un-success Case: " + response.message());
                        // For non-2xx replies the error body is parsed into a CommonResponse.
                        // Without an error object the generic network_error string is shown.
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (commonResponse != null && commonResponse.error != null) {
                            Logger.logMessage("PersonActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("PersonActivity", "msg = " + commonResponse.error.msg);
                            showMessageText(commonResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }

                    }
                    else {
                        Logger.logMessage("PersonActivity", "deleteCard(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Fetches the member's details and fills the attachment section. On a body status of
         * HTTP_OK with a non-null member, it shows the media label, sets up the strip and See All,
         * builds up to five previews and renders them. Server errors and HTTP errors are only
         * logged, so apart from the offline dialog a failed load shows nothing.
         */
        public void loadMemberDetails() {
            Logger.logLine("PersonActivity", "loadMemberDetails()");
            if(activity == null)
                return;

            if(!isNetworkAvailable()) {
                attachmentView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                attachmentView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                return;
            }
            attachmentView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
            attachmentView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
            showProgressIndicator();
            RequestManager.MemberDetailService service = RequestManager.getInstance().getMemberDetailService(activity);
            Call<MemberDetailResponse> request = service.getMemberView(teamId, member.memberId);
            networkCalls.add(request);



            request.enqueue(new Callback<MemberDetailResponse>() {
                @Override
                public void onFailure(Call<MemberDetailResponse> call, Throwable t) {
                    // Detached short path, as in deleteCard: spinners, the indicator and the call
                    // record are cleared and nothing is rendered.
                    if (null == activity) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        attachmentView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                        attachmentView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                        return;
                    }
                    attachmentView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                    attachmentView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                    removeNetworkCall(call);
                    hideProgressIndicator();
                    Logger.logMessage("PersonActivity", "loadMemberDetails(): ERROR Case");



                }

                @Override
                public void onResponse(Call<MemberDetailResponse> call, Response<MemberDetailResponse> response) {
                    if (null == activity) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        attachmentView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                        attachmentView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                        return;
                    }
                    attachmentView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                    attachmentView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                    removeNetworkCall(call);
                    Logger.logMessage("PersonActivity", "loadMemberDetails(): Success Case");
                    hideProgressIndicator();
                    // First we check if the webservice request was successful
                    if (response != null && response.isSuccessful()) {

                        final MemberDetailResponse memberDetailResponse = response.body();

                        if (memberDetailResponse != null) {

                            // As in deleteCard, the body status must also be HTTP_OK. Null details
                            // or a null member leave the section as it was.
                            if (memberDetailResponse.status == HttpURLConnection.HTTP_OK) {
                                Logger.logMessage("PersonActivity", "member details loaded.");
                                if(memberDetailResponse.details != null && memberDetailResponse.details.member != null) {

                                    // The media label is shown whenever member details arrive,
                                    // even when the member has no attachments.
                                    View moreAttachmentsView = attachmentView.findViewById(R.id.TextView_media);
                                    moreAttachmentsView.setVisibility(View.VISIBLE);



                                    // The loops below set type directly on these response objects,
                                    // 1 for images and 3 for files. renderHorizontalView and
                                    // MediaPreviewClickListener branch on that value.
                                    ArrayList<MemberMediaPreview> imagePreviews = memberDetailResponse.details.member.attachmentImages;
                                    ArrayList<MemberMediaPreview> filePreviews = memberDetailResponse.details.member.attachments;

                                    // break EMAIL skips the See All setup when there are no images
                                    // and no files. The preview list then stays empty, and
                                    // renderHorizontalView clears the strip.
                                    EMAIL :
                                    {
                                        if(imagePreviews == null || imagePreviews.isEmpty()) {

                                            if(filePreviews == null || filePreviews.isEmpty()) {
                                                //reset values so that media get previewed on other member details page
                                                ((MainApplication)getApplication()).pendingMediaPreviews = null;
                                                ((MainApplication)getApplication()).memberMediaPreviews = null;

                                                View horizontalContainer = attachmentView.findViewById(R.id.HorizontalScrollView_attachment_container);
                                                horizontalContainer.setVisibility(View.GONE);
                                                View seeAll = attachmentView.findViewById(R.id.TextView_see_all);
                                                seeAll.setVisibility(View.GONE);

                                                break EMAIL;
                                            }
                                        }

                                        //See All
                                        View horizontalContainer = attachmentView.findViewById(R.id.HorizontalScrollView_attachment_container);
                                        // Reached when at least one of the two lists is non-empty,
                                        // so the strip and See All are shown.
                                        horizontalContainer.setVisibility(View.VISIBLE);
                                        View seeAll = attachmentView.findViewById(R.id.TextView_see_all);
                                        seeAll.setVisibility(View.VISIBLE);

                                        // See All stores both full lists in MainApplication fields
                                        // and opens MemberMediaTabActivity with request code 206.
                                        // An OK result there reloads these details on resume, just
                                        // as adding media does.
                                        seeAll.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                //pass arrays
                                                ((MainApplication)getApplication()).pendingMediaPreviews = memberDetailResponse.details.member.attachments;
                                                ((MainApplication)getApplication()).memberMediaPreviews = memberDetailResponse.details.member.attachmentImages;

                                                Intent intent = new Intent(PersonActivity.this, MemberMediaTabActivity.class);
                                                intent.putExtra("MemberMediaTabActivity#TEAM_ID", teamId);
                                                intent.putExtra("MemberMediaTabActivity#MEMBER_ID", member.memberId);

                                                startActivityForResult(intent, 206);

                                            }
                                        });
                                    }

                                    //look through images and set limit to 5
                                    int count = 0;
                                    // Images fill the list first, and files fill what is left,
                                    // five entries in total. Example: 3 images and 4 files give
                                    // images 1 to 3 and then files 1 and 2. 7 images give the
                                    // first five images and no files, because count < 5 then
                                    // fails.
                                    ArrayList<MemberMediaPreview> previewArrayList = new ArrayList<>();
                                    if(imagePreviews != null && !imagePreviews.isEmpty()) {
                                        for(MemberMediaPreview memberMediaPreview : memberDetailResponse.details.member.attachmentImages) {
                                            memberMediaPreview.type = 1;
                                            previewArrayList.add(memberMediaPreview);
                                            count++;
                                            if(count == 5)
                                                break;
                                        }
                                    }

                                    //look through files and set limit to 5
                                    if (count < 5) {
                                        if(filePreviews != null && !filePreviews.isEmpty()) {
                                            for(MemberMediaPreview memberMediaPreview : memberDetailResponse.details.member.attachments) {
                                                memberMediaPreview.type = 3;
                                                previewArrayList.add(memberMediaPreview);
                                                count++;
                                                if(count == 5)
                                                    break;
                                            }
                                        }
                                    }

                                    //renderList
                                    renderHorizontalView(previewArrayList);
                                }
                            }
                            else {
                                // A body status other than HTTP_OK is only logged, and the section
                                // keeps whatever it showed before.
                                Logger.logMessage("PersonActivity", "loadMemberDetails(): Success Case: error case");
                                if (memberDetailResponse.error != null) {
                                    Logger.logMessage("PersonActivity", "code = " + memberDetailResponse.error.code);
                                    Logger.logMessage("PersonActivity", "msg = " + memberDetailResponse.error.msg);
                                }

                            }
                        }

                    }
                    else if (response != null) {
                        Logger.logLine("PersonActivity", "loadMemberDetails() : retrofit error: " + response.message());
                    } else {
                        Logger.logLine("PersonActivity", "loadMemberDetails() : retrofit error");
                    }

                }
            });
        }

        /**
         * Lists the member's cards when payments are enabled and renders only the first one, or
         * the link-card state when the list is null or empty. With payments disabled it returns
         * before the connectivity check, so no offline dialog appears. Non-OK statuses and HTTP
         * errors are only logged.
         */
        public void loadPaymentCards () {
            Logger.logMessage("PersonActivity", "loadPaymentCards()");
            if(activity == null) return;


            if (paymentEnabled) {

                if(!isNetworkAvailable()) {
                    cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                    cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                    return;
                }

                cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
                cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);

                showProgressIndicator();

                RequestManager.PaymentApi paymentApi = RequestManager.getInstance().getPaymentService(activity);
                // The arguments go member id first, then team id, the reverse of the
                // team-then-member order that deletePaymentCard takes after the card id.
                Call<PaymentCardsResponse> request = paymentApi.listPaymentCards(member.memberId, teamId, false);
                networkCalls.add(request);

                request.enqueue(new Callback<PaymentCardsResponse>() {
                    @Override
                    public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {
                        RequestManager.getInstance().resetPaymentService();
                        if (null == activity) {
                            hideProgressIndicator();
                            removeNetworkCall(call);
                            cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                            cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                            return;
                        }
                        cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                        cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                        removeNetworkCall(call);
                        hideProgressIndicator();
                        Logger.logMessage("PersonActivity", "loadPaymentCards(): ERROR Case");




                    }

                    @Override
                    public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {
                        RequestManager.getInstance().resetPaymentService();
                        if (null == activity) {
                            hideProgressIndicator();
                            removeNetworkCall(call);
                            cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                            cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                            return;
                        }
                        cardView.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                        cardView.findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
                        removeNetworkCall(call);
                        hideProgressIndicator();
                        Logger.logMessage("PersonActivity", "loadPaymentCards(): Success Case");
                        // First we check if the webservice request was successful
                        if (response != null && response.isSuccessful()) {

                            final PaymentCardsResponse userCardResponse = response.body();

                            if (userCardResponse != null) {

                                if (userCardResponse.status == HttpURLConnection.HTTP_OK) {
                                    Logger.logMessage("PersonActivity", "User Cards downloaded");
                                    // Only cards.get(0) is shown, and any further cards in the
                                    // list are ignored.
                                    renderMemberCard(null != userCardResponse.cards && !userCardResponse.cards.isEmpty() ? userCardResponse.cards.get(0) : null);
                                }
                                // User Card Retrival was not successful
                                else {
                                    Logger.logMessage("PersonActivity", "loadPaymentCards(): Success Case: error case");
                                    if (userCardResponse.error != null) {
                                        Logger.logMessage("PersonActivity", "code = " + userCardResponse.error.code);
                                        Logger.logMessage("PersonActivity", "msg = " + userCardResponse.error.msg);
                                    }

                                }
                            }

                        }
                        // we failed in getting a response
                        else if (response != null) {
                            Logger.logLine("PersonActivity", "loadPaymentCards() : retrofit error: " + response.message());
                        } else {
                            Logger.logLine("PersonActivity", "loadPaymentCards() : retrofit error");
                        }
                    }
                });
            }
        }

        /**
         * Re-sends the invite to the given address for this team and shows a success alert on
         * HTTP_OK. Error handling follows deleteCard. Only the global indicator is used, with no
         * section spinner.
         */
        void sendEmailInvite(String memailid)
        {
            Logger.logMessage("PersonActivity", "sendEmailInviteToMember()");

            if(activity == null) return;


            if(!isNetworkAvailable()) return;

            showProgressIndicator();

            RequestManager.MemberDetailService memberDetailService = RequestManager.getInstance().getMemberDetailService(activity);
            // reinviteMember takes the email address and team id, not the member id.
            Call<CommonResponse> request = memberDetailService.reinviteMember(memailid, teamId);
            networkCalls.add(request);



            request.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Each invite callback resets the member detail service, as onDestroy does,
                    // before checking whether the activity is still attached.
                    RequestManager.getInstance().resetMemberDetailService();
                    if (null == activity) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        return;
                    }
                    removeNetworkCall(call);
                    hideProgressIndicator();
                    Logger.logMessage("PersonActivity", "sendEmailInviteToMember(): ERROR Case");

                    if (!call.isCanceled()) {
                        Bundle dialogBundle = new Bundle(2);
                        dialogBundle.putString("PersonActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                        dialogBundle.putString("PersonActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                        showCustomDialog(1, dialogBundle);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetMemberDetailService();
                    if (null == activity) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        return;
                    }
                    removeNetworkCall(call);
                    hideProgressIndicator();
                    Logger.logMessage("PersonActivity", "sendEmailInviteToMember(): Success Case");
                    if (response != null && response.isSuccessful()) {

                        CommonResponse commonResponse = response.body();

                        if (commonResponse != null) {

                            if (commonResponse.status == HttpURLConnection.HTTP_OK) {
                                Logger.logMessage("PersonActivity", "Invite email sent.");

                                // This success dialog goes through the base class helpers and is
                                // not kept in the dialog field, so the dismiss in onPause does not
                                // reach it.
                                showAlertDialog(createAlertDialogBuilder()
                                        .setTitle(R.string.success)
                                        .setMessage(R.string.email_invitation_sent_successfully)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        }
                                        ));
                                hideProgressIndicator();
                            }

                            else {
                                Logger.logMessage("PersonActivity", "sendEmailInviteToMember(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("PersonActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("PersonActivity", "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }

                            }
                        }

                    }
                    // we failed in getting a response
                    else if (response != null) {
                        Logger.logMessage("PersonActivity", "sendEmailInviteToMember(): Un-success Case: " + response.message());
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (commonResponse != null && commonResponse.error != null) {
                            Logger.logMessage("PersonActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("PersonActivity", "msg = " + commonResponse.error.msg);
                            showMessageText(commonResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }

                    }
                    else {
                        Logger.logMessage("PersonActivity", "sendEmailInviteToMember(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }
            });
        }

    }
}
