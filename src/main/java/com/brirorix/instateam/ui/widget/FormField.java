package com.brirorix.instateam.ui.widget;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * One input of a form: its text box, the layout that shows its error, and the rule its value must
 * pass.
 */
public class FormField {

    public interface ValidationRule {
        boolean isValid(String value);

        /** The message for an invalid value. */
        String getErrorMessage(String value);
    }

    private final TextInputLayout layout;
    private final EditText editText;
    private final ValidationRule rule;

    public FormField(TextInputLayout layout, EditText editText, ValidationRule rule) {
        this.layout = layout;
        this.editText = editText;
        this.rule = rule;
    }

    /** The typed text without leading and trailing spaces. */
    public String getValue() {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Checks the value against the rule. An invalid value shows the rule's message on the layout
     * and takes the focus; a valid one clears the message.
     */
    public boolean validate() {
        String value = getValue();
        if (rule != null && !rule.isValid(value)) {
            layout.setError(rule.getErrorMessage(value));
            editText.requestFocus();
            return false;
        }
        layout.setError(null);
        return true;
    }
}
