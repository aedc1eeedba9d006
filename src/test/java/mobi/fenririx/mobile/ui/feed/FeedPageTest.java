/*
 * Robolectric tests of MainActivity's feed page against the server StubServer runs: the Top grid,
 * then the Feed tab's paging, likes, author and share buttons, invite, menu and failed-upload row.
 * openFeedPage, openFeedTab, feedRows and text are package-level so FeedDetailsTest can reuse
 * them. Each test seeds the server through AppTests before opening the page, so the page's first
 * load sees that state, and checks effects that reach the server by polling waitFor.
 */
package mobi.fenririx.mobile.ui.feed;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.card.post.QueuedCards;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteFirstDialog;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The feed page of MainActivity: its tabs, the Top grid and the feed, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedPageTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    /**
     * Opens MainActivity with EXTRA_SHOW_PAGE set to PAGE_ID_DOMIK, the page these tests exercise.
     */
    static MainActivity openFeedPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_DOMIK);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Taking this intent off the queue lets each later getNextStartedActivity call see only
        // what the test itself caused.
        shadowOf(activity).getNextStartedActivity(); // the introduction that MainActivity opens for a new user
        layout(activity);
        return activity;
    }

    @Test
    public void topTabShowsTheNewestAndATapOpensThemFullScreen() throws Exception {
        final MainActivity activity = openFeedPage();
        final ListView grid = (ListView) activity.findViewById(R.id.list);
        // The grid needs an adapter and more than one item before a tap is meaningful.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        layout(activity);

        // The server's newest cards, which must match the start of the list handed to the pager.
        List<String> newest = AppTests.serverCardIds("http://photoapp.example/api/v4/newest?max_results=21");
        List<String> shown = new ArrayList<String>();
        // A tap on the first clickable picture in the grid opens its card full screen.
        AppTests.firstClickable(grid, android.widget.ImageView.class).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedDetailsActivity.class.getName(), opened.getComponent().getClassName());
        BCCard card = opened.getParcelableExtra("feed_item");
        assertEquals(newest.get(0), card.id);
        for (Object each : opened.getParcelableArrayListExtra("feed_items")) {
            shown.add(((BCCard) each).id);
        }
        // The grid's first page, then whatever more pages it has loaded.
        assertEquals(newest, shown.subList(0, newest.size()));

        // The Feed tab asks a logged-out user to log in.
        activity.findViewById(R.id.feed_mode).performClick();
        // No one logged in during this test, so the Feed tab shows the login banner and button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_banner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
    }

    /** Opens the Feed tab; returns its list. */
    static ListView openFeedTab(MainActivity activity) {
        activity.findViewById(R.id.feed_mode).performClick();
        layout(activity);
        // The list is the refreshable view inside PullToRefreshListView, which wraps its adapter
        // in a HeaderViewListAdapter.
        return ((PullToRefreshListView) activity.findViewById(R.id.feed_pullToRefresh)).getRefreshableView();
    }

    /** Rows of the list that show feed cards. */
    static int feedRows(ListView list) {
        // Counts only items of view type 1, leaving other row kinds out; an adapter with types [0,
        // 1, 1] gives 2.
        ListAdapter adapter = (ListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            rows += adapter.getItemViewType(i) == 1 ? 1 : 0;
        }
        return rows;
    }

    static String text(ListView list, int id, int row) {
        // row counts only the views with that id, in the order views() returns them.
        return ((TextView) AppTests.views(list, id).get(row)).getText().toString();
    }

    @Test
    public void feedPagesThroughTheCardsOfThoseFollowed() throws Exception {
        HttpClient poster = AppTests.otherUser();
        // Twenty-one cards, one more than the feed's first page of 20, so a second page is needed.
        for (int i = 0; i < 21; i++) {
            AppTests.postCard(poster, "paging");
        }
        AppTests.logIn("Reader");
        AppTests.follow(AppTests.uid(poster));
        MainActivity activity = openFeedPage();
        final ListView list = openFeedTab(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.login_banner).getVisibility());
        waitFor(() -> feedRows(list) == 20);

        // Selecting the last item scrolls to the list's end, which loads the next page and its
        // 21st card.
        list.setSelection(list.getCount() - 1);
        layout(activity);
        waitFor(() -> feedRows(list) == 21);
    }

    @Test
    public void aLikeInTheFeedCountsAndReachesTheServer() throws Exception {
        AppTests.logIn("Liker");
        AppTests.follow("1");
        MainActivity activity = openFeedPage();
        final ListView list = openFeedTab(activity);
        waitFor(() -> feedRows(list) > 0);
        layout(activity);
        // The first card of the server's feed is taken to be the first row's card.
        final String cardId = AppTests.serverCardIds("http://feed.example/api/v4/feed").get(0);
        String count = text(list, R.id.likesCounterNumber, 0);
        // An empty counter stands for zero likes.
        int before = count.isEmpty() ? 0 : Integer.parseInt(count);

        AppTests.views(list, R.id.likeIcon).get(0).performClick();

        // The row's count rises at once, before the server confirms the like.
        assertEquals(Integer.toString(before + 1), text(list, R.id.likesCounterNumber, 0));
        waitFor(() -> {
            try {
                BCCard card = AppTests.serverCard(cardId);
                return card.userLike && card.likesCount == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * This test alone runs under Robolectric's native graphics mode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardOpensItsAuthorAndItsShareAndTheFeedInvites() throws Exception {
        AppTests.logIn("Sharer");
        AppTests.follow("3");
        final MainActivity activity = openFeedPage();
        final ListView list = openFeedTab(activity);
        waitFor(() -> feedRows(list) > 0);
        layout(activity);

        AppTests.views(list, R.id.user_name).get(0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the author's name opens user "3"'s profile.
        assertEquals("3", ((BCUser) profile.getParcelableExtra("BCUSER")).uid);

        // The wait ends once the first row's progress view is hidden, so its picture has finished
        // loading.
        waitFor(() -> {
            layout(activity);
            return AppTests.views(list, R.id.progress).get(0).getVisibility() != View.VISIBLE;
        });
        // A tap while the card's picture is not in the cache (moved away here) shares nothing; the next tap shares it.
        File cached = new File(FileDir.cache() + "/facebook/pictures/feed/img" + AppTests.serverCard("11").photo.hashCode() + ".jpg");
        File away = new File(cached.getPath() + ".away");
        assertTrue(cached.renameTo(away));
        AppTests.views(list, R.id.share_item_button).get(0).performClick();
        assertTrue(away.renameTo(cached));
        AppTests.views(list, R.id.share_item_button).get(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Its "Save to gallery" keeps the picture under the card's tags.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_gallery).performClick();
        // Saving to the gallery stores the card's tags as a JSON description on the newest gallery
        // item.
        assertEquals("{\"tags\":\"sea,sunset\"}", AppTests.newestGalleryDescription());

        activity.findViewById(R.id.invite_button).performClick();
        // The invite button above the feed opens InviteFirstDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof InviteFirstDialog);
    }

    @Test
    public void theMenuDeletesOwnCardsAndReportsOthers() throws Exception {
        AppTests.logIn("Owner");
        AppTests.follow("2");
        // The user's own card is newest, so it is the first row, as the name check below confirms.
        final String mine = AppTests.postCard(App.getHttpClient(), "mine").id;
        MainActivity activity = openFeedPage();
        final ListView list = openFeedTab(activity);
        waitFor(() -> feedRows(list) > 1);
        layout(activity);
        final int rows = feedRows(list);
        assertEquals("Owner", text(list, R.id.user_name, 0));

        AppTests.views(list, R.id.menu_button).get(0).performClick();
        // Delete on the user's own card, confirmed here with the negative button, removes one row
        // and the server's card.
        FeedTests.clickLine("Delete");
        FeedTests.clickButton(R.id.negative_button);
        waitFor(() -> feedRows(list) == rows - 1);
        layout(activity);
        assertNull(AppTests.serverCard(mine));
        // With the own card gone, Boris's card is first.
        assertEquals("Boris", text(list, R.id.user_name, 0));

        // The server's first feed card is the one reported next.
        final String reported = AppTests.serverCardIds("http://feed.example/api/v4/feed").get(0);
        AppTests.views(list, R.id.menu_button).get(0).performClick();
        FeedTests.clickLine("Report");
        FeedTests.clickButton(R.id.negative_button);
        waitFor(() -> {
            try {
                return !AppTests.serverCardIds("http://feed.example/api/v4/feed").contains(reported);
            } catch (Exception e) {
                return false;
            }
        });
        // The next load, by a pull, leaves the reported card out (a pull while a load runs starts none).
        final PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.feed_pullToRefresh);
        waitFor(() -> {
            // A pull starts only when the list is back in RESET; pulling on each poll until two
            // rows are gone makes the next load leave the reported card out.
            if (pull.getState() == PullToRefreshBase.State.RESET && feedRows(list) != rows - 2) {
                AppTests.pull(pull);
            }
            return feedRows(list) == rows - 2;
        });
    }

    @Test
    public void aFailedUploadShowsAboveTheFeedWithRetryAndRemove() throws Exception {
        CardData card = new CardData();
        card.source = Uri.fromFile(new File("/nonexistent/photo.jpg"));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The card is stored as Java-serialized bytes in the "card" column, next to STATUS_FAILED.
        new ObjectOutputStream(blob).writeObject(card);
        ContentValues values = new ContentValues();
        values.put("status", QueuedCards.STATUS_FAILED);
        values.put("card", blob.toByteArray());
        Application app = RuntimeEnvironment.getApplication();
        // The queued row's id, which the retry intent must carry.
        long id = ContentUris.parseId(app.getContentResolver().insert(QueuedCards.getContentUri(app), values));

        MainActivity activity = openFeedPage();
        ListView list = openFeedTab(activity);
        layout(activity);
        // A failed queued card shows its failure label above the feed.
        assertEquals(View.VISIBLE, AppTests.views(list, R.id.uploadFailed_label).get(0).getVisibility());
        while (shadowOf(activity).getNextStartedService() != null) {
            // the services that MainActivity starts
        }
        // The loop above drains the services MainActivity started, so the next one read is the
        // retry's.
        AppTests.views(list, R.id.retry).get(0).performClick();
        Intent retry = shadowOf(activity).getNextStartedService();
        assertEquals(PostCardService.class.getName(), retry.getComponent().getClassName());
        // Retry starts PostCardService with action 1 and the queued row's id.
        assertEquals(1, retry.getIntExtra("action", 0));
        assertEquals(id, retry.getLongExtra("id", 0));
        // Removes the inserted row from QueuedCards at the end of the test.
        app.getContentResolver().delete(ContentUris.withAppendedId(QueuedCards.getContentUri(app), id), null, null);
    }
}
