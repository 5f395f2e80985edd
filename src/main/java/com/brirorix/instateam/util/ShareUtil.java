/*
 * Starts the intents for sharing and shows the pickers that feed them. The invite dialog builds
 * one invite text and sends it down one of three paths: a direct email, the contact picker in
 * shareViaEmail, or the share sheet in share. The contact picker loads its contacts through
 * getEmailContacts and collects the user's picks through EmailContactAdapter. sendSms, share and
 * rateApp catch ActivityNotFoundException and show a toast instead. The launch counter is stored
 * in the app's shared preferences under APP_LAUNCH_COUNT.
 */
package com.brirorix.instateam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing out of the app: text and files through the share sheet, SMS and email (to contacts
 * picked from the device), team invites, the app's rating page, and the device details put into
 * support mails.
 */
public class ShareUtil {

    /** A device contact with an email address. */
    public static class EmailContact {
        public final String name;
        public final String email;
        /**
         * Changed in place by the adapter's click handler and read by getSelectedEmails, so a
         * selection survives rebinding and scrolling.
         */
        public boolean selected;

        public EmailContact(String name, String email) {
            this.name = name;
            this.email = email;
        }
    }

    public interface ContactSelectListener {
        void onContactSelected(int itemPos);
    }

    /** Lists email contacts, each row with an optional check box; a tap selects the row. */
    public static class EmailContactAdapter extends RecyclerView.Adapter<EmailContactAdapter.ContactHolder> {

        private final Context context;
        /**
         * This is the caller's own list, so selections are written into the EmailContact objects
         * the caller passed in. A null list is replaced with an empty one.
         */
        private final List<EmailContact> contacts;
        /**
         * False by default, which means a tap selects only one row.
         */
        private boolean multiSelect;
        private boolean showCheckBoxes;
        private ContactSelectListener contactSelectListener;

        public EmailContactAdapter(Context context, List<EmailContact> contacts) {
            this.context = context;
            this.contacts = contacts != null ? contacts : new ArrayList<EmailContact>();
        }

        /** With multi-select a tap toggles the row; without, a tap selects only that row. */
        public void setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
        }

        /**
         * Rebinds every row so the new visibility also applies to rows already on screen.
         */
        public void setShowCheckBoxes(boolean showCheckBoxes) {
            this.showCheckBoxes = showCheckBoxes;
            notifyDataSetChanged();
        }

        public void setContactSelectListener(ContactSelectListener listener) {
            this.contactSelectListener = listener;
        }

        /** The addresses of the selected contacts. */
        public String[] getSelectedEmails() {
            ArrayList<String> emails = new ArrayList<>();
            for (EmailContact contact : contacts) {
                if (contact.selected) {
                    emails.add(contact.email);
                }
            }
            // The addresses follow the contact list's order. With nothing selected the result is
            // an empty array, never null.
            return emails.toArray(new String[0]);
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is built in code: a check box, then the name above the email, with 8 dp of
            // padding all round.
            int padding = UiUtils.dpToPixels(8.0f);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            CheckBox checkBox = new CheckBox(context);
            // The check box takes no clicks or focus of its own, so a tap anywhere on the row
            // reaches the row's listener, and the box only mirrors contact.selected.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            row.addView(checkBox);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView nameText = new TextView(context);
            TextView emailText = new TextView(context);
            texts.addView(nameText);
            texts.addView(emailText);
            row.addView(texts);
            return new ContactHolder(row, checkBox, nameText, emailText);
        }

        @Override
        public void onBindViewHolder(final ContactHolder holder, int position) {
            EmailContact contact = contacts.get(position);
            holder.nameText.setText(contact.name);
            holder.emailText.setText(contact.email);
            holder.checkBox.setVisibility(showCheckBoxes ? View.VISIBLE : View.GONE);
            // Set on every bind because a recycled holder keeps the check state of the row it
            // showed before.
            holder.checkBox.setChecked(contact.selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at tap time rather than at bind time, since rows may have
                    // moved in between. NO_POSITION means the row is being removed, so the tap is
                    // ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (multiSelect) {
                        contacts.get(pos).selected = !contacts.get(pos).selected;
                    } else {
                        // Single select clears every other row; for example, tapping row 2 after
                        // row 0 leaves only row 2 selected.
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).selected = i == pos;
                        }
                    }
                    // Redraws all rows, because a single-select tap can change rows other than the
                    // one tapped.
                    notifyDataSetChanged();
                    if (contactSelectListener != null) {
                        contactSelectListener.onContactSelected(pos);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        static class ContactHolder extends RecyclerView.ViewHolder {
            final CheckBox checkBox;
            final TextView nameText;
            final TextView emailText;

            ContactHolder(View itemView, CheckBox checkBox, TextView nameText, TextView emailText) {
                super(itemView);
                this.checkBox = checkBox;
                this.nameText = nameText;
                this.emailText = emailText;
            }
        }
    }

    /**
     * The device's contacts that have an email address, sorted by name. Needs the contacts
     * permission; without it the list is empty.
     */
    public static ArrayList<EmailContact> getEmailContacts(Context context) {
        ArrayList<EmailContact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Queries email data rows rather than contacts, so a person with two addresses appears
            // twice, once for each address.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS},
                    null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC");
            // A null cursor from the query leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                String email = cursor.getString(1);
                // Rows without an address are dropped, but the name can still be null.
                if (!TextUtils.isEmpty(email)) {
                    contacts.add(new EmailContact(cursor.getString(0), email));
                }
            }
        } catch (RuntimeException e) {
            Logger.recordMessage("ShareUtil", "getEmailContacts(): " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /** Opens the SMS app to the given numbers (several joined by ';') with the text filled in. */
    public static void sendSms(Context context, String phones, String body) {
        // A null phones value gives a bare "smsto:" with no recipient, so the user picks one in
        // the SMS app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phones != null ? phones : "")));
        // With an empty body the message field is left blank.
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra("sms_body", body);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(R.string.activity_not_found, context, false);
        }
    }

    public static void shareViaSms(Activity activity, String message) {
        sendSms(activity, null, message);
    }

    public static void shareBySms(Activity activity, String message) {
        sendSms(activity, null, message);
    }

    /**
     * Shows the device's email contacts to pick recipients; OK opens the email app to them with the
     * subject and message. Without contacts the email app opens at once and no dialog is returned.
     */
    public static AlertDialog shareViaEmail(final Activity activity, final String subject, final String message) {
        ArrayList<EmailContact> contacts = getEmailContacts(activity);
        // With no contacts, or no permission to read them, the email app opens without any
        // recipients.
        if (contacts.isEmpty()) {
            EmailUtils.sendEmail(activity, null, null, null, subject, message);
            return null;
        }
        final EmailContactAdapter adapter = new EmailContactAdapter(activity, contacts);
        // With multi-select and check boxes, OK sends one email to every ticked address. If none
        // are ticked, OK passes an empty array.
        adapter.setMultiSelect(true);
        adapter.setShowCheckBoxes(true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new NpaLinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Cancel has no listener, so it only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.email)
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EmailUtils.sendEmail(activity, adapter.getSelectedEmails(), null, null, subject, message);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog shareByEmail(Activity activity, String subject, String message) {
        return shareViaEmail(activity, subject, message);
    }

    /**
     * A dialog (not yet shown) offering to invite someone to the team by email, SMS or any app.
     * The email goes straight to the given address when there is one.
     */
    public static AlertDialog createInviteDialog(final Activity activity, final String teamName, final String teamCode,
                                                 String teamId, final String teamLabel, final String email) {
        // Returns null without an activity, so callers must check for null before showing the
        // dialog.
        if (activity == null) {
            return null;
        }
        // The row order matters: which 0 is email, 1 is SMS, and anything else is the general
        // share sheet.
        final String[] items = {activity.getString(R.string.email), activity.getString(R.string.sms),
                activity.getString(R.string.see_all)};
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.share_via)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Built on each tap from a format string with four arguments (team label,
                        // download URL, team name, team code), followed by a blank line and the
                        // sent-from line.
                        String inviteText = String.format(activity.getString(R.string.share_team_code_msg_email_by_admin),
                                teamLabel, AppConfig.Urls.appDownloadUrl(), teamName, teamCode)
                                + "\n\n" + activity.getString(R.string.text_sent_from_android);
                        if (which == 0) {
                            String subject = activity.getString(R.string.share_team_code_email_subject);
                            if (!TextUtils.isEmpty(email)) {
                                EmailUtils.sendEmail(activity, new String[]{email}, null, null, subject, inviteText);
                            } else {
                                shareViaEmail(activity, subject, inviteText);
                            }
                        } else if (which == 1) {
                            // SMS uses its own shorter text, holding only the download URL and
                            // team code, and opens with no recipient.
                            shareViaSms(activity, String.format(activity.getString(R.string.share_team_code_msg_sms),
                                    AppConfig.Urls.appDownloadUrl(), teamCode));
                        } else {
                            // Passes no file, so share sends only the invite text through the
                            // share sheet, and the file type byte has no effect.
                            share((byte) -1, null, inviteText, null, activity);
                        }
                    }
                })
                .create();
    }

    /**
     * Shares through the share sheet: the file at fileUrl (a local path, or a URL whose picture the
     * image loader has in its disk cache) with the message as its text, or only the message when
     * there is no such file.
     */
    public static void share(byte fileType, String fileUrl, String message, ImageLoader imageLoader, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = null;
        // With an initialised image loader, fileUrl is used as a key in its disk cache, and
        // findInCache can give null for a URL that isn't cached. Otherwise fileUrl is taken as a
        // local path.
        if (!TextUtils.isEmpty(fileUrl)) {
            if (imageLoader != null && imageLoader.isInited()) {
                file = DiskCacheUtils.findInCache(fileUrl, imageLoader.getDiskCache());
            } else {
                file = new File(fileUrl);
            }
        }
        // A missing file falls back to a plain text share instead of failing.
        if (file != null && file.exists()) {
            String mimeType = FileSystemHelper.getMimeType(fileType);
            intent.setType(mimeType != null ? mimeType : "image/*");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        if (!TextUtils.isEmpty(message)) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        try {
            // The chooser makes the user pick the target app every time, instead of reusing a
            // default.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(R.string.activity_not_found, activity, false);
        }
    }

    public static void shareText(byte fileType, String fileUrl, String message, ImageLoader imageLoader, Activity activity) {
        share(fileType, fileUrl, message, imageLoader, activity);
    }

    public static void shareContent(byte fileType, String fileUrl, String message, ImageLoader imageLoader, Activity activity) {
        share(fileType, fileUrl, message, imageLoader, activity);
    }

    public static void shareFile(byte fileType, String fileUrl, String message, ImageLoader imageLoader, Activity activity) {
        share(fileType, fileUrl, message, imageLoader, activity);
    }

    /** Opens the app's page in the app store, or the download page when no store app is there. */
    public static void rateApp(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // The market: link needs a store app. Without one, the ActivityNotFoundException leads
            // to the web download URL, and if nothing can open that either, a toast is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.Urls.appDownloadUrl())));
            } catch (ActivityNotFoundException e2) {
                ToastUtils.showToast(R.string.activity_not_found, activity, false);
            }
        }
    }

    /** How often the app was launched before this call; each call counts one launch. */
    public static int getAppLaunchCount() {
        // Reads the counter and writes it back plus one in the same call, so two calls in one
        // launch count as two launches. For example, the first call ever returns 0 and stores 1.
        // commit writes synchronously.
        SharedPreferences prefs = PreferenceStore.getPrefs();
        int count = prefs.getInt("APP_LAUNCH_COUNT", 0);
        prefs.edit().putInt("APP_LAUNCH_COUNT", count + 1).commit();
        return count;
    }

    /** Device and app details for support mails: maker, model, Android version, app version. */
    public static String getDeviceInfo(Context context) {
        String appVersion = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version name followed by the version code in parentheses. On failure the value
            // stays empty and only the log records why.
            appVersion = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.logMessage("ShareUtil", "getDeviceInfo(): " + e);
        }
        // Gives three newline-separated lines: maker and model, Android release with its API
        // level, and the app version.
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nApp version: " + appVersion;
    }
}
