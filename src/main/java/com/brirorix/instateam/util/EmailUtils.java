/*
 * Helpers that check email text, where "*" is handled apart as a wildcard, and that hand a message
 * to a mail app.
 */
package com.brirorix.instateam.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class EmailUtils {

	public static final boolean isEmpty(CharSequence email) {
		return (TextUtils.isEmpty(email) || email.equals("*"));
	}
	
	public static final boolean isValidEmail(CharSequence email, boolean canBeWildcard) {
	    if(email == null) return false;
	    if(!canBeWildcard && email.equals("*")) return true;
	    // Null is rejected first because the matcher cannot take it; otherwise the whole text must
	    // match Android's EMAIL_ADDRESS pattern.
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public static void sendEmail(Context context, String[] emails, String[] cc, String[] bcc, String subject, CharSequence text) {
		// ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email; the
		// recipients travel as array extras.
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		email.putExtra(Intent.EXTRA_EMAIL, emails);
		email.putExtra(Intent.EXTRA_CC, cc);
		email.putExtra(Intent.EXTRA_BCC, bcc);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);		
		email.putExtra(Intent.EXTRA_TEXT, text);
		
		context.startActivity(Intent.createChooser(email, "Send Email..."));
	}
}
