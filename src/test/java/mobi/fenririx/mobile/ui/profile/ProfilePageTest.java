/*
 * Checks the logged-in user's own profile page inside MainActivity against the server: the header
 * and photo grid, liking in list mode, paging, deleting a photo from the details screen, the
 * header's buttons and a Facebook login that stores an avatar. openFirstPhoto taps the first grid
 * cell, checks that FeedDetailsActivity was started for REQUEST_CODE_ITEM_FULLSCREEN and returns
 * the ids of the cards passed in feed_items. Tests compare those ids with the server's own list to
 * show that the grid keeps the sort order it asked with. Server state is checked by polling
 * through waitFor, with fetch errors counted as not yet.
 */
package mobi.fenririx.mobile.ui.profile;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.views;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.profile.ProfileTests.profileList;
import static mobi.fenririx.mobile.ui.profile.ProfileTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.Session;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusCallback;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.followers.FollowersListActivity;
import mobi.fenririx.mobile.ui.profile.likes.UserLikesActivity;
import mobi.fenririx.valentine.R;

/** The own profile page of MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        ProfileTests.prepare();
    }

    /** Ids of the cards that a tap on the first grid cell hands to the details screen. */
    private static List<String> openFirstPhoto(MainActivity activity) {
        // The first shadow_content view is the first cell of the grid.
        views(profileList(activity), R.id.shadow_content).get(0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FeedDetailsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_ITEM_FULLSCREEN, opened.requestCode);
        List<String> ids = new ArrayList<String>();
        // feed_items holds the whole list handed to the details screen, in the page's own order.
        for (Object card : opened.intent.getParcelableArrayListExtra("feed_items")) {
            ids.add(((BCCard) card).id);
        }
        return ids;
    }

    @Test
    public void ownPageShowsHeaderAndPhotosAndATapOpensThem() throws Exception {
        String uid = AppTests.logIn("Olga").uid;
        AppTests.postCard(App.getHttpClient(), "mine");
        AppTests.postCard(App.getHttpClient(), "mine");
        final MainActivity activity = ProfileTests.openProfilePage();
        final ListView list = profileList(activity);
        waitFor(() -> "Olga".equals(text(activity, R.id.userName)) && "2".equals(text(activity, R.id.photos_counter))
                && ProfileTests.rows(list) == 1);
        layout(activity);

        // The grid's cards must equal the server's ids ordered by likes_count.
        assertEquals(AppTests.serverCardIds(AppTests.API + "/users/" + uid + "/cards?order_by=likes_count"),
                openFirstPhoto(activity));
    }

    @Test
    public void aLikeInListModeCountsAndReachesTheServer() throws Exception {
        AppTests.logIn("Lena");
        final String card = AppTests.postCard(App.getHttpClient(), "mine").id;
        FacebookUtils.setSkipTimeLine(App.context(), true);
        MainActivity activity = ProfileTests.openProfilePage();
        // List mode shows each photo as a row with its own like icon and counter.
        activity.findViewById(R.id.list_mode).performClick();
        final ListView list = profileList(activity);
        waitFor(() -> ProfileTests.rows(list) == 1);
        layout(activity);

        views(list, R.id.likeIcon).get(0).performClick();

        // The counter reads 1 at once, before the server answers; the poll then waits for userLike
        // on the server's copy of the card.
        assertEquals("1", ((TextView) views(list, R.id.likesCounterNumber).get(0)).getText().toString());
        waitFor(() -> {
            try {
                return AppTests.serverCard(card).userLike;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void pagingKeepsTheSortOrderItWasAskedWith() throws Exception {
        String uid = AppTests.logIn("Pavel").uid;
        HttpClient liker = AppTests.otherUser("Liker");
        // Of 25 cards only the first five get a like, so ordering by likes puts the five oldest
        // first, while ordering by date would put them last.
        for (int i = 0; i < 25; i++) {
            String card = AppTests.postCard(App.getHttpClient(), "mine").id;
            if (i < 5) { // the oldest are the most liked
                AppTests.post(liker, "/cards/" + card + "/likes");
            }
        }
        final MainActivity activity = ProfileTests.openProfilePage();
        final ListView list = profileList(activity);
        waitFor(() -> ProfileTests.rows(list) == 7); // 20 photos
        layout(activity);

        // Scrolling far past the end brings the bottom into view and loads the next page; 25
        // photos then make 9 rows.
        list.scrollListBy(10000);
        layout(activity);
        waitFor(() -> ProfileTests.rows(list) == 9);
        layout(activity);
        list.setSelection(0);
        layout(activity);

        // max_results=50 fetches all 25 cards in one response; if the second page had been fetched
        // in another order, the two lists would differ.
        assertEquals(AppTests.serverCardIds(AppTests.API + "/users/" + uid + "/cards?order_by=likes_count&max_results=50"),
                openFirstPhoto(activity));
    }

    @Test
    public void aPhotoDeletedInDetailsLeavesTheProfile() throws Exception {
        AppTests.logIn("Dora");
        final String card = AppTests.postCard(App.getHttpClient(), "mine").id;
        final MainActivity activity = ProfileTests.openProfilePage();
        final ListView list = profileList(activity);
        waitFor(() -> "1".equals(text(activity, R.id.photos_counter)) && ProfileTests.rows(list) == 1);
        layout(activity);
        views(list, R.id.shadow_content).get(0).performClick();
        // peek leaves the intent queued for AppTests.started, and the copy is kept so the details
        // result can be returned for this request.
        Intent opened = shadowOf(activity).peekNextStartedActivityForResult().intent;
        FeedDetailsActivity details = AppTests.started(activity, FeedDetailsActivity.class);
        layout(details);

        details.findViewById(R.id.menu_button).performClick();
        // Finds the menu line whose text is Delete and clicks its parent row.
        for (View line : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text)) {
            if ("Delete".contentEquals(((TextView) line).getText())) {
                ((View) line.getParent()).performClick();
            }
        }
        // Confirms the deletion, then hands the details screen's result code and intent back to
        // the profile as the answer to the original request.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        shadowOf(activity).receiveResult(opened, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        // The header and grid must update from that result alone; the server's deletion is then
        // awaited by polling until the card comes back null.
        assertEquals("0", text(activity, R.id.photos_counter));
        assertEquals(0, ProfileTests.rows(list));
        waitFor(() -> {
            try {
                return AppTests.serverCard(card) == null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void headerOpensLikesFollowersFollowingsSettingsAndTheIntroduction() throws Exception {
        String uid = AppTests.logIn("Hana").uid;
        final MainActivity activity = ProfileTests.openProfilePage();
        waitFor(() -> "Hana".equals(text(activity, R.id.userName)));

        activity.findViewById(R.id.likes_button).performClick();
        Intent likes = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserLikesActivity.class.getName(), likes.getComponent().getClassName());
        assertEquals(uid, likes.getStringExtra("user_id"));
        // Mode 1 goes with the followers button and mode 2 with the followings button; each must
        // start FollowersListActivity with the user id and that mode.
        for (int mode = 1; mode <= 2; mode++) {
            activity.findViewById(mode == 1 ? R.id.followers_button : R.id.followings_button).performClick();
            Intent followers = shadowOf(activity).getNextStartedActivity();
            assertEquals(FollowersListActivity.class.getName(), followers.getComponent().getClassName());
            assertEquals(uid, followers.getStringExtra("user_id"));
            assertEquals(mode, followers.getIntExtra("mode", 0));
        }
        activity.findViewById(R.id.top_right_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.avatar).performClick();
        assertEquals(IntroduceYourselfActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFacebookUsersAvatarIsFetchedForTheCommentsScreen() throws Exception {
        MainActivity start = ProfileTests.openProfilePage();
        // Opens the Facebook login with a session callback, then waits until the app's auth
        // reports a logged-in user that is not a phantom.
        FacebookUtils.showLoginDialog(start, new FacebookSessionStatusCallback(App.getAuthStatic(), "test"));
        waitFor(() -> App.getAuthStatic().isLoggedInNotPhantom());
        assertTrue(Session.getActiveSession().isOpened());

        // The avatar path only appears in the ui.profile preferences after the fetch, so the test
        // polls for it, then checks that the file decodes as a bitmap.
        waitFor(() -> App.context().getSharedPreferences("ui.profile", 0).getString("avatar_path", null) != null);
        String path = App.context().getSharedPreferences("ui.profile", 0).getString("avatar_path", null);
        assertTrue(BitmapFactory.decodeFile(path) != null);
    }
}
