/*
 * Base Application setup shared by the app. On create it updates the decorations preference file
 * name, loads file directories, initializes the GL program with resources, and disables Flurry
 * logging before updating watermarks. It also holds a message handler that turns
 * authorization-required messages into a call on the app's Auth. onTerminate unloads the
 * directories that were loaded at startup.
 */
package mobi.fenririx.mobile.common;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.gl.Program;
import mobi.fenririx.mobile.model.api.AuthorizationRequiredReceived;

public class AppAbstract extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DecorationsSyncService.updatePrefFileName(this);
		FileDir.load(this);
		Program.init(this.getResources());
		FlurryAgent.setLogEnabled(false);
		// Any failure in the watermark update, including Errors, is discarded so app startup
		// continues.
		try {
			UpdateHelper.updateWatermarks(this);
		} catch (Throwable e) {
		}
	}

	/**
	 * Looks up the Auth through the CommonApp interface, so subclasses choose which Auth handles
	 * the error.
	 */
	private final Handler<AuthorizationRequiredReceived> authorizationRequiredReceivedHandler = new Handler<AuthorizationRequiredReceived>(AuthorizationRequiredReceived.class) {

		@Override
		protected void handle(AuthorizationRequiredReceived message) {
			CommonApp.Util.getCommonApp(AppAbstract.this).getAuth().handleAuthorizationRequiredError();
		}
	};

	@Override
	public void onTerminate() {
		super.onTerminate();
		FileDir.unload(this);
	}
	
	public final boolean isOnline() {
		return Utils.isNetworkAvailable(this);
	}
	
	
}
