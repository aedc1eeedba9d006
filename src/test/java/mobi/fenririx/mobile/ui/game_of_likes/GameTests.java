package mobi.fenririx.mobile.ui.game_of_likes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import org.codehaus.jackson.JsonToken;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

/** Logging in, waiting and opening screens for the tests of the game and the tags. */
public final class GameTests {

    public static final String API = "https://photos.example/api/v4";

    private GameTests() {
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

    /** Logs the app in as a new user with a name of its own (so that he may play and like). */
    public static BCUser logIn(String name) throws Exception {
        App.getAuthStatic().doPhantomLogIn();
        HttpPost request = new HttpPost(API + "/me");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("name", new StringBody(name));
        request.setEntity(entity);
        BCUser user = App.getHttpClient().execute(request, new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
            @Override
            public BCUser parse(JsonParser parser) throws IOException {
                return new BCUser(parser);
            }
        }));
        Profile.getInstance(App.context()).setProfile(user);
        return user;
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

    /** The game as the front page's Play button opens it for a user who has introduced himself. */
    public static GameOfLikesActivity play() {
        MainActivity main = openMain(MainActivity.PAGE_ID_FRONT);
        main.findViewById(R.id.play).performClick();
        return started(main, GameOfLikesActivity.class);
    }

    /** Starts the screen that the activity started last (through a Parcel, as the system hands intents on). */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /** Posts a public card with the tags ("a,b") as the app's user; returns its id. */
    public static String postCard(String tags) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpPost request = new HttpPost(API + "/cards");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new InputStreamBody(new ByteArrayInputStream(png.toByteArray()), "image/png", "card.png"));
        entity.addPart("tags", new StringBody(tags));
        request.setEntity(entity);
        return App.getHttpClient().execute(request, new ApiResponseHandler<BCCard>(cardParser)).id;
    }

    /** A picture file as PostCardService leaves one for a posted card. */
    public static File postedFile() throws IOException {
        File file = File.createTempFile("posted", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ids of the cards of the game's first page, as the server gives it to the app's user now. */
    public static List<String> gameFeedIds() throws Exception {
        final List<String> ids = new ArrayList<String>();
        App.getHttpClient().execute("http://photoapp.example/api/v4/game/feed?max_results=21",
                new ApiResponseHandler<Void>(new DataParser<Void>() {
                    @Override
                    public Void parse(JsonParser parser) throws IOException {
                        while (parser.nextValue() != JsonToken.END_OBJECT) {
                            if ("main".equals(parser.getCurrentName())) {
                                while (parser.nextValue() != JsonToken.END_ARRAY) {
                                    ids.add(new GameItem(parser).feedItem.id);
                                }
                            } else {
                                parser.skipChildren();
                            }
                        }
                        return null;
                    }
                }));
        return ids;
    }

    /** Ids of the cards of an answer that is an array of cards, for the app's user. */
    public static List<String> cardIds(String url) throws Exception {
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

    /** The card as the server shows it to the app's user now. */
    public static BCCard serverCard(String id) throws Exception {
        return App.getHttpClient().execute(API + "/cards/" + id, new ApiResponseHandler<BCCard>(cardParser));
    }

    private static final DataParser<BCCard> cardParser = new DataParser<BCCard>() {
        @Override
        public BCCard parse(JsonParser parser) throws IOException {
            return new BCCard(parser);
        }
    };
}
