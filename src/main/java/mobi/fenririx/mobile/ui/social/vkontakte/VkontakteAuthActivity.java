/*
 * Runs the VK OAuth token login in a WebView and hands the outcome back to the caller as extras on
 * the activity result. setContentView in onCreate triggers onContentChanged, which wires up the
 * WebView and loads the authorize page. The WebViewClient checks every page start for the
 * blank.html redirect. handleResponse then parses the URL fragment, copies the token, expiry and
 * user id (or the error) onto the launching intent, and finishes with RESULT_OK.
 */
package mobi.fenririx.mobile.ui.social.vkontakte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.valentine.R;

public final class VkontakteAuthActivity extends BcamDefaultActivity {
	public static final String RESULT_EXTRA_TOKEN = "token";
	public static final String RESULT_EXTRA_EXPIRES = "expires";
	public static final String RESULT_EXTRA_USER_ID = "user_id";
	public static final String RESULT_EXTRA_ERROR = "error";
	public static final String RESULT_EXTRA_ERROR_DESCRIPTION = "error_desc";
	/**
	 * Value put under RESULT_EXTRA_ERROR when the redirect carries neither a complete token set
	 * nor an error parameter.
	 */
	public static final String ERROR_WRONG_RESPONSE = "wrong_response";
	
	private View progress;

	private final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Uri uri = Uri.parse(url);
			// getLastPathSegment is null for a URL with no path, hence the null check. Matching at
			// page start catches the redirect before the blank page renders.
			if (uri.getLastPathSegment() != null && uri.getLastPathSegment().equalsIgnoreCase("blank.html")) {
				handleResponse(uri);
			}
		}
	};

	private final WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {			
			// The spinner stays visible for every progress value except exactly 100.
			progress.setVisibility(newProgress != 100 ? View.VISIBLE : View.INVISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.oauth_activity);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// setContentView calls onContentChanged, so the views are looked up here once the layout
		// exists. progress must be assigned before the chrome client reports any progress.
		progress = findViewById(R.id.progress);

		WebView webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Drops SSL decisions the WebView has stored, so earlier choices don't carry into this
		// login.
		webView.clearSslPreferences();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// response_type=token makes the result arrive in the fragment of the redirect_uri, whose
		// blank.html path is what the WebViewClient watches for.
		webView.loadUrl("https://oauth.vk.com/authorize?" +
				"client_id=YOUR_VK_APP_ID&" +
				"scope=photos,offline,status&" +
				"display=touch&" +
				"response_type=token&" +
				"redirect_uri=https://oauth.vk.com/blank.html");
	}

	private void handleResponse(Uri uri) {
		String fragment = uri.getFragment();
		// A missing fragment gives one empty parameter that matches no key, so the result falls
		// through to ERROR_WRONG_RESPONSE.
		String[] params = (fragment != null ? fragment : "").split("&");
		String accessToken = null;
		Long expiresIn = null;
		String userId = null;
		String error = null;
		String errorDescription = null;
		for (String param: params) {
			// Keys are matched with contains, and the value is everything after the last '=' in
			// the pair; "access_token=abc" yields "abc".
			if (param.contains("access_token=")) {
				accessToken = (String) param.subSequence(param.lastIndexOf('=') + 1, param.length());
			} else if (param.contains("expires_in=")) {
				String expiresInString = (String) param.subSequence(param.lastIndexOf('=') + 1, param.length());
				expiresIn = null;
				try { 
					// An unparsable expiry leaves expiresIn null, which blocks the success branch
					// below. A value of 0 parses and counts as present.
					expiresIn = Long.parseLong(expiresInString);
				} catch (NumberFormatException e) { }
			} else if (param.contains("user_id=")) {
				userId = (String) param.subSequence(param.lastIndexOf('=') + 1, param.length());
			} else if (param.contains("error=")) {
				error = (String) param.subSequence(param.lastIndexOf('=') + 1, param.length());
			} else if (param.contains("error_description=")){
				errorDescription = (String) param.subSequence(param.lastIndexOf('=') + 1, param.length());
			}
		}
		
		// The result extras are written onto the intent that launched this activity, so the
		// caller's own extras travel back with them.
		Intent intent = getIntent();
		// Success needs all three values. Otherwise an error parameter wins, and its description
		// may still be null.
		if (accessToken != null && expiresIn != null && userId != null) {
			intent.putExtra(RESULT_EXTRA_TOKEN, accessToken);
			intent.putExtra(RESULT_EXTRA_EXPIRES, expiresIn);
			intent.putExtra(RESULT_EXTRA_USER_ID, userId);
		} else if (error != null) {
			intent.putExtra(RESULT_EXTRA_ERROR, error);
			intent.putExtra(RESULT_EXTRA_ERROR_DESCRIPTION, errorDescription);
		} else {
			intent.putExtra(RESULT_EXTRA_ERROR, ERROR_WRONG_RESPONSE);
		}
		
		// RESULT_OK is returned for failures too, so callers must check RESULT_EXTRA_ERROR.
		setResult(RESULT_OK, intent);
		finish();
	}
}
