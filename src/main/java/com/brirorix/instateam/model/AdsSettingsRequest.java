/*
 * Request body that wraps one AdsSettings object to send to the server.
 */
package com.brirorix.instateam.model;

public class AdsSettingsRequest {

    public AdsSettingsRequest() {
    }

    public AdsSettings settings;
}
