package mobi.fenririx.mobile.model.social.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.facebook.Session;

import java.util.Arrays;

import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.valentine.R;

/**
 * The Facebook session of the app (Facebook SDK) and the user's choice whether likes are posted to
 * the Facebook timeline.
 */
public class FacebookUtils {

	private static final String PREFERENCES_FILE_NAME = "model.facebook_prefs";
	private static final String SKIP_TIMELINE_KEY = "skip_timeline";

	/**
	 * The active session: the one open or opening, else a new one (which the SDK fills from its
	 * token cache).
	 */
	public static Session getSession(Context context) {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(context);
			Session.setActiveSession(session);
		}
		return session;
	}

	/** The token of the open session, or null. */
	public static String getAccessToken(Context context) {
		Session session = getSession(context);
		return session.isOpened() ? session.getAccessToken() : null;
	}

	/** Opens the session, showing Facebook's log-in when needed. */
	public static void showLoginDialog(Activity activity, Session.StatusCallback callback) {
		Session.openActiveSession(activity, true, callback);
	}

	/** Asks the user for the app's publish permissions on the open session. */
	public static void showPublishPermissionsDialog(Activity activity) {
		String[] permissions = CommonApp.Util.getCommonApp(activity).getFacebookWritePermissions();
		getSession(activity).requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList(permissions)));
	}

	/** Whether the user has answered if likes go to the timeline. */
	public static boolean hasSkipTimeLineOption(Context context) {
		return preferences(context).contains(SKIP_TIMELINE_KEY);
	}

	/** Likes are not posted to the timeline; false until the user says so. */
	public static boolean isSkipTimeLine(Context context) {
		return preferences(context).getBoolean(SKIP_TIMELINE_KEY, false);
	}

	public static void setSkipTimeLine(Context context, boolean skipTimeLine) {
		preferences(context).edit().putBoolean(SKIP_TIMELINE_KEY, skipTimeLine).commit();
	}

	/**
	 * Asks whether likes go to the timeline; either answer is stored and then given to onDone.
	 * Cancelling stores nothing.
	 */
	public static void showAskSkipTimeLineDialog(final Context context, final DialogInterface.OnClickListener onDone) {
		DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSkipTimeLine(context, which != DialogInterface.BUTTON_POSITIVE);
				if (onDone != null) {
					onDone.onClick(dialog, which);
				}
			}
		};
		new AlertDialog.Builder(context)
				.setMessage(R.string.facebook_share_likes)
				.setPositiveButton(R.string.post_to_friends_wall, onAnswer)
				.setNegativeButton(R.string.skip_share_title, onAnswer)
				.show();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
}
