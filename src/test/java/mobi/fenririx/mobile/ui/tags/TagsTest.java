/*
 * Tests the tag screens end to end against StubServer: the explore-tags tab of the main page, one
 * tag's photo page with paging and following, the favourite tags' feed, and the tags view of a
 * profile. Each test logs in, seeds cards through AppTests.postCard, builds the screen and polls
 * with waitFor until its list fills from the server. The cards a screen hands on when its first
 * photo is tapped are compared with card ids read straight from the server. That checks the order
 * of the list, not only its size.
 */
package mobi.fenririx.mobile.ui.tags;

import static mobi.fenririx.mobile.AppTests.API;
import static mobi.fenririx.mobile.AppTests.layout;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.feed.FeedTabsSegment;
import mobi.fenririx.mobile.ui.feed.TaggedFeedItemsActivity;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.front.FrontTests;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The explore-tags tab (offline: a retry), one tag's photos, following a tag, the favourite tags' feed and the profile's tags. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        // Every test seeds or reads data over HTTP, so the server must be up first.
        StubServer.ensureStarted();
    }

    private static String serverText(String url) throws Exception {
        // A GET through the app's HTTP client; BasicResponseHandler returns the body as text and
        // throws for any status of 300 or above.
        return App.getHttpClient().execute(url, new BasicResponseHandler());
    }

    /** Ids of the cards that the screen hands on to the details when its first photo is tapped. */
    private static List<String> handedOn(Activity screen, View firstPhoto) {
        firstPhoto.performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedDetailsActivity.class.getName(), details.getComponent().getClassName());
        List<String> ids = new ArrayList<String>();
        // Each parcelable is cast to BCCard; any other type fails the test with a
        // ClassCastException.
        for (Object card : details.getParcelableArrayListExtra(FeedDetailsActivity.FEED_ITEMS)) {
            ids.add(((BCCard) card).id);
        }
        // The single FEED_ITEM must be the list's head, so the details open on the tapped card
        // with the rest after it.
        assertEquals(ids.get(0), ((BCCard) details.getParcelableExtra(FeedDetailsActivity.FEED_ITEM)).id);
        return ids;
    }

    @Test
    public void theTagsTabListsTheServersTagsAndASearchFindsAnyTag() throws Exception {
        AppTests.logIn("Tagger");
        // The search below must hand on only this card's id, so it is the one card tagged "new
        // york".
        String mine = AppTests.postCard(App.getHttpClient(), "new york").id;
        // Going offline makes the tab's first load fail.
        FrontTests.offline(true);
        MainActivity main = AppTests.openMain(MainActivity.PAGE_ID_DOMIK);
        main.findViewById(R.id.tags_mode).performClick();
        final ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_pullToRefresh)).getRefreshableView();
        final View retry = main.findViewById(R.id.connectionLostLayout);
        waitFor(() -> retry.getVisibility() == View.VISIBLE); // the first load failed: a retry, not an empty list
        FrontTests.offline(false);
        retry.performClick();
        // Back online, the retry reloads; more than three adapter items shows the tags arrived,
        // and the retry layout must then be hidden.
        waitFor(() -> list.getAdapter().getCount() > 3);
        assertEquals(View.INVISIBLE, retry.getVisibility());
        // A layout pass creates the list's child views so that the visible rows can be read.
        layout(main);

        List<String> serverTags = new ArrayList<String>();
        // Each "tag" value in the server's JSON, in the server's order.
        for (Matcher tag = Pattern.compile("\"tag\":\"([^\"]*)\"").matcher(serverText("http://photos.example/api/v4/tags?no_cards=1")); tag.find(); ) {
            serverTags.add(tag.group(1));
        }
        List<String> shown = new ArrayList<String>();
        // Only laid-out children are read, so this collects the visible rows; rows without a
        // tagText view are skipped.
        for (int row = 0; row < list.getChildCount(); row++) {
            TextView text = (TextView) list.getChildAt(row).findViewById(R.id.tagText);
            if (text != null) {
                shown.add(text.getText().toString());
            }
        }
        // The first row's text is the favourite tags' label; the rest must be the server's tags in
        // order, as many as fit on screen.
        assertEquals(main.getString(R.string.tags_explore_favorite_tags), shown.remove(0));
        assertEquals(serverTags.subList(0, shown.size()), shown);

        ((EditText) list.findViewById(R.id.edit)).setText("new york");
        // The search opens the typed tag's own page whether or not the tag is listed.
        list.findViewById(R.id.action).performClick();
        TopTaggedPhotosActivity tag = AppTests.started(main, TopTaggedPhotosActivity.class);
        assertEquals("new york", ((TextView) tag.findViewById(R.id.tagName)).getText().toString());
        final ListView grid = (ListView) tag.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        layout(tag);
        // Only the card posted above, tagged "new york", is handed on from that tag's page.
        assertEquals(Arrays.asList(mine), handedOn(tag, grid.getChildAt(0).findViewById(R.id.shadow_content)));

        ((View) list.findViewById(R.id.tagText).getParent()).performClick(); // the favourite tags' row
        // The first tagText belongs to the favourite tags' row, whose tap opens
        // FavoriteTagsActivity.
        assertEquals(FavoriteTagsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back and forth between the tabs: only the tab shown keeps a segment, so the tabs' saved state
        // holds the tab and that one segment's state.
        main.findViewById(R.id.feed_mode).performClick();
        main.findViewById(R.id.tags_mode).performClick();
        Bundle saved = new Bundle();
        // State is saved through the instrumentation, as the system would save it when the
        // activity goes to the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        List<Integer> tabsStateSizes = new ArrayList<Integer>();
        for (String key : saved.keySet()) {
            Object state = saved.get(key);
            // Keeps the bundles marked as showing the tags tab; the -1 default keeps every other
            // bundle out.
            if (state instanceof Bundle && ((Bundle) state).getInt(UiSegment.EXTRA_SHOW_SUBPAGE, -1) == FeedTabsSegment.TAB_TAGS) {
                tabsStateSizes.add(((Bundle) state).size());
            }
        }
        // One such bundle with two entries; a leftover feed-tab segment would add more.
        assertEquals(Arrays.asList(2), tabsStateSizes);
    }

    @Test
    public void aTagsPhotosPageOnAndTheTagIsFollowedAndLeft() throws Exception {
        AppTests.logIn("Follower");
        // 22 cards: the first page shows 21 of them in seven rows of three, and scrolling loads
        // the 22nd.
        for (int i = 0; i < 22; i++) {
            AppTests.postCard(App.getHttpClient(), "pages of tags");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopTaggedPhotosActivity.class);
        intent.putExtra("TAG", "pages of tags");
        TopTaggedPhotosActivity tag = Robolectric.buildActivity(TopTaggedPhotosActivity.class, intent).setup().get();
        final ListView grid = (ListView) tag.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter().getCount() >= 7); // 21 cards in rows of three
        layout(tag);
        // Selecting the last row scrolls there, and the layout pass makes the list reach it, which
        // triggers the next page.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        layout(tag);
        // Eight rows are seven full ones plus one holding the 22nd card; an item id of -1 in the
        // last row means it is still the progress row.
        waitFor(() -> grid.getAdapter().getCount() == 8 && grid.getAdapter().getItemId(7) != -1); // no progress row
        layout(tag);
        grid.setSelection(0);
        layout(tag);
        // All 22 ids that the server returns must be handed on, in its order, from the first
        // photo.
        assertEquals(AppTests.serverCardIds("https://photoapp.example/api/v4/tags/pages%20of%20tags?max_results=22"),
                handedOn(tag, grid.getChildAt(0).findViewById(R.id.shadow_content)));

        View follow = tag.findViewById(R.id.add_to_favorites);
        assertFalse(follow.isSelected());
        // The button's selected state flips at once on click, before the server confirms it.
        follow.performClick();
        assertTrue(follow.isSelected());
        waitFor(() -> subscriptions().contains("\"pages of tags\""));
        // Retried inside the poll because a click is ignored until the follow request completes;
        // the server must then drop the subscription.
        waitFor(() -> {
            follow.performClick(); // ignored while the follow request still runs
            return !follow.isSelected();
        });
        waitFor(() -> !subscriptions().contains("\"pages of tags\""));
    }

    private static String subscriptions() {
        // serverText throws a checked Exception, so it is caught here for use inside the waitFor
        // lambdas, and a failed request counts as no match.
        try {
            return serverText(API + "/me/subscriptions");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void theFavouriteTagsFeedShowsTheCardsOfTheFollowedTags() throws Exception {
        AppTests.logIn("Fan of flowers");
        // The flowers tag is followed directly through the API, so the feed has a tag to show
        // without using the screen.
        App.getHttpClient().execute(new HttpPost(API + "/me/subscriptions?tags=flowers"), new ApiResponseHandler<Void>());
        FavoriteTagsActivity favorites = Robolectric.buildActivity(FavoriteTagsActivity.class).setup().get();
        assertEquals(favorites.getString(R.string.favoriteTagsActivity_title),
                ((TextView) favorites.findViewById(R.id.default_title)).getText().toString());
        final ListView grid = (ListView) favorites.findViewById(R.id.list);
        // The adapter can still be null before the first load, so it is checked before its count.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        layout(favorites);
        // The first cell of the first row; the photo cells are the row's children.
        View first = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // 21 results, as many as the first page held in the paging test.
        assertEquals(AppTests.serverCardIds("https://photoapp.example/api/v4/subscriptions?max_results=21"),
                handedOn(favorites, first));
    }

    @Test
    public void theProfilesTagsViewGroupsOnesPhotosByTag() throws Exception {
        String me = AppTests.logIn("Tag lover").uid;
        AppTests.postCard(App.getHttpClient(), "love,sea");
        AppTests.postCard(App.getHttpClient(), "sea");
        // A tag that the server does not know, so it must not get a row.
        AppTests.postCard(App.getHttpClient(), "not a known tag");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra(ProfileActivity.BCUSER_ID, me);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.tags_mode).performClick();
        final ListView list = ((PullToRefreshListView) profile.findViewById(R.id.profile_pullToRefresh)).getRefreshableView();
        final List<View> rows = new ArrayList<View>();
        waitFor(() -> {
            // Rows appear only after the data arrives and a layout pass, so each poll lays out and
            // re-collects the children that hold a photo1 view, which are the tag rows.
            layout(profile);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.photo1) != null) {
                    rows.add(list.getChildAt(i));
                }
            }
            return rows.size() >= 2;
        });
        // the known tags only, most photos first
        assertEquals(2, rows.size());
        // "sea" is on two cards and "love" on one, so "sea" comes first with the two-photo count
        // and "love" gets the one-photo string.
        assertEquals("sea", ((TextView) rows.get(0).findViewById(R.id.tagText)).getText().toString());
        assertEquals(profile.getString(R.string.tagsList_count, 2), ((TextView) rows.get(0).findViewById(R.id.count)).getText());
        assertEquals("love", ((TextView) rows.get(1).findViewById(R.id.tagText)).getText().toString());
        assertEquals(profile.getString(R.string.tagsList_count_one_photo), ((TextView) rows.get(1).findViewById(R.id.count)).getText());

        rows.get(0).performClick();
        Intent tagged = shadowOf(profile).getNextStartedActivity();
        assertEquals(TaggedFeedItemsActivity.class.getName(), tagged.getComponent().getClassName());
        // Tapping the "sea" row hands on its name and its two photos.
        assertEquals("sea", tagged.getStringExtra(TaggedFeedItemsActivity.TAG_NAME));
        assertEquals(2, ((List<?>) tagged.getSerializableExtra(TaggedFeedItemsActivity.TAGGED_PHOTOS)).size());
        // TAG_MINE is true because the profile is the logged-in user's own.
        assertTrue(tagged.getBooleanExtra(TaggedFeedItemsActivity.TAG_MINE, false));
    }
}
