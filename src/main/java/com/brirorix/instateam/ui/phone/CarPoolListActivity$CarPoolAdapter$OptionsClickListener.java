/*
 * Builds and shows a per-member options menu for one row of the car pool list when its options
 * control is clicked, then carries out the chosen action. onClick picks menu labels from the row
 * user's kind (transport, driver, assigned, rider, other), contact fields, block state and the
 * activity's admin flag and privilege bits. It shows them in an AlertDialog and dispatches the
 * choice by comparing the tapped label text. Actions go to the adapter (messaging, SMS selection),
 * to the activity (block, unblock, delete confirmation, edit request) or to helpers (calls, SMS,
 * full image). The activity's alertDialog field is one shared dialog slot: each new dialog
 * dismisses whatever it holds before replacing it.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.phone.CarPoolListActivity.CarPoolAdapter;
import com.brirorix.instateam.ui.phone.CarPoolListActivity.ListItem;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance is bound to a single row, so every action below reads the member from item.user and
 * reaches the row's views through holder.
 */
class OptionsClickListener implements View.OnClickListener{

    final CarPoolAdapter adapter;
    final CarPoolListActivity context;
    CarPoolAdapter.CarPoolMemberViewHolder holder;
    ListItem item;
    /**
     * The adapter's activity is cast to CarPoolListActivity, so this listener can only be used by
     * adapters hosted in that activity; any other host throws ClassCastException here.
     */
    OptionsClickListener(CarPoolAdapter adapter,ListItem item,CarPoolAdapter.CarPoolMemberViewHolder holder){
        this.adapter = adapter;
        this.context = (CarPoolListActivity) adapter.activity;
        this.item = item;
        this.holder = holder;
    }
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				// Only the first press of the search key is consumed; repeats and every other key
				// return false, so back and other keys keep their normal dialog behaviour.
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// swallow the search key while the options are shown
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) { 
						return true;
					}
					return false;
				}
			});
            final Resources resources = context.getResources();
            // Labels are appended in display order, and the tap handler maps the tapped index back
            // into this same order through items.
            ArrayList<String> options = new ArrayList<String>();
			// privilege 4096 allows messaging unregistered members, 8192 allows sending SMS
			if (item.user.isTransport()) {
				options.add(resources.getString(R.string.view_carpool_assignment));

				// Delete and edit are offered only when the activity reports admin rights or
				// hasPrivilege; otherwise the empty branch leaves them out.
				if (!context.isAdmin && !context.hasPrivilege) {
				} else {
					options.add(resources.getString(R.string.delete_transport));
					options.add(resources.getString(R.string.edit_transport));
				}

				// Calling is offered if either phone field is set; SMS is added only when that
				// holds and the activity's privilege value also carries the 8192 bit.
				if (!TextUtils.isEmpty(item.user.phone) || !TextUtils.isEmpty(item.user.secondaryPhone)) {
					options.add(resources.getString(R.string.call_member));
					if (Person.hasPrivilege(context.privilege, 8192))
						options.add(resources.getString(R.string.send_sms));
				}

				// The guardian call needs either emergency field; the tap handler later prefers
				// primaryEmgncyNmbr and falls back to emergencyNumber.
				if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr) || !TextUtils.isEmpty(item.user.emergencyNumber)) {
					options.add(resources.getString(R.string.call_guardian));
				}
				options.add(resources.getString(R.string.view_image));
			} else if (item.user.isDriver()) {
				options.add(resources.getString(R.string.view_carpool_assignment));

				// Messaging entries need an accountId and either a registered user or the 4096
				// privilege; a blocked user is offered only unblock, never send or block.
				if (!TextUtils.isEmpty(item.user.accountId)) {
					if (item.user.isRegistered() || Person.hasPrivilege(context.privilege, 4096)) {
						if (item.user.blocked)
							options.add(resources.getString(R.string.unblock_messaging));
						else {
							options.add(resources.getString(R.string.send_msg));
							options.add(resources.getString(R.string.block_messaging));
						}
					}
				}

				if (!TextUtils.isEmpty(item.user.phone)
						|| !TextUtils.isEmpty(item.user.secondaryPhone)) {
					options.add(resources.getString(R.string.call_member));
					if (Person.hasPrivilege(context.privilege, 8192))
						options.add(resources.getString(R.string.send_sms));
				}

				if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr) || !TextUtils.isEmpty(item.user.emergencyNumber)) {
					options.add(resources.getString(R.string.call_guardian));
				}
				options.add(resources.getString(R.string.view_image));
			} else if (item.user.isAssigned()) {
				options.add(resources.getString(R.string.view_carpool_assignment));

				if (!TextUtils.isEmpty(item.user.accountId)) {
					if (item.user.isRegistered() || Person.hasPrivilege(context.privilege, 4096)) {
						if (item.user.blocked)
							options.add(resources.getString(R.string.unblock_messaging));
						else {
							options.add(resources.getString(R.string.send_msg));
							options.add(resources.getString(R.string.block_messaging));
						}
					}
				}
				if (!TextUtils.isEmpty(item.user.phone) || !TextUtils.isEmpty(item.user.secondaryPhone)) {
					options.add(resources.getString(R.string.call_member));
					if (Person.hasPrivilege(context.privilege, 8192))
						options.add(resources.getString(R.string.send_sms));
				}

				if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr) || !TextUtils.isEmpty(item.user.emergencyNumber)) {
					options.add(resources.getString(R.string.call_guardian));
				}
				options.add(resources.getString(R.string.view_image));
			} else if (item.user.isRider()) {
				if (!TextUtils.isEmpty(item.user.accountId)) {
					if (item.user.isRegistered() || Person.hasPrivilege(context.privilege, 4096)) {
						if (item.user.blocked)
							options.add(resources.getString(R.string.unblock_messaging));
						else {
							options.add(resources.getString(R.string.send_msg));
							options.add(resources.getString(R.string.block_messaging));
						}
					}
				}

				if (!TextUtils.isEmpty(item.user.phone) || !TextUtils.isEmpty(item.user.secondaryPhone)) {
					options.add(resources.getString(R.string.call_member));
					if (Person.hasPrivilege(context.privilege, 8192))
						options.add(resources.getString(R.string.send_sms));
				}

				if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr) || !TextUtils.isEmpty(item.user.emergencyNumber)) {
					options.add(resources.getString(R.string.call_guardian));
				}
				options.add(resources.getString(R.string.view_image));
			} else if (item.user.isOther()) {
				if (!TextUtils.isEmpty(item.user.accountId)) {
					if (item.user.isRegistered() || Person.hasPrivilege(context.privilege, 4096)) {
						if (item.user.blocked)
							options.add(resources.getString(R.string.unblock_messaging));
						else {
							options.add(resources.getString(R.string.send_msg));
							options.add(resources.getString(R.string.block_messaging));
						}
					}
				}

				if (!TextUtils.isEmpty(item.user.phone) || !TextUtils.isEmpty(item.user.secondaryPhone)) {
					options.add(resources.getString(R.string.call_member));
					if (Person.hasPrivilege(context.privilege, 8192))
						options.add(resources.getString(R.string.send_sms));
				}

				if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr) || !TextUtils.isEmpty(item.user.emergencyNumber)) {
					options.add(resources.getString(R.string.call_guardian));
				}
				options.add(resources.getString(R.string.view_image));
			}
            // Every matched branch adds view_image, so the list is empty only when the user fits
            // none of the five kinds, and then no dialog is shown.
            if(options.size() > 0){
            	// items is final so the anonymous handler can index it with whichButton.
            	final String[] items = options.toArray(new String[options.size()]);
            alert.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Dispatch compares the tapped label against each resource string ignoring
                    // case, so the first matching branch wins if two labels ever compare equal.
                    if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.send_msg))){
                        adapter.openSendMessage(item.user);
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.block_messaging))){
                        context.blockMember(item.user.accountId,item.user.getFullName());
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))){
                        context.unblockMember(item.user.accountId,item.user.getFullName());
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.send_sms))){
						// SMS is sent only when LicenceManager reports the teamSendSms feature
						// available for the activity's team ids; otherwise this branch does
						// nothing further here.
						if(LicenceManager.checkFeatureAvailable(context, "teamSendSms", context.teamIdsWithComma)){
							// A transport gets a direct SMS to phone, or to secondaryPhone when
							// phone is empty; other users go through the adapter's SMS selection,
							// keyed by memberId.
							if(item.user.isTransport()){
								if (!TextUtils.isEmpty(item.user.phone)) {
									ShareUtil.sendSms(context, item.user.phone, null);
								}else if (!TextUtils.isEmpty(item.user.secondaryPhone)) {
									ShareUtil.sendSms(context, item.user.secondaryPhone, null);
								}
							}else{
								adapter.openSmsSelection(item.user.memberId);
							}
						}
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.view_image))){
                        UiUtils.showFullImageScreen(context,item.user.bigImage);
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.call_member))){
	                    // The primary phone wins; the secondary number is dialled only when the
	                    // primary one is empty.
	                    if (!TextUtils.isEmpty(item.user.phone))
		                    CallHelper.requestCall(item.user.phone, context);
	                    else if (!TextUtils.isEmpty(item.user.secondaryPhone))
		                    CallHelper.requestCall(item.user.secondaryPhone, context);
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.call_guardian))){
	                    if (!TextUtils.isEmpty(item.user.primaryEmgncyNmbr))
		                    CallHelper.requestCall(item.user.primaryEmgncyNmbr, context);
	                    else if (!TextUtils.isEmpty(item.user.emergencyNumber))
		                    CallHelper.requestCall(item.user.emergencyNumber, context);
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.view_carpool_assignment))){
                        // Simulating a click on the row reuses whatever handling the row view
                        // already has for showing the assignment.
                        holder.rowView.performClick();
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.delete_transport))){
                        // The Bundle is sized for its three entries: the dialog title, the message
                        // and the id of the transport to delete.
                        Bundle bundle = new Bundle(3);
                        String title = context.getResources().getString(R.string.app_name);
                        String message = context.getResources().getString(R.string.want_to_delete_transport);
                        bundle.putString("CarPoolListActivity#DIALOG_TITLE",title);
                        bundle.putString("CarPoolListActivity#DIALOG_MESSAGE",message);
                        bundle.putString("CarPoolListActivity#DELETE_TRANSPORT_ID",item.user.id);
                        context.showCustomDialog(1, bundle);
                    }else if(items[whichButton].equalsIgnoreCase(resources.getString(R.string.edit_transport))){
	                	// The edit form reuses the add-bus layout, inflated without a parent
	                	// because the AlertDialog hosts it as its view.
	                	final View dialogView = LayoutInflater.from(context)
		                    .inflate(R.layout.relativelayout_add_bus, null);
	                    // The informational message in that layout is hidden for editing.
	                    View messageView = dialogView.findViewById(R.id.TextView_add_bus_info_msg);
	                    messageView.setVisibility(View.GONE);

	                    View dialogTitleContainer = dialogView.findViewById(R.id.RelativeLayout_title_container_ref);
		                // Both the title container and its delete icon are null-checked, so the
		                // layout may lack either; when present, the icon opens the same delete
		                // confirmation as the menu entry.
		                if (dialogTitleContainer != null) {
			                ImageView deleteCustomImg = (ImageView) dialogTitleContainer.findViewById(R.id.custom_dialog_imageView_delete_icon);
			                if (deleteCustomImg != null) {
				                deleteCustomImg.setVisibility(View.VISIBLE);
				                deleteCustomImg.setOnClickListener(new View.OnClickListener() {
					                @Override
					                public void onClick(View v) {
						                Bundle bundle = new Bundle(3);
						                String title = context.getResources().getString(R.string.app_name);
						                String message = context.getResources().getString(R.string.want_to_delete_transport);
						                bundle.putString("CarPoolListActivity#DIALOG_TITLE", title);
						                bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", message);
						                bundle.putString("CarPoolListActivity#DELETE_TRANSPORT_ID", item.user.id);
						                context.showCustomDialog(1, bundle);
					                }
				                });
			                }
		                }

	                    final Button addButton = (Button) dialogView
			                    .findViewById(R.id.Button_add_bus);
	                    addButton.setOnClickListener(new Button.OnClickListener() {

		                    @Override
		                    public void onClick(View v) {
			                    // Fields are looked up at click time from dialogView, so they read
			                    // whatever the user typed after the prefill below.
			                    final AutoCompleteTextView transportName = (AutoCompleteTextView) dialogView
					                    .findViewById(R.id.AutoCompleteTextView_transport_name);
			                    String transportNameText = transportName.getText()
					                    .toString().trim();
			                    // Validation order: an empty trimmed name stops with a toast
			                    // before seats are checked; only emptiness is tested, not whether
			                    // seats is numeric, and the phone may be left blank.
			                    if (TextUtils.isEmpty(transportNameText)) {
				                    ToastUtils.show(
						                    context.getResources().getString(
								                    R.string.please_enter)
								                    + " "
								                    + context.getResources().getString(
								                    R.string.transportation_name),
						                    context, true);
			                    } else {
				                    final EditText driverSeats = (EditText) dialogView
						                    .findViewById(R.id.EditText_bus_open_seats);
				                    String driverSeatsText = driverSeats.getText().toString().trim();
				                    if (TextUtils.isEmpty(driverSeatsText)) {
					                    ToastUtils.show(
							                    context.getResources()
									                    .getString(R.string.please_enter)
									                    + " "
									                    + context.getResources().getString(
									                    R.string.open_seats), context, true);
				                    } else {
					                    final EditText driverPhone = (EditText) dialogView
							                    .findViewById(R.id.EditText_bus_phone);

					                    // context.alertDialog holds the edit dialog at this point,
					                    // so this closes the form before the request is sent.
					                    context.alertDialog.dismiss();
					                    HashMap<String, String> params = new HashMap<String, String>();
					                    // The request carries the schedule, the transport's id and
					                    // the trimmed form values; for example, a name typed as "
					                    // Bus 2 " is sent as "Bus 2".
					                    params.put("scheduleId", context.scheduleId);
					                    params.put("transportId", item.user.id);
					                    params.put("name", transportName.getText()
							                    .toString().trim());
					                    params.put("phone", driverPhone.getText()
							                    .toString().trim());
					                    params.put("openSeats", driverSeats.getText()
							                    .toString().trim());

					                    // The activity's request handler performs the actual
					                    // update; nothing here refreshes the list.
					                    context.getRequestHandler().editTransport(params);
				                    }
			                    }
		                    }
	                    });

	                    View cancelButton = dialogView
			                    .findViewById(R.id.Button_cancel);
	                    cancelButton.setOnClickListener(new Button.OnClickListener() {

		                    @Override
		                    public void onClick(View v) {
			                    // Cancel closes the edit dialog through the same shared slot.
			                    context.alertDialog.dismiss();
		                    }
	                    });
	                    // Touching the form background hides the soft keyboard; returning false
	                    // leaves the touch unconsumed.
	                    dialogView.setOnTouchListener(new View.OnTouchListener() {

		                    @Override
		                    public boolean onTouch(View v, MotionEvent event) {
			                    UiUtils.hideKeyboard(context, dialogView);
			                    return false;
		                    }
	                    });

	                    UiUtils.setDialogTitle(R.string.edit_transport, dialogView);
	                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
	                    alert.setIcon(R.drawable.ic_launcher).setView(dialogView)
			                    .setCancelable(true);
	                    // The slot still references the options dialog, already dismissed by the
	                    // tap handler, before it is replaced by the edit dialog.
	                    if (context.alertDialog != null)
		                    context.alertDialog.dismiss();
	                    context.alertDialog = alert.create();
	                    context.alertDialog.setCanceledOnTouchOutside(true);
	                    context.alertDialog.show();

	                    // The shared layout's add button is relabelled Update for the edit flow.
	                    addButton.setText(R.string.update);

	                    final AutoCompleteTextView name = (AutoCompleteTextView) dialogView.findViewById(R.id.AutoCompleteTextView_transport_name);
	                    final EditText openSeats = (EditText) dialogView.findViewById(R.id.EditText_bus_open_seats);
	                    final EditText phone = (EditText) dialogView.findViewById(R.id.EditText_bus_phone);

	                    // Concatenating with an empty string turns the seat count into text, for
	                    // example 4 becomes "4", so the form opens prefilled with the current
	                    // values.
	                    openSeats.setText(item.user.totalSeats+"");
	                    phone.setText(item.user.phone);
	                    name.setText(item.user.name);
                    }
                }
            });
            // Any dialog the activity is already showing is closed first, so only this options
            // menu remains on screen.
            if(context.alertDialog!= null)
            	context.alertDialog.dismiss();
            context.alertDialog = alert.create();
            context.alertDialog.setCanceledOnTouchOutside(true);
            context.alertDialog.show();
            }
            

        }
    }
