/*
 * Robolectric tests of four feed screens. A tag's photo grid opens a tapped card in
 * FeedDetailsActivity along with the whole list. A comment sent from FeedCommentsActivity shows
 * when the screen is opened again, once the Graph API returns it. An activity result reaching the
 * details pager under an open Facebook session switches the app's login type to FACEBOOK.
 * LoadFeedPictureTask writes a fetched picture to a cache file that a later load reads instead of
 * fetching. Tests whose outcome comes later poll with waitFor until the state shows, rather than
 * asserting at once.
 */
package mobi.fenririx.mobile.ui.feed;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.facebook.Session;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The tagged photos, a post's comments, the Facebook result in the pager and pictures. */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    /**
     * JUnit applies this rule around each test in the class.
     */
    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        // Runs before every test in this class, ahead of any activity being built.
        StubServer.ensureStarted();
    }

    @Test
    public void taggedPhotosShowInAGridAndATapOpensThemFullScreen() throws Exception {
        // As the tags tab's line hands them on: the cards of the tag "sea".
        ArrayList<BCCard> sea = new ArrayList<BCCard>();
        // Three cards in this order; the tap further down picks index 1, which is the card with id
        // "2".
        for (String id : new String[] {"11", "2", "1"}) {
            sea.add(AppTests.serverCard(id));
        }
        // The same list goes under both TAGGED_PHOTOS and FEED_ITEMS. TAG_NAME supplies the title
        // checked below, and TAG_MINE is false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaggedFeedItemsActivity.class);
        intent.putExtra("TAGGED_PHOTOS", sea);
        intent.putExtra("FEED_ITEMS", sea);
        intent.putExtra("TAG_NAME", "sea");
        intent.putExtra("TAG_MINE", false);
        // setup() takes the activity through creation to resume before any of its views are read.
        TaggedFeedItemsActivity activity = Robolectric.buildActivity(TaggedFeedItemsActivity.class, intent).setup().get();
        layout(activity);
        assertEquals("sea", ((TextView) activity.findViewById(R.id.tagName)).getText().toString());
        ListView grid = (ListView) activity.findViewById(R.id.taggedPhotos);
        // One grid cell per card, so three cards give three shadow_content views.
        assertEquals(3, AppTests.views(grid, R.id.shadow_content).size());

        // Tapping the second cell must start FeedDetailsActivity with that cell's card as
        // feed_item and all three cards as feed_items.
        AppTests.views(grid, R.id.shadow_content).get(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", ((BCCard) opened.getParcelableExtra("feed_item")).id);
        assertEquals(3, opened.getParcelableArrayListExtra("feed_items").size());
    }

    /**
     * Builds FeedCommentsActivity for one post id, with notifications set to true and
     * notifications_type set to new_comment. The comment test calls it twice, so the second screen
     * loads afresh.
     */
    private static FeedCommentsActivity openComments(String postId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedCommentsActivity.class);
        intent.putExtra("facebook_post_id", postId);
        intent.putExtra("notifications", true);
        intent.putExtra("notifications_type", "new_comment");
        return Robolectric.buildActivity(FeedCommentsActivity.class, intent).setup().get();
    }

    @Test
    public void aSentCommentShowsOnTheNextLoad() throws Exception {
        // The session is opened first, because serverComments reads its access token through
        // FacebookUtils.
        Session.openActiveSession(Robolectric.buildActivity(Activity.class).setup().get(), true, null);
        // System.nanoTime makes the post id new on each run, so no earlier comment sits on it and
        // the first load must be empty.
        String postId = "100_" + System.nanoTime();
        FeedCommentsActivity comments = openComments(postId);
        final ListView list = (ListView) comments.findViewById(R.id.listView);
        // Waits until the first load ends and the progress view is no longer VISIBLE, and only
        // then checks the row count.
        waitFor(() -> comments.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());

        ((EditText) comments.findViewById(R.id.newComment)).setText("Lovely light");
        comments.findViewById(R.id.sendButton).performClick();
        // Sending clears the input field at once, before the comment is confirmed on the server.
        assertEquals("", ((EditText) comments.findViewById(R.id.newComment)).getText().toString());

        // Polls the post's comments on the server until the text is there; only then is a reopened
        // screen expected to list it.
        waitFor(() -> serverComments(postId).contains("Lovely light"));
        FeedCommentsActivity again = openComments(postId);
        final ListView next = (ListView) again.findViewById(R.id.listView);
        // The reopened screen loads by itself, so the test waits for exactly one row, the comment
        // just sent.
        waitFor(() -> next.getAdapter().getCount() == 1);
        layout(again);
        assertEquals("Lovely light", FeedPageTest.text(next, R.id.message, 0));
    }

    /**
     * Returns the post's comments field as raw text. Any exception gives an empty string, so the
     * waitFor that calls this keeps polling instead of failing on one bad request.
     */
    private static String serverComments(String postId) {
        try {
            return App.getHttpClient().execute("https://graph.facebook.com/" + postId + "?fields=comments&access_token="
                    + FacebookUtils.getAccessToken(App.context()), new StringResult());
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void anOpenFacebookSessionLogsThePagerIn() throws Exception {
        // The session must already be open when the result arrives. The test passes only once the
        // app's login type reads FACEBOOK.
        Session.openActiveSession(Robolectric.buildActivity(Activity.class).setup().get(), true, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailsActivity.class);
        intent.putExtra("feed_item", (android.os.Parcelable) AppTests.serverCard("1"));
        FeedDetailsActivity pager = Robolectric.buildActivity(FeedDetailsActivity.class, intent).setup().get();

        // Delivers a result to the pager with request code 64206, RESULT_OK and an empty Intent as
        // data.
        shadowOf(pager).callOnActivityResult(64206, Activity.RESULT_OK, new Intent());

        waitFor(() -> App.getAuthStatic().getLoginType() == Auth.LoginType.FACEBOOK);
    }

    @Test
    public void aPictureIsFetchedOnceIntoTheCache() throws Exception {
        // The cache name comes from the URL's hashCode, so one URL always maps to one file.
        // Deleting the file first forces the first call to fetch.
        String url = AppTests.serverCard("3").photo;
        File cached = new File(FileDir.cache() + "/facebook/pictures/feed/img" + url.hashCode() + ".jpg");
        cached.delete();

        // With no cached file, the 64 by 64 bitmap has to come from the URL, and the call must
        // leave the file at the cached path.
        Bitmap fetched = new LoadFeedPictureTask(url, cached.getPath(), 64, 64).call();
        assertNotNull(fetched);
        assertTrue(cached.exists());

        // The cached file serves the next load: no fetch (the address answers nothing).
        assertNotNull(new LoadFeedPictureTask("http://photos.example/nothing", cached.getPath(), 64, 64, 1).call());
    }
}
