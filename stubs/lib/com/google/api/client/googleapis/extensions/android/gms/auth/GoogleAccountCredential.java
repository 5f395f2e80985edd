/*
 * Stand-in for google-api-client-android's GoogleAccountCredential (the Google account token that the
 * YouTube upload sends), written for this app's callers. The served class asks Google Play services on
 * the phone for an OAuth token (GoogleAuthUtil, over IPC, with no server address to point elsewhere);
 * that sign-in service is not rebuilt here. This one keeps the account chosen on the phone and hands
 * the upload a plain token naming that account. It shadows the served class, whose jar stays for the
 * exception classes the app catches.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;
import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private Account selectedAccount;

    GoogleAccountCredential(Context context) {
        this.context = context;
    }

    /** A credential for the OAuth 2.0 scopes given (the stand-in's token grants them all). */
    public static GoogleAccountCredential usingOAuth(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    /** The token is handed out at once here: there is nothing to back off from. */
    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    /** Selects the phone's Google account of that name; none when the phone has no such account. */
    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        selectedAccount = null;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) selectedAccount = account;
        }
        return this;
    }

    public final String getSelectedAccountName() {
        return selectedAccount == null ? null : selectedAccount.name;
    }

    /** The system's picker of the phone's Google accounts. */
    public final Intent newChooseAccountIntent() {
        return AccountPicker.newChooseAccountIntent(selectedAccount, null, new String[] {"com.google"}, true, null, null, null, null);
    }

    /** The selected account's token. */
    public String getToken() throws IOException, GoogleAuthException {
        if (selectedAccount == null) throw new GoogleAuthException("No Google account is selected.");
        return "stand-in." + selectedAccount.name;
    }

    /** Each request carries the account's token as its bearer authorization. */
    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(r -> {
            try {
                r.getHeaders().setAuthorization("Bearer " + getToken());
            } catch (GoogleAuthException e) {
                throw new GoogleAuthIOException(e);
            }
        });
    }
}
