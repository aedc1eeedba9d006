/*
 * Robolectric tests of FeedDetailsActivity, the full-screen pager, and of LikesActivity, run
 * against the server StubServer runs. Most tests reach the pager through openFromFeed, which logs
 * in, optionally follows a user, opens the feed tab, taps the first card's row and lays out the
 * FeedDetailsActivity that the tap started. Each action in the pager (heart, dislike, likers
 * strip, menu, promote button, tap on the photo) is checked on screen at once and then on the
 * server by polling waitFor, which treats a failing request as not yet done. The last two tests
 * skip the feed and build the pager straight from an intent carrying a tag or notification extras.
 */
package mobi.fenririx.mobile.ui.feed;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.feed.FeedPageTest.feedRows;
import static mobi.fenririx.mobile.ui.feed.FeedPageTest.openFeedPage;
import static mobi.fenririx.mobile.ui.feed.FeedPageTest.openFeedTab;
import static mobi.fenririx.mobile.ui.feed.FeedPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.feed.likes.LikesActivity;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.game_of_likes.push.SelectPhotoToPushActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The full-screen pager, opened from the feed, and the likers' screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailsTest {

    @Rule
    public final NewStart newStart = new NewStart();

    /**
     * Set by openFromFeed; the heart test reads the feed's like counter to see the pager's like
     * reach the list it came from.
     */
    private MainActivity main;
    private ListView feed;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    /** Logs in, follows the user (if any) and opens the pager with a single tap on the feed's first card. */
    private FeedDetailsActivity openFromFeed(String name, String followed) throws Exception {
        // The followed user decides which cards fill the feed; null is for a user whose own card
        // fills it.
        AppTests.logIn(name);
        if (followed != null) {
            AppTests.follow(followed);
        }
        main = openFeedPage();
        feed = openFeedTab(main);
        // Waits for at least one card row, then lays out so that the rows exist as views.
        waitFor(() -> feedRows(feed) > 0);
        layout(main);
        // Climbs from the first photo to the feed's direct child, so the tap lands on the whole
        // row.
        View row = AppTests.views(feed, R.id.itemPhoto).get(0);
        while (row.getParent() != feed) {
            row = (View) row.getParent();
        }
        tap(row);
        FeedDetailsActivity pager = AppTests.started(main, FeedDetailsActivity.class);
        layout(pager);
        return pager;
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // Down and up share one down time and the same point (50, 50), 50 ms apart, so the gesture
        // counts as a tap and not a move.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // Idling one second of main-looper time runs the delayed single-tap confirmation; without
        // it the pager would not yet be started when started() looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The card on the pager's page, by the list that the feed handed over. */
    private static BCCard cardOnPage(FeedDetailsActivity pager) {
        // Indexing the FEED_ITEMS list by the current page assumes the pager's pages follow that
        // list's order.
        List<BCCard> cards = pager.getIntent().getParcelableArrayListExtra(FeedDetailsActivity.FEED_ITEMS);
        return cards.get(((ViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
    }

    private static int count(CharSequence text) {
        // An empty counter means zero, so "" gives 0 and "12" gives 12; any other non-numeric text
        // throws NumberFormatException.
        return text.length() == 0 ? 0 : Integer.parseInt(text.toString());
    }

    @Test
    public void aHeartLikeReachesTheServerAndTheFeedsCountAndTheUsedUpGameOpensThePushScreen() throws Exception {
        // Following user "3" gives a feed whose first card can be liked with the heart.
        FeedDetailsActivity pager = openFromFeed("Hearty", "3");
        final String cardId = cardOnPage(pager).id;
        TextView likes = (TextView) pager.findViewById(R.id.likes_count);
        final int before = count(likes.getText());
        assertEquals(before, count(text(feed, R.id.likesCounterNumber, 0)));
        // With the game's count set to 100, the heart's click must also start
        // SelectPhotoToPushActivity, as asserted below.
        GameOfLikes.getInstance(App.context()).setCount(100);

        pager.findViewById(R.id.heart).performClick();

        // The pager's count rises by one and its view is selected at once, before the server
        // answers.
        assertEquals(before + 1, count(likes.getText()));
        assertTrue(likes.isSelected());
        assertEquals(SelectPhotoToPushActivity.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        // Idling the main looper lets the change reach the feed's row before its counter is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, count(text(feed, R.id.likesCounterNumber, 0)));
        // The like reaches the server asynchronously; the poll ends once the card shows the user's
        // like and the new count.
        waitFor(() -> {
            try {
                BCCard card = AppTests.serverCard(cardId);
                return card.userLike && card.likesCount == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aDislikeDropsThePageAndTheCardFromTheNextLoad() throws Exception {
        FeedDetailsActivity pager = openFromFeed("Skipper", "4");
        final String cardId = cardOnPage(pager).id;
        // Page count before the dislike; it must drop by exactly one.
        int pages = ((ViewPager) pager.findViewById(R.id.view_pager)).getAdapter().getCount();

        pager.findViewById(R.id.dislike).performClick();

        assertEquals(pages - 1, ((ViewPager) pager.findViewById(R.id.view_pager)).getAdapter().getCount());
        // The pager finishes only when the dislike removed its only page.
        assertEquals(pages == 1, pager.isFinishing());
        waitFor(() -> {
            try {
                // The disliked card must be gone from the server's feed, so the next load leaves
                // it out.
                return !AppTests.serverCardIds("http://feed.example/api/v4/feed").contains(cardId);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theLikersStripOpensTheLikersWhoCanBeFollowedAndOpened() throws Exception {
        FeedDetailsActivity pager = openFromFeed("Fan", "1");
        // Following user "1" puts card "9" first in the feed.
        assertEquals("9", cardOnPage(pager).id);
        View strip = pager.findViewById(R.id.users_liked_layout);
        // The strip has at least one liker's view to show.
        assertTrue(((android.view.ViewGroup) strip).getChildCount() > 0);

        strip.performClick();
        LikesActivity likers = AppTests.started(pager, LikesActivity.class);
        final ListView list = (ListView) likers.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        layout(likers);
        // The loop keeps the last row named Boris; with none, the index stays -1 and the get below
        // throws.
        int boris = -1;
        for (int i = 0; i < AppTests.views(list, R.id.name).size(); i++) {
            boris = "Boris".equals(text(list, R.id.name, i)) ? i : boris;
        }
        View follow = AppTests.views(list, R.id.follow_button).get(boris);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertFalse(follow.isSelected());

        follow.performClick();
        assertTrue(AppTests.views(list, R.id.follow_button).get(boris).isSelected());
        waitFor(() -> {
            try {
                // Boris is user "2"; the poll waits until the server reports that the app's user
                // follows him.
                return AppTests.user(App.getHttpClient(), "2").relationTo == BCUser.Relation.R_FOLLOWED;
            } catch (Exception e) {
                return false;
            }
        });

        ((View) AppTests.views(list, R.id.name).get(boris).getParent().getParent()).performClick();
        // The grandparent of a name view is its row; clicking the row opens that liker's profile.
        Intent profile = shadowOf(likers).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", ((BCUser) profile.getParcelableExtra("BCUSER")).uid);
    }

    @Test
    public void ownPhotoIsPromotedOrDeletedFromTheMenu() throws Exception {
        AppTests.logIn("Poster");
        // openFromFeed logs in as Poster again, and the assert after it expects this card first on
        // that user's feed.
        final String mine = AppTests.postCard(App.getHttpClient(), "own").id;
        FeedDetailsActivity pager = openFromFeed("Poster", null);
        assertEquals(mine, cardOnPage(pager).id);
        // On the user's own card the promote button shows and the heart is hidden.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.promote_photo).getVisibility());
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.heart).getVisibility());

        pager.findViewById(R.id.promote_photo).performClick();
        Intent promote = shadowOf(pager).getNextStartedActivity();
        assertEquals(GameOfLikesActivity.class.getName(), promote.getComponent().getClassName());
        // The promote screen receives the card itself in the "card_to_repost" extra.
        assertEquals(mine, ((BCCard) promote.getParcelableExtra("card_to_repost")).id);

        pager.findViewById(R.id.menu_button).performClick();
        FeedTests.clickLine("Delete");
        FeedTests.clickButton(R.id.positive_button);
        assertTrue(pager.isFinishing());
        // The pager finishes with result code 400 and the deleted card's id, for the screen that
        // opened it to drop from its list.
        assertEquals(400, shadowOf(pager).getResultCode());
        assertEquals(mine, shadowOf(pager).getResultIntent().getStringExtra("RESULT_PROFILE_DELETE_LIST_ITEM"));
        waitFor(() -> {
            try {
                // The poll ends once the server no longer returns the card.
                return AppTests.serverCard(mine) == null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void othersPhotoIsReportedFromTheMenuAndATapOpensTheAuthor() throws Exception {
        // Following user "2" puts a card by that user first, so the tap below opens profile "2".
        FeedDetailsActivity pager = openFromFeed("Reporter", "2");
        final String cardId = cardOnPage(pager).id;

        pager.findViewById(R.id.menu_button).performClick();
        // On another's card the menu's negative button reports the card; the poll waits until the
        // server's feed leaves it out.
        FeedTests.clickButton(R.id.negative_button);
        waitFor(() -> {
            try {
                return !AppTests.serverCardIds("http://feed.example/api/v4/feed").contains(cardId);
            } catch (Exception e) {
                return false;
            }
        });

        // A single tap on the photo's gesture view opens the card's author.
        tap(pager.findViewById(R.id.gesture_dispatcher));
        Intent profile = shadowOf(pager).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", ((BCUser) profile.getParcelableExtra("BCUSER")).uid);
    }

    @Test
    public void aTagsLastPageLoadsTheTagsNextCardsAndBackHandsThemOn() throws Exception {
        ArrayList<BCCard> sea = new ArrayList<BCCard>();
        // The pager's list holds two of the server's cards, "11" then "2", under the tag "sea".
        sea.add(AppTests.serverCard("11"));
        sea.add(AppTests.serverCard("2"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailsActivity.class);
        intent.putExtra("feed_item", (android.os.Parcelable) sea.get(0));
        intent.putParcelableArrayListExtra("feed_items", sea);
        intent.putExtra("TAG", "sea");
        // Built straight from the intent, so the pager works without a feed behind it.
        FeedDetailsActivity pager = Robolectric.buildActivity(FeedDetailsActivity.class, intent).setup().get();
        final ViewPager viewPager = (ViewPager) pager.findViewById(R.id.view_pager);

        // Moving to the last page starts a load of the tag's next cards; the wait ends once the
        // pager has more than two pages.
        viewPager.setCurrentItem(1);
        waitFor(() -> viewPager.getAdapter().getCount() > 2);

        pager.onBackPressed();
        // Back returns RESULT_OK with the grown list in "feed_items", whose first card must have
        // id "1".
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        List<BCCard> handedOn = shadowOf(pager).getResultIntent().getParcelableArrayListExtra("feed_items");
        assertEquals("1", handedOn.get(0).id);
    }

    @Test
    public void aNotificationOpensItsCardAndBackGoesToTheApp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailsActivity.class);
        // Only the card's id is given, so the pager loads the card itself; the wait ends when it
        // has its single page.
        intent.putExtra("feed_item_id", "1");
        intent.putExtra("notifications", true);
        intent.putExtra("notifications_type", "app_new_like");
        FeedDetailsActivity pager = Robolectric.buildActivity(FeedDetailsActivity.class, intent).setup().get();
        final ViewPager viewPager = (ViewPager) pager.findViewById(R.id.view_pager);
        waitFor(() -> viewPager.getAdapter().getCount() == 1);

        pager.onBackPressed();
        // Back from a pager opened by a notification finishes it and starts MainActivity with page
        // 4.
        assertTrue(pager.isFinishing());
        Intent next = shadowOf(pager).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("page", 0));
    }
}
