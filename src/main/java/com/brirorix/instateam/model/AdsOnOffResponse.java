/*
 * Response carrying per-feature on/off flags keyed by name, plus the ad settings.
 */
package com.brirorix.instateam.model;

import java.util.HashMap;

public class AdsOnOffResponse extends CommonResponse {

    public HashMap<String, Boolean> userFeatures;
    public AdsSettings settings;
}
