/*
 * Exercises the lists reachable from the logged-in user's profile page against the server, with
 * extra users made through AppTests.otherUser. The first test has another user follow the
 * logged-in one, opens the follower list and then that follower's profile, and follows and
 * unfollows him there; it checks the button state at once and the server counters by polling, then
 * goes offline to check that a pull shows the connection-lost message and leaves the pull view in
 * RESET. The second test checks the order of the followings list, a row's unfollow button and the
 * invite button, and the third the liked-photos screen and the intent a tap sends to
 * FeedDetailsActivity. names reads the name views of a list.
 */
package mobi.fenririx.mobile.ui.profile;

import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.started;
import static mobi.fenririx.mobile.AppTests.views;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.profile.ProfileTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteFirstDialog;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.followers.FollowersListActivity;
import mobi.fenririx.mobile.ui.profile.likes.UserLikesActivity;
import mobi.fenririx.valentine.R;

/** From the own profile page: followers and followings, another user's profile and following him,
 * and the photos that the user liked. */
@RunWith(RobolectricTestRunner.class)
public class FollowersAndLikesTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        ProfileTests.prepare();
    }

    private static List<String> names(ListView rows) {
        // Collects the text of each R.id.name view under the list in view order; a ListView only
        // holds views for rows it has laid out, so callers lay out the activity first.
        List<String> names = new ArrayList<String>();
        for (View name : views(rows, R.id.name)) {
            names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    @Test
    public void aFollowerOpensFromTheListAndFollowingHimChangesTheCounters() throws Exception {
        final String me = AppTests.logIn("Mira").uid;
        HttpClient fan = AppTests.otherUser("Fan");
        final String fanUid = AppTests.uid(fan);
        // The other user follows the logged-in one by posting to that user's followers collection.
        AppTests.post(fan, "/users/" + me + "/followers");
        final MainActivity main = ProfileTests.openProfilePage();
        // The header must show one follower before the list is opened.
        waitFor(() -> "1".equals(text(main, R.id.followers_counter)));

        main.findViewById(R.id.followers_button).performClick();
        FollowersListActivity followers = started(main, FollowersListActivity.class);
        final ListView rows = (ListView) followers.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        layout(followers);
        assertEquals("Followers", text(followers, R.id.title));
        assertEquals(Arrays.asList("Fan"), names(rows));
        // Tapping the only row must open that user's ProfileActivity.
        rows.getChildAt(0).performClick();

        final ProfileActivity profile = started(followers, ProfileActivity.class);
        // The other user has no followers yet, so his counter reads 0 and the follow button starts
        // unselected.
        waitFor(() -> "0".equals(text(profile, R.id.followers_counter)));
        ImageView follow = (ImageView) profile.findViewById(R.id.top_right_button);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertFalse(follow.isSelected());

        follow.performClick();
        // The button is selected at once, before the server answers; the poll then waits until his
        // followers and the logged-in user's followings both reach 1.
        assertTrue(follow.isSelected());
        waitFor(() -> {
            try {
                return AppTests.user(App.getHttpClient(), fanUid).followersCount == 1
                        && AppTests.user(App.getHttpClient(), me).followingsCount == 1;
            } catch (Exception e) {
                return false;
            }
        });
        layout(profile);
        // A pull reloads the profile so that the header can show the new follower count of 1.
        AppTests.pull(profile.findViewById(R.id.profile_pullToRefresh));
        waitFor(() -> "1".equals(text(profile, R.id.followers_counter)));

        // Unfollowing clears the button again, and the other user's followers must drop back to 0
        // on the server.
        follow.performClick();
        assertFalse(follow.isSelected());
        waitFor(() -> {
            try {
                return AppTests.user(App.getHttpClient(), fanUid).followersCount == 0;
            } catch (Exception e) {
                return false;
            }
        });

        // Offline, a pull only tells so, and the pull indicator stops.
        final PullToRefreshListView pullToRefresh = (PullToRefreshListView) profile.findViewById(R.id.profile_pullToRefresh);
        // Waits for the earlier refresh to end, so the offline pull starts from RESET.
        waitFor(() -> pullToRefresh.getState() == PullToRefreshBase.State.RESET);
        // With no active network info the app sees no connection.
        shadowOf((ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppTests.pull(pullToRefresh);
        assertEquals(profile.getString(R.string.connectionLost),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // Right after the offline pull the state must already be RESET, with no refresh left
        // running.
        assertEquals(PullToRefreshBase.State.RESET, pullToRefresh.getState());
    }

    @Test
    public void followingsAreSortedByNameAndARowUnfollowsAndTheListInvites() throws Exception {
        final String me = AppTests.logIn("Nina").uid;
        // The expected order puts the capitalized name after the two lower-case ones, so the list
        // must sort ignoring case; plain String order would put it first, because upper-case
        // letters sort before lower-case ones.
        for (String name : new String[] {"bob", "Carl", "alice"}) {
            AppTests.post(App.getHttpClient(), "/users/" + AppTests.uid(AppTests.otherUser(name)) + "/followers");
        }
        MainActivity main = ProfileTests.openProfilePage();
        main.findViewById(R.id.followings_button).performClick();
        FollowersListActivity followings = started(main, FollowersListActivity.class);
        final ListView rows = (ListView) followings.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        layout(followings);
        assertEquals("Following", text(followings, R.id.title));
        assertEquals(Arrays.asList("alice", "bob", "Carl"), names(rows));
        // The first follow button belongs to the first row, which starts selected because the
        // logged-in user follows that user.
        View followAlice = views(rows, R.id.follow_button).get(0);
        assertEquals(View.VISIBLE, followAlice.getVisibility());
        assertTrue(followAlice.isSelected());

        followAlice.performClick();
        assertFalse(followAlice.isSelected());
        // Unfollowing one of the three must leave 2 followings on the server.
        waitFor(() -> {
            try {
                return AppTests.user(App.getHttpClient(), me).followingsCount == 2;
            } catch (Exception e) {
                return false;
            }
        });

        followings.findViewById(R.id.inviteButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InviteFirstDialog);
    }

    @Test
    public void likedPhotosShowLastLikedFirstAndATapOpensThem() throws Exception {
        AppTests.logIn("Lia");
        HttpClient poster = AppTests.otherUser("Poster");
        // The other user posts two cards, which are liked first then second, so second is the most
        // recently liked.
        String first = AppTests.postCard(poster, "mine").id;
        String second = AppTests.postCard(poster, "mine").id;
        AppTests.post(App.getHttpClient(), "/cards/" + first + "/likes");
        AppTests.post(App.getHttpClient(), "/cards/" + second + "/likes");
        MainActivity main = ProfileTests.openProfilePage();
        main.findViewById(R.id.likes_button).performClick();
        final UserLikesActivity likes = started(main, UserLikesActivity.class);
        assertEquals("Liked photos", text(likes, R.id.default_title));
        final ListView grid = (ListView) likes.findViewById(R.id.list);
        // Two photos fit into a single row of the grid list.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        layout(likes);

        // The tap must open FeedDetailsActivity on second, with both cards in feed_items, so the
        // last liked photo comes first.
        AppTests.firstClickable(grid, ImageView.class).performClick();

        Intent opened = shadowOf(likes).getNextStartedActivity();
        assertEquals(FeedDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(second, ((BCCard) opened.getParcelableExtra("feed_item")).id);
        assertEquals(2, opened.getParcelableArrayListExtra("feed_items").size());
    }
}
