package mobi.fenririx.mobile.ui.front;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.HttpHost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.main.MainActivity;

/** Logging in, other users, waiting, laying out and finding views for the tests of the front and events pages. */
public final class FrontTests {

    public static final String API = "https://photos.example/api/v4";

    private FrontTests() {
    }

    /** Cuts the app's client off from every host (through a proxy that no name resolves to), or joins it again. */
    public static void offline(boolean offline) {
        App.getHttpClient().client().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                offline ? new HttpHost("offline.invalid", 80) : null);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void layout(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen on the page, with the introduction that it opens for a new user taken off. */
    public static MainActivity openMain(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_PAGE, page);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(activity).getNextStartedActivity();
        layout(activity);
        return activity;
    }

    /** The intent the activity started last, checked for its class. */
    public static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Starts the screen of the intent (through a Parcel, as the system hands intents on). */
    public static <T extends Activity> T start(Intent intent, Class<T> type) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T activity = Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        layout(activity);
        return activity;
    }

    /** All views below root that have the id, in layout order. */
    public static List<View> views(View root, int id) {
        List<View> found = new ArrayList<View>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /** Logs the app in as a new user with a name of its own. */
    public static BCUser logIn(String name) throws Exception {
        App.getAuthStatic().doPhantomLogIn();
        HttpPost request = new HttpPost(API + "/me");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("name", new StringBody(name));
        request.setEntity(entity);
        BCUser user = App.getHttpClient().execute(request, new ApiResponseHandler<BCUser>(userParser));
        Profile.getInstance(App.context()).setProfile(user);
        return user;
    }

    /** Another user of the server with a name, and a client of his own. */
    public static HttpClient otherUser(String name) throws Exception {
        HttpClient client = new HttpClient(App.context());
        HttpPost session = new HttpPost(API + "/sessions");
        session.setEntity(new UrlEncodedFormEntity(java.util.Arrays.asList(new BasicNameValuePair("type", "phantom"))));
        client.execute(session, new ApiResponseHandler<Void>());
        HttpPost me = new HttpPost(API + "/me");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("name", new StringBody(name));
        me.setEntity(entity);
        client.execute(me, new ApiResponseHandler<Void>());
        return client;
    }

    public static String uid(HttpClient client) throws Exception {
        return client.execute(API + "/me", new ApiResponseHandler<BCUser>(userParser)).uid;
    }

    /** Posts a public card as the client's user; returns it. */
    public static BCCard postCard(HttpClient client) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpPost request = new HttpPost(API + "/cards");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new InputStreamBody(new ByteArrayInputStream(png.toByteArray()), "image/png", "card.png"));
        request.setEntity(entity);
        return client.execute(request, new ApiResponseHandler<BCCard>(cardParser));
    }

    /** A POST (like, follow, game submission...) as the client's user. */
    public static void post(HttpClient client, String path) throws Exception {
        client.execute(new HttpPost(API + path), new ApiResponseHandler<Void>());
    }

    private static final DataParser<BCUser> userParser = new DataParser<BCUser>() {
        @Override
        public BCUser parse(JsonParser parser) throws IOException {
            return new BCUser(parser);
        }
    };

    private static final DataParser<BCCard> cardParser = new DataParser<BCCard>() {
        @Override
        public BCCard parse(JsonParser parser) throws IOException {
            return new BCCard(parser);
        }
    };
}
