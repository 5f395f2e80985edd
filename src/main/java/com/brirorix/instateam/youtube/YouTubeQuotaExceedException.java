/*
 * Unchecked signal that the API reported quotaExceeded.
 */
package com.brirorix.instateam.youtube;

class YouTubeQuotaExceedException extends RuntimeException {
    YouTubeQuotaExceedException(String message) {
        super(message);
    }
}
