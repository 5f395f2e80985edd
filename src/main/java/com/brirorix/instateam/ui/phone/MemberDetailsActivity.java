/*
 * Shows one team member, or a parent when isParent is set, and edits that record. The person comes
 * from MainApplication's primary person; bindViews fills the fields, avatars, parents, custom
 * parameters, dues and role controls from it and from the privilege value that getItemCount
 * returns. Camera, gallery and crop screens all work through one temp file, and onResume picks up
 * the crop result. Saves, parent removal, admin toggling, inactivation and team reloads go through
 * the inner ApiHelper's Retrofit calls. requestInFlight lets one of these changes run at a time,
 * and the helper's context is cleared in onPause so late callbacks skip their UI work.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberDetail;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Its fields are filled in onCreate, first from saved state or extras and then from the
 * application. The same views can be rebound later, when a team reload succeeds, so bindViews must
 * set every visibility it relies on instead of assuming the layout defaults.
 */
public class MemberDetailsActivity extends PersonActivity {

    /**
     * When the rounded due amount is positive, this view shows the dues label with the currency
     * symbol and amount on a second line. Tapping it opens showDuesDialog for the current member.
     */
    private TextView duesAndPaymentsView;
    /**
     * The Boolean tag on this field is set by updateMandatoryFieldMarks and read by
     * saveMemberDetails. It must be set before a save can run, and bindViews sets it before wiring
     * the save button.
     */
    private EditText secondaryEmailInput;
    private EditText roleInput;
    private EditText jerseyNumberInput;
    private EditText notesInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private ImageView avatarImage;
    private EditText phoneInput;
    private EditText emergencyNumberInput;
    /**
     * Replaced from the application's primary person after a parent change, and from the reloaded
     * PersonWrapper after loadTeamDetails succeeds. Many listeners read this field when they are
     * clicked, not when they are created, so they always see the latest instance.
     */
    private Person currentMember;
    /**
     * Read from extras or saved state. It picks the parent editing mode: saves go to
     * saveParentDetails, the jersey and secondary email fields are hidden, and the add-child
     * button is shown.
     */
    private boolean isParent;
    private boolean isAdmin;
    /**
     * A self reference assigned in onCreate and again in onActivityResult. Anonymous listeners and
     * ApiHelper callbacks use it to reach the outer activity.
     */
    private MemberDetailsActivity activity;
    /**
     * Set when the user confirms dialog 11. Both save methods check it before hasNewPhoto, so a
     * pending removal wins over a new photo. A newly decoded crop in onResume clears it.
     */
    private boolean removePlayerImage;
    /**
     * Set when the crop screen returns OK. onResume consumes it and decodes the temp file then,
     * rather than in onActivityResult.
     */
    private boolean pictureCropPending;
    /**
     * True when the current picture came from the camera rather than the gallery. After a
     * successful member save, the uploaded file is also saved to the gallery and the flag is
     * cleared.
     */
    private boolean cameraPhotoPending;
    /**
     * Set once onResume has decoded a cropped picture. It means the temp file holds the new
     * avatar: showPhotoOptions views that file, and the save methods upload it.
     */
    private boolean hasNewPhoto;
    private ImageLoader imageLoader;
    /**
     * The decoded crop shown in the avatar. It is recycled before a new decode replaces it and
     * when the image is removed.
     */
    private Bitmap pendingBitmap;
    private ProgressBar imageProgressBar;
    private ApiHelper apiHelper;
    /**
     * Comes from the add-child result extras. After a successful save, the child image file is
     * copied to the gallery when this is set.
     */
    private boolean childImageFromCamera;
    /**
     * When true, bindViews shows a reduced view: role, jersey, notes, hide, privacy and parent
     * controls are hidden. renderCustomParams then also enables the value fields only for the 8192
     * privilege.
     */
    private boolean isParentOfThisMember;
    private RelativeLayout adminToggleContainer;
    private TextView roleStatusView;
    /**
     * Parameter names returned by AddCustomParamsActivity under request code 4. onResume merges
     * them with the existing values.
     */
    private ArrayList<String> customParamNames;
    /**
     * One guard shared by the ApiHelper requests that change data. Each one sets it before its
     * context and network checks, and clears it on every early return and in every callback path,
     * so a second tap while a request runs is ignored.
     */
    private boolean requestInFlight = false;
    /**
     * Compared case-insensitively with "Sport" and "School" to choose the role labels. Any other
     * value falls through to the organizer and member labels.
     */
    private String teamCategory;
    private ImageView adminOnImage;
    private ImageView adminOffImage;
    /**
     * onResume re-renders the dues when this is set, then resets it.
     */
    private boolean dueAmountChanged;
    /**
     * Set when the admin change just applied was made to the logged-in user. It is sent back in
     * the result under TeamDetailFragment#IS_SELF_ADMIN_REMOVED on back, up and self change.
     */
    private boolean selfAdminRemoved;
    /**
     * childFirstName through childNoImage hold the result of the child picker, request code 7. An
     * empty childId means a new child, identified by names and a local avatar file name. A
     * non-empty childId means an existing child, and the file name is then loaded as an image URI.
     */
    private String childFirstName;
    private String childLastName;
    private String childId;
    private String childAvatarFileName;
    private boolean childInfoChanged;
    private Bitmap childBitmap;
    private boolean childNoImage;
    /**
     * Decides which toast follows a successful member save. The role dialog sets it to false for
     * coach, organizer and teacher, and to true for every other label.
     */
    private boolean roleChanged = false;
    /**
     * On member-only teams, the role dialog leaves out the Parent option and the add-parent button
     * stays hidden.
     */
    private boolean memberOnlyTeam;
    private boolean customParamsChanged = false;
    /**
     * Holds the one dialog this screen shows. Each new dialog dismisses the previous one, and
     * onPause dismisses it so it does not outlive the window.
     */
    private AlertDialog currentDialog;
    private String teamName;
    private String teamCode;
    /**
     * Passed on unchanged to ParentSelectionListActivity.
     */
    private String paymentRecipient;
    private String currencySymbol;

    /**
     * Set when the parent add or select screen returns OK. onResume then reloads the member and
     * the team.
     */
    private boolean parentUpdated = false;
    /**
     * A copy of the parent picked for deletion. The yes button of dialog 94 reads its memberId,
     * which is why it must be set before that dialog is shown.
     */
    private Person selectedParent;
    /**
     * Counts the non-null parent rows that renderParents drew. confirmDeleteParent uses a count of
     * 1 to warn that the last parent is being removed.
     */
    private int parentCount = 0;

    /**
     * Rebuilds one row per map entry, with the key as a label and the value in an editable field,
     * in the map's iteration order. Save code and the add-parameter button read the values back
     * from these rows, not from the map, so the rows are the working copy of the parameters.
     */
    private void renderCustomParams(Map<String, String> map) {

        Logger.logMessage("MemberDetailsActivity", "renderCustomParams()");

        LinearLayout container = (LinearLayout) findViewById(com.brirorix.instateam.R.id.LinearLayout_custom_param_container);
        // Clearing first lets this method run again, from onResume after a parameter change or
        // after a team reload, without adding the same rows twice.
        container.removeAllViews();

        // A null or empty map hides the header and leaves the container empty, so a later save
        // sends an empty parameter map.
        if (map == null || map.isEmpty()) {
            findViewById(com.brirorix.instateam.R.id.TextView_custom_param_header).setVisibility(View.GONE);
            return;
        }

        findViewById(com.brirorix.instateam.R.id.TextView_custom_param_header).setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        TextView keyTextView;
        EditText valueEditText;

        for (Map.Entry<String, String> entry : map.entrySet()) {

            // Inflated without a parent, and attached with addView after the texts are set.
            view = inflater.inflate(R.layout.row_for_custom_params, null);

            keyTextView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_key);
            keyTextView.setText(entry.getKey());

            valueEditText = (EditText) view.findViewById(com.brirorix.instateam.R.id.EditText_value);
            valueEditText.setText(entry.getValue());

            container.addView(view);

            // The enabled state is set only on this reduced view, and then depends on the 8192
            // privilege. On the other views the value fields keep their layout defaults.
            if (isParentOfThisMember) {

                MainApplication app = ((MainApplication) getApplication());
                int loginUserPrivileges = app.getItemCount();

                if (Person.hasPrivilege(loginUserPrivileges, 8192)) {

                    valueEditText.setEnabled(true);
                    valueEditText.setFocusable(true);
                    valueEditText.setFocusableInTouchMode(true);

                } else {

                    valueEditText.setEnabled(false);
                    valueEditText.setFocusable(false);
                    valueEditText.setFocusableInTouchMode(false);
                }
            }
        }
    }

    /**
     * Rounds dueAmount to two decimals with HALF_UP and writes the result back into currentMember,
     * so later reads see the rounded value. For example, 7.126 becomes 7.13 and shows as the label
     * plus the currency symbol and the formatted 7.13.
     */
    private void renderDuesAmount() {

        Logger.logLine("MemberDetailsActivity", "renderDueAmountInformation()");

        BigDecimal decimal = new BigDecimal(currentMember.dueAmount);
        decimal = decimal.setScale(2, RoundingMode.HALF_UP);
        double dueAmount = decimal.doubleValue();
        currentMember.dueAmount = dueAmount;

        // Only a positive amount is printed. Zero and negative amounts show the label alone,
        // although showDuesDialog still treats a negative amount as due.
        if (currentMember.dueAmount > 0) {
            duesAndPaymentsView.setText(
                    getResources().getString(com.brirorix.instateam.R.string.dues_and_payments)
                            + "\n" + currencySymbol + UiUtils.formatMoney(currentMember.dueAmount));
        } else {
            duesAndPaymentsView.setText(getResources().getString(R.string.dues_and_payments));
        }

        // The click listener is set again on each call. The member it uses is read from the field
        // at click time.
        duesAndPaymentsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDuesDialog(currentMember);
            }
        });
    }

    /**
     * Draws one row per linked parent from the application's PersonWrapper, with name, admin
     * badge, email, phone and call button, notification state, avatar and, where allowed, a delete
     * button. It also resets and counts parentCount.
     */
    private void renderParents() {

        // With no member, there is nothing to link parents to, so the section title is hidden and
        // the container is left as it is.
        if (currentMember == null) {
            findViewById(com.brirorix.instateam.R.id.TextView_reg_parent_details_title).setVisibility(View.GONE);
            return;
        }

        Logger.logMessage("MemberDetailsActivity", "renderParents()");

        LinearLayout container = (LinearLayout) findViewById(com.brirorix.instateam.R.id.LinearLayout_reg_parent_container);
        container.removeAllViews();

        ArrayList<Person> parents = new ArrayList<Person>();

        // The wrapper can be null before team data is loaded. parents then stays empty and the
        // section title is hidden.
        PersonWrapper wrapper = ((MainApplication) activity.getApplication()).getPersonWrapper();

        if (wrapper != null) {
            parents = wrapper.getParents(currentMember.memberId);
        }

        if (parents.isEmpty()) {
            findViewById(com.brirorix.instateam.R.id.TextView_reg_parent_details_title).setVisibility(View.GONE);
            return;
        }

        findViewById(com.brirorix.instateam.R.id.TextView_reg_parent_details_title).setVisibility(View.VISIBLE);

        // Reset so the count reflects only the rows drawn in this pass, not earlier renders.
        parentCount = 0;

        for (final Person person : parents) {

            if (person == null) {
                continue;
            }

            parentCount++;

            View view = LayoutInflater.from(activity).inflate(R.layout.row_for_parent_details, null);

            TextView TextView_person_name = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_person_name);
            TextView_person_name.setText(person.getFullNameWithYouIndicator(getResources().getString(com.brirorix.instateam.R.string.you)));

            // Only admins get the badge. The registered and unregistered branches both hide it.
            if (person.admin) {
                view.findViewById(com.brirorix.instateam.R.id.TextView_admin).setVisibility(View.VISIBLE);
            } else if (person.isRegistered()) {
                view.findViewById(com.brirorix.instateam.R.id.TextView_admin).setVisibility(View.GONE);
            } else {
                view.findViewById(com.brirorix.instateam.R.id.TextView_admin).setVisibility(View.GONE);
            }

            TextView emailView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_email);

            // Shows the primary email if it is set, otherwise the secondary email, otherwise hides
            // the line.
            if (!EmailUtils.isEmpty(person.primaryEmail)) {
                emailView.setText(person.primaryEmail);
                emailView.setVisibility(View.VISIBLE);
            } else if (!EmailUtils.isEmpty(person.secondaryEmail)) {
                emailView.setText(person.secondaryEmail);
                emailView.setVisibility(View.VISIBLE);
            } else {
                emailView.setVisibility(View.GONE);
            }

            final TextView phoneView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_phone);
            boolean hasPhone = true;

            // The first non-empty number wins, in this order: phone, primaryEmgncyNmbr,
            // secondaryPhone, emergencyNumber. For example, with no phone and a primary emergency
            // number of 555, the row shows 555 and the call button dials it.
            if (!TextUtils.isEmpty(person.phone)) {
                phoneView.setText(person.phone);
            } else if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
                phoneView.setText(person.primaryEmgncyNmbr);
            } else if (!TextUtils.isEmpty(person.secondaryPhone)) {
                phoneView.setText(person.secondaryPhone);
            } else if (!TextUtils.isEmpty(person.emergencyNumber)) {
                phoneView.setText(person.emergencyNumber);
            } else {
                hasPhone = false;
            }

            if (hasPhone) {

                phoneView.setVisibility(View.VISIBLE);

                ImageView ImageView_call_parent = (ImageView) view.findViewById(com.brirorix.instateam.R.id.ImageView_call_parent);
                ImageView_call_parent.setVisibility(View.VISIBLE);

                ImageView_call_parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is read back from the view, trimmed, at tap time, so it
                        // matches whichever fallback was shown.
                        CallHelper.requestCall(phoneView.getText().toString().trim(), MemberDetailsActivity.this);
                    }
                });

            } else {
                phoneView.setVisibility(View.GONE);
            }

            TextView emailSubscriptionStatusView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_email_notification);
            if (person.emailNotification) {
                emailSubscriptionStatusView.setText(R.string.email_notification_on);
            } else {
                emailSubscriptionStatusView.setText(R.string.email_notification_off);
            }

            ImageView imageView = (ImageView) view.findViewById(com.brirorix.instateam.R.id.ImageView_person_image);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(com.brirorix.instateam.R.id.ProgressBar_member_image_load);

            TextView TextView_imageNameTextView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_member_name_initials);
            TextView_imageNameTextView.setVisibility(View.GONE);

            // Parents without a picture get a 64 dp initials drawable, colored from their names.
            // The progress bar is hidden at once because nothing loads.
            if (person.noImage) {

                TextView_imageNameTextView.setVisibility(View.VISIBLE);
                TextView_imageNameTextView.setText(person.getInitialNameLetters());

                int bitmapSize = UiUtils.dpToPixels(64.0F);

                InitialsDrawable drawable = new InitialsDrawable(bitmapSize, bitmapSize,
                        AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0F);
                imageView.setImageDrawable(drawable);
                progressBar.setVisibility(View.GONE);

            } else {

                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware =
                        new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, false);

                // Each listener hides this row's progress bar on completion, failure or cancel.
                // The view and context checks skip the update once the row is gone.
                getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(),
                        new ImageFailListener(activity, imageViewAware) {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null) {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null) {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                if (view != null && view.getContext() != null) {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
            }

            // Admins can delete any parent. Holders of the 32 privilege can delete only parents
            // who are not admins. Everyone else gets no delete button.
            if (isAdmin ||
                    (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 32) && !person.admin)) {

                ImageView ImageView_delete_parent = (ImageView) view.findViewById(com.brirorix.instateam.R.id.ImageView_delete_parent);
                ImageView_delete_parent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDeleteParent(person);
                    }
                });

                ImageView_delete_parent.setVisibility(View.VISIBLE);
            }

            container.addView(view);
        }
    }

    /**
     * Opens the purchased items screen for the person with request code 8; an OK result there
     * finishes this screen as well. Pay-now and card handling are enabled only when the person is
     * the user or one of the user's children.
     */
    private void openPurchasedItems(final Person person) {

        Intent intent = new Intent(activity, ViewPurchasedItemActivity.class);
        intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME", teamName);
        intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
        intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", person.memberId);

        MainApplication app = (MainApplication) getApplication();

        // Both flags are tested against the same privilege value from the application, and each is
        // passed through as its own extra.
        boolean canManagePayment = Person.hasPrivilege(app.getItemCount(), 16777216);
        boolean canManageStripeAndCard = Person.hasPrivilege(app.getItemCount(), 67108864);

        intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
        intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripeAndCard);
        intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", person.isMemberIsYou() || person.isAnyParentIsYou(activity));
        intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", person.isMemberIsYou() || person.isAnyParentIsYou(activity));
        // The person counts as a parent for the next screen when it has at least one player id.
        intent.putExtra("ViewPurchasedItemActivity#IS_PARENT", person.playerIds != null && !person.playerIds.isEmpty());
        intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", person.isMemberIsYou());

        startActivityForResult(intent, 8);
    }

    /**
     * Builds the avatar menu from the image state and whether the device has a camera, then
     * dispatches on the label the user picked. For example, a member with a server image, no
     * pending removal and a camera gets Camera, Gallery, View image and Remove image.
     */
    private void showPhotoOptions() {

        // Closes any dialog still open, so only one dialog is on screen.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);

        Resources resources = getResources();
        final String[] options;

        // With noImage, visible initials mean no picture is shown, so there is nothing to remove.
        // Hidden initials mean a new crop is showing, so Remove image is offered. View image is
        // left out because there is no server picture.
        if (currentMember.noImage) {

            if (findViewById(R.id.TextView_member_name_initials).isShown()) {

                if (!UiUtils.hasCamera(this)) {
                    options = new String[]{resources.getString(R.string.gallery)};
                } else {
                    options = new String[]{resources.getString(R.string.camera),
                            resources.getString(R.string.gallery)};
                }

            } else if (!UiUtils.hasCamera(this)) {
                options = new String[]{resources.getString(R.string.gallery),
                        resources.getString(R.string.remove_image)};
            } else {
                options = new String[]{resources.getString(R.string.camera),
                        resources.getString(R.string.gallery),
                        resources.getString(R.string.remove_image)};
            }

        } else if (removePlayerImage) {

            if (!UiUtils.hasCamera(this)) {
                options = new String[]{resources.getString(R.string.gallery)};
            } else {
                options = new String[]{resources.getString(R.string.camera),
                        resources.getString(R.string.gallery)};
            }

        } else if (!UiUtils.hasCamera(this)) {
            options = new String[]{resources.getString(R.string.gallery),
                    resources.getString(R.string.view_image),
                    resources.getString(R.string.remove_image)};
        } else {
            options = new String[]{resources.getString(R.string.camera),
                    resources.getString(R.string.gallery),
                    resources.getString(R.string.view_image),
                    resources.getString(R.string.remove_image)};
        }

        // Without a camera, a gallery-only choice opens the gallery directly.
        if (!UiUtils.hasCamera(this) && options.length == 1
                && options[0].equals(resources.getString(R.string.gallery))) {
            pickImageFromGallery();
            return;
        }

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                dialog.dismiss();

                // Choices are matched by comparing label text with the resource strings, so the
                // labels must stay distinct from one another.
                if (options[item].equals(getResources().getString(R.string.camera))) {

                    startCameraCapture();

                } else if (options[item].equals(getResources().getString(R.string.gallery))) {

                    pickImageFromGallery();

                } else if (options[item].equals(getResources().getString(R.string.remove_image))) {

                    // Removal only asks for confirmation here. Dialog 11's yes button sets
                    // removePlayerImage and swaps the avatar.
                    Bundle bundle = new Bundle(2);
                    bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string.delete_image));
                    activity.showCustomDialog(11, bundle);

                } else if (options[item].equals(getResources().getString(R.string.view_image))) {

                    // A new, unsaved photo is viewed from the temp file path; otherwise the
                    // member's bigImage URL is used. createImageFile runs in both branches, so a
                    // missing storage location also shows dialog 12 here.
                    Intent intent = new Intent(MemberDetailsActivity.this, ImageActivity.class);
                    String imagePathOrUrl = null;
                    File file = createImageFile();

                    if (hasNewPhoto) {
                        if (file != null) {
                            imagePathOrUrl = file.getAbsolutePath();
                        }
                    } else {
                        imagePathOrUrl = currentMember.bigImage;
                    }

                    intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", imagePathOrUrl);
                    startActivity(intent);
                }
            }
        });

        // Kept in currentDialog so the next dialog, or onPause, can dismiss it.
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.show();
    }

    /**
     * Decides which payment screen to open. When both subscription and payment dues exist, it
     * offers a chooser. With subscription dues only, it opens the subscription list directly. In
     * every other case, including nothing due, it opens the purchased items list.
     */
    private void showDuesDialog(final Person person) {

        boolean subscriptionDue = person.subscriptionDue;
        boolean paymentDue = false;

        if (person.isParent()) {

            double childDues;

            // Short-circuit order matters: the children's dues are only computed, and childDues
            // only assigned, when the parent's own amount is not positive. For example, an own
            // amount of 0 and child dues of -5 satisfy the third test, so payment is due.
            if (person.dueAmount > 0 || (childDues = person.anyChildHasPaymentDues(this)) > 0
                    || childDues < 0 || person.dueAmount < 0) {
                paymentDue = true;
            }

            // A parent with no subscription due of their own still counts as due when any child
            // has one.
            if (!subscriptionDue) {
                subscriptionDue = person.anyChildHasSubscriptionDues(this);
            }

        } else {

            double dueAmount = person.dueAmount;

            // Any non-zero amount counts as due, whether positive or negative.
            if (dueAmount > 0 || dueAmount < 0) {
                paymentDue = true;
            }
        }

        if (subscriptionDue && paymentDue) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Swallows the first press of the Search key while the dialog is up; every other key
            // gets default handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });

            builder.setTitle(R.string.both_subscription_and_payment_item_due);

            final Resources resources = activity.getResources();
            ArrayList<String> labels = new ArrayList<String>(2);
            labels.add(resources.getString(R.string.goto_subscription_due));
            labels.add(resources.getString(R.string.goto_payment_item_due));

            final String[] items = labels.toArray(new String[labels.size()]);
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {

                    dialog.dismiss();

                    // The chosen label is matched with the resource strings to pick the target
                    // screen.
                    if (items[item].equals(resources.getString(R.string.goto_subscription_due))) {
                        openMemberSubscriptions(person);
                    } else if (items[item].equals(resources.getString(R.string.goto_payment_item_due))) {
                        openPurchasedItems(person);
                    }
                }
            });

            if (currentDialog != null) {
                currentDialog.dismiss();
            }

            currentDialog = builder.create();
            currentDialog.setCanceledOnTouchOutside(true);
            currentDialog.show();

        } else if (subscriptionDue) {
            openMemberSubscriptions(person);
        } else {
            openPurchasedItems(person);
        }
    }

    /**
     * Makes the secondary email mandatory for a member who is neither registered nor linked to a
     * parent. That shows a star icon and sets the field's tag to TRUE. Otherwise the label reads
     * as optional and the tag is FALSE. saveMemberDetails reads the tag.
     */
    private void updateMandatoryFieldMarks() {

        Logger.logMessage("MemberDetailsActivity", "showStarForMandatoryFields");

        if (!currentMember.isRegistered() && !currentMember.hasAnyParent()) {

            ((TextView) findViewById(R.id.TextView_player_secondary_email_label)).setText(R.string.secondary_email);
            // The tag, not the star icon, is what the save validation checks.
            secondaryEmailInput.setTag(Boolean.TRUE);
            secondaryEmailInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.star_icon), null);
            // Eight pixels between the text and the star; the optional branch resets this to 0.
            secondaryEmailInput.setCompoundDrawablePadding(8);

        } else {

            ((TextView) findViewById(R.id.TextView_player_secondary_email_label)).setText(R.string.email_optional);
            secondaryEmailInput.setTag(Boolean.FALSE);
            secondaryEmailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            secondaryEmailInput.setCompoundDrawablePadding(0);
        }
    }

    /**
     * Opens the subscription list only for the member themself, one of their parents, or a user
     * with the 16777216 privilege; in any other case nothing happens.
     */
    private void openMemberSubscriptions(final Person person) {

        int loginUserPrivileges = ((MainApplication) getApplication()).getItemCount();
        boolean isMemberIsYou = person.isMemberIsYou();
        boolean canManagePayment = Person.hasPrivilege(loginUserPrivileges, 16777216);

        if (isMemberIsYou || person.isAnyParentIsYou(activity) || canManagePayment) {

            Intent intent = new Intent(this, MemberSubscriptionListingActivity.class);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", person.memberId);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME",
                    person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
            intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", teamName);
            intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE", teamCode);
            intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",
                    Person.hasPrivilege(loginUserPrivileges, 67108864));
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE",
                    isMemberIsYou || person.isAnyParentIsYou(this));
            intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER",
                    isMemberIsYou || person.isAnyParentIsYou(this));
            intent.putExtra("MemberSubscriptionListingActivity#IS_PARENT", person.playerIds != null && !person.playerIds.isEmpty());
            // The PayPal extra is true only when the application's selectedIndex equals 2.
            intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL",
                    ((MainApplication) getApplication()).selectedIndex == 2);
            intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", isMemberIsYou);
            startActivity(intent);
        }
    }

    /**
     * Shows the re-invite row to users with the 8192 privilege when the person is not verified but
     * has an invite state. Both shown states lead to a confirmation before the invite is resent.
     */
    void renderMemberInviteOption(final Person person) {

        Logger.logMessage("MemberDetailsActivity", "renderMemberInviteOption()");

        // Without the privilege the row is hidden before the person is even checked.
        if (!Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192)) {
            findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
            return;
        }

        Logger.logMessage("MemberDetailsActivity", "renderMemberInviteOption(): Can invite");

        // A null person leaves the row's visibility as it was.
        if (person == null) {
            return;
        }

        // A null or verified status hides the row. "Non-verified" shows the text about automatic
        // sending, and "invite email sent" shows the sent text. Any other state hides it.
        if (person.verificationStatus == null) {

            findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);

        } else if (person.isVerifiedUser()) {

            findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);

        } else if (person.isNonVerifiedUser()) {

            findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_re_invite_member)).setText(R.string.email_invitation_sent_automatically);

            findViewById(R.id.TextView_re_invite_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmResendInvite(person.memberId);
                }
            });

        } else if (person.isUserVerificationInviteEmailSent()) {

            findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_re_invite_member)).setText(R.string.email_invitation_sent);

            findViewById(R.id.TextView_re_invite_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmResendInvite(person.memberId);
                }
            });

        } else {
            findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
        }
    }

    /**
     * Handles only OK results, by request code. Codes 1 and 2 hand a picture to the crop screen
     * (3). Code 3 marks a crop pending. Code 4 stores custom parameter names. Code 5 marks parents
     * changed. Code 7 stores child info. Codes 6, 8 and 9 close this screen. Every path ends in
     * the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.logMessage("MemberDetailsActivity", "onActivityResult()");

        // Results arrive before onResume, so the activity reference and the helper's context are
        // restored here. Work started from this callback then runs with a live context.
        activity = this;
        getApiHelper().setActivity(activity);

        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if ((requestCode == 4) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): ADD_CUSTOM_PARAMS");

            // Without data, the names and the change flag keep their old values.
            if (null != data) {
                customParamNames = data.getStringArrayListExtra("com.brirorix.instateam.MEMBER_CUSTOM_PARAMETERS_LIST");
                customParamsChanged = true;
            }

        } else if ((requestCode == 5) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): parent added/updated");
            parentUpdated = true;

        } else if ((requestCode == 6) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): close screen, payment done.");
            finish();

        } else if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");

            // The camera wrote into the temp file that startCameraCapture passed as EXTRA_OUTPUT.
            // createImageFile returns that same path here, so the capture can be cropped.
            cameraPhotoPending = true;
            File file = createImageFile();

            if (file != null && file.getPath() != null) {

                MediaUtils.scanFile(file, activity);

                // Square crop: aspect 1:1 with scaling. The crop works on the temp file path, and
                // onResume later decodes that same path.
                Intent intent = new Intent(activity, CropImage.class);
                intent.putExtra("image-path", file.getPath());
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, 3);
            }

        } else if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");

            // A gallery pick is not a camera photo, so a successful save will not copy it back to
            // the gallery.
            cameraPhotoPending = false;

            Uri targetUri = data.getData();

            if (targetUri != null) {

                try {

                    File file = createImageFile();

                    if (file != null && file.getPath() != null) {

                        // The picked content is copied into the shared temp file, so camera and
                        // gallery images follow the same crop, preview and upload path.
                        FileSystemHelper.copyStreamToFile(activity.getContentResolver()
                                .openInputStream(targetUri), file.getPath());

                        MediaUtils.scanFile(file, activity);

                        Intent intent = new Intent(activity, CropImage.class);
                        intent.putExtra("image-path", file.getPath());
                        intent.putExtra("scale", true);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        startActivityForResult(intent, 3);
                    }

                } catch (FileNotFoundException e) {

                    Log.e("MemberDetailsActivity", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());

                } catch (Exception e) {

                    Log.e("MemberDetailsActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                }
            }

        } else if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): PICTURE_CROP");

            // Decoding is left to onResume, which runs after this callback.
            pictureCropPending = true;

        } else if ((requestCode == 8) && (resultCode == Activity.RESULT_OK)) {

            finish();

        } else if ((requestCode == 7) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): REQUEST_CODE_ADD_CHILD");

            // childInfoChanged makes onResume call renderChildInfo, but only on the member
            // (non-parent) screen.
            if (data != null && data.getExtras() != null) {

                childInfoChanged = true;
                Bundle args = data.getExtras();

                childFirstName = args.getString("CommonConstants#KEY_PLAYER_F_NAME");
                childLastName = args.getString("CommonConstants#KEY_PLAYER_L_NAME");
                childId = args.getString("CommonConstants#KEY_PLAYER_ID");
                childAvatarFileName = args.getString("CommonConstants#AVTAR_FILE_NAME");
                childImageFromCamera = args.getBoolean("CommonConstants#IS_PLAYER_IMAGE_FROM_CAMERA");
                childNoImage = args.getBoolean("CommonConstants#KEY_PLAYER_NO_IMAGE");
            }

        } else if ((requestCode == 9) && (resultCode == Activity.RESULT_OK)) {

            Logger.logMessage("MemberDetailsActivity", "onActivityResult(): REQUEST_CODE_ADD_CHILD_TO_PARENT");
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the screen flags, from saved state if present or else from the intent extras, before
     * anything else. bindViews depends on them and on currentMember, so it runs only after both
     * are set. A missing primary person closes the screen before any view is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.logLine("MemberDetailsActivity", "onCreate()");

        setContentView(com.brirorix.instateam.R.layout.activity_member_details);

        activity = this;

        // Saved state and intent extras use the same key names; saved state wins when present.
        if (savedInstanceState != null) {

            currencySymbol = savedInstanceState.getString("MemberDetailsActivity#CURRENCY_SYMBOL");
            paymentRecipient = savedInstanceState.getString("MemberDetailsActivity#PAYMENT_RECIPIENT");
            teamName = savedInstanceState.getString("MemberDetailsActivity#TEAM_NAME");
            teamCode = savedInstanceState.getString("MemberDetailsActivity#TEAM_CODE");
            isParent = savedInstanceState.getBoolean("MemberDetailsActivity#BOOLEAN_EXTRA_IS_PARENT");
            isAdmin = savedInstanceState.getBoolean("MemberDetailsActivity#IS_ADMIN");
            isParentOfThisMember = savedInstanceState.getBoolean("MemberDetailsActivity#IS_PARENT_OF_THIS_MEMBER");
            teamCategory = savedInstanceState.getString("MemberDetailsActivity#TEAM_CATEGORY");
            memberOnlyTeam = savedInstanceState.getBoolean("MemberDetailsActivity#IS_MEMBER_ONLY_TEAM");

        } else {

            Intent intent = getIntent();

            if (intent != null) {

                if (intent.getExtras() != null) {

                    Bundle extras = intent.getExtras();

                    currencySymbol = extras.getString("MemberDetailsActivity#CURRENCY_SYMBOL");
                    paymentRecipient = extras.getString("MemberDetailsActivity#PAYMENT_RECIPIENT");
                    teamName = extras.getString("MemberDetailsActivity#TEAM_NAME");
                    teamCode = extras.getString("MemberDetailsActivity#TEAM_CODE");
                    isParent = extras.getBoolean("MemberDetailsActivity#BOOLEAN_EXTRA_IS_PARENT");
                    isAdmin = extras.getBoolean("MemberDetailsActivity#IS_ADMIN");
                    isParentOfThisMember = extras.getBoolean("MemberDetailsActivity#IS_PARENT_OF_THIS_MEMBER");
                    teamCategory = extras.getString("MemberDetailsActivity#TEAM_CATEGORY");
                    memberOnlyTeam = extras.getBoolean("MemberDetailsActivity#IS_MEMBER_ONLY_TEAM");
                }
            }
        }

        // Called with the saved state before the helper is made and before bindViews looks up
        // views.
        initViews(savedInstanceState);

        apiHelper = new ApiHelper();
        apiHelper.setActivity(this);

        // The member is not kept in the saved state; it is taken from the application every time
        // the activity is created.
        currentMember = ((MainApplication) getApplication()).getPrimaryPerson();

        if (currentMember == null) {
            finish();
            return;
        }

        bindViews();
        initActionBar();
        loadBannerAd((AdView) findViewById(com.brirorix.instateam.R.id.ad_view));
    }

    /**
     * Caches the library's singleton on first use.
     */
    private ImageLoader getImageLoader() {

        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Wires every field, listener and visibility for the current member and privileges. It runs
     * from onCreate and again after a team reload, so it sets visibility explicitly in both
     * directions. Later rules override earlier ones: the add-parent button is set by the
     * past-member check, then by the parent mode, then by the 16 privilege check, and the last
     * rule decides.
     */
    @SuppressLint("NewApi")
    private void bindViews() {

        Logger.logLine("MemberDetailsActivity", "bindViews()");

        Button addCustomParamButton = (Button) findViewById(com.brirorix.instateam.R.id.Button_add_custom_parameter);

        // Only non-parent screens with the 8192 privilege get attachments, the add-parameter
        // button and the inactivate control; every other screen hides all three.
        if (!isParent &&
                Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192)) {

            attachmentView.setVisibility(View.VISIBLE);
            addCustomParamButton.setVisibility(View.VISIBLE);

            addCustomParamButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // When the licence check fails, the tap does nothing more.
                    boolean available = LicenceManager.checkFeatureAvailable(activity,
                            "teamCustomParams", teamId);

                    if (!available) {
                        return;
                    }

                    // Copies the values now typed in the rows into customParams before leaving.
                    // onResume can then keep those values for names that are still selected.
                    if (currentMember.customParams != null) {

                        currentMember.customParams.clear();

                        LinearLayout CustomParamContainerLayout = (LinearLayout) findViewById(com.brirorix.instateam.R.id.LinearLayout_custom_param_container);
                        int childCount = CustomParamContainerLayout.getChildCount();

                        for (int x = 0; x < childCount; x++) {
                            View view = CustomParamContainerLayout.getChildAt(x);
                            TextView keyTextView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_key);
                            EditText valueEditText = (EditText) view.findViewById(com.brirorix.instateam.R.id.EditText_value);
                            currentMember.customParams.put(keyTextView.getText().toString(), valueEditText.getText().toString().trim());
                        }
                    }

                    // Request code 4. Its result carries the new list of parameter names.
                    Intent intent = new Intent(activity, AddCustomParamsActivity.class);
                    intent.putExtra("AddCustomParamsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
                    intent.putExtra("AddCustomParamsActivity#MEMBER_TYPE", 2);
                    startActivityForResult(intent, 4);
                }
            });

            if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192)) {

                findViewById(com.brirorix.instateam.R.id.RelativeLayout_member_inactive_container).setVisibility(View.VISIBLE);

                // The inactivate tap asks for confirmation through dialog 1 with INACTIVE_MEMBER
                // set. Its yes button calls inactivateMember.
                findViewById(com.brirorix.instateam.R.id.RelativeLayout_member_inactive_container).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Logger.logMessage("MemberDetailsActivity", "Inactive member clicked.");

                        UiUtils.hideKeyboardAndRestore(activity, secondaryEmailInput);

                        Bundle bundle = new Bundle(3);
                        bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                        bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.msg_before_member_inactive));
                        bundle.putBoolean("MemberDetailsActivity#INACTIVE_MEMBER", true);

                        showCustomDialog(1, bundle);
                    }

                });

            } else {
                findViewById(com.brirorix.instateam.R.id.RelativeLayout_member_inactive_container).setVisibility(View.GONE);
            }

        } else {

            addCustomParamButton.setVisibility(View.GONE);

            findViewById(com.brirorix.instateam.R.id.RelativeLayout_member_inactive_container).setVisibility(View.GONE);

            attachmentView.setVisibility(View.GONE);
        }

        // Draws the parameter rows from the member's map; it only touches the parameter container
        // and its header.
        renderCustomParams(currentMember.customParams);
        imageProgressBar = (ProgressBar) findViewById(com.brirorix.instateam.R.id.ProgressBar_image_load);

        secondaryEmailInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_player_secondary_email);

        roleInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_player_role);
        jerseyNumberInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_player_jersey_number);
        phoneInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_player_secondary_phone_number);
        duesAndPaymentsView = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_dues_and_payments);
        TextView trackItemsView = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_track_items);
        emergencyNumberInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_emergency_phone_number);

        // Dues are shown to the member themself, to their parents, and to users with the 16777216
        // privilege.
        if (currentMember.isMemberIsYou() || currentMember.isAnyParentIsYou(activity)
                || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16777216)) {
            renderDuesAmount();
        } else {
            duesAndPaymentsView.setVisibility(View.GONE);
        }

        // Track items appear only for players. They are visible to the player, to the player's
        // parents, and to users with the 8192 privilege.
        if (currentMember.isPlayer() &&
                (currentMember.isMemberIsYou()
                        || currentMember.isAnyParentIsYou(activity)
                        || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192))) {

            trackItemsView.setVisibility(View.VISIBLE);

            trackItemsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    boolean available = LicenceManager.checkFeatureAvailable(activity,
                            "teamTrackItems", teamId);

                    if (!available) {
                        return;
                    }

                    Intent intent = new Intent(activity, MemberTrackItemsActivity.class);
                    intent.putExtra("MemberTrackItemsActivity#TEAM_ID", teamId);
                    intent.putExtra("MemberTrackItemsActivity#MEMBER_ID", currentMember.memberId);
                    intent.putExtra("MemberTrackItemsActivity#MEMBER_NAME", currentMember.getFullNameWithYouIndicator(activity.getResources().getString(R.string.you)));
                    intent.putExtra("MemberTrackItemsActivity#MEMBER_IMAGE_URL", currentMember.thumbnail);
                    intent.putExtra("MemberTrackItemsActivity#MEMBER_FIRST_NAME", currentMember.firstName);
                    intent.putExtra("MemberTrackItemsActivity#MEMBER_LAST_NAME", currentMember.lastName);
                    intent.putExtra("MemberTrackItemsActivity#MEMBER_HAS_NO_IMAGE", currentMember.noImage);
                    // The next screen's edit rights follow the 8192 privilege, not who is viewing.
                    intent.putExtra("MemberTrackItemsActivity#HAS_PRIVILEGE_TO_EDIT", Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192));
                    startActivity(intent);
                }
            });

        } else {
            trackItemsView.setVisibility(View.GONE);
        }

        notesInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_notes);

        notesInput.setText(currentMember.notes);
        secondaryEmailInput.setText(currentMember.secondaryEmail);
        roleInput.setText(currentMember.role);

        // An empty jersey number clears the field instead of keeping old text.
        if (!TextUtils.isEmpty(currentMember.jerseyNumber)) {
            jerseyNumberInput.setText(currentMember.jerseyNumber);
        } else {
            jerseyNumberInput.setText(null);
        }

        phoneInput.setText(currentMember.secondaryPhone);

        if (!TextUtils.isEmpty(currentMember.secondaryPhone)) {

            ImageView callPhoneNumber = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_call_phone_num);
            callPhoneNumber.setVisibility(View.VISIBLE);

            callPhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dials the stored secondary phone, not whatever has since been typed into the
                    // field.
                    CallHelper.requestCall(currentMember.secondaryPhone, MemberDetailsActivity.this);
                }
            });

        } else {
            findViewById(com.brirorix.instateam.R.id.ImageView_call_phone_num).setVisibility(View.GONE);
        }

        // A primary emergency number is shown read-only, without an edit background. Both save
        // methods then send the stored emergencyNumber instead of this field's text.
        if (!TextUtils.isEmpty(currentMember.primaryEmgncyNmbr)) {

            emergencyNumberInput.setText(currentMember.primaryEmgncyNmbr);
            emergencyNumberInput.setFocusable(false);
            emergencyNumberInput.setEnabled(false);
            emergencyNumberInput.setBackgroundResource(0);

        } else {
            emergencyNumberInput.setText(currentMember.emergencyNumber);
        }

        // The emergency call button appears if either number exists, and prefers the primary
        // emergency number when dialing.
        if (!TextUtils.isEmpty(currentMember.primaryEmgncyNmbr) || !TextUtils.isEmpty(currentMember.emergencyNumber)) {

            ImageView CallEmergencyNumber = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_call_emergency_num);
            CallEmergencyNumber.setVisibility(View.VISIBLE);

            CallEmergencyNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!TextUtils.isEmpty(currentMember.primaryEmgncyNmbr)) {
                        CallHelper.requestCall(currentMember.primaryEmgncyNmbr, MemberDetailsActivity.this);

                    } else if (!TextUtils.isEmpty(currentMember.emergencyNumber)) {
                        CallHelper.requestCall(currentMember.emergencyNumber, MemberDetailsActivity.this);
                    }
                }
            });

        } else {
            findViewById(com.brirorix.instateam.R.id.ImageView_call_emergency_num).setVisibility(View.GONE);
        }

        TextView primaryPhoneView = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_primary_phone);

        if (!TextUtils.isEmpty(currentMember.phone)) {

            primaryPhoneView.setVisibility(View.VISIBLE);
            primaryPhoneView.setText(currentMember.phone);

            // Tapping the primary phone opens a menu. Call is always offered. Send SMS is added
            // only with the 8192 privilege, and it also needs the teamSendSms licence feature
            // before the SMS screen opens.
            primaryPhoneView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                if (event.getRepeatCount() == 0) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    final Resources resources = activity.getResources();
                    ArrayList<String> labels = new ArrayList<String>();
                    labels.add(resources.getString(R.string.call_member));

                    if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192)) {
                        labels.add(resources.getString(R.string.send_sms));
                    }

                    final String[] items = labels.toArray(new String[labels.size()]);
                    builder.setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            dialog.dismiss();

                            // Menu choices are matched to labels ignoring case.
                            if (items[item].equalsIgnoreCase(resources.getString(R.string.send_sms))) {

                                boolean available = LicenceManager.checkFeatureAvailable(activity,
                                        "teamSendSms", activity.teamId);

                                if (available) {
                                    ShareUtil.sendSms(activity, currentMember.phone, "");
                                }

                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.call_member))) {

                                if (!TextUtils.isEmpty(currentMember.phone)) {
                                    CallHelper.requestCall(currentMember.phone, activity);
                                }
                            }
                        }
                    });

                    if (currentDialog != null) {
                        currentDialog.dismiss();
                    }

                    currentDialog = builder.create();
                    currentDialog.setCanceledOnTouchOutside(true);
                    currentDialog.show();
                }
            });

        } else {
            primaryPhoneView.setVisibility(View.GONE);
        }

        // Appends two spaces and "(you)" in the local language when the member is the logged-in
        // user.
        StringBuilder builder = new StringBuilder(currentMember.getFullName());

        if (currentMember.isMemberIsYou()) {
            builder.append("  (");
            builder.append(getResources().getString(R.string.you));
            builder.append(")");
        }

        ((TextView) findViewById(com.brirorix.instateam.R.id.TextView_member_name)).setText(builder.toString());

        firstNameInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_player_firstName);
        lastNameInput = (EditText) findViewById(com.brirorix.instateam.R.id.EditText_player_lastName);

        // Name fields are editable only for unregistered members. saveMemberDetails likewise
        // validates and sends names only for them.
        if (!currentMember.isRegistered()) {

            firstNameInput.setText(currentMember.firstName);
            lastNameInput.setText(currentMember.lastName);
            findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_firstName_container).setVisibility(View.VISIBLE);
            findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_lastName_container).setVisibility(View.VISIBLE);

        } else {
            findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_firstName_container).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_lastName_container).setVisibility(View.GONE);
        }

        renderPrimaryEmail();

        adminToggleContainer = (RelativeLayout) findViewById(com.brirorix.instateam.R.id.RelativeLayout_admin_onoff_container);

        // The admin toggle is hidden for an unregistered member without a secondary email. Later
        // checks can still hide it in other cases.
        if (!currentMember.isRegistered() && EmailUtils.isEmpty(currentMember.secondaryEmail)) {
            adminToggleContainer.setVisibility(View.GONE);
        } else {
            adminToggleContainer.setVisibility(View.VISIBLE);
        }

        adminOnImage = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_admin_on);
        adminOffImage = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_admin_off);

        // The toggle works in parent mode, for registered members, and for unregistered members
        // who have an id. A tap shows dialog 122, worded for turning admin on or off, and its yes
        // button calls addRemoveAdminPrivilege.
        if (isParent || currentMember.isRegistered()
                || (!currentMember.isRegistered() && !TextUtils.isEmpty(currentMember.id))) {

            adminToggleContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Logger.logMessage("MemberDetailsActivity", "admin no/off clicked.");

                    UiUtils.hideKeyboardAndRestore(activity, secondaryEmailInput);

                    Bundle bundle = new Bundle(2);
                    bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));

                    if (currentMember.admin) {
                        bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.msg_before_admin_off));
                    } else {
                        bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.msg_before_admin_on));
                    }

                    showCustomDialog(122, bundle);
                }

            });

            // INVISIBLE rather than GONE, so both icons keep their space and the toggle does not
            // shift.
            if (currentMember.admin) {

                adminOnImage.setVisibility(View.VISIBLE);
                adminOffImage.setVisibility(View.INVISIBLE);

            } else {

                adminOnImage.setVisibility(View.INVISIBLE);
                adminOffImage.setVisibility(View.VISIBLE);
            }

        } else {

            adminToggleContainer.setVisibility(View.GONE);

            adminOnImage.setVisibility(View.INVISIBLE);
            adminOffImage.setVisibility(View.INVISIBLE);
        }

        ImageView pastMemberImageView = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_past_member);
        Button addChildInfoButton = (Button) findViewById(com.brirorix.instateam.R.id.Button_add_child);

        // Parent mode hides the secondary email and jersey fields and shows the add-child button.
        // That button opens the unlinked-player picker with request code 9, and an OK result
        // closes this screen.
        if (isParent) {

            findViewById(com.brirorix.instateam.R.id.TextView_player_secondary_email_label).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.TextView_player_secondary_email_hint).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.EditText_player_secondary_email).setVisibility(View.GONE);

            findViewById(com.brirorix.instateam.R.id.TextView_player_jersey_number_label).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.EditText_player_jersey_number).setVisibility(View.GONE);

            addChildInfoButton.setVisibility(View.VISIBLE);

            addChildInfoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, UnLinkedPlayerListActivity.class);
                    intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", teamId);
                    intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", teamCode);

                    intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", currentMember.memberId);
                    intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_FIRST_NAME", currentMember.firstName);
                    intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_LAST_NAME", currentMember.lastName);

                    // Falls back to "*" when the member has neither a primary nor a secondary
                    // email.
                    String email = "*";

                    if (!TextUtils.isEmpty(currentMember.primaryEmail)) {
                        email = currentMember.primaryEmail;
                    } else if (!TextUtils.isEmpty(currentMember.secondaryEmail)) {
                        email = currentMember.secondaryEmail;
                    }

                    intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_EMAIL", email);
                    intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");

                    boolean isMemberIsYou = currentMember.isMemberIsYou();
                    intent.putExtra("UnLinkedPlayerListActivity#CHILD_TO_ME", isMemberIsYou);
                    // True only when this parent is someone other than the logged-in user.
                    boolean addChildToParentNotMe = !isMemberIsYou && currentMember.isParent();
                    intent.putExtra("UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME", addChildToParentNotMe);

                    if (currentMember.playerIds != null && !currentMember.playerIds.isEmpty()) {

                        // Ids are joined with commas, for example ["a", "b"] becomes "a,b".
                        String playerIdsWithComma = TextUtils.join(",", currentMember.playerIds.toArray(new String[currentMember.playerIds.size()]));
                        intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS", playerIdsWithComma);
                    }

                    activity.startActivityForResult(intent, 9);
                }
            });

        } else {
            addChildInfoButton.setVisibility(View.GONE);
        }

        avatarImage = (ImageView) findViewById(com.brirorix.instateam.R.id.ImageView_person_avtar_image);
        TextView TextView_imageNameTextView = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_member_name_initials);
        TextView_imageNameTextView.setVisibility(View.GONE);

        // Same avatar rule as the parent rows: initials when there is no picture, otherwise the
        // loaded thumbnail drawn as a circle.
        if (currentMember.noImage) {

            TextView_imageNameTextView.setVisibility(View.VISIBLE);
            TextView_imageNameTextView.setText(currentMember.getInitialNameLetters());

            int bitmapSize = UiUtils.dpToPixels(64.0F);

            InitialsDrawable drawable = new InitialsDrawable(bitmapSize, bitmapSize,
                    AvatarColors.getColorForNames(currentMember.firstName, currentMember.lastName), Color.LTGRAY, 1.0F);
            avatarImage.setImageDrawable(drawable);
            imageProgressBar.setVisibility(View.GONE);

        } else {

            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware =
                    new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(avatarImage, false);

            getImageLoader().displayImage(currentMember.thumbnail, imageViewAware, getDisplayOptions(),
                    new ImageFailListener(activity, imageViewAware) {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view != null && view.getContext() != null) {
                                if (imageProgressBar != null) {
                                    imageProgressBar.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null) {
                                if (imageProgressBar != null) {
                                    imageProgressBar.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view != null && view.getContext() != null) {
                                if (imageProgressBar != null) {
                                    imageProgressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
        }

        avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPhotoOptions();
            }

        });

        // Any touch on the scroll view hides the keyboard. Returning false lets the scroll still
        // happen.
        findViewById(com.brirorix.instateam.R.id.ScrollView_member_details).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                UiUtils.hideKeyboardAndRestore(activity, secondaryEmailInput);

                return false;
            }
        });

        UiUtils.hideKeyboardAndRestore(this, secondaryEmailInput);

        Button addParentButton = (Button) findViewById(com.brirorix.instateam.R.id.Button_add_parent);
        // Stores the member as the linked person, then picks a screen. When the team has no
        // parents, or every parent is already linked to this member, it opens the new-parent form.
        // Otherwise it opens the selection list. For example, 3 team parents with 1 linked leave 2
        // to choose from, so the list opens. Both use request code 5.
        addParentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MainApplication mainApplication = ((MainApplication) activity.getApplication());
                PersonWrapper personWrapper = mainApplication.getPersonWrapper();
                int totalParentCount = 0;
                int linkedParentCount = 0;

                if (personWrapper != null) {

                    totalParentCount = personWrapper.getParents().size();
                    linkedParentCount = personWrapper.getParents(currentMember.memberId).size();
                }

                mainApplication.setLinkedPerson(currentMember);

                if (totalParentCount == 0 || (totalParentCount - linkedParentCount) == 0) {

                    Intent intent = new Intent(activity, NonRegParentDetailsActivity.class);
                    intent.putExtra("PersonActivity#TEAM_ID", teamId);
                    intent.putExtra("NonRegParentDetailsActivity#TEAM_NAME", teamName);
                    intent.putExtra("NonRegParentDetailsActivity#TEAM_CODE", teamCode);
                    intent.putExtra("NonRegParentDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
                    intent.putExtra("NonRegParentDetailsActivity#IS_ADD_PARENT", true);
                    intent.putExtra("NonRegParentDetailsActivity#PARENT_COUNT", (currentMember.parentIds != null) ? currentMember.parentIds.size() : 0);
                    intent.putExtra("NonRegParentDetailsActivity#IS_ADMIN", isAdmin);
                    intent.putExtra("PersonActivity#IS_PAYMENT_SUPPORTED", paymentSupported);
                    startActivityForResult(intent, 5);

                } else {

                    Intent intent = new Intent(MemberDetailsActivity.this, ParentSelectionListActivity.class);
                    intent.putExtra("ParentSelectionListActivity#TEAM_ID", teamId);
                    intent.putExtra("ParentSelectionListActivity#TEAM_NAME", teamName);
                    intent.putExtra("ParentSelectionListActivity#TEAM_CODE", teamCode);
                    intent.putExtra("ParentSelectionListActivity#STRING_EXTRA_PAYMENT_RECIPIENT", paymentRecipient);
                    intent.putExtra("ParentSelectionListActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
                    intent.putExtra("ParentSelectionListActivity#SELECTED_MEMBER_ID", currentMember.memberId);
                    intent.putExtra("ParentSelectionListActivity#IS_PAYMENT_SUPPORTED", paymentSupported);
                    intent.putExtra("ParentSelectionListActivity#INT_EXTRA_CURRENT_PARENT_COUNT_OF_CHILD",
                            (currentMember.parentIds != null) ? currentMember.parentIds.size() : 0);
                    startActivityForResult(intent, 5);
                }
            }
        });

        CheckBox privateProfileCheckBox = (CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_member_profile_privacy);
        CheckBox emailNotificationCheckBox = (CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_member_email_notification_status);
        CheckBox HideCheckBox = (CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_hide_member);

        // A past member shows "deleted" in red in place of the primary email. The fields stay
        // enabled so their text looks normal, but they cannot take focus, which makes them
        // read-only. Name, admin, parent, privacy, notification, dues and hide controls are
        // hidden.
        if (currentMember.isPastMember()) { // Past member.

            TextView deletedView = (TextView) activity.findViewById(com.brirorix.instateam.R.id.TextView_primary_email);
            deletedView.setText(com.brirorix.instateam.R.string.deleted);
            deletedView.setTextColor(getResources().getColor(R.color.red));
            deletedView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            deletedView.setVisibility(View.VISIBLE);

            findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_firstName_container).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_lastName_container).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.RelativeLayout_admin_onoff_container).setVisibility(View.GONE);

            secondaryEmailInput.setEnabled(true);
            secondaryEmailInput.setFocusable(false);
            jerseyNumberInput.setEnabled(true);
            jerseyNumberInput.setFocusable(false);
            roleInput.setEnabled(true);
            roleInput.setFocusable(false);
            phoneInput.setEnabled(true);
            phoneInput.setFocusable(false);
            emergencyNumberInput.setEnabled(true);
            emergencyNumberInput.setFocusable(false);
            notesInput.setEnabled(true);
            notesInput.setFocusable(false);

            pastMemberImageView.setVisibility(View.VISIBLE);
            addParentButton.setVisibility(View.GONE);
            privateProfileCheckBox.setVisibility(View.GONE);
            emailNotificationCheckBox.setVisibility(View.GONE);
            duesAndPaymentsView.setVisibility(View.GONE);
            HideCheckBox.setVisibility(View.GONE);

        } else {

            // A member who is still current gets the add-parent button unless the team is
            // member-only. The checks below can still hide it.
            if (!memberOnlyTeam) {
                addParentButton.setVisibility(View.VISIBLE);
            }
        }

        if (isParent) {

            addParentButton.setVisibility(View.GONE);
            privateProfileCheckBox.setVisibility(View.GONE);
            emailNotificationCheckBox.setVisibility(View.GONE);

        } else {

            privateProfileCheckBox.setChecked(currentMember.privateProfile);

            boolean registered = currentMember.isRegistered();

            // Registered members hide the privacy and notification boxes. Unregistered ones show a
            // clickable notification box with the selector icon, and the save methods read both
            // boxes' checked state.
            if (registered) {

                privateProfileCheckBox.setVisibility(View.GONE);
                emailNotificationCheckBox.setVisibility(View.GONE);

            } else {

                emailNotificationCheckBox.setChecked(currentMember.emailNotification);

                emailNotificationCheckBox.setClickable(true);

                emailNotificationCheckBox.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.selector_check_box), null, null, null);
            }
        }

        HideCheckBox.setChecked(currentMember.hide);

        // Someone who is not this member's parent sees the parent list. A parent of the member
        // instead gets the reduced view below, where an admin can still see custom parameters,
        // names and the email.
        if (!isParentOfThisMember) {

            renderParents();

        } else {

            adminToggleContainer.setVisibility(View.GONE);

            findViewById(com.brirorix.instateam.R.id.TextView_player_role_label).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.EditText_player_role).setVisibility(View.GONE);

            findViewById(com.brirorix.instateam.R.id.TextView_player_jersey_number_label).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.EditText_player_jersey_number).setVisibility(View.GONE);

            findViewById(com.brirorix.instateam.R.id.TextView_notes_label).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.EditText_notes).setVisibility(View.GONE);

            if (!isAdmin) {
                findViewById(com.brirorix.instateam.R.id.RelativeLayout_custom_param_container).setVisibility(View.GONE);
            }

            boolean registered = currentMember.isRegistered();

            if (registered && !isAdmin) {

                findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_firstName_container).setVisibility(View.GONE);
                findViewById(com.brirorix.instateam.R.id.RelativeLayout_player_lastName_container).setVisibility(View.GONE);

                findViewById(com.brirorix.instateam.R.id.TextView_player_secondary_email_label).setVisibility(View.GONE);
                findViewById(com.brirorix.instateam.R.id.TextView_player_secondary_email_hint).setVisibility(View.GONE);
                secondaryEmailInput.setVisibility(View.GONE);
            }

            addParentButton.setVisibility(View.GONE);
            privateProfileCheckBox.setVisibility(View.GONE);
            emailNotificationCheckBox.setVisibility(View.GONE);

            HideCheckBox.setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.TextView_reg_parent_details_title).setVisibility(View.GONE);
        }

        // Without the 16384 privilege the admin toggle is hidden, whatever the checks above
        // decided.
        if (!Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16384)) {
            adminToggleContainer.setVisibility(View.GONE);
        }

        // Adding parents needs the 16 privilege and is never offered in parent mode.
        if (isParent || !Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16)) {
            addParentButton.setVisibility(View.GONE);
        }

        // Sets the marks and tag now, and the watcher below applies them again after every edit of
        // the field.
        updateMandatoryFieldMarks();

        secondaryEmailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

                updateMandatoryFieldMarks();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });

        // Registered members have no editable secondary email.
        if (currentMember.isRegistered()) {

            findViewById(com.brirorix.instateam.R.id.TextView_player_secondary_email_label).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.TextView_player_secondary_email_hint).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.EditText_player_secondary_email).setVisibility(View.GONE);
        }

        roleStatusView = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_role_status);

        // A non-parent who already has parents cannot change role, so the role controls are
        // hidden.
        if (!isParent && currentMember.hasAnyParent()) {

            roleStatusView.setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.TextView_change_role).setVisibility(View.GONE);
            findViewById(com.brirorix.instateam.R.id.View_separator_role_status).setVisibility(View.GONE);

        } else {

            // Role changes are allowed for admins, for parents with the 16 privilege, and for
            // non-parents with the 4 privilege. The same test decides whether saveMemberDetails
            // sends a role type.
            if (isAdmin ||
                    (isParent && Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16))
                    || (!isParent && Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 4))) {

                findViewById(com.brirorix.instateam.R.id.TextView_change_role).setVisibility(View.VISIBLE);
                roleStatusView.setVisibility(View.VISIBLE);
                findViewById(com.brirorix.instateam.R.id.View_separator_role_status).setVisibility(View.VISIBLE);

                if (isParent) {
                    roleStatusView.setText(com.brirorix.instateam.R.string.parent);
                } else {

                    // The starting label follows the team category: Player for Sport, Student for
                    // School, Member otherwise. For example, "SPORT" matches Sport because the
                    // comparison ignores case.
                    if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        roleStatusView.setText(com.brirorix.instateam.R.string.player);
                    } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        roleStatusView.setText(com.brirorix.instateam.R.string.student);
                    } else {
                        roleStatusView.setText(com.brirorix.instateam.R.string.member);
                    }
                }

                roleStatusView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        UiUtils.hideKeyboardOnly(activity, jerseyNumberInput);
                        // Dialog 123 takes no bundle; it is the one id showCustomDialog accepts
                        // without a title and message.
                        showCustomDialog(123, null);
                    }
                });
            }
        }

        // The save button is hidden for person type 6 unless the viewer is both in parent mode and
        // an admin. This is the exact opposite of the condition onCreateOptionsMenu uses to show
        // the Save menu item.
        if (currentMember != null
                && currentMember.mPersonType == 6
                && (!isParent || !isAdmin)) {

            findViewById(com.brirorix.instateam.R.id.Button_save_member).setVisibility(View.GONE);

        } else {

            findViewById(com.brirorix.instateam.R.id.Button_save_member).setVisibility(View.VISIBLE);

            findViewById(com.brirorix.instateam.R.id.Button_save_member).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isParent) {
                        saveParentDetails();
                    } else {
                        saveMemberDetails();
                    }
                }
            });
        }

        // Runs last, so the invite row reflects the same member instance as the rest of the
        // screen.
        renderMemberInviteOption(currentMember);
    }

    /**
     * Enables the up button and sets the title: member details for person type 6, otherwise edit
     * parent or edit member according to isParent.
     */
    private void initActionBar() {

        Logger.logMessage("MemberDetailsActivity", "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (currentMember.mPersonType == 6) {
            setTitle(R.string.member_details);
        } else {
            if (isParent) {
                setTitle(R.string.edit_parent_detail);
            } else {
                setTitle(R.string.edit_member_detail);
            }
        }
    }

    /**
     * Builds the display options each time. A person icon shows while loading, for an empty URI
     * and on failure. Images are cached in memory and on disk, decoded as ARGB_8888, and drawn as
     * a circle with a light gray 1 px border.
     */
    private DisplayImageOptions getDisplayOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(com.brirorix.instateam.R.drawable.ic_action_person);
        builder.showImageForEmptyUri(com.brirorix.instateam.R.drawable.ic_action_person);
        builder.showImageOnFail(com.brirorix.instateam.R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));

        return builder.build();
    }

    /**
     * Asks for the camera permission and then, inside its granted callback, for the storage
     * permission. Only when both are granted does it launch the capture intent with request code
     * 1, writing into the temp file. A denial at either step does nothing.
     */
    private void startCameraCapture() {

        checkPermissionAndRun(com.brirorix.instateam.R.string.permission_for_camera,
                com.brirorix.instateam.R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera,
                Manifest.permission.CAMERA, new BaseActivity.PermissionCallback() {

                    @Override
                    public void onGranted() {

                        checkPermissionAndRun(com.brirorix.instateam.R.string.permission_for_storage,
                                com.brirorix.instateam.R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {

                                    @Override
                                    public void onGranted() {

                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                        File file = createImageFile();

                                        if (file != null) {

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file));

                                            } else {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                            }

                                            // When createImageFile returns null, no capture
                                            // starts; that method has already shown dialog 12.
                                            startActivityForResult(intent, 1);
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
     * Builds and shows the dialog for an id. 1 is an info or inactivate confirmation, 11 confirms
     * image removal, 12 is a plain notice, 15 reports a bad email, 25 and 26 report missing names,
     * 94 confirms parent removal, 122 confirms the admin change and 123 picks a role. An unlisted
     * id shows its title and message with no buttons.
     */
    private void showCustomDialog(int id, Bundle args) {

        // Every id except 123 needs both the title and the message keys; if either is missing,
        // nothing is shown.
        if ((args == null) || !(args.containsKey("MemberDetailsActivity#DIALOG_TITLE") && args.containsKey("MemberDetailsActivity#DIALOG_MESSAGE"))) {
            if (id != 123) {
                Logger.logMessage("MemberDetailsActivity", "showCustomDialog(): bundle is null");
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The role chooser shows only its list, so it gets no title or message.
        if (id != 123) {

            builder.setTitle(args.getString("MemberDetailsActivity#DIALOG_TITLE"));
            builder.setMessage(args.getString("MemberDetailsActivity#DIALOG_MESSAGE"));
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        });

        switch (id) {

            case 1: {

                // A missing INACTIVE_MEMBER key reads as false, so ordinary notices shown with id
                // 1 get a single OK button.
                if (args.getBoolean("MemberDetailsActivity#INACTIVE_MEMBER")) {

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // currentDialog is assigned before show below, so inside these buttons
                            // it refers to this same dialog.
                            currentDialog.dismiss();
                            getApiHelper().inactivateMember();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            currentDialog.dismiss();
                        }
                    });

                } else {

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            currentDialog.dismiss();
                        }
                    });
                }

                break;
            }

            case 15: {

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                        // Clears the rejected email and puts the cursor back in the field.
                        secondaryEmailInput.setText(null);
                        secondaryEmailInput.requestFocus();
                    }
                });

                break;
            }

            case 123: {

                final Resources resources = activity.getResources();
                final String[] labels;

                // Member-only teams get three labels without Parent. Other teams get four: for
                // example, a Sport team gets Coach, Player, Parent, Other.
                if (memberOnlyTeam) {

                    if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {

                        labels = new String[]{resources.getString(com.brirorix.instateam.R.string.coach),
                                resources.getString(com.brirorix.instateam.R.string.player),
                                resources.getString(com.brirorix.instateam.R.string.other)};

                    } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {

                        labels = new String[]{resources.getString(com.brirorix.instateam.R.string.teacher),
                                resources.getString(com.brirorix.instateam.R.string.student),
                                resources.getString(com.brirorix.instateam.R.string.other)};

                    } else {

                        labels = new String[]{resources.getString(com.brirorix.instateam.R.string.organizer),
                                resources.getString(com.brirorix.instateam.R.string.member),
                                resources.getString(com.brirorix.instateam.R.string.other)};
                    }

                } else {

                    if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {

                        labels = new String[]{resources.getString(com.brirorix.instateam.R.string.coach),
                                resources.getString(com.brirorix.instateam.R.string.player),
                                resources.getString(com.brirorix.instateam.R.string.parent),
                                resources.getString(com.brirorix.instateam.R.string.other)};

                    } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {

                        labels = new String[]{resources.getString(com.brirorix.instateam.R.string.teacher),
                                resources.getString(com.brirorix.instateam.R.string.student),
                                resources.getString(com.brirorix.instateam.R.string.parent),
                                resources.getString(com.brirorix.instateam.R.string.other)};

                    } else {

                        labels = new String[]{resources.getString(com.brirorix.instateam.R.string.organizer),
                                resources.getString(com.brirorix.instateam.R.string.member),
                                resources.getString(com.brirorix.instateam.R.string.parent),
                                resources.getString(com.brirorix.instateam.R.string.other)};
                    }
                }

                builder.setItems(labels, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        dialog.dismiss();
                        roleStatusView.setText(labels[item]);

                        // Picking Parent on a member screen brings in the child section. With no
                        // child chosen yet, it shows the add-child button, which opens request 7.
                        // With a child already chosen, it shows and redraws that child. Any other
                        // label hides the whole child section.
                        if (labels[item].equals(resources.getString(com.brirorix.instateam.R.string.parent)) && !isParent) {

                            if (TextUtils.isEmpty(childFirstName)) {

                                final Button addChildInfoButton = (Button) activity.findViewById(com.brirorix.instateam.R.id.Button_add_child_info);
                                addChildInfoButton.setVisibility(View.VISIBLE);

                                addChildInfoButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(activity, UnLinkedPlayerListActivity.class);
                                        intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", activity.teamId);
                                        intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", activity.teamCode);
                                        intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");

                                        intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", currentMember.memberId);
                                        intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);

                                        if (currentMember.playerIds != null && !currentMember.playerIds.isEmpty()) {

                                            String playerIdsWithComma = TextUtils.join(",", currentMember.playerIds.toArray(new String[currentMember.playerIds.size()]));
                                            intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS", playerIdsWithComma);
                                        }

                                        activity.startActivityForResult(intent, 7);
                                    }

                                });

                                activity.findViewById(com.brirorix.instateam.R.id.child_layout).setVisibility(View.GONE);
                                activity.findViewById(com.brirorix.instateam.R.id.TextView_child_label).setVisibility(View.GONE);
                                activity.findViewById(com.brirorix.instateam.R.id.Button_edit_child_info).setVisibility(View.GONE);

                            } else {

                                activity.findViewById(com.brirorix.instateam.R.id.Button_add_child_info).setVisibility(View.GONE);
                                activity.findViewById(com.brirorix.instateam.R.id.child_layout).setVisibility(View.VISIBLE);
                                activity.findViewById(com.brirorix.instateam.R.id.TextView_child_label).setVisibility(View.VISIBLE);
                                activity.findViewById(com.brirorix.instateam.R.id.Button_edit_child_info).setVisibility(View.VISIBLE);

                                activity.findViewById(com.brirorix.instateam.R.id.Button_edit_child_info).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The edit button forwards its tap to the child row, whose
                                        // listener renderChildInfo sets.
                                        activity.findViewById(com.brirorix.instateam.R.id.child_layout).performClick();
                                    }
                                });

                                activity.renderChildInfo();
                            }

                        } else {

                            activity.findViewById(com.brirorix.instateam.R.id.Button_add_child_info).setVisibility(View.GONE);
                            activity.findViewById(com.brirorix.instateam.R.id.child_layout).setVisibility(View.GONE);
                            activity.findViewById(com.brirorix.instateam.R.id.TextView_child_label).setVisibility(View.GONE);
                            activity.findViewById(com.brirorix.instateam.R.id.Button_edit_child_info).setVisibility(View.GONE);
                        }

                        // This flag only selects the toast after a save; the role type actually
                        // sent comes from getRoleTypeCode.
                        if (labels[item].equals(resources.getString(com.brirorix.instateam.R.string.coach)) || labels[item].equals(resources.getString(com.brirorix.instateam.R.string.organizer))
                                || labels[item].equals(resources.getString(com.brirorix.instateam.R.string.teacher))) {

                            activity.roleChanged = false;

                        } else {

                            activity.roleChanged = true;
                        }

                        // Player, student and member labels may bring back the add-parent button.
                        // It follows the same past-member, parent-mode, 16 privilege,
                        // parent-of-member and member-only checks as bindViews. Every other label
                        // hides it.
                        if (labels[item].equals(resources.getString(com.brirorix.instateam.R.string.player))
                                || labels[item].equals(resources.getString(com.brirorix.instateam.R.string.student))
                                || labels[item].equals(resources.getString(com.brirorix.instateam.R.string.member))) {

                            Button addParentButton = (Button) findViewById(com.brirorix.instateam.R.id.Button_add_parent);

                            if (currentMember.isPastMember()) {

                                addParentButton.setVisibility(View.GONE);

                            } else {

                                if (!isParent && Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16)) {

                                    if (isParentOfThisMember) {
                                        addParentButton.setVisibility(View.GONE);
                                    } else if (memberOnlyTeam) {
                                        addParentButton.setVisibility(View.GONE);
                                    } else {
                                        addParentButton.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    addParentButton.setVisibility(View.GONE);
                                }
                            }

                        } else {
                            findViewById(com.brirorix.instateam.R.id.Button_add_parent).setVisibility(View.GONE);
                        }
                    }
                });

                break;
            }

            case 122: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The request starts before the dialog closes; addRemoveAdminPrivilege
                        // flips whatever currentMember.admin is at that moment.
                        getApiHelper().addRemoveAdminPrivilege(teamId);
                        currentDialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                    }
                });

                break;
            }

            case 12: {

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                    }
                });

                break;
            }

            case 94: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();

                        Logger.logMessage("MemberDetailsActivity", "delete parent clicked.");

                        // The parent id comes from the copy confirmDeleteParent stored, and the
                        // player id from the member on screen.
                        HashMap<String, String> PostParamsMap = new HashMap<String, String>();
                        PostParamsMap.put("teamId", teamId);
                        PostParamsMap.put("parentId", selectedParent.memberId);
                        PostParamsMap.put("playerId", currentMember.memberId);

                        getApiHelper().removeParent(PostParamsMap);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                    }
                });

                break;
            }

            case 11: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                        // Marks the image for removal on the next save; nothing is sent yet. A
                        // member without a server image returns to initials. Otherwise the avatar
                        // shows the add-image drawable and the initials stay hidden. The pending
                        // bitmap is recycled either way.
                        removePlayerImage = true;

                        TextView TextView_imageNameTextView = (TextView) findViewById(com.brirorix.instateam.R.id.TextView_member_name_initials);

                        if (currentMember.noImage) {

                            TextView_imageNameTextView.setVisibility(View.VISIBLE);

                            int bitmapSize = UiUtils.dpToPixels(64.0F);

                            InitialsDrawable drawable = new InitialsDrawable(bitmapSize, bitmapSize,
                                    AvatarColors.getColorForNames(currentMember.firstName, currentMember.lastName), Color.LTGRAY, 1.0F);
                            avatarImage.setImageDrawable(drawable);

                        } else {
                            avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
                            TextView_imageNameTextView.setVisibility(View.GONE);
                        }

                        recycleBitmap(pendingBitmap);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                    }
                });

                break;
            }

            case 25: {

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                        firstNameInput.setText(null);
                        firstNameInput.requestFocus();
                    }
                });

                break;
            }

            case 26: {

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        currentDialog.dismiss();
                        lastNameInput.setText(null);
                        lastNameInput.requestFocus();
                    }
                });

                break;
            }

        }

        // Replaces any open dialog so only this one stays on screen.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.show();
    }

    /**
     * Asks before resending the email invitation; Send calls inviteMember with the given member id
     * and Cancel only closes the dialog.
     */
    private void confirmResendInvite(final String memberId) {

        AlertDialog.Builder builder = createAlertDialogBuilder();
        showAlertDialog(builder.setTitle(com.brirorix.instateam.R.string.email_invitation)
                .setMessage(com.brirorix.instateam.R.string.send_email_invitation_again_confirmation)
                .setPositiveButton(com.brirorix.instateam.R.string.send, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        inviteMember(memberId);

                    }

                }).setNegativeButton(com.brirorix.instateam.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                }));
    }

    /**
     * Stores a copy of the parent for dialog 94. When this is the only parent and the member has
     * no email of their own, it shows the stronger last-parent message.
     */
    private void confirmDeleteParent(Person person) {

        Logger.logMessage("MemberDetailsActivity", "deleteParent()");

        selectedParent = new Person(person);

        Bundle bundle = new Bundle(2);
        bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));

        if (parentCount == 1 && EmailUtils.isEmpty(currentMember.primaryEmail) && EmailUtils.isEmpty(currentMember.secondaryEmail)) {
            bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.remove_last_parent_msg));
        } else {
            bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.remove_parent_msg));
        }

        activity.showCustomDialog(94, bundle);
    }

    /**
     * Maps a role label to a type code, comparing case-insensitively with the localized strings.
     * Coach, teacher or organizer give 1; player, student or member give 2; parent gives 3; other
     * gives 4; anything else gives 0. For example, "STUDENT" gives 2. Callers leave the type unset
     * when the result is 0.
     */
    private int getRoleTypeCode(String role) {

        if (role.equalsIgnoreCase(getString(com.brirorix.instateam.R.string.coach))
                || role.equalsIgnoreCase(getString(R.string.teacher))
                || role.equalsIgnoreCase(getString(R.string.organizer))) {

            return 1;

        } else if (role.equalsIgnoreCase(getString(com.brirorix.instateam.R.string.player))
                || role.equalsIgnoreCase(getString(R.string.student))
                || role.equalsIgnoreCase(getString(R.string.member))) {

            return 2;

        } else if (role.equalsIgnoreCase(getString(com.brirorix.instateam.R.string.parent))) {

            return 3;

        } else if (role.equalsIgnoreCase(getString(com.brirorix.instateam.R.string.other))) {

            return 4;
        }

        return 0;
    }

    /**
     * Made on first use. A helper made here has no context until setActivity runs, so it ignores
     * requests until then.
     */
    private ApiHelper getApiHelper() {

        if (apiHelper == null) {
            apiHelper = new ApiHelper();
        }

        return apiHelper;
    }

    /**
     * Asks for the storage permission, then opens the image picker with request code 2. A denial
     * does nothing.
     */
    private void pickImageFromGallery() {

        checkPermissionAndRun(com.brirorix.instateam.R.string.permission_for_storage,
                com.brirorix.instateam.R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {

                    @Override
                    public void onGranted() {

                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 2);
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    /**
     * Always asks for the same name and extension. That is how the camera output, the gallery
     * copy, the crop, the decode in onResume, the image viewer and the upload all use one path.
     * When no file can be made, it shows dialog 12 and returns null.
     */
    private File createImageFile() {

        File file = FileSystemHelper.getTempFile(this, "childImage1", "jpg");

        if (file != null) {
            return file;
        }

        Bundle args = new Bundle(2);
        args.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
        args.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.dialog_message_no_sd_card));
        showCustomDialog(12, args);

        return null;
    }

    /**
     * Skips null bitmaps and bitmaps already recycled.
     */
    private void recycleBitmap(Bitmap bitmap) {

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Shows the chosen child under the role controls. It does nothing when there is no first name.
     * Tapping the row opens the child picker again with request code 7. A new child's avatar is
     * decoded from the local file named by childAvatarFileName. An existing child's avatar is
     * loaded from that value as an image URI, unless childNoImage asks for initials.
     */
    private void renderChildInfo() {

        Logger.logMessage("MemberDetailsActivity", "renderChildInfo(): " + childFirstName);

        if (TextUtils.isEmpty(childFirstName)) {
            return;
        }

        activity.findViewById(com.brirorix.instateam.R.id.Button_add_child_info).setVisibility(View.GONE);
        activity.findViewById(com.brirorix.instateam.R.id.TextView_child_label).setVisibility(View.VISIBLE);
        activity.findViewById(com.brirorix.instateam.R.id.Button_edit_child_info).setVisibility(View.VISIBLE);

        activity.findViewById(com.brirorix.instateam.R.id.Button_edit_child_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.findViewById(com.brirorix.instateam.R.id.child_layout).performClick();
            }
        });

        View layout = activity.findViewById(com.brirorix.instateam.R.id.child_layout);
        layout.setVisibility(View.VISIBLE);

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, UnLinkedPlayerListActivity.class);
                intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", activity.teamId);
                intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", activity.teamCode);
                intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");

                intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", currentMember.memberId);
                intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);

                if (currentMember.playerIds != null && !currentMember.playerIds.isEmpty()) {

                    String playerIdsWithComma = TextUtils.join(",", currentMember.playerIds.toArray(new String[currentMember.playerIds.size()]));
                    intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS", playerIdsWithComma);
                }

                activity.startActivityForResult(intent, 7);
            }
        });

        TextView nameTextView = (TextView) layout.findViewById(com.brirorix.instateam.R.id.TextView_car_pool_member_name);
        nameTextView.setText(childFirstName + " " + childLastName);

        ImageView imageView = (ImageView) layout.findViewById(com.brirorix.instateam.R.id.image_view_person_image);

        if (TextUtils.isEmpty(childId)) {

            // Recycles any earlier decoded child bitmap before making a new one.
            recycleBitmap(childBitmap);

            File file = getImageFileByName(childAvatarFileName);

            if (file != null && file.exists()) {

                childBitmap = FileSystemHelper.decodeFile(file, activity);

                if (childBitmap != null) {

                    com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable borderedDrawable =
                            new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(childBitmap, Color.LTGRAY, 1.0F);
                    imageView.setImageDrawable(borderedDrawable);

                } else {
                    // Falls back to initials when the file cannot be decoded; the same happens
                    // when the file is missing.
                    setChildInitialsAvatar(layout, imageView);
                }

            } else {
                setChildInitialsAvatar(layout, imageView);
            }

        } else {

            if (childNoImage) {

                setChildInitialsAvatar(layout, imageView);

            } else {

                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware =
                        new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, false);
                getImageLoader().displayImage(childAvatarFileName, imageViewAware, getDisplayOptions(), new ImageFailListener(activity, imageViewAware));
            }
        }
    }

    /**
     * Shows initials from the first letter of the first two words of the trimmed full name,
     * upper-cased, on a 48 dp colored drawable. For example, "Anna" and "Lee" give "AL", but a
     * first name of "Anna Maria" gives "AM" because the second word is Maria.
     */
    private void setChildInitialsAvatar(View layout, ImageView imageView) {

        TextView TextView_imageNameTextView = (TextView) layout.findViewById(com.brirorix.instateam.R.id.TextView_member_name_initials);

        StringBuilder initials = new StringBuilder();
        StringBuilder fullName = new StringBuilder();

        if (!TextUtils.isEmpty(childFirstName)) {

            if (!TextUtils.isEmpty(childLastName)) {

                fullName.append(childFirstName.trim());
                fullName.append(" ").append(childLastName.trim());

            } else {
                fullName.append(childFirstName.trim());
            }
        }

        String name = fullName.toString();

        if (!TextUtils.isEmpty(name)) {

            initials.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));

            String[] nameSplitArray = name.split(" ");

            if (nameSplitArray.length > 1 && !TextUtils.isEmpty(nameSplitArray[1])) {
                initials.append(nameSplitArray[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }
        }

        TextView_imageNameTextView.setVisibility(View.VISIBLE);
        TextView_imageNameTextView.setText(initials.toString());

        int bitmapSize = UiUtils.dpToPixels(48.0F);

        InitialsDrawable drawable = new InitialsDrawable(bitmapSize, bitmapSize,
                AvatarColors.getColorForNames(childFirstName, childLastName), Color.LTGRAY, 1.0F);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Returns the temp file for the name only if it exists. An empty name, or a file that does not
     * exist, gives null without a dialog. Only a failure to make the file at all shows dialog 12.
     */
    private File getImageFileByName(String fileName) {

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        File file = FileSystemHelper.getTempFile(this, fileName, "jpg");

        if (file != null) {

            if (file.exists()) {
                return file;
            } else {
                return null;
            }
        }

        Bundle args = new Bundle(2);
        args.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
        args.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.dialog_message_no_sd_card));
        showCustomDialog(12, args);

        return null;
    }

    /**
     * Collects the parent form and sends it without validation. When the role controls show a
     * label getRoleTypeCode knows, its code goes as the type. A new picture is sent as a file, and
     * a pending removal as the "true" flag.
     */
    private void saveParentDetails() {

        Logger.logMessage("MemberDetailsActivity", "updateParentInfo()");

        ParentDetail parentDetail = new ParentDetail();
        parentDetail.teamId = teamId;
        parentDetail.parentId = currentMember.memberId;
        parentDetail.parentPhone = phoneInput.getText().toString().trim();

        // When a primary emergency number is present the field only displays it, so the stored
        // emergencyNumber is sent unchanged.
        if (!TextUtils.isEmpty(currentMember.primaryEmgncyNmbr)) {
            parentDetail.emergencyNumber = currentMember.emergencyNumber;
        } else {
            parentDetail.emergencyNumber = emergencyNumberInput.getText().toString().trim();
        }

        parentDetail.role = roleInput.getText().toString().trim();
        parentDetail.notes = notesInput.getText().toString().trim();
        parentDetail.hide = ((CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_hide_member)).isChecked();

        int roleTypeCode = getRoleTypeCode(roleStatusView.getText().toString());

        // An unknown label leaves type null. On the JSON path, Gson leaves null fields out by
        // default.
        if (roleTypeCode != 0) {
            parentDetail.type = "" + roleTypeCode;
        }

        HashMap<String, String> customParamsMap = new HashMap<String, String>();

        // The values are read from the rows on screen, so edits made since the last render are
        // included.
        LinearLayout CustomParamContainerLayout = (LinearLayout) findViewById(com.brirorix.instateam.R.id.LinearLayout_custom_param_container);
        int childCount = CustomParamContainerLayout.getChildCount();

        for (int x = 0; x < childCount; x++) {

            View view = CustomParamContainerLayout.getChildAt(x);
            TextView keyTextView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_key);
            EditText valueEditText = (EditText) view.findViewById(com.brirorix.instateam.R.id.EditText_value);
            customParamsMap.put(keyTextView.getText().toString(), valueEditText.getText().toString().trim());
        }

        parentDetail.customParams = customParamsMap;

        File file = null;

        // A pending removal wins: the new file is not attached when removePlayerImage is set.
        if (removePlayerImage) {
            parentDetail.removeParentImage = "true";
        } else if (hasNewPhoto) {

            file = activity.createImageFile();

            if (file != null) {
                file.exists();
            }
        }

        getApiHelper().updateParentDetails(parentDetail, file);
    }

    /**
     * Validates and sends the member form. It checks, in order, first and last name for
     * unregistered members, the email format, and then a mandatory email. Each failure shows a
     * dialog and stops. The role type, and for parents the child data, are sent only when the
     * viewer may change roles.
     */
    private void saveMemberDetails() {

        Logger.logMessage("MemberDetailsActivity", "updateMemberInfo()");

        UiUtils.hideKeyboardAndRestore(this, secondaryEmailInput);

        String firstName = null;
        String lastName = null;

        if (!currentMember.isRegistered()) {

            firstName = firstNameInput.getText().toString().trim();

            if (TextUtils.isEmpty(firstName)) {

                Bundle bundle = new Bundle(2);
                bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.enter_first_name));

                showCustomDialog(25, bundle);
                return;
            }

            lastName = lastNameInput.getText().toString().trim();

            if (TextUtils.isEmpty(lastName)) {

                Bundle bundle = new Bundle(2);
                bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.enter_last_name));

                showCustomDialog(26, bundle);
                return;
            }
        }

        String secondaryEmail = secondaryEmailInput.getText().toString().trim();

        // Only a non-empty email is checked for format; an empty one passes this step.
        if (!TextUtils.isEmpty(secondaryEmail) && !EmailUtils.isValidEmail(secondaryEmail, false)) {

            Bundle bundle = new Bundle(2);
            bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
            bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.invalid_email_id));

            showCustomDialog(15, bundle);
            return;
        }

        // An empty email is rejected only for a member who is neither registered nor linked to a
        // parent, and whose field tag marks it as mandatory.
        boolean mValidateOptionalSecondaryEmail = currentMember.isRegistered() || currentMember.hasAnyParent();

        if (!mValidateOptionalSecondaryEmail &&
                TextUtils.isEmpty(secondaryEmail) && (Boolean) secondaryEmailInput.getTag()) {

            Bundle bundle = new Bundle(2);
            bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
            bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.enter_member_email));

            showCustomDialog(15, bundle);
            return;
        }

        MemberDetail memberDetail = new MemberDetail();
        memberDetail.teamId = teamId;
        memberDetail.playerId = currentMember.memberId;
        memberDetail.email = secondaryEmail;
        memberDetail.role = roleInput.getText().toString().trim();
        memberDetail.jerseyNumber = jerseyNumberInput.getText().toString().trim();
        memberDetail.notes = notesInput.getText().toString().trim();
        memberDetail.phone = phoneInput.getText().toString().trim();

        if (!TextUtils.isEmpty(currentMember.primaryEmgncyNmbr)) {
            memberDetail.emergencyNumber = currentMember.emergencyNumber;
        } else {
            memberDetail.emergencyNumber = emergencyNumberInput.getText().toString().trim();
        }

        if (!currentMember.isRegistered()) {
            memberDetail.firstName = firstName;
            memberDetail.lastName = lastName;
        }

        boolean privateProfile = ((CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_member_profile_privacy)).isChecked();
        // Concatenation sends the flag as the text "true" or "false".
        memberDetail.privateProfile = "" + privateProfile;

        boolean emailNotification = ((CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_member_email_notification_status)).isChecked();
        memberDetail.emailNotification = "" + emailNotification;

        boolean hide = ((CheckBox) findViewById(com.brirorix.instateam.R.id.CheckBox_hide_member)).isChecked();
        memberDetail.hide = hide;

        File playerImage = null;
        File childImage = null;

        // As in saveParentDetails, a pending removal wins over a new photo.
        if (removePlayerImage) {
            memberDetail.removePlayerImage = "true";
        } else if (hasNewPhoto) {
            playerImage = activity.createImageFile();

            if (playerImage != null) {
                playerImage.exists();
            }
        }

        if (isAdmin
                || (isParent && Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16))
                || (!isParent && Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 4))) {

            int roleTypeCode = getRoleTypeCode(roleStatusView.getText().toString());

            if (roleTypeCode != 0) {

                memberDetail.type = "" + roleTypeCode;

                // Code 3 is the Parent label. An existing child is sent by id. A new child needs
                // at least a first name, or the save stops with a please-add-child message; with a
                // name, it sends both names and, when the local avatar file exists, that file.
                if (roleTypeCode == 3) {

                    if (!TextUtils.isEmpty(childId)) {

                        memberDetail.childId = childId;

                    } else {

                        if (TextUtils.isEmpty(childFirstName)) {

                            Bundle bundle = new Bundle(2);
                            bundle.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                            bundle.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.please_add_child));

                            showCustomDialog(1, bundle);
                            return;
                        }

                        memberDetail.childFirstName = childFirstName;
                        memberDetail.childLastName = childLastName;

                        if (!TextUtils.isEmpty(childAvatarFileName)) {

                            childImage = activity.getImageFileByName(childAvatarFileName);

                            if (childImage != null) {
                                childImage.exists();
                            }
                        }
                    }
                }
            }
        }

        HashMap<String, String> customParamsMap = new HashMap<String, String>();

        LinearLayout CustomParamContainerLayout = (LinearLayout) findViewById(com.brirorix.instateam.R.id.LinearLayout_custom_param_container);
        int childCount = CustomParamContainerLayout.getChildCount();

        for (int x = 0; x < childCount; x++) {

            View view = CustomParamContainerLayout.getChildAt(x);
            TextView keyTextView = (TextView) view.findViewById(com.brirorix.instateam.R.id.TextView_key);
            EditText valueEditText = (EditText) view.findViewById(com.brirorix.instateam.R.id.EditText_value);
            customParamsMap.put(keyTextView.getText().toString(), valueEditText.getText().toString().trim());
        }

        memberDetail.customParams = customParamsMap;

        // Attaches the player and child files only when each is non-null.
        getApiHelper().updatePlayerDetails(memberDetail, playerImage, childImage);
    }

    /**
     * Fills the line under the name. A primary email is shown and opens an email draft when
     * tapped. Otherwise parent mode hides the line, a non-admin with parents shows "parent
     * registered" in grey, an admin shows "admin" in grey, and everyone else has it hidden. It
     * runs again after an admin change.
     */
    private void renderPrimaryEmail() {

        TextView primaryEmailView = (TextView) activity.findViewById(com.brirorix.instateam.R.id.TextView_primary_email);

        primaryEmailView.setVisibility(View.VISIBLE);

        if (!EmailUtils.isEmpty(currentMember.primaryEmail)) {

            primaryEmailView.setText(currentMember.primaryEmail);
            primaryEmailView.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
            primaryEmailView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_mail_small), null, null, null);

            primaryEmailView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    EmailUtils.sendEmail(activity, new String[]{currentMember.primaryEmail},
                            null, null, getResources().getString(R.string.app_name), "");
                }
            });

        } else if (isParent) {

            primaryEmailView.setVisibility(View.GONE);

        } else if (currentMember.hasAnyParent() && !currentMember.admin) {

            primaryEmailView.setText(R.string.parent_registered);
            primaryEmailView.setTextColor(getResources().getColor(com.brirorix.instateam.R.color.color_disable));
            primaryEmailView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        } else if (currentMember.admin) {

            primaryEmailView.setText(R.string.admin);
            primaryEmailView.setTextColor(getResources().getColor(com.brirorix.instateam.R.color.color_disable));
            primaryEmailView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        } else {
            primaryEmailView.setVisibility(View.GONE);
        }
    }

    /**
     * Swallows the first Search press and long Menu presses. The first Back press returns the
     * self-admin and admin flags as an OK result and finishes, and the key is still passed to the
     * super method afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.logLine("MemberDetailsActivity", "onKeyDown()");

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {

                Intent intent = new Intent();
                intent.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
                intent.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", currentMember.admin);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        Logger.logMessage("MemberDetailsActivity", "onOptionsItemSelected()");

        int itemId = item.getItemId();

        // Up returns the same result extras as Back, so the caller can tell whether admin rights
        // changed.
        if (itemId == android.R.id.home) {

            Intent intent = new Intent();
            intent.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
            intent.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", currentMember.admin);
            setResult(RESULT_OK, intent);
            finish();

        } else if (itemId == com.brirorix.instateam.R.id.menu_done) {

            // Done saves with the same dispatch as the save button.
            if (isParent) {
                saveParentDetails();
            } else {
                saveMemberDetails();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows Save whenever the save button in bindViews is visible, and also when the member is
     * null. The custom action view forwards its taps to onOptionsItemSelected through
     * performIdentifierAction.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        menu.clear();

        if (currentMember == null || currentMember.mPersonType != 6
                || (isParent && isAdmin)) {

            getMenuInflater().inflate(com.brirorix.instateam.R.menu.done_menu_item, menu);

            View actionLayout = MenuItemCompat.getActionView(menu.findItem(com.brirorix.instateam.R.id.menu_done));

            if (actionLayout != null) {

                TextView textView = (TextView) actionLayout.findViewById(com.brirorix.instateam.R.id.TextView_menu_title);
                textView.setText(com.brirorix.instateam.R.string.save);

                actionLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        menu.performIdentifierAction(com.brirorix.instateam.R.id.menu_done, 0);
                    }
                });
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the update-player and admin-privilege services in the request manager, and drops the
     * stored parent copy.
     */
    @Override
    public void onDestroy() {

        Logger.logLine("MemberDetailsActivity", "onDestroy()");
        RequestManager.getInstance().resetUpdatePlayerDetailService();
        RequestManager.getInstance().resetSetAdminPrivilegeService();
        selectedParent = null;
        super.onDestroy();
    }

    /**
     * Detaching the helper's context makes later callbacks skip their UI work, and the open dialog
     * is dismissed so it is not left on a hidden window.
     */
    @Override
    public void onPause() {

        Logger.logLine("MemberDetailsActivity", "onPause()");
        getApiHelper().setActivity(null);

        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * Re-attaches the helper, then handles what the child screens left behind. A pending crop is
     * decoded and shown first. Then either a parent change reloads the team, or a custom parameter
     * change is merged, never both. Then dues and child info are refreshed if flagged.
     */
    @Override
    public void onResume() {

        super.onResume();
        Logger.logLine("MemberDetailsActivity", "onResume()");
        getApiHelper().setActivity(this);

        if (pictureCropPending) {

            pictureCropPending = false;

            recycleBitmap(pendingBitmap);

            // Decodes the crop from the shared temp file; when decoding gives null the avatar and
            // the photo flags stay as they were.
            File file = createImageFile();

            pendingBitmap = FileSystemHelper.decodeFile(file, activity);

            if (pendingBitmap != null) {

                com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable borderedDrawable =
                        new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(pendingBitmap, Color.LTGRAY, 1.0F);
                avatarImage.setImageDrawable(borderedDrawable);

                findViewById(com.brirorix.instateam.R.id.TextView_member_name_initials).setVisibility(View.GONE);

                // From here on the temp file is the photo to view and upload, and any earlier
                // removal is cancelled.
                hasNewPhoto = true;
                removePlayerImage = false;
            }
        }

        if (parentUpdated) {

            Logger.logLine("MemberDetailsActivity", "onResume(): update Ui again: parent updated");
            parentUpdated = false;

            // The add or select screen may have replaced the primary person, so it is read again
            // before the team is reloaded.
            currentMember = ((MainApplication) getApplication()).getPrimaryPerson();

            if (currentMember == null) {
                finish();
                return;
            }

            // A successful reload rebinds the whole screen through bindViews.
            getApiHelper().loadTeamDetails(teamId, teamCode);

        } else if (customParamsChanged) {

            Logger.logLine("MemberDetailsActivity", "onResume(): update Ui again: custom param updated");
            customParamsChanged = false;

            // Keeps only the returned names, with their old values where they had one and empty
            // text otherwise. For example, old values {Size: M, Pos: GK} and names [Pos, Shirt]
            // give {Pos: GK, Shirt: ""}, and Size is dropped.
            if (customParamNames != null && customParamNames.size() > 0 && currentMember.customParams != null) {

                String customParamValue = null;
                String customParamName = null;
                boolean isExistingKey = false;
                HashMap<String, String> customParamsMap = new HashMap<String, String>();

                for (String newCustomParamName : customParamNames) {

                    isExistingKey = false;

                    for (Map.Entry<String, String> entry : currentMember.customParams.entrySet()) {
                        if (entry.getKey().equals(newCustomParamName)) {
                            isExistingKey = true;
                            customParamName = newCustomParamName;
                            customParamValue = entry.getValue();
                            break;
                        }
                    }

                    if (isExistingKey) {
                        customParamsMap.put(customParamName, customParamValue);
                    } else {
                        customParamsMap.put(newCustomParamName, "");
                    }
                }

                currentMember.customParams.clear();
                currentMember.customParams = customParamsMap;

            } else if (customParamNames != null && customParamNames.size() > 0) {

                // A member with no map yet gets a new map with every returned name set to empty
                // text.
                currentMember.customParams = new HashMap<String, String>();

                for (String newCustomParamName : customParamNames) {
                    currentMember.customParams.put(newCustomParamName, "");
                }

            } else {

                // An empty or missing name list clears all parameters.
                if (currentMember.customParams != null) currentMember.customParams.clear();
            }

            renderCustomParams(currentMember.customParams);
        }

        if (dueAmountChanged) {
            dueAmountChanged = false;
            renderDuesAmount();
        }

        // Child info is only drawn on member screens; on parent screens the flag stays set.
        if (childInfoChanged && !isParent) {
            childInfoChanged = false;
            renderChildInfo();
        }
    }

    /**
     * Saves the screen flags under the keys onCreate reads. The member itself is not saved,
     * because onCreate takes it from the application.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Logger.logMessage("MemberDetailsActivity", "onSaveInstanceState ");

        outState.putString("MemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
        outState.putString("MemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
        outState.putString("MemberDetailsActivity#TEAM_NAME", teamName);
        outState.putString("MemberDetailsActivity#TEAM_CODE", teamCode);
        outState.putBoolean("MemberDetailsActivity#BOOLEAN_EXTRA_IS_PARENT", isParent);
        outState.putBoolean("MemberDetailsActivity#IS_PARENT_OF_THIS_MEMBER", isParentOfThisMember);
        outState.putBoolean("MemberDetailsActivity#IS_ADMIN", isAdmin);
        outState.putString("MemberDetailsActivity#TEAM_CATEGORY", teamCategory);
        outState.putBoolean("MemberDetailsActivity#IS_MEMBER_ONLY_TEAM", memberOnlyTeam);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs this screen's network requests. As an inner class it shares the outer fields, including
     * requestInFlight, currentMember and the views. A null context means the screen is paused:
     * callbacks then only hide progress and release the guard, and skip all other UI.
     */
    class ApiHelper {

        /**
         * Set from onCreate, onActivityResult and onResume, and cleared in onPause.
         */
        private Activity context;

        /**
         * Removes the parent-child link named in the map and, on status 200, reloads the team so
         * the parent list is redrawn. This method does not show the progress indicator itself.
         */
        void removeParent(final HashMap<String, String> deleteMemberParamsHashMap) {

            Logger.logLine("MemberDetailsActivity", "removeParent()");

            if (requestInFlight) {
                return;
            }

            // Set before the context and network checks so a second call is refused at once, and
            // cleared on each early return.
            requestInFlight = true;

            if (context == null) {
                requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                requestInFlight = false;
                return;
            }

            Call<CommonResponse> call = RequestManager.getInstance().getRemoveParentService(context)
                    .removeParent(UiUtils.removeNullValues(deleteMemberParamsHashMap));

            // Listed in networkCalls while outstanding, and taken off in the callbacks.
            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    // While paused, only the progress indicator and the guard are reset, and the
                    // callback returns before any dialog is built.
                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                    }

                    if (context == null) {
                        return;
                    }

                    requestInFlight = false;
                    activity.hideProgressIndicator();

                    Logger.logMessage("MemberDetailsActivity", "removeParent(): ERROR Case");

                    // A cancelled call shows no error dialog.
                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle args = new Bundle(2);
                    args.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                    args.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.network_error_parent_delete_request_failed));
                    activity.showCustomDialog(1, args);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    // The remove-parent service is reset as soon as any response arrives.
                    RequestManager.getInstance().resetRemoveParentService();

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;

                    Logger.logMessage("MemberDetailsActivity", "removeParent()(): Success Case");

                    // HTTP failures show the server's error message from the error body when it
                    // can be parsed, otherwise a generic removal failure message.
                    if (response == null || !response.isSuccessful()) {

                        activity.hideProgressIndicator();

                        if (response != null) {

                            Logger.logMessage("MemberDetailsActivity", "removeParent(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (errorResponse != null && errorResponse.error != null) {

                                Logger.logMessage("MemberDetailsActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("MemberDetailsActivity", "msg = " + errorResponse.error.msg);

                                activity.showMessageText(errorResponse.error.msg);

                            } else {
                                activity.showMessageRes(R.string.network_error_parent_delete_request_failed);
                            }

                        } else {

                            Logger.logMessage("MemberDetailsActivity", "removeParent(): Un-success Case");

                            activity.showMessageRes(R.string.network_error_parent_delete_request_failed);
                        }

                        return;
                    }

                    CommonResponse commonResponse = response.body();

                    if (commonResponse == null) {
                        activity.hideProgressIndicator();
                        return;
                    }

                    // HTTP success is not enough: the body's status must also be 200 before the
                    // change counts as done.
                    if (commonResponse.status == 200) {

                        Logger.logMessage("MemberDetailsActivity", "Parent removed from team");
                        ToastUtils.showToast(com.brirorix.instateam.R.string.parent_removed_from_team, context, false);

                        loadTeamDetails(teamId, teamCode);

                    } else {

                        Logger.logMessage("MemberDetailsActivity", "removeParent(): Success Case: error case");

                        if (commonResponse.error != null) {

                            Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                            activity.showMessageText(commonResponse.error.msg);
                        }

                        activity.hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Fetches the team, stores it as the application's PersonWrapper, and finds this member
         * again by memberId. If the member is no longer there, it clears the primary person and
         * closes the screen. Otherwise it makes the new instance the primary person and rebinds
         * the screen. It clears requestInFlight but never sets it.
         */
        void loadTeamDetails(final String teamId, final String teamCode) {

            Logger.logLine("MemberDetailsActivity", "loadTeamDetails()");

            // Returns while paused and releases the guard; this covers a reload started from a
            // removal callback.
            if (activity != null && context == null) {
                requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            activity.showProgressIndicator();

            Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(context)
                    .getTeamDetails(teamId, teamCode);

            networkCalls.add(call);

            call.enqueue(new Callback<TeamDetailResponse>() {

                @Override
                public void onFailure(Call<TeamDetailResponse> call, Throwable t) {

                    RequestManager.getInstance().resetTeamDetailService();

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;
                    activity.hideProgressIndicator();

                    Logger.logMessage("MemberDetailsActivity", "loadTeamDetails(): ERROR Case");

                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle args = new Bundle(2);
                    args.putString("MemberDetailsActivity#DIALOG_TITLE", activity.getResources().getString(com.brirorix.instateam.R.string.app_name));
                    args.putString("MemberDetailsActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_error));
                    showCustomDialog(1, args);
                }

                @Override
                public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response) {

                    RequestManager.getInstance().resetTeamDetailService();

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;

                    Logger.logMessage("MemberDetailsActivity", "loadTeamDetails(): Success Case");

                    if (response == null || !response.isSuccessful()) {

                        activity.hideProgressIndicator();

                        if (response != null) {

                            Logger.logMessage("MemberDetailsActivity", "loadTeamDetails(): Un-success Case: " + response.message());

                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {

                                Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                                activity.showMessageText(commonResponse.error.msg);

                            } else {
                                activity.showMessageRes(R.string.network_error);
                            }

                        } else {

                            Logger.logMessage("MemberDetailsActivity", "loadTeamDetails(): Un-success Case");

                            activity.showMessageRes(R.string.network_error);
                        }

                        return;
                    }

                    TeamDetailResponse commonResponse = response.body();

                    if (commonResponse == null) {
                        activity.hideProgressIndicator();
                        return;
                    }

                    if (commonResponse.status == 200) {

                        Logger.logMessage("MemberDetailsActivity", "loadTeamDetails : success 200");

                        activity.hideProgressIndicator();

                        if (commonResponse.team == null) {
                            return;
                        }

                        MainApplication mainApplication = (MainApplication) activity.getApplication();
                        // Every later lookup of parents and children reads this new wrapper.
                        PersonWrapper personWrapper = new PersonWrapper(commonResponse.team);
                        mainApplication.setPersonWrapper(personWrapper);
                        currentMember = personWrapper.getChild(currentMember.memberId);

                        if (currentMember == null) {

                            Logger.logMessage("MemberDetailsActivity", "child NULL finish ");

                            mainApplication.setPrimaryPerson(null);
                            activity.finish();
                            return;
                        }

                        mainApplication.setPrimaryPerson(currentMember);
                        Logger.logMessage("MemberDetailsActivity", "child1: " + currentMember.firstName);

                        // Rebinds all views and listeners for the reloaded member, then scrolls to
                        // the bottom.
                        bindViews();

                        ScrollView scrollView = (ScrollView) activity.findViewById(com.brirorix.instateam.R.id.ScrollView_member_details);
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);

                    } else {

                        Logger.logMessage("MemberDetailsActivity", "loadTeamDetails(): Success Case: error case");

                        if (commonResponse.error != null) {

                            Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                            activity.showMessageText(commonResponse.error.msg);
                        }

                        activity.hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Sends the parent form. When the image file's type maps to a MIME type, the form goes as
         * a multipart request: the details as a JSON string under the "json" key and the image as
         * the parentImage part. Otherwise it goes as a plain body. The shared callback handles the
         * result.
         */
        void updateParentDetails(final ParentDetail parentDetail, final File parentImage) {

            Logger.logLine("MemberDetailsActivity", "updateParentDetails()");

            if (requestInFlight) {
                return;
            }

            requestInFlight = true;

            if (context == null) {
                requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                requestInFlight = false;
                return;
            }

            activity.showProgressIndicator();

            RequestManager.ParentAddApi parentAddApi = RequestManager.getInstance().getAddParentService(context);

            MultipartBody.Part parentImagePart = null;
            String mimeType = null;

            byte fileType = 0;

            if (parentImage != null) {
                fileType = FileSystemHelper.getFileTypeCode(parentImage.getAbsolutePath());
                mimeType = FileSystemHelper.getMimeType(fileType);
            }

            // A file whose type has no MIME type is left out, and the details are sent as a plain
            // body.
            if (mimeType != null) {
                parentImagePart = FileSystemHelper.buildMultipartPart("parentImage", parentImage);
            }

            Call<CommonResponse> call = null;

            if (parentImagePart != null) {

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("json", new Gson().toJson(parentDetail));

                call = parentAddApi.addParentWithFiles(UiUtils.removeNullValues(map), parentImagePart, null);

            } else {
                call = parentAddApi.addParent(parentDetail);
            }

            networkCalls.add(call);

            call.enqueue(parentUpdateCallback);
        }

        /**
         * Shared by both request forms. On status 200 it shows a toast and finishes the screen;
         * other results show the server's message or a generic update failure message.
         */
        private final Callback<CommonResponse> parentUpdateCallback = new Callback<CommonResponse>() {

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {

                if (activity != null && context == null) {
                    activity.hideProgressIndicator();
                    requestInFlight = false;
                    networkCalls.remove(call);
                }

                if (context == null) {
                    return;
                }

                networkCalls.remove(call);
                activity.hideProgressIndicator();
                requestInFlight = false;

                Logger.logMessage("MemberDetailsActivity", "updateParentDetails(): ERROR Case");

                if (call.isCanceled()) {
                    return;
                }

                Bundle args = new Bundle(2);
                args.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                args.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.network_error_parent_info_update_failed));
                showCustomDialog(1, args);
            }

            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                if (activity != null && context == null) {
                    activity.hideProgressIndicator();
                    requestInFlight = false;
                    networkCalls.remove(call);
                }

                if (context == null) {
                    return;
                }

                networkCalls.remove(call);
                requestInFlight = false;

                Logger.logMessage("MemberDetailsActivity", "updateParentDetails(): Success Case");

                if (response == null || !response.isSuccessful()) {

                    activity.hideProgressIndicator();

                    if (response != null) {

                        Logger.logMessage("MemberDetailsActivity", "updateParentDetails(): Un-success Case: " + response.message());

                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                        if (commonResponse != null && commonResponse.error != null) {

                            Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                            activity.showMessageText(commonResponse.error.msg);

                        } else {
                            activity.showMessageRes(R.string.network_error_parent_info_update_failed);
                        }

                    } else {

                        Logger.logMessage("MemberDetailsActivity", "updateParentDetails(): Un-success Case");

                        activity.showMessageRes(R.string.network_error_parent_info_update_failed);
                    }

                    return;
                }

                CommonResponse commonResponse = response.body();

                if (commonResponse == null) {
                    activity.hideProgressIndicator();
                    return;
                }

                if (commonResponse.status == 200) {

                    Logger.logMessage("MemberDetailsActivity", "updateParentDetails : success 200");

                    activity.hideProgressIndicator();

                    ToastUtils.showToast(R.string.parent_detail_updated, context, false);
                    context.finish();

                } else {

                    Logger.logMessage("MemberDetailsActivity", "updateParentDetails(): Success Case: error case");

                    if (commonResponse.error != null) {

                        Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                        Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                        activity.showMessageText(commonResponse.error.msg);
                    }

                    activity.hideProgressIndicator();
                }
            }
        };

        /**
         * Flips the member's admin flag on the server. On status 200 it updates the icons and the
         * email line. If the changed member is the logged-in user, in either direction, it marks
         * selfAdminRemoved, hides the toggle, returns that result and finishes.
         */
        void addRemoveAdminPrivilege(final String teamId) {

            Logger.logLine("MemberDetailsActivity", "addRemoveAdminPrivilege()");

            if (requestInFlight) {
                return;
            }

            requestInFlight = true;

            if (context == null) {
                requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                requestInFlight = false;
                return;
            }

            activity.showProgressIndicator();

            // Registered members are addressed by id, unregistered ones by memberId. The same rule
            // picks the id that is compared with the logged-in user.
            final String selectedMemberId;

            if (currentMember.isRegistered()) {
                selectedMemberId = currentMember.id;
            } else {
                selectedMemberId = currentMember.memberId;
            }

            // Captured now so the callback applies exactly the value that was sent, even if
            // currentMember changes meanwhile.
            final boolean adminOnOffValue = !currentMember.admin;

            Call<CommonResponse> call = RequestManager.getInstance().getSetAdminPrivilegeService(context)
                    .assignAdmin(teamId, selectedMemberId, adminOnOffValue);

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;
                    activity.hideProgressIndicator();

                    Logger.logMessage("MemberDetailsActivity", "addRemoveAdminPrivilege(): ERROR Case");

                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle args = new Bundle(2);
                    args.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                    args.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.network_error_admin_privillege_update_failed));
                    activity.showCustomDialog(1, args);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    RequestManager.getInstance().resetSetAdminPrivilegeService();

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;

                    Logger.logMessage("MemberDetailsActivity", "addRemoveAdminPrivilege()(): Success Case");

                    if (response == null || !response.isSuccessful()) {

                        activity.hideProgressIndicator();

                        if (response != null) {

                            Logger.logMessage("MemberDetailsActivity", "addRemoveAdminPrivilege(): Un-success Case: " + response.message());

                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {

                                Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                                activity.showMessageText(commonResponse.error.msg);

                            } else {
                                activity.showMessageRes(R.string.network_error_admin_privillege_update_failed);
                            }

                        } else {

                            Logger.logMessage("MemberDetailsActivity", "addRemoveAdminPrivilege(): Un-success Case");

                            activity.showMessageRes(R.string.network_error_admin_privillege_update_failed);
                        }

                        return;
                    }

                    CommonResponse commonResponse = response.body();

                    if (commonResponse == null) {
                        activity.hideProgressIndicator();
                        return;
                    }

                    if (commonResponse.status == 200) {

                        Logger.logMessage("MemberDetailsActivity", "Player privilege updated");

                        currentMember.admin = adminOnOffValue;

                        // Sets both application-wide flags to true after the change.
                        MainApplication.flagT = true;
                        MainApplication.flagU = true;

                        if (currentMember.admin) {

                            adminOnImage.setVisibility(View.VISIBLE);
                            adminOffImage.setVisibility(View.INVISIBLE);

                        } else {

                            adminOnImage.setVisibility(View.INVISIBLE);
                            adminOffImage.setVisibility(View.VISIBLE);
                        }

                        renderPrimaryEmail();
                        activity.hideProgressIndicator();

                        String loginUserMemberId = PreferenceStore.getUserMemberId();

                        Logger.logMessage("MemberDetailsActivity", "userMemberId = " + loginUserMemberId);

                        // The member ids are compared ignoring case.
                        if (!TextUtils.isEmpty(loginUserMemberId) && loginUserMemberId.equalsIgnoreCase(selectedMemberId)) {

                            Logger.logMessage("MemberDetailsActivity", "Player is current user, Update Ui");

                            selfAdminRemoved = true;
                            adminToggleContainer.setVisibility(View.GONE);

                            Intent intent = new Intent();
                            intent.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
                            intent.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", currentMember.admin);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                    } else {

                        Logger.logMessage("MemberDetailsActivity", "addRemoveAdminPrivilege(): Success Case: error case");

                        if (commonResponse.error != null) {

                            Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                            activity.showMessageText(commonResponse.error.msg);
                        }

                        activity.hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Marks the member inactive for this team, using the same id rule as the admin change. On
         * status 200 it returns RESULT_OK and finishes.
         */
        void inactivateMember() {

            Logger.logLine("MemberDetailsActivity", "inactivateMember()");

            if (requestInFlight) {
                return;
            }

            requestInFlight = true;

            if (context == null) {
                requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                requestInFlight = false;
                return;
            }

            activity.showProgressIndicator();

            String selectedMemberId;

            if (currentMember.isRegistered()) {
                selectedMemberId = currentMember.id;
            } else {
                selectedMemberId = currentMember.memberId;
            }

            RequestManager.MemberStatusApi memberStatusApi = RequestManager.getInstance().getUpdatePlayerDetailService(context);
            Call<CommonResponse> call = memberStatusApi.inactivateMember(selectedMemberId, teamId);

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;
                    activity.hideProgressIndicator();

                    Logger.logMessage("MemberDetailsActivity", "inactivateMember(): ERROR Case");

                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle args = new Bundle(2);
                    args.putString("MemberDetailsActivity#DIALOG_TITLE", getResources().getString(com.brirorix.instateam.R.string.app_name));
                    args.putString("MemberDetailsActivity#DIALOG_MESSAGE", getResources().getString(com.brirorix.instateam.R.string.network_error_member_inactivation_failed));
                    activity.showCustomDialog(1, args);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    RequestManager.getInstance().resetUpdatePlayerDetailService();

                    if (activity != null && context == null) {
                        activity.hideProgressIndicator();
                        requestInFlight = false;
                        networkCalls.remove(call);
                    }

                    if (context == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    requestInFlight = false;

                    Logger.logMessage("MemberDetailsActivity", "inactivateMember()(): Success Case");

                    if (response == null || !response.isSuccessful()) {

                        activity.hideProgressIndicator();

                        if (response != null) {

                            Logger.logMessage("MemberDetailsActivity", "inactivateMember(): Un-success Case: " + response.message());

                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {

                                Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                                activity.showMessageText(commonResponse.error.msg);

                            } else {
                                activity.showMessageRes(R.string.network_error_member_inactivation_failed);
                            }

                        } else {

                            Logger.logMessage("MemberDetailsActivity", "inactivateMember(): Un-success Case");

                            activity.showMessageRes(R.string.network_error_member_inactivation_failed);
                        }

                        return;
                    }

                    CommonResponse commonResponse = response.body();

                    if (commonResponse == null) {
                        activity.hideProgressIndicator();
                        return;
                    }

                    if (commonResponse.status == 200) {

                        Logger.logMessage("MemberDetailsActivity", "Player inactivated");

                        activity.hideProgressIndicator();

                        activity.setResult(RESULT_OK);
                        activity.finish();

                    } else {

                        Logger.logMessage("MemberDetailsActivity", "inactivateMember(): Success Case: error case");

                        if (commonResponse.error != null) {

                            Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                            Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                            activity.showMessageText(commonResponse.error.msg);
                        }

                        activity.hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Returns false without any message while paused. With no network, it hides progress and
         * shows dialog 1 with the not-available title and message. Every request checks this
         * before sending.
         */
        private boolean isNetworkAvailable() {

            if (context == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(context)) {

                Logger.logMessage("MemberDetailsActivity", "isNetworkAvailable(): No N/w Available");

                activity.hideProgressIndicator();

                Bundle args = new Bundle(2);
                args.putString("MemberDetailsActivity#DIALOG_TITLE", context.getResources().getString(com.brirorix.instateam.R.string.network_not_available_title));
                args.putString("MemberDetailsActivity#DIALOG_MESSAGE", context.getResources().getString(com.brirorix.instateam.R.string.network_not_available_msg));

                showCustomDialog(1, args);
                return false;
            }

            return true;
        }

        /**
         * Sends the member form. If either the player or the child file has a MIME type, it sends
         * a multipart request with the details as a JSON string under "json" and each file as its
         * own part. Otherwise it sends the object as a JSON body. Both forms end in the same two
         * handlers.
         */
        void updatePlayerDetails(final MemberDetail memberDetails, final File imageFile, final File childImageFile) {

            Logger.logLine("MemberDetailsActivity", "updatePlayerDetails()");

            if (requestInFlight) {
                return;
            }

            requestInFlight = true;

            if (context == null) {
                requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                requestInFlight = false;
                return;
            }

            activity.showProgressIndicator();

            RequestManager.MemberStatusApi memberStatusApi = RequestManager.getInstance().getUpdatePlayerDetailService(context);

            MultipartBody.Part playerImagePart = null;
            MultipartBody.Part childImagePart = null;
            String playerImageMimeType = null;
            String childImageMimeType = null;
            // Reused for the child file after the player file has been checked.
            byte fileType = 0;

            if (imageFile != null) {
                fileType = FileSystemHelper.getFileTypeCode(imageFile.getAbsolutePath());
                playerImageMimeType = FileSystemHelper.getMimeType(fileType);
            }

            if (playerImageMimeType != null) {
                playerImagePart = FileSystemHelper.buildMultipartPart("playerImage", imageFile);
            }

            if (childImageFile != null) {
                fileType = FileSystemHelper.getFileTypeCode(childImageFile.getAbsolutePath());
                childImageMimeType = FileSystemHelper.getMimeType(fileType);
            }

            if (childImageMimeType != null) {
                childImagePart = FileSystemHelper.buildMultipartPart("childImage", childImageFile);
            }

            if ((playerImagePart != null) || (childImagePart != null)) {

                Gson gson = new Gson();
                String memberDetailsJson = gson.toJson(memberDetails);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("json", memberDetailsJson);

                Call<CommonResponse> call = memberStatusApi.updatePlayer(UiUtils.removeNullValues(map),
                        playerImagePart, childImagePart);

                networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        networkCalls.remove(call);
                        handleUpdatePlayerFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        networkCalls.remove(call);
                        handleUpdatePlayerSuccess(response, imageFile, childImageFile);
                    }
                });

            } else {

                // The content type is set on the request manager only for the plain JSON form.
                RequestManager.getInstance().setContentType("application/json");

                Call<CommonResponse> call = memberStatusApi.updatePlayer(memberDetails);
                networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        networkCalls.remove(call);
                        handleUpdatePlayerFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        networkCalls.remove(call);
                        handleUpdatePlayerSuccess(response, imageFile, childImageFile);
                    }
                });
            }
        }

        /**
         * Clears progress and the guard. A cancelled call shows nothing; any other failure shows
         * dialog 1 with the member update failure message. While paused it only clears progress
         * and the guard.
         */
        private void handleUpdatePlayerFailure(boolean canceled) {

            Logger.logLine("MemberDetailsActivity", "updatePlayerDetailsFailure()");

            if (activity != null && context == null) {
                activity.hideProgressIndicator();
                requestInFlight = false;
            }

            if (context == null || activity == null) {
                return;
            }

            activity.hideProgressIndicator();
            requestInFlight = false;

            Logger.logMessage("MemberDetailsActivity", "updatePlayerDetails(): ERROR Case");

            if (canceled) {
                return;
            }

            Bundle args = new Bundle(2);
            args.putString("MemberDetailsActivity#DIALOG_TITLE", activity.getResources().getString(com.brirorix.instateam.R.string.app_name));
            args.putString("MemberDetailsActivity#DIALOG_MESSAGE", activity.getResources().getString(com.brirorix.instateam.R.string.network_error_member_info_update_failed));
            showCustomDialog(1, args);
        }

        /**
         * On status 200, a camera photo, and a child image taken with the camera, are copied to
         * the gallery. It then shows the role-changed or updated toast, clears the pending removal
         * and finishes. Other results show the server's message or a generic one, and the screen
         * stays open.
         */
        private void handleUpdatePlayerSuccess(Response<CommonResponse> response, File imageFile, File childImageFile) {

            Logger.logLine("MemberDetailsActivity", "updatePlayerDetailsSuccess()");

            if (activity != null && context == null) {
                activity.hideProgressIndicator();
                requestInFlight = false;
            }

            if (context == null || activity == null) {
                return;
            }

            requestInFlight = false;

            Logger.logMessage("MemberDetailsActivity", "updatePlayerDetails(): Success Case");

            if (response == null || !response.isSuccessful()) {

                activity.hideProgressIndicator();

                if (response != null) {

                    Logger.logMessage("MemberDetailsActivity", "updatePlayerDetails(): Un-success Case: " + response.message());

                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                    if (commonResponse != null && commonResponse.error != null) {

                        Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                        Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                        activity.showMessageText(commonResponse.error.msg);

                    } else {
                        activity.showMessageRes(R.string.network_error_member_info_update_failed);
                    }

                } else {

                    Logger.logMessage("MemberDetailsActivity", "updatePlayerDetails(): Un-success Case");

                    activity.showMessageRes(R.string.network_error_member_info_update_failed);

                }

                return;
            }

            CommonResponse commonResponse = response.body();

            if (commonResponse == null) {
                activity.hideProgressIndicator();
                return;
            }

            if (commonResponse.status == 200) {

                Logger.logMessage("MemberDetailsActivity", "updatePlayerDetails : success 200");

                // The flag is cleared so a repeated success does not save the same photo twice.
                if (cameraPhotoPending) {

                    cameraPhotoPending = false;

                    if (imageFile != null) {
                        UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), activity);
                    }
                }

                if (childImageFromCamera) {

                    childImageFromCamera = false;

                    if (childImageFile != null) {
                        UiUtils.saveImageToGallery(childImageFile.getAbsolutePath(), activity);
                    }
                }

                activity.hideProgressIndicator();

                if (roleChanged) {
                    ToastUtils.showToast(R.string.role_changed_successfully, context, false);
                } else {
                    ToastUtils.showToast(R.string.member_details_updated, context, false);
                }

                removePlayerImage = false;
                context.finish();

            } else {

                Logger.logMessage("MemberDetailsActivity", "updatePlayerDetails(): Success Case: error case");

                activity.hideProgressIndicator();

                if (commonResponse != null && commonResponse.error != null) {

                    Logger.logMessage("MemberDetailsActivity", "code = " + commonResponse.error.code);
                    Logger.logMessage("MemberDetailsActivity", "msg = " + commonResponse.error.msg);

                    activity.showMessageText(commonResponse.error.msg);

                } else {
                    activity.showMessageRes(R.string.network_error);
                }
            }
        }

        /**
         * A null activity detaches the helper, which is how onPause stops callbacks from touching
         * the UI.
         */
        public void setActivity(Activity activity) {
            context = activity;
        }
    }

}
