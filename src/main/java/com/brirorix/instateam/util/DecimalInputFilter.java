/*
 * Limits an edit field to a decimal number with at most integerDigits digits before the point and
 * decimalPlaces after it. filter rebuilds the text the edit would produce and accepts it only if
 * that whole text matches the pattern.
 */
package com.brirorix.instateam.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * This is a custom filter that takes max areas e.g. for an area input of UP TO 999999.99 :- setFilters
 * (new DecimalInputFilter(6,2);
 */
public class DecimalInputFilter implements InputFilter {

    private final int decimalPlaces;
    private final int integerDigits;

    public DecimalInputFilter(int integerDigits, int decimalPlaces) {
        super();
        this.decimalPlaces = decimalPlaces;
        this.integerDigits = integerDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder(dest);
        builder.replace(dstart, dend, source.subSequence(start, end).toString());
        // integerDigits must be at least 1, or the pattern would hold {0,-1}. With (6,2),
        // "123456.78" passes and "123456.789" fails.
        if (!builder.toString().matches("(([0-9]{1})([0-9]{0," + (integerDigits - 1) + "})?)?(\\.[0-9]{0," + this.decimalPlaces + "})?")) {
            // A rejected deletion returns the removed text so it stays, and a rejected insertion
            // returns "" so nothing is added.
            if (source.length() == 0) {
                return dest.subSequence(dstart, dend);
            } else {
                return "";
            }
        }
        return null;
    }
}
