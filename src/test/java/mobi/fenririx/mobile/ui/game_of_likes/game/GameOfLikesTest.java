/*
 * Drives the Game of Likes screen against a stub server that is started before each test, through
 * the GameOfLikes singleton the activity also uses. That singleton holds the like count, the
 * end-game count and the synced settings. A test opens the game, waits by polling until the
 * settings have synced and cards have loaded, then likes, skips or dislikes cards. It checks the
 * screen, the singleton's counters and, by polling again, the server's copy of each card. Server
 * effects arrive asynchronously, so every server-side check is a waitFor loop rather than a single
 * read.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.front.FrontPageSegment;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.GameTests;
import mobi.fenririx.mobile.ui.game_of_likes.push.PushNewPhotoActivity;
import mobi.fenririx.mobile.ui.game_of_likes.push.SelectPhotoToPushActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/**
 * The game screen against the stand-in server, whose game settings (seed.txt: version 5,
 * likes_from_start 5, likes_from_editor 10, odds 3 given twice) the game takes over at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOfLikesTest {

    @Rule
    public final NewStart newStart = new NewStart();

    private GameOfLikes gameOfLikes;

    @Before
    public void setUp() throws Exception {
        // The server must be up before a test opens the game, since the game fetches its settings
        // and feed from it.
        StubServer.ensureStarted();
        // The same instance the activity works with, so counts and goals read here are the game's
        // own.
        gameOfLikes = GameOfLikes.getInstance(App.context());
    }

    /** The game as the front page's Play button opens it, once its settings are synced and cards loaded. */
    private GameOfLikesActivity play() throws Exception {
        return loaded(GameTests.play());
    }

    private GameOfLikesActivity loaded(GameOfLikesActivity game) throws Exception {
        final ViewPager pager = (ViewPager) game.findViewById(R.id.view_pager);
        // Waits for both the synced setting (5 from the server) and more than two loaded pages;
        // layout then measures the views the tests read.
        waitFor(() -> gameOfLikes.getLikesFromStart() == 5 && pager.getAdapter().getCount() > 2);
        layout(game);
        return game;
    }

    private static List<String> pageIds(GameOfLikesActivity game) {
        List<String> ids = new ArrayList<String>();
        ViewPager pager = (ViewPager) game.findViewById(R.id.view_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Pages are switched without animation and each current card is read; pages with no
            // card are skipped.
            pager.setCurrentItem(page, false);
            if (game.getCurrentItem() != null) {
                ids.add(game.getCurrentItem().id);
            }
        }
        // Returns to the first page so the test goes on from the first card.
        pager.setCurrentItem(0, false);
        return ids;
    }

    private static void waitForServer(final String cardId, final boolean liked, final boolean submitted)
            throws InterruptedException {
        waitFor(() -> {
            try {
                BCCard card = AppTests.serverCard(cardId);
                // Both flags must match; a failed fetch counts as not yet, so polling continues
                // until waitFor gives up.
                return card.userLike == liked && card.isPhotoOfTheDaySubmited == submitted;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static void like(GameOfLikesActivity game) {
        game.findViewById(R.id.heart).performClick();
        // Idling one second lets the work the click posted, such as moving to the next card, run
        // before checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theServersGameIsLikedTowardTheSyncedGoalUntilTheFullHeartOpensThePushScreen() throws Exception {
        AppTests.logIn("Player");
        GameOfLikesActivity game = play();
        List<String> served = GameTests.gameFeedIds();
        // The pager may hold more pages than the first served page, so only its leading pages are
        // compared, in order.
        assertEquals(served, pageIds(game).subList(0, served.size()));
        // The goal is the synced likes_from_start 5 minus the odds 3.
        assertEquals(2, game.getMaxLikes());
        assertNull(ShadowDialog.getLatestDialog()); // the game is available: no "please update"

        BCCard first = game.getCurrentItem();
        like(game);
        assertEquals(1, gameOfLikes.getCount());
        // A like moves the pager on to another card.
        assertTrue(game.getCurrentItem() != first);
        // one like before the goal the heart is full (the server's goal 2, not the built-in 11)
        View smallHeart = ((Heart) game.findViewById(R.id.heart)).getChildAt(0);
        // At one like short of the goal the heart is full: 113.4 dp converted to pixels with the
        // screen density, within one pixel.
        assertEquals(Math.round(113.4f * game.getResources().getDisplayMetrics().density),
                smallHeart.getLayoutParams().width, 1);
        // The like reaches the server, which marks the card liked and submitted.
        waitForServer(first.id, true, true);

        // The second like meets the goal of 2, so the screen for picking a photo to push is
        // started for a result.
        like(game);
        assertEquals(SelectPhotoToPushActivity.class.getName(),
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aSkippedCardStaysUnlikedAndADislikedOneLeavesTheGame() throws Exception {
        AppTests.logIn("Skipper");
        GameOfLikesActivity game = play();
        ViewPager pager = (ViewPager) game.findViewById(R.id.view_pager);
        String skipped = game.getCurrentItem().id;
        // Moving to the next page skips the first card: the server marks it submitted but not
        // liked, and no like is counted.
        pager.setCurrentItem(1, true);
        waitForServer(skipped, false, true);
        assertEquals(0, gameOfLikes.getCount());

        final String disliked = game.getCurrentItem().id;
        int pages = pager.getAdapter().getCount();
        game.findViewById(R.id.dislike).performClick();
        // Disliking removes the card's page from the pager.
        assertEquals(pages - 1, pager.getAdapter().getCount());
        assertFalse(disliked.equals(game.getCurrentItem().id));
        // The disliked card eventually leaves the server's game feed for this user.
        waitFor(() -> {
            try {
                return !GameTests.gameFeedIds().contains(disliked);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theGoalFollowsTheGameModeAndTheOddsGivenTwice() throws Exception {
        AppTests.logIn("Counter");
        GameOfLikesActivity start = play();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOfLikesActivity.class);
        intent.putExtra("game_mode", GameOfLikesActivity.GameMode.FROM_EDITOR);
        GameOfLikesActivity editor = loaded(Robolectric.buildActivity(GameOfLikesActivity.class, intent).setup().get());
        // From the start the goal is likes_from_start 5 minus the odds 3; from the editor it is
        // likes_from_editor 10 minus 3.
        assertEquals(5 - 3, start.getMaxLikes());
        assertEquals(10 - 3, editor.getMaxLikes());
        gameOfLikes.incrementEndGameReachedCount();
        // One finished game still keeps the odds.
        assertEquals(10 - 3, editor.getMaxLikes());
        gameOfLikes.incrementEndGameReachedCount();
        // After the second finished game the odds stop, and both modes use the full synced values.
        assertEquals(5, start.getMaxLikes());
        assertEquals(10, editor.getMaxLikes());
    }

    @Test
    public void theTipShowsOnceAndBackAsksBeforeLeavingAGameOfAnInstagramPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOfLikesActivity.class);
        intent.putExtra("card_to_repost_id", "1");
        intent.putExtra("show_confirm_exit_dialog", true);
        ActivityController<GameOfLikesActivity> controller = Robolectric.buildActivity(GameOfLikesActivity.class, intent).setup();
        GameOfLikesActivity game = controller.get();
        SharedPreferences prefs = game.getSharedPreferences(
                "mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity.prefs", 0);
        // Opening the game shows the tip once and counts it in the screen's preferences.
        assertEquals(1, prefs.getInt("popup_shown_count", 0));
        controller.pause().resume();
        // Pausing and resuming does not show the tip again.
        assertEquals(1, prefs.getInt("popup_shown_count", 0));

        // With the confirm-exit extra set, Back opens a dialog instead of finishing; only its
        // positive button leaves.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void aSharedPhotoIsPushedThroughAGameFromTheEditor() throws Exception {
        AppTests.logIn("Sharer");
        String mine = AppTests.postCard(App.getHttpClient(), "sea").id;
        Intent share = new Intent(RuntimeEnvironment.getApplication(), PushNewPhotoActivity.class);
        share.putExtra("request_key", "key-of-sharer");
        PushNewPhotoActivity push = Robolectric.buildActivity(PushNewPhotoActivity.class, share).setup().get();
        // OK stays disabled until the posted card for this screen's request key is known.
        assertFalse(push.findViewById(R.id.ok).isEnabled());
        File file = GameTests.postedFile();
        // A CardPosted for another request key is ignored; idling delivers the post on the main
        // looper.
        new CardPosted("key-of-other", "1", file.getPath()).post();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(push.findViewById(R.id.ok).isEnabled());
        new CardPosted("key-of-sharer", mine, file.getPath()).post();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(push.findViewById(R.id.ok).isEnabled());

        push.findViewById(R.id.ok).performClick();
        GameOfLikesActivity game = AppTests.started(push, GameOfLikesActivity.class);
        // Waits until settings are synced and a card is shown.
        waitFor(() -> gameOfLikes.getLikesFromStart() == 5 && game.getCurrentItem() != null);
        assertEquals(10 - 3, game.getMaxLikes());
        // Sets the count one short of the editor goal of 7, so the single like below ends the
        // game.
        gameOfLikes.setCount(10 - 3 - 1);
        like(game);

        Intent main = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Ending a game from a shared photo returns to the front page, asking it to show the
        // dialog for that card.
        assertEquals(MainActivity.PAGE_ID_FRONT, main.getIntExtra("page", -1));
        assertEquals(mine, main.getStringExtra(FrontPageSegment.EXTRA_SHOW_DIALOG_ITEM_ID));
        assertTrue(game.isFinishing());
        // The finished game resets the like count and records one reached end.
        assertEquals(0, gameOfLikes.getCount());
        assertEquals(1, gameOfLikes.endGameReachedThisManyTimes());
        // The shared card ends up submitted on the server without a like.
        waitForServer(mine, false, true);
    }
}
