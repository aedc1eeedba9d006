/*
 * Builds one DefaultHttpClient over a thread-safe connection manager, with 30-second timeouts, the
 * package name as user agent, and plain http on port 80 and https on port 443. The convenience
 * methods only build a GET, a POST with no body or a DELETE for the URL and pass it to execute.
 * execute returns whatever the handler makes of the response. client() gives the underlying client
 * for requests these methods do not cover.
 */
package mobi.fenririx.common.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import android.content.Context;

/**
 * The app's HTTP client: one DefaultHttpClient, shared by all threads, whose cookie store keeps the
 * session. Each call runs the request and hands the response to the given handler.
 */
public class HttpClient {

    /**
     * Used separately for connecting and for each wait for data (socket timeout); it is not a
     * limit on the whole request.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final DefaultHttpClient client;

    public HttpClient(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        HttpProtocolParams.setUserAgent(params, context.getPackageName());
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe manager lets several threads run requests on this one client at the same
        // time.
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    public DefaultHttpClient client() {
        return client;
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
        // With a handler, DefaultHttpClient consumes the entity after the handler returns, so the
        // connection goes back to the pool; IOExceptions from the handler reach the caller.
        return client.execute(request, handler);
    }

    /** GET. */
    public <T> T execute(String url, ResponseHandler<? extends T> handler) throws IOException {
        // HttpGet, like HttpPost and HttpDelete, throws IllegalArgumentException for a URL that is
        // not a valid URI.
        return execute(new HttpGet(url), handler);
    }

    /** POST with no body. */
    public <T> T executePost(String url, ResponseHandler<? extends T> handler) throws IOException {
        return execute(new HttpPost(url), handler);
    }

    public <T> T executeDelete(String url, ResponseHandler<? extends T> handler) throws IOException {
        return execute(new HttpDelete(url), handler);
    }
}
