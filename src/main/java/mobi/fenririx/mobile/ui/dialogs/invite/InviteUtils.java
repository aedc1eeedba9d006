/*
 * Builds the plain-text share intent used for invites and keeps one referrer string in a private
 * preferences file, under a single key that the four static helpers write, check, read and remove.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import mobi.fenririx.mobile.common.R;

public class InviteUtils {
	
	private static final String KEY_REFERRER = "referrer";
	private static final String PREFERENCES_FILE_NAME = "model.auth_prefs";

	public static final Intent createInviteIntent(Context context, String uid) {
		Intent intent= new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// %3D is the URL-encoded "=", so the link's referrer parameter decodes to uid=<uid>; for
		// uid 42 the text ends in &referrer=uid%3D42.
		String referrer = "https://play.google.com/store/apps/details?id=" +
				context.getApplicationContext().getPackageName() + "&referrer=uid%3D" + uid;
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_dialog_messsage) + " " + referrer);
		return intent;
	}

	public static void saveReferrer(Context context, String referrer) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// apply updates the in-memory preferences at once and writes the file in the background,
		// so hasReferrer and getReferrer see the value right away.
		prefs.edit().putString(KEY_REFERRER, referrer).apply();
	}

	public static boolean hasReferrer(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.contains(KEY_REFERRER);
	}
	
	public static String getReferrer(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// An absent key yields an empty string, so callers need hasReferrer to tell a missing
		// referrer from a stored empty one.
		return prefs.getString(KEY_REFERRER, "");
	}
	
	public static void removeReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(KEY_REFERRER).apply();
	}
}
