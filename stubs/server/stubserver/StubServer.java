package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN SERVER (not the real one): answers the app's API on the placeholder hosts and the calls that the
 * app makes to Facebook's Graph, Odnoklassniki, VKontakte and Instagram, from the state in {@link State}
 * (seeded from seed.txt beside this file). Tests call {@link #ensureStarted()}; a person runs {@link #main}.
 *
 * <h3>The app API's envelope (every call on *.example/api/v4, http and https alike)</h3>
 * One line of JSON, "error_code" first (DeletePhotoTask and UpdatePrivacyTask read only the first line and
 * stop at the first END_OBJECT):
 * <pre>
 *   success: {"error_code":0,"data":VALUE}          VALUE is an object, an array or null (nothing to return)
 *   failure: {"error_code":CODE,"error_msg":"text"}  with HTTP status CODE
 * </pre>
 * CODE is the HTTP status: 400 bad request, 401 authorization required (no or expired "sid" cookie),
 * 403 not yours, 404 no such card/user/call. Dates: yyyy-MM-dd'T'HH:mm:ssZ in UTC, e.g. 2014-02-14T09:30:00+0000.
 * A field whose value is unknown is left out, never null. Ids are strings ("uid", card "id") except where the
 * code reads a long (game/potd item "id", achievement "id").
 * <pre>
 *   card:  {"id","packed_id","url_absolute","url_medium_absolute","likes_count","created_at","updated_at",
 *           "privacy":"public|friends|private","user":USER,"likes":[{"user":USER,"created_at"}] (last 7),
 *           "user_has_liked","tags":[..],"message","is_potd_submitted","is_potd","potd_on","potd_likes_count",
 *           "shares":[{"type":"instagram|facebook","share_id":media or post id}]}
 *   user:  {"uid","name" ("Anonymous" for a phantom),"pic","photos_count","likes_count","followers_count",
 *           "followings_count","relation_to":"followed|none" (viewer to user), "relation_from" (user to viewer),
 *           "achievements":[{"id","level"}]}   relations only with a logged-in viewer
 * </pre>
 * Log-in (Auth): POST /api/v4/sessions, form type=phantom, or type=facebook and access_token=(any Facebook
 * token; one Facebook account per token; a phantom session's user is kept and becomes that account's user).
 * Answer: Set-Cookie sid=...; Domain=.example; Path=/; Expires=(30 days), and data
 * {"login_type":"phantom|facebook","expires_at":date,"user":USER}. DELETE /api/v4/sessions logs out.
 * Own profile: GET /api/v4/me; POST /api/v4/me with "name" and/or a file part "avatar". Another user:
 * GET /api/v4/users/{uid}. Follow: POST /api/v4/users/{uid}/followers, unfollow: DELETE the same.
 * Posting a card: POST /api/v4/cards, multipart file part "image" (JPEG or PNG) and optional "tags"
 * ("a,b"), "privacy", "message", "instagram_id" (an Instagram share), "facebook"=1 (a Facebook share, when
 * logged in with Facebook); data = the card.
 * Each route's own answer is written beside it in the route classes.
 */
public final class StubServer {

    /** Host and path prefix of the app's API on any placeholder host, for route patterns. */
    public static final String API = "[a-z]+\\.example/api/v4";

    /** The placeholder hosts of the app and the social networks' hosts that the code calls. */
    static final List<String> HOSTS = Arrays.asList("photos.example", "photoapp.example", "api.example",
            "service.example", "feed.example", "photoshare.example", "app.example", "redirect.example",
            "graph.facebook.com", "api.odnoklassniki.ru", "www.odnoklassniki.ru", "oauth.vk.com", "api.vk.com",
            "api.instagram.com", "instagram.com");

    /**
     * The route classes, one per part of the API; each implements {@link Routes} with the JDK only, so that
     * the server also runs on its own. Earlier routes win.
     */
    static final List<Routes> ROUTES = Arrays.asList(
            new AppModelRoutes(),
            new ShareLinkRoutes(),
            new CardRoutes(),
            new DecorationsRoutes(),
            new FeedRoutes(),
            new FrontRoutes(),
            new GameTagsRoutes(),
            new ProfileSocialRoutes());

    private static final String RUNNING = "stubserver.running";
    private static final String PASSWORD = "stubserver";

    private static State state;

    private StubServer() {
    }

    /**
     * Starts the server once per JVM. Robolectric loads this class again in each sandbox: the marker lives in
     * the system properties, which every class loader shares, so a second load does not bind again.
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            try {
                start(Boolean.getBoolean("stubserver.log"));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.setProperty(RUNNING, address());
        }
    }

    /** Standalone: java -cp target/test-classes stubserver.StubServer (run from the project's root). */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--prepare")) {
            // the build writes the hosts file and the key before any test makes the JVM's default SSL context
            writeHostsFile();
            sslContext();
            return;
        }
        start(true);
        System.out.println("stand-in server on " + address() + " ports 80 and 443; hosts file "
                + hostsFile() + ", trust store " + trustStore() + " (password " + PASSWORD + ")");
    }

    static String address() {
        return System.getProperty("stubserver.address", "127.0.0.1");
    }

    private static File hostsFile() {
        return new File(System.getProperty("jdk.net.hosts.file", "target/stub-hosts"));
    }

    private static File trustStore() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"));
    }

    private static void start(boolean log) throws Exception {
        System.setProperty("java.awt.headless", "true");
        writeHostsFile();
        SSLContext ssl = sslContext();
        state = new State(new File(System.getProperty("stubserver.seed", "stubs/server/stubserver/seed.txt")));
        Router router = new Router();
        for (Routes routes : ROUTES) {
            routes.addTo(router);
        }
        InetAddress address = InetAddress.getByName(address());
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", exchange -> serve(router, exchange, log));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stubserver");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static void writeHostsFile() throws IOException {
        StringBuilder text = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : HOSTS) {
            text.append(address()).append(' ').append(host).append('\n');
        }
        File file = hostsFile();
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the key with keytool unless the trust store already holds one for all of HOSTS. */
    private static SSLContext sslContext() throws Exception {
        File file = trustStore();
        KeyStore keyStore = loadKey(file);
        if (keyStore == null) {
            file.delete();
            file.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) {
                san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
            }
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stubserver", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0 || (keyStore = loadKey(file)) == null) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static KeyStore loadKey(File file) {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate("stubserver");
            String names = String.valueOf(certificate.getSubjectAlternativeNames());
            for (String host : HOSTS) {
                if (!names.contains(", " + host + "]")) {
                    return null;
                }
            }
            return keyStore;
        } catch (Exception e) {
            return null;
        }
    }

    private static void serve(Router router, HttpExchange exchange, boolean log) throws IOException {
        Reply reply;
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
                .toLowerCase();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Call call = new Call(state, exchange, host, body.toByteArray());
            synchronized (state) {
                state.tick();
                reply = router.dispatch(call);
                state.tick();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(host, 500, String.valueOf(e));
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> "
                    + reply.status);
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
