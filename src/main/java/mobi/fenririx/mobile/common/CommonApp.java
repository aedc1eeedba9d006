package mobi.fenririx.mobile.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.auth.Auth;

/**
 * What the shared code asks of the running application: its log-in, HTTP client, database, the
 * activity classes of this project and its keys.
 */
public interface CommonApp {

	String getFlurryApiKey();

	IProjectClasses projectClasses();

	Auth getAuth();

	SQLiteDatabase getDb();

	String getContentProviderAuthority();

	HttpClient getDefaultHttpClient();

	String[] getFacebookReadPermissions();

	String[] getFacebookWritePermissions();

	String getPublicKey();

	class Util {
		/**
		 * The application of any context of this app, which implements CommonApp.
		 */
		public static CommonApp getCommonApp(Context context) {
			return (CommonApp) context.getApplicationContext();
		}
	}
}
