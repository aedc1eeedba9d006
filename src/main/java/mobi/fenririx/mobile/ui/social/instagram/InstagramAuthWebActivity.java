/*
 * Runs Instagram's token log-in inside a WebView and returns its outcome to the caller. onCreate
 * loads the authorize page with REDIRECT_URI and a token response type. The WebViewClient lets
 * every other URL load normally, but catches REDIRECT_URI. It puts a token or an error into the
 * launching intent and finishes with RESULT_OK. The chrome client only toggles the progress view.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.valentine.R;

/**
 * Instagram's log-in page in a WebView (implicit flow). The redirect carries the token in its
 * fragment (#access_token=...) or an error in its query; both come back with RESULT_OK in the
 * extras token or error.
 */
public class InstagramAuthWebActivity extends BcamDefaultActivity {

    public static final String RESULT_EXTRA_TOKEN = "token";
    public static final String RESULT_EXTRA_ERROR = "error";
    public static final String REDIRECT_URI = "http://redirect.example/instagram";

    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instagram_auth_web_activity);
        progress = findViewById(R.id.progress);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // The redirect URI is encoded because it sits inside another URL's query string.
        webView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID"
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token&scope=likes");
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the log-in pages and any other navigation
            // itself.
            if (!url.startsWith(REDIRECT_URI)) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String fragment = uri.getFragment();
            Intent intent = getIntent();
            // Only a fragment that starts with the token key counts as success. Example: fragment
            // "access_token=abc" gives the token "abc", everything after the 13-character prefix.
            if (fragment != null && fragment.startsWith("access_token=")) {
                intent.putExtra(RESULT_EXTRA_TOKEN, fragment.substring("access_token=".length()));
            } else {
                String error = uri.getQueryParameter("error");
                // Falls back to "wrong_response" when the redirect carries neither a token nor an
                // error parameter, so the caller always receives one of the two extras.
                intent.putExtra(RESULT_EXTRA_ERROR, error != null ? error : "wrong_response");
            }
            // Reuses the launching intent as the result, so its original extras go back along with
            // the new one.
            setResult(RESULT_OK, intent);
            finish();
            // True stops the WebView from loading the redirect address itself.
            return true;
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Visible for any value below 100, hidden once loading reports 100.
            progress.setVisibility(newProgress != 100 ? View.VISIBLE : View.INVISIBLE);
        }
    };
}
