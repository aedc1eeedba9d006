/*
 * Runs a real HttpServer on a loopback port for each test, with three paths. /echo reports the
 * method and the Cookie header it received and sets a session cookie, /picture.jpg answers 200
 * with a fixed body, and /missing.jpg answers 404. Each test builds its own HttpClient and points
 * it at base.
 */
package mobi.fenririx.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.model.NewStart;

/** The client runs GET/POST/DELETE as asked, keeps the session cookie, and saves downloads only when they succeed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    @Rule
    public final NewStart newStart = new NewStart();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers "<METHOD> <cookie sent>" and sets the session cookie.
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                // With no Cookie header getFirst returns null, which concatenates as the text
                // null.
                respond(exchange, 200, exchange.getRequestMethod() + " " + cookie);
            }
        });
        server.createContext("/picture.jpg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "JPEGDATA");
            }
        });
        server.createContext("/missing.jpg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 404, "not found");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact body length goes out in the headers before the body is written; closing the
        // stream ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace period; the next test starts a fresh server in startServer.
        server.stop(0);
    }

    @Test
    public void runsEachMethodAndKeepsTheSessionCookie() throws Exception {
        HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());

        // The first request carries no cookie. The session=abc set in its response comes back on
        // the POST and the DELETE, so this one client keeps the cookie between calls.
        assertEquals("GET null", client.execute(base + "/echo", new StringResult()));
        assertEquals("POST session=abc", client.executePost(base + "/echo", new StringResult()));
        assertEquals("DELETE session=abc", client.executeDelete(base + "/echo", new StringResult()));
    }

    @Test
    public void downloadSavesTheBodyOnlyOnSuccess() throws Exception {
        HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
        File dir = Files.createTempDirectory("download").toFile();

        // The feed/pictures folders do not exist yet, so the download has to create them.
        File picture = new File(dir, "feed/pictures/img1.jpg");
        client.execute(base + "/picture.jpg", new FileResult(picture));
        assertEquals("JPEGDATA", new String(Files.readAllBytes(picture.toPath()), StandardCharsets.UTF_8));

        File missing = new File(dir, "feed/pictures/img2.jpg");
        client.execute(base + "/missing.jpg", new FileResult(missing));
        // A 404 body is not saved: nothing exists at img2.jpg, while the temporary directory is
        // still there.
        assertFalse(missing.exists());
        assertTrue(dir.isDirectory());
    }
}
