package mobi.fenririx.mobile.model;

import android.database.sqlite.SQLiteDatabase;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.AppAbstract;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.IProjectClasses;
import mobi.fenririx.mobile.db.DbOpenHelper;
import mobi.fenririx.mobile.db.DbSpec;
import mobi.fenririx.mobile.model.auth.Auth;

import org.apache.http.cookie.Cookie;

/**
 * The app's start (AppAbstract) with the model's parts as App joins them, for tests while App itself
 * does not compile yet.
 */
public class ModelTestApp extends AppAbstract implements CommonApp {

	private Auth auth;
	private HttpClient httpClient;
	private SQLiteDatabase db;

	@Override
	public synchronized Auth getAuth() {
		if (auth == null) {
			auth = new Auth(this);
		}
		return auth;
	}

	@Override
	public synchronized HttpClient getDefaultHttpClient() {
		if (httpClient == null) {
			httpClient = new HttpClient(this);
			Cookie cookie = getAuth().getCookie();
			if (cookie != null) {
				httpClient.client().getCookieStore().addCookie(cookie);
			}
		}
		return httpClient;
	}

	@Override
	public synchronized SQLiteDatabase getDb() {
		if (db == null) {
			db = new DbOpenHelper(new DbSpec(), this).getWritableDatabase();
		}
		return db;
	}

	@Override
	public String getFlurryApiKey() {
		return null;
	}

	@Override
	public IProjectClasses projectClasses() {
		return null;
	}

	@Override
	public String getContentProviderAuthority() {
		return null;
	}

	@Override
	public String[] getFacebookReadPermissions() {
		return new String[0];
	}

	@Override
	public String[] getFacebookWritePermissions() {
		return new String[0];
	}

	@Override
	public String getPublicKey() {
		return null;
	}
}
