/*
 * Opens PotdListActivity for a given day and checks its rows against the server's ranking. open
 * puts the day into EXTRA_DATE only when one is given. cells forces a 480 by 20000 pixel layout so
 * that every row is laid out at once, then collects the meta views. serverCount reads the day's
 * ranking from the API by streaming the JSON and counting the entries of its main array. The tests
 * compare the row count with that number, check which rows show the meta block and check that a
 * tap starts the game from the tapped photo.
 */
package mobi.fenririx.mobile.ui.potd;

import static mobi.fenririx.mobile.AppTests.views;
import static mobi.fenririx.mobile.AppTests.waitFor;
import static mobi.fenririx.mobile.ui.front.FrontTests.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.front.FrontTests;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.potd.list.PotdListActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/** The photo-of-the-day lists: yesterday's places and today's photos page by page. */
@RunWith(RobolectricTestRunner.class)
public class PotdListTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    private static PotdListActivity open(String date) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PotdListActivity.class);
        // With a null day no extra is set, so the activity uses its default, which the second test
        // expects to be today's list.
        if (date != null) {
            intent.putExtra(PotdListActivity.EXTRA_DATE, date);
        }
        return FrontTests.start(intent, PotdListActivity.class);
    }

    /** The rows' meta blocks (one a photo), laid out tall enough for all. */
    private static List<View> cells(PotdListActivity activity) {
        shadowOf(Looper.getMainLooper()).idle(); // before: the window's own traversal lays it out at the screen's height
        View view = activity.getWindow().getDecorView();
        // The 20000-pixel height lets the ListView lay out every row rather than only those that
        // fit a screen, so views() finds them all.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 20000);
        return views(view, R.id.meta);
    }

    /** How many photos the server ranks for the day. */
    private static int serverCount(String day) throws Exception {
        // A one-element array, because the anonymous parser cannot assign to a local int but can
        // change an array element.
        final int[] count = {0};
        // max_results=1000 asks for the whole day in a single response.
        App.getHttpClient().execute("http://photos.example/api/v4/potd/daily" + day + "?max_results=1000",
                new ApiResponseHandler<Void>(new DataParser<Void>() {
                    @Override
                    public Void parse(JsonParser parser) throws IOException {
                        // Walks the top-level fields until the object closes; each element of main
                        // is skipped whole and counted, and every other value is skipped with
                        // skipChildren, which does nothing on scalars.
                        while (parser.nextValue() != JsonToken.END_OBJECT) {
                            if ("main".equals(parser.getCurrentName())) {
                                while (parser.nextValue() != JsonToken.END_ARRAY) {
                                    parser.skipChildren();
                                    count[0]++;
                                }
                            }
                            parser.skipChildren();
                        }
                        return null;
                    }
                }));
        return count[0];
    }

    @Test
    public void yesterdaysListShowsThePlacesAndATapPlaysFromThatPhoto() throws Exception {
        final PotdListActivity activity = open("yesterday");
        assertEquals("Yesterday's best", ((TextView) activity.findViewById(R.id.default_title)).getText().toString());
        // Yesterday's list must settle at exactly three rows, each with a visible meta block and a
        // place drawable.
        waitFor(() -> cells(activity).size() == 3);
        List<View> metas = cells(activity);
        for (View meta : metas) {
            assertEquals(View.VISIBLE, meta.getVisibility());
            assertTrue(((ImageView) meta.findViewById(R.id.place)).getDrawable() != null);
        }
        assertFalse(((TextView) metas.get(0).findViewById(R.id.likes_count)).getText().toString().isEmpty());

        ((View) metas.get(0).getParent()).findViewById(R.id.image).performClick();
        Intent game = started(activity, GameOfLikesActivity.class);
        assertEquals(GameOfLikesActivity.GameMode.FROM_START, game.getSerializableExtra("game_mode"));
        assertTrue(game.getParcelableExtra("pre_insert_feed_item") instanceof BCCard);
    }

    @Test
    public void todaysListLoadsTheNextPageAtTheBottom() throws Exception {
        AppTests.logIn("Submitter");
        // 21 submitted cards are one more than the first page of 20, so a second page must load
        // before the row count reaches the server's total.
        for (int i = 0; i < 21; i++) {
            BCCard card = FrontTests.postCard(App.getHttpClient());
            AppTests.post(App.getHttpClient(), "/game/submit?card_id=" + card.id);
        }
        final int total = serverCount("");
        final PotdListActivity activity = open(null);
        assertEquals("Today's photos", ((TextView) activity.findViewById(R.id.default_title)).getText().toString());
        // The first page holds 20; the rest come once the bottom shows.
        waitFor(() -> cells(activity).size() == total);
        // Only the first three places carry the meta block.
        assertEquals(View.VISIBLE, cells(activity).get(2).getVisibility());
        // Row 3 hides its meta block with INVISIBLE, which keeps the space, while rows 0 to 2 show
        // it.
        assertEquals(View.INVISIBLE, cells(activity).get(3).getVisibility());
    }
}
