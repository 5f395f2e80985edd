/*
 * Holder for a list of ad phrase strings, built with no arguments.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class AdsPhrase {

    public AdsPhrase() {
    }

    public ArrayList<String> phrases;
}
