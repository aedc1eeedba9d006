/*
 * Application object that owns the app-wide singletons and startup wiring. onCreate stores the
 * instance in a static field, lets the base class run its setup, then starts crash reporting, sets
 * logging and assertion flags, and runs GCM registration. Static getters lazily build the database
 * helper, the auth object and the HTTP client, all from that stored instance. The HTTP client
 * depends on the auth object, because it is seeded with the auth cookie.
 */
package mobi.fenririx.mobile.common;

import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.widgets.customfonttext.Fonts;
import mobi.fenririx.common.widgets.customfonttext.FontsProvider;
import mobi.fenririx.mobile.db.DbOpenHelper;
import mobi.fenririx.mobile.db.DbSpec;
import mobi.fenririx.mobile.model.auth.Auth;

import org.apache.http.cookie.Cookie;

public class App extends AppAbstract implements FontsProvider, CommonApp {

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	private static String[] PERMISSIONS_READ = new String[] { "user_photos", "read_stream", "email", "friends_actions:instapp", "user_likes", "user_friends", "friends_likes", "friends_photos" };
	private static String[] PERMISSIONS_WRITE = new String[] { "publish_stream", "publish_actions" };
	
	private Fonts fonts;
	
	@Override
	public String getFlurryApiKey() {
		return FLURRY_API_KEY;
	}
	
	/**
	 * Shared across instances and created on first request; with no lock, two threads racing here
	 * may each build one.
	 */
	private static IProjectClasses projectClasses;
	@Override
	public IProjectClasses projectClasses() {
		if (projectClasses == null) {
			projectClasses = new ProjectClasses();
		}
		return projectClasses;
	}
	
	@Override
	public Auth getAuth() {
		return getAuthStatic();
	}

	@Override
	public SQLiteDatabase getDb() {
		return db();
	}

	@Override
	public String getContentProviderAuthority() {
		return "mobi.fenririx.valentine.contentprovider";
	}

	
	private static App self;
	
	public static App context() {
		return self();
	}

	/**
	 * Each call returns the helper's writable database; the helper itself is built once, behind
	 * the lock.
	 */
	private static DbOpenHelper dbOpenHelper;
	public static SQLiteDatabase db() {
		if (dbOpenHelper == null) {
			synchronized (dbOpenHelperLock) {
				if (dbOpenHelper == null) {
					dbOpenHelper = new DbOpenHelper(new DbSpec(), self());
				}
			}
		}
		return dbOpenHelper.getWritableDatabase();
	}
	private static final Object dbOpenHelperLock = new Object();
	

	/**
	 * The client is fully built and seeded with any auth cookie before it is assigned, so readers
	 * of this volatile field see only a finished client.
	 */
	private static volatile HttpClient httpClient;
	public static HttpClient getHttpClient() {
		if (httpClient == null) {
			synchronized (httpClientLock) {
				if (httpClient == null) {
					HttpClient client = new HttpClient(self());
					// Forces the auth object to be created first; when there is no cookie, the
					// client starts without one.
					Cookie authCookie = getAuthStatic().getCookie();
					if (authCookie != null) {
						client.client().getCookieStore().addCookie(authCookie);
					}
					httpClient = client;
				}
			}
		}
		return httpClient;
	}
	private static final Object httpClientLock = new Object();

	private static Auth auth;
	public static Auth getAuthStatic() {
		if (auth == null) {
			synchronized (authLock) {
				if (auth == null) {
					auth = new Auth(self());
				}
			}
		}
		return auth;
	}
	private static final Object authLock = new Object();
	
	@Override
	public void onCreate() {
		// Assigned before super.onCreate so static accessors such as db() and getAuthStatic() work
		// during the base setup and init() rather than throwing.
		self = this;
		super.onCreate();
		init();
	}

	@Override
	public Fonts getFonts() {
		if (fonts == null) {
			// Built on first use and not guarded, unlike the static singletons.
			fonts = new Fonts(this);
		}
		return fonts;
	}

	@Override
	public HttpClient getDefaultHttpClient() {
		return getHttpClient();
	}

	@Override
	public String[] getFacebookReadPermissions() {
		return PERMISSIONS_READ;
	}

	@Override
	public String[] getFacebookWritePermissions() {
		return PERMISSIONS_WRITE;
	}

	@Override
	public String getPublicKey() {
		return "YOUR_PLAY_LICENSE_PUBLIC_KEY";
	}

	private void init() {
		Crashlytics.start(this);
		Log.setDebugMode(false);
		Log.setLogTag(getPackageName());
		AssertDebug.setDebugMode(false);
		initGcm();
		FlurryAgent.setReportLocation(false);
	}
	
	private void initGcm() {
		try {
			// Devices without GCM support throw here; the error is swallowed and registration is
			// still attempted below.
			GCMRegistrar.checkDevice(this);
		} catch (UnsupportedOperationException e) {
			// GCM is not supported on this device
		}
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty ID means the device has no registration yet, so it starts one; otherwise it
		// only re-sends an existing ID to the server, and only for a logged-in, non-phantom user.
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
				if (getAuthStatic().isLoggedInNotPhantom()) {
					new GcmIntentServiceValentine.RegisterOnServerTask(this, regId).execute();
				}
			}
		}
	}

	
	/**
	 * Throws IllegalStateException if called before onCreate has stored the instance.
	 */
	private static App self() {
		if (self == null) {
			throw new IllegalStateException();
		}
		return self;
	}
	
}
