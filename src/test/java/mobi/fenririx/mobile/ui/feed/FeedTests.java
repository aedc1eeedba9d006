package mobi.fenririx.mobile.ui.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.codehaus.jackson.JsonParser;
import org.robolectric.Robolectric;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;

/** Waiting, laying out, tapping and the stand-in server's side of the feed's tests. */
final class FeedTests {

    static final String API = "https://photos.example/api/v4";

    private FeedTests() {
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void layout(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pull down the view, far enough to refresh. */
    static void pull(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 610, 0));
    }

    /** All views below root that have the id, in layout order. */
    static List<View> views(View root, int id) {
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
    static View firstClickable(View root, Class<?> type) {
        if (type.isInstance(root) && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the line of the dialog shown last (a MultiLineDialog) that reads the text. */
    static void clickLine(String text) {
        for (View line : views(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                mobi.fenririx.valentine.R.id.text)) {
            if (text.contentEquals(((android.widget.TextView) line).getText())) {
                ((View) line.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no line " + text);
    }

    /** Clicks the button of the dialog shown last (an AlertDialog). */
    static void clickButton(int buttonId) {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** Logs the app in as a new user with a name of its own (so that it may like in the pager). */
    static BCUser logIn(String name) throws Exception {
        App.getAuthStatic().doPhantomLogIn();
        HttpPost request = new HttpPost(API + "/me");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("name", new StringBody(name));
        request.setEntity(entity);
        BCUser user = App.getHttpClient().execute(request, new ApiResponseHandler<BCUser>(userParser));
        Profile.getInstance(App.context()).setProfile(user);
        return user;
    }

    /** The app's user follows the user. */
    static void follow(String uid) throws Exception {
        App.getHttpClient().execute(new HttpPost(API + "/users/" + uid + "/followers"), new ApiResponseHandler<Void>());
    }

    /** A second user of the server, with a client of its own. */
    static HttpClient otherUser() throws Exception {
        HttpClient client = new HttpClient(App.context());
        HttpPost request = new HttpPost(API + "/sessions");
        request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(
                java.util.Arrays.asList(new org.apache.http.message.BasicNameValuePair("type", "phantom"))));
        client.execute(request, new ApiResponseHandler<Void>());
        return client;
    }

    static String uid(HttpClient client) throws Exception {
        return client.execute(API + "/me", new ApiResponseHandler<BCUser>(userParser)).uid;
    }

    /** The user as the server shows him to the app's user now. */
    static BCUser user(String uid) throws Exception {
        return App.getHttpClient().execute(API + "/users/" + uid, new ApiResponseHandler<BCUser>(userParser));
    }

    /** Posts a public card with the tags ("a,b") as the client's user; returns its id. */
    static String postCard(HttpClient client, String tags) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.ORANGE.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpPost request = new HttpPost(API + "/cards");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new InputStreamBody(new java.io.ByteArrayInputStream(png.toByteArray()), "image/png", "card.png"));
        entity.addPart("tags", new StringBody(tags));
        request.setEntity(entity);
        return client.execute(request, new ApiResponseHandler<BCCard>(cardParser)).id;
    }

    /** The card as the server shows it to the app's user now, or null when it is gone for him. */
    static BCCard serverCard(String id) throws Exception {
        try {
            return App.getHttpClient().execute(API + "/cards/" + id, new ApiResponseHandler<BCCard>(cardParser));
        } catch (IOException gone) {
            return null;
        }
    }

    /** Ids of the cards of one answer of the server (newest, feed, ...) for the app's user. */
    static List<String> serverCardIds(String url) throws Exception {
        final List<String> ids = new ArrayList<String>();
        App.getHttpClient().execute(url, new ApiResponseHandler<Void>(new DataParser<Void>() {
            @Override
            public Void parse(JsonParser parser) throws IOException {
                while (parser.nextValue() != org.codehaus.jackson.JsonToken.END_ARRAY) {
                    ids.add(new BCCard(parser).id);
                }
                return null;
            }
        }));
        return ids;
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // Through a Parcel, as the system hands intents on: the new screen gets copies of the cards.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(type, android.content.Intent.CREATOR.createFromParcel(parcel)).setup().get();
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
