/*
 * Checks DecimalInputFilter installed alone on an EditText: text whose result would exceed the
 * integer-digit or decimal-place limit, or hold a non-digit, is refused whole. A refused setText
 * leaves the field empty, while a refused append or delete leaves the old text in place.
 */
package com.brirorix.instateam.util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Amount fields (dues, prices, donations) take at most N integer digits and M decimals. */
@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    private static EditText amountField(int integerDigits, int decimalPlaces) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new DecimalInputFilter(integerDigits, decimalPlaces)});
        return field;
    }

    @Test
    public void keepsAmountsWithinDigitLimits() {
        EditText field = amountField(6, 2);
        field.setText("999999.99");
        assertEquals("999999.99", field.getText().toString());
        // Seven integer digits exceed the limit of six; setText filters against an empty
        // destination, so the refusal empties the field instead of keeping the previous amount.
        field.setText("1234567");
        assertEquals("", field.getText().toString());
        field.setText(".5");
        assertEquals(".5", field.getText().toString());

        field.setText("12.5");
        // Appending 67 would make three decimals, so the whole insertion is dropped rather than
        // cut to the one digit that fits; the lone 6 then fills the second place.
        field.getText().append("67");
        assertEquals("12.5", field.getText().toString());
        field.getText().append("6");
        assertEquals("12.56", field.getText().toString());
        field.getText().append("a");
        assertEquals("12.56", field.getText().toString());
    }

    @Test
    public void undoesDeletionThatLeavesInvalidAmount() {
        EditText field = amountField(2, 2);
        field.setText("12.56");
        field.getText().delete(2, 3); // "1256" has too many integer digits
        // Deletions pass through the filter too, and refusing this one keeps the removed dot.
        assertEquals("12.56", field.getText().toString());
        field.getText().delete(4, 5);
        assertEquals("12.5", field.getText().toString());
    }
}
