/*
 * Form screen that adds a manager to an event from a first name, last name and email. bindViews
 * sets up a FormField validator for each input and the add button. A tap validates the three
 * fields, builds a PostAddManager and hands it to ManagerRequest. ManagerRequest checks that it is
 * attached and online, sends a Retrofit call with a one-item list, and reports the result in
 * dialogs or messages. Its activity reference is set in onResume and cleared in onPause; the
 * network callbacks check it before touching the UI. The addInProgress flag blocks duplicate sends
 * while a call is in flight.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PostAddManager;
import com.brirorix.instateam.model.RequestManagerHolder;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.FormField;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddManagerActivity extends BaseActivity {
    /**
     * Read from the intent extra on first creation and from saved state after recreation. It may
     * stay null if the intent carried no extras. It is passed as the event argument of the add
     * call.
     */
    private String eventId;
    /**
     * Created in onCreate before onResume attaches the activity. getManagerRequest rebuilds it if
     * it is ever null.
     */
    private ManagerRequest managerRequest;
    /**
     * A flag to track if add operation is in progress.
     */
    private boolean addInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("AddManagerActivity", "onCreate()");
        this.setContentView(R.layout.activity_add_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        managerRequest = new ManagerRequest();

        // After recreation, the saved value is used and the intent is not read again.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            if (null != intent && null != intent.getExtras()) {
                this.eventId = intent.getStringExtra("AddManagerActivity#EVENT_ID");
            }
        } else {
            this.eventId = savedInstanceState.getString("AddManagerActivity#EVENT_ID");
        }

        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("AddManagerActivity", "onCreateOptionsMenu()");
        // Removes any items already in the menu before the base class handles it.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("AddManagerActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first Search press and a long Menu press so they go no further. Every other
        // key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("AddManagerActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation finishes the screen, and the item is still passed to the base
                // class for its own result.
                this.finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("AddManagerActivity", "onPause()");
        // Detaching here makes any in-flight callback take its detached branch, which updates
        // state but shows no dialog. onResume attaches the activity again.
        getManagerRequest().setActivity(null);
        // The visible dialog is closed while the activity is paused.
        this.dismissActiveDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("AddManagerActivity", "onResume()");
        getManagerRequest().setActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the event id under the same key onCreate reads back.
        outState.putString("AddManagerActivity#EVENT_ID", this.eventId);
        super.onSaveInstanceState(outState);
    }

    private void dismissActiveDialog() {
        Logger.logLine("AddManagerActivity", "dismissActiveDialog()");
        // alertDialog is the BaseActivity dialog field; it is null if no dialog has been assigned.
        if (null != this.alertDialog) {
            this.alertDialog.dismiss();
        }
    }

    private void bindViews() {
        Logger.logMessage("AddManagerActivity", "bindViews()");

        final TextInputLayout firstNameTextInputLayout = this.findViewById(R.id.TextInputLayout_first_name);
        final TextInputEditText firstNameTextInputEditText = this.findViewById(R.id.TextInputEditText_first_name);
        // The first name is valid only if it is non-empty. getErrorMessage returns null for a
        // valid value.
        final FormField firstName = new FormField(
                firstNameTextInputLayout,
                firstNameTextInputEditText,
                new FormField.ValidationRule() {
                    @Override
                    public boolean isValid(String value) {
                        return (!TextUtils.isEmpty(value));
                    }

                    @Override
                    public String getErrorMessage(String value) {
                        String msg = null;
                        if (TextUtils.isEmpty(value)) {
                            msg = AddManagerActivity.this.getResources().getString(R.string.enter_first_name);
                        }
                        return msg;
                    }
                });

        final TextInputLayout lastNameTextInputLayout = this.findViewById(R.id.TextInputLayout_last_name);
        final TextInputEditText lastNameTextInputEditText = this.findViewById(R.id.TextInputEditText_last_name);
        final FormField lastName = new FormField(
                lastNameTextInputLayout,
                lastNameTextInputEditText,
                new FormField.ValidationRule() {
                    @Override
                    public boolean isValid(String value) {
                        return (!TextUtils.isEmpty(value));
                    }

                    @Override
                    public String getErrorMessage(String value) {
                        String msg = null;
                        if (TextUtils.isEmpty(value)) {
                            msg = AddManagerActivity.this.getResources().getString(R.string.enter_last_name);
                        }
                        return msg;
                    }
                });

        final TextInputLayout emailTextInputLayout = this.findViewById(R.id.TextInputLayout_email_id);
        final TextInputEditText emailTextInputEditText = this.findViewById(R.id.TextInputEditText_email_id);
        final FormField email = new FormField(
                emailTextInputLayout,
                emailTextInputEditText,
                new FormField.ValidationRule() {
                    @Override
                    public boolean isValid(String value) {
                        // The email must be non-empty and pass EmailUtils.isValidEmail with true
                        // as its second argument. The error text tells an empty field apart from a
                        // badly formed one.
                        return (!TextUtils.isEmpty(value) && EmailUtils.isValidEmail(value, true));
                    }

                    @Override
                    public String getErrorMessage(String value) {
                        String msg = null;
                        if (TextUtils.isEmpty(value)) {
                            msg = AddManagerActivity.this.getResources().getString(R.string.enter_email_id);
                        } else if (!EmailUtils.isValidEmail(value, true)) {
                            msg = AddManagerActivity.this.getResources().getString(R.string.invalid_email_id);
                        }
                        return msg;
                    }
                });

        final View addActionView = this.findViewById(R.id.TextView_add_action);
        addActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden using the first-name field, whichever field actually has
                // focus.
                TextInputEditText focusedEditText = findViewById(R.id.TextInputEditText_first_name);
                UiUtils.hideKeyboardAndRestore(AddManagerActivity.this, focusedEditText);
                // The && short-circuits, so checking stops at the first failing field. If the
                // first name is empty, the last name and email are not validated on this tap.
                boolean valid = firstName.validate() && lastName.validate() && email.validate();

                if (!valid) {
                    return;
                }

                PostAddManager postAddManager = new PostAddManager(firstName.getValue(), lastName.getValue(), email.getValue());
                // Going through getManagerRequest guarantees a non-null helper.
                getManagerRequest().addManager(postAddManager);
            }
        });

        this.findViewById(R.id.ScrollView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the scroll area hides the keyboard.
                TextInputEditText focusedEditText = AddManagerActivity.this.findViewById(R.id.TextInputEditText_first_name);
                UiUtils.hideKeyboardAndRestore(AddManagerActivity.this, focusedEditText);
                // FALSE so that other views too get touch events.
                return (false);
            }
        });

        final TextInputEditText firstNameEditText = this.findViewById(R.id.TextInputEditText_first_name);
        // The keyboard is also hidden once when the views are first bound.
        UiUtils.hideKeyboardAndRestore(this, firstNameEditText);
    }

    private ManagerRequest getManagerRequest() {
        if (null == this.managerRequest) {
            this.managerRequest = new ManagerRequest();
        }
        return (this.managerRequest);
    }

    /**
     * Sends the add-manager request. The activity field serves as the attached-or-paused marker
     * for each callback.
     */
    class ManagerRequest {
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns true if the activity is active and network is available, false otherwise.
         */
        private boolean checkNetwork() {
            boolean retValue = true;
            // Returns false with no alert when detached or finishing. Only a missing network shows
            // the alert, after the progress indicator is hidden.
            if (null == this.activity || AddManagerActivity.this.isFinishing()) {
                retValue = false;
            } else {
                if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                    Logger.logMessage("AddManagerActivity", "isNetworkAvailable(): " + "No N/w Available");
                    AddManagerActivity.this.hideProgressIndicator();

                    AddManagerActivity.this.showAlertDialog(AddManagerActivity.this
                            .createAlertDialogBuilder()
                            .setTitle(R.string.network_not_available_title)
                            .setMessage(R.string.network_not_available_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AddManagerActivity.this.alertDialog.dismiss();
                                }
                            }));
                    retValue = false;
                }
            }
            return retValue;
        }

        void addManager(final PostAddManager postAddManager) {
            Logger.logMessage("AddManagerActivity", "addManager()");

            // A second tap while a request is in flight is ignored. The flag is reset on each exit
            // path below, so a later tap can try again.
            if (AddManagerActivity.this.addInProgress) {
                return;
            }
            AddManagerActivity.this.addInProgress = true;

            // Detached or finishing: the flag is released and nothing is sent. checkNetwork
            // repeats this test but does not reset the flag itself.
            if (null == this.activity || AddManagerActivity.this.isFinishing()) {
                AddManagerActivity.this.addInProgress = false;
                return;
            }

            if (!this.checkNetwork()) {
                AddManagerActivity.this.addInProgress = false;
                return;
            }

            AddManagerActivity.this.showProgressIndicator();

            final RequestManager.AttachmentService service = RequestManager.getInstance().getManagerService(this.activity);
            // The service takes a list, so the single manager is wrapped in a one-item list inside
            // RequestManagerHolder.
            final ArrayList<PostAddManager> postAddManagerList = new ArrayList<PostAddManager>();
            postAddManagerList.add(postAddManager);
            final Call<CommonResponse> call = service.addManager(AddManagerActivity.this.eventId,
                    new RequestManagerHolder(postAddManagerList));

            // The call is recorded in the activity's networkCalls list. Each callback path that
            // runs while the activity is not finishing removes it.
            AddManagerActivity.this.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call,
                                      Throwable caught) {
                    // A null activity means the screen was paused when the failure arrived. If the
                    // screen is not finishing, progress, the flag and the tracked call are still
                    // cleared so the form works after resume, but no dialog is shown.
                    if (null == activity) {
                        if (!AddManagerActivity.this.isFinishing()) {
                            AddManagerActivity.this.hideProgressIndicator();
                            AddManagerActivity.this.addInProgress = false;
                            AddManagerActivity.this.networkCalls.remove(call);
                        }
                        return;
                    }

                    AddManagerActivity.this.networkCalls.remove(call);
                    Logger.logMessage("AddManagerActivity", "addManager(): " + "ERROR Case");
                    AddManagerActivity.this.hideProgressIndicator();
                    AddManagerActivity.this.addInProgress = false;

                    // A cancelled call fails silently; only other failures show the network error
                    // dialog.
                    if (!call.isCanceled()) {
                        AddManagerActivity.this.showAlertDialog(AddManagerActivity.this
                                .createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AddManagerActivity.this.alertDialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call,
                                       Response<CommonResponse> response) {
                    // Same detached handling as onFailure: state is cleaned up unless the activity
                    // is finishing, and no result is shown.
                    if (null == activity) {
                        if (!AddManagerActivity.this.isFinishing()) {
                            AddManagerActivity.this.hideProgressIndicator();
                            AddManagerActivity.this.addInProgress = false;
                            AddManagerActivity.this.networkCalls.remove(call);
                        }
                        return;
                    }

                    AddManagerActivity.this.networkCalls.remove(call);
                    AddManagerActivity.this.addInProgress = false;

                    Logger.logMessage("AddManagerActivity", "addManager(): " + "Success Case");
                    AddManagerActivity.this.hideProgressIndicator();

                    // There are three outcomes: an HTTP success with a body, an HTTP error with an
                    // error body, or no response at all. An HTTP success with a null body shows
                    // nothing.
                    if (null != response && response.isSuccessful()) {
                        final CommonResponse postTeamResponse = response.body();
                        if (null != postTeamResponse) {
                            // Only a body status of 200 counts as added. Any other status shows
                            // the server's error message if one is present, and otherwise shows
                            // nothing.
                            if (postTeamResponse.status == 200) {
                                AddManagerActivity.this.showAlertDialog(AddManagerActivity.this
                                        .createAlertDialogBuilder()
                                        .setTitle(R.string.manager_added_successfully)
                                        .setMessage(R.string.want_to_add_new_manager)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Yes clears all three fields so another manager can
                                                // be entered for the same event, which keeps its
                                                // event id.
                                                AddManagerActivity.this.alertDialog.dismiss();

                                                final TextInputEditText firstNameTextInputEditText =
                                                        findViewById(R.id.TextInputEditText_first_name);
                                                firstNameTextInputEditText.setText(null);

                                                final TextInputEditText lastNameTextInputEditText =
                                                        findViewById(R.id.TextInputEditText_last_name);
                                                lastNameTextInputEditText.setText(null);

                                                final TextInputEditText emailTextInputEditText =
                                                        findViewById(R.id.TextInputEditText_email_id);
                                                emailTextInputEditText.setText(null);
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AddManagerActivity.this.alertDialog.dismiss();

                                                // No ends the screen after the successful add.
                                                AddManagerActivity.this.finish();
                                            }
                                        }));
                            } else {
                                Logger.logMessage("AddManagerActivity", "addManager(): " + "Success Case: error case");
                                // Error Case
                                if (null != postTeamResponse.error) {
                                    Logger.logMessage("AddManagerActivity", "code = " + postTeamResponse.error.code);
                                    Logger.logMessage("AddManagerActivity", "msg = " + postTeamResponse.error.msg);
                                    AddManagerActivity.this.showMessageText(postTeamResponse.error.msg);
                                }
                            }
                        }
                    } else if (null != response) {
                        Logger.logMessage("AddManagerActivity", "addManager(): " + "Un-success Case: " + response.message());
                        // The error body is parsed as a CommonResponse. If it yields no error
                        // object, a generic add-failed message is shown instead.
                        CommonResponse postTeamResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (null != postTeamResponse && null != postTeamResponse.error) {
                            Logger.logMessage("AddManagerActivity", "code = " + postTeamResponse.error.code);
                            Logger.logMessage("AddManagerActivity", "msg = " + postTeamResponse.error.msg);
                            AddManagerActivity.this.showMessageText(postTeamResponse.error.msg);
                        } else {
                            AddManagerActivity.this.showMessageRes(R.string.network_error_add_manager_failed);
                        }
                    } else {
                        Logger.logMessage("AddManagerActivity", "addManager(): " + "Un-success Case");
                        // With no response object, only the generic add-failed message is shown.
                        AddManagerActivity.this.showMessageRes(R.string.network_error_add_manager_failed);
                    }
                }
            });
        }
    }
}
