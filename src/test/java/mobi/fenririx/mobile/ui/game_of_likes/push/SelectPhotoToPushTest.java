/*
 * Drives the game of likes up to a full heart and then exercises SelectPhotoToPushActivity, the
 * dialog that the game starts for a result, against the server that StubServer runs. fillTheHeart
 * plays through GameTests.play, sets the shared GameOfLikes counter one like short of the goal,
 * taps the heart and builds the dialog from the intent the game started. It keeps the game, that
 * intent and the dialog's controller in fields, so a test can later hand a result back to the game
 * or deliver a new intent to the same dialog. Each test picks one source (an existing public card,
 * a camera shot, a gift or a picture from SelectFromInstagramActivity) and checks the dialog's
 * result, the reset counter and the server's record, polling with waitFor wherever work runs in
 * the background.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import static mobi.fenririx.mobile.AppTests.API;
import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.camera.CameraActivity;
import mobi.fenririx.mobile.ui.camera.CameraTest;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.GameTests;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The push dialog that a full heart opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SelectPhotoToPushTest {

    @Rule
    public final NewStart newStart = new NewStart();

    /**
     * Shared game state, fetched in setUp; the assertions read its like count and its end-game
     * count directly instead of going through the UI.
     */
    private GameOfLikes gameOfLikes;
    private GameOfLikesActivity game;
    /**
     * The intent the game started for a result; the first test returns RESULT_OK to the game
     * against this same request.
     */
    private Intent pushRequest;
    /**
     * Kept so that a later intent reaches the same dialog instance through newIntent, as the
     * camera test needs when the editor comes back with CLEAR_TOP.
     */
    private ActivityController<SelectPhotoToPushActivity> dialogController;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the API calls below have a server to reach.
        StubServer.ensureStarted();
        gameOfLikes = GameOfLikes.getInstance(App.context());
    }

    /** Plays the game as the Play button opens it up to its goal; returns the push dialog that opens. */
    private SelectPhotoToPushActivity fillTheHeart() throws Exception {
        game = GameTests.play();
        final ViewPager pager = (ViewPager) game.findViewById(R.id.view_pager);
        // The heart is only tapped once the game has counted 5 likes from its start and the pager
        // holds more than two pages, so the view exists and the count is settled before it is
        // overwritten.
        waitFor(() -> gameOfLikes.getLikesFromStart() == 5 && pager.getAdapter().getCount() > 2);
        layout(game);
        // 5 - 3 - 1 evaluates to 1, so the single heart tap below is the like that the inline note
        // places right before the goal.
        gameOfLikes.setCount(5 - 3 - 1); // one like before the goal while the odds are given
        game.findViewById(R.id.heart).performClick();
        // Advancing the main looper by a second lets delayed work from the click run, including
        // the start of the push dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivityForResult also takes the intent off the shadow's queue.
        pushRequest = shadowOf(game).getNextStartedActivityForResult().intent;
        // setup() runs create, start, postCreate, resume and visible, so the dialog's views exist
        // when it is returned.
        dialogController = Robolectric.buildActivity(SelectPhotoToPushActivity.class, pushRequest).setup();
        SelectPhotoToPushActivity dialog = dialogController.get();
        layout(dialog);
        return dialog;
    }

    private static void waitForSubmitted(final String cardId) throws InterruptedException {
        // Exceptions from the fetch count as not yet, so a card the server is still writing keeps
        // the polling going instead of failing the test.
        waitFor(() -> {
            try {
                return AppTests.serverCard(cardId).isPhotoOfTheDaySubmited;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theNewestOfThreePublicPhotosIsPushedAndTheNextGameTakesTheNewGoal() throws Exception {
        AppTests.logIn("Pusher");
        // Five cards are posted and the fifth is then made private, which leaves cards[3] as the
        // newest public card.
        String[] cards = new String[5];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = AppTests.postCard(App.getHttpClient(), "sea").id;
        }
        HttpPost privacy = new HttpPost(API + "/cards/" + cards[4]);
        privacy.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("privacy", "private"))));
        App.getHttpClient().execute(privacy, new ApiResponseHandler<Void>());
        // The end-game count goes to 1 here, so the push below must bring it to 2.
        gameOfLikes.incrementEndGameReachedCount(); // the second game: the last one with the odds

        SelectPhotoToPushActivity dialog = fillTheHeart();
        final ListView list = (ListView) dialog.findViewById(R.id.list);
        // The list must hold exactly one row, and that row must contain three child views.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        layout(dialog);
        assertEquals(dialog.getString(R.string.gameOfLikesPush_line1), ((TextView) dialog.findViewById(R.id.top_text)).getText());
        assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());

        // The cell has loaded the thumbnail that the panel then asks the dialog's loader for.
        final ImageView cell = (ImageView) list.getChildAt(0).findViewById(R.id.shadow_content);
        waitFor(() -> cell.getDrawable() != null && ((BitmapDrawable) cell.getDrawable()).getBitmap() != null);
        // Tapping the cell picks that card; the dialog must then reset the like count to 0, raise
        // the end-game count from 1 to 2 and set RESULT_OK.
        cell.performClick();
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(0, gameOfLikes.getCount());
        assertEquals(2, gameOfLikes.endGameReachedThisManyTimes());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        waitForSubmitted(cards[3]); // the newest public one
        dialog.findViewById(R.id.go_to_top).performClick();
        // The go-to-top button must open MainActivity on PAGE_ID_FRONT; -1 is only the default for
        // a missing page extra.
        Intent top = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(MainActivity.PAGE_ID_FRONT, top.getIntExtra("page", -1));
        dialog.findViewById(R.id.continue_playing).performClick();
        assertTrue(dialog.isFinishing());

        // Back in the game the odds are used up: the goal is 5, so a like fills a quarter of the heart.
        shadowOf(game).receiveResult(pushRequest, Activity.RESULT_OK, null);
        game.findViewById(R.id.heart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, gameOfLikes.getCount());
        // The expected width of the heart's first child is 113.4 / 4 = 28.35 scaled by the screen
        // density and rounded, 28 pixels at density 1.0; the delta of 1 allows for rounding.
        assertEquals(Math.round(113.4f / 4 * game.getResources().getDisplayMetrics().density),
                ((ViewGroup) game.findViewById(R.id.heart)).getChildAt(0).getLayoutParams().width, 1);
    }

    @Test
    @Config(shadows = CameraTest.ShadowJpegCamera.class)
    public void aShotOfTheDialogsCameraIsPostedAndPushed() throws Exception {
        AppTests.logIn("Photographer");
        // Registers camera id 0 so that the camera screen finds a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Loads the posted file's bytes into the static jpeg field of the shadow camera installed
        // by @Config.
        CameraTest.ShadowJpegCamera.jpeg = Files.readAllBytes(GameTests.postedFile().toPath());
        SelectPhotoToPushActivity dialog = fillTheHeart();
        dialog.findViewById(R.id.camera).performClick();
        final CameraActivity camera = AppTests.started(dialog, CameraActivity.class);
        camera.findViewById(R.id.takeShotButton).performClick();
        // The editor is not started at the moment of the click, so the test polls with peek, which
        // leaves the intent queued for AppTests.started to take.
        waitFor(() -> EditPictureActivity.class.getName().equals(
                shadowOf(camera).peekNextStartedActivity().getComponent().getClassName()));
        EditPictureActivity editor = AppTests.started(camera, EditPictureActivity.class);

        // Done posts the shot and goes back to the dialog, closing the camera.
        editor.findViewById(R.id.action_button).performClick();
        // Done must both start PostCardService and send the dialog back with CLEAR_TOP;
        // Robolectric does not run started services, so the test delivers the intent with
        // newIntent and runs the service by hand with startId 1.
        Intent post = AppTests.startedService(RuntimeEnvironment.getApplication(), PostCardService.class);
        Intent back = AppTests.startedIntent(editor, SelectPhotoToPushActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogController.newIntent(back);
        Robolectric.buildService(PostCardService.class, post).create().startCommand(0, 1);

        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(0, gameOfLikes.getCount());
        // The user's newest card by date is the one that the service has just posted, and that
        // card must end up submitted.
        waitForSubmitted(AppTests.serverCardIds("http://photoapp.example/api/v4/users/"
                + App.getAuthStatic().getUserId() + "/cards?order_by=date").get(0));
    }

    @Test
    public void aGiftEndsTheGameInsteadOfAPhoto() throws Exception {
        AppTests.logIn("Giver");
        SelectPhotoToPushActivity dialog = fillTheHeart();
        // The new user has posted nothing yet, and the header must show the camera-only text.
        assertEquals(dialog.getString(R.string.gameOfLikesPush_line1_camera_only),
                ((TextView) dialog.findViewById(R.id.top_text)).getText());

        // No end-game count was set before, so the gift must take it from 0 to 1 and reset the
        // like count to 0.
        dialog.findViewById(R.id.gift_line).performClick();
        assertEquals(0, gameOfLikes.getCount());
        assertEquals(1, gameOfLikes.endGameReachedThisManyTimes());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertNotNull(dialog.findViewById(R.id.continue_playing));
        // Reads the activity feed as raw text until it mentions app_game_gift_sent; fetch errors
        // count as not yet.
        waitFor(() -> {
            try {
                return App.getHttpClient().execute(API + "/activity", new BasicResponseHandler()).contains("app_game_gift_sent");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void anInstagramPictureIsPostedAndItsCardPushed() throws Exception {
        AppTests.logIn("Instagrammer");
        // An existing card that the completion event below names, so the push has a real card to
        // submit.
        String posted = AppTests.postCard(App.getHttpClient(), "sea").id;
        SelectPhotoToPushActivity dialog = fillTheHeart();
        dialog.findViewById(R.id.instagram).performClick();
        Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(SelectFromInstagramActivity.class.getName(), pick.getComponent().getClassName());

        // Plays the picker's part by returning a picture URL and source id with RESULT_OK.
        Intent picked = new Intent();
        picked.putExtra(SelectFromInstagramActivity.RESULT_EXTRA_URL, "https://instagram.com/p/7/standard.jpg");
        picked.putExtra(SelectFromInstagramActivity.RESULT_EXTRA_SOURCE_ID, "7");
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, picked);
        // Takes started services off the queue until the PostCardService one turns up, skipping
        // any others the dialog started.
        Intent post = shadowOf(dialog).getNextStartedService();
        while (!PostCardService.class.getName().equals(post.getComponent().getClassName())) {
            post = shadowOf(dialog).getNextStartedService();
        }
        // The post must use action 0 and carry the picked source id in its card extra.
        assertEquals(0, post.getIntExtra("action", -1));
        assertEquals("7", ((CardData) post.getSerializableExtra("card")).sourceServiceShareId);

        // The service never runs here; the test posts the completion event itself, with the
        // request id from the service intent, the existing card's id and a local file path.
        new CardPosted(post.getStringExtra("request_id"), posted, GameTests.postedFile().getPath()).post();
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(0, gameOfLikes.getCount());
        waitForSubmitted(posted);
    }
}
