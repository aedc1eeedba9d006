package mobi.fenririx.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.awt.Color;
import java.awt.image.BufferedImage;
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

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.main.MainActivity;

/** Waiting, laying out, opening screens, finding views and the stand-in server's side, shared by the tests. */
public final class AppTests {

    public static final String API = "https://photos.example/api/v4";

    private AppTests() {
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
    public static Intent startedIntent(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Starts the screen of the intent through a Parcel, as the system hands intents on (the screen gets copies). */
    public static <T extends Activity> T handedOn(Intent intent, Class<T> type) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /** Starts the screen that the activity started last, as the system hands it on. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return handedOn(startedIntent(from, type), type);
    }

    /** The pictures in the phone's gallery. */
    public static int galleryCount() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** An app of that package that takes the intent, as if installed. */
    public static void installed(Context context, Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The list that a dialog (the invite list, an app chooser) shows as its content. */
    public static ListView dialogList(Dialog dialog) {
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The description (its tags, as the gallery's Tags view reads them) of the newest picture in the phone's gallery. */
    public static String newestGalleryDescription() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DESCRIPTION}, null, null, MediaStore.Images.Media._ID + " DESC");
        cursor.moveToFirst();
        String description = cursor.getString(0);
        cursor.close();
        return description;
    }

    /** The next service started of that class, the others passed over; waits for it. */
    public static Intent startedService(Application app, Class<?> service) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(service.getName())) {
                    return intent;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        throw new AssertionError(service.getName() + " was not started");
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
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 610, 0));
    }

    /** Logs the app in as a new user with a name of its own (so that he may like, follow and play). */
    public static BCUser logIn(String name) throws Exception {
        App.getAuthStatic().doPhantomLogIn();
        BCUser user = App.getHttpClient().execute(named(name), new ApiResponseHandler<BCUser>(userParser));
        Profile.getInstance(App.context()).setProfile(user);
        return user;
    }

    /** A second user of the server, with a client of his own. */
    public static HttpClient otherUser() throws Exception {
        HttpClient client = new HttpClient(App.context());
        HttpPost session = new HttpPost(API + "/sessions");
        session.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("type", "phantom"))));
        client.execute(session, new ApiResponseHandler<Void>());
        return client;
    }

    /** A second user of the server with that name, with a client of his own. */
    public static HttpClient otherUser(String name) throws Exception {
        HttpClient client = otherUser();
        client.execute(named(name), new ApiResponseHandler<Void>());
        return client;
    }

    /** The request that names the session's user. */
    private static HttpPost named(String name) throws Exception {
        HttpPost request = new HttpPost(API + "/me");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("name", new StringBody(name));
        request.setEntity(entity);
        return request;
    }

    public static String uid(HttpClient client) throws Exception {
        return client.execute(API + "/me", new ApiResponseHandler<BCUser>(userParser)).uid;
    }

    /** The user as the server shows him to the client's user now. */
    public static BCUser user(HttpClient client, String uid) throws Exception {
        return client.execute(API + "/users/" + uid, new ApiResponseHandler<BCUser>(userParser));
    }

    /** Posts a public card with the tags ("a,b"; none when null) as the client's user; returns it. */
    public static BCCard postCard(HttpClient client, String tags) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.ORANGE.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpPost request = new HttpPost(API + "/cards");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new InputStreamBody(new ByteArrayInputStream(png.toByteArray()), "image/png", "card.png"));
        if (tags != null) {
            entity.addPart("tags", new StringBody(tags));
        }
        request.setEntity(entity);
        return client.execute(request, new ApiResponseHandler<BCCard>(cardParser));
    }

    /** A POST (like, follow, report, game submission...) as the client's user. */
    public static void post(HttpClient client, String path) throws Exception {
        client.execute(new HttpPost(API + path), new ApiResponseHandler<Void>());
    }

    /** The app's user follows the user. */
    public static void follow(String uid) throws Exception {
        post(App.getHttpClient(), "/users/" + uid + "/followers");
    }

    /** The card as the server shows it to the app's user now, or null when it is gone for him. */
    public static BCCard serverCard(String id) throws Exception {
        try {
            return App.getHttpClient().execute(API + "/cards/" + id, new ApiResponseHandler<BCCard>(cardParser));
        } catch (IOException gone) {
            return null;
        }
    }

    /** Ids of the cards of an answer of the server that is an array of cards (newest, feed, ...) for the app's user. */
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
