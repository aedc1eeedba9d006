package mobi.fenririx.mobile.ui.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The profile tests' own user, other users, the profile page and waiting, against the stand-in server. */
public final class ProfileTests {

    static final String API = "https://photos.example/api/v4";

    private ProfileTests() {
    }

    /** Starts the server. */
    public static void prepare() {
        StubServer.ensureStarted();
        // As on a device, where the lists are touched: no row of a list is drawn as selected.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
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

    /** Logs the app in as a new user of that name; returns his uid. */
    public static String logIn(String name) throws Exception {
        App.getAuthStatic().doPhantomLogIn();
        BCUser user = App.getHttpClient().execute(post(API + "/me", "name", name), new ApiResponseHandler<BCUser>(userParser));
        Profile.getInstance(App.context()).setProfile(user);
        return user.uid;
    }

    /** A second user of the server with that name, with a client of his own. */
    public static HttpClient otherUser(String name) throws Exception {
        HttpClient client = new HttpClient(App.context());
        client.execute(post(API + "/sessions", "type", "phantom"), new ApiResponseHandler<Void>());
        client.execute(post(API + "/me", "name", name), new ApiResponseHandler<Void>());
        return client;
    }

    public static BCUser user(HttpClient client, String uid) throws Exception {
        return client.execute(API + "/users/" + uid, new ApiResponseHandler<BCUser>(userParser));
    }

    public static String uid(HttpClient client) throws Exception {
        return client.execute(API + "/me", new ApiResponseHandler<BCUser>(userParser)).uid;
    }

    /** Posts a public card as the client's user; returns its id. */
    public static String postCard(HttpClient client) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpPost request = new HttpPost(API + "/cards");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new InputStreamBody(new ByteArrayInputStream(png.toByteArray()), "image/png", "card.png"));
        entity.addPart("tags", new StringBody("mine"));
        request.setEntity(entity);
        return client.execute(request, new ApiResponseHandler<BCCard>(cardParser)).id;
    }

    public static void call(HttpClient client, String method, String path) throws Exception {
        client.execute("POST".equals(method) ? new HttpPost(API + path)
                : new org.apache.http.client.methods.HttpDelete(API + path), new ApiResponseHandler<Void>());
    }

    /** The card as the server shows it to the app's user now, or null when it is gone. */
    public static BCCard serverCard(String id) throws Exception {
        try {
            return App.getHttpClient().execute(API + "/cards/" + id, new ApiResponseHandler<BCCard>(cardParser));
        } catch (IOException gone) {
            return null;
        }
    }

    /** Ids of the cards of one answer of the server for the app's user. */
    public static List<String> serverCardIds(String url) throws Exception {
        final List<String> ids = new ArrayList<String>();
        App.getHttpClient().execute(url, new ApiResponseHandler<Void>(new DataParser<Void>() {
            @Override
            public Void parse(JsonParser parser) throws IOException {
                while (parser.nextValue() != JsonToken.END_ARRAY) {
                    ids.add(new BCCard(parser).id);
                }
                return null;
            }
        }));
        return ids;
    }

    /** MainActivity opened on the profile page, as the top bar's profile button leaves it. */
    public static MainActivity openProfilePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_PROFILE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the introduction that MainActivity may open
        }
        layout(activity);
        return activity;
    }

    /** Rows of the profile's list below its two headers (the pull indicator's and the profile's). */
    public static int rows(ListView list) {
        return list.getAdapter().getCount() - 2;
    }

    public static ListView profileList(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.profile_pullToRefresh)).getRefreshableView();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen that the activity started last, made from its intent as the system hands it on. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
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

    /** The first view below root, in layout order, that is of the type and answers clicks. */
    public static View firstClickable(View root, Class<?> type) {
        if (type.isInstance(root) && root.hasOnClickListeners()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = firstClickable(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A pull down the view, far enough to refresh. */
    public static void pull(View view) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 700, android.view.MotionEvent.ACTION_UP, 100, 610, 0));
    }

    private static HttpPost post(String url, String name, String value) throws Exception {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair(name, value))));
        return request;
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
