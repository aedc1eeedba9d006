/*
 * Runs an OAuth authorization-code login inside a WebView. After setContentView, onContentChanged
 * loads the authorization page. The WebViewClient takes over every navigation, and when one
 * targets the redirect host, handleResponse reads the code or error from its query string. A code
 * shows a cancelable progress dialog and starts a RequestTokenTask; its callback writes the tokens
 * or the error message into the launching intent and finishes. Every returned result uses
 * RESULT_OK, so callers must check the error extra to tell failure from success; only cancelling
 * the dialog finishes without a result.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.social.Result;
import mobi.fenririx.valentine.R;

public final class OdnoklasnikiAuthActivity extends BcamDefaultActivity {

    /**
     * Stored under RESULT_EXTRA_ERROR when the redirect carries neither a code nor an error
     * parameter.
     */
    public static final String ERROR_WRONG_RESPONSE = "wrong_response";

    /**
     * Keys of extras written into getIntent(), which is handed back with setResult.
     */
    public static final String RESULT_EXTRA_ERROR = "error";
    public static final String RESULT_EXTRA_ACCESS_TOKEN = "access_token";
    public static final String RESULT_EXTRA_TOKEN_TYPE = "token_type";
    public static final String RESULT_EXTRA_REFRESH_TOKEN = "refresh_token";

    private static final int PROGRESS_DALOG_ID = 0;
    /**
     * Its host is what shouldOverrideUrlLoading matches, and RequestTokenTask resends the same
     * value, since the OAuth token request must repeat the redirect_uri of the authorization
     * request.
     */
    public static final String REDIRECT_URI = "http://redirect.example/auth";

    /**
     * Non-null only while a code exchange runs; cleared by its callback, by dialog cancel and by
     * onStop.
     */
    private RequestTokenTask requestTokenTask;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView triggers onContentChanged, where the views are looked up and the WebView
        // is set up.
        setContentView(R.layout.oauth_activity);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Must be assigned before any page loads, because webChromeClient dereferences it on every
        // progress change.
        progress = findViewById(R.id.progress);
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Clears SSL choices and the cache, including disk files, so the login page is fetched
        // anew for each activity.
        webView.clearSslPreferences();
        webView.clearCache(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // response_type=code makes the provider redirect with a code query parameter, which
        // handleResponse consumes.
        webView.loadUrl(
                "https://www.odnoklassniki.ru/oauth/authorize?"
                + "client_id=" + "YOUR_CLIENT_ID"
                + "&scope=VALUABLE ACCESS;PHOTO CONTENT"
                + "&response_type=code"
                + "&redirect_uri=" + REDIRECT_URI
        );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        // Only PROGRESS_DALOG_ID is known: an indeterminate, cancelable dialog whose cancel runs
        // onProgressDialogCancelListener; any other id fails a debug assertion and yields null.
        if (id == PROGRESS_DALOG_ID) {
            result = ProgressDialog.show(
                    this,
                    getString(R.string.odnoklasnikiAuth_loggingIn_dialog_title),
                    null,
                    true,
                     true,
                     onProgressDialogCancelListener
            );
        }
        else {
            AssertDebug.fail();
            result = null;
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Abandons a running exchange when the activity stops and drops the reference, so a later
        // dialog cancel finds nothing to abandon.
        if (requestTokenTask != null) {
            requestTokenTask.abandon();
            requestTokenTask = null;
        }
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        // Returns true for every URL, so the view never navigates on its own: redirect-host URLs
        // go to handleResponse and are never loaded, and all others are loaded explicitly in the
        // same view. A URI with no host is loaded normally.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("redirect.example")) {
                handleResponse(uri);
            }
            else {
                view.loadUrl(url);
            }
            return true;
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is visible while progress is below 100 and INVISIBLE, keeping its layout
            // space, at 100.
            progress.setVisibility(newProgress != 100 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * A code wins even if error is also present. For example, "?code=abc" starts the exchange,
     * "?error=access_denied" returns that error, and a redirect with neither returns
     * "wrong_response".
     */
    private void handleResponse(Uri uri) {
        String authorizationCode = uri.getQueryParameter("code");
        String error = uri.getQueryParameter("error");

        if (authorizationCode != null) {
            initializeGetAccessTokenSequence(authorizationCode);
        }
        else {
            Intent intent = getIntent();
            if (error != null) {
                intent.putExtra(RESULT_EXTRA_ERROR, error);
            }
            else {
                intent.putExtra(RESULT_EXTRA_ERROR, ERROR_WRONG_RESPONSE);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void initializeGetAccessTokenSequence(String authorizationCode) {
        // The dialog appears before the task starts; the task's callback finishes the activity,
        // which ends the dialog with it.
        showDialog(PROGRESS_DALOG_ID);
        requestTokenTask = new RequestTokenTask(authorizationCode);
        requestTokenTask.execute(requestTokenTaskCallback);
    }

    /**
     * Back or an outside touch on the dialog abandons the exchange and finishes without calling
     * setResult, so the caller gets the default RESULT_CANCELED.
     */
    private DialogInterface.OnCancelListener onProgressDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (requestTokenTask != null) {
                requestTokenTask.abandon();
                requestTokenTask = null;
            }
            finish();
        }
    };

    private final CallbackAsyncTask.Callback<Result> requestTokenTaskCallback = new CallbackAsyncTask.Callback<Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<Result> task, Result result, Throwable exception) {
            // On success all three token extras are written; on failure only the exception
            // message, for example "invalid_grant, bad code" from RequestTokenTask. Both paths
            // return RESULT_OK.
            Intent intent = getIntent();
            if (exception == null) {
                intent.putExtra(RESULT_EXTRA_ACCESS_TOKEN, result.accessToken);
                intent.putExtra(RESULT_EXTRA_TOKEN_TYPE, result.tokenType);
                intent.putExtra(RESULT_EXTRA_REFRESH_TOKEN, result.refreshToken);
            }
            else {
                intent.putExtra(RESULT_EXTRA_ERROR, exception.getMessage());
            }

            requestTokenTask = null;
            setResult(RESULT_OK, intent);
            finish();
        }
    };

}
