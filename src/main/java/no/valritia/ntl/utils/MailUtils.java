/*
 * Builds an ACTION_SEND intent for an email to one address, with subject and body, and an optional
 * single CC. A null cc leaves the CC extra null.
 */
package no.valritia.ntl.utils;

import android.content.Context;
import android.content.Intent;

public class MailUtils {

	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
		intent.setType("message/rfc822");
		return intent;
	}
}
