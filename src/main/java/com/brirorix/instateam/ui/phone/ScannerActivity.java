/*
 * Scans ticket barcodes with a BarcodeReader fragment and opens TicketDetailActivity for each code
 * read, or for a ticket code or member email typed into a manual-entry dialog. Both paths pass the
 * same three extras: the code, the event id and the payment gateway. The two ids come from the
 * starting intent and are carried across recreation in the saved instance state. Scanning is
 * paused while an alert dialog is shown or the activity is paused, and it resumes when a dialog is
 * cancelled or dismissed or the activity resumes.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.vision.barcode.Barcode;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

public class ScannerActivity extends BaseActivity implements BarcodeReader.BarcodeReaderListener {

    private BarcodeReader barcodeReader;

    /**
     * This value is read from the ScannerActivity#STRING_EXTRA_FUNDRAISER_ID extra but forwarded
     * to TicketDetailActivity as its event id.
     */
    private String eventId;
    /**
     * It defaults to 0 when the starting intent lacks the extra, and it is saved and restored
     * together with eventId.
     */
    private int paymentGateway;

    /**
     * Called from {@link BarcodeReader}
     *
     * @param barcodes
     */
    @Override
    public void onScannedMultiple(final List<Barcode> barcodes) {
        // Multiple results are only logged, and no ticket screen is opened for them.
        Logger.logMessage("ScannerActivity", "onScannedMultiple(): size = " + barcodes.size());
    }

    /**
     * Called from {@link BarcodeReader}
     *
     * @param barcode: the result from {@link BarcodeReader}
     */
    @Override
    public void onScanned(final Barcode barcode) {

        // Each single scan beeps and then starts a TicketDetailActivity, using the barcode's
        // display value as the ticket code.
        barcodeReader.playBeep();

        Logger.logMessage("ScannerActivity", "onScanned(): code = " + barcode.displayValue);

        Intent intent = new Intent(this, TicketDetailActivity.class);
        intent.putExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL", barcode.displayValue);
        intent.putExtra("TicketDetailActivity#EVENT_ID", eventId);
        intent.putExtra("TicketDetailActivity#PAYMENT_GATEWAY", paymentGateway);
        startActivity(intent);
    }

    /**
     * Called from {@link BarcodeReader}
     */
    @Override
    public void onCameraPermissionDenied() {

        Logger.logMessage("ScannerActivity", "onCameraPermissionDenied()");

        ToastUtils.showToast(getString(R.string.camera_permission_denied), getApplicationContext(), false);

        // pauseScanning() is called and the overlay hidden together, as in the manual-entry and dialog paths.
        barcodeReader.pauseScanning();
        findViewById(R.id.ScannerOverlay).setVisibility(View.GONE);
    }

    /**
     * {@inheritDoc}
     *
     * @param alertDialogBuilder
     */
    @Override
    public void showAlertDialog(AlertDialog.Builder alertDialogBuilder) {
        // The listeners attach to whatever alertDialog holds after the super call, so it must be
        // the dialog just shown. Cancel and dismiss both call resumeScanning() and show the overlay again.
        super.showAlertDialog(alertDialogBuilder);
        // The pause comes after the super call, so scanning stops for every dialog shown this way,
        // including the manual-entry dialog and the empty-code prompt.
        barcodeReader.pauseScanning();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                barcodeReader.resumeScanning();
                findViewById(R.id.ScannerOverlay).setVisibility(View.VISIBLE);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                barcodeReader.resumeScanning();
                findViewById(R.id.ScannerOverlay).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.logMessage("ScannerActivity", "onCreate()");

        setContentView(R.layout.activity_scanner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fresh start reads the ids from the intent extras, while a recreation reads them from
        // the bundle written in onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                eventId = intent.getStringExtra("ScannerActivity#STRING_EXTRA_FUNDRAISER_ID");
                paymentGateway = intent.getIntExtra("ScannerActivity#PAYMENT_GATEWAY", 0);
            }
        } else {
            eventId = savedInstanceState.getString("ScannerActivity#STRING_EXTRA_FUNDRAISER_ID");
            paymentGateway = savedInstanceState.getInt("ScannerActivity#PAYMENT_GATEWAY");
        }

        // The fragment is looked up only after setContentView, because it comes from that layout,
        // and the beep setting and every later scanning call depend on it.
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_fragment);

        //customize the scanner's beep sound
        barcodeReader.setBeepSoundFile("beep_scan.wav");

        findViewById(R.id.TextView_enter_code_manually_action).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Scanning stops and the overlay hides before the entry dialog opens. The cancel
                // and dismiss listeners added in showAlertDialog later restore both.
                barcodeReader.pauseScanning();
                findViewById(R.id.ScannerOverlay).setVisibility(View.GONE);

                final View containerView = LayoutInflater.from(ScannerActivity.this).inflate(R.layout.dialog_enter_ticket_code_email, null);
                UiUtils.setDialogTitle(R.string.get_ticket_detail, containerView.findViewById(R.id.RelativeLayout_title_container_ref));

                final EditText codeField = (EditText) containerView.findViewById(R.id.EditText_ticket_code_or_email);

                showAlertDialog(createAlertDialogBuilder().setView(containerView).setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismissing fires the listener set in showAlertDialog, which resumes
                        // scanning and shows the overlay again.
                        alertDialog.dismiss();
                        UiUtils.hideKeyboardAndRestore(ScannerActivity.this, codeField);

                        final String code = codeField.getText().toString().trim();
                        // An empty or whitespace-only entry shows a prompt dialog instead of the
                        // ticket screen. That prompt also goes through showAlertDialog, so
                        // scanning pauses again until it closes.
                        if (TextUtils.isEmpty(code)) {

                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_ticket_code_or_member_email_id).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    alertDialog.dismiss();
                                }
                            }));

                        } else {
                            Intent intent = new Intent(ScannerActivity.this, TicketDetailActivity.class);
                            intent.putExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL", code);
                            intent.putExtra("TicketDetailActivity#EVENT_ID", eventId);
                            intent.putExtra("TicketDetailActivity#PAYMENT_GATEWAY", paymentGateway);
                            startActivity(intent);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        alertDialog.dismiss();
                        UiUtils.hideKeyboardAndRestore(ScannerActivity.this, codeField);
                    }
                }));
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is cleared before the super call, so any items already in it are removed.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation finishes this activity, and the item is still passed on to the super call.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {

        Logger.logMessage("ScannerActivity", "onPause()");

        // Any open dialog is dismissed when the activity pauses, so none is left showing over the
        // paused scanner.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        super.onPause();

        barcodeReader.pauseScanning();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {

        //first call this
        super.onResume();

        Logger.logMessage("ScannerActivity", "onResume()");

        // Scanning restarts on every resume, after the super call.
        barcodeReader.resumeScanning();
    }

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys match the ones read in onCreate, so a recreated activity gets the same event
        // id and payment gateway.
        savedInstanceState.putString("ScannerActivity#STRING_EXTRA_FUNDRAISER_ID", eventId);
        savedInstanceState.putInt("ScannerActivity#PAYMENT_GATEWAY", paymentGateway);
    }
}
