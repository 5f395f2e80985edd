/*
 * Unchecked carrier for a user-recoverable auth failure. It keeps the original exception so the
 * service can forward that exception's intent.
 */
package com.brirorix.instateam.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class YouTubeAuthException extends RuntimeException {
    UserRecoverableAuthIOException recoverableException;

    YouTubeAuthException(String message, UserRecoverableAuthIOException recoverableException) {
        super(message);
        this.recoverableException = recoverableException;
    }
}
