/*
 * Shows a form for adding a new parent linked to a child, or for editing an existing parent, and
 * saves it to the server. onCreate reads team settings from saved state or launch extras, takes
 * the child and, in edit mode, the parent from MainApplication, then bindViews fills the form and
 * wires its listeners. Saving runs through updateParentInfo, which validates the fields and builds
 * a ParentDetail, then through the inner ParentUpdater, which sends it with or without an image
 * and handles the reply. A new picture comes from the camera or the gallery, passes through
 * CropImage into a temp file from createImageFile, and is decoded in onResume. The
 * updateInProgress field blocks a second request while one is running. ParentUpdater's activity is
 * set in onCreate, onActivityResult and onResume and cleared in onPause, so late callbacks skip
 * their UI work.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads and writes members that this class does not declare, such as teamId, networkCalls, the
 * progress indicator and permission helpers; as a top-level class with no static imports, it gets
 * them by inheritance from PersonActivity.
 */
public class NonRegParentDetailsActivity extends PersonActivity {

	private static final String TAG = "NonRegParentDetailsActivity";

	/**
	 * DIALOG_TITLE and DIALOG_MESSAGE are only bundle keys for showCustomDialog. The keys from
	 * CURRENCY_SYMBOL to PARENT_COUNT are read from the launch extras in onCreate and written back
	 * in onSaveInstanceState. PARENT_ADD_SUCCESS is only ever saved state.
	 */
	private static final String DIALOG_TITLE = "NonRegParentDetailsActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "NonRegParentDetailsActivity#DIALOG_MESSAGE";
	private static final String CURRENCY_SYMBOL = "NonRegParentDetailsActivity#CURRENCY_SYMBOL";
	private static final String TEAM_NAME = "NonRegParentDetailsActivity#TEAM_NAME";
	private static final String TEAM_CODE = "NonRegParentDetailsActivity#TEAM_CODE";
	private static final String IS_ADD_PARENT = "NonRegParentDetailsActivity#IS_ADD_PARENT";
	private static final String IS_ADMIN = "NonRegParentDetailsActivity#IS_ADMIN";
	private static final String TEAM_CATEGORY = "NonRegParentDetailsActivity#TEAM_CATEGORY";
	private static final String PARENT_COUNT = "NonRegParentDetailsActivity#PARENT_COUNT";
	private static final String PARENT_ADD_SUCCESS = "NonRegParentDetailsActivity#PARENT_ADD_SUCCESS";

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the results apart by these
	 * values, so they must stay distinct.
	 */
	private static final int GET_PHOTO_FROM_CAMERA = 1;
	private static final int GET_PHOTO_FROM_GALLERY = 2;
	private static final int PICTURE_CROP = 3;
	private static final int REQUEST_CODE_ADD_CHILD = 4;
	private static final int REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER = 5;

	/**
	 * Picks the role list in the role dialog (code 123). The match is case-insensitive against
	 * "Sport" and "School", and any other value gets the organizer list.
	 */
	private String teamCategory;
	private String currencySymbol;
	private String teamName;
	private String teamCode;
	private boolean isAdmin;
	/**
	 * Selects the mode. When true the form starts empty and creates a parent for the child; when
	 * false it edits parentMember.
	 */
	private boolean isAddParent;
	/**
	 * Used only in add mode. While it is 0, the first successful add offers to add another parent
	 * and then increments it, so the next success finishes the screen instead.
	 */
	private int parentCount;

	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private EditText phoneEdit;

	private ImageView adminOnIcon;
	private ImageView adminOffIcon;
	private RelativeLayout adminToggleContainer;

	private ImageView profileImage;

	/**
	 * The one dialog on screen. Whoever replaces it dismisses the old one first, onPause dismisses
	 * it, and the button handlers in showCustomDialog dismiss it through this field.
	 */
	private AlertDialog currentDialog;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	/**
	 * Alias for this. It is set in onCreate and again in onActivityResult, and the anonymous
	 * listeners and ParentUpdater use it to reach the activity.
	 */
	private NonRegParentDetailsActivity self;

	/**
	 * The parent being edited. It stays null in add mode.
	 */
	private Person parentMember;

	private TextView roleStatusText;

	/**
	 * Shared guard for toggleAdmin and updateParent. It is set before a request starts and cleared
	 * on every early exit and in the callbacks, so a second tap while a request runs is ignored.
	 */
	private boolean updateInProgress = false;

	private ParentUpdater parentUpdater;

	/**
	 * The decoded cropped picture shown in profileImage. It is recycled when a newer picture
	 * replaces it or when the image is removed.
	 */
	private Bitmap currentBitmap;

	/**
	 * Becomes true when the user accepts the "add more" dialog after a successful add. Back and
	 * Home then return RESULT_OK so the caller knows a parent was created.
	 */
	private boolean parentAddSuccess;

	/**
	 * The person the new parent links to, taken from MainApplication.getLinkedPerson(). onCreate
	 * finishes at once when it is null. In add mode, its id or name and its two flags go into the
	 * ParentDetail.
	 */
	private Person child;

	/**
	 * This is true when the delete image option is clicked and user selects
	 * "yes" from delete confirmation dialog
	 */
	private boolean removeImageRequested;
	/**
	 * This is true when the user selects new image using Camera or Gallery
	 */
	private boolean hasNewImage;

	/**
	 * This is true when the role picked in the role dialog is not Organizer,
	 * Coach or Teacher
	 */
	private boolean roleChanged;

	/**
	 * This is true when the current image was taken with the camera
	 */
	private boolean cropPending;
	/**
	 * Set when CropImage returns RESULT_OK. onResume clears it and decodes the temp file into the
	 * profile picture.
	 */
	private boolean pictureCropped;

	/**
	 * When true, onResume re-renders the dues row once and clears the flag.
	 */
	private boolean needsDuesRefresh;

	/**
	 * Shows the dues row with the currency and amount when something is owed, and sets its click
	 * listener to onDuesClicked. bindViews calls it in edit mode, and onResume calls it when
	 * needsDuesRefresh is set. It reads parentMember, so it must never run in add mode.
	 */
	private void renderDuesInfo() {
		Logger.logLine(TAG, "renderDueAmountInformation()");

		findViewById(R.id.TextView_dues_and_payments).setVisibility(View.VISIBLE);
		// Rounds to cents with HALF_UP and writes the value back to parentMember, so onDuesClicked
		// tests the rounded amount. Example: 12.346 becomes 12.35, and 0.004 becomes 0.00, which
		// then shows no amount.
		BigDecimal roundedDue = new BigDecimal(parentMember.dueAmount).setScale(2, RoundingMode.HALF_UP);
		parentMember.dueAmount = roundedDue.doubleValue();

		// Example: a due of 12.35 with currencySymbol "$" shows the label, a line break, then "$"
		// followed by UiUtils.formatMoney(12.35). A negative or zero amount shows the label alone,
		// yet onDuesClicked still counts a negative amount as an item due.
		if (parentMember.dueAmount > 0) {
			((TextView) findViewById(R.id.TextView_dues_and_payments)).setText(getResources().getString(R.string.dues_and_payments) + "\n" + currencySymbol
					+ UiUtils.formatMoney(parentMember.dueAmount));
		} else {
			((TextView) findViewById(R.id.TextView_dues_and_payments)).setText(getResources().getString(R.string.dues_and_payments));
		}

		findViewById(R.id.TextView_dues_and_payments).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDuesClicked(parentMember);
			}
		});
	}

	/**
	 * Copies parentMember into the form: admin toggle, contact fields, call buttons, emergency
	 * number, checkboxes, role text, notes, avatar and custom params. In add mode parentMember is
	 * null and the method returns before touching any view.
	 */
	private void renderParent() {
		Logger.logMessage(TAG, "renderUnRegParent()");

		if (parentMember == null) {
			return;
		}

		// only a team admin can assign or revoke admin privilege
		if (isAdmin && !EmailUtils.isEmpty(parentMember.secondaryEmail)) {
			// user is team admin and the parent has an email
			adminToggleContainer.setVisibility(View.VISIBLE);
			// ON and OFF are two icons over the same container. One is VISIBLE and the other
			// INVISIBLE, so the layout does not shift when they swap.
			if (parentMember.admin) {
				adminOnIcon.setVisibility(View.VISIBLE);
				adminOffIcon.setVisibility(View.INVISIBLE);
			} else {
				adminOnIcon.setVisibility(View.INVISIBLE);
				adminOffIcon.setVisibility(View.VISIBLE);
			}
			// Tapping opens dialog code 122. Its Yes button calls ParentUpdater.toggleAdmin, which
			// flips the icons only after the server accepts the change.
			adminToggleContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logMessage(TAG, "admin no/off clicked.");
					UiUtils.hideKeyboardAndRestore(self, firstNameEdit);
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					if (parentMember.admin) {
						bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.msg_before_admin_off));
					} else {
						bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.msg_before_admin_on));
					}
					showCustomDialog(122, bundle);
				}
			});
		} else {
			adminToggleContainer.setVisibility(View.GONE);
		}

		// The secondary email and phone are the editable ones. updateParentInfo sends what the
		// user leaves here as parentEmail and parentPhone.
		firstNameEdit.setText(parentMember.firstName);
		lastNameEdit.setText(parentMember.lastName);
		emailEdit.setText(parentMember.secondaryEmail);
		phoneEdit.setText(parentMember.secondaryPhone);

		// The call button shows only when there is a number to call. Its listener reads
		// parentMember at tap time, not the edited text.
		if (!TextUtils.isEmpty(parentMember.secondaryPhone)) {
			ImageView callNow = (ImageView) findViewById(R.id.ImageView_call_phone_num);
			callNow.setVisibility(View.VISIBLE);
			callNow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CallHelper.requestCall(parentMember.secondaryPhone, self);
				}
			});
		} else {
			findViewById(R.id.ImageView_call_phone_num).setVisibility(View.GONE);
		}

		EditText emergencyPhone = (EditText) findViewById(R.id.EditText_emergency_phone_number);

		// A primary emergency number is shown read-only in place of emergencyNumber.
		// updateParentInfo then sends the stored emergencyNumber, not the field text.
		if (!TextUtils.isEmpty(parentMember.primaryEmgncyNmbr)) {
			emergencyPhone.setText(parentMember.primaryEmgncyNmbr);
			emergencyPhone.setFocusable(false);
			emergencyPhone.setEnabled(false);
			emergencyPhone.setBackgroundResource(0);
		} else {
			emergencyPhone.setText(parentMember.emergencyNumber);
		}

		// Shows the emergency call button when either number exists. The click handler below then
		// prefers the primary number, matching the one shown read-only in the field.
		if (TextUtils.isEmpty(parentMember.primaryEmgncyNmbr) && TextUtils.isEmpty(parentMember.emergencyNumber)) {
			// no emergency number available
			findViewById(R.id.ImageView_call_emergency_num).setVisibility(View.GONE);
		} else {

			// we have either the primary emergency number or the emergency number
			ImageView callNowEmergency = (ImageView) findViewById(R.id.ImageView_call_emergency_num);
			callNowEmergency.setVisibility(View.VISIBLE);
			callNowEmergency.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!TextUtils.isEmpty(parentMember.primaryEmgncyNmbr)) {
						// primary emergency phone number is present, call on
						// that

						CallHelper.requestCall(parentMember.primaryEmgncyNmbr, self);
					} else if (!TextUtils.isEmpty(parentMember.emergencyNumber)) {
						// primary emergency is absent and emergency number is
						// present

						CallHelper.requestCall(parentMember.emergencyNumber, self);
					}

				}
			});
		}

		// The checkboxes start from the stored flags. updateParentInfo reads them back as
		// "true"/"false" strings (hide stays boolean), and onUpdateSuccess copies them into the
		// cached parent.
		CheckBox profilePrivacy = (CheckBox) findViewById(R.id.CheckBox_parent_profile_privacy);
		profilePrivacy.setChecked(parentMember.privateProfile);

		CheckBox emailNotification = (CheckBox) findViewById(R.id.CheckBox_parent_email_notification);
		emailNotification.setChecked(parentMember.emailNotification);

		CheckBox hideMember = (CheckBox) findViewById(R.id.CheckBox_hide_member);
		hideMember.setChecked(parentMember.hide);

		EditText designation = (EditText) findViewById(R.id.EditText_parent_designation);
		designation.setText(parentMember.role);

		EditText notes = (EditText) findViewById(R.id.EditText_parent_notes);
		notes.setText(parentMember.notes);

		// When the member has no stored image, the initials text sits over a 64 dp
		// InitialsDrawable and the spinner is hidden at once. Otherwise the thumbnail loads
		// asynchronously and each listener callback hides the spinner.
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_profile_image_load);
		TextView initialsView = (TextView) findViewById(R.id.TextView_member_name_initials);
		initialsView.setVisibility(View.GONE);
		if (parentMember.noImage) {
			initialsView.setVisibility(View.VISIBLE);
			initialsView.setText(parentMember.getInitialNameLetters());
			int s = UiUtils.dpToPixels(64.0f);
			InitialsDrawable d = new InitialsDrawable(s, s, AvatarColors.getColorForNames(parentMember.firstName, parentMember.lastName), 0xFFCCCCCC, 1.0f);
			profileImage.setImageDrawable(d);
			progressBar.setVisibility(View.GONE);
		} else {
			com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(profileImage, false);
			getImageLoader().displayImage(parentMember.thumbnail, imageViewAware, getDisplayOptions(), new ImageFailListener(self, imageViewAware) {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Each callback hides the spinner only while the view still has a context. The
					// failure and cancel callbacks first call super so that ImageFailListener also
					// handles the outcome.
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

		// render parent custom params
		renderCustomParams();
	}

	/**
	 * Opens the purchased-items list for member, with request code 5; a RESULT_OK from it closes
	 * this screen in onActivityResult. The two capability extras come from Person.hasPrivilege on
	 * the value of MainApplication.getItemCount().
	 */
	private void openPurchasedItems(Person member) {
		Intent intent = new Intent(self, ViewPurchasedItemActivity.class);

		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME", teamName);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", member.memberId);

		boolean canManagePayment = Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16777216);
		boolean canManageStripe = Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 67108864);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripe);

		// Pay-now and card handling share one value: true when the member is the current user or
		// any of the member's parents is.
		boolean payNow = member.isMemberIsYou() || member.isAnyParentIsYou(self);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", payNow);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", payNow);

		List<String> list = member.playerIds;
		// Example: playerIds ["p1"] gives IS_PARENT true, while null or an empty list gives false.
		boolean isParent = list != null && !list.isEmpty();

		intent.putExtra("ViewPurchasedItemActivity#IS_PARENT", isParent);

		boolean isGetSelfCard = member.isMemberIsYou();
		intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", isGetSelfCard);

		startActivityForResult(intent, REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER);
	}

	/**
	 * Shows available image generation mechanism options
	 */
	private void showImageOptions() {
		// Any open dialog is closed first, so the option list never stacks on another dialog.
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);

		String[] items;

		CharSequence[] itemsSeq;

		final Resources resources = getResources();

		// Chooses the entries. For an edit parent with no stored image: if the initials still
		// show, only the sources; if a new picture has hidden them, the sources plus remove. In
		// add mode or after a removal: the sources only. Otherwise, for a stored image: the
		// sources plus view and remove. Camera is listed only when the device has one.
		if (!isAddParent && parentMember != null && parentMember.noImage) {
			TextView initialsView = (TextView) findViewById(R.id.TextView_member_name_initials);
			if (initialsView.isShown()) {
				if (!UiUtils.hasCamera(this)) {
					items = new String[1];
					items[0] = resources.getString(R.string.gallery);
					itemsSeq = new CharSequence[] { resources.getString(R.string.gallery) };
				} else {
					items = new String[2];
					items[0] = resources.getString(R.string.camera);
					items[1] = resources.getString(R.string.gallery);
					itemsSeq = new CharSequence[] { resources.getString(R.string.camera), resources.getString(R.string.gallery) };
				}
			} else {
				if (!UiUtils.hasCamera(this)) {
					items = new String[2];
					items[0] = resources.getString(R.string.gallery);
					items[1] = resources.getString(R.string.remove_image);
					itemsSeq = new CharSequence[] { resources.getString(R.string.gallery), resources.getString(R.string.remove_image) };
				} else {
					items = new String[3];
					items[0] = resources.getString(R.string.camera);
					items[1] = resources.getString(R.string.gallery);
					items[2] = resources.getString(R.string.remove_image);
					itemsSeq = new CharSequence[] { resources.getString(R.string.camera), resources.getString(R.string.gallery),
							resources.getString(R.string.remove_image) };
				}
			}

		} else if (removeImageRequested || isAddParent) {
			if (!UiUtils.hasCamera(this)) {
				items = new String[1];
				items[0] = resources.getString(R.string.gallery);
				itemsSeq = new CharSequence[] { resources.getString(R.string.gallery), };
			} else {
				items = new String[2];
				items[0] = resources.getString(R.string.camera);
				items[1] = resources.getString(R.string.gallery);
				itemsSeq = new CharSequence[] { resources.getString(R.string.camera), resources.getString(R.string.gallery) };
			}

		} else {
			if (!UiUtils.hasCamera(this)) {
				items = new String[3];
				items[0] = resources.getString(R.string.gallery);
				items[1] = resources.getString(R.string.view_image);
				items[2] = resources.getString(R.string.remove_image);
				itemsSeq = new CharSequence[] { resources.getString(R.string.gallery), resources.getString(R.string.view_image),
						resources.getString(R.string.remove_image) };
			} else {
				items = new String[4];
				items[0] = resources.getString(R.string.camera);
				items[1] = resources.getString(R.string.gallery);
				items[2] = resources.getString(R.string.view_image);
				items[3] = resources.getString(R.string.remove_image);
				itemsSeq = new CharSequence[] { resources.getString(R.string.camera), resources.getString(R.string.gallery),
						resources.getString(R.string.view_image), resources.getString(R.string.remove_image) };
			}
		}
		// With gallery as the sole entry, the dialog is skipped and the picker opens straight
		// away. Example: add mode on a device without a camera gives [gallery], so there is no
		// list to show.
		if (!UiUtils.hasCamera(this) && items.length == 1 && items[0].equals(resources.getString(R.string.gallery))) {
			requestGalleryPermission();
			return;
		}
		// Taps are matched by label text, not by position, because the positions shift depending
		// on whether the camera entry is present.
		final CharSequence[] tempItems = itemsSeq;
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				dialog.dismiss();

				if (tempItems[pos].equals(resources.getString(R.string.camera))) {
					requestCameraPermission();
				} else if (tempItems[pos].equals(resources.getString(R.string.gallery))) {
					requestGalleryPermission();
				} else if (tempItems[pos].equals(resources.getString(R.string.remove_image))) {

					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_image));
					self.showCustomDialog(11, bundle);
				} else if (tempItems[pos].equals(resources.getString(R.string.view_image))) {
					// Viewing a new picture shows the local temp file, and otherwise the parent's
					// bigImage URL. createImageFile runs in both cases, so a missing temp location
					// still raises the code 12 dialog.
					Intent intent = new Intent(NonRegParentDetailsActivity.this, ImageActivity.class);
					File f = createImageFile();
					String imageFileUrl = null;
					if (hasNewImage) {
						if (f != null) {
							imageFileUrl = f.getAbsolutePath();
						}
					} else if (parentMember != null) {
						imageFileUrl = parentMember.bigImage;
					}
					intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", imageFileUrl);
					startActivity(intent);
				}
			}
		});
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(true);
		currentDialog.show();
	}

	/**
	 * Chooses where the dues row leads. For a parent, any non-zero sum of the children's dues
	 * counts as an item due: a parent due of 0 with a child total of -5 still counts. A
	 * subscription due comes from the member's flag or, failing that, from any child. Both due
	 * opens a chooser; a subscription alone opens subscriptions; every other case, including
	 * nothing due, opens purchased items.
	 */
	private void onDuesClicked(final Person member) {
		boolean hasSubscriptionDue = member.subscriptionDue;
		boolean hasItemDue;
		if (member.isParent()) {
			double totalChildDuesAmount = member.anyChildHasPaymentDues(self);
			hasItemDue = member.dueAmount > 0 || totalChildDuesAmount > 0 || totalChildDuesAmount < 0 || member.dueAmount < 0;
			if (!hasSubscriptionDue) {
				hasSubscriptionDue = member.anyChildHasSubscriptionDues(self);
			}
		} else {
			hasItemDue = member.dueAmount > 0 || member.dueAmount < 0;
		}

		if (hasSubscriptionDue && hasItemDue) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Consumes the first Search key press so it cannot interrupt the chooser. Other keys
			// keep their default handling.
			builder.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true; // Pretend we processed it
					}
					return false;
				}
			});
			builder.setTitle(R.string.both_subscription_and_payment_item_due);
			final Resources resources = self.getResources();
			List<String> list = new ArrayList<String>(2);
			list.add(resources.getString(R.string.goto_subscription_due));
			list.add(resources.getString(R.string.goto_payment_item_due));
			final String[] values = list.toArray(new String[list.size()]);
			builder.setItems(values, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					// As in the image options, the chosen entry is matched by its label.
					if (values[pos].equals(resources.getString(R.string.goto_subscription_due))) {
						openSubscriptions(member);
					} else if (values[pos].equals(resources.getString(R.string.goto_payment_item_due))) {
						openPurchasedItems(member);
					}
				}
			});
			if (currentDialog != null)
				currentDialog.dismiss();
			currentDialog = builder.create();
			currentDialog.setCanceledOnTouchOutside(true);
			currentDialog.show();
		} else if (hasSubscriptionDue) {
			openSubscriptions(member);
		} else {
			openPurchasedItems(member);
		}
	}

	/**
	 * Opens the member's subscriptions only when the member is the current user or the privilege
	 * check passes. Otherwise the tap does nothing. The same privilege value sets
	 * CAN_MANAGE_PAYMENT.
	 */
	private void openSubscriptions(Person member) {
		int currentPrivilege = ((MainApplication) getApplication()).getItemCount();
		boolean adminMe = member.isMemberIsYou();
		boolean manageMemberSubscription = Person.hasPrivilege(currentPrivilege, 16777216);
		if (adminMe || manageMemberSubscription) {
			Intent intent = new Intent(this, MemberSubscriptionListingActivity.class);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", member.memberId);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME", member.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
			intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", this.teamName);
			intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE", this.teamCode);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", this.teamId);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", manageMemberSubscription);

			boolean canManageStripe = Person.hasPrivilege(currentPrivilege, 67108864);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManageStripe);

			boolean payNow = member.isMemberIsYou() || member.isAnyParentIsYou(this);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", payNow);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", payNow);

			List<String> list = member.playerIds;
			boolean isParent = list != null && !list.isEmpty();

			intent.putExtra("MemberSubscriptionListingActivity#IS_PARENT", isParent);

			// The gateway extra is true exactly when MainApplication.selectedIndex equals 2.
			intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL", ((MainApplication) getApplication()).selectedIndex == 2);

			boolean isSelf = member.isMemberIsYou();

			intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", isSelf);
			startActivity(intent);
		}
	}

	/**
	 * Updates a parent's information
	 */
	private void updateParentInfo() {
		Logger.logMessage(TAG, "updateParentInfo()");

		UiUtils.hideKeyboardAndRestore(this, firstNameEdit);

		// Fields are trimmed before validation. Checks run in order: first name, last name, email
		// format, then email presence. The first failure shows its dialog and stops. Example: a
		// first name of "  " trims to "" and opens code 25, whose OK clears and focuses that
		// field.
		String firstName = firstNameEdit.getText().toString().trim();
		String lastName = lastNameEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();
		String phone = phoneEdit.getText().toString().trim();

		if (TextUtils.isEmpty(firstName)) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_first_name));
			showCustomDialog(25, bundle);
			return;
		}
		if (TextUtils.isEmpty(lastName)) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_parent_last_name));
			showCustomDialog(26, bundle);
			return;
		}

		// A non-empty, malformed email gets code 1 with no ADD_PARENT flag, so it shows a plain
		// OK. An empty email passes this check but fails the next one, so an email is required
		// either way.
		if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
			showCustomDialog(1, bundle);
			return;
		}

		if (TextUtils.isEmpty(email)) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_member_email));
			showCustomDialog(15, bundle);
			return;
		}

		// Only plain values go into ParentDetail. Custom params are added later by
		// ParentUpdater.updateParent, which reads the rendered rows.
		ParentDetail detail = new ParentDetail();

		detail.teamId = teamId;
		detail.parentFirstName = firstName;
		detail.parentLastName = lastName;
		detail.role = ((EditText) findViewById(R.id.EditText_parent_designation)).getText().toString().trim();
		detail.notes = ((EditText) findViewById(R.id.EditText_parent_notes)).getText().toString().trim();
		detail.parentPhone = phone;
		detail.parentEmail = email;

		// In edit mode parentId selects the record to update. In add mode there is no parentId,
		// and the child's identity is sent so the new parent is linked to it.
		if (!isAddParent) {
			detail.parentId = parentMember.memberId;
			// Updating Parent Information
			if (!TextUtils.isEmpty(parentMember.primaryEmgncyNmbr)) {
				detail.emergencyNumber = parentMember.emergencyNumber;
			} else {
				detail.emergencyNumber = ((EditText) findViewById(R.id.EditText_emergency_phone_number)).getText().toString().trim();
			}
		} else {
			detail.emergencyNumber = ((EditText) findViewById(R.id.EditText_emergency_phone_number)).getText().toString().trim();
			if (TextUtils.isEmpty(child.memberId)) {
				// child has no member id yet, send its name instead
				detail.playerFirstName = child.firstName;
				detail.playerLastName = child.lastName;
			} else {
				detail.playerId = child.memberId;
			}
			// String concatenation turns the booleans into "true" or "false".
			detail.playerPrivateProfile = "" + child.privateProfile;
			detail.playerEmailNotification = "" + child.emailNotification;
		}

		detail.parentPrivateProfile = "" + ((CheckBox) findViewById(R.id.CheckBox_parent_profile_privacy)).isChecked();
		detail.parentEmailNotification = "" + ((CheckBox) findViewById(R.id.CheckBox_parent_email_notification)).isChecked();
		detail.hide = ((CheckBox) findViewById(R.id.CheckBox_hide_member)).isChecked();

		// If both removeImageRequested and hasNewImage are set, the removal is sent and no file is
		// attached. onResume clears removeImageRequested when a newer picture decodes, so a
		// picture chosen after a removal still uploads.
		File imageFile = null;

		if (removeImageRequested) {
			// if chosen to remove image
			detail.removeParentImage = "true";
		} else if (hasNewImage) {
			// if saved new image at temp, then get that image file
			imageFile = self.createImageFile();
		}
		// The role is sent under the same condition that binds roleStatusText in bindViews;
		// outside that condition roleStatusText is null.
		if (!isAddParent && (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16))) {
			// Only an admin or a user with the matching privilege can send the
			// role change
			int type = roleTypeFromName(roleStatusText.getText().toString());
			if (type != 0) {
				detail.type = type + "";
			}
		}
		// updateParent can return without sending anything: when another request is running, when
		// the updater is detached, or when the network is unavailable (then it shows a dialog).
		getParentUpdater().updateParent(detail, imageFile);
	}

	/**
	 * Looks up the form views and wires their listeners, renders the parent, then adds the role,
	 * dues, invite and save controls. The field lookups must come before renderParent, which
	 * writes into them. This runs once from onCreate, after the mode and parentMember are known.
	 */
	private void bindViews() {

		Logger.logLine(TAG, "bindViews()");

		adminToggleContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_admin_onoff_container);

		firstNameEdit = (EditText) findViewById(R.id.EditText_parent_first_name);
		lastNameEdit = (EditText) findViewById(R.id.EditText_parent_last_name);
		emailEdit = (EditText) findViewById(R.id.EditText_parent_email);
		phoneEdit = (EditText) findViewById(R.id.EditText_parent_phone);

		adminOnIcon = (ImageView) findViewById(R.id.ImageView_admin_on);
		adminOffIcon = (ImageView) findViewById(R.id.ImageView_admin_off);

		profileImage = (ImageView) findViewById(R.id.ImageView_profile_image);

		profileImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showImageOptions();
			}
		});

		// Adding a child is offered only when editing. It opens UnLinkedPlayerListActivity with
		// request code 4, and a RESULT_OK from it closes this screen.
		Button addChild = (Button) findViewById(R.id.Button_add_child);
		if (!isAddParent) {
			// not add parent
			addChild.setVisibility(View.VISIBLE);
			addChild.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(self, UnLinkedPlayerListActivity.class);
					intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", teamId);
					intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", teamCode);
					intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", parentMember.memberId);
					intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_FIRST_NAME", parentMember.firstName);
					intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_LAST_NAME", parentMember.lastName);

					// The email extra prefers primaryEmail, then secondaryEmail, and falls back to
					// "*". Example: both empty sends "*".
					String email = "*";
					if (!TextUtils.isEmpty(parentMember.primaryEmail)) {
						email = parentMember.primaryEmail;
					} else if (!TextUtils.isEmpty(parentMember.secondaryEmail)) {
						email = parentMember.secondaryEmail;
					}
					intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_EMAIL", email);

					intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");

					boolean childToMe = parentMember.isMemberIsYou();
					intent.putExtra("UnLinkedPlayerListActivity#CHILD_TO_ME", childToMe);

					// Set only for a parent who is not the current user and for whom isParent() is
					// true. When the parent is the current user, CHILD_TO_ME carries that instead.
					boolean childToParent = !childToMe && parentMember.isParent();
					intent.putExtra("UnLinkedPlayerListActivity#ADD_CHILD_TO_PARENT_NOT_ME", childToParent);

					// Existing child ids are sent comma-joined: ["a","b"] becomes "a,b". When
					// there are none the extra is left out.
					if (parentMember.playerIds != null && !parentMember.playerIds.isEmpty()) {

						String joinedStrings = TextUtils.join(",", parentMember.playerIds.toArray(new String[parentMember.playerIds.size()]));
						intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS", joinedStrings);
					}
					self.startActivityForResult(intent, REQUEST_CODE_ADD_CHILD);
				}
			});
		} else {
			hideAttachment();
			addChild.setVisibility(View.GONE);

		}

		// render parent information
		renderParent();

		// Any touch on the scroll view hides the keyboard. Returning false lets the touch still
		// scroll the view.
		findViewById(R.id.ScrollView_member_details).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(self, firstNameEdit);
				return false;
			}
		});

		// hide the keyboard when the screen opens
		UiUtils.hideKeyboardAndRestore(this, firstNameEdit);
		// Role is visible only when user is admin or has the matching
		// privilege
		if (!isAddParent && (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16))) {
			// This condition matches the one in updateParentInfo. The label always starts as the
			// parent role, so saving without opening the picker sends type 3.
			roleStatusText = (TextView) findViewById(R.id.TextView_role_status);
			findViewById(R.id.TextView_change_role).setVisibility(View.VISIBLE);
			roleStatusText.setVisibility(View.VISIBLE);
			roleStatusText.setText(R.string.parent);
			roleStatusText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtils.hideKeyboardOnly(self, phoneEdit);
					showCustomDialog(123, null);
				}
			});
		}
		// Dues and invite both read parentMember, so they run only in edit mode. In add mode the
		// dues row is hidden.
		if (!isAddParent) {

			// render dues and payment information option
			renderDuesInfo();
			// render invite option
			renderInviteOption(parentMember);

		} else {
			// when there is no dues information do not show the option
			findViewById(R.id.TextView_dues_and_payments).setVisibility(View.GONE);
		}

		// set save parent button click listener
		findViewById(R.id.Button_save_parent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateParentInfo();
			}
		});
	}

	/**
	 * Lazily takes the ImageLoader singleton and reuses it for later loads.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Built once and reused for every thumbnail load. It uses the person icon for loading, empty
	 * URI and failure, caches in memory and on disk, and draws the image as a circle with a light
	 * grey 1.0 border.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
			b.showImageOnLoading(R.drawable.ic_action_person);
			b.showImageForEmptyUri(R.drawable.ic_action_person);
			b.showImageOnFail(R.drawable.ic_action_person);
			b.cacheInMemory(true);
			b.cacheOnDisk(true);
			b.bitmapConfig(Bitmap.Config.ARGB_8888);
			b.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(0xFFCCCCCC, 1.0f));
			displayOptions = b.build();
		}
		return displayOptions;
	}

	/**
	 * Enables the Up arrow, which onOptionsItemSelected handles as android.R.id.home. The title
	 * depends on the mode.
	 */
	private void initActionBar() {
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (!isAddParent) {
			setTitle(R.string.edit_parent_detail);
		} else {
			setTitle(R.string.add_parent);
		}
	}

	/**
	 * Every code except 123 needs both DIALOG_TITLE and DIALOG_MESSAGE in the bundle; otherwise
	 * nothing is shown. Code 123 is the role picker and takes no bundle. The button handlers
	 * dismiss currentDialog, which is assigned below before the dialog is shown.
	 */
	private void showCustomDialog(int code, Bundle dialogBundle) {

		if ((dialogBundle != null && dialogBundle.containsKey(DIALOG_TITLE) && dialogBundle.containsKey(DIALOG_MESSAGE)) || code == 123) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (code != 123) {
				builder.setTitle(dialogBundle.getString(DIALOG_TITLE));
				builder.setMessage(dialogBundle.getString(DIALOG_MESSAGE));
			}
			// As in onDuesClicked, the first Search key press is consumed so the dialog is not
			// interrupted.
			builder.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true; // Pretend we processed it
					}
					return false;
				}
			});
			// Each code gets its own buttons. Codes not listed here (none are sent today) would
			// show only the title and message and close by an outside touch.
			switch (code) {
			case 122:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getParentUpdater().toggleAdmin(parentMember.memberId);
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
			case 123:
				final Resources resources = self.getResources();
				final String[] values;
				// Both sides are lower-cased, then compared ignoring case. Example: "SPORT" gives
				// the coach list, and "Club" falls to the organizer list. Every list ends with
				// parent and other, and each label maps to a type in roleTypeFromName.
				if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
					values = new String[] { resources.getString(R.string.coach), resources.getString(R.string.player), resources.getString(R.string.parent),
							resources.getString(R.string.other) };
				} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
					values = new String[] { resources.getString(R.string.teacher), resources.getString(R.string.student), resources.getString(R.string.parent),
							resources.getString(R.string.other) };
				} else {
					values = new String[] { resources.getString(R.string.organizer), resources.getString(R.string.member), resources.getString(R.string.parent),
							resources.getString(R.string.other) };
				}
				builder.setItems(values, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						dialog.dismiss();
						roleStatusText.setText(values[pos]);

						// roleChanged only decides which toast shows after a successful edit. The
						// role type that is sent comes from the label, through roleTypeFromName.
						if (values[pos].equals(resources.getString(R.string.coach)) || values[pos].equals(resources.getString(R.string.organizer))
								|| values[pos].equals(resources.getString(R.string.teacher))) {
							roleChanged = false;
						} else {
							roleChanged = true;
						}
					}
				});

				break;
			case 26:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentDialog.dismiss();
						lastNameEdit.setText(null);
						lastNameEdit.requestFocus();
					}
				});
				break;

			case 25:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentDialog.dismiss();
						firstNameEdit.setText(null);
						firstNameEdit.requestFocus();
					}
				});
				break;

			case 1:
				// Reached only from onUpdateSuccess after the first successful add. Yes marks
				// parentAddSuccess and resets the form for another parent for the same child. No
				// returns RESULT_OK and closes.
				if (dialogBundle.getBoolean("NonRegParentDetailsActivity#ADD_PARENT")) {
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentDialog.dismiss();
							parentAddSuccess = true;
							hasNewImage = false;
							profileImage.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
							recycleBitmap(currentBitmap);
							firstNameEdit.setText(null);
							lastNameEdit.setText(null);
							emailEdit.setText(null);
							phoneEdit.setText(null);
							((EditText) findViewById(R.id.EditText_emergency_phone_number)).setText(null);
							((EditText) findViewById(R.id.EditText_parent_designation)).setText(null);

							((EditText) findViewById(R.id.EditText_parent_notes)).setText(null);

							((CheckBox) findViewById(R.id.CheckBox_parent_profile_privacy)).setChecked(true);
							((CheckBox) findViewById(R.id.CheckBox_parent_email_notification)).setChecked(true);
							((CheckBox) findViewById(R.id.CheckBox_hide_member)).setChecked(false);
							firstNameEdit.requestFocus();
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentDialog.dismiss();
							setResult(RESULT_OK);
							finish();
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
			case 11:

				// Yes only marks the removal locally. The image is removed on the server when the
				// form is saved with removeParentImage "true". With no stored image the initials
				// return; otherwise a placeholder replaces the old picture.
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentDialog.dismiss();
						removeImageRequested = true;
						TextView initialsView = (TextView) findViewById(R.id.TextView_member_name_initials);
						if (parentMember.noImage) {
							initialsView.setVisibility(View.VISIBLE);
							int s = UiUtils.dpToPixels(64.0f);
							InitialsDrawable d = new InitialsDrawable(s, s, AvatarColors.getColorForNames(parentMember.firstName, parentMember.lastName), 0xFFCCCCCC,
									1.0f);
							profileImage.setImageDrawable(d);
						} else {
							profileImage.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
							initialsView.setVisibility(View.GONE);
						}
						recycleBitmap(currentBitmap);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentDialog.dismiss();
					}
				});

				break;

			case 15:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentDialog.dismiss();
						emailEdit.setText(null);
						emailEdit.requestFocus();
					}
				});
				break;

			case 12:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentDialog.dismiss();
					}
				});
				break;
			}
			// The new dialog replaces any that is still showing, so at most one is open.
			if (currentDialog != null)
				currentDialog.dismiss();
			currentDialog = builder.create();
			currentDialog.setCanceledOnTouchOutside(true);
			currentDialog.show();
		} else {
			// The bundle lacked a title or message, so no dialog is shown.
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
		}
	}

	/**
	 * Asks for the camera permission, then for storage, and only after both are granted launches
	 * the capture into the temp file with request code 1. If a permission is denied, or
	 * createImageFile returns null, nothing is launched.
	 */
	private void requestCameraPermission() {
		checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA, new PermissionCallback() {
			@Override
			public void onGranted() {
				checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						// create Intent to take a picture and return control to
						// the calling application
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File file = createImageFile();
						if (file != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file));

							} else {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
							}
							startActivityForResult(intent, GET_PHOTO_FROM_CAMERA);
						}
					}

					@Override
					public void onDenied() {
						// do nothing.
						return;
					}
				});
			}

			@Override
			public void onDenied() {
				// do nothing.
				return;
			}
		});
	}

	/**
	 * On Send, inviteMember re-sends the email invitation for memberId. Cancel only closes the
	 * dialog.
	 */
	private void confirmResendInvite(final String memberId) {
		showAlertDialog(createAlertDialogBuilder().setTitle(R.string.email_invitation).setMessage(R.string.send_email_invitation_again_confirmation)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						inviteMember(memberId);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}));

	}

	/**
	 * Compares case-insensitively against the same localized labels the role dialog offers.
	 * Example: "COACH" matches the coach label and returns 1. Any text outside the four groups
	 * returns 0.
	 */
	private int roleTypeFromName(String name) {
		if (name.equalsIgnoreCase(getString(R.string.coach)) || name.equalsIgnoreCase(getString(R.string.teacher)) || name.equalsIgnoreCase(getString(R.string.organizer))) {
			return 1;
		} else if (name.equalsIgnoreCase(getString(R.string.player)) || name.equalsIgnoreCase(getString(R.string.student)) || name.equalsIgnoreCase(getString(R.string.member))) {
			return 2;
		} else if (name.equalsIgnoreCase(getString(R.string.parent))) {
			return 3;
		} else if (name.equalsIgnoreCase(getString(R.string.other))) {
			return 4;
		}
		return 0;
	}

	/**
	 * Creates the updater lazily. onCreate already builds one, so this only matters when a
	 * callback runs before that.
	 */
	private ParentUpdater getParentUpdater() {
		if (parentUpdater == null) {
			parentUpdater = new ParentUpdater();
		}
		return parentUpdater;
	}

	/**
	 * Starts the gallery app to choose an image
	 */
	private void requestGalleryPermission() {
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {

			@Override
			public void onGranted() {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, GET_PHOTO_FROM_GALLERY);
			}

			@Override
			public void onDenied() {
				// do nothing.
				return;
			}
		});
	}

	/**
	 * Creates an image file to store image
	 * 
	 * @return created image file
	 */
	private File createImageFile() {
		// Every caller asks for the same name and extension. The camera output, the gallery copy,
		// the crop input, the onResume decode and the upload are all taken from a fresh call. A
		// null result shows dialog code 12, and callers skip their step.
		File f = FileSystemHelper.getTempFile(this, "childImage1", "jpg");
		if (f != null) {
			return f;
		} else {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
			showCustomDialog(12, bundle);
			return null;
		}
	}

	/**
	 * Recycles the bitmap
	 * 
	 * @param bitmap
	 *            to recycle
	 */
	private void recycleBitmap(Bitmap bitmap) {
		// Null and already recycled bitmaps are skipped, so calling it twice on the same bitmap is
		// harmless.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Clears the container first, so a repeat render does not duplicate rows. It adds one
	 * key/value row per entry. updateParent and onUpdateSuccess read the edited values back by
	 * walking these rows, so each row must keep TextView_key and EditText_value.
	 */
	private void renderCustomParams() {
		Logger.logMessage(TAG, "renderCustomParams()");

		LinearLayout container = (LinearLayout) findViewById(R.id.LinearLayout_custom_param_container);
		container.removeAllViews();
		if (parentMember != null && parentMember.customParams != null && !parentMember.customParams.isEmpty()) {

			findViewById(R.id.TextView_custom_param_header).setVisibility(View.VISIBLE);
			Logger.logMessage(TAG, "renderCustomParams(): render custom params");

			LayoutInflater inflater = LayoutInflater.from(self);

			for (Map.Entry<String, String> entry : parentMember.customParams.entrySet()) {
				View v = inflater.inflate(R.layout.row_for_custom_params, null);

				TextView key = (TextView) v.findViewById(R.id.TextView_key);
				EditText value = (EditText) v.findViewById(R.id.EditText_value);

				key.setText(entry.getKey());
				value.setText(entry.getValue());

				container.addView(v);
			}
		} else {
			Logger.logMessage(TAG, "renderCustomParams(): no custom params");
			findViewById(R.id.TextView_custom_param_header).setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the whole invite block unless the privilege check passes. It then checks the status in
	 * order: missing, verified, non-verified, invite sent. Only the last two show the block, each
	 * with its own text and a resend action that asks for confirmation. A null member leaves the
	 * block as it is.
	 */
	void renderInviteOption(Person member) {
		Logger.logMessage(TAG, "renderMemberInviteOption()");

		int privillege = ((MainApplication) getApplication()).getItemCount();

		if (!Person.hasPrivilege(privillege, 8192)) {
			// user has no invite member privilege hide entire layout
			findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			return;
		}

		Logger.logMessage(TAG, "renderMemberInviteOption(): Can invite");

		if (member != null) {
			if (member.verificationStatus == null) {
				// user info unavailable hide entire layout
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			} else if (member.isVerifiedUser()) {
				// hide entire layout when user is verified
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			} else if (member.isNonVerifiedUser()) {
				// non-verified member; show invite layout and info text
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.TextView_re_invite_member)).setText(R.string.email_invitation_sent_automatically);
				findViewById(R.id.TextView_re_invite_action).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmResendInvite(member.memberId);
					}
				});
			} else if (member.isUserVerificationInviteEmailSent()) {
				// invite sent but not yet verified so , show invite option and
				// text info
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.TextView_re_invite_member)).setText(R.string.email_invitation_sent);

				// on click Confirm dialog is shown
				findViewById(R.id.TextView_re_invite_action).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						confirmResendInvite(member.memberId);
					}
				});
			} else {
				// for all other status hide invite info and option
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Android calls this before onResume, so self and the updater are re-attached here before any
	 * result starts work that may need them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage(TAG, "onActivityResult()");

		self = this;
		getParentUpdater().setActivity(self);

		if (self == null) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}

		if (requestCode == GET_PHOTO_FROM_CAMERA && resultCode == RESULT_OK) {

			Logger.logMessage(TAG, "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			// A camera picture is marked so that a successful upload also saves it to the gallery.
			// The temp file is then handed to CropImage.
			cropPending = true;
			File file = createImageFile();
			if (file != null) {
				if (file.getPath() != null) {
					MediaUtils.scanMedia(file, self);

					Intent i = new Intent(self, CropImage.class);
					i.putExtra("image-path", file.getPath());
					i.putExtra("scale", true);
					// A 1:1 aspect makes the crop square, which fits the circular avatar.
					int width = 1;
					int height = 1;

					i.putExtra("aspectX", width);
					i.putExtra("aspectY", height);
					startActivityForResult(i, PICTURE_CROP);
				}
			}
		} else if (requestCode == GET_PHOTO_FROM_GALLERY && resultCode == RESULT_OK) {

			Logger.logMessage(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY");
			// The picked image is copied over the same temp file the camera uses. Both sources
			// therefore leave their result in one place, which onResume decodes and
			// updateParentInfo uploads.
			cropPending = false;
			// The picked content is copied into the temp file before cropping, because CropImage
			// takes a file path, not a content URI.
			Uri originalUri = intent.getData();

			if (originalUri != null) {
				try {
					File file = createImageFile();
					if (file != null) {
						if (file.getPath() != null) {
							FileSystemHelper.copyStreamToFile((self.getContentResolver().openInputStream(originalUri)), file.getPath());

							MediaUtils.scanMedia(file, self);

							Intent i = new Intent(self, CropImage.class);
							i.putExtra("image-path", file.getPath());
							i.putExtra("scale", true);
							int width = 1;
							int height = 1;

							i.putExtra("aspectX", width);
							i.putExtra("aspectY", height);
							startActivityForResult(i, PICTURE_CROP);
						}
					}
				} catch (FileNotFoundException e) {
					// A failed copy is only logged. The crop does not start and the previous image
					// stays.
					Log.e("NonRegParentDetail", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				} catch (Exception e) {
					Log.e("NonRegParentDetail", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				}
			}

		} else if (requestCode == PICTURE_CROP && resultCode == RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): PICTURE_CROP");
			// The crop only sets a flag; onResume, which runs after this, decodes the file. A
			// cancelled crop returns no RESULT_OK and leaves the old picture.
			pictureCropped = true;
		} else if (requestCode == REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER && resultCode == Activity.RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER");
			// RESULT_OK from the purchased-items or add-child screen closes this screen; parentMember
			// is not reloaded here.
			finish();
		} else if (requestCode == REQUEST_CODE_ADD_CHILD && resultCode == RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_ADD_CHILD");
			finish();
		}

		// Called for every request code, so the base class also sees each result.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine(TAG, "onCreate()");

		// The same layout serves add and edit. bindViews hides or shows the parts that depend on
		// the mode.
		setContentView(R.layout.activity_add_parent);
		self = this;
		// Saved state wins over the launch intent. parentMember and child are not part of it and are
		// read again from MainApplication on every create.
		if (savedInstanceState != null) {
			currencySymbol = savedInstanceState.getString(CURRENCY_SYMBOL);
			teamName = savedInstanceState.getString(TEAM_NAME);
			teamCode = savedInstanceState.getString(TEAM_CODE);
			isAddParent = savedInstanceState.getBoolean(IS_ADD_PARENT);
			isAdmin = savedInstanceState.getBoolean(IS_ADMIN);
			teamCategory = savedInstanceState.getString(TEAM_CATEGORY);
			parentCount = savedInstanceState.getInt(PARENT_COUNT);
			parentAddSuccess = savedInstanceState.getBoolean(PARENT_ADD_SUCCESS);
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				Bundle bundle = intent.getExtras();
				currencySymbol = bundle.getString(CURRENCY_SYMBOL);
				teamName = bundle.getString(TEAM_NAME);
				teamCode = bundle.getString(TEAM_CODE);
				isAddParent = bundle.getBoolean(IS_ADD_PARENT);
				isAdmin = bundle.getBoolean(IS_ADMIN);
				teamCategory = bundle.getString(TEAM_CATEGORY);
				parentCount = bundle.getInt(PARENT_COUNT);
			}
		}

		// Attached here so a request made before the first onResume still has an activity to
		// report to.
		parentUpdater = new ParentUpdater();
		parentUpdater.setActivity(this);

		MainApplication application = (MainApplication) getApplication();
		child = application.getLinkedPerson();
		if (child == null) {
			Logger.logLine(TAG, "onCreate(): child info null, finish");
			finish();
			return;
		}

		// parentMember stays null in add mode, so code that reads it must first check isAddParent.
		if (!isAddParent) {
			// this is just an update parent call
			parentMember = application.getCurrentPerson();
		}
		// bindViews reads isAddParent, isAdmin and parentMember, so the extras and parentMember must be
		// loaded before it runs.
		initViews(savedInstanceState);

		bindViews();
		initActionBar();
		// The ad view is part of the shared layout.
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	/**
	 * The Save item uses a custom action view. Its click is forwarded through
	 * performIdentifierAction so that it reaches onOptionsItemSelected as menu_done.
	 */
	@Override
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.done_menu_item, menu);

		// custom option menu implementation
		MenuItem activationMenuItem = menu.findItem(R.id.menu_done);
		View item = MenuItemCompat.getActionView(activationMenuItem);

		if (item != null) {
			TextView tv = (TextView) item.findViewById(R.id.TextView_menu_title);
			tv.setText(R.string.save);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Asks RequestManager to reset the add-parent service that updateParent obtains through
	 * getAddParentService.
	 */
	@Override
	public void onDestroy() {
		Logger.logLine(TAG, "onDestroy()");
		RequestManager.getInstance().resetAddParentService();
		super.onDestroy();
	}

	/**
	 * Swallows the first Search press and a long Menu press. Back after a successful add sets
	 * RESULT_OK, and the default handling then closes the screen with that result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine(TAG, "onKeyDown()");

		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true; // No need to process further
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && parentAddSuccess) {
			setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Home behaves like Back: RESULT_OK after any successful add, then finish. menu_done saves the
	 * form.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (parentAddSuccess) {
				setResult(RESULT_OK);
			}
			finish();
		} else if (itemId == R.id.menu_done) {
			updateParentInfo();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logLine(TAG, "onPause()");
		// Detaching the updater makes in-flight callbacks skip their UI work. currentDialog is dismissed
		// so no window stays attached to a paused activity.
		getParentUpdater().setActivity(null);
		if (currentDialog != null)
			currentDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.logLine(TAG, "onResume()");
		getParentUpdater().setActivity(this);
		// The previous bitmap is recycled only after the cropped temp file decodes. hasNewImage is
		// set only when decoding succeeds. It also clears removeImageRequested, so a new picture
		// overrides an earlier removal.
		if (pictureCropped) {

			pictureCropped = false;
			Bitmap decodedBitmap = FileSystemHelper.decodeFile(createImageFile(), self);

			if (decodedBitmap != null) {
				recycleBitmap(currentBitmap);
				currentBitmap = decodedBitmap;
				// The border color and width match getDisplayOptions, so a new picture looks like
				// the loaded thumbnails.
				com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable imageBorderedDrawable = new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(currentBitmap, 0xFFCCCCCC, 1.0f);

				profileImage.setImageDrawable(imageBorderedDrawable);
				findViewById(R.id.TextView_member_name_initials).setVisibility(View.GONE);
				hasNewImage = true;
				removeImageRequested = false;
			}
		}

		// Redraws the dues row once when asked, then clears the flag.
		if (needsDuesRefresh) {
			needsDuesRefresh = false;
			renderDuesInfo();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		// Only the launch extras and parentAddSuccess are kept; parentMember, child and the image flags
		// are not.
		outState.putString(CURRENCY_SYMBOL, currencySymbol);
		outState.putString(TEAM_NAME, teamName);
		outState.putString(TEAM_CODE, teamCode);
		outState.putBoolean(IS_ADD_PARENT, isAddParent);
		outState.putBoolean(IS_ADMIN, isAdmin);
		outState.putString(TEAM_CATEGORY, teamCategory);
		outState.putInt(PARENT_COUNT, parentCount);
		outState.putBoolean(PARENT_ADD_SUCCESS, parentAddSuccess);
		super.onSaveInstanceState(outState);
	}

	/**
	 * This class manage update of parent's information and priviliges.
	 * 
	 */
	public class ParentUpdater {
		/**
		 * The activity that callbacks report to. It is null while the screen is paused; the
		 * callbacks then reset state without touching dialogs. As an inner class, ParentUpdater
		 * reads the outer fields such as updateInProgress, teamId, parentMember and the views
		 * directly.
		 */
		private Activity activity;

		/**
		 * Toggles parent's admin priviliges
		 * 
		 * @param memberId
		 *            is the parent's Identifier
		 */

		public void toggleAdmin(String memberId) {
			// Asks the server to flip the parent's admin flag. The flag is taken before the
			// detached and offline checks and released on each early exit, so no path leaves it
			// stuck before the request starts. isNetworkAvailable shows its own dialog when
			// offline.
			Logger.logLine(TAG, "addRemoveAdminPrivilege()");

			if (updateInProgress) {
				return;
			}

			updateInProgress = true;

			if (activity == null) {
				updateInProgress = false;
				return;
			}

			if (!isNetworkAvailable()) {
				updateInProgress = false;
				return;
			}

			showProgressIndicator();

			RequestManager.AssignAdminApi api = RequestManager.getInstance().getSetAdminPrivilegeService(activity);

			// Sends the inverse of the current flag. parentMember.admin itself is flipped only after a
			// status-200 reply, so on any failure the icons keep showing the old state.
			Call<CommonResponse> call = api.assignAdmin(teamId, memberId, (!parentMember.admin));

			// The call is tracked in networkCalls, and each callback removes it again.
			self.networkCalls.add(call);

			call.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					// While paused, the failure only hides the spinner, clears the guard and
					// untracks the call. Otherwise the network error dialog shows, unless the call
					// was cancelled.
					if (self != null && activity == null) {
						// other activity.
						hideProgressIndicator();
						updateInProgress = false;
						self.networkCalls.remove(call);
						return;
					}

					if (activity == null) {
						return;
					}

					self.networkCalls.remove(call);
					updateInProgress = false;
					hideProgressIndicator();
					Logger.logMessage(TAG, "addRemoveAdminPrivilege(): ERROR Case");
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_admin_privillege_update_failed));
						showCustomDialog(1, bundle);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

					// The admin service is reset before anything else, whether the reply succeeded
					// or not.
					RequestManager.getInstance().resetSetAdminPrivilegeService();

					if (self != null && activity == null) {
						// other activity.
						hideProgressIndicator();
						updateInProgress = false;
						self.networkCalls.remove(call);
						return;
					}

					if (activity == null) {
						return;
					}

					self.networkCalls.remove(call);
					updateInProgress = false;
					Logger.logMessage(TAG, "addRemoveAdminPrivilege()(): Success Case");

					// Three outcomes. HTTP success with status 200 flips the flag and swaps the
					// icons. HTTP success with another status shows the server's error message, if
					// any. HTTP failure parses errorBody for a message, falling back to the
					// generic admin-update string.
					if (response != null && response.isSuccessful()) {

						CommonResponse commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == 200) {
								Logger.logMessage(TAG, "Parent privilege updated");
								parentMember.admin = !parentMember.admin;
								if (parentMember.admin) {
									adminOnIcon.setVisibility(View.VISIBLE);
									adminOffIcon.setVisibility(View.INVISIBLE);
								} else {
									adminOnIcon.setVisibility(View.INVISIBLE);
									adminOffIcon.setVisibility(View.VISIBLE);
								}

								self.hideProgressIndicator();
							} else {
								Logger.logMessage(TAG, "addRemoveAdminPrivilege(): Success Case: error case");
								if (commonResponse.error != null) {
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
									self.showMessageText(commonResponse.error.msg);
								}
								self.hideProgressIndicator();
							}
						} else {
							self.hideProgressIndicator();
						}
					} else {
						self.hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(TAG, "addRemoveAdminPrivilege(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (commonResponse != null && commonResponse.error != null) {
								Logger.logMessage(TAG, "code = " + commonResponse.error.code);
								Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
								self.showMessageText(commonResponse.error.msg);
							} else {
								self.showMessageRes(R.string.network_error_admin_privillege_update_failed);
							}
						} else {
							Logger.logMessage(TAG, "addRemoveAdminPrivilege(): Un-success Case");
							self.showMessageRes(R.string.network_error_admin_privillege_update_failed);
						}
					}
				}
			});

		}

		/**
		 * Set the parent/ member associated activity
		 * 
		 * @param activity
		 */

		public void setActivity(Activity activity) {
			// Set to the activity when it is created or resumes, and to null on pause. Every
			// callback checks it before doing UI work.
			this.activity = activity;
		}

		/**
		 * Sends the form to the add-parent service. It uses the same guard order as toggleAdmin.
		 * The custom-param rows are read into detail here, just before sending, so edits made
		 * after the checks in updateParentInfo are included.
		 */
		public void updateParent(ParentDetail detail, final File file) {
			Logger.logLine(TAG, "updateParentDetails()");

			if (updateInProgress) {
				return;
			}

			updateInProgress = true;

			if (activity == null) {
				updateInProgress = false;
				return;
			}

			if (!isNetworkAvailable()) {
				updateInProgress = false;
				return;
			}

			self.showProgressIndicator();

			// Custom Param for Update Parent
			HashMap<String, String> customParamsMap = new HashMap<String, String>();
			// The keys are the label texts that renderCustomParams wrote from
			// parentMember.customParams, one row per entry. If two labels repeated, only the last row's
			// value would be kept.
			LinearLayout container = (LinearLayout) findViewById(R.id.LinearLayout_custom_param_container);
			int count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = container.getChildAt(i);
				TextView tvKey = (TextView) v.findViewById(R.id.TextView_key);
				EditText etValue = (EditText) v.findViewById(R.id.EditText_value);
				customParamsMap.put(tvKey.getText().toString(), etValue.getText().toString().trim());
			}
			detail.customParams = customParamsMap;

			RequestManager.ParentAddApi api = RequestManager.getInstance().getAddParentService(activity);

			// With an image, detail travels as JSON under the "json" field, with the picture as
			// the "parentImage" part. removeNullValues is applied to the field map first.
			if (file != null) {

				HashMap<String, String> jsonMap = new HashMap<String, String>();

				jsonMap.put("json", new Gson().toJson(detail));

				MultipartBody.Part part = FileSystemHelper.buildMultipartPart("parentImage", file);
				if (part != null) {
					Call<CommonResponse> call = api.addParentWithFiles(UiUtils.removeNullValues(jsonMap), part, null);

					self.networkCalls.add(call);

					call.enqueue(new Callback<CommonResponse>() {

						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							self.networkCalls.remove(call);
							onUpdateFailure(call.isCanceled());
						}

						@Override
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
							self.networkCalls.remove(call);
							// The file is passed on so that onUpdateSuccess can save a camera
							// picture to the gallery once the upload succeeds.
							onUpdateSuccess(response, file);
						}

					});
				}
			} else {
				// Without an image, detail is sent as the request body.
				Call<CommonResponse> call = api.addParent(detail);
				self.networkCalls.add(call);
				call.enqueue(new Callback<CommonResponse>() {

					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						self.networkCalls.remove(call);
						onUpdateFailure(call.isCanceled());
					}

					@Override
					public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
						self.networkCalls.remove(call);
						onUpdateSuccess(response, file);
					}

				});
			}
		}

		/*
		 * Network connectivity check is True or False
		 */
		private boolean isNetworkAvailable() {
			// Detached means not available. When offline, the spinner is hidden and a dialog (code
			// 1) with the network title and message is shown, and false tells the caller to
			// release the guard.
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				// display error message and return.
				self.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(1, bundle);
				return false;
			}

			return true;
		}

		/*
		 * update Parent failure
		 */

		private void onUpdateFailure(boolean cancelled) {
			// While paused, only the spinner and guard are reset. Otherwise the update-failed
			// dialog shows, unless the call was cancelled.
			Logger.logLine(TAG, "updateParentDetailsFailure()");

			if (self != null && activity == null) {
				// other activity.
				hideProgressIndicator();
				updateInProgress = false;
				return;
			}

			if (activity == null) {
				return;
			}

			hideProgressIndicator();
			updateInProgress = false;
			Logger.logMessage(TAG, "updateParentDetails(): ERROR Case");
			if (!cancelled) {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_parent_info_update_failed));
				showCustomDialog(1, bundle);
			}
		}

		/*
		 * Update parent success
		 */

		private void onUpdateSuccess(Response<CommonResponse> response, File file) {
			// On status 200: the camera picture is saved to the gallery once. In edit mode, a
			// toast confirms; the cached parent in PersonWrapper is updated from the form; and the
			// screen closes with RESULT_OK. In add mode, the first success offers to add more and
			// later ones close the screen. Other statuses and HTTP errors show the server's
			// message or a generic one.
			Logger.logLine(TAG, "updateParentDetailsSuccess()");

			if (self != null && activity == null) {
				// other activity.
				hideProgressIndicator();
				updateInProgress = false;
				return;
			}

			if (activity == null) {
				return;
			}

			updateInProgress = false;
			Logger.logMessage(TAG, "updateParentDetails(): Success Case");

			if (response != null && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if (commonResponse != null) {
					if (commonResponse.status == 200) {
						Logger.logMessage(TAG, "updateParentDetails : success 200");
						// cropPending is cleared here, so the same picture is not saved again by a
						// later successful save.
						if (cropPending && file != null) {
							cropPending = false;
							if (file != null) {
								UiUtils.saveImageToGallery(file.getAbsolutePath(), self);
							}
						}
						self.hideProgressIndicator();

						if (!isAddParent) {
							if (self.roleChanged) {
								ToastUtils.showToast(R.string.role_changed_successfully, activity, false);
							} else {
								ToastUtils.showToast(R.string.parent_detail_updated, activity, false);
							}

							PersonWrapper personWrapper;
							personWrapper = ((MainApplication) self.getApplication()).getPersonWrapper();
							if (personWrapper != null) {
								Person parent = personWrapper.getParent(self.parentMember.memberId);
								if (parent != null) {

									// These values come from the form, not from detail, so they
									// match what was sent unless the user edited during the
									// request.
									String fName = firstNameEdit.getText().toString().trim();
									String lName = lastNameEdit.getText().toString().trim();
									String email = emailEdit.getText().toString().trim();
									String phone = phoneEdit.getText().toString().trim();

									parent.firstName = fName;
									parent.lastName = lName;
									parent.secondaryEmail = email;
									parent.secondaryPhone = phone;
									// keep the primary emergency number when
									// the member has one
									if (!TextUtils.isEmpty(self.parentMember.primaryEmgncyNmbr)) {
										parent.emergencyNumber = self.parentMember.emergencyNumber;
										parent.primaryEmgncyNmbr = self.parentMember.primaryEmgncyNmbr;
									} else {
										parent.emergencyNumber = ((EditText) self.findViewById(R.id.EditText_emergency_phone_number)).getText().toString().trim();
									}
									parent.role = ((EditText) self.findViewById(R.id.EditText_parent_designation)).getText().toString().trim();
									parent.notes = ((EditText) self.findViewById(R.id.EditText_parent_notes)).getText().toString().trim();
									parent.privateProfile = ((CheckBox) self.findViewById(R.id.CheckBox_parent_profile_privacy)).isChecked();
									parent.emailNotification = ((CheckBox) self.findViewById(R.id.CheckBox_parent_email_notification)).isChecked();
									parent.hide = ((CheckBox) self.findViewById(R.id.CheckBox_hide_member)).isChecked();
									// Custom Param For Parent View
									HashMap<String, String> customParamsMap = new HashMap<String, String>();

									LinearLayout container = (LinearLayout) self.findViewById(R.id.LinearLayout_custom_param_container);
									int count = container.getChildCount();
									for (int curIndex = 0; curIndex < count; curIndex++) {
										View v = container.getChildAt(curIndex);
										TextView tvKey = (TextView) v.findViewById(R.id.TextView_key);
										EditText etValue = (EditText) v.findViewById(R.id.EditText_value);
										customParamsMap.put(tvKey.getText().toString(), etValue.getText().toString().trim());
									}
									parent.customParams = customParamsMap;
								}
							}
							activity.setResult(RESULT_OK);
							activity.finish();
						} else {
							// Example: parentCount 0, so the first add shows the "add more" dialog
							// and parentCount becomes 1. If the user accepts and adds another
							// parent, the next success toasts and finishes.
							if (parentCount == 0) {
								Bundle bundle = new Bundle(3);
								bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
								bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.parent_added_want_to_add_more));
								bundle.putBoolean("NonRegParentDetailsActivity#ADD_PARENT", true);

								showCustomDialog(1, bundle);
								self.parentCount++;
							} else {
								ToastUtils.showToast(R.string.parent_added, activity, false);
								activity.setResult(RESULT_OK);
								activity.finish();
							}
						}
						// Any status 200 reply clears the pending removal, so a later save does
						// not send removeParentImage again.
						self.removeImageRequested = false;
					} else {
						// The server answered with a non-200 status. Its message is shown when it
						// has one, and the form stays as it is so the user can retry.
						Logger.logMessage(TAG, "updateParentDetails(): Success Case: error case");
						if (commonResponse.error != null) {
							Logger.logMessage(TAG, "code = " + commonResponse.error.code);
							Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
							self.showMessageText(commonResponse.error.msg);
						}
						self.hideProgressIndicator();
					}
				} else {
					self.hideProgressIndicator();
				}
			} else {
				// The HTTP request failed. The error body is parsed for a message, falling back to
				// the generic update-failed text.
				self.hideProgressIndicator();
				if (response != null) {
					Logger.logMessage(TAG, "updateParentDetails(): Un-success Case: " + response.message());
					CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
					if (commonResponse != null && commonResponse.error != null) {
						Logger.logMessage(TAG, "code = " + commonResponse.error.code);
						Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
						self.showMessageText(commonResponse.error.msg);
					} else {
						self.showMessageRes(R.string.network_error_parent_info_update_failed);
					}
				} else {
					Logger.logMessage(TAG, "updateParentDetails(): Un-success Case");
					self.showMessageRes(R.string.network_error_parent_info_update_failed);
				}
			}
		}
	}
}
