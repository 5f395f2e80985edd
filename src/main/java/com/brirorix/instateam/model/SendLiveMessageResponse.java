/*
 * Response carrying the LiveMessage returned after sending.
 */
package com.brirorix.instateam.model;

public class SendLiveMessageResponse extends CommonResponse {
    public LiveMessage liveMessage;
}
