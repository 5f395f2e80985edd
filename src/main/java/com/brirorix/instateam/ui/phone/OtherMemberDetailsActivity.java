/*
 * Shows and edits one team member, taken from the application's primary person, with team settings
 * read from launch extras or saved state. bindViews fills one of two forms: registered members see
 * their name, primary email and primary phone as text, while unregistered members get editable
 * name, email and privacy boxes. Both forms share avatar, role, notes, hide flag and custom
 * parameters. A new photo goes from camera or gallery through a square crop, and onResume displays
 * it. Saving builds an OtherMemberDetail for the inner MemberUpdater, which sends it and closes
 * the screen when the server answers status 200.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.OtherMemberDetail;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.api.RequestManager;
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
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * teamId, networkCalls, inviteMember and the progress, message and permission helpers used
 * throughout are inherited from PersonActivity. parentActivity is set to this in onCreate and in
 * onActivityResult, so parentActivity.x and this.x reach the same fields and views.
 */
public class OtherMemberDetailsActivity extends PersonActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The camera
	 * (3) and gallery (4) results both end by launching the crop screen with PICTURE_CROP, and a
	 * RESULT_OK coming back for REQUEST_CODE_GET_SUBSCRIPTION closes this screen.
	 */
	private static final int REQUEST_CODE_ADD_CHILD = 1;
	private static final int REQUEST_CODE_GET_SUBSCRIPTION = 2;
	private static final int INTENT_REQUEST_GET_PHOTO_FROM_GALLERY = 4;
	private static final int INTENT_REQUEST_GET_PHOTO_FROM_CAMERA = 3;
	private static final int PICTURE_CROP = 5;

	/**
	 * Ids for showCustomDialog, each choosing which buttons the dialog gets. Every id except
	 * DIALOG_ROLE_SELECTION needs a bundle holding both the title and the message keys, or the
	 * dialog is not shown at all.
	 */
	private static final int DIALOG_OK = 1;
	private static final int DIALOG_DELETE_IMAGE = 11;
	private static final int DIALOG_STORAGE_ERROR = 12;
	private static final int DIALOG_ENTER_OTHER_MEMBER_EMAIL = 15;
	private static final int DIALOG_ENTER_OTHER_MEMBER_FIRST_NAME = 25;
	private static final int DIALOG_ENTER_OTHER_MEMBER_LAST_NAME = 26;
	private static final int DIALOG_ADMIN_ON_OFF = 122;
	private static final int DIALOG_ROLE_SELECTION = 123;
	
	private static final String TAG = "OtherMemberActivity";

	/**
	 * Extra and saved-state key for the team category; the role dialog compares the category with
	 * Sport and School to choose its labels.
	 */
	public static String TEAM_CATEGORY_KEY = "OtherMemberDetailsActivity#TEAM_CATEGORY";

    /**
     * firstNameField, lastNameField and emailField are shown only for unregistered members. For
     * registered members phoneField edits the secondary phone, while the primary phone appears in
     * a separate read-only view.
     */
    private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private EditText roleField;
	private EditText phoneField;
	private EditText emergencyField;

	/**
	 * Only one avatar is visible at a time: unregAvatarImage for unregistered members and
	 * personAvatarImage for registered ones. Both open showImagePickerDialog, and whichever is
	 * visible receives the cropped photo in onResume.
	 */
	private ImageView unregAvatarImage;
	private ImageView personAvatarImage;
	
	private ImageLoader imageLoader;
	
	/**
	 * Created in onCreate and also lazily in getMemberUpdater, so listeners can use the getter at
	 * any time. Its activity reference is cleared in onPause and restored in onResume and
	 * onActivityResult.
	 */
	private MemberUpdater memberUpdater;

	/**
	 * The last cropped photo decoded in onResume; it is recycled when a newer crop replaces it or
	 * when the image is deleted.
	 */
	private Bitmap cropBitmap;

	/**
	 * Shared by both MemberUpdater requests: it is set before a request starts and cleared on
	 * every exit path, so a pending admin change also blocks a save, and a pending save blocks an
	 * admin change.
	 */
	private boolean requestInProgress = false;

	// Set when the current user changed their own admin privilege
	private boolean selfAdminRemoved;
	// is current logged in admin
	private boolean isAdmin;
	// role changed for player
	private boolean roleChanged = false;
	/**
	 * Set in onResume once a cropped photo is displayed; the update methods then upload the
	 * childImage temp file as the member's own picture.
	 */
	private boolean otherImageTaken;

	/**
	 * Set by the delete-image confirmation and cleared by a new crop. While true the update sends
	 * removeOtherImage and no picture, even if otherImageTaken is also true.
	 */
	private boolean removeOtherImage;

	/**
	 * Set in onActivityResult when the crop succeeds and consumed in onResume, where the file is
	 * decoded and shown.
	 */
	private boolean cropPending;

	/**
	 * Admin toggle views; adminOnImage and adminOffImage are swapped between VISIBLE and INVISIBLE
	 * to mirror member.admin.
	 */
	private RelativeLayout adminContainer;
	private ImageView adminOnImage;
	private ImageView adminOffImage;

	/**
	 * Bound only when the user is admin or has privilege 64; the update methods read it only under
	 * the same condition.
	 */
	private TextView roleStatusView;

	/**
	 * Bitmap decoded from a local file for a child that has no server id yet; renderChildInfo
	 * recycles it before each new decode.
	 */
	private Bitmap childBitmap;

	/**
	 * Copied from the add-child result. After a successful save that carried a child image file,
	 * that file is also saved to the gallery and this flag is reset.
	 */
	private boolean childImageFromCamera;

	/**
	 * Filled from the REQUEST_CODE_ADD_CHILD result. A non-empty childId marks an existing player;
	 * otherwise the names, plus an optional temp-file name in childImageFileName, describe a new
	 * child. For an existing player childImageFileName is handed to the image loader as its
	 * source.
	 */
	private String childFirstName;
	private String childLastName;
	private String childId;
	private String childImageFileName;
	private boolean childNoImage;

	/**
	 * Set when child data arrives in onActivityResult so that renderChildInfo runs in onResume
	 * rather than inside the result callback.
	 */
	private boolean refreshChildInfo;

	/**
	 * Placed directly before the formatted due amount in the dues label.
	 */
	private String currencySymbol;

    private Person member;
	
	private AlertDialog alertDialog;

	/**
	 * Points at this activity once onCreate runs; anonymous listeners and MemberUpdater use it to
	 * reach the activity's fields and views.
	 */
	private OtherMemberDetailsActivity parentActivity;

	private boolean refreshDues;
	
	private String paymentRecipient;
	private String teamCategory;
	/**
	 * When true the role dialog offers three labels with no Parent choice; otherwise it offers
	 * four.
	 */
	private boolean memberOnlyTeam;
	private String teamName;
	private String teamCode;
	
	/**
	 * Builds up to two initials from the child's names and draws a 48dp coloured circle behind
	 * them. The second letter comes from the second space-separated word of the joined name: first
	 * name Anna Marie and last name Lee give Anna Marie Lee, split into Anna, Marie and Lee, so
	 * the initials are AM, not AL.
	 */
	private void showInitialsAvatar(View view, ImageView imageView) {
		TextView nameInitialsField = (TextView) view.findViewById(R.id.TextView_member_name_initials);
		
		StringBuilder initials = new StringBuilder();
		StringBuilder nameBuilder = new StringBuilder();
		// A last name without a first name is ignored, which leaves the initials empty.
		if (!TextUtils.isEmpty(childFirstName)) {
			if (!TextUtils.isEmpty(childLastName)) {
				nameBuilder.append(childFirstName.trim()).append(" ").append(childLastName.trim());
			} else {
				nameBuilder.append(childFirstName.trim());
			}
		}
		String fullname = nameBuilder.toString();
		if (!TextUtils.isEmpty(fullname)) {
			initials.append(fullname.substring(0, 1).toUpperCase(Locale.getDefault()));
			String[] parts = fullname.split(" ");
			// The second part is checked for emptiness before substring, because a double space
			// inside the first name yields an empty part.
			if (parts.length > 1 && TextUtils.isEmpty(parts[1]) == false) {
				initials.append(parts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
			}
		}
		
		nameInitialsField.setVisibility(View.VISIBLE);
		nameInitialsField.setText(initials.toString());
		
		int sideLength = UiUtils.dpToPixels(48.0F);
		Drawable iDrawable = new InitialsDrawable(
				sideLength, sideLength, AvatarColors.getColorForNames(childFirstName, childLastName), Color.LTGRAY, 1.0F);
		imageView.setImageDrawable(iDrawable);
	}
	
	/**
	 * Does nothing unless a child first name is set. It shows the child row and wires it to the
	 * child picker, then picks the avatar: a child with no id is drawn from the local temp file,
	 * falling back to initials when the file is missing or does not decode; an existing child
	 * shows initials when childNoImage is set, and otherwise its image source is loaded through
	 * the image loader.
	 */
	private void renderChildInfo() {
		Logger.logMessage(TAG, "renderChildInfo(): " + childFirstName);
		if (!TextUtils.isEmpty(childFirstName)) {
			parentActivity.findViewById(R.id.Button_add_child_info).setVisibility(View.GONE);
			parentActivity.findViewById(R.id.TextView_child_label).setVisibility(View.VISIBLE);
			parentActivity.findViewById(R.id.Button_edit_child_info).setVisibility(View.VISIBLE);
			// The edit button forwards to the row's click, so both share the single picker
			// launcher set just below.
			parentActivity.findViewById(R.id.Button_edit_child_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentActivity.findViewById(R.id.child_layout).performClick();
				}
			});

			View parentLayout = parentActivity.findViewById(R.id.child_layout);
			parentLayout.setVisibility(View.VISIBLE);
			parentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parentActivity, UnLinkedPlayerListActivity.class);

					intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", parentActivity.teamId);
					intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", parentActivity.teamCode);
					intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");

					intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", member.memberId);
					intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
					// Existing child ids go as one comma-separated string, so a1 and b2 become
					// a1,b2; the extra is left out when the list is null or empty.
					if (member.playerIds != null) {
						if (!member.playerIds.isEmpty()) {
							intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS",
									TextUtils.join(",", member.playerIds.toArray(new String[member.playerIds.size()])));
						}
					}

					parentActivity.startActivityForResult(intent, REQUEST_CODE_ADD_CHILD);
				}
			});
			
			TextView nameField = (TextView) parentLayout.findViewById(R.id.TextView_car_pool_member_name);
			nameField.setText(childFirstName + " " + childLastName);

			ImageView imageView = (ImageView) parentLayout.findViewById(R.id.image_view_person_image);
			if (TextUtils.isEmpty(childId)) {
				// The previous bitmap is recycled before a new decode so repeated visits do not
				// keep several child bitmaps in memory.
				recycleBitmap(childBitmap);
				File file = getImageFileForName(childImageFileName);
				// getImageFileForName already returns null for a missing file; a decoded result is
				// drawn as a circle with a light grey border.
				if (file != null && file.exists()) {
					childBitmap = FileSystemHelper.decodeFile(file, parentActivity);
					if (childBitmap != null) {
						com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable drawable =
								new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(childBitmap, Color.LTGRAY, 1.0F);
						imageView.setImageDrawable(drawable);
					} else {
						showInitialsAvatar(parentLayout, imageView);
					}
				} else {
					showInitialsAvatar(parentLayout, imageView);
				}
			} else {
				if (childNoImage) {
					showInitialsAvatar(parentLayout, imageView);
				} else {
					// The false argument tells the image loader not to measure the view's actual
					// size when loading.
					ImageViewAware imageViewAware = new ImageViewAware(imageView, false);
					getImageLoader().displayImage(childImageFileName, imageViewAware,
							getDisplayOptions(), new ImageFailListener(parentActivity,
									imageViewAware));
				}
			}
		}
	}
	
	/**
	 * Rebuilds the custom parameter rows from member.customParams, one row per entry in the map's
	 * iteration order. updateMemberDetails later reads the rows back from this same container by
	 * position, taking the key text and the trimmed value text, so the row layout ids must stay
	 * the same in both places.
	 */
	private void renderCustomParams() {
		Logger.logMessage(TAG, "renderCustomParams()");
		LinearLayout container = (LinearLayout) findViewById(R.id.LinearLayout_custom_param_container);
		// Clearing first lets this method run again without leaving duplicate rows.
		container.removeAllViews();
		if (member != null && member.customParams != null && !member.customParams.isEmpty()) {
			findViewById(R.id.TextView_custom_param_header).setVisibility(View.VISIBLE);
			LayoutInflater layoutInflater = LayoutInflater.from(parentActivity);
			Iterator<Entry<String, String>> iterator = member.customParams.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				View customRow = layoutInflater.inflate(R.layout.row_for_custom_params, null);
				((TextView) customRow.findViewById(R.id.TextView_key)).setText(entry.getKey());
				((EditText) customRow.findViewById(R.id.EditText_value)).setText(entry.getValue());
				container.addView(customRow);
			}
		} else {
			findViewById(R.id.TextView_custom_param_header).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rounds the member's due amount to two places, writes it back into the member, and adds the
	 * amount to the dues label only when it is positive. For 7.126 the scale-2 HALF_UP result is
	 * 7.13 and the label gains the currency symbol and 7.13; zero and negative amounts show the
	 * bare label. Tapping the label goes to handleDuesClick.
	 */
	private void renderDueAmountInformation() {
		Logger.logLine(TAG, "renderDueAmountInformation()");
		findViewById(R.id.TextView_dues_and_payments).setVisibility(View.VISIBLE);
		BigDecimal bigDecimal = new BigDecimal(member.dueAmount).setScale(2, RoundingMode.HALF_UP);
		member.dueAmount = bigDecimal.doubleValue();
		if (member.dueAmount > 0) {
			((TextView) findViewById(R.id.TextView_dues_and_payments)).setText(
					getResources().getString(R.string.dues_and_payments)+"\n" +
							currencySymbol + UiUtils.formatMoney(member.dueAmount));
		} else {
			((TextView) findViewById(R.id.TextView_dues_and_payments)).setText(
					getResources().getString(R.string.dues_and_payments));
		}
		findViewById(R.id.TextView_dues_and_payments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDuesClick(member);
			}
		});
	}
	
	/**
	 * Opens the purchased-items screen for the member. The two capability flags come from
	 * Person.hasPrivilege with 16777216 and 67108864, and pay-now and card handling are both
	 * enabled only when the member is the current user or one of the member's parents is. It is
	 * started for REQUEST_CODE_GET_SUBSCRIPTION, and a RESULT_OK back closes this screen.
	 */
	private void openPurchasedItems(final Person member) {
		Intent intent = new Intent(parentActivity, ViewPurchasedItemActivity.class);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME", teamName);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", member.memberId);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16777216));
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 67108864));
		boolean isPayNowVisible = member.isMemberIsYou() || member.isAnyParentIsYou(parentActivity);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", isPayNowVisible);
		boolean isMasterCardPermited = member.isMemberIsYou() || member.isAnyParentIsYou(parentActivity);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", isMasterCardPermited);
		intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", member.isMemberIsYou());
		startActivityForResult(intent, REQUEST_CODE_GET_SUBSCRIPTION);
	}

	/**
	 * Opens the subscription list only when the member is the current user or the user has
	 * privilege 16777216; otherwise nothing happens and no message is shown. Unlike
	 * openPurchasedItems it uses startActivity, so no result comes back here.
	 */
	private void openSubscriptionListing(final Person member) {
		int itemCount = ((MainApplication) getApplication()).getItemCount();
		boolean isSelf = member.isMemberIsYou();
		boolean canManagePayment = Person.hasPrivilege(itemCount, 16777216);
		if (isSelf || canManagePayment) {
			Intent intent = new Intent(this, MemberSubscriptionListingActivity.class);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", member.memberId);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME", member.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
			intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", teamName);
			intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE", teamCode);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", canManagePayment);
			boolean canManagePaymentCard = Person.hasPrivilege(itemCount, 67108864);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", canManagePaymentCard);
			boolean isPayNowVisible = isSelf || member.isAnyParentIsYou(this);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", isPayNowVisible);
			boolean isMasterCardPermited = isSelf || member.isAnyParentIsYou(this);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", isMasterCardPermited);
			int selectedIndex = ((MainApplication) getApplication()).selectedIndex;
			// 2 marks PayPal as the payment gateway
			boolean isPaymentGatewayPaypal = (selectedIndex == 2);
			intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL", isPaymentGatewayPaypal);
			intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", isSelf);
			startActivity(intent);
		}
	}
	
	/**
	 * Decides where a dues tap leads. An item due is any non-zero own amount, or for a parent also
	 * a non-zero value from the children; a subscription due is the member's flag, or for a parent
	 * any child's. With both, a two-choice dialog appears; with only a subscription, the
	 * subscription list opens; in every other case, including nothing due, purchased items open.
	 * Example: a parent owing 0 whose children give -5 has an item due.
	 */
	private void handleDuesClick(final Person member) {
		boolean hasSubscriptionDue = member.subscriptionDue;
		boolean hasItemDue = false;
		if (member.isParent()) {
			double pDue;
			// pDue is assigned inside the second operand and read by the third; short-circuiting
			// runs the third only after that assignment, so the operand order has to stay as it
			// is.
			hasItemDue = member.dueAmount > 0
					|| (pDue = member.anyChildHasPaymentDues(this)) > 0 || pDue < 0
					|| member.dueAmount < 0;
			if (!hasSubscriptionDue) {
				hasSubscriptionDue = member.anyChildHasSubscriptionDues(this);
			}
		} else {
			hasItemDue = (member.dueAmount > 0) || (member.dueAmount < 0);
		}
		if (hasSubscriptionDue && hasItemDue) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The search key is swallowed on its first press so it does not act while the dialog
			// is open.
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
			builder.setTitle(R.string.both_subscription_and_payment_item_due);
			final Resources resources = parentActivity.getResources();
			ArrayList<String> listData = new ArrayList<String>(2);
			listData.add(resources.getString(R.string.goto_subscription_due));
			listData.add(resources.getString(R.string.goto_payment_item_due));
			final String[] labels = listData.toArray(new String[listData.size()]);
			builder.setItems(labels, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// Choices are matched by their label text, not by their index.
							if (labels[item].equals(resources.getString(R.string.goto_subscription_due))) {
								openSubscriptionListing(member);
							} else if (labels[item].equals(resources.getString(R.string.goto_payment_item_due))) {
								openPurchasedItems(member);
							}
						}
					});
			// Any previous dialog is dismissed before the field is replaced, so onPause can
			// dismiss whichever dialog is showing.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		} else if (hasSubscriptionDue) {
			openSubscriptionListing(member);
		} else {
			openPurchasedItems(member);
		}
	}
	
	/**
	 * Builds the picture choices from the current state, offering Camera only when the device has
	 * one. Without a server image, Remove is offered only while the initials view is not showing;
	 * with a server image, View and Remove are offered unless removal was already chosen. When
	 * Gallery is the single choice, the gallery opens directly without a dialog.
	 */
	private void showImagePickerDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);

		final CharSequence[] choices;
		Resources resources = getResources();

		if (member.noImage) {
			// For a member without a server image, Remove appears only while the registered
			// initials view is hidden, as it is after a crop replaced it.
			if (findViewById(R.id.TextView_member_name_initials).isShown()) {
				if (!UiUtils.hasCamera(this)) {
					choices = new String[] { resources.getString(R.string.gallery) };
				} else {
					choices = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery) };
				}
			} else {
				if (!UiUtils.hasCamera(this)) {
					choices = new String[] { resources.getString(R.string.gallery), resources.getString(R.string.remove_image) };
				} else {
					choices = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery),
							resources.getString(R.string.remove_image) };
				}
			}
		} else {
			if (removeOtherImage) {
				if (!UiUtils.hasCamera(this)) {
					choices = new String[] { resources.getString(R.string.gallery) };
				} else {
					choices = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery) };
				}
			} else {
				if (!UiUtils.hasCamera(this)) {
					choices = new String[] { resources.getString(R.string.gallery), resources.getString(R.string.view_image),
							resources.getString(R.string.remove_image) };
				} else {
					choices = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery),
							resources.getString(R.string.view_image), resources.getString(R.string.remove_image) };
				}
			}
		}

		// with the gallery as the only choice, open it directly
		if (UiUtils.hasCamera(this) == false && choices.length == 1
				&& choices[0].equals(resources.getString(R.string.gallery))) {
			pickImageFromGallery();
		} else {
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					if (choices[item].equals(getResources().getString(R.string.camera))) {
						launchCamera();
					} else if (choices[item].equals(getResources().getString(R.string.gallery))) {
						pickImageFromGallery();
					} else if (choices[item].equals(getResources().getString(R.string.remove_image))) {
						// Removal is not applied at once; the confirmation dialog sets
						// removeOtherImage when the user agrees.
						Bundle bundle = new Bundle(2);
						bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
								getResources().getString(R.string.app_name));
						bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
								getResources().getString(R.string.delete_image));
						parentActivity.showCustomDialog(DIALOG_DELETE_IMAGE, bundle);
					} else if (choices[item].equals(getResources().getString(R.string.view_image))) {

						Intent intent = new Intent(OtherMemberDetailsActivity.this, ImageActivity.class);
						String imagePath = null;
						// A freshly cropped photo is viewed from the local temp file; otherwise
						// the member's bigImage is passed to the viewer.
						if (otherImageTaken) {
							File file = getChildImageFile();
							if (file != null) {
								imagePath = file.getAbsolutePath();
							}
						} else {
							imagePath = member.bigImage;
						}
						intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", imagePath);
						startActivity(intent);
					}
				}
			});

			alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
	}
	
	/**
	 * Collects the registered member's editable fields and sends them through MemberUpdater. A
	 * removal request wins over a new photo, and a new photo whose file is missing stops the save.
	 * The role type is sent only for users with admin rights or privilege 64, and the parent role
	 * needs a child, either an existing id or a new child's names with an optional image file.
	 */
	private void updateRegisteredMember() {
		Logger.logMessage(TAG, "updateRegOtherMemberInfo()");
		UiUtils.hideKeyboardAndRestore(this, roleField);
		OtherMemberDetail memberDetail = new OtherMemberDetail();
		memberDetail.teamId = teamId;
		memberDetail.id = member.memberId;
		memberDetail.role = roleField.getText().toString().trim();
		EditText notesField = (EditText) parentActivity.findViewById(R.id.EditText_other_member_notes);
		memberDetail.notes = notesField.getText().toString();
		memberDetail.hide = ((CheckBox) findViewById(R.id.CheckBox_hide_member)).isChecked();
		memberDetail.phone = phoneField.getText().toString().trim();
		
		// When a primary emergency number exists the field only displays it read-only, so the
		// stored emergencyNumber is sent unchanged instead of the field text.
		if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
			memberDetail.emergencyNumber = member.emergencyNumber;
		} else {
			memberDetail.emergencyNumber = emergencyField.getText().toString().trim();
		}

		File file = null;
		File childFile = null;
		if (removeOtherImage) {
			memberDetail.removeOtherImage = "true";
		} else if (otherImageTaken) {
			file = parentActivity.getChildImageFile();
			// getChildImageFile shows a storage dialog when it returns null; a file that is merely
			// absent stops the save with no message.
			if (file == null || !file.exists()) {
				return;
			}
		}
		if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 64)) {
			// bindViews starts this label at Other, so a save without touching the role sends type
			// 4; a label getRoleType cannot match gives 0 and no type is sent.
			int roleType = getRoleType(roleStatusView.getText().toString());
			if (roleType != 0) {
				memberDetail.type = "" + roleType;
				if (roleType == 3) {
					if (!TextUtils.isEmpty(childId)) {
						memberDetail.childId = childId;
					} else if (!TextUtils.isEmpty(childFirstName)) {
						memberDetail.childFirstName = childFirstName;
						memberDetail.childLastName = childLastName;
						if (!TextUtils.isEmpty(childImageFileName)) {
							// getImageFileForName returns null for a missing file, in which case
							// no child image part is uploaded.
							childFile = parentActivity.getImageFileForName(childImageFileName);
							if (childFile != null) {
								childFile.exists();
							}
						}
					} else {
						Bundle bundle = new Bundle(2);
						bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
								getResources().getString(R.string.app_name));
						bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
								getResources().getString(R.string.please_add_child));
						// The save stops here until a child has been added.
						showCustomDialog(DIALOG_OK, bundle);
						return;
					}
				}
			}
		}
		// Returns without sending when a request is already running, the screen is paused or the
		// network is down.
		getMemberUpdater().updateMemberDetails(memberDetail, file, childFile);
	}
	
	/**
	 * Validates the unregistered member's form in order: first name, last name, email format when
	 * an email is given, then email presence, so an email is required. The first failure shows a
	 * dialog and stops; the name and missing-email dialogs clear and focus their field on OK,
	 * while an invalid email keeps its text. Valid input is packed like a registered update plus
	 * names, email and the two privacy flags.
	 */
	private void updateUnregisteredMember() {
		Logger.logMessage(TAG, "updateUnRegOtherMemberInfo()");
		UiUtils.hideKeyboardAndRestore(this, firstNameField);
		String fName = firstNameField.getText().toString().trim();
		String lName = lastNameField.getText().toString().trim();
		String emailId = emailField.getText().toString().trim();
		String role = roleField.getText().toString().trim();
		String phone = phoneField.getText().toString().trim();
		if (TextUtils.isEmpty(fName)) {
			Bundle bundle = new Bundle(2);
			bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
					getResources().getString(R.string.enter_other_member_first_name));
			showCustomDialog(DIALOG_ENTER_OTHER_MEMBER_FIRST_NAME, bundle);
			return;
		} else if (TextUtils.isEmpty(lName)) {
			Bundle bundle = new Bundle(2);
			bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",							
					getResources().getString(R.string.enter_other_member_last_name));
			showCustomDialog(DIALOG_ENTER_OTHER_MEMBER_LAST_NAME, bundle);
			return;
		} else if (!TextUtils.isEmpty(emailId) && EmailUtils.isValidEmail(emailId, false) == false) {
			Bundle bundle = new Bundle(2);
			bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE", 
					getResources().getString(R.string.invalid_email_id));
			showCustomDialog(DIALOG_OK, bundle);
			return;
		} else if (TextUtils.isEmpty(emailId)) {
			Bundle bundle = new Bundle(2);
			bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
					getResources().getString(R.string.enter_member_email));
			showCustomDialog(DIALOG_ENTER_OTHER_MEMBER_EMAIL, bundle);
			return;
		} else {

			OtherMemberDetail memberDetail = new OtherMemberDetail();
			memberDetail.teamId = teamId;
			memberDetail.id = member.memberId;
			memberDetail.firstName = fName;
			memberDetail.lastName = lName;
			memberDetail.email = emailId;
			memberDetail.role = role;
			memberDetail.phone = phone;
			EditText notesField = (EditText) parentActivity.findViewById(R.id.EditText_other_member_notes);
			memberDetail.notes = notesField.getText().toString();
			// Concatenating with an empty string sends the check state as the text true or false.
			memberDetail.privateProfile = "" + ((CheckBox) findViewById(R.id.CheckBox_other_member_profile_privacy)).isChecked();
			memberDetail.emailNotification = "" + ((CheckBox) findViewById(R.id.CheckBox_other_member_email_notification))
					.isChecked();
			memberDetail.hide = ((CheckBox) findViewById(R.id.CheckBox_hide_member)).isChecked();
			if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
				memberDetail.emergencyNumber = member.emergencyNumber;
			} else {
				memberDetail.emergencyNumber = emergencyField.getText().toString().trim();
			}
			File file = null;
			File childFile = null;
			if (removeOtherImage) {
				memberDetail.removeOtherImage = "true";
			} else if (otherImageTaken) {
				file = parentActivity.getChildImageFile();
				if (file == null || !file.exists()) {
					return;
				}
			}
			if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 64)) {
				int roleType = getRoleType(roleStatusView.getText().toString());
				if (roleType != 0) {
					memberDetail.type = "" + roleType;

					if (roleType == 3) {
						if (!TextUtils.isEmpty(childId)) {
							memberDetail.childId = childId;
						} else if (!TextUtils.isEmpty(childFirstName)) {
							memberDetail.childFirstName = childFirstName;
							memberDetail.childLastName = childLastName;
							if (!TextUtils.isEmpty(childImageFileName)) {
								childFile = parentActivity.getImageFileForName(childImageFileName);
								if (childFile != null) {
									childFile.exists();
								}
							}
						} else {
							Bundle bundle = new Bundle(2);
							bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
									getResources().getString(R.string.app_name));
							bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
									getResources().getString(R.string.please_add_child));
							showCustomDialog(DIALOG_OK, bundle);
							return;
						}
					}
				}
			}
			getMemberUpdater().updateMemberDetails(memberDetail, file, childFile);
		}
	}
	
	/**
	 * Shows the dialog for an id, replacing any dialog already open. The bundle must hold both
	 * title and message keys except for DIALOG_ROLE_SELECTION, which takes null and builds a list
	 * instead. Button handlers call alertDialog.dismiss(); the field already points at this dialog
	 * by the time a button can be pressed, because it is assigned just before show.
	 */
	private void showCustomDialog(final int id, final Bundle bundle) {
		if ((bundle == null
				|| !(bundle.containsKey("OtherMemberDetailsActivity#DIALOG_TITLE") && bundle
						.containsKey("OtherMemberDetailsActivity#DIALOG_MESSAGE")))
				&& id != DIALOG_ROLE_SELECTION) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id != DIALOG_ROLE_SELECTION) {
			builder.setTitle(bundle.getString("OtherMemberDetailsActivity#DIALOG_TITLE"));
			builder.setMessage(bundle.getString("OtherMemberDetailsActivity#DIALOG_MESSAGE"));
		}
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// ignore the search key
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (event.getRepeatCount() == 0) {
						return true;
					}
				}
				return false;
			}
		});
		switch (id) {
		case DIALOG_ENTER_OTHER_MEMBER_FIRST_NAME: {
			// Input that trimmed to empty, such as spaces alone, is cleared and the cursor put
			// back for re-entry.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					firstNameField.setText(null);
					firstNameField.requestFocus();
				}
			});
			break;
		}
		case DIALOG_ENTER_OTHER_MEMBER_LAST_NAME: {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					lastNameField.setText(null);
					lastNameField.requestFocus();
				}
			});

			break;
		}
		case DIALOG_ENTER_OTHER_MEMBER_EMAIL: {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					emailField.setText(null);
					emailField.requestFocus();
				}
			});

			break;
		}
		// Confirming marks the image for removal. A member with no server image gets the initials
		// circle back, while a member with one gets the add-image placeholder because the server
		// picture is going away.
		case DIALOG_DELETE_IMAGE: {
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					removeOtherImage = true;
					if (member.isRegistered()) {
						TextView nameInitialsField = (TextView) findViewById(R.id.TextView_member_name_initials);
						
						if (member.noImage) {
							nameInitialsField.setVisibility(View.VISIBLE);
							int sideLength = UiUtils.dpToPixels(64.0F);
							Drawable iDrawable = new InitialsDrawable(sideLength, sideLength,
									AvatarColors.getColorForNames(member.firstName,
											member.lastName), Color.LTGRAY, 1.0F);
							personAvatarImage.setImageDrawable(iDrawable);
						} else {
							nameInitialsField.setVisibility(View.GONE);
							personAvatarImage.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
						}
					} else {
						TextView nameInitialsField = (TextView) findViewById(R.id.TextView_member_name_initials_un_reg);
						if (member.noImage) {
							nameInitialsField.setVisibility(View.VISIBLE);
							int sideLength = UiUtils.dpToPixels(64.0F);
							Drawable iDrawable = new InitialsDrawable(sideLength, sideLength,
									AvatarColors.getColorForNames(member.firstName,
											member.lastName), Color.LTGRAY, 1.0F);
							unregAvatarImage.setImageDrawable(iDrawable);
						} else {
							nameInitialsField.setVisibility(View.GONE);
							unregAvatarImage.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
						}
					}
					// The cropped bitmap is recycled only after the avatar has switched to another
					// drawable, so the view no longer draws it.
					recycleBitmap(cropBitmap);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			break;
		}
		case DIALOG_ADMIN_ON_OFF: {
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Requests the opposite of the current admin flag for the id stored in the
					// bundle, which is member.id for registered members and member.memberId for
					// unregistered ones.
					getMemberUpdater().setAdminPrivilege(
							teamId, bundle.getString("OtherMemberDetailsActivity#PERSON_ID"), !member.admin);
					alertDialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			break;
		}
		case DIALOG_STORAGE_ERROR: {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			break;
		}
		case DIALOG_OK: {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			break;
		}
		// Labels depend on the team category, compared case-insensitively with Sport and School,
		// and any other category gets organizer and member; member-only teams drop the Parent
		// choice. For a sport team that is not member-only the list is coach, player, parent,
		// other.
		case DIALOG_ROLE_SELECTION: {
			final Resources resources = parentActivity.getResources();
			final String[] labels;
			if (memberOnlyTeam) {
				if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
						"Sport".toLowerCase(Locale.getDefault()))) {
					labels = new String[3];
					labels[0] = resources.getString(R.string.coach);
					labels[1] = resources.getString(R.string.player);
					labels[2] = resources.getString(R.string.other);
				} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
						"School".toLowerCase(Locale.getDefault()))) {
					labels = new String[3];
					labels[0] = resources.getString(R.string.teacher);
					labels[1] = resources.getString(R.string.student);
					labels[2] = resources.getString(R.string.other);
				} else {
					labels = new String[3];
					labels[0] = resources.getString(R.string.organizer);
					labels[1] = resources.getString(R.string.member);
					labels[2] = resources.getString(R.string.other);
				}
			} else {
				if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
						"Sport".toLowerCase(Locale.getDefault()))) {
					labels = new String[4];
					labels[0] = resources.getString(R.string.coach);
					labels[1] = resources.getString(R.string.player);
					labels[2] = resources.getString(R.string.parent);
					labels[3] = resources.getString(R.string.other);
				} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
						"School".toLowerCase(Locale.getDefault()))) {
					labels = new String[4];
					labels[0] = resources.getString(R.string.teacher);
					labels[1] = resources.getString(R.string.student);
					labels[2] = resources.getString(R.string.parent);
					labels[3] = resources.getString(R.string.other);
				} else {
					labels = new String[4];
					labels[0] = resources.getString(R.string.organizer);
					labels[1] = resources.getString(R.string.member);
					labels[2] = resources.getString(R.string.parent);
					labels[3] = resources.getString(R.string.other);
				}
			}
			builder.setItems(labels, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// The chosen label is kept as text; getRoleType maps it back to a
							// number when saving.
							roleStatusView.setText(labels[item]);
							// Choosing parent shows either the add-child button, when no child is
							// linked yet, or the existing child row re-rendered through
							// renderChildInfo.
							if (labels[item].equals(resources.getString(R.string.parent))) {
								if (TextUtils.isEmpty(childFirstName)) {
									Button addChildButton = (Button) parentActivity.findViewById(R.id.Button_add_child_info);
									addChildButton.setVisibility(View.VISIBLE);
									addChildButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(parentActivity, UnLinkedPlayerListActivity.class);
											intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", parentActivity.teamId);
											intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE",
													parentActivity.teamCode);
											intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");

											intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", member.memberId);
											intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
											if (member.playerIds != null) {
												if (!member.playerIds.isEmpty()) {
													intent.putExtra(
															"UnLinkedPlayerListActivity#PARENT_CHILD_IDS",
															TextUtils.join(
																	",",
																	member.playerIds.toArray(new String[member.playerIds
																			.size()])));
												}
											}

											parentActivity.startActivityForResult(intent, REQUEST_CODE_ADD_CHILD);
										}
									});
									parentActivity.findViewById(R.id.child_layout).setVisibility(View.GONE);
									parentActivity.findViewById(R.id.TextView_child_label).setVisibility(View.GONE);
									parentActivity.findViewById(R.id.Button_edit_child_info).setVisibility(View.GONE);
								} else {
									parentActivity.findViewById(R.id.Button_add_child_info).setVisibility(View.GONE);
									parentActivity.findViewById(R.id.child_layout).setVisibility(View.VISIBLE);
									parentActivity.findViewById(R.id.TextView_child_label).setVisibility(View.VISIBLE);
									parentActivity.findViewById(R.id.Button_edit_child_info).setVisibility(View.VISIBLE);
									parentActivity.findViewById(R.id.Button_edit_child_info).setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													parentActivity.findViewById(R.id.child_layout).performClick();
												}
											});

									parentActivity.renderChildInfo();

								}
							} else {
								// Any other role hides the child views but keeps the child fields;
								// the update methods send those fields only for the parent type.
								parentActivity.findViewById(R.id.Button_add_child_info).setVisibility(View.GONE);
								parentActivity.findViewById(R.id.child_layout).setVisibility(View.GONE);
								parentActivity.findViewById(R.id.TextView_child_label).setVisibility(View.GONE);
								parentActivity.findViewById(R.id.Button_edit_child_info).setVisibility(View.GONE);
							}
							// roleChanged only selects which toast appears after a successful
							// save: false for coach, organizer and teacher, true for every other
							// label.
							if (labels[item].equals(resources.getString(R.string.coach))
									|| labels[item].equals(resources
											.getString(R.string.organizer))
									|| labels[item].equals(resources.getString(R.string.teacher))) {
								parentActivity.roleChanged = false;
							} else {
								parentActivity.roleChanged = true;
							}
						}
					});
			break;
		}
		}
		// Any open dialog is dismissed before the new one replaces the field.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	/**
	 * Shows the re-invite row only for users with privilege 8192 and only for members with a
	 * non-null verification status who are not verified. Non-verified members get the
	 * automatic-invite text, others whose invite email was sent get the sent text, and both get a
	 * resend action; every other case hides the row. A null person leaves the row as it is.
	 */
	void updateInviteOptions(final Person person) {
		// -- check for privilege -- //
		boolean hasPrivilege = Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(),
				8192);
		if (!hasPrivilege) {
			findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			return;
		}

		if (person != null) {

			if (person.verificationStatus == null) {
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			} else {
				if (person.isVerifiedUser()) {
					// -- verified user, no need to show invitation status -- //
					findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
				} else {
					if (person.isNonVerifiedUser()) {
						findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.TextView_re_invite_member))
								.setText(R.string.email_invitation_sent_automatically);
						findViewById(R.id.TextView_re_invite_action).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showResendInviteDialog(person.memberId);
							}
						});
					} else {
						if (person.isUserVerificationInviteEmailSent()) {
							findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.TextView_re_invite_member))
									.setText(R.string.email_invitation_sent);
							findViewById(R.id.TextView_re_invite_action).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showResendInviteDialog(person.memberId);
								}
							});
						} else {
							// -- invitation email not sent -- //
							findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Asks for confirmation and then calls inviteMember with the member id; cancel only closes the
	 * dialog.
	 */
	private void showResendInviteDialog(final String memberId) {
		AlertDialog.Builder builder = createAlertDialogBuilder();
		builder.setTitle(R.string.email_invitation);
		builder.setMessage(R.string.send_email_invitation_again_confirmation);

		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				inviteMember(memberId);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		showAlertDialog(builder);
	}

	/**
	 * Binds and fills the form for the member, which must already be set. Registered members show
	 * name, primary email and primary phone as text with mail, call and SMS actions; unregistered
	 * members get editable name, email and privacy boxes. Both paths fill phone and emergency
	 * fields, the admin toggle, dues, avatar, hide flag, role chooser and the save button.
	 */
	private void bindViews() {
		Logger.logLine(TAG, "bindViews()");
		firstNameField = (EditText) findViewById(R.id.EditText_other_member_first_name);
		lastNameField = (EditText) findViewById(R.id.EditText_other_member_last_name);
		emailField = (EditText) findViewById(R.id.EditText_other_member_email);
		roleField = (EditText) findViewById(R.id.EditText_other_member_role);
		phoneField = (EditText) findViewById(R.id.EditText_other_member_phone);
		emergencyField = (EditText) findViewById(R.id.EditText_coach_emergency_phone_number);
		UiUtils.hideKeyboardAndRestore(this, firstNameField);
		((EditText) findViewById(R.id.EditText_other_member_notes)).setText(member.notes);

		// Touching the scroll area hides the keyboard; returning false lets the scroll view still
		// handle the touch.
		findViewById(R.id.ScrollView_other_member_details).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(parentActivity, phoneField);
				return false;
			}
		});

		adminContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_admin_onoff_container);
		adminOnImage = (ImageView) findViewById(R.id.ImageView_admin_on);
		adminOffImage = (ImageView) findViewById(R.id.ImageView_admin_off);
			
		if (member.isRegistered()) {
			findViewById(R.id.FrameLayout_person_avtar_image_un_reg).setVisibility(View.GONE);
			findViewById(R.id.TextView_other_member_fname).setVisibility(View.GONE);
			findViewById(R.id.TextView_other_member_lname).setVisibility(View.GONE);
			findViewById(R.id.TextView_other_member_email).setVisibility(View.GONE);
			findViewById(R.id.TextView_other_member_email_hint).setVisibility(View.GONE);

			firstNameField.setVisibility(View.GONE);
			lastNameField.setVisibility(View.GONE);
			emailField.setVisibility(View.GONE);

			// phoneField edits the secondary phone; member.phone is the primary phone shown
			// separately further down.
			phoneField.setText(member.secondaryPhone);
			if (!TextUtils.isEmpty(member.secondaryPhone)) {
				ImageView callPhoneImageIcon = (ImageView) findViewById(R.id.ImageView_call_phone_num);
				callPhoneImageIcon.setVisibility(View.VISIBLE);
				callPhoneImageIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CallHelper.requestCall(member.secondaryPhone, OtherMemberDetailsActivity.this);
					}
				});
			} else {
				findViewById(R.id.ImageView_call_phone_num).setVisibility(View.GONE);
			}

			// A primary emergency number takes precedence and is shown read-only without the edit
			// background; the update methods then resend the stored emergencyNumber.
			if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
				emergencyField.setText(member.primaryEmgncyNmbr);
				emergencyField.setFocusable(false);
				emergencyField.setEnabled(false);
				emergencyField.setBackgroundResource(0);
			} else {
				emergencyField.setText(member.emergencyNumber);
			}

			if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
					|| !TextUtils.isEmpty(member.emergencyNumber)) {
				ImageView emergencyNumImage = (ImageView) findViewById(R.id.ImageView_call_emergency_num);
				emergencyNumImage.setVisibility(View.VISIBLE);
				emergencyNumImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Calls prefer the primary emergency number and fall back to the member's
						// own emergency number.
						if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
							CallHelper.requestCall(member.primaryEmgncyNmbr, OtherMemberDetailsActivity.this);
						} else if (!TextUtils.isEmpty(member.emergencyNumber)) {
							CallHelper.requestCall(member.emergencyNumber, OtherMemberDetailsActivity.this);
						}
					}
				});
			} else {
				findViewById(R.id.ImageView_call_emergency_num).setVisibility(View.GONE);
			}

			findViewById(R.id.CheckBox_other_member_profile_privacy).setVisibility(View.GONE);
			findViewById(R.id.CheckBox_other_member_email_notification).setVisibility(View.GONE);
			((TextView) findViewById(R.id.TextView_member_name)).setText(member.getFullNameWithYouIndicator(getResources()
					.getString(R.string.you)));
			TextView primaryEmailField = (TextView) parentActivity.findViewById(R.id.TextView_primary_email);
			// A non-empty primary email is shown and opens a new email to that address when
			// tapped; otherwise the view is left unchanged.
			if (!EmailUtils.isEmpty(member.primaryEmail)) {
				primaryEmailField.setText(member.primaryEmail);
				primaryEmailField.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EmailUtils.sendEmail(parentActivity, new String[] { member.primaryEmail }, null, null,
								getResources().getString(R.string.app_name), "");
					}
				});
			}
			TextView primaryPhoneField = (TextView) findViewById(R.id.TextView_primary_phone);
			if (!TextUtils.isEmpty(member.phone)) {
				primaryPhoneField.setVisibility(View.VISIBLE);
				primaryPhoneField.setText(member.phone);
				primaryPhoneField.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the primary phone offers Call and, with privilege 8192, Send
						// SMS; sending SMS also needs the teamSendSms feature to be available for
						// the team.
						AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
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
						final Resources resources = parentActivity.getResources();
						ArrayList<String> listData = new ArrayList<String>();
						listData.add(resources.getString(R.string.call_member));
						if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192)) {
							listData.add(resources.getString(R.string.send_sms));
						}
						final String[] labels = listData.toArray(new String[listData.size()]);
						builder.setItems(labels, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
										if (labels[item].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
											if (LicenceManager.checkFeatureAvailable(parentActivity, 
													"teamSendSms", parentActivity.teamId)) {
												ShareUtil.sendSms(parentActivity, member.phone, "");
											}
										} else if (labels[item].equalsIgnoreCase(resources.getString(R.string.call_member))) {
											if (!TextUtils.isEmpty(member.phone)) {
												CallHelper.requestCall(member.phone, parentActivity);
											}
										}
									}
								});
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
						alertDialog = builder.create();
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
					}
				});
			} else {
				primaryPhoneField.setVisibility(View.GONE);
			}
			
			// Registered members get the toggle only when the viewer is admin; its click asks for
			// confirmation, and DIALOG_ADMIN_ON_OFF then sends the change.
			if (isAdmin) {
				adminContainer.setVisibility(View.VISIBLE);
				if (member.admin) {
					adminOnImage.setVisibility(View.VISIBLE);
					adminOffImage.setVisibility(View.INVISIBLE);
				} else {
					adminOnImage.setVisibility(View.INVISIBLE);
					adminOffImage.setVisibility(View.VISIBLE);
				}
				adminContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logMessage(TAG, "admin no/off clicked.");
						Bundle bundle = new Bundle(2);
						bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
								getResources().getString(R.string.app_name));
						if (member.admin) {
							bundle.putString(
									"OtherMemberDetailsActivity#DIALOG_MESSAGE",
									getResources().getString(R.string.msg_before_admin_off));
						} else {
							bundle.putString(
									"OtherMemberDetailsActivity#DIALOG_MESSAGE",
									getResources().getString(R.string.msg_before_admin_on));
						}
						// Registered members are identified by member.id here, while the
						// unregistered branch below passes member.memberId.
						bundle.putString("OtherMemberDetailsActivity#PERSON_ID", member.id);

						showCustomDialog(DIALOG_ADMIN_ON_OFF, bundle);
					}
				});
			} else {
				adminContainer.setVisibility(View.GONE);
			}
		} else {
			// INVISIBLE keeps the registered avatar's space in the layout, while the other
			// registered-only views are removed with GONE.
			findViewById(R.id.FrameLayout_person_avtar_image).setVisibility(View.INVISIBLE);
			findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
			findViewById(R.id.TextView_primary_email).setVisibility(View.GONE);
			findViewById(R.id.TextView_primary_phone).setVisibility(View.GONE);

			findViewById(R.id.FrameLayout_person_avtar_image_un_reg).setVisibility(View.VISIBLE);

			if (isAdmin) {
				// For unregistered members the toggle appears only when a secondary email is
				// present.
				if (EmailUtils.isEmpty(member.secondaryEmail)) {
					adminContainer.setVisibility(View.GONE);
				} else {
					adminContainer.setVisibility(View.VISIBLE);
					adminContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Logger.logMessage(TAG, "unreg admin no/off clicked.");
							Bundle bundle = new Bundle(2);
							bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
									getResources().getString(R.string.app_name));
							if (member.admin) {
								bundle.putString(
										"OtherMemberDetailsActivity#DIALOG_MESSAGE",
										getResources().getString(R.string.msg_before_admin_off));
							} else {
								bundle.putString(
										"OtherMemberDetailsActivity#DIALOG_MESSAGE",
										getResources().getString(R.string.msg_before_admin_on));
							}
							bundle.putString("OtherMemberDetailsActivity#PERSON_ID", member.memberId);
							showCustomDialog(DIALOG_ADMIN_ON_OFF, bundle);

						}
					});
					if (member.admin) {
						adminOnImage.setVisibility(View.VISIBLE);
						adminOffImage.setVisibility(View.INVISIBLE);
					} else {
						adminOnImage.setVisibility(View.INVISIBLE);
						adminOffImage.setVisibility(View.VISIBLE);
					}
				}
			} else {
				adminContainer.setVisibility(View.GONE);
			}

			firstNameField.setText(member.firstName);
			lastNameField.setText(member.lastName);
			emailField.setText(member.secondaryEmail);
			phoneField.setText(member.secondaryPhone);
			if (!TextUtils.isEmpty(member.secondaryPhone)) {
				ImageView callPhoneImageIcon = (ImageView) findViewById(R.id.ImageView_call_phone_num);
				callPhoneImageIcon.setVisibility(View.VISIBLE);
				callPhoneImageIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CallHelper.requestCall(member.secondaryPhone, OtherMemberDetailsActivity.this);
					}
				});
			} else {
				findViewById(R.id.ImageView_call_phone_num).setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
				emergencyField.setText(member.primaryEmgncyNmbr);
				emergencyField.setFocusable(false);
				emergencyField.setEnabled(false);
				emergencyField.setBackgroundResource(0);
			} else {
				emergencyField.setText(member.emergencyNumber);
			}

			if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)
					|| !TextUtils.isEmpty(member.emergencyNumber)) {
				ImageView emergencyNumImage = (ImageView) findViewById(R.id.ImageView_call_emergency_num);
				emergencyNumImage.setVisibility(View.VISIBLE);
				emergencyNumImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
							CallHelper.requestCall(member.primaryEmgncyNmbr,
									OtherMemberDetailsActivity.this);
						} else if (!TextUtils.isEmpty(member.emergencyNumber)) {
							CallHelper.requestCall(member.emergencyNumber,
									OtherMemberDetailsActivity.this);
						}
					}
				});
			} else {
				findViewById(R.id.ImageView_call_emergency_num).setVisibility(View.GONE);
			}
			((CheckBox) findViewById(R.id.CheckBox_other_member_profile_privacy)).setChecked(member.privateProfile);
			((CheckBox) findViewById(R.id.CheckBox_other_member_email_notification))
					.setChecked(member.emailNotification);
		}
		renderDueAmountInformation();
		
		// Without privilege 16384 the toggle is hidden even for an admin; this runs after both
		// branches, so it overrides them.
		if (!Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(),
				16384)) {
			adminContainer.setVisibility(View.GONE);
		}

		// The avatar fields are bound here; onResume and the delete-image dialog rely on them
		// afterwards.
		unregAvatarImage = (ImageView) findViewById(R.id.ImageView_person_avtar_image_un_reg);
		personAvatarImage = (ImageView) findViewById(R.id.ImageView_person_avtar_image);
		TextView imageInitialsField;
		if (member.isRegistered()) {
			imageInitialsField = (TextView) parentActivity.findViewById(R.id.TextView_member_name_initials);
		} else {
			imageInitialsField = (TextView) parentActivity.findViewById(R.id.TextView_member_name_initials_un_reg);
		}
		// Initials start hidden and are shown only for members with noImage, over a 64dp coloured
		// circle; otherwise the thumbnail is loaded through the image loader with circle options.
		imageInitialsField.setVisibility(View.GONE);
		if (member.isRegistered()) {
			if (member.noImage) {
				imageInitialsField.setVisibility(View.VISIBLE);
				imageInitialsField.setText(member.getInitialNameLetters());
				
				int sideLength = UiUtils.dpToPixels(64.0F);
				Drawable iDrawable = new InitialsDrawable(sideLength, sideLength,
						AvatarColors.getColorForNames(
								member.firstName, member.lastName), Color.LTGRAY, 1.0F);
				personAvatarImage.setImageDrawable(iDrawable);
			} else {
				
				ImageViewAware imageViewAware = new ImageViewAware(personAvatarImage, false);
				getImageLoader().displayImage(member.thumbnail, imageViewAware,
						getDisplayOptions(), new ImageFailListener(parentActivity,
								imageViewAware));
			}
			personAvatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImagePickerDialog();
				}
			});
		} else {
			if (member.noImage) {
				imageInitialsField.setVisibility(View.VISIBLE);
				imageInitialsField.setText(member.getInitialNameLetters());
				
				int sideLength = UiUtils.dpToPixels(64.0F);
				Drawable iDrawable = new InitialsDrawable(sideLength, sideLength,
						AvatarColors.getColorForNames(
								member.firstName, member.lastName), Color.LTGRAY, 1.0F);
				unregAvatarImage.setImageDrawable(iDrawable);
			} else {
				ImageViewAware imageViewAware = new ImageViewAware(unregAvatarImage, false);
				getImageLoader().displayImage(member.thumbnail, imageViewAware, getDisplayOptions(),
						new ImageFailListener(parentActivity, imageViewAware));
			}
			unregAvatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImagePickerDialog();
				}
			});
		}
		((CheckBox) findViewById(R.id.CheckBox_hide_member)).setChecked(member.hide);
		roleField.setText(member.role);

		// The role chooser appears for admins and holders of privilege 64 and starts at Other
		// regardless of member.role, which roleField holds as free text.
		if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 64)) {
			roleStatusView = (TextView) findViewById(R.id.TextView_role_status);
			findViewById(R.id.TextView_change_role).setVisibility(View.VISIBLE);
			roleStatusView.setVisibility(View.VISIBLE);
			roleStatusView.setText(R.string.other);
			roleStatusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtils.hideKeyboardOnly(parentActivity, roleField);
					showCustomDialog(DIALOG_ROLE_SELECTION, null);
				}
			});
		}
			
		// The save button and the menu's done item route to the same update method for the
		// member's registration state.
		findViewById(R.id.Button_save_other_member).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (member.isRegistered()) {
					updateRegisteredMember();
				} else {
						updateUnregisteredMember();
				}				
			}
		});
	}
	
	/**
	 * Returns the temp jpg file for a name only when it exists. An empty name gives null, a temp
	 * file that cannot be made shows the storage dialog and gives null, and a file not yet written
	 * gives null, so callers can treat a non-null result as present.
	 */
	private File getImageFileForName(final String imageFileName) {
		if (TextUtils.isEmpty(imageFileName)) {
			return null;
		}

		File newFile = FileSystemHelper.getTempFile(this, imageFileName, "jpg");
		if (newFile == null) {
			Bundle bundle = new Bundle(2);
			bundle.putString(
					"OtherMemberDetailsActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString(
					"OtherMemberDetailsActivity#DIALOG_MESSAGE",
					getResources().getString(
							R.string.dialog_message_no_sd_card));
			showCustomDialog(DIALOG_STORAGE_ERROR, bundle);
			return null;
		} else {
			if (newFile.exists()) {
				return newFile;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Skips null and already-recycled bitmaps, so it can be called more than once on the same
	 * bitmap.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Returns the fixed childImage temp file, which serves as camera output, gallery copy, crop
	 * source and the member's upload. Unlike getImageFileForName it does not check that the file
	 * exists, and it shows the storage dialog when no file can be made.
	 */
	private File getChildImageFile() {
		String fileName = "childImage";
		File file = FileSystemHelper.getTempFile(this, fileName, "jpg");
		if (file == null) {
			Bundle bundle = new Bundle(2);
			bundle.putString(
					"OtherMemberDetailsActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));
			bundle.putString(
					"OtherMemberDetailsActivity#DIALOG_MESSAGE",
					getResources().getString(
							R.string.dialog_message_no_sd_card));
			showCustomDialog(DIALOG_STORAGE_ERROR, bundle);
		}
		return file;
	}

	// role codes: 1 coach, 2 player, 3 parent, 4 other, 0 not recognised
	private int getRoleType(String role) {
		// Matching is case-insensitive against the localized labels, so Student gives 2 and free
		// text such as Captain gives 0.
		int roleType = 0;

		if (role.equalsIgnoreCase(getString(R.string.coach)) ||
				role.equalsIgnoreCase(getString(R.string.teacher)) ||
				role.equalsIgnoreCase(getString(R.string.organizer))) {
			roleType = 1;
		} else if (role.equalsIgnoreCase(getString(R.string.player)) ||
				role.equalsIgnoreCase(getString(R.string.student)) ||
				role.equalsIgnoreCase(getString(R.string.member))) {
			roleType = 2;
		} else if (role.equalsIgnoreCase(getString(R.string.parent))) {
			roleType = 3;
		} else if (role.equalsIgnoreCase(getString(R.string.other))) {
			roleType = 4;
		} else {
			roleType = 0;
		}

		return roleType;
	}
	
	private MemberUpdater getMemberUpdater() {
		if (memberUpdater == null) {
			memberUpdater = new MemberUpdater();
		}
		return memberUpdater;
	}

	/**
	 * Needs storage permission before opening a picker for any image type; a denial does nothing.
	 */
	private void pickImageFromGallery() {
		checkPermissionAndRun(R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				new BaseActivity.PermissionCallback() {
					@Override
					public void onGranted() {
						Intent newintent = new Intent(Intent.ACTION_PICK);
						newintent.setType("image/*");
						startActivityForResult(newintent, INTENT_REQUEST_GET_PHOTO_FROM_GALLERY);
					}

					@Override
					public void onDenied() {
					}
				});
	}

	/**
	 * Asks for camera permission, then storage permission, and only then starts the camera with
	 * the childImage temp file as output. No camera starts when that file cannot be made, and
	 * either denial does nothing.
	 */
	private void launchCamera() {
		checkPermissionAndRun(R.string.permission_for_camera,
				R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera,
				Manifest.permission.CAMERA, new BaseActivity.PermissionCallback() {
					@Override
					public void onGranted() {
						checkPermissionAndRun(R.string.permission_for_storage,
								R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								new BaseActivity.PermissionCallback() {
									@Override
									public void onGranted() {
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										File file = getChildImageFile();

										if (file != null) {
											// From Android N a file URI handed to another app
											// throws FileUriExposedException, so a FileProvider
											// content URI is passed there instead.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

												Uri photoUri = FileProvider.getUriForFile(MainApplication.appContext,
														"com.brirorix.instateam.provider", file);
												intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

											} else {
												intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

											}
											startActivityForResult(intent, INTENT_REQUEST_GET_PHOTO_FROM_CAMERA);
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
	 * Search is swallowed on its first press and a long menu press is ignored. Back on a
	 * registered member returns whether the user's own admin right was changed and the current
	 * admin flag, then finishes; super still receives the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine(TAG, "onKeyDown()");
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (event.getRepeatCount() == 0) {
				return true;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				if (member.isRegistered()) {
					Intent intent = new Intent();
					intent.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
					intent.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", member.admin);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Routes each returned result. Camera and gallery results lead into a square crop of the
	 * childImage temp file; a crop result only sets cropPending, because onResume, which runs
	 * after this, decodes and shows the file. A successful payment result closes the screen, and
	 * an add-child result stores the child data for onResume to render.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage(TAG, "onActivityResult()");

		// The updater's activity was cleared in onPause and results arrive before onResume, so it
		// is reattached here for any work started from this method.
		this.parentActivity = this;
		getMemberUpdater().setActivity(this.parentActivity);
		if (parentActivity == null) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		if (requestCode == REQUEST_CODE_GET_SUBSCRIPTION &&
				resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == INTENT_REQUEST_GET_PHOTO_FROM_CAMERA &&
				resultCode == RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			File newFile = getChildImageFile();
			if (newFile != null && newFile.getPath() != null) {
					// The image is prepared in place before the crop screen opens on its path with
					// a 1:1 aspect.
					MediaUtils.prepareImage(newFile, parentActivity);
					Intent cropImage = new Intent(parentActivity, CropImage.class);
					cropImage.putExtra("image-path", newFile.getPath());
					cropImage.putExtra("scale", true);
					cropImage.putExtra("aspectX", 1);
					cropImage.putExtra("aspectY", 1);
					startActivityForResult(cropImage, PICTURE_CROP);
			}
		} else if (requestCode == INTENT_REQUEST_GET_PHOTO_FROM_GALLERY &&
				resultCode == RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY");
			Uri photoUri = intent.getData();
			if (photoUri != null) {
				InputStream stream;
				try {
					File newFile = getChildImageFile();
					if (newFile != null && newFile.getPath() != null) {
						// The picked content is copied into the temp file first because the crop
						// screen takes a file path, not a content URI.
						stream = parentActivity.getContentResolver().openInputStream(photoUri);
						FileSystemHelper.copyStreamToFile(stream, newFile.getPath());
						MediaUtils.prepareImage(newFile, parentActivity);
						Intent cropImage = new Intent(parentActivity, CropImage.class);
						cropImage.putExtra("image-path", newFile.getPath());
						cropImage.putExtra("scale", true);
						cropImage.putExtra("aspectX", 1);
						cropImage.putExtra("aspectY", 1);
						startActivityForResult(cropImage, PICTURE_CROP);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				} catch (Exception e) {
					Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				}
			}
		} else if (requestCode == PICTURE_CROP && resultCode == RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): PICTURE_CROP");
			cropPending = true;
		} else if (requestCode == REQUEST_CODE_ADD_CHILD && resultCode == RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_ADD_CHILD");
			// Missing extras leave the previous child data and schedule no refresh.
			if (intent != null && intent.getExtras() != null) {
				refreshChildInfo = true;
				Bundle bundle = intent.getExtras();
				childFirstName = bundle.getString("CommonConstants#KEY_PLAYER_F_NAME");
				childLastName = bundle.getString("CommonConstants#KEY_PLAYER_L_NAME");
				childId = bundle.getString("CommonConstants#KEY_PLAYER_ID");
				childImageFileName = bundle.getString("CommonConstants#AVTAR_FILE_NAME");
				childImageFromCamera = bundle.getBoolean("CommonConstants#IS_PLAYER_IMAGE_FROM_CAMERA");
				childNoImage = bundle.getBoolean("CommonConstants#KEY_PLAYER_NO_IMAGE");
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Restores team settings from saved state when present, else from the launch extras, before
	 * bindViews reads isAdmin, teamCategory and the rest. The member comes from the application;
	 * without one the screen finishes before any view is filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine(TAG, "onCreate()");
		setContentView(R.layout.activity_other_member_details);
		initViews(savedInstanceState);
		parentActivity = this;
		if (savedInstanceState != null) {
			currencySymbol = savedInstanceState.getString("OtherMemberDetailsActivity#CURRENCY_SYMBOL");
			paymentRecipient = savedInstanceState.getString("OtherMemberDetailsActivity#PAYMENT_RECIPIENT");
			teamName = savedInstanceState.getString("OtherMemberDetailsActivity#TEAM_NAME");
			teamCode = savedInstanceState.getString("OtherMemberDetailsActivity#TEAM_CODE");
			isAdmin = savedInstanceState.getBoolean("OtherMemberDetailsActivity#IS_ADMIN");
			teamCategory = savedInstanceState.getString(TEAM_CATEGORY_KEY);
			memberOnlyTeam = savedInstanceState.getBoolean("OtherMemberDetailsActivity#IS_MEMBER_ONLY_TEAM");
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				Bundle extras = intent.getExtras();
				currencySymbol = extras.getString("OtherMemberDetailsActivity#CURRENCY_SYMBOL");
				paymentRecipient = extras.getString("OtherMemberDetailsActivity#PAYMENT_RECIPIENT");
				teamName = extras.getString("OtherMemberDetailsActivity#TEAM_NAME");
				teamCode = extras.getString("OtherMemberDetailsActivity#TEAM_CODE");
				isAdmin = extras.getBoolean("OtherMemberDetailsActivity#IS_ADMIN");
				teamCategory = extras.getString(TEAM_CATEGORY_KEY);
				memberOnlyTeam = extras.getBoolean("OtherMemberDetailsActivity#IS_MEMBER_ONLY_TEAM");
			}
		}
		// A fresh updater is created here; its activity is set again in onResume.
		memberUpdater = new MemberUpdater();
		memberUpdater.setActivity(this);
		
		member = ((MainApplication) getApplication()).getPrimaryPerson();
		if (member == null) {
			this.finish();
			return;
		}
		bindViews();
		initActionBar();	
		renderCustomParams();
		updateInviteOptions(member);
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}
	
	private void initActionBar() {
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Caches the library's shared ImageLoader instance in a field on first use.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	
	/**
	 * Builds new options on each call: the person icon while loading, for an empty source and on
	 * failure, memory and disk caching, ARGB_8888 bitmaps and a circle displayer with a light grey
	 * border.
	 */
	private DisplayImageOptions getDisplayOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.ic_action_person);
		builder.showImageForEmptyUri(R.drawable.ic_action_person);
		builder.showImageOnFail(R.drawable.ic_action_person);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer borderBitmapDisplayer =
				new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F);
		builder.displayer(borderBitmapDisplayer);
		return builder.build();
	}

	/**
	 * The done item uses a custom action view labelled Save; its click is forwarded to
	 * performIdentifierAction so onOptionsItemSelected handles it like a plain item tap.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.done_menu_item, menu);

		// customize the menu item
		MenuItem doneMenuItem = menu.findItem(R.id.menu_done);
		View actionView = MenuItemCompat.getActionView(doneMenuItem);

		if (actionView != null) {
			TextView tv = (TextView) actionView.findViewById(R.id.TextView_menu_title);
			tv.setText(R.string.save);
			actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home behaves like back and returns the admin results for registered members; done saves
	 * through the update method for the member's registration state.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (member.isRegistered()) {
				Intent intent = new Intent();
				intent.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
				intent.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", member.admin);
				setResult(RESULT_OK, intent);
			}
			this.finish();
		} else if (itemId == R.id.menu_done) {
			if (member.isRegistered()) {
				updateRegisteredMember();
			} else {
				updateUnregisteredMember();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		Logger.logLine(TAG, "onDestroy()");
		// Resets the edit service held by RequestManager when the screen is destroyed.
		RequestManager.getInstance().resetEditUnRegOtherMemberService();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Logger.logLine(TAG, "onPause()");
		// Detaching the updater makes callbacks that arrive while paused only clear flags and
		// progress, without touching views.
		getMemberUpdater().setActivity(null);
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine(TAG, "onResume()");
		// Reattaching the updater lets network callbacks update the views again.
		getMemberUpdater().setActivity(this);
		
		// Runs after onActivityResult has set cropPending. Any earlier cropped bitmap is freed
		// once the new one has decoded.
		if (cropPending) {
			cropPending = false;
			File vFile = getChildImageFile();

			// A decode failure leaves the previous avatar and both image flags as they were.
			Bitmap decodedBitmap = FileSystemHelper.decodeFile(vFile, parentActivity);
			if (decodedBitmap != null) {
				recycleBitmap(cropBitmap);
				cropBitmap = decodedBitmap;
				com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable drawable =
						new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(cropBitmap, Color.LTGRAY, 1.0F);
				
				if (member.isRegistered()) {
					personAvatarImage.setImageDrawable(drawable);
					findViewById(R.id.TextView_member_name_initials).setVisibility(View.GONE);
				} else {
					unregAvatarImage.setImageDrawable(drawable);
					findViewById(R.id.TextView_member_name_initials_un_reg).setVisibility(View.GONE);
				}
				// A new photo overrides an earlier removal request.
				otherImageTaken = true;
				removeOtherImage = false;
			}
		}
		if (refreshDues) {
			refreshDues = false;
			renderDueAmountInformation();
		}
		if (refreshChildInfo) {
			refreshChildInfo = false;
			renderChildInfo();
		}
	}

	/**
	 * Saves the same keys onCreate restores; the member itself is not saved and is read from the
	 * application again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		outState.putString("OtherMemberDetailsActivity#CURRENCY_SYMBOL", currencySymbol);
		outState.putString("OtherMemberDetailsActivity#PAYMENT_RECIPIENT", paymentRecipient);
		outState.putString("OtherMemberDetailsActivity#TEAM_NAME", teamName);
		outState.putString("OtherMemberDetailsActivity#TEAM_CODE", teamCode);
		outState.putBoolean("OtherMemberDetailsActivity#IS_ADMIN", isAdmin);
		outState.putString(TEAM_CATEGORY_KEY, teamCategory);
		outState.putBoolean("OtherMemberDetailsActivity#IS_MEMBER_ONLY_TEAM", memberOnlyTeam);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs this screen's two network requests against the activity set through setActivity. A null
	 * activity means the screen is paused: new requests are refused and callbacks only hide
	 * progress and clear requestInProgress. Both requests share requestInProgress, add their Call
	 * to networkCalls and remove it in their callbacks.
	 */
	public class MemberUpdater {
		private Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false when paused; when offline it hides progress and shows a network dialog
		 * before returning false.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				bundle.putString(
						"OtherMemberDetailsActivity#DIALOG_TITLE",
						activity.getResources().getString(
								R.string.network_not_available_title));
				bundle.putString(
						"OtherMemberDetailsActivity#DIALOG_MESSAGE",
						activity.getResources().getString(
								R.string.network_not_available_msg));
				showCustomDialog(DIALOG_OK, bundle);
				return false;
			}
			return true;
		}
		
		/**
		 * Sends one admin change at a time. requestInProgress is set before the activity and
		 * network checks and cleared on each early return. On status 200 the member's flag and
		 * toggle images update; when the changed member is the current user, selfAdminRemoved is
		 * set, the result is returned and the screen finishes. Error bodies show their message
		 * when present, otherwise a generic failure message.
		 */
		public void setAdminPrivilege(String teamId, final String memberId, final boolean admin) {
			Logger.logLine(TAG, "addRemoveAdminPrivilege()");
			if (requestInProgress) {
				return;
			}
			requestInProgress = true;
			if (activity == null) {
				requestInProgress = false;
				return;
			}
			if (!isNetworkAvailable()) {
				requestInProgress = false;
				return;
			}
			parentActivity.showProgressIndicator();
			final Call<CommonResponse> call = RequestManager.getInstance().getSetAdminPrivilegeService(
					this.activity).assignAdmin(teamId, memberId, admin);
			// The call is kept in networkCalls while pending; each callback removes it again.
			parentActivity.networkCalls.add(call);

			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call,
						Response<CommonResponse> response) {
					// The cached admin service in RequestManager is reset once any response
					// arrives.
					RequestManager.getInstance().resetSetAdminPrivilegeService();

					// While paused only the flags and progress are cleared; the return below skips
					// all view work.
					if (parentActivity != null && activity == null) {
						OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
						OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
						parentActivity.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					parentActivity.networkCalls.remove(call);

					OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
					Logger.logMessage(TAG, "addRemoveAdminPrivilege()(): Success Case");
					if (response != null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == 200) {
								Logger.logMessage(TAG, "Player privilege updated");
								member.admin = admin;
								if (member.admin) {
									adminOnImage.setVisibility(View.VISIBLE);
									adminOffImage.setVisibility(View.INVISIBLE);
								} else {
									adminOnImage.setVisibility(View.INVISIBLE);
									adminOffImage.setVisibility(View.VISIBLE);
								}
								OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
								String userMemberId = PreferenceStore.getUserMemberId();
								Logger.logMessage(TAG, "userMemberId = " + userMemberId);
								// The stored user member id is compared ignoring case, and
								// selfAdminRemoved is set whether the flag was granted or removed.
								if (!TextUtils.isEmpty(userMemberId) && userMemberId.equalsIgnoreCase(memberId)) {
									Logger.logMessage(TAG, "Player is current user, Update Ui");
									OtherMemberDetailsActivity.this.parentActivity.selfAdminRemoved = true;
									adminContainer.setVisibility(View.GONE);
									Intent intent = new Intent();
									intent.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
									intent.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", member.admin);
									setResult(RESULT_OK, intent);
									finish();
								}
							} else {
								Logger.logMessage(TAG,
										"addRemoveAdminPrivilege(): Success Case: error case");
								if (commonResponse.error != null) {
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
									OtherMemberDetailsActivity.this.showMessageText(commonResponse.error.msg);
								}
								OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
							}
						} else {
							OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
						}
					} else {
						OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(TAG, "addRemoveAdminPrivilege(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (commonResponse != null && commonResponse.error != null) {
								Logger.logMessage(TAG, "code = " + commonResponse.error.code);
								Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
								OtherMemberDetailsActivity.this.showMessageText(commonResponse.error.msg);
							} else {
								OtherMemberDetailsActivity.this.showMessageRes(R.string.network_error_admin_privillege_update_failed);
							}
						} else {
							Logger.logMessage(TAG, "addRemoveAdminPrivilege(): Un-success Case");
							OtherMemberDetailsActivity.this.showMessageRes(R.string.network_error_admin_privillege_update_failed);
						}
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if (parentActivity != null && activity == null) {
						OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
						OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
						parentActivity.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					parentActivity.networkCalls.remove(call);

					OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
					OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
					Logger.logMessage(TAG, "addRemoveAdminPrivilege(): ERROR Case");
					// A cancelled call ends silently; any other failure shows a dialog.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
								getResources().getString(R.string.app_name));
						bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
								getResources().getString(R.string.network_error_admin_privillege_update_failed));
						OtherMemberDetailsActivity.this.parentActivity.showCustomDialog(DIALOG_OK, bundle);
					}
				}
			});
		}

		/**
		 * Collects custom parameters from the rows, then sends the detail. With no image parts it
		 * goes as a plain update; otherwise it goes as multipart, the detail serialised by Gson
		 * into a json field with null values removed, plus otherImage and childImage parts where
		 * built. Both callbacks drop the call from networkCalls and pass childImageFile on to the
		 * success handler.
		 */
		public void updateMemberDetails(OtherMemberDetail memberDetail, final File file,
				final File childImageFile) {
			Logger.logLine(TAG, "updateOtherMemberDetails()");
			if (requestInProgress) {
				return;
			}
			requestInProgress = true;
			if (activity == null) {
				requestInProgress = false;
				return;
			}
			if (!isNetworkAvailable()) {
				requestInProgress = false;
				return;
			}
			OtherMemberDetailsActivity.this.parentActivity.showProgressIndicator();

			// -- prepare custom params -- //
			HashMap<String, String> customParams = new HashMap<>();
			LinearLayout container = (LinearLayout) findViewById(R.id.LinearLayout_custom_param_container);
			int childCount = container.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = container.getChildAt(i);
				TextView keyField = (TextView) child.findViewById(R.id.TextView_key);
				EditText valueField = (EditText) child.findViewById(R.id.EditText_value);
				// Keys are taken as shown and values trimmed; a repeated key keeps the last row's
				// value.
				customParams.put(keyField.getText().toString(), valueField.getText().toString().trim());
			}
			memberDetail.customParams = customParams;
			
			RequestManager.OtherMemberUpdateApi api = RequestManager.getInstance().getEditUnRegOtherMemberService(activity);
			
			MultipartBody.Part _childFile = null;
			String mediaType = null;
			// A part is built only when the path maps to a known mime type; an unknown type drops
			// that image, and when both are dropped the plain update is used.
			if (file != null) {
				mediaType = FileSystemHelper.getMimeType(
						FileSystemHelper.getFileTypeCode(file.getAbsolutePath()));
			}
			
			MultipartBody.Part _file = mediaType != null
					? FileSystemHelper.buildMultipartPart("otherImage", file) : null;
			
			String childMediaType = null;
			if (childImageFile != null) {
				childMediaType = FileSystemHelper.getMimeType(
								FileSystemHelper.getFileTypeCode(childImageFile.getAbsolutePath()));
			}
			
			if (childMediaType != null) {
				_childFile = FileSystemHelper.buildMultipartPart("childImage", 
						childImageFile);
			}
			
			if (mediaType == null && childMediaType == null) {
				Call<CommonResponse> call = api.update(memberDetail);
				parentActivity.networkCalls.add(call);
				call.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onResponse(Call<CommonResponse> call,
							Response<CommonResponse> response) {
						networkCalls.remove(call);
						updateMemberDetailSuccess(response, childImageFile);
					}

					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						networkCalls.remove(call);
						updateMemberDetailFailure(call.isCanceled());
					}
				});
			} else {
				HashMap<String, String> map = new HashMap<>();
				Gson gson = new Gson();
				map.put("json", gson.toJson(memberDetail));

				Call<CommonResponse> call = api.updateWithImages(
						UiUtils.removeNullValues(map),
						_file,
						_childFile);

				parentActivity.networkCalls.add(call);
				call.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onResponse(Call<CommonResponse> call,
							Response<CommonResponse> response) {
						networkCalls.remove(call);
						updateMemberDetailSuccess(response, childImageFile);
					}

					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						networkCalls.remove(call);
						updateMemberDetailFailure(call.isCanceled());
					}
				});
			}
		}

		/**
		 * Hides progress and clears requestInProgress; when the screen is active and the call was
		 * not cancelled, a failure dialog is shown.
		 */
		private void updateMemberDetailFailure(boolean cancelled) {
			Logger.logLine(TAG, "updateOtherMemberDetailFailure()");
			if (OtherMemberDetailsActivity.this.parentActivity != null && activity == null) {
				OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
				OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
			}
			if (activity == null) {
				return;
			}
			OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
			OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
			Logger.logMessage(TAG, "updateOtherMemberDetails(): ERROR Case");
			if (!cancelled) {
				Bundle bundle = new Bundle(2);
				bundle.putString("OtherMemberDetailsActivity#DIALOG_TITLE",
					OtherMemberDetailsActivity.this.parentActivity.getResources().getString(R.string.app_name));
				bundle.putString("OtherMemberDetailsActivity#DIALOG_MESSAGE",
					OtherMemberDetailsActivity.this.parentActivity.getResources().getString(
							R.string.network_error_other_member_info_update_failed));
				OtherMemberDetailsActivity.this.showCustomDialog(DIALOG_OK, bundle);
			}
		}

		/**
		 * Handles the update response. On status 200 a camera-taken child image is saved to the
		 * gallery, form values are copied back into the member (role for everyone, the rest only
		 * for unregistered members), a toast reports the change, the member is stored as the
		 * primary person and the screen finishes with RESULT_OK. Other statuses show the server
		 * message when present; failed responses show the parsed error or a generic message.
		 */
		private void updateMemberDetailSuccess(Response<CommonResponse> response, final File file) {
			Logger.logLine(TAG, "updateOtherMemberDetailSuccess()");
			if (OtherMemberDetailsActivity.this.parentActivity != null && activity == null) {
				OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
				OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
			}
			if (activity == null) {
				return;
			}
			// requestInProgress is cleared here for every outcome, while progress is hidden
			// separately in each branch below.
			OtherMemberDetailsActivity.this.parentActivity.requestInProgress = false;
			Logger.logMessage(TAG, "updateOtherMemberDetails(): Success Case");
			if (response != null && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if (commonResponse != null) {
					if (commonResponse.status == 200) {
						Logger.logMessage(TAG, "updateOtherMemberDetails : success 200");
						if (OtherMemberDetailsActivity.this.parentActivity.childImageFromCamera && file != null) {
							OtherMemberDetailsActivity.this.parentActivity.childImageFromCamera = false;
							if (file != null) {
								UiUtils.saveImageToGallery(file.getAbsolutePath(),
										OtherMemberDetailsActivity.this.parentActivity);
							}
						}
						
						OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
						
						member.role = roleField.getText().toString().trim();
						if (!member.isRegistered()) {
							member.firstName = firstNameField.getText().toString().trim();
							member.lastName = lastNameField.getText().toString().trim();
							member.secondaryEmail = emailField.getText().toString().trim();
							member.secondaryPhone = phoneField.getText().toString().trim();
							
							// The emergency number is copied back only when the field was
							// editable, matching what was sent.
							if (TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
								member.emergencyNumber = emergencyField.getText().toString().trim();
							}
							member.emailNotification = ((CheckBox) findViewById(R.id.CheckBox_other_member_email_notification))
									.isChecked();
							member.privateProfile = ((CheckBox) findViewById(R.id.CheckBox_other_member_profile_privacy))
									.isChecked();
							member.hide = ((CheckBox) findViewById(R.id.CheckBox_hide_member)).isChecked();
						}

						if (parentActivity.roleChanged) {
							ToastUtils.showToast(R.string.role_changed_successfully,
									activity, false);
						} else {
							ToastUtils.showToast(R.string.member_detail_updated,
									activity, false);
						}
						
						((MainApplication) getApplication()).setPrimaryPerson(member);
						// Finishing through the updater's activity closes this screen with
						// RESULT_OK but without the admin extras that back and home add.
						activity.setResult(RESULT_OK);
						activity.finish();
					} else {
						Logger.logMessage(TAG,
								"updateOtherMemberDetails(): Success Case: error case");
						if (commonResponse.error != null) {
							Logger.logMessage(TAG, "code = " + commonResponse.error.code);
							Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
							OtherMemberDetailsActivity.this
									.showMessageText(commonResponse.error.msg);
						}
						OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
					}
				} else {
					OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
				}
			} else {
				OtherMemberDetailsActivity.this.parentActivity.hideProgressIndicator();
				if (response != null) {
					Logger.logMessage(
							TAG,
							"updateOtherMemberDetails(): Un-success Case: "
									+ response.message());
					CommonResponse commonResponse = ResponseParser
							.parseCommonResponse(response.errorBody());
					if (commonResponse != null && commonResponse.error != null) {
						Logger.logMessage(TAG, "code = " + commonResponse.error.code);
						Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
						OtherMemberDetailsActivity.this
								.showMessageText(commonResponse.error.msg);
					} else {
						OtherMemberDetailsActivity.this
								.showMessageRes(R.string.network_error_other_member_info_update_failed);
					}
				} else {
					Logger.logMessage(TAG, "updateOtherMemberDetails(): Un-success Case");
					OtherMemberDetailsActivity.this
							.showMessageRes(R.string.network_error_other_member_info_update_failed);
				}
			}
		}
	}
}
