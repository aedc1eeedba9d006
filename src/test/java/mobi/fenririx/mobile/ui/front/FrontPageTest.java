/*
 * Robolectric tests of MainActivity's front page. They cover yesterday's and today's photos, the
 * game top and the achievement leaders; the offline cache and the retry banner; taps that start
 * other activities; the pushed-photo dialog; the header cards that follow the list; and the
 * refresh timer. openFront opens the page and polls until every section has rows, laying the
 * window out 480 by 6000 so all list rows get created, and tests then count views by id.
 * gameTopIds reads the game's start response from the server directly, giving the expected cell
 * count and the first card's id. Started activities are checked through FrontTests.started.
 */
package mobi.fenririx.mobile.ui.front;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.openMain;
import static mobi.fenririx.mobile.AppTests.views;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.front.FrontTests.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.achievements.AchievementDetailDialog;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.mobile.ui.front.top_people_details.TopPeopleDetailsActivity;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.SubmitCardManager;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.game_of_likes.push.SelectPhotoToPushActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.potd.list.PotdListActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The front page of MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FrontPageTest {

    /**
     * JUnit applies this rule around each test in the class.
     */
    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        // Runs before each test, ahead of any page being opened.
        StubServer.ensureStarted();
    }

    /** The front page, laid out tall enough to show every row, once each section has loaded. */
    private static MainActivity openFront() throws Exception {
        // openMain opens MainActivity on the front page.
        final MainActivity activity = openMain(MainActivity.PAGE_ID_FRONT);
        // Loaded means: new-game cells exist, no counter view is present, the leader list has
        // icons, and yesterday's section has images. tall runs inside the poll so rows built from
        // newly arrived data are laid out before they are counted.
        waitFor(() -> {
            tall(activity);
            return views(activity.getWindow().getDecorView(), R.id.image_new).size() > 0
                    && views(activity.getWindow().getDecorView(), R.id.counter).isEmpty()
                    && views(list(activity), R.id.left_icon).size() > 0
                    && views(activity.findViewById(R.id.yesterday_photos), R.id.image).size() > 0;
        });
        return activity;
    }

    private static void tall(MainActivity activity) {
        // Idle first: the window's own traversal would lay it out again at the screen's height.
        shadowOf(Looper.getMainLooper()).idle();
        // Measured exactly 480 wide and 6000 high, so the ListView creates views for rows below a
        // normal screen; views() finds only views that exist.
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 6000);
    }

    private static ListView list(MainActivity activity) {
        // The leaders list is the ListView wrapped inside the pull-to-refresh view.
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh)).getRefreshableView();
    }

    /** The ids of the cards of the game's top, as the server gives them now. */
    private static List<String> gameTopIds() throws Exception {
        // Filled inside the parser callback; execute returns only after parsing, so the list is
        // complete by the return below.
        final List<String> ids = new ArrayList<String>();
        App.getHttpClient().execute("http://service.example/api/v4/game/start", new ApiResponseHandler<Void>(new DataParser<Void>() {
            @Override
            public Void parse(JsonParser parser) throws IOException {
                // Steps through the top-level object value by value. For the main field it walks
                // the array, reading a GameItem from each element and keeping its feed item's id.
                // skipChildren then passes over any other object or array value, and does nothing
                // at main's closing END_ARRAY, so the loop stays at the top level.
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    if ("main".equals(parser.getCurrentName())) {
                        while (parser.nextValue() != JsonToken.END_ARRAY) {
                            ids.add(new GameItem(parser).feedItem.id);
                        }
                    }
                    parser.skipChildren();
                }
                return null;
            }
        }));
        return ids;
    }

    @Test
    public void theFrontPageShowsTheDaysPhotosTheGameTopAndTheLeaders() throws Exception {
        MainActivity activity = openFront();
        View page = activity.getWindow().getDecorView();

        // Yesterday's three awarded photos with their places; today the camera and up to four photos.
        ViewGroup yesterday = (ViewGroup) activity.findViewById(R.id.yesterday_photos);
        // Yesterday has three awarded photos, and the first place view has its drawable set.
        assertEquals(3, views(yesterday, R.id.place).size());
        assertNotNull(((ImageView) views(yesterday, R.id.place).get(0)).getDrawable());
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.today_photos)).getChildCount());
        // The game's top: one cell per card the server ranks.
        assertEquals(gameTopIds().size(), views(page, R.id.image_new).size());
        // The leader of each of the five achievements, by name.
        List<View> leaders = views(list(activity), R.id.message);
        assertEquals(5, leaders.size());
        assertFalse(((TextView) leaders.get(0)).getText().toString().isEmpty());
        // Once the page has loaded, both the progress view and the connection-lost banner are
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connection_lost).getVisibility());
    }

    @Test
    public void offlineThePageShowsWhatItCachedAndOtherwiseOffersARetry() throws Exception {
        // The first online load gives the cell count to compare with, and leaves a cache for the
        // offline openings below.
        int cells = views(openFront().getWindow().getDecorView(), R.id.image_new).size();

        FrontTests.offline(true);
        // Offline, the page is checked without polling: cached sections must show at once, with
        // the same cell count and three places.
        MainActivity cached = openMain(MainActivity.PAGE_ID_FRONT);
        tall(cached);
        assertEquals(cells, views(cached.getWindow().getDecorView(), R.id.image_new).size());
        assertEquals(3, views(cached.findViewById(R.id.yesterday_photos), R.id.place).size());

        // With front_page_cache deleted, the offline page has nothing to show. It must end with
        // the banner visible, no progress and no cells.
        deleteAll(new java.io.File(mobi.fenririx.common.FileDir.cache(), "front_page_cache"));
        final MainActivity empty = openMain(MainActivity.PAGE_ID_FRONT);
        waitFor(() -> empty.findViewById(R.id.connection_lost).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.progress).getVisibility());
        assertTrue(views(empty.getWindow().getDecorView(), R.id.image_new).isEmpty());

        FrontTests.offline(false);
        // Back online, tapping the banner reloads the page. The test polls until the cell count
        // matches the first load, then expects the banner hidden.
        empty.findViewById(R.id.connection_lost).performClick();
        waitFor(() -> {
            tall(empty);
            return views(empty.getWindow().getDecorView(), R.id.image_new).size() == cells;
        });
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.connection_lost).getVisibility());
    }

    /**
     * Deletes depth first, children before their directory; listFiles returns null for a plain
     * file, which ends the recursion. Every delete is asserted, so a path that is missing or won't
     * delete fails the test.
     */
    private static void deleteAll(java.io.File file) {
        java.io.File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        assertTrue(file.delete());
    }

    @Test
    public void playOpensTheIntroductionFirstAndTheGameOnceIntroduced() throws Exception {
        MainActivity activity = openFront();
        // No one is logged in yet, so play starts IntroduceYourselfActivity for a result.
        activity.findViewById(R.id.play).performClick();
        Intent introduce = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IntroduceYourselfActivity.class.getName(), introduce.getComponent().getClassName());

        // After logging in, a RESULT_OK from the introduction leads to SelectPhotoToPushActivity.
        AppTests.logIn("Player");
        shadowOf(activity).receiveResult(introduce, android.app.Activity.RESULT_OK, null);
        started(activity, SelectPhotoToPushActivity.class);

        // The second tap goes straight to the game with show_confirm_exit_dialog false; the
        // default of true makes a missing extra fail as well.
        activity.findViewById(R.id.play).performClick();
        assertFalse(started(activity, GameOfLikesActivity.class).getBooleanExtra("show_confirm_exit_dialog", true));
    }

    @Test
    public void tapsOpenTheGameWithTheCardLikedElsewhereThePhotoListsAndTheCamera() throws Exception {
        AppTests.logIn("Tapper");
        final MainActivity activity = openFront();
        final View page = activity.getWindow().getDecorView();
        // The first cell must hand on the card the server ranks first.
        String first = gameTopIds().get(0);

        // A like given elsewhere reaches the card that the game top hands on.
        views(page, R.id.image_new).get(0).performClick();
        BCCard card = started(activity, GameOfLikesActivity.class).getParcelableExtra("pre_insert_feed_item");
        assertEquals(first, card.id);
        // The like is flipped from whatever it was, so the check holds from either starting state.
        final boolean liked = !card.userLike;
        UpdateCardManager.setLike(card, liked, true);
        // The page is polled until cells exist again; the next tap must then hand on the card
        // carrying the flipped like.
        waitFor(() -> {
            tall(activity);
            return !views(page, R.id.image_new).isEmpty();
        });
        views(page, R.id.image_new).get(0).performClick();
        assertEquals(liked, ((BCCard) started(activity, GameOfLikesActivity.class).getParcelableExtra("pre_insert_feed_item")).userLike);

        // Yesterday's third image opens PotdListActivity with the date set to yesterday. A today
        // photo opens it with no date, and today's first child opens CameraActivity.
        views(activity.findViewById(R.id.yesterday_photos), R.id.image).get(2).performClick();
        assertEquals("yesterday", started(activity, PotdListActivity.class).getStringExtra(PotdListActivity.EXTRA_DATE));
        ViewGroup today = (ViewGroup) activity.findViewById(R.id.today_photos);
        today.getChildAt(1).findViewById(R.id.image).performClick();
        assertFalse(started(activity, PotdListActivity.class).hasExtra(PotdListActivity.EXTRA_DATE));
        today.getChildAt(0).findViewById(R.id.image).performClick();
        started(activity, mobi.fenririx.mobile.ui.camera.CameraActivity.class);
    }

    @Test
    public void aGameTopGrownSinceTheFirstLoadGetsNewRowsThatTakeLikes() throws Exception {
        AppTests.logIn("Grower");
        // The server ranks 21 at most: the cards this user reports leave the others room to grow.
        for (List<String> ids = gameTopIds(); ids.size() > 20; ids = gameTopIds()) {
            AppTests.post(App.getHttpClient(), "/cards/" + ids.get(ids.size() - 1) + "/report");
        }
        final MainActivity activity = openFront();
        final View page = activity.getWindow().getDecorView();
        final int first = views(page, R.id.image_new).size();

        // A submission refreshes the page, and the top has one card more.
        new SubmitCardManager().submit(FrontTests.postCard(App.getHttpClient()).id);
        waitFor(() -> {
            tall(activity);
            return views(page, R.id.image_new).size() == first + 1;
        });
        // The new cell sits at index first, just past the old ones, and must take a like change
        // just as the first-loaded cells do.
        views(page, R.id.image_new).get(first).performClick();
        BCCard card = started(activity, GameOfLikesActivity.class).getParcelableExtra("pre_insert_feed_item");
        boolean liked = !card.userLike;
        UpdateCardManager.setLike(card, liked, true);
        tall(activity);
        views(page, R.id.image_new).get(first).performClick();
        assertEquals(liked, ((BCCard) started(activity, GameOfLikesActivity.class).getParcelableExtra("pre_insert_feed_item")).userLike);
    }

    @Test
    public void aLeaderOpensTheLeaderboardOfHisAchievement() throws Exception {
        MainActivity activity = openFront();
        ((View) views(list(activity), R.id.message).get(0).getParent()).performClick();
        Intent intent = started(activity, TopPeopleDetailsActivity.class);
        assertEquals(1, intent.getLongExtra(TopPeopleDetailsActivity.EXTRA_ACHIEVEMENT_ID, -1));

        // The started intent is run as an activity of its own; the test waits until its counters
        // and title icon have loaded.
        final TopPeopleDetailsActivity details = FrontTests.start(intent, TopPeopleDetailsActivity.class);
        waitFor(() -> {
            layout(details);
            return !views(details.getWindow().getDecorView(), R.id.counter).isEmpty()
                    && ((ImageView) details.findViewById(R.id.title_icon)).getDrawable() != null;
        });
        assertEquals("Photographer", ((TextView) details.findViewById(R.id.custom_title)).getText().toString());
        // Places in order, each beside the count reached (photos posted), the highest first.
        List<View> places = views(details.getWindow().getDecorView(), R.id.place);
        List<View> counters = views(details.getWindow().getDecorView(), R.id.counter);
        assertEquals("2", ((TextView) places.get(1)).getText().toString());
        // Counters never rise going down the list, and the second one is at least 1.
        assertTrue(number(counters.get(0)) >= number(counters.get(1)) && number(counters.get(1)) >= 1);
        // The first place's row: the name it shows must match the BCUser handed to ProfileActivity
        // when the row is tapped.
        View row = (View) places.get(0).getParent();
        assertEquals("1", ((TextView) row.findViewById(R.id.place)).getText().toString());
        String leader = ((TextView) row.findViewById(R.id.message)).getText().toString();
        row.performClick();
        assertEquals(leader, ((BCUser) started(details, ProfileActivity.class).getParcelableExtra("BCUSER")).name);

        // The title opens an AchievementDetailDialog, and the back button finishes the screen.
        details.findViewById(R.id.compound_title).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AchievementDetailDialog);
        details.findViewById(R.id.backButton).performClick();
        assertTrue(details.isFinishing());
    }

    /**
     * Parses a counter's text; text that is not a number throws NumberFormatException and fails
     * the test.
     */
    private static int number(View text) {
        return Integer.parseInt(((TextView) text).getText().toString());
    }

    @Test
    public void thePushedPhotoDialogShowsTheCardTwiceAtMost() throws Exception {
        // Built directly with EXTRA_SHOW_DIALOG_ITEM_ID set to card 1, so setup itself shows a
        // PhotoPushedDialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("page", MainActivity.PAGE_ID_FRONT);
        intent.putExtra(FrontPageSegment.EXTRA_SHOW_DIALOG_ITEM_ID, "1");
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
        final PhotoPushedDialog dialog = (PhotoPushedDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.image)).getDrawable() != null);
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());

        // The same intent delivered a second time shows a new dialog; a third delivery leaves
        // nothing showing.
        controller.newIntent(intent);
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        controller.newIntent(intent);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTopCardsFollowTheListAndATapScrollsBack() throws Exception {
        MainActivity activity = openFront();
        layout(activity);
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.headers_overlay);
        ListView list = list(activity);
        // Cards 0-2 are the top deck, 3-5 the bottom deck: the boards below peek from the bottom.
        assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, overlay.getChildAt(5).getVisibility());

        // Scrolled to the last row, the top deck stays visible and the bottom deck hides. Tapping
        // the first top card smooth-scrolls the list back to position 0.
        list.setSelection(list.getCount() - 1);
        layout(activity);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, overlay.getChildAt(i).getVisibility());
            assertEquals(View.INVISIBLE, overlay.getChildAt(3 + i).getVisibility());
        }
        overlay.getChildAt(0).performClick();
        assertEquals(0, shadowOf(list).getSmoothScrolledPosition());
    }

    @Test
    public void theTimerRefreshesThePageAndANewIntervalAppliesAtOnce() throws Exception {
        MainActivity activity = openFront();
        final AtomicInteger loads = new AtomicInteger();
        // Counts every request whose URI ends in /leaderboards as one page load.
        org.apache.http.HttpRequestInterceptor counter = (request, context) -> {
            if (request.getRequestLine().getUri().endsWith("/leaderboards")) {
                loads.incrementAndGet();
            }
        };
        // Added to the shared client and removed in finally, so a failing test leaves no counter
        // behind for later tests.
        App.getHttpClient().client().addRequestInterceptor(counter);
        try {
            // The old interval is read before being lowered to 1; the looper is then advanced by
            // that old interval, and exactly one load must follow.
            int interval = GameOfLikes.getInstance(activity).getGridRefreshInterval();
            // grid_refresh_interval is written to game_params.prefs, and PreferencesUpdated is
            // posted so the page picks up the new value.
            activity.getSharedPreferences("game_params.prefs", 0).edit().putInt("grid_refresh_interval", 1).commit();
            new GameOfLikes.PreferencesUpdated().post();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));
            waitFor(() -> loads.get() == 1);
            // A tick that comes while the first refresh still runs starts none: a few 1 s ticks, far
            // below the old interval, must bring the second.
            for (int second = 0; second < 5 && loads.get() < 2; second++) {
                // Up to five rounds: advance the looper 1 s, pause 200 ms, then run whatever was
                // posted back, stopping once a second load is counted.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
            }
            waitFor(() -> loads.get() == 2);
        } finally {
            App.getHttpClient().client().removeRequestInterceptorByClass(counter.getClass());
        }
    }
}
