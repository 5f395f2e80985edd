/*
 * Flags for four ad kinds: banner, interstitial, email and sponsor.
 */
package com.brirorix.instateam.model;

public class AdsSettings {

    public AdsSettings() {
    }

    public boolean banner;
    public boolean interstitial;
    public boolean email;
    public boolean sponsor;
}
