package mobi.fenririx.mobile.model.social.bcam;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.auth.Auth;

/**
 * The logged-in user's own profile, cached in the file profile.dat across starts. It is set by
 * the log-in and reloaded from the server on request; each change posts Updated.
 */
public class Profile {

	public static class Updated extends Message {
		public final BCUser newProfile;

		public Updated(BCUser newProfile) {
			this.newProfile = newProfile;
		}
	}

	private static final String FILE_NAME = "profile.dat";

	private static Profile instance;

	private final Context context;
	private BCUser profile;
	private boolean updating;

	public static synchronized Profile getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Profile(context.getApplicationContext());
		}
		return instance;
	}

	private Profile(Context context) {
		this.context = context;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = context.openFileInput(FILE_NAME);
			in = new ObjectInputStream(fis);
			profile = (BCUser) in.readObject();
		} catch (Exception e) {
			// no profile cached yet
		} finally {
			Utils.closeSilently(in);
			Utils.closeSilently(fis);
		}
	}

	/**
	 * The cached profile of the logged-in user; null when nobody is logged in or it was never
	 * loaded.
	 */
	public synchronized BCUser getProfile() {
		Auth auth = CommonApp.Util.getCommonApp(context).getAuth();
		if (profile == null || !auth.isLoggedIn() || !Long.toString(auth.getUserId()).equals(profile.uid)) {
			return null;
		}
		return profile;
	}

	public synchronized boolean isUpdating() {
		return updating;
	}

	/** Caches the user (null clears it) and posts Updated. */
	public void setProfile(BCUser user) {
		synchronized (this) {
			profile = user;
			if (user == null) {
				context.deleteFile(FILE_NAME);
			} else {
				FileOutputStream fos = null;
				ObjectOutputStream out = null;
				try {
					fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
					out = new ObjectOutputStream(fos);
					out.writeObject(user);
				} catch (IOException e) {
					Log.e(e);
				} finally {
					Utils.closeSilently(out);
					Utils.closeSilently(fos);
				}
			}
		}
		new Updated(user).post();
	}

	/**
	 * Reloads the logged-in user's profile in the background, once at a time. Updated is posted
	 * also when the load fails, with the profile as it was.
	 */
	public void requestUpdate() {
		CommonApp app = CommonApp.Util.getCommonApp(context);
		Auth auth = app.getAuth();
		synchronized (this) {
			if (updating || !auth.isLoggedIn()) {
				return;
			}
			updating = true;
		}
		new LoadProfileTask(Long.toString(auth.getUserId()), app.getDefaultHttpClient()).execute(new CallbackAsyncTask.Callback<BCUser>() {
			@Override
			public void onFinish(CallbackAsyncTask<BCUser> task, BCUser result, Throwable throwable) {
				synchronized (Profile.this) {
					updating = false;
				}
				if (throwable != null) {
					Log.e(throwable);
					new Updated(getProfile()).post();
				} else {
					setProfile(result);
				}
			}
		});
	}
}
